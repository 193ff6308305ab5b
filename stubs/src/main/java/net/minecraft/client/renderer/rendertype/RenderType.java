// Stand-in for Minecraft's RenderType (stubs/; not part of the mod jar).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How something is drawn: a named kind and its texture. */
public record RenderType(String name, Identifier texture) {
}
