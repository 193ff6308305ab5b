// Stand-in for Minecraft's SubmitNodeCollector (stubs/; not part of the mod jar).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Takes what renderers submit for drawing this frame; the host paints it. */
public interface SubmitNodeCollector {

    void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, TextureAtlasSprite sprite);
}
