// Stand-in for LightCompressor (see VideoCompressor): the events of a compression.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    void onProgress(float percent);

    void onCancelled();
}
