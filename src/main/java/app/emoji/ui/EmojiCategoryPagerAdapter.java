/*
 * Supplies ViewPager pages of emoji grids. Page 0 shows recent emojis when the recent store is not
 * empty, and each later page shows one provider category. Pages are AXEmojiRecyclerView instances
 * reused through a queue of destroyed views, and each one gets a fresh adapter plus the shared
 * item decoration and scroll listener. getCount sets recentOffset, and instantiateItem then uses
 * it to map positions to categories, so getCount must run before pages are built.
 */
package app.emoji.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.aghajari.emojiview.view.AXEmojiRecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import com.aghajari.emojiview.listener.OnEmojiActions;
import com.aghajari.emojiview.listener.FindVariantListener;
import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.shared.RecentEmoji;
import com.aghajari.emojiview.shared.VariantEmoji;

public class EmojiCategoryPagerAdapter extends PagerAdapter {

    /**
     * 1 while the recents page exists and 0 otherwise, and only getCount updates it.
     */
    public int recentOffset = 0;
    /**
     * Holds views removed in destroyItem, which instantiateItem hands out again before it creates
     * any new ones.
     */
    private final Queue recycledViews = new LinkedList<>();
    /**
     * Holds the page views that are currently attached, in the order they were instantiated rather
     * than by position.
     */
    public List pages;

    OnEmojiActions clickListener;
    FindVariantListener findVariantListener;
    public RecyclerView.ItemDecoration itemDecoration = null;
    RecyclerView.OnScrollListener scrollListener;
    RecentEmoji recentStore;
    VariantEmoji variantEmoji;

    public EmojiCategoryPagerAdapter(OnEmojiActions clickListener, RecyclerView.OnScrollListener scrollListener, RecentEmoji recentStore, VariantEmoji variantEmoji, FindVariantListener findVariantListener) {
        this.clickListener = clickListener;
        this.findVariantListener = findVariantListener;
        this.scrollListener = scrollListener;
        this.recentStore = recentStore;
        this.variantEmoji = variantEmoji;
        pages = new ArrayList<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        container.removeView(v);
        // Keeps pages limited to attached views, so a destroyed view is tracked only in the
        // recycle queue.
        pages.remove(object);
        recycledViews.add(v);
    }

    @Override
    public int getCount() {
        // the recent emojis take an extra first page when there are any
        if (!recentStore.isEmpty()) {
            recentOffset = 1;
        } else {
            recentOffset = 0;
        }
        // Example: with 8 categories and at least one recent emoji, the count is 9.
        return AXEmojiManager.getProvider().getCategories().length + recentOffset;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AXEmojiRecyclerView v = null;
        try {
            // poll returns null when the queue is empty, and a failed cast is swallowed and leaves
            // v null, so either case falls through to building a new view.
            v = (AXEmojiRecyclerView) recycledViews.poll();
        } catch (Exception ignore) {
        }

        if (v == null) {
            v = new AXEmojiRecyclerView(container.getContext(), findVariantListener);
        }

        container.addView(v);

        // Example: with recents present, position 0 uses the recents adapter and position 3 shows
        // category index 2.
        if (position == 0 && recentOffset == 1) {
            final VariantAdapter adapter = new VariantAdapter(recentStore, clickListener, variantEmoji);
            v.setAdapter(adapter);
        } else {
            final EmojiPageAdapter adapter = new EmojiPageAdapter(AXEmojiManager.getProvider().getCategories()[position - recentOffset].getEmojis(), clickListener, variantEmoji);
            v.setAdapter(adapter);
        }

        pages.add(v);

        // Removing before adding keeps a recycled view from getting the same decoration or
        // listener twice.
        if (itemDecoration != null) {
            v.removeItemDecoration(itemDecoration);
            v.addItemDecoration(itemDecoration);
        }
        if (scrollListener != null) {
            v.removeOnScrollListener(scrollListener);
            v.addOnScrollListener(scrollListener);
        }
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are always recreated on a data set change
        return POSITION_NONE;
    }
}
