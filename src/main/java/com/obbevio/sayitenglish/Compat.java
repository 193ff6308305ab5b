/*
 * Wraps the Minecraft calls the mod relies on: it finds the villager a player is trading with and
 * its level, tests items for food, builds identifiers and key-bound item and block properties, and
 * applies random effects, spawns, explosions and magic damage to a player. Every method is static
 * and standalone, so none of them keeps state between calls.
 */
package com.obbevio.sayitenglish;

import java.util.Random;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Helpers that keep Minecraft API calls in one place. */
public final class Compat {

    private Compat() {
    }

    public static AbstractVillager tradingWith(ServerPlayer player) {
        // Only villagers within 10 blocks of the player's box are searched, so a trade screen held
        // open from farther away gives null.
        for (AbstractVillager villager : player.level().getEntitiesOfClass(
                AbstractVillager.class, player.getBoundingBox().inflate(10))) {
            // The match is by identity, so it must be this exact player object.
            if (villager.getTradingPlayer() == player) {
                return villager;
            }
        }
        return null;
    }

    public static int traderLevel(AbstractVillager villager) {
        // Only a full Villager has a level; any other AbstractVillager gives 0.
        return villager instanceof Villager human ? human.getVillagerData().level() : 0;
    }

    public static boolean edible(Item item) {
        // A throwaway one-item stack exists only to read its FOOD component.
        return new ItemStack(item).has(DataComponents.FOOD);
    }

    public static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    public static Item.Properties itemProperties(ResourceKey<Item> key) {
        return new Item.Properties().setId(key);
    }

    public static Item.Properties blockItemProperties(ResourceKey<Item> key) {
        return itemProperties(key).useBlockDescriptionPrefix();
    }

    public static BlockBehaviour.Properties blockProperties(ResourceKey<Block> key) {
        return BlockBehaviour.Properties.of().setId(key);
    }

    public static void randomEffect(ServerPlayer player, boolean good, Random random) {
        // A good effect picks case 0 to 4 and lasts 20 to 40 seconds. A bad pick of 0 to 5 is
        // shifted to cases 5 to 10 and lasts 12 to 20 seconds. For example, a bad pick of 3
        // becomes case 8, which is Hunger with amplifier 1.
        int pick = random.nextInt(good ? 5 : 6);
        int seconds = good ? 20 + random.nextInt(21) : 12 + random.nextInt(9);
        MobEffectInstance effect = switch (good ? pick : pick + 5) {
            case 0 -> new MobEffectInstance(MobEffects.SPEED, seconds * 20, 1);
            case 1 -> new MobEffectInstance(MobEffects.JUMP_BOOST, seconds * 20, 1);
            case 2 -> new MobEffectInstance(MobEffects.HASTE, seconds * 20, 1);
            case 3 -> new MobEffectInstance(MobEffects.LUCK, seconds * 20, 0);
            // Regeneration and Blindness ignore the rolled seconds and use fixed durations of 8
            // and 4 seconds.
            case 4 -> new MobEffectInstance(MobEffects.REGENERATION, 8 * 20, 0);
            case 5 -> new MobEffectInstance(MobEffects.SLOWNESS, seconds * 20, 1);
            case 6 -> new MobEffectInstance(MobEffects.MINING_FATIGUE, seconds * 20, 1);
            case 7 -> new MobEffectInstance(MobEffects.WEAKNESS, seconds * 20, 0);
            case 8 -> new MobEffectInstance(MobEffects.HUNGER, seconds * 20, 1);
            case 9 -> new MobEffectInstance(MobEffects.BLINDNESS, 4 * 20, 0);
            // A bad pick of 5 becomes 10, which only this default handles.
            default -> new MobEffectInstance(MobEffects.GLOWING, seconds * 20, 0);
        };
        player.addEffect(effect);
    }

    public static boolean spawn(ServerPlayer player, String id, double x, double y, double z) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(mc(id));
        Entity entity = type.create(player.level(), EntitySpawnReason.EVENT);
        // When create yields no entity, nothing is added and the caller gets false.
        if (entity == null) {
            return false;
        }
        entity.setPos(x, y, z);
        // Only skeleton and stray ids are given a bow. Any other mob keeps whatever create gave
        // it.
        if ((id.equals("skeleton") || id.equals("stray")) && entity instanceof Mob mob) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        }
        // The return value reports whether the level accepted the new entity.
        return player.level().addFreshEntity(entity);
    }

    public static void explode(ServerPlayer player) {
        // The explosion has no source entity, power 1.6, and sits half a block above the feet.
        // NONE means no blocks are broken.
        player.level().explode(null, player.getX(), player.getY() + 0.5, player.getZ(), 1.6f,
                Level.ExplosionInteraction.NONE);
    }

    public static void damage(ServerPlayer player, float amount) {
        player.hurtServer(player.level(), player.damageSources().magic(), amount);
    }
}
