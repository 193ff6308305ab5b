// Stand-in for Minecraft's EntityRendererProvider (stubs/; not part of the mod jar).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Makes the renderer for an entity type; nothing in this build registers one. */
public interface EntityRendererProvider<T extends Entity> {
}
