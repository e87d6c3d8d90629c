// Stand-in for the YouTube Android Player API (see YouTubePlayerSupportFragmentX): the player the YouTube app
// would host. It keeps the cued video and whether it plays, and tells the listeners on the main looper; no video
// is streamed here.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Only onLoading, onLoaded, onPlaying and onVideoStarted are ever sent. Nothing pauses, buffers or
 * ends, so onVideoEnded never comes, unlike a real YouTube player. The chosen player style is
 * stored but changes nothing on screen.
 */
final class HostPlayer implements YouTubePlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private PlaybackEventListener playbackListener;
    private PlayerStateChangeListener stateListener;
    private PlayerStyle style = PlayerStyle.DEFAULT;
    private String videoId;
    private boolean loaded;
    private boolean started;
    private boolean playing;
    private boolean released;

    @Override
    public void cueVideo(final String id) {
        checkNotReleased();
        videoId = id;
        loaded = false;
        started = false;
        playing = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (released || !id.equals(videoId)) {
                    return;
                }
                if (stateListener != null) {
                    stateListener.onLoading();
                }
                loaded = true;
                if (stateListener != null) {
                    stateListener.onLoaded(id);
                }
            }
        });
    }

    @Override
    public void play() {
        checkNotReleased();
        if (videoId == null || playing) {
            return;
        }
        playing = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (released || !playing) {
                    return;
                }
                if (playbackListener != null) {
                    playbackListener.onPlaying();
                }
                if (!started) {
                    started = true;
                    if (stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                }
            }
        });
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        playbackListener = null;
        stateListener = null;
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        checkNotReleased();
        this.style = style;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        checkNotReleased();
        playbackListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        checkNotReleased();
        stateListener = listener;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }
}
