/*
 * Declares the recogniser contract. The caller starts a request with begin, streams audio with
 * feed and closes it with end, while the engine reports guesses to the request's sink. ready and
 * the status key and argument let the HUD show what the engine is doing. forConfig maps the
 * configured name to one of the shared engine instances, and a typing engine that ignores audio
 * stands in when there is no recogniser.
 */
package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Languages;

import java.util.List;
import java.util.function.Consumer;

/** A speech recogniser: fed 16 kHz mono 16-bit audio, it hands its guesses to the request's sink. */
public interface SpeechEngine {

    /**
     * What was heard. confidence is 0..1 for a grammar match, -1 for a full transcript or typed
     * text, -2 for a partial transcript.
     */
    record Guess(String text, double confidence) {}

    /** One prompt to listen for: the target and the other answers accepted for it. */
    record Request(String language, String target, List<String> alternatives, Consumer<Guess> sink) {}

    /** Can take audio now. */
    boolean ready();

    /** The HUD text key for the engine's state. */
    String statusKey();

    /** The argument of {@link #statusKey()}, or empty. */
    String statusArg();

    /** Gets the engine ready for a language, in the background. */
    default void prepare(String language) {}

    /**
     * Starts listening for one request; the guesses that follow go to its sink, in the Guess
     * confidence scheme above.
     */
    void begin(Request request);

    void feed(byte[] pcm, int length);

    void end();

    /** No recogniser at all: answers are typed, so no microphone opens. */
    SpeechEngine TYPING = new SpeechEngine() {
        @Override
        public boolean ready() {
            return false;
        }

        @Override
        public String statusKey() {
            return "sayitenglish.engine.typing";
        }

        @Override
        public String statusArg() {
            return "";
        }

        @Override
        public void begin(Request request) {}

        @Override
        public void feed(byte[] pcm, int length) {}

        @Override
        public void end() {}
    };

    /**
     * The shared engine for the configured choice. "vosk" falls back to local Whisper for a
     * language without a Vosk model. Called every frame, so nothing is built here.
     */
    static SpeechEngine forConfig(String engine, String language) {
        return switch (engine) {
            case "groq" -> WhisperEngine.INSTANCE;
            case "typing" -> TYPING;
            // Any name other than "groq" or "typing" lands here. The language's Vosk model name
            // decides the engine: an empty name means local Whisper, any other means Vosk.
            default -> Languages.of(language).voskModel().isEmpty()
                    ? LocalWhisperEngine.INSTANCE : VoskEngine.INSTANCE;
        };
    }
}
