/*
 * Draws the client HUD for the speaking challenge. Each frame, render shows a paused tag, then
 * either the challenge panel (which places the teacher beside itself) or the teacher alone, then
 * the other-players overlay and a short-lived result banner. overScreen draws the same panel over
 * a villager trade screen while a trade challenge runs. The panel reads shared state from
 * ChallengeSession (challenge, prompt, quiz lists, best heard attempt, mic flags) and Config,
 * sizes itself from text widths, gets its position from HudLayout, then draws from top to bottom.
 * missed aligns heard text to the target to pick red letters and caches one result in static
 * fields; hint blanks all but each word's first letter for recall mode.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.Packets;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

public final class ChallengeHud {

    /**
     * Colours are ARGB ints: the top byte is alpha, so PANEL at 0xD0 is partly see-through while
     * the others are opaque.
     */
    private static final int GOLD    = 0xFFFFC94A;
    private static final int GREEN   = 0xFF5BE37D;
    private static final int RED     = 0xFFFF5A5A;
    private static final int GRAY    = 0xFFB8B8C8;
    private static final int DIM     = 0xFF8A8A9A;
    private static final int PANEL   = 0xD0181A26;
    private static final int BAR_BG  = 0xFF2C2E3E;
    private static final int READING = 0xFF8FD3FF;
    private static final int FOCUS   = 0xFF6CF0FF;

    private ChallengeHud() {}

    /** Keep the challenge panel on screen when a villager's trade screen opens. */
    public static void overScreen(Screen screen, GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // Both current and prompt must be non-null here, because panel dereferences both without
        // checking.
        if (screen instanceof MerchantScreen
                && mc.player != null && ChallengeSession.current != null && ChallengeSession.prompt != null
                && ChallengeSession.current.kind().equals("trade")) {
            panel(g, mc, mc.font);
        }
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, nothing at all is drawn, not even the paused tag.
        if (mc.player == null) return;
        Font font = mc.font;

        // Paused indicator (top-left).
        if (Config.get().paused && ChallengeSession.current == null) {
            String s = I18n.get("sayitenglish.hud.paused", SayItClient.pauseKeyName());
            // The backing box runs from 4 to 4 past the text's end, giving the text, which starts
            // at 8, a 4 px margin on each side.
            ClientCompat.fill(g, 4, 4, 12 + font.width(s), 17, 0x90101018);
            ClientCompat.text(g, font, s, 8, 7, 0xFFB0B0BC);
        }

        // Prompt OR teacher — never both; the teacher yields to a challenge.
        if (ChallengeSession.current != null && ChallengeSession.prompt != null) {
            panel(g, mc, font);
        } else if (Config.get().teacherFree && Teacher.reacting()) {
            // Free placement returns an {x, y} pair for the teacher; it is used only while the
            // teacher is reacting.
            int[] t = HudLayout.free(
                    Config.get(), mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            Teacher.draw(g, t[0], t[1]);
        } else {
            // With no layout position, the teacher gets x of -1 and y of 0.
            Teacher.draw(g, -1, 0);
        }

        // Other players overlay.
        OthersHud.draw(g, mc, font);

        // Result banner — short-lived, purely informational.
        ChallengeSession.Banner b = ChallengeSession.banner;
        if (b != null) {
            // The banner lives 2.8 seconds from shownAt. On expiry the shared field is cleared, so
            // later frames skip it until a new banner is set.
            if (System.currentTimeMillis() - b.shownAt() > 2_800) {
                ChallengeSession.banner = null;
            } else {
                banner(g, mc, font, b);
            }
        }
    }

    // ------------------------------------------------------------------ panel

    /** Draws the challenge panel at the position given by the HUD layout. */
    private static void panel(GuiGraphicsExtractor g, Minecraft mc, Font font) {
        // Both callers have already checked that current and prompt are non-null.
        Packets.Challenge c = ChallengeSession.current;
        Words.Prompt p = ChallengeSession.prompt;
        boolean sentence = c.kind().equals("sentence");
        boolean sameLanguage = Words.gameIsTarget();
        float left = ChallengeSession.remaining();
        // Fraction of time left, guarded so a zero total can't divide by zero; for example, 6 s
        // left of 12 gives 0.5.
        float frac = left / Math.max(1, ChallengeSession.secondsTotal());
        // "Complete the word": only a hint of it is on screen at first.
        boolean recall = Config.get().mode.equals("recall") && !sameLanguage;
        boolean tries = ChallengeSession.triesMode();
        // In recall mode the full word shows once time runs low (later at mastery 3),
        // or after the first miss in tries mode.
        float revealAt = ChallengeSession.mastery(c.subject()) == 3 ? 0.25f : 0.50f;
        // Example: in recall mode without tries, mastery 2 reveals at 0.5, so with 0.4 left the
        // full word shows. In tries mode, any triesLeft below Config.TRIES means at least one
        // miss, which reveals it.
        boolean reveal = !recall || (tries ? ChallengeSession.triesLeft() < Config.TRIES : frac < revealAt);
        String big = reveal ? p.target() : hint(p.target());
        String small = sameLanguage ? "" : p.nativeText();
        // The romanized reading is built only once the word is revealed, so it can't give the
        // hidden word away early. A null from Romanizer becomes an empty string on the next line.
        String reading = reveal ? Romanizer.of(p.target(), Words.learning().code()) : null;
        if (reading == null || Words.readingFaded(c.subject())) reading = ""; // fades with mastery
        // Single words are drawn at 1.5x, sentences at normal size.
        float bigScale = sentence ? 1.0f : 1.5f;

        int screenW = mc.getWindow().getGuiScaledWidth();
        // The big text's width is scaled by bigScale because it is drawn under that scale
        // transform.
        int textW = Math.max(Math.max((int) (ClientCompat.width(font, big) * bigScale), font.width(small)),
                font.width(reading));
        String langName = I18n.get("sayitenglish.lang." + Words.learning().code());
        // The label key follows the challenge kind and falls back to say_word. It is upper-cased
        // in the game's selected language, turned into a language tag by swapping '_' for '-' (for
        // example "en_us" becomes "en-us").
        String label = I18n.get(sentence ? "sayitenglish.hud.say_sentence"
                : c.kind().equals("practice") ? "sayitenglish.hud.practice"
                : c.kind().equals("review") ? "sayitenglish.hud.review"
                : c.kind().equals("race") ? "sayitenglish.hud.race"
                : c.kind().equals("trade") ? "sayitenglish.hud.trade"
                : c.kind().equals("barter") ? "sayitenglish.hud.barter"
                : c.kind().equals("number") ? "sayitenglish.hud.say_number"
                : c.kind().equals("color") ? "sayitenglish.hud.say_color"
                : "sayitenglish.hud.say_word", langName).toUpperCase(Locale.forLanguageTag(mc.getLanguageManager().getSelected().replace('_', '-')));
        // In tries mode, filled hearts count tries left and hollow ones count tries used, so 3
        // tries with 1 left reads "❤♡♡". Otherwise seconds are rounded up, so 3.2 s reads "4s".
        String secs = tries ? "❤".repeat(ChallengeSession.triesLeft())
                + "♡".repeat(Config.TRIES - ChallengeSession.triesLeft()) : (int) Math.ceil(left) + "s";
        String listen = I18n.get("sayitenglish.hud.listen", SayItClient.listenKeyName());
        int x = 8, y = 8;
        // Width is at least 200 px and at least the text plus 44 (30 to the text column, 14 after
        // it). It also fits the label row, but it never exceeds the screen width minus 16.
        int w = Math.min(screenW - 16, Math.max(Math.max(200, textW + 44),
                30 + font.width(label) + 12 + font.width(listen) + 6 + font.width(secs) + 6));

        List<String> quiz = ChallengeSession.quiz;
        List<ItemStack> pictures = ChallengeSession.quizItems;
        // In a picture quiz each answer takes a 34 px slot, and the panel widens to fit them all.
        if (quiz != null && pictures != null) {
            // Picture quiz: image answers under a numbered subtitle row.
            big = "♪ ?";
            small = I18n.get("sayitenglish.quiz.listen_again", SayItClient.listenKeyName());
            reading = "";
            label = I18n.get("sayitenglish.quiz.listen").toUpperCase(Locale.forLanguageTag(mc.getLanguageManager().getSelected().replace('_', '-')));
            textW = Math.max(font.width(small), pictures.size() * 34);
            w = Math.min(screenW - 16, Math.max(w, textW + 44));
        } else if (quiz != null) {
            // A text quiz asks with the native text, or a bare "?" when the game already uses the
            // learned language.
            big = sameLanguage ? "?" : p.nativeText();
            small = "";
            reading = "";
            label = I18n.get("sayitenglish.quiz.which", langName).toUpperCase(Locale.forLanguageTag(mc.getLanguageManager().getSelected().replace('_', '-')));
            for (String o : quiz) textW = Math.max(textW, font.width("4. " + o));
            w = Math.min(screenW - 16, Math.max(w, textW + 44));
        }
        // Ensure the timer + "to listen" hint on the label line never overlap.
        w = Math.min(screenW - 16, Math.max(w, 30 + font.width(label) + 12
                + (reveal ? font.width(listen) + 6 : 0) + font.width(secs) + 6));
        // If any option has a reading, every option gets a reading line.
        boolean quizReadings = quiz != null && pictures == null
                && quiz.stream().anyMatch(o -> !Words.reading(o).isEmpty());
        // Height is a 50 px base plus rows for the native text, the reading and the quiz. For
        // example, a revealed word with a reading and native text and no quiz gives 50 + 10 + 11 =
        // 71.
        int h = 50 + (small.isEmpty() ? 0 : 10) + (reading.isEmpty() ? 0 : 11)
                + (quiz == null ? 0 : (pictures != null ? 20
                : quiz.size() * (quizReadings ? 20 : 10)));
        // Position from the HUD layout config.
        int screenH = mc.getWindow().getGuiScaledHeight();
        // HudLayout returns the panel's top-left corner, which replaces the 8, 8 starting values.
        int[] spot = HudLayout.panel(Config.get(), screenW, screenH, w, h);
        x = spot[0]; y = spot[1];

        ClientCompat.fill(g, x, y, x + w, y + h, PANEL);
        // A 2 px gold stripe marks the panel's left edge.
        ClientCompat.fill(g, x, y, x + 2, y + h, GOLD);
        // The prompt icon sits left of the text column, except in a picture quiz, where the
        // pictures are the answers.
        if (!p.icon().isEmpty() && pictures == null) ClientCompat.item(g, p.icon(), x + 8, y + 14);

        int tx = x + 30;
        ClientCompat.text(g, font, label, tx, y + 5, DIM);
        // The timer is always red in tries mode, and otherwise red under 4 seconds.
        ClientCompat.text(g, font, secs, x + w - 6 - font.width(secs), y + 5, tries || left < 4 ? RED : GRAY);
        // Listen hint only once the word is revealed, and only if it fits.
        int listenX = x + w - 12 - font.width(secs) - font.width(listen);
        if (reveal && listenX > tx + font.width(label) + 6) {
            ClientCompat.text(g, font, listen, listenX, y + 5, DIM);
        }

        // From here until pop, coordinates are relative to the word's origin and scaled by
        // bigScale.
        ClientCompat.push(g, tx, y + 16, bigScale);
        // Letters missed in the best attempt so far are shown in red.
        boolean[] missed = reveal && !ChallengeSession.heard.isEmpty()
                && ChallengeSession.best < c.passScore()
                ? missed(big, ChallengeSession.bestHeard, Words.learning().code()) : null;
        String focus = Config.get().highlight && quiz == null ? p.focus() : "";
        // When the focus text is empty or not found, at is -1 and the word draws in plain gold.
        int at = focus.isEmpty() ? -1 : big.indexOf(focus);
        // Right-to-left words get no letter-by-letter paint pass, their script shapes by joining letters in order.
        if (ClientCompat.rightToLeft(big)) {
            ClientCompat.text(g, font, big, 0, 0, GOLD);
        } else if (missed == null && at < 0) {
            ClientCompat.text(g, font, big, 0, 0, GOLD);
        } else if (missed == null) {
            // Highlight the focus part.
            ClientCompat.text(g, font, big.substring(0, at), 0, 0, GOLD);
            // Each piece is placed at the pixel width of everything before it, so the three draws
            // line up as one word.
            ClientCompat.text(g, font, focus, font.width(big.substring(0, at)), 0, FOCUS);
            ClientCompat.text(g, font, big.substring(at + focus.length()),
                    font.width(big.substring(0, at + focus.length())), 0, GOLD);
        } else {
            // Paint letter by letter so the red starts exactly where the speech broke.
            for (int i = 0; i < big.length();) {
                int end = big.offsetByCodePoints(i, 1);
                ClientCompat.text(g, font, big.substring(i, end), font.width(big.substring(0, i)), 0,
                        missed[i] ? RED : GOLD);
                i = end;
            }
        }
        ClientCompat.pop(g);
        // The next row starts below the scaled word: 10 px times the scale, plus 2.
        int line = y + 16 + (int) (10 * bigScale) + 2;
        if (!reading.isEmpty()) {
            ClientCompat.text(g, font, reading, tx, line, READING);
            line += 11;
        }
        if (!small.isEmpty()) {
            ClientCompat.text(g, font, small, tx, line, GRAY);
            line += 11;
        }
        if (quiz != null && pictures != null) {
            // Each picture gets its number at the slot's left edge and its item 12 px to the
            // right, all in one 20 px row.
            for (int i = 0; i < pictures.size(); i++) {
                ClientCompat.text(g, font, (i + 1) + ".", tx + i * 34, line + 5, 0xFFFFFFFF);
                ClientCompat.item(g, pictures.get(i), tx + i * 34 + 12, line);
            }
            line += 20;
        } else if (quiz != null) {
            for (int i = 0; i < quiz.size(); i++) {
                ClientCompat.text(g, font, (i + 1) + ". " + quiz.get(i), tx, line, 0xFFFFFFFF);
                line += 10;
                // When any option has a reading, each option gets an indented reading row below
                // it, doubling the row height to 20.
                if (quizReadings) {
                    ClientCompat.text(g, font, "   " + Words.reading(quiz.get(i)), tx, line, READING);
                    line += 10;
                }
            }
        }

        // Timer bar, or tries left in tries mode.
        ClientCompat.fill(g, tx, line, x + w - 6, line + 2, BAR_BG);
        // In tries mode the bar shows tries left, turning red below half; for example, 1 of 3
        // gives 0.33 and is red.
        float bar = tries ? ChallengeSession.triesLeft() / (float) Config.TRIES : frac;
        ClientCompat.fill(g, tx, line, tx + (int) ((x + w - 6 - tx) * bar), line + 2,
                tries ? bar < 0.5f ? RED : GOLD : left < 4 ? RED : GOLD);
        line += 5;

        // Status line.
        int color = DIM;
        // The engine is looked up each frame from the configured engine and the session language.
        SpeechEngine e = SpeechEngine.forConfig(Config.get().engine, ChallengeSession.language);
        String status;
        // Status priority: quiz hint, then the heard result, then engine readiness or error, then a failed
        // mic, then silence, then plain listening.
        if (quiz != null) {
            status = I18n.get("sayitenglish.quiz.hint", SayItClient.answerKeysName(),
                    SayItClient.typeKeyName());
        } else if (!ChallengeSession.heard.isEmpty()) {
            int best = ChallengeSession.best;
            status = I18n.get("sayitenglish.hud.heard", ChallengeSession.bestHeard, best);
            color = best >= c.passScore() ? GREEN : RED;
        } else if (!e.ready() || e.statusKey().equals("sayitenglish.hud.groq_error")) {
            // The model_ask message stands alone; every other engine status gets its argument plus
            // a hint about the type key.
            status = e.statusKey().equals("sayitenglish.hud.model_ask")
                    ? I18n.get(e.statusKey())
                    : I18n.get(e.statusKey(), e.statusArg()) + "  "
                    + I18n.get("sayitenglish.hud.type_hint", SayItClient.typeKeyName());
        } else if (ChallengeSession.micTried && !ChallengeSession.micOk) {
            status = I18n.get("sayitenglish.hud.no_mic", SayItClient.typeKeyName());
        } else if (Microphone.deadSilent) {
            status = I18n.get("sayitenglish.hud.mic_silent", SayItClient.settingsKeyName());
            color = RED;
        } else {
            status = I18n.get("sayitenglish.hud.listening");
        }
        ClientCompat.text(g, font, status, tx, line, color);

        // Live mic level - only once the mic works.
        if (ChallengeSession.micOk) {
            // The mic level bar fills level times (h - 8) px, growing upward from 4 px above the
            // panel's bottom along its right edge.
            int mh = (int) (Microphone.level * (h - 8));
            ClientCompat.fill(g, x + w - 4, y + h - 4 - mh, x + w - 2, y + h - 4, GREEN);
        }
        // The teacher is positioned from the panel's final rectangle, so it follows the panel
        // wherever the layout puts it.
        int[] t = HudLayout.teacher(
                Config.get(), screenW, screenH, x, y, w);
        Teacher.draw(g, t[0], t[1]);
    }

    // ---------------------------------------------------------------- banner

    private static void banner(GuiGraphicsExtractor g, Minecraft mc, Font font, ChallengeSession.Banner b) {
        // The banner is centred horizontally, a quarter of the way down the screen.
        int cx = mc.getWindow().getGuiScaledWidth() / 2;
        int y = mc.getWindow().getGuiScaledHeight() / 4;
        String head;
        // Word and block successes read as unlocked, sentences as a phrase, and everything else as
        // correct.
        if (b.success()) {
            head = I18n.get(b.kind().equals("word") || b.kind().equals("block")
                    ? "sayitenglish.hud.unlocked"
                    : b.kind().equals("sentence") ? "sayitenglish.hud.phrase" : "sayitenglish.hud.correct");
        } else {
            // Name the penalty that applied; it is only known in a singleplayer world.
            boolean local = mc.hasSingleplayerServer();
            // A failed word in singleplayer names the configured penalty. A failed mob with a
            // delete, drop or wipe penalty reads as fled. All other failures read as missed.
            head = I18n.get(b.kind().equals("word") && local
                    ? "sayitenglish.hud.lost." + Config.get().penalty
                    : b.kind().equals("mob") && local
                    && List.of("delete", "drop", "wipe")
                    .contains(Config.get().penalty)
                    ? "sayitenglish.hud.fled" : "sayitenglish.hud.missed");
        }
        int color = b.success() ? GREEN : RED;
        // The heading is drawn at double size, with its centre point at cx.
        ClientCompat.push(g, cx, y, 2.0f);
        ClientCompat.centered(g, font, head, 0, 0, color);
        ClientCompat.pop(g);
        ClientCompat.centered(g, font, b.text(), cx, y + 22, GOLD);
        // A success shows its score; a failure shows the best try's score.
        ClientCompat.centered(g, font, I18n.get(b.success() ? "sayitenglish.hud.score" : "sayitenglish.hud.best_try", b.score()),
                cx, y + 34, GRAY);
        // Spoken answers also get an accent rating.
        if (b.success() && b.spoken()) {
            ClientCompat.centered(g, font, I18n.get("sayitenglish.hud.accent",
                    I18n.get("sayitenglish.accent." + accent(b.score()))),
                    cx, y + 46, b.score() >= 88 ? GREEN : GRAY);
        }
    }

    /** Accent wording for a graded capture score. */
    static String accent(int score) {
        // Thresholds run from the top down; for example, 90 fails 95 but meets 88, giving "great".
        return score >= 95 ? "native" : score >= 88 ? "great" : score >= 80 ? "good" : "clear";
    }

    // ------------------------------------------------------------ letter diff

    private static String lastKey = "";
    /**
     * The cached array is returned as the same instance on a hit.
     */
    private static boolean[] lastMissed = null;

    /**
     * Which letters of {@code target} to colour red because {@code heard} shows
     * the speech broke at that spot. Aligned by longest-common-subsequence so one
     * wrong letter reds only itself, not everything after it. Only letters and
     * digits are marked -- {@code null} for Chinese or Japanese, or when nothing
     * was heard.
     */
    static boolean[] missed(String target, String heard, String lang) {
        // A null result makes the caller draw the word plainly, so Chinese, Japanese and empty
        // heard text get no red letters.
        if (Languages.chinese(lang) || "ja".equals(lang) || heard.isEmpty()) return null;
        // Memoized: the same inputs repeat every frame.
        String key = target + "\n" + heard;
        if (key.equals(lastKey)) return lastMissed;
        // fold emits exactly one char per input char, so positions in t are also positions in
        // target.
        String t = fold(target), h = fold(heard);
        int n = t.length(), m = h.length();
        // lcs[i][j] holds the common-subsequence length of t from i and h from j. It is filled
        // from the ends backwards, so both neighbours are ready before each cell.
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--)
            for (int j = m - 1; j >= 0; j--)
                lcs[i][j] = t.charAt(i) == h.charAt(j)
                        ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
        boolean[] out = new boolean[target.length()];
        // The walk matches equal chars and skips a heard char when that keeps the common length;
        // otherwise it marks the target char as missed. Example: "cat" against "cut" matches c,
        // skips u, marks a, then matches t, so only 'a' turns red.
        for (int i = 0, j = 0; i < n;) {
            if (j < m && t.charAt(i) == h.charAt(j)) { i++; j++; }
            else if (j < m && lcs[i][j + 1] >= lcs[i + 1][j]) j++;
            else { out[i] = Character.isLetterOrDigit(target.charAt(i)); i++; }
        }
        lastKey = key;
        lastMissed = out;
        return out;
    }

    /** Folded for comparison only; never drawn. */
    private static String fold(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            // Each char is decomposed and stripped of accent marks, then lower-cased, so "É" folds
            // to 'e'. If nothing is left, as with a lone combining mark, the original char is
            // kept.
            String c = Normalizer.normalize(String.valueOf(s.charAt(k)),
                    Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            b.append(c.isEmpty() ? s.charAt(k) : Character.toLowerCase(c.charAt(0)));
        }
        return b.toString();
    }

    /** Keeps the first letter of each word and blanks the rest of its letters. */
    static String hint(String s) {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        // Any non-letter starts a new word, so "ice-cream" becomes "i__-c____". Non-letters are
        // copied through unchanged.
        for (char ch : s.toCharArray()) {
            if (Character.isLetter(ch)) { b.append(first ? ch : '_'); first = false; }
            else { b.append(ch); first = true; }
        }
        return b.toString();
    }
}
