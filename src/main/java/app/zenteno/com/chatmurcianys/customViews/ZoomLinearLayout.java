/*
 * Every touch reaches onTouchEvent, which first feeds it to a ScaleGestureDetector, then tracks
 * the finger for panning, and finally forwards it to a GestureTouchListener that reports presses.
 * The current scale is shared state: the pinch callback changes it, and both pinch and pan call
 * applyTransform, which sets the first child's scale and clamps its translation.
 * setOnGestureListener wraps the caller's listener so that the toolbar toggle runs before the
 * caller hears the tap.
 */
package app.zenteno.com.chatmurcianys.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

/**
 * A LinearLayout whose first child can be pinch-zoomed (1x to 4x) and, while zoomed, dragged
 * within its bounds. A middle tap shows or hides the toolbar; a pinch hides it. Taps and presses
 * also go to the gesture listener, if one is set.
 */
public class ZoomLinearLayout extends LinearLayout {

    /**
     * The upper bound of the zoom; onScale clamps the lower bound to 1, so the child never shrinks
     * below its laid-out size.
     */
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector scaleDetector;
    private GestureTouchListener gestureTouchListener;
    private Toolbar toolbar;
    /**
     * 1 means not zoomed; panning is allowed only above 1.
     */
    private float scale = 1f;
    /**
     * The previous finger position, from which each move's drag distance is taken.
     */
    private float lastX, lastY;

    public ZoomLinearLayout(Context context) {
        this(context, null);
    }

    public ZoomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (toolbar != null) toolbar.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, scale 3.5 times factor 1.5 gives 5.25, which is clamped to 4, and
                // 1.2 times factor 0.5 gives 0.6, which is clamped to 1.
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // No drag here; re-clamping the existing translation pulls the child back inside
                // the smaller bounds as it zooms out.
                applyTransform(0, 0);
                return true;
            }
        });
        // Installs a wrapper even when no listener is given, because onTouchEvent calls
        // gestureTouchListener with no null check.
        setOnGestureListener(null);
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setOnGestureListener(final GestureTouchListener.GestureListener listener) {
        // Each call replaces the previous wrapper; true makes the wrapper also report when a press
        // starts and ends.
        gestureTouchListener = new GestureTouchListener(getContext(), new GestureTouchListener.GestureListener() {
            @Override
            public void onGesture(String gesture) {
                // Only a middle tap toggles the toolbar; side taps pass straight through to the
                // caller.
                if ("tapped".equals(gesture) && toolbar != null)
                    toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (listener != null) listener.onGesture(gesture);
            }

            @Override
            public void onTouchStateChanged(boolean isPressed) {
                if (listener != null) listener.onTouchStateChanged(isPressed);
            }
        }, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so isInProgress below already reflects this
        // event.
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When one of two fingers lifts, dragging continues from the finger that stays: if
            // index 0 lifted, it uses index 1, otherwise index 0. Without this, the next move
            // would jump by the distance between the two fingers.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Pans only while zoomed and not pinching, so a pinch does not also drag the child.
            if (!scaleDetector.isInProgress() && scale > 1f)
                applyTransform(event.getX() - lastX, event.getY() - lastY);
            // Updated on every move, even without panning, so a drag after a pinch starts from
            // where the finger is now.
            lastX = event.getX();
            lastY = event.getY();
        }
        // Returning true consumes every event, so this layout receives the whole gesture,
        // including the up that ends a tap.
        gestureTouchListener.onTouch(this, event);
        return true;
    }

    /**
     * Scales the child and moves it by (dx, dy), keeping its edges outside this layout's edges.
     */
    private void applyTransform(float dx, float dy) {
        if (getChildCount() == 0) return;
        View child = getChildAt(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // The child scales about its centre, so it overhangs by half its extra size on each side.
        // For example, width 1000 at scale 2 gives maxX 500, and a translation beyond ±500 would
        // show a gap. At scale 1 the bound is 0, so the child snaps back.
        float maxX = child.getWidth() * (scale - 1) / 2;
        float maxY = child.getHeight() * (scale - 1) / 2;
        child.setTranslationX(Math.max(-maxX, Math.min(maxX, child.getTranslationX() + dx)));
        child.setTranslationY(Math.max(-maxY, Math.min(maxY, child.getTranslationY() + dy)));
    }
}
