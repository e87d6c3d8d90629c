// Stand-in for Google Mobile Ads (an ad service that can't be had here; see MobileAds): the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
