/*
 * Lays out one button per Barter.ITEMS key in a four-column grid, labelled with the item's name
 * and its Barter bonus percent, with a cancel button below. Choosing an item sends a Wish packet
 * with the piglin's entity id and the item key, but only when the server has that channel; either
 * way the screen closes. left() and top() compute the grid origin from the screen size and item
 * count. init, the text pass and the frame all use them, so buttons, heading and panel line up.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Barter;
import com.obbevio.sayitenglish.ChallengeManager;
import com.obbevio.sayitenglish.Packets;
import com.obbevio.sayitenglish.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Lets the player pick the item to wish for from a piglin. */
public class BarterScreen extends Screen {
    private static final int COLS = 4;
    private static final int BW = 96;
    private static final int BH = 20;
    private static final int GAP = 4;

    /**
     * Entity id of the piglin, sent back to the server unchanged in the Wish packet.
     */
    private final int piglin;
    /**
     * Order follows the iteration order of Barter.ITEMS and fixes each item's grid slot.
     */
    private final List<String> items = new ArrayList<>(Barter.ITEMS.keySet());

    public BarterScreen(int piglinEntityId) {
        super(Component.translatable("sayitenglish.barter.title"));
        this.piglin = piglinEntityId;
    }

    private int left() {
        // The grid is 4*96+3*4 = 396 pixels wide and is centred horizontally.
        return width / 2 - (BW * COLS + GAP * (COLS - 1)) / 2;
    }

    private int top() {
        // Ceiling division: 9 items give (9+3)/4 = 3 rows. The grid is centred vertically but kept
        // at least 40 down, so the title and hint drawn above it stay on screen.
        int rows = (items.size() + COLS - 1) / COLS;
        return Math.max(40, height / 2 - rows * (BH + GAP) / 2);
    }

    @Override
    protected void init() {
        int x0 = left();
        int y0 = top();
        for (int i = 0; i < items.size(); i++) {
            String id = items.get(i);
            Item item = ChallengeManager.item(id);
            // Skipping an unresolvable id keeps the index i, so its slot is left empty instead of
            // later items shifting.
            if (item == null) continue;
            String name = new ItemStack(item).getHoverName().getString();
            String label = name + "  +" + Barter.bonus(id) + "%";
            // Trims the item name one character at a time and adds an ellipsis until the label
            // fits the button with 8 pixels of padding, stopping once the label is six characters
            // or shorter.
            while (label.length() > 6 && font.width(label) > BW - 8) { // button too small for it
                name = name.substring(0, name.length() - 1);
                label = name + "\u2026  +" + Barter.bonus(id) + "%";
            }
            int x = x0 + (i % COLS) * (BW + GAP);
            int y = y0 + (i / COLS) * (BH + GAP);
            addRenderableWidget(Button.builder(Component.literal(label), b -> {
                        // Without the Wish channel the server could not receive the packet, so the
                        // button only closes the screen.
                        if (ClientPlatform.I.serverHasChannel(Packets.Wish.TYPE)) { // blind client: just close
                            ClientPlatform.I.sendToServer(new Packets.Wish(piglin, id));
                        }
                        onClose();
                    })
                    .bounds(x, y, BW, BH).build());
        }
        int rows = (items.size() + COLS - 1) / COLS;
        // The cancel button sits 6 pixels below the last grid row.
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 - 60, y0 + rows * (BH + GAP) + 6, 120, BH).build());
    }

    /** Does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int y = top();
        // Title and hint are drawn 28 and 14 pixels above the grid, inside the frame that starts
        // 36 pixels above it.
        ClientCompat.centered(g, font, title.getString(), cx, y - 28, UiTheme.accent());
        ClientCompat.centered(g, font, Language.getInstance().getOrDefault("sayitenglish.barter.hint"),
                cx, y - 14, 0xFF9A9AAA);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        drawFrame(g);
    }

    private void drawFrame(GuiGraphicsExtractor g) {
        int w = COLS * BW + GAP * (COLS - 1);
        int rows = (items.size() + COLS - 1) / COLS;
        int x = left();
        int y = top();
        // The frame extends 8 pixels past the grid at the sides and 32 below the last row, which
        // covers the cancel button ending 26 pixels below it.
        UiTheme.panel(g, x - 8, y - 36, x + w + 8, y + rows * (BH + GAP) + 32);
    }
}
