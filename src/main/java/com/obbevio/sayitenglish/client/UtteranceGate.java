package com.obbevio.sayitenglish.client;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Turns microphone chunks into whole utterances. Energy gate against a tracked noise floor, with
 * a pre-roll so the start of the first syllable is kept. Emits a running partial every few chunks
 * and a final once the speaker goes quiet or the utterance grows too long.
 */
final class UtteranceGate {

    /** Receives the audio collected so far, flagged final when the utterance is complete. */
    interface Sink {
        void utterance(byte[] pcm, boolean finalChunk);
    }

    private static final int PRE_ROLL = 3; // chunks kept from before speech starts
    private static final int SILENCE_END = 5; // quiet chunks in a row that end the utterance
    private static final int MAX_CHUNKS = 60; // longest utterance, in chunks
    private static final int PARTIAL_EVERY = 10; // chunks between partial results
    private static final float MIN_SPEAK = 0.025f; // absolute floor for the speech threshold
    private static final float MIN_QUIET = 0.015f; // absolute floor for the silence threshold

    private final Sink sink;
    private final Deque<byte[]> preRoll = new ArrayDeque<>();

    private ByteArrayOutputStream utterance;
    private int chunks;
    private int silent;

    private float floor = 0.01f; // slowly tracked room-noise level

    UtteranceGate(Sink sink) {
        this.sink = sink;
    }

    void feed(byte[] pcm, int length) {
        final float level = Microphone.rms(pcm, length);
        final var copy = Arrays.copyOf(pcm, length);

        if (utterance == null) {
            // Speech starts above three times the noise floor, never below 0.025; with the initial
            // floor of 0.01 that is 0.03.
            if (level > Math.max(MIN_SPEAK, floor * 3.0f)) {
                utterance = new ByteArrayOutputStream();
                for (var chunk : preRoll) utterance.writeBytes(chunk);
                preRoll.clear();
                chunks = 0;
                silent = 0;
            } else {
                // The floor moves 5% toward each quiet level and only changes while no utterance
                // is open, so speech never raises it.
                floor = floor * 0.95f + level * 0.05f; // quiet is the floor
                preRoll.addLast(copy);
                if (preRoll.size() > PRE_ROLL) preRoll.removeFirst();
                return;
            }
        }

        // The chunk that opened the utterance falls through to here, after the pre-roll.
        utterance.writeBytes(copy);
        chunks++;
        // Quiet uses a lower bar than the start (1.8 times the floor, at least 0.015), so a dip
        // between words doesn't end the utterance at once.
        final boolean quiet = level < Math.max(MIN_QUIET, floor * 1.8f);
        silent = quiet ? silent + 1 : 0;

        final boolean done = silent >= SILENCE_END || chunks >= MAX_CHUNKS;
        if (done) {
            sink.utterance(utterance.toByteArray(), true);
            utterance = null;
        } else if (chunks % PARTIAL_EVERY == 0) {
            sink.utterance(utterance.toByteArray(), false);
        }
    }

    /** Releases whatever was caught when listening stops, as a final attempt. */
    void flush() {
        // Fewer than four chunks since speech started are dropped rather than sent.
        if (utterance != null && chunks > PRE_ROLL) {
            sink.utterance(utterance.toByteArray(), true);
        }
        utterance = null;
        preRoll.clear();
    }
}
