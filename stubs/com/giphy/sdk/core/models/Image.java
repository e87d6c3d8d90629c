// Stand-in for the Giphy SDK (a GIF service that can't be had here; see ui/Giphy): one rendition of a GIF.
package com.giphy.sdk.core.models;

public class Image {
    private final String gifUrl;

    public Image(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public String getGifUrl() {
        return gifUrl;
    }
}
