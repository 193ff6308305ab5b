// Stand-in for Minecraft's Monster (stubs/; not part of the mod jar).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A hostile creature (zombie, skeleton, creeper ...). */
public class Monster extends Mob implements Enemy {
    /**
     * Concrete here and extending Mob directly; Minecraft's Monster is abstract and extends
     * PathfinderMob.
     */
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
