package com.obbevio.sayitenglish.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.Platform;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The offline engine, built on Vosk. Each request runs two recognizers side by
 * side: a free one that reports whatever it hears, and one confined to a
 * grammar of the target phrase, its alternatives and [unk], which reports a
 * confidence. The model is downloaded (after the player agrees) and loaded in
 * the background.
 */
public final class VoskEngine implements SpeechEngine {
    public static final VoskEngine INSTANCE = new VoskEngine();

    private enum Phase { IDLE, DOWNLOADING, LOADING, READY, FAILED }

    /**
     * Written by the setup thread and read on the game thread, hence volatile. READY means only
     * that the model for modelLanguage is loaded.
     */
    private volatile Phase phase = Phase.IDLE;
    private volatile int percent;
    private volatile Pointer model;

    private VoskRaw free;
    private VoskRaw restricted;
    private Consumer<Guess> sink;
    private final java.util.Map<String, String> swapped = new java.util.HashMap<>();

    private volatile String wanted = "";
    private volatile String failKey = "sayitenglish.hud.vosk_failed";
    /**
     * Long.MAX_VALUE means no retry is due. prepare() restarts a FAILED load only once the clock
     * has passed this.
     */
    private volatile long retryAt = Long.MAX_VALUE;
    private static final long RETRY_MS = 30_000L;
    /**
     * True while the download question is open, so the three-second rechecks don't log a retry
     * each time.
     */
    private volatile boolean waiting;
    private volatile String modelLanguage;

    private VoskEngine() {}

    @Override
    public boolean ready() {
        // A model for an earlier language may still be loaded while the wanted one is prepared,
        // and it does not count.
        return phase == Phase.READY && wanted.equals(modelLanguage);
    }

    @Override
    public String statusKey() {
        // A language without a Vosk model reports this whatever the phase.
        if (Languages.of(wanted).voskModel().isEmpty()) return "sayitenglish.hud.no_offline_model";
        return switch (phase) {
            case IDLE, LOADING -> "sayitenglish.hud.loading_model";
            case DOWNLOADING -> "sayitenglish.hud.downloading";
            case READY -> "sayitenglish.hud.listening";
            case FAILED -> failKey;
        };
    }

    @Override
    public String statusArg() {
        return phase == Phase.DOWNLOADING ? percent + "%" : "";
    }

    @Override
    public void prepare(String language) {
        wanted = language;
        if (Languages.of(language).voskModel().isEmpty()) return;
        if (language.equals(modelLanguage)) {
            // Same language: a running or finished attempt returns here, and a failed one returns
            // until its retry time.
            if (phase != Phase.FAILED || System.currentTimeMillis() < retryAt) return;
            // The wait after a failure is over: try again.
            retryAt = Long.MAX_VALUE;
            if (!waiting) SayIt.LOGGER.info("Trying the speech model download again");
        }
        // A load already running is never interrupted. A switch to another language waits for a
        // later call.
        if (phase == Phase.DOWNLOADING || phase == Phase.LOADING) return;
        // Set before the thread starts, so further calls for this language return early instead of
        // starting a second thread.
        modelLanguage = language;
        phase = Phase.LOADING;
        Thread t = new Thread(() -> load(language), "sayitenglish-vosk-setup");
        t.setDaemon(true);
        t.start();
    }

    private void load(String language) {
        try {
            VoskRaw.ensureLoaded(); // probe now so a broken native library shows up as FAILED, not inside begin()
            Path normal = Platform.I.configDir().resolve("sayitenglish").resolve("models");
            // Differs from normal only on Windows, when the normal path has non-ASCII letters.
            Path dir = modelsDir(normal);
            Files.createDirectories(dir);
            String name = Languages.of(language).voskModel();
            Path modelDir = dir.resolve(name);
            // A finished model in the normal folder is moved over instead of
            // downloaded again.
            if (!dir.equals(normal) && !Files.exists(modelDir)
                    && Files.exists(normal.resolve(name).resolve(".sayitenglish-ok"))) {
                try { Files.move(normal.resolve(name), modelDir); }
                catch (IOException e) { SayIt.LOGGER.warn("Could not move the speech model, downloading it again: {}", e.toString()); }
            }
            Path done = modelDir.resolve(".sayitenglish-ok");
            // The marker is written only after a complete unpack. A folder with "am" also counts,
            // such as a model unpacked by hand.
            if (!Files.exists(done) && !Files.isDirectory(modelDir.resolve("am"))) {
                String url = Config.get().voskModelBase + name + ".zip";
                // A zip the player put in the models folder is unpacked instead of downloaded.
                Path manual = dir.resolve(name + ".zip");
                // When dir is not the normal folder, a zip left in the normal folder is used too.
                if (!Files.exists(manual) && Files.exists(normal.resolve(name + ".zip"))) manual = normal.resolve(name + ".zip");
                try {
                    if (Files.exists(manual)) {
                        SayIt.LOGGER.info("Unpacking the speech model the player put in the folder: {}", manual);
                        unzipModel(manual, dir, name);
                        // Deleted only after a successful unpack, so a zip that fails to unpack is
                        // tried again on the next retry.
                        Files.deleteIfExists(manual);
                    } else if (!DownloadAsk.allowed()) {
                        // Ask the player first and check again shortly.
                        waiting = true;
                        failKey = "sayitenglish.hud.model_ask";
                        // FAILED with the ask key makes the HUD show the question, and prepare()
                        // reruns load() once these three seconds pass.
                        retryAt = System.currentTimeMillis() + 3_000L;
                        phase = Phase.FAILED;
                        DownloadAsk.need(new DownloadAsk.Request(language, url, "40-90 MB", dir, name + ".zip"));
                        return;
                    } else {
                        download(url, dir);
                    }
                    waiting = false;
                } catch (IOException | InterruptedException e) {
                    // A failed download is retried later.
                    failKey = "sayitenglish.hud.download_failed";
                    retryAt = System.currentTimeMillis() + RETRY_MS;
                    phase = Phase.FAILED;
                    SayIt.LOGGER.error("Could not download the speech model (retrying in 30 s): {}", e.toString());
                    return;
                }
                // Written last, so an interrupted download or unpack leaves no marker and is
                // redone.
                Files.writeString(done, "ok");
            }
            // download() left the phase at DOWNLOADING.
            phase = Phase.LOADING;
            Pointer fresh = VoskRaw.loadModel(modelDir.toString());
            // begin, feed and end lock on this too, so no recognizer can still be using the old
            // model when it is freed.
            synchronized (this) {
                // Recognizers are built on the old model, so they are closed before it is freed.
                end();
                if (model != null) VoskRaw.freeModel(model);
                model = fresh;
            }
            phase = Phase.READY;
            SayIt.LOGGER.info("Vosk model ready: {}", modelDir);
        } catch (Throwable e) {
            // A LinkageError, such as UnsatisfiedLinkError, means the native library cannot run
            // here at all.
            failKey = e instanceof LinkageError
                    ? "sayitenglish.hud.vosk_unsupported"
                    : "sayitenglish.hud.vosk_failed";
            phase = Phase.FAILED;
            SayIt.LOGGER.error("Vosk could not start (typing still works): {}", e.toString());
        }
    }

    /**
     * Cached only by downloaded(); load() works the folder out again each time.
     */
    private static Path modelsDir;

    /**
     * On Windows, Vosk cannot open a model whose path has letters beyond plain
     * ASCII. For such a path the first plain, writable folder among the
     * candidates is used instead; otherwise the normal folder stays.
     */
    static Path modelsDir(Path normal) {
        Path abs = normal.toAbsolutePath();
        // Non-ASCII paths matter only on Windows. Elsewhere the normal folder is always kept.
        if (plain(abs.toString())
                || !System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows")) return normal;
        java.util.List<Path> candidates = new java.util.ArrayList<>();
        for (String env : new String[]{"PUBLIC", "ProgramData"}) {
            String v = System.getenv(env);
            if (v != null && !v.isBlank()) candidates.add(Path.of(v, "SayIt", "models"));
        }
        candidates.add(Path.of(System.getProperty("java.io.tmpdir"), "SayIt", "models"));
        // The drive root comes last among the candidates.
        if (abs.getRoot() != null) candidates.add(abs.getRoot().resolve("SayIt").resolve("models"));
        for (Path c : candidates) {
            if (!plain(c.toAbsolutePath().toString())) continue;
            try {
                Files.createDirectories(c);
                Path probe = Files.createTempFile(c, "probe", ".tmp"); // plain path, and writable: both matter
                Files.delete(probe);
                SayIt.LOGGER.info("The speech model folder {} has letters Vosk cannot open, using {}", abs, c);
                return c;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        SayIt.LOGGER.warn("No folder without special letters found for the speech model, trying {}", abs);
        return normal;
    }

    /** Whether the model for this language is already on disk. */
    static boolean downloaded(String language) {
        String name = Languages.of(language).voskModel();
        if (name.isEmpty()) return false;
        Path normal = Platform.I.configDir().resolve("sayitenglish").resolve("models");
        if (modelsDir == null) modelsDir = modelsDir(normal);
        Path d = modelsDir.resolve(name);
        // The model may still sit in the normal folder until load() moves it.
        return Files.exists(d.resolve(".sayitenglish-ok"))
                || Files.isDirectory(d.resolve("am"))
                || Files.exists(normal.resolve(name).resolve(".sayitenglish-ok")); // still in the normal folder
    }

    /** Only characters up to '~': plain ASCII letters, digits and symbols. */
    private static boolean plain(String path) {
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) > 0x7e) return false;
        }
        return true;
    }

    private void download(String url, Path dir) throws IOException, InterruptedException {
        phase = Phase.DOWNLOADING;
        percent = 0;
        SayIt.LOGGER.info("Downloading the speech model from {}", url);
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();
        // Streamed, because the zip is tens of megabytes and the HUD wants a percentage.
        HttpResponse<InputStream> res = http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) {
            res.body().close();
            throw new IOException("HTTP " + res.statusCode());
        }
        // Without a Content-Length the percentage stays at 0.
        long total = res.headers().firstValueAsLong("Content-Length").orElse(-1L);
        // A leftover part file from an aborted attempt is overwritten by the next one.
        Path zip = dir.resolve("download.zip.part");
        try (InputStream in = res.body();
             OutputStream out = Files.newOutputStream(zip)) {
            byte[] buf = new byte[65536];
            long done = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                // Long arithmetic keeps done * 100 from overflowing. For example, 30,000,000 of
                // 60,000,000 bytes gives 50.
                if (total > 0) percent = (int) (done * 100 / total);
            }
        }
        // The folder name is the URL's last segment without ".zip", which is the name load() put
        // in front of ".zip".
        unzipModel(zip, dir, Path.of(url.substring(url.lastIndexOf('/') + 1)).getFileName().toString().replaceAll("\\.zip$", ""));
        Files.deleteIfExists(zip);
    }

    /**
     * Unpacks a model archive into {@code dir/name}, whether the zip holds the
     * model's files inside top folders or loose at its root.
     */
    static void unzipModel(Path zip, Path dir, String name) throws IOException {
        // Collect the top folders and note any file lying at the archive root.
        java.util.Set<String> tops = new java.util.HashSet<>();
        boolean loose = false;
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName().replace('\\', '/');
                int slash = n.indexOf('/');
                // slash > 0 ignores a leading '/', so such an entry counts as loose.
                if (slash > 0) tops.add(n.substring(0, slash));
                else if (!e.isDirectory()) loose = true;
            }
        }
        Path target = dir.resolve(name);
        // Loose files at the root, or an archive with no folders, are unpacked straight into
        // dir/name.
        if (loose || tops.isEmpty()) {
            Files.createDirectories(target);
            unzip(zip, target);
            return;
        }
        // Each top folder lands directly under dir. One already called name needs no move.
        unzip(zip, dir);
        // A single top folder under another name becomes the model folder.
        if (!Files.isDirectory(target) && tops.size() == 1) {
            Files.move(dir.resolve(tops.iterator().next()), target);
        }
    }

    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Normalising first resolves "../" parts, so the startsWith check sees the real
                // destination.
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) continue; // a zip trying to climb out of the folder
                if (e.isDirectory()) Files.createDirectories(target);
                else {
                    Files.createDirectories(target.getParent());
                    // Overwriting lets a retry unpack over a half-finished earlier attempt.
                    Files.copy(z, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        try (Stream<Path> s = Files.list(dir)) {
            SayIt.LOGGER.info("Speech model unpacked: {}", s.map(p -> p.getFileName().toString()).toList());
        }
    }

    @Override
    public synchronized void begin(Request request) {
        // Earlier recognizers are closed first. With no model, or a model for another language,
        // the engine stays silent until the next begin.
        end();
        if (model == null || !request.language().equals(modelLanguage)) return;
        try {
            free = new VoskRaw(model, null);
            var grammar = new JsonArray();
            Locale locale = Locale.forLanguageTag(request.language());
            // The grammar: the target phrase, its distinct alternatives and [unk].
            String target = sayable(phrase(request.target(), locale));
            grammar.add(target);
            for (String alt : request.alternatives()) {
                String p = sayable(phrase(alt, locale));
                // Empty alternatives and those equal to the target are left out of the grammar.
                if (!p.isEmpty() && !p.equals(target)) grammar.add(p);
            }
            // [unk] gives speech outside the grammar a label instead of forcing it onto a listed
            // phrase. withConfidence drops such results.
            grammar.add("[unk]");
            restricted = new VoskRaw(model, grammar.toString());
            // Word-level output carries the "conf" values that withConfidence averages.
            restricted.setWords(true);
            sink = request.sink();
        } catch (RuntimeException e) {
            SayIt.LOGGER.warn("Vosk recognizer failed: {}", e.toString());
            // Closes the free recognizer that was already built, and clears the sink so feed
            // ignores this request.
            end();
        }
    }

    @Override
    public synchronized void feed(byte[] pcm, int length) {
        if (free == null || sink == null) return;
        // true means an utterance ended and its final text is ready; otherwise only the partial
        // text is read.
        boolean full = free.accept(pcm, length);
        String text = field(full ? free.result() : free.partialResult(), full ? "text" : "partial");
        // -1.0 marks a full transcript and -2.0 a partial one, neither with a confidence.
        if (!text.isEmpty()) sink.accept(new Guess(text, full ? -1.0 : -2.0));
        if (restricted != null && restricted.accept(pcm, length)) {
            Guess g = withConfidence(restricted.result(), swapped);
            if (g != null) sink.accept(g);
        }
    }

    @Override
    public synchronized void end() {
        if (restricted != null) { restricted.close(); restricted = null; }
        if (free != null) { free.close(); free = null; }
        sink = null;
        // Swaps belong to a single request's grammar.
        swapped.clear();
    }

    /** Null when the model put nothing recognizable behind a confidence. */
    private static Guess withConfidence(String json, java.util.Map<String, String> swapped) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String text = o.has("text") ? o.get("text").getAsString().trim() : "";
            // Empty text, any [unk] word or a missing word list means there is no confident match.
            if (text.isEmpty() || text.contains("[unk]") || !o.has("result")) return null;
            double sum = 0;
            int n = 0;
            for (JsonElement w : o.getAsJsonArray("result")) {
                sum += w.getAsJsonObject().get("conf").getAsDouble();
                n++;
            }
            // Put the original characters back in place of their stand-ins.
            if (!swapped.isEmpty()) {
                StringBuilder b = new StringBuilder();
                for (String w : text.split(" ")) b.append(b.length() > 0 ? " " : "").append(swapped.getOrDefault(w, w));
                text = b.toString();
            }
            // The mean word confidence: 0.9 and 0.7 give 0.8.
            return n == 0 ? null : new Guess(text, sum / n);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Lower-cases the text and keeps only letters, digits and apostrophes, split by single spaces. */
    private static String phrase(String s, Locale locale) {
        // "Don't stop, Bob!" becomes "don't stop bob".
        String p = s.toLowerCase(locale).replaceAll("[^\\p{L}\\p{N}']+", " ");
        // In Chinese every Han character becomes a word of its own.
        if ("zh".equals(locale.getLanguage())) p = p.replaceAll("(\\p{IsHan})", " $1 ");
        return p.replaceAll("\\s+", " ").trim();
    }

    /**
     * On a Chinese model, a single Han character the model does not know is
     * replaced by a known homophone, or else a known soundalike. Each swap is
     * remembered so results can be mapped back to the original character.
     */
    private String sayable(String p) {
        if (!Languages.chinese(modelLanguage) || model == null) return p;
        StringBuilder b = new StringBuilder();
        for (String w : p.split(" ")) {
            String use = w;
            // Only single-character Han words are checked against the vocabulary.
            if (w.codePoints().count() == 1 && Character.UnicodeScript.of(w.codePointAt(0)) == Character.UnicodeScript.HAN
                    && !VoskRaw.known(model, w)) {
                use = standIn(Romanizer.homophones(w));
                if (use == null) use = standIn(Romanizer.soundalikes(w));
                if (use == null) use = w;
                else swapped.putIfAbsent(use, w);
            }
            b.append(b.length() > 0 ? " " : "").append(use);
        }
        return b.toString();
    }

    private String standIn(java.lang.Iterable<String> candidates) {
        for (String h : candidates) {
            if (VoskRaw.known(model, h)) return h;
        }
        return null;
    }

    private static String field(String json, String name) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return o.has(name) ? o.get(name).getAsString().trim() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }
}
