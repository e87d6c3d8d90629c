// Stand-in for Google Mobile Ads (an ad service that can't be had here; see MobileAds): an error handed to the app's
// ad callbacks. The app reads nothing from it, so it carries nothing.
package com.google.android.gms.ads;

public class AdError {
    AdError() {
    }
}
