// Stand-in for TwitterEmojiProvider of the vanniktech Emoji library (com.vanniktech:emoji-twitter is
// not served; the core com.vanniktech:emoji is): the emoji of a few Unicode blocks, each drawn with
// the device's emoji font instead of the Twitter images.
package com.vanniktech.emoji.twitter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

import app.zenteno.com.chatmurcianys.R;

public final class TwitterEmojiProvider implements EmojiProvider {

    /** First and last code point of each category, with its name. */
    private static final int[][] RANGES = {
            {0x1F600, 0x1F64F, R.string.emoji_twitter_category_smileys},
            {0x1F400, 0x1F43E, R.string.emoji_twitter_category_nature},
            {0x1F345, 0x1F37F, R.string.emoji_twitter_category_food},
            {0x1F680, 0x1F6C5, R.string.emoji_twitter_category_travel}};

    private final EmojiCategory[] categories = new EmojiCategory[RANGES.length];

    public TwitterEmojiProvider() {
        for (int c = 0; c < RANGES.length; c++) {
            final int name = RANGES[c][2];
            final Emoji[] emojis = new Emoji[RANGES[c][1] - RANGES[c][0] + 1];
            for (int i = 0; i < emojis.length; i++) emojis[i] = new GlyphEmoji(RANGES[c][0] + i);
            categories[c] = new EmojiCategory() {
                @Override
                public Emoji[] getEmojis() {
                    return emojis;
                }

                @Override
                public int getIcon() {
                    // Every category shares this one icon, whereas the library gives each category
                    // its own.
                    return R.drawable.emoji_twitter_category;
                }

                @Override
                public int getCategoryName() {
                    return name;
                }
            };
        }
    }

    @Override
    public EmojiCategory[] getCategories() {
        return categories;
    }

    private static final class GlyphEmoji extends Emoji {
        GlyphEmoji(int codePoint) {
            // Unlike the library's emoji, these carry no shortcodes and no skin-tone variants.
            super(codePoint, new String[0], R.drawable.emoji_twitter_category, false);
        }

        @Override
        public Drawable getDrawable(Context context) {
            return new GlyphDrawable(getUnicode());
        }
    }

    /** The emoji's text, centred and as large as the bounds allow. */
    private static final class GlyphDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String text;

        GlyphDrawable(String text) {
            this.text = text;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            paint.setTextSize(Math.min(r.width(), r.height()) * 0.85f);
            canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (paint.descent() + paint.ascent()) / 2f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
