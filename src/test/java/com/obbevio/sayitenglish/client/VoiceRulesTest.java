/*
 * Checks the voice helpers without starting a game host. The utterance gate is fed hand-made
 * chunks of silence or a sine tone, and its callback sorts each piece it emits into finals or
 * partials by the last flag. The two WAV writers wrap the same PCM, and javax.sound reads each
 * result back, parsing the header on its own. Model archives are built as zips in three layouts
 * and unpacked, and Whisper model files are checked against their URL note files.
 */
package com.obbevio.sayitenglish.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the voice jobs rest on: the utterance gate, the WAV header, the model layouts. */
class VoiceRulesTest {

    /**
     * 100 ms of 16 kHz mono 16-bit audio: 16000 × 2 bytes × 0.1 s = 3200 bytes.
     */
    private static final int CHUNK = 3200;

    /** 100 ms of a 16-bit tone of the given amplitude (0 is silence). */
    private static byte[] chunk(int amplitude) {
        // Each sample takes two bytes, so the loop fills CHUNK / 2 = 1600 samples.
        byte[] b = new byte[CHUNK];
        for (int i = 0; i < CHUNK / 2; i++) {
            // A step of 0.3 radians per sample gives a steady tone whose peak is the amplitude,
            // for example ±8000 for loud.
            int v = (int) (amplitude * Math.sin(i * 0.3));
            // Little-endian 16-bit: the low byte comes first and the high byte (v >> 8) second;
            // the byte casts keep only 8 bits each.
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    @Test
    void gateCutsUtterances() {
        List<byte[]> finals = new ArrayList<>();
        List<byte[]> partials = new ArrayList<>();
        // A piece with last = true goes to finals and any other piece to partials, so the test can
        // count both kinds.
        UtteranceGate gate = new UtteranceGate((pcm, last) -> (last ? finals : partials).add(pcm));
        byte[] quiet = chunk(0), loud = chunk(8000);
        // Ten quiet chunks come first, so there is silence for the gate to take its pre-roll from.
        for (int i = 0; i < 10; i++) gate.feed(quiet, CHUNK);
        for (int i = 0; i < 12; i++) gate.feed(loud, CHUNK);
        for (int i = 0; i < 4; i++) gate.feed(quiet, CHUNK);
        assertTrue(finals.isEmpty(), "four quiet chunks don't end it");
        // The fifth quiet chunk after the speech ends the utterance: 3 pre-roll + 12 loud + 5
        // quiet = 20 chunks, or 64000 bytes.
        gate.feed(quiet, CHUNK);
        // Three chunks of pre-roll, the speech and the five quiet ones; one partial at ten chunks.
        assertEquals(1, finals.size());
        assertEquals((3 + 12 + 5) * CHUNK, finals.get(0).length);
        assertEquals(1, partials.size());

        // A long utterance is cut at 60 chunks.
        for (int i = 0; i < 70; i++) gate.feed(loud, CHUNK);
        assertEquals(2, finals.size());
        assertEquals(60 * CHUNK, finals.get(1).length);

        // Flushing sends what was caught (the ten chunks after the cut), but not a blip of three.
        gate.flush();
        assertEquals(3, finals.size());
        // Three loud chunks are too short to count, so flushing them adds nothing and finals stays
        // at 3.
        for (int i = 0; i < 3; i++) gate.feed(loud, CHUNK);
        gate.flush();
        assertEquals(3, finals.size());

        // A steady hum raises the floor: a sound that starts an utterance in a quiet room doesn't over it.
        UtteranceGate fresh = new UtteranceGate((pcm, last) -> finals.add(pcm));
        for (int i = 0; i < 5; i++) fresh.feed(quiet, CHUNK);
        fresh.feed(chunk(150), CHUNK);
        for (int i = 0; i < 6; i++) fresh.feed(quiet, CHUNK);
        assertEquals(4, finals.size());
        // Two hundred chunks at 70 raise this gate's floor, so the same 150 chunk no longer starts
        // an utterance and the count stays 4.
        UtteranceGate hum = new UtteranceGate((pcm, last) -> finals.add(pcm));
        for (int i = 0; i < 200; i++) hum.feed(chunk(70), CHUNK);
        hum.feed(chunk(150), CHUNK);
        for (int i = 0; i < 6; i++) hum.feed(chunk(70), CHUNK);
        assertEquals(4, finals.size());
    }

    @Test
    void wavHeadersReadBack() throws Exception {
        byte[] pcm = new byte[3200];
        // A nonzero byte placed off the start makes the byte-for-byte comparison catch a header
        // that shifts or drops data.
        pcm[11] = 17;
        // wav is not public, so it is reached by reflection; invoking it on null works because it
        // is static.
        Method groq = WhisperEngine.class.getDeclaredMethod("wav", byte[].class);
        groq.setAccessible(true);
        check((byte[]) groq.invoke(null, (Object) pcm), 16000, pcm);
        check(WavPlayer.wav(pcm, 22050), 22050, pcm);
    }

    private static void check(byte[] wav, int rate, byte[] pcm) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat f = in.getFormat();
            assertEquals(rate, f.getSampleRate());
            assertEquals(16, f.getSampleSizeInBits());
            assertEquals(1, f.getChannels());
            assertFalse(f.isBigEndian());
            // 16-bit mono is 2 bytes per frame, so 3200 bytes must read back as 1600 frames.
            assertEquals(pcm.length / 2, in.getFrameLength());
            assertArrayEquals(pcm, in.readAllBytes());
        }
    }

    @Test
    void voskArchivesOfEveryLayoutLandInTheModelFolder(@TempDir Path dir) throws Exception {
        String name = "vosk-model-small-en-us-0.15";
        // A top folder of another name, the model's files loose at the root, and a top folder of its own name.
        for (String top : new String[]{"vosk-model-en-us-0.15-lgraph/", "", name + "/"}) {
            // top.length() differs for each layout (0 for loose files), so each archive unpacks
            // into its own folder.
            Path into = Files.createDirectories(dir.resolve("m" + top.length()));
            Path zip = into.resolve("download.zip");
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
                for (String f : new String[]{"README", "am/final.mdl", "conf/model.conf"}) {
                    z.putNextEntry(new ZipEntry(top + f));
                    z.write(f.getBytes(StandardCharsets.UTF_8));
                }
            }
            VoskEngine.unzipModel(zip, into, name);
            // Each entry's content is its own relative path, so reading 'am/final.mdl' back proves
            // that this entry landed at that path, whatever the top folder was.
            assertEquals("am/final.mdl", Files.readString(into.resolve(name).resolve("am/final.mdl")), top);
            assertTrue(Files.exists(into.resolve(name).resolve("conf/model.conf")), top);
            assertTrue(Files.exists(into.resolve(name).resolve("README")), top);
        }
    }

    @Test
    void whisperModelsCountOnlyFromTheirSource(@TempDir Path dir) throws Exception {
        // The file name is taken from the last part of this URL, and the model files below share
        // it.
        String small = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin";
        Path de = dir.resolve("whisper-de-ggml-small-q5_1.bin");
        Files.writeString(de, "model");
        // No note beside it: only the Hungarian file (saved before notes were kept) counts.
        assertFalse(LocalWhisperEngine.sameSource(de, small));
        Path hu = dir.resolve("whisper-hu-ggml-small-q5_1.bin");
        Files.writeString(hu, "model");
        assertTrue(LocalWhisperEngine.sameSource(hu, small));
        // A note decides alone.
        try (OutputStream o = Files.newOutputStream(dir.resolve("whisper-hu-ggml-small-q5_1.bin.url"))) {
            o.write("https://example.org/other/ggml-small-q5_1.bin\n".getBytes(StandardCharsets.UTF_8));
        }
        // The note names a different URL, so the Hungarian file no longer counts even though it
        // did with no note.
        assertFalse(LocalWhisperEngine.sameSource(hu, small));
        // A matching note makes the German file count, although it did not count without one.
        Files.writeString(dir.resolve("whisper-de-ggml-small-q5_1.bin.url"), small + "\n");
        assertTrue(LocalWhisperEngine.sameSource(de, small));
    }
}
