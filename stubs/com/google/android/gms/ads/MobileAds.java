// Stand-in for Google Mobile Ads (an ad service that can't be had here): initialising works, and every ad load
// fails with "no fill" through the listener the caller passes, on the main looper, so the app's own fallbacks run.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    static final int ERROR_CODE_NO_FILL = 3;

    private static boolean initialized;
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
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

    static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, initialized ? "No fill." : "Mobile Ads not initialized.", ERROR_DOMAIN);
    }
}
