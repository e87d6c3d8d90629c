// Stand-in for the YouTube Android Player API's thumbnail view. The YouTube app, which fetches thumbnails for it,
// can't be had here: initialize hands over a loader whose every thumbnail fails with a network error (on the main
// looper), so the view keeps what the app put in it.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
    private final Handler main = new Handler(Looper.getMainLooper());

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, final OnInitializedListener listener) {
        final boolean validKey = developerKey != null && !developerKey.trim().isEmpty();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (validKey) {
                    listener.onInitializationSuccess(YouTubeThumbnailView.this, new Loader());
                } else {
                    listener.onInitializationFailure(YouTubeThumbnailView.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                }
            }
        });
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    private final class Loader implements YouTubeThumbnailLoader {
        private OnThumbnailLoadedListener listener;
        private boolean released;

        @Override
        public void setVideo(String videoId) {
            if (released) {
                throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the answer comes, as the caller may set it after setVideo.
                    if (!released && listener != null) {
                        listener.onThumbnailError(YouTubeThumbnailView.this, ErrorReason.NETWORK_ERROR);
                    }
                }
            });
        }

        @Override
        public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public void release() {
            released = true;
            listener = null;
        }
    }
}
