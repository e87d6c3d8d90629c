// Stand-in for the Facebook Audience Network (an ad service; see AudienceNetworkAds): an ad.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
