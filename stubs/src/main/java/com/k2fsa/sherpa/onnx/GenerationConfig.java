// Stand-in for sherpa-onnx's GenerationConfig (stubs/; not part of the mod jar).
package com.k2fsa.sherpa.onnx;

import java.util.Map;

/** Per-call settings: speaker, speed, steps and extra options such as "lang". */
public final class GenerationConfig {

    private int sid;
    private float speed = 1f;
    private Map<String, String> extra = Map.of();

    /**
     * The speaker id is stored but never read here; sherpa-onnx picks the speaker by it.
     */
    public void setSid(int sid) {
        this.sid = sid;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Denoising steps; espeak-ng has none. */
    public void setNumSteps(int numSteps) {
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }
}
