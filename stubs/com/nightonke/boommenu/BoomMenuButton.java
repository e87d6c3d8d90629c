// Stand-in for BoomMenuButton of the BoomMenu library (not served here): a round button showing one
// dot per item; a tap (or boom()) opens its item buttons in rows over a dimmed screen, a tap on an
// item calls onClicked(index, button) and closes the menu, a tap beside them closes it too.
// Layouts may set bmb_piecePlaceEnum and bmb_buttonPlaceEnum; the item buttons are always
// TextInsideCircle (ButtonEnum's one kind), so bmb_buttonEnum is not read. The button takes the
// theme's colorAccent (dark grey without one).
package com.nightonke.boommenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

import app.zenteno.com.chatmurcianys.R;

public class BoomMenuButton extends FrameLayout {

    private final List<BoomButtonBuilder> builders = new ArrayList<>();
    private final Paint piecePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PiecePlaceEnum piecePlaceEnum = PiecePlaceEnum.DOT_5_1;
    private ButtonPlaceEnum buttonPlaceEnum = ButtonPlaceEnum.SC_5_1;
    private OnBoomListener onBoomListener;
    private FrameLayout shownMenu;

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoomMenuButton);
        piecePlaceEnum = PiecePlaceEnum.values()[a.getInt(R.styleable.BoomMenuButton_bmb_piecePlaceEnum, piecePlaceEnum.ordinal())];
        buttonPlaceEnum = ButtonPlaceEnum.values()[a.getInt(R.styleable.BoomMenuButton_bmb_buttonPlaceEnum, buttonPlaceEnum.ordinal())];
        a.recycle();
        int color = accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? accent.data : Color.DKGRAY;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
        piecePaint.setColor(Color.WHITE);
        setWillNotDraw(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boom();
            }
        });
    }

    public void setOnBoomListener(OnBoomListener listener) {
        onBoomListener = listener;
    }

    /** The item buttons are always TextInsideCircle, the one kind there is. */
    public void setButtonEnum(ButtonEnum buttonEnum) {
    }

    public void setPiecePlaceEnum(PiecePlaceEnum piecePlaceEnum) {
        this.piecePlaceEnum = piecePlaceEnum;
        invalidate();
    }

    public PiecePlaceEnum getPiecePlaceEnum() {
        return piecePlaceEnum;
    }

    public void setButtonPlaceEnum(ButtonPlaceEnum buttonPlaceEnum) {
        this.buttonPlaceEnum = buttonPlaceEnum;
    }

    public void addBuilder(BoomButtonBuilder builder) {
        builders.add(builder);
    }

    public void clearBuilders() {
        builders.clear();
    }

    /** Dots on a small ring in the middle of the button, one per piece. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = piecePlaceEnum.pieceNumber();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float ring = Math.min(cx, cy) / 3f, dot = Math.max(1f, Math.min(cx, cy) / 10f);
        for (int i = 0; i < n; i++) {
            double angle = 2 * Math.PI * i / n - Math.PI / 2;
            canvas.drawCircle(cx + (float) (ring * Math.cos(angle)), cy + (float) (ring * Math.sin(angle)), dot, piecePaint);
        }
    }

    /** Opens the item buttons. */
    public void boom() {
        // Unlike the library, which throws when the number of builders does not match the piece
        // count, this accepts any number of builders and lays them out in rows, repeating the last
        // row count (seven builders under SC_5_1 give rows of 3, 2 and 2).
        if (shownMenu != null || builders.isEmpty()) return;
        if (onBoomListener != null) onBoomListener.onBoomWillShow();
        Context context = getContext();
        final FrameLayout menu = new FrameLayout(context);
        menu.setBackgroundColor(0x88000000);
        menu.setClickable(true);
        menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBoomListener != null) onBoomListener.onBackgroundClick();
                reboom();
            }
        });
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        int[] perRow = buttonPlaceEnum.rows();
        int index = 0, margin = Util.dp2px(8);
        for (int r = 0; index < builders.size(); r++) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            int count = r < perRow.length ? perRow[r] : perRow[perRow.length - 1];
            for (int c = 0; c < count && index < builders.size(); c++, index++) {
                final int position = index;
                final BoomButton button = builders.get(index).build(context);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onBoomListener != null) onBoomListener.onClicked(position, button);
                        reboom();
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        button.getLayoutParams().width, button.getLayoutParams().height);
                lp.setMargins(margin, margin, margin, margin);
                row.addView(button, lp);
            }
            rows.addView(row);
        }
        menu.addView(rows, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        shownMenu = menu;
        // The menu only fades in over 200 ms; the library's animation of the item buttons flying
        // out from the menu button is not reproduced.
        menu.setAlpha(0f);
        ((ViewGroup) getRootView()).addView(menu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menu.animate().alpha(1f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (onBoomListener != null) onBoomListener.onBoomDidShow();
            }
        });
    }

    /** Closes the opened item buttons. */
    private void reboom() {
        // The library makes reboom public, so callers can close the menu themselves; here it is
        // private, and only a tap on an item or on the dimmed background closes the menu.
        final FrameLayout menu = shownMenu;
        if (menu == null) return;
        shownMenu = null;
        if (onBoomListener != null) onBoomListener.onBoomWillHide();
        menu.setClickable(false);
        menu.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (menu.getParent() != null) ((ViewGroup) menu.getParent()).removeView(menu);
                if (onBoomListener != null) onBoomListener.onBoomDidHide();
            }
        });
    }
}
