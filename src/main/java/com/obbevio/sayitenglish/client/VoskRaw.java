/*
 * Calls the Vosk native C API through JNA. Static helpers load, free and query a model, and each
 * instance owns one recognizer handle built on a model pointer. That handle is fed 16-bit audio,
 * asked for JSON results and released by close. Every native call goes through fn, which loads the
 * library once under a class-wide lock and then looks functions up by name.
 */
package com.obbevio.sayitenglish.client;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.vosk.LibVosk;

/**
 * Calls Vosk's native library directly through JNA.
 */
final class VoskRaw implements AutoCloseable {
    /**
     * Set on the first fn call and reused for every later lookup, guarded by fn's static
     * synchronization.
     */
    private static NativeLibrary library;

    /**
     * Native recognizer handle; close sets it to null so a second close does nothing.
     */
    private Pointer handle;

    VoskRaw(Pointer model, String grammar) {
        // A null grammar gives a free recognizer; otherwise the grammar string (a JSON array of
        // phrases) limits what it can return. Both run at a 16000 Hz sample rate, passed as a
        // float.
        handle = grammar == null
                ? fn("vosk_recognizer_new").invokePointer(new Object[]{model, 16000.0F})
                : fn("vosk_recognizer_new_grm").invokePointer(new Object[]{model, 16000.0F, utf8(grammar)});
        if (handle == null) {
            throw new IllegalStateException("Vosk could not create a recognizer");
        }
    }

    /** Touches a function only to provoke the library's loading. */
    static void ensureLoaded() {
        // The lookup alone makes fn load the library, so a missing or broken library throws here
        // instead of later.
        fn("vosk_model_new");
    }

    static Pointer loadModel(String dir) {
        // Silence Vosk's native logging.
        fn("vosk_set_log_level").invokeVoid(new Object[]{-1});
        // The path crosses into C as null-terminated UTF-8 bytes.
        Pointer loaded = fn("vosk_model_new").invokePointer(new Object[]{utf8(dir)});
        if (loaded == null) {
            throw new IllegalStateException("Vosk could not load the model in " + dir);
        }
        return loaded;
    }

    static void freeModel(Pointer model) {
        fn("vosk_model_free").invokeVoid(new Object[]{model});
    }

    /** Whether the model's vocabulary contains this word. */
    static boolean known(Pointer model, String word) {
        // A non-negative result is the word's index, a negative one means it is absent.
        return fn("vosk_model_find_word").invokeInt(new Object[]{model, utf8(word)}) >= 0;
    }

    void setWords(boolean on) {
        fn("vosk_recognizer_set_words").invokeVoid(new Object[]{handle, on ? 1 : 0});
    }

    boolean accept(byte[] pcm, int length) {
        // A non-zero return means an utterance was completed, so result() holds the final text;
        // otherwise only partialResult() is meaningful.
        return fn("vosk_recognizer_accept_waveform").invokeInt(new Object[]{handle, pcm, length}) != 0;
    }

    String result() {
        return text(fn("vosk_recognizer_result").invokePointer(new Object[]{handle}));
    }

    String partialResult() {
        return text(fn("vosk_recognizer_partial_result").invokePointer(new Object[]{handle}));
    }

    @Override
    public void close() {
        if (handle != null) {
            fn("vosk_recognizer_free").invokeVoid(new Object[]{handle});
            handle = null;
        }
    }

    private static String text(Pointer p) {
        // A null pointer gives an empty string, which the JSON readers treat as no text.
        return p == null ? "" : p.getString(0L, StandardCharsets.UTF_8.name());
    }

    /** A null-terminated UTF-8 string for the C API. */
    private static byte[] utf8(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The extra trailing byte stays zero because new arrays are zero-filled: "ab" becomes 'a',
        // 'b', 0.
        byte[] z = new byte[b.length + 1];
        System.arraycopy(b, 0, z, 0, b.length);
        return z;
    }

    private static synchronized Function fn(String name) {
        if (library == null) {
            // On Windows, LibVosk's static initialisation runs first, and the library is requested
            // as "libvosk" rather than "vosk".
            if (Platform.isWindows()) {
                // On Windows, initialise LibVosk first; the library is then
                // asked for as "libvosk".
                try {
                    Class.forName(LibVosk.class.getName(), true, LibVosk.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The classloader option lets JNA find the native library through the loader that
            // holds LibVosk.
            library = NativeLibrary.getInstance(
                    Platform.isWindows() ? "libvosk" : "vosk",
                    Collections.singletonMap("classloader", LibVosk.class.getClassLoader()));
        }
        return library.getFunction(name);
    }
}
