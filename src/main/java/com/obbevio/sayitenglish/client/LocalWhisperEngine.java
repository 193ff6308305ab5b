package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.Platform;

import io.github.givimad.whisperjni.WhisperContext;
import io.github.givimad.whisperjni.WhisperFullParams;
import io.github.givimad.whisperjni.WhisperJNI;
import io.github.givimad.whisperjni.WhisperSamplingStrategy;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Local Whisper (whisper.cpp) engine. The model is downloaded and loaded on its
 * own background thread and the engine reports "not ready" until the model for
 * the wanted language is loaded.
 * <p>
 * Downloading the model needs consent: without it the engine asks through
 * {@link DownloadAsk} and stays not ready.
 */
public final class LocalWhisperEngine implements SpeechEngine {

    /**
     * The one shared instance, so the model, the setup state and the whisper worker thread exist
     * only once.
     */
    public static final LocalWhisperEngine INSTANCE = new LocalWhisperEngine();
    private LocalWhisperEngine() {}

    private enum Phase { IDLE, DOWNLOADING, LOADING, READY, FAILED }

    private volatile Phase phase = Phase.IDLE;
    private volatile int percent;              //< download progress
    private volatile String modelLanguage;     //< language of the loaded/loading model
    private volatile String wanted = "";       //< language recognition is wanted for (may differ from modelLanguage while setting up)
    private volatile boolean waiting;          //< waiting for download consent; prepare may retry after RETRY_MILLIS
    private volatile long retryAt;             //< earliest time of the next retry
    private volatile boolean downloadFailed;   //< the last download failed; prepare retries after 30 s, as VoskEngine does
    private static final long RETRY_MILLIS = 3000;

    // whisper calls go through JNI and are heavy: only one at a time, and free
    // must never hit a running full()
    private final Object decodeLock = new Object();
    private WhisperJNI whisper;
    private WhisperContext context;

    /** One lane for transcription: decodes never pile up in parallel. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sayitenglish-whisper");
        t.setDaemon(true);
        return t;
    });

    // state of the current request
    private Consumer<Guess> sink;
    private String language = "no";
    private String target = "";
    private volatile List<String> hint = List.of();
    private UtteranceGate gate;
    private final AtomicBoolean idle = new AtomicBoolean(true);

    /** Ready once the model for the wanted language is loaded. */
    @Override
    public boolean ready() {
        // Both checks are needed. While a setup for another language is still running, prepare
        // only updates wanted, and the old model must not count as ready.
        return phase == Phase.READY && wanted.equals(modelLanguage);
    }

    /** Which HUD text belongs to the current setup phase (it knows, not the HUD guesses). */
    @Override
    public String statusKey() {
        return switch (phase) {
            case DOWNLOADING -> "sayitenglish.hud.downloading";
            case READY -> "sayitenglish.hud.listening";
            // FAILED with waiting set means the download consent is still pending, not a real
            // failure.
            case FAILED -> waiting ? "sayitenglish.hud.model_ask" : downloadFailed ? "sayitenglish.hud.download_failed" : "sayitenglish.hud.vosk_failed";
            default -> "sayitenglish.hud.loading_model";
        };
    }

    /** Download percentage for the key, or empty when there is no status that takes an argument. */
    @Override
    public String statusArg() {
        return phase == Phase.DOWNLOADING ? percent + "%" : "";
    }

    /** Start setting up the model for lang, in the background. Also retries a setup
          that waited for download consent. Without consent it does not download and asks instead. */
    @Override
    public void prepare(String lang) {
        wanted = lang;
        String url = Languages.of(lang).whisperModel();
        // A retry is only allowed after a consent wait or a failed download, and only once retryAt has passed.
        // Without it, a repeated call for the same language would always stop at the next line.
        boolean retry = (waiting || downloadFailed) && phase == Phase.FAILED && System.currentTimeMillis() >= retryAt;
        // A plain failure for the same language is not retried here, because modelLanguage already
        // equals lang.
        if (url.isEmpty() || (lang.equals(modelLanguage) && !retry)) return; //nothing to do
        // wanted has already been updated above, so a request made during a running setup keeps
        // ready() false until prepare is called again.
        if (phase == Phase.DOWNLOADING || phase == Phase.LOADING) return;    //only one at a time
        // This is set before the thread starts, so a second prepare for the same language returns
        // early.
        modelLanguage = lang;
        phase = Phase.LOADING;
        Thread t = new Thread(() -> load(lang, url), "sayitenglish-whisper-setup");
        t.setDaemon(true);
        t.start();
    }

    /** Is the model for lang already on the disk? */
    static boolean downloaded(String lang) {
        String url = Languages.of(lang).whisperModel();
        if (url.isEmpty()) return false;
        // The last path segment is the file name, e.g. ".../ggml-small-q5_1.bin" gives
        // "ggml-small-q5_1.bin".
        String name = url.substring(url.lastIndexOf('/') + 1);
        Path dir = Platform.I.configDir().resolve("sayitenglish").resolve("models");
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> files = Files.list(dir)) {
            // The language part is not checked, so a model saved under any language counts if its
            // url note matches.
            return files.anyMatch(f -> f.getFileName().toString().startsWith("whisper-")
                    && f.getFileName().toString().endsWith("-" + name) && sameSource(f, url));
        }
        catch (IOException e) { return false; }
    }

    /** Does the model on disk come from this very url? The url note beside the
      *  file (whisper-&lt;lang&gt;-&lt;name&gt;.url) remembers the source. Without a
      *  note only the Hungarian small model file counts. */
    static boolean sameSource(Path model, String url) {
        // For example, the note for whisper-hu-ggml-small-q5_1.bin is
        // whisper-hu-ggml-small-q5_1.bin.url.
        Path note = model.resolveSibling(model.getFileName() + ".url");
        try {
            // If a note exists, it decides alone: a different url means false even when the file
            // name matches.
            if (Files.exists(note))
                return Files.readString(note).trim().equals(url);
        } catch (IOException e) { return false; }
        return model.getFileName().toString().equals("whisper-hu-ggml-small-q5_1.bin")
                && url.endsWith("/ggml-small-q5_1.bin");
    }

    //Downloads, then loads. Failure never breaks the rest of the mod: FAILED =
    //"not ready" both for the key and the HUD.
    private void load(String lang, String url) {
        try {
            Path dir = Platform.I.configDir().resolve("sayitenglish").resolve("models");
            Files.createDirectories(dir);
            String name = url.substring(url.lastIndexOf('/') + 1);
            // For example, lang "de" gives whisper-de-ggml-small-q5_1.bin.
            Path file = dir.resolve("whisper-" + lang + "-" + name);
            //No exact match: take a model from the same source saved under another language
            if (!Files.exists(file)) {
                try (Stream<Path> others = Files.list(dir)) {
                    Path same = others.filter(f -> f.getFileName().toString().startsWith("whisper-")
                            && f.getFileName().toString().endsWith("-" + name)
                            && sameSource(f, url)).findFirst().orElse(null);
                    if (same != null) file = same;
                }
            }
            //A model placed into the folder by hand under its original name is
            //moved to the engine's name, so the next setup doesn't fetch it again
            if (!Files.exists(file)) {
                Path manual = dir.resolve(name);
                if (Files.exists(manual)) {
                    // REPLACE_EXISTING is needed, because the engine's name may already be taken.
                    Files.move(manual, file,
                            StandardCopyOption.REPLACE_EXISTING);
                } //no consent yet: ask, and stay not ready until it is answered
                  else if (!DownloadAsk.allowed()) {
                    // waiting is written before phase, so anyone who sees FAILED in statusKey also
                    // sees the consent request.
                    waiting = true;
                    retryAt = System.currentTimeMillis() + RETRY_MILLIS;
                    phase = Phase.FAILED;
                    DownloadAsk.need(new DownloadAsk.Request(lang, url,
                            url.contains("small") ? "190 MB" : "55 MB", dir, name));
                    // It returns before the url note is written, so nothing on disk marks this
                    // model as present.
                    return;
                } else try {
                    download(url, file);
                } catch (IOException | InterruptedException e) {
                    waiting = false;
                    downloadFailed = true;
                    retryAt = System.currentTimeMillis() + 30_000;
                    phase = Phase.FAILED;
                    SayIt.LOGGER.error("Could not download the speech model (retrying in 30 s): {}", e.toString());
                    return;
                }
                //Write down where it came from: the url identifies the model
                Files.writeString(
                        file.resolveSibling(file.getFileName() + ".url"), url);
            }
            // Setting waiting back to false turns a later FAILED into a real failure for
            // statusKey.
            waiting = downloadFailed = false;
            phase = Phase.LOADING;
            WhisperJNI.loadLibrary();
            WhisperJNI w = new WhisperJNI();
            // The new model is initialised outside the lock, so decodes keep using the old context
            // until the swap.
            WhisperContext ctx = w.init(file);
            // whisper-jni answers a model it cannot read with null rather than an exception.
            if (ctx == null) throw new IOException("not a Whisper model: " + file);
            synchronized (decodeLock) {
                // The old context is freed through the old instance, under the lock, so it never
                // happens during full().
                if (context != null) whisper.free(context);
                whisper = w;
                context = ctx;
            }
            phase = Phase.READY;
            SayIt.LOGGER.info("Local Whisper model ready: {}", file);
        }
        catch (Throwable e) { //loading the native library can fail with Errors too
            // waiting is cleared here, so the HUD shows the failure key rather than the consent
            // question.
            waiting = false;
            phase = Phase.FAILED;
            SayIt.LOGGER.error("Local Whisper could not start (Groq and typing still work): {}", e.toString());
        }
    }

    //Download to .part, then move into place: a broken file can never hide
    //under the model's name
    private void download(String url, Path file) throws IOException, InterruptedException {
        phase = Phase.DOWNLOADING;
        percent = 0;
        SayIt.LOGGER.info("Downloading the speech model from {}", url);
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20)).build();
        HttpResponse<InputStream> res = http.send(
                HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // Any other status lands in load's catch and ends as FAILED.
        if (res.statusCode() != 200) {
            res.body().close();
            throw new IOException("HTTP " + res.statusCode());
        }
        // This is -1 when the header is missing, and then percent stays at 0 for the whole
        // download.
        long total = res.headers().firstValueAsLong("Content-Length").orElse(-1);
        Path part = file.resolveSibling(file.getFileName() + ".part");
        try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(part)) {
            byte[] buf = new byte[65536];
            long done = 0;
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
                done += n;
                // For example, 95 MB done of 190 MB gives 50.
                if (total > 0) percent = (int) (done * 100 / total);
            }
        }
        // The file only gets the model's name after the whole body has been written.
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public synchronized void begin(Request request) {
        // These methods are synchronized, so begin, feed and end never overlap on gate and sink.
        sink = request.sink();
        language = request.language();
        target = request.target();
        // At most 12 alternatives are used, plus the target. The list is shuffled so the target
        // does not always take the same place in the prompt.
        List<String> words = new ArrayList<>(
                request.alternatives().subList(0, Math.min(12, request.alternatives().size())));
        words.add(request.target());
        Collections.shuffle(words);
        hint = words;
        // The sink is captured here, so decodes still queued after end() (which nulls sink)
        // deliver to this request.
        Consumer<Guess> to = sink;
        //Whisper's codes for Filipino and Cantonese
        String lang = language.equals("fil") ? "tl" : language.equals("yue") ? "zh" : language;
        gate = new UtteranceGate((pcm, last) -> transcribe(pcm, last, to, lang));
    }

    @Override
    public synchronized void feed(byte[] pcm, int length) {
        // Chunks that arrive before begin or after end are dropped.
        if (sink != null && gate != null) gate.feed(pcm, length);
    }

    @Override
    public synchronized void end() {
        // The flush comes before the gate is dropped, so the final chunk still gets transcribed.
        if (gate != null) gate.flush();
        gate = null;
        sink = null;
    }

    /** One utterance on the whisper thread. Intermediate chunks are skipped while
          a decode is still running; the last chunk always goes. */
    private void transcribe(byte[] pcm, boolean last, Consumer<Guess> to, String lang) {
        // An intermediate chunk only goes through if it can claim idle, which means no decode is
        // pending.
        if (!last && !idle.compareAndSet(true, false)) return;
        // The single-thread worker runs the last chunk after any decode already queued.
        if (last) idle.set(false);    //the last chunk goes even behind an intermediate one
        // This is a snapshot of the hint taken at submit time, so a later begin does not change
        // this decode's filter.
        List<String> words = hint;
        worker.execute(() -> {
            try {
                String text = decode(pcm, lang, words);
                //Whisper likes to spit the hint words back when it hasn't heard anything
                //("cat, dog, target") — such a text is not a guess
                if (!text.isEmpty() && words.stream().filter(w -> text.toLowerCase()
                        .contains(w.toLowerCase())).count() < 3)
                    to.accept(new Guess(text, -1));    //Whisper gives no confidence
            } finally {
                // This is in finally, so a decode that throws still frees the lane for the next
                // intermediate chunk.
                idle.set(true);
            }
        });
    }

    private String decode(byte[] pcm, String lang, List<String> words) {
        //0.2 s of trailing silence after the speech
        int pad = 16000 / 5;
        // The input is little-endian signed 16-bit. An odd trailing byte is ignored.
        float[] samples = new float[pcm.length / 2 + pad];
        for (int i = 0; i < pcm.length / 2; i++)
            samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)) / 32768f;
        synchronized (decodeLock) {
            // Until a model is loaded, the result is empty, and an empty text never reaches the
            // sink.
            if (context == null) return "";
            WhisperFullParams p = new WhisperFullParams(WhisperSamplingStrategy.GREEDY);
            p.language = lang;
            p.translate = false;
            p.noTimestamps = true;
            p.singleSegment = true;
            p.noContext = true;                 // the previous utterance does not carry over
            p.printProgress = false;
            p.printRealtime = false;
            p.printTimestamps = false;
            p.printSpecial = false;
            p.suppressBlank = true;
            p.suppressNonSpeechTokens = true;
            // For example, the words [dog, cat] give the prompt "dog, cat.".
            p.initialPrompt = String.join(", ", words) + ".";
            //Encoder context sized to the audio (50 per second) plus 128, at most 1500
            p.audioCtx = Math.min(1500, samples.length * 50 / 16000 + 128);
            // The thread count is the number of cores minus 2, clamped to 2..8: 4 cores give 2,
            // and 16 cores give 8.
            p.nThreads = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() - 2));
            // A non-zero result from full() means an empty text, which is never delivered.
            if (whisper.full(context, p, samples, samples.length) != 0) return "";
            StringBuilder t  = new StringBuilder();
            for (int i = 0; i < whisper.fullNSegments(context); i++)
                t.append(whisper.fullGetSegmentText(context, i));
            return t.toString().trim();
        }
    }
}
