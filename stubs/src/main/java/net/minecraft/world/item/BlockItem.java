// Stand-in for Minecraft's BlockItem (stubs/; not part of the mod jar).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** The item of a block; using it places the block in front of the player's feet. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Block.BY_BLOCK_ITEM.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Places into the block beside the player's feet, in the facing direction; Minecraft's
        // BlockItem places only against a clicked block face.
        BlockPos pos = player.blockPosition().relative(Direction.fromYRot(player.getYRot()));
        if (!level.isEmptyBlock(pos)) {
            return InteractionResult.FAIL;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        level.setBlock(pos, block.defaultBlockState(), 3);
        player.awardStat(Stats.ITEM_USED.get(this));
        if (!player.isCreative()) {
            player.getItemInHand(hand).shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
