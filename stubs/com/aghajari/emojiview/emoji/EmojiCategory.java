// Stand-in for a category of the AXEmojiView keyboard library (not served here).
package com.aghajari.emojiview.emoji;

public interface EmojiCategory {
    Emoji[] getEmojis();
}
