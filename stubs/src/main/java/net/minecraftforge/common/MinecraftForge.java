// Stand-in for Forge's MinecraftForge (stubs/; not part of the mod jar).
package net.minecraftforge.common;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

/** Forge's own hooks; here only the mod's config screen, opened from the mods list. */
public final class MinecraftForge {

    private static Function<Screen, Screen> configScreen;

    private MinecraftForge() {
    }

    public static void registerConfigScreen(Function<Screen, Screen> factory) {
        configScreen = factory;
    }

    /** The registered config screen factory (given the screen to return to), or null. */
    public static Function<Screen, Screen> configScreen() {
        return configScreen;
    }
}
