package app.zenteno.com.chatmurcianys.customViews;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns single taps on a view into "tap_left" (left third), "tap_right" (right third) or "tapped"
 * (middle). With reportPress the listener also hears when a finger goes down and when the last
 * one is lifted, so a held press can pause a story.
 */
public class GestureTouchListener implements View.OnTouchListener {

    public interface GestureListener {
        void onGesture(String gesture);

        void onTouchStateChanged(boolean isPressed);
    }

    private final GestureListener listener;
    private final GestureDetector detector;
    private final boolean reportPress;
    private int width;

    public GestureTouchListener(Context context, GestureListener listener, boolean reportPress) {
        this.listener = listener;
        this.reportPress = reportPress;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GestureTouchListener.this.listener.onGesture(zoneOf(e.getX()));
                return true;
            }
        });
    }

    private String zoneOf(float x) {
        if (x < width / 3f) return "tap_left";
        if (x > width * 2 / 3f) return "tap_right";
        return "tapped";
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        width = view.getWidth();
        int action = event.getActionMasked();
        if (reportPress && action == MotionEvent.ACTION_DOWN) {
            listener.onTouchStateChanged(true);
        } else if (reportPress && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            listener.onTouchStateChanged(false);
        }
        detector.onTouchEvent(event);
        return true;
    }
}
