package app.zenteno.com.chatmurcianys.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.ui.StyledPlayerView;

/**
 * A StyledPlayerView whose taps go to a gesture listener (left, right or middle third) instead of
 * the playback controls. setView chooses the view that reads the taps; it is this one by default.
 */
public class CustomPlayerView extends StyledPlayerView {

    private View touchView = this;

    public CustomPlayerView(Context context) {
        super(context);
    }

    public CustomPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setView(View view) {
        touchView = view;
    }

    public void setOnGestureListener(GestureTouchListener.GestureListener listener) {
        touchView.setOnTouchListener(new GestureTouchListener(getContext(), listener, false));
    }
}
