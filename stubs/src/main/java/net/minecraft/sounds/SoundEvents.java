// Stand-in for Minecraft's SoundEvents (stubs/; not part of the mod jar).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {
    }

    public static final SoundEvent VILLAGER_YES = sound("entity.villager.yes");
    public static final SoundEvent VILLAGER_NO = sound("entity.villager.no");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(sound("block.note_block.pling"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(sound("block.note_block.chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(sound("block.note_block.bass"));

    private static SoundEvent sound(String name) {
        return new SoundEvent(Identifier.withDefaultNamespace(name));
    }
}
