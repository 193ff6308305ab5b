// Stand-in for Minecraft's Piglin (stubs/; not part of the mod jar).
package net.minecraft.world.entity.monster.piglin;

import java.util.List;
import java.util.Random;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Takes a gold ingot it is given, admires it in its off hand for six seconds, then puts it away
 * and throws a barter item toward the one who gave it.
 */
public class Piglin extends Monster {
    private static final Random RANDOM = new Random();
    /**
     * Barter results come uniformly from these six fixed stacks here; Minecraft draws them from
     * the piglin bartering loot table, with many more weighted entries.
     */
    private static final List<ItemStack> BARTER = List.of(new ItemStack(Items.GRAVEL, 8),
            new ItemStack(Items.STRING, 3), new ItemStack(Items.LEATHER, 2), new ItemStack(Items.QUARTZ, 5),
            new ItemStack(Items.SOUL_SAND, 2), new ItemStack(Items.OBSIDIAN, 1));

    private int admiring;
    private Player giver;

    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!held.is(Items.GOLD_INGOT) || isBaby() || admiring > 0) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide()) {
            setItemSlot(EquipmentSlot.OFFHAND, held.split(1));
            admiring = 120;
            giver = player;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        if (admiring > 0 && --admiring == 0 && isAlive()) {
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            ItemEntity drop = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(),
                    BARTER.get(RANDOM.nextInt(BARTER.size())).copy());
            if (giver != null) {
                Vec3 toward = giver.position().subtract(position()).normalize().scale(0.3);
                drop.setDeltaMovement(toward.x, 0.25, toward.z);
            }
            drop.setPickUpDelay(10);
            level().addFreshEntity(drop);
            giver = null;
        }
    }
}
