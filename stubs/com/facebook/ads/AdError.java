// Stand-in for the Facebook Audience Network (an ad service; see AudienceNetworkAds): why an ad did not load,
// always "no fill" here. The app reads nothing from it, so it carries nothing.
package com.facebook.ads;

public class AdError {
    AdError() {
    }
}
