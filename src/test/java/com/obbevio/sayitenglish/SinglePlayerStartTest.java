/*
 * Starts the game as a single-player client through HostRun and checks what the mod sets up on the
 * way. It confirms the Forge entrypoint was constructed on the client side, and that joining asked
 * for a language and answered stats. It then checks the mod's registrations: the pocket dictionary
 * item and its creative tab entry, the network channel, the key mappings, the HUD layer and the
 * crown layer on every player renderer.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.sayitenglish.client.CrownLayer;
import com.obbevio.sayitenglish.platform.forge.ForgeEntrypoint;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.Channel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.ClientLoader;

/** L1: single player started as stubs/start starts it, driven from the console. */
class SinglePlayerStartTest {

    @Test
    void startsInSinglePlayer(@TempDir Path gameDir) {
        // "quit" ends the run after one stats command, so the checks below look at the state the
        // run left in this JVM.
        String out = HostRun.run(gameDir, "wait 1\nscreen\n/sayitenglish stats\nquit\n");

        assertTrue(out.contains("Constructed mod sayitenglish (" + ForgeEntrypoint.class.getName() + ")"), out);
        // The run happens in this JVM, so FMLEnvironment still holds the side it set.
        assertEquals(Dist.CLIENT, FMLEnvironment.dist);
        assertTrue(out.contains("sayitenglish loaded"), out);
        // Joining asks a new player for a language, over the mod's channel.
        assertTrue(out.contains("[screen] LanguageScreen"), out);
        assertTrue(out.contains("[chat] SayIt: 0 words learned, 0 sentences said, 0 items lost."), out);

        Identifier id = SayIt.id("pocket_dictionary");
        // The registry entry under the mod's id must be the same object as SayIt.DICTIONARY.
        assertEquals(SayIt.DICTIONARY, BuiltInRegistries.ITEM.getValue(id));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.withDefaultNamespace("tools_and_utilities"))
                .getDisplayItems().stream().anyMatch(s -> s.is(SayIt.DICTIONARY)));
        // The mod's "main" channel must be registered under its id.
        assertNotNull(Channel.byName(SayIt.id("main")));

        Minecraft mc = Minecraft.getInstance();
        List<String> keys = Arrays.stream(mc.options.keyMappings).map(KeyMapping::getName).toList();
        // containsAll leaves room for other keys, and the full key list is printed if one is
        // missing.
        assertTrue(keys.containsAll(List.of("key.sayitenglish.type", "key.sayitenglish.settings",
                "key.sayitenglish.listen", "key.sayitenglish.listen_slow", "key.sayitenglish.answer1",
                "key.sayitenglish.dictionary", "key.sayitenglish.look", "key.sayitenglish.pause",
                "key.sayitenglish.compare", "key.sayitenglish.peek", "key.sayitenglish.own_language")), keys.toString());
        // The challenge HUD layer is registered under the mod's id.
        assertTrue(mc.gui.names().contains(SayIt.id("challenge")));
        // allMatch demands the crown layer on every player renderer.
        assertTrue(ClientLoader.PLAYER_RENDERERS.values().stream()
                .allMatch(r -> r.layers().stream().anyMatch(l -> l instanceof CrownLayer)));
    }
}
