// Stand-in for TextInsideCircleButton of the BoomMenu library (not served here): a coloured circle
// with an image and a text inside, each placed in the rectangle (dp-based px) the builder gives.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nightonke.boommenu.Util;

public class TextInsideCircleButton extends BoomButton {

    private TextInsideCircleButton(Context context, Builder b) {
        super(context);
        int diameter = Util.dp2px(80);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(b.normalColorRes != 0 ? ContextCompat.getColor(context, b.normalColorRes) : Color.DKGRAY);
        setBackground(circle);
        setLayoutParams(new LayoutParams(diameter, diameter));

        ImageView image = new ImageView(context);
        if (b.normalImageRes != 0) image.setImageResource(b.normalImageRes);
        // Unlike the library's builder, which starts with default rectangles, paddings and text
        // size, this builder has none: every Rect must be set before build or these lines throw,
        // and an unset text size gives zero.
        image.setPadding(b.imagePadding.left, b.imagePadding.top, b.imagePadding.right, b.imagePadding.bottom);
        addView(image, at(b.imageRect));

        TextView text = new TextView(context);
        text.setText(b.normalText);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.textSize);
        text.setGravity(b.textGravity);
        text.setSingleLine(true);
        text.setPadding(b.textPadding.left, b.textPadding.top, b.textPadding.right, b.textPadding.bottom);
        addView(text, at(b.textRect));
    }

    private static LayoutParams at(Rect r) {
        LayoutParams lp = new LayoutParams(r.width(), r.height());
        lp.leftMargin = r.left;
        lp.topMargin = r.top;
        return lp;
    }

    public static class Builder extends BoomButtonBuilder {
        int normalImageRes;
        String normalText;
        int normalColorRes;
        Rect textRect;
        Rect textPadding;
        int textSize;
        int textGravity;
        Rect imageRect;
        Rect imagePadding;

        public Builder normalImageRes(int res) {
            normalImageRes = res;
            return this;
        }

        public Builder normalText(String text) {
            normalText = text;
            return this;
        }

        public Builder normalColorRes(int res) {
            normalColorRes = res;
            return this;
        }

        public Builder textRect(Rect rect) {
            textRect = rect;
            return this;
        }

        public Builder textPadding(Rect padding) {
            textPadding = padding;
            return this;
        }

        public Builder textSize(int sp) {
            textSize = sp;
            return this;
        }

        public Builder textGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Builder imageRect(Rect rect) {
            imageRect = rect;
            return this;
        }

        public Builder imagePadding(Rect padding) {
            imagePadding = padding;
            return this;
        }

        @Override
        public BoomButton build(Context context) {
            return new TextInsideCircleButton(context, this);
        }
    }
}
