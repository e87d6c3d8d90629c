/*
 * Lets the user drag a view around inside its parent by touch, and treats a short press as a
 * click. The first ACTION_DOWN records the press time, caches the view's and parent's sizes
 * through updateBounds if needed, and stores the offset from the raw touch point to the view's
 * position. Later events clamp that position to the parent's rectangle and move the view at once.
 * ACTION_UP or ACTION_CANCEL ends the drag, tells the optional OnDragActionListener, and clicks
 * the view if the press lasted under 90 ms. The cached sizes stay until initListener clears
 * isInitialized.
 */
package app.zenteno.com.chatmurcianys.customViews;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnDragTouchListener implements View.OnTouchListener {

    private static final String TAG = "OnDragTouchListener";
    private Context context;
    private GestureDetector gestureDetector;
    /**
     * Wall-clock time in milliseconds of the ACTION_DOWN that started the current drag; used to
     * tell a click from a drag.
     */
    private long pressStart = 0;

    private int width;
    private int height;
    private float maxLeft;
    private float maxRight;
    private float maxTop;
    private float maxBottom;

    /**
     * Offset from the raw touch point to the view's position, so raw coordinate plus offset gives
     * the new view position. For example, view x 100 and touch raw x 250 give dX -150, and a move
     * to raw x 300 places the view at 150.
     */
    private float dX;
    private float dY;

    private View mView;
    private View mParent;

    private boolean isDragging;
    /**
     * Sizes are captured lazily on the first press, because the view and parent have real sizes
     * only after layout.
     */
    private boolean isInitialized = false;

    private OnDragActionListener mOnDragActionListener;

    private float xWhenAttached;
    private float yWhenAttached;

    public OnDragTouchListener(View view) {
        this(view, (View) view.getParent(), null);
    }

    public OnDragTouchListener(View view, View parent, Context context) {
        this(view, parent, null, context);
    }

    public OnDragTouchListener(View view, View parent, OnDragActionListener onDragActionListener, Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new SingleTapConfirm());

        initListener(view, parent);

        setOnDragActionListener(onDragActionListener);
    }

    public OnDragTouchListener(View view, OnDragActionListener onDragActionListener, Context context) {
        this(view, (View) view.getParent(), onDragActionListener, context);
    }

    private static class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    public void setOnDragActionListener(OnDragActionListener onDragActionListener) {
        mOnDragActionListener = onDragActionListener;
    }

    /**
     * Swaps the dragged view and its parent and forces the sizes to be read again on the next
     * press.
     */
    public void initListener(View view, View parent) {
        mView = view;
        mParent = parent;
        isDragging = false;
        isInitialized = false;
    }

    public void updateBounds() {
        updateViewBounds();
        updateParentBounds();
        isInitialized = true;
    }

    public void updateViewBounds() {
        width = mView.getWidth();
        xWhenAttached = mView.getX();
        dX = 0f;

        height = mView.getHeight();
        yWhenAttached = mView.getY();
        dY = 0f;
    }

    /**
     * Limits start at 0 because the view's x and y are measured from the parent's own origin.
     */
    public void updateParentBounds() {
        maxLeft = 0f;
        maxRight = mParent.getWidth() + 0f;
        maxTop = 0f;
        maxBottom = 0f + mParent.getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // While no drag is active, only ACTION_DOWN is consumed. Returning false for anything else
        // lets other handlers see it.
        if(!isDragging) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressStart = System.currentTimeMillis();//init the timing.

                isDragging = true;
                if (!isInitialized) {
                    updateBounds();
                }
                dX = v.getX() - event.getRawX();
                dY = v.getY() - event.getRawY();

                if (mOnDragActionListener != null) {
                    mOnDragActionListener.onDragStart(mView);
                }
                return true;
            }
            return false;

        } else {
            float[] bounds = new float[4];

            // Clamp the left edge first, then the right edge. With width 100, maxRight 500 and a
            // wanted left of 450, the right edge 550 becomes 500 and the left edge 400. A view
            // wider than the parent therefore ends up with a negative left edge.
            bounds[0] = event.getRawX() + dX;
            if (bounds[0] < maxLeft) bounds[0] = maxLeft;
            bounds[2] = bounds[0] + width;
            if (bounds[2] > maxRight) {
                bounds[2] = maxRight;
                bounds[0] = bounds[2] - width;
            }

            bounds[1] = event.getRawY() + dY;
            if (bounds[1] < maxTop) bounds[1] = maxTop;
            bounds[3] = bounds[1] + height;
            if (bounds[3] > maxBottom) {
                bounds[3] = maxBottom;
                bounds[1] = bounds[3] - height;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Duration 0 moves the view straight to the clamped spot on every move event.
                    mView.animate()
                            .x(bounds[0])
                            .y(bounds[1])
                            .setDuration(0)
                            .start();
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Cancel is handled like a release, so a short cancelled press is also
                    // clicked. The click comes after onDragFinish has reset the drag state.
                    long pressDuration = (System.currentTimeMillis() - pressStart);
                    onDragFinish();
                    if (pressDuration < 90) {
                        v.performClick();
                    }
                }
            }
        }
        return true;
    }

    private void onDragFinish() {
        if (mOnDragActionListener != null) {
            mOnDragActionListener.onDragEnd(mView);
        }
        dX = 0f;
        dY = 0f;
        isDragging = false;
    }

    public interface OnDragActionListener {
        public void onDragStart(View view);

        public void onDragEnd(View view);
    }
}
