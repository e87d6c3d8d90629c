// Stand-in for the theme of the AXEmojiView keyboard library (not served here): the look settings
// the keyboard views read.
package com.aghajari.emojiview;

public class AXEmojiTheme {

    private boolean footerEnabled;
    private final int selectedIconColor = 0xff1e88e5;
    private final int defaultIconColor = 0xff9e9e9e;
    private final boolean showingVariants = true;

    /** The footer is the bar under the emoji grid with a backspace key. */
    public void setFooterEnabled(boolean footerEnabled) {
        this.footerEnabled = footerEnabled;
    }

    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    public int getSelectedIconColor() {
        return selectedIconColor;
    }

    public int getDefaultIconColor() {
        return defaultIconColor;
    }

    public boolean isShowingVariants() {
        return showingVariants;
    }
}
