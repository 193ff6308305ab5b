package com.obbevio.sayitenglish.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Japanese readings for the bubble. Text with kanji is turned into kana with
 * the Kuromoji tokenizer, loaded by reflection on a background thread, and
 * shown as furigana, romaji or both.
 * <p>
 *     Whether a line has kanji is decided by the Unicode script of each
 *     character. Once the tokenizer is ready, an old unpacked copy of the
 *     dictionary jars in {@code config/sayitenglish/kuromoji/} is deleted.
 */
public final class Japanese {

    private Japanese() {
    }

    /** True when the text contains a Han character. */
    static boolean hasKanji(String text) {
        return text.codePoints().anyMatch(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN);
    }

    private static volatile boolean started;
    /** Typed as Object so no Kuromoji class is referenced here directly: if it
        fails to load, the rest keeps working without it. */
    private static volatile Object tokenizer;
    private static Method tokenize;
    private static Method surface;
    private static Method reading;
    private static Method partOfSpeech;

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /** Begin loading the tokenizer without waiting for the first line. */
    public static void prepare() {
        if (started) return;
        started = true;
        Thread t = new Thread(Japanese::load, "sayitenglish-kuromoji");
        // Daemon, so a slow dictionary load never keeps the game from exiting.
        t.setDaemon(true);
        t.start();
    }

    private static void load() {
        try {
            // Referenced by name so a missing dependency is a failure here and
            // not a linkage error elsewhere.
            Class<?> tk = Class.forName("com.atilika.kuromoji.ipadic.Tokenizer", true, Japanese.class.getClassLoader());
            Class<?> token = Class.forName("com.atilika.kuromoji.ipadic.Token", true, Japanese.class.getClassLoader());
            Object instance = tk.getConstructor().newInstance();
            tokenize = tk.getMethod("tokenize", String.class);
            surface = token.getMethod("getSurface");
            reading = token.getMethod("getReading");
            partOfSpeech = token.getMethod("getPartOfSpeechLevel1");
            // Assigned last: this volatile write publishes the Method fields set above, and
            // readers copy tokenizer to a local before touching them, so a non-null tokenizer
            // always comes with its methods.
            tokenizer = instance;
            // Entries built before the tokenizer was ready hold kana-only or unsplit results, so
            // both caches are emptied to rebuild them with real readings.
            CACHE.clear();
            LINES.clear();
            SayIt.LOGGER.info("Japanese readings ready (Kuromoji)");
            removeOldCopy();
        } catch (Throwable e) {
            SayIt.LOGGER.warn("Japanese readings unavailable: {}", e.toString());
        }
    }

    /** Deletes an old unpacked copy of the dictionary jars from the config
        directory. */
    private static void removeOldCopy() {
        Path dir = Platform.I.configDir()
                .resolve("sayitenglish").resolve("kuromoji");
        for (String name : new String[]{"kuromoji-core-0.9.0.jar", "kuromoji-ipadic-0.9.0.jar"}) {
            try {
                Files.deleteIfExists(dir.resolve(name));
            } catch (IOException ignored) {
            }
        }
        try {
            Files.deleteIfExists(dir);
        } catch (IOException ignored) { // not empty: the user keeps the rest
        }
    }

    /**
     * {@code text} as katakana.
     * <ul>
     *     <li>A reading correction, if there is one for the text.</li>
     *     <li>Kanji &rarr; katakana, from the tokenizer.</li>
     *     <li>Otherwise, or while the tokenizer is not ready &rarr; hiragana
     *         turned into katakana, anything else left as it is.</li>
     * </ul>
     */
    public static String katakana(String text) {
        prepare();
        String fixed = fix(text);
        if (fixed != null) return fixed;
        Object tk = tokenizer;
        if (tk == null || !hasKanji(text)) return toKatakana(text);
        // Keyed by the raw text only; corrections never reach this cache because fix() is checked
        // first.
        return CACHE.computeIfAbsent(text, s -> {
            StringBuilder b = new StringBuilder();
            try {
                for (Object t : (List<?>) tokenize.invoke(tk, s)) {
                    String r = (String) reading.invoke(t);
                    // A null or "*" reading means the tokenizer has none for the token, so its
                    // surface is used instead.
                    b.append(r == null || r.equals("*") ? (String) surface.invoke(t) : r);
                }
            } catch (ReflectiveOperationException e) {
                // This fallback is stored in the cache like a real reading and stays until the
                // caches are cleared.
                return toKatakana(s);
            }
            // Surfaces used as fallback may be hiragana, so the whole result is normalised to
            // katakana.
            return toKatakana(b.toString());
        });
    }

    /** {@code text} as hiragana. */
    public static String hiragana(String text) {
        return toHiragana(katakana(text));
    }

    private static volatile Map<String, String> fixes;
    private static final Map<String, String> LINES = new ConcurrentHashMap<>();

    /** Reading corrections for text the tokenizer gets wrong, read from
        {@code reading_overrides.json} in the resources. Keys are the exact
        text; values are converted to katakana when the file is read. */
    static String fix(String text) {
        Map<String, String> m = fixes;
        if (m == null) {
            m = loadFixes();
            // Left null after forgetFixes(), so the next lookup reads the resources again.
            fixes = m;
        }
        return m.get(text);
    }

    /** Drop the corrections and the cached readings; the file is re-read the
        next time a correction is looked up. */
    public static void forgetFixes() {
        fixes = null;
        LINES.clear();
        CACHE.clear();
    }

    private static Map<String, String> loadFixes() {
        Map<String, String> out = new HashMap<>();
        try {
            // Every copy in the resource stack is read, so a resource pack can
            // change single entries without dropping the others.
            ResourceManager resources =
                    Minecraft.getInstance().getResourceManager();
            for (Resource res
                    : resources.getResourceStack(SayIt.id("reading_overrides.json"))) {
                try (Reader r = res.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    for (var e : json.entrySet()) {
                        // _comment, _note and the like are for people reading
                        // the file, not for the reader.
                        if (e.getKey().startsWith("_") || !e.getValue().isJsonPrimitive()) continue;
                        // A later copy in the stack overwrites an earlier one for the same key.
                        // Values are stored as katakana so they match what katakana() returns.
                        out.put(e.getKey(), toKatakana(e.getValue().getAsString()));
                    }
                } catch (Exception e) {
                    // A broken copy is skipped; the later ones still count.
                    SayIt.LOGGER.warn("Could not read the Japanese reading corrections: {}", e.toString());
                }
            }
        } catch (Exception e) {
            SayIt.LOGGER.warn("Could not read the Japanese reading corrections: {}", e.toString());
        }
        return out;
    }

    /**
     * The reading line for {@code text}, built according to the config and
     * cached per setting and text, or null while the kana still contains
     * kanji (no tokenizer available).
     */
    public static String line(String text) {
        String kana = katakana(text);
        if (hasKanji(kana)) return null; // tokenizer missing: no reading to show
        Config c = Config.get();
        // A correction is one reading for the whole text, so corrected text is never split into
        // words.
        boolean spaced = c.japaneseSpaces && fix(text) == null;
        // Each setting is part of the key, e.g. "romajitruefalse|東京", so changing the config
        // builds a new entry instead of reusing one for other settings.
        return LINES.computeIfAbsent(c.japaneseReading + spaced + c.furiganaKanjiOnly + "|" + text, k -> {
            List<Word> words = spaced ? words(text) : List.of(new Word(kana, false));
            String romaji = String.join(" ", words.stream().map(Word::romaji).toList());
            String furigana = !hasKanji(text) ? ""
                    : c.furiganaKanjiOnly ? kanjiOnly(text, spaced)
                    : String.join(" ", words.stream().map(w -> toHiragana(w.kana())).toList());
            return switch (c.japaneseReading) {
                case "none" -> "";
                case "romaji" -> romaji;
                case "furigana" -> furigana;
                // Any other mode shows both; text without kanji has empty furigana, so only romaji
                // is shown.
                default -> furigana.isEmpty() ? romaji : furigana + " \u00b7 " + romaji;
            };
        });
    }

    /** A word as the tokenizer cut it: its kana, and whether it is a particle.
        As particles, ハ and ヘ are read wa and e. */
    record Word(String kana, boolean particle) {
        String romaji() {
            if (particle && kana.equals("ハ")) return "wa";
            if (particle && kana.equals("ヘ")) return "e";
            return romajiOf(kana);
        }
    }

    /** Hiragana readings only for the tokens that contain kanji; every other
        token is kept as written. */
    private static String kanjiOnly(String text, boolean spaced) {
        Object tk = tokenizer;
        String fixed = fix(text);
        // No tokenizer, or a corrected reading: the whole line as hiragana.
        if (tk == null || fixed != null) return toHiragana(fixed != null ? fixed : katakana(text));
        StringBuilder b = new StringBuilder();
        try {
            for (Object t : (List<?>) tokenize.invoke(tk, text)) {
                String s = (String) surface.invoke(t);
                String r = (String) reading.invoke(t);
                // toKatakana then toHiragana turns a reading in either script into hiragana.
                String piece = hasKanji(s) && r != null && !r.equals("*") ? toHiragana(toKatakana(r)) : s;
                // A space between pieces, not before the first one.
                if (spaced && b.length() > 0 && !piece.isBlank()) b.append(' ');
                b.append(piece.trim());
            }
        } catch (ReflectiveOperationException e) {
            return toHiragana(katakana(text));
        }
        return b.toString();
    }

    /**
     * The text cut into words in katakana. Auxiliary verbs and symbols are
     * joined to the word before them, as are runs of katakana tokens and
     * anything that follows a small ッ. Particles are marked as such.
     */
    static List<Word> words(String text) {
        Object tk = tokenizer;
        if (tk == null) return List.of(new Word(katakana(text), false));
        List<Word> out = new ArrayList<>();
        boolean lastKatakana = false; // the previous token's surface was katakana
        try {
            for (Object t : (List<?>) tokenize.invoke(tk, text)) {
                String s = (String) surface.invoke(t);
                String r = (String) reading.invoke(t);
                String w = toKatakana(r == null || r.equals("*") ? s : r).trim();
                // Nothing to draw.
                if (w.isEmpty()) continue;
                String pos = (String) partOfSpeech.invoke(t);
                // ァ through ー, so a long-vowel mark and ・ count as katakana.
                boolean katakanaWord = s.codePoints().allMatch(cp -> cp >= 0x30A1 && cp <= 0x30FC);
                // The first word never joins, since there is nothing before it.
                boolean joins = !out.isEmpty() && (
                        pos.equals("助動詞") || pos.equals("記号")
                        // Consecutive katakana tokens form one word.
                        || (katakanaWord && lastKatakana)
                        // A word ending in ッ continues into the next token.
                        || out.get(out.size() - 1).kana().endsWith("ッ"));
                if (joins) {
                    Word prev = out.remove(out.size() - 1);
                    // A joined word is never marked as a particle, so wa/e is applied only to a
                    // particle standing alone.
                    out.add(new Word(prev.kana() + w, false));
                }
                else out.add(new Word(w, pos.equals("助詞")));
                lastKatakana = katakanaWord;
            }
        } catch (ReflectiveOperationException e) {
            return List.of(new Word(katakana(text), false));
        }
        // If every token was blank, the whole text becomes one word, so callers never get an empty
        // list.
        return out.isEmpty() ? List.of(new Word(katakana(text), false)) : out;
    }

    private static String toHiragana(String katakana) {
        StringBuilder b = new StringBuilder();
        // Shifts ァ..ヶ down by 0x60, e.g. カ 0x30AB becomes か 0x304B; ー and marks outside the range
        // are kept.
        for (int cp : katakana.codePoints().toArray()) b.appendCodePoint(cp >= 0x30A1 && cp <= 0x30F6 ? cp - 0x60 : cp);
        return b.toString();
    }

    private static String toKatakana(String s) {
        StringBuilder b = new StringBuilder();
        // The inverse shift, e.g. か 0x304B becomes カ 0x30AB.
        for (int cp : s.codePoints().toArray()) b.appendCodePoint(cp >= 0x3041 && cp <= 0x3096 ? cp + 0x60 : cp);
        return b.toString();
    }
    private static final Map<String, String> KANA = new HashMap<>();

    static {
        String[] t = {
                "ア","a","イ","i","ウ","u","エ","e","オ","o","カ","ka","キ","ki","ク","ku","ケ","ke","コ","ko",
                "サ","sa","シ","shi","ス","su","セ","se","ソ","so","タ","ta","チ","chi","ツ","tsu","テ","te","ト","to",
                "ナ","na","ニ","ni","ヌ","nu","ネ","ne","ノ","no","ハ","ha","ヒ","hi","フ","fu","ヘ","he","ホ","ho",
                "マ","ma","ミ","mi","ム","mu","メ","me","モ","mo","ヤ","ya","ユ","yu","ヨ","yo",
                "ラ","ra","リ","ri","ル","ru","レ","re","ロ","ro","ワ","wa","ヰ","i","ヱ","e","ヲ","o","ン","n",
                "ガ","ga","ギ","gi","グ","gu","ゲ","ge","ゴ","go","ザ","za","ジ","ji","ズ","zu","ゼ","ze","ゾ","zo",
                "ダ","da","ヂ","ji","ヅ","zu","デ","de","ド","do","バ","ba","ビ","bi","ブ","bu","ベ","be","ボ","bo",
                "パ","pa","ピ","pi","プ","pu","ペ","pe","ポ","po","ヴ","vu",
                "ァ","a","ィ","i","ゥ","u","ェ","e","ォ","o","ャ","ya","ュ","yu","ョ","yo","ヮ","wa",
                "キャ","kya","キュ","kyu","キョ","kyo","シャ","sha","シュ","shu","ショ","sho","シェ","she",
                "チャ","cha","チュ","chu","チョ","cho","チェ","che","ニャ","nya","ニュ","nyu","ニョ","nyo",
                "ヒャ","hya","ヒュ","hyu","ヒョ","hyo","ミャ","mya","ミュ","myu","ミョ","myo",
                "リャ","rya","リュ","ryu","リョ","ryo","ギャ","gya","ギュ","gyu","ギョ","gyo","ジャ","ja","ジュ","ju","ジョ","jo","ジェ","je",
                "ビャ","bya","ビュ","byu","ビョ","byo","ピャ","pya","ピュ","pyu","ピョ","pyo",
                "ファ","fa","フィ","fi","フェ","fe","フォ","fo","ティ","ti","ディ","di","トゥ","tu","ドゥ","du",
                "ウィ","wi","ウェ","we","ウォ","wo","ヴァ","va","ヴィ","vi","ヴェ","ve","ヴォ","vo","ツァ","tsa",
        };
        // The table alternates kana and romaji, so its length must stay even.
        for (int i = 0; i < t.length; i += 2) KANA.put(t[i], t[i + 1]);
    }

    public static String romaji(String text) {
        return romajiOf(katakana(text));
    }

    private static String romajiOf(String k) {
        StringBuilder b = new StringBuilder();
        boolean doubleNext = false;
        for (int i = 0; i < k.length(); i++) {
            char ch = k.charAt(i);
            // A ッ at the very end writes nothing.
            if (ch == 'ッ') { doubleNext = true; continue; } // doubles the next consonant
            if (ch == 'ー') { // lengthens the previous vowel
                // Repeats the last vowel written so far, if there is one.
                for (int j = b.length() - 1; j >= 0; j--)
                    if ("aeiou".indexOf(b.charAt(j)) >= 0) { b.append(b.charAt(j)); break; }
                continue;
            }
            // Two-character combinations are tried first, so キャ gives "kya" and not "kiya".
            String r = i + 1 < k.length() ? KANA.get(k.substring(i, i + 2)) : null;
            if (r != null) i++; else r = KANA.get(String.valueOf(ch));
            // Full-width punctuation becomes its ASCII form; any other unknown character is kept
            // unchanged.
            if (r == null) r = switch (ch) { case '。' -> "."; case '、' -> ","; case '　', '・' -> " "; default -> String.valueOf(ch); };
            else if (doubleNext) r = (r.startsWith("ch") ? "t" : r.substring(0, 1)) + r;
            doubleNext = false;
            b.append(r);
        }
        return b.toString();
    }

}
