// Stand-in for AXEmojiPager of the AXEmojiView keyboard library (not served here): the keyboard's
// pages (emoji views) in a ViewPager, all writing into one edit text, over a row of page tabs (the
// library's own tab adapter, app.emoji.ui.CategoryTabAdapter).
package com.aghajari.emojiview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.emoji.ui.CategoryTabAdapter;
import com.aghajari.emojiview.utils.Utils;

public class AXEmojiPager extends FrameLayout {

    private final List<View> pages = new ArrayList<>();
    private final List<Integer> icons = new ArrayList<>();
    private final ViewPager viewPager;
    private final RecyclerView tabs;
    private boolean swipeWithFinger;
    private EditText editText;

    public AXEmojiPager(Context context) {
        super(context);
        viewPager = new ViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return swipeWithFinger && super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return swipeWithFinger && super.onTouchEvent(ev);
            }
        };
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        tabs = new RecyclerView(context);
        tabs.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tabs.setAdapter(new CategoryTabAdapter(this));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tabs read the selected page when bound, so they are bound again.
                tabs.getAdapter().notifyDataSetChanged();
            }
        });
        int tabsHeight = Utils.dpToPx(context, 44);
        LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pagerParams.bottomMargin = tabsHeight;
        addView(viewPager, pagerParams);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, tabsHeight, Gravity.BOTTOM));
    }

    public void addPage(View page, int iconRes) {
        pages.add(page);
        icons.add(iconRes);
        if (page instanceof AXEmojiView) ((AXEmojiView) page).setEditText(editText);
        viewPager.getAdapter().notifyDataSetChanged();
        tabs.getAdapter().notifyDataSetChanged();
    }

    public void setSwipeWithFingerEnabled(boolean enabled) {
        swipeWithFinger = enabled;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
        for (View page : pages) {
            if (page instanceof AXEmojiView) ((AXEmojiView) page).setEditText(editText);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setPageIndex(int index) {
        viewPager.setCurrentItem(index);
    }

    public int getPagesCount() {
        return pages.size();
    }

    public View getPage(int index) {
        return pages.get(index);
    }

    public int getPageIcon(int index) {
        return icons.get(index);
    }
}
