/*
 * Adapts an EmojiRainLayout to tm.b_2: c casts its argument to ImageView and hands it to the
 * layout's o, returning nothing.
 */
package com.dorrifen.emojirain;

import android.widget.ImageView;

final class ImageViewConsumer implements tm.b_2 {
    private final EmojiRainLayout layout;

    private ImageViewConsumer(EmojiRainLayout layout) {
        this.layout = layout;
    }

    public static tm.b_2 create(EmojiRainLayout layout) {
        return new ImageViewConsumer(layout);
    }

    @Override public void c(Object iv) {
        layout.o((ImageView) iv);
    }

}
