/*
 * Moves the player's progress between the server and a local JSON file, in both directions. save
 * only sends an empty request. The server's answer arrives later through reply, which unzips
 * status-0 data into the export folder and turns the other statuses into chat messages. load finds
 * a file through the LWJGL tinyfd dialog, reached by reflection, or failing that takes the newest
 * .json in the import folder; it then gzips the file and sends it as a store request. Each method
 * builds its paths fresh from the working directory.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Packets;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.ClientPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;

/**
 * Saving and loading the player's progress as a file. They live in the normal
 * file picker, with the {@code import}/{@code export} folders as the fallback.
 */
public final class ProgressFiles {

    /** Largest gzipped upload that is sent to the server. */
    private static final int MAX_UPLOAD = 30_000;

    private ProgressFiles() {}

    /**
     * The path is relative to the game's working directory. Both the dialog's start folder and the
     * files saved by reply use it.
     */
    private static Path folder() {
        return Path.of("config", "sayitenglish", "export");
    }

    /** Asks the server for the file; it comes back in {@code ProgressReply}. */
    public static void save() {
        // The false flag with an empty payload marks this as a fetch, while load sends true with
        // the gzipped file. Nothing is written here; the file appears only once reply gets status
        // 0.
        ClientPlatform.I.sendToServer(new Packets.ProgressRequest(false, new byte[0]));
    }

    /** Picks a file and sends it up, gzipped, to be stored. */
    public static void load() {
        String chosen = null;
        boolean picker = false;
        try {
            Files.createDirectories(folder());
            // The lookup is done by reflection, so a missing tinyfd class, or any other error up
            // to the dialog call, drops to the import-folder path instead of failing.
            var tfd = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");
            var open = tfd.getMethod("tinyfd_openFileDialog",
                    CharSequence.class, CharSequence.class, PointerBuffer.class, CharSequence.class, boolean.class);
            // This is set only after the method is found. If the dialog call itself throws, chosen
            // stays null and the check below returns as if the player cancelled.
            picker = true;
            // The trailing separator makes the dialog open inside the export folder. The null
            // filter arguments and false allow any single file.
            chosen = (String) open.invoke(null, Component.translatable("sayitenglish.settings.load_progress").getString(),
                    folder().toAbsolutePath() + File.separator, null, null, false);
        } catch (Throwable e) {
            SayIt.LOGGER.info("No file picker, loading from the import folder: {}", e.toString());
        }

        if (picker && chosen == null) return; // cancelled

        if (!picker) {
            Path in = Path.of("config", "sayitenglish", "import");
            try {
                Files.createDirectories(in);
                try (var files = Files.list(in)) {
                    // Takes the most recently modified .json, so with several files only the
                    // newest is sent. Files with other extensions are ignored.
                    chosen = files.filter(f -> f.toString().endsWith(".json"))
                            .max(Comparator.comparingLong(f -> f.toFile().lastModified()))
                            .map(Path::toString).orElse(null);
                }
            } catch (Exception e) {
                SayIt.LOGGER.warn("Could not read {}: {}", in, e.toString());
            }
            // If the folder is empty or unreadable, it is opened in the system file manager and
            // the player is told where to drop a file; nothing is sent.
            if (chosen == null) {
                openFolder(in);
                SayItClient.message(Component.translatable("sayitenglish.progress.put_here",
                        in.toAbsolutePath().toString()), false);
                return;
            }
        }

        try {
            byte[] json = Files.readAllBytes(Path.of(chosen));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(json);
            }
            // The limit applies to the compressed size. A JSON file larger than 30,000 bytes still
            // passes if it compresses below that.
            byte[] packed = out.toByteArray();
            if (packed.length > MAX_UPLOAD) {
                SayItClient.message(Component.translatable("sayitenglish.progress.too_big"), false);
                return;
            }
            ClientPlatform.I.sendToServer(new Packets.ProgressRequest(true, packed));
        } catch (Exception e) {
            // Covers unreadable files and gzip failures alike; the player only sees the generic
            // bad-file message.
            SayIt.LOGGER.warn("Could not read {}: {}", chosen, e.toString());
            SayItClient.message(Component.translatable("sayitenglish.progress.bad_file"), false);
        }
    }

    private static void openFolder(Path dir) {
        // The empty default keeps the checks working when the property is absent. A name
        // containing neither win nor mac falls through to xdg-open.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String abs = dir.toAbsolutePath().toString();
        try {
            // The process is started but not waited on. If no launcher exists, the failure is only
            // logged, and the caller still shows the chat message with the path.
            new ProcessBuilder(
                    os.contains("win") ? new String[]{"explorer", abs}
                            : os.contains("mac") ? new String[]{"open", abs}
                            : new String[]{"xdg-open", abs})
                    .start();
        } catch (Exception e) {
            SayIt.LOGGER.info("Could not open {}: {}", abs, e.toString());
        }
    }

    /** The {@code ProgressReply} handler calls back into this. */
    public static void reply(Packets.ProgressReply r) {
        // Status 0 carries gzipped file contents and 1 carries UTF-8 text shown in the loaded
        // message. Status 2 shows the op-only message, and any other value is treated as a bad
        // file.
        switch (r.status()) {
            case 0 -> {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(r.data()))) {
                    Files.createDirectories(folder());
                    // The name uses today's local date, so a second save on the same day
                    // overwrites the first, because Files.write truncates an existing file by
                    // default.
                    Path f = folder().resolve("sayit-progress-" + LocalDate.now() + ".json");
                    Files.write(f, in.readAllBytes());
                    SayItClient.message(Component.translatable("sayitenglish.progress.saved",
                            f.toAbsolutePath().toString()), false);
                } catch (Exception e) {
                    // Catches both a corrupt gzip stream and errors while writing the file.
                    SayIt.LOGGER.warn("Could not save the progress file: {}", e.toString());
                    SayItClient.message(Component.translatable("sayitenglish.progress.bad_file"), false);
                }
            }
            case 1 -> SayItClient.message(Component.translatable("sayitenglish.progress.loaded",
                    new String(r.data(), StandardCharsets.UTF_8)), false);
            case 2 -> SayItClient.message(Component.translatable("sayitenglish.progress.op_only"), false);
            default -> SayItClient.message(Component.translatable("sayitenglish.progress.bad_file"), false);
        }
    }
}
