// Stand-in host: the client's part of Forge's loading (stubs/; not part of the mod jar).
package stubhost;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.geom.Point2D;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

/**
 * Posts the client loading events, in Forge's order, once the client exists: key mappings,
 * entity renderers, render layers on the player renderers, HUD layers; each frame, the other
 * players through those renderers. Only touched on the client dist, so a dedicated server loads
 * no client class.
 */
public final class ClientLoader {

    /** The player renderers, one per model type; AddLayers gives them their layers. */
    public static final Map<PlayerModelType, LivingEntityRenderer<?, ?>> PLAYER_RENDERERS =
            new EnumMap<>(PlayerModelType.class);
    /** The camera's vertical field of view, the game's default of 70 degrees. */
    private static final double FOV = Math.toRadians(70);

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

    /**
     * The other players the camera shows (the local player's own, in first person, is not seen):
     * each one's render state goes through the renderer of its model type, so every added layer
     * runs. What a layer submits shows as a small mark at the pose it was submitted at, and its
     * texture's name joins the frame's text.
     */
    @SuppressWarnings("unchecked")
    public static void renderPlayers(Minecraft mc, GuiGraphicsExtractor g) {
        double cx = mc.getWindow().getGuiScaledWidth() / 2.0, cy = mc.getWindow().getGuiScaledHeight() / 2.0;
        double focal = cy / Math.tan(FOV / 2);
        Vec3 eye = mc.player.getEyePosition(), ahead = mc.player.getLookAngle();
        double yaw = Math.toRadians(mc.player.getYRot());
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 up = new Vec3(right.y * ahead.z - right.z * ahead.y, right.z * ahead.x - right.x * ahead.z,
                right.x * ahead.y - right.y * ahead.x);
        SubmitNodeCollector collector = (part, pose, type, light, overlay, sprite) -> {
            Point2D a = pose.last().transform(new Point2D.Double(-0.25, -0.125), null);
            Point2D b = pose.last().transform(new Point2D.Double(0.25, 0), null);
            g.fill((int) a.getX(), (int) a.getY(), (int) Math.ceil(b.getX()), (int) Math.ceil(b.getY()), 0xFFE8C547);
            g.texts().add(type.texture().toString());
        };
        for (Player p : mc.level.players()) {
            if (p.getUUID().equals(mc.player.getUUID())) {
                continue;
            }
            // The model's origin is 1.501 blocks above the feet, its y pointing down, a block to the unit.
            Vec3 at = p.position().add(0, 1.501, 0).subtract(eye);
            double depth = at.x * ahead.x + at.y * ahead.y + at.z * ahead.z;
            if (depth < 0.1) {
                continue;
            }
            double x = cx + (at.x * right.x + at.z * right.z) / depth * focal;
            double y = cy - (at.x * up.x + at.y * up.y + at.z * up.z) / depth * focal;
            // The culling here tests only the model's origin point, so a player whose origin falls
            // off screen is skipped whole, while the game culls each entity by its bounding box
            // against the view frustum.
            if (x < 0 || y < 0 || x > 2 * cx || y > 2 * cy) {
                continue;
            }
            // Only these three fields are filled, so the layers see every other field of the state
            // at its default, where the game's renderer also extracts the pose, body and head
            // rotations, limb swing and skin into it.
            AvatarRenderState state = new AvatarRenderState();
            state.id = p.getId();
            state.isInvisible = p.isInvisible();
            state.headEquipment = p.getItemBySlot(EquipmentSlot.HEAD);
            PoseStack pose = new PoseStack();
            pose.translate((float) x, (float) y, 0f);
            pose.scale((float) (focal / depth), (float) (focal / depth), 1f);
            // As the game's default skins, half the players have the slim model.
            PlayerModelType model = PlayerModelType.values()[Math.floorMod(p.getUUID().hashCode(), 2)];
            ((LivingEntityRenderer<AvatarRenderState, ?>) PLAYER_RENDERERS.get(model))
                    .submit(state, pose, collector, new CameraRenderState());
        }
    }
}
