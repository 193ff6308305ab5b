// Stand-in for Minecraft's DamageSources (stubs/; not part of the mod jar).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    /**
     * One shared instance here; in the game each level builds its own damage sources from its
     * registries.
     */
    public static final DamageSources INSTANCE = new DamageSources();

    public DamageSource magic() {
        return new DamageSource("magic", null);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null);
    }

    public DamageSource explosion(Entity source) {
        return new DamageSource("explosion", source);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player);
    }
}
