// Stand-in for the view helpers of the AXEmojiView keyboard library (not served here).
package com.aghajari.emojiview.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.aghajari.emojiview.emoji.Emoji;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Utils {

    private Utils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Side of one square emoji cell. */
    public static int getCellSize(Context context) {
        return dpToPx(context, 48);
    }

    /** The list without repeated emoji, in its order. */
    public static List<Emoji> prepareEmojis(List<Emoji> emojis) {
        return new ArrayList<>(new LinkedHashSet<>(emojis));
    }

    /** A touch ripple on the view; borderless for icons. */
    public static void setClickEffect(View view, boolean borderless) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(borderless
                ? android.R.attr.selectableItemBackgroundBorderless
                : android.R.attr.selectableItemBackground, value, true);
        if (value.resourceId != 0) view.setBackgroundResource(value.resourceId);
        view.setClickable(true);
    }
}
