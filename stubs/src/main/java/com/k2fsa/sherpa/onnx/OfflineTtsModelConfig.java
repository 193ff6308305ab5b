// Stand-in for sherpa-onnx's OfflineTtsModelConfig (stubs/; not part of the mod jar).
package com.k2fsa.sherpa.onnx;

/** Which voice model to open (VITS or Supertonic). */
public final class OfflineTtsModelConfig {

    private final OfflineTtsVitsModelConfig vits;
    private final OfflineTtsSupertonicModelConfig supertonic;

    private OfflineTtsModelConfig(Builder b) {
        this.vits = b.vits;
        this.supertonic = b.supertonic;
    }

    public OfflineTtsVitsModelConfig getVits() {
        return vits;
    }

    public OfflineTtsSupertonicModelConfig getSupertonic() {
        return supertonic;
    }

    public static final class Builder {
        private OfflineTtsVitsModelConfig vits;
        private OfflineTtsSupertonicModelConfig supertonic;

        public Builder setVits(OfflineTtsVitsModelConfig vits) {
            this.vits = vits;
            return this;
        }

        public Builder setSupertonic(OfflineTtsSupertonicModelConfig supertonic) {
            this.supertonic = supertonic;
            return this;
        }

        /** Native threads; the stand-in speaks in one process either way. */
        public Builder setNumThreads(int numThreads) {
            return this;
        }

        /**
         * Ignored here; sherpa-onnx prints native debug information when this is set.
         */
        public Builder setDebug(boolean debug) {
            return this;
        }

        public OfflineTtsModelConfig build() {
            return new OfflineTtsModelConfig(this);
        }
    }
}
