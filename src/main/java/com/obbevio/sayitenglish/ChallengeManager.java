package com.obbevio.sayitenglish;

import com.obbevio.sayitenglish.platform.Platform;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.stats.Stats;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

public final class ChallengeManager {
    private ChallengeManager() {
    }

    private static final Random RANDOM = new Random();
    private static final Map<UUID, State> STATES = new HashMap<>();

    private record Event(String kind, String subject, String arg) {
        /**
         * The two-argument form is for sentences, and its first argument is the stem.
         */
        Event(String stem, String arg) {
            this("sentence", stem, arg);
        }
    }

    /**
     * Parallel to CUSTOM_STEMS: entry i of one goes with entry i of the other, so both arrays must
     * keep the same length and order.
     */
    private static final Identifier[] CUSTOM_STATS = {
            Stats.SLEEP_IN_BED, Stats.FISH_CAUGHT, Stats.ANIMALS_BRED, Stats.TRADED_WITH_VILLAGER,
            Stats.ENCHANT_ITEM};
    private static final String[] CUSTOM_STEMS = {
            "sleep", "fish", "breed", "trade", "enchant"};
    private static final String[] COLORS = {
            "light_blue", "light_gray", "white", "orange", "magenta", "yellow", "lime", "pink",
            "gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    // The shared community race, at most one per server.
    private static final class Race {
        final String item;
        final Set<UUID> players = new HashSet<>();
        boolean won;

        Race(String item) {
            this.item = item;
        }
    }

    private static Race race;
    private static UUID crownOwner;
    private static UUID crown;

    // The last list of what the other players are asked, and who it was sent to.
    private static List<String> othersSent = List.of();
    private static Set<UUID> othersTo = Set.of();

    // Date of the last holiday greeting, per player.
    private static final Map<UUID, String> GREETED = new HashMap<>();

    private static final class State {
        Progress progress;
        final Deque<String> queue = new ArrayDeque<>();
        Packets.Challenge active;
        long deadline;
        int nextId = 1;

        long lastSentence;
        final Map<String, Long> cooldown = new HashMap<>();
        Map<Item, Integer> crafted;
        Map<EntityType<?>, Integer> killed;
        int[] custom;
        ResourceKey<Level> dimension;
        boolean hurt;
        Event pending;
        long quietSince;
        final Set<String> grace = new HashSet<>();
        String review;
        long lastReview;
        int misses;
        long seenAt = -1;
        int deaths = -1;
        final Set<String> owed = new HashSet<>();
        UUID mob;
        final Deque<Event> dev = new ArrayDeque<>();
        boolean devActive;
        boolean paused;
        String drill;
        int drillTries;
        long drillAt;
        UUID tradeWith;
        int tradeOffer = -1;
        final Map<UUID, Long> tradeCooldown = new HashMap<>();
        final Map<UUID, long[]> tradeDeals = new HashMap<>();
        int devTotal;
        final Actions.Watch actions = new Actions.Watch();
        final Set<String> cleared = new HashSet<>();
        boolean clearedInit;
        Map<String, Integer> counts = new HashMap<>();
        final Deque<String> exam = new ArrayDeque<>();
        boolean examOn;
        long examAt;
        int examTotal;
        int examRight;
        final List<String> examMissed = new ArrayList<>();
    }

    /** Clears the unlock tracking, the exam and the drill. */
    private static void freshStart(State s) {
        s.cleared.clear();
        s.clearedInit = false;
        s.counts = new HashMap<>();
        s.exam.clear();
        s.examOn = false;
        s.drill = null;
    }

    /** Whether the item counts as known under the unlock rule: learned (permanent), or cleared otherwise. */
    private static boolean known(State s, String id) {
        // Under "permanent", a learned word stays known. Under the other rules only the cleared
        // set counts, and unlockRule and finish keep that set up to date.
        return Config.get().unlock.equals("permanent")
                ? s.progress.words().containsKey(id) : s.cleared.contains(id);
    }

    public static void init() {
        Platform p = Platform.I;

        p.onServerTickEnd(ChallengeManager::tick);
        p.onJoin(ChallengeManager::join);
        p.onLeave(player -> {
            leaveRace(player);
            State s = STATES.remove(player.getUUID());
            if (s != null) s.progress.save(server(player), player.getUUID());
        });
        p.onServerStopped(server -> {
            STATES.clear();
            race = null;
            crown = null;
            crownOwner = null;
        });

        p.onBlockBroken((level, player, pos, state, be) -> {
            if (player instanceof ServerPlayer sp) {
                State s = STATES.get(sp.getUUID());
                Item item = state.getBlock().asItem();
                // One break in four is noted. With actions on, half of those become "break"
                // instead of "mine".
                if (s != null && item != Items.AIR && RANDOM.nextInt(4) == 0) {
                    boolean broke = Actions.on(s.actions, s.progress.language) && RANDOM.nextBoolean();
                    s.pending = new Event(broke ? "break" : "mine", "item:" + itemId(item));
                }
            }
        });
        p.onEntityAction(ChallengeManager::creatureLocked);

        p.serverboundPacket(Packets.Result.TYPE, ChallengeManager::result);
        p.serverboundPacket(Packets.Practice.TYPE, (pkt, player) -> practice(player, pkt.mode(), pkt.word()));
        // A piglin barter wish from the client.
        p.serverboundPacket(Packets.Wish.TYPE, (pkt, player) -> barterWish(player, pkt.piglin(), pkt.item()));
        p.serverboundPacket(Packets.ChooseLanguage.TYPE, (pkt, player) -> chooseLanguage(player, pkt.code()));
        p.serverboundPacket(Packets.SetPenalty.TYPE, (pkt, player) -> setRules(player, pkt));
        p.serverboundPacket(Packets.SetRules.TYPE, (pkt, player) -> setMoreRules(player, pkt));
        p.serverboundPacket(Packets.ProgressRequest.TYPE, ChallengeManager::progressFile);
        p.serverboundPacket(Packets.SetPause.TYPE, (pkt, player) -> {
            State s = state(player);
            s.paused = pkt.paused();
            // Dev mode questions keep running while paused. A cancelled practice question goes
            // back to the front of the exam, and a drill try becomes due again at once after
            // unpausing.
            if (s.paused && s.active != null && !s.devActive) {
                Platform.I.sendToPlayer(player, new Packets.Cancel(s.active.id()));
                if (s.active.kind().equals("practice")) {
                    if (s.examOn) s.exam.addFirst(s.active.subject());
                    if (s.active.subject().equals(s.drill))
                        s.drillAt = server(player).getTickCount();
                }
                // A racer's cancelled question leaves the race, so the others can still end it.
                if (s.active.kind().equals("race")) leaveRace(player);
                s.active = null;
                // Queued items are dropped as well. scanInventory queues them again once asking
                // resumes.
                s.queue.clear();
            }
        });
        p.serverboundPacket(Packets.SetCrown.TYPE, (pkt, player) -> {
            State s = state(player);
            boolean changed = false;
            // hideCrown is the opposite of wear, so equal values mean the wish differs from what
            // is stored.
            if (s.progress.hideCrown == pkt.wear()) {
                s.progress.hideCrown = !pkt.wear();
                changed = true;
            }
            // 0..2 are the levels allowed() knows; any other value is ignored.
            if (pkt.level() >= 0 && pkt.level() <= 2 && pkt.level() != s.progress.level) {
                s.progress.level = pkt.level();
                changed = true;
                sync(player);
            }
            if (changed) s.progress.save(server(player), player.getUUID());
            updateCrown(server(player));
        });
    }

    /**
     * Applies the penalty rules sent by the client. Server operators only,
     * except in single player, where the only player counts as the operator.
     */
    private static void setRules(ServerPlayer player, Packets.SetPenalty rules) {
        if (!java.util.List.of(Config.PENALTIES).contains(rules.penalty())) return;
        Config c = Config.get();
        // Strikes are held to 0..10, and 0 turns the strike-out off.
        int strikes = Math.max(0, Math.min(10, rules.strikes()));
        // A packet that changes nothing returns before the operator check. So only an actual
        // change by a non-operator gets the denial message.
        if (c.penalty.equals(rules.penalty()) && c.rewards == rules.rewards()
                && c.strikes == strikes) return;
        if (!isOp(player)) {
            player.sendSystemMessage(Component.translatable("sayitenglish.chat.penalty_denied"));
            return;
        }
        c.penalty = rules.penalty();
        c.rewards = rules.rewards();
        c.strikes = strikes;
        Config.save(c);
    }

    /** Applies the remaining rules sent by the client; operators only, like {@link #setRules}. */
    private static void setMoreRules(ServerPlayer player, Packets.SetRules rules) {
        if (!java.util.List.of(Config.EXTRA_PENALTIES).contains(rules.extraPenalty())
                || !java.util.List.of(Config.REPEATS).contains(rules.repeat())) return;
        Config c = Config.get();
        // 0 means untimed and is kept as 0. Any other value is held to 4..60 seconds.
        int seconds = rules.wordSeconds() == 0 ? 0 : Math.max(4, Math.min(60, rules.wordSeconds()));
        int look = Math.max(0, Math.min(100, rules.lookChance()));
        if (c.wordSeconds == seconds && c.extraPenalty.equals(rules.extraPenalty())
                && c.repeat.equals(rules.repeat()) && c.lookChance == look
                && c.reviews == rules.reviews() && c.trades == rules.trades()
                && c.creatureLock == rules.creatureLock()) return;
        if (!isOp(player)) {
            player.sendSystemMessage(Component.translatable("sayitenglish.chat.penalty_denied"));
            return;
        }
        if (c.wordSeconds != seconds) {
            c.wordSeconds = seconds;
            // Sentences get a third more time, held to 5..90. For example, 4 s gives 5, 12 s gives
            // 16, and 60 s gives 80.
            c.sentenceSeconds = seconds == 0 ? 0
                    : Math.max(5, Math.min(90, Math.round(seconds * 4 / 3f)));
        }
        c.extraPenalty = rules.extraPenalty();
        c.repeat = rules.repeat();
        c.lookChance = look;
        c.reviews = rules.reviews();
        c.trades = rules.trades();
        c.creatureLock = rules.creatureLock();
        Config.save(c);
    }

    /** Queues a fixed set of test questions of many kinds and returns how many. */
    public static int devMode(ServerPlayer player) {
        State s = state(player);
        if (s.progress.language == null) return 0;
        s.dev.clear();
        s.dev.add(new Event("word", "minecraft:stick", ""));
        s.dev.add(new Event("word", "minecraft:light_blue_glazed_terracotta", ""));
        s.dev.add(new Event("review", "minecraft:diamond_pickaxe", ""));
        s.dev.add(new Event("practice", "minecraft:oak_log", ""));
        s.dev.add(new Event("quiz", "minecraft:wheat_seeds", ""));
        s.dev.add(new Event("quiz", "minecraft:polished_blackstone_brick_stairs", ""));
        s.dev.add(new Event("block", "minecraft:chiseled_polished_blackstone", ""));
        s.dev.add(new Event("sentence", "craft", "item:minecraft:crafting_table"));
        s.dev.add(new Event("sentence", "kill", "entity:minecraft:zombie_villager"));
        s.dev.add(new Event("sentence", "nether", ""));
        s.dev.add(new Event("number", "7", "item:minecraft:arrow"));
        s.dev.add(new Event("color", "light_blue", "item:minecraft:light_blue_wool"));
        s.dev.add(new Event("biome", "minecraft:old_growth_spruce_taiga", ""));
        s.dev.add(new Event("mob", "entity.minecraft.zombie_villager", "minecraft:zombie_villager"));
        s.dev.add(new Event("race", "minecraft:enchanted_golden_apple", ""));
        s.devTotal = s.dev.size();
        if (s.active != null) {
            Platform.I.sendToPlayer(player, new Packets.Cancel(s.active.id()));
            s.active = null;
        }
        return s.devTotal;
    }

    /** Asks a sentence on demand. 1 started, 0 busy, -1 unavailable, -2 not supported by the client, -3 unknown item. */
    public static int ask(ServerPlayer player, String stem, String itemId) {
        State s = state(player);
        if (s.progress.language == null || s.paused || player.isSpectator()
                || !Platform.I.canSendTo(player, Packets.Challenge.TYPE)) return -1;
        // Bit 0 of the features the client reported through result must be set.
        if ((s.actions.features & Actions.KNOWS) == 0) return -2;
        String arg = "";
        if (itemId != null && !itemId.isBlank()) {
            Item item = item(itemId.trim());
            if (item == null) return -3;
            arg = "item:" + itemId(item);
        }
        if (s.active != null || s.devActive || !s.dev.isEmpty()) return 0;
        long now = server(player).getTickCount();
        s.lastSentence = now;
        start(player, s, now, "sentence", stem, arg, Config.get().sentenceSeconds);
        return 1;
    }

    /** Server operators, or anyone in single player, who is the operator there anyway. */
    public static boolean isOp(ServerPlayer player) {
        MinecraftServer server = server(player);
        // On an integrated server with a single player, that player counts as operator. With more
        // players, or on a dedicated server, the permission check decides.
        if (!server.isDedicatedServer() && server.getPlayerList().getPlayerCount() == 1) return true;
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    // ---- player-driven screens ----------------------------------------------

    private static void chooseLanguage(ServerPlayer player, String code) {
        if (!Languages.known(code)) return;
        State s = state(player);
        s.progress.language = code;
        // A new language restarts the unlock tracking, exam and drill; learned words are kept.
        freshStart(s);
        s.queue.clear();
        s.cooldown.clear();
        s.active = null;
        // What you already carry gets one miss without penalty.
        s.grace.clear();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (!inv.getItem(i).isEmpty())
                s.grace.add(itemId(inv.getItem(i).getItem()));
        s.progress.save(server(player), player.getUUID());
        sync(player);
    }

    private static MinecraftServer server(ServerPlayer player) {
        return player.level().getServer();
    }

    private static State state(ServerPlayer player) {
        // Progress is loaded once per session; leaving saves it and drops the state.
        return STATES.computeIfAbsent(player.getUUID(), u -> {
            State s = new State();
            s.progress = Progress.load(server(player), u);
            return s;
        });
    }

    /** After a death, gives a new dictionary to a respawned player who has none. */
    private static void respawnDictionary(ServerPlayer player, State s) {
        int deaths = player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
        // The first call only records the death count, so earlier deaths never give a book.
        if (s.deaths < 0) {
            s.deaths = deaths;
            return;
        }
        // Waits until the player is alive again, since the tick loop also runs for a dead player.
        if (deaths <= s.deaths || !player.isAlive()) return;
        s.deaths = deaths;
        if (Config.get().dictionaryOnRespawn && SayIt.DICTIONARY != null
                && count(player, SayIt.DICTIONARY) == 0) {
            // Marked as the starter again, so losing it again works like losing the first.
            s.progress.starterDictionary = true;
            ItemStack book = new ItemStack(SayIt.DICTIONARY);
            if (!player.getInventory().add(book))
                drop(player, book);
        }
    }

    private static void join(ServerPlayer player) {
        State s = state(player);
        Platform.I.sendToPlayer(player, new Packets.Cancel(Packets.SERVER_132_ID));
        s.progress.name = player.getName().getString();
        // The first review comes no sooner than a minute after joining.
        s.lastReview = server(player).getTickCount() - Config.get().reviewCooldown * 20L + 1200L;
        // Starter dictionary, once per player.
        if (Config.get().giveDictionary && !s.progress.gotDictionary && SayIt.DICTIONARY != null) {
            s.progress.gotDictionary = true;
            s.progress.starterDictionary = true;
            ItemStack book = new ItemStack(SayIt.DICTIONARY);
            if (!player.getInventory().add(book))
                drop(player, book);
        }
        sync(player);
        // Award what the counts already earn.
        checkAdvancements(player, s.progress);
        // Tell this client whether someone holds the crown.
        if (Platform.I.canSendTo(player, Packets.Crown.TYPE))
            Platform.I.sendToPlayer(player, new Packets.Crown(crown == null ? "" : crown.toString()));
        // No language chosen yet: ask for one.
        if (s.progress.language == null && Platform.I.canSendTo(player, Packets.AskLanguage.TYPE))
            Platform.I.sendToPlayer(player, new Packets.AskLanguage(0));
    }

    public static void sync(ServerPlayer player) {
        if (!Platform.I.canSendTo(player, Packets.Sync.TYPE)) return;
        Progress pr = state(player).progress;
        List<String> w = new ArrayList<>(pr.words().keySet());
        List<Integer> sc = new ArrayList<>(pr.words().values());
        List<Long> due = new ArrayList<>(w.size());
        List<Integer> steps = new ArrayList<>(w.size());
        for (String id : w) {
            Progress.Review r = pr.reviews().get(id);
            // Per word: 0 with no schedule, -1 once mastered, otherwise the due time as Reviews
            // keeps it.
            due.add(r == null ? 0 : Reviews.mastered(r) ? -1 : r.due);
            steps.add(r == null ? 0 : r.step);
        }
        Platform.I.sendToPlayer(player, new Packets.Sync(pr.language == null ? "" : pr.language, w, sc, due, steps,
                pr.sentences, pr.lost, streak(pr), pr.level, new ArrayList<>(pr.mobs()), goals(pr)));
    }

    // ---- the ask loop -------------------------------------------------------

    private static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        // All of the loop's work runs only on every fifth tick. The checks below on 20, 40 and 100
        // are multiples of five, so they still fire. An interval that is not a multiple of five
        // would never fire.
        if (now % 5 != 0) return;
        // The crown follows the word counts every five seconds.
        if (now % 100 == 0) updateCrown(server);
        // What the others are asked, once a second.
        if (now % 20 == 0) sendOthers(server);
        Barter.tick(server, now);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only players with the mod, never spectators.
            if (!Platform.I.canSendTo(player, Packets.Challenge.TYPE) || player.isSpectator()) continue;
            State s = state(player);
            respawnDictionary(player, s);
            // No language chosen yet: no questions.
            if (s.progress.language == null) continue;
            // Look for a dragon kill every two seconds.
            if (now % 40 == 0) checkDragon(player, s);
            // Paused: no questions, unless dev mode runs.
            if (s.paused && !s.devActive && s.dev.isEmpty()) continue;
            // Dev mode halts everything else until the queue is dry.
            if (!s.devActive && s.dev.isEmpty()) {
                // The next try of a drill, once it is due.
                if (s.drill != null && s.active == null && now >= s.drillAt)
                    start(player, s, now, "practice", s.drill, "", Config.get().wordSeconds);
                trade(player, s, now);
                scanInventory(player, s, now);
                // A running question blocks all new ones until it is answered or its deadline
                // passes. Trade and the inventory scan still run before this check.
                if (s.active != null) {
                    if (now > s.deadline) finish(player, s, 0, "");
                    continue;
                }
                // The exam asks its queue one question at a time, with a pause between.
                if (s.examOn) {
                    if (now >= s.examAt) {
                        if (!s.exam.isEmpty())
                            start(player, s, now, "practice", s.exam.poll(), "", Config.get().wordSeconds);
                        else endExam(player, s);
                    }
                    // This continue keeps anything else from being asked while an exam runs.
                    continue;
                }
                // New items in the inventory are asked first.
                if (!s.queue.isEmpty()) {
                    // The entry is dropped either way. scanInventory queues it again on a later
                    // pass if it is still carried and unknown.
                    String id = s.queue.poll();
                    Item item = item(id);
                    if (item != null && count(player, item) > 0 && !known(s, id)) // still carried, and not known yet
                        start(player, s, now, "word", id, "", Config.get().wordSeconds);
                    continue;
                }
                // Due reviews come before extra practice.
                Config rc = Config.get();
                // Both are needed: the review cooldown has passed, and 600 ticks (30 seconds) have
                // gone by since the last sentence.
                if (rc.reviews && s.review != null && now - s.lastReview > rc.reviewCooldown * 20L
                        && now - s.lastSentence > 600L) {
                    Item item = item(s.review);
                    if (item != null && count(player, item) > 0) {
                        s.lastReview = now;
                        s.lastSentence = now;
                        start(player, s, now, "review", s.review, "", rc.wordSeconds);
                        s.review = null;
                        continue;
                    }
                }
                // With repeat set to "often", practise a carried learned word now and then.
                if (rc.repeat.equals("often") && now - s.lastReview > 1800L && now - s.lastSentence > 600L) {
                    // Both gates are in ticks: 1800 is 90 seconds since the last review or
                    // practice, and 600 is 30 seconds since the last sentence.
                    List<String> carried = learnedCarried(player, s);
                    if (!carried.isEmpty()) {
                        s.lastReview = now;
                        s.lastSentence = now;
                        start(player, s, now, "practice", carried.get(RANDOM.nextInt(carried.size())),
                                "", rc.wordSeconds);
                        continue;
                    }
                }
                // When this player was first seen in the loop.
                if (s.seenAt < 0) s.seenAt = now;
                // On a holiday, one greeting per real day, after a minute online.
                String greet = Config.get().holidays ? Holiday.greeting() : null;
                // 1200 ticks is a minute since first seen, and 400 ticks is 20 seconds since the
                // last sentence. GREETED is keyed by the server's local date and is not cleared
                // when a player leaves, so rejoining the same day brings no second greeting.
                if (greet != null && now - s.seenAt > 1200L && now - s.lastSentence > 400L
                        && !LocalDate.now().toString().equals(GREETED.get(player.getUUID()))) {
                    GREETED.put(player.getUUID(), LocalDate.now().toString());
                    s.lastSentence = now;
                    start(player, s, now, "sentence", greet, "",
                            Math.max(15, Config.get().sentenceSeconds)); // at least 15 seconds
                    continue;
                }
                // Every two seconds, look for something to describe.
                if (now % 40 == 0) {
                    Event e = watch(player, s, now);
                    Config c = Config.get();
                    if (e != null && (c.sentences || !e.kind().equals("sentence"))
                            && now - s.lastSentence > c.sentenceCooldown * 20L) {
                        s.lastSentence = now;
                        // Action sentences remember when they were last asked.
                        if (e.kind().equals("sentence") && Actions.isAction(e.subject()))
                            Actions.asked(s.actions, e.subject(), now);
                        start(player, s, now, e.kind(), e.subject(), e.arg(),
                                e.kind().equals("sentence") ? c.sentenceSeconds : c.wordSeconds);
                    }
                }
                continue;
            }
            if (s.active != null) {
                if (now > s.deadline) finish(player, s, 0, ""); // timed out
                continue;
            }
            // Dev questions are asked back to back, ten seconds each, even while paused. finish
            // grades none of them.
            if (!s.dev.isEmpty()) {
                Event e = s.dev.poll();
                s.devActive = true;
                // The counter is taken after poll, so the first of 15 questions shows 1/15.
                player.sendSystemMessage(Component.literal("[SayIt dev] "
                        + (s.devTotal - s.dev.size()) + "/" + s.devTotal + "  " + e.kind() + "  "
                        + e.subject() + (e.arg().isEmpty() ? "" : "  " + e.arg()))
                        .withStyle(ChatFormatting.AQUA));
                start(player, s, now, e.kind(), e.subject(), e.arg(), 10);
            } else {
                // The dev queue is empty and its last question is done, so dev mode ends and
                // normal asking resumes on the next pass.
                s.devActive = false;
                player.sendSystemMessage(Component.literal("[SayIt dev] done")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
    }

    /**
     * While trading, asks once per villager visit for the result of a random offer;
     * a discount earned earlier is applied again while it lasts.
     */
    private static void trade(ServerPlayer player, State s, long now) {
        if (!(player.containerMenu instanceof MerchantMenu)) {
            s.tradeWith = null;
            return;
        }
        if (s.active != null || s.tradeWith != null || !Config.get().trades) return;
        AbstractVillager trader = Compat.tradingWith(player);
        if (trader == null) return;
        // This is set before any check below, so everything after it runs once per visit. It is
        // cleared only when the merchant screen is no longer open.
        s.tradeWith = trader.getUUID();
        // An earned discount with this villager, until it runs out.
        long[] deal = s.tradeDeals.get(trader.getUUID());
        // deal[0] is the offer index, deal[1] the amount off and deal[2] the expiry tick, as
        // stored by tradeDiscount. An index past the current offer list is skipped.
        if (deal != null) {
            if (deal[2] <= now) s.tradeDeals.remove(trader.getUUID());
            else if (player.containerMenu instanceof MerchantMenu menu
                    && deal[0] < trader.getOffers().size()) {
                trader.getOffers().get((int) deal[0]).addToSpecialPriceDiff((int) -deal[1]);
                player.sendMerchantOffers(menu.containerId, trader.getOffers(),
                        Compat.traderLevel(trader), trader.getVillagerXp(),
                        trader.showProgressBar(), trader.canRestock());
            }
        }
        // Five minutes between questions per villager.
        Long until = s.tradeCooldown.get(trader.getUUID());
        if (until != null && until > now) return;
        // Only offers in stock whose first cost is more than one item can be discounted.
        var offers = trader.getOffers();
        List<Integer> choices = new ArrayList<>();
        for (int i = 0; i < offers.size(); i++) {
            var offer = offers.get(i);
            // With a cost of one, the discount in tradeDiscount would be min(0, 1) = 0, so such
            // offers are skipped.
            if (!offer.isOutOfStock() && !offer.getResult().isEmpty()
                    && offer.getBaseCostA().getCount() > 1) choices.add(i);
        }
        if (choices.isEmpty()) return;
        int pick = choices.get(RANDOM.nextInt(choices.size()));
        s.tradeOffer = pick;
        // 6000 ticks is five minutes, counted from the question whatever its result.
        s.tradeCooldown.put(trader.getUUID(), now + 6000L);
        // Untimed rules still give 20 seconds here; otherwise a trade gets four seconds more than
        // a word.
        start(player, s, now, "trade", itemId(offers.get(pick).getResult().getItem()),
                String.valueOf(pick), Config.get().wordSeconds == 0 ? 20 : Config.get().wordSeconds + 4);
    }

    /**
     * A passed trade question takes about 30% off the first cost of the asked offer,
     * for one in-game day with that villager.
     */
    private static void tradeDiscount(ServerPlayer player, State s, Packets.Challenge c) {
        AbstractVillager trader = Compat.tradingWith(player);
        // Only applies to the villager this visit's question was asked with, and only while its
        // screen is still open.
        if (trader == null || !trader.getUUID().equals(s.tradeWith)
                || !(player.containerMenu instanceof MerchantMenu menu)) return;
        int index;
        try { index = Integer.parseInt(c.arg()); } catch (NumberFormatException e) { return; }
        var offers = trader.getOffers();
        if (index < 0 || index >= offers.size()) return;
        var offer = offers.get(index);
        int cost = offer.getBaseCostA().getCount();
        // This takes about 30% off, at least one item, and always leaves at least one item to pay.
        // Cost 2 gives 1, cost 10 gives 3, cost 64 gives 19.
        int off = Math.min(cost - 1, Math.max(1, Math.round(cost * 0.3f)));
        offer.addToSpecialPriceDiff(-off);
        // The deal is {offer index, amount off, expiry tick}. 24000 ticks is one in-game day.
        // trade() applies it again on later visits until the expiry tick.
        s.tradeDeals.put(trader.getUUID(),
                new long[] {index, off, player.level().getServer().getTickCount() + 24000L});
        player.sendMerchantOffers(menu.containerId, offers,
                Compat.traderLevel(trader), trader.getVillagerXp(),
                trader.showProgressBar(), trader.canRestock());
        player.sendSystemMessage(Component.translatable("sayitenglish.chat.trade_discount",
                offer.getResult().getHoverName(), off, offer.getBaseCostA().getHoverName())
                .withStyle(ChatFormatting.GREEN));
    }

    /** Learned words the player carries, in inventory order, without repeats. */
    private static List<String> learnedCarried(ServerPlayer player, State s) {
        Inventory inv = player.getInventory();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            String id = itemId(st.getItem());
            if (s.progress.words().containsKey(id)) out.add(id);
        }
        return new ArrayList<>(out);
    }

    /** The block under the crosshair, if it is worth an ask right now. */
    private static Event lookedAtBlock(ServerPlayer player, State s, long now) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(5.0));
        net.minecraft.world.phys.BlockHitResult hit = player.level().clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return null;
        Item item = player.level().getBlockState(hit.getBlockPos()).getBlock().asItem();
        if (item == Items.AIR) return null;
        String id = itemId(item);
        // The same gates as an inventory item: known, queued, exempt, or a recent miss.
        Long until = s.cooldown.get(id);
        if (s.progress.words().containsKey(id) || s.queue.contains(id)
                || Config.get().exempt.contains(id)
                || (until != null && until > now)) return null;
        return new Event("block", id, "");
    }

    /**
     * Queues new items, schedules reviews for known ones, settles owed penalties
     * and, under wipe, takes banned items.
     */
    private static void scanInventory(ServerPlayer player, State s, long now) {
        Inventory inv = player.getInventory();
        List<String> exempt = Config.get().exempt;
        // Once no dictionary is left, the starter one is spent.
        if (s.progress.starterDictionary && SayIt.DICTIONARY != null
                && count(player, SayIt.DICTIONARY) == 0) {
            // From here on, the dictionary is queued like any other item.
            s.progress.starterDictionary = false;
            s.progress.save(server(player), player.getUUID());
        }
        // Review schedules use wall-clock milliseconds, while cooldowns use server ticks.
        long clock = System.currentTimeMillis();
        boolean scheduled = false;
        boolean banTaken = false;
        unlockRule(player, s);
        // This is cleared every scan, so a review is offered only for a due word that is still
        // carried. The loop picks the first due word in inventory order.
        s.review = null; // picked again below
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            String id = itemId(st.getItem());
            if (s.owed.remove(id)) // a penalty owed from before is settled now
                collectOwed(player, id);
            // Under wipe, a banned item is taken as soon as it appears, until it is learned.
            else if (Config.get().penalty.equals("wipe")
                    && s.progress.banned().contains(id)
                    && !s.progress.words().containsKey(id)) {
                int n = deleteAll(player, st.getItem());
                s.progress.lost += n;
                banTaken = true;
                player.sendSystemMessage(Component.translatableWithFallback(
                        "sayitenglish.chat.banned",
                        "%s is banned (Hardcore) and was taken.",
                        new ItemStack(st.getItem()).getHoverName()));
            }
            // Known words get a review schedule; a due one is picked for review.
            else if (s.progress.words().containsKey(id) && known(s, id)) {
                Progress.Review r = s.progress.reviews().get(id);
                if (r == null) { // no schedule yet: start one now
                    s.progress.reviews().put(id, Reviews.learned(clock));
                    scheduled = true;
                } else if (s.review == null && Reviews.due(r, clock)
                        && (s.active == null || !s.active.subject().equals(id)))
                    s.review = id;
            }
            // Anything else not known yet is queued, except the starter dictionary.
            else if (!s.progress.starterDictionary || !st.is(SayIt.DICTIONARY)) {
                // The subject of the running question is skipped, unless it is a sentence, whose
                // subject is a stem rather than an item id. Items on a miss cooldown wait until
                // the cooldown runs out.
                if (!known(s, id) && !s.queue.contains(id) && !exempt.contains(id)
                        && (s.active == null || s.active.kind().equals("sentence") || !s.active.subject().equals(id))) {
                    Long until = s.cooldown.get(id);
                    if (until == null || until <= now) s.queue.add(id);
                }
            }
        }
        if (scheduled || banTaken) s.progress.save(server(player), player.getUUID());
        if (banTaken) sync(player);
    }

    /** Keeps the cleared set in step with inventory and cursor under the "held" and "earned" rules.
     *  A first pass clears what is already learned; afterwards, under "earned", a growing count
     *  un-clears the item so it is asked again. */
    private static void unlockRule(ServerPlayer player, State s) {
        String rule = Config.get().unlock;
        // Resetting the flag here means that switching back to "held" or "earned" starts with a
        // fresh first pass.
        if (rule.equals("permanent")) { s.clearedInit = false; return; }
        Map<String, Integer> now = new HashMap<>();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty()) now.merge(itemId(st.getItem()), st.getCount(), Integer::sum);
        }
        ItemStack carried = player.containerMenu.getCarried(); // the stack on the cursor counts too
        if (!carried.isEmpty()) now.merge(itemId(carried.getItem()), carried.getCount(), Integer::sum);
        // First pass: everything carried that is already learned counts as cleared.
        if (!s.clearedInit) {
            s.cleared.clear();
            for (String id : now.keySet())
                if (s.progress.words().containsKey(id)) s.cleared.add(id);
            s.clearedInit = true;
        } else if (rule.equals("held")) {
            s.cleared.retainAll(now.keySet()); // gone from the inventory, no longer cleared
        } else { // earned
            for (var e : now.entrySet())
                if (e.getValue() > s.counts.getOrDefault(e.getKey(), 0)
                        && (s.active == null || !s.active.subject().equals(e.getKey())))
                    s.cleared.remove(e.getKey()); // more than before: asked again
        }
        // The counts are replaced every scan, so "earned" compares only against the previous scan,
        // not against the highest count ever seen.
        s.counts = now;
    }

    /** Looks for something worth describing, and falls back to weather, numbers and colours when nothing happens. */
    private static Event watch(ServerPlayer player, State s, long now) {
        java.util.List<Event> events = new java.util.ArrayList<>();
        boolean actions = Actions.on(s.actions, s.progress.language);
        Map<Item, Integer> crafted = new HashMap<>();
        Map<Item, Integer> used = actions ? new HashMap<>() : null;
        Map<Item, Integer> dropped = actions ? new HashMap<>() : null;
        for (Item item : BuiltInRegistries.ITEM) {
            int v = player.getStats().getValue(Stats.ITEM_CRAFTED.get(item));
            if (v > 0) crafted.put(item, v);
            if (actions) {
                int u = player.getStats().getValue(Stats.ITEM_USED.get(item));
                if (u > 0) used.put(item, u);
                int d = player.getStats().getValue(Stats.ITEM_DROPPED.get(item));
                if (d > 0) dropped.put(item, d);
            }
        }
        boolean furnace = player.containerMenu instanceof AbstractFurnaceMenu;
        // On the first call s.crafted is null and only the baseline is taken, so stats earned
        // before this session never count as new. Kills and custom stats below work the same way.
        if (s.crafted != null) {
            for (var e : crafted.entrySet()) {
                int before = s.crafted.getOrDefault(e.getKey(), 0);
                if (e.getValue() > before) {
                    boolean cook = actions && furnace && Actions.cooked(e.getKey());
                    events.add(new Event(cook ? "cook" : "craft", "item:" + itemId(e.getKey())));
                }
            }
        }
        s.crafted = crafted;

        // New kills.
        Map<EntityType<?>, Integer> killed = new HashMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            int v = player.getStats().getValue(Stats.ENTITY_KILLED.get(type));
            if (v > 0) killed.put(type, v);
        }
        if (s.killed != null) {
            for (var e : killed.entrySet()) {
                int before = s.killed.getOrDefault(e.getKey(), 0);
                if (e.getValue() > before)
                    events.add(new Event("kill", "entity:" + BuiltInRegistries.ENTITY_TYPE.getKey(e.getKey())));
            }
        }
        s.killed = killed;

        int[] custom = new int[CUSTOM_STATS.length];
        for (int i = 0; i < CUSTOM_STATS.length; i++) {
            custom[i] = player.getStats().getValue(Stats.CUSTOM.get(CUSTOM_STATS[i]));
            if (s.custom != null && custom[i] > s.custom[i])
                events.add(new Event(CUSTOM_STEMS[i], ""));
        }
        s.custom = custom;

        ResourceKey<Level> dim = player.level().dimension();
        // Nothing is reported on the first call, before any dimension has been seen.
        if (s.dimension != null && !dim.equals(s.dimension))
            events.add(new Event(dim.equals(Level.NETHER) ? "nether"
                    : dim.equals(Level.END) ? "end" : "overworld", ""));
        s.dimension = dim;

        // Dropping to three hearts or less.
        boolean hurt = player.getHealth() <= 6f;
        // This fires only on the drop below the line, not on every check while the player stays
        // low.
        if (hurt && !s.hurt) events.add(new Event("hurt", ""));
        s.hurt = hurt;

        // A broken block, then the actions the player took.
        if (s.pending != null) {
            // Only the latest broken block waits here, because the block listener overwrites it.
            events.add(s.pending);
            s.pending = null;
        }
        for (String[] a : Actions.look(player, s.actions, actions, used, dropped))
            events.add(new Event(a[0], a[1]));

        // Action sentences only while actions are on and the action is ready again.
        events.removeIf(e -> e.kind().equals("sentence") && Actions.isAction(e.subject())
                && (!actions || !Actions.ready(s.actions, e.subject(), now)));

        // A vanilla biome underfoot that has not been named yet.
        if (Config.get().biomes) {
            java.util.Optional<ResourceKey<Biome>> key =
                    player.level().getBiome(player.blockPosition()).unwrapKey();
            if (key.isPresent()) {
                String biome = key.get().identifier().toString();
                if (biome.startsWith("minecraft:") && !s.progress.biomes().contains(biome))
                    events.add(new Event("biome", biome, ""));
            }
        }
        // Sometimes, the block the player looks at.
        int look = Config.get().lookChance;
        if (look > 0 && RANDOM.nextInt(100) < look) {
            Event e = lookedAtBlock(player, s, now);
            if (e != null) events.add(e);
        }
        // A creature nearby that has not been named yet.
        if (Config.get().creatures) {
            Event e = newCreature(player, s, now);
            if (e != null) events.add(e);
        }

        // Keep only what the player's level allows.
        events.removeIf(e -> !allowed(s.progress.level, e));

        if (!events.isEmpty()) {
            // Any event resets the quiet timer, so the fallbacks come only after a stretch with
            // nothing happening.
            s.quietSince = now;
            return events.get(RANDOM.nextInt(events.size()));
        }
        // The fallbacks wait twice the sentence cooldown. Example: a 30 s cooldown gives 30 * 40 =
        // 1200 ticks, one minute.
        if (now - s.quietSince > Config.get().sentenceCooldown * 40L) {
            s.quietSince = now;
            Level level = player.level();
            List<Event> quiet = new ArrayList<>();
            if (level.isRaining()) quiet.add(new Event("rain", ""));
            else {
                boolean night = level.isDarkOutside();
                quiet.add(new Event(night ? "night" : "day", ""));
            }
            Inventory inv = player.getInventory();
            List<Event> numbers = new ArrayList<>();
            List<Event> colors = new ArrayList<>();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                if (st.isEmpty()) continue;
                String id = itemId(st.getItem());
                // Only stacks of 2 to 10 are asked as numbers.
                if (st.getCount() >= 2 && st.getCount() <= 10)
                    numbers.add(new Event("number", String.valueOf(st.getCount()), "item:" + id));
                String color = colorOf(id);
                if (color != null)
                    colors.add(new Event("color", color, "item:" + id));
            }
            Config cfg = Config.get();
            if (cfg.numbers && !numbers.isEmpty())
                quiet.add(numbers.get(RANDOM.nextInt(numbers.size())));
            if (cfg.colors && !colors.isEmpty())
                quiet.add(colors.get(RANDOM.nextInt(colors.size())));
            quiet.removeIf(e -> !allowed(s.progress.level, e));
            return quiet.isEmpty() ? null : quiet.get(RANDOM.nextInt(quiet.size()));
        }
        return null;
    }

    /** The nearest visible creature within eight blocks whose name is not known yet and not on
     *  cooldown; never a player or an armor stand. */
    private static Event newCreature(ServerPlayer player, State s, long now) {
        net.minecraft.world.entity.LivingEntity best = null;
        String bestKey = null;
        double bestDist = Double.MAX_VALUE;
        for (var e : player.level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                player.getBoundingBox().inflate(8))) {
            if (e == player || e instanceof Player || e instanceof net.minecraft.world.entity.decoration.ArmorStand
                    || !e.isAlive() || e.isInvisible()) continue;
            String key = nameKey(e.getName());
            // Only names with a translation key: entity.* or *.species.*.
            if (key == null || (!key.startsWith("entity.") && !key.contains(".species."))) continue;
            // Not named yet.
            if (s.progress.mobs().contains(key)) continue;
            // Not after a recent miss.
            Long until = s.cooldown.get("mob:" + key);
            if (until != null && until > now) continue;
            double d = e.distanceToSqr(player);
            if (d < bestDist && player.hasLineOfSight(e)) {
                best = e;
                bestKey = key;
                bestDist = d;
            }
        }
        if (best == null) return null;
        // Remembered for flee, which acts on this creature if its name is missed.
        s.mob = best.getUUID();
        return new Event("mob", bestKey, BuiltInRegistries.ENTITY_TYPE.getKey(best.getType()).toString());
    }

    /**
     * Blocks interacting with a creature until its name has been said. Players, armor
     * stands and tamed pets are never locked; hostile creatures only start the question.
     */
    private static boolean creatureLocked(Player p, net.minecraft.world.entity.Entity target, boolean attack) {
        // Returning true blocks the interaction; every early false leaves it alone.
        if (!(p instanceof ServerPlayer player) || !Config.get().creatureLock) return false;
        if (!(target instanceof net.minecraft.world.entity.LivingEntity living)
                || target instanceof Player || target instanceof net.minecraft.world.entity.decoration.ArmorStand
                || (target instanceof net.minecraft.world.entity.TamableAnimal pet && pet.isTame())) return false;
        State s = STATES.get(player.getUUID());
        if (s == null || s.progress.language == null || s.paused || s.devActive
                || !Platform.I.canSendTo(player, Packets.Challenge.TYPE)) return false;
        String key = nameKey(living.getName());
        if (key == null || (!key.startsWith("entity.") && !key.contains(".species."))
                || s.progress.mobs().contains(key)) return false; // nothing to ask / already named
        long now = server(player).getTickCount();
        boolean hostile = target instanceof net.minecraft.world.entity.monster.Enemy;
        // Start the question if none is running.
        if (s.active == null) {
            s.mob = living.getUUID();
            start(player, s, now, "mob", key,
                    BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()).toString(),
                    Config.get().wordSeconds == 0 ? 20 : Config.get().wordSeconds);
        }
        if (hostile) return false; // hostile creatures are never blocked
        // Tell the player at most every three seconds.
        Long told = s.cooldown.get("lock-told");
        if (told == null || told < now) {
            // This is kept in the shared cooldown map, and 60 ticks is three seconds. The key has
            // no colon, so it cannot clash with an item id.
            s.cooldown.put("lock-told", now + 60L);
            player.sendSystemMessage(Component.translatable("sayitenglish.chat.say_creature_first",
                    living.getName()).withStyle(ChatFormatting.GOLD));
        }
        return true;
    }

    /** The translation key behind a name, searched through its siblings; null if there is none. */
    private static String nameKey(Component name) {
        // Depth first: the node's own key wins, then the first sibling tree that has one. Example:
        // a literal with a translatable sibling yields that sibling's key.
        if (name.getContents() instanceof TranslatableContents t) return t.getKey();
        for (Component sibling : name.getSiblings()) {
            String key = nameKey(sibling);
            if (key != null) return key;
        }
        return null;
    }

    /**
     * The creature whose name was missed vanishes with a puff, unless it is named, leashed,
     * riding or ridden, persistent, tamed, a boss, or more than 48 blocks away.
     */
    private static void flee(ServerPlayer player, UUID id) {
        if (id == null || !(player.level() instanceof ServerLevel level)
                || !(level.getEntity(id) instanceof net.minecraft.world.entity.Mob mob)) return;
        // 2304 is 48 squared, compared against the squared distance.
        if (!mob.isAlive() || mob.hasCustomName() || mob.isLeashed() || mob.isPassenger() || mob.isVehicle()
                || mob.isPersistenceRequired() || mob.distanceToSqr(player) > 2304.0
                || (mob instanceof net.minecraft.world.entity.TamableAnimal t && t.isTame())
                || mob instanceof net.minecraft.world.entity.boss.wither.WitherBoss
                || mob instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon
                || mob instanceof net.minecraft.world.entity.monster.warden.Warden
                || mob instanceof net.minecraft.world.entity.monster.ElderGuardian) return;
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                mob.getX(), mob.getY() + mob.getBbHeight() / 2, mob.getZ(), 20,
                mob.getBbWidth() / 2, mob.getBbHeight() / 3, mob.getBbWidth() / 2, 0.02);
        player.sendSystemMessage(Component.translatable("sayitenglish.chat.fled", mob.getName()));
        mob.discard();
    }

    /**
     * These are the stems of the dimension events in watch, which allowed lets through at level
     * one.
     */
    private static final List<String> PLACES = List.of("nether", "end", "overworld");
    private static final int DRILL_TRIES = 6;
    private static final int EXAM_SIZE = 10;

    /** Whether an event fits the player's level: 0 only blocks, 1 also actions, places and
     *  everything that is not a sentence, 2 everything. */
    private static boolean allowed(int level, Event e) {
        // Blocks at every level.
        if (e.kind().equals("block")) return true;
        // Examples: level 0 passes a "block" but not a "quiz". Level 1 passes a "quiz", a "nether"
        // sentence and an action sentence, but not a plain stem sentence. Level 2 passes
        // everything.
        if (level >= 2) return true;
        if (level <= 0) return false;
        // Level one: actions, places, and everything that is not a sentence.
        if (e.kind().equals("sentence") && Actions.isAction(e.subject())) return true;
        return !e.kind().equals("sentence") || PLACES.contains(e.subject());
    }

    private static void start(ServerPlayer player, State s, long now, String kind, String subject,
                              String arg, int seconds) {
        // Ids grow per player for as long as the player stays online. This lets result match a
        // reply to the running question and drop stale ones.
        Packets.Challenge c = new Packets.Challenge(s.nextId++, kind, subject, arg, seconds,
                Config.get().passScore);
        s.active = c;
        // Fresh action tracking for each question.
        s.actions.used = null;
        s.actions.dropped = null;
        s.actions.food = -1;
        // Twice the client's time plus some slack; two minutes when untimed.
        s.deadline = now + (((seconds == 0 ? Config.NO_TIMER_LIMIT : seconds * 2L) + 35)) * 20L;
        Platform.I.sendToPlayer(player, c);
    }

    /** Starts a barter question for a piglin within ten blocks. */
    private static void barterWish(ServerPlayer player, int entityId, String item) {
        State s = state(player);
        if (s.active != null || s.paused || s.examOn || s.progress.language == null
                || !Barter.ITEMS.containsKey(item)) return;
        net.minecraft.world.entity.Entity e = player.level().getEntity(entityId);
        // Ten blocks, measured as straight-line distance.
        if (!Barter.isPiglin(e) || e.distanceTo(player) > 10) return;
        long now = server(player).getTickCount();
        start(player, s, now, "barter", item, e.getUUID().toString(),
                Config.get().wordSeconds == 0 ? 20 : Config.get().wordSeconds + 4);
    }

    /** 0 practice (a picked learned word starts a drill), 1 a quiz on a random word,
     *  2 an exam, with the missed words in {@code picked}, comma separated. */
    private static void practice(ServerPlayer player, int what, String picked) {
        if (what == Packets.EXAM) { startExam(player, picked); return; }
        boolean quiz = what == 1;
        State s = state(player);
        if (s.active != null || s.paused || s.examOn || s.progress.words().isEmpty()) return;
        List<String> words = new ArrayList<>(s.progress.words().keySet());
        String id = words.get(RANDOM.nextInt(words.size()));
        // Only a learned word picked by the client starts a drill. Otherwise a random learned word
        // is asked and any drill ends.
        if (!quiz && picked != null && s.progress.words().containsKey(picked)) {
            id = picked;
            s.drill = picked; // asked again until passed
            s.drillTries = 1;
            s.drillAt = Long.MAX_VALUE; // the next try is scheduled when this one is missed
        } else s.drill = null;
        start(player, s, server(player).getTickCount(), quiz ? "quiz" : "practice", id, "",
                Config.get().wordSeconds);
    }

    private static void result(Packets.Result r, ServerPlayer player) {
        State s = state(player);
        // Negative ids are control messages from the client, not answers; real question ids start
        // at 1.
        if (r.id() == Packets.FEATURES_ID) { s.actions.features = r.score(); return; } // what the client supports
        if (r.id() == Packets.PASS_SCORE_ID) { // the pass score
            Config c = Config.get();
            // Pass scores are held to 30..100.
            int pass = Math.max(30, Math.min(100, r.score()));
            if (pass != c.passScore) {
                if (!isOp(player)) {
                    player.sendSystemMessage(Component.translatable("sayitenglish.chat.penalty_denied"));
                    return;
                }
                c.passScore = pass;
                Config.save(c);
            }
            return;
        }
        if (r.id() == Packets.EXAM_ID) { startExam(player, r.heard()); return; } // an exam on request
        if (r.id() == Packets.UNLOCK_ID) { // the unlock rule by index
            Config c = Config.get();
            // An index out of range is clamped to the first or the last rule.
            String rule = Config.UNLOCKS[Math.max(0, Math.min(Config.UNLOCKS.length - 1, r.score()))];
            if (!rule.equals(c.unlock)) {
                if (!isOp(player)) {
                    player.sendSystemMessage(Component.translatable("sayitenglish.chat.penalty_denied"));
                    return;
                }
                c.unlock = rule;
                Config.save(c);
            }
            return;
        }
        if (s.active == null || s.active.id() != r.id()) return; // stale, expired, or cancelled
        // A negative score means the answer was not graded. The question ends with no penalty,
        // reward, save or run count.
        if (r.score() < 0) {
            // Not graded. An action sentence the client could not ask is noted for this language.
            if (s.active.kind().equals("sentence") && Actions.isAction(s.active.subject()))
                s.actions.missingIn = s.progress.language;
            s.active = null;
            return;
        }
        finish(player, s, Math.max(0, Math.min(100, r.score())), r.heard());
    }

    /**
     * Grades the running question. The active question is cleared first, so a dev-mode return or
     * any later branch leaves nothing running, and a late result with the same id is dropped as
     * stale.
     */
    private static void finish(ServerPlayer player, State s, int score, String heard) {
        Packets.Challenge c = s.active;
        s.active = null;
        if (s.devActive) return; // dev mode grades nothing
        Config cfg = Config.get();
        boolean passed = score >= c.passScore();
        Progress pr = s.progress;
        countRun(player, pr, c, passed);
        boolean relearn = c.kind().equals("word") && pr.words().containsKey(c.subject());
        if (passed) {
            passedToday(player, pr);
            // Relearning a known word does not count toward the daily goals.
            if (!relearn) dailyGoal(player, pr, c.kind());
        }
        // A miss on an item carried when the language was chosen is not punished.
        boolean graceKept = !passed && c.kind().equals("word") && s.grace.contains(c.subject());
        // graceKept has to be read before this switch. The word branch removes the subject from
        // the grace set, so a later read would lose the exemption and the reward penalties would
        // apply.
        switch (c.kind()) {
            case "word" -> {
                Item item = item(c.subject());
                // The grace entry is used up only on a miss that would be punished.
                // Short-circuiting keeps the remove from running on a pass or under "none". A
                // graced miss falls through to the else branch below.
                if (!passed && !cfg.penalty.equals("none") && !s.grace.remove(c.subject())) {
                    if (cfg.penalty.equals("effects") || cfg.penalty.equals("hearts")
                            || cfg.penalty.equals("explosion") || cfg.penalty.equals("mobs")) {
                        // The item stays; asked again after a minute.
                        s.cooldown.put(c.subject(), server(player).getTickCount() + 20 * 60L);
                    } else if (item != null && cfg.penalty.equals("wipe") && !relearn) {
                        // This counts both the carried stacks and the dropped ones nearby. From
                        // now on scanInventory takes the banned id on sight, until it is learned.
                        int n = deleteAll(player, item) + wipeNearby(player, item);
                        pr.lost += n;
                        pr.banned().add(c.subject());
                        player.sendSystemMessage(Component.translatableWithFallback(
                                "sayitenglish.chat.wiped",
                                "%1$s was wiped from the world around you and is now banned (best try: %2$s%%).",
                                new ItemStack(item).getHoverName(), score,
                                Languages.of(pr.language == null ? "en" : pr.language).selfName()));
                    } else if (item != null) {
                        // A word that is already known and missed under wipe also ends up here. It
                        // is deleted, not banned.
                        int n = cfg.penalty.equals("drop") ? dropAll(player, item) : deleteAll(player, item);
                        if (n == 0) s.owed.add(c.subject()); // nothing found: taken when it shows up again
                        pr.lost += n;
                        player.sendSystemMessage(Component.translatable(cfg.penalty.equals("drop")
                                        ? "sayitenglish.chat.dropped" : "sayitenglish.chat.deleted",
                                new ItemStack(item).getHoverName(), score,
                                Languages.of(pr.language == null ? "en" : pr.language).selfName()));
                    }
                } else {
                    // This branch runs on a pass, and also on a miss that carries no penalty:
                    // penalty "none", or an item that was graced.
                    s.cleared.add(c.subject());
                    if (relearn) { // already known: the best score stands
                        if (passed) pr.words().merge(c.subject(), score, Math::max);
                    } else {
                        pr.words().put(c.subject(), score);
                        pr.reviews().put(c.subject(), Reviews.learned(System.currentTimeMillis()));
                    }
                }
            }
            case "sentence" -> {
                if (passed) {
                    pr.sentences++;
                    player.giveExperiencePoints(cfg.sentenceXp);
                    if (Holiday.isGreeting(c.subject())) holidayGift(player, c.subject());
                }
            }
            case "review" -> {
                Progress.Review r = pr.reviews().computeIfAbsent(c.subject(),
                        k -> Reviews.learned(System.currentTimeMillis()));
                Item item = item(c.subject());
                Component name = item == null ? Component.literal(c.subject()) : new ItemStack(item).getHoverName();
                if (passed) {
                    pr.words().merge(c.subject(), score, Math::max);
                    player.giveExperiencePoints(Math.max(1, cfg.sentenceXp / 3));
                    int days = Reviews.passed(r, System.currentTimeMillis());
                    player.sendSystemMessage(days < 0
                            ? Component.translatable("sayitenglish.chat.review_mastered", name)
                            : Component.translatable("sayitenglish.chat.review_next", name, days));
                } else {
                    int days = Reviews.missed(r, System.currentTimeMillis());
                    player.sendSystemMessage(Component.translatable(
                            "sayitenglish.chat.review_again", name, days));
                }
            }
            case "race" -> {
                // The race item is learned on a pass, even by a racer who did not win.
                if (passed && !pr.words().containsKey(c.subject())) {
                    pr.words().put(c.subject(), score);
                    pr.reviews().put(c.subject(), Reviews.learned(System.currentTimeMillis()));
                }
                if (passed) s.cleared.add(c.subject()); // learned, whoever won the race
                raceResult(player, c, passed, score);
            }
            case "number", "color" -> {
                if (passed) player.giveExperiencePoints(Math.max(1, cfg.sentenceXp / 2));
            }
            case "biome" -> {
                if (passed) {
                    pr.biomes().add(c.subject());
                    player.giveExperiencePoints(cfg.sentenceXp); // a bit more than a number
                }
            }
            case "barter" -> {
                if (passed) {
                    if (!pr.words().containsKey(c.subject())) {
                        pr.words().put(c.subject(), score);
                        pr.reviews().put(c.subject(), Reviews.learned(System.currentTimeMillis()));
                    }
                    s.cleared.add(c.subject());
                    try { // the arg holds the piglin's UUID
                        Barter.wish(player, UUID.fromString(c.arg()), c.subject(),
                                server(player).getTickCount());
                    } catch (IllegalArgumentException ignored) {}
                }
            }
            case "trade" -> {
                if (passed) {
                    if (!pr.words().containsKey(c.subject())) {
                        pr.words().put(c.subject(), score);
                        pr.reviews().put(c.subject(), Reviews.learned(System.currentTimeMillis()));
                    }
                    s.cleared.add(c.subject());
                    player.giveExperiencePoints(Math.max(1, cfg.sentenceXp / 2));
                    tradeDiscount(player, s, c);
                }
            }
            case "block" -> {
                if (passed) { s.cleared.add(c.subject()); pr.words().put(c.subject(), score);
                    pr.reviews().put(c.subject(), Reviews.learned(System.currentTimeMillis())); }
                else s.cooldown.put(c.subject(), server(player).getTickCount() + 20 * 60L); // a minute before asking again
            }
            case "mob" -> {
                if (passed) {
                    pr.mobs().add(c.subject());
                    player.giveExperiencePoints(cfg.sentenceXp);
                } else {
                    s.cooldown.put("mob:" + c.subject(), server(player).getTickCount() + 20 * 60L);
                    // Under the item-taking penalties, the creature flees.
                    if (cfg.penalty.equals("delete") || cfg.penalty.equals("drop") || cfg.penalty.equals("wipe"))
                        flee(player, s.mob);
                }
                s.mob = null;
            }
            case "practice", "quiz" -> {
                if (passed) {
                    s.cleared.add(c.subject());
                    pr.words().merge(c.subject(), score, Math::max);
                    player.giveExperiencePoints(Math.max(1, cfg.sentenceXp / 3));
                }
                // Only practice questions count toward an exam.
                if (s.examOn && c.kind().equals("practice")) {
                    s.examTotal++;
                    if (passed) s.examRight++; else s.examMissed.add(c.subject());
                    s.examAt = server(player).getTickCount() + 60; // three seconds between questions
                }
                // A drill asks a missed word again, up to DRILL_TRIES tries.
                if (c.kind().equals("practice") && c.subject().equals(s.drill)) {
                    // Example: a miss on the first try schedules try 2 three seconds later. After
                    // try 6 the drill ends, pass or miss.
                    if (!passed && s.drillTries < DRILL_TRIES) {
                        s.drillTries++;
                        s.drillAt = server(player).getTickCount() + 60;
                    } else {
                        if (passed && s.drillTries > 1)
                            player.sendSystemMessage(Component.translatable(
                                    "sayitenglish.chat.drill_done", s.drillTries)
                                    .withStyle(ChatFormatting.GREEN));
                        s.drill = null;
                    }
                }
            }
        }
        // Reward or penalty, but not for a graced miss or a holiday greeting.
        boolean greeting = c.kind().equals("sentence") && Holiday.isGreeting(c.subject());
        // Only these kinds go through reward() and its penalties; review, practice, trade, barter
        // and race never do.
        if (List.of("word", "sentence", "number", "color", "biome", "mob", "quiz", "block").contains(c.kind())
                && !graceKept && !greeting)
            reward(player, s, cfg, passed);
        pr.save(server(player), player.getUUID());
        sync(player);
        checkAdvancements(player, pr);
    }

    /** The gift for a holiday greeting: fireworks and cookies at new year, cookies and cake otherwise. */
    private static void holidayGift(ServerPlayer player, String stem) {
        java.util.List<ItemStack> gift = stem.equals("new_year")
                ? java.util.List.of(new ItemStack(Items.FIREWORK_ROCKET, 8), new ItemStack(Items.COOKIE, 4))
                : java.util.List.of(new ItemStack(Items.COOKIE, 8), new ItemStack(Items.CAKE, 1));
        for (ItemStack st : gift) if (!player.getInventory().add(st)) drop(player, st);
        player.sendSystemMessage(Component.translatable("sayitenglish.chat.holiday_gift")
                .withStyle(ChatFormatting.GREEN));
    }

    /**
     * Pass: maybe a good effect. Miss: the penalties, and after the set number of
     * misses in a row, death.
     */
    private static void reward(ServerPlayer player, State s, Config cfg, boolean passed) {
        if (passed) {
            s.misses = 0;
            if (cfg.rewards) Compat.randomEffect(player, true, RANDOM);
            return;
        }
        hit(player, cfg.penalty);
        if (!cfg.extraPenalty.equals(cfg.penalty)) hit(player, cfg.extraPenalty); // the extra penalty stacks
        // 0 strikes turns the count off, and the counter is left as it is.
        if (cfg.strikes <= 0) return;
        // Misses count in a row, and any pass resets them to 0. Example with 3 strikes: two misses
        // bring a warning, and the third kills and starts the count again.
        s.misses++;
        if (s.misses >= cfg.strikes) {
            s.misses = 0;
            player.sendSystemMessage(Component.translatable("sayitenglish.chat.strike_out",
                    cfg.strikes).withStyle(ChatFormatting.RED));
            Compat.damage(player, Float.MAX_VALUE);
        } else player.sendSystemMessage(Component.translatable("sayitenglish.chat.strike",
                cfg.strikes - s.misses).withStyle(ChatFormatting.GOLD));
    }

    /** One penalty for a wrong answer. */
    private static void hit(ServerPlayer player, String penalty) {
        if (penalty.equals("effects")) {
            Compat.randomEffect(player, false, RANDOM);
        } else if (penalty.equals("hearts") && player.getHealth() > 1) {
            // Example: at 3 health the hit is 2, leaving 1.
            Compat.damage(player, Math.min(4, player.getHealth() - 1)); // two hearts, never deadly alone
        } else if (penalty.equals("explosion")) {
            Compat.explode(player);
        } else if (penalty.equals("mobs")) {
            spawnMobs(player);
        }
    }

    /** Hostile mobs the "mobs" penalty spawns; on peaceful a bad effect instead. */
    private static final String[] MOBS =
            {"zombie", "skeleton", "spider", "creeper", "husk", "stray"};

    private static void spawnMobs(ServerPlayer player) {
        if (player.level().getDifficulty() == Difficulty.PEACEFUL) {
            Compat.randomEffect(player, false, RANDOM);
            return;
        }
        // Up to three mobs on free ground four to seven blocks away.
        int made = 0;
        // At most 24 spots are tried, so fewer than three mobs may appear. A spot needs two free
        // blocks above a solid one.
        for (int tries = 0; tries < 24 && made < 3; tries++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = 4 + RANDOM.nextDouble() * 3;
            BlockPos pos = BlockPos.containing(player.getX() + Math.cos(a) * r,
                    player.getY(), player.getZ() + Math.sin(a) * r);
            if (player.level().isEmptyBlock(pos) && player.level().isEmptyBlock(pos.above())
                    && !player.level().isEmptyBlock(pos.below())
                    && Compat.spawn(player, MOBS[RANDOM.nextInt(MOBS.length)],
                            pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5)) made++;
        }
    }

    private static int streak(Progress pr) {
        long today = LocalDate.now().toEpochDay();
        // A streak still counts on the day after its last pass, and a full missed day shows 0. The
        // stored streak is reset only by the next pass.
        return pr.lastDay >= today - 1 ? pr.streak : 0;
    }

    // Daily goal targets.
    public static final int GOAL_WORDS = 5, GOAL_EXTRAS = 2, GOAL_REVIEWS = 3;

    /** The three daily goal counts as they stand right now; -1 each when daily goals are off. */
    private static List<Integer> goals(Progress pr) {
        if (!Config.get().dailyGoals) return List.of(-1, -1, -1);
        boolean today = pr.goalDay == java.time.LocalDate.now().toEpochDay();
        // A saved day that is not today shows zeros until the first pass of the day resets it.
        return today ? List.of(pr.goalWords, pr.goalExtras, pr.goalReviews) : List.of(0, 0, 0);
    }

    /**
     * Counts a passed ask toward today's goals; a note when a goal is reached, three emeralds
     * and two levels once all three are in. A miss changes nothing here.
     */
    private static void dailyGoal(ServerPlayer player, Progress pr, String kind) {
        if (!Config.get().dailyGoals) return;
        long today = java.time.LocalDate.now().toEpochDay();
        if (pr.goalDay != today) { // a new day: the goals start over
            pr.goalDay = today;
            pr.goalReviews = 0;
            pr.goalExtras = 0;
            pr.goalWords = 0;
            pr.goalDone = false;
        }
        String which;
        int now;
        int need;
        switch (kind) {
            case "word", "block", "trade", "mob" -> { which = "words"; now = ++pr.goalWords; need = GOAL_WORDS; }
            case "sentence", "number", "color", "biome" -> { which = "extras"; now = ++pr.goalExtras; need = GOAL_EXTRAS; }
            case "review", "practice", "quiz" -> { which = "reviews"; now = ++pr.goalReviews; need = GOAL_REVIEWS; }
            // Other kinds, such as race and barter, count toward no goal.
            default -> { return; }
        }
        // This uses equality, not >=, so each note is sent once, on the pass that reaches the
        // target.
        if (now == need)
            player.sendSystemMessage(Component.translatable("sayitenglish.chat.goal_" + which, need)
                    .withStyle(ChatFormatting.AQUA));
        if (!pr.goalDone && pr.goalWords >= GOAL_WORDS && pr.goalExtras >= GOAL_EXTRAS
                && pr.goalReviews >= GOAL_REVIEWS) {
            pr.goalDone = true;
            player.giveExperienceLevels(2);
            ItemStack emeralds = new ItemStack(Items.EMERALD, 3);
            if (!player.getInventory().add(emeralds)) drop(player, emeralds);
            player.sendSystemMessage(Component.translatable("sayitenglish.chat.goals_done")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /** The first pass of a calendar day extends the streak; a missed day starts it anew. */
    private static void passedToday(ServerPlayer player, Progress pr) {
        long today = LocalDate.now().toEpochDay();
        // Only the first pass of a day counts, and the day follows the server's local date.
        if (pr.lastDay == today) return;
        pr.streak = pr.lastDay == today - 1 ? pr.streak + 1 : 1;
        pr.lastDay = today;
        if (pr.streak > 1) {
            player.sendSystemMessage(Component.translatable("sayitenglish.chat.streak", pr.streak));
            if (Config.get().streakRewards) {
                // A bit of xp every day, a diamond for every seventh day.
                int xp = Math.min(pr.streak, 10) * 3;
                // Example: day 2 gives 6 xp, and day 10 and beyond give 30. Days 7, 14 and 21 also
                // give a diamond.
                player.giveExperiencePoints(xp);
                boolean diamond = pr.streak % 7 == 0;
                if (diamond) {
                    ItemStack gem = new ItemStack(Items.DIAMOND);
                    if (!player.getInventory().add(gem)) drop(player, gem);
                }
                player.sendSystemMessage(Component.translatable(
                        diamond ? "sayitenglish.chat.streak_diamond" : "sayitenglish.chat.streak_reward", xp));
            }
        }
    }

    /** Takes an owed item once the player carries it again. */
    private static void collectOwed(ServerPlayer player, String id) {
        Config cfg = Config.get();
        Item item = item(id);
        if (item == null || !(cfg.penalty.equals("delete") || cfg.penalty.equals("drop") || cfg.penalty.equals("wipe"))) return;
        int n = cfg.penalty.equals("drop") ? dropAll(player, item) : deleteAll(player, item);
        if (n > 0) player.sendSystemMessage(Component.translatable(
                "sayitenglish.chat.owed", new ItemStack(item).getHoverName()));
    }

    /** Awards every advancement the counts earn. */
    private static void checkAdvancements(ServerPlayer player, Progress pr) {
        int words = pr.words().size();
        if (words >= 1) award(player, "root");
        if (words >= 10) award(player, "words_10");
        if (words >= 50) award(player, "words_50");
        if (words >= 100) award(player, "words_100");
        if (pr.mastered() >= 1) award(player, "mastered");
        if (pr.sentences >= 10) award(player, "sentences_10");
        if (streak(pr) >= 7) award(player, "streak_7");
        if (pr.biomes().size() >= 10) award(player, "biomes_10");
    }

    /** Grants one of the mod's advancements by name, if it exists. */
    static void award(ServerPlayer player, String name) {
        AdvancementHolder advancement = server(player).getAdvancements().get(SayIt.id(name));
        if (advancement != null) player.getAdvancements().award(advancement, "done");
    }

    // ---- other players and the crown ----------------------------------------

    /** Tells the players with the mod what the others are being asked; sent only when it changes. */
    private static void sendOthers(MinecraftServer server) {
        List<ServerPlayer> with = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (Platform.I.canSendTo(p, Packets.Others.TYPE)) with.add(p);
        List<String> list = new ArrayList<>();
        // Nobody else to show when alone.
        if (with.size() >= 2)
            for (ServerPlayer p : with) {
                State s = STATES.get(p.getUUID());
                if (s == null || s.active == null || s.progress.language == null || s.devActive) continue;
                Packets.Challenge c = s.active;
                // What is being asked about, as a prefixed id.
                String detail = switch (c.kind()) {
                    case "sentence" -> c.arg();
                    case "biome" -> "biome:" + c.subject();
                    case "number", "color" -> c.arg(); // the arg already carries the item: prefix
                    case "mob" -> "entity:" + c.arg();
                    default -> c.subject().contains(":") ? "item:" + c.subject() : ""; // block subjects are item ids too
                };
                // '|' separates the four fields, so it is removed from the name.
                String entry = p.getName().getString().replace("|", "")
                        + "|" + s.progress.language + "|" + c.kind() + "|" + detail;
                // Entries over 250 characters are skipped, and at most 64 are sent.
                if (entry.length() > 250 || list.size() >= 64) continue;
                list.add(entry);
            }
        Set<UUID> to = new java.util.HashSet<>();
        for (ServerPlayer p : with) to.add(p.getUUID());
        // The list is resent when it or the set of recipients changes, so a player who has just
        // joined gets it too. When a player is alone the list is empty, which clears what the
        // client shows.
        if (list.equals(othersSent) && to.equals(othersTo)) return;
        othersSent = list;
        othersTo = to;
        for (ServerPlayer p : with) Platform.I.sendToPlayer(p, new Packets.Others(list));
    }

    /**
     * The player with the most learned words wears the crown; on a tie the holder keeps it.
     * It is shown only with at least two players with the mod, and announced when it moves.
     */
    private static void updateCrown(MinecraftServer server) {
        UUID best = null;
        int bestWords = 0;
        int players = 0;
        if (Config.get().crown)
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!Platform.I.canSendTo(p, Packets.Crown.TYPE)) continue;
                players++;
                int n = state(p).progress.words().size();
                // The holder keeps the crown on a tie, and nobody wears it with zero words.
                // crownOwner is tracked even while the crown is hidden.
                if (n > bestWords || (n == bestWords && n > 0 && p.getUUID().equals(crownOwner))) {
                    best = p.getUUID();
                    bestWords = n;
                }
            }
        // With the crown turned off, best stays null and the crown is taken away.
        crownOwner = best;
        // A hidden crown is shown to nobody.
        State holder = best == null ? null : STATES.get(best);
        UUID shown = (players < 2 || holder == null || holder.progress.hideCrown) ? null : best;
        // Nothing is sent or announced unless what is shown changes.
        if (Objects.equals(shown, crown)) return;
        crown = shown;
        ServerPlayer king = shown == null ? null : server.getPlayerList().getPlayer(shown);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!Platform.I.canSendTo(p, Packets.Crown.TYPE)) continue;
            Platform.I.sendToPlayer(p, new Packets.Crown(shown == null ? "" : shown.toString()));
            if (king != null)
                p.sendSystemMessage(Component.translatable(
                        "sayitenglish.chat.crown", king.getDisplayName(), bestWords));
        }
        if (king != null) award(king, "crown");
    }

    // ---- the shared race ----------------------------------------------------

    /** Starts a race for every idle player with the mod and a language: the number of racers,
     *  0 if there are none, -1 if a race already runs. */
    public static int startRace(MinecraftServer server) {
        if (race != null) return -1;
        List<ServerPlayer> players = new ArrayList<>();
        List<String> items = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            State s = state(p);
            if (!Platform.I.canSendTo(p, Packets.Challenge.TYPE) || p.isSpectator()
                    || s.progress.language == null || s.active != null) continue;
            players.add(p);
            Inventory inv = p.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                if (st.isEmpty() || (SayIt.DICTIONARY != null && st.is(SayIt.DICTIONARY))) continue;
                String id = itemId(st.getItem());
                // Duplicates are kept, so an item carried in more slots, or by more players, is
                // more likely to be picked.
                if (id.startsWith("minecraft:") && !Config.get().exempt.contains(id))
                    items.add(id);
            }
        }
        if (players.isEmpty()) return 0;
        // With no vanilla item carried, a common item is picked.
        String[] common = {"minecraft:apple", "minecraft:bread", "minecraft:torch", "minecraft:stick",
                "minecraft:egg", "minecraft:bone", "minecraft:feather", "minecraft:carrot",
                "minecraft:book", "minecraft:bucket"};
        String item = items.isEmpty() ? common[RANDOM.nextInt(common.length)]
                : items.get(RANDOM.nextInt(items.size()));
        race = new Race(item);
        long now = server.getTickCount();
        for (ServerPlayer p : players) {
            race.players.add(p.getUUID());
            start(p, state(p), now, "race", item, "",
                    (Config.get().wordSeconds == 0 ? 12 : Config.get().wordSeconds) + 4);
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            p.sendSystemMessage(Component.translatable("sayitenglish.chat.race_start", players.size()));
        return players.size();
    }

    private static void raceResult(ServerPlayer player, Packets.Challenge c, boolean passed, int score) {
        // Each racer reports once. A player who has left or was already cancelled is ignored.
        if (race == null || !race.players.remove(player.getUUID())) return;
        MinecraftServer server = server(player);
        Item item = item(race.item);
        Component name = item == null ? Component.literal(race.item) : new ItemStack(item).getHoverName();
        if (passed && !race.won) {
            race.won = true;
            player.giveExperiencePoints(Config.get().sentenceXp * 2);
            award(player, "race_win");
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                p.sendSystemMessage(Component.translatable("sayitenglish.chat.race_won",
                        player.getDisplayName(), name, score));
            // Everyone else's question is cancelled.
            for (UUID other : race.players) {
                State os = STATES.get(other);
                ServerPlayer op = server.getPlayerList().getPlayer(other);
                if (os != null && os.active != null && os.active.kind().equals("race")) {
                    int id = os.active.id();
                    os.active = null;
                    if (op != null) Platform.I.sendToPlayer(op, new Packets.Cancel(id));
                }
            }
            race.players.clear();
        }
        // The race ends when the last racer has reported, or at once after a win.
        if (race.players.isEmpty()) {
            if (!race.won)
                for (ServerPlayer p : server.getPlayerList().getPlayers())
                    p.sendSystemMessage(Component.translatable("sayitenglish.chat.race_none", name));
            race = null;
        }
    }

    private static void leaveRace(ServerPlayer player) {
        if (race != null && race.players.remove(player.getUUID()) && race.players.isEmpty()) race = null;
    }

    /**
     * Asks a review now, due or not: the first carried learned word, else a random learned one.
     * False if a question is running or nothing is learned yet.
     */
    public static boolean reviewNow(ServerPlayer player) {
        State s = state(player);
        if (s.active != null || s.progress.words().isEmpty()) return false;
        String pick = null;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && pick == null; i++) {
            String id = itemId(inv.getItem(i).getItem());
            if (!inv.getItem(i).isEmpty() && s.progress.words().containsKey(id))
                pick = id;
        }
        if (pick == null) {
            List<String> words = new ArrayList<>(s.progress.words().keySet());
            pick = words.get(RANDOM.nextInt(words.size()));
        }
        // Make sure the word has a review schedule.
        s.progress.reviews().computeIfAbsent(pick, k -> Reviews.learned(System.currentTimeMillis()));
        start(player, s, server(player).getTickCount(), "review", pick, "", Config.get().wordSeconds);
        return true;
    }

    // ---- the top 10 -----------------------------------------------------------

    /** The ten players with the most learned words; online states win over saved files. */
    public static List<Component> top(MinecraftServer server) {
        Map<UUID, Progress> all = Progress.all(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            State s = STATES.get(p.getUUID());
            if (s != null) all.put(p.getUUID(), s.progress);
        }
        List<Map.Entry<UUID, Progress>> list = new ArrayList<>(all.entrySet());
        // Only players with a language and at least one word.
        list.removeIf(e -> e.getValue().language == null || e.getValue().words().isEmpty());
        // Sorted descending by word count. List.sort is stable, so ties keep the map's order.
        list.sort((a, b) -> Integer.compare(b.getValue().words().size(), a.getValue().words().size()));
        List<Component> out = new ArrayList<>();
        for (int i = 0; i < Math.min(10, list.size()); i++) {
            Progress pr = list.get(i).getValue();
            ServerPlayer online = server.getPlayerList().getPlayer(list.get(i).getKey());
            String name = online != null ? online.getName().getString()
                    : pr.name != null ? pr.name : list.get(i).getKey().toString().substring(0, 8);
            out.add(Component.translatable("sayitenglish.chat.top_line", i + 1, name,
                    pr.words().size(), Languages.of(pr.language).selfName(), pr.mastered()));
        }
        return out;
    }

    /** The colour a vanilla item id starts with, or null. */
    static String colorOf(String id) {
        if (!id.startsWith("minecraft:")) return null;
        String path = id.substring("minecraft:".length());
        // Example: "minecraft:light_blue_wool" gives "light_blue", while "minecraft:redstone"
        // gives null, because a colour must be followed by "_".
        for (String c : COLORS) if (path.startsWith(c + "_")) return c;
        return null;
    }

    private static int count(ServerPlayer player, Item item) {
        Inventory inv = player.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    private static int deleteAll(ServerPlayer player, Item item) {
        int n = 0;
        for (ItemStack st : takeAll(player, item)) n += st.getCount();
        return n;
    }

    /**
     * Removes dropped stacks of the item within 32 blocks; nothing at all when
     * another player who is not spectating is that close.
     */
    private static int wipeNearby(ServerPlayer player, Item item) {
        // Any other non-spectator inside the 32-block box stops the whole wipe, so nothing on the
        // ground near others is taken.
        for (ServerPlayer other : player.level().getEntitiesOfClass(
                ServerPlayer.class, player.getBoundingBox().inflate(32)))
            if (other != player && !other.isSpectator()) return 0;
        int n = 0;
        for (net.minecraft.world.entity.item.ItemEntity e : player.level().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, player.getBoundingBox().inflate(32),
                e -> e.getItem().is(item))) {
            n += e.getItem().getCount();
            e.discard();
        }
        return n;
    }

    private static int dropAll(ServerPlayer player, Item item) {
        int n = 0;
        for (ItemStack st : takeAll(player, item)) { n += st.getCount(); drop(player, st); }
        return n;
    }

    /** Removes every stack of the item, in the inventory and on the cursor, and returns them. */
    private static List<ItemStack> takeAll(ServerPlayer player, Item item) {
        List<ItemStack> taken = new ArrayList<>();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) {
                taken.add(inv.getItem(i));
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        ItemStack carried = player.containerMenu.getCarried();
        if (carried.is(item)) {
            taken.add(carried);
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        // Pushes the emptied slots and cursor to the client.
        player.containerMenu.broadcastChanges();
        return taken;
    }

    private static void drop(ServerPlayer player, ItemStack stack) {
        ItemEntity e = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), stack);
        // 40 ticks, two seconds, before it can be picked up.
        e.setPickUpDelay(40);
        player.level().addFreshEntity(e);
    }

    public static String itemId(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    public static Item item(String id) {
        // A malformed id gives null. The item registry returns air for an unknown id, so air is
        // reported as not found.
        Identifier key = Identifier.tryParse(id);
        if (key == null) return null;
        Item item = BuiltInRegistries.ITEM.getValue(key);
        return item == Items.AIR ? null : item;
    }

    // ---- the run --------------------------------------------------------------

    public static void reset(ServerPlayer player) {
        // Language, streak and daily goals are kept.
        State s = state(player);
        s.progress.words().clear();
        s.progress.reviews().clear();
        s.progress.biomes().clear();
        s.progress.mobs().clear();
        s.progress.banned().clear();     // a fresh start forgives by definition
        freshStart(s);                   // unlock, drill and exam state alike
        s.progress.sentences = 0;
        s.progress.lost = 0;
        s.progress.run = new Progress.Run(); // the run starts over too
        s.queue.clear();
        s.progress.save(server(player), player.getUUID());
        sync(player);
    }

    private static EntityType<?> dragon;

    private static EntityType<?> dragon() {
        // Looked up by description id and kept in a static field. While it is still null, the
        // registry is searched again on each call.
        if (dragon == null)
            for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE)
                if (t.getDescriptionId().equals("entity.minecraft.ender_dragon")) dragon = t;
        return dragon;
    }

    private static int dragonKills(ServerPlayer player) {
        EntityType<?> d = dragon();
        return d == null ? 0 : player.getStats().getValue(Stats.ENTITY_KILLED.get(d));
    }

    /** Snapshot the counters right now: the run is measured from here. */
    private static void startRun(ServerPlayer player, Progress pr) {
        Progress.Run r = new Progress.Run();
        r.started = System.currentTimeMillis();
        // The run stores counters at its start, and tally shows the difference from them.
        r.playTicks = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
        r.deaths = player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
        r.lost = pr.lost;
        r.dragonKills = dragonKills(player);
        pr.run = r;
    }

    /** One graded ask belongs to the run; the first one starts it. */
    private static void countRun(ServerPlayer player, Progress pr, Packets.Challenge c, boolean passed) {
        if (pr.run().started == 0L) startRun(player, pr);
        Progress.Run r = pr.run();
        r.asked++;
        if (passed) r.right++;
        else {
            r.missed++;
            // Only word questions are tallied per item; the tally feeds the hardest word in tally.
            if (c.kind().equals("word")) r.misses.merge(c.subject(), 1, Integer::sum);
        }
    }

    /** Shows the tally when the player kills the Ender Dragon during a run. */
    private static void checkDragon(ServerPlayer player, State s) {
        Progress.Run r = s.progress.run();
        if (r.started == 0L) return;
        int k = dragonKills(player);
        // Only kills after the run started count, since the snapshot holds the kills at its start.
        if (k > r.dragonKills) {
            r.dragonKills = k;
            tally(player, true);
            s.progress.save(server(player), player.getUUID());
        }
    }

    /** Prints the run's tally to the player; always returns 1. */
    public static int tally(ServerPlayer player, boolean dragonDead) {
        Progress pr = state(player).progress;
        Progress.Run r = pr.run();
        if (r.started == 0L) {
            player.sendSystemMessage(Component.translatableWithFallback("sayitenglish.run.none",
                    "No run yet: it starts with your next question. Tip: U › Questions › Difficulty › Challenge."));
            return 1;
        }
        // Held at 0 in case a counter is now below its snapshot.
        int ticks = Math.max(0, player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) - r.playTicks);
        int minutes = ticks / 20 / 60;
        // Example: 150000 ticks is 125 minutes, shown as "2 h 05 min".
        String time = (minutes / 60) + " h " + (minutes % 60 < 10 ? "0" : "") + (minutes % 60) + " min";
        int deaths = Math.max(0, player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS)) - r.deaths);
        int lost = Math.max(0, pr.lost - r.lost);
        ChatFormatting gold = ChatFormatting.GOLD, gray = ChatFormatting.GRAY;
        Component lang = Component.literal(Languages.of(pr.language == null ? "en" : pr.language).selfName());
        player.sendSystemMessage(Component.literal(""));
        player.sendSystemMessage((dragonDead
                ? Component.translatableWithFallback("sayitenglish.run.dragon",
                        "The Ender Dragon is dead! Your SayIt run in %s:", lang)
                : Component.translatableWithFallback("sayitenglish.run.title",
                        "Your SayIt run in %s so far:", lang))
                .withStyle(gold, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.translatableWithFallback(
                "sayitenglish.run.time", "Time: %s", time));
        player.sendSystemMessage(Component.translatableWithFallback(
                "sayitenglish.run.asked", "Asked: %1$s · Right: %2$s · Missed: %3$s",
                r.asked, r.right, r.missed));
        player.sendSystemMessage(Component.translatableWithFallback(
                "sayitenglish.run.lost", "Items lost: %1$s · Deaths: %2$s", lost, deaths));
        // Hardest: most misses, then never-learned before merely-missed.
        String worst = null;
        boolean never = false;
        int most = 0;
        for (var e : r.misses.entrySet()) {
            boolean n = !pr.words().containsKey(e.getKey());
            // Most misses wins. On a tie, a word never learned replaces one that was learned.
            // Example: 3 misses on a learned word and 3 on an unlearned one show the unlearned
            // one.
            if (e.getValue() > most || (e.getValue() == most && n && !never)) {
                worst = e.getKey();
                most = e.getValue();
                never = n;
            }
        }
        Item item = worst == null ? null : item(worst);
        if (item != null) {
            Component name = new ItemStack(item).getHoverName();
            player.sendSystemMessage(never
                    ? Component.translatableWithFallback("sayitenglish.run.never",
                            "Never learned: %1$s (0 for %2$s)", name, most)
                    : Component.translatableWithFallback("sayitenglish.run.hardest",
                            "Hardest: %1$s (%2$s misses)", name, most));
        }
        player.sendSystemMessage(Component.translatableWithFallback(
                "sayitenglish.run.reset", "A new run: /sayit run reset").withStyle(gray));
        return 1;
    }

    /** Clears the run; the next question starts a new one. Words and streak stay untouched. */
    public static int resetRun(ServerPlayer player) {
        State s = state(player);
        s.progress.run = new Progress.Run();
        s.progress.save(server(player), player.getUUID());
        player.sendSystemMessage(Component.translatableWithFallback(
                "sayitenglish.run.started", "A new run starts with your next question."));
        return 1;
    }

    /** The player's progress. */
    public static Progress progress(ServerPlayer player) {
        return state(player).progress;
    }

    /**
     * Sends the packed progress to the client (reply 0), or merges a progress file from it:
     * reply 1 with the number added, 2 if not allowed, 3 if the file is unreadable.
     */
    private static void progressFile(Packets.ProgressRequest req, ServerPlayer player) {
        State s = state(player);
        if (!req.load()) {
            Platform.I.sendToPlayer(player, new Packets.ProgressReply(0, s.progress.packed()));
            return;
        }
        // Anyone may download their own progress; only operators may merge a file into it.
        if (!isOp(player)) {
            Platform.I.sendToPlayer(player, new Packets.ProgressReply(2, new byte[0]));
            return;
        }
        Progress loaded = Progress.unpack(req.data());
        if (loaded == null) {
            Platform.I.sendToPlayer(player, new Packets.ProgressReply(3, new byte[0]));
            return;
        }
        int added = s.progress.merge(loaded);
        s.progress.save(server(player), player.getUUID());
        sync(player);
        Platform.I.sendToPlayer(player, new Packets.ProgressReply(1,
                String.valueOf(added).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** Practice on a random learned word. */
    public static void requestPractice(ServerPlayer player) {
        practice(player, 0, "");
    }

    /**
     * Starts an exam with nothing taken away: first the missed words reported by the client,
     * then the latest learned, then the rest at random. Returns the number of questions, or 0.
     */
    public static int startExam(ServerPlayer player, String missed) {
        State s = state(player);
        Map<String, Integer> words = s.progress.words();
        // An exam needs at least 3 learned words.
        if (s.examOn || s.active != null || s.paused || s.progress.language == null
                || words.size() < 3) {
            if (words.size() < 3 && s.progress.language != null)
                player.sendSystemMessage(Component.translatableWithFallback(
                        "sayitenglish.chat.exam_few",
                        "Learn a few more words first: an exam needs at least 3."));
            return 0;
        }
        java.util.LinkedHashSet<String> pick = new java.util.LinkedHashSet<>();
        // Takes at most 5 missed words that the player has learned; unknown or repeated ids are
        // dropped.
        if (missed != null) for (String id : missed.split(","))
            if (words.containsKey(id.trim()) && pick.size() < 5) pick.add(id.trim());
        // Then words from the end of the list, the latest learned.
        List<String> all = new ArrayList<>(words.keySet());
        // Fills up to 8 from the end of the words map's iteration order. The set drops any
        // repeats.
        for (int i = all.size() - 1; i >= 0 && pick.size() < 8; i--) pick.add(all.get(i));
        // Then a shuffled fill for variety.
        Collections.shuffle(all, RANDOM);
        // Then random words up to EXAM_SIZE. With fewer learned words the exam is shorter; for
        // example, 3 words give 3 questions.
        for (String id : all) { if (pick.size() >= EXAM_SIZE) break; pick.add(id); }
        List<String> order = new ArrayList<>(pick);
        // The final order is shuffled, so missed words are not necessarily asked first.
        Collections.shuffle(order, RANDOM);
        s.exam.clear();
        s.exam.addAll(order);
        s.examOn = true;
        s.examRight = 0;
        s.examTotal = 0;
        s.examMissed.clear();
        s.drill = null;
        s.examAt = server(player).getTickCount() + 40; // two seconds before the first question
        player.sendSystemMessage(Component.translatableWithFallback(
                "sayitenglish.chat.exam_start",
                "Exam time! %s questions about your words. Nothing is taken away.",
                order.size()).withStyle(ChatFormatting.AQUA));
        return order.size();
    }

    private static void endExam(ServerPlayer player, State s) {
        s.examOn = false;
        // An exam cut short before any answer ends with no message and no xp.
        if (s.examTotal == 0) return;
        // Example: 7 of 9 right is 77.8, rounded to 78%, shown in gold; 80% and up is shown in
        // green.
        int pct = Math.round(s.examRight * 100f / s.examTotal);
        player.sendSystemMessage(Component.translatableWithFallback(
                "sayitenglish.chat.exam_done", "Exam done: %1$s of %2$s right (%3$s%%).",
                s.examRight, s.examTotal, pct).withStyle(pct >= 80 ? ChatFormatting.GREEN : ChatFormatting.GOLD));
        if (!s.examMissed.isEmpty()) {
            MutableComponent list = Component.empty();
            for (int i = 0; i < s.examMissed.size(); i++) {
                Item item = item(s.examMissed.get(i));
                if (i > 0) list.append(", ");
                list.append(item == null ? Component.literal(s.examMissed.get(i))
                        : new ItemStack(item).getHoverName());
            }
            player.sendSystemMessage(Component.translatableWithFallback(
                    "sayitenglish.chat.exam_missed", "To practise: %s", list)
                    .withStyle(ChatFormatting.GRAY));
        }
        // Half the sentence XP per right answer.
        player.giveExperiencePoints(s.examRight * Math.max(1, Config.get().sentenceXp / 2));
    }
}
