// Stand-in for Minecraft's StatsCounter (stubs/; not part of the mod jar).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/** A player's counters. */
public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }
}
