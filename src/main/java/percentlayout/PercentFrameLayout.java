/*
 * Frame layout whose children can set width, height and margins as fractions of its size minus
 * padding, with PercentLayoutHelper doing the work. onMeasure writes the percentage values into
 * each child's layout params, measures, and measures again when a child originally WRAP_CONTENT
 * came out too small. onLayout then restores the original params, so the next pass starts again
 * from the inflated values. Children receive PercentFrameParams, which read the percentage
 * attributes at inflation.
 */
package percentlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Subclass of FrameLayout that calculates child's sizes
// based on percentage values specified in the attributes.
public abstract class PercentFrameLayout extends FrameLayout {

    // Helper that does all the work.
    private final PercentLayoutHelper layoutHelper;

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        layoutHelper = new PercentLayoutHelper(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Restoring must follow super.onLayout, because layout still reads the filled-in sizes and
        // margins.
        layoutHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fill comes before the first measure. checkForRemeasure sets too-small WRAP_CONTENT
        // dimensions back to WRAP_CONTENT, and only then is the second measure needed.
        layoutHelper.measureChildrenPercent(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (layoutHelper.checkForRemeasure()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected PercentFrameParams generateDefaultLayoutParams() {
        // Default params fill the parent in both directions and carry no parsed percentage info.
        return new PercentFrameParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public PercentFrameParams generateLayoutParams(AttributeSet attrs) {
        return new PercentFrameParams(getContext(), attrs);
    }

    public static class PercentFrameParams
        extends FrameLayout.LayoutParams
        implements PercentLayoutHelper.PercentLayoutInfoProvider {

        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        public PercentFrameParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            percentInfo = PercentLayoutHelper.parseAttributes(context, attrs);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Params built without attributes get an empty info object on first request. All its
            // fractions are -1, so no percentage is applied to them.
            if (this.percentInfo == null) {
                this.percentInfo = new PercentLayoutHelper.PercentLayoutInfo();
            }
            return percentInfo;
        }

        public PercentFrameParams(int width, int height) {
            super(width, height);
        }

        @Override
        protected void setBaseAttributes(TypedArray attrs,
                                         int widthAttr, int heightAttr) {
            // setDimensions reads width and height with a default of 0, so a child missing
            // layout_width or layout_height does not throw during inflation.
            PercentLayoutHelper.setDimensions(this, attrs, widthAttr, heightAttr);
        }
    }
}
