/*
 * Runs one long scripted game to check what misses cost, what world events ask and when
 * advancements fire. The config keeps only what the run itself brings: typing answers, no quiz,
 * and no biome, creature, number or color questions. The player's saved progress sits just below
 * every threshold: 99 words, 9 sentences and a six-day streak up to yesterday. A single pass then
 * crosses all the thresholds at once. The script misses items, changes the penalty and crown from
 * the settings screen, sprints and fishes for sentences, sleeps for the bedtime quiz, and the
 * assertions search the output and the two files it saves.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S13 penalties and strikes, S14 events, S19 hiding the crown, S22 thresholds, S25 bedtime quiz: one game run. */
class ServerEventsTest {

    /** Fast timers, typing only, nothing asked but what the run brings; plus the given settings. */
    static void config(Path gameDir, String more) throws IOException {
        // writeString does not create the config folder, so it is made first.
        Files.createDirectories(gameDir.resolve("config"));
        // The "more" text is spliced in just before the closing brace, so it must be
        // comma-separated JSON pairs with no trailing comma.
        Files.writeString(gameDir.resolve("config/sayitenglish.json"), "{\"wordSeconds\":4,\"sentenceSeconds\":5,"
                + "\"sentenceCooldown\":15,\"joinTips\":false,\"updateNotice\":false,\"engine\":\"typing\","
                + "\"micAsked\":true,\"guideSeen\":true,\"ttsEngine\":\"system\",\"quiz\":0,\"biomes\":false,"
                + "\"creatures\":false,\"numbers\":false,\"colors\":false," + more + "}");
    }

    /** The player's saved progress: English chosen, every kind of question allowed. */
    static void progress(Path gameDir, String more) throws IOException {
        // The saved file goes where the run loads it, under world/sayitenglish, named by the UUID
        // helper from ServerCommandsTest.
        Path saved = gameDir.resolve("world/sayitenglish");
        Files.createDirectories(saved);
        // "more" is appended after gotDictionary, so the same no-trailing-comma rule as in config
        // holds.
        Files.writeString(saved.resolve(ServerCommandsTest.uuid("Player") + ".json"),
                "{\"language\":\"en\",\"name\":\"Player\",\"level\":2,\"gotDictionary\":true," + more + "}");
    }

    @Test
    void penaltiesEventsThresholdsCrownAndBedtimeQuiz(@TempDir Path gameDir) throws IOException {
        // With wipe and extra hearts, a miss wipes the item, bans it and costs two hearts, and
        // three misses in a row kill the player.
        config(gameDir, "\"penalty\":\"wipe\",\"extraPenalty\":\"hearts\",\"strikes\":3,\"streakRewards\":false");
        // Near every threshold: 99 words, 9 sentences, a six-day streak up to yesterday.
        StringBuilder words = new StringBuilder("\"minecraft:stick\":90");
        // 98 generated ids plus the stick make 99 words, so learning bread brings the count to
        // 100.
        for (int i = 0; i < 98; i++) {
            words.append(",\"minecraft:word_").append(i).append("\":80");
        }
        // lastDay is yesterday as an epoch day and the streak is 6, so a pass today makes the
        // seventh day.
        progress(gameDir, "\"byLanguage\":{\"en\":{" + words + "}},\"sentences\":9,\"streak\":6,\"lastDay\":"
                + (LocalDate.now().toEpochDay() - 1));
        // The config path is kept so the settings the run writes back can be read after it.
        Path cfg = gameDir.resolve("config/sayitenglish.json");
        // Two apples are given and the 5.5-second wait outlasts the 4-second word timer, so the
        // word is missed. The settings clicks switch the penalty to effects and step the extra
        // penalty twice to mobs. Cookie, carrot and egg are then missed in a row, which is three
        // strikes, and "hurt 0" respawns the dead player. Sprinting and the fish_caught stat each
        // bring a sentence, and both sentences are typed. Night and sleep start the bedtime quiz.
        String out = HostRun.run(gameDir, "bot Anna\nop on\n"
                // S13: wipe and the extra hearts; the banned apple is taken on sight.
                + "give apple 2\nwait 5.5\nstatus\ngive apple\nwait 0.5\n"
                // A pass: the hundredth word, the seventh day; the strikes start over.
                + "give bread\nwait 0.5\nkey key.sayitenglish.type\ntype Bread\nenter\n"
                // S24/S13: effects and the extra mobs, set from the settings; S19: the crown hidden.
                + "key key.sayitenglish.settings\nclick Questions\nclick Penalty\nclick Extra penalty\nclick Extra penalty\n"
                + "click Display\nclick Wear the crown\nclick Done\n"
                + "give cookie\nwait 5.5\nstatus\ngive carrot\nwait 5.5\ngive egg\nwait 5.5\nleave Anna\nhurt 0\n"
                // (hurt 0 on the dead player: Respawn.) S14: running (an action, after two looks), then a catch 15 s later.
                + "move sprint on\nwait 4.5\nscreen\nmove sprint off\n"
                + "key key.sayitenglish.type\ntype I am running.\nenter\nkey key.sayitenglish.type\ntype I run fast.\nenter\n"
                + "wait 12.5\nstat custom fish_caught\nwait 2.1\nscreen\n"
                + "key key.sayitenglish.type\ntype I caught a fish.\nenter\nkey key.sayitenglish.type\ntype I like fishing.\nenter\n"
                // S25: the bedtime quiz.
                + "time night\nsleep\nwait 3\nscreen\n/sayitenglish stats\n");

        // S13: wipe takes and bans, the extra penalty takes two hearts, the ban holds.
        assertTrue(out.contains("[chat] Apple was wiped from the world around you and is now banned"), out);
        // 20 health less two hearts (4 points) gives 16.0.
        assertTrue(out.contains("[host] Player health 16.0"), out);
        assertTrue(out.contains("[chat] Apple is banned (Hardcore) and was taken."), out);
        // Effects keep the item and give a bad effect; the extra penalty brings hostile mobs.
        assertTrue(Pattern.compile("\\[host] Player health 16\\.0, food 20, effects \\[[\\w, ]*(slowness|mining_fatigue|weakness|hunger|blindness|glowing)[\\w, ]*], near \\[.*(Zombie|Skeleton|Creeper|spider|husk|stray)")
                .matcher(out).find(), out);
        // A pass resets the strikes: "2 more" comes twice, then the third miss in a row kills.
        assertTrue(out.indexOf("[chat] Careful: 2 more misses and you die.")
                < out.lastIndexOf("[chat] Careful: 2 more misses and you die."), out);
        // The second miss after the pass leaves one strike.
        assertTrue(out.contains("[chat] Careful: 1 more misses and you die."), out);
        // The third miss in a row must both print the message and kill the player.
        assertTrue(out.contains("[chat] 3 misses in a row: you are out!") && out.contains("[chat] Player died"), out);
        // S22: ten and fifty on joining, a hundred, the streak and ten sentences by passes.
        for (String a : new String[] {"Ten Words", "Fifty Words", "A Hundred Words", "Every Day", "Talker"}) {
            // Ten and Fifty are granted on join, since the file already holds 99 words. A Hundred,
            // Every Day and Talker come from the bread pass and the sentences.
            assertTrue(out.contains("[chat] Player has made the advancement [" + a + "]"), a + "\n" + out);
        }
        // S19: worn, then hidden: the other player is told nobody wears it.
        assertTrue(out.contains("[chat] Player wears the crown with 99 words!"), out);
        // An empty player field tells the bot that nobody wears the crown, and it must come after
        // the crown was first announced.
        assertTrue(out.lastIndexOf("[bot Anna] Crown[player=]") > out.indexOf("wears the crown"), out);
        String saved = Files.readString(gameDir.resolve("world/sayitenglish/" + ServerCommandsTest.uuid("Player") + ".json"));
        // Hiding the crown is saved in the player's progress, not in the config.
        assertTrue(saved.contains("\"hideCrown\": true"), saved);
        String config = Files.readString(cfg);
        // The settings screen writes its changes into the config file.
        assertTrue(config.contains("\"penalty\": \"effects\"") && config.contains("\"extraPenalty\": \"mobs\""), config);
        // S14: the action and the stat each bring their sentence.
        assertTrue(Pattern.compile("\\[text] SAY THE SENTENCE IN ENGLISH \\| \\ds \\| I to listen \\| I (am running|run fast)\\.")
                .matcher(out).find(), out);
        // \d matches the seconds left on the 5-second sentence timer shown in the HUD text.
        assertTrue(Pattern.compile("\\[text] SAY THE SENTENCE IN ENGLISH \\| \\ds \\| I to listen \\| I (caught a fish|like fishing)\\.")
                .matcher(out).find(), out);
        // S25: the bed quiz asks from the learned words.
        assertTrue(out.contains("[chat] Bedtime quiz: three quick questions before you sleep."), out);
        // The bedtime quiz asks which word is the English one, using words the player has learned.
        assertTrue(out.contains("WHICH IS IT IN ENGLISH?"), out);
        // 99 saved words plus bread make 100, and 9 saved sentences plus the running and fishing
        // sentences make 11.
        assertTrue(out.contains("[chat] SayIt: 100 words learned, 11 sentences said, 3 items lost."), out);
    }
}
