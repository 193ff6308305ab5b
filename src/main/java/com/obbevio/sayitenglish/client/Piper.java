/*
 * Gives the mod an offline speaking voice through the sherpa-onnx engine, using a per-language
 * VITS model or one shared Supertonic model that covers several languages by language id. say() is
 * the entry point: when the voice folder is not complete it calls prepare(), which either asks for
 * consent or downloads and unpacks the archive on a daemon thread. Once the voice is ready, say()
 * loads the native libraries once, opens a single engine (replacing the previous one when the
 * voice changes), writes a WAV cached under a hash of its inputs and plays it. All state is static
 * and shared: native-load flags, the open engine guarded by the class lock, and download flags
 * guarded by PREPARE.
 */
package com.obbevio.sayitenglish.client;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.LibraryUtils;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.Platform;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

final class Piper {
    private static final String RELEASE = "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/";
    private static final String ST_NAME = "supertonic-3";
    private static final String ST_ARCHIVE = "sherpa-onnx-supertonic-3-tts-int8-2026-05-11.tar.bz2";
    /**
     * Expected byte count of the Supertonic archive; start() compares the file on disk with it and
     * deletes the file on any mismatch.
     */
    private static final long ST_SIZE = 128774318L;
    /**
     * Speaker ids passed as sid to the Supertonic engine, chosen by pitchMale(); VITS voices
     * always use speaker 0.
     */
    private static final int ST_WOMAN = 1;
    private static final int ST_MAN = 7;

    private Piper() {}

    /**
     * name is both the voice's folder name and part of its cache key, size is the expected archive
     * length, male matters only for VITS voices, and speak is the Supertonic language id, null for
     * VITS, which is what supertonic() tests.
     */
    private record Voice(String name, long size, boolean male, String speak) {
        boolean supertonic() { return speak != null; }
    }
    /**
     * Keyed by language code; only the static block below writes to it, and every later use only
     * reads it.
     */
    private static final Map<String, Voice> VOICE = new HashMap<>();
    static {
        v("en", "en_US-lessac-medium-int8", 20969179, false);
        v("tr", "tr_TR-dfki-medium-int8", 21135582, true);
        v("de", "de_DE-thorsten-medium-int8", 20949833, true);
        v("es", "es_ES-davefx-medium-int8", 21171632, true);
        v("fr", "fr_FR-siwis-medium-int8", 20914888, false);
        v("it", "it_IT-paola-medium-int8", 21143212, false);
        v("pt", "pt_BR-faber-medium-int8", 21336772, true);
        v("pl", "pl_PL-gosia-medium-int8", 21109262, false);
        v("ru", "ru_RU-irina-medium-int8", 21149417, false);
        v("uk", "uk_UA-ukrainian_tts-medium-int8", 22767075, false);
        v("zh", "zh_CN-xiao_ya-medium-int8", 14016124, false);
        // Shares zh's name, so both codes use one folder, one download, one open engine and one
        // WAV cache.
        v("zh-TW", "zh_CN-xiao_ya-medium-int8", 14016124, false);
        v("sv", "sv_SE-lisa-medium-int8", 21122674, false);
        v("fi", "fi_FI-harri-medium-int8", 20984753, true);
        v("hu", "hu_HU-anna-medium-int8", 21113090, false);
        v("no", "no_NO-talesyntese-medium-int8", 21072816, true);
        v("nl", "nl_NL-pim-medium-int8", 21127183, true);
        v("da", "da_DK-talesyntese-medium-int8", 21025554, true);
        v("el", "el_GR-rapunzelina-low-int8", 21090546, false);
        v("ar", "ar_JO-kareem-medium-int8", 20968771, true);
        v("kk", "kk_KZ-issai-high-int8", 35999225, false);
        v("cs", "cs_CZ-jirka-medium-int8", 21002417, true);
        v("vi", "vi_VN-vais1000-medium-int8", 21574925, false);
        v("ca", "ca_ES-upc_ona-medium-int8", 21037706, false);
        v("hi", "hi_IN-priyamvada-medium-int8", 21097319, false);
        // These have no Piper voice: Supertonic speaks them with the same model by language id.
        st("ja", "ja");
        st("ko", "ko");
        st("et", "et");
        st("fil", "id");
        st("eo", "hr");
        st("uz", "tr");
    }

    private static void v(String language, String name, long size, boolean male) {
        VOICE.put(language, new Voice(name, size, male, null));
    }
    private static void st(String language, String speak) {
        VOICE.put(language, new Voice(ST_NAME, ST_SIZE, false, speak));
    }
    // Pitch a voice is played at for the chosen voice type; it also scales the speaking length.
    static float pitch(String language) {
        Voice v = VOICE.get(language);
        String t = Config.get().voiceType;
        boolean male = v != null && (v.supertonic() ? (t.equals("man") || t.equals("elder")) : v.male());
        return switch (Config.get().voiceType) {
            case "man" -> male ? 1.0f : 0.8f;
            case "child" -> male ? 1.45f : 1.25f;
            case "elder" -> male ? 0.92f : 0.82f;
            // Any voice type other than the three named ones, including the default, lands here.
            default -> male ? 1.25f : 1.0f;
        };
    }

    private static final String SHERPA_VERSION = "1.13.8";
    /**
     * A Supertonic folder only counts as ready when every one of these files exists.
     */
    private static final String[] ST_FILES = {
            "duration_predictor.int8.onnx", "text_encoder.int8.onnx", "vector_estimator.int8.onnx",
            "vocoder.int8.onnx", "tts.json", "unicode_indexer.bin", "voice.bin"};

    /**
     * Once loadError is set, loadNative() fails at once for the rest of the session without trying
     * again.
     */
    private static volatile boolean loaded;
    private static volatile String loadError;
    /**
     * tts and ttsName are read and changed only inside methods synchronized on the class, so at
     * most one engine is open at a time.
     */
    private static OfflineTts tts;
    private static String ttsName = "";
    // Voices whose engine failed to open this session: don't re-open (and re-log) one per key press.
    private static final Set<String> openFailed = ConcurrentHashMap.newKeySet();

    /**
     * The key picks both the resource folder in the jar and the extraction folder; an empty result
     * means unsupported, for example Linux on arm64 or Windows on a 32-bit JVM.
     */
    private static String platform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        boolean arm = arch.equals("aarch64") || arch.equals("arm64");
        if (os.contains("win")) return x64 ? "win-x64" : "";
        if (os.contains("mac") || os.contains("darwin")) return x64 ? "osx-x64" : arm ? "osx-aarch64" : "";
        if (os.contains("linux")) return x64 ? "linux-x64" : "";
        return "";
    }

    static boolean systemOk() { return !platform().isEmpty(); }
    static boolean supports(String language) { return systemOk() && VOICE.containsKey(language); }
    static String size(String language) { Voice v = VOICE.get(language);
        // Rounds bytes to whole mebibytes: 20969179 / 1048576 ≈ 20.0, shown as "20 MB"; an unknown
        // language gives "".
        return v == null ? "" : Math.round(v.size() / (1024.0 * 1024.0)) + " MB"; }

    private static Path models() {
        // The base folder is whatever VoskEngine.modelsDir returns when given this default under
        // the config directory.
        return VoskEngine.modelsDir(Platform.I.configDir().resolve("sayitenglish").resolve("models"));
    }
    static Path folder() { return models().resolve("voices"); }
    private static String archiveName(Voice v) {
        return v.supertonic() ? ST_ARCHIVE : "vits-piper-" + v.name() + ".tar.bz2";
    }
    private static Path voiceDir(Voice v) { return folder().resolve(v.name()); }

    // The file that says a voice model is really here: either a VITS archive's .onnx model,
    // or a Supertonic folder's text encoder.
    private static Path model(Path dir) {
        if (Files.exists(dir.resolve("tts.json"))) {
            for (String f : ST_FILES) if (!Files.exists(dir.resolve(f))) return null;
            return dir.resolve("text_encoder.int8.onnx");
        }
        if (!Files.isDirectory(dir) || !Files.exists(dir.resolve("tokens.txt"))
                || !Files.isDirectory(dir.resolve("espeak-ng-data"))) return null;
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".onnx")).findFirst().orElse(null);
        } catch (IOException e) { return null; }
    }

    static boolean ready(String language) {
        Voice v = VOICE.get(language);
        return v != null && model(voiceDir(v)) != null;
    }

    /**
     * Synchronized so concurrent first calls extract and load only once.
     */
    private static synchronized boolean loadNative() {
        if (loaded) return true;
        if (loadError != null) return false;
        try {
            // The native libraries ship inside the mod jar: they are extracted to disk here
            // and then loaded from an explicit path.
            String plat = platform();
            Path dir = models().resolve("sherpa-onnx-" + SHERPA_VERSION).resolve(plat);
            Files.createDirectories(dir);
            for (String lib : new String[]{"onnxruntime", "sherpa-onnx-jni"}) {
                String file = System.mapLibraryName(lib);
                Path out = dir.resolve(file);
                try (InputStream in = Piper.class.getResourceAsStream("/sherpa-onnx/native/" + plat + "/" + file)) {
                    if (in == null) throw new IOException("missing " + file + " for " + plat + " in the mod jar");
                    byte[] bytes = in.readAllBytes();
                    // A library is rewritten only when missing or when its size differs from the
                    // copy in the jar.
                    if (!Files.exists(out) || Files.size(out) != bytes.length) {
                        // Written in full, then renamed: an interrupted extraction must not
                        // leave a truncated library that the next load trusts by its size.
                        Path part = dir.resolve(file + ".part");
                        Files.write(part, bytes);
                        Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Set after both libraries are on disk and before the load call.
            System.setProperty("sherpa_onnx.native.path", dir.toAbsolutePath().toString());
            LibraryUtils.load();
            loaded = true;
            return true;
        } catch (Throwable t) { // UnsatisfiedLinkError is an Error, and so is every failed native load
            loadError = t.toString();
            SayIt.LOGGER.warn("The built-in voice could not start (the computer's voice reads instead): {}", loadError);
            return false;
        }
    }

    private static synchronized OfflineTts open(Voice v) {
        // Supertonic languages share one name, so switching between them reuses the open engine
        // without reloading the model.
        if (tts != null && ttsName.equals(v.name())) return tts;
        if (openFailed.contains(v.name())) return null;
        // The old engine is released before a new one is built, keeping native memory to one
        // model.
        if (tts != null) { tts.release(); tts = null; ttsName = ""; }
        Path dir = voiceDir(v);
        Path model = model(dir);
        // A folder that stopped being complete since ready() was checked makes this return null,
        // which say() reports as no sound.
        if (model == null) return null;
        var modelBuilder = new OfflineTtsModelConfig.Builder();
        if (v.supertonic()) {
            modelBuilder.setSupertonic(OfflineTtsSupertonicModelConfig.builder()
                    .setDurationPredictor(file(dir, "duration_predictor.int8.onnx"))
                    .setTextEncoder(file(dir, "text_encoder.int8.onnx"))
                    .setVectorEstimator(file(dir, "vector_estimator.int8.onnx"))
                    .setVocoder(file(dir, "vocoder.int8.onnx"))
                    .setTtsJson(file(dir, "tts.json"))
                    .setUnicodeIndexer(file(dir, "unicode_indexer.bin"))
                    .setVoiceStyle(file(dir, "voice.bin")).build());
        } else {
            modelBuilder.setVits(new OfflineTtsVitsModelConfig.Builder()
                    .setModel(model.toAbsolutePath().toString()).setTokens(file(dir, "tokens.txt"))
                    .setDataDir(file(dir, "espeak-ng-data")).build());
        }
        OfflineTtsModelConfig config = modelBuilder
                .setNumThreads(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)))
                .setDebug(false).build();
        try {
            tts = new OfflineTts(new OfflineTtsConfig.Builder().setModel(config).build());
        } catch (RuntimeException e) {
            // A voice that fails to open is remembered: retrying builds the engine (and logs
            // again) on every single keystroke.
            openFailed.add(v.name());
            SayIt.LOGGER.warn("The built-in voice {} could not be opened (the computer's voice reads instead): {}", v.name(), e.toString());
            return null;
        }
        ttsName = v.name();
        return tts;
    }

    private static String file(Path dir, String name) { return dir.resolve(name).toAbsolutePath().toString(); }

    // Releasing the engine is synchronous native work: keep it off the calling thread.
    static void close() {
        // closeNow() takes the class lock, so the release waits for any generate() in progress
        // instead of pulling the engine from under it.
        Thread t = new Thread(Piper::closeNow, "sayitenglish-voice-close");
        t.setDaemon(true);
        t.start();
    }

    private static synchronized void closeNow() {
        if (tts != null) { tts.release(); tts = null; ttsName = ""; }
    }

    // "" when spoken, "notready" when the voice isn't here yet (its download is underway),
    // "error" when it cannot speak — the caller falls back to the operating system's voice.
    static String say(String text, String language, boolean slow) throws Exception {
        Voice v = VOICE.get(language);
        if (v == null || !systemOk()) return "error";
        if (!ready(language)) { prepare(language); return "notready"; }
        Path cache = models().resolve("voice-cache").resolve(v.name());
        Files.createDirectories(cache);
        float pitch = pitch(language);
        // The elder isn't only lower-pitched: she also speaks a touch slower.
        boolean elder = Config.get().voiceType.equals("elder");
        // Example: elder with the male German voice, not slow: pitch 0.92, so 1.05 × 0.92 × 1.12 ≈
        // 1.082; generate() gets speed 1 / 1.082 ≈ 0.924.
        float length = (slow ? 1.6f : 1.05f) * pitch * (elder ? 1.12f : 1f);
        int sid = v.supertonic() ? (pitchMale(language) ? ST_MAN : ST_WOMAN) : 0;
        // The key holds every input that changes the sound, so changing the voice type or slow
        // mode produces a new file. It uses the raw text, before newline replacement and
        // respelling, and keeps the first 32 hex characters.
        Path wav = cache.resolve(sha256(v.name() + "|" + v.speak() + "|" + sid + "|" + length + "|" + text)
                .substring(0, 32) + ".wav");
        if (!Files.exists(wav)) {
            if (!loadNative()) return "error";
            GeneratedAudio audio = generate(v, spoken(text.replace('\n', ' '), language), 1f / length, sid);
            // Fewer than 100 samples counts as silence and is reported as an error rather than
            // cached.
            if (audio == null || audio.getSamples().length < 100) {
                SayIt.LOGGER.warn("The built-in voice made no sound for: {}", text);
                return "error";
            }
            // The temporary file lives in the same folder and is moved in only when complete, so
            // the existence check above never finds a half-written WAV.
            Path part = Files.createTempFile(cache, "say", ".wav");
            Files.write(part, WavPlayer.wav(pcm(audio.getSamples()), audio.getSampleRate()));
            Files.move(part, wav, StandardCopyOption.REPLACE_EXISTING);
        }
        // The same pitch that scaled the length above is passed to playback.
        WavPlayer.play(wav, pitch);
        return "";
    }

    /**
     * Synchronized on the class like open() and closeNow(), so the engine cannot be swapped or
     * released during synthesis.
     */
    private static synchronized GeneratedAudio generate(Voice v, String text, float speed, int sid) {
        OfflineTts t = open(v);
        if (t == null) return null;
        if (!v.supertonic()) return t.generate(text, 0, speed);
        GenerationConfig g = new GenerationConfig();
        g.setSid(sid);
        g.setSpeed(speed);
        g.setNumSteps(5); // five denoising steps
        // Wrapped in a HashMap because Map.of returns an immutable map.
        g.setExtra(new HashMap<>(Map.of("lang", v.speak())));
        // The chunk callback does nothing; the whole clip is taken from the returned audio.
        return t.generateWithConfigAndCallback(text, g, samples -> {});
    }

    private static boolean pitchMale(String language) {
        // The man and the elder use the male Supertonic speaker.
        String t = Config.get().voiceType;
        // Depends only on the voice type; the language argument does not affect the result.
        return t.equals("man") || t.equals("elder");
    }

    // Respells text for languages spoken through another language's model: Esperanto as
    // Croatian, Filipino as Indonesian and Uzbek as Turkish.
    static String spoken(String text, String language) {
        return switch (language) {
            // Upper- and lower-case letters are replaced separately; some letters become two
            // letters and others lose their accent.
            case "eo" -> text.replace("\u015d", "\u0161").replace("\u015c", "\u0160").replace("\u0109", "\u010d")
                    .replace("\u0108", "\u010c").replace("\u011d", "d\u017e").replace("\u011c", "D\u017e")
                    .replace("\u0135", "\u017e").replace("\u0134", "\u017d").replace("\u0125", "h")
                    .replace("\u0124", "H").replace("\u016d", "u").replace("\u016c", "U");
            // Whole words only and case-insensitive; the replacement is always lower-case, so "Ng"
            // becomes "nang".
            case "fil" -> text.replaceAll("(?i)\\bng\\b", "nang").replaceAll("(?i)\\bmga\\b", "manga");
            // Order matters: apostrophe marks after o or g go first, and the two-letter groups are
            // replaced before the single letters, so a later step never rewrites letters produced
            // by an earlier one.
            case "uz" -> text.replaceAll("([oOgG])['\u02bb\u2018\u2019`]", "$1").replace("\u02bc", "")
                    .replace("SH", "\u015e").replace("Sh", "\u015e").replace("sh", "\u015f")
                    .replace("CH", "\u00c7").replace("Ch", "\u00c7").replace("ch", "\u00e7")
                    .replace("x", "h").replace("X", "H").replace("q", "k").replace("Q", "K")
                    .replace("j", "c").replace("J", "C");
            default -> text;
        };
    }

    /**
     * Clamps each sample to [-1, 1], scales by 32767 and writes 16-bit little-endian pairs.
     * Example: 0.5 → 16383.5 rounds to 16384 = 0x4000, written as 0x00 then 0x40; -1 gives -32767.
     */
    private static byte[] pcm(float[] samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int s = Math.round(Math.max(-1f, Math.min(1f, samples[i])) * 32767f);
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    /**
     * Lock for prepare(); the volatile fields below are written by the download thread and read by
     * callers on other threads.
     */
    private static final Object PREPARE = new Object();
    private static volatile boolean busy;
    /**
     * Time in epoch milliseconds before which prepare() does nothing; zero means no wait.
     */
    private static volatile long retryAt;
    private static volatile int failures;
    private static volatile boolean gaveUp;

    // Download the language's voice if there is consent; ask for consent otherwise.
    static void prepare(String language) {
        synchronized (PREPARE) {
            Voice v = VOICE.get(language);
            // Returns quietly while a download is running or after giving up, so repeated key
            // presses neither start a second download nor ask again.
            if (v == null || !systemOk() || busy || gaveUp) return;
            if (System.currentTimeMillis() < retryAt || ready(language)) return; // wait, or nothing to do, before asking
            // An archive already in the folder is used without asking.
            Path archive = folder().resolve(archiveName(v));
            // Piper-only consent covers VITS voices only; the general voice consent or an archive
            // already in the folder covers every voice.
            if (Files.exists(archive) || Config.get().voiceConsent || (Config.get().piperConsent && !v.supertonic())) start(language, v);
            else DownloadAsk.need(request(language, v));
        }
    }

    private static DownloadAsk.Request request(String language, Voice v) {
        return new DownloadAsk.Request(language, RELEASE + archiveName(v), size(language),
                folder(), archiveName(v), "voice");
    }

    // Offers the language's voice download; false when no built-in voice can speak it here.
    static boolean offer(String language) {
        Voice v = VOICE.get(language);
        if (v == null || !systemOk()) return false;
        if (!ready(language) && !busy && !gaveUp) {
            if (Config.get().voiceConsent) prepare(language);
            else DownloadAsk.need(request(language, v));
        }
        return true;
    }

    // Accepted once from the screen: the consent covers every language and selects this engine.
    static void agreed(String language) {
        Config c = Config.get();
        c.voiceConsent = true;
        c.ttsEngine = "piper";
        Config.save(c);
        // Clearing the backoff and give-up state lets a fresh consent start the download at once
        // after earlier failures.
        retryAt = 0;
        failures = 0;
        gaveUp = false;
        prepare(language);
    }

    private static void start(String language, Voice v) {
        // Set on the caller's thread, still inside the PREPARE lock, so a following prepare() sees
        // the download as running before the thread starts; the finally block clears it.
        busy = true;
        Thread t = new Thread(() -> {
            try {
                Path archive = folder().resolve(archiveName(v));
                Files.createDirectories(folder());
                boolean own = Files.exists(archive);
                if (!own) {
                    // Chat messages are posted to the game thread through execute rather than sent
                    // from the download thread.
                    Minecraft.getInstance().execute(() ->
                            SayItClient.message(Component.translatable("sayitenglish.tts.voice_downloading",
                                    Component.translatable("sayitenglish.lang." + language), size(language)), false));
                    fetch(RELEASE + archiveName(v), archive);
                }
                // Checked on the mod's own download too: a wrong or truncated file in the
                // folder must not be unpacked, however it got there.
                if (Files.size(archive) != v.size()) {
                    Files.deleteIfExists(archive);
                    // A wrong size gives up for the session straight away, unlike other failures,
                    // which get one retry.
                    gaveUp = true;
                    throw new IOException("the voice archive " + archive.getFileName() + " is not the expected file");
                }
                unpack(archive, voiceDir(v));
                Files.deleteIfExists(archive);
                SayIt.LOGGER.info("Built-in voice ready for {}", language);
                Minecraft.getInstance().execute(() -> SayItClient.message(
                        Component.translatable("sayitenglish.tts.voice_ready",
                                Component.translatable("sayitenglish.lang." + language)), false));
            } catch (Throwable e) { // Errors included: a failed download must never take the game down
                // The first failure waits two minutes before retrying; the second gives up until
                // agreed() resets the count.
                retryAt = System.currentTimeMillis() + 120_000;
                if (++failures >= 2) gaveUp = true;
                SayIt.LOGGER.warn("Could not get the built-in voice (the computer's voice reads meanwhile): {}", e.toString());
            } finally { busy = false; }
        }, "sayitenglish-voice-download");
        t.setDaemon(true);
        t.start();
    }

    // Each entry is written into a fresh staging folder that is renamed into place only once
    // its model has been found, so neither a damaged download nor an interrupted unpack can
    // orphan a language's voice; a failure deletes the half-built staging.
    private static void unpack(Path archive, Path into) throws IOException {
        // The staging folder sits beside the target as "<name>.unpack"; leftovers from an
        // interrupted run are removed first.
        Path tmp = into.resolveSibling(into.getFileName() + ".unpack");
        deleteTree(tmp);
        Files.createDirectories(tmp);
        Path root = tmp.toAbsolutePath().normalize();
        try (var in = new TarArchiveInputStream(new BZip2CompressorInputStream(
                new BufferedInputStream(Files.newInputStream(archive), 65536)))) {
            TarArchiveEntry e;
            while ((e = in.getNextEntry()) != null) {
                String name = e.getName();
                int slash = name.indexOf('/');
                // Entries are <voice>/<file>: extract their children and never the folder row itself.
                if (slash < 0 || slash == name.length() - 1) continue;
                // The first path component is dropped: an entry "voice/tokens.txt" lands at
                // staging/tokens.txt, whatever the archive's top folder is called.
                Path out = root.resolve(name.substring(slash + 1)).normalize();
                // An entry that would resolve outside the staging folder aborts the whole unpack.
                if (!out.startsWith(root)) throw new IOException("bad entry " + name);
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Links and other special entries are skipped; only directories and regular files
                // are written.
                if (!e.isFile()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The same completeness test ready() uses decides whether the staging folder replaces the
        // old voice folder.
        if (model(tmp) == null) {
            deleteTree(tmp);
            throw new IOException("no voice model in " + archive.getFileName());
        }
        deleteTree(into);
        Files.move(tmp, into);
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(q);
        }
    }

    // Streams the archive to a .part file and renames it once complete; a watchdog closes
    // the stream when no data has arrived for a minute.
    private static void fetch(String url, Path file) throws Exception {
        HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20)).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "SayIt-mod")
                .timeout(Duration.ofSeconds(60)).GET().build();
        HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) { res.body().close(); throw new IOException("HTTP " + res.statusCode() + " for " + url); }
        Path part = Path.of(file + ".part");
        AtomicLong last = new AtomicLong(System.currentTimeMillis());
        InputStream body = res.body();
        Thread watch = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(5000);
                    // Checked every five seconds; closing the body makes the blocked read below
                    // throw, which fails the download and leaves the .part file behind.
                    if (System.currentTimeMillis() - last.get() > 60_000) { body.close(); return; }
                }
            } catch (Exception ignored) { }
        }, "sayitenglish-voice-download-watch");
        watch.setDaemon(true);
        watch.start();
        try (InputStream in = body; OutputStream out = Files.newOutputStream(part)) {
            byte[] buf = new byte[65536];
            int n;
            // Each successful read resets the watchdog's clock, so only a minute without data
            // stops a slow but steady transfer.
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); last.set(System.currentTimeMillis()); }
        } finally {
            watch.interrupt();
        }
        // The final name appears only after the stream ended normally, and start() still checks
        // its size.
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns 64 lower-case hex characters; if the algorithm is unavailable it falls back to the
     * hex of String.hashCode().
     */
    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) { return Integer.toHexString(s.hashCode()); }
    }
}
