/*
 * Groups integer attribute identifiers into fixed arrays and defines small index constants for
 * positions within arrays. The names do not say which array each index belongs to. The scroll
 * indices run from 0 to 2 and the layout indices from 0 to 1.
 */
package app.resids.views;

public abstract class StyleableAttrs {

    // attribute indices

    public static final int scrollNone = 0;

    public static final int scrollOne = 1;

    public static final int scrollTwo = 2;

    public static final int layoutNone = 0;

    public static final int layoutOne = 1;

    // attribute arrays

    public static final int[] firstAttrs =
            {16843173, 16843551, 16844359, 2130968630, 2130969306};

    public static final int[] secondAttrs =
            {2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191
            };

    public static final int[] thirdAttrs =
            {16844082, 16844083, 16844095, 16844143, 16844144, 2130969183, 2130969192, 2130969193, 2130969194, 2130970007};

    public static final int[] fourthAttrs = {
            16842755, 16842960, 16842961,
            };

    /**
     * Holds the first and third ids of fourthAttrs, in the same order.
     */
    public static final int[] fifthAttrs = {
            16842755, 16842961,
            };

    /**
     * This is the longest array, with twelve entries.
     */
    public static final int[] sixthAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
            };

    /**
     * Starts with the same id that opens firstAttrs.
     */
    public static final int[] seventhAttrs =
            {
            16843173, 16844052,
            };
}
