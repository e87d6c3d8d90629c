// Stand-in for Google Mobile Ads (an ad service that can't be had here; see MobileAds): an ad request.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
