/*
 * Holds one player's learning progress and stores it as pretty-printed JSON, one file per player
 * UUID under the world's sayitenglish folder, through Gson. load repairs the maps a file leaves
 * null, clamps level, moves the old flat word map into byLanguage and forgets an unknown language.
 * The per-language accessors key each map by the chosen language, or "en" before one is chosen,
 * and create the entry on first use, so callers mutate the returned collection directly and the
 * change is kept until save. packed and unpack carry the same JSON gzipped as bytes, and merge
 * folds another such Progress into this one.
 */
package com.obbevio.sayitenglish;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class Progress {
    /** One spaced-review item. */
    public static final class Review {
        /**
         * Index into Reviews.DAYS; a value at or past its length counts as mastered.
         */
        public int step;
        /**
         * Epoch milliseconds at which the word is next due.
         */
        public long due;
    }

    public String language;
    /**
     * Language code to word to score; merge keeps scores in 0..100 and takes the higher.
     */
    public Map<String, Map<String, Integer>> byLanguage = new LinkedHashMap<>();

    /** This learner's word → review state, split by language like the scores. */
    public Map<String, Map<String, Review>> reviews = new LinkedHashMap<>();

    /** Old flat word map, moved into {@link #byLanguage} on load. */
    public Map<String, Integer> words;

    public String name;

    public boolean hideCrown;

    /** Clamped to 0..2 on load. */
    public int level = 2;

    public int streak;

    public long goalDay;

    public int goalWords;

    public int goalExtras;

    public int goalReviews;

    public boolean goalDone;

    public long lastDay;

    /** Biomes per language. */
    public Map<String, Set<String>> biomes = new LinkedHashMap<>();

    /** Mob words per language. */
    public Map<String, Set<String>> mobs = new LinkedHashMap<>();

    /** The words this learner never wants asked, per language. */
    public Map<String, Set<String>> banned = new LinkedHashMap<>();

    public int sentences;

    public Run run = new Run();

    public int lost;

    public boolean gotDictionary;

    public boolean starterDictionary;

    public static final class Run {
        public long started = 0;
        public int playTicks;
        public int deaths;
        public int lost;
        public int dragonKills;
        public int asked;
        public int right;
        public int missed;
        public java.util.Map<String, Integer> misses = new java.util.LinkedHashMap<>();
    }

    /** {@link #run}, created if the file left it null. */
    public Run run() {
        // A file can leave run or its misses null, so both are rebuilt here before returning.
        if (run == null)
            run = new Run();
        if (run.misses == null)
            run.misses = new java.util.LinkedHashMap<>();
        return run;
    }

    /**
     * One pretty-printing instance serves the world files, packed and unpack, so all three share
     * the same JSON shape.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** This learner's words for their chosen language (English before they choose). */
    public Map<String, Integer> words() {
        // Example: with language null this creates and returns byLanguage["en"]; adding to the
        // result adds to the saved data.
        return byLanguage.computeIfAbsent(language == null ? "en" : language, k -> new LinkedHashMap<>());
    }

    public Set<String> biomes() {
        return biomes.computeIfAbsent(language == null ? "en" : language, k -> new LinkedHashSet<>());
    }

    public Set<String> banned() {
        // load does not repair banned, so the null check is made here instead.
        if (banned == null)
            banned = new LinkedHashMap<>();
        return banned.computeIfAbsent(language == null ? "en" : language, k -> new LinkedHashSet<>());
    }

    public Set<String> mobs() {
        return mobs.computeIfAbsent(language == null ? "en" : language, k -> new LinkedHashSet<>());
    }

    /** How many words this language's schedule has finished. */
    public int mastered() {
        // Counts only the reviews in the current language's map, via Reviews.mastered.
        int n = 0;
        for (var r : reviews().values())
            if (Reviews.mastered(r))
                n++;
        return n;
    }

    public Map<String, Review> reviews() {
        return reviews.computeIfAbsent(language == null ? "en" : language, k -> new LinkedHashMap<>());
    }

    private static Path file(MinecraftServer server, UUID player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("sayitenglish").resolve(player + ".json");
    }

    /** All saved learners in the world. */
    public static java.util.Map<UUID, Progress> all(MinecraftServer server) {
        var out = new java.util.LinkedHashMap<UUID, Progress>();
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("sayitenglish");
        if (!Files.isDirectory(dir))
            return out;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String n = f.getFileName().toString();
                // Only .json names are considered; the five-character suffix is cut off and the
                // rest must parse as a UUID, otherwise UUID.fromString throws and the file is
                // skipped.
                if (!n.endsWith(".json"))
                    continue;
                try {
                    UUID id = UUID.fromString(n.substring(0, n.length() - 5));
                    // load never throws, so an unreadable file still appears here as a fresh
                    // Progress.
                    out.put(id, load(server, id));
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException e) {
            SayIt.LOGGER.warn("Could not list {}: {}", dir, e.getMessage());
        }
        return out;
    }

    public static Progress load(MinecraftServer server, UUID player) {
        Path f = file(server, player);
        Progress p = null;
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                // An empty file parses to null and falls through to the fresh Progress below;
                // malformed JSON is caught as a RuntimeException and does the same.
                p = GSON.fromJson(r, Progress.class);
            } catch (IOException | RuntimeException e) {
                SayIt.LOGGER.warn("Could not read progress {}: {}", f, e.getMessage());
            }
        }
        if (p == null) {
            p = new Progress();
            // Only a missing or unreadable file starts at level 1; a parsed file without a level
            // keeps the field's default of 2, since Gson builds the object through its no-argument
            // constructor.
            p.level = 1;
        }
        // Example: a stored level of 7 becomes 2, and -3 becomes 0.
        p.level = Math.max(0, Math.min(2, p.level));
        if (p.byLanguage == null)
            p.byLanguage = new LinkedHashMap<>();
        if (p.biomes == null)
            p.biomes = new LinkedHashMap<>();
        if (p.mobs == null)
            p.mobs = new LinkedHashMap<>();
        if (p.reviews == null)
            p.reviews = new LinkedHashMap<>();

        // Old files: a flat `"words": {...}` moves into `byLanguage` under "en".
        if (p.words != null) {
            if (!p.words.isEmpty()) {
                // putAll lets the flat scores overwrite any same words already under "en".
                p.byLanguage.computeIfAbsent("en", k -> new LinkedHashMap<>()).putAll(p.words);
                if (p.language == null)
                    p.language = "en";
            }
            // Cleared so the flat map is not written back; Gson leaves null fields out of its JSON
            // by default.
            p.words = null;
        }

        // An unknown code falls back to null, which the accessors treat as "en".
        if (p.language != null && !Languages.known(p.language))
            p.language = null;
        return p;
    }

    /** Gzipped JSON. */
    public byte[] packed() {
        try {
            var out = new ByteArrayOutputStream();
            // Closing the writer finishes the gzip stream, so the bytes are taken only after the
            // try-with-resources block.
            try (Writer w = new OutputStreamWriter(
                    new GZIPOutputStream(out), StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    public static Progress unpack(byte[] data) {
        try (Reader r = new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(data)),
                StandardCharsets.UTF_8)) {
            Progress p = GSON.fromJson(r, Progress.class);
            // None of load's repairs run here; anything that is not gzip, does not parse, or
            // yields a null byLanguage comes back as null.
            return p != null && p.byLanguage != null ? p : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Folds another file's words, mobs, biomes and reviews in; the higher word score wins,
     * existing reviews are kept. Returns how many words were new.
     */
    public int merge(Progress o) {
        // Precondition: o.byLanguage is non-null, which unpack guarantees for what it returns.
        int added = 0;
        for (var lang : o.byLanguage.entrySet()) {
            // Null word maps and those for languages Languages.known rejects are skipped.
            if (lang.getValue() == null || !Languages.known(lang.getKey()))
                continue;
            Map<String, Integer> mine = byLanguage.computeIfAbsent(lang.getKey(), k -> new LinkedHashMap<>());
            for (var w : lang.getValue().entrySet()) {
                if (w.getValue() == null)
                    continue;
                if (!mine.containsKey(w.getKey()))
                    added++;
                // Example: mine has cat at 40 and o has cat at 150, clamped to 100, so cat becomes
                // 100; a new dog at -5 counts as added and is stored as 0.
                mine.merge(w.getKey(), Math.max(0, Math.min(100, w.getValue())), Math::max);
            }
        }

        // Mobs and biomes are unioned for every language key, without the known-language check the
        // word maps get.
        if (o.mobs != null)
            o.mobs.forEach((k, v) -> {
                if (v != null)
                    mobs.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v);
            });
        if (o.biomes != null)
            o.biomes.forEach((k, v) -> {
                if (v != null)
                    biomes.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v);
            });
        if (o.reviews != null)
            o.reviews.forEach((k, v) -> {
                if (v != null) {
                    Map<String, Review> mine = reviews.computeIfAbsent(k, x -> new LinkedHashMap<>());
                    // putIfAbsent keeps this learner's review for a word and inserts o's Review
                    // objects as they are, not copies.
                    v.forEach(mine::putIfAbsent);
                }
            });

        // Only sentences among the counters is merged, taking the larger; the language is adopted
        // just when this one has none.
        sentences = Math.max(sentences, o.sentences);
        if (language == null && o.language != null && Languages.known(o.language))
            language = o.language;
        return added;
    }

    public void save(MinecraftServer server, UUID player) {
        Path f = file(server, player);
        try {
            // Creates the sayitenglish folder on first save; write failures are logged, not
            // thrown.
            Files.createDirectories(f.getParent());
            try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            SayIt.LOGGER.warn("Could not save progress {}: {}", f, e.getMessage());
        }
    }
}
