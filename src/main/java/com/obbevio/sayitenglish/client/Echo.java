package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.SayIt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Keeps the player's last spoken answer so it can be played back. */
public final class Echo {

    private Echo() {}

    /** Eight seconds of 16-bit mono audio at most. Once the ring is full, the oldest
     *  samples are overwritten rather than growing. */
    private static final int RATE = 16000;
    /**
     * 16000 samples per second times 2 bytes times 8 seconds gives 256,000 bytes.
     */
    private static final byte[] RING = new byte[RATE * 2 * 8];
    private static int ringPos;
    private static boolean ringFull;

    /** What the player taps to hear their own voice. */
    private static volatile byte[] answer;
    private static volatile String word = "";
    private static volatile String language = "";

    /** While the answer is being played — so a second tap does not start a
     *  second player on top of it. */
    static volatile boolean playing;

    // ---- recording -----------------------------------------------------------

    static synchronized void reset() {
        ringPos = 0;
        ringFull = false;
    }

    /** Appends microphone audio to the ring. */
    static synchronized void record(byte[] chunk, int n) {
        int at = 0;
        while (at < n) {
            // Each copy stops at the end of the ring, then continues from index 0.
            int part = Math.min(n - at, RING.length - ringPos);
            System.arraycopy(chunk, at, RING, ringPos, part);
            ringPos = (ringPos + part) % RING.length;
            // Set the first time the write position wraps to 0, and cleared only by reset().
            ringFull |= ringPos == 0;
            at += part;
        }
    }

    /** Keep the held buffer as the answer for this word, trimmed to where anything
     *  was said — the player pressing the key before speaking should not include several
     *  seconds of silence before the answer. */
    static void keep(String target, String lang) {
        byte[] all;
        synchronized (Echo.class) {
            // Nothing recorded since reset: the previous answer is kept.
            if (!ringFull && ringPos == 0) return;
            all = new byte[ringFull ? RING.length : ringPos];
            if (ringFull) {
                // When the ring is full the oldest bytes start at ringPos. They are copied first,
                // so the result is in time order.
                System.arraycopy(RING, ringPos, all, 0, RING.length - ringPos);
                System.arraycopy(RING, 0, all, RING.length - ringPos, ringPos);
            } else System.arraycopy(RING, 0, all, 0, ringPos);
        }
        // Find the voiced part, with a little quiet left on each side so
        // the first and last sound are not clipped hard. At even alignment so the
        // slicing does not corrupt sample boundaries.
        int step = 100 * RATE / 1000 * 2;
        int first = -1, last = -1;
        for (int at = 0; at + step <= all.length; at += step) {
            if (Microphone.rms(Arrays.copyOfRange(all, at, at + step),
                    step) > 0.12F) {
                if (first < 0) first = at;
                last = at + step;
            }
        }
        // If every window is quieter than 0.12, the previous answer stays.
        if (first < 0) return;
        // 4800 bytes is 2400 samples, or 150 ms at 16 kHz.
        int pad = 4800;
        // Masking the low bit keeps both ends on a 2-byte sample boundary.
        first = Math.max(0, first - pad) & ~1;
        last = Math.min(all.length, last + pad) & ~1;
        answer = Arrays.copyOfRange(all, first, last);
        word = target;
        language = lang;
    }

    // ---- playing -------------------------------------------------------------

    /** Plays the player's answer back, then says the word itself. */
    public static void play() {
        byte[] a = answer;
        Minecraft mc = Minecraft.getInstance();
        // Refuses to start while an answer is playing or while the speaker is busy, so the two
        // never overlap.
        if (a == null || playing || Speaker.busy()) {
            if (a == null) SayItClient.message(Component.translatable("sayitenglish.echo.none"), true);
            return;
        }
        SayItClient.message(Component.translatable("sayitenglish.echo.playing", word), true);
        // Set before the thread starts, so a second tap in between is refused.
        playing = true;
        // The word is spoken right after the recording, on the game thread.
        String w = word, lang = language;
        Thread t = new Thread(() -> {
            Path wav = null;
            try {
                wav = Files.createTempFile("sayit-echo", ".wav");
                Files.write(wav, WavPlayer.wav(a, RATE));
                WavPlayer.play(wav);
                // A half-second gap between the recording and the spoken word.
                Thread.sleep(500);
            } catch (Exception e) {
                SayIt.LOGGER.warn("Could not play the answer back: {}", e.toString());
            } finally {
                // Cleared and the temp file removed even when playback fails.
                playing = false;
                if (wav != null) {
                    try { Files.deleteIfExists(wav); } catch (Exception ignored) {}
                }
            }
            // Runs even when playback failed, and is handed to the game thread.
            mc.execute(() -> Speaker.say(w, lang));
        }, "sayitenglish-echo");
        // A daemon thread, so it cannot keep the game process alive on exit.
        t.setDaemon(true);
        t.start();
    }
}
