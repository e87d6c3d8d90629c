package percentlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import app.zenteno.com.chatmurcianys.R;

/**
 * Helper for layouts that want to support percentage based dimensions.
 * It is not a ViewGroup itself, but applies percentage based sizes and margins
 * to the children of a host ViewGroup and restores them afterwards.
 */
public class PercentLayoutHelper {

    private final ViewGroup hostView;

    /**
     * Constructs a PercentLayoutHelper object to support ViewGroups that need
     * to calculate percent based dimensions.
     *
     * @param host ViewGroup to be supported by this helper.
     */
    public PercentLayoutHelper(ViewGroup host) {

        if (host == null) {
            throw new IllegalArgumentException("host must be non-null");
        }
        this.hostView = host;
    }

    /**
     * Helper method to be called from {@link ViewGroup.LayoutParams#setBaseAttributes} override
     * for percentage support.
     */
    public static void setDimensions(final ViewGroup.LayoutParams dest,
                                     final TypedArray array, int widthDefId, int heightDefId) {
        // An absent layout_width or layout_height becomes 0 rather than an error, so a child may
        // give only a percentage. A 0 dimension is also what fillLayoutParams may derive from the
        // aspect ratio.
        dest.width = array.getLayoutDimension(widthDefId, 0);
        dest.height = array.getLayoutDimension(heightDefId, 0);
    }

    /**
     * Helper method to be called from {@link ViewGroup.LayoutParams#LayoutParams(Context,
     * AttributeSet)} override for percentage support.
     *
     * @return the PercentLayoutInfo built from the attributes present in attrs, or null
     * if none found.
     */
    public static PercentLayoutInfo parseAttributes(final Context context,
                                                    final AttributeSet attrs) {
        // Every attribute is read with -1 as the absent value. With base and pbase of 1, "50%" and
        // "50%p" both read as 0.5. info stays null until at least one attribute is present.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);

        float pWidth = array.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
        PercentLayoutInfo info = null;
        if (pWidth != -1f) {
            info = new PercentLayoutInfo();
            info.width = pWidth;
        }
        float pHeight = array.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
        if (pHeight != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.height = pHeight;
        }
        // The all-sides margin is read before the per-side ones, so a per-side value read later
        // overrides it on that side.
        float ps = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginPercent, 1, 1, -1f);
        if (ps != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.leftMargin = ps;
            info.topMargin = ps;
            info.rightMargin = ps;
            info.bottomMargin = ps;
        }
        float psLeft = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, -1f);
        if (psLeft != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.leftMargin = psLeft;
        }
        float psTop = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginTopPercent, 1, 1, -1f);
        if (psTop != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.topMargin = psTop;
        }
        float psRight = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginRightPercent, 1, 1, -1f);
        if (psRight != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.rightMargin = psRight;
        }
        float psBottom = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginBottomPercent, 1, 1, -1f);
        if (psBottom != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.bottomMargin = psBottom;
        }
        float psStart = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginStartPercent, 1, 1, -1f);
        if (psStart != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.startMargin = psStart;
        }
        float psEnd = array.getFraction(R.styleable.PercentLayout_Layout_layout_marginEndPercent, 1, 1, -1f);
        if (psEnd != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.endMargin = psEnd;
        }
        float aspectRatio = array.getFraction(R.styleable.PercentLayout_Layout_layout_aspectRatio, 1, 1, -1f);
        if (aspectRatio != -1f) {
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            info.aspectRatio = aspectRatio;
        }
        // Recycle only after the last read; the array must not be used afterwards.
        array.recycle();
        return info;
    }

    /**
     * True only when the child reported MEASURED_STATE_TOO_SMALL for its height, has a percentage
     * height and originally asked for WRAP_CONTENT.
     */
    private static boolean needsHeightRemeasure(final View view, final PercentLayoutInfo info) {
        final boolean wrappingHeight =
            (view.getMeasuredHeightAndState() & View.MEASURED_STATE_MASK) == View.MEASURED_STATE_TOO_SMALL;
        final boolean hasPercentHeight = info.height >= 0.0f;
        return wrappingHeight && hasPercentHeight
            && info.preservedParams.height == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Width counterpart of needsHeightRemeasure, with the same three conditions.
     */
    private static boolean needsWidthRemeasure(final View view, final PercentLayoutInfo info) {
        final boolean wrappingWidth =
            (view.getMeasuredWidthAndState() & View.MEASURED_STATE_MASK) == View.MEASURED_STATE_TOO_SMALL;
        final boolean hasPercentWidth = info.width >= 0.0f;
        return wrappingWidth && hasPercentWidth
            && info.preservedParams.width == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Iterates over children and changes their width and height to one calculated from percentage
     * values.
     *
     * @param widthMeasureSpec  Width MeasureSpec of the parent ViewGroup.
     * @param heightMeasureSpec Height MeasureSpec of the parent ViewGroup.
     */
    public void measureChildrenPercent(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The percentage base is the spec size minus padding. For example, size 1000 with padding
        // 20 and 20 gives 960, so a width of 0.5 becomes 480.
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec) - hostView.getPaddingLeft() - hostView.getPaddingRight();
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec) - hostView.getPaddingTop() - hostView.getPaddingBottom();

        final int N = hostView.getChildCount();
        for (int i = 0; i < N; i++) {
            final View view = hostView.getChildAt(i);

            final ViewGroup.LayoutParams params = view.getLayoutParams();
            // Children whose params carry no percentage info are left untouched.
            if (params instanceof PercentLayoutInfoProvider) {
                final PercentLayoutInfo info =
                    ((PercentLayoutInfoProvider) params).getPercentLayoutInfo();
                if (info != null) {
                    // Margin params also get their margins computed; other params get only width
                    // and height.
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        info.fillMarginLayoutParams(view, (ViewGroup.MarginLayoutParams) params,
                            widthSize, heightSize);
                    } else {
                        info.fillLayoutParams(params, widthSize, heightSize);
                    }
                }
            }
        }
    }

    /**
     * Iterates over children and checks if any of them would like to get more space than it
     * received through the percentage dimension. A child that was measured too small and whose
     * original width or height was `WRAP_CONTENT` gets that dimension set back to `WRAP_CONTENT`.
     *
     * @return True if the measure phase needs to be rerun because one of the children would like
     * to receive more space.
     */
    public boolean checkForRemeasure() {
        // Must run after the host measured the children, since it reads their measured state.
        // Every child is checked, so all of them get WRAP_CONTENT before the single second pass.
        final int N = hostView.getChildCount();
        boolean shouldRemeasure = false;
        for (int i = 0; i < N; i++) {
            final View view = hostView.getChildAt(i);

            final ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof PercentLayoutInfoProvider) {
                final PercentLayoutInfo info =
                    ((PercentLayoutInfoProvider) params).getPercentLayoutInfo();
                if (info != null) {
                    if (needsWidthRemeasure(view, info)) {
                        shouldRemeasure = true;
                        // Overrides the percentage size only until restore; the declared value is
                        // still in preservedParams.
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    if (needsHeightRemeasure(view, info)) {
                        shouldRemeasure = true;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            }
        }
        return shouldRemeasure;
    }


    /**
     * Iterates over children and restores their original dimensions that were changed for
     * percentage values. Calling this method only makes sense if you previously called
     * {@link PercentLayoutHelper#measureChildrenPercent(int, int)}.
     */
    public void restoreOriginalParams() {
        // Must follow measureChildrenPercent for the same children, since it writes back whatever
        // that call saved.
        final int N = hostView.getChildCount();
        for (int i = 0; i < N; i++) {
            final View view = hostView.getChildAt(i);

            final ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof PercentLayoutInfoProvider) {
                final PercentLayoutInfo info =
                    ((PercentLayoutInfoProvider) params).getPercentLayoutInfo();
                if (info != null) {
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        info.restoreMarginLayoutParams((ViewGroup.MarginLayoutParams) params);
                    } else {
                        info.restoreLayoutParams(params);
                    }
                }
            }
        }
    }

    /**
     * Container for information about percentage dimensions and margins.
     */
    public static class PercentLayoutInfo {

        /**
         * Width as a fraction of the parent's width, or a negative value if not set.
         */
        public float width = -1f;

        /**
         * Height as a fraction of the parent's height, or a negative value if not set.
         */
        public float height = -1f;

        /**
         * Left margin as a fraction of the parent's width, or a negative value if not set.
         */
        public float leftMargin = -1f;

        /**
         * Top margin as a fraction of the parent's height, or a negative value if not set.
         */
        public float topMargin = -1f;

        /**
         * Right margin as a fraction of the parent's width, or a negative value if not set.
         */
        public float rightMargin = -1f;

        /**
         * Bottom margin as a fraction of the parent's height, or a negative value if not set.
         */
        public float bottomMargin = -1f;

        /**
         * Start margin as a fraction of the parent's width, or a negative value if not set.
         */
        public float startMargin = -1f;

        /**
         * End margin as a fraction of the parent's width, or a negative value if not set.
         */
        public float endMargin = -1f;

        /**
         * Aspect ratio (width / height) used to derive one dimension from the other.
         */
        public float aspectRatio;

        /**
         * One saved copy per info object, overwritten on each fill. A second fill without a
         * restore in between would save the percentage values as the declared ones.
         */
        final SizeAwareMarginParams preservedParams = new SizeAwareMarginParams(0, 0);

        public PercentLayoutInfo() {
        }

        /**
         * Fills ViewGroup.LayoutParams dimensions based on stored percentage ratios.
         *
         * @param params       LayoutParams to modify.
         * @param widthParent  width of the parent (the percentage base for width).
         * @param heightParent height of the parent (the percentage base for height).
         */
        public void fillLayoutParams(final ViewGroup.LayoutParams params,
                                     final int widthParent,
                                     final int heightParent) {
            // preserve original layout params
            preservedParams.width = params.width;
            preservedParams.height = params.height;

            // A dimension without a percentage value is derived from the aspect ratio if it is 0
            // or was derived from it in a previous pass
            boolean widthSwap = false;
            boolean heightSwap = false;
            if ((preservedParams.haveHeight || params.width == 0) && width < 0f) {
                widthSwap = true;
            }

            if ((preservedParams.haveWidth || params.height == 0) && height < 0f) {
                heightSwap = true;
            }
            // For example, widthParent 960 and width 0.5 give 480. Math.round rounds half up, so
            // 0.25 of 301 (75.25) gives 75.
            if (width >= 0f) {
                params.width = Math.round(widthParent * width);
            }
            if (height >= 0f) {
                params.height = Math.round(heightParent * height);
            }

            // Override width or height according to aspect ratio for one of them, if the aspect
            // ratio is greater or equal to 0.
            if (aspectRatio >= 0f) {
                // For example, height 0.25 of 800 gives 200, and an aspectRatio of 1.5 makes the
                // width 300.
                if (widthSwap) {
                    params.width = Math.round(params.height * aspectRatio);
                    // Flags the width as derived, so restoreLayoutParams leaves it in place
                    // instead of writing back the saved width.
                    preservedParams.haveHeight = true;
                }
                if (heightSwap) {
                    // Uses params.width as it stands, percentage or declared. For example, width
                    // 300 with aspectRatio 1.5 gives a height of 200.
                    params.height = Math.round(params.width / aspectRatio);
                    preservedParams.haveWidth = true;
                }
            }
        }

        /**
         * Fills ViewGroup.MarginLayoutParams dimensions and margins based on stored percentage
         * ratios. Should be called for margin layout params of the child.
         *
         * @param view         View to which the parameters belong, may be null. Used to resolve
         *                     the layout direction when start or end margins are set.
         * @param params       The params to modify.
         * @param widthParent  width of the parent (the percentage base for width).
         * @param heightParent height of the parent (the percentage base for height).
         */
        public void fillMarginLayoutParams(final View view, final ViewGroup.MarginLayoutParams params,
                                           final int widthParent, final int heightParent) {
            // Dimensions come first. The margins are saved only afterwards and from params, so the
            // saved margins are the declared ones.
            fillLayoutParams(params, widthParent, heightParent);
            preservedParams.leftMargin = params.leftMargin;
            preservedParams.topMargin = params.topMargin;
            preservedParams.rightMargin = params.rightMargin;
            preservedParams.bottomMargin = params.bottomMargin;
            MarginLayoutParamsCompat.setMarginStart(preservedParams, MarginLayoutParamsCompat.getMarginStart(params));
            MarginLayoutParamsCompat.setMarginEnd(preservedParams, MarginLayoutParamsCompat.getMarginEnd(params));
            if (leftMargin >= 0f) {
                // Horizontal margins use the parent width and vertical ones the parent height. For
                // example, leftMargin 0.1 of 960 gives 96.
                params.leftMargin = Math.round(widthParent * leftMargin);
            }
            if (topMargin >= 0f) {
                params.topMargin = Math.round(heightParent * topMargin);
            }
            if (rightMargin >= 0f) {
                params.rightMargin = Math.round(widthParent * rightMargin);
            }
            if (bottomMargin >= 0f) {
                params.bottomMargin = Math.round(heightParent * bottomMargin);
            }
            boolean marginsRelativeSet = false;
            if (startMargin >= 0f) {
                MarginLayoutParamsCompat.setMarginStart(params,  Math.round(widthParent * startMargin));
                marginsRelativeSet = true;
            }
            if (endMargin >= 0f) {
                MarginLayoutParamsCompat.setMarginEnd(params, Math.round(widthParent * endMargin));
                marginsRelativeSet = true;
            }
            // Runs only when a start or end margin was applied and a view was given; a null view
            // skips it.
            if (marginsRelativeSet && view != null) {
                MarginLayoutParamsCompat.resolveLayoutDirection(params, ViewCompat.getLayoutDirection(view));
            }
        }

        /**
         * Restores original dimensions after they were changed for percentage based
         * values. Calling this method only makes sense if you previously called
         * {@link PercentLayoutHelper.PercentLayoutInfo#fillLayoutParams(ViewGroup.LayoutParams,
         * int, int)}.
         *
         * @param params LayoutParams to modify.
         */
        public void restoreLayoutParams(final ViewGroup.LayoutParams params) {
            // A dimension derived from the aspect ratio keeps its computed value; only the others
            // get their saved value back.
            if (!preservedParams.haveHeight) {
                params.width = preservedParams.width;
            }
            if (!preservedParams.haveWidth) {
                params.height = preservedParams.height;
            }
            // Flags are cleared so each fill decides afresh which dimension to derive.
            preservedParams.haveHeight = false;
            preservedParams.haveWidth = false;
        }

        /**
         * Restores original dimensions and margins after they were changed for percentage based
         * values. Calling this method only makes sense if you previously called
         * {@link PercentLayoutHelper.PercentLayoutInfo#fillMarginLayoutParams(View, ViewGroup
         * .MarginLayoutParams, int, int)}.
         *
         * @param params LayoutParams to modify.
         */
        public void restoreMarginLayoutParams(final ViewGroup.MarginLayoutParams params) {
            // Same restore as restoreLayoutParams, followed by the margins saved in
            // fillMarginLayoutParams.
            restoreLayoutParams(params);
            params.leftMargin = preservedParams.leftMargin;
            params.topMargin = preservedParams.topMargin;
            params.rightMargin = preservedParams.rightMargin;
            params.bottomMargin = preservedParams.bottomMargin;
            MarginLayoutParamsCompat.setMarginStart(params, MarginLayoutParamsCompat.getMarginStart(preservedParams));
            MarginLayoutParamsCompat.setMarginEnd(params, MarginLayoutParamsCompat.getMarginEnd(preservedParams));
        }

        @Override
        public String toString() {
            return String.format("PercentLayoutInformation width: %f height %f, margins (%f, %f, " +
                " %f, %f, %f, %f)", width, height, leftMargin, topMargin, rightMargin, bottomMargin,
                startMargin, endMargin);
        }
    }

    /**
     * Implemented by layout params that carry percentage based dimensions.
     */
    public interface PercentLayoutInfoProvider {
        /**
         * Gets the PercentLayoutInfo object, a container for the percentage
         * based dimensions specified in the attributes of the class that implements
         * this interface.
         *
         * @return PercentLayoutInfo Object containing percentage based dimensions. May be null.
         */
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /**
     * Holds the original dimensions and margins while percentage based values are applied,
     * along with flags for dimensions derived from the aspect ratio.
     */
    static class SizeAwareMarginParams extends ViewGroup.MarginLayoutParams {
        boolean haveWidth;
        boolean haveHeight;


        public SizeAwareMarginParams(int width, int height) {
            super(width, height);
        }
    }
}
