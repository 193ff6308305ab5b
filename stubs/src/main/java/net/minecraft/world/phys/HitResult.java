// Stand-in for Minecraft's HitResult (stubs/; not part of the mod jar).
package net.minecraft.world.phys;

/** What a look ray hit. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
