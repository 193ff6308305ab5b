/*
 * Settings screen that chooses the speech engine, the voice type and, depending on the engine, a
 * system voice for the current language or an ElevenLabs key and voice id. Changing the engine
 * reopens a fresh screen built by keep(), because init() lays out different widgets for each
 * engine; the type and voice buttons change in place. Try writes the choices into the live Config,
 * speaks a sample and schedules a restore of a snapshot. Save writes and persists the choices, and
 * clearing restoring there makes any pending restore do nothing. Rendering puts the engine hint
 * above the widgets and the last speech problem below them, inside a panel that grows to fit.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Picks the voice: engine first, the selections that engine needs beneath it. */
public class VoiceScreen extends Screen {

    private final Screen previous;
    /**
     * Captured once at construction, so every read and write of the voices map on this screen uses
     * the same language key.
     */
    private final String lang = ChallengeSession.language;

    private String engine;
    private String type = Config.get().voiceType;
    private String voice;
    /**
     * Evaluated only when the screen is built, so the Piper hint reflects readiness as of opening
     * or the last reopen.
     */
    private final boolean voiceReady = Piper.ready(ChallengeSession.language);

    private EditBox keyBox, voiceIdBox;
    private Button voiceButton; // enabled once the system's voices arrive
    private String typedKey, typedVoice; // what was typed survives a reopen
    private Config restoring; // the settings a Try will put back, until it has or Save took over
    /**
     * Counts Try presses; each restore thread keeps its own number and acts only if it is still
     * the latest.
     */
    private int tries;

    public VoiceScreen(Screen previous) {
        super(Component.translatable("sayitenglish.voice.title"));
        this.previous = previous;
        final var c = Config.get();
        this.engine = c.ttsEngine;
        // An empty voice means the engine default; apply() removes the map entry instead of
        // storing "".
        this.voice = c.voices.getOrDefault(lang, "");
        // Clear any earlier problem so only one from this screen is shown.
        Speaker.lastProblem = null;
    }

    @Override
    protected void init() {
        final int cx = width / 2, left = cx - 150;
        final int top = height / 2 - 50;

        addRenderableWidget(Button.builder(engineLabel(), b -> {
            final var engines = Config.TTS_ENGINES;
            // indexOf gives -1 for an engine not in the list, so it moves to index 0. With three
            // engines, going from index 2 gives (2+1)%3=0, which wraps to the first.
            engine = engines[(Arrays.asList(engines).indexOf(engine) + 1) % engines.length];
            // Reopened rather than updated because the widgets below depend on the engine; keep()
            // carries the unsaved choices over.
            ClientCompat.openScreen(minecraft, keep());
        }).bounds(left, top, 148, 20).build());

        addRenderableWidget(Button.builder(typeLabel(), b -> {
            final var types = Config.VOICE_TYPES;
            type = types[(Arrays.asList(types).indexOf(type) + 1) % types.length];
            b.setMessage(typeLabel());
        }).bounds(left + 152, top, 148, 20).build());

        if (engine.equals("system")) {
            voiceButton = addRenderableWidget(Button.builder(voiceLabel(), b -> {
                final var all = new ArrayList<String>();
                // The leading "" stands for the default voice. A voice missing from the list
                // (indexOf -1) also steps to index 0, the default.
                all.add("");
                all.addAll(Speaker.voices(lang));
                voice = all.get((all.indexOf(voice) + 1) % all.size());
                b.setMessage(voiceLabel());
                // Plays the sample with this voice directly, without touching Config.
                Speaker.sayWith(Words.voiceSample(), lang, false, voice);
            }).bounds(left, top + 24, 300, 20).build());
            // The button stays disabled until the system's voices have been loaded.
            voiceButton.active = false;
            // The callback enables the button only when at least one voice was found.
            Speaker.loadVoices(
                    lang, () -> voiceButton.active = !Speaker.voices(lang).isEmpty());
        } else if (engine.equals("elevenlabs")) {
            keyBox = new EditBox(font, left, top + 24, 300, 20,
                    Component.translatable("sayitenglish.voice.key"));
            keyBox.setMaxLength(200);
            keyBox.setHint(Component.translatable("sayitenglish.voice.key"));
            // Text carried over by keep() wins over the stored key.
            keyBox.setValue(typedKey != null ? typedKey : Config.get().elevenKey);
            addRenderableWidget(keyBox);

            voiceIdBox = new EditBox(font, left, top + 48, 300, 20,
                    Component.translatable("sayitenglish.voice.id"));
            voiceIdBox.setMaxLength(64);
            voiceIdBox.setHint(Component.translatable("sayitenglish.voice.id"));
            voiceIdBox.setValue(typedVoice != null ? typedVoice : Config.get().elevenVoice);
            addRenderableWidget(voiceIdBox);
        }

        final int by = top + 96;
        addRenderableWidget(Button.builder(
                Component.translatable("sayitenglish.voice.try"), b -> {
            // Play a sample with the current choices without saving them; the previous
            // settings are put back shortly afterwards.
            final Config saved = snapshot();
            // Changes the live Config in memory only; nothing is written to disk until Save.
            apply(Config.get());
            Speaker.say(Words.voiceSample(), lang);
            restoreLater(saved);
        }).bounds(left, by - 24, 300, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("sayitenglish.settings.save"), b -> save())
                .bounds(left, by, 148, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(left + 152, by, 148, 20).build());
    }

    private void save() {
        store();
        onClose();
    }

    private void store() {
        final var c = Config.get();
        // Cleared before apply() so a restore still waiting from an earlier Try sees restoring !=
        // saved and leaves the saved settings alone.
        restoring = null;
        apply(c);
        Config.save(c);
        // Get the Piper voice for this language ready.
        if (c.ttsEngine.equals("piper")) Piper.prepare(lang);
    }

    /** Everything typed or chosen so far, carried across a reopen caused by the engine toggle. */
    private VoiceScreen keep() {
        final var s = new VoiceScreen(previous);
        s.engine = engine;
        s.voice = voice;
        s.type = type;
        // The boxes exist only for elevenlabs, so passing through other engines keeps the text
        // typed earlier.
        s.typedKey = keyBox != null ? keyBox.getValue() : typedKey;
        s.typedVoice = voiceIdBox != null ? voiceIdBox.getValue() : typedVoice;
        return s;
    }

    private void apply(Config c) {
        c.ttsEngine = engine;
        c.voiceType = type;
        if (voice.isEmpty()) c.voices.remove(lang);
        else c.voices.put(lang, voice);
        // The key fields change only when the ElevenLabs boxes are on screen. Otherwise the stored
        // key and voice id stay as they were.
        if (keyBox != null) {
            c.elevenKey = keyBox.getValue().trim();
            c.elevenVoice = voiceIdBox.getValue().trim();
        }
    }

    /** A copy of every field "Try" might touch, so they can all be put back. */
    private static Config snapshot() {
        final var c = Config.get();
        final var s = new Config();
        s.ttsEngine = c.ttsEngine;
        s.voiceType = c.voiceType;
        // Copied because apply() changes c.voices in place. A shared map would change the snapshot
        // as well.
        s.voices = new HashMap<>(c.voices);
        s.elevenKey = c.elevenKey;
        s.elevenVoice = c.elevenVoice;
        return s;
    }

    /**
     * Puts the saved settings back once the sample has had a moment to start. A Try before that
     * keeps the settings from before the first one, and only the last Try restores.
     */
    private void restoreLater(Config taken) {
        // Two Tries within 400 ms: the first snapshots A and applies B. The second snapshots B,
        // but restoring is still A, so saved is A and tries is 2. The first thread finds 1 != 2
        // and returns, and the second puts back A.
        final Config saved = restoring != null ? restoring : taken;
        restoring = saved;
        final int mine = ++tries;
        final var delay =
                new Thread(
                        () -> {
                            try {
                                // An interrupt only shortens the wait; the restore is still
                                // queued.
                                Thread.sleep(400);
                            } catch (InterruptedException ignored) {
                            }
                            // Runs on the client thread, the same one the buttons use, so tries,
                            // restoring and Config are read and written there.
                            minecraft.execute(
                                    () -> {
                                        // A later Try restores instead; after a Save, nothing.
                                        if (mine != tries || restoring != saved) return;
                                        restoring = null;
                                        final var c = Config.get();
                                        c.ttsEngine = saved.ttsEngine;
                                        c.voiceType = saved.voiceType;
                                        // The snapshot's own copied map is installed directly.
                                        c.voices = saved.voices;
                                        c.elevenKey = saved.elevenKey;
                                        c.elevenVoice = saved.elevenVoice;
                                    });
                        },
                        "sayitenglish-voice-try");
        delay.setDaemon(true);
        delay.start();
    }

    private Component typeLabel() {
        return Component.translatable(
                "sayitenglish.voice.type", Component.translatable("sayitenglish.voice.type." + type));
    }

    private Component engineLabel() {
        return Component.translatable(
                "sayitenglish.voice.engine",
                Component.translatable("sayitenglish.voice.engine." + engine));
    }

    private Component voiceLabel() {
        Component name;
        if (voice.isEmpty()) {
            name = Component.translatable("sayitenglish.settings.voice.default");
        } else {
            name =
                    Component.literal(
                            voice.length() > 34 ? voice.substring(0, 33) + "…" : voice);
        }
        return Component.translatable("sayitenglish.settings.voice", name);
    }

    private String hint() {
        return switch (engine) {
            // The bundled voice size is passed as a format argument to the translated hint.
            case "piper" -> Piper.supports(lang)
                    ? I18n.get(
                            voiceReady
                                    ? "sayitenglish.voice.hint.builtin_ready"
                                    : "sayitenglish.voice.hint.builtin",
                            Piper.size(lang))
                    : I18n.get("sayitenglish.voice.hint.piper_none");
            case "elevenlabs" -> I18n.get("sayitenglish.voice.hint.elevenlabs");
            default -> I18n.get("sayitenglish.voice.hint.system");
        };
    }

    @Override
    public void onClose() {
        // Closing does not cancel a pending Try restore; its thread checks only tries and
        // restoring.
        ClientCompat.openScreen(minecraft, previous);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        final int cx = width / 2, top = height / 2 - 50;
        ClientCompat.centered(g, font, title.getString(), cx, top - 40, UiTheme.accent());
        final var hintLines = wrap(hint(), 2);
        for (int i = 0; i < hintLines.size(); i++) {
            ClientCompat.centered(g, font, hintLines.get(i), cx,
                    (hintLines.size() > 1 ? top - 28 : top - 22) + 11 * i, 0xFF9A9AAA);
        }
        final var problems = problemLines();
        for (int i = 0; i < problems.size(); i++) {
            // Problem lines start at top+126, just below the Save and Cancel row (top+96 to
            // top+116).
            ClientCompat.centered(g, font, problems.get(i), cx, top + 126 + 11 * i, 0xFFFF8A80);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        drawFrame(g);
    }

    /** Draws the panel behind the widgets, grown to fit any problem lines. */
    private void drawFrame(GuiGraphicsExtractor g) {
        final int cx = width / 2, top = height / 2 - 50;
        final int extra = problemLines().size();
        // The panel normally ends at top+124. Each problem line adds 11 plus a 4-pixel margin, so
        // two lines end it at top+150.
        UiTheme.panel(g, cx - 158, top - 48, cx + 158, top + 124 + (extra > 0 ? 11 * extra + 4 : 0));
    }

    /** The last speech problem, wrapped to at most four lines. */
    private List<String> problemLines() {
        final var problem = Speaker.lastProblem;
        if (problem == null) return List.of();
        return wrap(problem.getString(), 4);
    }

    private List<String> wrap(String text, int most) {
        final var lines = new ArrayList<String>();
        var rest = text.trim();
        // Text beyond the line limit is dropped.
        while (!rest.isEmpty() && lines.size() < most) {
            var piece = font.plainSubstrByWidth(rest, 300);
            // Break at the last space on this line, so a word is never split down the middle.
            int cut = piece.length() < rest.length() && piece.lastIndexOf(' ') > 0
                    ? piece.lastIndexOf(' ') : piece.length();
            lines.add(rest.substring(0, cut).trim());
            // Trimmed so the next line does not begin with the space the cut fell on.
            rest = rest.substring(cut).trim();
        }
        return lines;
    }
}
