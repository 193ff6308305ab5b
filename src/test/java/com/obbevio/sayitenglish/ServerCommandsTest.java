/*
 * Plays one scripted session through HostRun from the console and checks the text it prints. A
 * language is chosen, three words are learned by giving items and typing their names, and then
 * every /sayitenglish subcommand is run against that progress. A second bot player joins for the
 * board, the crown, races and asked sentences. A saved progress file for the bot is written under
 * world/sayitenglish before the run, so the board has a second entry to read. The run returns all
 * output as one string for the assertions, and the last checks read the JSON files left in the
 * world folder.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S1-S12, S19, S20, S22, S23: the /sayitenglish commands, joining and saving, played from the console. */
class ServerCommandsTest {

    /** A player's answer for whichever of the three learned words is asked: the wrong guesses don't end it. */
    static final String ANSWER = """
            key key.sayitenglish.type
            type Bread
            enter
            key key.sayitenglish.type
            type Apple
            enter
            key key.sayitenglish.type
            type Stick
            enter
            """;

    /**
     * Builds a script fragment that gives the item, waits one second for its question to appear,
     * opens typing with the type key, types the word and presses enter; learn("bread", "Bread")
     * yields five lines ending in "enter".
     */
    static String learn(String item, String word) {
        return "give " + item + "\nwait 1\nkey key.sayitenglish.type\ntype " + word + "\nenter\n";
    }

    /** Fast timers, so a miss comes in seconds; no update notice or key tips in the chat. */
    static void fastConfig(Path gameDir) throws IOException {
        // Files.writeString does not create parent folders, so config/ has to exist first.
        Files.createDirectories(gameDir.resolve("config"));
        // The 4-second word timer is why the exam answers below are spaced 2.5 and 3.5 seconds
        // apart, and why a miss takes seconds rather than minutes.
        Files.writeString(gameDir.resolve("config/sayitenglish.json"),
                "{\"wordSeconds\":4,\"sentenceSeconds\":5,\"sentenceCooldown\":15,\"joinTips\":false,\"updateNotice\":false}");
    }

    /**
     * Builds the name-based (type 3) UUID of "OfflinePlayer:" plus the name, so the file names
     * written and read here match the names the run writes for each player.
     */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void commandsFromTheConsole(@TempDir Path gameDir) throws IOException {
        // The config must be in place before HostRun starts, because the run is given only the
        // game folder.
        fastConfig(gameDir);
        // Anna played here before: her saved progress has a language and two words.
        Path saved = gameDir.resolve("world/sayitenglish");
        Files.createDirectories(saved);
        // The bot's saved progress holds two English words, scored 90 and 80, so the board must
        // list it with 2.
        Files.writeString(saved.resolve(uuid("Anna") + ".json"),
                "{\"language\":\"en\",\"name\":\"Anna\",\"byLanguage\":{\"en\":{\"minecraft:dirt\":90,\"minecraft:stone\":80}}}");
        // Stats, exam and run come first with no words, then three words are learned. The exam
        // answers follow its 4-second timer: ANSWER types all three words for each question and
        // only the right one counts. Leave and join test saving. With "op off", race and review
        // must be refused once two players are online. Bad and good ask commands come next, and a
        // paused racer plus the bot leaving let a one-player race start. The script ends with
        // reset and devmode.
        String out = HostRun.run(gameDir, "screen\nclick English\nclick No, I'll type\nesc\nclick Later\n"
                + "/sayitenglish stats\n/sayitenglish exam\n/sayitenglish run\n"
                + learn("bread", "Bread") + learn("apple", "Apple") + learn("stick", "Stick") + "wait 1\n"
                + "/sayitenglish stats\n/sayitenglish exam\n"
                + "wait 2.5\n" + ANSWER + ("wait 3.5\n" + ANSWER).repeat(2) + "wait 3\n"
                + "/sayitenglish run\n"
                // S23: saved on leave, loaded on join.
                + "leave\njoin\nclick Later\n/sayitenglish stats\n"
                + "bot Anna\n/sayitenglish top\n"
                + "op off\n/sayitenglish race\n/sayitenglish review\nop on\n"
                + "/sayitenglish race\nwait 0.5\n" + ANSWER + "wait 1\n"
                + "/sayitenglish review\n" + ANSWER + "wait 1\n"
                + "/sayitenglish ask Player Bad-Stem\n/sayitenglish ask Player craft notanitem\n/sayitenglish ask Anna craft\n"
                + "/sayitenglish ask Player craft bread\n/sayitenglish ask Player craft bread\nwait 6\n"
                // A racer who pauses leaves the race: once Anna leaves too, a new race can start.
                + "/sayitenglish race\nwait 0.5\nkey key.sayitenglish.pause\nwait 0.5\nkey key.sayitenglish.pause\n"
                + "leave Anna\n/sayitenglish race\nwait 0.5\n" + ANSWER + "wait 1\n"
                + "/sayitenglish run reset\n/sayitenglish run\n/sayitenglish reset\n/sayitenglish stats\n"
                + "/sayitenglish devmode\nwait 1\n");

        // S11, S12: asked for a language on joining; the starter dictionary.
        assertTrue(out.contains("[screen] LanguageScreen"), out);
        // S1, S4 (too few words), S2 before any question.
        assertTrue(out.contains("[chat] SayIt: 0 words learned, 0 sentences said, 0 items lost."), out);
        // This line only appears before the learn fragments, while the player has no words.
        assertTrue(out.contains("[chat] Learn a few more words first: an exam needs at least 3."), out);
        // A run has no tally before the first question, so stats on the run prints this.
        assertTrue(out.contains("[chat] No run yet"), out);
        // S13 passes, S22: the first word's advancement.
        assertTrue(out.contains("[chat] SayIt: 3 words learned, 0 sentences said, 0 items lost."), out);
        // Learning the first word grants the mod's advancement, announced in chat.
        assertTrue(out.contains("[chat] Player has made the advancement [SayIt]"), out);
        // S4: the exam of three, all right.
        assertTrue(out.contains("[chat] Exam time! 3 questions"), out);
        // Three questions, each answered by one word of ANSWER, make 3 of 3, which is 100%.
        assertTrue(out.contains("[chat] Exam done: 3 of 3 right (100%)."), out);
        // S2: the run's tally.
        assertTrue(out.contains("[chat] Asked: 6 · Right: 6 · Missed: 0"), out);
        // S23: after leaving and joining again the words are still there.
        assertTrue(out.indexOf("SayIt: 3 words learned", out.indexOf("[host] joined the world")) > 0, out);
        // S5: the board from Anna's saved file and the online player.
        assertTrue(Pattern.compile("\\[chat] 1\\. Player\\D*3").matcher(out).find(), out);
        // \D* skips everything up to the first digit, so the digit after the bot's name must be
        // its 2 saved words, ranked below the player's 3.
        assertTrue(Pattern.compile("\\[chat] 2\\. Anna\\D*2").matcher(out).find(), out);
        // S19: the crown goes to the best learner and is sent to the others; its advancement.
        assertTrue(out.contains("[chat] Player wears the crown with 3 words!"), out);
        // The crown message sent to the bot carries the wearer's UUID, built the same way the run
        // builds it.
        assertTrue(out.contains("[bot Anna] Crown[player=" + uuid("Player") + "]"), out);
        // S6, S7: op only once two are online.
        assertTrue(out.contains("[chat] SayIt: only an operator can do that."), out);
        // S6: both race for the same item; the player says it first; Anna's question is cancelled.
        assertTrue(out.contains("[bot Anna] Challenge[id=1, kind=race"), out);
        // The first race has both online players in it.
        assertTrue(out.contains("[chat] SayIt race! 2 players get the same word."), out);
        // \w+ accepts whichever word the race picked.
        assertTrue(Pattern.compile("\\[chat] Player won the race with \\w+ \\(100%\\)!").matcher(out).find(), out);
        // Once the player answers first, the bot's question with the same id 1 is cancelled.
        assertTrue(out.contains("[bot Anna] Cancel[id=1]"), out);
        // S20: what the others are asked.
        assertTrue(Pattern.compile("\\[bot Anna] Others\\[entries=\\[Player\\|en\\|race\\|item:minecraft:").matcher(out).find(), out);
        // S7: a review passed climbs a step.
        assertTrue(Pattern.compile("\\[chat] \\w+: next review in 3 days\\.").matcher(out).find(), out);
        // S9: a bad stem, an unknown item, an old client, a sentence asked, then busy.
        assertTrue(out.contains("[chat] SayIt: the sentence name may only use a-z, 0-9, _ and ."), out);
        // An item id with no registered item is refused before anything is asked.
        assertTrue(out.contains("[chat] SayIt: unknown item notanitem"), out);
        // The bot reports an older mod version, so a sentence cannot be asked of it.
        assertTrue(out.contains("[chat] SayIt: Anna has a SayIt older than 1.3.0"), out);
        // The first valid ask reaches one player, and the second identical ask, sent while that
        // sentence is still open, is refused as busy.
        assertTrue(out.contains("[chat] SayIt: asked 1 player(s) the sentence craft"), out);
        assertTrue(out.contains("[chat] SayIt: Player is answering another question, try again later"), out);
        // The bot is told what the player is being asked: name, language, kind and item.
        assertTrue(out.contains("[bot Anna] Others[entries=[Player|en|sentence|item:minecraft:bread]]"), out);
        // After the paused racer is out and the bot has left, the last race has only the player.
        assertTrue(out.contains("[chat] SayIt race! 1 players get the same word."), out);
        // S2: a new run; S10: this language's progress cleared.
        assertTrue(out.contains("[chat] A new run starts with your next question."), out);
        // "/sayitenglish reset" clears the progress of the current language only.
        assertTrue(out.contains("[chat] SayIt: your progress in this language was reset."), out);
        // lastIndexOf finds the final stats line, which must come after the reset message and show
        // zero words.
        assertTrue(out.lastIndexOf("SayIt: 0 words learned") > out.indexOf("was reset"), out);
        // S8: the dev questions start.
        assertTrue(out.contains("[chat] [SayIt dev] 15 test questions"), out);
        // Dev mode asks 15 test questions, and the first one is the word for the stick.
        assertTrue(out.contains("[chat] [SayIt dev] 1/15  word  minecraft:stick"), out);

        // S23: the files under the world's sayitenglish/ folder.
        String player = Files.readString(saved.resolve(uuid("Player") + ".json"));
        // The saved JSON is pretty-printed with ": " between key and value, so these searches
        // include the space.
        assertTrue(player.contains("\"language\": \"en\"") && player.contains("\"gotDictionary\": true"), player);
        // Bread was learned at 100 before the reset, so that entry must be gone from the saved
        // file.
        assertFalse(player.contains("minecraft:bread\": 100"), "reset clears the words: " + player);
        // The bot's file keeps its own words: the reset touched only the player's progress.
        assertTrue(Files.readString(saved.resolve(uuid("Anna") + ".json")).contains("\"minecraft:dirt\": 90"));
    }
}
