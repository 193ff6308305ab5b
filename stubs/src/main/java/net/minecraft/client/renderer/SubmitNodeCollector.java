// Stand-in for Minecraft's SubmitNodeCollector (stubs/; not part of the mod jar).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects what renderers submit for drawing; the host reads the list back. */
public class SubmitNodeCollector {

    /** A model part with its render type and the pose it was submitted at. */
    public record Submitted(ModelPart part, RenderType type, AffineTransform pose) {
    }

    private final List<Submitted> submitted = new ArrayList<>();

    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, Object sprite) {
        submitted.add(new Submitted(part, type, new AffineTransform(pose.last())));
    }

    public List<Submitted> submitted() {
        return submitted;
    }
}
