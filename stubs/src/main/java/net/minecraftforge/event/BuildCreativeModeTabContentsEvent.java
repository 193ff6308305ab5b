// Stand-in for Forge's BuildCreativeModeTabContentsEvent (stubs/; not part of the mod jar).
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted once per creative tab while its contents are built. */
public final class BuildCreativeModeTabContentsEvent {

    public static final EventBus<BuildCreativeModeTabContentsEvent> BUS =
            EventBus.create(BuildCreativeModeTabContentsEvent.class);

    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemLike> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(ItemLike item) {
        entries.add(item);
    }

    /** What was added to the tab. */
    public List<ItemLike> getEntries() {
        return entries;
    }
}
