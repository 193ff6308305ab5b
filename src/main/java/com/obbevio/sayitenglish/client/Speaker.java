/*
 * Queues lines of speech onto one daemon worker so callers never wait, and chooses for each line
 * between the built-in voice, ElevenLabs and the operating system's command. When the built-in
 * voice cannot speak, the system voice speaks instead. A shared counter of queued and playing
 * lines lets other code, such as the microphone, tell when speech is under way. System voice names
 * are listed once per language by running the platform's speech command, then cached in a
 * concurrent map that both the worker and the voice screen read.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.SayIt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The one way the mod speaks. Calls return at once; lines are spoken one after another on a
 * worker, by the configured voice: the built-in one (Piper), ElevenLabs, or the computer's own
 * ("system": {@code say} on macOS, System.Speech on Windows, espeak-ng elsewhere).
 */
public final class Speaker {
    private Speaker() {}

    /** Why ElevenLabs could not speak the last line, for the voice screen; null when it could. */
    public static volatile Component lastProblem;

    /**
     * Read once from the JVM property; anything that is neither macOS nor Windows takes the
     * espeak-ng path.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final boolean MAC = OS.contains("mac");
    private static final boolean WINDOWS = OS.contains("win");

    /** Lines asked for and not yet finished: the microphone mutes itself while this is above 0. */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * One thread means lines never overlap and play in the order asked. As a daemon thread it does
     * not keep the JVM running at exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sayitenglish-speaker");
        t.setDaemon(true);
        return t;
    });
    /** A line of {@code say -v ?}: "Anna                de_DE    # Hallo, ich heiße Anna." */
    private static final Pattern MAC_VOICE = Pattern.compile("^(.+?)\\s+([a-zA-Z]{2,3}[_-]\\w+)\\s+#");
    /** The system voices per language, once listed. */
    private static final Map<String, List<String>> VOICES = new ConcurrentHashMap<>();

    public static void say(String text, String lang) {
        say(text, lang, false);
    }

    public static void say(String text, String lang, boolean slow) {
        // The choices are read now, so a setting changed before the worker gets here (the voice
        // screen's Try) still applies to this line.
        Config c = Config.get();
        String engine = c.ttsEngine;
        // An empty name lets the system command pick the language's first listed voice, or its own
        // default.
        String voice = c.voices.getOrDefault(lang, "");
        speak(text, () -> {
            switch (engine) {
                // Piper returns an empty string when it spoke. Any other result, including "error"
                // from a thrown exception, falls back to the system voice with the same chosen
                // voice.
                case "piper" -> {
                    // "notready" and "error" both mean the system voice speaks instead.
                    if (!piper(text, lang, slow).isEmpty()) system(text, lang, slow, voice);
                }
                case "elevenlabs" -> {
                    String r = eleven(text, lang, slow);
                    // A non-empty result becomes a translation key suffix, for example "error"
                    // gives sayitenglish.voice.problem.error. Only this branch writes lastProblem,
                    // so other engines leave it as it was.
                    lastProblem = r.isEmpty() ? null : Component.translatable("sayitenglish.voice.problem." + r);
                }
                // Any other engine name, including "system" or an unknown value, uses the system
                // voice.
                default -> system(text, lang, slow, voice);
            }
        });
    }

    /** The system voice with the given voice name (empty for the language's default). */
    public static void sayWith(String text, String lang, boolean slow, String voice) {
        // Goes around the configured engine so the given system voice is heard, and it shares the
        // same queue and counter.
        speak(text, () -> system(text, lang, slow, voice));
    }

    /** True from a say call until its line has been played. */
    public static boolean busy() {
        // Counts queued as well as playing lines, so it is true as soon as say has returned.
        return PENDING.get() > 0;
    }

    /** The system voices for the language, empty until {@link #loadVoices} has listed them. */
    public static List<String> voices(String lang) {
        return VOICES.getOrDefault(lang, List.of());
    }

    /** Lists the system voices in the background, then runs done on the game thread. */
    public static void loadVoices(String lang, Runnable done) {
        // A separate thread rather than the speech worker, so listing does not wait behind queued
        // lines. done is posted through Minecraft's execute so it runs on the game thread.
        Thread t = new Thread(() -> {
            listVoices(lang);
            Minecraft.getInstance().execute(done);
        }, "sayitenglish-voices");
        t.setDaemon(true);
        t.start();
    }

    private static void speak(String text, Runnable job) {
        // Blank text returns before the counter rises, so busy() never turns true for it.
        if (text == null || text.isBlank()) return;
        // Raised on the caller's thread before queuing so busy() is true at once. The finally
        // lowers it even when the job throws, so the count cannot stay above 0.
        PENDING.incrementAndGet();
        WORKER.execute(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                SayIt.LOGGER.warn("Could not speak: {}", e.toString());
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    /**
     * Any exception becomes "error", so say always gets a string to act on.
     */
    private static String piper(String text, String lang, boolean slow) {
        try {
            return Piper.say(text, lang, slow);
        } catch (Exception e) {
            SayIt.LOGGER.warn("The built-in voice failed: {}", e.toString());
            return "error";
        }
    }

    /**
     * As with piper, an exception becomes "error", which say turns into the problem shown on the
     * voice screen.
     */
    private static String eleven(String text, String lang, boolean slow) {
        try {
            return ElevenLabs.say(text, lang, slow);
        } catch (Exception e) {
            SayIt.LOGGER.warn("ElevenLabs failed: {}", e.toString());
            return "error";
        }
    }

    /** The operating system's speech command; returns when it has finished speaking. */
    private static void system(String text, String lang, boolean slow, String voice) {
        ProcessBuilder pb;
        if (WINDOWS) {
            // Voice, rate and text go through the environment, so nothing needs quoting.
            pb = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "Add-Type -AssemblyName System.Speech;"
                            + "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer;"
                            + "if ($env:SAYIT_VOICE) { $s.SelectVoice($env:SAYIT_VOICE) };"
                            + "$s.Rate = [int]$env:SAYIT_RATE;"
                            + "$s.Speak($env:SAYIT_TEXT)");
            // SelectVoice is skipped when the variable is empty, so no listed voice means the
            // synthesizer's default. A Rate of -4 against 0 makes slow speech slower.
            pb.environment().put("SAYIT_VOICE", voice.isEmpty() ? first(lang) : voice);
            pb.environment().put("SAYIT_RATE", slow ? "-4" : "0");
            pb.environment().put("SAYIT_TEXT", text);
        } else if (MAC) {
            List<String> cmd = new ArrayList<>(List.of("say"));
            // If no voice is found, -v is left out and say uses the computer's default.
            String v = voice.isEmpty() ? first(lang) : voice;
            if (!v.isEmpty()) cmd.addAll(List.of("-v", v));
            // say's -r is words a minute; 110 is used only for slow speech.
            if (slow) cmd.addAll(List.of("-r", "110"));
            cmd.add(text);
            pb = new ProcessBuilder(cmd);
        } else {
            // espeak-ng's -s is also words a minute: 110 when slow against 160 otherwise.
            pb = new ProcessBuilder("espeak-ng", "-v", voice.isEmpty() ? espeak(lang) : voice,
                    "-s", slow ? "110" : "160", text);
        }
        // Both streams are discarded so the child process can never block on a full pipe.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        try {
            Process p = pb.start();
            // Waits up to 60 s; a process still speaking then is destroyed so the worker is freed.
            // The exit value is read only after the process has ended.
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroy();
            else if (p.exitValue() != 0) SayIt.LOGGER.warn("The system voice exited with {}", p.exitValue());
        } catch (Exception e) {
            SayIt.LOGGER.warn("No system voice: {}", e.toString());
        }
    }

    /** The first system voice for the language, or empty for the computer's default. */
    private static String first(String lang) {
        // On first use this lists voices synchronously on the calling thread, normally the worker.
        // A cached empty list gives "", which means the default voice.
        List<String> all = VOICES.containsKey(lang) ? voices(lang) : listVoices(lang);
        return all.isEmpty() ? "" : all.get(0);
    }

    /** espeak-ng's name for a language code where it differs. */
    private static String espeak(String lang) {
        return switch (lang) {
            // espeak-ng names Mandarin "cmn" and Norwegian Bokmål "nb".
            case "zh", "zh-TW" -> "cmn";
            case "no" -> "nb";
            default -> lang;
        };
    }

    /** Asks the speech command for its voices in the language, and keeps the list. */
    private static List<String> listVoices(String lang) {
        List<String> found = new ArrayList<>();
        // Example: "pt_BR" becomes "pt-br", and "no" becomes "nb" so it matches voices whose
        // locale is nb-NO.
        String want = (lang.equals("no") ? "nb" : lang).toLowerCase(Locale.ROOT).replace('_', '-');
        try {
            Process p = new ProcessBuilder(WINDOWS
                    ? List.of("powershell", "-NoProfile", "-NonInteractive", "-Command",
                            "Add-Type -AssemblyName System.Speech;"
                                    + "(New-Object System.Speech.Synthesis.SpeechSynthesizer).GetInstalledVoices()"
                                    + " | ForEach-Object { $_.VoiceInfo.Culture.Name + '|' + $_.VoiceInfo.Name }")
                    : MAC ? List.of("say", "-v", "?") : List.of("espeak-ng", "--voices=" + espeak(lang)))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // The whole output is read before waiting, so a long listing cannot fill the pipe and
            // stall the process; the result of the 10 s wait is not checked.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(10, TimeUnit.SECONDS);
            for (String line : out.split("\\R")) {
                String name, locale;
                if (WINDOWS) {
                    // "de-DE|Microsoft Hedda Desktop"
                    int bar = line.indexOf('|');
                    if (bar < 0) continue;
                    locale = line.substring(0, bar);
                    name = line.substring(bar + 1).trim();
                } else if (MAC) {
                    // Voice names may hold spaces.
                    Matcher m = MAC_VOICE.matcher(line);
                    if (!m.find()) continue;
                    name = m.group(1).trim();
                    locale = m.group(2);
                } else {
                    // " 5  de              --/M      German             gmw/de"; the header starts with "Pty".
                    // Several voices share a language, so the file names the voice; an MBROLA voice
                    // ("mb/mb-de1") speaks only where its data is installed.
                    String[] cols = line.trim().split("\\s+");
                    // Column 1 is the language and column 4 the voice file, which espeak-ng
                    // accepts as a voice name.
                    if (cols.length < 5 || cols[0].equals("Pty")) continue;
                    name = cols[4];
                    locale = cols[1];
                    // For "mb/mb-de1", substring(6) and the split give "de1". The voice is kept
                    // only when /usr/share/mbrola/de1 or /usr/share/mbrola/voices/de1 exists.
                    String mbrola = name.startsWith("mb/") ? name.substring(6).split("-")[0] : null;
                    if (mbrola != null && !Files.exists(Path.of("/usr/share/mbrola", mbrola))
                            && !Files.exists(Path.of("/usr/share/mbrola/voices", mbrola))) continue;
                }
                // espeak-ng already listed only the language's voices.
                if (!name.isEmpty() && (!(MAC || WINDOWS) || matches(locale, want))) found.add(name);
            }
        } catch (Exception e) {
            SayIt.LOGGER.warn("Could not list the system voices: {}", e.toString());
        }
        // Stored even when empty or after a failure, as an unmodifiable copy. The mutable list
        // returned is only read by first.
        VOICES.put(lang, List.copyOf(found));
        return found;
    }

    /** "de_DE" or "de-DE" is a voice for "de"; "zh-TW" wants exactly zh-TW. */
    private static boolean matches(String locale, String want) {
        String l = locale.toLowerCase(Locale.ROOT).replace('_', '-');
        // Example: want "de" matches "de-de" and "de" but not "dex". want "zh-tw" matches only
        // "zh-tw...", never "zh-cn", because the region is part of want.
        return l.equals(want) || l.startsWith(want + "-");
    }
}
