// Stand-in for EmojiRainLayout of the EmojiRain library (not served here; the tree holds only its
// RxJava lambda classes): a FrameLayout that, once startDropping() is called, lets the added emoji
// drawables fall from the top to the bottom, a wave every dropFrequency ms for duration ms.
package com.dorrifen.emojirain;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * startDropping() posts a wave that repeats every 500 ms until the next one would start at or
 * after stopAt. Each wave adds up to six ImageViews of randomly picked emojis, each falling
 * linearly from just above the top past the bottom over 2400 to 3599 ms (2400 plus nextInt(1200)),
 * while drifting and spinning, and each view is removed when its fall ends. Detaching cancels the
 * pending wave.
 */
public class EmojiRainLayout extends FrameLayout {

    private static final int PER = 6;
    private static final int DROP_DURATION = 2400;
    private static final int DROP_FREQUENCY = 500;

    private final List<Drawable> emojis = new ArrayList<>();
    private final Random random = new Random();
    private final int emojiSize;
    private int duration = 8000;
    private long stopAt;

    private final Runnable wave = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < PER && !emojis.isEmpty(); i++) {
                drop(emojis.get(random.nextInt(emojis.size())));
            }
            if (SystemClock.uptimeMillis() + DROP_FREQUENCY < stopAt) postDelayed(this, DROP_FREQUENCY);
        }
    };

    public EmojiRainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        emojiSize = Math.round(36 * context.getResources().getDisplayMetrics().density);
        setClipChildren(false);
    }

    public void addEmoji(Drawable emoji) {
        if (emoji != null) emojis.add(emoji);
    }

    /** How long (ms) new emoji keep falling after startDropping(). */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void startDropping() {
        removeCallbacks(wave);
        stopAt = SystemClock.uptimeMillis() + duration;
        post(wave);
    }

    private void drop(Drawable emoji) {
        final ImageView view = new ImageView(getContext());
        view.setImageDrawable(emoji);
        int w = emoji.getIntrinsicWidth() > 0 ? emoji.getIntrinsicWidth() : emojiSize;
        final int h = emoji.getIntrinsicHeight() > 0 ? emoji.getIntrinsicHeight() : emojiSize;
        addView(view, new LayoutParams(w, h));
        final float x = random.nextInt(Math.max(1, getWidth() - w));
        final float drift = (random.nextFloat() - 0.5f) * w * 2;
        final float spin = (random.nextFloat() - 0.5f) * 360;
        final int fall = getHeight() + h;
        view.setTranslationX(x);
        view.setTranslationY(-h);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DROP_DURATION + random.nextInt(DROP_DURATION / 2));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float f = (float) a.getAnimatedValue();
                view.setTranslationY(-h + f * fall);
                view.setTranslationX(x + f * drift);
                view.setRotation(f * spin);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                removeView(view);
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(wave);
        super.onDetachedFromWindow();
    }
}
