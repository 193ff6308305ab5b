// Stand-in for Minecraft's PoseStack (stubs/; not part of the mod jar).
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of transforms; only x and y are kept (the flat stand-in renderer draws in 2D). */
public final class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new AffineTransform());
    }

    public void pushPose() {
        stack.push(new AffineTransform(stack.peek()));
    }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }

    public void translate(float x, float y, float z) {
        // z is ignored here, unlike Minecraft's PoseStack, which applies all three axes to a 4x4
        // matrix.
        stack.peek().translate(x, y);
    }

    public void scale(float x, float y, float z) {
        stack.peek().scale(x, y);
    }

    /** The current transform. */
    public AffineTransform last() {
        return stack.peek();
    }
}
