// Stand-in for Minecraft's Mob (stubs/; not part of the mod jar).
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A creature with its own reaction to being used. */
public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** No leads in the stand-in world. */
    public boolean isLeashed() {
        return false;
    }

    /** Kept from despawning: named ones. */
    public boolean isPersistenceRequired() {
        // Only a custom name counts here; the game keeps a separate persistence flag for this.
        return hasCustomName();
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
