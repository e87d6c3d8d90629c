// Stand-in for PopupListener of the AXEmojiView keyboard library (not served here): told when the
// emoji popup opens and closes.
package com.aghajari.emojiview.listener;

public interface PopupListener {
    void onDismiss();

    void onShow();

    void onKeyboardOpened(int height);

    void onKeyboardClosed();

    void onViewHeightChanged(int height);
}
