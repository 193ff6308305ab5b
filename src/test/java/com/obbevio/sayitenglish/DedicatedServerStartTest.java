/*
 * Starts the game with --server and checks several things: the Forge entry point built the mod,
 * the environment is a dedicated server, the top command answers, and a joining bot is synced. It
 * also checks that the dictionary item, its creative tab entry and the network channel exist. It
 * then asks the test's class loader, through reflection, which client-only classes it has loaded,
 * and expects none.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.sayitenglish.platform.forge.ForgeEntrypoint;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.Channel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** L2: a dedicated server started as {@code stubs/start --server} starts it, with no client class loaded. */
class DedicatedServerStartTest {

    @Test
    void startsAsDedicatedServer(@TempDir Path gameDir) throws Exception {
        String out = HostRun.run(gameDir, "/sayitenglish top\nbot Bob\nwait 1\nquit\n", "--server");

        assertTrue(out.contains("Constructed mod sayitenglish (" + ForgeEntrypoint.class.getName() + ")"), out);
        // FMLEnvironment.dist is read here, after the run, which works because the host ran inside
        // this JVM.
        assertEquals(Dist.DEDICATED_SERVER, FMLEnvironment.dist);
        assertTrue(out.contains("sayitenglish loaded"), out);
        assertTrue(out.contains("[console] SayIt: nobody has learned a word yet."), out);
        // A player joining with the mod gets its state over the channel.
        assertTrue(out.contains("[bot Bob] Sync["), out);

        // The item registered under pocket_dictionary must be the very object held in
        // SayIt.DICTIONARY.
        assertEquals(SayIt.DICTIONARY, BuiltInRegistries.ITEM.getValue(SayIt.id("pocket_dictionary")));
        // The dictionary must appear among the display items of the tools_and_utilities creative
        // tab.
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.withDefaultNamespace("tools_and_utilities"))
                .getDisplayItems().stream().anyMatch(s -> s.is(SayIt.DICTIONARY)));
        assertNotNull(Channel.byName(SayIt.id("main")));

        List<String> loaded = loadedClientClasses();
        assertTrue(loaded.isEmpty(), "client classes loaded on the server: " + loaded);
    }

    /**
     * The client-only classes of the game (Minecraft's and Forge's client packages, blaze3d) this
     * JVM has loaded; on a real dedicated server they are absent.
     */
    private static List<String> loadedClientClasses() throws IOException, URISyntaxException, ReflectiveOperationException {
        // findLoadedClass is protected in ClassLoader, so it is reached through reflection and
        // setAccessible. It reports only classes already loaded and never loads one, so the check
        // does not load the classes it looks for.
        ClassLoader loader = DedicatedServerStartTest.class.getClassLoader();
        Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoaded.setAccessible(true);
        List<String> loaded = new ArrayList<>();
        for (String pkg : List.of("net/minecraft/client", "net/minecraftforge/client", "com/mojang/blaze3d")) {
            // The package must resolve to a folder on the file system for Path.of to accept its
            // URI.
            Path dir = Path.of(loader.getResource(pkg).toURI());
            // Climbs one level per package segment to reach the class path root.
            // net/minecraft/client has three segments, so ../../../ from it lands on the root.
            Path root = dir.resolve("../".repeat(pkg.split("/").length)).normalize();
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    // Turns a path such as net/minecraft/client/Minecraft.class into the class
                    // name net.minecraft.client.Minecraft. This relies on / as the path separator.
                    String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                    if (findLoaded.invoke(loader, name) != null) loaded.add(name);
                }
            }
        }
        return loaded;
    }
}
