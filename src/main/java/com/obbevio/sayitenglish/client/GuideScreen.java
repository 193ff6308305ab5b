/*
 * Shows a paged welcome guide over a parent screen and draws the current page's translated title
 * and wrapped text each frame. turn clamps the page index and reruns init, which lays out Back,
 * Next or Start, and Skip according to the page's position. Every way out marks the guide as seen
 * in the config, then reopens the parent. The keys page also lists the mod's bindings, looked up
 * live among the game's key mappings.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** The one-time welcome: four chapters, the mod's key bindings
 *  read live, paged instead of scrolled. */
public class GuideScreen extends Screen {
    /**
     * The order here is the page order; each name keys both a title and a text translation, and
     * "keys" also draws the binding list.
     */
    private static final String[] PAGES = {"say", "keys", "dictionary", "rewards"};
    /**
     * Each id is looked up as key.sayitenglish.<id>, both for the bound key and for its label.
     */
    private static final String[] KEYS = {"type", "listen", "listen_slow", "compare", "look", "dictionary", "pause", "settings"};
    private static final int W = 300;
    private final Screen parent;
    /**
     * Index into PAGES, kept within 0 to PAGES.length - 1 by turn.
     */
    private int page;

    public GuideScreen(Screen parent) {
        super(Component.translatable("sayitenglish.guide.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        var cx = width / 2;
        // The button row sits 92 below the centre but no lower than 28 above the bottom; height
        // 240 gives min(212, 212) = 212.
        var y = Math.min(height - 28, height / 2 + 92);
        if (page > 0) {
            addRenderableWidget(Button.builder(Component.translatable("sayitenglish.guide.back"), b -> turn(-1))
                    .bounds(cx - 154, y, 100, 20)
                    .build());
        }
        // On the last page Next becomes Start, which closes the guide, and Skip is left out.
        var last = page == PAGES.length - 1;
        addRenderableWidget(Button.builder(
                        Component.translatable(last ? "sayitenglish.guide.start" : "sayitenglish.guide.next"),
                        b -> {
                            if (last) onClose();
                            else turn(1);
                        })
                .bounds(cx + 54, y, 100, 20)
                .build());
        if (!last) {
            addRenderableWidget(Button.builder(Component.translatable("sayitenglish.guide.skip"), b -> onClose())
                    .bounds(cx - 50, y, 100, 20)
                    .build());
        }
    }

    private void turn(int by) {
        // The index is clamped, so turn(1) on page 3 of 0..3 stays at 3.
        page = Math.max(0, Math.min(PAGES.length - 1, page + by));
        // Clearing first keeps the previous page's buttons from staying alongside the new ones.
        clearWidgets();
        init();
    }

    @Override
    public void onClose() {
        var c = Config.get();
        // The config is written only when the flag first flips, not on every close.
        if (!c.guideSeen) {
            c.guideSeen = true;
            Config.save(c);
        }
        ClientCompat.openScreen(minecraft, parent);
    }

    /** The learner's actual binding, in words. */
    private static String keyName(String id) {
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            if (k.getName().equals("key.sayitenglish." + id)) {
                return k.getTranslatedKeyMessage().getString();
            }
        }
        // Returned when no mapping carries that name.
        return "?";
    }

    /** Greedy wrap by pixel width. */
    private List<String> wrap(String text, int width) {
        var lines = new ArrayList<String>();
        for (var para : text.split("\n")) {
            var line = new StringBuilder();
            for (var word : para.split(" ")) {
                var tryLine = line.length() == 0 ? word : line + " " + word;
                if (font.width(tryLine) <= width) {
                    line.setLength(0);
                    line.append(tryLine);
                } else {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    // A word wider than the line breaks at its code points
                    for (int i = 0; i < word.length(); ) {
                        var end = word.offsetByCodePoints(i, 1);
                        // A new line starts only when one is already non-empty, so each line takes
                        // at least one code point even if that point alone is too wide.
                        if (line.length() > 0 && font.width(line + word.substring(i, end)) > width) {
                            lines.add(line.toString());
                            line.setLength(0);
                        }
                        line.append(word, i, end);
                        i = end;
                    }
                }
            }
            // The last line of each paragraph is always kept, so an empty paragraph yields a blank
            // line.
            lines.add(line.toString());
        }
        return lines;
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        var cx = width / 2;
        var x = cx - W / 2;
        var top = Math.max(12, height / 2 - 100);
        // The backdrop runs from the title down to 86 below the centre, kept at least 34 above the
        // bottom edge.
        ClientCompat.fill(g, x - 8, top - 8, x + W + 8, Math.min(height - 34, height / 2 + 86), 0xD0101018);
        var name = PAGES[page];
        ClientCompat.centered(g,
                font,
                I18n.get("sayitenglish.guide." + name + ".title") + "  (" + (page + 1) + "/" + PAGES.length + ")",
                cx,
                top,
                0xFFFFC845);
        var y = top + 16;
        if (name.equals("keys")) {
            for (var k : KEYS) {
                ClientCompat.text(g, font, "[" + keyName(k) + "]", x, y, 0xFF7FD3FF);
                ClientCompat.text(g, font, I18n.get("key.sayitenglish." + k), x + 64, y, 0xFFFFFFFF);
                y += 12;
            }
            // Adds a small gap between the binding list and the page text.
            y += 4;
        }
        for (var line : wrap(I18n.get("sayitenglish.guide." + name + ".text"), W)) {
            ClientCompat.text(g, font, line, x, y, 0xFFE0E0E8);
            y += 11;
        }
    }
}
