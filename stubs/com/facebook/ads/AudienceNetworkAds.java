// Stand-in for the Facebook Audience Network. The served SDK loads a DEX from its assets at run time and needs
// android.support.*, so it can't run on the JVM; in this plain stand-in initialising needs nothing, and every ad
// load fails with "no fill" through the AdListener given, on the main looper, so the app's own fallbacks run.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
