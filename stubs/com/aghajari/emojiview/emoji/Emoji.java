// Stand-in for the Emoji model of the AXEmojiView keyboard library (not served here): one emoji,
// kept as its Unicode text.
package com.aghajari.emojiview.emoji;

public class Emoji {

    private final String unicode;

    public Emoji(String unicode) {
        this.unicode = unicode;
    }

    public String getUnicode() {
        return unicode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Emoji && ((Emoji) o).unicode.equals(unicode);
    }

    @Override
    public int hashCode() {
        return unicode.hashCode();
    }
}
