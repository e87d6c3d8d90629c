// Stand-in for Google Mobile Ads (an ad service that can't be had here; see MobileAds): events of a banner or ad loader.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
