/*
 * Builds one icon tab for each page of the given AXEmojiPager, so the tab count follows
 * getPagesCount. Each bind tints the page icon with the theme's selected color when that page is
 * the pager's current item, and with the default color otherwise. A click on the icon asks the
 * pager to show that page. The tint is chosen only at bind time, so tabs must be rebound after the
 * page changes for the highlight to move.
 */
package app.emoji.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.view.AXEmojiLayout;
import com.aghajari.emojiview.view.AXEmojiPager;

import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.utils.Utils;

public class CategoryTabAdapter extends RecyclerView.Adapter {
    AXEmojiPager emojiPager;


    public CategoryTabAdapter(AXEmojiPager emojiPager) {
        this.emojiPager = emojiPager;
    }

    /**
     * Skips setPageIndex when the tapped tab is already the current page, so tapping the active
     * tab does nothing.
     */
    private void onCategoryClick(int position, View v) {
        if (emojiPager.getViewPager().getCurrentItem() != position) {
            emojiPager.setPageIndex(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean isSelected = emojiPager.getViewPager().getCurrentItem() == position;
        // The item view is always the AXEmojiLayout built in onCreateViewHolder, and its first
        // child is the image view.
        AppCompatImageView iv =
                (AppCompatImageView) ((AXEmojiLayout) holder.itemView).getChildAt(0);

        emojiPager.getPage(position);
        Drawable d = ContextCompat.getDrawable(iv.getContext().
                getApplicationContext(), emojiPager.getPageIcon(position));
        // Example: if the pager is on page 2, only the tab bound at position 2 gets the selected
        // color and every other tab gets the default color.
        if (isSelected) {
            DrawableCompat.setTint(DrawableCompat.wrap(d), AXEmojiManager.getEmojiViewTheme().getSelectedIconColor());
        } else {
            DrawableCompat.setTint(DrawableCompat.wrap(d), AXEmojiManager.getEmojiViewTheme().getDefaultIconColor());
        }
        iv.setImageDrawable(d);

        Utils.setClickEffect(iv, true);
        // The lambda keeps the position from this bind, and a later rebind replaces the listener
        // with one for the new position.
        iv.setOnClickListener(v -> onCategoryClick(position, v));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int padding = Utils.dpToPx(parent.getContext(), 24f);

        AXEmojiLayout frameLayout = new AXEmojiLayout(parent.getContext());

        AppCompatImageView imageView = new AppCompatImageView(parent.getContext());

        frameLayout.addView(imageView, new AXEmojiLayout.LayoutParams(
                Utils.dpToPx(parent.getContext(), 8f),
                Utils.dpToPx(parent.getContext(), 10f),
                padding, padding));

        // Fixed 40 by 44 dp cell, converted to pixels for the parent's display density, so every
        // tab has the same size.
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(parent.getContext(), 40f),
                Utils.dpToPx(parent.getContext(), 44f)));

        // An anonymous ViewHolder is enough because onBindViewHolder reaches the image only
        // through itemView.
        return new RecyclerView.ViewHolder(frameLayout) {
        };
    }

    @Override
    public int getItemCount() {
        return emojiPager.getPagesCount();
    }

}
