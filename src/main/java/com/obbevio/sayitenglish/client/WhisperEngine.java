/*
 * Sends speech to Groq's hosted Whisper transcription over HTTP. begin builds an UtteranceGate
 * whose callback posts audio only when a chunk is marked last, feed pushes audio through the gate,
 * and end flushes pending audio before dropping the gate. send wraps the PCM in a WAV file, builds
 * a multipart form by hand and posts it asynchronously. Any non-empty transcript goes to the sink
 * captured at begin. A failure only sets lastError, which the status methods show, and a success
 * clears it.
 */
package com.obbevio.sayitenglish.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.SayIt;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The online engine, which needs a Groq key: each utterance is sent to Groq's
 * Whisper transcription endpoint, one HTTP call per utterance.
 */
public final class WhisperEngine implements SpeechEngine {
    public static final WhisperEngine INSTANCE = new WhisperEngine();

    /**
     * Shared by all requests. The 10 s limit bounds only connecting; each request sets its own 20
     * s timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private Consumer<Guess> sink;
    private String language = "en";
    private UtteranceGate gate;

    /**
     * Volatile because the HTTP completion thread writes it while status methods read it.
     */
    private volatile String lastError = "";

    private WhisperEngine() {}

    @Override
    public boolean ready() {
        return !Config.get().effectiveGroqKey().isEmpty();
    }

    @Override
    public String statusKey() {
        return ready()
                ? (lastError.isEmpty() ? "sayitenglish.hud.listening" : "sayitenglish.hud.groq_error")
                : "sayitenglish.hud.no_key";
    }

    @Override
    public String statusArg() {
        return lastError;
    }

    @Override
    public synchronized void begin(Request request) {
        sink = request.sink();
        language = request.language();
        lastError = "";
        // Copied into locals so the callback keeps this request's sink and language after a later
        // begin or end replaces the fields.
        Consumer<Guess> to = sink;
        String lang = language;
        gate = new UtteranceGate((pcm, last) -> { if (last) send(pcm, to, lang); });
    }

    @Override
    public synchronized void feed(byte[] pcm, int length) {
        if (sink != null && gate != null) gate.feed(pcm, length);
    }

    @Override
    public synchronized void end() {
        // Flushing before the gate is cleared lets buffered speech be sent; the reply still
        // reaches the sink captured at begin, even though the field is nulled.
        if (gate != null) gate.flush();
        gate = null;
        sink = null;
    }

    private void send(byte[] pcm, Consumer<Guess> to, String lang) {
        // The random suffix makes it unlikely that the boundary also occurs inside the audio
        // bytes.
        String bound = "----sayit" + UUID.randomUUID();
        var b = new ByteArrayOutputStream();
        field(b, bound, "model", Config.get().groqModel);
        field(b, bound, "language", lang);
        field(b, bound, "temperature", "0");
        field(b, bound, "response_format", "json");
        // The file part's body is the WAV data, and the final boundary, marked by a trailing "--",
        // closes the form.
        write(b, "--" + bound + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"say.wav\"\r\nContent-Type: audio/wav\r\n\r\n");
        b.writeBytes(wav(pcm));
        write(b, "\r\n--" + bound + "--\r\n");

        HttpRequest req = HttpRequest.newBuilder(URI.create("https://api.groq.com/openai/v1/audio/transcriptions"))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + Config.get().effectiveGroqKey())
                .header("Content-Type", "multipart/form-data; boundary=" + bound)
                .POST(HttpRequest.BodyPublishers.ofByteArray(b.toByteArray()))
                .build();

        // Asynchronous, so feed and end never wait for the network; the completion handler runs on
        // whichever thread finishes the request.
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).whenComplete((res, err) -> {
            // Only the exception's class name is kept, as a short HUD argument.
            if (err != null) { lastError = err.getClass().getSimpleName(); return; }
            if (res.statusCode() != 200) {
                lastError = "HTTP " + res.statusCode();
                SayIt.LOGGER.warn("Groq transcription failed: {} {}", res.statusCode(), res.body());
                return;
            }
            lastError = "";
            try {
                JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                String text = o.has("text") ? o.get("text").getAsString().trim() : "";
                if (!text.isEmpty()) to.accept(new Guess(text, -1)); // a full transcript, without a confidence
            } catch (RuntimeException e) {
                SayIt.LOGGER.warn("Unreadable Groq reply: {}", e.toString());
            }
        });
    }

    private static void field(ByteArrayOutputStream b, String bound, String name, String value) {
        write(b, "--" + bound + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n");
    }

    private static void write(ByteArrayOutputStream b, String s) {
        b.writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Raw 16 kHz / 16-bit / mono PCM behind a 44-byte RIFF header. */
    private static byte[] wav(byte[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts every byte after the first 8: 44 + n − 8 = 36 + n.
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        // Format chunk: size 16, format 1 (PCM), 1 channel, 16000 Hz, byte rate 16000 × 2 bytes ×
        // 1 channel = 32000, block align 2, 16 bits. One second of audio is 32000 bytes, so its
        // RIFF size is 32036.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16_000).putInt(32_000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }
}
