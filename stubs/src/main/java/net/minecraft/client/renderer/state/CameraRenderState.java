// Stand-in for Minecraft's CameraRenderState (stubs/; not part of the mod jar).
package net.minecraft.client.renderer.state;

/** The camera as a frame's renderers see it; the stand-in's renderers read nothing of it. */
public class CameraRenderState {
}
