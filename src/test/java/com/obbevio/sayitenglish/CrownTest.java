/*
 * Checks that the crown texture is drawn on its wearer and gone once the crown passes to someone
 * else. Before the run, Anna gets a saved profile holding one word at 90, and she joins as a bot.
 * The player then learns bread and apple. The chat lines announcing each holder mark where to
 * look, and the first frame printed after each one is searched for the texture path.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S19 as a player sees it: the crown on the wearer's head (CrownLayer), gone from it when the crown passes. */
class CrownTest {

    @Test
    void crownShowsOnTheWearer(@TempDir Path gameDir) throws IOException {
        ServerCommandsTest.fastConfig(gameDir);
        Path saved = gameDir.resolve("world/sayitenglish");
        Files.createDirectories(saved);
        // The profile is stored under the uuid ServerCommandsTest gives Anna, in the world's
        // sayitenglish folder.
        Files.writeString(saved.resolve(ServerCommandsTest.uuid("Anna") + ".json"),
                "{\"language\":\"en\",\"name\":\"Anna\",\"byLanguage\":{\"en\":{\"minecraft:dirt\":90}}}");
        String out = HostRun.run(gameDir, "click English\nclick No, I'll type\nesc\nclick Later\nbot Anna\nwait 5.5\nscreen\n"
                + ServerCommandsTest.learn("bread", "Bread") + ServerCommandsTest.learn("apple", "Apple") + "wait 5.5\nscreen\n");
        int worn = out.indexOf("[chat] Anna wears the crown"), passed = out.indexOf("[chat] Player wears the crown");
        // worn > 0 also rules out -1, a missing line. passed must come later, since the crown only
        // moves after the player learns the two words.
        assertTrue(worn > 0 && passed > worn, out);
        String crown = "sayitenglish:textures/entity/crown.png";
        assertTrue(frameText(out, worn).contains(crown), out);
        assertFalse(frameText(out, passed).contains(crown), out);
    }

    /** The text of the first frame a screen line printed after index from. */
    private static String frameText(String out, int from) {
        // Takes the first [text] line after from, up to its newline. If no such line follows,
        // indexOf gives -1, substring throws, and the test fails.
        int at = out.indexOf("[text]", from);
        return out.substring(at, out.indexOf('\n', at));
    }
}
