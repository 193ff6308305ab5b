/*
 * Drives one scripted session of the game host through typing, the voice screen and the problem
 * report, then checks the transcript it returns, the saved config file and the uploaded log.
 * HostRun.run gets a single text script of clicks, keys, typed text and waits, plus a hook that
 * deletes latest.log partway through. The transcript is then searched with plain contains checks
 * and regexes. The steps rely on their order: the typed answer comes before the stats command, Try
 * before Save, and the first Report before the log is deleted.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * V5, C14, V4 (system voice, ElevenLabs), C18 (later), C19 and C20: a player without a microphone
 * types; the voice screen's controls, Try without and with an ElevenLabs key, Save; the update
 * notice; the problem report uploaded, and failing without a log.
 */
class VoiceScreenTest {

    @Test
    void typesAndSetsTheVoiceAndReports(@TempDir Path gameDir) throws Exception {
        VoiceGroqTest.serve();
        // Each click acts on whatever screen the step before it left open, so moving a line
        // changes what later clicks hit; the waits give the host time before the next step reads
        // the screen.
        String out = HostRun.run(gameDir, """
                click English
                click No, I'll type
                wait 0.5
                click Skip
                wait 0.5
                click Later
                give bread
                wait 1.5
                screen
                key key.sayitenglish.type
                type Bread
                enter
                wait 1
                /sayitenglish stats
                key key.sayitenglish.settings
                click Voice:
                click Voice type
                click Engine
                wait 1
                click Voice: Default
                screen
                click Try
                click Save
                wait 1
                click Voice:
                screen
                wait 3
                click Engine
                click Try
                wait 1.5
                screen
                click
                type sk_standin
                click Try
                wait 6
                screen
                click Save
                click Advanced
                click Report
                wait 1.5
                # no log
                click Report
                wait 1
                """, Map.of("> # no log", () -> {
                    // The hook is keyed by the echoed '# no log' line, so the log is deleted
                    // between the two Report clicks: the first report has a log and the second
                    // finds none. Files.delete throws checked exceptions, which this lambda cannot
                    // pass on, so they are rethrown unchecked to fail the run.
                    try {
                        Files.delete(gameDir.resolve("logs/latest.log"));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }));

        assertTrue(out.contains("[chat] SayIt 1.1.0 is out"), out);
        assertTrue(out.contains("[chat] OK, the computer's own voice reads for now."), out);
        assertTrue(out.contains("| Bread | /brɛd/ | Typing only"), out);
        // The absent 'Microphone opened' line shows that the typing path never started recording.
        assertTrue(out.contains("[chat] SayIt: 1 words learned") && !out.contains("Microphone opened"), out);
        // The negative lookahead accepts any 'Voice:' button label except Default, such as 'Voice:
        // Alex', so the check passes whichever system voice got picked.
        assertTrue(out.contains("button \"Engine: Computer\"") && Pattern.compile("button \"Voice: (?!Default)[^\"]+\"").matcher(out).find(), out);
        // Saved right after Try: the reopened screen still shows the saved engine.
        assertTrue(out.startsWith("button \"Engine: Computer\"", out.indexOf("button \"Engine:", out.indexOf("> click Save"))), out);
        assertTrue(out.contains("ElevenLabs needs your API key."), out);
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: one occurrence gives two pieces. Only the Try pressed before a
        // key was typed may show the warning.
        assertEquals(1, out.split("ElevenLabs needs your API key.", -1).length - 1, out);
        // Try-with-resources closes the directory stream that Files.list opens; exactly one cached
        // file is expected, left by the Try made with the key.
        try (var s = Files.list(gameDir.resolve("config/sayitenglish/voice-cache/elevenlabs"))) {
            assertEquals(1, s.count());
        }
        // The file reflects the last Save, which came after the key was typed and Try was pressed,
        // so it must hold the ElevenLabs engine and that key.
        JsonObject c = JsonParser.parseString(Files.readString(gameDir.resolve("config/sayitenglish.json"))).getAsJsonObject();
        assertEquals("elevenlabs", c.get("ttsEngine").getAsString());
        assertEquals("sk_standin", c.get("elevenKey").getAsString());
        assertEquals("man", c.get("voiceType").getAsString());
        assertTrue(c.getAsJsonObject("voices").has("en"), c.toString());

        // Group 1 is the whole link copied to the clipboard, which must also appear in chat; group
        // 2 is only the id, used below to fetch the raw log.
        Matcher link = Pattern.compile("\\[clipboard] (https://mclo\\.gs/(\\w+))").matcher(out);
        assertTrue(link.find() && out.contains("[chat] Log sent: " + link.group(1)), out);
        // This is a real request to the public mclo.gs API, so the test needs network access.
        String log = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://api.mclo.gs/1/raw/"
                + link.group(2))).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(log.contains("sayitenglish loaded") && log.contains("[chat] <player> joined the game"), log);
        // The second Report ran after latest.log was deleted, so it must fail with this line.
        assertTrue(out.contains("[chat] The log could not be sent."), out);
    }
}
