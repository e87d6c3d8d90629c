/*
 * Loads a language-specific list of YouTube video IDs from Firebase, then reads a YouTube API key
 * from Firebase, initializes the embedded player with it and shows the same list as a horizontal
 * playlist. The order is fixed: loadTutorVideos fills the list, loadAndPlayVideo fetches the key,
 * and a successful initialization cues the starting video, attaches the state listener and builds
 * the volume controls. The videos list, currentVideoIndex and youTubePlayer are shared by the
 * playlist clicks, the Next button and the end-of-video callback, which all cue by index. The
 * music stream volume changed by the controls is restored when the activity is destroyed.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.YoutubeAdapter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Youtube;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TutorVideosActivity
        extends AppCompatActivity
{

    private RelativeLayout parentLayout;
    private Toolbar toolbar;
    private YouTubePlayerSupportFragmentX youTubeFragment;
    private YouTubePlayer youTubePlayer;

    /**
     * Filled once by loadTutorVideos; the adapter receives this same list object, and every cue
     * (start, playlist tap, Next, video end) reads its entries by index.
     */
    private List videos = new ArrayList();
    private RecyclerView playlistView;
    private YoutubeAdapter playlistAdapter;
    /**
     * Index of the cued video, kept in step with the adapter so onVideoStarted highlights the
     * matching item.
     */
    private int currentVideoIndex;
    private Button nextButton;
    private Button skipButton;
    private boolean newUser;
    /**
     * Taken from the "firstVideo" extra, default 0; it is also the adapter's initial selection,
     * and the cue falls back to 0 when it is past the end of the list.
     */
    private int firstVideoIndex;

    private TextToSpeech textToSpeech;
    private String userName;

    /**
     * Stream volume captured when the controls are set up and written back in onDestroy, so slider
     * and mute changes do not outlive the screen.
     */
    private int originalVolume;
    private AudioManager audioManager;
    private SeekBar volumeSeekBar;
    private ImageButton muteButton;

    private void readIntentExtras()
    {
        Intent callingIntent = getIntent();

        newUser = callingIntent.getBooleanExtra("isNewUser", false);
        firstVideoIndex = callingIntent.getIntExtra("firstVideo", 0);
        userName = callingIntent.getStringExtra("name");
    }

    private void loadTutorVideos()
    {
        DatabaseReference videosRef;
        // Any default language code containing "es" reads the Spanish list; every other locale
        // reads the English one.
        if (Locale.getDefault().getLanguage().contains("es")) {
            videosRef = FirebaseDatabase.getInstance().getReference()
                    .child("tutor/es");
        } else {
            videosRef = FirebaseDatabase.getInstance().getReference()
                    .child("tutor/en");
        }
        videosRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.exists()) {
                    // Children come in the order the database returns them; each value is read as
                    // a bare video ID string and wrapped with false.
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        String videoId = data.getValue(String.class);
                        videos.add(new Youtube(videoId, false));
                    }
                    // The player starts only after the list is complete, because initialization
                    // cues an entry immediately; when the node does not exist nothing is loaded
                    // and no player is set up.
                    loadAndPlayVideo();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
        });
    }

    private void setupVolumeControls()
    {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The slider covers 0..max of STREAM_MUSIC itself, so its progress can be passed to
        // setStreamVolume unchanged.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(originalVolume);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // fromUser is ignored, so the mute button's programmatic setProgress calls below
                // also change the real stream volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        muteButton.setOnClickListener(new View.OnClickListener()
        {
            // Starts false, so the first tap mutes. Unmuting goes to the maximum, not the level
            // before muting: with max 15 and volume 7, mute sets 0 and unmute sets 15.
            boolean isMuted;

            @Override
            public void onClick(View view)
            {
                if (isMuted) {
                    muteButton.setImageResource(R.drawable.ic_speaker_white_24dp);

                    // The two-argument setProgress exists from API 24 and turns off the animation;
                    // older versions use the plain call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        volumeSeekBar.setProgress(maxVolume, false);
                    } else {
                        volumeSeekBar.setProgress(maxVolume);
                    }
                } else {

                    muteButton.setImageResource(R.drawable.ic_volume_off_24);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        volumeSeekBar.setProgress(0, false);
                    } else {
                        volumeSeekBar.setProgress(0);
                    }

                }
                isMuted = !isMuted;
            }
        });

    }

    private void setupPlaylist()
    {
        playlistView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(manager);

        // The adapter shares the videos list and preselects firstVideoIndex, matching the video
        // the player will cue first.
        playlistAdapter = new YoutubeAdapter(this, videos, firstVideoIndex, new YoutubeAdapter.YoutubeClickListener()
        {
            @Override
            public void onItemClick(int pos, View view)
            {
                // Taps that arrive before the player has finished initializing are ignored, as
                // there is nothing to cue into yet.
                if (youTubeFragment == null || youTubePlayer == null) {
                    return;
                }

                playlistAdapter.selectPosition(pos, false);

                currentVideoIndex = pos;
                // cueVideo only loads the video; playback starts in the onLoaded callback of
                // setPlayerListener.
                youTubePlayer.cueVideo(((Youtube) videos.get(pos)).getVideoId());
            }
        }, false);

        playlistView.setAdapter(playlistAdapter);

        // Skip closes the tutorial; Next advances with the same wrap-around as when a video ends.
        skipButton.setOnClickListener(this::onSkipClicked);
        nextButton.setOnClickListener(this::onNextClicked);
    }

    private void setupToolbar()
    {
        toolbar = findViewById(R.id.tutor_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewGroup.MarginLayoutParams marginLayoutParams =
                    (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            // Moves the toolbar down by the status bar height.
            marginLayoutParams.setMargins(0, AppUtils.getStatusBarHeight(TutorVideosActivity.this),
                    0, 0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_cancel_white);
        }
    }

    private void bindViews()
    {
        parentLayout = findViewById(R.id.tutor_rlParent);
        youTubeFragment = (YouTubePlayerSupportFragmentX) getSupportFragmentManager()
                .findFragmentById(R.id.tutor_ytFragment);
        playlistView = findViewById(R.id.tutor_rvPlaylist);
        nextButton = findViewById(R.id.tutor_btnNext);
        skipButton = findViewById(R.id.tutor_btnSkip);
        muteButton = findViewById(R.id.tutor_ibMute);
        volumeSeekBar = findViewById(R.id.tutor_sbVolume);
    }

    private void loadAndPlayVideo()
    {
        // Without the fragment there is no player, and the playlist is not built either.
        if (youTubeFragment == null) {
            return;
        }
        try {
            // The key is read from App/api/yt on each call and the player is initialized only
            // after it arrives; a missing key node leaves both player and playlist unset.
            FirebaseDatabase.getInstance().getReference()
                    .child("App")
                    .child("api")
                    .child("yt")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                String apiKey = dataSnapshot.getValue(String.class);

                                youTubeFragment.initialize(apiKey, new YouTubePlayer.OnInitializedListener() {
                                    @Override
                                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayerX, boolean wasRestored) {
                                        // Only a fresh player is styled and cued; a restored one
                                        // keeps the video it had. Either way this activity is new,
                                        // so it keeps the player and attaches its listener and
                                        // volume controls.
                                        youTubePlayer = youTubePlayerX;
                                        if (!wasRestored) {
                                            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

                                            // Start at the requested video if it exists, otherwise at the first one
                                            if (videos.size() > firstVideoIndex) {
                                                currentVideoIndex = firstVideoIndex;

                                                youTubePlayer.cueVideo(((Youtube) videos.get(firstVideoIndex)).getVideoId());
                                            } else {
                                                currentVideoIndex = 0;
                                                youTubePlayer.cueVideo(((Youtube) videos.get(0)).getVideoId());
                                            }
                                        }

                                        // Both need the player, so they run only once
                                        // initialization has succeeded; a failed initialization
                                        // leaves the volume untouched and onDestroy restores
                                        // nothing.
                                        setPlayerListener();
                                        setupVolumeControls();
                                    }

                                    @Override
                                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
                                        Toast.makeText(TutorVideosActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });

                                // Runs as soon as initialize is requested, before success, so the
                                // playlist can show while the player is still starting; the null
                                // check in the click handler covers that gap.
                                setupPlaylist();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playNextVideo()
    {
        // Next taps before the player exists do nothing.
        if (youTubePlayer == null) {
            return;
        }

        final int size = videos.size();
        // With one video or none there is nowhere to move. With three videos the index goes 0, 1,
        // 2, then wraps to 0.
        if (size > 1) {
            if (currentVideoIndex < size - 1) {
                currentVideoIndex++;
            } else {
                currentVideoIndex = 0;
            }
            youTubePlayer.cueVideo(((Youtube) videos.get(currentVideoIndex)).getVideoId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor_videos);

        // Makes the window fill the screen in both directions regardless of the theme's size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // bindViews must run before loadTutorVideos, because its callbacks use youTubeFragment and
        // the playlist views.
        setupToolbar();
        readIntentExtras();
        bindViews();

        loadTutorVideos();
    }

    @Override
    protected void onDestroy()
    {
        // audioManager is only set after a successful player initialization; before that the
        // volume was never touched.
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow, shown as a cancel icon, acts as Back.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onPause();
    }

    private void setPlayerListener()
    {
        youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener()
        {
            @Override
            public void onAdStarted()
            {

            }

            @Override
            public void onLoaded(String s)
            {
                // Every cued video plays as soon as it has loaded, whether it was cued at start,
                // by a tap or by advancing.
                youTubePlayer.play();
            }

            @Override
            public void onVideoStarted()
            {
                if (playlistAdapter != null) {
                    // Highlights the item that actually started, using the same selectPosition
                    // call as a playlist tap.
                    playlistAdapter.selectPosition(currentVideoIndex, false);
                }
            }

            @Override
            public void onVideoEnded()
            {
                // Ending a video advances to the next one, so the tutorial keeps looping through
                // the list while the screen is open.
                playNextVideo();
            }

            @Override
            public void onLoading()
            {

            }

            @Override
            public void onError(YouTubePlayer.ErrorReason error)
            {
                Toast.makeText(TutorVideosActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void onSkipClicked(View view)
    {
        finish();
    }

    private void onNextClicked(View view)
    {
        playNextVideo();
    }

}
