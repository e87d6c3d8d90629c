// Stand-in for the Giphy SDK (a GIF service that can't be had here; see ui/Giphy): a GIF the picker hands back.
package com.giphy.sdk.core.models;

public class Media {
    private final String id;
    private final Images images;

    public Media(String id, Images images) {
        this.id = id;
        this.images = images;
    }

    public Images getImages() {
        return images;
    }
}
