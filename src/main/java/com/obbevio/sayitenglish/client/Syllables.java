/*
 * Turns a target into a string to be spoken with pauses. Each whitespace-separated word is split
 * either one character at a time, for scripts where a character is a syllable, or at vowel groups
 * for alphabets. The pieces are then joined with punctuation that speech pauses at. Japanese text
 * is first passed through Japanese.katakana, so the split follows its output rather than the
 * original kanji.
 */
package com.obbevio.sayitenglish.client;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/** Cuts a target into syllables, with pauses between them, for the teacher to say slowly. */
final class Syllables {
    private Syllables() {}

    /** Vowel letters (accents stripped first) of the Latin, Cyrillic and Greek alphabets. */
    private static final String VOWELS = "aeiouyаеёиоуыэюяєіїәөүұαεηιουω";
    /** Consonant pairs that stand for one sound and stay together. */
    private static final List<String> PAIRS = List.of("ch", "sh", "th", "ph", "gh");

    /**
     * The text with its syllables set apart: one a character for Chinese, kana (by their
     * reading) and Hangul; split between vowel groups for alphabets. Syllables are joined by
     * ", " and words by ". ", so speech pauses at each.
     */
    static String split(String text, String language) {
        boolean ja = "ja".equals(language);
        String source = ja ? Japanese.katakana(text) : text;
        List<String> words = new ArrayList<>();
        for (String w : source.trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            // Example: "hello world" in English gives "hel, lo. world", because "world" has a
            // single vowel group.
            words.add(String.join(", ", everyCharacter(w) ? characters(w) : alphabetic(w, language)));
        }
        return String.join(". ", words);
    }

    /** Chinese characters, kana and Hangul: each character is a syllable. */
    private static boolean everyCharacter(String w) {
        // A single matching character is enough for the whole word to be split by character.
        return w.codePoints().anyMatch(c -> Character.isIdeographic(c)
                || Character.UnicodeScript.of(c) == Character.UnicodeScript.HIRAGANA
                || Character.UnicodeScript.of(c) == Character.UnicodeScript.KATAKANA
                || Character.UnicodeScript.of(c) == Character.UnicodeScript.HANGUL);
    }

    private static List<String> characters(String w) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < w.length(); ) {
            // offsetByCodePoints keeps a surrogate pair, a character outside the BMP, in one
            // piece.
            int end = w.offsetByCodePoints(i, 1);
            // Small kana and the long mark belong to the syllable before them.
            if (!out.isEmpty() && "ゃゅょャュョァィゥェォぁぃぅぇぉーッっ".indexOf(w.charAt(i)) >= 0) {
                out.set(out.size() - 1, out.get(out.size() - 1) + w.substring(i, end));
            } else {
                out.add(w.substring(i, end));
            }
            i = end;
        }
        return out;
    }

    /**
     * Splits before the last consonant between two vowel groups (one consonant goes with the
     * next vowel, two are shared out). Words with fewer than two vowel groups stay whole.
     */
    private static List<String> alphabetic(String w, String language) {
        // Lower-cased a letter at a time, so the positions found in low are those of w (İ as a
        // whole word lower-cases to two characters).
        StringBuilder lowered = new StringBuilder(w.length());
        for (char c : w.toCharArray()) lowered.append(Character.toLowerCase(c));
        String low = lowered.toString();
        int n = low.length();
        boolean[] vowel = new boolean[n];
        for (int i = 0; i < n; i++) {
            // The first character after NFD is the base letter, so é is looked up as e.
            char c = Normalizer.normalize(String.valueOf(low.charAt(i)), Normalizer.Form.NFD).charAt(0);
            // A leading y is a consonant (yes, yellow).
            vowel[i] = VOWELS.indexOf(c) >= 0 && !(c == 'y' && i == 0);
        }
        // A silent final e (stone, pierre) is no syllable of its own.
        if (("en".equals(language) || "fr".equals(language)) && n > 2 && low.charAt(n - 1) == 'e'
                && !vowel[n - 2]) {
            // Example: in "stone" the final e follows n, so it stops counting as a vowel and the
            // word, now with one vowel group, stays whole.
            vowel[n - 1] = false;
        }
        List<String> out = new ArrayList<>();
        int start = 0, i = 0;
        while (i < n && !vowel[i]) i++;
        while (i < n) {
            while (i < n && vowel[i]) i++;
            int next = i;
            while (next < n && !vowel[next]) next++;
            // No vowel follows: the rest belongs to this syllable.
            if (next == n) break;
            // cut starts at the last consonant before the next vowel. Example: "butter" cuts at
            // the second t, giving "but, ter".
            int cut = next - 1;
            // A pair moves the cut back one so both letters start the next syllable. Example:
            // "mother" gives "mo, ther", not "mot, her".
            if (cut > i && PAIRS.contains(low.substring(cut - 1, cut + 1))) cut--;
            if (cut < i) cut = i;
            out.add(w.substring(start, cut));
            start = cut;
            i = next;
        }
        // The last syllable takes the rest of the word, trailing consonants included; with a
        // single vowel group it is the whole word.
        out.add(w.substring(start));
        return out;
    }
}
