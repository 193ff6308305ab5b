// Stand-in for Minecraft's MerchantOffer (stubs/; not part of the mod jar).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: a cost for a result, with uses and a special price difference. */
public final class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private int uses;
    private int specialPriceDiff;

    public MerchantOffer(ItemStack baseCostA, ItemStack result, int maxUses, int xp) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
    }

    public ItemStack getBaseCostA() {
        return baseCostA;
    }

    /** The cost as it is asked now: the base cost plus the special price difference, 1 to the stack size. */
    public ItemStack getCostA() {
        // Unlike Minecraft, no demand or price-multiplier term is added, so the count is just base
        // plus specialPriceDiff, clamped to 1..max stack (10 with -3 gives 7; 10 with -15 gives
        // 1).
        int n = Math.max(1, Math.min(baseCostA.getMaxStackSize(), baseCostA.getCount() + specialPriceDiff));
        return baseCostA.copyWithCount(n);
    }

    public ItemStack getResult() {
        return result;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void addToSpecialPriceDiff(int n) {
        specialPriceDiff += n;
    }

    @Override
    public String toString() {
        return getCostA() + " -> " + result + (isOutOfStock() ? " (out of stock)" : "");
    }
}
