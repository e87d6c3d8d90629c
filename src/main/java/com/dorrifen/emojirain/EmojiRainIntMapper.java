/*
 * Adapts an EmojiRainLayout to tm.d_2: c casts its argument to Integer and returns what the
 * layout's m gives for it.
 */
package com.dorrifen.emojirain;

final class EmojiRainIntMapper implements tm.d_2 {
    private final EmojiRainLayout layout;

    private EmojiRainIntMapper(EmojiRainLayout layout) {
        this.layout = layout;
    }

    public static tm.d_2 create(EmojiRainLayout layout) {
        return new EmojiRainIntMapper(layout);
    }

    @Override public Object c(Object count) {
        return layout.m((Integer) count);
    }
}
