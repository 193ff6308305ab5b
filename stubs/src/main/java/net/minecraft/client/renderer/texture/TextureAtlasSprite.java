// Stand-in for Minecraft's TextureAtlasSprite (stubs/; not part of the mod jar).
package net.minecraft.client.renderer.texture;

/** A sprite on a texture atlas; the mod passes none (null), so it has no members here. */
public class TextureAtlasSprite {
}
