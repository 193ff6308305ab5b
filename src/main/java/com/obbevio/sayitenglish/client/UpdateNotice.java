package com.obbevio.sayitenglish.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.SayIt;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Checks an update feed for a newer release, once per session and in the background, and posts a
 * chat notice with a download link when one is listed. A feed that can't be reached or read
 * produces no message. Turned off by the updateNotice config setting.
 */
final class UpdateNotice {
    static final String FEED = "https://mod-updates.example/sayit/updates.json";
    static final String PAGE = "https://mod-updates.example/sayit/#download";

    private static boolean checked;

    private UpdateNotice() {}

    /** The jar's version, read from the text file bundled in the jar. */
    static String version() {
        try (InputStream in = UpdateNotice.class.getResourceAsStream("/assets/sayitenglish/version.txt")) {
            // A missing resource gives an empty string, which check() treats as unknown.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** Compares the newest feed entry to the installed version in the background, quietly. */
    static void check() {
        // The flag is only set once the setting allows a check, so turning the setting on later in
        // the session still allows one.
        if (checked || !Config.get().updateNotice) return;
        // Set before the version test and the request, so a skipped or failed check is never
        // retried this session.
        checked = true;
        var mine = version();
        // An empty or unexpanded version can't be compared against.
        if (mine.isEmpty() || mine.contains("$")) return;
        Thread thread =
                new Thread(
                        () -> {
                            try {
                                // Both the connection and the whole request give up after 8
                                // seconds.
                                var client =
                                        HttpClient.newBuilder()
                                                .connectTimeout(Duration.ofSeconds(8))
                                                .build();
                                var request =
                                        HttpRequest.newBuilder(URI.create(FEED))
                                                .timeout(Duration.ofSeconds(8))
                                                .header("User-Agent", "SayIt/" + mine)
                                                .GET()
                                                .build();
                                HttpResponse<String> response =
                                        client.send(request, HttpResponse.BodyHandlers.ofString());
                                // HttpClient doesn't follow redirects by default, so a redirect
                                // also ends here quietly.
                                if (response.statusCode() != 200) return;
                                JsonObject feed =
                                        JsonParser.parseString(response.body()).getAsJsonObject();
                                // A missing or non-array "updates" field, an empty list or a
                                // missing "version" throws and ends in the catch below.
                                JsonArray updates = feed.getAsJsonArray("updates");
                                // The newest entry is the last one in the list.
                                JsonObject latest = updates.get(updates.size() - 1).getAsJsonObject();
                                String newest = latest.get("version").getAsString();
                                if (newer(newest, mine)) {
                                    // An entry without a title still gets a notice, with an empty
                                    // title argument.
                                    String title =
                                            latest.has("title")
                                                    ? latest.get("title").getAsString()
                                                    : "";
                                    // The chat message is posted on the client thread; this worker
                                    // thread only fetches and compares.
                                    Minecraft.getInstance()
                                            .execute(
                                                    () ->
                                                            SayItClient.message(
                                                                    Component.translatable(
                                                                                    "sayitenglish.update.available",
                                                                                    newest, title)
                                                                            .append(" ")
                                                                            .append(
                                                                                    Component.translatable(
                                                                                                    "sayitenglish.update.link")
                                                                                            .withStyle(
                                                                                                    link())),
                                                                    false));
                                }
                            } catch (Exception e) {
                                // Offline, blocked or unreadable: no message, just a trace.
                                SayIt.LOGGER.debug("Update check skipped: {}", e.toString());
                            }
                        },
                        "sayitenglish-update-check");
        // Daemon, so a slow request never keeps the game from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private static Style link() {
        ClickEvent open = new ClickEvent.OpenUrl(URI.create(PAGE));
        return Style.EMPTY.withClickEvent(open).withUnderlined(true).withColor(ChatFormatting.AQUA);
    }

    /**
     * True when {@code candidate} is a higher version than {@code current}. Compares the numeric
     * runs in order (0.1.9 vs 0.1.10, 1.0 vs 1.0.2), missing runs counting as zero.
     */
    static boolean newer(String candidate, String current) {
        // Example: "0.1.10" splits to 0,1,10 and beats "0.1.9" at the third run. A leading
        // non-digit, as in "v1.2", yields an empty first run that counts as zero.
        var x = candidate.split("[^0-9]+");
        var y = current.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0;
            int q = i < y.length ? num(y[i]) : 0;
            // The first differing run decides; equal versions return false.
            if (p != q) return p > q;
        }
        return false;
    }

    private static int num(String s) {
        try {
            // A run too long for an int throws and counts as zero.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
