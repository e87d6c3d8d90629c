// Stand-in for VariantEmoji of the AXEmojiView keyboard library (not served here): the variant
// (skin tone) chosen for an emoji.
package com.aghajari.emojiview.shared;

import com.aghajari.emojiview.emoji.Emoji;

public interface VariantEmoji {
    Emoji getVariant(Emoji emoji);
}
