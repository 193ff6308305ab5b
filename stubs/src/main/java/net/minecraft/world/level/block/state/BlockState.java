// Stand-in for Minecraft's BlockState (stubs/; not part of the mod jar).
package net.minecraft.world.level.block.state;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** A block's state; each block has one shared instance, so states compare by reference. */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.properties().isAir();
    }

    public boolean liquid() {
        return block.properties().isLiquid();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }

    /** Short for {@code getBlock().asItem()}. */
    public Item asItem() {
        return block.asItem();
    }
}
