package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.ChallengeManager;
import com.obbevio.sayitenglish.Compat;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.Packets;
import com.obbevio.sayitenglish.SayIt;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The dictionary. Loads Minecraft's own lang files for the player's target language at runtime and
 * caches them; nothing here is hand-translated.
 *
 * <p>Which file is read comes from {@link Languages#of}.
 */
public final class Words {
    private Words() {
    }

    /**
     * Target, native text and focus are cleaned on construction; the template is stored as given.
     */
    public record Prompt(String target, String nativeText, ItemStack icon, String focus, String template) {
        public Prompt {
            target = clean(target);
            nativeText = clean(nativeText);
            focus = clean(focus);
        }

        public Prompt(String target, String nativeText, ItemStack icon) {
            this(target, nativeText, icon, "", "");
        }
    }

    public static Languages.Lang learning() {
        return Languages.of(ChallengeSession.language);
    }

    /** The lang files that carry the target words, plus the chosen dialect file added on top when it
     *  belongs to this language and is not already one of its files. */
    public static List<String> files(Languages.Lang l) {
        java.util.List<String> regions = Languages.DIALECTS.get(l.code());
        String chosen = Config.get().dialects.get(l.code());
        // The dialect file is appended only when it is listed for this language and is not already
        // among its files. Otherwise the language's own list is returned.
        if (regions != null && chosen != null && regions.contains(chosen) && !l.mcFiles().contains(chosen)) {
            java.util.List<String> out = new java.util.ArrayList<>(l.mcFiles()); out.add(chosen); return out;
        }
        return l.mcFiles();
    }

    private static String dialect(Languages.Lang l) { return Config.get().dialects.get(l.code()); }
    private static boolean loadedFor(Languages.Lang l, String code, String region) {
        // Objects.equals lets a null dialect (none chosen) match a catalog that was built without
        // one.
        return l.code().equals(code) && java.util.Objects.equals(dialect(l), region);
    }

    /** Set when none of the learning language's own lang files exist; {@code warned} remembers which
     *  language the player was already told about. */
    private static boolean filesMissing;
    private static String warned;

    /** Pay for everything the first lookup would otherwise do all at once: build the catalog and learn
     *  whether any of the target language exists at all. */
    public static void preload() {
        // target() must run before filesMissing is read below, because the rebuild is what sets
        // the flag.
        Language t = target();
        Languages.Lang l = learning();
        SayIt.LOGGER.info("Learning {} (files {}, missing: {}): stone = '{}', item name = '{}'",
                l.code(), l.mcFiles(), filesMissing, t.getOrDefault("block.minecraft.stone"),
                inTarget(net.minecraft.world.item.Items.STONE));
        // Tell the player once per language.
        if (filesMissing && !l.code().equals(warned)) {
            warned = l.code();
            SayItClient.message(net.minecraft.network.chat.Component.translatable(
                    "sayitenglish.chat.lang_files_missing",
                    net.minecraft.network.chat.Component.translatable("sayitenglish.lang." + l.code())), false);
        }
        // Japanese needs its tables prepared.
        if (learning().code().equals("ja")) Japanese.prepare();
        // Load the Piper voice ahead of time.
        if (Config.get().ttsEngine.equals("piper")) Piper.prepare(l.code());
    }

    /** Drops every cache built for the current language. */
    public static void forget() {
        Teacher.forget();
        Piper.close();
        DownloadAsk.reset();
        Japanese.forgetFixes();
        // Nulling the catalogs forces target() and own() to reload on next use, whatever the code
        // and dialect fields still hold.
        target = null;
        targetCode = null;
        own = null;
        ownCode = null;
        english = null;
    }

    private static Language target;
    private static String targetCode;
    private static String targetDialect;
    private static String ownDialect;
    /** The English catalog, loaded on first need. */
    private static Language english;

    /** The target language's strings over English, rebuilt when the language or dialect changes. */
    private static Language target() {
        Languages.Lang l = learning();
        if (target == null || !loadedFor(l, targetCode, targetDialect)) {
            // en_us is loaded first so the target files lie over it and any key they lack still
            // reads in English. The duplicate check keeps en_us from being listed twice for
            // English learners.
            java.util.List<String> files = new java.util.ArrayList<>(java.util.List.of("en_us"));
            for (String f : files(l)) if (!files.contains(f)) files.add(f);
            var resources = Minecraft.getInstance().getResourceManager();
            target = ClientLanguage.loadFrom(resources, files, false);
            targetCode = l.code();
            targetDialect = dialect(l);
            // None of the language's own files exist.
            filesMissing = !l.english() && l.mcFiles().stream()
                    .noneMatch(f -> resources.getResource(Compat.mc("lang/" + f + ".json")).isPresent());
        }
        return target;
    }

    /** True if a modded item's target-language name is just its English name, i.e. nobody has
     *  actually translated it. */
    public static boolean untranslated(String itemId) {
        Languages.Lang l = learning();
        Item item = ChallengeManager.item(itemId);
        // English learners have nothing untranslated.
        if (l.english() || item == null) return false;
        if (english == null) english = ClientLanguage.loadFrom(
                Minecraft.getInstance().getResourceManager(), java.util.List.of("en_us"), false);
        // A plain name resolves through the English catalog; anything else by its description id.
        Component name = new ItemStack(item).getHoverName();
        // A plain key is looked up in English directly, without swapping the global language.
        String en = plainKey(name) != null ? in(english, name) : english.getOrDefault(item.getDescriptionId(), null);
        // Vanilla ids never count, and a missing English name never counts either.
        return en != null && en.equals(inTarget(item)) && !itemId.startsWith("minecraft:");
    }

    /** A bare block or item name, written in the target language. */
    public static String inTarget(Item item) {
        Component name = new ItemStack(item).getHoverName();
        // Translatable names render through the component. Other names, such as literal ones, try
        // the description id in the target catalog first.
        if (name.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents)
            return inTarget(name);
        String v = target().getOrDefault(item.getDescriptionId(), null);
        return v != null ? clean(noPlaceholders(v)) : inTarget(name);
    }

    /** Removes printf placeholders ({@code %s}, {@code %d}, {@code %1$s}) and collapses the spaces
     *  they leave behind. */
    static String noPlaceholders(String s) {
        // For example, "%s  Banner Pattern" becomes "Banner Pattern" and "%1$d stone" becomes
        // "stone". Only s and d conversions are removed.
        return s.replaceAll("%(\\d+\\$)?[sd]", "").replaceAll("\\s{2,}", " ").trim();
    }

    /** The key behind a plain translatable name. Null for anything with arguments or siblings. */
    private static String plainKey(Component c) {
        return c.getSiblings().isEmpty() && c.getContents()
                instanceof net.minecraft.network.chat.contents.TranslatableContents t && t.getArgs().length == 0
            ? t.getKey() : null;
    }

    /** Any chat component written in the target language. */
    public static String inTarget(Component c) {
        return in(target(), c);
    }

    /** Guards the temporary swap of the global language in {@link #in}; {@code real} remembers the
     *  game's own language. */
    private static final Object SWAP = new Object();
    private static Language real;

    private static String in(Language lang, Component c) {
        // A translatable with no arguments and no siblings is just a lang key: look it up directly
        // instead of swapping the language around getString().
        if (c.getSiblings().isEmpty() && c.getContents()
                instanceof net.minecraft.network.chat.contents.TranslatableContents t && t.getArgs().length == 0)
            return clean(noPlaceholders(lang.getOrDefault(t.getKey())));
        // The global language is only swapped on the render thread.
        if (!Minecraft.getInstance().isSameThread()) return null;
        synchronized (SWAP) {
            Language previous = Language.getInstance();
            // Remember the game's own language; if one of ours is current, restore the remembered one instead.
            if (previous != target && previous != english && previous != lang) real = previous;
            else previous = real != null ? real : previous;
            Language.inject(lang);
            // Restoring in finally puts the game's language back even when getString throws.
            try {
                return clean(noPlaceholders(c.getString()));
            } finally {
                Language.inject(previous);
            }
        }
    }

    /** One key in the target language, or null when the catalog has none. */
    static String targetText(String key) {
        String v = target().getOrDefault(key, null);
        return v == null ? null : clean(noPlaceholders(v));
    }

    /** A component in the player's base language. Falls back to the component's plain string when
     *  there is no base language or it cannot be rendered here. */
    public static String local(Component c) {
        Language own = Immersion.base();
        if (own == null) return noPlaceholders(c.getString());
        String s = in(own, c);
        return s == null ? noPlaceholders(c.getString()) : s;
    }

    /** True when Minecraft itself is already set to one of the target language's files. */
    public static boolean gameIsTarget() {
        String game = Minecraft.getInstance().getLanguageManager().getSelected();
        java.util.List<String> files = files(learning());
        // For English learners, any en_ game language counts.
        return files.contains(game) || (learning().english() && game.startsWith("en_"));
    }

    public static Prompt word(String itemId) {
        Item item = ChallengeManager.item(itemId);
        // An unknown item shows its raw id on both sides, with no icon.
        if (item == null) return new Prompt(itemId, itemId, ItemStack.EMPTY);
        ItemStack stack = new ItemStack(item);
        Component name = stack.getHoverName();
        return new Prompt(inTarget(item), local(name), stack);
    }

    /** English names that take no plural. */
    private static final Set<String> UNCOUNTED = Set.of("dirt", "sand", "red sand", "gravel", "glass",
            "stone", "cobblestone", "wheat", "string", "bread", "clay", "snow", "ice", "packed ice",
            "blue ice", "grass", "short grass", "netherrack", "obsidian", "gunpowder", "sugar", "bone meal",
            "redstone dust", "glowstone dust", "leather", "paper", "coal", "charcoal", "flint", "lava",
            "water", "mud", "moss block", "deepslate", "cobbled deepslate", "tuff", "granite", "diorite",
            "andesite", "calcite", "basalt", "blackstone", "soul sand", "soul soil", "end stone",
            "honeycomb", "slime ball", "rotten flesh", "kelp", "dried kelp", "sweet berries",
            "glow berries", "beetroot seeds", "wheat seeds", "melon seeds", "pumpkin seeds", "cocoa beans",
            "nether wart", "sugar cane", "bamboo", "scaffolding", "lapis lazuli", "quartz");

    /** The English plural of an item name, or null when it cannot be made: uncounted names, names with
     *  an apostrophe, and names joining two nouns with "and". In "X of Y" only X is inflected. */
    static String englishPlural(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT).trim();
        if (n.isEmpty() || UNCOUNTED.contains(n) || n.contains("'") || n.contains(" and ")) return null;
        int of = n.indexOf(" of ");
        // For example, "bucket of water" becomes "buckets of water". The head is pluralized
        // recursively, so an uncounted head such as "glass" makes the whole name null.
        if (of > 0) {
            String head = englishPlural(n.substring(0, of));
            return head == null ? null : head + n.substring(of);
        }
        // For a single word sp is -1, so lead is "" and last is the whole name.
        int sp = n.lastIndexOf(' ');
        String last = n.substring(sp + 1), lead = n.substring(0, sp + 1);
        String plural;
        // For example, "torch" becomes "torches", "berry" becomes "berries", "key" becomes "keys",
        // and "leaf" becomes "leaves". The length check keeps charAt from reading index -1 on a
        // bare "y".
        if (last.endsWith("s") || last.endsWith("x") || last.endsWith("z")
                || last.endsWith("ch") || last.endsWith("sh")) plural = last + "es";
        else if (last.endsWith("y") && last.length() > 1
                && "aeiou".indexOf(last.charAt(last.length() - 2)) < 0)
            plural = last.substring(0, last.length() - 1) + "ies";
        else if (last.equals("leaf") || last.equals("loaf")) plural = last.substring(0, last.length() - 1) + "ves";
        else if (last.equals("sheep") || last.equals("fish") || last.equals("deer")) plural = last;
        else plural = last + "s";
        return lead + plural;
    }

    /** An English pickup prompt for 2 to 12 of an item, or null when it cannot be phrased. */
    public static Prompt counted(String itemId, int count) {
        // The range matches the number words sayitenglish.n.2 to sayitenglish.n.12. Anything
        // outside it, or any learner of a language other than English, gets null.
        if (!learning().english() || count < 2 || count > 12) return null;
        Item item = ChallengeManager.item(itemId);
        String template = ownText("sayitenglish.count.pickup"),
               number = ownText("sayitenglish.n." + count);
        if (item == null || template == null || number == null) return null;
        String plural = englishPlural(inTarget(item));
        if (plural == null) return null;
        ItemStack stack = new ItemStack(item, count);
        // The template's first argument is the number word and its second is the plural.
        return new Prompt(String.format(java.util.Locale.ROOT, template, number, plural),
                local(stack.getHoverName()) + " ×" + count, stack);
    }

    public static String voiceSample() {
        return word("minecraft:apple").target();
    }

    /** Random item names in the target language, skipping one item and air. */
    public static java.util.List<String> otherWords(String exceptItemId, int count) {
        java.util.List<Item> items = new java.util.ArrayList<>();
        for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) items.add(item);
        java.util.Collections.shuffle(items, RANDOM);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Item item : items) {
            if (out.size() >= count) break;
            String id = ChallengeManager.itemId(item);
            // Air and the excluded item are skipped. Names are not deduplicated here, so two items
            // that share a name both appear.
            if (id.equals(exceptItemId) || id.equals("minecraft:air")) continue;
            out.add(inTarget(item));
        }
        return out;
    }

    /** Target-language names of items similar to this one. */
    static java.util.List<String> similarWords(String itemId, int count) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String id : similarIds(itemId, count)) out.add(inTarget(ChallengeManager.item(id)));
        return out;
    }

    /** Readings fade once a word is mastered, unless the player is peeking. */
    public static boolean readingFaded(String itemId) {
        // Mastery of 2 or more counts as mastered.
        return Config.get().fadeReadings && ChallengeSession.mastery(itemId) >= 2
                && !SayItClient.peekHeld();
    }

    /** The item ids to offer as choices in a listening quiz, the subject among them, shuffled. Only
     *  item kinds qualify; null when fewer than four choices with distinct names can be found. */
    public static java.util.List<String> listenOptions(Packets.Challenge c, Prompt p) {
        if (!itemKind(c.kind()) || ChallengeManager.item(c.subject()) == null) return null;
        java.util.List<String> out = new java.util.ArrayList<>();
        out.add(c.subject());
        // Never two choices that read the same.
        java.util.Set<String> names = new java.util.HashSet<>();
        // The set is seeded with the answer's own name, so no distractor reads like it, ignoring
        // case.
        names.add(p.target().toLowerCase(java.util.Locale.ROOT));
        // Draw from the nearest words.
        for (String id : similarIds(c.subject(), 12)) {
            if (out.size() >= 4) break;
            String name = inTarget(ChallengeManager.item(id));
            if (name != null && !name.isBlank() && names.add(name.toLowerCase(java.util.Locale.ROOT)))
                out.add(id);
        }
        // The quiz gets exactly four choices or none.
        if (out.size() < 4) return null;
        java.util.Collections.shuffle(out, RANDOM);
        return out;
    }

    /** Translated items from the same dictionary group, learned words first, then the rest, each in
     *  random order. */
    static java.util.List<String> similarIds(String itemId, int count) {
        int group = DictionaryScreen.groupOf(itemId);
        // Learned words come first, so distractors lean toward words the player already knows.
        java.util.List<String> learned = new java.util.ArrayList<>(ChallengeSession.words);
        java.util.Collections.shuffle(learned, RANDOM);
        java.util.List<Item> others = new java.util.ArrayList<>();
        for (Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) others.add(item);
        java.util.Collections.shuffle(others, RANDOM);
        java.util.List<String> ids = new java.util.ArrayList<>(learned);
        for (Item item : others) ids.add(ChallengeManager.itemId(item));
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (String id : ids) {
            if (out.size() >= count) break;
            // seen drops ids supplied by both the learned list and the registry. untranslated()
            // excludes modded items still named in English. The null check drops learned ids that
            // no longer resolve.
            if (!id.equals(itemId) && !id.equals("minecraft:air") && seen.add(id) && !untranslated(id)
                    && DictionaryScreen.groupOf(id) == group && ChallengeManager.item(id) != null) out.add(id);
        }
        return out;
    }

    /** Every challenge sentence in the target language except the given one. */
    public static java.util.List<String> otherSentences(String except) {
        java.util.List<String> out = new java.util.ArrayList<>();
        Language t = target();
        for (String stem : new String[]{"sleep", "fish", "breed", "trade", "enchant", "nether", "end",
                "overworld", "hurt", "rain", "night", "day"}) {
            // As in variants(), the scan stops at the first missing index.
            for (int i = 0; t.has("sayitenglish.s." + stem + "." + i); i++) {
                String s = t.getOrDefault("sayitenglish.s." + stem + "." + i, "");
                if (!s.equals(except)) out.add(s);
            }
        }
        return out;
    }

    /** Strips formatting codes, control, private-use and unassigned characters, and brackets left
     *  empty; keeps the original when nothing would remain. */
    public static String clean(String s) {
        // Null and empty input pass through unchanged.
        if (s == null || s.isEmpty()) return s;
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            // Stepping by code point keeps surrogate pairs whole and classifies them as one
            // character.
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // A section sign starts a formatting code: drop it and the character after it.
            if (cp == '\u00a7') {
                if (i < s.length()) i += Character.charCount(s.codePointAt(i));
                continue;
            }
            int type = Character.getType(cp);
            if (type != Character.PRIVATE_USE && type != Character.CONTROL && type != Character.UNASSIGNED)
                b.appendCodePoint(cp);
        }
        // For example, "Torch ( )" becomes "Torch". If stripping leaves nothing, the original is
        // passed on, so non-empty input never turns empty here.
        String out = b.toString().replaceAll("[(\\[{]\\s*[)\\]}]", "").replaceAll("\\s{2,}", " ").trim();
        return KoreanParticles.resolve(out.isEmpty() ? s : out);
    }

    /** The romanized reading of a target-language text, or an empty string when there is none. */
    public static String reading(String text) {
        String r = Romanizer.of(text, learning().code());
        return r == null ? "" : r;
    }

    public static boolean quizKind(String kind) { return kind.equals("quiz"); }

    /** The right answer and three distractors, shuffled. Returns null when there are not enough
     *  distinct options. */
    public static java.util.List<String> quizOptions(Packets.Challenge c, Prompt p) {
        java.util.List<String> pool = new java.util.ArrayList<>();
        if (c.kind().equals("sentence")) {
            if (!p.template().isEmpty()) {
                // The blank is a word being taught, so the wrong answers are other words written into
                // the same blank.
                String except = c.arg().startsWith("item:") ? c.arg().substring(5) : "";
                for (String name : otherWords(except, 12))
                    pool.add(KoreanParticles.resolve(String.format(
                            java.util.Locale.ROOT, p.template(),
                            learning().english() ? withArticle(name) : name)));
            } else {
                for (String s : otherSentences(p.target()))
                    if (!s.contains("%")) pool.add(s);
            }
        } else pool.addAll(alternatives(c, p.target()));
        java.util.Collections.shuffle(pool, RANDOM);
        // The words the subject can be mistaken for come first.
        if (itemKind(c.kind())) pool.addAll(0, similarWords(c.subject(), 6));
        java.util.List<String> out = new java.util.ArrayList<>();
        // The right answer goes in first, so any distractor equal to it is dropped by the check
        // below.
        out.add(p.target());
        for (String s : pool) {
            if (out.size() >= 4) break;
            // Two answers written the same is one answer, not two.
            if (s != null && !s.isBlank()
                    && out.stream().noneMatch(o -> o.equalsIgnoreCase(s))) out.add(s);
        }
        if (out.size() < 4) return null;
        java.util.Collections.shuffle(out, RANDOM);
        return out;
    }

    public static Prompt prompt(Packets.Challenge c) {
        return switch (c.kind()) {
            case "sentence" -> sentence(c.subject(), c.arg());
            case "number" -> number(c.subject(), c.arg());
            case "color" -> color(c.subject(), c.arg());
            case "biome" -> biome(c.subject());
            case "mob" -> mob(c.subject(), c.arg());
            default -> word(c.subject());
        };
    }

    /** Kinds whose answer is the item in {@code subject} itself. */
    public static boolean itemKind(String kind) {
        return switch (kind) { case "word", "review", "practice", "race", "quiz", "block", "trade", "barter" -> true; default -> false; };
    }

    public static java.util.List<String> alternatives(Packets.Challenge c, String target) {
        Language t = target();
        java.util.List<String> out = new java.util.ArrayList<>();
        switch (c.kind()) {
            case "sentence" -> { return otherSentences(target); }
            case "mob" -> { return otherCreatures(c.subject(), 40); }
            case "number" -> {
                for (int n = 1; n <= 12; n++) {
                    String w = t.getOrDefault("sayitenglish.n." + n, "");
                    if (!w.isEmpty() && !w.equals(target)) out.add(w);
                }
            }
            case "color" -> {
                for (String color : new String[]{"white","orange","magenta","light_blue","yellow","lime","pink",
                        "gray","light_gray","cyan","purple","blue","brown","green","red","black"}) {
                    String w = t.getOrDefault("color.minecraft." + color, "");
                    if (!w.isEmpty() && !w.equals(target)) out.add(w);
                }
            }
            default -> { return otherWords(c.subject(), 40); }
        }
        return out;
    }

    public static Prompt number(String n, String arg) {
        ItemStack icon = ItemStack.EMPTY;
        String local = n;
        Item item = arg.startsWith("item:")
                ? ChallengeManager.item(arg.substring(5)) : null;
        if (item != null) {
            // parse() gives 1 for non-numeric text, and the stack size is clamped to 1..64: "100"
            // gives 64 and "0" gives 1.
            icon = new ItemStack(item, Math.max(1, Math.min(64, parse(n))));
            local = n + " × " + local(new ItemStack(item).getHoverName());
        }
        // When no number word exists, the digits themselves are the target.
        return new Prompt(target().getOrDefault("sayitenglish.n." + n, n), local, icon);
    }

    public static Prompt color(String color, String arg) {
        ItemStack icon = ItemStack.EMPTY;
        Item item = arg.startsWith("item:")
                ? ChallengeManager.item(arg.substring(5)) : null;
        if (item != null) icon = new ItemStack(item);
        Component name = Component.translatable("color.minecraft." + color);
        return new Prompt(inTarget(name), local(name), icon);
    }

    /** A creature prompt. The icon is its spawn egg, a poke ball for species keys without one, or
     *  else a name tag. */
    public static Prompt mob(String key, String type) {
        Component name = Component.translatable(key);
        Item icon = null;
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(type);
        if (id != null) {
            icon = ChallengeManager.item(id.getNamespace() + ":" + id.getPath() + "_spawn_egg");
            // The poke ball is tried only for species keys. Any creature still without an icon
            // falls back to a name tag below.
            if (icon == null && key.contains(".species.")) icon = ChallengeManager.item(id.getNamespace() + ":poke_ball");
        }
        return new Prompt(inTarget(name), local(name), new ItemStack(icon == null ? Items.NAME_TAG : icon));
    }

    /** True if this key has no target translation or still reads the same as English. Vanilla entity
     *  keys and English learners never count. */
    public static boolean untranslatedKey(String key) {
        Languages.Lang l = learning();
        if (l.english() || key.startsWith("entity.minecraft.")) return false;
        String t = target().getOrDefault(key, key);
        // Getting the key back means no catalog defines it, English included.
        if (t.equals(key)) return true;
        if (english == null) english = ClientLanguage.loadFrom(
                Minecraft.getInstance().getResourceManager(), java.util.List.of("en_us"), false);
        // target() carries English underneath, so a key that only English defines reads the same
        // here and counts as untranslated.
        return t.equals(english.getOrDefault(key, key));
    }

    private static java.util.List<String> otherCreatures(String exceptKey, int count) {
        java.util.List<net.minecraft.world.entity.EntityType<?>> types = new java.util.ArrayList<>();
        for (var t : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE)
            if (t.getCategory() != net.minecraft.world.entity.MobCategory.MISC) types.add(t);
        java.util.Collections.shuffle(types, RANDOM);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (var t : types) {
            if (out.size() >= count) break;
            if (t.getDescriptionId().equals(exceptKey)) continue;
            out.add(inTarget(t.getDescription()));
        }
        return out;
    }

    public static Prompt biome(String id) {
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id);
        // An id that cannot be parsed is used as the lang key unchanged.
        String lang = key == null ? id : "biome." + key.getNamespace() + "." + key.getPath();
        Component name = Component.translatable(lang);
        return new Prompt(inTarget(name), local(name), new ItemStack(Items.FILLED_MAP));
    }

    private static int parse(String n) {
        // Non-numeric text counts as 1.
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { return 1; }
    }

    private static final java.util.Random RANDOM = new java.util.Random();

    /** True when the learning language's own files have a sentence for this stem. */
    public static boolean hasSentence(String stem, String arg) {
        return !variants(own(), stem, arg).isEmpty();
    }

    /** The learning language's own string for a key, without English underneath. Null when it has
     *  no such string. */
    public static String ownText(String key) {
        Language l = own();
        // getOrDefault is reached only after has() succeeds, so the key itself is never returned
        // as text.
        return l.has(key) ? l.getOrDefault(key, key) : null;
    }

    /** The learning language's files alone — lazily, and rebuilt when the language or dialect changes. */
    private static Language own;
    private static String ownCode;

    private static Language own() {
        Languages.Lang l = learning();
        if (own == null || !loadedFor(l, ownCode, ownDialect)) {
            own = ClientLanguage.loadFrom(Minecraft.getInstance().getResourceManager(),
                    files(l), false);
            ownCode = l.code(); ownDialect = dialect(l);
        }
        return own;
    }

    private static java.util.List<String> variants(Language t, String stem, String arg) {
        String base = "sayitenglish.s." + stem + ".";
        boolean named = arg != null && !arg.isEmpty();
        java.util.List<String> keys = new java.util.ArrayList<>();
        // Indices are read from 0 up to the first missing one, so a gap ends the list.
        for (int i = 0; t.has(base + i); i++) {
            // Without an argument, templates with a placeholder are left out because nothing would
            // fill them.
            if (named || !t.getOrDefault(base + i, "").contains("%")) keys.add(base + i);
        }
        return keys;
    }

    public static Prompt sentence(String stem, String arg) {
        Language t = target();
        // Prefer sentences from the learning language's own files; fall back to the catalog with
        // English underneath.
        java.util.List<String> keys = variants(own(), stem, arg);
        if (keys.isEmpty()) keys = variants(t, stem, arg);
        // When neither catalog has a variant, key ".0" is used, and getOrDefault then yields the
        // bare key as the sentence.
        String key = keys.isEmpty() ? "sayitenglish.s." + stem + ".0"
                : keys.get(RANDOM.nextInt(keys.size()));
        Component thing = null;
        Item thingItem = null;
        ItemStack icon = ItemStack.EMPTY;
        if (arg.startsWith("item:")) {
            Item item = ChallengeManager.item(arg.substring(5));
            if (item != null) {
                icon = new ItemStack(item);
                thing = icon.getHoverName();
                thingItem = item;
            }
        } else if (arg.startsWith("entity:")) {
            net.minecraft.resources.Identifier id =
                    net.minecraft.resources.Identifier.tryParse(arg.substring(7));
            if (id != null) {
                var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(id);
                thing = type.getDescription();
            }
        }
        String focus = "";
        String template = "";
        String target;
        String local;
        if (thing != null) {
            String name = thingItem != null ? inTarget(thingItem) : inTarget(thing);
            focus = learning().english() ? withArticle(name) : name;
            // The raw template is kept in the Prompt so quizOptions() can format distractors into
            // the same blank.
            template = t.getOrDefault(key, key);
            target = String.format(java.util.Locale.ROOT, template, focus);
            // The native side gets the component itself as the argument, so it renders in the base
            // language.
            local = local(Component.translatable(key, thing));
        } else {
            target = t.getOrDefault(key, key);
            local = local(Component.translatable(key));
        }
        return new Prompt(target, local, icon, focus, template);
    }

    /** The lowercased English name with "a" or "an" before it; names that look plural are returned
     *  without an article. */
    static String withArticle(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        // For example, "shears" stays "shears", "glass" becomes "a glass", and "apple" becomes "an
        // apple". Empty input yields "a ", since 'x' stands in for a missing first letter.
        if (n.endsWith("s") && !n.endsWith("ss")) return n;
        return ("aeiou".indexOf(n.isEmpty() ? 'x' : n.charAt(0)) >= 0 ? "an " : "a ") + n;
    }

}
