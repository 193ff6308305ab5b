/*
 * Uploads the tail of the game's latest.log to the mclo.gs paste service and copies the returned
 * link to the clipboard. upload reads, masks and trims the log on a daemon worker thread and posts
 * it as a form field. The outcome is handed back to the client thread with mc.execute, where the
 * chat message and clipboard are used. The busy flag spans that whole round trip, so repeated
 * calls are ignored until the result is shown. hide and tail are string helpers used by the
 * worker.
 */
package com.obbevio.sayitenglish.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbevio.sayitenglish.SayIt;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Ships the local latest.log to mclo.gs and puts the share link on the
 * clipboard.
 */
final class ReportProblem {

    /**
     * Invite link passed as the second argument of the success message.
     */
    static final String DISCORD = "https://discord.example/invite";

    /** Upper bound on the uploaded tail of the log, in bytes. */
    private static final int MAX_BYTES = 8_000_000;

    /**
     * Line cap used in tail together with MAX_BYTES; whichever limit is reached first ends the
     * kept tail.
     */
    private static final int MAX_LINES = 20_000;

    /**
     * Set when an upload starts and cleared inside the mc.execute task whatever the outcome. A
     * failed upload therefore does not block later ones, but calls made while it runs do nothing.
     */
    private static volatile boolean busy;

    private ReportProblem() {}

    static void upload() {
        if (busy) return;
        busy = true;
        Minecraft mc = Minecraft.getInstance();
        // The path and the player name are read before the thread starts, so the worker reaches
        // game state only through mc.execute.
        Path log = mc.gameDirectory.toPath().resolve("logs").resolve("latest.log");
        String player = mc.getUser().getName();
        SayItClient.message(Component.translatable("sayitenglish.report.sending").withStyle(ChatFormatting.GRAY), false);
        Thread t = new Thread(() -> {
            String url = null;
            try {
                byte[] raw = Files.readAllBytes(log);
                // Malformed bytes become replacement characters instead of throwing, so a partly
                // corrupted log still uploads.
                String text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE)
                        .decode(ByteBuffer.wrap(raw)).toString();
                // Mask the home path, the account name and the OS user before uploading.
                String home = System.getProperty("user.home", "");
                // The home path is masked before the OS user name: a home path containing that
                // name would no longer match once the name was replaced. The slash-swapped form
                // catches paths logged with forward slashes.
                text = hide(text, home, "<home>");
                text = hide(text, home.replace('\\', '/'), "<home>");
                text = hide(text, player, "<player>");
                text = hide(text, System.getProperty("user.name", ""), "<user>");
                // Trimming runs after masking, so the byte limit is measured on the masked text.
                text = tail(text);

                HttpClient http = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(15)).build();
                // The body is a single URL-encoded form field named content.
                var req = HttpRequest.newBuilder(URI.create("https://api.mclo.gs/1/log"))
                        .timeout(Duration.ofSeconds(30))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                "content=" + URLEncoder.encode(text, StandardCharsets.UTF_8)))
                        .build();
                var res = http.send(req, HttpResponse.BodyHandlers.ofString());
                // A body that is not a JSON object throws here and lands in the catch, leaving url
                // null just like a refused upload.
                JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
                if (json.has("success") && json.get("success").getAsBoolean() && json.has("url")) {
                    url = json.get("url").getAsString();
                } else {
                    SayIt.LOGGER.warn("mclo.gs did not take the log: {}", res.body());
                }
            } catch (Exception e) {
                SayIt.LOGGER.warn("Could not upload the log: {}", e.toString());
            }

            String link = url;
            mc.execute(() -> {
                busy = false;
                if (link == null) {
                    SayItClient.message(Component.translatable("sayitenglish.report.failed").withStyle(ChatFormatting.RED), false);
                    return;
                }
                mc.keyboardHandler.setClipboard(link);
                SayItClient.message(Component.translatable("sayitenglish.report.done", link, DISCORD)
                        .withStyle(ChatFormatting.GREEN), false);
            });
        }, "sayitenglish-report");
        // As a daemon thread, a slow request does not keep the game process alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private static String hide(String text, String name, String with) {
        // Names shorter than three characters, including the empty property defaults, are left as
        // they are, so very short strings are not masked throughout the log.
        if (name == null || name.length() < 3) return text;
        // Both the pattern and the replacement are quoted, so regex characters in a path or in the
        // marker are taken literally; matching ignores case.
        return Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE)
                .matcher(text).replaceAll(Matcher.quoteReplacement(with));
    }

    private static String tail(String text) {
        // The -1 limit keeps trailing empty strings, so a final newline survives the rejoin.
        String[] lines = text.split("\n", -1);
        // start begins past the end, so if the last line alone exceeds MAX_BYTES the result is
        // empty.
        int start = lines.length, bytes = 0;
        // Walks back from the last line, adding each line's UTF-8 size plus one for its newline.
        // With 25,000 lines only the last 20,000 are considered, and the walk stops at the first
        // line that would push the total over MAX_BYTES.
        for (int i = lines.length - 1; i >= Math.max(0, lines.length - MAX_LINES); i--) {
            bytes += lines[i].getBytes(StandardCharsets.UTF_8).length + 1;
            if (bytes > MAX_BYTES) break;
            start = i;
        }
        return String.join("\n", Arrays.asList(lines).subList(start, lines.length));
    }
}
