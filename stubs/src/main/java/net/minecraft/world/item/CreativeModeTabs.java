// Stand-in for Minecraft's CreativeModeTabs (stubs/; not part of the mod jar).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    private CreativeModeTabs() {
    }

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = register("natural_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = register("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients");

    private static ResourceKey<CreativeModeTab> register(String name) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, new CreativeModeTab());
        return key;
    }

    /**
     * Empty here, since the tabs register when the class loads; nothing fills their display items,
     * unlike Minecraft's tabs.
     */
    public static void bootstrap() {
    }
}
