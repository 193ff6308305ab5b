/*
 * A settings window with one toggle button per teacher conversation topic: weather, items, moves,
 * rides and food. Each button flips its boolean on the shared Config object and rebuilds its own
 * label from the new value. The changes stay in memory until Done or onClose saves the config and
 * reopens the screen that opened this one. The layout, the title and the frame all start from the
 * same y = max(40, height / 2 - 70), so the three must change together.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Which of the teacher's conversation topics are turned on.
 */
public class TeacherTopicsScreen extends Screen {
    private final Screen previous;

    public TeacherTopicsScreen(Screen previous) {
        super(Component.translatable("sayitenglish.topics.title"));
        this.previous = previous;
    }

    private static Component on(boolean b) {
        return CommonComponents.optionStatus(b);
    }

    protected void init() {
        Config c = Config.get();
        int x = width / 2 - 150;
        int y = Math.max(40, height / 2 - 70);
        // These keys must match the cases in the toggle switch below and in label; any other key
        // falls to default and reads or toggles talkFood.
        String[] keys = {"weather", "items", "moves", "rides", "food"};
        for (int i = 0; i < keys.length; i++) {
            final String k = keys[i];
            addRenderableWidget(Button.builder(label(k), b -> {
                switch (k) {
                    case "weather" -> c.talkWeather = !c.talkWeather;
                    case "items" -> c.talkItems = !c.talkItems;
                    case "moves" -> c.talkMoves = !c.talkMoves;
                    case "rides" -> c.talkRides = !c.talkRides;
                    default -> c.talkFood = !c.talkFood;
                }
                // The label is rebuilt after the flip, so the button shows the new on/off state
                // right away.
                b.setMessage(label(k));
            }).bounds(x, y + i * 24, 300, 20).build());
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(x + 75, y + keys.length * 24 + 8, 150, 20).build());
    }

    private static Component label(String k) {
        Config c = Config.get();
        boolean on = switch (k) {
            case "weather" -> c.talkWeather;
            case "items" -> c.talkItems;
            case "moves" -> c.talkMoves;
            case "rides" -> c.talkRides;
            default -> c.talkFood;
        };
        // The translation key is "sayitenglish.topics." plus the topic key, with the on/off status
        // passed in as its argument.
        return Component.translatable("sayitenglish.topics." + k, on(on));
    }

    @Override
    public void onClose() {
        // Toggles are only written out here, so closing by this path is what keeps them.
        Config.save(Config.get());
        ClientCompat.openScreen(minecraft, previous);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ClientCompat.centered(g, font, title.getString(),
                width / 2, Math.max(40, height / 2 - 70) - 20, UiTheme.accent());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        drawFrame(g);
    }

    private void drawFrame(GuiGraphicsExtractor g) {
        int cx = width / 2;
        int y = Math.max(40, height / 2 - 70);
        // The panel reaches from 30 above to 156 below the first button. With y = 40 that is 10 to
        // 196, which encloses the Done button ending at y + 148.
        UiTheme.panel(g, cx - 158, y - 30, cx + 158, y + 20 * 6 + 36);
    }
}
