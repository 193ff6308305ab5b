// Stand-in for sherpa-onnx's OfflineTtsSupertonicModelConfig (stubs/; not part of the mod jar).
package com.k2fsa.sherpa.onnx;

import java.util.List;

/** A Supertonic voice: the files of its model folder. */
public final class OfflineTtsSupertonicModelConfig {

    private final List<String> files;

    private OfflineTtsSupertonicModelConfig(List<String> files) {
        this.files = files;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Every file the model needs. */
    public List<String> getFiles() {
        return files;
    }

    public static final class Builder {
        private String durationPredictor = "";
        private String textEncoder = "";
        private String vectorEstimator = "";
        private String vocoder = "";
        private String ttsJson = "";
        private String unicodeIndexer = "";
        private String voiceStyle = "";

        public Builder setDurationPredictor(String path) {
            this.durationPredictor = path;
            return this;
        }

        public Builder setTextEncoder(String path) {
            this.textEncoder = path;
            return this;
        }

        public Builder setVectorEstimator(String path) {
            this.vectorEstimator = path;
            return this;
        }

        public Builder setVocoder(String path) {
            this.vocoder = path;
            return this;
        }

        public Builder setTtsJson(String path) {
            this.ttsJson = path;
            return this;
        }

        public Builder setUnicodeIndexer(String path) {
            this.unicodeIndexer = path;
            return this;
        }

        public Builder setVoiceStyle(String path) {
            this.voiceStyle = path;
            return this;
        }

        public OfflineTtsSupertonicModelConfig build() {
            return new OfflineTtsSupertonicModelConfig(List.of(durationPredictor, textEncoder, vectorEstimator,
                    vocoder, ttsJson, unicodeIndexer, voiceStyle));
        }
    }
}
