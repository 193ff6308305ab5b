package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.Platform;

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
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Downloading, installing and removing the speech-recognition models.
 *
 * <p>Models live in {@code sayitenglish/models} under the config folder. Vosk
 * models are downloaded as zip archives and unpacked; Whisper models are single
 * files.</p>
 *
 * <p>Download progress is written in whole percents to {@link #PROGRESS}.</p>
 */
final class ModelStore {
  private ModelStore() {
  }

  /** Vosk model folder -> its size in MB. */
  private static final Map<String, Integer> VOSK_MB = Map.ofEntries(
      Map.entry("vosk-model-small-en-us-0.15", 40),
      Map.entry("vosk-model-small-de-0.15", 45),
      Map.entry("vosk-model-small-es-0.42", 39),
      Map.entry("vosk-model-small-fr-0.22", 41),
      Map.entry("vosk-model-small-it-0.22", 48),
      Map.entry("vosk-model-small-pt-0.3", 31),
      Map.entry("vosk-model-small-ru-0.22", 45),
      Map.entry("vosk-model-small-tr-0.3", 35),
      Map.entry("vosk-model-small-cn-0.22", 42),
      Map.entry("vosk-model-small-ja-0.22", 48),
      Map.entry("vosk-model-small-ko-0.22", 82),
      Map.entry("vosk-model-small-pl-0.22", 50),
      Map.entry("vosk-model-small-uk-v3-nano", 73),
      Map.entry("vosk-model-small-nl-0.22", 39),
      Map.entry("vosk-model-small-cs-0.4-rhasspy", 44),
      Map.entry("vosk-model-small-vn-0.4", 32),
      Map.entry("vosk-model-small-ca-0.4", 42),
      Map.entry("vosk-model-small-eo-0.42", 42),
      Map.entry("vosk-model-small-hi-0.22", 42),
      Map.entry("vosk-model-small-kz-0.42", 58),
      Map.entry("vosk-model-small-uz-0.22", 49));

  /** Code to progress percent: 0-100 downloading, {@code -1} failed. A finished install leaves the map. */
  static final Map<String, Integer> PROGRESS = new ConcurrentHashMap<>();

  static String size(Languages.Lang l) {
    if (!l.voskModel().isEmpty()) {
      Integer mb = VOSK_MB.get(l.voskModel());
      // A Vosk model not in the table shows an estimate.
      return mb == null ? "~50 MB" : mb + " MB";
    }
    // For Whisper, a URL containing "small" is shown as the larger model.
    return l.whisperModel().contains("small") ? "190 MB" : "55 MB";
  }

  /** The host the model is downloaded from. */
  static String host(Languages.Lang l) {
    return URI.create(url(l)).getHost();
  }

  private static String url(Languages.Lang l) {
    // For Whisper, the model field is already the full URL. For Vosk, the URL is built from the
    // configured base plus the folder name and ".zip".
    return l.voskModel().isEmpty()
        ? l.whisperModel()
        : Config.get().voskModelBase + l.voskModel() + ".zip";
  }

  static boolean installed(Languages.Lang l) {
    return l.voskModel().isEmpty()
        ? LocalWhisperEngine.downloaded(l.code())
        : VoskEngine.downloaded(l.code());
  }

  static Path folder() {
    return Platform.I.configDir().resolve("sayitenglish").resolve("models");
  }

  /**
   * Whether the model may be deleted: it is installed, not downloading, and
   * not the model used by the current language.
   */
  static boolean removable(Languages.Lang l) {
    // A model that is downloading, or that the current language uses, is never deleted.
    if (!installed(l) || PROGRESS.containsKey(l.code())) return false;
    Languages.Lang now = Languages.of(ChallengeSession.language);
    return l.voskModel().isEmpty()
        ? !l.whisperModel().equals(now.whisperModel())
        : !l.voskModel().equals(now.voskModel());
  }

  /** Start downloading {@code l} in the background. A download already running returns. */
  static void install(Languages.Lang l) {
    Integer p = PROGRESS.get(l.code());
    // Returns while a download runs, at 0 to 100. After a failure (-1), a new call starts over.
    if (p != null && p >= 0) return;
    // Set before the thread starts, so the UI shows progress at once and a second call returns.
    PROGRESS.put(l.code(), 0);

    Thread t = new Thread(() -> {
      try {
        String url = url(l);
        if (!l.voskModel().isEmpty()) {
          Path dir = VoskEngine.modelsDir(folder());
          Files.createDirectories(dir);
          Path zip = dir.resolve(l.voskModel() + ".zip.part");
          fetch(url, zip, l.code());
          // The marker below is written only after unzipping, so a folder without it means the
          // unpack did not finish.
          VoskEngine.unzipModel(zip, dir, l.voskModel());
          Files.deleteIfExists(zip);
          // Marks the model folder as fully unpacked.
          Files.writeString(dir.resolve(l.voskModel()).resolve(".sayitenglish-ok"), "ok");
        } else {
          // The file name keeps the language and the source file name.
          Path dir = folder();
          Files.createDirectories(dir);
          String name = url.substring(url.lastIndexOf('/') + 1);
          // For example, language "de" with a URL ending in "/model.bin" gives
          // "whisper-de-model.bin".
          Path file = dir.resolve("whisper-" + l.code() + "-" + name);
          // Downloaded under a temporary name and only renamed once complete,
          // so an interrupted download never leaves a model that is found but broken.
          Path part = file.resolveSibling(file.getFileName() + ".part");
          fetch(url, part, l.code());
          Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
          // The source URL is stored beside the file.
          Files.writeString(file.resolveSibling(file.getFileName() + ".url"), url);
        }
        PROGRESS.remove(l.code());
        SayIt.LOGGER.info("Speech model installed for {}", l.code());
      } catch (Exception e) {
        // Removes the partial files, so a broken model is never found by `installed`.
        cleanUp(l);
        PROGRESS.put(l.code(), -1);
        SayIt.LOGGER.warn("Could not install the speech model for {}: {}", l.code(), e.toString());
      }
    }, "sayitenglish-model-install");
    // Daemon, so a running download does not keep the game from exiting.
    t.setDaemon(true);
    t.start();
  }

  /** Deletes a model, unless it is not {@link #removable}. */
  static void remove(Languages.Lang l) {
    if (!removable(l)) return;
    try {
      if (!l.voskModel().isEmpty()) {
        for (Path d : new Path[]{VoskEngine.modelsDir(folder()).resolve(l.voskModel()),
            folder().resolve(l.voskModel())}) {
          if (Files.exists(d)) {
            // Rename first, so a model with half the files gone is never seen under its name.
            Path gone = d.resolveSibling(d.getFileName() + ".removing");
            // Clears a ".removing" folder left by an earlier removal, so the move does not fail on
            // an existing target.
            deleteTree(gone);
            Files.move(d, gone);
            deleteTree(gone);
          }
        }
      } else {
        String url = l.whisperModel();
        String name = url.substring(url.lastIndexOf('/') + 1);
        try (Stream<Path> files = Files.list(folder())) {
          for (Path f : files.toList()) {
            String n = f.getFileName().toString();
            // Only files downloaded from this source.
            if (n.startsWith("whisper-") && n.endsWith("-" + name)
                && LocalWhisperEngine.sameSource(f, url)) {
              Files.deleteIfExists(f);
              Files.deleteIfExists(f.resolveSibling(n + ".url"));
            }
          }
        }
      }
      SayIt.LOGGER.info("Speech model removed for {}", l.code());
    } catch (IOException e) {
      SayIt.LOGGER.warn("Could not remove the speech model for {}: {}", l.code(), e.toString());
    }
  }

  /** Removes what a failed download left behind. */
  private static void cleanUp(Languages.Lang l) {
    try {
      if (!l.voskModel().isEmpty()) {
        Path dir = VoskEngine.modelsDir(folder());
        Files.deleteIfExists(dir.resolve(l.voskModel() + ".zip.part"));
        // A folder without the mark is an unpacking that never finished.
        if (!Files.exists(dir.resolve(l.voskModel()).resolve(".sayitenglish-ok"))) {
          deleteTree(dir.resolve(l.voskModel()));
        }
      } else {
        String url = l.whisperModel();
        Path file = folder().resolve("whisper-" + l.code() + "-" + url.substring(url.lastIndexOf('/') + 1));
        // Only the partial file is deleted. A finished model from an earlier install stays.
        Files.deleteIfExists(file.resolveSibling(file.getFileName() + ".part"));
      }
    } catch (IOException e) {
      SayIt.LOGGER.warn("Could not clean up after the failed download: {}", e.toString());
    }
  }

  /** How many languages use the same Whisper model. */
  static int sharedBy(Languages.Lang l) {
    // Vosk models are never shared here, so the count is 1.
    if (l.whisperModel().isEmpty()) return 1;
    return (int) Languages.ALL.stream().filter(o -> o.whisperModel().equals(l.whisperModel())).count();
  }

  private static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Deepest paths first, so each directory is empty before it is deleted.
      for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(f);
    }
  }

  private static void fetch(String url, Path to, String code) throws IOException, InterruptedException {
    HttpClient http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20)).build();
    HttpResponse<InputStream> res = http.send(
        HttpRequest.newBuilder(URI.create(url)).GET().build(),
        HttpResponse.BodyHandlers.ofInputStream());
    // Any status other than 200, after redirects, fails the install and sets the progress to -1.
    if (res.statusCode() != 200) {
      res.body().close();
      throw new IOException("HTTP " + res.statusCode());
    }
    long total = res.headers().firstValueAsLong("Content-Length").orElse(-1);

    try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(to)) {
      byte[] buf = new byte[65536];
      long done = 0;
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
        done += n;
        // For example, 20 MB of 40 MB gives 50. Without Content-Length, the progress stays at 0
        // until the download ends.
        if (total > 0) PROGRESS.put(code, (int) (done * 100 / total));
      }
    }
  }
}
