// Stand-in for Minecraft's BlockEntity (stubs/; not part of the mod jar).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** Extra data of a block; the stand-in world's blocks carry none. */
public abstract class BlockEntity {
    protected final BlockPos pos;

    protected BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
