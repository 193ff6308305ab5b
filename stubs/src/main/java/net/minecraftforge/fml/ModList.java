// Stand-in for Forge's ModList (stubs/; not part of the mod jar).
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The ids of the loaded mods (the game and Forge count as mods). */
public final class ModList {

    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    static {
        LOADED.add("minecraft");
        LOADED.add("forge");
    }

    private ModList() {
    }

    public static boolean isLoaded(String modId) {
        // Static here; Forge reaches this through the instance ModList.get().
        return LOADED.contains(modId);
    }

    /** Called by the loader for each mod it finds. */
    public static void add(String modId) {
        LOADED.add(modId);
    }
}
