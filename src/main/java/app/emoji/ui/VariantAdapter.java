/*
 * Shows the recent emojis in the same square cells used for category pages, and reads the recent
 * store again on each count and each bind. Each cell draws the variant that VariantEmoji gives for
 * that recent emoji and reports actions with the flag set to true. Whether a cell may show
 * variants depends first on the manager's global switch and then on the theme.
 */
package app.emoji.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.view.AXEmojiImageView;

import com.aghajari.emojiview.listener.OnEmojiActions;
import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.emoji.Emoji;
import com.aghajari.emojiview.shared.RecentEmoji;
import com.aghajari.emojiview.shared.VariantEmoji;
import com.aghajari.emojiview.utils.Utils;

public class VariantAdapter extends RecyclerView.Adapter {

    RecentEmoji recentStore;
    OnEmojiActions clickListener;
    VariantEmoji variantEmoji;

    public VariantAdapter(RecentEmoji recentStore, OnEmojiActions clickListener, VariantEmoji variantEmoji) {
        this.recentStore = recentStore;
        this.clickListener = clickListener;
        this.variantEmoji = variantEmoji;
    }

    public void bindVariant(VariantViewHolder holder, int position) {
        AXEmojiImageView v = (AXEmojiImageView) ((FrameLayout) holder.itemView)
                .getChildAt(0);
        // toArray builds a new array on every bind, and position i takes the i-th element in the
        // collection's iteration order. The count comes from the same collection, so positions
        // stay in range only while it does not change between count and bind.
        v.setEmoji(variantEmoji.getVariant((Emoji)
                recentStore.getRecentEmojis().toArray()[position]));
        v.setOnEmojiActions(clickListener, true);

        // When variants are globally disabled, the theme setting is ignored.
        if (!AXEmojiManager.isVariantsEnabled()) {
            v.setShowVariants(false);
        } else {
            v.setShowVariants(AXEmojiManager.getEmojiViewTheme().isShowingVariants());
        }
    }

    @Override
    public VariantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout l = new FrameLayout(parent.getContext());

        View v = new AXEmojiImageView(parent.getContext());

        int size = Utils.getCellSize(parent.getContext());
        l.setLayoutParams(new FrameLayout.LayoutParams(size, size));

        l.addView(v);
        // cells are square, so size for both width and height are same
        int padding = Utils.dpToPx(parent.getContext(), 6f);
        v.setPadding(padding, padding, padding, padding);

        return new VariantViewHolder(l);
    }

    @Override
    public int getItemCount() {
        // Counts the recent collection on each call, so the page grows or shrinks with the store.
        return recentStore.getRecentEmojis().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVariant((VariantViewHolder) holder, position);
    }

    public static class VariantViewHolder extends RecyclerView.ViewHolder {
        public VariantViewHolder(View itemView) {
            super(itemView);
        }
    }
}
