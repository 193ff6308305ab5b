/*
 * Static helpers that move a Progress.Review along the DAYS ladder by mutating it in place;
 * mastered is the one test for having left the ladder, and due and passed build on it.
 */
package com.obbevio.sayitenglish;

/**
 * Spaced review. A word starts at step 0, due one day later; each clean say climbs
 * a rung of {@code DAYS}, each miss falls back a rung. Past the last rung it's
 * mastered and leaves the rotation.
 *
 * Times are epoch milliseconds; a day is {@link #DAY} of them.
 */
public final class Reviews {
    private Reviews() {
    }

    /** Intervals in days, one per step. */
    public static final int[] DAYS = {1, 3, 7, 30};

    public static final long DAY = 86_400_000L;

    public static Progress.Review learned(long now) {
        var r = new Progress.Review();
        r.step = 0;
        r.due = now + DAYS[0] * DAY;
        return r;
    }

    public static boolean mastered(Progress.Review r) {
        return r.step >= DAYS.length;
    }

    public static boolean due(Progress.Review r, long now) {
        return !mastered(r) && now >= r.due;
    }

    /** A clean say. Returns the next gap in days, or -1 when mastered. */
    public static int passed(Progress.Review r, long now) {
        // Example: step 2 becomes 3, due now plus 30 days, returns 30; from step 3 it becomes 4,
        // mastered, with due left unchanged.
        r.step++;
        if (mastered(r))
            return -1;
        r.due = now + DAYS[r.step] * DAY;
        return DAYS[r.step];
    }

    /** A miss. One rung, not a reset. Returns the gap before asking again. */
    public static int missed(Progress.Review r, long now) {
        // From step 4 this drops to 3, returning a mastered word to review in 30 days; step 0
        // stays 0.
        r.step = Math.max(0, r.step - 1);
        r.due = now + DAYS[r.step] * DAY;
        return DAYS[r.step];
    }
}
