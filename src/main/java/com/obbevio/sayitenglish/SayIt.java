/*
 * Sets up the shared side of the mod through the Platform abstraction. registerItems queues the
 * pocket dictionary for the item registry. init puts the item in a creative tab, declares seven
 * clientbound packet types, starts ChallengeManager and builds the /sayitenglish command tree.
 * Each subcommand resolves the calling player, hands the work to ChallengeManager, and turns its
 * int result into chat feedback and a Brigadier return value. The race, review and devmode
 * subcommands check ops inside the executor through ChallengeManager.isOp, while ask is filtered
 * up front by a gamemaster requires() check. DICTIONARY is shared state: the registry callback
 * writes it and the tab supplier reads it later.
 */
package com.obbevio.sayitenglish;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.obbevio.sayitenglish.platform.Platform;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared (server/client) lifecycle, resources and the player commands. */
public final class SayIt {
    /**
     * Used both as the namespace for id() and as the logger name.
     */
    public static final String MOD_ID = "sayitenglish";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Built with id(), so the item's key is sayitenglish:pocket_dictionary; the same key is passed
     * again to Compat.itemProperties when the item is constructed.
     */
    public static final ResourceKey<Item> DICTIONARY_KEY = ResourceKey.create(Registries.ITEM, id("pocket_dictionary"));
    /**
     * Stays null until the ITEM registry callback from registerItems() runs.
     */
    public static Item DICTIONARY;

    /**
     * Key of the creative tab that init adds the dictionary to.
     */
    private static final ResourceKey<CreativeModeTab> TOOLS =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Compat.mc("tools_and_utilities"));

    private SayIt() {}

    /**
     * Only queues a callback; DICTIONARY is assigned when the platform runs the ITEM registration,
     * and the item stacks to one.
     */
    public static void registerItems() {
        Platform p = Platform.I;
        p.register(Registries.ITEM, k -> DICTIONARY = k.register(DICTIONARY_KEY,
                new DictionaryItem(Compat.itemProperties(DICTIONARY_KEY).stacksTo(1))));
    }

    public static void init() {
        Platform p = Platform.I;
        // The supplier reads DICTIONARY lazily, so it must only be called after the registry
        // callback has set it; List.of rejects null and would throw if called earlier.
        p.addToTab(TOOLS, () -> List.of(DICTIONARY));

        // Declares each server-to-client payload type with the platform before
        // ChallengeManager.init and the commands are set up.
        p.clientboundPacket(Packets.Challenge.TYPE);
        p.clientboundPacket(Packets.Sync.TYPE);
        p.clientboundPacket(Packets.AskLanguage.TYPE);
        p.clientboundPacket(Packets.Crown.TYPE);
        p.clientboundPacket(Packets.Cancel.TYPE);
        p.clientboundPacket(Packets.ProgressReply.TYPE);
        p.clientboundPacket(Packets.Others.TYPE);
        ChallengeManager.init();

        // Every executor calls getPlayerOrException, so from the console or a command block it
        // throws and Brigadier reports the error instead of running the action.
        p.commands((dispatcher, buildContext, selection) -> dispatcher.register(Commands.literal("sayitenglish")
                .then(Commands.literal("stats").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    Progress pr = ChallengeManager.progress(player);
                    // Chat arguments are the size of the known-words collection, then the sentence
                    // and lost counters read straight from Progress.
                    ctx.getSource().sendSuccess(() -> Component.translatable("sayitenglish.chat.stats",
                            pr.words().size(), pr.sentences, pr.lost), false);
                    return 1;
                }))
                .then(Commands.literal("run")
                        .executes(ctx -> ChallengeManager.tally(ctx.getSource().getPlayerOrException(), false))
                        .then(Commands.literal("reset").executes(ctx ->
                                ChallengeManager.resetRun(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("practice").executes(ctx -> {
                    ChallengeManager.requestPractice(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("exam").executes(ctx ->
                        ChallengeManager.startExam(ctx.getSource().getPlayerOrException(), "")))
                .then(Commands.literal("top").executes(ctx -> {
                    List<Component> lines = ChallengeManager.top(ctx.getSource().getServer());
                    // The header key depends on whether any lines came back; the result is the
                    // line count, so an empty board returns 0.
                    ctx.getSource().sendSuccess(() -> Component.translatable(lines.isEmpty()
                            ? "sayitenglish.chat.top_empty" : "sayitenglish.chat.top_title"), false);
                    for (Component line : lines) ctx.getSource().sendSuccess(() -> line, false);
                    return lines.size();
                }))
                .then(Commands.literal("race").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // The op check runs at execution time rather than in requires(), so non-ops
                    // still see this subcommand but get op_only and a result of 0.
                    if (!ChallengeManager.isOp(player)) {
                        ctx.getSource().sendFailure(Component.translatable("sayitenglish.chat.op_only"));
                        return 0;
                    }
                    // startRace reports three outcomes: a negative value sends race_running, zero
                    // sends race_nobody, and a positive value is passed through. Math.max keeps
                    // negatives out of the result, so -1 returns 0.
                    int n = ChallengeManager.startRace(ctx.getSource().getServer());
                    if (n <= 0) ctx.getSource().sendFailure(
                            Component.translatable(n < 0 ? "sayitenglish.chat.race_running" : "sayitenglish.chat.race_nobody"));
                    return Math.max(0, n);
                }))
                .then(Commands.literal("review").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    if (!ChallengeManager.isOp(player)) {
                        ctx.getSource().sendFailure(Component.translatable("sayitenglish.chat.op_only"));
                        return 0;
                    }
                    // When reviewNow returns false, the player gets review_none and the command
                    // reports 0.
                    if (!ChallengeManager.reviewNow(player)) {
                        ctx.getSource().sendFailure(Component.translatable("sayitenglish.chat.review_none"));
                        return 0;
                    }
                    return 1;
                }))
                .then(Commands.literal("devmode").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    if (!ChallengeManager.isOp(player)) {
                        ctx.getSource().sendFailure(Component.translatable("sayitenglish.chat.op_only"));
                        return 0;
                    }
                    // A positive n is the question count shown in the message; zero or less gets
                    // the choose-a-language text, and the same n is returned.
                    int n = ChallengeManager.devMode(player);
                    ctx.getSource().sendSuccess(() -> Component.literal(n > 0
                            ? "[SayIt dev] " + n + " test questions, 10 s each. Nothing is kept or punished."
                            : "[SayIt dev] choose a language first"), false);
                    return n;
                }))
                .then(Commands.literal("ask").requires(SayIt::gamemaster)
                        .then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("stem", StringArgumentType.word())
                                        .executes(ctx -> ask(ctx, null))
                                        .then(Commands.argument("item", StringArgumentType.greedyString())
                                                .executes(ctx -> ask(ctx, StringArgumentType.getString(ctx, "item"))
                                                )))))
                .then(Commands.literal("reset").executes(ctx -> {
                    ChallengeManager.reset(ctx.getSource().getPlayerOrException());
                    ctx.getSource().sendSuccess(() -> Component.translatable("sayitenglish.chat.reset"), false);
                    return 1;
                }))));

        LOGGER.info("{} loaded", MOD_ID);
    }

    /**
     * True when the source holds the gamemaster command permission.
     */
    private static boolean gamemaster(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Allows 1 to 64 characters of lowercase letters, digits, underscore and dot; for example
     * farm.hello passes, while Farm-Hello fails on the capital and the hyphen.
     */
    private static final Pattern STEM = Pattern.compile("[a-z0-9_.]{1,64}");

    private static int ask(CommandContext<CommandSourceStack> ctx, String item) throws CommandSyntaxException {
        String stem = StringArgumentType.getString(ctx, "stem");
        CommandSourceStack source = ctx.getSource();
        // Rejecting a bad stem before the loop means an invalid name asks nobody.
        if (!STEM.matcher(stem).matches()) {
            source.sendFailure(Component.literal(
                    "SayIt: the sentence name may only use a-z, 0-9, _ and . (keys: sayitenglish.s."
                            + "<name>.0, .1 …)"));
            return 0;
        }
        int asked = 0;
        for (ServerPlayer player : EntityArgument.getPlayers(ctx, "players")) {
            // A result of 1 counts as asked. A result of -3 ends the whole command at once with 0
            // and no summary, even if earlier players in the loop were already asked. Any other
            // code only reports that player and moves on.
            int r = ChallengeManager.ask(player, stem, item);
            if (r == 1) asked++;
            else if (r == -3) {
                source.sendFailure(Component.literal("SayIt: unknown item " + item));
                return 0;
            } else {
                // 0, -2 and every other code each map to one of the three per-player reasons.
                String why = r == 0 ? "is answering another question, try again later"
                        : r == -2 ? "has a SayIt older than 1.3.0"
                        : "has no language chosen yet or paused SayIt";
                source.sendFailure(Component.literal("SayIt: " + player.getName().getString() + " " + why));
            }
        }
        // Copied into an effectively final local so the message lambda can capture it; passing
        // true also broadcasts the success line to other operators.
        int n = asked;
        if (n > 0) source.sendSuccess(
                () -> Component.literal("SayIt: asked " + n + " player(s) the sentence " + stem), true);
        return n;
    }

    /**
     * Builds an identifier in the mod's namespace, so id("pocket_dictionary") gives
     * sayitenglish:pocket_dictionary.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
