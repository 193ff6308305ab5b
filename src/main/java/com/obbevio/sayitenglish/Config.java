/*
 * Holds every player setting as a public field and keeps one shared instance of it. get() loads
 * that instance on first use: it parses the JSON file with Gson, falls back to defaults if the
 * file is missing, unreadable or empty, clamps values into range and writes the result straight
 * back. save() swaps in a new instance and rewrites the file; get() and save() share the class
 * lock. Presets bundle five difficulty fields: apply() copies them in, and preset() reports which
 * preset, if any, the current values equal.
 */
package com.obbevio.sayitenglish;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obbevio.sayitenglish.client.UiTheme;
import com.obbevio.sayitenglish.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Settings, loaded from and saved as JSON in the platform's config directory. */
public final class Config {
    public String penalty = "delete";

    public String unlock = "permanent";   // permanent | every | held
    public int examMinutes = 20;          // minutes, 0-120
    public String extraPenalty = "none";  // none | effects | hearts | explosion | mobs
    public boolean creatureLock = false;
    public boolean trades = true;
    public String readingLetters = "own";
    public String chineseReading = "zhuyin";
    public String repeat = "normal";      // normal | often
    public int lookChance = 0;            // percent, 0-100
    public boolean rewards = true;

    public int strikes = 0;            // 0-10
    public int wordSeconds = 12;       // seconds per word; 0 = no timer
    public int sentenceSeconds = 16;   // seconds for a sentence card
    public int passScore = 75;         // percent needed to pass
    public boolean sentences = true;
    public int sentenceCooldown = 120; // seconds between sentence cards
    public boolean actions = true;
    public int sentenceXp = 7;
    public boolean reviews = true;
    public int reviewCooldown = 300;   // seconds before a seen word may come back up

    public boolean numbers = true;
    public boolean colors = true;
    public boolean biomes = true;

    public boolean creatures = true;
    public boolean crown = true;
    public boolean giveDictionary = true;
    public boolean dictionaryOnRespawn = true;
    public boolean dailyGoals = true;
    public boolean guideSeen = false;
    public boolean micAsked = false;
    public boolean joinTips = true;
    public boolean streakRewards = true;

    /** Identifiers never quizzed. */
    public List<String> exempt = new ArrayList<>(List.of(
            "minecraft:air"
    ));

    public boolean talkWeather = true;
    public boolean talkItems = true;
    public boolean talkMoves = true;
    public boolean talkRides = true;
    public boolean talkFood = true;
    public boolean updateNotice = true;
    public boolean showOthers = true;
    public boolean holidays = true;     // Christmas (Dec) and New Year (Jan 1-6)
    public String voiceType = "woman";  // woman | man | child | elder
    public String elevenKey = "";       // your ElevenLabs API key
    public String elevenVoice = "";     // voice id for that engine
    public boolean immersion = false;
    /** code -> chosen dialect file, e.g. {"es":"es_mx"}. */
    public Map<String, String> dialects = new HashMap<>();
    public boolean randomLanguage = false;
    /** code -> chosen teacher voice key for that language. */
    public Map<String, String> voices = new HashMap<>();
    public String microphone = "";            // empty = the system default recording device
    public String groqKey = "";               // your Groq API key (or set GROQ_API_KEY instead)
    public String groqModel = "whisper-large-v3-turbo";
    /** Base URL for Vosk language models. */
    public String voskModelBase = "https://alphacephei.com/vosk/models/";

    /** The configured key, else the GROQ_API_KEY environment variable, trimmed. */
    public String effectiveGroqKey() {
        // A key that is null or only whitespace falls through to the environment variable. A
        // configured key wins even when the variable is also set.
        if (groqKey != null && !groqKey.isBlank()) return groqKey.trim();
        String env = System.getenv("GROQ_API_KEY");
        return env == null ? "" : env.trim();
    }

    public static final String[] PENALTIES =
            {"delete", "drop", "wipe", "effects", "hearts", "explosion", "mobs", "none"};
    public static final String[] UNLOCKS = {"permanent", "every", "held"};
    public static final int[] EXAM_MINUTES = {0, 10, 20, 30};
    public static final int[] STRIKES = {0, 1, 3, 5};
    public static final int[] QUIZ = {0, 25, 50, 100};
    public static final int[] ANSWER_SECONDS = {8, 12, 20, 30, 0};
    public static final String[] EXTRA_PENALTIES = {"none", "effects", "hearts", "explosion", "mobs"};
    public static final String[] REPEATS = {"normal", "often"};
    public static final int[] LOOK_CHANCES = {0, 10, 25, 50};
    public static final String[] TTS_ENGINES = {"piper", "system", "elevenlabs"};
    public static final String[] VOICE_TYPES = {"woman", "man", "child", "elder"};
    public static final String ELEVEN_DEFAULT_VOICE = "JBFqnCBsd6RMkjVDRZzb";
    public static final String[] HUD_POSITIONS =
            {"top_left", "top_center", "top_right", "middle_left", "middle_right"};
    public boolean piperConsent = false;
    public boolean modelConsent = false;
    public boolean voiceConsent = false;

    public static final String[] ENGINES = {"vosk", "groq", "typing"};
    public static final String[] MODES = {"read", "recall"};
    public static final String[] JAPANESE_READINGS = {"both", "furigana", "romaji", "none"};

    public String engine = "vosk";
    public String mode = "read";
    public String japaneseReading = "both";
    public boolean furiganaKanjiOnly = false;
    public boolean japaneseSpaces = false;
    public boolean readings = true;
    public int teacherTalk = 1;
    public boolean paused = false;
    public boolean wearCrown = true;
    public int quiz = 50;              // percent, 0-100
    public boolean listenQuiz = true;
    public boolean bedQuiz = true;
    public boolean fadeReadings = true;
    public boolean teacher = true;
    public boolean quizMouse = false;
    public String hudPosition = "top_left";
    public float hudX = 0f, hudY = 0f;        // normalized top-left corner for the free "custom" spot
    public boolean teacherFree = false;
    public float teacherX = 0f, teacherY = 0f; // normalized top-left for the free teacher spot
    public boolean highlight = true;
    public String menuTheme = "gold";
    public String ttsEngine = "piper";

    /**
     * Covers only the difficulty fields; seconds is the word timer, from which the sentence timer
     * is derived.
     */
    public record Preset(String name, String penalty, String extraPenalty, int strikes, int seconds,
                         int passScore) {
        /**
         * sentenceSeconds is not compared, so a hand-edited sentence timer still reports the
         * preset's name.
         */
        public boolean matches(Config c) {
            return c.penalty.equals(penalty) && c.extraPenalty.equals(extraPenalty)
                    && c.strikes == strikes && c.wordSeconds == seconds && c.passScore == passScore;
        }

        /** Sentence timer scales with the word timer. */
        public void apply(Config c) {
            c.penalty = penalty;
            c.extraPenalty = extraPenalty;
            c.strikes = strikes;
            c.wordSeconds = seconds;
            // Four thirds of the word time, rounded and kept within 5 to 90: 8 gives round(10.67)
            // = 11, 12 gives 16 and 30 gives 40. apply() does not call clamp(), so values are
            // stored as given.
            c.sentenceSeconds = Math.max(5, Math.min(90, Math.round(seconds * 4f / 3f)));
            c.passScore = passScore;
        }
    }

    /**
     * preset() returns the first match in this order. Normal and challenge differ only in pass
     * score (75 against 80), so no two entries can match the same values.
     */
    public static final List<Preset> PRESETS = List.of(
            new Preset("beginner", "none", "none", 0, 30, 60),
            new Preset("normal", "delete", "none", 0, 12, 75),
            new Preset("hard", "delete", "effects", 0, 8, 80),
            new Preset("hardcore", "wipe", "hearts", 3, 8, 85),
            new Preset("challenge", "delete", "none", 0, 12, 80));

    /** The preset whose values are current, or "custom". */
    public String preset() {
        for (Preset p : PRESETS) if (p.matches(this)) return p.name();
        return "custom";
    }

    public static final int TRIES = 3;
    public static final int NO_TIMER_LIMIT = 120;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Config instance;

    /**
     * Lazy and synchronized, so concurrent first calls load the file only once.
     */
    public static synchronized Config get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Path file() {
        return Platform.I.configDir().resolve("sayitenglish.json");
    }

    /**
     * Keys absent from the JSON keep their field initializers, because Gson builds the object
     * through the no-argument constructor. Malformed JSON raises a RuntimeException, which is
     * logged like an I/O error, and defaults are used instead.
     */
    private static Config load() {
        Path f = file();
        Config c = null;
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                c = GSON.fromJson(r, Config.class);
            } catch (IOException | RuntimeException e) {
                SayIt.LOGGER.warn("Could not read {}, using defaults: {}", f, e.getMessage());
            }
        }
        // Catches both a failed read and a null parse result, as for an empty file.
        if (c == null) c = new Config();
        // Clamping before the save means the rewritten file holds only normalized values, plus any
        // fields the old file lacked.
        c.clamp();
        save(c);
        return c;
    }

    private void clamp() {
        if (!java.util.List.of(PENALTIES).contains(penalty)) penalty = "delete";
        if (!java.util.List.of(EXTRA_PENALTIES).contains(extraPenalty)) extraPenalty = "none";
        if (!java.util.List.of(UNLOCKS).contains(unlock)) unlock = "permanent";
        // Only the range is enforced here; values outside EXAM_MINUTES, such as 45, are kept.
        examMinutes = Math.max(0, Math.min(120, examMinutes));
        if (!java.util.List.of(REPEATS).contains(repeat)) repeat = "normal";
        lookChance = Math.max(0, Math.min(100, lookChance));
        // JSON with an explicit null would otherwise leave these collections null.
        if (voices == null) voices = new HashMap<>();
        if (dialects == null) dialects = new HashMap<>();
        if (!java.util.List.of(TTS_ENGINES).contains(ttsEngine)) ttsEngine = "system";
        if (!java.util.List.of(VOICE_TYPES).contains(voiceType)) voiceType = "woman";
        if (menuTheme == null || !java.util.List.of(
                UiTheme.THEMES).contains(menuTheme)) menuTheme = "gold";
        if (elevenKey == null) elevenKey = "";
        if (elevenVoice == null) elevenVoice = "";
        if (!java.util.List.of(ENGINES).contains(engine)) engine = "vosk";
        if (!java.util.List.of(MODES).contains(mode)) mode = "read";
        if (!java.util.List.of(JAPANESE_READINGS).contains(japaneseReading))
            japaneseReading = "both";
        // "custom" is accepted beside the named spots; it places the display at hudX and hudY.
        if (!java.util.List.of(HUD_POSITIONS).contains(hudPosition) && !"custom".equals(hudPosition))
            hudPosition = "top_left";
        // Positions are fractions of the screen, so anything outside 0 to 1 is pinned to the
        // nearest edge.
        hudX = Math.max(0f, Math.min(1f, hudX));
        hudY = Math.max(0f, Math.min(1f, hudY));
        teacherX = Math.max(0f, Math.min(1f, teacherX));
        teacherY = Math.max(0f, Math.min(1f, teacherY));
        // 0 = no timer.
        wordSeconds = wordSeconds == 0 ? 0 : Math.max(4, Math.min(60, wordSeconds));
        // When the word timer is off, the sentence timer is forced to 0 too, whatever was stored.
        sentenceSeconds = wordSeconds == 0 ? 0 : Math.max(5, Math.min(90, sentenceSeconds));
        // A pass score below 30 is raised to 30.
        passScore = Math.max(30, Math.min(100, passScore));
        // Cooldowns have only a lower bound: a sentence cooldown of 5 becomes 15, and a review
        // cooldown of 10 becomes 30.
        sentenceCooldown = Math.max(15, sentenceCooldown);
        reviewCooldown = Math.max(30, reviewCooldown);
        strikes = Math.max(0, Math.min(10, strikes));
        quiz = Math.max(0, Math.min(100, quiz));
        if (exempt == null) exempt = new ArrayList<>();
        if (microphone == null) microphone = "";
        if (groqKey == null) groqKey = "";
    }

    /**
     * The instance is replaced before writing, so the new settings take effect in memory even if
     * the write fails. Failures are only logged.
     */
    public static synchronized void save(Config c) {
        instance = c;
        Path f = file();
        try {
            // Creates the config directory when it does not yet exist, as on a first run.
            Files.createDirectories(f.getParent());
            try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                GSON.toJson(c, w);
            }
        } catch (IOException e) {
            SayIt.LOGGER.warn("Could not write {}: {}", f, e.getMessage());
        }
    }
}
