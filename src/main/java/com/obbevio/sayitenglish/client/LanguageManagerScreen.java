/*
 * Lists the supported languages a page at a time, showing each one's speech-model state with a
 * button to install or remove it, plus paging, open-folder and done buttons. init() sizes the page
 * to the window height, reads each shown language's installed flag from ModelStore once into a
 * map, and builds the widgets. Rendering reads that map and polls ModelStore.PROGRESS live for the
 * status text. Every 20 ticks a coarse snapshot of install and download state is compared with the
 * one taken in init(), and any change reopens a fresh screen on the same page so the buttons are
 * rebuilt. All navigation goes through open(), which replaces this screen with a new instance.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Languages;
import com.obbevio.sayitenglish.SayIt;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The language-model manager: install a language's speech model in the background,
 * or remove one to free the space. The list is paged to fit the window.
 */
public class LanguageManagerScreen extends Screen {

    /**
     * Width in pixels of the list block; rows, the bottom buttons and the frame are all laid out
     * from its centered left edge (width / 2 - 200 equals cx - W / 2).
     */
    private static final int W = 400;

    private final Screen previous;
    /**
     * Zero-based page index, fixed for this instance; changing pages creates a new screen.
     */
    private final int page;
    /**
     * Rows per page; 8 only until init() recomputes it from the window height, and shown(),
     * pages() and top() all depend on it.
     */
    private int perPage = 8;
    /**
     * Snapshot taken at the end of init(), the baseline that tick() compares against.
     */
    private String state = "";
    /**
     * Installed flag per shown language code, refilled by init(); rendering reads it instead of
     * asking ModelStore each frame.
     */
    private final Map<String, Boolean> installed = new HashMap<>();
    /**
     * Counts ticks so the snapshot check in tick() runs once every 20.
     */
    private int ticks;

    public LanguageManagerScreen(Screen previous, int page) {
        super(Component.translatable("sayitenglish.manager.title"));
        this.previous = previous;
        this.page = page;
    }

    /**
     * Both ends of the slice are clamped to the list size, so a page past the end gives an empty
     * list rather than an exception.
     */
    private List<Languages.Lang> shown() {
        int from = page * perPage;
        return Languages.ALL.subList(Math.min(from, Languages.ALL.size()),
                Math.min(from + perPage, Languages.ALL.size()));
    }

    private int pages() {
        // Ceiling division: 25 languages at 8 per page gives (25 + 7) / 8 = 4 pages.
        return (Languages.ALL.size() + perPage - 1) / perPage;
    }

    /** Where the first row is drawn; shared by {@link #init} widgets and {@link #extractRenderState}. */
    private int top() {
        // Centers perPage rows of 22 px, nudged up 8, but never above y 36 so the title and hint
        // drawn 30 and 16 px above still fit; height 300 with 9 rows gives 150 - 99 - 8 = 43.
        return Math.max(36, height / 2 - perPage * 22 / 2 - 8);
    }

    @Override
    protected void init() {
        // Room for rows after 96 px of chrome at 22 px per row, kept between 4 and 10; a height of
        // 300 gives 204 / 22 = 9. This must come before shown() and top() below.
        perPage = Math.max(4, Math.min(10, (height - 96) / 22));
        installed.clear();
        for (var l : shown()) installed.put(l.code(), ModelStore.installed(l));   // read disk once, not per frame
        int x = width / 2 - 200, y = top();
        for (var l : shown()) {
            Button b;
            // Installed languages get a remove button, disabled and labelled in_use when
            // ModelStore.removable says no; removing reopens the screen so the row shows its new
            // state.
            if (installed.get(l.code())) {
                b = Button.builder(Component.translatable(ModelStore.removable(l)
                                ? "sayitenglish.manager.remove" : "sayitenglish.manager.in_use"), btn -> {
                    ModelStore.remove(l);
                    reopen();
                }).bounds(x + W - 76, y, 76, 20).build();
                b.active = ModelStore.removable(l);
            } else {
                b = Button.builder(Component.translatable("sayitenglish.manager.install"), btn -> {
                    ModelStore.install(l);
                    btn.active = false;                 // no second click while it downloads
                }).bounds(x + W - 76, y, 76, 20).build();
                Integer p = ModelStore.PROGRESS.get(l.code());
                // Install stays clickable with no progress entry or a negative one, so a failed
                // download can be retried; while a non-negative value is present it is disabled.
                b.active = p == null || p < 0;
            }
            addRenderableWidget(b);
            y += 22;
        }
        // The paging, folder and done row sits 8 px below the last row, but never lower than 26 px
        // from the bottom edge.
        int by = Math.min(height - 26, top() + perPage * 22 + 8);
        Button prev = addRenderableWidget(Button.builder(Component.literal("<"), btn -> open(page - 1))
                .bounds(x, by, 24, 20).build());
        // Arrows are enabled only when a neighbouring page exists; open() clamps the target as
        // well.
        prev.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), btn -> open(page + 1))
                .bounds(x + 28, by, 24, 20).build());
        next.active = page < pages() - 1;
        addRenderableWidget(Button.builder(Component.translatable("sayitenglish.manager.folder"),
                b -> {
                    // The folder is created first so the link points at an existing directory; if
                    // that fails the error is logged and the link is still opened.
                    try { Files.createDirectories(ModelStore.folder()); }
                    catch (IOException e) {
                        SayIt.LOGGER.warn("Could not make the model folder: {}", e.toString());
                    }
                    ClientCompat.openLink(ModelStore.folder().toUri().toString());
                }).bounds(x + 58, by, 130, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(x + W - 136, by, 136, 20).build());
        // Baseline for tick(): until ModelStore's state for these rows changes, no rebuild
        // happens.
        state = snapshot();
    }

    /** A cheap fingerprint of what's on screen — install state and progress bucket. */
    private String snapshot() {
        StringBuilder s = new StringBuilder();
        for (var l : shown()) {
            Integer p = ModelStore.PROGRESS.get(l.code());
            // One entry per row: 'i' or '-' for installed, then nothing, 'x' for a negative
            // progress value or 'd' for any other, e.g. "i,-d,-x,". The percentage itself is left
            // out, so progress updates never trigger a rebuild.
            s.append(ModelStore.installed(l) ? 'i' : '-').append(p == null ? "" : p < 0 ? "x" : "d").append(',');
        }
        return s.toString();
    }

    @Override
    public void tick() {
        super.tick();
        // A download finished or failed: rebuild so the button turns into a remove. init()
        // reads disk, and extractRenderState polls the live progress itself, so the bar
        // needs no rebuild at all — only the rare state change does.
        if (++ticks % 20 == 0 && !snapshot().equals(state)) reopen();
    }

    private void reopen() {
        // A new instance on the same page, so init() rereads disk and recomputes the layout.
        open(page);
    }

    private void open(int p) {
        // Clamps the requested page into 0..pages()-1 using this screen's perPage; with an empty
        // language list pages() is 0, min gives -1 and max brings it back to page 0.
        ClientCompat.openScreen(minecraft,
                new LanguageManagerScreen(previous, Math.max(0, Math.min(p, pages() - 1))));
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        ClientCompat.openScreen(minecraft, previous);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int x = cx - W / 2, y = top();
        // The title carries a one-based counter, so page index 1 of 4 pages reads (2/4).
        ClientCompat.centered(g, font, title.getString() + "  (" + (page + 1) + "/" + pages() + ")",
                cx, y - 30, UiTheme.accent());
        ClientCompat.centered(g, font, I18n.get("sayitenglish.manager.hint"), cx, y - 16, -6_645_078);

        for (var l : shown()) {
            // The language ChallengeSession currently uses is prefixed with » and drawn in its own
            // color.
            boolean current = l.code().equals(ChallengeSession.language);
            String name = (current ? "» " : "") + l.selfName() + " · "
                    + I18n.get("sayitenglish.lang." + l.code());
            // Each pass cuts two characters and appends …, which after the first pass also removes
            // the previous …, so the text loses one character per pass until it fits 144 px (W / 2
            // - 56) or is down to 4 characters.
            while (name.length() > 4 && font.width(name) > W / 2 - 56)
                name = name.substring(0, name.length() - 2) + "…";
            ClientCompat.text(g, font, name, x, y + 6, current ? 0xFFFFE080 : -2_039_576); // ≈ 0xFFE0E0E8
            Integer p = ModelStore.PROGRESS.get(l.code());
            boolean in = installed.getOrDefault(l.code(), false);   // from init(); no per-frame disk stat
            int shared = ModelStore.sharedBy(l);
            // Live progress wins over stored state: a negative value shows the failed text, any
            // other the downloading text with the value; otherwise the row shows the size, the
            // sharedBy count when above 1, and the host for models not installed. It is then cut
            // to 168 px like the name.
            String status = p != null
                    ? (p < 0 ? I18n.get("sayitenglish.manager.failed")
                            : I18n.get("sayitenglish.manager.downloading", p))
                    : ((in ? "✔ " + I18n.get("sayitenglish.manager.installed") + " · " : "")
                            + ModelStore.size(l)
                            + (shared > 1 ? " · ×" + shared : "")
                            + (in ? "" : " · " + ModelStore.host(l)));
            while (status.length() > 4 && font.width(status) > W / 2 - 32) status = status.substring(0, status.length() - 2) + "…";
            // Failed downloads and installed models each get their own color; every other row uses
            // the hint color.
            int color = p != null && p < 0 ? 0xFFFF6060
                    : in ? 0xFF70E090 : -6_645_078;
            ClientCompat.text(g, font, status, x + 150, y + 6, color);
            y += 22;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The frame is drawn after the default background so the panel sits on top of it.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        drawFrame(g);
    }

    private void drawFrame(GuiGraphicsExtractor g) {
        int cx = width / 2;
        // The panel spans from 38 px above the first row to 34 px below the last, with 8 px side
        // margins, and its bottom stays 2 px inside the window.
        UiTheme.panel(g, cx - W / 2 - 8, top() - 38, cx + W / 2 + 8,
                Math.min(height - 2, top() + perPage * 22 + 34));
        // Divider 4 px above the first row, between the hint and the list.
        UiTheme.line(g, cx - W / 2, cx + W / 2, top() - 4);
    }
}
