// Stand-in for Minecraft's GameType (stubs/; not part of the mod jar).
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** By name ("survival"), or null. */
    public static GameType byName(String name) {
        for (GameType t : values()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        // Null here; Minecraft's one-argument byName gives SURVIVAL.
        return null;
    }
}
