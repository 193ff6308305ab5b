package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.Packets;
import com.obbevio.sayitenglish.platform.ClientPlatform;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * The language menu: every supported language rendered in its own native script.
 * Used for the first choice and for switching later.
 */
public class LanguageScreen extends Screen {

    /** The screen behind it — null on the first choice. */
    private final Screen previous;

    public LanguageScreen(Screen previous) {
        super(Component.translatable("sayitenglish.language.title"));
        this.previous = previous;
    }

    /** Lays the languages out in a grid sized to the window and the number of languages. */
    @Override
    protected void init() {
        int n = Languages.ALL.size();
        // Four columns only for more than 27 languages in a window at least 440 wide; otherwise
        // three above 12, else two.
        int cols = n > 27 && width >= 440 ? 4 : n > 12 ? 3 : 2;
        // Long lists squeezed into three columns use shorter rows.
        int h = n > 27 && cols == 3 ? 18 : 20;
        // The gap between buttons shrinks as the list grows.
        int gap = n > 18 ? 2 : n > 15 ? 4 : 6;
        // Fills the width minus an 8 px margin, kept within 60..140. Width 400, 3 columns, gap 2:
        // (400 - 8 - 4) / 3 = 129.
        int w = Math.max(60, Math.min(140, (width - 8 - (cols - 1) * gap) / cols));
        int x0 = width / 2 - (cols * w + (cols - 1) * gap) / 2;

        // Start higher when the window is short, so the rows (and the cancel button) still fit.
        int rows = (n + cols - 1) / cols;
        // Rows of 20 + 2, ten of them, in a 300-high window while switching: 300 - 220 - 34 = 46,
        // below top()'s 54, so the grid starts at 46. The extra 34 px hold the cancel button.
        int y0 = Math.max(4, Math.min(top(), height - rows * (h + gap) - (previous != null ? 34 : 4)));
        // Kept so the heading drawn each frame sits above the grid wherever it ends up.
        gridY = y0;
        for (int i = 0; i < Languages.ALL.size(); i++) {
            var l = Languages.ALL.get(i);
            int x = x0 + (i % cols) * (w + gap);
            int y = y0 + (i / cols) * (h + gap);
            // Shorter labels when the full one doesn't fit; the current language is marked with » « when switching.
            String label = l.selfName() + "  ·  " + I18n.get("sayitenglish.lang." + l.code());
            // Fallbacks in order: wide separator, narrow separator, the translated name alone,
            // then the native name alone. 12 px is kept for button padding.
            if (font.width(label) > w - 12) {
                label = l.selfName() + " · " + I18n.get("sayitenglish.lang." + l.code());
                if (font.width(label) > w - 12) {
                    String mine = I18n.get("sayitenglish.lang." + l.code());
                    label = font.width(mine) <= w - 12 ? mine : l.selfName();
                }
            }
            var b = Button.builder(Component.literal(l.code().equals(ChallengeSession.language)
                            && previous != null ? "» " + label + " «" : label),
                    btn -> choose(l)).bounds(x, y, w, h).build();
            addRenderableWidget(b);
        }
        if (previous != null) {
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                    b -> onClose()).bounds(width / 2 - 75,
                            y0 + ((Languages.ALL.size() + cols - 1) / cols) * (h + gap) + 10, 150, 20).build());
        }
    }

    /**
     * Read by the heading before init() sets it.
     */
    private int gridY = 48;

    /** Where the language grid starts: below the scaled-1.5 heading and its hint. */
    private int top() {
        return Math.max(50, height / 2 - (Languages.ALL.size() > 27 ? 96
                : Languages.ALL.size() > 18 ? 84 : Languages.ALL.size() > 15 ? 62 : 52));
    }

    private void choose(Languages.Lang l) {
        ChallengeSession.language = l.code();
        ChallengeSession.askLanguage = false;
        // Stopped before Words.forget() and the new language takes effect.
        ChallengeSession.stop(); // an open session is in the old language
        Words.forget();

        var cfg = Config.get();
        // First choice, with neither the microphone question nor the guide seen yet: ask about the microphone.
        boolean askMic = previous == null && !cfg.micAsked && !cfg.guideSeen;
        // Fetch the speech model in the background right away, unless the microphone
        // question is still pending: if they end up on typing, nothing needs the model.
        if (!askMic) SpeechEngine.forConfig(cfg.engine, l.code()).prepare(l.code());
        if (previous == null) {
            // First choice: continue to the microphone setup. The choice is sent to the
            // server once that screen closes.
            Runnable setupMic = () -> ClientCompat.openScreen(minecraft,
                    new MicrophoneScreen(null, cfg.microphone, d -> {}) {
                        @Override
                        public void onClose() {
                            super.onClose();
                            ClientPlatform.I.sendToServer(new Packets.ChooseLanguage(l.code()));
                        }
                    });
            if (askMic) {
                ClientCompat.openScreen(minecraft, new MicAskScreen(hasMic -> {
                    cfg.micAsked = true; // asked once — not again after a decline
                    // Declining switches to typing and is saved at once, so the question isn't
                    // repeated.
                    if (!hasMic) cfg.engine = "typing";
                    Config.save(cfg);
                    if (hasMic) {
                        // The model wasn't fetched above; fetch it now.
                        SpeechEngine.forConfig(cfg.engine, l.code()).prepare(l.code());
                        setupMic.run();
                    } else {
                        // Without a microphone there is no setup screen to wait for, so the choice
                        // is sent right away.
                        ClientPlatform.I.sendToServer(new Packets.ChooseLanguage(l.code()));
                        ClientCompat.openScreen(minecraft, null);
                    }
                }));
            } else {
                setupMic.run();
            }
        } else {
            // When switching, the choice is sent at once and the menu returns to the screen behind
            // it.
            ClientPlatform.I.sendToServer(new Packets.ChooseLanguage(l.code()));
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false; // doesn't pause the game
    }

    @Override
    public void onClose() {
        ClientCompat.openScreen(minecraft, previous);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2, y0 = gridY;
        // The heading is drawn at 0,0 inside a 1.5-scaled frame at the grid's centre; every push
        // needs the pop below.
        ClientCompat.push(g, cx, y0 - 44, 1.5f);
        ClientCompat.centered(g, font, title.getString(), 0, 0, -14006);
        ClientCompat.pop(g);
        ClientCompat.centered(g, font, I18n.get("sayitenglish.language.hint"), cx, y0 - 22, -6_645_078);
    }
}
