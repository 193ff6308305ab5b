package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.SayIt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Microphone capture.
 * <p>
 * Two interchangeable capture paths: OpenAL (preferred on Linux) and Java
 * Sound. The engine only ever sees byte chunks of 16 kHz mono 16-bit audio.
 * <p>
 * The microphone gets picked when it opens (display name, or empty = the
 * system default). A chosen microphone that is missing falls back to the
 * system default.
 */
public final class Microphone {

    private Microphone() {}

    /** Target format recognition works with: 16 kHz, 16-bit, mono. */
    public static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);

    /**
     * The capture thread also writes this field when it switches formats, outside the lock, so it
     * is volatile.
     */
    private static volatile Source line;

    /** The capture formats in order of preference: the 16 kHz mono target first;
          any other format is captured as it is and converted. */
    private static final AudioFormat[] FORMATS = {
            FORMAT,
            new AudioFormat(48000f, 16, 2, true, false),
            new AudioFormat(48000f, 16, 1, true, false),
            new AudioFormat(44100f, 16, 2, true, false),
            new AudioFormat(48000f, 24, 2, true, false),
    };

    /** Format index (in FORMATS) that last delivered sound: tried first on the
          next open. */
    private static volatile int goodFormat;

    /** Capture thread of the current microphone. */
    private static Thread reader;

    /** Loudness of the last recorded chunk, within 0..1, for the HUD. */
    public static volatile float level;

    /** No sound at all in the last moments: the microphone is open but the system does not give it. */
    public static volatile boolean deadSilent;
    /**
     * 20 chunks × 100 ms = 2 s.
     */
    private static final int DEAD_CHUNKS = 20; //~2 s of all-zero input

    /** Microphone names: with OpenAL first when it is preferred, with the Java
      *  Sound names otherwise or as fallback. */
    public static List<String> devices() {
        // The OpenAL names are used only when that list is not empty. Otherwise Java Sound is
        // listed.
        if (preferOpenAl()) {
            List<String> al = OpenAlMicrophone.devices();
            if (!al.isEmpty()) return new ArrayList<>(al);
        }
        List<String> names = new ArrayList<>();
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                Mixer mixer = AudioSystem.getMixer(mi);
                boolean ok = false;
                // A mixer is listed if it accepts any of the FORMATS. The same name appears only
                // once.
                for (AudioFormat f : FORMATS)
                    ok |= mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, f));
                if (ok && !names.contains(mi.getName())) names.add(mi.getName());
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        if (names.isEmpty()) names.addAll(OpenAlMicrophone.devices());
        return names;
    }

    /**
     * Capture line of the given format from the chosen microphone.
     */
    private static TargetDataLine openLine(String chosen, AudioFormat format)
            throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        // A null or blank name means the system default.
        if (chosen == null || chosen.isBlank())
            return (TargetDataLine) AudioSystem.getLine(info);
        boolean found = false;
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            if (!mi.getName().equals(chosen)) continue;
            found = true;
            try {
                Mixer mixer = AudioSystem.getMixer(mi);
                if (mixer.isLineSupported(info))
                    return (TargetDataLine) mixer.getLine(info);
            } catch (IllegalArgumentException | SecurityException ignored) {
                // found is already true here, so a failing mixer leads to the exception below, not
                // to the default.
                break;
            }
        }
        // The named microphone exists but rejects this format. Throwing lets the caller try the
        // next format on the same device.
        if (found) throw new LineUnavailableException("format not supported by " + chosen);
        SayIt.LOGGER.warn("Chosen microphone not found, using the system default: {}", chosen);
        return (TargetDataLine) AudioSystem.getLine(info);
    }

    /** A chunk source, either behind Java Sound or OpenAL. */
    interface Source {
        int read(byte[] chunk);

        /** Index of the capture format (in FORMATS), or -1. */
        default int format() { return -1; }

        boolean running();

        void stop();

        void release();
    }

    /** Recording is running right now. */
    public static synchronized boolean isOpen() {
        return line != null;
    }

    /**
     * Starts the capture from the configured microphone, feeding the chunks to **sink**.
     * Returns the start success.
     */
    public static synchronized boolean start(BiConsumer<byte[], Integer> sink) {
        return start(Config.get().microphone, sink);
    }

    /** Capture from a specific microphone: through OpenAL when it is preferred,
      *  otherwise through Java Sound, each falling back to the other. */
    public static synchronized boolean start(String device,
                                             BiConsumer<byte[], Integer> sink) {
        // Any running capture is stopped first, so there is never more than one reader thread.
        stop();
        Source source;
        if (preferOpenAl()) {
            source = OpenAlMicrophone.open(device);
            if (source == null) source = openJava(device);
            else SayIt.LOGGER.info("Microphone opened through OpenAL");
        } else {
            source = openJava(device);
            if (source == null) {
                source = OpenAlMicrophone.open(device);
                if (source != null) SayIt.LOGGER.info("Microphone opened through OpenAL");
            }
        }
        if (source == null) return false;
        line = source;
        // This is a mutable holder, so the reader can swap the source and its finally releases the
        // current one.
        Source[] cur = {source};
        deadSilent = false;
        reader = new Thread(() -> {
            try {
                // 3200 bytes = 1600 samples, which is 100 ms of 16 kHz 16-bit mono.
                byte[] chunk = new byte[3200]; //~100 ms
                int zeroChunks = 0;
                while (cur[0].running()) {
                    Source src = cur[0];
                    int n = src.read(chunk);
                    // Empty reads are skipped; the loop only ends when running() turns false.
                    if (n <= 0) continue;
                    level = rms(chunk, n);
                    if (zeroChunks >= 0) {
                        //Counts all-zero chunks from the start; the first chunk
                        //with sound stops the counting for good (-1)
                        zeroChunks = allZero(chunk, n) ? zeroChunks + 1 : -1;
                        //Only silence since opening: try the next capture format
                        if (zeroChunks >= DEAD_CHUNKS && src.format() >= 0
                                && src.format() < FORMATS.length - 1) {
                            Source next = openJava(device, src.format() + 1);
                            if (next != null) synchronized (Microphone.class) {
                                // A stop() while the next format opened: it is let go, and the
                                // loop ends on the stopped source.
                                if (line != src) {
                                    next.release();
                                    continue;
                                }
                                SayIt.LOGGER.info("Microphone sent only silence, trying {}",
                                        FORMATS[next.format()]);
                                // The old source is released only after the next one has opened.
                                src.release();
                                cur[0] = next;
                                // line points at the new source, so stop() stops the source
                                // actually being read.
                                line = next;
                                zeroChunks = 0;
                                continue;
                            }
                        }
                        // The first chunk with sound fixes this format as the one tried first on
                        // the next open.
                        if (zeroChunks < 0 && src.format() >= 0) goodFormat = src.format();
                        deadSilent = zeroChunks >= DEAD_CHUNKS;
                    }
                    //Mute the input while the speaker is playing
                    if (Speaker.busy()) Arrays.fill(chunk, 0, n, (byte) 0);
                    Echo.record(chunk, n);
                    try {
                        // The same array is refilled by the next read.
                        sink.accept(chunk, n);
                    } catch (RuntimeException e) {
                        SayIt.LOGGER.warn("Speech engine failed on a chunk: {}", e.toString());
                    }
                }
            } finally {
                cur[0].release();
                level = 0f;
            }
        }, "sayitenglish-mic");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /** Policy of the capture backend: OpenAL when forced, or on Linux when it
      *  has devices and Java Sound is not forced. */
    private static boolean preferOpenAl() {
        // The system property forces OpenAL even off Linux.
        if (Boolean.getBoolean("sayitenglish.openalMic")) return true; //forced
        return LINUX && !Boolean.getBoolean("sayitenglish.javaMic")
                && !OpenAlMicrophone.devices().isEmpty();
    }

    /** Running on Linux. */
    private static final boolean LINUX =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");

    private static Source openJava(String device) {
        // For example, a remembered index 2 tries formats 2..4, then 0..4.
        Source s = openJava(device, goodFormat);
        //The remembered format may not work on this microphone: try the whole list
        if (s == null && goodFormat != 0) s = openJava(device, 0);
        //The chosen microphone can't be opened in any format: use the system default
        if (s == null && device != null && !device.isBlank()) {
            SayIt.LOGGER.warn("The chosen microphone could not be opened in any format, "
                    + "using the system default: {}", device);
            s = openJava("", 0);
        }
        return s;
    }

    /** Opens the microphone in the first format from index from on that it accepts. */
    private static Source openJava(String device, int from) {
        // Formats are tried in order from the given index; null comes back only if all of them
        // fail.
        for (int i = from; i < FORMATS.length; i++) {
            Source s = openJava(device, FORMATS[i], i);
            if (s != null) return s;
        }
        return null;
    }

    /** The microphone through Java Sound, feeding 16 kHz mono chunks regardless of its native format. */
    private static Source openJava(String device, AudioFormat format, int index) {
        TargetDataLine l = null;
        try {
            l = openLine(device, format);
            l.open(format);
            l.start();
            TargetDataLine line0 = l;
            // Only the formats that need conversion are logged.
            if (index > 0) SayIt.LOGGER.info("Microphone opened as {}", format);
            return new Source() {
                // The buffer only ever grows, and it is reused across reads.
                private byte[] buf = new byte[0]; //native read buffer for conversion

                @Override
                public int read(byte[] chunk) {
                    // The target format is passed through unchanged.
                    if (index == 0) return line0.read(chunk, 0, chunk.length);
                    return convert(line0, format, chunk);
                }

                @Override
                public int format() { return index; }

                /** Converts the microphone format to 16 kHz mono 16-bit by
                      decimation: each output sample is the average of the input
                      frames belonging to it, taking the loudest channel of each frame. */
                private int convert(TargetDataLine l, AudioFormat f, byte[] chunk) {
                    final int frameSize = f.getFrameSize();
                    final int channels = f.getChannels();
                    final int bytes = f.getSampleSizeInBits() / 8;
                    // 48 kHz gives 3.0, and 44.1 kHz gives 2.75625 input frames per output sample.
                    final double ratio = f.getSampleRate() / 16000.0;
                    final int outSamples = chunk.length / 2;
                    // For example, 1600 output samples at 44.1 kHz need ceil(4410.0) = 4410
                    // frames.
                    int inFrames = (int) Math.ceil(outSamples * ratio);
                    if (buf.length < inFrames * frameSize)
                        buf = new byte[inFrames * frameSize];
                    int got = l.read(buf, 0, inFrames * frameSize);
                    // A short read gives fewer frames. Only whole frames are used.
                    int frames = got / frameSize;
                    int produced = 0;
                    for (int o = 0; o < outSamples; o++) {
                        int start = (int) (o * ratio);
                        // Each output sample covers at least one frame. For example, at 44.1 kHz,
                        // o = 1 covers frames 2..4.
                        int end = Math.min(Math.max((int) ((o + 1) * ratio), start + 1), frames);
                        // The loop stops when the read ran short, so fewer samples come back.
                        if (start >= frames) break;
                        long acc = 0;
                        for (int fr = start; fr < end; fr++) {
                            //The loudest channel of the frame (signed), not the sum,
                            //so the mix does not clip
                            int best = 0;
                            for (int c = 0; c < channels; c++) {
                                int p = fr * frameSize + c * bytes;
                                // A 24-bit sample is sign-extended from its top byte, and the low
                                // byte is dropped by >> 8, which keeps the 16-bit range.
                                int v = bytes == 3
                                        ? (((buf[p + 2] << 16) | (buf[p + 1] & 0xFF) << 8
                                        | (buf[p] & 0xFF)) >> 8)
                                        : (short) ((buf[p] & 0xFF) | (buf[p + 1] << 8));
                                if (Math.abs(v) > Math.abs(best)) best = v;
                            }
                            acc += best;
                        }
                        // The average is clamped to the 16-bit range.
                        int v = (int) Math.max(Short.MIN_VALUE,
                                Math.min(Short.MAX_VALUE, acc / (end - start)));
                        chunk[2 * o] = (byte) v;
                        chunk[2 * o + 1] = (byte) (v >> 8);
                        produced++;
                    }
                    // The result is 2 bytes per sample, so a full read gives the whole chunk.
                    return produced * 2;
                }

                @Override
                public boolean running() {
                    return line0.isOpen();
                }

                @Override
                public void stop() {
                    // Closing the line makes running() false, which ends the reader loop.
                    line0.stop();
                    line0.close();
                }

                @Override
                public void release() {
                    line0.close();
                }
            };
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            //Expected everyday events (microphone busy, format not supported):
            //no stack trace
            SayIt.LOGGER.warn("Could not open the microphone: {}", e.getMessage());
            // A line that was obtained but failed to open or start is closed again.
            if (l != null) l.close();
            return null;
        }
    }

    /** Stops the capture and releases it. */
    public static synchronized void stop() {
        if (line == null) return;
        line.stop(); //the capture thread notices it via running()
        line = null;
        try {
            // The wait is at most 300 ms. The reader's finally releases the source even if it ends
            // later.
            reader.join(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        reader = null;
        level = 0f;
        deadSilent = false;
    }

    private static boolean allZero(byte[] pcm, int n) {
        for (int i = 0; i < n; i++) if (pcm[i] != 0) return false;
        return true;
    }

    /** Translation key for an open microphone that gives no sound; macOS gets its own text. */
    public static String silentKey() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")
                ? "sayitenglish.mic.silent_mac" : "sayitenglish.mic.silent";
    }

    /** Measures the root-mean-square loudness of an audio chunk, and maps it
      *  to 0..1 with a fixed gain and a hard clip. */
    static float rms(byte[] pcm, int n) {
        double t = 0;
        int samples = n / 2;
        for (int i = 0; i < samples; i++) {
            //pcm is little-endian signed 16-bit
            short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            t += (double) s * s;
        }
        // This is a fixed gain: an RMS of 3000 gives 1.0, and 1500 gives 0.5. The max(1, …) keeps
        // a chunk of fewer than 2 bytes from dividing by zero.
        return (float) Math.min(1.0, Math.sqrt(t / Math.max(1, samples)) / 3000);
    }
}
