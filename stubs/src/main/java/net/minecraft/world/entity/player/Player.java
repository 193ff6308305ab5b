// Stand-in for Minecraft's Player (stubs/; not part of the mod jar).
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A player: name, inventory and open menu, hunger, experience and game mode. */
public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu = new InventoryMenu(this);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int containerCounter;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private GameType gameMode = GameType.SURVIVAL;
    private int sleepCounter;

    public Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public float getEyeHeight() {
        // Crouching keeps 1.62 here; Minecraft lowers the eyes to 1.27 while crouching.
        return isSwimming() || isFallFlying() ? 0.4f : 1.62f;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    protected boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        // Creative and spectator players are immune to every source here; in Minecraft, damage
        // that bypasses invulnerability, such as the void or /kill, still hurts them.
        return isCreative() || isSpectator();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            default -> inventory.getItem(36 + slot.ordinal() - 2);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            default -> 36 + slot.ordinal() - 2;
        }, stack);
    }

    public void sendSystemMessage(Component message) {
    }

    public void sendOverlayMessage(Component message) {
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Identifier custom) {
        awardStat(Stats.CUSTOM.get(custom));
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress < 0) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1 + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0;
            }
        }
        while (experienceProgress >= 1) {
            experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0;
            totalExperience = 0;
        }
    }

    /** Uses the item in the hand, in the air. */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(level(), this, hand);
    }

    /** Uses (right-clicks) an entity. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        return isSpectator() ? InteractionResult.PASS : target.interact(this, hand);
    }

    /** One hit with what is in the main hand. */
    public void attack(Entity target) {
        if (!target.isAlive() || isSpectator() || level().isClientSide()) {
            return;
        }
        ItemStack held = getMainHandItem();
        // Damage is fixed at 6 for an iron sword, 5 for a diamond pickaxe and 1 otherwise;
        // Minecraft uses the attack damage attribute with cooldown, criticals and enchantments.
        // Non-living targets such as boats are simply removed here.
        float damage = held.is(Items.IRON_SWORD) ? 6 : held.is(Items.DIAMOND_PICKAXE) ? 5 : 1;
        if (target instanceof LivingEntity) {
            target.hurtServer(level(), damageSources().playerAttack(this), damage);
        } else {
            target.discard();
        }
    }

    /** Drops a stack from the player's eyes; with {@code throwRandomly} it falls anywhere around. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        // With throwRandomly the item gets no motion and falls in place; Minecraft flings it in a
        // random horizontal direction.
        if (!throwRandomly) {
            var look = getLookAngle().scale(0.3);
            e.setDeltaMovement(look.x, look.y + 0.1, look.z);
        }
        level().addFreshEntity(e);
        return e;
    }

    /** Ticks spent asleep, up to 100. */
    public int getSleepTimer() {
        return sleepCounter;
    }

    @Override
    public void tick() {
        super.tick();
        sleepCounter = isSleeping() ? Math.min(100, sleepCounter + 1) : 0;
    }

    public int nextContainerId() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    public void openMenu(AbstractContainerMenu menu) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerMenu = menu;
    }

    /** Closes the open menu; the stack on the cursor goes back to the inventory. */
    public void closeContainer() {
        if (containerMenu instanceof MerchantMenu merchant && merchant.getTrader().getTradingPlayer() == this) {
            merchant.getTrader().setTradingPlayer(null);
        }
        ItemStack carried = containerMenu.getCarried();
        containerMenu.setCarried(ItemStack.EMPTY);
        if (!carried.isEmpty() && !inventory.add(carried)) {
            drop(carried, false);
        }
        containerMenu = inventoryMenu;
    }

    /** Shows a merchant's offers in the open merchant menu. */
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress,
            boolean canRestock) {
        // Level, xp and both flags are ignored here, whereas Minecraft's server player sends them
        // to the client along with the offers.
        if (containerMenu instanceof MerchantMenu menu && menu.containerId == containerId) {
            menu.setOffers(offers);
        }
    }
}
