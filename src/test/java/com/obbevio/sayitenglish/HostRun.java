/*
 * Runs the stub game host in this JVM with a console script as its input and captures everything
 * it prints. For the run, System.out and System.err are swapped for Tee streams, and the finally
 * block restores them even if the host throws. Both Tees write into one shared buffer, so the
 * returned text holds out and err in the order their bytes arrived. Callers may pass actions keyed
 * by line prefixes; an action fires when a printed line starts with its key.
 */
package com.obbevio.sayitenglish;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import stubhost.Main;

/**
 * Starts the game as stubs/start does, feeding it a console script; returns what it printed (out and log).
 * A printed line that starts with a key of {@code on} runs its action there, on the thread that printed it.
 */
final class HostRun {
    private HostRun() {}

    static String run(Path gameDir, String script, String... args) {
        return run(gameDir, script, Map.of(), args);
    }

    static String run(Path gameDir, String script, Map<String, Runnable> on, String... args) {
        // --gameDir and the folder go after the caller's arguments. For example, {"--server"}
        // becomes {"--server", "--gameDir", dir}.
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--gameDir";
        all[args.length + 1] = gameDir.toString();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        // Autoflush is on, so each println reaches the Tee, and therefore the line watching, at
        // once.
        System.setOut(new PrintStream(new Tee(out, seen, on), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(err, seen, on), true, StandardCharsets.UTF_8));
        try {
            Main.run(all, new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** Writes to the console as usual, keeps a copy and watches the lines. */
    private static final class Tee extends OutputStream {
        private final PrintStream console;
        private final ByteArrayOutputStream copy;
        private final Map<String, Runnable> on;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        Tee(PrintStream console, ByteArrayOutputStream copy, Map<String, Runnable> on) {
            this.console = console;
            this.copy = copy;
            this.on = on;
        }

        @Override
        public synchronized void write(int b) {
            copy.write(b);
            console.write(b);
            if (b != '\n') {
                line.write(b);
                return;
            }
            String l = line.toString(StandardCharsets.UTF_8);
            line.reset();
            // Every key that prefixes the line fires, so overlapping keys each run. They run on
            // the printing thread while this Tee's lock is held.
            on.forEach((k, r) -> {
                if (l.startsWith(k)) r.run();
            });
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) {
            // Bulk writes are sent through the single-byte path so the line watching sees every
            // byte.
            for (int i = off; i < off + len; i++) write(buf[i]);
        }
    }
}
