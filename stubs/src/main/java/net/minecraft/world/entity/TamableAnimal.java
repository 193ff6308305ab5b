// Stand-in for Minecraft's TamableAnimal (stubs/; not part of the mod jar).
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** Nothing is tamed in the stand-in world. */
    public boolean isTame() {
        return false;
    }
}
