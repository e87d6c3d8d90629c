package app.emoji.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.s_2;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.view.h_2;
import com.aghajari.emojiview.view.i_2;

import manager.EmojiManager;
import util.ViewUtils;

/**
 * One tab per pager page; tapping the tab at a position selects the page at that position.
 */
public class CategoryTabAdapter extends RecyclerView.Adapter {
    i_2 emojiPager;


    public CategoryTabAdapter(i_2 c) {
        emojiPager = c;
    }

    private void onCategoryClick(int l, View v) {
        // Tapping the tab of the page already shown does nothing.
        if (emojiPager.getViewPager().getCurrentItem() != l) {
            emojiPager.setPageIndex(l);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Selection is read only at bind time, so tabs keep their tint until rebound after a page
        // change.
        boolean isSelected = emojiPager.getViewPager().getCurrentItem() == position;
        s_2 iv =
                (s_2) ((h_2) holder.itemView).getChildAt(0);

        emojiPager.g(position);
        Drawable d = ContextCompat.getDrawable(iv.getContext().
                getApplicationContext(), emojiPager.h(position));
        if (isSelected) {
            DrawableCompat.setTint(DrawableCompat.wrap(d), EmojiManager.getTheme().getSelectedIconColor());
        } else {
            DrawableCompat.setTint(DrawableCompat.wrap(d), EmojiManager.getTheme().getDefaultIconColor());
        }
        iv.setImageDrawable(d);

        ViewUtils.setClickEffect(iv, true);
        // The listener captures the position bound now, so a tab keeps that index until it is
        // rebound.
        View.OnClickListener listener = v -> onCategoryClick(position, v);

        iv.setOnClickListener(listener);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int padding = ViewUtils.dpToPx(parent.getContext(), 24f);

        h_2 frameLayout = new h_2(parent.getContext());

        s_2 imageView = new s_2(parent.getContext());

        frameLayout.addView(imageView, new h_2.a_2(
                ViewUtils.dpToPx(parent.getContext(), 8f),
                ViewUtils.dpToPx(parent.getContext(), 10f),
                padding, padding));

        // Each tab is 40 dp wide and 44 dp tall.
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.dpToPx(parent.getContext(), 40f),
                ViewUtils.dpToPx(parent.getContext(), 44f)));

        return new RecyclerView.ViewHolder(frameLayout) {
        };
    }

    @Override
    public int getItemCount() {
        // Tab count follows the pager's page count, so each tab has a page.
        return emojiPager.getPagesCount();
    }

}
