/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package app.resids.misc;

public abstract class StringResIds {

    public static final int resId = 2132017442;
}
