// Stand-in for Minecraft's PartPose (stubs/; not part of the mod jar).
package net.minecraft.client.model.geom;

/** Where a model part's pivot sits, in model pixels (rotation is not kept). */
public record PartPose(float x, float y, float z) {
    public static final PartPose ZERO = new PartPose(0, 0, 0);
}
