/*
 * Scores an answer against a target. Both are reduced to lower-case code points with punctuation
 * and spacing dropped, compared by edit distance, and the distance is turned into a percentage of
 * the longer string. The public words method supplies the cleaned word list used for that
 * reduction.
 */
package com.obbevio.sayitenglish;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** How close a heard or typed answer is to the target, 0..100. */
public final class Scorer {
    private Scorer() {}

    private static final Set<String> ARTICLES = Set.of("a", "an", "the");

    /**
     * 100 minus the share of letters that would have to change, with case, punctuation and
     * spacing left out. In English mode accents count for nothing and a leading article may be
     * said or left out.
     */
    public static int score(String heard, String target, boolean english) {
        int[] a = letters(heard, english);
        int[] b = letters(target, english);
        // Null, blank or punctuation-only input leaves no letters, and it scores 0 instead of
        // dividing by zero.
        if (a.length == 0 || b.length == 0) return 0;
        // Example: "brot" against "bread" needs two substitutions and one insertion, so the
        // distance is 3; over length 5 that gives 100 - 60 = 40.
        return Math.max(0, Math.round(100f - 100f * distance(a, b) / Math.max(a.length, b.length)));
    }

    /** The text's words: compatibility-normalised, lower case, without punctuation. */
    public static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        String clean = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{M}\\p{N}]+", " ");
        for (String w : clean.trim().split(" ")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** The code points compared: the words run together. */
    private static int[] letters(String text, boolean english) {
        List<String> w = words(text);
        // The article is dropped only when another word follows, so a lone "a" still counts as
        // letters.
        if (english && w.size() > 1 && ARTICLES.contains(w.get(0))) w = w.subList(1, w.size());
        String s = String.join("", w);
        // NFD splits an accented letter into its base letter and combining marks, and the marks
        // are then removed, so "café" compares as "cafe".
        if (english) s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return s.codePoints().toArray();
    }

    /** Levenshtein distance: insertions, deletions and substitutions. */
    private static int distance(int[] a, int[] b) {
        int[] prev = new int[b.length + 1], cur = new int[b.length + 1];
        for (int j = 0; j <= b.length; j++) prev[j] = j;
        for (int i = 1; i <= a.length; i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length; j++) {
                // Takes the cheapest of an insertion or a deletion (+1) and a match (+0) or
                // substitution (+1) from the row above.
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a[i - 1] == b[j - 1] ? 0 : 1));
            }
            // Swapping the two rows reuses their arrays, so memory stays at two rows of b's
            // length; after the last swap prev holds the final row.
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length];
    }
}
