// Stand-in for sherpa-onnx's OfflineTtsVitsModelConfig (stubs/; not part of the mod jar).
package com.k2fsa.sherpa.onnx;

/** A Piper (VITS) voice: its model, tokens and espeak-ng data folder. */
public final class OfflineTtsVitsModelConfig {

    private final String model;
    private final String tokens;
    private final String dataDir;

    private OfflineTtsVitsModelConfig(Builder b) {
        this.model = b.model;
        this.tokens = b.tokens;
        this.dataDir = b.dataDir;
    }

    public String getModel() {
        return model;
    }

    public String getTokens() {
        return tokens;
    }

    public static final class Builder {
        private String model = "";
        private String tokens = "";
        private String dataDir = "";

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public Builder setTokens(String tokens) {
            this.tokens = tokens;
            return this;
        }

        /**
         * Stored but never read here, since espeak-ng uses its own data; sherpa-onnx reads the
         * espeak-ng data for Piper voices from this folder.
         */
        public Builder setDataDir(String dataDir) {
            this.dataDir = dataDir;
            return this;
        }

        public OfflineTtsVitsModelConfig build() {
            return new OfflineTtsVitsModelConfig(this);
        }
    }
}
