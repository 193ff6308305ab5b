// Stand-in for Minecraft's AdvancementHolder (stubs/; not part of the mod jar).
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A loaded advancement: its id and the title it shows. */
public record AdvancementHolder(Identifier id, Component title) {
}
