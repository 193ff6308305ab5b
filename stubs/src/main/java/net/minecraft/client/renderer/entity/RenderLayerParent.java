// Stand-in for Minecraft's RenderLayerParent (stubs/; not part of the mod jar).
package net.minecraft.client.renderer.entity;

/** A renderer that render layers hang on: it gives them its model. */
public interface RenderLayerParent<S, M> {
    M getModel();
}
