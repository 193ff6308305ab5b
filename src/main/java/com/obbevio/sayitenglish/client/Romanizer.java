/*
 * Turns text in other scripts, and English words, into a Latin reading (or Zhuyin for Traditional
 * Chinese) picked by the language code given to of, while plain strips the marks off such readings
 * and tones, homophones and soundalikes build on the pinyin path. Readings for Chinese, Cantonese
 * and English come from text resources loaded on first use and kept in static maps for the rest of
 * the run; the other scripts use fixed tables in static fields. When the config asks for the
 * player's own letters, ownLanguage and mother pick a language code and several converters look up
 * a respelling table for it, keeping their standard letters when there is none. Zhuyin and tone
 * numbers are derived from the pinyin string rather than from the characters, so they inherit its
 * word table, punctuation handling and spacing.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.SayIt;
import com.sun.jna.platform.win32.Kernel32;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;

/**
 * Latin readings for text in other scripts: pinyin or Zhuyin, Jyutping, Korean,
 * Arabic, Hindi, Russian, Ukrainian, Kazakh, Greek, and IPA for English. Where
 * the player wants their own letters, the reading is respelled the way their
 * own language writes the sounds.
 */
public final class Romanizer {
    /**
     * Everything here is static; the private constructor keeps the class from being instantiated.
     */
    private Romanizer() {}

    /**
     * The reading of the text in the given language, or null when the language has
     * none or readings are off (Japanese always gets one; the peek key shows them anyway).
     */
    public static String of(String text, String language) {
        // Japanese skips the gate, every other language needs the readings setting or a held peek
        // key; language must not be null because equals is called on it directly.
        if (!language.equals("ja") && !Config.get().readings && !peeking()) return null;
        return switch (language) {
            case "zh" -> pinyin(text);
            // Any chineseReading value other than "pinyin" gives Zhuyin, which is built from the
            // same pinyin string.
            case "zh-TW" -> Config.get().chineseReading.equals("pinyin") ? pinyin(text) : zhuyin(text);
            // The standard transliteration is computed first; ownLetters returns it unchanged
            // unless own letters are configured and the player's language has a Cyrillic table, in
            // which case it rebuilds the reading from the original text.
            case "ru" -> ownLetters(russian(text), text);
            case "uk" -> ownLetters(ukrainian(text), text);
            case "el" -> greek(text);
            case "en" -> englishIpa(text);
            case "ar" -> arabic(text);
            case "hi" -> hindi(text);
            case "kk" -> kazakh(text);
            // Cantonese keeps its tone numbers here unless own letters apply, in which case
            // jyutping drops them.
            case "yue" -> jyutping(text, true);
            case "ko" -> korean(text);
            case "ja" -> Japanese.line(text);
            // Unlisted languages get no reading, even when the gate above let them through.
            default -> null;
        };
    }

    private static boolean peeking() {
        // False when no peek key is set; otherwise true only while the key is held at the moment
        // of the call.
        return SayItClient.peekKey != null && SayItClient.peekKey.isDown();
    }

    /** The text in plain Latin letters without marks — romaji for Japanese, Jyutping without tone numbers for Cantonese, pinyin for Chinese — or null. */
    public static String plain(String text, String language) {
        if ("en".equals(language)) return null; // English has no plain reading
        // Japanese and Cantonese bypass of and its readings gate, as does every language
        // Languages.chinese accepts, which gets pinyin whatever chineseReading says; other
        // languages go through of and may get null. Cantonese asks jyutping for standard letters
        // and then strips every digit, so a reading such as nei5 hou2 becomes nei hou.
        String r = "ja".equals(language) ? Japanese.romaji(text)
                : "yue".equals(language) ? jyutping(text, false).replaceAll("[0-9]", "")
                : Languages.chinese(language) ? pinyin(text) : of(text, language);
        // The of branch returns null for unlisted languages and when the readings gate is closed.
        if (r == null) return null;
        // NFD splits accented letters into base letter plus combining mark; ü becomes v before
        // the marks are dropped.
        return Normalizer.normalize(r, Normalizer.Form.NFD)
                .replace("u\u0308", "v")
                .replaceAll("\\p{M}", "");
    }

    // Words whose reading differs from their characters read one by one.
    private static final Map<String, String> ZH_WORDS = Map.ofEntries(
        Map.entry("钻石", "zuàn shí"), Map.entry("鑽石", "zuàn shí"),
        Map.entry("箱子", "xiāng zi"),
        Map.entry("东西", "dōng xi"), Map.entry("東西", "dōng xi"),
        Map.entry("认识", "rèn shi"), Map.entry("認識", "rèn shi"),
        Map.entry("木镐", "mù gǎo"), Map.entry("木鎬", "mù gǎo"),
        Map.entry("石镐", "shí gǎo"), Map.entry("石鎬", "shí gǎo"),
        Map.entry("铁镐", "tiě gǎo"), Map.entry("鐵鎬", "tiě gǎo"),
        Map.entry("金镐", "jīn gǎo"), Map.entry("金鎬", "jīn gǎo"),
        Map.entry("钻石镐", "zuàn shí gǎo"), Map.entry("鑽石鎬", "zuàn shí gǎo"),
        Map.entry("下合金镐", "xià hé jīn gǎo"),
        Map.entry("什么", "shén me"), Map.entry("什麼", "shén me"),
        Map.entry("怎么", "zěn me"), Map.entry("怎麼", "zěn me"),
        Map.entry("朋友", "péng you"),
        Map.entry("喜欢", "xǐ huan"), Map.entry("喜歡", "xǐ huan"));
    /**
     * Length in code points of the longest key in ZH_WORDS (下合金镐 has four); pinyin never tries
     * longer spans, so a longer entry added to the map would never match unless this grows too.
     */
    private static final int ZH_WORD_MAX = 4;

    /**
     * Builds the reading one code point at a time: a known word from ZH_WORDS if one starts here,
     * otherwise the character's entry in the loaded table, otherwise a punctuation replacement or
     * the character itself. Readings are separated by single spaces, while most punctuation and
     * unknown characters attach to what comes before.
     */
    private static String pinyin(String text) {
        Map<Integer, String> table = table();
        StringBuilder b = new StringBuilder();
        // Working on code points keeps characters outside the Basic Multilingual Plane as single
        // units, matching the Integer keys of the table.
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            int cp = cps[i];
            // Known words first, longest first.
            String word = null;
            int len = 0;
            // Spans are tried from the longest that still fits down to two, stopping at the first
            // hit, so 钻石镐 is taken whole before 钻石 is tried; single characters never come from
            // ZH_WORDS. len is overwritten on every try but only read when a word was found.
            for (int n = Math.min(ZH_WORD_MAX, cps.length - i); n >= 2 && word == null; n--) {
                word = ZH_WORDS.get(new String(cps, i, n));
                len = n;
            }
            if (word != null) {
                // A space is added only when something precedes and it is not already a space, so
                // readings never start with or double a separator.
                if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' ');
                b.append(word);
                // The loop's own increment supplies the last step, so a three-character word moves
                // i by three in total.
                i += len - 1;
                continue;
            }
            // A table entry wins over the punctuation switch, so a punctuation character listed in
            // the resource is read from there.
            String py = table.get(cp);
            if (py != null) {
                if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' ');
                b.append(py);
            } else
                // Full-width punctuation becomes its ASCII form.
                switch (cp) {
                    // The opening parenthesis gets a space before it so it never sticks to the
                    // preceding syllable; the other marks are appended directly and so end up on
                    // the end of the previous token.
                    case '\uFF0C' -> b.append(','); case '\u3002' -> b.append('.'); case '\uFF01' -> b.append('!');
                    case '\uFF1F' -> b.append('?'); case '\uFF1A' -> b.append(':'); case '\uFF08' -> b.append(" (");
                    case '\uFF09' -> b.append(')');
                    default -> b.append(new String(Character.toChars(cp))); // anything else as is
                }
        }
        // Whitespace copied from the input and the spaces added above are collapsed into single
        // spaces and the ends trimmed; an empty input gives an empty string.
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    // Pinyin into Zhuyin (Bopomofo).

    // Longest initial first (zh before z), the first one found.
    private static final String[][] ZY_INITIALS = {
        {"zh", "ㄓ"}, {"ch", "ㄔ"}, {"sh", "ㄕ"}, {"b", "ㄅ"}, {"p", "ㄆ"}, {"m", "ㄇ"},
        {"f", "ㄈ"}, {"d", "ㄉ"}, {"t", "ㄊ"}, {"n", "ㄋ"}, {"l", "ㄌ"}, {"g", "ㄍ"},
        {"k", "ㄎ"}, {"h", "ㄏ"}, {"j", "ㄐ"}, {"q", "ㄑ"}, {"x", "ㄒ"}, {"r", "ㄖ"},
        {"z", "ㄗ"}, {"c", "ㄘ"}, {"s", "ㄙ"}};

    // Finals, with ü written v.
    private static final Map<String, String> ZY_FINALS = Map.ofEntries(
        Map.entry("a", "ㄚ"), Map.entry("o", "ㄛ"), Map.entry("e", "ㄜ"), Map.entry("\u00ea", "ㄝ"),
        Map.entry("ai", "ㄞ"), Map.entry("ei", "ㄟ"), Map.entry("ao", "ㄠ"), Map.entry("ou", "ㄡ"),
        Map.entry("an", "ㄢ"), Map.entry("en", "ㄣ"), Map.entry("ang", "ㄤ"), Map.entry("eng", "ㄥ"),
        Map.entry("er", "ㄦ"),
        Map.entry("i", "ㄧ"), Map.entry("ia", "ㄧㄚ"), Map.entry("ie", "ㄧㄝ"), Map.entry("iao", "ㄧㄠ"),
        Map.entry("iu", "ㄧㄡ"), Map.entry("iou", "ㄧㄡ"), Map.entry("ian", "ㄧㄢ"), Map.entry("in", "ㄧㄣ"),
        Map.entry("iang", "ㄧㄤ"), Map.entry("ing", "ㄧㄥ"), Map.entry("iong", "ㄩㄥ"),
        Map.entry("u", "ㄨ"), Map.entry("ua", "ㄨㄚ"), Map.entry("uo", "ㄨㄛ"), Map.entry("uai", "ㄨㄞ"),
        Map.entry("ui", "ㄨㄟ"), Map.entry("uei", "ㄨㄟ"), Map.entry("uan", "ㄨㄢ"),
        Map.entry("un", "ㄨㄣ"), Map.entry("uen", "ㄨㄣ"), Map.entry("uang", "ㄨㄤ"),
        Map.entry("ong", "ㄨㄥ"), Map.entry("ueng", "ㄨㄥ"),
        Map.entry("v", "ㄩ"), Map.entry("ve", "ㄩㄝ"), Map.entry("van", "ㄩㄢ"), Map.entry("vn", "ㄩㄣ"));
    // Tone marks by tone number; the neutral tone's ˙ goes before the syllable, the others after.
    private static final String[] ZY_TONES = {"", "", "ˊ", "ˇ", "ˋ", ""};

    /**
     * Converts pinyin token by token, a token being whatever lies between single spaces, so
     * trailing marks such as a comma or full stop ride along with a syllable. Example: hǎo, splits
     * into prefix "", core hǎo and suffix ",", and comes out as ㄏㄠˇ,.
     */
    private static String zhuyin(String text) {
        StringBuilder b = new StringBuilder();
        for (String syl : pinyin(text).split(" ")) {
            if (b.length() > 0) b.append(' ');
            int end = syl.length(); // keep punctuation where it was
            while (end > 0 && ".,:!?)".indexOf(syl.charAt(end - 1)) >= 0) end--;
            // Leading parentheses are skipped the same way; a token made only of punctuation
            // leaves an empty core, which zhuyinSyllable returns unchanged.
            int start = 0;
            while (start < end && syl.charAt(start) == '(') start++;
            b.append(syl, 0, start).append(zhuyinSyllable(syl.substring(start, end))).append(syl.substring(end));
        }
        return b.toString();
    }

    /**
     * Reads the tone from the combining mark left by NFD, strips marks, undoes the y/w spelling,
     * splits off the first matching initial and looks the rest up in ZY_FINALS; anything that
     * fails a step is returned as given. Example: yuè has a grave, so tone 4, becomes yue, then
     * ve, has no initial, takes the final ㄩㄝ and gives ㄩㄝˋ.
     */
    private static String zhuyinSyllable(String syl) {
        String n = Normalizer.normalize(syl.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        // Tones 1 to 4 follow macron, acute, caron and grave; no mark means the neutral tone, 5.
        int tone = n.indexOf('\u0304') >= 0 ? 1 : n.indexOf('\u0301') >= 0 ? 2
                 : n.indexOf('\u030C') >= 0 ? 3 : n.indexOf('\u0300') >= 0 ? 4 : 5;
        n = n.replace("u\u0308", "v").replaceAll("\\p{M}", ""); // ü kept as v before the marks go
        // Digits, punctuation and empty cores fail this test and come back unchanged; a Han
        // character with no reading passes it but is later returned unchanged because no final
        // matches.
        if (n.isEmpty() || !n.chars().allMatch(Character::isLetter)) return syl;
        // Undo the y/w spelling so the final can be looked up.
        if (n.startsWith("yu"))      n = "v" + n.substring(2);
        else if (n.startsWith("yi")) n = n.substring(1);
        else if (n.startsWith("y"))  n = "i" + n.substring(1);
        else if (n.startsWith("wu")) n = n.substring(1);
        else if (n.startsWith("w"))  n = "u" + n.substring(1);
        // Syllables with no initial, such as ai or the y/w forms undone above, keep an empty
        // initial and the whole string as the final.
        String initial = "", rest = n;
        // The first prefix in ZY_INITIALS order wins, so zhang takes zh and not z.
        for (String[] in : ZY_INITIALS) if (n.startsWith(in[0])) {
            initial = in[1]; rest = n.substring(in[0].length()); break;
        }
        // After j q x, ü is written u.
        if ((initial.equals("ㄐ") || initial.equals("ㄑ") || initial.equals("ㄒ")) && rest.startsWith("u"))
            rest = "v" + rest.substring(1);
        String fin;
        // "ㄓㄔㄕㄖㄗㄘㄙ".contains("") is true, so the isEmpty test is what stops a bare i, as left by
        // yi, from being taken for this case and losing its vowel.
        if (rest.equals("i") && "ㄓㄔㄕㄖㄗㄘㄙ".contains(initial) && !initial.isEmpty())
            fin = ""; // zhi chi shi ri zi ci si: the initial alone
        else if ((fin = ZY_FINALS.get(rest)) == null) return syl; // not a syllable — leave it
        // ZY_TONES is indexed directly by the tone number 1 to 5, so index 0 is unused and tones 1
        // and 5 carry no mark after the syllable.
        String mark = ZY_TONES[tone];
        // The neutral-tone dot goes before the syllable only when there is an initial; a neutral
        // syllable without one gets no mark at all. Example: me with no tone mark gives ˙ㄇㄜ.
        return tone == 5 && !initial.isEmpty() ? "˙" + initial + fin : initial + fin + mark;
    }

    /** Pinyin with tone numbers (5 for the neutral tone) and ü written v, one syllable per space. */
    public static String tones(String text) {
        StringBuilder b = new StringBuilder();
        for (String syl : pinyin(text).split(" ")) {
            // ü is rewritten as v while its diaeresis is still a separate combining mark, before
            // the other marks are removed; lǜ thus becomes lv.
            String n = Normalizer.normalize(syl, Normalizer.Form.NFD).replace("u\u0308", "v");
            // Tone numbering follows zhuyinSyllable: macron 1, acute 2, caron 3, grave 4, none 5.
            int tone = n.indexOf('\u0304') >= 0 ? 1 : n.indexOf('\u0301') >= 0 ? 2
                     : n.indexOf('\u030C') >= 0 ? 3 : n.indexOf('\u0300') >= 0 ? 4 : 5;
            n = n.replaceAll("\\p{M}", "");
            b.append(n);
            // The number is added only when the token ends in a letter, so a punctuation token
            // such as , gets none; hǎo becomes hao3 and lǜ becomes lv4.
            if (!n.isEmpty() && Character.isLetter(n.charAt(n.length() - 1))) b.append(tone);
            b.append(' ');
        }
        // Every token is followed by a space, so the final trim removes the last one.
        return b.toString().trim();
    }

    /** Characters pronounced exactly like this — tones included — except the character itself. */
    public static List<String> homophones(String ch) { return readAlike(ch, true); }

    /** Characters with this reading at any tone, except the character itself. */
    public static List<String> soundalikes(String ch) { return readAlike(ch, false); }

    /**
     * Compares tone-numbered pinyin keys: the key of ch, with or without its tone digit, against
     * the key of every character in the pinyin table, calling tones once per table entry. The
     * result follows HashMap iteration order and is empty when ch has no reading.
     */
    private static List<String> readAlike(String ch, boolean sameTone) {
        String key = tones(ch);
        List<String> out = new ArrayList<>();
        // No key, or one not ending in a tone digit, means the input had no pinyin reading to
        // compare.
        if (key.isEmpty() || !Character.isDigit(key.charAt(key.length() - 1))) return out;
        // For any tone the digit is dropped, so hao3 becomes hao and matches hao1 through hao5
        // once those lose their digits too.
        if (!sameTone) key = key.substring(0, key.length() - 1);
        for (Map.Entry<Integer, String> e : table().entrySet()) {
            String c = new String(Character.toChars(e.getKey()));
            String k = tones(c);
            if (!sameTone && !k.isEmpty()) k = k.substring(0, k.length() - 1);
            // Each table character is compared whole; the input itself is skipped so it never
            // appears in its own list.
            if (!c.equals(ch) && key.equals(k)) out.add(c);
        }
        return out;
    }

    private static Map<Integer, String> pinyin; // code point -> pinyin, loaded once

    /**
     * Loads the character table from the pinyin.txt resource through the game's resource manager
     * on the first call and returns the same map afterwards; being synchronized, concurrent first
     * calls build it only once.
     */
    private static synchronized Map<Integer, String> table() {
        if (pinyin != null) return pinyin;
        Map<Integer, String> m = new HashMap<>();
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                    .getResource(SayIt.id("pinyin.txt"));
            // A missing resource is not an error: the map stays empty apart from the entry added
            // below.
            if (res.isPresent()) try (InputStream in = res.get().open();
                                      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // The first code point of a line is the key and everything after it,
                    // unchanged, is the value; blank lines and lines starting with # are skipped.
                    int cp = line.codePointAt(0);
                    m.put(cp, line.substring(Character.charCount(cp)));
                }
            }
        } catch (Exception e) { SayIt.LOGGER.warn("Could not read the pinyin table: {}", e.toString()); }
        // Put after the file, so this entry replaces any reading the resource gives for 鎬.
        m.put(0x93AC, "gǎo"); // 鎬
        pinyin = m;
        return m;
    }

    // ── Russian ──
    private static final String[] RU = {
        "а","a","б","b","в","v","г","g","д","d","е","e","ё","yo",
        "ж","zh","з","z","и","i","й","y","к","k","л","l","м","m",
        "н","n","о","o","п","p","р","r","с","s","т","t","у","u",
        "ф","f","х","kh","ц","ts","ч","ch","ш","sh","щ","shch",
        "ъ","","ы","y","ь","","э","e","ю","yu","я","ya"
    };
    /**
     * Lower-case Cyrillic letter to Latin, built from the pairs in RU; every key is one char.
     */
    private static final Map<Character, String> RU_MAP = new HashMap<>();
    static {
        // RU alternates letter and spelling, so the step is two and the array must have even
        // length.
        for (int i = 0; i < RU.length; i += 2) RU_MAP.put(RU[i].charAt(0), RU[i + 1]);
    }

    /**
     * Transliterates char by char with RU_MAP; characters not in the map pass unchanged. Only е
     * looks at context, through the previous character.
     */
    private static String russian(String text) {
        StringBuilder b = new StringBuilder();
        // Starting with a space makes the first letter count as the start of a word.
        char prev = ' ';
        for (char ch : text.toCharArray()) {
            char low = Character.toLowerCase(ch);
            String t = RU_MAP.get(low);
            if (t == null) b.append(ch);
            else {
                // е is ye at the start of a word and after a vowel or a sign
                if (low == 'е' && (!Character.isLetter(prev)
                        || "аеёиоуыэюяъь".indexOf(Character.toLowerCase(prev)) >= 0))
                    t = "ye";
                // A capital keeps only the first letter of its spelling capital, so Щ gives Shch;
                // ъ and ь map to nothing and are skipped. Example: Ель gives Ye at the word start,
                // then l, then nothing, so Yel.
                if (Character.isUpperCase(ch) && !t.isEmpty())
                    t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
                b.append(t);
            }
            // prev holds the original character; the vowel test lower-cases it itself.
            prev = ch;
        }
        return b.toString();
    }

    // ── Kazakh ── one letter in, its Latin spelling out.
    private static final String[] KK = {
        "а","a","ә","ä","б","b","в","v","г","g","ғ","ğ","д","d","е","e",
        "ё","io","ж","j","з","z","и","i","й","i","к","k","қ","q","л","l","м","m","н","n",
        "ң","ñ","о","o","ө","ö","п","p","р","r","с","s","т","t","у","u",
        "ұ","ū","ү","ü","ф","f","х","h","һ","h","ц","ts","ч","ch","ш","ş","щ","şş",
        "ъ","","ы","y","і","ı","ь","","э","e","ю","iu","я","ia"
    };
    /**
     * Built from KK the same way RU_MAP is built from RU.
     */
    private static final Map<Character, String> KK_MAP = new HashMap<>();
    static {
        for (int i = 0; i < KK.length; i += 2) KK_MAP.put(KK[i].charAt(0), KK[i + 1]);
    }

    /**
     * Each letter is spelled on its own with no look at its neighbours, and capitals capitalise
     * the first letter of the spelling. Example: Қазақ gives Qazaq.
     */
    private static String kazakh(String text) {
        StringBuilder b = new StringBuilder();
        for (char ch : text.toCharArray()) {
            String t = KK_MAP.get(Character.toLowerCase(ch));
            if (t == null) b.append(ch);
            else b.append(Character.isUpperCase(ch) && !t.isEmpty()
                    ? Character.toUpperCase(t.charAt(0)) + t.substring(1) : t);
        }
        return b.toString();
    }

    // Hindi — an abugida: consonants carry an inherent a, vowel signs replace it,
    // the virama removes it.
    private static final Map<Character, String> HI_CONS = new HashMap<>();
    /**
     * Independent vowel letters, read where they stand.
     */
    private static final Map<Character, String> HI_VOWEL = new HashMap<>();
    /**
     * Dependent vowel signs, read only right after a consonant, where they replace its inherent a.
     */
    private static final Map<Character, String> HI_SIGN = new HashMap<>();
    static {
        String[] c = {
            "क","k","ख","kh","ग","g","घ","gh","ङ","n","च","ch",
            "छ","chh","ज","j","झ","jh","ञ","n","ट","t","ठ","th","ड","d",
            "ढ","dh","ण","n","त","t","थ","th","द","d","ध","dh","न","n",
            "प","p","फ","ph","ब","b","भ","bh","म","m","य","y","र","r",
            "ल","l","व","v","श","sh","ष","sh","स","s","ह","h","ळ","l"
        };
        // Consonant table keys are single chars taken from the pairs above.
        for (int i = 0; i < c.length; i += 2) HI_CONS.put(c[i].charAt(0), c[i + 1]);
        // the precomposed nukta letters U+0958..U+095E: क़ ख़ ग़ ज़ ड़ ढ़ फ़
        String[] nukta = {"q","kh","gh","z","r","rh","f"};
        // Seven readings for the seven code points U+0958 to U+095E, in that order.
        for (int i = 0; i < nukta.length; i++) HI_CONS.put((char)(0x0958 + i), nukta[i]);
        String[] v = {
            "ऑ","o","ऍ","e","ऎ","e","ऒ","o","अ","a","आ","aa","इ","i",
            "ई","ee","उ","u","ऊ","oo","ऋ","ri","ए","e","ऐ","ai","ओ","o","औ","au"
        };
        for (int i = 0; i < v.length; i += 2) HI_VOWEL.put(v[i].charAt(0), v[i + 1]);
        String[] s = {
            "ॉ","o","ॅ","e","ॆ","e","ॊ","o","ा","aa","ि","i","ी","ee",
            "ु","u","ू","oo","ृ","ri","े","e","ै","ai","ो","o","ौ","au"
        };
        for (int i = 0; i < s.length; i += 2) HI_SIGN.put(s[i].charAt(0), s[i + 1]);
    }

    /**
     * Walks the text once, taking a consonant together with an optional nukta and what follows it:
     * a virama, a vowel sign, or neither, in which case the inherent a is added unless the word
     * ends there. Example: कमल gives ka, ma, then l at the end, and after capitalising Kamal.
     */
    private static String hindi(String text) {
        StringBuilder b = new StringBuilder();
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char ch = text.charAt(i);
            String cons = HI_CONS.get(ch);
            if (cons != null) {
                int j = i + 1;
                // A separate nukta after a consonant gives the same reading as the precomposed
                // form; consonants not listed keep their own reading, and the nukta is consumed
                // either way.
                if (j < n && text.charAt(j) == '\u093C') { // a separate nukta
                    cons = switch (ch) {
                        case 'क' -> "q";
                        case 'ख' -> "kh";
                        case 'ग' -> "gh";
                        case 'ज' -> "z";
                        case 'ड' -> "r";
                        case 'ढ' -> "rh";
                        case 'फ' -> "f";
                        default -> cons;
                    };
                    j++;
                }
                b.append(cons);
                // A space stands in for the end of text so the tests below need no bounds check.
                char next = j < n ? text.charAt(j) : ' ';
                // Setting i to the virama's index lets the loop's increment step past it.
                if (next == '\u094D') i = j; // virama: no vowel
                else if (HI_SIGN.containsKey(next)) {
                    b.append(HI_SIGN.get(next));
                    i = j;
                } else {
                    // the inherent a, except at the end of a word
                    boolean end = j >= n || !Character.isLetter(next) && next != '\u0901' && next != '\u0902';
                    if (!end) b.append('a');
                    // i = j - 1 makes the next pass start at j, after any nukta but on the next
                    // character.
                    i = j - 1;
                }
            } else if (HI_VOWEL.containsKey(ch)) b.append(HI_VOWEL.get(ch));
            else if (ch == '\u0902' || ch == '\u0901') b.append('n'); // anusvara, chandrabindu
            else if (ch == '\u0903') b.append('h'); // visarga
            else if (!HI_SIGN.containsKey(ch) && ch != '\u094D' && ch != '\u093C') b.append(ch);
        }
        String r = b.toString();
        // Only the first character is upper-cased, and an empty result stays empty.
        return r.isEmpty() ? r : Character.toUpperCase(r.charAt(0)) + r.substring(1);
    }

    // Arabic — known words and phrases from the table, anything else letter by letter.
    private static final String AR_FROM = "ابتثجحخدذرزسشصضطظعغفقكلمنهوياةءأإآىئؤ";
    /**
     * Parallel to AR_FROM: the letter at index k in AR_FROM is written AR_TO[k]; indexOf returns
     * the first occurrence, so a letter listed twice always takes its first spelling.
     */
    private static final String[] AR_TO = {
        "a","b","t","th","j","h","kh","d","dh","r","z","s","sh","s","d","t","z","'","gh",
        "f","q","k","l","m","n","h","w","y","a","a","'","a","i","aa","a","'","'"
    };
    /**
     * Keys are matched exactly, either against the whole trimmed text or against a single
     * space-separated word with its trailing punctuation removed.
     */
    private static final Map<String, String> AR_WORDS = Map.ofEntries(
        Map.entry("تفاحة", "tuffaha"), Map.entry("خبز", "khubz"),
        Map.entry("دلو ماء", "dalw ma'"), Map.entry("شعلة", "shu'la"), Map.entry("صندوق", "sunduq"),
        Map.entry("الصندوق", "as-sunduq"), Map.entry("طاولة النجارة", "tawilat an-nijara"),
        Map.entry("فرن", "furn"), Map.entry("معول خشبي", "mi'wal khashabi"),
        Map.entry("سيف حديدي", "sayf hadidi"), Map.entry("ألماس", "almas"),
        Map.entry("جذع البلوط", "jidh' al-ballut"), Map.entry("حصاة الرصف", "hasat ar-rasf"),
        Map.entry("سرير أحمر", "sarir ahmar"), Map.entry("عصا", "'asa"),
        Map.entry("فحم", "fahm"), Map.entry("بيضة", "bayda"),
        Map.entry("بقرة", "baqara"), Map.entry("خنزير", "khinzir"),
        Map.entry("خروف", "kharuf"), Map.entry("دجاجة", "dajaja"),
        Map.entry("حصان", "hisan"), Map.entry("ذئب", "dhi'b"),
        Map.entry("قطة", "qitta"), Map.entry("قروي", "qarawi"),
        Map.entry("زومبي", "zombi"), Map.entry("هيكل عظمي", "haykal 'azmi"),
        Map.entry("كريبر", "kribar"), Map.entry("عنكبوت", "'ankabut"),
        Map.entry("غابة", "ghaba"), Map.entry("صحراء", "sahra'"),
        Map.entry("السهول", "as-suhul"), Map.entry("محيط", "muhit"),
        Map.entry("أدغال", "adghal"), Map.entry("مستنقع", "mustanqa'"),
        Map.entry("أحمر", "ahmar"), Map.entry("أزرق", "azraq"),
        Map.entry("أخضر", "akhdar"), Map.entry("أصفر", "asfar"),
        Map.entry("أسود", "aswad"), Map.entry("أبيض", "abyad"),
        Map.entry("واحد", "wahid"), Map.entry("اثنان", "ithnan"),
        Map.entry("ثلاثة", "thalatha"), Map.entry("أربعة", "arba'a"),
        Map.entry("خمسة", "khamsa"), Map.entry("ستة", "sitta"),
        Map.entry("سبعة", "sab'a"), Map.entry("ثمانية", "thamaniya"),
        Map.entry("تسعة", "tis'a"), Map.entry("عشرة", "'ashara"),
        Map.entry("أنا", "ana"), Map.entry("أسبح", "asbah"),
        Map.entry("أركض", "arkud"), Map.entry("أركب", "arkab"),
        Map.entry("حصانًا", "hisanan"), Map.entry("في", "fi"),
        Map.entry("قارب", "qarib"), Map.entry("أفتح", "aftah"),
        Map.entry("صباح", "sabah"), Map.entry("الخير", "al-khayr"),
        Map.entry("خير", "khayr"), Map.entry("مرحبًا", "marhaban"),
        Map.entry("كيف", "kayfa"), Map.entry("حالك", "haluk"),
        Map.entry("تشرفت", "tasharraftu"), Map.entry("بمعرفتك", "bi-ma'rifatik"),
        Map.entry("إنها", "innaha"), Map.entry("تمطر", "tumtir"),
        Map.entry("الجو", "al-jaww"), Map.entry("مظلم", "muzlim"),
        Map.entry("الخارج", "al-kharij"), Map.entry("الشمس", "ash-shams"),
        Map.entry("مشرقة", "mushriqa"), Map.entry("تصبح", "tusbih"),
        Map.entry("على", "'ala"), Map.entry("أراك", "araka"),
        Map.entry("غدا", "ghadan"), Map.entry("اصطدت", "istadtu"),
        Map.entry("سمكة", "samaka"), Map.entry("أحتاج", "ahtaj"),
        Map.entry("أن", "an"), Map.entry("آكل", "akul"),
        Map.entry("شيئا", "shay'an"), Map.entry("حار", "harr"),
        Map.entry("جدا", "jiddan"), Map.entry("هنا", "huna"),
        Map.entry("تاجرت", "tajartu"), Map.entry("مع", "ma'a"));
    // The own language's spelling of the Latin sounds.
    private static final Map<String, Map<String, String>> OWN_AR = Map.ofEntries(
        Map.entry("tr", Map.of("sh", "ş", "kh", "h", "j", "c", "gh", "ğ", "th", "s", "dh", "z")),
        Map.entry("de", Map.of("sh", "sch", "kh", "ch", "j", "dsch", "y", "j", "th", "s", "dh", "s", "w", "u")),
        Map.entry("es", Map.of("j", "y", "kh", "j", "th", "z", "dh", "d", "w", "u", "h", "j")),
        Map.entry("fr", Map.of("sh", "ch", "j", "dj", "w", "ou", "th", "s", "dh", "z")),
        Map.entry("pl", Map.of("sh", "sz", "kh", "ch", "j", "dż", "y", "j", "w", "ł")),
        Map.entry("hu", Map.of("sh", "s", "s", "sz", "kh", "h", "j", "dzs", "y", "j", "w", "v")),
        Map.entry("nl", Map.of("sh", "sj", "kh", "ch", "j", "dj", "y", "j")),
        Map.entry("it", Map.of("sh", "sc", "j", "gi", "y", "i")),
        Map.entry("pt", Map.of("sh", "ch", "j", "dj", "y", "i", "kh", "rr")),
        Map.entry("sv", Map.of("sh", "sj", "j", "dj", "y", "j")),
        Map.entry("no", Map.of("sh", "sj", "j", "dj", "y", "j")),
        Map.entry("da", Map.of("sh", "sj", "j", "dj", "y", "j")),
        Map.entry("fi", Map.of("sh", "š", "j", "dž", "y", "j", "kh", "h"))
	    );

    /**
     * Tries the whole text in AR_WORDS first, then, if it contains a space, goes word by word; a
     * single unknown word is spelled letter by letter, with harakat dropped and own-language
     * spellings applied. Example: صباح الخير is not a key as a whole, but both words are, giving
     * sabah al-khayr.
     */
    private static String arabic(String text) {
        String whole = AR_WORDS.get(text.trim());
        if (whole != null) return whole;
        // A sentence: word by word, so known words are found inside it.
        if (text.indexOf(' ') > 0) {
            StringBuilder out = new StringBuilder();
            for (String w : text.split(" ")) {
                if (out.length() > 0) out.append(' ');
                String core = w.replaceAll("[.،؟!:]+$", ""); // trailing punctuation is kept but not looked up
                String known = AR_WORDS.get(core);
                // A known word keeps its stripped punctuation with the Arabic comma and question
                // mark turned into ASCII; an unknown word goes back through arabic whole, where
                // that punctuation is copied as it is.
                out.append(known != null ? known + (w.substring(core.length()))
                        .replace('،', ',').replace('؟', '?') : arabic(w));
            }
            return out.toString();
        }
        String own = ownLanguage();
        // With own letters off, or no table for the player's language, the map is empty and the
        // standard spellings stay.
        Map<String, String> arOwn = own == null ? Map.of() : OWN_AR.getOrDefault(own, Map.of());
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = AR_FROM.indexOf(c);
            if (k < 0) { if (c < 0x064B || c > 0x065F) b.append(c); continue; } // harakat dropped, the rest passes
            String t = AR_TO[k];
            // Own spellings are keyed by the standard Latin spelling, so for tr ش goes to sh, then
            // ş.
            if (arOwn.containsKey(t)) t = arOwn.get(t);
            // و and ي after a letter are the long vowels
            boolean prevLetter = i > 0 && AR_FROM.indexOf(text.charAt(i - 1)) >= 0;
            // This override runs after the own spelling, so a long vowel is always u or i. Example
            // with standard letters: نور gives n, u, r, so nur; كتب, with no vowel letters, gives
            // ktb.
            if ((c == 'و' || c == 'ي') && prevLetter) t = c == 'و' ? "u" : "i";
            b.append(t);
        }
        return b.toString();
    }

    // ── Cantonese ──
    private static Map<Integer, String> jyutping; // code point -> Jyutping, loaded once

    // Jyutping respelled in the own language's letters, rules applied in order per syllable.
    private static final Map<String, String[][]> OWN_YUE = Map.ofEntries(
        Map.entry("tr", new String[][]{
            {"aa","A"}, {"eoi","öy"}, {"eo","ö"}, {"oe","ö"}, {"yu","ü"}, {"j","y"}, {"z","ts"}, {"c","ç"}, {"ei","ey"}, {"ai","ay"}, {"ui","uy"}, {"oi","oy"}, {"A","a"}}),
        Map.entry("de", new String[][]{
            {"aa","A"}, {"eoi","öü"}, {"eo","ö"}, {"oe","ö"}, {"yu","ü"}, {"z","ts"}, {"c","tsch"}, {"ei","ej"}, {"ai","ai"}, {"A","a"}}),
        Map.entry("es", new String[][]{
            {"aa","A"}, {"eoi","oi"}, {"eo","o"}, {"oe","o"}, {"yu","iu"}, {"j","y"}, {"z","ts"}, {"c","ch"}, {"A","a"}}),
        Map.entry("fr", new String[][]{
            {"aa","A"}, {"eoi","eui"}, {"eo","eu"}, {"oe","eu"}, {"yu","u"}, {"u","ou"}, {"j","y"}, {"z","ts"}, {"c","tch"}, {"A","a"}}),
        Map.entry("it", new String[][]{
            {"aa","A"}, {"eo","o"}, {"oe","o"}, {"yu","iu"}, {"j","i"}, {"z","ts"}, {"c","ci"}, {"A","a"}}),
        Map.entry("pt", new String[][]{
            {"aa","A"}, {"eo","ô"}, {"oe","ô"}, {"yu","iu"}, {"j","i"}, {"z","ts"}, {"c","tch"}, {"A","a"}}),
        Map.entry("pl", new String[][]{
            {"aa","A"}, {"eo","o"}, {"oe","o"}, {"yu","ju"}, {"z","c"}, {"c","cz"}, {"A","a"}}),
        Map.entry("hu", new String[][]{
            {"aa","A"}, {"eo","ö"}, {"oe","ö"}, {"yu","ü"}, {"z","c"}, {"c","cs"}, {"s","sz"}, {"A","a"}}),
        Map.entry("fi", new String[][]{
            {"aa","A"}, {"eo","ö"}, {"oe","ö"}, {"yu","y"}, {"z","ts"}, {"c","tš"}, {"A","aa"}}),
        Map.entry("sv", new String[][]{
            {"aa","A"}, {"eo","ö"}, {"oe","ö"}, {"yu","y"}, {"u","o"}, {"z","ts"}, {"c","tj"}, {"A","a"}}),
        Map.entry("no", new String[][]{
            {"aa","A"}, {"eo","ø"}, {"oe","ø"}, {"yu","y"}, {"u","o"}, {"z","ts"}, {"c","tsj"}, {"A","a"}}),
        Map.entry("da", new String[][]{
            {"aa","A"}, {"eo","ø"}, {"oe","ø"}, {"yu","y"}, {"z","ts"}, {"c","tj"}, {"A","a"}}),
        Map.entry("nl", new String[][]{
            {"aa","A"}, {"eo","eu"}, {"oe","eu"}, {"yu","uu"}, {"u","oe"}, {"z","ts"}, {"c","tsj"}, {"A","aa"}}));

    /**
     * Loads jyutping.txt into a static map on the first call, reads each code point on its own
     * with no word table, and then, when own letters apply, strips tone numbers and rewrites each
     * syllable with the rules for the player's language.
     */
    private static String jyutping(String text, boolean ownLetters) {
        if (jyutping == null) {
            Map<Integer, String> m = new HashMap<>();
            try {
                Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(SayIt.id("jyutping.txt"));
                if (res.isPresent()) try (BufferedReader r = new BufferedReader(new InputStreamReader(res.get().open(), StandardCharsets.UTF_8))) {
                    String line; while ((line = r.readLine()) != null) {
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            int cp = line.codePointAt(0);
                            // Same line format as the pinyin table: first code point, then the
                            // rest of the line as its reading.
                            m.put(cp, line.substring(Character.charCount(cp)));
                        }
                    }
                }
            } catch (Exception e) { SayIt.LOGGER.warn("Could not read the Jyutping table: {}", e.toString()); }
            // Added after the file, so these two readings replace whatever the resource gives for
            // these characters.
            m.put(0x860B, "ping4"); // 蘋
            m.put(0x5462, "ni1"); // 呢
            // Stored even after a failed read, so the resource is not read again.
            jyutping = m;
        }
        StringBuilder b = new StringBuilder();
        for (int cp : text.codePoints().toArray()) {
            String j = jyutping.get(cp);
            if (j != null) {
                if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' ');
                b.append(j);
            } else if (!Character.isWhitespace(cp)) {
                // no reading: the character itself
                b.appendCodePoint(cp);
            }
        }
        String out = b.toString().trim();
        // ownLanguage is only asked when the caller wants own letters, so plain always gets
        // standard Jyutping.
        String own = ownLetters ? ownLanguage() : null;
        if (own == null) return out;
        // Tone numbers stay in the standard output and go only on the own-letter path.
        out = out.replaceAll("[0-9]", ""); // own letters go without tone numbers
        String[][] rules = OWN_YUE.get(own);
        // With no rules for the language the result is toneless Jyutping.
        if (rules == null) return out;
        StringBuilder w = new StringBuilder();
        for (String syl : out.split(" ")) {
            // Rules apply in table order and each replaces every match in the syllable; aa first
            // becomes the placeholder A so later rules cannot touch it, and the last rule turns A
            // back. Example for tr: caai becomes cAi, then çAi; the ai rule sees no lower-case ai,
            // and A then gives çai.
            for (String[] r : rules) syl = syl.replace(r[0], r[1]);
            w.append(w.length() > 0 ? " " : "").append(syl);
        }
        return w.toString();
    }

    // ── English ── IPA, or respelled in the own language's letters.
    private static Map<String, String> ipa; // word -> IPA, loaded once
    // Sounds written with two characters, read as one unit.
    private static final String[] IPA_UNITS = {"tʃ", "dʒ", "eɪ", "aɪ", "oʊ", "aʊ", "ɔɪ", "iː", "uː", "ɑː", "ɔː", "ɜː"};
    private static final Map<String, String> EN_BASE = Map.ofEntries(
        Map.entry("\u0261", "g"), Map.entry("ɑ", "a"), Map.entry("ɔ", "o"), Map.entry("ʊ", "u"),
        Map.entry("ɪ", "i"), Map.entry("ɛ", "e"), Map.entry("æ", "e"), Map.entry("ʌ", "a"),
        Map.entry("ə", "e"), Map.entry("ɜ", "er"), Map.entry("ŋ", "ng"), Map.entry("θ", "t"),
        Map.entry("ð", "d"), Map.entry("ʃ", "sh"), Map.entry("ʒ", "zh"), Map.entry("tʃ", "ch"),
        Map.entry("dʒ", "j"), Map.entry("eɪ", "ei"), Map.entry("aɪ", "ai"), Map.entry("oʊ", "ou"),
        Map.entry("aʊ", "au"), Map.entry("ɔɪ", "oi"));

    // Each own language's spelling of English sounds; sounds not listed fall back to EN_BASE.
    private static final Map<String, Map<String, String>> OWN_EN = Map.ofEntries(
        Map.entry("tr", m("tʃ", "ç", "dʒ", "c", "ʃ", "ş", "ʒ", "j", "j", "y", "w", "v", "ə", "ı", "æ", "e", "ɜ", "ö", "eɪ", "ey", "aɪ", "ay", "oʊ", "o", "aʊ", "av", "ɔɪ", "oy")),
        Map.entry("de", m("tʃ", "tsch", "dʒ", "dsch", "ʃ", "sch", "ʒ", "sch", "v", "w", "z", "s",
            "æ", "ä", "ɜ", "ö", "iː", "ie", "eɪ", "ej", "aɪ", "ei", "oʊ", "ou", "aʊ", "au", "ɔɪ", "eu", "θ", "s")),
        Map.entry("es", m("tʃ", "ch", "dʒ", "y", "ʃ", "sh", "ʒ", "y", "j", "y", "w", "u", "z", "s",
            "h", "j", "θ", "z", "æ", "a", "ə", "a", "ɜ", "er")),
        Map.entry("fr", m("tʃ", "tch", "dʒ", "dj", "ʃ", "ch", "ʒ", "j", "j", "y", "w", "ou",
            "u", "ou", "uː", "ou", "ʊ", "ou", "æ", "a", "ɛ", "è", "ɜ", "eu",
            "aɪ", "aï", "oʊ", "o", "aʊ", "aou", "ɔɪ", "oï",
            "θ", "s", "ð", "z")),
        Map.entry("it", m("tʃ", "ci", "dʒ", "gi", "ʃ", "sc", "j", "i", "w", "u", "z", "s",
            "æ", "e", "ɜ", "er")),
        Map.entry("pt", m("tʃ", "tch", "dʒ", "dj", "ʃ", "ch", "ʒ", "j", "j", "i", "w", "u",
            "h", "rr",
            "æ", "é", "ɛ", "é", "ɔ", "ó", "ə", "a", "ɜ", "êr",
            "ɔɪ", "ói")),
        Map.entry("pl", m("tʃ", "cz", "dʒ", "dż", "ʃ", "sz", "ʒ", "ż", "w", "ł", "v", "w",
            "ɪ", "y", "eɪ", "ej", "aɪ", "aj", "ɔɪ", "oj")),
        Map.entry("hu", m("tʃ", "cs", "dʒ", "dzs", "ʃ", "s", "s", "sz", "ʒ", "zs", "w", "v",
            "ə", "ö", "ɑ", "á", "iː", "í", "uː", "ú", "ɜ", "ö",
            "eɪ", "éj", "aɪ", "áj", "ɔɪ", "oj")),
        Map.entry("fi", m("tʃ", "tš", "dʒ", "dž", "ʃ", "š", "ʒ", "ž", "w", "v", "z", "s",
            "æ", "ä", "iː", "ii", "uː", "uu", "ɑː", "aa", "ɔː", "oo", "ɜ", "ö")),
        Map.entry("sv", m("tʃ", "tj", "dʒ", "dj", "ʃ", "sj", "ʒ", "sj", "z", "s",
            "u", "o", "uː", "o",
            "ʊ", "o", "æ", "ä", "ɜ", "ö", "eɪ", "ej", "aɪ", "aj", "ɔɪ", "åj")),
        Map.entry("no", m("tʃ", "tsj", "dʒ", "dsj", "ʃ", "sj", "ʒ", "sj", "z", "s",
            "u", "o", "uː", "o", "ʊ", "o",
            "æ", "æ",
            "ɜ", "ø", "eɪ", "ei", "aɪ", "ai", "ɔɪ", "åi")),
        Map.entry("da", m("tʃ", "tj", "dʒ", "dj", "ʃ", "sj", "ʒ", "sj", "z", "s",
            "æ", "æ", "ɜ", "ø", "eɪ", "ej", "aɪ", "aj", "ɔɪ", "oj")),
        Map.entry("nl", m("tʃ", "tsj", "dʒ", "dzj", "ʃ", "sj", "ʒ", "zj",
            "u", "oe", "uː", "oe", "ʊ", "oe",
            "iː", "ie",
            "ɜ", "eu", "eɪ", "ee", "oʊ", "oo")),
        Map.entry("ru", m("p", "п", "b", "б", "t", "т", "d", "д", "k", "к", "\u0261", "г", "f", "ф", "v", "в",
            "θ", "с", "ð", "з", "s", "с", "z", "з", "ʃ", "ш", "ʒ", "ж", "tʃ", "ч", "dʒ", "дж", "h", "х",
            "m", "м", "n", "н", "ŋ", "нг", "l", "л", "r", "р", "j", "й", "w", "у",
            "i", "и", "ɪ", "и", "e", "э", "ɛ", "э", "æ", "э", "a", "а", "ɑ", "а", "ʌ", "а", "ə", "а",
            "o", "о", "ɔ", "о", "u", "у", "ʊ", "у", "ɜ", "ё",
            "eɪ", "эй", "aɪ", "ай", "oʊ", "оу", "aʊ", "ау", "ɔɪ", "ой")),
        Map.entry("uk", m("p", "п", "b", "б", "t", "т", "d", "д", "k", "к", "\u0261", "ґ", "f", "ф", "v", "в",
            "θ", "с", "ð", "з", "s", "с", "z", "з", "ʃ", "ш", "ʒ", "ж", "tʃ", "ч", "dʒ", "дж", "h", "г",
            "m", "м", "n", "н", "ŋ", "нг", "l", "л", "r", "р", "j", "й", "w", "у",
            "i", "і", "ɪ", "і", "e", "е", "ɛ", "е", "æ", "е", "a", "а", "ɑ", "а", "ʌ", "а", "ə", "а",
            "o", "о", "ɔ", "о", "u", "у", "ʊ", "у", "ɜ", "ьо",
            "eɪ", "ей", "aɪ", "ай", "oʊ", "оу", "aʊ", "ау", "ɔɪ", "ой"))
    );

    // Own spellings for Cyrillic: ж х ц ч ш щ, the j glide, у, в and ы, in that order.
    private static final Map<String, String[]> OWN = Map.ofEntries(
            Map.entry("tr", new String[]{"j", "h", "ts", "ç", "ş", "şç", "y", "u", "v", "ı"}),
            Map.entry("de", new String[]{"sch", "ch", "z", "tsch", "sch", "schtsch", "j", "u", "w", "y"}),
            Map.entry("pl", new String[]{"ż", "ch", "c", "cz", "sz", "szcz", "j", "u", "w", "y"}),
            Map.entry("fr", new String[]{"j", "kh", "ts", "tch", "ch", "chtch", "i", "ou", "v", "y"}),
            Map.entry("es", new String[]{"zh", "j", "ts", "ch", "sh", "shch", "i", "u", "v", "y"}),
            Map.entry("pt", new String[]{"j", "kh", "ts", "tch", "ch", "chtch", "i", "u", "v", "y"}),
            Map.entry("it", new String[]{"j", "kh", "z", "c", "sc", "sc", "i", "u", "v", "y"}),
            Map.entry("hu", new String[]{"zs", "h", "c", "cs", "s", "scs", "j", "u", "v", "i"}),
            Map.entry("nl", new String[]{"zj", "ch", "ts", "tsj", "sj", "sjtsj", "j", "oe", "v", "y"}),
            Map.entry("sv", new String[]{"zj", "ch", "ts", "tj", "sj", "sjtj", "j", "u", "v", "y"}),
            Map.entry("no", new String[]{"sj", "kh", "ts", "tsj", "sj", "sjtsj", "j", "u", "v", "y"}),
            Map.entry("da", new String[]{"zj", "kh", "ts", "tj", "sj", "sjtj", "j", "u", "v", "y"}),
            Map.entry("fi", new String[]{"ž", "h", "ts", "tš", "š", "štš", "j", "u", "v", "y"}));

    /**
     * Builds a HashMap from alternating keys and values; a trailing key without a value is ignored
     * and a repeated key keeps its later value.
     */
    private static Map<String, String> m(String... kv) {
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) out.put(kv[i], kv[i + 1]);
        return out;
    }

    // An IPA word in the own language's letters, sound by sound.
    private static String respell(String word, Map<String, String> own) {
        // Example with the tr table: tʃiːz gives tʃ as ç, then iː, which tr lacks, as the short i,
        // which tr and EN_BASE also lack, so i, then z as z, making çiz.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < word.length();) {
            String unit = null;
            // Two-character units are tried first, in IPA_UNITS order; otherwise the unit is a
            // single char.
            for (String u : IPA_UNITS) if (word.startsWith(u, i)) { unit = u; break; }
            if (unit == null) unit = String.valueOf(word.charAt(i));
            i += unit.length();
            if (unit.equals("ː")) continue; // a lone length mark is dropped
            String t = own.get(unit);
            if (t == null && unit.endsWith("ː")) { // a long vowel without its own spelling: as the short one
                String shortU = unit.substring(0, unit.length() - 1);
                // The short form is looked up in the own table, then EN_BASE, then kept as is; for
                // de, neither ɑː nor ɑ has an entry, so EN_BASE gives a.
                t = own.getOrDefault(shortU, EN_BASE.getOrDefault(shortU, shortU));
            }
            // Ordinary units fall back the same way: own table first, then EN_BASE, then the
            // symbol itself.
            if (t == null) t = EN_BASE.getOrDefault(unit, unit);
            b.append(t);
        }
        return b.toString();
    }

    /**
     * Reads the ipa_en.txt resource once into a word-to-IPA map, looks up each English word of the
     * text, leaves out words it does not know, and either wraps the IPA in slashes or respells
     * each word with the player's own table.
     */
    private static String englishIpa(String text) {
        if (ipa == null) {
            Map<String, String> m = new HashMap<>();
            try {
                Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(SayIt.id("ipa_en.txt"));
                if (res.isPresent()) try (BufferedReader r = new BufferedReader(new InputStreamReader(res.get().open(), StandardCharsets.UTF_8))) {
                    String line; while ((line = r.readLine()) != null) {
                        int tab = line.indexOf('\t');
                        // A line needs a tab after at least one character: the text before the
                        // first tab is the word, the rest is its IPA; lines starting with # are
                        // skipped.
                        if (tab > 0 && !line.startsWith("#")) m.put(line.substring(0, tab), line.substring(tab + 1));
                    }
                }
            } catch (Exception e) { SayIt.LOGGER.warn("Could not read the English pronunciations: {}", e.toString()); }
            // Stored even after a failed read, so the resource is not read again.
            ipa = m;
        }
        List<String> out = new ArrayList<>();
        // Lower-cases with the root locale and splits on every run of characters other than a to z
        // and the apostrophe, so Don't! yields don't, and accented letters act as separators.
        for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z']+")) {
            // Apostrophes at either end are trimmed before the lookup, so 'tis' is looked up as
            // tis.
            String p = ipa.get(w.replaceAll("^'+|'+$", ""));
            if (p != null) out.add(p);
        }
        if (out.isEmpty()) return null; // no known English word
        String own = ownLanguage();
        Map<String, String> m = own == null ? null : OWN_EN.get(own);
        // Without own letters, all found words share one pair of slashes, as in /a b/.
        if (m == null) return "/" + String.join(" ", out) + "/";
        List<String> said = new ArrayList<>();
        // Respelled words come out without slashes.
        for (String w : out) said.add(respell(w, m));
        return String.join(" ", said);
    }

    private static String ownLanguage() {
        // readingLetters must not be null; any value other than own turns own letters off for
        // every converter that asks here.
        if (!Config.get().readingLetters.equals("own")) return null;
        return mother();
    }

    /**
     * The player's own language as a two-letter code (Filipino keeps its three, "fil"): the
     * game's language, or, when the game is in English, the system's. Norwegian Bokmål and
     * Nynorsk are both "no".
     */
    static String mother() {
        String game = Minecraft.getInstance().getLanguageManager().getSelected();
        // Keeps the first two characters of the game's language code, three when it starts with
        // fil; a code shorter than two characters is kept whole.
        String l = game.length() >= 2 ? game.substring(0, game.startsWith("fil") ? 3 : 2) : game;
        if (l.equals("en")) {
            // user.language.format is preferred when set, falling back to user.language.
            String device = System.getProperty("user.language.format", System.getProperty("user.language", ""));
            // An empty or English format setting gives way to user.language.
            if (device.isEmpty() || device.equals("en")) device = System.getProperty("user.language", "");
            // On Windows, with still nothing better than English, the user locale is asked through
            // the native API.
            if ((device.isEmpty() || device.equals("en"))
                    && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) device = windowsLanguage();
            // windowsLanguage returns "" when it cannot tell, which fails the length test, so l
            // stays en.
            if (device != null && device.length() >= 2) l = device.substring(0, device.startsWith("fil") ? 3 : 2);
        }
        // The mapping to no applies both to the game's code and to the system's.
        return switch (l) {
            case "nb", "nn" -> "no";
            default -> l;
        };
    }

    /** The language of the Windows user locale, from the primary language id of its LCID, or "" if unknown. */
    private static String windowsLanguage() {
        try {
            // The primary language id is the low ten bits of the LCID, so 0x0407 gives 0x07 and
            // de. Throwable rather than Exception is caught, so errors thrown while loading the
            // native interface also end in "".
            int primary = Kernel32.INSTANCE.GetUserDefaultLCID().intValue() & 0x3FF;
            return switch (primary) {
                case 0x01 -> "ar";
                case 0x04 -> "zh";
                case 0x06 -> "da";
                case 0x07 -> "de";
                case 0x08 -> "el";
                case 0x0a -> "es";
                case 0x0b -> "fi";
                case 0x0c -> "fr";
                case 0x0e -> "hu";
                case 0x10 -> "it";
                case 0x11 -> "ja";
                case 0x12 -> "ko";
                case 0x13 -> "nl";
                case 0x14 -> "no";
                case 0x15 -> "pl";
                case 0x16 -> "pt";
                case 0x19 -> "ru";
                case 0x1d -> "sv";
                case 0x1f -> "tr";
                case 0x22 -> "uk";
                case 0x64 -> "fil";
                default -> "";
            };
        } catch (Throwable e) {
            return ""; // no Windows API available
        }
    }

    // ── Greek ──
    private static final String[][] EL_PAIRS = { // letter pairs read as one sound
        {"ου","ou"}, {"ού","oú"}, {"αι","e"}, {"αί","é"}, {"ει","i"}, {"εί","í"},
        {"οι","i"}, {"οί","í"}, {"μπ","b"}, {"ντ","d"}, {"γκ","g"}, {"γγ","ng"},
        {"τσ","ts"}, {"τζ","tz"}
    };
    /**
     * EL_FROM and EL_TO are parallel: the letter at index k is written EL_TO[k], and both hold 36
     * entries.
     */
    private static final String EL_FROM = "αβγδεζηθικλμνξοπρσςτυφχψωάέήίόύώϊΐϋΰ";
    private static final String[] EL_TO = {
        "a","v","g","d","e","z","i","th","i","k","l","m","n","x","o","p","r","s",
        "s","t","i","f","ch","ps","o","á","é","í","í","ó","í","ó","i","í","i","í"
    };
    /**
     * Matches letters and pairs on the lower-cased copy and uses the original text only for case
     * and for characters with no reading. At each position it tries, in order, αυ ευ ηυ, the pairs
     * in EL_PAIRS, then one letter, consuming one or two characters. Example with standard
     * letters: Ευρώπη gives Ev before the voiced ρ, then r, ó, p, i, making Evrópi.
     */
    private static String greek(String text) {
        String own = ownLanguage();
        Map<String, String> letters = own == null ? Map.of() : OWN_EL.getOrDefault(own, Map.of());
        StringBuilder b = new StringBuilder();
        String low = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < text.length();) {
            boolean upper = Character.isUpperCase(text.charAt(i));
            String t = null;
            int used = 1;
            // αυ ευ ηυ: v before a voiced sound, f before a voiceless one or at the end.
            int v = i + 1 < low.length() ? "αεηάέή".indexOf(low.charAt(i)) : -1;
            if (v >= 0 && "υύ".indexOf(low.charAt(i + 1)) >= 0) {
                boolean stress = v >= 3 || low.charAt(i + 1) == 'ύ';
                String vowel = (new String[]{"a", "e", "i"})[v % 3];
                if (stress) vowel = accent(vowel);
                char next = i + 2 < low.length() ? low.charAt(i + 2) : ' ';
                // The end of the text and any non-letter count as voiceless, so αυτό gives af,
                // then t and ó, making aftó.
                boolean voiceless = "θκξπστφχψς".indexOf(next) >= 0 || !Character.isLetter(next);
                t = vowel + (voiceless ? "f" : "v");
                used = 2;
            } else for (String[] p : EL_PAIRS) {
                if (low.startsWith(p[0], i)) {
                    // μπ and ντ read b and d only at the start of a word and mb and nd inside one,
                    // so έντεκα gives éndeka.
                    boolean start = i == 0 || !Character.isLetter(low.charAt(i - 1));
                    t = (!start && p[0].equals("μπ")) ? "mb" // inside a word
                      : (!start && p[0].equals("ντ")) ? "nd" : p[1];
                    // the own language's spelling of ου wins
                    if (p[0].startsWith("ου") && letters.containsKey("ου"))
                        t = p[0].equals("ού") ? accent(letters.get("ου")) : letters.get("ου");
                    used = 2;
                    break;
                }
            }
            // A single letter takes the own spelling first, then EL_TO, and otherwise the original
            // character with its case.
            if (t == null) {
                // final ς is looked up as σ in the own letters
                String ownSpelling = letters.get(String.valueOf(low.charAt(i) == 'ς' ? 'σ' : low.charAt(i)));
                int k = EL_FROM.indexOf(low.charAt(i));
                t = ownSpelling != null ? ownSpelling : k >= 0 ? EL_TO[k] : String.valueOf(text.charAt(i));
            }
            // Case is taken from the first character consumed, and only the first letter of its
            // spelling is made capital, so ΟΥ at the start gives Ou.
            if (upper && !t.isEmpty()) t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
            b.append(t);
            i += used;
        }
        return b.toString();
    }

    /** The own language's spelling of some Greek letters and of ου. */
    private static final Map<String, Map<String, String>> OWN_EL = Map.ofEntries(
        Map.entry("tr", Map.of("χ", "h", "ξ", "ks", "ου", "u")),
        Map.entry("de", Map.of("χ", "ch", "ου", "u")),
        Map.entry("pl", Map.of("χ", "ch", "ξ", "ks", "ου", "u")),
        Map.entry("hu", Map.of("χ", "h", "ξ", "ksz", "ου", "u", "σ", "sz", "ψ", "psz")),
        Map.entry("nl", Map.of("χ", "ch", "ξ", "ks", "ου", "oe")),
        Map.entry("fi", Map.of("χ", "h", "ξ", "ks", "ου", "u")),
        Map.entry("sv", Map.of("χ", "ch", "ξ", "ks", "ου", "o")),
        Map.entry("no", Map.of("χ", "kh", "ξ", "ks", "ου", "o")),
        Map.entry("da", Map.of("χ", "kh", "ξ", "ks", "ου", "u")),
        Map.entry("es", Map.of("χ", "j", "ου", "u")),
        Map.entry("it", Map.of("χ", "kh", "ου", "u")),
        Map.entry("pt", Map.of("χ", "kh", "ου", "u")),
        Map.entry("fr", Map.of("χ", "kh"))
    );

    /**
     * Rebuilds a Cyrillic reading from the original text with the player's spellings for ж х ц ч ш
     * щ, the glide, у, в and ы, taking the rest from UK_MAP or RU_MAP. Example for de: Юля gives
     * Ju from the glide j and у's u, then l, then ja, making Julja.
     */
    private static String ownLetters(String standard, String text) {
        if (!Config.get().readingLetters.equals("own")) return standard;
        // mother is asked directly because the own setting was already checked on the line above.
        String[] own = OWN.get(mother()); // no own spelling: the standard one
        if (own == null) return standard;
        // Whether the text is Ukrainian is decided from the text alone: only lower-case і ї є ґ
        // mark it, whatever language the caller asked for.
        boolean ukrainian = text.codePoints().anyMatch(cp -> "іїєґ".indexOf(cp) >= 0);
        StringBuilder b = new StringBuilder();
        char prev = ' ';
        for (char ch : text.toCharArray()) {
            char low = Character.toLowerCase(ch);
            int k = "жхцчшщ".indexOf(low);
            // own[6] is the glide, used in front of the vowel for я ю ё є ї and for the е case
            // below.
            String j = own[6];
            // Russian е takes the glide at the start of a word and after a vowel or a sign
            boolean afterVowel = "аеёиоуыэюояіїєъь".indexOf(Character.toLowerCase(prev)) >= 0
                    || !Character.isLetter(prev);
            // The first case that matches decides; Ukrainian и takes the ы spelling, and й is the
            // glide alone, or ï where the glide is written i.
            String t = k >= 0 ? own[k]
                     : low == 'у' ? own[7]
                     : low == 'в' ? own[8]
                     : (low == 'ы' || ukrainian && low == 'и') ? own[9]
                     // я ю ё є ї: the own glide plus the vowel
                     : low == 'я' ? j + "a" : low == 'ю' ? j + own[7] : low == 'ё' ? j + "o"
                     : low == 'є' ? j + "e" : low == 'ї' ? j + "i"
                     : low == 'й' ? (j.equals("i") ? "ï" : j)
                     : (low == 'е' && !ukrainian && afterVowel) ? j + "e" : null;
            // Anything the chain above leaves is spelled with the standard table of the detected
            // language, and a Russian е not after a vowel is written e.
            if (t == null) { // the standard letters for the rest
                t = (ukrainian ? UK_MAP : RU_MAP).get(low);
                if (t == null) t = String.valueOf(ch); // signs and the like pass through unchanged
                else if (low == 'е' && !ukrainian) t = "e";
            }
            // Capitals keep only the first letter of the spelling capital.
            if (Character.isUpperCase(ch) && !t.isEmpty())
                t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
            b.append(t);
            prev = ch;
        }
        return b.toString();
    }

    /** The string with an acute accent on its last letter, if that is a vowel. */
    private static String accent(String s) {
        // s must not be empty; only the five lower-case vowels get an accent, and any other last
        // letter leaves s unchanged, so ou gives oú.
        int last = s.length() - 1;
        char c = s.charAt(last);
        String acc = switch (c) {
            case 'a' -> "á";
            case 'e' -> "é";
            case 'i' -> "í";
            case 'o' -> "ó";
            case 'u' -> "ú";
            default -> String.valueOf(c);
        };
        return s.substring(0, last) + acc;
    }

    // ── Ukrainian ──
    private static final String[] UK = {
        "а","a","б","b","в","v","г","h","ґ","g","д","d","е","e","є","ye","ж","zh",
        "з","z","и","y","і","i","ї","yi","й","y","к","k","л","l","м","m","н","n",
        "о","o","п","p","р","r","с","s","т","t","у","u","ф","f","х","kh",
        "ц","ts","ч","ch","ш","sh","щ","shch","ь","","ю","yu","я","ya","'","","’",""
    };
    /**
     * Built from UK the same way RU_MAP is built from RU; both the ASCII apostrophe and the curly
     * one map to nothing.
     */
    private static final Map<Character, String> UK_MAP = new HashMap<>();
    static {
        for (int i = 0; i < UK.length; i += 2) UK_MAP.put(UK[i].charAt(0), UK[i + 1]);
    }

    /**
     * Letter by letter with UK_MAP and no context, so є and ї are ye and yi wherever they stand.
     * Example: Київ gives K, y, yi, v, so Kyyiv.
     */
    private static String ukrainian(String text) {
        StringBuilder b = new StringBuilder();
        for (char ch : text.toCharArray()) {
            String t = UK_MAP.get(Character.toLowerCase(ch));
            if (t == null) b.append(ch);
            else {
                if (Character.isUpperCase(ch) && !t.isEmpty())
                    t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
                b.append(t);
            }
        }
        return b.toString();
    }

    // ── Korean ── Hangul syllables split into lead, vowel and tail, with the sound
    // changes between syllables applied.
    private static final String[] KO_LEAD = {"g", "kk", "n", "d", "tt", "r", "m", "b", "pp", "s", "ss", "", "j", "jj", "ch", "k", "t", "p", "h"};
    /**
     * 21 vowels and 28 tails give 588 syllables per lead, which is where the divisors in korean
     * come from.
     */
    private static final String[] KO_VOWEL = {"a", "ae", "ya", "yae", "eo", "e", "yeo", "ye", "o", "wa", "wae", "oe", "yo", "u", "wo", "we", "wi", "yu", "eu", "ui", "i"};
    /**
     * Tail index 0 is no tail; the other entries give the sound each tail has at the end of a
     * syllable.
     */
    private static final String[] KO_TAIL = {"", "k", "k", "k", "n", "n", "n", "t", "l", "k", "m", "l", "l", "l", "p", "l", "m", "p", "p", "t", "t", "ng", "t", "t", "k", "t", "p", "t"};
    // The own language's spelling of the Latin sounds.
    private static final Map<String, Map<String, String>> OWN_KO = Map.ofEntries(
        Map.entry("tr", Map.of("j", "c", "jj", "cc", "ch", "ç", "eo", "o", "eu", "ı", "ae", "e", "oe", "ö", "ui", "ıi")),
        Map.entry("de", Map.of("j", "dsch", "jj", "tsch", "ch", "tsch", "eo", "o", "eu", "ü", "ae", "ä", "oe", "ö", "y", "j")),
        Map.entry("pl", Map.of("j", "dż", "jj", "cz", "ch", "cz", "eo", "o", "eu", "y", "ae", "e", "oe", "we", "y", "j")),
        Map.entry("hu", Map.of("j", "dzs", "jj", "cs", "ch", "cs", "s", "sz", "ss", "sz", "eo", "o", "eu", "ü", "ae", "e", "oe", "ö", "y", "j")),
        Map.entry("nl", Map.of("j", "dj", "jj", "tj", "ch", "tsj", "eo", "o", "eu", "u", "ae", "e", "u", "oe", "y", "j")),
        Map.entry("fi", Map.of("j", "dž", "jj", "tš", "ch", "tš", "eo", "o", "eu", "y", "ae", "ä", "oe", "ö", "y", "j")),
        Map.entry("sv", Map.of("j", "dj", "jj", "tj", "ch", "tj", "eo", "å", "eu", "y", "ae", "ä", "oe", "ö", "y", "j")),
        Map.entry("no", Map.of("j", "dj", "jj", "tj", "ch", "tsj", "eo", "å", "eu", "y", "ae", "æ", "oe", "ø", "y", "j")),
        Map.entry("da", Map.of("j", "dj", "jj", "tj", "ch", "tj", "eo", "å", "eu", "y", "ae", "æ", "oe", "ø", "y", "j")),
        Map.entry("fr", Map.of("j", "dj", "jj", "tch", "ch", "tch", "eo", "o", "ae", "è", "u", "ou", "y", "i")),
        Map.entry("es", Map.of("j", "y", "jj", "ch", "eo", "o", "eu", "u", "ae", "e", "y", "i")),
        Map.entry("pt", Map.of("j", "dj", "jj", "tch", "ch", "tch", "eo", "ó", "eu", "u", "ae", "é", "y", "i")),
        Map.entry("it", Map.of("eo", "o", "eu", "u", "ae", "e", "y", "i"))
        );
    // Per tail index: what stays as the tail and what moves on as the next lead
    // when the next syllable starts with the silent ㅇ.
    private static final String[][] KO_MOVE = {{"",""},{"","g"},{"","kk"},{"k","s"},{"","n"},{"n","j"},{"","n"},
                      {"","d"},{"","r"},{"l","g"},{"l","m"},{"l","b"},{"l","s"},{"l","t"},{"l","p"},{"","r"},
                      {"","m"},{"","b"},{"p","s"},{"","s"},{"","ss"},{"ng",""},{"","j"},{"","ch"},{"","k"},
                      {"","t"},{"","p"},{"",""}};
    // Tails heard as k, t and p.
    private static final Set<Integer> KO_K = Set.of(1, 2, 3, 9, 24), KO_T = Set.of(7, 19, 20, 22, 23, 25, 27), KO_P = Set.of(14, 17, 18, 26);

    /**
     * Membership test the sound-change rules use to ask whether a tail sounds as k, t or p.
     */
    private static boolean in(Set<Integer> set, int tail) { return set.contains(tail); }

    /**
     * Decodes each Hangul syllable into lead, vowel and tail indices, rewrites leads and tails
     * between neighbours, then writes each syllable out, respelling leads and vowels when own
     * letters apply. Characters outside the syllable block are copied unchanged and break the
     * chain of sound changes.
     */
    private static String korean(String text) {
        String own = ownLanguage();
        // With no own language, or one without a Korean table, letters is empty and the standard
        // letters are used.
        Map<String, String> letters = own == null ? Map.of() : OWN_KO.getOrDefault(own, Map.of());
        int[] cps = text.codePoints().toArray();
        int n = cps.length;
        // lead stays null for characters that are not Hangul syllables; the later passes use that
        // null to skip them.
        String[] lead = new String[n];
        String[] tail = new String[n];
        int[] li = new int[n], ti = new int[n];
        for (int k = 0; k < n; k++) {
            if (cps[k] >= 0xAC00 && cps[k] <= 0xD7A3) {
                int i = cps[k] - 0xAC00;
                // A syllable's offset from U+AC00 is (lead * 21 + vowel) * 28 + tail. Example: 한
                // is offset 10588, so lead 18 h, vowel 0 a, tail 4 n, giving han.
                li[k] = i / 588;
                ti[k] = i % 28;
                lead[k] = KO_LEAD[li[k]];
                tail[k] = KO_TAIL[ti[k]];
            }
        }
        // Each neighbouring pair is handled once, left to right, and only the first rule that
        // matches applies; the rules test the index arrays, which never change, so a rewritten
        // lead or tail does not trigger a further rule.
        for (int k = 0; k + 1 < n; k++) {
            if (lead[k] == null || lead[k + 1] == null || ti[k] == 0) continue;
            int t = ti[k], l = li[k + 1];
            // 국 before 어 has tail 1, whose KO_MOVE entry {"", "g"} leaves no tail and gives 어 the
            // lead g, so 한국어 becomes hangugeo.
            if (l == 11) { // silent ㅇ: the tail moves on
                tail[k] = KO_MOVE[t][0];
                // An empty moved part leaves the silent lead as it is, so a ㅇ tail keeps ng before
                // a vowel.
                if (!KO_MOVE[t][1].isEmpty() || t == 27) lead[k + 1] = KO_MOVE[t][1];
            } else if (l == 2 || l == 6) { // before ㄴ and ㅁ the stops turn nasal
                if (in(KO_K, t)) tail[k] = "ng";
                else if (in(KO_T, t)) tail[k] = "n";
                else if (in(KO_P, t)) tail[k] = "m";
                else if (t == 8 && l == 2) lead[k + 1] = "l";
            }
            else if (l == 5 && (t == 8 || t == 4)) { tail[k] = "l"; lead[k + 1] = "l"; }
            else if (l == 5) { // ㄹ after other tails is read n
                // After a ㅇ tail this gives 종로 as jongno; tails outside the k and p groups keep
                // their sound.
                lead[k + 1] = "n";
                if (in(KO_K, t)) tail[k] = "ng";
                else if (in(KO_P, t)) tail[k] = "m";
            }
            else if (t == 27 && (l == 0 || l == 3 || l == 12)) { tail[k] = ""; lead[k + 1] = l == 0 ? "k" : l == 3 ? "t" : "ch"; } // ㅎ tail aspirates the next lead
            else if (l == 18 && (in(KO_K, t) || in(KO_T, t) || in(KO_P, t))) { lead[k + 1] = in(KO_K, t) ? "k" : in(KO_P, t) ? "p" : t == 22 ? "ch" : "t"; tail[k] = ""; } // ㅎ lead aspirates the stop before it
        }
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) {
            if (lead[k] == null) { b.appendCodePoint(cps[k]); continue; }
            // The vowel index is recomputed from the code point, since only lead and tail were
            // stored.
            String ld = lead[k], vowel = KO_VOWEL[(cps[k] - 0xAC00) % 588 / 28];
            // With own letters the lead is respelled whole, a y at the start of the vowel as the
            // glide, and the rest of the vowel by itself, while tails keep the standard letters.
            // Example for de: 요 gives j plus o, so jo.
            if (!letters.isEmpty()) {
                ld = letters.getOrDefault(ld, ld);
                String glide = vowel.startsWith("y") ? letters.getOrDefault("y", "y") : "";
                String rest = vowel.startsWith("y") ? vowel.substring(1) : vowel;
                vowel = glide + letters.getOrDefault(rest, rest);
            }
            b.append(ld).append(vowel).append(tail[k]);
        }
        return b.toString();
    }
}
