/*
 * Shows a list of story messages as ViewPager pages and drives their media: audio pages play
 * through one shared MediaPlayer, video pages through one shared ExoPlayer, and other pages
 * through a 7-second CountDownTimer that moves to the next story. Page changes reach
 * onPageSelected, which stops the previous page's media and starts the new page's media. Fields
 * such as currentPage, playingPage, mStartPlaying and the active view references describe the
 * single page whose media is bound. Left and right taps call previousStory or nextStory on the
 * hosting ViewStoryActivity. isTimerPaused decides whether finished media advances at once or only
 * arms a timer without starting it.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.customViews.CustomPlayerView;
import app.zenteno.com.chatmurcianys.customViews.StandardGestures;
import app.zenteno.com.chatmurcianys.customViews.ZoomLinearLayout;

import com.bumptech.glide.Glide;
import com.gauravk.audiovisualizer.visualizer.CircleLineVisualizer;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.io.IOException;
import java.util.List;

public class MediaViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private static final String TAG = "MediaViewPagerAdapter";
    private final Toolbar toolbar;
    /**
     * Reassigned in onPageSelected to the activity's list when the first item's key no longer
     * matches the activity's current story.
     */
    private List<Message> storyList;
    private final Context context;
    /**
     * Null while no audio is loaded. Set when startPlaying creates a player, which then stays
     * non-null while preparing, playing or paused. Reset to null by stopPlayingAudio and by the
     * completion listener after release.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Holds the most recently posted seek-bar update, which is the one removeCallbacks targets on
     * pause, stop and completion.
     */
    private Runnable runnable;
    private final Handler handler = new Handler();
    /**
     * True means the next toggleAudioPlay starts or resumes playback. False means it pauses.
     */
    private boolean mStartPlaying = true;
    /**
     * sbActive, tvActiveDuration, ibActivePlay, activeBlastVisualizer and activeProgressbar point
     * at the views of the page whose audio is bound. The player callbacks update only these views.
     */
    private SeekBar sbActive;
    private TextView tvActiveDuration;
    private ImageView activeThumbnail;
    private ImageView ivPlayVideo;
    private ExoPlayer videoPlayer;
    private ImageButton ibActivePlay;
    private boolean isVideoPlaying = false;
    /**
     * Position of the last story passed to playVideo, or -1 before any video started.
     * stopPlayingVideo reads it to reload that story's thumbnail.
     */
    private int videoPlayingPosition = -1;
    /**
     * Audio length parsed from the message and restored into the duration text when playback stops
     * or completes. It stays 0 if the message has no length.
     */
    private int playingDuration = 0;
    /**
     * Page that owns mediaPlayer, or -1 after stopPlayingAudio. Compared with currentPage to
     * decide between pausing and stopping.
     */
    private int playingPage = -1;
    private int currentPage = 0;
    private CircleLineVisualizer activeBlastVisualizer;
    /**
     * Read once at construction. The visualizer is attached to or released from the audio session
     * only when this is true.
     */
    private boolean permissionToRecordAccepted;
    /**
     * Last container seen in instantiateItem or destroyItem. getCurrentView searches it for a page
     * by its position tag.
     */
    private ViewGroup viewGroup;
    private ProgressBar activeProgressbar;
    private AudioManager audioManager;
    private CountDownTimer timer;
    /**
     * Kept so playVideo can remove the previous listener before adding a new one, leaving one
     * listener per player.
     */
    private Player.Listener videoListener;
    /**
     * The setup methods register a story view and comments while binding the current page only
     * when count is 1.
     */
    private int count = 1;
    /**
     * While true, the first instantiateItem call runs onPageSelected for that position.
     * setFirstStart can arm it again.
     */
    private boolean firstStart = true;
    /**
     * Set by resumeTimer(false) and cleared on every page selection. When true, finished audio or
     * video arms an unstarted timer instead of advancing.
     */
    private boolean isTimerPaused = false;
    private final ViewStoryActivity viewStoryActivity;

    /**
     * The context must be a ViewStoryActivity, because it is cast here. The shared ExoPlayer is
     * built up front, and playVideo rebuilds it after releaseVideoPlayer has nulled it.
     */
    public MediaViewPagerAdapter(Context context, List<Message> storyList, Toolbar toolbar) {
        this.context = context;
        this.storyList = storyList;
        this.toolbar = toolbar;
        viewStoryActivity = (ViewStoryActivity) context;

        if (videoPlayer == null) {
            videoPlayer = new ExoPlayer.Builder(context).build();
        }
        getPermissionToRecord();
    }


    /**
     * Increments the gate used by the setup methods. Any value other than 1 stops them from
     * registering views and comments while binding the current page.
     */
    public void setCount() {
        count += 1;
    }

    public void setCount(int value) {
        count = value;
    }

    public void resetCount() {
        count = 1;
    }

    @Override
    public int getCount() {
        return storyList.size();
    }

    /**
     * Checks RECORD_AUDIO once. The cached result gates every visualizer setAudioSessionId and
     * release call.
     */
    private void getPermissionToRecord() {
        permissionToRecordAccepted = ContextCompat.checkSelfPermission(viewStoryActivity, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Only "Audio" and "Picture" get their own layouts, and any other type is inflated as a
        // video page. Each view is tagged with its position so getCurrentView can find it later.
        final Message item = storyList.get(position);
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (item.getType()) {
            case "Audio":
                view = inflater.inflate(R.layout.list_story_audio, container, false);
                view.setTag(position);
                container.addView(view);
                viewGroup = container;
                setupAudioView(view, item, position);
                break;
            case "Picture":
                view = inflater.inflate(R.layout.list_story_image, container, false);
                view.setTag(position);
                container.addView(view);
                viewGroup = container;
                setupImageView(view, item, position);
                break;
            default:
                view = inflater.inflate(R.layout.list_story_video, container, false);
                view.setTag(position);
                container.addView(view);
                viewGroup = container;
                setupVideoView(view, item, position);
                break;
        }
        // Runs only on the first instantiation while firstStart is set. The page was added to the
        // container above, so onPageSelected can find it by tag.
        initFirstView(position);
        return view;
    }

    private void initFirstView(int position) {
        if (firstStart) {
            firstStart = false;
            this.onPageSelected(position);
        }
    }

    public void setFirstStart(boolean isFirstStart) {
        firstStart = isFirstStart;
    }

    private void setupAudioView(View view, Message message, int position) {
        ImageButton ibPlay = view.findViewById(R.id.storyAudio_ibPlay);
        TextView tvDuration = view.findViewById(R.id.storyAudio_tvDuration);
        RelativeLayout rlParent = view.findViewById(R.id.storyAudio_rlParent);

        // The length string is parsed as an int and passed to Common.getAudioTime. A non-numeric
        // value would throw NumberFormatException.
        if (message.getAudioLength() != null) {
            tvDuration.setText(Common.getAudioTime(Integer.parseInt(message.getAudioLength())));
        }

        if (position == currentPage) {
            // With count other than 1, or on first start where onPageSelected follows, the page is
            // only bound as the active audio view, without starting playback.
            if (count == 1 && !firstStart) {
                toggleAudioPlay(view, message, position);
                setStoryViews(position);
                viewStoryActivity.setCommentViews(message.getMessage_key());
            }
            // The current page is bound as the active audio view even when playback is not started
            // here. The onPageSelected toggle, or a later tap, then works on these references.
            ibPlay.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_pause));
            sbActive = view.findViewById(R.id.storyAudio_seekBar);
            activeBlastVisualizer = view.findViewById(R.id.storyAudio_wave);
            tvActiveDuration = tvDuration;
            ibActivePlay = ibPlay;
            activeProgressbar = view.findViewById(R.id.storyAudio_progressBar);
            // Until startPlaying installs its own listener, a drag seeks only when a player
            // already exists.
            sbActive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        // mStartPlaying is read right after the toggle. The story timer is resumed only when the
        // audio was paused, not while a new player is still preparing.
        ibPlay.setOnClickListener(v -> {
            toggleAudioPlay(view, message, position);
            if (mediaPlayer != null) {
                resumeTimer(mStartPlaying);
            }
        });

        // Left and right taps pause the story timer and release any audio before navigating, so
        // the next page starts clean. A plain tap toggles the toolbar.
        rlParent.setOnTouchListener(new StandardGestures(context, new StandardGestures.OnGestureListener() {
            @Override
            public void onTap(String gesture) {
                switch (gesture) {
                    case "tap_left":
                        resumeTimer(false);
                        stopPlayingAudio();
                        viewStoryActivity.previousStory(position);
                        break;
                    case "tap_right":
                        resumeTimer(false);
                        stopPlayingAudio();
                        viewStoryActivity.nextStory(position);
                        break;
                    case "tapped":
                        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onScale(boolean scaling) {

            }
        }, false));
    }

    /**
     * Returns early for a null view, which getCurrentView yields when the page is not attached.
     * Audio owned by another page is fully stopped first, so the branch below works on this page
     * only.
     */
    private void toggleAudioPlay(View view, Message message, int position) {
        if (view == null) {
            return;
        }
        ImageButton ibPlay = view.findViewById(R.id.storyAudio_ibPlay);
        CircleLineVisualizer blastVisualizer = view.findViewById(R.id.storyAudio_wave);
        TextView tvDuration = view.findViewById(R.id.storyAudio_tvDuration);
        SeekBar seekBar = view.findViewById(R.id.storyAudio_seekBar);

        if (mediaPlayer != null && currentPage != playingPage) {
            stopPlayingAudio();
        }

        // Start branch: records this page as playing, binds its views, shows the spinner and pause
        // icon, then starts or resumes playback.
        if (mStartPlaying) {
            playingPage = currentPage;
            if (message.getAudioLength() != null) {
                playingDuration = Integer.parseInt(message.getAudioLength());
            }
            sbActive = seekBar;
            activeBlastVisualizer = blastVisualizer;
            activeBlastVisualizer.setDrawLine(true);
            activeBlastVisualizer.show();
            tvActiveDuration = tvDuration;
            ibActivePlay = ibPlay;
            activeProgressbar = view.findViewById(R.id.storyAudio_progressBar);
            activeProgressbar.setVisibility(View.VISIBLE);
            ibActivePlay.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_pause));
            startPlaying(message, position);
            // startPlaying leaves mediaPlayer non-null unless setting the data source failed and
            // the player was released. So this is normally false, making the next toggle pause,
            // and true after a failure, making the next toggle retry.
            mStartPlaying = mediaPlayer == null;
        } else {
            keepScreenOn(false);
            sbActive = seekBar;
            activeBlastVisualizer = blastVisualizer;
            activeBlastVisualizer.setDrawLine(true);
            activeBlastVisualizer.show();
            tvActiveDuration = tvDuration;
            ibActivePlay = ibPlay;
            // Guards the case where no progress bar has been bound yet, such as a pause before any
            // start on this adapter.
            if (activeProgressbar == null) {
                activeProgressbar = view.findViewById(R.id.storyAudio_progressBar);
            }
            activeProgressbar.setVisibility(View.GONE);
            pausePlaying();
            mStartPlaying = true;
        }
    }

    /**
     * Pauses only when the player belongs to the current page, keeping the player for a later
     * resume. Otherwise the player is released through stopPlayingAudio.
     */
    private void pausePlaying() {
        if (mediaPlayer != null) {
            if (currentPage == playingPage) {
                mediaPlayer.pause();
                handler.removeCallbacks(runnable);
                sbActive.setOnSeekBarChangeListener(null);
                ibActivePlay.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_white_24dp));
                mStartPlaying = true;
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(null);
                }
                if (activeBlastVisualizer != null && permissionToRecordAccepted) {
                    activeBlastVisualizer.release();
                }
            } else {
                stopPlayingAudio();
            }
        }
    }

    /**
     * A new player is prepared asynchronously, and playback starts only in onPrepared. An existing
     * player was paused and resumes at once. Both paths request audio focus, attach the visualizer
     * when permitted and start the seek-bar loop.
     */
    private void startPlaying(final Message message, final int position) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                );
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            try {
                // If setting the data source fails, the player is released and the spinner hidden.
                // A scroll timer is then armed and started unless the timer is paused, so the
                // story still advances after 7000 ms.
                mediaPlayer.setDataSource(context, Uri.parse(message.getFilePath()));
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                activeProgressbar.setVisibility(View.GONE);
                stopPlayingAudio();
                startScrollTimer(position, !isTimerPaused);
                return;
            }
        } else {
            mediaPlayer.start();
            activeProgressbar.setVisibility(View.GONE);
            if (mediaPlayer.getAudioSessionId() != -1 && permissionToRecordAccepted) {
                activeBlastVisualizer.setAudioSessionId(mediaPlayer.getAudioSessionId());
            }
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            changeSeekBar();
        }
        // Keeps the screen on during playback. Pause, completion and video error or end clear the
        // flag again.
        keepScreenOn(true);
        // Replaces the setup-time listener. A user drag seeks and pauses the story timer.
        // Releasing the thumb restarts the timer only if the player is not playing.
        sbActive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    }
                    resumeTimer(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!mediaPlayer.isPlaying()) {
                    resumeTimer(true);
                }
            }
        });
        // Seeks to the seek bar's current progress before starting. The bar's max is then set to
        // the duration in milliseconds, so progress values map directly to player positions.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.seekTo(sbActive.getProgress());
                mediaPlayer.start();
                activeProgressbar.setVisibility(View.GONE);
                if (mediaPlayer.getAudioSessionId() != -1 && permissionToRecordAccepted) {
                    activeBlastVisualizer.setAudioSessionId(mediaPlayer.getAudioSessionId());
                }
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                sbActive.setMax(mp.getDuration());
                changeSeekBar();
            }
        });
        // release the player when playback has completed.
        mediaPlayer.setOnCompletionListener(mp -> {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            sbActive.setOnSeekBarChangeListener(null);
            ibActivePlay.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_white_24dp));
            sbActive.setProgress(0);
            if (playingDuration != 0) {
                tvActiveDuration.setText(Common.getAudioTime(playingDuration));
            }
            if (audioManager != null) {
                audioManager.abandonAudioFocus(null);
            }
            if (activeBlastVisualizer != null && permissionToRecordAccepted) {
                activeBlastVisualizer.release();
            }
            keepScreenOn(false);
            mStartPlaying = true;
            // A paused timer leaves the user on this story with a fresh 7-second timer armed but
            // not started. Otherwise the activity moves on at once.
            if (isTimerPaused) {
                startScrollTimer(position, false);
            } else {
                viewStoryActivity.nextStory(position);
            }
        });
    }

    /**
     * While playing, each run posts a new runnable with zero delay, so the bar and time text
     * refresh on every handler pass. Only one runnable is pending at a time. The loop ends once
     * the player is paused or null.
     */
    private void changeSeekBar() {
        if (mediaPlayer != null) {
            sbActive.setProgress(mediaPlayer.getCurrentPosition());
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    changeSeekBar();
                    tvActiveDuration.setText(Common.getAudioTime(mediaPlayer.getCurrentPosition()));
                }
            };
            handler.postDelayed(runnable, 0);
        }
    }

    /**
     * Releases the player and resets the active page's controls to their idle state. It relies on
     * sbActive and ibActivePlay having been bound whenever a player exists. playingPage is reset
     * so the next start claims the current page.
     */
    public void stopPlayingAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            sbActive.setOnSeekBarChangeListener(null);
            ibActivePlay.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_white_24dp));
            sbActive.setProgress(0);
            if (playingDuration != 0) {
                tvActiveDuration.setText(Common.getAudioTime(playingDuration));
            }
            if (audioManager != null) {
                audioManager.abandonAudioFocus(null);
            }
            if (activeBlastVisualizer != null && permissionToRecordAccepted) {
                activeBlastVisualizer.release();
            }
            playingPage = -1;
            mStartPlaying = true;
        }
    }

    /**
     * The new position must be stored before media is stopped. The start calls in onPageSelected
     * compare against currentPage afterwards.
     */
    private void setCurrentPage(int position) {
        currentPage = position;
        if (mediaPlayer != null) {
            stopPlayingAudio();
        }
        // Stops video whether it is reported as playing or was only started at some position with
        // the player still held.
        if (isVideoPlaying || (videoPlayer != null && videoPlayingPosition != -1)) {
            stopPlayingVideo();
        }
    }


    /**
     * The thumbnail is shown and the play button hidden. Playback starts from onPageSelected
     * rather than here, and the play button restarts the video when it is tapped.
     */
    private void setupVideoView(View itemView, final Message message, final int position) {
        ImageView ivThumbnail = itemView.findViewById(R.id.storyVideo_ivThumbnail);
        Glide.with(context).load(message.getVideoThumb()).into(ivThumbnail);

        ImageView ivPlay = itemView.findViewById(R.id.storyVideo_ivPlayVideo);
        ivThumbnail.setVisibility(View.VISIBLE);
        ivPlay.setVisibility(View.GONE);
        ivPlay.setOnClickListener(v -> playVideo(itemView, message, position, true));
        if (position == currentPage && count == 1) {
            setStoryViews(position);
            viewStoryActivity.setCommentViews(message.getMessage_key());
        }
    }

    private void keepScreenOn(boolean isScreenOn) {
        if (isScreenOn) {
            viewStoryActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            viewStoryActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns for a detached page, and rebuilds the player if it was released. happenImmediately
     * feeds setPlayWhenReady, so false only prepares the media.
     */
    private void playVideo(final View itemView, final Message message, final int position, boolean happenImmediately) {
        if (itemView == null) {
            return;
        }
        if (videoPlayer == null) {
            videoPlayer = new ExoPlayer.Builder(context).build();
        }

        CustomPlayerView playerView = itemView.findViewById(R.id.storyVideo_playerView);
        ProgressBar progressBar = itemView.findViewById(R.id.storyVideo_progressBar);
        videoPlayingPosition = position;
        ivPlayVideo = itemView.findViewById(R.id.storyVideo_ivPlayVideo);
        setPlayButtonVisibility(View.GONE, ivPlayVideo);

        activeThumbnail = itemView.findViewById(R.id.storyVideo_ivThumbnail);
        playerView.setView(playerView);
        // Left and right taps release the player and restore the play button before navigating, so
        // the next page builds a fresh player.
        playerView.setOnGestureListener(new StandardGestures.OnGestureListener() {
            @Override
            public void onTap(String gesture) {
                switch (gesture) {
                    case "tap_left":
                        resumeTimer(false);
                        releaseVideoPlayer();
                        setPlayButtonVisibility(View.VISIBLE, ivPlayVideo);
                        viewStoryActivity.previousStory(position);
                        break;
                    case "tap_right":
                        resumeTimer(false);
                        releaseVideoPlayer();
                        setPlayButtonVisibility(View.VISIBLE, ivPlayVideo);
                        viewStoryActivity.nextStory(position);
                        break;
                    case "tapped":
                        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onScale(boolean scaling) {

            }
        });
        playerView.setPlayer(videoPlayer);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(message.getFilePath()));
        videoPlayer.setMediaItem(mediaItem);
        videoPlayer.setPlayWhenReady(happenImmediately);
        videoPlayer.prepare();

        // Drops the listener added by an earlier call, so callbacks from a previous story don't
        // act on this one.
        if (videoListener != null) {
            videoPlayer.removeListener(videoListener);
        }
        videoListener = new Player.Listener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (isLoading) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // On error, the story's idle visuals are restored and the activity advances to the
            // next story.
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                viewStoryActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setPlayButtonVisibility(View.VISIBLE, ivPlayVideo);
                activeThumbnail.setVisibility(View.VISIBLE);
                isVideoPlaying = false;
                viewStoryActivity.nextStory(position);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // On end, the page returns to thumbnail and play button. Like audio completion, it
                // arms an unstarted timer when the timer is paused and otherwise advances.
                if (state == Player.STATE_ENDED) {
                    viewStoryActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setPlayButtonVisibility(View.VISIBLE, ivPlayVideo);
                    activeThumbnail.setVisibility(View.VISIBLE);
                    isVideoPlaying = false;
                    if (isTimerPaused) {
                        startScrollTimer(position, false);
                    } else {
                        viewStoryActivity.nextStory(position);
                    }
                } else if (state == Player.STATE_READY) {
                    // STATE_READY means buffered, not necessarily playing. With playWhenReady
                    // false the flag and keep-screen-on are still set here.
                    isVideoPlaying = true;
                    activeThumbnail.setVisibility(View.GONE);
                    setPlayButtonVisibility(View.GONE, ivPlayVideo);
                    viewStoryActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }
        };
        videoPlayer.addListener(videoListener);

    }

    /**
     * The play button reference stays null until playVideo has run once, hence the guard.
     */
    private void setPlayButtonVisibility(int visibility, ImageView imageView) {
        if (imageView != null) {
            imageView.setVisibility(visibility);
        }
    }

    /**
     * Reloads the last played video's thumbnail into activeThumbnail, then hides it. The play
     * button is shown and the player released. videoPlayingPosition must index storyList whenever
     * a thumbnail is bound.
     */
    private void stopPlayingVideo() {
        isVideoPlaying = false;
        if (activeThumbnail != null) {
            if (!viewStoryActivity.isFinishing()) {
                Glide.with(context).load(storyList.get(videoPlayingPosition).getVideoThumb()).into(activeThumbnail);
            }
            activeThumbnail.setVisibility(View.GONE);
        }
        setPlayButtonVisibility(View.VISIBLE, ivPlayVideo);
        releaseVideoPlayer();
    }

    /**
     * Nulls the player so the next playVideo builds a new one. It also serves callers outside this
     * adapter.
     */
    public void releaseVideoPlayer() {
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * Any tap first shows the toolbar. Scaling pauses the story timer, and its end restarts it.
     * CountDownTimer.start restarts from the full 7000 ms, so a zoom late in the countdown still
     * gives 7 more seconds.
     */
    private void setupImageView(final View itemView, Message message, final int position) {
        ZoomLinearLayout zlParent = itemView.findViewById(R.id.storyImage_zlParent);
        ImageView ivImage = itemView.findViewById(R.id.storyImage_ivImage);
        zlParent.setToolbar(toolbar);
        zlParent.setOnGestureListener(new StandardGestures.OnGestureListener() {
            @Override
            public void onTap(String gesture) {
                toolbar.setVisibility(View.VISIBLE);
                switch (gesture) {
                    case "tap_left":
                        resumeTimer(false);
                        viewStoryActivity.previousStory(position);
                        break;
                    case "tap_right":
                        resumeTimer(false);
                        viewStoryActivity.nextStory(position);
                        break;
                }
            }

            @Override
            public void onScale(boolean scaling) {
                resumeTimer(!scaling);
            }
        });
        // Skips loading into the view once the activity is finishing.
        if (!viewStoryActivity.isFinishing()) {
            Glide.with(context).load(message.getFilePath()).fitCenter().into(ivImage);
        }
        if (position == currentPage && count == 1) {
            setStoryViews(position);
            viewStoryActivity.setCommentViews(message.getMessage_key());
        }
    }

    /**
     * Records a view of the story at this position and passes its total view count to the
     * activity.
     */
    private void setStoryViews(int position) {
        viewStoryActivity.addView(storyList.get(position));
        viewStoryActivity.setStoryViews(storyList.get(position).getTotalViews());
    }

    /**
     * Records the container as well, so getCurrentView keeps searching the pager's current parent.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        viewGroup = container;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes notifyDataSetChanged() destroy and rebuild every attached page, so a
        // replaced storyList shows its own layouts at the same positions.
        return POSITION_NONE;
    }

    /**
     * Returns null when no attached page carries this tag. toggleAudioPlay and playVideo treat
     * that as a no-op.
     */
    private View getCurrentView(int position) {
        return viewGroup.findViewWithTag(position);
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Order matters here. The timer pause is cleared and the old timer cancelled, and the previous
     * page's media stopped, before the list is refreshed and the new page's media started. Only
     * "Video" plays video here, and any type other than "Audio" and "Video" gets the auto-advance
     * timer.
     */
    @Override
    public void onPageSelected(final int position) {
        isTimerPaused = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        setCurrentPage(position);
        toolbar.setVisibility(View.VISIBLE);
        if (activeThumbnail != null) {
            activeThumbnail.setVisibility(View.GONE);
        }

        // The activity's current story is compared with this list's first key. On a mismatch, the
        // activity's list is taken and every page rebuilt, so the lookups below use the new data.
        if (!viewStoryActivity.matchCurrentStory(storyList.get(0).getMessage_key())) {
            storyList = viewStoryActivity.getStoryList();
            notifyDataSetChanged();
        }
        if (storyList.get(position).getType().equals("Audio")) {
            toggleAudioPlay(getCurrentView(position), storyList.get(position), position);
        } else if (storyList.get(position).getType().equals("Video")) {
            playVideo(getCurrentView(position), storyList.get(position), position, true);
        } else {
            startScrollTimer(position, true);
        }

        setStoryViews(position);
        viewStoryActivity.setCommentViews(storyList.get(position).getMessage_key());
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Replaces any existing timer with a 7000 ms countdown whose ticks are ignored, and moves to
     * the next story when it finishes. With happenImmediately false, the timer is only armed and
     * waits for resumeTimer(true).
     */
    public void startScrollTimer(int position, boolean happenImmediately) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new CountDownTimer(7000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                viewStoryActivity.nextStory(position);
            }
        };
        if (happenImmediately) {
            timer.start();
        }
    }

    /**
     * Starting restarts the full countdown, and cancelling stops it without keeping the remaining
     * time. The flag is updated even when no timer exists. For example, resumeTimer(false)
     * followed by audio completion arms an unstarted timer, and a later resumeTimer(true) advances
     * the story 7 seconds after that call.
     */
    public void resumeTimer(boolean play) {
        if (timer != null) {
            if (play) {
                timer.start();
            } else {
                timer.cancel();
            }
        }
        isTimerPaused = !play;
    }
}
