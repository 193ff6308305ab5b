package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.SayIt;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** Asks the player before a speech or voice model is downloaded. The player can
 *  agree, fetch the file themselves, or be asked later. */
public final class DownloadAsk {

    private DownloadAsk() {}

    public record Request(String language, String url, String size,
                          Path folder, String fileName, String kind) {

        /** Without a kind, the request is for the speech model. */
        public Request(String language, String url, String size,
                       Path folder, String fileName) {
            // Any kind other than "voice" is handled as a speech model.
            this(language, url, size, folder, fileName, "speech");
        }

        boolean voice() {
            return "voice".equals(kind);
        }
    }

    /** True once the player has agreed to speech model downloads. */
    public static boolean allowed() {
        // Covers speech models only. Voice consent goes through Piper.agreed, per language.
        return Config.get().modelConsent;
    }

    /** Speech and voice are asked separately, so deferring one question must not quietly
     *  answer the other. */
    private static volatile boolean quietSpeech;
    private static volatile boolean quietVoice;

    /**
     * Holds at most one question; a request arriving while another waits is dropped, not queued
     * behind it.
     */
    private static volatile Request pending;
    private static volatile boolean showing;

    /** Queues a question, unless that kind was deferred or another is already waiting. */
    public static void need(Request r) {
        // A deferred kind is not asked again until reset().
        if ((r.voice() ? !quietVoice : !quietSpeech) && pending == null) pending = r;
    }

    /** Forgets the deferral and any waiting question, so the next model asks in its
     *  own right. */
    public static void reset() {
        quietSpeech = false;
        quietVoice = false;
        pending = null;
        showing = false;
    }

    /**
     * Called repeatedly. The showing flag keeps a question already on screen from being opened a
     * second time.
     */
    static void tick(Minecraft mc) {
        Request r = pending;
        if (r == null || showing || mc.player == null
                || ClientCompat.currentScreen(mc) != null) return;
        showing = true;
        // Only the host is shown, so the player can see where the file comes from.
        String host = URI.create(r.url()).getHost();
        // Speech and voice questions have their own translation keys.
        String key = r.voice() ? "sayitenglish.voice_ask." : "sayitenglish.download_ask.";
        String text = I18n.get(key + "text",
                I18n.get("sayitenglish.lang." + r.language()), r.size(), host);

        // Shown only in game and while no other screen is open.
        ClientCompat.openScreen(mc, new AskScreen(Component.translatable(key + "title"), text, List.of(
                new AskScreen.Choice(Component.translatable("sayitenglish.download_ask.yes"), () -> {
                    // Speech consent is saved to the config and applies to every language; voice
                    // consent is recorded per language.
                    if (r.voice()) Piper.agreed(r.language());
                    else {
                        Config c = Config.get();
                        c.modelConsent = true;
                        Config.save(c);
                    }
                    done(mc);
                }),
                new AskScreen.Choice(Component.translatable("sayitenglish.download_ask.self"), () -> {
                    // "Fetch it myself" also defers this kind, so the question does not return
                    // while the player downloads.
                    quiet(r);
                    try {
                        // The folder is created so that opening it below has something to show. A
                        // failure is only logged.
                        Files.createDirectories(r.folder());
                    } catch (Exception e) {
                        SayIt.LOGGER.warn("Could not make the model folder: {}", e.toString());
                    }
                    // The URL is also put on the clipboard, alongside opening it.
                    mc.keyboardHandler.setClipboard(r.url());
                    ClientCompat.openLink(r.url());
                    ClientCompat.openLink(r.folder().toUri().toString());
                    done(mc);
                    SayItClient.message(Component.translatable("sayitenglish.chat.model_self",
                            r.fileName(), r.folder().toAbsolutePath().toString()), false);
                }),
                new AskScreen.Choice(Component.translatable("sayitenglish.download_ask.later"), () -> {
                    quiet(r);
                    done(mc);
                    SayItClient.message(Component.translatable(r.voice()
                            ? "sayitenglish.chat.voice_later" : "sayitenglish.chat.model_later"), false);
                }))));
    }

    private static void quiet(Request r) {
        if (r.voice()) quietVoice = true;
        else quietSpeech = true;
    }

    private static void done(Minecraft mc) {
        // Clearing both flags lets the next need() hold a new question.
        pending = null;
        showing = false;
        ClientCompat.openScreen(mc, null);
    }
}
