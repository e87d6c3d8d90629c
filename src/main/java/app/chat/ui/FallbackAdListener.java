/*
 * Listens to the fallback banner that AdLoadCallback loads after the Google banner fails. On
 * error, it removes the fallback view from the container. On load, it checks the shared loaded
 * flag and takes over the slot only if the Google banner has not succeeded in the meantime.
 */
package app.chat.ui;

import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

class FallbackAdListener implements AdListener {
    private final AdLoadCallback adLoadCallback;

    FallbackAdListener(AdLoadCallback adLoadCallback) {
        this.adLoadCallback = adLoadCallback;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        adLoadCallback.fragment.adContainer.removeView(adLoadCallback.fragment.adView);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only show the fallback if the primary banner has not loaded meanwhile
        if (!adLoadCallback.loaded[0]) {
            // The parent checks keep these swaps repeatable, since adding a view that already has
            // a parent throws.
            if (adLoadCallback.fragment.gAdView.getParent() != null) {
                adLoadCallback.fragment.adContainer.removeView(adLoadCallback.fragment.gAdView);
            }

            if (adLoadCallback.fragment.adView.getParent() == null) {
                adLoadCallback.fragment.adContainer.addView(adLoadCallback.fragment.adView);
            }
            adLoadCallback.fragment.adContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
