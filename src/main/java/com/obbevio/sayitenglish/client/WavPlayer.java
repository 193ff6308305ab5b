/*
 * Builds WAV bytes from raw 16-bit mono samples, and plays WAV files through Java Sound, blocking
 * the caller until the sound has played. Playback can be made faster and higher by declaring a
 * higher sample rate for the same bytes.
 */
package com.obbevio.sayitenglish.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Writes and plays WAV files through Java Sound. */
final class WavPlayer {
    private WavPlayer() {}

    /** 16-bit mono little-endian PCM behind a 44-byte RIFF header. */
    static byte[] wav(byte[] pcm, int sampleRate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data, so
        // 1000 bytes of PCM give 1036.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // PCM format 1, one channel, two bytes a frame.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        // The data chunk size is the PCM length alone, for example 1000.
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    /** Plays the file and returns when it has finished. */
    static void play(Path wav) throws Exception {
        play(wav, 1f);
    }

    /**
     * Plays the file at pitch times its rate (higher and shorter above 1), returning when it has
     * finished.
     */
    static void play(Path wav, float pitch) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
            AudioFormat f = in.getFormat();
            // Only the rates change, so the same samples play faster. Example: pitch 1.5 turns a
            // 22050 Hz file into 33075 Hz, and the clip runs a third shorter.
            AudioFormat out = new AudioFormat(f.getEncoding(), f.getSampleRate() * pitch, f.getSampleSizeInBits(),
                    f.getChannels(), f.getFrameSize(), f.getFrameRate() * pitch, f.isBigEndian());
            SourceDataLine line = AudioSystem.getSourceDataLine(out);
            try {
                line.open(out);
                line.start();
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the file, and the loop also stops on 0.
                for (int n; (n = in.read(buf)) > 0; ) line.write(buf, 0, n);
                // Silence twice the line's buffer follows the clip: some sound paths (ALSA's pulse
                // plugin) drain before a short clip has gone out, and close throws the rest away.
                byte[] silence = new byte[2 * line.getBufferSize()];
                line.write(silence, 0, silence.length);
                line.drain();
            } finally {
                // Closing in finally releases the line even when write or drain throws.
                line.close();
            }
        }
    }
}
