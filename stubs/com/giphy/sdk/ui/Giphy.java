// Stand-in for the Giphy SDK (a GIF service that can't be had here): configure keeps the API key; the GIF picker
// (GiphyDialogFragment) shows nothing and selects nothing.
package com.giphy.sdk.ui;

import android.content.Context;

public final class Giphy {
    public static final Giphy INSTANCE = new Giphy();

    private String apiKey;

    private Giphy() {
    }

    public void configure(Context context, String apiKey, boolean verificationMode) {
        this.apiKey = apiKey;
    }
}
