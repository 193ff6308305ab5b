/*
 * Drives a voice session end to end with a real microphone path. The helper web server is started,
 * espeak-ng renders "cobblestone" to a WAV, and the script goes through the microphone and
 * listening setup. It answers one word by typing, sets an online key, lets two questions be
 * spoken, and then changes the key so the service refuses it. Hooks on echoed lines choose which
 * WAV to play, and the "Microphone opened" log line plays it through paplay two seconds later. The
 * assertions read the device list, the copied download link, the HUD overlays and the refusal.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubweb.StubWeb;

/**
 * V1 and V2: the microphone screen lists the stand-in device; a challenge opens the microphone,
 * the gate cuts what was played into the device and Groq's stand-in transcribes it; without a key
 * and with a refused key the HUD says why; compare (C7) plays the spoken answer back. C18's "fetch it myself" on the way.
 */
class VoiceGroqTest {

    @Test
    void answersSpokenThroughGroq(@TempDir Path gameDir) throws Exception {
        // The helper server must be listening before the run tries to reach it.
        serve();
        // One WAV serves both spoken questions, cobblestone and torch.
        Path wav = speak(gameDir, "cobblestone");
        // Holds the WAV to play at the next microphone opening; it is only set by the give hooks,
        // so the dirt question's opening plays nothing.
        AtomicReference<Path> next = new AtomicReference<>();
        String out = HostRun.run(gameDir, """
                click English
                click Yes
                screen
                click Done
                wait 0.5
                click Skip
                wait 0.5
                click Later
                wait 3.5
                click fetch it myself
                key key.sayitenglish.settings
                click Listening
                click Done
                give dirt
                wait 1.5
                screen
                key key.sayitenglish.type
                type Dirt
                enter
                key key.sayitenglish.settings
                click
                type gsk_standin
                click Done
                give cobblestone
                wait 8
                key key.sayitenglish.compare
                wait 3
                key key.sayitenglish.settings
                click gsk_standin
                type X
                click Done
                give torch
                wait 8
                screen
                """, Map.of("> give cobblestone", () -> next.set(wav), "> give torch", () -> next.set(wav),
                // The question's microphone has opened: now the player speaks.
                "[sayitenglish-audio] INFO sayitenglish - Microphone opened", () -> {
                    // getAndSet(null) takes the WAV once, so a second opening for the same
                    // question stays silent.
                    Path say = next.getAndSet(null);
                    if (say != null) playLater(say);
                }));

        // The microphone screen must list the monitor of the sound device the test plays into.
        assertTrue(out.contains("button \"Monitor of Stand-in\""), out);
        // "fetch it myself" puts the model's download link on the clipboard instead of downloading
        // it.
        assertTrue(out.contains("[clipboard] https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip"), out);
        // Before a key is typed, the listening mode reports that no key is set.
        assertTrue(out.contains("No Groq key set."), out);
        // The cobblestone WAV was heard and its word shown on the overlay.
        assertTrue(out.contains("[overlay] 🗣 Cobblestone"), out);
        // C7: the spoken answer played back, then the word.
        assertTrue(out.contains("[overlay] Your answer, then: Cobblestone"), out);
        // After the key is edited, the service answers 401 and the HUD shows it.
        assertTrue(out.contains("Online speech error: HTTP 401"), out);
    }

    /** The stand-in server, unless it already runs (stubs/services). */
    static void serve() throws Exception {
        try {
            // Serves on port 443 from the current folder.
            StubWeb.start(Path.of(""), 443);
        } catch (BindException e) {
            // Already served.
        }
    }

    /** A WAV of the words in espeak-ng's klatt voice, which pocketsphinx hears best. */
    static Path speak(Path dir, String words) throws Exception {
        // Spaces become underscores, so several words still make one file name.
        Path wav = dir.resolve(words.replace(' ', '_') + ".wav");
        // Runs espeak-ng with the en-us voice in the klatt variant at 140 words a minute, writing
        // the speech with -w to the WAV instead of playing it.
        Process p = new ProcessBuilder("espeak-ng", "-v", "en-us+klatt", "-s", "140", "-w", wav.toString(), words)
                .inheritIO().start();
        // A WAV of only 44 bytes or less is just the header, so anything larger holds audio.
        assertTrue(p.waitFor() == 0 && Files.size(wav) > 44, "espeak-ng made no " + wav);
        return wav;
    }

    /** Plays the WAV into the sound device two seconds from now, when the game has read the word out. */
    static void playLater(Path wav) {
        // The sound has to come while the game's own code keeps running, so it is played from
        // another thread.
        Thread t = new Thread(() -> {
            try {
                // The two seconds give the game time to read the word out before the answer is
                // heard.
                Thread.sleep(2000);
                new ProcessBuilder("paplay", wav.toString()).inheritIO().start().waitFor();
            } catch (Exception e) {
                // An exception here ends only this thread; the test still fails through the
                // missing overlay.
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive after the test ends.
        t.setDaemon(true);
        t.start();
    }
}
