// Stand-in for Google Mobile Ads (an ad service that can't be had here; see MobileAds): why an ad did not load,
// always "no fill" here (see MobileAds.noFill).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    LoadAdError() {
    }
}
