package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.ChallengeManager;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.Packets;
import com.obbevio.sayitenglish.Scorer;
import com.obbevio.sayitenglish.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The client side of a challenge: listens for the answer until it passes or the time runs out. */
public final class ChallengeSession {
    private ChallengeSession() {}

    public static Packets.Challenge current;
    public static Words.Prompt prompt;
    public static long startedAt;
    /** When set, the moment the clock froze; {@link #startedAt} shifts by the frozen span. */
    private static long pausedAt;
    public static volatile int best;

    public static volatile String heard = "";
    /** The text the best score was earned on. */
    public static volatile String bestHeard = "";
    public static volatile boolean micOk;
    /** The microphone has been launched at all, whatever it returned. */
    public static volatile boolean micTried;
    /** The engine is asked at most once per prompt. */
    private static boolean micRequested;
    /** Bumped every time the listening stops, so a late mic result can't revive a departed prompt. */
    private static volatile int generation;
    /** The microphone and the engine are handled off the render thread, as starting them can block. */
    private static final ExecutorService AUDIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sayitenglish-audio");
        t.setDaemon(true);
        return t;
    });
    private static SpeechEngine engine;
    private static volatile boolean passed;
    public static Banner banner;
    public record Banner(String text, int score, boolean success, String kind, long shownAt, boolean spoken) {}

    // === Random language: the active learning language, overridden per prompt ===
    /** The learning language in force right now - a random pick's own, else the shared one. */
    public static String language = "en";
    /** The shared language to go back to when the current prompt uses a random language. */
    private static String home;
    private static List<String> pool;
    private static long poolAt;

    /** A random language is in force for the current prompt. */
    public static boolean randomizing() { return home != null; }
    private static String poolEngine = "";

    // === Clock time given back while the speech model loads ===
    private static final long MAX_FROZEN_MS = 15_000;
    private static long frozenMs, lastTickMs;

    // === New player setup: ask for the learning language before anything else ===
    public static boolean triesMode() {
        return current != null && current.seconds() == 0;
    }

    public static boolean askLanguage;
    /** The server has synced at least once. */
    public static boolean synced;

    // === Other answers accepted for the current target ===
    private static List<String> alternatives = List.of();

    // === The player's standing, mirrored from the server ===
    public static List<String> words = new ArrayList<>();
    public static List<Integer> scores = new ArrayList<>();
    /** Epoch ms each word is next due; negative = settled. */
    public static List<Long> due = new ArrayList<>();
    public static List<String> mobs = new ArrayList<>();
    public static List<Integer> goals = List.of(-1, -1, -1);
    public static List<Integer> steps = new ArrayList<>();
    public static int streak;

    /** 3 for a settled word, else 0..2 by review step; -1 for a word not being learned. */
    public static int mastery(String itemId) {
        // A negative due time means settled, whatever the step.
        int i = words.indexOf(itemId);
        if (i < 0) return -1;
        if (i < due.size() && due.get(i) < 0) return 3;
        int step = i < steps.size() ? steps.get(i) : 0;
        return step <= 0 ? 0 : step == 1 ? 1 : 2;
    }

    /** Curriculum level. */
    public static int level = 2;
    public static String lastTarget = "";
    public static int sentences;
    public static int lost;

    /** The quiz options, and the matching item stacks in listening mode. */
    public static List<String> quiz;
    public static List<net.minecraft.world.item.ItemStack> quizItems;

    // === Quiz-kind outcomes: the quiz screen reports back here to grade like speech ===
    public static boolean quizShown;
    private static volatile boolean answered;

    // === After enough misses: the teacher says the target for the player to follow ===
    private static final java.util.Set<String> misses = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static volatile boolean helped;
    /** When the teacher spoke - part of the wait after it doesn't count against the clock. */
    private static volatile long helpedAt;
    private static final long SLOW_MS = 8_000;
    private static final Random RANDOM = new Random();

    private static boolean typing;
    /** Whether the best guess was spoken rather than typed. */
    private static volatile boolean bestSpoken;

    /** When the next practice quiz is due. */
    private static long nextQuiz;
    private static int bedLeft;
    private static boolean wasSleeping;
    private static long bedNext;
    /** The clock may be restarted once when nothing was heard. */
    private static boolean retried; private static long nextExam;
    /** Set once the server reports itself as a 1.32 server. */
    public static boolean server132;

    public static void start(Packets.Challenge c) {
        // Stopping first bumps the generation so the previous prompt's mic result is dropped, and
        // it restores the shared language before a new random pick is made.
        stop();
        // A random language may replace the learning language for this one prompt.
        if (Config.get().randomLanguage && (c.kind().equals("word") || c.kind().equals("block"))) {
            String pick = randomLanguage();
            if (pick != null && !pick.equals(language)) {
                home = language;
                language = pick;
                // The picked language has no word for this subject, so the shared language is used
                // instead of skipping the prompt.
                if (Words.untranslated(c.subject())) goHome();
            }
        }
        // No translation for this subject: nothing to say or measure - pass it.
        if (Words.itemKind(c.kind()) && Words.untranslated(c.subject()) || c.kind().equals("mob") && Words.untranslatedKey(c.subject())) {
            goHome();
            ClientPlatform.I.sendToServer(new Packets.Result(c.id(), 100, ""));
            return;
        }
        // No such sentence in this language: report it back.
        if (c.kind().equals("sentence") && !Words.hasSentence(c.subject(), c.arg())) {
            ClientPlatform.I.sendToServer(new Packets.Result(c.id(), -1, ""));
            return;
        }
        Echo.reset();
        current = c;
        prompt = Words.prompt(c);
        startedAt = System.currentTimeMillis();
        pausedAt = 0;
        frozenMs = 0;
        lastTickMs = 0;
        best = 0;
        bestSpoken = false;
        heard = "";
        bestHeard = "";
        passed = false;
        misses.clear();
        helped = false;
        retried = false;
        helpedAt = 0;
        banner = null;
        // The engine is chosen after the random pick, so it matches the language this prompt is
        // actually in.
        engine = SpeechEngine.forConfig(Config.get().engine, language);
        engine.prepare(language);
        alternatives = Words.alternatives(c, prompt.target());
        micOk = false;
        micTried = false;
        micRequested = false;
        answered = false;
        quizShown = false;
        quiz = Words.quizKind(c.kind()) ? Words.quizOptions(c, prompt) : null;
        quizItems = null;
        // Listening quiz: the target is spoken once and the player picks the matching item.
        if (quiz != null && Config.get().listenQuiz && !Words.gameIsTarget() && RANDOM.nextBoolean()) {
            List<String> ids = Words.listenOptions(c, prompt);
            if (ids != null) {
                List<String> names = new ArrayList<>();
                List<net.minecraft.world.item.ItemStack> stacks = new ArrayList<>();
                for (String id : ids) {
                    // The subject's own option must be exactly prompt.target(), because answer()
                    // compares against that string.
                    names.add(id.equals(c.subject()) ? prompt.target() : Words.inTarget(ChallengeManager.item(id)));
                    stacks.add(new net.minecraft.world.item.ItemStack(ChallengeManager.item(id)));
                }
                quiz = names;
                quizItems = stacks;
                Speaker.say(prompt.target(), language);
            }
        }
        // This returns at once for a quiz, since a quiz never opens the microphone.
        tryListen();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null)
            mc.player.playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.4f);
    }

    /** Start listening once, as soon as the engine can take audio. */
    private static void tryListen() {
        // Called every tick until the engine is ready; micRequested keeps it to one request per
        // prompt.
        if (micRequested || current == null || quiz != null || !engine.ready()) return;
        micRequested = true;
        String target = prompt.target();
        SpeechEngine e = engine;
        // The generation is captured here so guesses and mic results from a prompt that has since
        // ended are ignored.
        int gen = generation;
        SpeechEngine.Request request = new SpeechEngine.Request(
                language, target, alternatives, guess -> { if (gen == generation) offer(guess, target); });
        AUDIO.execute(() -> {
            if (gen != generation) return;
            e.begin(request);
            boolean ok = Microphone.start(e::feed);
            if (!ok) e.end();
            // The prompt may have moved on while the microphone was being opened: take it back.
            if (gen != generation) { Microphone.stop(); e.end(); return; }
            micOk = ok;
            micTried = true;
        });
    }

    private static void release() {
        // The bump comes before the stop is queued, so a begin still waiting on AUDIO sees the new
        // generation and does nothing.
        generation++;
        micOk = false;
        SpeechEngine e = engine;
        // The engine is captured because start() may replace it before this task runs on the audio
        // thread.
        AUDIO.execute(() -> { Microphone.stop(); if (e != null) e.end(); });
    }

    /** The guess holds only some of the target's words and matches no alternative:
     *  the model may simply not know the missing words. */
    private static boolean outOfVocabulary(String picked, String target) {
        List<String> p = Scorer.words(picked);
        List<String> t = Scorer.words(target);
        // Example: target "red stone block" and guess "red block" gives two of three words, all in
        // the target, so this is true unless an alternative is exactly "red block".
        if (p.isEmpty() || p.size() >= t.size() || !t.containsAll(p)) return false;
        for (String alt : alternatives) if (Scorer.words(alt).equals(p)) return false;
        return true;
    }

    /** Typed text: graded on letters, not on how it was heard. */
    public static void offer(String text, String target) {
        // The romanized form counts when it scores better.
        String reading = Romanizer.plain(target, language);
        if (reading != null && Scorer.score(text, reading, false) > Scorer.score(text, target, false))
            target = reading;
        typing = true;
        // The flag is reset in finally, so a failing score never leaves later spoken guesses
        // marked as typed.
        try { offer(new SpeechEngine.Guess(text, -1), target); } finally { typing = false; }
    }

    public static void offer(SpeechEngine.Guess guess, String target) {
        // Our own voice is not to be judged; typed text is never our voice.
        if (!typing && Speaker.busy()) return;
        String text = guess.text();
        // Targets made only of characters below U+0250 (Latin and its extensions) are scored in
        // English mode even when learning another language.
        boolean eng = Words.learning().english() || target.chars().allMatch(ch -> ch < 0x250);
        int s = Scorer.score(text, target, eng);
        // Japanese is also compared in katakana, Chinese by tones.
        if ("ja".equals(language)) s = Math.max(s, Scorer.score(Japanese.katakana(text), Japanese.katakana(target), false));
        else if (Languages.chinese(language)) s = Math.max(s, Scorer.score(Romanizer.tones(text), Romanizer.tones(target), false));
        if (guess.confidence() >= 0) {
            // A guess with a confidence only counts when it scores 95 or more, or when the missing
            // words may just be unknown to the model.
            if (s < 95 && !outOfVocabulary(text, target)) return;
            // Confidence is capped at 1; for example, 0.87 becomes a score of 87.
            s = (int) Math.round(Math.min(1, guess.confidence()) * 100); // heard right is heard right, noise aside
        }
        heard = text;
        // On a tie the later guess replaces the earlier one.
        if (s >= best) {
            best = s;
            bestHeard = text;
            bestSpoken = !typing; // a typed guess has nothing to echo
        }
        if (current != null && s >= current.passScore()) {
            passed = true;
        } else if (current != null && quiz == null && s < 60 && guess.confidence() == -1 && text.trim().length() > 1
                && misses.add(text.trim().toLowerCase(Locale.ROOT))
                && !helped && misses.size() >= (triesMode() ? 2 : 3) && Config.get().teacher) {
            helped = true; helpedAt = System.currentTimeMillis();
            // Run on the client thread.
            net.minecraft.client.Minecraft.getInstance().execute(() -> { Teacher.talk(); Speaker.say(Syllables.split(target, language), language, true); });
        }
    }

    /** Schedules the next practice quiz; the gap depends on the configured frequency. */
    public static void planQuiz(boolean screenOpen) {
        int often = Config.get().quiz;
        long now = System.currentTimeMillis();
        // Resetting to 0 means the next enabled call schedules a fresh gap instead of firing a
        // stale time.
        if (often <= 0 || !synced || askLanguage || words.isEmpty() || Config.get().paused) { nextQuiz = 0; return; }
        // Example: often 100 or more gives 60 s plus up to 40 s; 50 to 99 gives 180 s plus up to
        // 120 s; lower gives 360 s plus up to 240 s.
        long min = often >= 100 ? 60_000 : often >= 50 ? 180_000 : 360_000;
        // The first call only schedules, so no quiz arrives the moment quizzes are turned on.
        if (nextQuiz == 0) { nextQuiz = now + min + RANDOM.nextInt((int) (min * 2 / 3)); return; }
        if (now < nextQuiz || current != null || screenOpen || banner != null) return;
        nextQuiz = now + min + RANDOM.nextInt((int) (min * 2 / 3));
        ClientPlatform.I.sendToServer(new Packets.Practice(1, ""));
    }

    /** Going to bed: three quizzes, three seconds apart. */
    public static void bedQuiz(net.minecraft.client.Minecraft mc) {
        boolean sleeping = mc.player != null && mc.player.isSleeping();
        // Only on entering bed, not on every sleeping tick.
        if (sleeping && !wasSleeping && Config.get().bedQuiz && synced && !askLanguage && !words.isEmpty() && !Config.get().paused) {
            // bedNext 0 lets the first bed quiz go out on the next call that passes the checks.
            bedLeft = 3; bedNext = 0;
            com.obbevio.sayitenglish.client.SayItClient.message(net.minecraft.network.chat.Component.translatable("sayitenglish.quiz.bedtime").withStyle(net.minecraft.ChatFormatting.AQUA), false);
        }
        wasSleeping = sleeping;
        long now = System.currentTimeMillis();
        if (bedLeft <= 0 || current != null || banner != null || now < bedNext || mc.player == null) return;
        // No screen may be open except the in-bed chat screen.
        if (ClientCompat.currentScreen(mc) != null && !(ClientCompat.currentScreen(mc) instanceof net.minecraft.client.gui.screens.InBedChatScreen)) return;
        bedLeft--;
        bedNext = now + 3_000;
        ClientPlatform.I.sendToServer(new Packets.Practice(1, ""));
    }

    /** The quiz screen reports the player's pick, graded like a spoken guess. */
    public static void answer(int index) {
        // answered blocks a second pick once one has been graded.
        if (current == null || quiz == null || index < 0 || index >= quiz.size() || answered) return;
        boolean right = quiz.get(index).equals(prompt.target());
        best = right ? 100 : 0;
        bestHeard = quiz.get(index);
        heard = bestHeard;
        answered = true;
    }

    /** Total seconds on the clock; tries mode gets 120. */
    public static int secondsTotal() {
        return current == null ? 0 : triesMode() ? 120 : current.seconds();
    }

    public static int triesLeft() { return Math.max(0, Config.TRIES - misses.size()); }

    /** Time left in seconds, never negative. Half of the time since the teacher spoke,
     *  up to {@link #SLOW_MS}, is given back. */
    public static float remaining() {
        if (current == null) return 0;
        long now = pausedAt != 0 ? pausedAt : System.currentTimeMillis();
        long elapsed = now - startedAt;
        // Example: the teacher spoke 6 s ago, so 3 s is given back; from 8 s on, the give-back
        // stays at 4 s.
        if (helpedAt > 0) elapsed -= Math.max(0, Math.min(SLOW_MS, now - helpedAt)) / 2;
        // Tries mode ends early once three distinct misses are recorded.
        if (triesMode()) return triesLeft() == 0 ? 0 : Math.max(0, Config.NO_TIMER_LIMIT - elapsed / 1000f);
        return Math.max(0, current.seconds() - elapsed / 1000f);
    }

    /** Freezes or resumes the clock. */
    public static void pause(boolean paused) {
        if (current == null) return;
        if (paused && pausedAt == 0) pausedAt = System.currentTimeMillis();
        else if (!paused && pausedAt != 0) {
            startedAt += System.currentTimeMillis() - pausedAt;
            // helpedAt moves with startedAt, so the teacher's give-back is not stretched by the
            // pause.
            if (helpedAt > 0) helpedAt += System.currentTimeMillis() - pausedAt;
            pausedAt = 0;
        }
    }

    public static void tick() {
        if (current == null) return;
        // A language switched in settings is picked up right away.
        engine.prepare(language);
        long nowMs = System.currentTimeMillis();
        // Time spent loading the speech model is given back, up to MAX_FROZEN_MS.
        if (lastTickMs != 0 && quiz == null && pausedAt == 0 && !engine.ready() && frozenMs < MAX_FROZEN_MS
                && "sayitenglish.hud.loading_model".equals(engine.statusKey())) {
            // Clamped to the budget: with 14,000 ms already frozen and a 3 s gap, only 1,000 ms is
            // added.
            long d = Math.min(nowMs - lastTickMs, MAX_FROZEN_MS - frozenMs);
            startedAt += d;
            frozenMs += d;
        }
        lastTickMs = nowMs;
        tryListen();
        // Time ran out with the microphone open and nothing heard: restart the clock once
        // with the spare time, if enough is left.
        long spare = MAX_FROZEN_MS - frozenMs - (helpedAt > 0 ? 4_000 : 0);
        if (!passed && !answered && remaining() <= 0 && !retried && quiz == null && !triesMode()
                && micOk && heard.isEmpty() && bestHeard.isEmpty() && spare >= 4_000) {
            retried = true;
            // Example: a 10 s prompt with 6,000 ms spare sets startedAt 4 s back, leaving 6 s. If
            // spare is larger than the prompt's time, the full clock is given.
            startedAt = nowMs - Math.max(0, current.seconds() * 1000L - spare);
            // Cleared so the teacher's give-back isn't added on top of the restarted clock.
            helpedAt = 0;
            com.obbevio.sayitenglish.client.SayItClient.message(net.minecraft.network.chat.Component
                    .translatable("sayitenglish.hud.retry"), true);
            return;
        }
        if (passed || answered || remaining() <= 0) finish();
    }

    /** Every examMinutes, asks the server for an exam, sending up to five recorded mistakes. */
    public static void planExam(boolean screenOpen) {
        int minutes = Config.get().examMinutes;
        long now = System.currentTimeMillis();
        if (minutes <= 0 || !synced || askLanguage || words.size() < 3 || Config.get().paused) { nextExam = 0; return; }
        if (nextExam == 0) { nextExam = now + minutes * 60_000L; return; }
        if (now < nextExam || current != null || screenOpen || banner != null) return;
        nextExam = now + minutes * 60_000L;
        List<String> missed = Mistakes.list(language);
        String list = String.join(",", missed.subList(0, Math.min(5, missed.size())));
        // Cut at the last comma within 250 characters.
        if (list.length() > 250) {
            int cut = list.lastIndexOf(',', 250);
            // With no comma within 250 characters, an empty list is sent.
            list = list.substring(0, cut < 0 ? 0 : cut);
        }
        ClientPlatform.I.sendToServer(new Packets.Result(Packets.EXAM_ID, 0, list));
    }

    private static void finish() {
        Packets.Challenge c = current;
        // Releasing first bumps the generation, so no late guess can change best after it is read
        // below.
        release();
        boolean ok = best >= c.passScore();
        // Keep the target for Echo when something was heard outside a quiz.
        if (!bestHeard.isEmpty() && quiz == null) Echo.keep(prompt.target(), language);
        ClientPlatform.I.sendToServer(new Packets.Result(
                c.id(), best, bestHeard.length() > 200
                        ? bestHeard.substring(0, 200) : bestHeard));
        banner = new Banner(prompt.target(), best, ok, c.kind(), System.currentTimeMillis(), bestSpoken && quiz == null);
        lastTarget = prompt.target();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null)
            if (Config.get().teacher)
                // Success and failure sound different.
                mc.player.playSound(ok ? net.minecraft.sounds.SoundEvents.VILLAGER_YES
                        : net.minecraft.sounds.SoundEvents.VILLAGER_NO, 0.9f, 1.0f);
            else
                mc.player.playSound((ok ? net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME
                        : net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS).value(), 0.8f, ok ? 1.2f : 0.6f);
        Teacher.react(ok);
        // A quiz counts as a mistake only when it was answered.
        if (quiz == null || answered) Mistakes.record(language, c.kind(), c.subject(), ok);
        current = null;
        prompt = null;
        quiz = null;
        quizItems = null;
        goHome();
        if (ClientCompat.currentScreen(mc) instanceof QuizScreen)
            ClientCompat.openScreen(mc, null);
    }

    public static void cancel(Packets.Cancel c) {
        // Id -2030 marks a 1.32 server.
        if (c.id() == Packets.SERVER_132_ID) { server132 = true; return; }
        // Remember the target of a cancelled prompt.
        if (current != null && current.id() == c.id()) { lastTarget = prompt.target(); stop(); }
    }

    /** Drop the current prompt. */
    public static void stop() {
        release();
        current = null;
        prompt = null;
        quiz = null;
        quizItems = null;
        goHome();
    }

    /** Snap back to the shared learning language once a random-language prompt is over. */
    private static void goHome() {
        if (home != null) { language = home; home = null; }
    }

    /** A random language the configured engine can handle. The list is rebuilt after a minute
     *  or when the engine changes. */
    private static String randomLanguage() {
        String eng = Config.get().engine;
        long now = System.currentTimeMillis();
        if (pool == null || now - poolAt > 60_000 || !eng.equals(poolEngine)) {
            List<String> fresh = new ArrayList<>();
            for (Languages.Lang l : Languages.ALL)
                if (!eng.equals("vosk") || (l.voskModel().isEmpty() ? LocalWhisperEngine.downloaded(l.code()) : VoskEngine.downloaded(l.code())))
                    fresh.add(l.code());
            pool = fresh;
            poolAt = now;
            poolEngine = eng;
        }
        List<String> p = new ArrayList<>(pool);
        // The current language is always a candidate, so the pick may equal it; start() then keeps
        // the shared language.
        if (!p.contains(language)) p.add(language);
        // With fewer than two candidates there is no choice to make.
        return p.size() < 2 ? null : p.get(RANDOM.nextInt(p.size()));
    }

    public static void sync(Packets.Sync s) {
        // Never switch the language under a random-language prompt; it applies once that is done.
        // An empty language leaves the current one.
        if (!s.language().isEmpty()) {
            // While a random language is in force, only the language to return to is updated.
            if (home != null) home = s.language();
            else language = s.language();
        }
        synced = true;
        // Copies, so the lists can be changed locally.
        words = new ArrayList<>(s.words());
        scores = new ArrayList<>(s.scores());
        due = new ArrayList<>(s.due());
        steps = new ArrayList<>(s.steps());
        mobs = new ArrayList<>(s.mobs());
        // goals is kept as received, not copied.
        goals = s.goals();
        streak = s.streak();
        level = s.level();
        sentences = s.sentences();
        lost = s.lost();
    }

}
