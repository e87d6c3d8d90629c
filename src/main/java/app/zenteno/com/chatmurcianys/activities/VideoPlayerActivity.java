/*
 * Plays one video with ExoPlayer from a URI passed in the intent, with the sender name and message
 * time as toolbar title and subtitle. The player is built in initializePlayer and released in
 * releasePlayer at lifecycle points chosen by API level. A listener ties playback state to the
 * play image, toolbar, controller and keep-screen-on flag, while taps on the video surface toggle
 * toolbar and controls with a delayed auto-hide. The play image restarts the video after it ends.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.Objects;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;

public class VideoPlayerActivity
        extends AppCompatActivity
{

    private ExoPlayer player;
    private StyledPlayerView playerView;
    private ImageView playImage;
    private Toolbar toolbar;

    private String senderName;
    private String videoPath;
    private String messageTime;

    /**
     * Posts only the delayed toolbar hide, and at most one hide is pending at a time.
     */
    private final Handler handler = new Handler();

    private void readIntentExtras()
    {
        Intent intent = getIntent();
        senderName = intent.getStringExtra("SenderName");
        videoPath = intent.getStringExtra("VideoPath");
        messageTime = intent.getStringExtra("MessageTime");
    }

    private void initializePlayer()
    {
        // A new player is built on each call, so the previous one must already have been released.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        // Controls never appear on their own; they show on a tap or when playback ends and hide
        // after 3000 ms.
        playerView.setControllerAutoShow(false);
        playerView.setControllerShowTimeoutMs(3000);

        // videoPath is taken straight from the "VideoPath" extra and parsed as a URI.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoPath));

        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);

        // Hidden during playback; it reappears only in the ended state.
        playImage.setVisibility(View.GONE);

        player.addListener(new Player.Listener()
        {
            @Override
            public void onPlayerError(final PlaybackException error)
            {
            }

            @Override
            public void onPlaybackStateChanged(final int playbackState)
            {
                // 4: playback ended, 3: ready to play
                if (playbackState == 4) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    playImage.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                    playerView.showController();
                } else {
                    if (playbackState == 3) {
                        playImage.setVisibility(View.GONE);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        toolbar.setVisibility(View.GONE);
                        playerView.hideController();
                    }
                }
            }

            @Override
            public void onIsLoadingChanged(final boolean isLoading)
            {
                if (isLoading) {
                    // The buffering spinner follows the player's loading flag exactly.
                    playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
                } else {
                    playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_NEVER);
                }
            }

            @Override
            public void onRepeatModeChanged(final int value)
            {
            }
        });

        // Taps are taken on the video surface, not the whole player view; requireNonNull makes a
        // view without a surface fail here at once.
        Objects.requireNonNull(playerView.getVideoSurfaceView()).setOnClickListener(this::onPlayerViewClicked);
    }

    private void bindViews()
    {
        playImage = findViewById(R.id.videoPlayer_ivPlayVideo);
        playerView = findViewById(R.id.videoPlayer_playerView);
    }

    private void releasePlayer()
    {
        player.release();
        // Clearing the field lets onResume detect that a new player is needed.
        player = null;
    }

    private void toggleControls()
    {
        // Toolbar and controller flip independently, so they can drift apart, for example after
        // the delayed hide removes only the toolbar.
        toolbar.setVisibility(toolbar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

        if (playerView.isControllerFullyVisible()) {
            playerView.hideController();
        } else {
            playerView.showController();
        }

        // Every toggle queues its own hide 5000 ms later. This applies even when the toggle just
        // showed the toolbar; a new toggle replaces any hide still pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::hideToolbar, 5000);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Found before bindViews; the blank title set here is replaced with the sender name once
        // the extras are read.
        toolbar = findViewById(R.id.videoPlayer_tbToolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        bindViews();
        readIntentExtras();

        toolbar.setTitle(senderName);
        toolbar.setSubtitle(messageTime);

        playImage.setOnClickListener(this::onPlayImageClicked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    // Up to API 23 the player lives between onResume and onPause, above that between onStart and onStop
    @Override
    protected void onPause()
    {
        super.onPause();

        if (Util.SDK_INT <= 23) {
            releasePlayer();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Above API 23, onStart has already built a player, so this only builds one if the field
        // is still null.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (Util.SDK_INT > 23) {
            initializePlayer();
            // The screen stays on from here until playback ends or the player is released.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    private void onPlayerViewClicked(View view)
    {
        toggleControls();
    }

    private void onPlayImageClicked(View view)
    {
        // Seeking to 1 ms with play-when-ready still set replays from the start; reaching the
        // ready state then hides this image and the toolbar again.
        player.seekTo(1);
    }

    private void hideToolbar()
    {
        toolbar.setVisibility(View.GONE);
    }

}
