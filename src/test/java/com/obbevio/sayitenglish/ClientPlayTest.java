/*
 * Plays one scripted game run of a new German learner through HostRun, then checks the captured
 * output and the files the run left for traces of each client feature. The script's commands run
 * in order, so later steps depend on earlier ones: Brot must be learned before practice can ask
 * it, and the answer time must be cut down to tries before the stick is missed. After the run the
 * test reads the exported Anki deck and the config from the temporary game folder. It finds the
 * saved progress file through the chat line that names it, then deletes it and any folders it
 * emptied.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs a new German learner meets, in one game run from the console (typing engine). */
class ClientPlayTest {

    /**
     * Fed to the game as its console input, one command per line, with lines starting with # as
     * notes between steps. TODAY is swapped for the current date before the run, so the pick line
     * names the progress file the save step wrote. The Done click at 280 300 and the row click at
     * 320 74 are screen coordinates, so they rely on where those screens draw their controls.
     */
    private static final String SCRIPT = """
            click Deutsch
            click No, I'll type
            wait 0.3
            # C17: the guide's four pages
            click Next
            click Next
            click Next
            screen
            click Start
            click Later
            # harmless mistakes: the look key at nothing, an answer key with no quiz
            key key.sayitenglish.look
            key key.sayitenglish.answer1
            give bread
            wait 0.5
            screen
            # C2: an empty answer closes the window; a typed one while the word is read out counts
            key key.sayitenglish.type
            enter
            key key.sayitenglish.listen_slow
            key key.sayitenglish.type
            screen
            type Brot
            enter
            wait 0.2
            screen
            # C7: a typed answer has nothing to echo
            key key.sayitenglish.compare
            # C6
            key key.sayitenglish.pause
            screen
            key key.sayitenglish.pause
            # C9, C5
            tooltip
            look stone
            key key.sayitenglish.look
            # C11: the answer time down to tries (sent to the server on close)
            key key.sayitenglish.settings
            click Questions
            click Time
            click Time
            click Time
            # Done, clicked where it is drawn below the nine rows of options
            click 280 300
            # C1 hearts; three misses end the tries and go to the mistake book (C22)
            give stick
            wait 0.3
            key key.sayitenglish.type
            type Holz
            enter
            key key.sayitenglish.type
            type Baum
            enter
            screen
            key key.sayitenglish.type
            type Ast
            enter
            wait 0.3
            # C10: the dictionary by its item, the groups to "missed", a row clicked, practice on it
            give sayitenglish:pocket_dictionary
            use item
            screen
            click All
            click Food
            click Tools
            click Blocks
            click Other
            screen
            click 320 74
            click Practice
            wait 0.2
            screen
            key key.sayitenglish.dictionary
            click Anki
            # C15: drag the panel, save; C16: the teacher topics
            key key.sayitenglish.settings
            click Display
            click Panel:
            drag 20 20 300 150
            screen
            click Save
            click Teacher topics
            screen
            esc
            click Done
            # C21: save the progress file, clear the progress, load the file back (picked in the file dialog)
            key key.sayitenglish.settings
            click Advanced
            click Save progress
            wait 0.2
            esc
            /sayitenglish reset
            pick config/sayitenglish/export/sayit-progress-TODAY.json
            key key.sayitenglish.settings
            click Advanced
            click Load progress
            wait 0.2
            esc
            # C24: the key tips on joining again
            leave
            join
            wait 0.3
            quit
            """;

    @Test
    void germanLearnerTypesAnswers(@TempDir Path dir) throws Exception {
        // LocalDate.toString gives the date in yyyy-MM-dd form. HostRun returns everything printed
        // to out and err, so each assertion below is a substring search over that one text.
        // Passing out as the message prints the whole log when a check fails.
        String out = HostRun.run(dir, SCRIPT.replace("TODAY", LocalDate.now().toString()));
        // C17, C12
        assertTrue(out.contains("[text] Back | Start | Rewards  (4/4)"), out);
        // the look key at nothing
        assertTrue(out.contains("[overlay] Nothing there to name."), out);
        // C1: the panel
        assertTrue(out.contains("SAY IT IN GERMAN | 12s | I to listen | Brot | Bread | Typing only  Y to type"), out);
        // C2: empty answer closed the window, the typed word passed while it was read out
        assertTrue(out.contains("[screen] TypeAnswerScreen \"Type it in German\""), out);
        // A 100% score shows that the Brot typed while the slow read-out was playing was accepted.
        assertTrue(out.contains("[text] Unlocked! | Brot | Score: 100%"), out);
        assertTrue(out.contains("[overlay] Nothing to compare yet"), out);
        assertTrue(out.contains("[text] SayIt paused (B)"), out);
        assertTrue(out.contains("[overlay] SayIt is back."), out);
        assertTrue(out.contains("[tooltip] Bread | Brot"), out);
        assertTrue(out.contains("[overlay] Stein  (Stone)"), out);
        // C11 -> the server's tries mode; C1 hearts and the heard line
        assertTrue(out.contains("| ❤♡♡ | I to listen |"), out);
        // The typed miss is echoed on the panel as the heard line, with its score.
        assertTrue(out.contains("Heard: Holz (20%)"), out);
        // The third miss, Ast, uses up the last heart, and the stick goes away with this chat
        // line.
        assertTrue(out.contains("[chat] Stick was deleted"), out);
        // C22: the missed stick in the dictionary's missed group
        assertTrue(out.contains("[screen]   button \"Missed 1\""), out);
        // C10: practice (the missed stick is no learned word, so a learned one is asked)
        assertTrue(out.contains("PRACTICE IN GERMAN | ❤❤❤ | I to listen | Brot | Bread"), out);
        // The deck is found by its sayit-de- prefix, since the rest of its name is not fixed by
        // the test. Exactly one must exist, and it must hold Brot followed by a tab.
        List<Path> anki;
        try (var s = Files.list(dir.resolve("config/sayitenglish/export"))) {
            anki = s.filter(f -> f.getFileName().toString().startsWith("sayit-de-")).toList();
        }
        assertEquals(1, anki.size());
        assertTrue(Files.readString(anki.get(0)).contains("Brot\t"));
        // C15
        assertTrue(out.contains("[screen]   button \"Panel: Custom\""), out);
        // The settings are checked on disk, not only on screen: the custom panel position comes
        // from the drag, and wordSeconds 0 comes from the three Time clicks.
        String config = Files.readString(dir.resolve("config/sayitenglish.json"));
        assertTrue(config.contains("\"hudPosition\": \"custom\""), config);
        assertTrue(config.contains("\"wordSeconds\": 0"), config);
        // C16
        assertTrue(out.contains("[screen] TeacherTopicsScreen"), out);
        // C21: the file goes where the game runs (Minecraft's working directory is the game folder)
        var saved = java.util.regex.Pattern.compile("\\[chat] Progress saved: (.+)").matcher(out);
        assertTrue(saved.find(), out);
        Path file = Path.of(saved.group(1).strip());
        assertTrue(Files.readString(file).contains("minecraft:bread"));
        // At least one new word must be reported; the [1-9]\d* pattern rejects zero. This holds
        // only because the reset cleared the progress before the file was loaded back.
        assertTrue(out.matches("(?s).*\\[chat] Progress loaded: [1-9]\\d* new words\\..*"), out);
        // The file lies outside the temporary folder, so the test has to remove it itself.
        Files.delete(file);
        // and the folders it made there, when left empty
        for (Path d = file.getParent(); d != null && (d.endsWith("export") || d.endsWith("sayitenglish") || d.endsWith("config"));
                d = d.getParent()) {
            // The listing stream is closed by the try so the folder can be deleted afterwards.
            try (var left = Files.list(d)) {
                if (left.findAny().isPresent()) break;
            }
            Files.delete(d);
        }
        // C24
        assertTrue(out.contains("[chat] SayIt keys: U settings · B pause · Y type · O dictionary · I listen"), out);
    }
}
