package com.obbevio.sayitenglish;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import stubhost.Main;

/** Starts the game as stubs/start does, feeding it a console script; returns what it printed (out and log). */
final class HostRun {
    private HostRun() {}

    static String run(Path gameDir, String script, String... args) {
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--gameDir";
        all[args.length + 1] = gameDir.toString();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(new Tee(out, seen), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(err, seen), true, StandardCharsets.UTF_8));
        try {
            Main.run(all, new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** Writes to the console as usual and keeps a copy. */
    private static final class Tee extends OutputStream {
        private final PrintStream console;
        private final ByteArrayOutputStream copy;

        Tee(PrintStream console, ByteArrayOutputStream copy) {
            this.console = console;
            this.copy = copy;
        }

        @Override
        public synchronized void write(int b) {
            copy.write(b);
            console.write(b);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) {
            copy.write(buf, off, len);
            console.write(buf, off, len);
        }
    }
}
