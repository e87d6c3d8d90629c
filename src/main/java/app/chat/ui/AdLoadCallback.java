/*
 * Manages the ad slot of ChatRadioFragment2. When the Google banner fails, it swaps in the
 * fallback banner and loads that instead. When the Google banner loads, it takes the slot back and
 * shows the container. The one-element loaded array is shared with FallbackAdListener, which reads
 * it to decide whether the fallback may still take over.
 */
package app.chat.ui;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class AdLoadCallback extends AdListener {
    final ChatRadioFragment2 fragment;
    /**
     * A single-element array, so this callback can write the flag and FallbackAdListener sees the
     * change later.
     */
    final boolean[] loaded;

    AdLoadCallback(ChatRadioFragment2 fragment, boolean[] loaded) {
        this.fragment = fragment;
        this.loaded = loaded;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        loaded[0] = false;

        // Swap in the fallback banner and load it
        fragment.adContainer.removeView(fragment.gAdView);
        fragment.adContainer.addView(fragment.adView);
        fragment.adView.loadAd(
                fragment.adView.buildLoadAdConfig()
                        .withAdListener(
                                new FallbackAdListener(this)
                        ).build()
        );
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        // The parent checks make the swap safe to repeat: adding a view that already has a parent
        // would throw, and the fallback may or may not be attached at this point.
        if (fragment.adView.getParent() != null) {
            fragment.adContainer.removeView(fragment.adView);
        }

        if (fragment.gAdView.getParent() == null) {
            fragment.adContainer.addView(fragment.gAdView);
        }
        loaded[0] = true;
        fragment.adContainer.setVisibility(View.VISIBLE);
    }

}
