// Stand-in for Minecraft's AbstractVillager (stubs/; not part of the mod jar).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A trader: using it opens its offers to the player. */
public abstract class AbstractVillager extends Mob {
    protected final MerchantOffers offers = new MerchantOffers();
    private Player tradingPlayer;
    /**
     * Nothing here ever raises this, so it stays 0; in Minecraft a villager gains experience from
     * each trade.
     */
    private int villagerXp;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player player) {
        tradingPlayer = player;
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    public boolean showProgressBar() {
        return true;
    }

    public boolean canRestock() {
        return true;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isBaby() || offers.isEmpty() || (tradingPlayer != null && tradingPlayer != player)) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide()) {
            setTradingPlayer(player);
            player.openMenu(new MerchantMenu(player.nextContainerId(), player.getInventory(), this));
            player.sendMerchantOffers(player.containerMenu.containerId, offers,
                    this instanceof Villager v ? v.getVillagerData().level() : 0, villagerXp, showProgressBar(), canRestock());
        }
        return InteractionResult.SUCCESS;
    }
}
