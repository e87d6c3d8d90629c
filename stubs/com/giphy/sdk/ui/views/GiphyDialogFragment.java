// Stand-in for the Giphy SDK (a GIF service that can't be had here; see ui/Giphy): the GIF picker. With no GIF service it shows an empty
// sheet and selects nothing; closing it tells the listener onDismissed.
package com.giphy.sdk.ui.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;

public class GiphyDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    private GPHSettings settings = new GPHSettings();
    private GifSelectionListener gifSelectionListener;

    public void setGifSelectionListener(GifSelectionListener listener) {
        gifSelectionListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (gifSelectionListener != null) {
            gifSelectionListener.onDismissed(settings.getSelectedContentType());
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public GiphyDialogFragment newInstance(GPHSettings settings) {
            GiphyDialogFragment fragment = new GiphyDialogFragment();
            fragment.settings = settings;
            return fragment;
        }
    }

    public interface GifSelectionListener {
        void onGifSelected(Media media, String searchTerm, GPHContentType selectedContentType);

        void onDismissed(GPHContentType selectedContentType);

        void didSearchTerm(String term);
    }
}
