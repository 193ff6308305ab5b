package com.obbevio.sayitenglish.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Korean particles change form depending on whether the word before them
 * ends in a final consonant. Text may write both forms as a marker, such as
 * {@code (을)를}, and this picks the right one.
 * <p>
 *     {@code (을)를}, {@code (이)가}, {@code (은)는}, {@code (으)로},
 *     {@code (과)와}, {@code (이)나}, {@code (아)야}, {@code (이)에요}
 *     markers are resolved against the final consonant of the word
 *     that precedes them, decomposed straight from the Hangul syllable's
 *     Unicode code point -- no dictionary, no morphological analyser.
 * </p>
 */
public final class KoreanParticles {

    private KoreanParticles() {
    }

    private static final Pattern MARKER = Pattern.compile(
            "\\(을\\)를|을\\(를\\)|이\\(가\\)|\\(이\\)가|\\(은\\)는|은\\(는\\)"
                    + "|\\(으\\)로|\\(과\\)와|과\\(와\\)|\\(와\\)과|\\(이\\)나|\\(아\\)야|\\(이\\)에요");

    /** Resolve every particle marker in {@code text} against what
     *  precedes it; lines without markers are returned untouched. */
    public static String resolve(String text) {
        if (text == null || text.indexOf('(') < 0) return text;
        Matcher m = MARKER.matcher(text);
        if (!m.find()) return text;
        StringBuilder out = new StringBuilder();
        int last = 0;
        do {
            out.append(text, last, m.start());
            // Looks at the original text before the marker, so an earlier resolved particle never
            // changes the result.
            int jongseong = finalConsonant(text, m.start());
            // -1 (no Hangul syllable, e.g. a Latin name) counts as open, so "Steve(을)를" gives 를.
            boolean closed = jongseong > 0;
            String pick = switch (m.group()) {
                case "(을)를", "을(를)" -> closed ? "을" : "를";   // object
                case "(이)가", "이(가)" -> closed ? "이" : "가";   // subject
                case "(은)는", "은(는)" -> closed ? "은" : "는";   // topic
                // Index 8 is ㄹ: 길 is 0xAE38, (0xAE38 - 0xAC00) % 28 = 568 % 28 = 8, so 길 takes 로.
                case "(으)로" -> !closed || jongseong == 8 ? "로" : "으로"; // ㄹ keeps 로
                case "(과)와", "과(와)", "(와)과" -> closed ? "과" : "와"; // "and"
                case "(이)나" -> closed ? "이나" : "나";           // "or" / "about"
                case "(아)야" -> closed ? "아" : "야";             // vocative
                case "(이)에요" -> closed ? "이에요" : "예요";     // copula polite ending
                default -> m.group();
            };
            out.append(pick);
            last = m.end();
        } while (m.find());
        out.append(text, last, text.length());
        return out.toString();
    }

    /** Final consonant index of the Hangul syllable before
     *  {@code markerStart} (skipping whitespace and § formatting codes),
     *  or -1 when that character is not a Hangul syllable. */
    private static int finalConsonant(String text, int markerStart) {
        for (int i = markerStart - 1; i >= 0; i--) {
            char c = text.charAt(i);
            // A § formatting code carries the palette letter right after
            // it ("§r", "§b") -- never treat that letter as part of the
            // preceding word's last syllable.
            if (i > 0 && text.charAt(i - 1) == '§') {
                i--;
                continue;
            }
            // A § with no letter after it is skipped like whitespace.
            if (Character.isWhitespace(c) || c == '§') continue;
            if (c < 0xAC00 || c > 0xD7A3) return -1; // not a Hangul syllable
            // Syllables are laid out in blocks of 28 finals, so the remainder is the final: 책
            // 0xCC45 gives 8261 % 28 = 1 (ㄱ), 과 0xACFC gives 252 % 28 = 0 (none).
            return (c - 0xAC00) % 28;
        }
        return -1;
    }
}
