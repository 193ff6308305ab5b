// Stand-in for sherpa-onnx's GeneratedAudio (stubs/; not part of the mod jar).
package com.k2fsa.sherpa.onnx;

/** Mono samples in -1..1 at a sample rate. */
public final class GeneratedAudio {

    private final float[] samples;
    private final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public float[] getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
