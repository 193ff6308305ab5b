/*
 * Shows the current ChallengeSession quiz as a two-column grid of buttons and passes the chosen
 * index to ChallengeSession.answer. All state lives in ChallengeSession's static fields: quiz
 * holds the option words, a non-null quizItems switches to picture mode, and prompt and
 * remaining() feed the header. init builds the buttons once. extractRenderState redraws the icon,
 * prompt, countdown, readings and pictures every frame using the same layout arithmetic, so the
 * two must change together. tick closes the screen as soon as the session drops the round or the
 * quiz.
 */
package com.obbevio.sayitenglish.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * A multiple-choice pick, answered by number key or click. In listen mode the
 * options are shown as pictures instead of words.
 */
public class QuizScreen extends Screen {


    public QuizScreen() {
        super(Component.translatable("sayitenglish.quiz.title"));
    }

    @Override
    protected void init() {
        // With no quiz no buttons are added, and tick closes the screen on its next call.
        List<String> options = ChallengeSession.quiz;
        if (options == null) return;
        // The grid is capped at 380 wide and keeps 10 pixels free on each side; two columns share
        // it with a 6-pixel gap. For a 400-wide screen: w = 380, x = 10, bw = 187, so the right
        // column starts at 203.
        int w = Math.min(380, width - 20);
        int x = width / 2 - w / 2;
        int y = height / 2 - 4;
        int bw = (w - 6) / 2;
        int pitch = pitch(options);

        for (int i = 0; i < options.size(); i++) {
            final int index = i;
            // In picture mode the button shows only its number, because extractRenderState draws
            // the item onto it.
            String label = ChallengeSession.quizItems != null ? (i + 1) + "." : (i + 1) + ". " + options.get(i);
            // Buttons are 20 high. Row i/2 and column i%2 put index 2 in the left column of the
            // second row, one pitch below the first.
            addRenderableWidget(Button.builder(Component.literal(fit(label, bw - 8)), b -> pick(index))
                    .bounds(x + (i % 2) * (bw + 6), y + (i / 2) * pitch, bw, 20)
                    .build());
        }
    }

    /** Taller rows when any word option has a reading shown under it. */
    private int pitch(List<String> options) {
        // A pitch of 36 leaves room for the reading drawn 23 pixels below the button top. Picture
        // mode never shows readings, so it always uses 24.
        return ChallengeSession.quizItems == null && options.stream().anyMatch(o -> !Words.reading(o).isEmpty()) ? 36 : 24;
    }

    /** Trims the text and adds an ellipsis so it fits the given width. */
    private String fit(String s, int width) {
        if (font.width(s) <= width) return s;
        // Cuts one character at a time until the text plus the ellipsis fits. It never goes below
        // four characters, so for very small widths the result can still be wider than asked.
        while (s.length() > 4 && font.width(s + "…") > width) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    private void pick(int index) {
        // Clicks and number keys both end here, so the screen closes right after the answer is
        // passed on.
        ChallengeSession.answer(index);
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Top-row 1–4 and keypad 1–4 both map to indexes 0–3. Any other key gives -1 and falls
        // through to the default handling.
        int index = key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_4 ? key - GLFW.GLFW_KEY_1
                : key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_4 ? key - GLFW.GLFW_KEY_KP_1 : -1;
        // A key beyond the option count, such as 4 with three options, is passed on instead of
        // picked.
        if (index >= 0 && ChallengeSession.quiz != null && index < ChallengeSession.quiz.size()) {
            pick(index);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        // The round or the quiz is over.
        if (ChallengeSession.current == null || ChallengeSession.quiz == null) onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the quiz is open.
        return false;
    }

    @Override
    public void onClose() {
        ClientCompat.openScreen(minecraft, null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        Words.Prompt p = ChallengeSession.prompt;
        if (p == null) return;
        int cx = width / 2;
        int y = height / 2 - 4;
        List<ItemStack> pictures = ChallengeSession.quizItems;

        // The prompt's icon, unless the options themselves are pictures.
        if (!p.icon().isEmpty() && pictures == null) {
            ClientCompat.item(g, p.icon(), cx - 8, y - 62);
        }

        String lang = I18n.get("sayitenglish.lang." + Words.learning().code());
        ClientCompat.centered(g, font, pictures != null
                        ? I18n.get("sayitenglish.quiz.listen")
                        : I18n.get("sayitenglish.quiz.which", lang),
                cx, y - 42, 0xFF8A8A9A);
        // In picture mode this line is a hint naming the listen key. It is empty when gameIsTarget
        // holds, and otherwise shows the prompt's nativeText.
        String ask = pictures != null ? I18n.get("sayitenglish.quiz.listen_again", SayItClient.listenKeyName())
                : Words.gameIsTarget() ? "" : p.nativeText();
        ClientCompat.centered(g, font, ask, cx, y - 30, 0xFFFFC94A);

        // Seconds left, red under four.
        float left = ChallengeSession.remaining();
        // The time is rounded up, but the colour test uses the unrounded value, so 3.2 seconds
        // left already shows 4s in red.
        ClientCompat.centered(g, font,
                (int) Math.ceil(left) + "s", cx, y - 16, left < 4 ? 0xFFFF5A5A : 0xFFB8B8C8);

        List<String> options = ChallengeSession.quiz;
        int rows = 1;
        if (options != null) {
            int w = Math.min(380, width - 20);
            int x = width / 2 - w / 2;
            int bw = (w - 6) / 2;
            int pitch = pitch(options);
            // Rows round up, so three or four options both give two rows; the key hint is placed
            // below the last row.
            rows = (options.size() + 1) / 2;
            for (int i = 0; i < options.size(); i++) {
                // A picture option draws its item just right of the button centre, beside the
                // number label, and skips the reading line.
                if (pictures != null && i < pictures.size()) {
                    // Picture options: the item drawn on its button.
                    ClientCompat.item(g, pictures.get(i),
                            x + (i % 2) * (bw + 6) + bw / 2 + 10, y + (i / 2) * pitch + 2);
                    continue;
                }
                String reading = Words.reading(options.get(i));
                // Readings sit 23 pixels into the row, just under the 20-high button, which is why
                // pitch widens to 36.
                if (!reading.isEmpty()) {
                    int cxb = x + (i % 2) * (bw + 6) + bw / 2;
                    ClientCompat.centered(g, font, fit(reading, bw - 6), cxb, y + (i / 2) * pitch + 23, 0xFF8FD3FF);
                }
            }
            // With four options and pitch 24 the hint lands at y + 70, which is 26 pixels under
            // the second row of buttons.
            ClientCompat.centered(g, font, I18n.get("sayitenglish.quiz.keys"), cx, y + (rows - 1) * pitch + 46, 0xFF8A8A9A);
            return;
        }
        ClientCompat.centered(g, font, I18n.get("sayitenglish.quiz.keys"), cx, y + 52, 0xFF8A8A9A);
    }
}
