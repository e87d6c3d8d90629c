// Stand-in for Util of the BoomMenu library (not served here).
package com.nightonke.boommenu;

import android.content.res.Resources;

public class Util {

    private Util() {
    }

    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
