// Stand-in for Minecraft's Inventory (stubs/; not part of the mod jar).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A player's 41 slots: 0-8 hotbar, 9-35 the rest, 36-39 armour, 40 the off hand. */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot].isEmpty() ? ItemStack.EMPTY : items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /**
     * Puts the stack into matching stacks, then into empty main slots; what doesn't fit stays in
     * {@code stack}. True when anything went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        // Only main slots 0-35 are merged into here; Minecraft's add first tries the selected slot
        // and the off hand when they hold the same item.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack in = items[i];
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                int move = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                if (move > 0) {
                    in.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.split(stack.getMaxStackSize());
            }
        }
        return stack.getCount() < before;
    }

    /** Throws every stack on the ground around the player (as on death). */
    public void dropAll() {
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isEmpty()) {
                player.drop(items[i], true);
                items[i] = ItemStack.EMPTY;
            }
        }
    }
}
