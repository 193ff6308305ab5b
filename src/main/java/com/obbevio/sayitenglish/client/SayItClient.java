/*
 * Wires the client side of a language-learning challenge. init registers key bindings, render
 * layers, screens, packet handlers and lifecycle hooks with the platform layer. Each client tick
 * then drains key presses, opens screens and advances the challenge session. Shared state lives
 * mostly in ChallengeSession and Config, while this class keeps the key mappings and the language
 * it last preloaded words for. Each outgoing packet is guarded by a serverHasChannel check. Before
 * init runs, the key-name helpers return fixed fallback letters.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Barter;
import com.obbevio.sayitenglish.ChallengeManager;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.DictionaryItem;
import com.obbevio.sayitenglish.Packets;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.ClientPlatform;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class SayItClient {

    private SayItClient() {}

    private static KeyMapping typeKey;
    private static KeyMapping settingsKey;
    private static KeyMapping listenKey;
    private static KeyMapping slowKey;
    /**
     * Slots 0 to 3 match the 0-based choice index that tick passes to ChallengeSession.answer.
     */
    private static final KeyMapping[] answerKeys = new KeyMapping[4];
    private static KeyMapping dictionaryKey;
    private static KeyMapping lookKey;
    private static KeyMapping pauseKey;
    private static KeyMapping compareKey;
    /**
     * Unlike the other keys, these two are package-visible; peekHeld reads peekKey, and tick hands
     * ownKey to Immersion.peek every tick.
     */
    static KeyMapping peekKey;
    static KeyMapping ownKey;

    public static void init() {
        var c = ClientPlatform.I;
        typeKey = ClientCompat.key("key.sayitenglish.type", 28);
        c.registerKey(typeKey);
        settingsKey = ClientCompat.key("key.sayitenglish.settings", 24);
        c.registerKey(settingsKey);
        listenKey = ClientCompat.key("key.sayitenglish.listen", 12);
        c.registerKey(listenKey);
        slowKey = ClientCompat.key("key.sayitenglish.listen_slow", 14);
        c.registerKey(slowKey);
        // The four answer bindings get consecutive default codes 321 to 324 and translation keys
        // answer1 to answer4.
        for (int i = 0; i < 4; i++) {
            answerKeys[i] = ClientCompat.key("key.sayitenglish.answer" + (i + 1), 321 + i);
            c.registerKey(answerKeys[i]);
        }
        dictionaryKey = ClientCompat.key("key.sayitenglish.dictionary", 18);
        c.registerKey(dictionaryKey);
        lookKey = ClientCompat.key("key.sayitenglish.look", 17);
        c.registerKey(lookKey);
        pauseKey = ClientCompat.key("key.sayitenglish.pause", 5);
        c.registerKey(pauseKey);
        compareKey = ClientCompat.key("key.sayitenglish.compare", 11);
        c.registerKey(compareKey);
        peekKey = ClientCompat.key("key.sayitenglish.peek", 229);
        c.registerKey(peekKey);
        ownKey = ClientCompat.key("key.sayitenglish.own_language", 226);
        c.registerKey(ownKey);

        c.playerLayer(renderer -> new CrownLayer((RenderLayerParent) renderer));
        c.hudLayer(SayIt.id("challenge"), ChallengeHud::render);
        c.onScreenDrawn(ChallengeHud::overScreen);
        c.settingsScreen(SettingsScreen::new);

        c.receivePacket(Packets.Challenge.TYPE, ChallengeSession::start);
        // first is captured before sync runs, so it reflects state from before this packet. Crown,
        // feature and pause choices are therefore sent once per join, and again after a rejoin
        // because the leave hook clears synced.
        c.receivePacket(Packets.Sync.TYPE, s -> {
            var first = !ChallengeSession.synced;
            ChallengeSession.sync(s);
            if (first) {
                sendCrownChoice();
            }
        });
        // An empty player string clears the wearer; any other value must parse as a UUID, or
        // fromString throws.
        c.receivePacket(Packets.Crown.TYPE, p -> CrownLayer.wearer = p.player().isEmpty() ? null : UUID.fromString(p.player()));
        c.receivePacket(Packets.Cancel.TYPE, ChallengeSession::cancel);
        c.receivePacket(Packets.ProgressReply.TYPE, ProgressFiles::reply);
        c.receivePacket(Packets.Others.TYPE, p -> OthersHud.entries = p.entries());
        c.receivePacket(Packets.AskLanguage.TYPE, p -> ChallengeSession.askLanguage = true);

        // Clears per-world state so the next join starts unsynced. Emptying prepared makes tick
        // preload words again and treat that preload as the first for the key tips.
        c.onWorldLeave(() -> {
            ChallengeSession.stop();
            ChallengeSession.banner = null;
            Immersion.off();
            TeacherTalk.forget();
            Words.forget();
            prepared = "";
            ChallengeSession.server132 = false;
            ChallengeSession.synced = false;
            ChallengeSession.askLanguage = false;
            CrownLayer.wearer = null;
        });

        c.onClientTickEnd(SayItClient::tick);
        c.onItemTooltip(SayItClient::tooltip);

        // The screen is opened through execute so it runs on the client thread, whatever thread
        // the item code calls from.
        DictionaryItem.openScreen = () -> Minecraft.getInstance().execute(() ->
                ClientCompat.openScreen(Minecraft.getInstance(), new DictionaryScreen()));
    }

    private static void tooltip(ItemStack stack, List<Component> lines) {
        // An empty lines list is skipped because the later add at index 1 would throw on it.
        if (stack.isEmpty() || lines.isEmpty()) {
            return;
        }
        if (!ChallengeSession.synced
                || !ChallengeSession.words.contains(ChallengeManager.itemId(stack.getItem()))
                || Words.gameIsTarget()) {
            return;
        }
        // The tooltip line is added only for items in the synced word list, and only while the
        // game language is not already the target.
        var word = Words.inTarget(stack.getItem());
        if (word == null) {
            return;
        }
        var pron = Romanizer.of(word, Words.learning().code());
        String text;
        // With immersion active, pronunciation "abc" and own-language name "X" give "abc · X", or
        // just "X" without pronunciation. Otherwise the line is the target word, followed by " ·
        // abc" when a pronunciation exists.
        if (Immersion.base() != null) {
            var own = Words.local(stack.getHoverName());
            text = (pron == null || pron.isEmpty() ? "" : pron + " · ") + own;
        } else {
            text = pron == null || pron.isEmpty() ? word : word + " · " + pron;
        }
        // Index 1 places the line directly under the item name.
        lines.add(1, Component.literal(text).withStyle(ChatFormatting.AQUA));
    }

    /**
     * Language for which Words.preload last ran; an empty string means no preload yet in this
     * world.
     */
    private static String prepared = "";

    /**
     * Not reset on world leave, so the mac microphone help is printed at most once per client run.
     */
    private static boolean macHelpShown;

    private static void tick() {
        var mc = Minecraft.getInstance();
        // Without a player, the others HUD is cleared and all key handling is skipped, so presses
        // stay queued.
        if (mc.player == null) {
            OthersHud.entries = List.of();
            return;
        }

        if (Microphone.deadSilent && !macHelpShown && Microphone.silentKey().endsWith("_mac")) {
            macHelpShown = true;
            message(Component.translatable("sayitenglish.mic.mac_terminal",
                    "/Applications/Minecraft.app/Contents/MacOS/launcher"), false);
        }

        // The else-if chain sets priority. A pending language question blocks the other two
        // branches. The guide opens only when no screen or challenge is active. Preloading happens
        // only on a tick where neither earlier branch fired and no randomizing is under way.
        if (ChallengeSession.askLanguage) {
            if (ClientCompat.currentScreen(mc) == null) {
                ClientCompat.openScreen(mc, new LanguageScreen(null));
            }
        } else if (ChallengeSession.synced && !Config.get().guideSeen
                && ClientCompat.currentScreen(mc) == null && ChallengeSession.current == null
                && mc.player != null) {
            ClientCompat.openScreen(mc, new GuideScreen(null));
        } else if (ChallengeSession.synced && !prepared.equals(ChallengeSession.language)
                && !ChallengeSession.randomizing()) {
            // firstHere is true only for the first preload after joining, so the key tips show
            // once per world and not on later language changes.
            var firstHere = prepared.isEmpty();
            prepared = ChallengeSession.language;
            Words.preload();
            if (firstHere && Config.get().joinTips && Config.get().guideSeen) {
                message(Component.translatable("sayitenglish.tips.keys",
                                settingsKey.getTranslatedKeyMessage(),
                                pauseKey.getTranslatedKeyMessage(),
                                typeKey.getTranslatedKeyMessage(),
                                dictionaryKey.getTranslatedKeyMessage(),
                                listenKey.getTranslatedKeyMessage())
                        .withStyle(ChatFormatting.GRAY), false);
            }
        }

        DownloadAsk.tick(mc);
        if (ChallengeSession.synced) {
            UpdateNotice.check();
        }
        Immersion.peek(ownKey);
        // Immersion and teacher updates run once every 20 game ticks.
        if (mc.level != null && mc.level.getGameTime() % 20 == 0) {
            Immersion.update();
            TeacherTalk.tick(mc);
        }
        if (ChallengeSession.synced && !ChallengeSession.askLanguage
                && (Config.get().micAsked || Config.get().guideSeen)) {
            // prepare is called on every tick once the conditions hold, and the engine is looked
            // up from the current config each time.
            SpeechEngine.forConfig(Config.get().engine, ChallengeSession.language).prepare(ChallengeSession.language);
        }
        // Each consumeClick loop drains every press queued since the last tick, so repeated
        // presses are each handled.
        while (typeKey.consumeClick()) {
            if (ChallengeSession.current != null && ClientCompat.currentScreen(mc) == null) {
                ClientCompat.openScreen(mc, ChallengeSession.quiz != null
                        ? new QuizScreen()
                        : new TypeAnswerScreen());
            }
        }
        // The plan calls receive whether any screen is open, so they can hold back while one is
        // shown.
        ChallengeSession.planQuiz(ClientCompat.currentScreen(mc) != null);
        ChallengeSession.bedQuiz(mc);
        ChallengeSession.planExam(ClientCompat.currentScreen(mc) != null);
        for (int i = 0; i < 4; i++) {
            while (answerKeys[i].consumeClick()) {
                if (ChallengeSession.quiz != null) {
                    ChallengeSession.answer(i);
                }
            }
        }
        while (lookKey.consumeClick()) {
            if (ChallengeSession.synced) {
                lookName(mc);
            }
        }
        while (dictionaryKey.consumeClick()) {
            if (ChallengeSession.synced && ClientCompat.currentScreen(mc) == null) {
                ClientCompat.openScreen(mc, new DictionaryScreen());
            }
        }
        // quizShown stops the quiz screen from reopening on every tick after the player closes it.
        if (Config.get().quizMouse && ChallengeSession.quiz != null && !ChallengeSession.quizShown
                && ClientCompat.currentScreen(mc) == null) {
            ChallengeSession.quizShown = true;
            ClientCompat.openScreen(mc, new QuizScreen());
        }
        CrownLayer.tick(mc);
        while (listenKey.consumeClick()) {
            listen(false);
        }
        while (compareKey.consumeClick()) {
            Echo.play();
        }
        while (pauseKey.consumeClick()) {
            setPaused(!Config.get().paused);
        }
        while (slowKey.consumeClick()) {
            listen(true);
        }
        while (settingsKey.consumeClick()) {
            if (ClientCompat.currentScreen(mc) == null) {
                ClientCompat.openScreen(mc, new SettingsScreen(null));
            }
        }
        // The session ticks last, after all of this tick's input has been applied.
        ChallengeSession.tick();
    }

    /**
     * Speaks the active prompt's target if there is one, else the last target.
     */
    public static void listen(boolean slow) {
        var text = ChallengeSession.lastTarget;
        if (ChallengeSession.current != null && ChallengeSession.prompt != null) {
            var recall = Config.get().mode.equals("recall") && !Words.gameIsTarget();
            // In recall mode outside a target-language game, with no quiz items, listening is
            // refused while the remaining share of time is at least one half. Math.max keeps a
            // zero total from being used as the divisor.
            if (recall && ChallengeSession.quizItems == null
                    && ChallengeSession.remaining() / Math.max(1, ChallengeSession.secondsTotal()) >= 0.5f) {
                message(Component.translatable("sayitenglish.tts.after_hint"), true);
                return;
            }
            text = ChallengeSession.prompt.target();
        }
        Speaker.say(text, ChallengeSession.language, slow);
    }

    /**
     * Does nothing without a player. overHotbar sends an overlay message; otherwise the text goes
     * to chat as a system message.
     */
    public static void message(Component text, boolean overHotbar) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (overHotbar) {
            mc.player.sendOverlayMessage(text);
        } else {
            mc.player.sendSystemMessage(text);
        }
    }

    /**
     * Besides the crown choice, this pushes the feature flags and pause state, so one call sends
     * all client preferences the server accepts.
     */
    public static void sendCrownChoice() {
        if (ClientPlatform.I.serverHasChannel(Packets.SetCrown.TYPE)) {
            ClientPlatform.I.sendToServer(new Packets.SetCrown(Config.get().wearCrown, -1));
        }
        sendFeatures();
        sendPause();
    }

    public static void sendFeatures() {
        if (ClientPlatform.I.serverHasChannel(Packets.Result.TYPE)) {
            // Bit 1 is always set and bit 2 is added when actions are enabled, so actions on gives
            // 3 and off gives 1.
            int flags = 1 | (Config.get().actions ? 2 : 0);
            ClientPlatform.I.sendToServer(new Packets.Result(Packets.FEATURES_ID, flags, "features"));
        }
    }

    /**
     * The config is saved before the pause packet is sent. Pausing stops a running challenge, and
     * resuming does not restart one.
     */
    public static void setPaused(boolean paused) {
        var c = Config.get();
        c.paused = paused;
        Config.save(c);
        sendPause();
        if (paused) {
            ChallengeSession.stop();
        }
        message(Component.translatable(paused ? "sayitenglish.chat.paused" : "sayitenglish.chat.resumed",
                pauseKeyName()), true);
    }

    private static void sendPause() {
        // The connection check lets setPaused run from screens when no server connection exists.
        if (Minecraft.getInstance().getConnection() != null && ClientPlatform.I.serverHasChannel(Packets.SetPause.TYPE)) {
            ClientPlatform.I.sendToServer(new Packets.SetPause(Config.get().paused));
        }
    }

    public static String pauseKeyName() {
        // Falls back to "B" when init has not registered the key yet.
        return pauseKey == null ? "B" : pauseKey.getTranslatedKeyMessage().getString();
    }

    public static boolean peekHeld() {
        return peekKey != null && Immersion.held(peekKey);
    }

    public static String listenKeyName() {
        return listenKey == null ? "I" : listenKey.getTranslatedKeyMessage().getString();
    }

    /**
     * A block hit names the block, and an entity hit names the entity type. A piglin hit instead
     * opens the barter screen when no challenge is running and the server supports wishes.
     */
    private static void lookName(Minecraft mc) {
        Component name = null;
        var hit = mc.hitResult;
        // The type check is needed because a miss is also reported as a BlockHitResult, with type
        // MISS.
        if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK && mc.level != null) {
            name = mc.level.getBlockState(b.getBlockPos()).getBlock().getName();
        } else if (hit instanceof EntityHitResult e) {
            if (Barter.isPiglin(e.getEntity()) && ChallengeSession.current == null
                    && ClientPlatform.I.serverHasChannel(Packets.Wish.TYPE)) {
                ClientCompat.openScreen(mc, new BarterScreen(e.getEntity().getId()));
                return;
            }
            name = e.getEntity().getType().getDescription();
        }
        if (name == null) {
            message(Component.translatable("sayitenglish.look.nothing"), true);
            return;
        }
        var target = Words.inTarget(name);
        // Names without a target-language word are ignored without any message.
        if (target == null || target.isEmpty()) {
            return;
        }
        // A hit farther than 5 blocks from the eyes picks the "that" template instead of "this".
        var far = mc.player != null && hit.getLocation().distanceTo(mc.player.getEyePosition()) > 5;
        var template = Words.ownText(far ? "sayitenglish.look.that" : "sayitenglish.look.this");
        // When the template has a placeholder, it is filled with the target word, prefixed with an
        // article when the learned language is English, and the result goes through
        // KoreanParticles.resolve.
        if (template != null && template.contains("%s")) {
            var filled = String.format(Locale.ROOT, template,
                    Words.learning().english() ? Words.withArticle(target) : target);
            target = KoreanParticles.resolve(filled);
        }
        var reading = Words.reading(target);
        var own = Words.local(name);
        var line = new StringBuilder(target);
        if (!reading.isEmpty()) {
            line.append(" · ").append(reading);
        }
        // The own-language name is appended in parentheses only when the game language is not the
        // target and the name differs from the target.
        if (!Words.gameIsTarget() && !own.equals(target)) {
            line.append("  (").append(own).append(")");
        }
        message(Component.literal(line.toString()).withStyle(ChatFormatting.GOLD), true);
        Speaker.say(target, ChallengeSession.language);
    }

    /**
     * "key.keyboard.323" becomes "Num 3". A "key.keyboard.N" outside 320 to 329, or any other
     * untranslated "key." string, becomes the slot number. A real display name is returned
     * unchanged.
     */
    private static String keyName(String shown, int number) {
        var m = Pattern.compile("key\\.keyboard\\.(\\d+)").matcher(shown);
        if (m.matches()) {
            int code = Integer.parseInt(m.group(1));
            return code >= 320 && code <= 329 ? "Num " + (code - 320) : String.valueOf(number);
        }
        return shown.startsWith("key.") ? String.valueOf(number) : shown;
    }

    /**
     * Names "Num 1" to "Num 4" give prefix "Num " and all match, so the result is "Num 1-4". "1"
     * to "4" give an empty prefix and "1-4". Any mismatch joins the four names with " / ".
     */
    public static String answerKeysName() {
        var n = new String[4];
        for (int i = 0; i < 4; i++) {
            n[i] = answerKeys[i] == null ? String.valueOf(i + 1)
                    : keyName(answerKeys[i].getTranslatedKeyMessage().getString(), i + 1);
        }
        // An empty first name yields an empty prefix instead of calling substring with a negative
        // end.
        var prefix = n[0].isEmpty() ? "" : n[0].substring(0, n[0].length() - 1);
        boolean same = true;
        for (int i = 0; i < 4; i++) {
            same &= n[i].equals(prefix + (i + 1));
        }
        return same ? prefix + "1-4" : String.join(" / ", n);
    }

    public static String typeKeyName() {
        // Falls back to "Y" before the key is registered.
        return typeKey == null ? "Y" : typeKey.getTranslatedKeyMessage().getString();
    }

    public static String settingsKeyName() {
        // Falls back to "U" before the key is registered.
        return settingsKey == null ? "U" : settingsKey.getTranslatedKeyMessage().getString();
    }
}
