// Stand-in host: the client's part of Forge's loading (stubs/; not part of the mod jar).
package stubhost;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

/**
 * Posts the client loading events, in Forge's order, once the client exists: key mappings,
 * entity renderers, render layers on the player renderers, HUD layers. Only touched on the
 * client dist, so a dedicated server loads no client class.
 */
public final class ClientLoader {

    /** The player renderers, one per model type; AddLayers gives them their layers. */
    public static final Map<PlayerModelType, LivingEntityRenderer<?, ?>> PLAYER_RENDERERS =
            new EnumMap<>(PlayerModelType.class);

    private ClientLoader() {
    }

    /**
     * Makes the client (the classpath's assets, en_us) and, as in the game, loads the mods once
     * it exists; then posts the client events.
     */
    public static Minecraft start(Path gameDir, String playerName) {
        Minecraft mc = new Minecraft(gameDir.toFile(), playerName, new ResourceManager("assets"), "en_us");
        ModLoader.load(Dist.CLIENT, gameDir);
        load(mc);
        return mc;
    }

    private static void load(Minecraft mc) {
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(mc.options));
        EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers());
        for (PlayerModelType type : PlayerModelType.values()) {
            PLAYER_RENDERERS.put(type, new LivingEntityRenderer<AvatarRenderState, PlayerModel>(new PlayerModel()));
        }
        EntityRenderersEvent.AddLayers.BUS.post(new EntityRenderersEvent.AddLayers(PLAYER_RENDERERS));
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(mc.gui));
    }
}
