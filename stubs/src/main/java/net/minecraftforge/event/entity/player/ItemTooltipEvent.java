// Stand-in for Forge's ItemTooltipEvent (stubs/; not part of the mod jar).
package net.minecraftforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Posted when an item's tooltip is built; listeners may add lines. */
public final class ItemTooltipEvent {

    public static final EventBus<ItemTooltipEvent> BUS = EventBus.create(ItemTooltipEvent.class);

    private final ItemStack itemStack;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, List<Component> toolTip) {
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }
}
