// Stand-in for RecentEmoji of the AXEmojiView keyboard library (not served here): the store of the
// recently used emoji.
package com.aghajari.emojiview.shared;

import com.aghajari.emojiview.emoji.Emoji;

import java.util.Collection;

public interface RecentEmoji {
    Collection<Emoji> getRecentEmojis();

    boolean isEmpty();

    void addEmoji(Emoji emoji);
}
