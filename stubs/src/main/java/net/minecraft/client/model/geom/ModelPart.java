// Stand-in for Minecraft's ModelPart (stubs/; not part of the mod jar).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

/** A baked model part: its boxes, its children and its pivot. */
public final class ModelPart {

    /** A box from its corner (x, y, z) with its size, and the texture offset it reads from. */
    public record Cube(int u, int v, float x, float y, float z, float width, float height, float depth) {
    }

    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private final PartPose pose;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose pose) {
        this.cubes = List.copyOf(cubes);
        this.children = Map.copyOf(children);
        this.pose = pose;
    }

    /** Moves the pose to this part's pivot (model pixels are 1/16 of a block). */
    public void translateAndRotate(PoseStack pose) {
        // Applies only the pivot; the game's part also rotates and scales.
        pose.translate(this.pose.x() / 16f, this.pose.y() / 16f, this.pose.z() / 16f);
    }
}
