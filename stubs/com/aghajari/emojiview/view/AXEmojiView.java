// Stand-in for AXEmojiView of the AXEmojiView keyboard library (not served here): one keyboard page,
// a grid of the recent emoji and of every emoji of the installed provider; a tapped emoji goes into
// the edit text at the cursor. With the theme's footer, a backspace key sits under the grid.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.emoji.Emoji;
import com.aghajari.emojiview.emoji.EmojiCategory;
import com.aghajari.emojiview.listener.OnEmojiActions;
import com.aghajari.emojiview.shared.RecentEmoji;
import com.aghajari.emojiview.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AXEmojiView extends LinearLayout implements OnEmojiActions {

    private final EmojiAdapter adapter = new EmojiAdapter();
    private EditText editText;

    public AXEmojiView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        AXEmojiRecyclerView grid = new AXEmojiRecyclerView(context, null);
        grid.setAdapter(adapter);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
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
        adapter.reload();
    }

    @Override
    public void onClick(View view, Emoji emoji, boolean fromRecent, boolean fromVariant) {
        if (editText != null) {
            Editable text = editText.getText();
            int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
            int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
            text.replace(start, end, emoji.getUnicode());
        }
        RecentEmoji recent = AXEmojiManager.getRecentEmoji();
        if (recent != null) recent.addEmoji(emoji);
    }

    private final class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Emoji> emojis = new ArrayList<>();
        private int recentCount;

        void reload() {
            emojis.clear();
            RecentEmoji recent = AXEmojiManager.getRecentEmoji();
            if (recent != null) emojis.addAll(recent.getRecentEmojis());
            recentCount = emojis.size();
            List<Emoji> all = new ArrayList<>();
            for (EmojiCategory category : AXEmojiManager.getProvider().getCategories()) {
                all.addAll(Arrays.asList(category.getEmojis()));
            }
            emojis.addAll(Utils.prepareEmojis(all));
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int size = Utils.getCellSize(parent.getContext());
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            AXEmojiImageView v = new AXEmojiImageView(parent.getContext());
            int padding = Utils.dpToPx(parent.getContext(), 6);
            v.setPadding(padding, padding, padding, padding);
            cell.addView(v, new FrameLayout.LayoutParams(size, size));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AXEmojiImageView v = (AXEmojiImageView) ((FrameLayout) holder.itemView).getChildAt(0);
            v.setEmoji(emojis.get(position));
            v.setOnEmojiActions(AXEmojiView.this, position < recentCount);
        }

        @Override
        public int getItemCount() {
            return emojis.size();
        }
    }
}
