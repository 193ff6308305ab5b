/*
 * Asks a yes/no question about using the microphone and hands the answer to a callback. init
 * places the two buttons side by side under the panel, and each render draws a dark panel with the
 * title and the word-wrapped question above them. Escape does not close the screen and the game
 * keeps running; the buttons only call the callback.
 */
package com.obbevio.sayitenglish.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Asks whether the microphone may be used. Two buttons, no Escape (the answer
 * must not get lost by a reflex), and the game does not pause while the answer
 * is pending.
 */
public class MicAskScreen extends Screen {

    private static final int W = 300;
    private final Consumer<Boolean> answer;

    public MicAskScreen(Consumer<Boolean> answer) {
        super(Component.translatable("sayitenglish.mic_ask.title"));
        this.answer = answer;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // Keeps the buttons at least 28 px above the bottom edge: a height of 240 gives min(212,
        // 160) = 160, and a height of 100 gives min(72, 90) = 72.
        int y = Math.min(this.height - 28, this.height / 2 + 40);
        // The two buttons are each W/2 = 150 wide, with 4 px on each side of the centre, so there
        // is an 8 px gap between them.
        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.mic_ask.yes"),
                        b -> answer.accept(true)).bounds(cx - W / 2 - 4, y, W / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.mic_ask.no"),
                        b -> answer.accept(false)).bounds(cx + 4, y, W / 2, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Greedy wrapping by pixel width against W. Words are split on single spaces only, so a double
     * space leaves an empty word in the line.
     */
    private List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String tryLine = line.length() == 0 ? word : line + " " + word;
            if (font.width(tryLine) <= W) {
                line.setLength(0);
                line.append(tryLine);
                continue;
            }
            if (line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
            }
            //A single word too long for a line is broken between code points
            for (int i = 0; i < word.length();) {
                int end = word.offsetByCodePoints(i, 1);
                // The non-empty check puts at least one code point on each line, even when that
                // glyph alone is wider than W. Stepping by code points keeps surrogate pairs
                // together.
                if (line.length() > 0
                        && font.width(line + word.substring(i, end)) > W) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(word, i, end);
                i = end;
            }
        }
        // The last line is added even when empty, so empty text still yields one line.
        lines.add(line.toString());
        return lines;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        int x = cx - W / 2;
        int top = Math.max(12, this.height / 2 - 50);
        // The panel ends at height/2 + 34, which is 6 px above the buttons at height/2 + 40. On
        // short screens both limits keep it clear of the bottom edge.
        ClientCompat.fill(g, x - 8, top - 8, x + W + 8, Math.min(this.height - 34, this.height / 2 + 34), 0xD0101018);
        ClientCompat.centered(g, this.font, this.title.getString(), cx, top, 0xFFFFC845);
        int y = top + 16;
        for (String l : wrap(I18n.get("sayitenglish.mic_ask.text"))) {
            ClientCompat.text(g, this.font, l, x, y, 0xFFE0E0E8);
            y += 11;
        }
    }
}
