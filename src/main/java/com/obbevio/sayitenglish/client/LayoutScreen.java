/*
 * Lets the player position the HUD panel and the teacher figure by dragging previews of them, with
 * buttons to cycle panel presets, toggle whether the teacher is fixed or free, save or cancel. All
 * edits go to a private Config draft seeded from the live config's layout fields; only Save copies
 * them back and writes the config. A left click picks up the teacher or the panel and records the
 * grab offset, each render frame moves the grabbed item to the mouse, and any release drops it.
 * Positions are kept as 0..1 fractions of the free room, which HudLayout turns back into pixels
 * for the previews and hit tests.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Drag the panel and the teacher to where they should sit. */
public class LayoutScreen extends Screen {

    /**
     * Size of the preview panel; the same numbers feed HudLayout and the hit tests, so the drawn
     * preview and its grab box match.
     */
    private static final int PW = 210, PH = 52;
    private static final int PANEL = 0xD0181A26, GOLD = -14006, GRAY = -4_671_288, DIM = -7_697_766;

    private final Screen previous;
    /**
     * Working copy of the layout settings; the live config is untouched until Save.
     */
    private final Config draft = new Config();
    private int dragging;          // 0 none, 1 panel, 2 teacher
    /**
     * Mouse position relative to the grabbed item's top-left corner, kept so the item doesn't jump
     * to the cursor when picked up.
     */
    private double offX, offY;
    /**
     * Kept so drags can relabel them: dragging the panel shows the custom preset, and grabbing a
     * fixed teacher shows it as free.
     */
    private Button presetButton;
    private Button teacherButton;

    public LayoutScreen(Screen previous) {
        super(Component.translatable("sayitenglish.layout.title"));
        this.previous = previous;
        var c = Config.get();
        // Only the layout fields are copied; every other draft field keeps its new Config() value.
        draft.hudPosition = c.hudPosition; draft.hudX = c.hudX; draft.hudY = c.hudY;
        draft.teacher = c.teacher; draft.teacherFree = c.teacherFree;
        draft.teacherX = c.teacherX; draft.teacherY = c.teacherY;
    }

    /** Two rows of buttons at the bottom of the screen. */
    @Override
    protected void init() {
        // Two 148 px columns with a 4 px gap, 300 px in all, centered, in rows 52 and 28 px above
        // the bottom.
        int x = width / 2 - 150, y = height - 52;
        presetButton = Button.builder(presetLabel(), b -> {
            // indexOf gives -1 for a position not in HUD_POSITIONS, and (-1 + 1) % length then
            // picks the first preset; the last preset also wraps to the first.
            int i = Arrays.asList(Config.HUD_POSITIONS).indexOf(draft.hudPosition);
            draft.hudPosition = Config.HUD_POSITIONS[(i + 1) % Config.HUD_POSITIONS.length];
            b.setMessage(presetLabel());
        }).bounds(x, y, 148, 20).build();
        addRenderableWidget(presetButton);
        teacherButton = Button.builder(teacherLabel(), b -> {
            draft.teacherFree = !draft.teacherFree;
            if (draft.teacherFree) {
                // Freed beside the panel.
                int[] p = HudLayout.panel(draft, width, height, PW, PH);
                // 6 px right of the panel's right edge and 2 px below its top.
                setTeacherAt(p[0] + PW + 6, p[1] + 2);
            }
            b.setMessage(teacherLabel());
        }).bounds(x + 152, y, 148, 20).build();
        addRenderableWidget(teacherButton);

        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.settings.save"), b -> {
            var c = Config.get();
            // Writes the edited fields onto the live config object, then saves it; Cancel just
            // closes and the draft is dropped.
            c.hudPosition = draft.hudPosition; c.hudX = draft.hudX; c.hudY = draft.hudY;
            c.teacherFree = draft.teacherFree; c.teacherX = draft.teacherX; c.teacherY = draft.teacherY;
            Config.save(c);
            onClose();
        }).bounds(x, y + 24, 148, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(x + 152, y + 24, 148, 20).build());
    }

    private Component presetLabel() {
        return Component.translatable("sayitenglish.settings.panel",
                Component.translatable("sayitenglish.panel." + draft.hudPosition));
    }

    private Component teacherLabel() {
        return Component.translatable(draft.teacherFree
                ? "sayitenglish.layout.teacher_free" : "sayitenglish.layout.teacher_locked");
    }

    /** Place the teacher by its top-left corner. */
    private void setTeacherAt(double tx, double ty) {
        // Converts a pixel corner into a fraction of the teacher's travel range with a 2 px margin
        // each side; Math.max(1, ...) keeps the divisor positive when the window is smaller than
        // the teacher, and clamp keeps the result in 0..1.
        draft.teacherX = clamp((float) ((tx - 2.0) / Math.max(1, width - Teacher.WIDTH - 4)));
        draft.teacherY = clamp((float) ((ty - 2.0) / Math.max(1, height - Teacher.HEIGHT - 4)));
    }

    private boolean onPanel(double mx, double my) {
        int[] p = HudLayout.panel(draft, width, height, PW, PH);
        // Half-open box: the right and bottom edges count as outside.
        return mx >= p[0] && mx < p[0] + PW && my >= p[1] && my < p[1] + PH;
    }

    private boolean onTeacher(double mx, double my) {
        int[] p = HudLayout.panel(draft, width, height, PW, PH);
        int[] t = HudLayout.teacher(draft, width, height, p[0], p[1], PW);
        // The teacher's box grows by 2 px on every side, which makes its edge easier to grab.
        return mx >= t[0] - 2 && mx < t[0] + Teacher.WIDTH + 2 && my >= t[1] - 2 && my < t[1] + Teacher.HEIGHT + 2;
    }

    private boolean press(double mx, double my) {
        int[] p = HudLayout.panel(draft, width, height, PW, PH);
        // The teacher is checked first, so a grab on the teacher never moves the panel.
        if (draft.teacher && onTeacher(mx, my)) {
            int[] t = HudLayout.teacher(draft, width, height, p[0], p[1], PW);
            if (!draft.teacherFree) {   // dragging a fixed teacher makes it free, there where it stands
                draft.teacherFree = true;
                teacherButton.setMessage(teacherLabel());
            }
            // Offset from the teacher's drawn corner, used by follow() through setTeacherAt.
            dragging = 2; offX = mx - t[0]; offY = my - t[1]; return true;
        }
        // Reached only when the teacher is hidden or the click missed it.
        if (onPanel(mx, my)) { dragging = 1; offX = mx - p[0]; offY = my - p[1]; return true; }
        return false;
    }

    private void follow(int mx, int my) {
        // Runs every frame from the renderer rather than on drag events, acting on whatever the
        // last press set.
        if (dragging == 1) {
            draft.hudPosition = "custom";   // it's anchored by its own corner now
            // Fraction of the panel's free travel: width 420 and PW 210 leave 210 px, so a panel
            // left edge at 105 stores 0.5.
            draft.hudX = clamp((float) ((mx - offX) / Math.max(1, width - PW)));
            draft.hudY = clamp((float) ((my - offY) / Math.max(1, height - PH)));
            presetButton.setMessage(presetLabel());
        } else if (dragging == 2) {
            setTeacherAt(mx - offX, my - offY);
        }
    }

    private static float clamp(float f) {
        return Math.max(0, Math.min(1, f));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets handle the click first, so pressing a button never starts a drag; only the left
        // button (0) can grab.
        if (super.mouseClicked(event, doubleClick)) return true;
        return event.button() == 0 && press(event.x(), event.y());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared for any button and before super, so every release ends a drag.
        dragging = 0;
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        ClientCompat.openScreen(minecraft, previous);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Moves the grabbed item before drawing, so the preview shows this frame's mouse position.
        follow(mouseX, mouseY);
        int cx = width / 2;
        ClientCompat.centered(g, font, I18n.get("sayitenglish.layout.hint"), cx, height - 68, DIM);

        // A preview of the panel at its place.
        int[] p = HudLayout.panel(draft, width, height, PW, PH);
        int x = p[0], y = p[1];
        ClientCompat.fill(g, x, y, x + PW, y + PH, PANEL);
        ClientCompat.fill(g, x, y, x + 2, y + PH, GOLD);
        // Extra line along the bottom edge while the panel is being dragged.
        if (dragging == 1) ClientCompat.fill(g, x, y + PH - 1, x + PW, y + PH, GOLD);
        // Fills the preview with a sample entry for stone: its icon, the say_word prompt, the
        // Words.inTarget text scaled 1.5, the Words.local name and a bar.
        ItemStack stone = new ItemStack(Items.STONE);
        ClientCompat.item(g, stone, x + 8, y + 14);
        String lang = I18n.get("sayitenglish.lang." + Words.learning().code());
        ClientCompat.text(g, font, I18n.get("sayitenglish.hud.say_word", lang), x + 30, y + 5, DIM);
        ClientCompat.push(g, x + 30, y + 16, 1.5f);
        ClientCompat.text(g, font, Words.inTarget(stone.getItem()), 0, 0, GOLD);
        ClientCompat.pop(g);
        ClientCompat.text(g, font, Words.local(stone.getHoverName()), x + 30, y + 32, GRAY);
        ClientCompat.fill(g, x + 30, y + 44, x + PW - 6, y + PH - 6, GOLD);
        // The teacher preview.
        if (draft.teacher) {
            // The teacher's position is computed from the panel corner as well as the draft.
            int[] t = HudLayout.teacher(draft, width, height, x, y, PW);
            Teacher.preview = true;
            // Teacher.preview is set only for this draw and reset in finally, so an exception in
            // draw can't leave it set.
            try { Teacher.draw(g, t[0], t[1]); } finally { Teacher.preview = false; }
        }
    }
}
