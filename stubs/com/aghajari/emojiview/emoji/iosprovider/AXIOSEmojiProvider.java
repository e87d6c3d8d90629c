// Stand-in for the iOS-style emoji provider of the AXEmojiView keyboard library (not served here;
// the real one ships images): the emoji of a few Unicode blocks, drawn with the device's emoji font.
package com.aghajari.emojiview.emoji.iosprovider;

import android.content.Context;

import com.aghajari.emojiview.emoji.Emoji;
import com.aghajari.emojiview.emoji.EmojiCategory;
import com.aghajari.emojiview.emoji.EmojiProvider;

public class AXIOSEmojiProvider implements EmojiProvider {

    /** First and last code point of each category: faces, animals and nature, food, travel. */
    private static final int[][] RANGES = {
            {0x1F600, 0x1F64F}, {0x1F400, 0x1F43E}, {0x1F345, 0x1F37F}, {0x1F680, 0x1F6C5}};

    private final EmojiCategory[] categories = new EmojiCategory[RANGES.length];

    public AXIOSEmojiProvider(Context context) {
        for (int c = 0; c < RANGES.length; c++) {
            final Emoji[] emojis = new Emoji[RANGES[c][1] - RANGES[c][0] + 1];
            for (int i = 0; i < emojis.length; i++) {
                emojis[i] = new Emoji(new String(Character.toChars(RANGES[c][0] + i)));
            }
            categories[c] = new EmojiCategory() {
                @Override
                public Emoji[] getEmojis() {
                    return emojis;
                }
            };
        }
    }

    @Override
    public EmojiCategory[] getCategories() {
        return categories;
    }
}
