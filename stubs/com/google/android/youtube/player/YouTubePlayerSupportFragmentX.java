// Stand-in for the YouTube Android Player API's player fragment. The YouTube app, which hosts the real player,
// can't be had here: initialize hands the listener a player (HostPlayer) that records its state and calls its
// listeners on the main looper, but streams no video. The fragment's view stays empty.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragmentX extends Fragment implements YouTubePlayer.Provider {
    private HostPlayer player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final boolean validKey = developerKey != null && !developerKey.trim().isEmpty();
        if (validKey && player == null) {
            player = new HostPlayer();
        }
        final HostPlayer initialized = player;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (validKey) {
                    listener.onInitializationSuccess(YouTubePlayerSupportFragmentX.this, initialized, false);
                } else {
                    listener.onInitializationFailure(YouTubePlayerSupportFragmentX.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
