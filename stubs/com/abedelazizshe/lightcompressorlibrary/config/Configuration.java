// Stand-in for LightCompressor (see VideoCompressor): the settings of a compression.
package com.abedelazizshe.lightcompressorlibrary.config;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

/**
 * These settings are stored but never read in this stub, while the library's compression uses
 * them.
 */
public class Configuration {
    private final VideoQuality quality;
    private final boolean isMinBitRateEnabled;
    private final boolean keepOriginalResolution;
    private final Double videoHeight;
    private final Double videoWidth;
    private final Integer videoBitrate;

    public Configuration(VideoQuality quality, boolean isMinBitRateEnabled, boolean keepOriginalResolution,
                         Double videoHeight, Double videoWidth, Integer videoBitrate) {
        this.quality = quality;
        this.isMinBitRateEnabled = isMinBitRateEnabled;
        this.keepOriginalResolution = keepOriginalResolution;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
        this.videoBitrate = videoBitrate;
    }
}
