// Stand-in for Minecraft's Villager (stubs/; not part of the mod jar).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/** A novice farmer with its first trades. */
public class Villager extends AbstractVillager {
    /**
     * Always a plains novice farmer with four fixed trades; Minecraft villagers vary and draw
     * their trades at random.
     */
    private final VillagerData data = new VillagerData("plains", "farmer", 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        offers.add(new MerchantOffer(new ItemStack(Items.WHEAT, 20), new ItemStack(Items.EMERALD), 16, 2));
        offers.add(new MerchantOffer(new ItemStack(Items.CARROT, 22), new ItemStack(Items.EMERALD), 16, 2));
        offers.add(new MerchantOffer(new ItemStack(Items.EMERALD), new ItemStack(Items.BREAD, 6), 16, 1));
        offers.add(new MerchantOffer(new ItemStack(Items.EMERALD, 3), new ItemStack(Items.COOKIE, 18), 12, 5));
    }

    public VillagerData getVillagerData() {
        return data;
    }
}
