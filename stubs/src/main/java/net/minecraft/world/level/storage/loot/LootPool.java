// Stand-in for Minecraft's LootPool (stubs/; not part of the mod jar).
package net.minecraft.world.level.storage.loot;

/** A pool of a loot table; the stand-in world rolls no loot. */
public final class LootPool {
    public static final class Builder {
        public LootPool build() {
            return new LootPool();
        }
    }
}
