// Stand-in for AXEmojiPager of the AXEmojiView keyboard library (not served here): the keyboard's
// pages (emoji views) in a ViewPager, all writing into one edit text.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class AXEmojiPager extends FrameLayout {

    private final List<View> pages = new ArrayList<>();
    private final List<Integer> icons = new ArrayList<>();
    private final ViewPager viewPager;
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
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addPage(View page, int iconRes) {
        pages.add(page);
        icons.add(iconRes);
        if (page instanceof AXEmojiView) ((AXEmojiView) page).setEditText(editText);
        viewPager.getAdapter().notifyDataSetChanged();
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
