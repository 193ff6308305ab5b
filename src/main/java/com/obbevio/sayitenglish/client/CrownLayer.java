/*
 * Draws a crown on the head of one chosen player. A caller sets the volatile wearer UUID, and tick
 * turns it into that player's entity id in the current level. The submit method compares each
 * rendered player's id with that cached id, so only one player gets the crown. The crown model is
 * built the first time it is drawn and then kept in a static field.
 */
package com.obbevio.sayitenglish.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obbevio.sayitenglish.SayIt;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/** Draws a crown on the head of the player named by {@link #wearer}. */
public class CrownLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier TEXTURE = SayIt.id("textures/entity/crown.png");

    /** The player wearing the crown on this client. */
    public static volatile UUID wearer;
    /**
     * -1 means no wearer could be found, and submit draws nothing in that case.
     */
    private static volatile int wearerId = -1;

    public CrownLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /** Resolves the wearer to an entity id for rendering. */
    public static void tick(Minecraft mc) {
        UUID w = wearer;
        // This is null when no wearer is set, no level is loaded, or that player is not in the
        // level, and the id then drops back to -1.
        Player p = w == null || mc.level == null ? null : mc.level.getPlayerByUUID(w);
        wearerId = p == null ? -1 : p.getId();
    }

    private static ModelPart model;

    /** Built once: a band with points on top. */
    private static ModelPart model() {
        if (model == null) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            // Four boxes make a ring 10 pixels square and 2 tall, one pixel outside the head on
            // each side. The front and back boxes sit at z -5 and 4, and the side boxes fill the 8
            // pixels between them.
            root.addOrReplaceChild("band", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-5, -2, -5,  10, 2, 1)
                    .texOffs(0, 0).addBox(-5, -2,  4,  10, 2, 1)
                    .texOffs(0, 3).addBox(-5, -2, -4,   1, 2, 8)
                    .texOffs(0, 3).addBox( 4, -2, -4,   1, 2, 8), PartPose.ZERO);
            // Points: three on the front and back, one on each side.
            CubeListBuilder points = CubeListBuilder.create();
            // These x values give three 2-wide points at -5..-3, -1..1 and 3..5, so they cover the
            // band's width. They sit at y -4..-2, right above the band's -2..0.
            for (int x : new int[] {-5, -1, 3}) {
                points.texOffs(0, 14).addBox(x, -4, -5, 2, 2, 1);
                points.texOffs(0, 14).addBox(x, -4,  4, 2, 2, 1);
            }
            // The side points are 1 pixel thick and centred on the sides, spanning z -1..1.
            for (int x : new int[] {-5, 4}) points.texOffs(8, 14).addBox(x, -4, -1, 1, 2, 2);
            root.addOrReplaceChild("points", points, PartPose.ZERO);
            model = LayerDefinition.create(mesh, 32, 32).bakeRoot();
        }
        return model;
    }

    /** Moves the crown above the head; over a helmet it sits higher and wider. */
    private static void place(PoseStack pose, boolean helmet) {
        if (helmet) {
            // The crown goes up 8/16 of a block here instead of 7/16, and widens by 16% to clear
            // the helmet.
            pose.translate(0f, -0.5f, 0f);
            pose.scale(1.16f, 1.1f, 1.16f);
        } else pose.translate(0f, -0.4375f, 0f);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        // Skips players who are not the resolved wearer, skips everyone when no wearer is
        // resolved, and skips an invisible wearer.
        if (state.id != wearerId || wearerId < 0 || state.isInvisible) return;
        pose.pushPose();
        // The head's transform is applied first, so the crown turns and tilts with the head.
        getParentModel().getHead().translateAndRotate(pose);
        place(pose, !state.headEquipment.isEmpty());
        collector.submitModelPart(model(), pose, RenderTypes.entityCutout(TEXTURE), light, OverlayTexture.NO_OVERLAY, null);
        pose.popPose();
    }
}
