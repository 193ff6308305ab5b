// Stand-in for Minecraft's MerchantMenu (stubs/; not part of the mod jar).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.MerchantOffers;

/** Trading with a villager: its offers as last sent. */
public class MerchantMenu extends AbstractContainerMenu {
    private final AbstractVillager trader;
    private MerchantOffers offers = new MerchantOffers();

    /**
     * Ignores playerInventory, and offers stay empty until set; Minecraft's server-side menu reads
     * the trader's offers directly.
     */
    public MerchantMenu(int containerId, Inventory playerInventory, AbstractVillager trader) {
        super(containerId);
        this.trader = trader;
    }

    public AbstractVillager getTrader() {
        return trader;
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public void setOffers(MerchantOffers offers) {
        this.offers = offers;
    }
}
