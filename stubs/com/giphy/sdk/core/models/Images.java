// Stand-in for the Giphy SDK (a GIF service that can't be had here; see ui/Giphy): the renditions of a GIF.
package com.giphy.sdk.core.models;

public class Images {
    private final Image original;
    private final Image downsized;

    public Images(Image original, Image downsized) {
        this.original = original;
        this.downsized = downsized;
    }

    public Image getOriginal() {
        return original;
    }

    public Image getDownsized() {
        return downsized;
    }
}
