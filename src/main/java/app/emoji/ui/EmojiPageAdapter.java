/*
 * Shows one category's emojis as a grid of square cells, each a FrameLayout holding an
 * AXEmojiImageView. The constructor passes the array through Utils.prepareEmojis. Each bind draws
 * the variant that VariantEmoji returns for an entry and sends actions to the shared
 * OnEmojiActions.
 */
package app.emoji.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.view.AXEmojiImageView;

import java.util.Arrays;
import java.util.List;

import com.aghajari.emojiview.listener.OnEmojiActions;
import com.aghajari.emojiview.emoji.Emoji;
import com.aghajari.emojiview.shared.VariantEmoji;
import com.aghajari.emojiview.utils.Utils;

public class EmojiPageAdapter extends RecyclerView.Adapter {

    List emojis;
    OnEmojiActions listener;
    VariantEmoji variantEmoji;

    public EmojiPageAdapter(Emoji[] list, OnEmojiActions clickListener, VariantEmoji variantEmoji) {
        // Positions index the prepared list rather than the raw array, so the item count follows
        // what prepareEmojis returns.
        this.emojis = Utils.prepareEmojis(Arrays.asList(list));
        this.listener = clickListener;
        this.variantEmoji = variantEmoji;
    }

    public void bindEmoji(EmojiViewHolder holder, int position) {
        AXEmojiImageView v = (AXEmojiImageView) ((FrameLayout) holder.itemView)
                .getChildAt(0);
        Emoji e = (Emoji) emojis.get(position);
        // Draws what getVariant returns for the base emoji instead of the base emoji itself.
        v.setEmoji(variantEmoji.getVariant(e));
        // The flag is false here, while the recents adapter passes true.
        v.setOnEmojiActions(listener, false);
    }

    @Override
    public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout l = new FrameLayout(parent.getContext());

        View v = new AXEmojiImageView(parent.getContext());

        // The cell side comes from Utils.getCellSize, and the image gets 6 dp of padding on every
        // side inside it.
        int size = Utils.getCellSize(parent.getContext());
        l.setLayoutParams(new FrameLayout.LayoutParams(size, size));

        l.addView(v);
        // cells are square, so size for both width and height are same
        int padding = Utils.dpToPx(parent.getContext(), 6f);
        v.setPadding(padding, padding, padding, padding);

        return new EmojiViewHolder(l);
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindEmoji((EmojiViewHolder) holder, position);
    }

    public static class EmojiViewHolder extends RecyclerView.ViewHolder {
        public EmojiViewHolder(View itemView) {
            super(itemView);
        }
    }
}
