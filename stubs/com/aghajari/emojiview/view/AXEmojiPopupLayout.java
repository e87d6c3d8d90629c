// Stand-in for AXEmojiPopupLayout of the AXEmojiView keyboard library (not served here): the place
// in a layout, under the input row, where the emoji pager shows instead of the soft keyboard.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.aghajari.emojiview.listener.PopupListener;
import com.aghajari.emojiview.utils.Utils;

public class AXEmojiPopupLayout extends FrameLayout {

    private AXEmojiPager pager;
    private PopupListener listener;

    public AXEmojiPopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void initPopupView(AXEmojiPager pager) {
        this.pager = pager;
        removeAllViews();
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(getContext(), 260)));
    }

    public void setPopupListener(PopupListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return pager != null && getVisibility() == VISIBLE;
    }

    public void toggle() {
        if (isShowing()) hidePopupView();
        else show();
    }

    private void show() {
        if (pager == null) return;
        EditText editText = pager.getEditText();
        if (editText != null) input().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        setVisibility(VISIBLE);
        if (listener != null) {
            listener.onShow();
            listener.onViewHeightChanged(Utils.dpToPx(getContext(), 260));
        }
    }

    public void hidePopupView() {
        if (!isShowing()) return;
        setVisibility(GONE);
        if (listener != null) listener.onDismiss();
    }

    /** Hides the emoji and brings up the soft keyboard on the pager's edit text. */
    public void openKeyboard() {
        hidePopupView();
        EditText editText = pager == null ? null : pager.getEditText();
        if (editText != null) {
            editText.requestFocus();
            input().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private InputMethodManager input() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
