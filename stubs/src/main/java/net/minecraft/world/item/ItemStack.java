// Stand-in for Minecraft's ItemStack (stubs/; not part of the mod jar).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A count of an item, with components over the item's defaults. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        if (isEmpty()) {
            return null;
        }
        return (T) (patch.containsKey(type) ? patch.get(type) : item.components().get(type));
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        // The value goes into the patch even when it equals the item's default, so
        // isSameItemSameComponents then treats this stack as different from an unpatched one;
        // Minecraft drops such entries from the patch.
        patch.put(type, value);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, n);
        copy.patch.putAll(patch);
        return copy;
    }

    /** Takes up to {@code n} off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    /** Same item and components, so the two may stack. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && Objects.equals(a.patch, b.patch);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
