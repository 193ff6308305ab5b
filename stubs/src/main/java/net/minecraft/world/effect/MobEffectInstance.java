// Stand-in for Minecraft's MobEffectInstance (stubs/; not part of the mod jar).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect on an entity, counting down in ticks. */
public final class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** One tick; false once it has run out. */
    public boolean tick() {
        // A duration of -1 ends at once here, unlike the game, where -1 means the effect never
        // runs out.
        return --duration > 0;
    }
}
