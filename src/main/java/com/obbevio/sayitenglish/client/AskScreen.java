/*
 * Shows a title, wrapped body text and one row of equal-width buttons, each running its own
 * action; Escape does not close it and the game keeps running. init wraps the text into lines
 * first, because top() and the button row are placed from the line count. extractRenderState draws
 * the panel and text from the same lines on every frame.
 */
package com.obbevio.sayitenglish.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Bare multi-button panel for gamemaster questions — no editbox,
 * no chat-screen chrome.
 */
public class AskScreen extends Screen {
    /**
     * Width of the text area in pixels; wrap() breaks lines at this width and the panel is drawn
     * around it.
     */
    private static final int W = 300;

    private final String text;
    private final List<Choice> choices;

    /** One labeled action of the panel. */
    public record Choice(Component label, Runnable action) {}
    private List<String> lines = List.of();

    public AskScreen(Component title, String text, List<Choice> choices) {
        super(title);
        this.text = text;
        this.choices = choices;
    }

    @Override
    protected void init() {
        // Rebuilt on every init, so a resize rewraps the text; this must happen before top() is
        // used below.
        lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) lines.addAll(wrap(paragraph));
        int n = choices.size();
        int gap = 4;
        int need = 0;
        for (Choice c : choices) need = Math.max(need, font.width(c.label()) + 16);
        // Button width is the share of W+16 across n buttons, raised to fit the widest label plus
        // 16, then capped to the screen. For two buttons on a 400-wide screen: (316-4)/2=156, the
        // cap is (400-16-4)/2=190, so buttons are 156 wide and x starts at 200-158=42.
        int bw = Math.max((W + 16 - gap * (n - 1)) / n, need);
        bw = Math.min(bw, (width - 16 - gap * (n - 1)) / n);
        int x = width / 2 - (bw * n + gap * (n - 1)) / 2;
        // Places the row just below the text, but never lower than 26 pixels above the screen
        // bottom.
        int y = Math.min(height - 26, top() + 22 + lines.size() * 11);
        for (Choice c : choices) {
            addRenderableWidget(Button.builder(c.label(), b -> c.action().run())
                    .bounds(x, y, bw, 20).build());
            x += bw + gap;
        }
    }

    private int top() {
        // Centers a block of 11-pixel lines plus 46 pixels for the title and buttons, but never
        // starts higher than 10.
        return Math.max(10, height / 2 - (lines.size() * 11 + 46) / 2);
    }

    /** It must not be escapable: answer one way. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /** Does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Greedy word wrap. A word wider than W is split code point by code point, so surrogate pairs
     * stay together, and its last piece stays open for the next word. An empty paragraph yields
     * one empty line.
     */
    private List<String> wrap(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String tryLine = line.length() == 0 ? word : line + " " + word;
            if (font.width(tryLine) <= W) {
                line.setLength(0);
                line.append(tryLine);
                continue;
            }
            if (line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
            }
            for (int i = 0; i < word.length(); ) { // hard-break words that don't fit
                int end = word.offsetByCodePoints(i, 1);
                if (line.length() > 0 && font.width(line + word.substring(i, end)) > W) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                line.append(word, i, end);
                i = end;
            }
        }
        out.add(line.toString());
        return out;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int x = cx - W / 2;
        int top = top();
        // The panel bottom is clamped so it stops 30 pixels above the screen bottom.
        ClientCompat.fill(g, x - 8, top - 8, x + W + 8,                // panel
                Math.min(height - 30, top + 16 + lines.size() * 11 + 2), 0xD0101018);
        ClientCompat.centered(g, font, title.getString(), cx, top, 0xFFFFC845);
        int y = top + 16;
        for (String l : lines) {
            ClientCompat.text(g, font, l, x, y, 0xFFE0E0E8);
            y += 11;
        }
    }
}
