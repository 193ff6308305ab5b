// Stand-in for Minecraft's MobEffects (stubs/; not part of the mod jar).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    private MobEffects() {
    }

    public static final Holder<MobEffect> SPEED = register("speed");
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> HASTE = register("haste");
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue");
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> HUNGER = register("hunger");
    public static final Holder<MobEffect> WEAKNESS = register("weakness");
    public static final Holder<MobEffect> GLOWING = register("glowing");
    public static final Holder<MobEffect> LUCK = register("luck");

    private static Holder<MobEffect> register(String name) {
        ResourceKey<MobEffect> key = ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name));
        // Every effect here is a bare MobEffect with no category, colour or attribute modifiers,
        // unlike the game's effects.
        MobEffect effect = Registry.register(BuiltInRegistries.MOB_EFFECT, key, new MobEffect());
        return new Holder.Reference<>(key, effect);
    }

    public static void bootstrap() {
    }
}
