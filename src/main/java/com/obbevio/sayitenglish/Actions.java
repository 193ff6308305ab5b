package com.obbevio.sayitenglish;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/** Watches what a player is doing and picks the action prompts to ask about, with rate limits. */
final class Actions {

    private Actions() {
    }

    /** The teachable action-prompt vocabulary. */
    static final String[] STEMS = {"swim", "sprint", "climb", "glide", "horse", "boat", "minecart",
            "eat", "drink", "cook", "chest", "wake", "place", "break", "meet", "give"};
    /**
     * Membership set for isAction; built from STEMS, so both stay in step when a stem is added.
     */
    private static final Set<String> STEM_SET = Set.of(STEMS);

    static final int FEATURES_ID = -2026;

    // Feature bits; both must be set for the action watch to run.
    static final int KNOWS = 1;
    static final int WANTS = 2;

    /** Minimum time between any two asks: 90 seconds. */
    private static final long GAP = 90 * 20L;
    /** The same stem asked already: 10 minutes of cooling off. */
    private static final long SAME = 10 * 60 * 20L;
    /** Window for the ask limit: 15 minutes. */
    private static final long WINDOW = 15 * 60 * 20L;
    /**
     * At most five asks in any 15-minute window (18000 ticks); a sixth waits until the oldest ask
     * drops out of the window.
     */
    private static final int PER_WINDOW = 5;
    private static final Set<String> HORSES =
            Set.of("horse", "donkey", "mule", "skeleton_horse", "zombie_horse", "camel");
    /** Items whose use is drinking, not eating. */
    private static final Set<String> DRINKS = Set.of("minecraft:potion", "minecraft:milk_bucket",
            "minecraft:honey_bottle", "minecraft:ominous_bottle");

    /** Per-player state for the action watch. */
    static final class Watch {
        /** Feature bits, see {@link #KNOWS} and {@link #WANTS}. */
        int features;
        /** The language in which the action watch stays off, or null. */
        String missingIn;
        /**
         * Sleeping state at the previous look, so "wake" fires only on the change from sleeping to
         * awake.
         */
        boolean sleeping;
        /**
         * Set once and never cleared here, so "chest" is offered once per Watch.
         */
        boolean chestSeen;
        /**
         * Consecutive looks spent sprinting; a single look with a short burst of sprinting does
         * not count.
         */
        int sprintLooks;
        /** Stems already shown in the current situation. */
        final Set<String> told = new HashSet<>();
        /** Last seen food level, to tell eating from using. */
        int food = -1;
        /**
         * Item counts from the previous look; null until the first look, so nothing counts as used
         * or dropped on that look.
         */
        Map<Item, Integer> used;
        Map<Item, Integer> dropped;
        /** Players already met. */
        final Set<UUID> met = new HashSet<>();
        /** Tick of the last ask. */
        long last = Long.MIN_VALUE / 2;
        /**
         * Tick at which each stem was last asked, checked against SAME.
         */
        final Map<String, Long> stemAt = new HashMap<>();
        /** Ticks of recent asks, for the per-window limit. */
        final Deque<Long> recent = new ArrayDeque<>();
    }

    static boolean isAction(String stem) {
        return STEM_SET.contains(stem);
    }

    /** Whether the action watch runs for {@code watch} in {@code language}. */
    static boolean on(Watch watch, String language) {
        // Both feature bits are required. A null language skips the missingIn test.
        return (watch.features & (KNOWS | WANTS)) == (KNOWS | WANTS)
                && (language == null || !language.equals(watch.missingIn));
    }

    /**
     * Whether {@code stem} may be asked now: {@link #GAP} since the last ask, {@link #SAME} since this stem was
     * asked, and fewer than {@link #PER_WINDOW} asks within {@link #WINDOW}.
     */
    static boolean ready(Watch watch, String stem, long now) {
        // Drop asks older than WINDOW before counting them. An ask exactly WINDOW ticks old still
        // counts, because the test is strict.
        while (!watch.recent.isEmpty() && now - watch.recent.peekFirst() > WINDOW) {
            watch.recent.pollFirst();
        }
        Long prior = watch.stemAt.get(stem);
        // Strict comparisons: exactly GAP (1800) ticks after the last ask is still too soon.
        return now - watch.last > GAP
                && (prior == null || now - prior > SAME)
                && watch.recent.size() < PER_WINDOW;
    }

    /**
     * Records an ask against every limit in ready. Adding the stem to told keeps it from being
     * offered again while its situation lasts.
     */
    static void asked(Watch watch, String stem, long now) {
        watch.told.add(stem);
        watch.last = now;
        watch.stemAt.put(stem, now);
        watch.recent.addLast(now);
    }

    /** Whether the player is hurt, low on health, falling or fighting, so no prompt should interrupt. */
    private static boolean busy(ServerPlayer player) {
        // Health 6.0 is three hearts. 200 ticks means the player hit a mob within the last 10
        // seconds.
        return player.hurtTime > 0
                || player.getLastHurtByMob() != null
                || player.getHealth() <= 6.0F
                || player.fallDistance > 3.0
                || (player.getLastHurtMob() != null
                        && player.tickCount - player.getLastHurtMobTimestamp() < 200);
    }

    /** The situation prompts for this look, each string[]{stem, target}; empty when inactive or busy. */
    static List<String[]> look(ServerPlayer player, Watch watch, boolean active,
            Map<Item, Integer> used, Map<Item, Integer> dropped) {
        List<String[]> out = new ArrayList<>();
        Entity ride = player.getVehicle();
        Set<String> now = new HashSet<>();
        // Standing on the bottom in shallow water does not count. The player must be off the
        // ground, swimming or submerged.
        if (ride == null && player.isInWater()
                && (!player.onGround() || player.isSwimming() || player.isUnderWater())) {
            now.add("swim");
        }
        // Reset to 0 on any look without sprinting, so "sprint" needs two looks in a row.
        watch.sprintLooks = player.isSprinting() ? watch.sprintLooks + 1 : 0;
        if (watch.sprintLooks >= 2) {
            now.add("sprint");
        }
        if (player.onClimbable() && !player.onGround()) {
            now.add("climb");
        }
        if (player.isFallFlying()) {
            now.add("glide");
        }
        if (ride != null) {
            String key = BuiltInRegistries.ENTITY_TYPE.getKey(ride.getType()).getPath();
            // Keys ending in "boat" or "raft" cover every boat variant. A vehicle of any other
            // type adds no stem.
            String rideStem = HORSES.contains(key) ? "horse"
                    : key.endsWith("boat") || key.endsWith("raft") ? "boat"
                    : key.contains("minecart") ? "minecart" : "";
            if (!rideStem.isEmpty()) {
                now.add(rideStem);
            }
        }
        // Stems whose situation has ended may be shown again later.
        watch.told.retainAll(now);
        for (String stem : now) {
            // look never adds to told; only asked does. A stem is offered on every look until it
            // is asked or its situation ends.
            if (!watch.told.contains(stem)) {
                out.add(new String[]{stem, ""});
            }
        }

        boolean sleeping = player.isSleeping();
        if (watch.sleeping && !sleeping) {
            out.add(new String[]{"wake", ""});
        }
        watch.sleeping = sleeping;

        if (!watch.chestSeen && player.containerMenu instanceof ChestMenu) {
            watch.chestSeen = true;
            out.add(new String[]{"chest", ""});
        }
        for (ServerPlayer other : player.level().getEntitiesOfClass(
                ServerPlayer.class, player.getBoundingBox().inflate(8))) {
            // met.add is false for a player already met, so each player prompts "meet" at most
            // once. Several new players in one look give several entries.
            if (other != player && !other.isSpectator() && watch.met.add(other.getUUID())) {
                out.add(new String[]{"meet", ""});
            }
        }

        // Eat vs use: a rising food level means the used item was eaten.
        int food = player.getFoodData().getFoodLevel();
        // Needs a food level from an earlier look; the first look never counts as eating.
        boolean fed = watch.food >= 0 && food > watch.food;
        watch.food = food;
        List<Item> usedNow = new ArrayList<>();
        List<Item> droppedNow = new ArrayList<>();
        if (used != null && watch.used != null) {
            used.forEach((item, count) -> {
                // Only increases count as uses. An item missing from the old snapshot starts at 0.
                if (count > watch.used.getOrDefault(item, 0)) {
                    usedNow.add(item);
                }
            });
        }
        if (dropped != null && watch.dropped != null) {
            dropped.forEach((item, count) -> {
                if (count > watch.dropped.getOrDefault(item, 0)) {
                    droppedNow.add(item);
                }
            });
        }
        watch.used = used;
        watch.dropped = dropped;
        for (Item item : usedNow) {
            String id = ChallengeManager.itemId(item);
            // Drinks are checked first, since potions and milk may not raise food. Any non-drink
            // used while food rose counts as eaten.
            if (DRINKS.contains(id)) {
                out.add(new String[]{"drink", ""});
            } else if (fed) {
                out.add(new String[]{"eat", "item:" + id});
            } else if (item instanceof BlockItem) {
                out.add(new String[]{"place", "item:" + id});
            }
        }
        // "give": something was just dropped near another player.
        if (!droppedNow.isEmpty() && !player.level().getEntitiesOfClass(
                ServerPlayer.class, player.getBoundingBox().inflate(5), p -> p != player && !p.isSpectator()).isEmpty()) {
            // Only the first dropped item is named. The range here is 5 blocks, tighter than the 8
            // blocks used for "meet".
            out.add(new String[]{"give", "item:" + ChallengeManager.itemId(droppedNow.get(0))});
        }

        // Cleared only after all state above is updated, so events during busy or inactive looks
        // are consumed, not deferred.
        if (!active || busy(player)) {
            out.clear();
        }
        return out;
    }

    /** Whether {@code item} is a cooked food, by the usual naming convention. */
    static boolean cooked(Item item) {
        String id = ChallengeManager.itemId(item);
        // Strips the namespace. With no colon, indexOf gives -1 and the whole id is kept.
        id = id.substring(id.indexOf(':') + 1);
        return id.startsWith("cooked_") || id.equals("baked_potato") || id.equals("dried_kelp");
    }
}
