/*
 * Plays a Japanese learner's run from one script and checks the printed screens, overlays,
 * tooltips and chat. It covers readings, romaji and kana answers, recall mode, immersion and the
 * bedtime quiz. The script also writes a panel screenshot into the temporary folder; the image's
 * path is formatted into the script before the run.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Japanese learner: readings, romaji and kana answers, recall, immersion, quizzes and the mic screens. */
class ClientReadingsTest {

    /**
     * The single %s marks where the screenshot path goes. Recall mode and immersion are switched
     * on before the stick is given, so the listen key pressed right after it is refused, and bou
     * is typed afterwards. Night and sleep come last, once the other words are learned.
     */
    private static final String SCRIPT = """
            screen
            click 日本語
            click No, I'll type
            wait 0.3
            click Skip
            click Later
            key key.sayitenglish.settings
            click Microphone
            screen
            esc
            click Done
            give bread
            wait 1
            screen
            shot %s
            key key.sayitenglish.type
            type pan
            enter
            screen
            give stone
            wait 0.3
            key key.sayitenglish.type
            type いし
            enter
            screen
            give apple
            wait 0.3
            key key.sayitenglish.type
            type りんご
            enter
            screen
            # C23, C5: the block looked at, with its reading
            look stone
            key key.sayitenglish.look
            # C4: recall mode refuses the word while half the time is left
            key key.sayitenglish.settings
            click Questions
            click Mode
            click Display
            click Immersion
            click Quiz input
            click Done
            give stick
            wait 0.3
            screen
            key key.sayitenglish.listen
            key key.sayitenglish.type
            type bou
            enter
            screen
            # C8: immersion names the held item in Japanese; the own-language key shows it back
            wait 1.1
            give bread
            tooltip
            hold key.sayitenglish.own_language
            wait 0.1
            tooltip
            release key.sayitenglish.own_language
            # C3: the bedtime quiz opens the quiz screen for the mouse
            time night
            sleep
            wait 3.2
            screen
            click 1.
            wait 0.2
            quit
            """;

    @Test
    void japaneseLearner(@TempDir Path dir) {
        Path shot = dir.resolve("hud.png");
        // The script's shot command writes the image to this path.
        String out = HostRun.run(dir, SCRIPT.formatted(shot));
        // C12: the language screen, the microphone screen from the settings
        assertTrue(out.contains("[screen] LanguageScreen \"Which language do you want to learn?\""), out);
        assertTrue(out.contains("[screen] MicrophoneScreen"), out);
        // C1, C23: the word with its reading
        assertTrue(out.contains("SAY IT IN JAPANESE | 12s | I to listen | パン | pan | Bread | Typing only"), out);
        // The check only asks for a non-empty image file; its pixels are not read.
        assertTrue(shot.toFile().length() > 0);
        // C2: romaji and kana answers
        assertTrue(out.contains("Unlocked! | パン | Score: 100%"), out);
        assertTrue(out.contains("Unlocked! | 石 | Score: 100%"), out);
        assertTrue(out.contains("Unlocked! | リンゴ | Score: 100%"), out);
        // The look overlay shows the word in kanji, its kana reading and its romaji, then the
        // English name.
        assertTrue(out.contains("[overlay] 石 · いし · ishi  (Stone)"), out);
        // C4
        assertTrue(out.contains("[overlay] Try to say it yourself first!"), out);
        assertTrue(out.contains("Unlocked! | 棒 | Score: 100%"), out);
        // C8
        assertTrue(out.contains("[tooltip] パン | pan · Bread"), out);
        assertTrue(out.contains("[tooltip] Bread | パン · pan"), out);
        // C3
        assertTrue(out.contains("[chat] Bedtime quiz"), out);
        assertTrue(out.contains("[screen] QuizScreen"), out);
    }
}
