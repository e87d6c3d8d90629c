// Stand-in for Google Mobile Ads (an ad service that can't be had here): initialising works, and every ad load
// fails with "no fill" through the listener the caller passes, on the main looper, so the app's own fallbacks run.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    /** There is nothing to set up for an ad service that never fills. */
    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Answers a load: there is no ad to serve, so the failure goes to the listener on the main looper. */
    static void failLoad(final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(noFill());
                }
            }
        });
    }

    /** The answer to every load (public for the rewarded ad, in another package; not in the real SDK). */
    public static LoadAdError noFill() {
        return new LoadAdError();
    }
}
