// Stand-in for AXEmojiImageView of the AXEmojiView keyboard library (not served here): a cell that
// draws one emoji with the device's emoji font and reports taps.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.aghajari.emojiview.emoji.Emoji;
import com.aghajari.emojiview.listener.OnEmojiActions;

public class AXEmojiImageView extends AppCompatImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Emoji emoji;
    private OnEmojiActions actions;
    private boolean fromRecent;
    private boolean showVariants;

    public AXEmojiImageView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actions != null && emoji != null) actions.onClick(v, emoji, fromRecent, false);
            }
        });
    }

    public void setEmoji(Emoji emoji) {
        this.emoji = emoji;
        setContentDescription(emoji == null ? null : emoji.getUnicode());
        invalidate();
    }

    public void setOnEmojiActions(OnEmojiActions actions, boolean fromRecent) {
        this.actions = actions;
        this.fromRecent = fromRecent;
    }

    public void setShowVariants(boolean showVariants) {
        this.showVariants = showVariants;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square as wide as its place in the cell: an emoji has no drawable to size it by.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (emoji == null) return;
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        paint.setTextSize(Math.min(w, h) * 0.8f);
        float x = getPaddingLeft() + w / 2f;
        float y = getPaddingTop() + h / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(emoji.getUnicode(), x, y, paint);
    }
}
