// Stand-in for AXEmojiUtils of the AXEmojiView keyboard library (not served here): finds the emoji
// in a text by their Unicode code points (pictographs, flags, keycaps, ZWJ sequences).
package com.aghajari.emojiview;

public class AXEmojiUtils {

    private AXEmojiUtils() {
    }

    /** True when the text holds at least one emoji and nothing else but white space. */
    public static boolean isOnlyEmojis(String text) {
        return text != null && scan(text, true) > 0;
    }

    public static int getEmojisCount(String text) {
        return text == null ? 0 : scan(text, false);
    }

    /** The number of emoji in s; with onlyEmojis, -1 as soon as other text shows up. */
    private static int scan(String s, boolean onlyEmojis) {
        int count = 0;
        boolean joined = false;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == 0x200D) {
                joined = true;
            } else if (cp == 0xFE0F || cp == 0xFE0E || (cp >= 0x1F3FB && cp <= 0x1F3FF)
                    || (cp >= 0xE0020 && cp <= 0xE007F)) {
                // variation selector, skin tone or tag: part of the emoji before it
            } else if ((cp >= '0' && cp <= '9' || cp == '#' || cp == '*') && isKeycap(s, i)) {
                i = s.indexOf(0x20E3, i) + 1;
                count++;
            } else if (isRegionalIndicator(cp)) {
                if (i < s.length() && isRegionalIndicator(s.codePointAt(i))) i += 2;
                count++;
            } else if (isPictograph(cp)) {
                if (!joined) count++;
                joined = false;
            } else if (Character.isWhitespace(cp)) {
                joined = false;
            } else if (onlyEmojis) {
                return -1;
            }
        }
        return count;
    }

    private static boolean isKeycap(String s, int i) {
        if (i < s.length() && s.charAt(i) == 0xFE0F) i++;
        return i < s.length() && s.charAt(i) == 0x20E3;
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    private static boolean isPictograph(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF) || (cp >= 0x2B00 && cp <= 0x2BFF)
                || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 || cp == 0x2122
                || cp == 0x2139 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }
}
