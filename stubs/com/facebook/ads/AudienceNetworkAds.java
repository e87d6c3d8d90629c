// Stand-in for the Facebook Audience Network. The served SDK loads a DEX from its assets at run time and needs
// android.support.*, so it can't run on the JVM; this plain stand-in initialises, and every ad load fails with
// "no fill" through the AdListener given, on the main looper, so the app's own fallbacks run.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static boolean initialized;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
