// Stand-in for the emoji provider type of the AXEmojiView keyboard library (not served here): the
// emoji the keyboard offers, by category.
package com.aghajari.emojiview.emoji;

public interface EmojiProvider {
    EmojiCategory[] getCategories();
}
