package com.obbevio.sayitenglish.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obbevio.sayitenglish.SayIt;
import com.obbevio.sayitenglish.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mistake book: what the player answered wrong.
 *
 * <p>Answering a subject wrong adds a count, and getting it right takes a count
 * away again, so a subject that counts back to nothing leaves the book.</p>
 *
 * <p>Stored in {@code mistakes.json} as {@code language -> subject -> misses}.
 * Only the kinds in {@link #ITEM_KINDS} are recorded.</p>
 */
final class Mistakes {
  private Mistakes() {
  }

  /** The kinds of rounds whose answers are recorded. */
  private static final List<String> ITEM_KINDS =
      List.of("word", "review", "practice", "quiz", "block", "trade", "race", "barter");

  private static final Gson GSON = new Gson();
  private static final Type TYPE = new TypeToken<Map<String, LinkedHashMap<String, Integer>>>() {
  }.getType();

  /** language -> subject -> misses, loaded lazily. */
  private static Map<String, LinkedHashMap<String, Integer>> data;
  /** The cached worst-first list for {@link #sortedFor}. */
  private static List<String> sorted;
  private static String sortedFor;

  private static Path file() {
    return Platform.I.configDir().resolve("sayitenglish").resolve("mistakes.json");
  }

  /**
   * Loaded once. A missing or unreadable file leaves an empty book, and the next record writes
   * over the file.
   */
  private static Map<String, LinkedHashMap<String, Integer>> data() {
    if (data == null) {
      data = new LinkedHashMap<>();
      Path f = file();
      if (Files.exists(f)) {
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
          Map<String, LinkedHashMap<String, Integer>> read = GSON.fromJson(r, TYPE);
          // Gson returns null for an empty file. In that case the empty book is kept.
          if (read != null) data = read;
        } catch (IOException | RuntimeException e) {
          SayIt.LOGGER.warn("Could not read the mistake book: {}", e.toString());
        }
      }
    }
    return data;
  }

  /**
   * One tally for {@code subject}: a miss adds one, a hit takes one away, and a
   * subject that counts back to nothing leaves the book entirely. A hit on
   * something never missed does not add it to the book.
   */
  static void record(String language, String kind, String subject, boolean right) {
    // Answers of other kinds, and blank subjects, never touch the book or the file.
    if (!ITEM_KINDS.contains(kind) || subject == null || subject.isEmpty()) return;

    LinkedHashMap<String, Integer> book = data()
        .computeIfAbsent(language, k -> new LinkedHashMap<>());
    Integer n = book.get(subject);
    if (right) {
      if (n == null) return;                          // Never missed: nothing to take away.
      if (n <= 1) book.remove(subject);
      else book.put(subject, n - 1);
    } else {
      book.put(subject, n == null ? 1 : n + 1);
    }
    // Drops the cached list, because any count change can reorder it. The whole book is rewritten
    // on every change.
    sorted = null;
    save();
  }

  /** Every subject in the book for the language, the worst first. */
  static List<String> list(String language) {
    // Only one language is cached at a time, so switching languages re-sorts.
    if (sorted != null && language.equals(sortedFor)) return sorted;

    LinkedHashMap<String, Integer> book = data().get(language);
    List<String> ids = new ArrayList<>(book == null ? List.of() : book.keySet());
    if (book != null) {
      // Highest count first. The sort is stable, so equal counts keep the order they were first
      // missed in.
      ids.sort((a, b) -> Integer.compare(book.get(b), book.get(a)));
    }
    // The copy is unmodifiable and is shared by every caller until the next record.
    sorted = List.copyOf(ids);
    sortedFor = language;
    return sorted;
  }

  static int count(String language, String id) {
    LinkedHashMap<String, Integer> book = data().get(language);
    // Subjects not in the book count as 0.
    return book == null ? 0 : book.getOrDefault(id, 0);
  }

  private static void save() {
    Path f = file();
    try {
      Files.createDirectories(f.getParent());
      try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
        GSON.toJson(data, TYPE, w);
      }
    } catch (IOException e) {
      SayIt.LOGGER.warn("Could not write the mistake book: {}", e.toString());
    }
  }
}
