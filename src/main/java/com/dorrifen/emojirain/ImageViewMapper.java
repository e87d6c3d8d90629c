/*
 * One shared instance adapting an EmojiRainLayout static helper to tm.d_2: c casts its argument to
 * ImageView and returns the helper's result.
 */
package com.dorrifen.emojirain;

import android.widget.ImageView;

final class ImageViewMapper implements tm.d_2 {
    private static final ImageViewMapper instance = new ImageViewMapper();

    private ImageViewMapper() {
    }

    public static tm.d_2 getInstance() {
        return instance;
    }

    @Override public Object c(Object iv) {
        return EmojiRainLayout.access$1800((ImageView) iv);
    }
}
