// Stand-in for ML Kit's models (see RemoteModelManager): when a model may be downloaded. The stand-in models
// download without a network, so the condition is taken and not kept.
package com.google.mlkit.common.model;

public class DownloadConditions {

    private DownloadConditions() {
    }

    public static class Builder {
        public Builder requireWifi() {
            return this;
        }

        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
