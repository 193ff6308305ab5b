// Stand-in for Forge's PlayerInteractEvent (stubs/; not part of the mod jar).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** Player interaction events; cancelling one stops the interaction. */
public final class PlayerInteractEvent {

    private PlayerInteractEvent() {
    }

    /** A player uses a block. When cancelled, the cancellation result is the outcome. */
    public static final class RightClickBlock {

        public static final CancellableEventBus<RightClickBlock> BUS = CancellableEventBus.create(RightClickBlock.class);

        private final Player player;
        private final InteractionHand hand;
        private final BlockHitResult hitVec;
        private InteractionResult cancellationResult = InteractionResult.PASS;

        public RightClickBlock(Player player, InteractionHand hand, BlockHitResult hitVec) {
            this.player = player;
            this.hand = hand;
            this.hitVec = hitVec;
        }

        public Player getEntity() {
            return player;
        }

        public Level getLevel() {
            return player.level();
        }

        public InteractionHand getHand() {
            return hand;
        }

        public BlockHitResult getHitVec() {
            return hitVec;
        }

        public void setCancellationResult(InteractionResult result) {
            // This stub only stores the value and has no getter, whereas Forge's event also offers
            // getCancellationResult, which the game uses as the interaction's outcome when the
            // event is cancelled.
            this.cancellationResult = result;
        }
    }

    /** A player uses (right-clicks) an entity. */
    public static final class EntityInteractSpecific {

        public static final CancellableEventBus<EntityInteractSpecific> BUS =
                CancellableEventBus.create(EntityInteractSpecific.class);

        private final Player player;
        private final InteractionHand hand;
        private final Entity target;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) {
            this.player = player;
            this.hand = hand;
            this.target = target;
        }

        public Player getEntity() {
            return player;
        }

        public InteractionHand getHand() {
            return hand;
        }

        public Entity getTarget() {
            return target;
        }
    }
}
