// Stand-in for Google Mobile Ads (an ad service that can't be had here; see MobileAds): the media of a native ad.
package com.google.android.gms.ads;

public interface MediaContent {
}
