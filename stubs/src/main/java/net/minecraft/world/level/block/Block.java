// Stand-in for Minecraft's Block (stubs/; not part of the mod jar).
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    /** The item of each block, filled as block items are made. */
    public static final Map<Block, Item> BY_BLOCK_ITEM = new IdentityHashMap<>();

    private final BlockState defaultState = new BlockState(this);
    private final String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        if (properties.id() == null) {
            throw new NullPointerException("Block id not set");
        }
        Identifier id = properties.id().identifier();
        descriptionId = "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public BlockBehaviour.Properties properties() {
        return properties;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public MutableComponent getName() {
        return Component.translatable(descriptionId);
    }

    @Override
    public Item asItem() {
        return BY_BLOCK_ITEM.getOrDefault(this, Items.AIR);
    }

    @Override
    public String toString() {
        // Gives the bare id, e.g. minecraft:stone; Minecraft's Block prints
        // Block{minecraft:stone}.
        return properties.id().identifier().toString();
    }
}
