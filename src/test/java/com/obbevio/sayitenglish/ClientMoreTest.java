/*
 * Runs a scripted client session through HostRun and checks the text it prints. The checks cover a
 * teacher line after the weather changes, a faded reading shown while a key is held, a HUD panel
 * repeated over the trading screen, and the quiz and exam timing. Hooks tied to marked comment
 * lines read ChallengeSession's private static plan fields by reflection and move them into the
 * past, so due events come without waiting minutes. The gaps list is filled in script order and
 * then checked by index.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.sayitenglish.client.ChallengeSession;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An English learner playing in German: the teacher's own talk (C16), the peek key (C8), the panel over the trading
 * screen (C1), and the planned quiz and exam (C3, S4) with the planning rules.
 */
class ClientMoreTest {

    /**
     * The opening clicks choose the language and typing mode, and the clicks before Done set the
     * quiz and exam rules the gap checks depend on. Each "type" and "enter" answers one question.
     * Lines starting with "# " that match a key in run trigger a hook when they are echoed, so
     * moving them changes what the gaps record.
     */
    private static final String SCRIPT = """
            lang de_de
            click English
            click No, I'll type
            wait 0.3
            click Skip
            click Later
            # C16: rain begins and the teacher says so
            wait 1.1
            weather rain
            wait 1.1
            # quizzes always, an exam every 10 minutes
            key key.sayitenglish.settings
            click Questions
            click Quizzes
            click Advanced
            click Exam
            click Exam
            click Exam
            click Done
            give bread
            wait 0.3
            key key.sayitenglish.type
            type bread
            enter
            wait 0.3
            # one word: a quiz planned, no exam yet
            # C8: two reviews passed fade the reading; the peek key shows it
            op on
            /sayitenglish review
            wait 0.3
            key key.sayitenglish.type
            type bread
            enter
            wait 0.3
            /sayitenglish review
            wait 0.3
            key key.sayitenglish.type
            type bread
            enter
            wait 0.3
            /sayitenglish review
            wait 0.3
            screen
            hold key.sayitenglish.peek
            wait 0.1
            screen
            release key.sayitenglish.peek
            key key.sayitenglish.type
            type bread
            enter
            wait 0.3
            # C1: a trade question stays over the trading screen
            spawn villager
            use villager
            wait 0.3
            screen
            esc
            key key.sayitenglish.pause
            key key.sayitenglish.pause
            # C3: the planned quiz waits behind an open screen
            key key.sayitenglish.settings
            # the quiz is due
            wait 0.3
            screen
            esc
            wait 0.3
            screen
            key key.sayitenglish.answer1
            wait 3
            give apple
            wait 0.3
            key key.sayitenglish.type
            type apple
            enter
            wait 0.3
            give stone
            wait 0.3
            key key.sayitenglish.type
            type stone
            enter
            wait 0.3
            # three words: the exam is due
            wait 3
            quit
            """;

    /** Gaps (ms) the client planned, read when the script reaches the marked lines. */
    private final List<Long> gaps = new ArrayList<>();

    @Test
    void englishLearnerPlansAndPeeks(@TempDir Path dir) {
        String out = run(dir, SCRIPT);
        // C16
        assertTrue(out.matches("(?s).*> weather rain\n.*\\[overlay] 🗣 (It is raining|I am wet)\\. · .*"), out);
        // C8: faded, then shown while the peek key is held
        assertTrue(out.contains("[text] REVIEW IN ENGLISH | 12s | I to listen | Bread | Brot |"), out);
        // This second form, with the reading "bred" between the word and its translation, appears
        // only while the peek key is held.
        assertTrue(out.contains("[text] REVIEW IN ENGLISH | 12s | I to listen | Bread | bred | Brot |"), out);
        // C1: the HUD panel under the screen, and the same panel drawn again over it
        assertTrue(out.matches("(?s).*\\[screen] MerchantScreen \"Dorfbewohner\"\n\\[text] (TRADE IN ENGLISH [^\n]*) \\| \\1\n.*"),
                out);
        // C3: one word plans a quiz 60-100 s ahead (quizzes always; half the time 3-5 min, sometimes
        // 6-10 min) and no exam
        assertTrue(gaps.get(0) > 59_000 && gaps.get(0) <= 100_000, gaps.toString());
        // Index 1 is nextExam after one word, and 0 means no exam is planned.
        assertEquals(0L, gaps.get(1));
        // Indices 2 and 3 come from the loop that set quiz to 50 and then 25.
        assertTrue(gaps.get(2) > 179_000 && gaps.get(2) <= 300_000, gaps.toString());
        assertTrue(gaps.get(3) > 359_000 && gaps.get(3) <= 600_000, gaps.toString());
        // the due quiz waits while the settings are open, then comes
        String due = out.substring(out.indexOf("> # the quiz is due"));
        // The first screen line after the quiz is due still shows the settings, which proves the
        // quiz waited behind it.
        assertTrue(due.matches("(?s)> # the quiz is due\n> wait 0.3\n> screen\n\\[screen] SettingsScreen.*"), due);
        assertTrue(due.contains("1-4 to pick"), due);
        // three words plan the exam ten minutes ahead; when due it comes from the server
        assertTrue(Math.abs(gaps.get(4) - 600_000) < 2_000, gaps.toString());
        assertTrue(out.contains("[chat] Exam time! 3 questions about your words."), out);
    }

    /** HostRun.run; a marked comment line, echoed on the game thread, reads or moves the client's plan. */
    private String run(Path dir, String script) {
        return HostRun.run(dir, script, Map.of(
                "> # one word: a quiz planned, no exam yet", () -> {
                    // Read before anything changes, so indices 0 and 1 describe the plan after a
                    // single answer.
                    gaps.add(planned("nextQuiz"));
                    gaps.add(planned("nextExam"));
                    // The rarer settings plan further ahead (the first call only plans).
                    long kept = (long) get("nextQuiz");
                    for (int often : new int[] {50, 25}) {
                        Config.get().quiz = often;
                        set("nextQuiz", 0);
                        ChallengeSession.planQuiz(false);
                        gaps.add(planned("nextQuiz"));
                    }
                    // quiz goes back to 100 along with the saved plan before the script continues.
                    Config.get().quiz = 100;
                    set("nextQuiz", kept);
                },
                "> # the quiz is due", () -> set("nextQuiz", System.currentTimeMillis() - 1),
                "> # three words: the exam is due", () -> {
                    // Read before the plan is moved, so index 4 holds how far ahead the exam was
                    // planned.
                    gaps.add(planned("nextExam"));
                    set("nextExam", System.currentTimeMillis() - 1);
                }));
    }

    /** How far ahead the client planned it, or 0 when nothing is planned. */
    private static long planned(String field) {
        long at = (long) get(field);
        // Example: a plan at now + 90,000 gives about 90,000, and an unset 0 stays 0.
        return at == 0 ? 0 : at - System.currentTimeMillis();
    }

    /** Moves the plan: to the past when its time has come (the minutes it waits are not waited out here). */
    private static void set(String field, long at) {
        try {
            // The fields are static, so null is the target. A missing field becomes an
            // IllegalStateException, which fails the run.
            Field f = ChallengeSession.class.getDeclaredField(field);
            f.setAccessible(true);
            // setLong requires the field to be a long, or one that a long widens to.
            f.setLong(null, at);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(String field) {
        try {
            Field f = ChallengeSession.class.getDeclaredField(field);
            f.setAccessible(true);
            // Returns the value boxed; callers cast it to long.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
