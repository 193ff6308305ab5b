// Stand-in for Minecraft's EditBox (stubs/; not part of the mod jar).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A one-line text field: typed characters go on the end while it has focus, Backspace takes one off. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changed(value.substring(0, maxLength));
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        changed(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    private void changed(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        if (!active || !isFocused() || Character.isISOControl(c) || c == 0xA7) return false;
        String add = new String(Character.toChars(c));
        // A character that would pass maxLength is dropped whole, and text always goes on the end;
        // the game's box inserts at the cursor.
        if (value.length() + add.length() <= maxLength) changed(value + add);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled; the game's box also moves the cursor and handles Delete,
        // selection and the clipboard.
        if (!active || !isFocused() || event.key() != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) changed(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        g.fill(x, y, x + w, y + h, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
        int ty = y + (h - 8) / 2;
        String shown = value;
        while (font.width(shown) > w - 10) shown = shown.substring(shown.offsetByCodePoints(0, 1));
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, hint.getString(), x + 4, ty, 0xFF707070);
        } else {
            g.text(font, shown + (isFocused() ? "_" : ""), x + 4, ty, 0xFFE0E0E0);
        }
    }
}
