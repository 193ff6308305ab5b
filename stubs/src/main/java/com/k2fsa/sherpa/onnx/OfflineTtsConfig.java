// Stand-in for sherpa-onnx's OfflineTtsConfig (stubs/; not part of the mod jar).
package com.k2fsa.sherpa.onnx;

/**
 * Keeps only the model; the library's config carries more settings.
 */
public final class OfflineTtsConfig {

    private final OfflineTtsModelConfig model;

    private OfflineTtsConfig(OfflineTtsModelConfig model) {
        this.model = model;
    }

    public OfflineTtsModelConfig getModel() {
        return model;
    }

    public static final class Builder {
        private OfflineTtsModelConfig model;

        public Builder setModel(OfflineTtsModelConfig model) {
            this.model = model;
            return this;
        }

        public OfflineTtsConfig build() {
            return new OfflineTtsConfig(model);
        }
    }
}
