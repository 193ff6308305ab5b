// Stand-in for the web services the mod calls: Groq, ElevenLabs, mclo.gs, the update feed and the model downloads (stubs/; not part of the mod jar).
package stubweb;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1 for every outside address (stubs/web/hosts maps their names here),
 * told apart by the Host header. Groq transcribes with pocketsphinx, ElevenLabs speaks with
 * espeak-ng, mclo.gs keeps logs under run/stubweb/mclogs, and any other GET is a file from
 * stubs/web/files/&lt;host&gt;/ or run/stubweb/files/&lt;host&gt;/ (placeholders, see {@link Placeholders}).
 */
public final class StubWeb {
    private static final char[] PASS = "stubweb".toCharArray();
    /** espeak-ng variants for the premade ElevenLabs voices the mod names; other voices get the first. */
    private static final Map<String, String> VARIANTS = Map.of(
            "EXAVITQu4vr4xnSDxMaL", "f3", "JBFqnCBsd6RMkjVDRZzb", "m3",
            "pqHfZKP75CvOlQylNhV4", "m7", "jBpfuIE2acCO8z3wKNLl", "f5");

    private final Path repo;
    private final Path run;
    /** "host key" lines from stubs/web/keys. */
    private final Set<String> keys = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    private StubWeb(Path repo) throws IOException {
        this.repo = repo;
        this.run = repo.resolve("run").resolve("stubweb");
        for (String line : Files.readAllLines(repo.resolve("stubs/web/keys"))) {
            if (!line.isBlank() && !line.startsWith("#")) keys.add(String.join(" ", line.trim().split("\\s+")));
        }
    }

    /** Serves on 127.0.0.1:443 from the repository folder given (default: the current one). */
    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "."), 443);
    }

    /** Builds the placeholder files if missing and starts serving; the keystore comes from stubs/web/keystore. */
    public static HttpsServer start(Path repo, int port) throws Exception {
        StubWeb web = new StubWeb(repo.toAbsolutePath().normalize());
        Placeholders.build(web.repo.resolve("stubs/web/models"), web.run.resolve("files"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(web.run.resolve("keystore.p12"))) {
            store.load(in, PASS);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubweb");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", web::handle);
        server.start();
        System.out.println("[web] serving https on 127.0.0.1:" + port);
        return server;
    }

    private void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            status = route(ex, host, method, path, ex.getRequestBody().readAllBytes());
        } catch (Exception e) {
            status = 500;
            try {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The answer had already begun.
            }
        }
        System.out.println("[web] " + method + " " + host + path + " -> " + status);
        ex.close();
    }

    private int route(HttpExchange ex, String host, String method, String path, byte[] body) throws Exception {
        boolean post = method.equals("POST");
        if (post && host.equals("api.groq.com") && path.equals("/openai/v1/audio/transcriptions")) return transcribe(ex, body);
        if (post && host.equals("api.elevenlabs.io") && path.startsWith("/v1/text-to-speech/")) {
            return speak(ex, path.substring("/v1/text-to-speech/".length()), body);
        }
        if (post && host.equals("api.mclo.gs") && path.equals("/1/log")) return log(ex, body);
        if (method.equals("GET") && host.equals("api.mclo.gs") && path.startsWith("/1/raw/")) {
            return file(ex, find(path.substring("/1/raw/".length()) + ".log", run.resolve("mclogs")));
        }
        if (method.equals("GET")) return file(ex, find(host + path, repo.resolve("stubs/web/files"), run.resolve("files")));
        return send(ex, 405, "text/plain", new byte[0]);
    }

    /** Groq's Whisper endpoint: the posted WAV, resampled by sox, through pocketsphinx_continuous. */
    private int transcribe(HttpExchange ex, byte[] body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !keys.contains("api.groq.com " + auth.substring(7).trim())) {
            return json(ex, 401, error("Invalid API Key", "invalid_api_key"));
        }
        // Only the file part is read here. Groq requires a model field and also takes language and
        // response_format, but this stub ignores all of them and never refuses a request that has
        // no model. The answer is always a JSON object with text, even where Groq would send plain
        // text for response_format=text.
        byte[] wav = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body).get("file");
        if (wav == null) return json(ex, 400, error("file or url must be provided", "invalid_request_error"));
        Path dir = Files.createTempDirectory("stubweb");
        try {
            Files.write(dir.resolve("in.wav"), wav);
            String text;
            try {
                exec(dir, null, "sox", "in.wav", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "say.wav");
                text = new String(exec(dir, null, "pocketsphinx_continuous", "-infile", "say.wav", "-logfn", "/dev/null"),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                return json(ex, 400, error("could not process file - is it a valid media file? (" + e.getMessage() + ")",
                        "invalid_request_error"));
            }
            JsonObject o = new JsonObject();
            o.addProperty("text", text.trim().replaceAll("\\s+", " "));
            return json(ex, 200, o.toString());
        } finally {
            delete(dir);
        }
    }

    /** ElevenLabs' text-to-speech: espeak-ng in the asked language, raw 16-bit PCM at the asked rate. */
    private int speak(HttpExchange ex, String voice, byte[] body) throws Exception {
        String key = ex.getRequestHeaders().getFirst("xi-api-key");
        if (key == null || key.isBlank()) return json(ex, 401, detail("needs_authorization", "No xi-api-key received"));
        if (!keys.contains("api.elevenlabs.io " + key.trim())) return json(ex, 401, detail("invalid_api_key", "Invalid API key"));
        String query = ex.getRequestURI().getQuery();
        Matcher format = Pattern.compile("(?:^|&)output_format=pcm_(\\d+)").matcher(query == null ? "" : query);
        // ElevenLabs falls back to an MP3 default when output_format is absent. Here a missing
        // output_format, and every format other than pcm_<rate>, gets a 422 instead.
        if (!format.find()) return json(ex, 422, detail("invalid_output_format", "Only pcm_<rate> is served here"));
        JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String text = o.has("text") ? o.get("text").getAsString() : "";
        if (text.isBlank()) return json(ex, 400, detail("invalid_text", "The text is empty"));
        String language = o.has("language_code") ? o.get("language_code").getAsString() : "en";
        // Of the request only text, language_code and voice_settings.speed shape the audio.
        // model_id, stability, similarity_boost and the other settings ElevenLabs honours are
        // ignored. A voice id that ElevenLabs does not know is not refused, as it would be there;
        // it is spoken with the default variant.
        JsonObject settings = o.has("voice_settings") ? o.getAsJsonObject("voice_settings") : new JsonObject();
        double speed = settings.has("speed") ? settings.get("speed").getAsDouble() : 1.0;
        Path dir = Files.createTempDirectory("stubweb");
        try {
            try {
                exec(dir, text, "espeak-ng", "-v", language + "+" + VARIANTS.getOrDefault(voice, "f3"),
                        "-s", String.valueOf(Math.round(175 * speed)), "-w", "say.wav", "--stdin");
            } catch (IOException e) {
                return json(ex, 400, detail("unsupported_language", "No voice for " + language));
            }
            exec(dir, null, "sox", "say.wav", "-t", "raw", "-r", format.group(1), "-e", "signed-integer", "-b", "16",
                    "-c", "1", "say.raw");
            return send(ex, 200, "application/octet-stream", Files.readAllBytes(dir.resolve("say.raw")));
        } finally {
            delete(dir);
        }
    }

    /** mclo.gs: keeps the posted content under a new id. */
    private int log(HttpExchange ex, byte[] body) throws IOException {
        String content = "";
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("content=")) content = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
        }
        if (content.isEmpty()) return json(ex, 400, "{\"success\":false,\"error\":\"Required POST argument 'content' is empty.\"}");
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 7; i++) id.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(62)));
        Files.createDirectories(run.resolve("mclogs"));
        Files.writeString(run.resolve("mclogs").resolve(id + ".log"), content);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("id", id.toString());
        // The viewing address is not served as a log page. A GET for mclo.gs/<id> only reaches the
        // file lookup under stubs/web/files/mclo.gs, so it gives 404 unless such a file exists.
        // Only the raw address finds the stored log.
        o.addProperty("url", "https://mclo.gs/" + id);
        o.addProperty("raw", "https://api.mclo.gs/1/raw/" + id);
        return json(ex, 200, o.toString());
    }

    /** The first of dirs holding the file name (not climbing out of it), or null. */
    private static Path find(String name, Path... dirs) {
        for (Path dir : dirs) {
            Path f = dir.resolve(name.replaceFirst("^/+", "")).normalize();
            if (f.startsWith(dir) && Files.isRegularFile(f)) return f;
        }
        return null;
    }

    private static int file(HttpExchange ex, Path f) throws IOException {
        if (f == null) return send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        String n = f.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", n.endsWith(".json") ? "application/json"
                : n.endsWith(".log") ? "text/plain; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
        return 200;
    }

    /** The named parts of a multipart/form-data body. */
    static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) return parts;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // "--" right after the delimiter closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = head < 0 ? -1 : indexOf(body, delimiter, head + 4);
            if (next < 0) break;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, head - start, StandardCharsets.UTF_8));
            // The part's content ends with the CRLF that comes before the next delimiter.
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (in[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Runs a command in dir, with the given text on its standard input; its standard output, or IOException when it fails. */
    private static byte[] exec(Path dir, String input, String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            if (input != null) in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        byte[] out;
        try (InputStream o = p.getInputStream()) {
            out = o.readAllBytes();
        }
        if (p.waitFor() != 0) throw new IOException(command[0] + " exited with " + p.exitValue());
        return out;
    }

    private static void delete(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    private static String error(String message, String code) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "invalid_request_error");
        e.addProperty("code", code);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o.toString();
    }

    private static String detail(String status, String message) {
        JsonObject d = new JsonObject();
        d.addProperty("status", status);
        d.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("detail", d);
        return o.toString();
    }

    private static int json(HttpExchange ex, int status, String body) throws IOException {
        return send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }
}
