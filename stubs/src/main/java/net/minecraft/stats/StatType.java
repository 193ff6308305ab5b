// Stand-in for Minecraft's StatType (stubs/; not part of the mod jar).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** A family of stats over a registry (crafted items, killed entities, custom counters ...). */
public final class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(Registry<T> registry) {
        this.registry = registry;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    /** The stat for a value; one shared instance per value. */
    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    /** The stat for a registered id, or null when the registry has no such entry. */
    public Stat<T> byId(Identifier id) {
        return registry.containsKey(id) ? get(registry.getValue(id)) : null;
    }
}
