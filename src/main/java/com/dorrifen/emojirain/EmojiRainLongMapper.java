/*
 * Adapts an EmojiRainLayout to tm.d_2: c casts its argument to Long and returns what the layout's
 * l gives for it.
 */
package com.dorrifen.emojirain;

final class EmojiRainLongMapper implements tm.d_2 {

    private final EmojiRainLayout layout;

    private EmojiRainLongMapper(EmojiRainLayout layout) {
        this.layout = layout;
    }

    public static tm.d_2 create(EmojiRainLayout layout) {
        return new EmojiRainLongMapper(layout);
    }

    @Override public Object c(Object count) {
        return layout.l((Long) count);
    }
}
