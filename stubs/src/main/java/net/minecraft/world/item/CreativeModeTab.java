// Stand-in for Minecraft's CreativeModeTab (stubs/; not part of the mod jar).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

/** A creative inventory tab and the items it shows once built. */
public final class CreativeModeTab {
    private final List<ItemStack> displayItems = new ArrayList<>();

    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }
}
