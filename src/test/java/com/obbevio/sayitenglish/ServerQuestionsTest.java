/*
 * Plays a scripted session in which the world, not a command, brings the questions, and grades
 * them from the client side. Settings clicks first set the level, strikes, penalty and creature
 * lock. The script then uses a cow, a piglin and a villager, misses an item, crafts bread, pauses
 * and asks a holiday greeting. One hook stands in for the microphone: when a marker line runs, it
 * sends the client's graded result for the open question, so the trade question can be passed over
 * the trading screen. The assertions read chat, host and screen lines and the config the settings
 * screen saved.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.sayitenglish.client.ChallengeSession;
import com.obbevio.sayitenglish.platform.ClientPlatform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S13, S14, S16, S17, S18, S21, S24: questions the world brings, graded from the client; rules from the client. */
class ServerQuestionsTest {

    @Test
    void questionsFromTheWorld(@TempDir Path gameDir) throws IOException {
        // fastConfig writes a config whose only closing brace is the last character.
        ServerCommandsTest.fastConfig(gameDir);
        Path cfg = gameDir.resolve("config/sayitenglish.json");
        // No biome or nearby-creature questions, so what the player does is what is asked.
        Files.writeString(cfg, Files.readString(cfg).replace("}", ",\"biomes\":false,\"creatures\":false}"));
        // The hook map is keyed by an echoed script line; when "> # a spoken answer" appears, the
        // hook sends a Result for the open question's id with score 100 and answer "Emerald", as
        // the client does after grading speech. The villager's name is said first, because under
        // the creature lock the trade question only comes once the name is known. The crafting
        // round is repeated six times.
        String out = HostRun.run(gameDir, "click English\nclick No, I'll type\nesc\nclick Later\n"
                // S24: rules from the settings screen (single player: the player is the operator).
                + "key key.sayitenglish.settings\nclick Questions\nclick Level:\nclick Strikes:\nclick Strikes:\nclick Penalty\n"
                + "click Advanced\nclick Creature lock\nclick Done\n"
                // S16: the creature lock.
                + "spawn cow\nuse cow\nwait 0.5\nkey key.sayitenglish.type\ntype Cow\nenter\nwait 0.5\nuse cow\n"
                // S17: the piglin wish.
                + "spawn piglin\nlook piglin\nkey key.sayitenglish.look\nclick Gravel\nwait 0.5\n"
                + "key key.sayitenglish.type\ntype Gravel\nenter\nwait 0.5\n"
                // Under the lock, a hostile creature is not held back but asks its name.
                + "give gold_ingot\nuse piglin\nwait 0.5\nkey key.sayitenglish.type\ntype Piglin\nenter\n"
                // S13: a miss takes the item and counts a strike.
                + "give apple\nwait 6\n/sayitenglish stats\n"
                // S14: crafting brings a sentence.
                + ("stat crafted bread\nwait 1.5\nscreen\nkey key.sayitenglish.type\ntype I made a bread\nenter\n"
                        + "key key.sayitenglish.type\ntype I crafted a bread\nenter\n").repeat(6) + "wait 0.5\n/sayitenglish stats\n"
                // S18: the trade question over the villager's screen (once its name is said).
                + "spawn villager\nuse villager\nwait 0.5\nkey key.sayitenglish.type\ntype Villager\nenter\nwait 0.5\n"
                + "use villager\nwait 0.5\nscreen\n# a spoken answer passes the trade question\nwait 0.5\nesc\n"
                // Pausing cancels the running question.
                + "key key.sayitenglish.pause\nwait 0.5\nkey key.sayitenglish.pause\n"
                // S21: the holiday greeting's gift (the date only decides when it is asked).
                + "op on\n/sayitenglish ask Player holidays\nwait 0.5\n"
                + "key key.sayitenglish.type\ntype Happy holidays!\nenter\n"
                + "key key.sayitenglish.type\ntype Merry Christmas!\nenter\nwait 0.5\n"
                + "/sayitenglish stats\n",
                // What the client sends once the microphone's answer is graded (typing can't answer over a screen).
                Map.of("> # a spoken answer", () -> ClientPlatform.I.sendToServer(
                        new Packets.Result(ChallengeSession.current.id(), 100, "Emerald"))));

        // S16: the cow can't be used before its name is said; afterwards it can.
        assertTrue(out.contains("[host] using Cow was cancelled"), out);
        // Under the creature lock, using the cow before its name is said is refused with this chat
        // line.
        assertTrue(out.contains("[chat] Say the name of the Cow first!"), out);
        // After "Cow" is typed, the second use goes through.
        assertTrue(out.contains("[host] Player used Animal['Cow'"), out);
        // S17: the wish, then the piglin admires the gold.
        assertTrue(out.contains("[chat] The piglin will think about Gravel (60% chance)."), out);
        // Gold on a piglin is hostile-creature use; it goes through once its name is said.
        assertTrue(out.contains("[host] Player used Piglin['Piglin'"), out);
        // The villager is also locked until its name is said.
        assertTrue(out.contains("[chat] Say the name of the Villager first!"), out);
        // S18: the trade question stays over the trading screen.
        assertTrue(out.contains("[screen] MerchantScreen"), out);
        assertTrue(out.contains("TRADE IN ENGLISH"), out);
        // (?s) lets .* run across lines; the pass lowers one trade's price by some whole amount of
        // some item.
        assertTrue(out.matches("(?s).*\\[chat] Well said! \\S+ now costs \\d+ \\S+ less\\..*"), out);
        // S21: the greeting's gift.
        assertTrue(out.contains("[chat] A holiday gift for you!"), out);
        // S13: the miss drops the apple (the penalty set from the settings); strikes set to 3.
        assertTrue(out.contains("[chat] Apple was dropped (best try in English: 0%)."), out);
        // Strikes were stepped to 3 in the settings, so after the first miss two remain.
        assertTrue(out.contains("[chat] Careful: 2 more misses and you die."), out);
        // The missed apple counts as one item lost.
        assertTrue(out.contains("[chat] SayIt: 1 words learned, 0 sentences said, 1 items lost."), out);
        // S14: the craft sentence.
        assertTrue(out.contains("SAY THE SENTENCE IN ENGLISH"), out);
        // The six crafting rounds add exactly one sentence said.
        assertTrue(out.contains("[chat] SayIt: 1 words learned, 1 sentences said, 1 items lost."), out);
        // S24: pausing, then the greeting is asked; the passed trade question learned its word.
        assertTrue(out.contains("[overlay] SayIt paused."), out);
        // The trade question's pass adds a word, and the holiday greeting adds a sentence.
        assertTrue(out.contains("[chat] SayIt: 2 words learned, 2 sentences said, 1 items lost."), out);
        String config = Files.readString(cfg);
        // The rules set from the settings screen are written into the config file.
        assertTrue(config.contains("\"strikes\": 3") && config.contains("\"creatureLock\": true")
                && config.contains("\"penalty\": \"drop\""), config);
    }
}
