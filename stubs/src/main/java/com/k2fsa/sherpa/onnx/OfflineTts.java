// Stand-in for sherpa-onnx's OfflineTts: speaks with espeak-ng (stubs/; not part of the mod jar).
package com.k2fsa.sherpa.onnx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Opens a voice model (its files must be there) and speaks text with espeak-ng in the model's
 * language, at espeak-ng's own sample rate.
 */
public final class OfflineTts {

    private final String voice;

    /**
     * Only checks that the model files exist and takes a language from the file name; sherpa-onnx
     * loads and runs the model itself.
     */
    public OfflineTts(OfflineTtsConfig config) {
        OfflineTtsModelConfig model = config.getModel();
        List<String> files = new ArrayList<>();
        if (model.getVits() != null) {
            files.add(model.getVits().getModel());
            files.add(model.getVits().getTokens());
            // Piper models are named after their locale, e.g. de_DE-thorsten-medium.onnx.
            String name = Path.of(model.getVits().getModel()).getFileName().toString();
            voice = name.split("[_-]")[0];
        } else if (model.getSupertonic() != null) {
            files.addAll(model.getSupertonic().getFiles());
            voice = null;
        } else {
            throw new IllegalArgumentException("No TTS model is configured");
        }
        for (String file : files) {
            if (!Files.isRegularFile(Path.of(file))) {
                throw new IllegalArgumentException("Model file does not exist: " + file);
            }
        }
    }

    /**
     * sid is ignored here, so every speaker sounds the same; sherpa-onnx uses it to choose the
     * speaker of a multi-speaker model.
     */
    public GeneratedAudio generate(String text, int sid, float speed) {
        return speak(text, voice, speed);
    }

    public GeneratedAudio generateWithConfigAndCallback(String text, GenerationConfig config, Consumer<float[]> callback) {
        Map<String, String> extra = config.getExtra();
        GeneratedAudio audio = speak(text, extra.getOrDefault("lang", voice), config.getSpeed());
        callback.accept(audio.getSamples());
        return audio;
    }

    /**
     * Does nothing here; sherpa-onnx frees its native model in release.
     */
    public void release() {
    }

    /** Runs espeak-ng and reads the WAV it writes to standard output. */
    private static GeneratedAudio speak(String text, String language, float speed) {
        List<String> cmd = new ArrayList<>(List.of("espeak-ng", "--stdout", "-s", String.valueOf(Math.round(175 * speed))));
        if (language != null) {
            cmd.addAll(List.of("-v", language));
        }
        cmd.add(text);
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] wav;
            try (InputStream in = p.getInputStream()) {
                wav = in.readAllBytes();
            }
            if (p.waitFor() != 0) {
                throw new IllegalStateException("espeak-ng failed for voice " + language);
            }
            return fromWav(wav);
        } catch (IOException e) {
            throw new IllegalStateException("espeak-ng could not run: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        }
    }

    /** 16-bit mono PCM from a RIFF WAV; the data chunk runs to the end (espeak-ng streams it). */
    private static GeneratedAudio fromWav(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 22050;
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(pos + 4);
            if (id.equals("fmt ")) {
                rate = b.getInt(pos + 12);
            } else if (id.equals("data")) {
                int start = pos + 8;
                float[] samples = new float[(wav.length - start) / 2];
                for (int i = 0; i < samples.length; i++) {
                    samples[i] = b.getShort(start + 2 * i) / 32768f;
                }
                return new GeneratedAudio(samples, rate);
            }
            pos += 8 + size;
        }
        throw new IllegalStateException("espeak-ng wrote no audio");
    }
}
