// Stand-in for Minecraft's SoundEvent (stubs/; not part of the mod jar).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound, by id. */
public record SoundEvent(Identifier location) {
}
