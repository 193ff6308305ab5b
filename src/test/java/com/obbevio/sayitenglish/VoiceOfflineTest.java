/*
 * With consent, downloads the built-in voice and a Vosk model from the helper server, then checks
 * how they unpack and load. The voice is checked through its unpacked files, its native library
 * and a cached WAV from slow listening. The model has a ready marker, fails to load, and typing
 * still answers. The language manager installs and removes the German model and shows progress.
 * Norwegian ends on a local Whisper file that also fails to load, while the question is still
 * asked. Everything is checked through the output and the files left under
 * config/sayitenglish/models.
 */
package com.obbevio.sayitenglish;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * V3, V4 and C13, C18: with consent the built-in voice and the Vosk model come from the stand-in,
 * are unpacked and marked; the voice speaks slowly into its cache; the model (no real one) fails
 * to load and says so while typing still answers; the language manager installs and removes a
 * model with progress; Norwegian takes the local Whisper model, which fails to load the same way.
 */
class VoiceOfflineTest {

    @Test
    void downloadsUnpacksAndLoadsWithConsent(@TempDir Path gameDir) throws Exception {
        // Uses the same helper server as VoiceGroqTest and tolerates it already running.
        VoiceGroqTest.serve();
        // The two Download clicks give consent for the voice and then the model, with waits for
        // each to arrive. The slow-listen key makes the voice write into its cache. Typing answers
        // the bread question, since the model fails to load. The language manager installs German,
        // waits for it, then removes it, and switching to Norsk and giving dirt shows the
        // Norwegian question.
        String out = HostRun.run(gameDir, """
                click English
                click Yes
                click Done
                wait 0.5
                click Skip
                wait 0.5
                click Download
                wait 3.5
                click Download
                wait 2
                give bread
                wait 1.5
                key key.sayitenglish.listen_slow
                wait 1.5
                screen
                key key.sayitenglish.type
                type Bread
                enter
                wait 1
                /sayitenglish stats
                key key.sayitenglish.settings
                click Speech models
                click Install
                screen
                wait 3.5
                click Remove
                click Done
                click Learning
                click Norsk
                wait 3
                click Done
                give dirt
                wait 1.5
                screen
                """);
        // All downloads land under the game folder's config, not the world.
        Path models = gameDir.resolve("config/sayitenglish/models");

        assertTrue(out.contains("[chat] The voice for English is ready."), out);
        // The voice's tokens file shows the voice archive was unpacked into its own folder.
        assertTrue(Files.exists(models.resolve("voices/en_US-lessac-medium-int8/tokens.txt")), out);
        // found searches whole folder trees, so the native library may sit at any depth, and the
        // cache needs only one WAV.
        assertTrue(found(models, "libsherpa-onnx-jni.so") && found(models.resolve("voice-cache"), ".wav"), out);
        // The marker file shows the model was unpacked fully, even though it later fails to load.
        assertTrue(Files.exists(models.resolve("vosk-model-small-en-us-0.15/.sayitenglish-ok")), out);
        // The HUD shows the word, its IPA and the load failure together.
        assertTrue(out.contains("| Bread | /brɛd/ | The speech model failed to load."), out);
        assertTrue(out.contains("[chat] SayIt: 1 words learned"), out);
        // Progress is shown on the German line while the install runs.
        assertTrue(out.contains("Deutsch · German | Downloading "), out);
        // Remove must both report it and delete the model's folder.
        assertTrue(out.contains("Speech model removed for de") && !Files.exists(models.resolve("vosk-model-small-de-0.15")), out);
        // Whisper's load error comes up and the question is still asked in Norwegian.
        assertTrue(out.contains("not a Whisper model") && out.contains("SAY IT IN NORWEGIAN"), out);
        // For Whisper a .url file is left beside the expected model name.
        assertTrue(Files.exists(models.resolve("whisper-no-ggml-model-q5_0.bin.url")), out);
    }

    private static boolean found(Path dir, String end) throws Exception {
        // Files.walk throws on a missing folder, so an absent folder counts as not found.
        if (!Files.isDirectory(dir)) return false;
        // try-with-resources closes the walk, which holds open directory handles until it is
        // closed.
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(f -> f.getFileName().toString().endsWith(end));
        }
    }
}
