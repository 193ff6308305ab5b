/*
 * Reads the main sources as text and checks them against en_us.json. Every translation key the
 * code names must exist, and every literal key's %s slots must match the arguments its call
 * passes. Keys built by concatenation are covered by families: a prefix with the values it can
 * take, read either from arrays in the sources or from live code. A prefix found in the sources
 * but absent from families is reported too. Problems are gathered in a sorted set and compared
 * with the empty string, so one failure lists them all.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every key the code reads is in en_us.json, with as many %s slots as the call passes. */
class LangKeysTest {

    /**
     * The path is relative, so the test must run with the project root as its working directory.
     */
    private static final Path SRC = Path.of("src/main/java/com/obbevio/sayitenglish");

    @Test
    void enUsHoldsEveryKeyTheCodeUses() throws IOException {
        JsonObject lang = JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/sayitenglish/lang/en_us.json"))).getAsJsonObject();
        Map<String, String> files = new HashMap<>();
        try (Stream<Path> s = Files.walk(SRC)) {
            // Sources under fabric and neoforge are skipped. Files are keyed by bare file name, so
            // family arrays are looked up by names such as Config.java.
            for (Path p : s.filter(p -> p.toString().endsWith(".java")
                    && !p.toString().contains("/fabric/") && !p.toString().contains("/neoforge/")).toList()) {
                files.put(p.getFileName().toString(), Files.readString(p));
            }
        }
        // The sources are joined into one text so the key scans below cover every file at once.
        String all = String.join("\n", files.values());

        // The key families the code builds by concatenation, with the values each can take.
        List<String> codes = Languages.ALL.stream().map(Languages.Lang::code).toList();
        List<String> stems = new ArrayList<>(List.of(Actions.STEMS));
        stems.addAll(array(files.get("ChallengeManager.java"), "CUSTOM_STEMS"));
        stems.addAll(List.of("mine", "break", "craft", "cook", "kill", "hurt", "rain", "day", "night",
                "nether", "end", "overworld", "holidays", "new_year"));
        String config = files.get("Config.java");
        Map<String, List<String>> families = new HashMap<>();
        families.put("sayitenglish.lang.", codes);
        families.put("sayitenglish.grammar.", codes);
        // Keys under sayitenglish.s. carry a .0 after each stem.
        families.put("sayitenglish.s.", stems.stream().map(s -> s + ".0").toList());
        families.put("sayitenglish.menu.tab.", array(files.get("SettingsScreen.java"), "TABS"));
        families.put("sayitenglish.engine.", array(config, "ENGINES"));
        families.put("sayitenglish.voice.engine.", array(config, "TTS_ENGINES"));
        families.put("sayitenglish.voice.type.", array(config, "VOICE_TYPES"));
        families.put("sayitenglish.mode.", array(config, "MODES"));
        families.put("sayitenglish.penalty.", array(config, "PENALTIES"));
        families.put("sayitenglish.hud.lost.", array(config, "PENALTIES"));
        families.put("sayitenglish.unlock.", array(config, "UNLOCKS"));
        families.put("sayitenglish.ja_reading.", array(config, "JAPANESE_READINGS"));
        families.put("sayitenglish.rules.repeat_", array(config, "REPEATS"));
        families.put("sayitenglish.rules.quiz_", array(config, "QUIZ"));
        families.put("sayitenglish.difficulty.", Stream.concat(Config.PRESETS.stream().map(Config.Preset::name),
                Stream.of("custom")).toList());
        families.put("sayitenglish.panel.", Stream.concat(array(config, "HUD_POSITIONS").stream(),
                Stream.of("custom")).toList());
        families.put("sayitenglish.theme.", array(files.get("UiTheme.java"), "THEMES"));
        families.put("sayitenglish.group.", array(files.get("DictionaryScreen.java"), "GROUPS"));
        families.put("sayitenglish.topics.", array(files.get("TeacherTopicsScreen.java"), "keys"));
        families.put("sayitenglish.guide.", array(files.get("GuideScreen.java"), "PAGES").stream()
                .flatMap(p -> Stream.of(p + ".title", p + ".text")).toList());
        families.put("key.sayitenglish.", array(files.get("GuideScreen.java"), "KEYS"));
        families.put("key.sayitenglish.answer", List.of("1", "2", "3", "4"));
        // The desc family is key plus every name in SettingsScreen written as a quoted lower-case
        // word followed by two boolean literals and a closing bracket. For example, "foo", true,
        // false) yields foo.
        families.put("sayitenglish.desc.", Stream.concat(Stream.of("key"),
                matches(files.get("SettingsScreen.java"), "\"([a-z_]+)\", (?:true|false), (?:true|false)\\)")).toList());
        families.put("sayitenglish.rules.level_", List.of("0", "1", "2"));
        families.put("sayitenglish.rules.teacher_talk_", List.of("0", "1", "2"));
        families.put("sayitenglish.mastery.", List.of("0", "1", "2", "3"));
        families.put("sayitenglish.zh_reading.", List.of("zhuyin", "pinyin"));
        families.put("sayitenglish.reading_letters.", List.of("own", "standard"));
        families.put("sayitenglish.accent.", List.of("native", "great", "good", "clear"));
        families.put("sayitenglish.chat.goal_", List.of("words", "extras", "reviews"));
        families.put("sayitenglish.voice.problem.", List.of("nokey", "badkey", "quota", "error"));
        families.put("sayitenglish.download_ask.", List.of("title", "text"));
        families.put("sayitenglish.voice_ask.", List.of("title", "text"));
        families.put("sayitenglish.n.", IntStream.rangeClosed(1, 12).mapToObj(String::valueOf).toList());

        TreeSet<String> problems = new TreeSet<>();
        // These two keys are always required, whether or not the code spells them out.
        TreeSet<String> used = new TreeSet<>(List.of("item.sayitenglish.pocket_dictionary",
                "key.category.sayitenglish.main"));
        // Literal keys, and the prefixes the code adds a value to ("sayitenglish." alone is a startsWith test).
        Matcher m = Pattern.compile("\"((?:key\\.|item\\.)?sayitenglish\\.[a-z0-9_.]*)\"(\\s*\\+)?").matcher(all);
        while (m.find()) {
            String k = m.group(1);
            // A key counts as a prefix when a + follows it or it ends in . or _. Such a key must
            // appear in families; any other key is checked as it stands.
            if (m.group(2) != null || k.endsWith(".") || k.endsWith("_")) {
                if (!k.equals("sayitenglish.") && !families.containsKey(k)) problems.add("family the test does not know: " + k);
            } else if (!k.equals("sayitenglish.json")) {
                used.add(k);
            }
        }
        // Each family adds prefix plus value, for example sayitenglish.n. with 1 to 12 gives
        // sayitenglish.n.1 to sayitenglish.n.12.
        families.forEach((prefix, values) -> values.forEach(v -> used.add(prefix + v)));
        for (String k : used) if (!lang.has(k)) problems.add("missing: " + k);

        // The %s slots of each literal key against the arguments its call passes.
        m = Pattern.compile("(translatable|translatableWithFallback|I18n\\.get)\\(\\s*\"([a-z0-9_.]+)\"").matcher(all);
        while (m.find()) {
            // translatableWithFallback takes a fallback string after the key, which is not a slot
            // argument. For translatableWithFallback("k", "x", a) the two commas minus one give 1.
            int args = arguments(all, m.end()) - (m.group(1).equals("translatableWithFallback") ? 1 : 0);
            String k = m.group(2);
            // Keys absent from the file are skipped here; the loop above reports them as missing.
            if (lang.has(k) && slots(lang.get(k).getAsString()) != args) {
                problems.add(k + ": " + slots(lang.get(k).getAsString()) + " slots, called with " + args);
            }
        }
        assertEquals("", String.join("\n", problems));
    }

    /** The quoted strings or numbers of {@code name = {...}} in a source. */
    private static List<String> array(String source, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\\{([^}]*)}").matcher(source);
        // Fails with the array's name when the source has no such assignment.
        if (!m.find()) throw new AssertionError("no array " + name);
        // Only the first array of that name is read, up to its first closing brace. Items are
        // quoted strings or integers: {"a", "b"} gives a and b, and {0, -1} gives 0 and -1.
        return matches(m.group(1), "\"([^\"]*)\"|(-?\\d+)").toList();
    }

    private static Stream<String> matches(String text, String regex) {
        // Each match yields group 1, or group 2 when group 1 did not take part.
        return Pattern.compile(regex).matcher(text).results()
                .map(r -> r.group(1) != null ? r.group(1) : r.group(2));
    }

    /** The number of arguments after the key, counting commas at the call's own depth. */
    private static int arguments(String s, int i) {
        // Starts just after the key's closing quote at depth 0, so the call's own closing bracket
        // is the first closer seen there and ends the count. In translatable("k", a, f(b, c)) the
        // two commas at depth 0 count, and the one inside f, at depth 1, does not, giving 2.
        int depth = 0, args = 0;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                // Skips string and char literals, stepping over each backslash and the character
                // after it, so commas and brackets inside quotes are not counted.
                for (i++; s.charAt(i) != c; i++) if (s.charAt(i) == '\\') i++;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                // The depth is compared before it is lowered, so only a closer at depth 0 returns.
                if (depth-- == 0) return args;
            } else if (c == ',' && depth == 0) {
                args++;
            }
        }
        // Reached only when the text ends before the call closes.
        return args;
    }

    /** How many arguments a translation reads: the highest %n$s, or the count of plain %s. */
    private static int slots(String text) {
        // %% is a literal percent sign, removed first so that %%s is not read as a slot.
        String t = text.replace("%%", "");
        int n = 0;
        for (Matcher m = Pattern.compile("%(\\d+)\\$s").matcher(t); m.find(); ) n = Math.max(n, Integer.parseInt(m.group(1)));
        // Numbered and plain slots are counted apart, and the larger wins. "%2$s of %1$s" gives 2,
        // and "%s and %s" gives 2; the plain pattern does not match %1$s, because of the digit and
        // $ in between.
        return Math.max(n, (int) Pattern.compile("%s").matcher(t).results().count());
    }
}
