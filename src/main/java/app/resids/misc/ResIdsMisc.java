/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package app.resids.misc;

public abstract class ResIdsMisc {

    public static final int resId = 2130968818;
}
