// Stand-in for Minecraft's Item (stubs/; not part of the mod jar).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final Map<DataComponentType<?>, Object> components;
    private final String descriptionId;
    private final int maxStackSize;
    private final ItemUseAnimation animation;
    private final Identifier id;

    public Item(Properties properties) {
        if (properties.id == null) {
            throw new NullPointerException("Item id not set");
        }
        id = properties.id.identifier();
        descriptionId = (properties.blockPrefix ? "block." : "item.") + id.getNamespace() + "."
                + id.getPath().replace('/', '.');
        maxStackSize = properties.maxStackSize;
        components = Map.copyOf(properties.components);
        // The animation is fixed when the item is built, from the drink flag or a food component,
        // so components added to a single stack later never change it in this stub; Minecraft
        // reads it from each stack's consumable data.
        animation = properties.drink ? ItemUseAnimation.DRINK
                : components.containsKey(DataComponents.FOOD) ? ItemUseAnimation.EAT : ItemUseAnimation.NONE;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(descriptionId);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** The components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return animation;
    }

    /**
     * Using the item in the air: food is eaten and drinks drunk at once (the stand-in has no
     * use duration), on the server side only.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null && animation != ItemUseAnimation.DRINK) {
            return InteractionResult.PASS;
        }
        if (food != null && !food.canAlwaysEat() && !player.getFoodData().needsFood() && !player.isCreative()) {
            return InteractionResult.FAIL;
        }
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        player.startUsingItem(stack.copyWithCount(1));
        // Milk is recognised only by its description key, and the stack just shrinks, so no empty
        // bucket is handed back, unlike Minecraft, which returns the bucket after drinking.
        if (food != null) {
            player.getFoodData().eat(food);
        } else if (descriptionId.equals("item.minecraft.milk_bucket")) {
            player.removeAllEffects();
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public String toString() {
        return id.toString();
    }

    public static class Properties {
        ResourceKey<Item> id;
        int maxStackSize = 64;
        boolean blockPrefix, drink;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) {
            maxStackSize = max;
            return this;
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        /** Used by drinking (potions, milk). */
        public Properties drink() {
            drink = true;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** Names the item with its block's key ({@code block.ns.path}). */
        public Properties useBlockDescriptionPrefix() {
            blockPrefix = true;
            return this;
        }
    }
}
