// Stand-in for Minecraft's Screen (stubs/; not part of the mod jar).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A screen with widgets. {@link Minecraft#setScreen} calls {@link #init(int, int)} on every
 * opening, which clears the widgets and runs {@link #init()}; the screen it replaces gets
 * {@link #removed()}.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        children.clear();
        setFocused(null);
    }

    /** The widgets, in the order added. */
    public List<AbstractWidget> children() {
        return List.copyOf(children);
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    /** Escape closes (when allowed), Tab moves the focus, anything else goes to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        if (event.key() == GLFW.GLFW_KEY_TAB) {
            List<AbstractWidget> live = children.stream().filter(w -> w.active && w.visible).toList();
            if (!live.isEmpty()) {
                int i = live.indexOf(focused);
                boolean back = (event.modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
                setFocused(live.get(Math.floorMod(i + (back ? -1 : 1), live.size())));
            }
            return true;
        }
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    /** The first widget that takes the click gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : children()) {
            if (w.mouseClicked(event, doubleClick)) {
                if (children.contains(w)) setFocused(w);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void tick() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** The background, then every widget. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : children()) w.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Dims whatever lies behind the screen. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // One flat translucent fill; the game's background also blurs the world behind it.
        g.fill(0, 0, width, height, 0xA0101010);
    }

    /** The screen and, over it, the tooltip of the widget under the mouse. */
    public final void extractRenderStateWithTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractRenderState(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : children()) {
            Tooltip tip = w.getTooltip();
            if (tip == null || !w.isHovered()) continue;
            String text = tip.message().getString();
            // Placed 12 px right of the mouse and 12 px above it, kept 4 px in from the right
            // edge, e.g. mouseX 300, a 50-wide text and width 320 give x = min(312, 266) = 266;
            // the game's tooltip positioner also flips it and wraps long text.
            int x = Math.min(mouseX + 12, width - font.width(text) - 4), y = Math.max(4, mouseY - 12);
            g.fill(x - 3, y - 3, x + font.width(text) + 3, y + 11, 0xF0100010);
            g.text(font, text, x, y, 0xFFFFFFFF);
        }
    }
}
