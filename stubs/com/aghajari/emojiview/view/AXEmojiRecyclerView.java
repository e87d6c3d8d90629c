// Stand-in for AXEmojiRecyclerView of the AXEmojiView keyboard library (not served here): a grid
// with as many columns of emoji cells as fit its width.
package com.aghajari.emojiview.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.listener.FindVariantListener;
import com.aghajari.emojiview.utils.Utils;

public class AXEmojiRecyclerView extends RecyclerView {

    private final FindVariantListener variantListener;

    public AXEmojiRecyclerView(Context context, FindVariantListener variantListener) {
        super(context);
        this.variantListener = variantListener;
        setLayoutManager(new GridLayoutManager(context, 8));
        setClipToPadding(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int columns = Math.max(1, w / Utils.getCellSize(getContext()));
        ((GridLayoutManager) getLayoutManager()).setSpanCount(columns);
    }
}
