/*
 * Builds a tabbed settings page and writes every choice straight into the shared Config object.
 * The constructor records the values that matter to the server before any change is made. init
 * then draws the tab buttons, collects the current tab's options as Opt records, and lets place
 * lay them out; each button runs its action, saves the config and redraws its own label. The
 * render pass shows help for the hovered or focused widget. onClose saves again, sends only the
 * server rules that differ from those recorded values, and returns to the screen that opened this
 * one.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.Packets;
import com.obbevio.sayitenglish.platform.ClientPlatform;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The settings page: a strip of tabs picks a category and the options rebuild underneath, with
 * the help text below. Per-option help is shown when an option is hovered or focused; rules that
 * go to the server are marked as such.
 *
 * Options save when clicked; server rules are sent when the page closes, and only if one of them
 * actually changed.
 */
public class SettingsScreen extends Screen {

    /**
     * Cycle order for the pass score; a stored value not in this list makes the next click go to
     * 60, through next(int[], int).
     */
    private static final int[] PASS_SCORES = {60, 70, 75, 80, 85, 90};

    /**
     * Order of the tab buttons from left to right; in init the switch sends "advanced" and any
     * other value to its default branch.
     */
    private static final String[] TABS = {"voice", "questions", "display", "advanced"};
    /**
     * Static, so it is shared by every instance; tab clicks update it along with the instance
     * field, and a new screen starts on it.
     */
    private static String lastTab = "voice"; // kept between openings

    /**
     * Screen that onClose reopens.
     */
    private final Screen previous;
    private String tab = lastTab;

    // hover/focus help
    private final java.util.Map<AbstractWidget, String> descriptions = new java.util.HashMap<>();
    /**
     * Widgets whose help panel gets the server marker line. Both this set and descriptions are
     * emptied at the start of init, because rebuild makes new widgets and stale keys would
     * otherwise stay behind.
     */
    private final java.util.Set<AbstractWidget> serverRules = new java.util.HashSet<>();

    // settings when the page opened (server rules are only sent again if they changed)
    private final String initialPenalty, initialExtraPenalty, initialRepeat, initialEngine, initialUnlock;
    /**
     * These values are compared field by field in onClose to decide which packets to send.
     */
    private final int initialWordSeconds;
    private final int initialStrikes, initialLookChance, initialLevel, initialPassScore;
    private final boolean initialRewards, initialReviews, initialWearCrown, initialTrades, initialCreatureLock;
    /**
     * Working copy of the session level. The level option changes only this copy and never the
     * config; onClose writes it back only while connected and only if it differs from
     * initialLevel.
     */
    private int level = ChallengeSession.level;

    /**
     * Must run before any option is clicked, since every recorded value is read from the live
     * Config here.
     */
    public SettingsScreen(Screen previous) {
        super(Component.translatable("sayitenglish.settings.title"));
        this.previous = previous;
        Config c = Config.get();
        initialPenalty = c.penalty;
        initialExtraPenalty = c.extraPenalty;
        initialRepeat = c.repeat;
        initialEngine = c.engine;
        initialUnlock = c.unlock;
        initialWordSeconds = c.wordSeconds;
        initialStrikes = c.strikes;
        initialLookChance = c.lookChance;
        initialRewards = c.rewards;
        initialReviews = c.reviews;
        initialWearCrown = c.wearCrown;
        initialTrades = c.trades;
        initialCreatureLock = c.creatureLock;
        initialLevel = ChallengeSession.level;
        initialPassScore = c.passScore;
    }

    /** Top of the frame, kept at least 4 pixels below the screen edge. */
    private int top() {
        // Example: a 240-pixel-high screen gives 120 - 118 = 2, which is raised to 4; a
        // 480-pixel-high screen gives 122.
        return Math.max(4, height / 2 - 118);
    }

    /** One option button: how its label reads, what it does, and its help text. */
    private record Opt(java.util.function.Supplier<Component> label, Runnable click,
                       String desc, boolean server, boolean wide) {}

    /**
     * Called when the screen opens or is resized, and by rebuild after every tab change.
     */
    @Override
    protected void init() {
        descriptions.clear();
        serverRules.clear();
        // Left edge of the 300-pixel column, centred on the screen.
        int x = width / 2 - 150;
        int top = top();
        int tw = 72; // 4 tabs x 72 + 3 gaps x 4 = 300
        for (int i = 0; i < TABS.length; i++) {
            String t = TABS[i];
            // The lambda captures this tab's name; it sets both the instance and the static tab
            // before rebuilding so the choice survives reopening.
            Button b = Button.builder(Component.translatable("sayitenglish.menu.tab." + t), btn -> {
                tab = t;
                lastTab = t;
                rebuild();
            }).bounds(x + i * (tw + 4), top + 14, tw, 20).build();
            // The current tab's button is disabled, which marks it as the selected one.
            b.active = !t.equals(tab);
            addRenderableWidget(b);
        }

        // Every option closes over this same Config object; labels are suppliers, read once when
        // the button is built and again after each click.
        Config c = Config.get();
        java.util.List<Opt> opts = new java.util.ArrayList<>();
        // Options start below the tab strip, whose buttons cover top + 14 to top + 34.
        int y = top + 42;
        switch (tab) {
            case "voice" -> {
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.learning",
                        Languages.of(ChallengeSession.language).selfName()),
                        () -> ClientCompat.openScreen(minecraft, new LanguageScreen(this)),
                        "learning", false, true));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.models"),
                        () -> ClientCompat.openScreen(minecraft, new LanguageManagerScreen(this, 0)),
                        "models", false, true));
                // A null list means the language has no regional variants, so no dialect row is
                // added; the first region stands in when none is stored.
                java.util.List<String> regions = Languages.DIALECTS.get(ChallengeSession.language);
                if (regions != null) {
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.dialect",
                            Languages.dialectName(c.dialects.getOrDefault(ChallengeSession.language, regions.get(0)))),
                            () -> {
                                // An unknown stored dialect gives indexOf -1, so the next choice
                                // is index 0. Example: regions [a, b, c] with c stored gives (2 +
                                // 1) % 3 = 0, which picks a.
                                String now = c.dialects.getOrDefault(ChallengeSession.language, regions.get(0));
                                c.dialects.put(ChallengeSession.language, regions.get((regions.indexOf(now) + 1) % regions.size()));
                            }, "dialect", false, true));
                }
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.engine",
                        Component.translatable("sayitenglish.engine." + c.engine)), () -> {
                    // Rebuild is needed here and not only a label refresh, because the key box
                    // below exists only for one engine.
                    c.engine = next(Config.ENGINES, c.engine);
                    save();
                    rebuild(); // the key box appears / goes away with the choice
                }, "engine", false, true));
                // The voice tab is placed in two groups so the key box can sit between them; place
                // returns the first free y below the rows it used.
                y = place(opts, x, y);
                opts.clear();
                // The key field sits right under the engine choice and only shows for Groq.
                if (c.engine.equals("groq")) {
                    EditBox key = new EditBox(font, x, y, 300, 20, Component.translatable("sayitenglish.settings.key"));
                    key.setMaxLength(200);
                    key.setHint(Component.translatable("sayitenglish.settings.key"));
                    key.setValue(c.groqKey);
                    // The trimmed key only changes the config in memory; it reaches disk on the
                    // next save, for example the one in onClose.
                    key.setResponder(v -> c.groqKey = v.trim());
                    addRenderableWidget(key);
                    descriptions.put(key, "key");
                    // Advances by one full row, the same 24-pixel pitch place uses at most.
                    y += 24;
                }
                // The microphone screen gets the current device and a callback that stores the
                // chosen one and saves at once.
                opts.add(new Opt(this::micLabel,
                        () -> ClientCompat.openScreen(minecraft,
                                new MicrophoneScreen(this, c.microphone, d -> { c.microphone = d; save(); })),
                        "mic", false, true));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.voice",
                        Component.translatable("sayitenglish.voice.engine." + c.ttsEngine).copy()
                                .append(" · ").append(Component.translatable("sayitenglish.voice.type." + c.voiceType))),
                        () -> ClientCompat.openScreen(minecraft, new VoiceScreen(this)),
                        "voice", false, true));
            }
            case "questions" -> {
                // Difficulty cycles through the presets; the flag marks rules that go to the server.
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.difficulty",
                        Component.translatable("sayitenglish.difficulty." + c.preset())), () -> {
                    // Finds the index of the current preset by name; if no name matches, i stays
                    // -1 and the click applies the first preset.
                    int i = -1;
                    for (int k = 0; k < Config.PRESETS.size(); k++) {
                        if (Config.PRESETS.get(k).name().equals(c.preset())) i = k;
                    }
                    // Example: with three presets and the current one at index 2, (2 + 1) % 3 = 0
                    // applies the first preset.
                    Config.PRESETS.get((i + 1) % Config.PRESETS.size()).apply(c);
                    save();
                    rebuild(); // the preset changes what the other rules' labels read
                }, "difficulty", true, true));
                // Cycles 0, 1, 2 in the local level copy only; nothing here saves it.
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.level",
                        Component.translatable("sayitenglish.rules.level_" + level)),
                        () -> level = (level + 1) % 3, "level", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.paused",
                        Component.translatable(c.paused ? "sayitenglish.settings.paused_yes"
                                : "sayitenglish.settings.paused_no")),
                        () -> SayItClient.setPaused(!c.paused),
                        "paused", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.mode",
                        Component.translatable("sayitenglish.mode." + c.mode)),
                        () -> c.mode = next(Config.MODES, c.mode), "mode", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.time",
                        c.wordSeconds == 0 ? Component.translatable("sayitenglish.rules.seconds_none", Config.TRIES)
                                : Component.translatable("sayitenglish.rules.seconds", c.wordSeconds)), () -> {
                    // Sentence time follows word time at 4/3, rounded and kept within 5 to 90
                    // seconds; zero stays zero. Example: 15 gives 20, 3 gives 4 and is raised to
                    // 5, 90 gives 120 and is lowered to 90.
                    c.wordSeconds = next(Config.ANSWER_SECONDS, c.wordSeconds);
                    c.sentenceSeconds = c.wordSeconds == 0 ? 0
                            : Math.max(5, Math.min(90, Math.round(c.wordSeconds * 4 / 3f)));
                }, "time", true, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.penalty",
                        Component.translatable("sayitenglish.penalty." + c.penalty)),
                        () -> c.penalty = nextPenalty(Config.PENALTIES, c.penalty), "penalty", true, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.extra",
                        c.extraPenalty.equals("none") ? CommonComponents.OPTION_OFF
                                : Component.translatable("sayitenglish.penalty." + c.extraPenalty)),
                        () -> c.extraPenalty = nextPenalty(Config.EXTRA_PENALTIES, c.extraPenalty),
                        "extra", true, false));
                // Zero strikes is shown as Off instead of a count.
                opts.add(new Opt(() -> c.strikes == 0
                        ? Component.translatable("sayitenglish.rules.strikes", CommonComponents.OPTION_OFF)
                        : Component.translatable("sayitenglish.rules.strikes",
                        Component.translatable("sayitenglish.rules.strikes_n", c.strikes)),
                        () -> c.strikes = next(Config.STRIKES, c.strikes), "strikes", true, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.rewards",
                        onOff(c.rewards)), () -> c.rewards = !c.rewards, "rewards", true, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.reviews",
                        onOff(c.reviews)), () -> c.reviews = !c.reviews, "reviews", true, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.repeat",
                        Component.translatable("sayitenglish.rules.repeat_" + c.repeat)),
                        () -> c.repeat = c.repeat.equals("often") ? "normal" : "often", "repeat", true, false));
                opts.add(new Opt(() -> c.lookChance == 0
                        ? Component.translatable("sayitenglish.rules.look", CommonComponents.OPTION_OFF)
                        : Component.translatable("sayitenglish.rules.look",
                        Component.translatable("sayitenglish.rules.look_n", c.lookChance)),
                        () -> c.lookChance = next(Config.LOOK_CHANCES, c.lookChance), "look", true, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.quiz",
                        Component.translatable("sayitenglish.rules.quiz_" + c.quiz)),
                        () -> c.quiz = next(Config.QUIZ, c.quiz), "quiz", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.listen_quiz",
                        onOff(c.listenQuiz)), () -> c.listenQuiz = !c.listenQuiz, "listen_quiz", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.bed_quiz",
                        onOff(c.bedQuiz)), () -> c.bedQuiz = !c.bedQuiz, "bed_quiz", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.random",
                        onOff(c.randomLanguage)), () -> c.randomLanguage = !c.randomLanguage, "random", false, false));
            }
            case "display" -> {
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.panel",
                        Component.translatable("sayitenglish.panel." + c.hudPosition)),
                        () -> ClientCompat.openScreen(minecraft, new LayoutScreen(this)),
                        "panel", false, true));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.teacher",
                        onOff(c.teacher)), () -> c.teacher = !c.teacher, "teacher", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.teacher_talk",
                        Component.translatable("sayitenglish.rules.teacher_talk_" + c.teacherTalk)),
                        () -> c.teacherTalk = (c.teacherTalk + 1) % 3, "teacher_talk", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.teacher_topics"),
                        () -> ClientCompat.openScreen(minecraft, new TeacherTopicsScreen(this)),
                        "teacher_topics", false, true));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.immersion",
                        onOff(c.immersion)), () -> c.immersion = !c.immersion, "immersion", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.menu_theme",
                        Component.translatable("sayitenglish.theme." + c.menuTheme)),
                        () -> c.menuTheme = next(UiTheme.THEMES, c.menuTheme), "menu_theme", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.show_others",
                        onOff(c.showOthers)), () -> c.showOthers = !c.showOthers, "show_others", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.holidays",
                        onOff(c.holidays)), () -> c.holidays = !c.holidays, "holidays", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.highlight",
                        onOff(c.highlight)), () -> c.highlight = !c.highlight, "highlight", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.tips",
                        onOff(c.joinTips)), () -> c.joinTips = !c.joinTips, "tips", false, false));
                // the challenge crown on/off
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.crown",
                        onOff(c.wearCrown)), () -> c.wearCrown = !c.wearCrown, "crown", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.input",
                        Component.translatable(c.quizMouse ? "sayitenglish.rules.input_mouse"
                                : "sayitenglish.rules.input_keys")),
                        () -> c.quizMouse = !c.quizMouse, "input", false, false));
                // reading options for the language being learned; the rows only appear when they apply
                if ("ja".equals(ChallengeSession.language)) {
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.ja_reading",
                            Component.translatable("sayitenglish.ja_reading." + c.japaneseReading)),
                            () -> c.japaneseReading = next(Config.JAPANESE_READINGS, c.japaneseReading),
                            "ja_reading", false, false));
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.ja_kanji_only",
                            onOff(c.furiganaKanjiOnly)),
                            () -> c.furiganaKanjiOnly = !c.furiganaKanjiOnly, "ja_kanji_only", false, false));
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.ja_spaces",
                            onOff(c.japaneseSpaces)),
                            () -> c.japaneseSpaces = !c.japaneseSpaces, "ja_spaces", false, false));
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.fade_readings",
                            onOff(c.fadeReadings)),
                            () -> c.fadeReadings = !c.fadeReadings, "fade_readings", false, false));
                } else if ("zh-TW".equals(ChallengeSession.language)) {
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.readings",
                            onOff(c.readings)), () -> c.readings = !c.readings, "readings", false, false));
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.zh_reading",
                            Component.translatable("sayitenglish.zh_reading." + c.chineseReading)),
                            () -> c.chineseReading = c.chineseReading.equals("zhuyin") ? "pinyin" : "zhuyin",
                            "zh_reading", false, false));
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.fade_readings",
                            onOff(c.fadeReadings)),
                            () -> c.fadeReadings = !c.fadeReadings, "fade_readings", false, false));
                } else if (java.util.List.of("zh", "ko", "ru", "uk", "el", "en", "ar", "yue")
                        .contains(ChallengeSession.language)) {
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.readings",
                            onOff(c.readings)), () -> c.readings = !c.readings, "readings", false, false));
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.fade_readings",
                            onOff(c.fadeReadings)),
                            () -> c.fadeReadings = !c.fadeReadings, "fade_readings", false, false));
                    // A subset of the languages above; "zh" gets readings without the letters
                    // choice.
                    if (java.util.List.of("ru", "uk", "el", "ko", "en", "ar", "yue")
                            .contains(ChallengeSession.language)) {
                        opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.reading_letters",
                                Component.translatable("sayitenglish.reading_letters." + c.readingLetters)),
                                () -> c.readingLetters = c.readingLetters.equals("own") ? "standard" : "own",
                                "reading_letters", false, false));
                    }
                }
            }
            // Also catches any tab name not matched above.
            default -> { // advanced
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.pass", c.passScore),
                        () -> c.passScore = next(PASS_SCORES, c.passScore), "pass", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.sentences",
                        onOff(c.sentences)), () -> c.sentences = !c.sentences, "sentences", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.actions",
                        onOff(c.actions)), () -> c.actions = !c.actions, "actions", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.unlock",
                        Component.translatable("sayitenglish.unlock." + c.unlock)),
                        () -> c.unlock = next(Config.UNLOCKS, c.unlock), "unlock", true, false));
                opts.add(new Opt(() -> c.examMinutes == 0
                        ? Component.translatable("sayitenglish.rules.exam", CommonComponents.OPTION_OFF)
                        : Component.translatable("sayitenglish.rules.exam",
                        Component.translatable("sayitenglish.rules.exam_n", c.examMinutes)),
                        () -> c.examMinutes = next(Config.EXAM_MINUTES, c.examMinutes), "exam", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.trades",
                        onOff(c.trades)), () -> c.trades = !c.trades, "trades", true, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.creature_lock",
                        onOff(c.creatureLock)), () -> c.creatureLock = !c.creatureLock, "creature_lock", true, false));
                // The progress file actions run through the same wrapper in place, so save() still
                // follows them.
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.save_progress"),
                        ProgressFiles::save, "save_progress", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.settings.load_progress"),
                        ProgressFiles::load, "load_progress", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.rules.update_notice",
                        onOff(c.updateNotice)), () -> c.updateNotice = !c.updateNotice, "update_notice", false, false));
                opts.add(new Opt(() -> Component.translatable("sayitenglish.guide.title"),
                        () -> ClientCompat.openScreen(minecraft, new GuideScreen(this)), "guide", false, false));
                // only offered while in a world
                if (minecraft.player != null) {
                    opts.add(new Opt(() -> Component.translatable("sayitenglish.report.button"),
                            ReportProblem::upload, "report", false, false));
                }
            }
        }

        // The returned y is not needed, since the Done button sits at a fixed offset from top.
        place(opts, x, y);

        // The Done button closes through onClose, so saving and sending rules happen on this path.
        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.menu.done"), b -> onClose())
                .bounds(width / 2 - 75, top + 226, 150, 20).build());
    }

    /** Lay options out two-up, with anything marked wide spanning both columns. */
    private int place(java.util.List<Opt> opts, int x, int y) {
        // Rows are packed closer when 24 pixels each would run into the help panel at top + 190;
        // a button is 4 pixels shorter than its row.
        int rows = 0, col = 0;
        // First pass counts rows: a wide option always starts a row, and a narrow one starts a row
        // only in the left column. Example: narrow, narrow, wide, narrow gives 3 rows.
        for (Opt o : opts) {
            if (o.wide() || col == 0) rows++;
            col = o.wide() || col == 1 ? 0 : 1;
        }
        // Spreads the rows over the space down to top + 194, capped at 24 pixels; the max guards
        // against dividing by zero for an empty list. Example: the questions tab starts at top +
        // 42 with 1 wide and 15 narrow options, which is 9 rows, so 152 / 9 = 16 and each button
        // is 12 pixels high.
        int pitch = Math.min(24, (top() + 194 - y) / Math.max(1, rows));
        col = 0;
        for (Opt o : opts) {
            // A wide option after a lone left-column option moves to the next row and leaves the
            // right cell empty.
            if (o.wide() && col == 1) { col = 0; y += pitch; }
            int w = o.wide() ? 300 : 148;
            int bx = x + (o.wide() ? 0 : col * 152);
            // A click runs the action, saves, and refreshes only this button's label; other labels
            // change only when the action rebuilds the page.
            Button b = Button.builder(label(o), btn -> {
                o.click.run();
                save();
                btn.setMessage(label(o));
            }).bounds(bx, y, w, pitch - 4).build();
            addRenderableWidget(b);
            descriptions.put(b, o.desc);
            if (o.server) serverRules.add(b);
            // A narrow left-column option keeps y on this row and moves the next option to the
            // right column.
            if (!o.wide && col == 0) { col = 1; continue; }
            col = 0;
            y += pitch;
        }
        // If the last row has only its left cell filled, y moves past that row so later content
        // starts below it.
        return col == 1 ? y + pitch : y;
    }

    /** The label, with a small marker on options that are server rules. */
    private Component label(Opt o) {
        Component l = o.label.get();
        // Server rules get a gold flag before their label; the render pass shows the same flag in
        // the help panel.
        return o.server ? Component.literal("⚑ ").withStyle(net.minecraft.ChatFormatting.GOLD).append(l) : l;
    }

    /** Recreate all widgets for the current tab. */
    private void rebuild() {
        // Removes every widget before init adds them again; init empties the help maps itself.
        clearWidgets();
        init();
    }

    private static void save() {
        // Writes the shared config to disk, so each click persists at once.
        Config.save(Config.get());
    }

    /**
     * Skips at most one entry; with no connection, as outside a world, nothing is skipped.
     */
    private String nextPenalty(String[] options, String current) {
        String n = next(options, current);
        // while connected to a server without 1.3.2 support, the "mobs" penalty is skipped
        boolean old = minecraft.getConnection() != null && !ChallengeSession.server132;
        return old && n.equals("mobs") ? next(options, n) : n;
    }

    private static String next(String[] options, String current) {
        // A value not in the list gives index -1, which wraps to options[0]. Example: ["a", "b"]
        // with "b" gives index 1, and (1 + 1) % 2 = 0 returns "a".
        int i = java.util.Arrays.asList(options).indexOf(current);
        return options[(i + 1) % options.length];
    }

    private static int next(int[] options, int current) {
        // Same wrap-around as the String version; an unlisted value also returns the first option.
        for (int i = 0; i < options.length; i++) {
            if (options[i] == current) return options[(i + 1) % options.length];
        }
        return options[0];
    }

    private static Component onOff(boolean b) {
        return b ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
    }

    /**
     * Long device names are cut to 33 characters plus an ellipsis. Example: a 40-character name
     * shows as 34 characters.
     */
    private Component micLabel() {
        String m = Config.get().microphone;
        Component name = m.isEmpty() ? Component.translatable("sayitenglish.settings.mic.default")
                : Component.literal(m.length() > 34 ? m.substring(0, 33) + "…" : m);
        return Component.translatable("sayitenglish.settings.mic", name);
    }

    @Override
    public void onClose() {
        // Saving happens whether or not a server is connected.
        Config c = Config.get();
        Config.save(c);
        // Every packet is sent only while connected; outside a server, only the engine step below
        // runs.
        if (minecraft.getConnection() != null) {
            // Sent on every close while connected, whether or not anything changed.
            SayItClient.sendFeatures();
            // Server rules go up only if one actually changed.
            if (!c.penalty.equals(initialPenalty) || c.rewards != initialRewards || c.strikes != initialStrikes) {
                ClientPlatform.I.sendToServer(new Packets.SetPenalty(c.penalty, c.rewards, c.strikes));
            }
            // only sent to servers that have the rules channel
            if (c.wordSeconds != initialWordSeconds || !c.extraPenalty.equals(initialExtraPenalty)
                    || !c.repeat.equals(initialRepeat) || c.lookChance != initialLookChance
                    || c.reviews != initialReviews || c.trades != initialTrades
                    || c.creatureLock != initialCreatureLock) {
                if (ClientPlatform.I.serverHasChannel(Packets.SetRules.TYPE)) {
                    ClientPlatform.I.sendToServer(new Packets.SetRules(c.wordSeconds, c.extraPenalty,
                            c.repeat, c.lookChance, c.reviews, c.trades, c.creatureLock));
                }
            }
            if (!c.unlock.equals(initialUnlock)) {
                // The unlock rule is sent as its position in Config.UNLOCKS, not as its name.
                ClientPlatform.I.sendToServer(new Packets.Result(Packets.UNLOCK_ID, java.util.Arrays.asList(Config.UNLOCKS).indexOf(c.unlock), "unlock"));
            }
            if (c.passScore != initialPassScore) {
                ClientPlatform.I.sendToServer(new Packets.Result(Packets.PASS_SCORE_ID, c.passScore, "pass"));
            }
            // A level change sends the crown choice along with it, so a crown change in the same
            // visit is covered; only a crown change uses the separate send.
            if (level != initialLevel) {
                ClientPlatform.I.sendToServer(new Packets.SetCrown(c.wearCrown, level));
                // The session level is updated only here, so a level change made with no
                // connection is dropped when the page closes.
                ChallengeSession.level = level;
            } else if (c.wearCrown != initialWearCrown) {
                SayItClient.sendCrownChoice();
            }
        }
        // a changed engine is prepared for the current language at once
        if (!c.engine.equals(initialEngine)) {
            SpeechEngine.forConfig(c.engine, ChallengeSession.language).prepare(ChallengeSession.language);
        }
        // Returns to the screen that opened this one, after every step above.
        ClientCompat.openScreen(minecraft, previous);
    }

    /** Word-wrap a phrase to a pixel width, for the hover help panel. */
    private java.util.List<String> wrap(String text, int width) {
        // Greedy wrap on single spaces: words are added while the line fits. A word wider than the
        // limit gets its own line and is not broken, and empty text yields an empty list.
        java.util.List<String> lines = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String tryLine = line.length() == 0 ? word : line + " " + word;
            // The test measures the candidate line in pixels with the current font, not by
            // character count.
            if (font.width(tryLine) <= width) {
                line.setLength(0);
                line.append(tryLine);
            } else {
                // The full line is flushed first, and the word that did not fit starts the next
                // one.
                if (line.length() > 0) lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn by the superclass first; the title and help panel are drawn after
        // them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int top = top();
        ClientCompat.centered(g, font, title.getString(), cx, top + 2, UiTheme.accent());

        // the help panel: the option under the mouse, or the focused one, or a general hint
        AbstractWidget shown = null;
        // Hover wins over focus, so the mouse takes priority; focus covers keyboard navigation.
        for (AbstractWidget w : descriptions.keySet()) {
            if (w.isHovered()) { shown = w; break; }
        }
        if (shown == null) {
            for (AbstractWidget w : descriptions.keySet()) {
                if (w.isFocused()) { shown = w; break; }
            }
        }
        int bx = cx - 150;
        // The panel sits at top + 190 and is 32 pixels tall, which fits three 10-pixel text lines.
        int by = top + 190;
        ClientCompat.fill(g, bx, by, bx + 300, by + 32, 0xA0101018);
        java.util.List<String> lines = new java.util.ArrayList<>();
        int color = 0xFFDDDDE6;
        if (shown == null) {
            // With nothing hovered or focused, the advanced tab shows the privacy text and the
            // other tabs show the general hint.
            lines.addAll(wrap(I18n.get(tab.equals("advanced") ? "sayitenglish.settings.privacy"
                    : "sayitenglish.menu.hint"), 292));
            color = 0xFF9A9AAA;
        } else {
            String d = descriptions.get(shown);
            // the mode help names both modes; the time help adds the number of tries
            lines.addAll(wrap(d.equals("mode")
                    ? I18n.get("sayitenglish.desc.mode", I18n.get("sayitenglish.mode.read"),
                            I18n.get("sayitenglish.mode.recall"))
                    : d.equals("time")
                    ? I18n.get("sayitenglish.desc.time") + " "
                            + I18n.get("sayitenglish.desc.time_tries", Config.TRIES)
                    : I18n.get("sayitenglish.desc." + d), 292));
        }
        // At most three wrapped lines are drawn; any further lines are not shown.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            ClientCompat.text(g, font, lines.get(i), bx + 4, by + 3 + i * 10, color);
        }
        // The server marker goes on the line after the help text, so it appears only when the help
        // took fewer than three lines.
        if (shown != null && serverRules.contains(shown) && lines.size() < 3) {
            ClientCompat.text(g, font, "⚑ " + I18n.get("sayitenglish.menu.server"),
                    bx + 4, by + 3 + lines.size() * 10, 0xFFFFC94A);
        }
    }

    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The frame is drawn as part of the background, so every widget appears on top of it.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        drawFrame(g);
    }

    private void drawFrame(net.minecraft.client.gui.GuiGraphicsExtractor g) {
        int cx = width / 2;
        int top = top();
        // The line at top + 38 falls between the tab strip, which ends at top + 34, and the first
        // option row at top + 42.
        UiTheme.panel(g, cx - 158, top - 6, cx + 158, top + 228);
        UiTheme.line(g, cx - 152, cx + 152, top + 38);
    }
}
