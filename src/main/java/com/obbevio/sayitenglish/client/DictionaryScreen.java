package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.ChallengeManager;
import com.obbevio.sayitenglish.Compat;
import com.obbevio.sayitenglish.Packets;
import com.obbevio.sayitenglish.platform.ClientPlatform;
import com.obbevio.sayitenglish.platform.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public class DictionaryScreen extends Screen {

    /**
     * Index of the row last spoken, compared against the next click; -1 means none, so the next
     * click is never the slow repeat.
     */
    private static int lastSaid = -1;
    /** The word the player most recently tapped — practised via the button below.
     *  Static so it survives the dictionary closing and reopening. */
    private static String picked;

    /**
     * Time of the last spoken click, in epoch milliseconds; only the three-second repeat window
     * reads it.
     */
    private static long lastSaidAt;

    private static final int ROW = 20;
    private static final int PANEL_W = 300;

    private int scroll;
    /**
     * Static, so the items/creatures choice is kept when the dictionary is opened again.
     */
    private static boolean creatures;

    /** Item groups. Classification looks at whether an item is edible, its name and
     *  whether it is a block. The counts per group are computed once and kept — the
     *  list itself is filtered only when a group is actually opened. */
    private static final String[] GROUPS = {"all", "food", "tools", "blocks", "other", "missed"};
    /**
     * Must stay the index of "missed" in GROUPS; list() and the row drawing branch on it.
     */
    private static final int MISSED = 5;
    private static final String[] GEAR = {"pickaxe", "_axe", "shovel", "_hoe", "sword", "bow",
            "crossbow", "trident", "mace", "shield", "shears", "fishing_rod", "helmet",
            "chestplate", "leggings", "boots", "flint_and_steel", "brush", "spyglass"};
    /**
     * Index into GROUPS, kept across openings like the view toggle.
     */
    private static int group;
    /**
     * Null until first asked for. Registry items do not change while the game runs, so it is never
     * rebuilt.
     */
    private static int[] totals;

    private static List<String> filtered;

    /**
     * Returns 1 to 4 only, never 0 ("all") or MISSED. An id the registry does not know counts as
     * "other", and food wins over the name check.
     */
    static int groupOf(String id) {
        Item item = ChallengeManager.item(id);
        if (item == null) return 4;
        if (Compat.edible(item)) return 1;
        // Tools and armour are recognised by the end of their item name.
        String path = id.substring(id.indexOf(':') + 1);
        // Entries with a leading underscore need that underscore before the suffix, so "stone_axe"
        // and a bare "axe" match but a path merely ending in the letters "axe" does not. With no
        // colon in the id, indexOf gives -1 and the whole id is checked.
        for (String g : GEAR) if (path.endsWith(g) || path.equals(g.replace("_", ""))) return 2;
        return item instanceof BlockItem ? 3 : 4;
    }

    /**
     * Every registry item except air adds one to "all" and one to its group, so totals[0] is the
     * sum of groups 1 to 4; the "missed" slot stays 0.
     */
    private static int[] totals() {
        if (totals == null) {
            int[] t = new int[GROUPS.length];
            for (Item item : BuiltInRegistries.ITEM) {
                String id = ChallengeManager.itemId(item);
                if (id.equals("minecraft:air")) continue;
                t[0]++;
                t[groupOf(id)]++;
            }
            totals = t;
        }
        return totals;
    }

    private static List<String> list() {
        if (creatures) return ChallengeSession.mobs;
        if (group == 0) return ChallengeSession.words;
        // "Missed" comes from the mistakes ledger for the current language.
        if (group == MISSED) return Mistakes.list(ChallengeSession.language);
        // Rebuilt when the group changes, when the word list is replaced by another object, or
        // when its size changes, so a newly learned word shows up in the open group.
        if (filtered == null || filteredGroup != group
                || filteredSrc != ChallengeSession.words
                || filteredSize != ChallengeSession.words.size()) {
            filtered = ChallengeSession.words.stream().filter(id -> groupOf(id) == group).toList();
            filteredGroup = group;
            filteredSize = ChallengeSession.words.size();
            filteredSrc = ChallengeSession.words;
        }
        return filtered;
    }

    /**
     * -1 matches no group, so the first call always builds the filtered list.
     */
    private static int filteredGroup = -1;
    private static int filteredSize = -1;
    private static List<String> filteredSrc;

    private static Component groupLabel() {
        if (group == MISSED) {
            return Component.translatable("sayitenglish.group.missed").append(" " + list().size());
        }
        // Of what you've SEEN, not of everything that exists — opening the dictionary
        // shouldn't bury you in a count you haven't earned yet.
        int learned = group == 0 ? ChallengeSession.words.size() : list().size();
        // For example, 12 known food words out of 87 food items in the registry gives " 12/87"
        // after the label.
        return Component.translatable("sayitenglish.group." + GROUPS[group])
                .append(" " + learned + "/" + totals()[group]);
    }

    /** The type of a known mob, read from its translation key; keys with fewer than
     *  three parts are returned as they are. */
    private static String typeOf(String key) {
        // "entity.minecraft.zombie" gives "minecraft:zombie";
        // "entity.minecraft.cat.species.siamese" gives "entity:cat".
        String[] p = key.split("\\.");
        // entity.minecraft.cat.species.siamese — the subject is part of the key.
        if (key.contains(".species.") && p.length >= 3) return p[0] + ":" + p[2];
        return p.length >= 3 ? p[1] + ":" + p[2] : key;
    }

    private Words.Prompt prompt(String id) {
        // Cached per screen; keyed apart so an item and a mob that happen to share
        // an id can never read each other's text.
        return cache.computeIfAbsent(
                (creatures ? "mob|" : "") + id,
                k -> creatures ? Words.mob(id, typeOf(id)) : Words.word(id));
    }

    /**
     * Per screen instance; a newly opened dictionary starts with an empty cache.
     */
    private final Map<String, Words.Prompt> cache = new HashMap<>();

    /** Each word's romanization, computed once per screen and kept — the same words
     *  render for as long as the dictionary stays open. */
    private final Map<String, String> readings = new HashMap<>();

    public DictionaryScreen() {
        super(Component.translatable("sayitenglish.dictionary.title"));
    }

    /**
     * Leaves room for the header above the list and the buttons below it. A height of 288 gives
     * (288 - 128) / 20 = 8 rows, and never fewer than 3.
     */
    private int rows() {
        return Math.max(3, (height - 128) / ROW);
    }

    @Override
    protected void init() {
        // Left edge of the centred 300-pixel panel. Four 72-wide buttons at 76-pixel steps end at
        // 228 + 72 = 300, exactly the panel width.
        int x = width / 2 - PANEL_W / 2;
        int y = height - 30;

        // Bottom row: practice, items/creatures, settings, done.
        addRenderableWidget(Button.builder(Component.translatable(
                        "sayitenglish.dictionary.practice"), b -> {
                    // A specific word when one is picked; a random one otherwise.
                    // Creatures have no word to lock onto.
                    ClientPlatform.I.sendToServer(new Packets.Practice(0,
                            !creatures && picked != null ? picked : ""));
                    // The screen closes right after sending, whether a word was picked or not.
                    onClose();
                }).tooltip(Tooltip.create(Component.translatable(
                        "sayitenglish.dictionary.practice_tip")))
                .bounds(x, y, 72, 20).build());

        addRenderableWidget(Button.builder(Component.translatable(creatures
                        ? "sayitenglish.dictionary.items" : "sayitenglish.dictionary.creatures"), b -> {
                    // Both the toggle's own label and whether the group button exists depend on
                    // this flag, so the widgets are rebuilt. Scroll goes back to the top because
                    // the other list may be shorter.
                    creatures = !creatures;
                    scroll = 0;
                    clearWidgets();
                    init();
                }).bounds(x + 76, y, 72, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.dictionary.settings"),
                b -> ClientCompat.openScreen(minecraft, new SettingsScreen(this)))
                .bounds(x + 152, y, 72, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                        b -> onClose())
                .bounds(x + 228, y, 72, 20).build());

        // Cycles through the item groups. Shown only for items.
        if (!creatures) {
            addRenderableWidget(Button.builder(groupLabel(), b -> {
                        // Wraps from "missed" back to "all".
                        group = (group + 1) % GROUPS.length;
                        scroll = 0;
                        clearWidgets();
                        init();
                    }).tooltip(Tooltip.create(Component.translatable("sayitenglish.group.tip")))
                    .bounds(x, 8, 100, 16).build());
        }

        // Shows the grammar notes for the language being learned.
        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.grammar.button"),
                        b -> {
                    String code = Words.learning().code();
                    String name = I18n.get("sayitenglish.lang." + code);
                    // "Done" on the grammar notes reopens this same instance, so its caches and
                    // scroll position survive.
                    ClientCompat.openScreen(minecraft, new AskScreen(
                            Component.translatable("sayitenglish.grammar.title", name),
                            I18n.get("sayitenglish.grammar." + code),
                            List.of(new AskScreen.Choice(
                                    Component.translatable("gui.done"),
                                    () -> ClientCompat.openScreen(minecraft, this)))));
                })
                .bounds(width / 2 - 50, height - 54, 100, 18).build());

        // Writes every known word and creature to an Anki import file.
        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.dictionary.export")
                        .append(" \u2913"), b -> exportAnki())
                .tooltip(Tooltip.create(Component.translatable("sayitenglish.dictionary.export_tip")))
                .bounds(x + PANEL_W - 76, 8, 76, 16).build());

    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // One row per wheel notch whatever the scroll amount. The clamp keeps the last page full:
        // 30 words and 8 rows allow at most 22.
        int max = Math.max(0, list().size() - rows());
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event,
                                boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // Buttons get the click first; only clicks they leave unhandled reach the rows.
        if (super.mouseClicked(event, doubleClick)) return true;
        int x = width / 2 - PANEL_W / 2;
        int top = 64;
        if (mx < x || mx > x + PANEL_W || my < top || my >= top + rows() * ROW) return false;
        // With scroll 3 and a click at y = 105, (105 - 64) / 20 = 2, so row index 5.
        int idx = scroll + (int) ((my - top) / ROW);
        if (idx < 0 || idx >= list().size()) return false;

        // Clicking a row says the word aloud. Clicking the SAME word again within
        // three seconds says it slowly instead.
        Words.Prompt p = prompt(list().get(idx));
        long now = System.currentTimeMillis();
        // Compared by list index, not by word.
        boolean slow = idx == lastSaid && now - lastSaidAt < 3000;
        // Back to -1 after a slow repeat, so a third click within the window plays at normal speed
        // again.
        lastSaid = slow ? -1 : idx;
        // Creatures never select — there's nothing to practise with a mob.
        if (!creatures) picked = list().get(idx);
        lastSaidAt = now;
        Speaker.say(p.target(), ChallengeSession.language, slow);
        return true;
    }

    /** Every known word and creature as one Anki import file, named by language and
     *  date. */
    private void exportAnki() {
        String lang = ChallengeSession.language;
        // Header lines in Anki's plain-text import format: tab-separated, no HTML, three named
        // columns, with the fourth column read as tags.
        StringBuilder b = new StringBuilder("#separator:tab\n#html:false\n");
        b.append("#columns:Front\tReading\tBack\n#tags column:4\n");
        int n = 0;
        // n counts only cards actually written; blank targets add 0.
        for (String id : ChallengeSession.words) n += card(b, Words.word(id), "sayit item");
        for (String key : ChallengeSession.mobs) {
            n += card(b, Words.mob(key, typeOf(key)), "sayit creature");
        }
        try {
            Path dir = Platform.I.configDir()
                    .resolve("sayitenglish").resolve("export");
            Files.createDirectories(dir);
            // LocalDate prints as year-month-day, so a second export in the same language on the
            // same day replaces the first file.
            Path file = dir.resolve("sayit-" + lang + "-" + LocalDate.now() + ".txt");
            Files.writeString(file, b.toString(),
                    StandardCharsets.UTF_8);
            SayItClient.message(Component.translatable("sayitenglish.dictionary.exported",
                    n, file.toAbsolutePath().toString()).withStyle(ChatFormatting.GREEN), false);
        } catch (IOException e) {
            // Reported in chat rather than thrown.
            SayItClient.message(Component.literal("Export failed: " + e.getMessage()), false);
        }
        // Closes on both success and failure, after the chat message.
        onClose();
    }

    /** One line of an Anki import: Front, Reading, Back, then a tag. Returns 1 for a
     *  written card, 0 when the word is blank. */
    private static int card(StringBuilder b, Words.Prompt p, String tag) {
        String front = clean(p.target());
        if (front.isBlank()) return 0;
        // The reading column stays empty when there is no romanization.
        String reading = Romanizer.of(p.target(), ChallengeSession.language);
        b.append(front).append('\t')
                .append(reading == null ? "" : clean(reading)).append('\t')
                .append(clean(p.nativeText())).append('\t').append(tag).append('\n');
        return 1;
    }

    /** TSV columns can't carry a tab or a newline, and one stray one shifts every card
     *  after it. */
    private static String clean(String s) {
        // \r is replaced too, so Windows line endings cannot split a card.
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the dictionary is open.
        return false;
    }

    @Override
    public void onClose() {
        // Closes to no screen at all, rather than to whichever screen opened this one.
        ClientCompat.openScreen(minecraft, null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int x = cx - PANEL_W / 2;

        ClientCompat.centered(g, font, title.getString(), cx, 14, 0xFFFFC94A);
        ClientCompat.centered(g, font, I18n.get("sayitenglish.dictionary.stats",
                ChallengeSession.words.size(), ChallengeSession.sentences,
                ChallengeSession.lost), cx, 28, 0xFFB8B8C8);
        // Mastered words, and how many are due for review right now.
        long now = System.currentTimeMillis();
        int mastered = 0;
        int dueNow = 0;
        // Encoding of due: negative means mastered, 0 means not scheduled, positive is the
        // epoch-millisecond time the next review is due.
        for (long d : ChallengeSession.due) {
            if (d < 0) mastered++;
            else if (d > 0 && d <= now) dueNow++;
        }
        ClientCompat.centered(g, font, I18n.get("sayitenglish.dictionary.progress",
                mastered, dueNow, ChallengeSession.streak), cx, 40, 0xFF8FD3FF);
        // Today's goals: items, sentences and builds, each against its target.
        List<Integer> goals = ChallengeSession.goals;
        // A negative first goal means there is no goal data. The list must hold at least three
        // entries. The goal line is hidden in the creature view.
        if (goals.get(0) >= 0 && !creatures) {
            boolean all = true;
            int[] need = {5, 2, 3};
            for (int i = 0; i < 3; i++) all &= goals.get(i) >= need[i];
            // Progress is capped at the target, so 7 items against a target of 5 shows "5/5".
            String line = I18n.get("sayitenglish.dictionary.goals",
                    Math.min(goals.get(0), need[0]), need[0],
                    Math.min(goals.get(1), need[1]), need[1],
                    Math.min(goals.get(2), need[2]), need[2]);
            ClientCompat.centered(g, font, line, cx, 50, all ? 0xFF5BE37D : 0xFFB8B8C8);
        }

        int top = 64;
        ClientCompat.fill(g, x - 4, top - 4, x + PANEL_W + 4, top + rows() * ROW + 2, 0xB0101018);

        if (creatures) {
            ClientCompat.centered(g, font, I18n.get("sayitenglish.dictionary.creature_count",
                    list().size()), cx, top - 12, 0xFFFFC94A);
        }

        if (list().isEmpty()) {
            ClientCompat.centered(g, font, I18n.get(creatures
                    ? "sayitenglish.dictionary.no_creatures" : "sayitenglish.dictionary.empty"), cx, top + 20, 0xFF8A8A9A);
            return;
        }

        // The native-language gloss is left out when the game already runs in the
        // language being learned.
        boolean sameLanguage = Words.gameIsTarget();
        // rows() is read again on each pass, and the loop also stops at the end of the list.
        for (int i = 0; i < rows(); i++) {
            int idx = scroll + i;
            if (idx >= list().size()) break;
            String id = list().get(idx);
            Words.Prompt p = prompt(id);
            int y = top + i * ROW;

            // The selection the practice button will send, shown as it is.
            if (!creatures && id.equals(picked)) {
                ClientCompat.fill(g, x - 2, y - 2, x + PANEL_W + 2, y + ROW - 2, 0x40FFC845);
            }

            if (!p.icon().isEmpty()) {
                ClientCompat.item(g, p.icon(), x, y);
            }
            // The Latin reading of the word in the language being learned, drawn small
            // under the target text. Computed once per word and kept.
            String reading = readings.get(id);
            // Only non-null readings are stored, so a word with no romanization is looked up again
            // each frame.
            if (reading == null) {
                reading = Romanizer.of(p.target(), Words.learning().code());
                if (reading != null) readings.put(id, reading);
                else reading = "";
            }
            // Without a reading, the target sits 4 pixels lower to look centred in the row. With
            // one, the reading goes 10 pixels below it at three-quarter size.
            if (reading.isEmpty()) {
                ClientCompat.text(g, font, p.target(), x + 22, y + 4, 0xFFFFFFFF);
            } else {
                ClientCompat.text(g, font, p.target(), x + 22, y, 0xFFFFFFFF);
                ClientCompat.push(g, x + 22, y + 10, 0.75f);
                ClientCompat.text(g, font, reading, 0, 0, 0xFF8FD3FF);
                ClientCompat.pop(g);
            }
            if (!sameLanguage) {
                ClientCompat.text(g, font, p.nativeText(), x + 150, y, 0xFF9A9AAA);
            }

            if (!creatures) {
                if (group == MISSED) {
                    // How often it's tripped you up — what "Missed" is for.
                    String m = I18n.get("sayitenglish.dictionary.missed_n",
                            Mistakes.count(ChallengeSession.language, id));
                    ClientCompat.text(g, font, m, x + PANEL_W - font.width(m), y, 0xFFFF8A5A);
                }
                // due and scores are parallel to words by index. A missing due entry reads as 0,
                // which shows no label.
                int wi = ChallengeSession.words.indexOf(id);
                if (wi >= 0) {
                    // When the word is next due, in whole days rounded up.
                    long d = wi < ChallengeSession.due.size() ? ChallengeSession.due.get(wi) : 0;
                    String when = d < 0 ? I18n.get("sayitenglish.dictionary.mastered")
                            : d == 0 ? ""
                            : d <= now ? I18n.get("sayitenglish.dictionary.due_now")
                            : I18n.get("sayitenglish.dictionary.due_in",
                                    Math.max(1, (d - now + 86_399_999L) / 86_400_000L));
                    if (!when.isEmpty()) {
                        ClientCompat.push(g, x + 150, y + 10, 0.75f);
                        ClientCompat.text(g, font, when, 0, 0, d < 0 ? 0xFFFFC94A
                                : d <= now ? 0xFF5BE37D : 0xFF7A7A8A);
                        ClientCompat.pop(g);
                    }
                    // The word's score, where one is stored.
                    if (group != MISSED && wi < ChallengeSession.scores.size()) {
                        int score = ChallengeSession.scores.get(wi);
                        String s = score + "%";
                        int col = score >= 90 ? 0xFF5BE37D : score >= 75 ? 0xFFFFC94A : 0xFFFF8A5A;
                        ClientCompat.text(g, font, s, x + PANEL_W - font.width(s), y, col);
                    }
                    // Where the word sits on its way to mastery — shown as a word and a
                    // colour rather than a number; the top level gets a star.
                    int level = ChallengeSession.mastery(id);
                    // -1 means no badge. Levels 0 to 3 index the colour table.
                    if (level >= 0) {
                        String badge = (level == 3 ? "\u2605 " : "")
                                + I18n.get("sayitenglish.mastery." + level);
                        final int[] colors =
                                {0xFF9A9AAA, 0xFF7CB8FF, 0xFF5BE37D, 0xFFFFC94A};
                        // The text is scaled by 0.75, so its width is scaled by the same factor to
                        // keep it right-aligned to the panel edge.
                        ClientCompat.push(g, x + PANEL_W - font.width(badge) * 0.75f, y + 10, 0.75f);
                        ClientCompat.text(g, font, badge, 0, 0, colors[level]);
                        ClientCompat.pop(g);
                    }
                }
            }
        }

    }
}
