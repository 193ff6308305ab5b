// Stand-in for Minecraft's Stat (stubs/; not part of the mod jar).
package net.minecraft.stats;

/** One counter: a stat type and the value it counts (an item, an entity type, a custom id). */
public final class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }
}
