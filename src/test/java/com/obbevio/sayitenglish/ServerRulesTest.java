/*
 * Checks the pure rules under the server jobs without starting a game. Reviews step through
 * intervals of 1, 3, 7 and 30 days, each pass returning the next interval and -1 once mastered,
 * and a miss drops one step. Merging a progress file read back through packed and unpack keeps the
 * higher score per word, holds scores to 0..100, keeps reviews already present and drops unknown
 * languages.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules the server jobs rest on: review steps (S15) and merging a progress file (S24, S23). */
class ServerRulesTest {

    @Test
    void reviewsClimbOnPassesFallOneRungOnMissesAndEndMastered() {
        // Any fixed time works here, because every result is a sum of now and whole days.
        long now = 1_000_000L;
        Progress.Review r = Reviews.learned(now);
        // A new word is first due one day after it was learned.
        assertEquals(now + Reviews.DAY, r.due);
        // Due is inclusive: one millisecond before now plus DAY is not due yet, and the exact
        // moment is.
        assertFalse(Reviews.due(r, now + Reviews.DAY - 1));
        assertTrue(Reviews.due(r, now + Reviews.DAY));
        // Each pass returns the next interval in days and moves the due time: 1 goes to 3, then 3
        // goes to 7.
        assertEquals(3, Reviews.passed(r, now));
        assertEquals(7, Reviews.passed(r, now));
        // A miss falls back one rung, not to the start.
        assertEquals(3, Reviews.missed(r, now));
        assertEquals(1, r.step);
        assertEquals(now + 3 * Reviews.DAY, r.due);
        assertEquals(7, Reviews.passed(r, now));
        // Climbing again gives 7, then 30, then -1, which marks the review as mastered.
        assertEquals(30, Reviews.passed(r, now));
        assertEquals(-1, Reviews.passed(r, now));
        assertTrue(Reviews.mastered(r));
        // A mastered review is never due, even at the largest time.
        assertFalse(Reviews.due(r, Long.MAX_VALUE));
        // The first rung is the floor.
        Progress.Review fresh = Reviews.learned(now);
        // On the first step a miss stays at step 0 and returns 1 day.
        assertEquals(1, Reviews.missed(fresh, now));
        assertEquals(0, fresh.step);
    }

    @Test
    void mergeKeepsTheHigherScoreAndExistingReviewsAndCountsNewWords() {
        // mine plays the progress in memory, and file the one being merged in.
        Progress mine = new Progress();
        mine.language = "de";
        mine.words().put("minecraft:bread", 90);
        Progress.Review kept = Reviews.learned(5L);
        mine.reviews().put("minecraft:bread", kept);
        mine.sentences = 4;

        Progress file = new Progress();
        file.language = "de";
        file.words().put("minecraft:bread", 60);
        file.words().put("minecraft:apple", 250);
        file.reviews().put("minecraft:bread", Reviews.learned(9L));
        file.reviews().put("minecraft:apple", Reviews.learned(9L));
        file.mobs().add("entity.minecraft.cow");
        file.sentences = 2;
        Map<String, Integer> unknown = new LinkedHashMap<>();
        unknown.put("minecraft:stick", 80);
        file.byLanguage.put("xx", unknown);

        // The file is packed to bytes and unpacked again, so the merge works on what unpack
        // rebuilds.
        Progress back = Progress.unpack(file.packed());
        assertNotNull(back);
        // merge returns the count of words new to mine: only apple here, since bread already
        // existed.
        assertEquals(1, mine.merge(back));
        // Bread keeps the higher score, 90 over 60.
        assertEquals(90, mine.words().get("minecraft:bread"));
        // 250 from the file is held to 100.
        assertEquals(100, mine.words().get("minecraft:apple"), "scores are held to 0..100");
        // The review already in mine is kept, not replaced by the file's later one.
        assertEquals(kept, mine.reviews().get("minecraft:bread"));
        assertTrue(mine.reviews().containsKey("minecraft:apple"));
        assertTrue(mine.mobs().contains("entity.minecraft.cow"));
        // Sentences stay at 4: the file's 2 are neither added nor taken, since they are lower.
        assertEquals(4, mine.sentences);
        assertFalse(mine.byLanguage.containsKey("xx"), "an unknown language is left out");
        // Bytes that do not unpack give null rather than an exception.
        assertNull(Progress.unpack(new byte[] {1, 2, 3}));
    }
}
