package com.obbevio.sayitenglish;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Piglin barter wishes: a player names an item, and when the piglin has admired gold and put it away it may throw
 * that item toward the player.
 */
public final class Barter {

    private Barter() {
    }

    /** Barterable items, rarest first. */
    public static final Map<String, int[]> ITEMS = new LinkedHashMap<>();
    static {
        // name -> weight, min, max
        ITEMS.put("minecraft:ender_pearl", new int[]{10, 2, 4});
        // Weight sets the bonus tier in bonus; min and max bound the thrown stack size.
        ITEMS.put("minecraft:iron_nugget", new int[]{10, 10, 36});
        ITEMS.put("minecraft:string", new int[]{20, 3, 9});
        ITEMS.put("minecraft:quartz", new int[]{20, 5, 12});
        ITEMS.put("minecraft:obsidian", new int[]{40, 1, 1});
        ITEMS.put("minecraft:crying_obsidian", new int[]{40, 1, 3});
        ITEMS.put("minecraft:fire_charge", new int[]{40, 1, 1});
        ITEMS.put("minecraft:leather", new int[]{40, 2, 4});
        ITEMS.put("minecraft:soul_sand", new int[]{40, 2, 8});
        ITEMS.put("minecraft:nether_brick", new int[]{40, 2, 8});
        ITEMS.put("minecraft:spectral_arrow", new int[]{40, 6, 12});
        ITEMS.put("minecraft:gravel", new int[]{40, 8, 16});
        ITEMS.put("minecraft:blackstone", new int[]{40, 8, 16});
    }

    /** Bonus for the item by its weight; it is also the throw chance in percent. */
    public static int bonus(String item) {
        int[] entry = ITEMS.get(item);
        if (entry == null) {
            return 0;
        }
        // Weight 40 or more gives 60, 20–39 gives 30, lower gives 10. For example, gravel (40) is
        // thrown 60% of the time and ender_pearl (10) 10%. An unlisted item gets 0 and is never
        // thrown.
        return entry[0] >= 40 ? 60 : entry[0] >= 20 ? 30 : 10;
    }

    /** A pending wish on a piglin: the player, the item, the expiry tick and whether gold was admired yet. */
    private record Wish(UUID player, String item, long until, boolean[] admiring) {
    }

    /**
     * Keyed by piglin UUID, so a piglin holds at most one wish; a new wish replaces the old one.
     */
    private static final Map<UUID, Wish> WISHES = new HashMap<>();
    private static final Random RANDOM = new Random();

    /** Whether {@code entity} is an adult piglin. */
    public static boolean isPiglin(Entity entity) {
        return entity != null
                && "minecraft:piglin".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())
                && entity instanceof Mob mob && !mob.isBaby();
    }

    /** Register a fresh wish and tell the player what is wished and the bonus. */
    static void wish(ServerPlayer player, UUID piglin, String item, long now) {
        // Expires 6000 ticks (5 minutes) from now.
        WISHES.put(piglin, new Wish(player.getUUID(), item, now + 6000, new boolean[1]));
        Item resolved = ChallengeManager.item(item);
        player.sendSystemMessage(Component.translatable("sayitenglish.chat.barter_wish",
                resolved == null ? Component.literal(item) : new ItemStack(resolved).getHoverName(), bonus(item))
                .withStyle(ChatFormatting.GOLD));
    }

    /** Resolves wishes: once the piglin puts away gold it was admiring, it may throw the wished item. */
    static void tick(MinecraftServer server, long now) {
        if (WISHES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Wish>> it = WISHES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Wish> entry = it.next();
            Wish wish = entry.getValue();
            // Strict test: the wish is still live on the until tick itself.
            if (now > wish.until()) {
                // Expired.
                it.remove();
                continue;
            }
            Entity entity = null;
            // The piglin is searched in every level, so a wish follows it across dimensions. If it
            // is not found, the wish is removed below.
            for (ServerLevel level : server.getAllLevels()) {
                entity = level.getEntity(entry.getKey());
                if (entity != null) {
                    break;
                }
            }
            if (!(entity instanceof Mob mob) || !entity.isAlive()) {
                it.remove();
                continue;
            }
            boolean gold = mob.getOffhandItem().is(Items.GOLD_INGOT);
            // Gold must be seen in the offhand on some tick before its absence counts as a
            // completed barter.
            if (gold) {
                wish.admiring()[0] = true;
            } else if (wish.admiring()[0]) {
                // The admired gold is gone: the barter happened.
                it.remove();
                // nextInt(100) is 0–99, so the throw chance is exactly bonus percent.
                if (RANDOM.nextInt(100) < bonus(wish.item())) {
                    throwWish(mob, wish);
                }
            }
        }
    }

    private static void throwWish(Mob piglin, Wish wish) {
        Item item = ChallengeManager.item(wish.item());
        int[] entry = ITEMS.get(wish.item());
        if (item == null || entry == null) {
            return;
        }
        // Uniform count in min..max inclusive. For string, 3 + nextInt(7) gives 3–9.
        ItemStack stack = new ItemStack(item, entry[1] + RANDOM.nextInt(entry[2] - entry[1] + 1));
        ItemEntity drop = new ItemEntity(piglin.level(), piglin.getX(), piglin.getEyeY() - 0.3, piglin.getZ(), stack);
        // If the player is offline, the item still drops, but with no push and no message.
        ServerPlayer player = piglin.level().getServer() == null ? null
                : piglin.level().getServer().getPlayerList().getPlayer(wish.player());
        if (player != null) {
            // A horizontal push of 0.3 toward the player, plus 0.25 upward.
            Vec3 toward = player.position().subtract(piglin.position()).normalize().scale(0.3);
            drop.setDeltaMovement(toward.x, 0.25, toward.z);
            player.sendSystemMessage(Component.translatable("sayitenglish.chat.barter_granted", stack.getHoverName())
                    .withStyle(ChatFormatting.GREEN));
        }
        // 10 ticks before anyone can pick up the drop.
        drop.setPickUpDelay(10);
        piglin.level().addFreshEntity(drop);
    }
}
