// Stand-in for AXEmojiView of the AXEmojiView keyboard library (not served here): one keyboard page,
// the library's own category pager (app.emoji.ui: a recent page, then one grid per category of the
// installed provider); a tapped emoji goes into the edit text at the cursor. With the theme's
// footer, a backspace key sits under the grid.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.emoji.Emoji;
import com.aghajari.emojiview.listener.OnEmojiActions;
import com.aghajari.emojiview.shared.RecentEmoji;
import com.aghajari.emojiview.shared.VariantEmoji;
import com.aghajari.emojiview.utils.Utils;

import java.util.Collection;
import java.util.Collections;

import app.emoji.ui.EmojiCategoryPagerAdapter;

public class AXEmojiView extends LinearLayout implements OnEmojiActions {

    /** This keyboard has no skin-tone variants: each emoji stands for itself. */
    private static final VariantEmoji NO_VARIANTS = new VariantEmoji() {
        @Override
        public Emoji getVariant(Emoji emoji) {
            return emoji;
        }
    };

    /** Used while no recent manager is enabled: always empty. */
    private static final RecentEmoji NO_RECENT = new RecentEmoji() {
        @Override
        public Collection<Emoji> getRecentEmojis() {
            return Collections.emptyList();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void addEmoji(Emoji emoji) {
        }
    };

    private final RecentEmoji recent;
    private final ViewPager categories;
    private EditText editText;

    public AXEmojiView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        recent = AXEmojiManager.getRecentEmoji() != null ? AXEmojiManager.getRecentEmoji() : NO_RECENT;
        categories = new ViewPager(context);
        categories.setAdapter(new EmojiCategoryPagerAdapter(this, null, recent, NO_VARIANTS, null));
        addView(categories, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        if (AXEmojiManager.getEmojiViewTheme().isFooterEnabled()) {
            TextView backspace = new TextView(context);
            backspace.setText("\u232B");
            backspace.setTextSize(22);
            backspace.setGravity(Gravity.CENTER);
            Utils.setClickEffect(backspace, true);
            backspace.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editText != null) {
                        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                    }
                }
            });
            LayoutParams lp = new LayoutParams(Utils.dpToPx(context, 56), Utils.dpToPx(context, 40));
            lp.gravity = Gravity.END;
            addView(backspace, lp);
        }
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pages are rebuilt, so the recent page shows the emoji used since the last time.
        categories.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClick(View view, Emoji emoji, boolean fromRecent, boolean fromVariant) {
        if (editText != null) {
            Editable text = editText.getText();
            int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
            int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
            text.replace(start, end, emoji.getUnicode());
        }
        boolean hadRecent = !recent.isEmpty();
        recent.addEmoji(emoji);
        // The first recent emoji adds the recent page, so the pager must learn its new count.
        if (!hadRecent && !recent.isEmpty()) categories.getAdapter().notifyDataSetChanged();
    }
}
