/*
 * Lets the player type an answer to the current challenge in the language being learned. While the
 * window is open the challenge session is paused. Enter or the Check button submits, and Cancel
 * just closes. Closing always returns to the game with no screen open, and the game itself is not
 * paused.
 */
package com.obbevio.sayitenglish.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class TypeAnswerScreen extends Screen {
    private EditBox box;

    public TypeAnswerScreen() {
        super(Component.translatable("sayitenglish.type.title_lang",
                Component.translatable("sayitenglish.lang." + Words.learning().code())));
    }

    protected void init() {
        // This pairs with pause(false) in removed, so the challenge stays paused for as long as
        // this screen is shown.
        ChallengeSession.pause(true);
        int x = width / 2 - 120, y = height / 2 - 10;
        box = new EditBox(font, x, y, 240, 20, Component.translatable("sayitenglish.type.title"));
        box.setMaxLength(200);
        addRenderableWidget(box);
        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.type.check"), b -> submit())
                .bounds(x, y + 26, 118, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(x + 122, y + 26, 118, 20).build());
        setInitialFocus(box);
    }

    private void submit() {
        // Nothing is offered without an active challenge and prompt, or when the text is empty or
        // only whitespace, but the window still closes. The prompt's target is passed along for
        // the answer to be checked against.
        if (ChallengeSession.current != null && ChallengeSession.prompt != null
                && !box.getValue().isBlank()) {
            ChallengeSession.offer(box.getValue(), ChallengeSession.prompt.target());
        }
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Both the main Enter key and the keypad Enter key submit; all other keys go to the
        // superclass, so typing into the box still works.
        if (e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER) {
            submit();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void removed() {
        ChallengeSession.pause(false);
        super.removed();
    }

    /**
     * Returns false so the game keeps running behind this window.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        ClientCompat.openScreen(minecraft, null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2, y = height / 2 - 10;
        ClientCompat.centered(g, font, title.getString(), cx, y - 40, 0xffffc94a);
        if (ChallengeSession.prompt != null) {
            // When the game is not in the target language, ask for the native text to be translated.
            boolean recall = !Words.gameIsTarget();
            // When the game is in the target language, the target text itself is shown instead of
            // the native one.
            String ask = recall ? ChallengeSession.prompt.nativeText() : ChallengeSession.prompt.target();
            ClientCompat.centered(g, font, ask, cx, y - 24, 0xffffffff);
        } else
            ClientCompat.centered(g, font, I18n.get("sayitenglish.type.nothing"), cx, y - 24, 0xffb8b8c8);
    }
}
