package com.obbevio.sayitenglish.client;

import com.google.gson.JsonObject;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.Platform;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * ElevenLabs text-to-speech.
 * One POST with eleven_flash_v2_5, routed to a premade voice by the
 * configured voice type or to the voice id the learner set. Each phrase
 * is rendered once, cached as a wav file and played through WavPlayer.
 *
 * The key is the learner's own, sent only in the xi-api-key header.
 */
final class ElevenLabs {
    /**
     * Learner voices from the config replace the built-in ones; any other string falls back to the
     * default voice.
     */
    private ElevenLabs() {}

    private static final int RATE = 22050;

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    /** The chosen key: the config screen's field wins over the environment. */
    static String key() {
        var k = Config.get().elevenKey;
        // A blank config field falls through to the environment variable. Both are trimmed so
        // stray whitespace never reaches the header.
        if (k != null && !k.isBlank()) return k.trim();
        var env = System.getenv("ELEVENLABS_API_KEY");
        return env == null ? "" : env.trim();
    }

    /** A stock voice per voice type, for when the learner names none. */
    private static String premade(String type) {
        return switch (type) {
            case "man" -> "JBFqnCBsd6RMkjVDRZzb";
            case "elder" -> "pqHfZKP75CvOlQylNhV4";
            case "child" -> "jBpfuIE2acCO8z3wKNLl";
            default -> "EXAVITQu4vr4xnSDxMaL";
        };
    }

    /** Render, cache, play. Returns "" when it spoke, otherwise why it could not. */
    static String say(String text, String language, boolean slow) throws Exception {
        var key = key();
        // Without a key no request is made and nothing is cached.
        if (key.isEmpty()) return "nokey";
        var c = Config.get();
        var voice = c.elevenVoice != null && !c.elevenVoice.isBlank() ? c.elevenVoice.trim() : premade(c.voiceType);
        var cache = Platform.I.configDir().resolve("sayitenglish").resolve("voice-cache").resolve("elevenlabs");
        Files.createDirectories(cache);
        // The cache file name is the first 32 characters of a hash over voice, language, speed
        // flag and text. Changing any of them renders again, while the same four reuse the file
        // with no request.
        var wav =
                cache.resolve(Piper.sha256(voice + "|" + language + "|" + slow + "|" + text).substring(0, 32)
                        + ".wav");
        if (!Files.exists(wav)) {
            var body = new JsonObject();
            body.addProperty("text", text);
            body.addProperty("model_id", "eleven_flash_v2_5");
            body.addProperty("language_code", language.equals("no") ? "no" : language);
            var settings = new JsonObject();
            settings.addProperty("speed", slow ? 0.7 : 0.95);
            body.add("voice_settings", settings);
            // The voice id is URL-encoded because a learner-set id goes into the path. The output
            // format asks for PCM at RATE, the same rate WavPlayer.wav is given for the header.
            var req = HttpRequest.newBuilder(
                            URI.create("https://api.elevenlabs.io/v1/text-to-speech/"
                                    + URLEncoder.encode(voice, StandardCharsets.UTF_8)
                                    + "?output_format=pcm_" + RATE))
                    .timeout(Duration.ofSeconds(30))
                    .header("xi-api-key", key)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            var res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // A failed answer is never cached. Its body is logged, cut to 300 characters. 401
            // gives "badkey", 429 or a body mentioning quota gives "quota", and anything else
            // gives "error".
            if (res.statusCode() != 200) {
                var msg = new String(res.body(), StandardCharsets.UTF_8);
                SayIt.LOGGER.warn(
                        "ElevenLabs answered {}: {}", res.statusCode(), msg.length() > 300 ? msg.substring(0, 300) : msg);
                return res.statusCode() == 401
                        ? "badkey"
                        : res.statusCode() == 429 || msg.contains("quota") ? "quota" : "error";
            }
            // The wav is written under a temporary name in the same directory and then moved. A
            // half-written file never sits under the name checked before the request.
            // REPLACE_EXISTING covers another call that finished first.
            var part = Files.createTempFile(cache, "say", ".wav");
            Files.write(part, WavPlayer.wav(res.body(), RATE));
            Files.move(part, wav, StandardCopyOption.REPLACE_EXISTING);
        }
        WavPlayer.play(wav);
        return "";
    }
}
