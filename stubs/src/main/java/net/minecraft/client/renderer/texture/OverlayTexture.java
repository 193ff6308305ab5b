// Stand-in for Minecraft's OverlayTexture (stubs/; not part of the mod jar).
package net.minecraft.client.renderer.texture;

/** The hurt/white overlay coordinates packed in an int; NO_OVERLAY is none. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
