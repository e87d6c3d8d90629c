/*
 * Holds three integer view identifiers as compile-time constants.
 */
package app.resids.views;

public abstract class ViewResIds {

    public static final int firstViewId = 2131362748;
    public static final int secondViewId = 2131363945;
    public static final int thirdViewId = 2131364267;

}
