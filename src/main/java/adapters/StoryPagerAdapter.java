/*
 * Feeds a ViewPager with story pages built from a list of Message objects and drives their
 * playback as the user moves between pages. instantiateItem inflates a picture, video, audio or
 * sensitive-content layout, tags it with its position and stores the container. onPageSelected
 * later finds that view by its tag, stops the previous page's media and starts the new page. One
 * shared ExoPlayer serves video pages, one MediaPlayer serves audio pages, and a single
 * seven-second CountDownTimer advances pictures, hidden pages and media that finish while paused.
 * Gesture and seek listeners pass presses to setPlaybackActive, which pauses or restarts that
 * timer, and pass navigation, view marking and comment loading to the hosting ViewStoryActivity.
 */
package adapters;

import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.customViews.CustomPlayerView;
import app.zenteno.com.chatmurcianys.customViews.GestureTouchListener;
import app.zenteno.com.chatmurcianys.customViews.ZoomLinearLayout;

import com.bumptech.glide.Glide;
import com.gauravk.audiovisualizer.visualizer.CircleLineVisualizer;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the pages and also reacts to page selection, so selection handling depends on the
 * position tags and the container reference set while pages are created.
 */
public class StoryPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private final Context context;
    private final ViewStoryActivity activity;
    /**
     * Single video player reused across video pages; releasePlayer sets it to null and bindVideo
     * builds a new one whenever it is null.
     */
    private ExoPlayer videoPlayer;
    /**
     * Listener last attached to videoPlayer, kept so bindVideo can detach it before attaching a
     * new one bound to the new page's position and views.
     */
    private Player.Listener videoListener;
    /**
     * Raw list whose elements are cast to Message; onPageSelected swaps it for the activity's
     * current stories when the first item no longer belongs to the current story.
     */
    private List messages;
    /**
     * Most recent container passed to instantiateItem or destroyItem; findPageView searches it, so
     * it stays null until the first page is created.
     */
    private ViewGroup container;
    /**
     * Position whose video was last bound, -1 before any; stopVideo uses it to reload that page's
     * thumbnail.
     */
    private int videoIndex;
    /**
     * This field and the audio widget fields below point at whichever audio page last started,
     * paused or was bound as current; stopAudio, pauseAudio and the MediaPlayer callbacks update
     * these widgets.
     */
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView durationText;
    /**
     * Page that owns the MediaPlayer, -1 when none; toggleAudio releases the player when the
     * current page differs from it.
     */
    private int audioIndex;
    private CircleLineVisualizer visualizer;
    private ImageView playIcon;
    /**
     * Set true on STATE_READY and false on end, error or stop; setCurrentPosition reads it to
     * decide whether video has to be stopped.
     */
    private boolean isVideoPlaying;

    /**
     * Null whenever no audio is loaded; stopAudio and the completion listener release it and set
     * it back to null, and startAudio takes null as the cue to build and prepare a new one.
     */
    private MediaPlayer mediaPlayer = null;
    private final Handler handler = new Handler();
    /**
     * Latest self-reposting seek update; it is removed on pause, stop and completion.
     */
    private Runnable progressUpdater;
    /**
     * True while audio is not playing; toggleAudio reads it to choose between starting and
     * pausing.
     */
    private boolean isAudioStopped;
    /**
     * Taken from the message's audio length and written back into the duration text when playback
     * stops or completes; zero leaves the text unchanged.
     */
    private int audioDurationSec = 0;
    private int currentPage = 0;
    /**
     * Set from outside; the bind methods mark the current page viewed and load its comments only
     * while this equals 1.
     */
    private int viewCounter = 1;
    private final Toolbar toolbar;
    private ImageView thumbnail;
    /**
     * While true, the next instantiateItem calls onPageSelected for the page it just built and
     * clears the flag; bindAudio also holds back its own start while it is set, so audio is not
     * started twice.
     */
    private boolean autoPlayPending = true;

    /**
     * The single pending auto-advance, or null when none is scheduled.
     */
    private CountDownTimer autoAdvanceTimer;
    /**
     * Mirrors the last setPlaybackActive call and is reset by onPageSelected; the media end
     * handlers read it to either advance at once or arm a stopped timer.
     */
    private boolean isPaused = false;

    private AudioManager audioManager;
    /**
     * The visualizer is attached to or released from the audio session only when RECORD_AUDIO was
     * granted at construction.
     */
    private boolean hasAudioPermission;

    private ProgressBar audioProgress;
    /**
     * Message keys of reported stories the user chose to reveal; a reported message shows its
     * normal layout only while its key is listed here.
     */
    private List dismissedKeys = new ArrayList();


    /**
     * The context must be a ViewStoryActivity, because it is cast to one for navigation, window
     * flags and comment calls; the shared video player and the permission flag are set up here.
     */
    public StoryPagerAdapter(Context context, List messages, Toolbar toolbar) {
        this.context = context;
        this.messages = messages;
        this.toolbar = toolbar;
        this.audioIndex = -1;
        this.isVideoPlaying = false;
        this.videoIndex = -1;
        this.isAudioStopped = true;
        activity = (ViewStoryActivity) context;
        if(videoPlayer == null){
            videoPlayer = new ExoPlayer.Builder(context).build();
        }
        checkAudioPermission();
    }

    /**
     * Resets the pause state and any pending timer, stops the previous page's media through
     * setCurrentPosition, then starts the new page according to its type. For example, selecting
     * position 3 of an audio story looks up the view tagged 3 and toggles its audio; if no view
     * with that tag is in the container, toggleAudio returns without starting anything.
     */
    @Override
    public void onPageSelected(int position) {

        isPaused = false;

        if (autoAdvanceTimer != null) {
            autoAdvanceTimer.cancel();
            autoAdvanceTimer = null;
        }

        if (thumbnail != null) thumbnail.setVisibility(View.GONE);

        setCurrentPosition(position);
        toolbar.setVisibility(View.VISIBLE);

        // If the activity has moved on to another story, the list is replaced before it is
        // indexed; notifyDataSetChanged together with POSITION_NONE rebuilds every page for the
        // new list.
        if(!activity.isCurrentStory(((Message)messages.get(0)).getMessage_key())) {
            messages = activity.getCurrentStories();
            notifyDataSetChanged();
        }

        Message selected = (Message) messages.get(position);
        // Same hidden rule as instantiateItem, so the media started here matches the layout that
        // was inflated; a hidden page gets a started timer like a picture and advances after seven
        // seconds.
        boolean hidden = selected.isReported() && !dismissedKeys.contains(selected.getMessage_key());
        if (!hidden && selected.getType().equals("Audio")) {
            toggleAudio(findPageView(position), (Message) messages.get(position), position);
        } else if (!hidden && selected.getType().equals("Video")) {
            bindVideo(findPageView(position), (Message) messages.get(position), position, true);
        }else {
            scheduleAdvance(position, true);
        }

        // Viewing is recorded for every selected page, whatever its type or hidden state.
        markViewed(position);
        activity.loadComments(((Message) messages.get(position)).getMessage_key());

    }

    /**
     * Pages are tagged with their position in instantiateItem, so this returns null when that page
     * is not in the container; bindVideo and toggleAudio return early on null.
     */
    private View findPageView(int position) {
        return container.findViewWithTag(position);
    }

    /**
     * Returns true only if the key was in the revealed list; it removes one occurrence, so the
     * message shows as reported again once its page is rebuilt.
     */
    public boolean unmarkReported(String message_key) {
        return dismissedKeys.remove(message_key);
    }

    /**
     * Counter compared with 1 in the bind methods; once it is above 1, binding a page no longer
     * marks it viewed or loads its comments.
     */
    public void incrementViewCount() {
        viewCounter++;
    }

    public void setViewCount(int viewCount) {
        viewCounter = viewCount;
    }

    /**
     * Setting it to true makes the next created page start itself through onPageSelected.
     */
    public void setAutoPlayPending(boolean value) {
        autoPlayPending = value;
    }

    private void tryAutoPlay(int position) {
        // The flag is cleared before the call, so each arming triggers onPageSelected only once.
        if (autoPlayPending) {
            autoPlayPending = false;
            onPageSelected(position);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout;
        Message message = (Message) messages.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Reported messages whose key has not been revealed get the sensitive-content layout
        // instead of their media.
        if(message.isReported() && !dismissedKeys.contains(message.getMessage_key())) {
            layout = inflater.inflate(R.layout.list_sensitive_content, container, false);
            layout.setTag(position);
            container.addView(layout);
            this.container = container;
            bindSensitiveButton(layout, message, position);
        } else {
            switch (message.getType()) {
                case "Picture":
                    layout = inflater.inflate(R.layout.list_story_image, container, false);
                    layout.setTag(position);
                    container.addView(layout);
                    this.container = container;
                    bindImage(layout, message, position);
                    break;

                case "Video":
                    layout = inflater.inflate(R.layout.list_story_video, container, false);
                    layout.setTag(position);
                    container.addView(layout);
                    this.container = container;
                    bindVideoThumbnail(layout, message, position);
                    break;

                case "Audio":
                    layout = inflater.inflate(R.layout.list_story_audio, container, false);
                    layout.setTag(position);
                    container.addView(layout);
                    this.container = container;
                    bindAudio(layout, message, position);
                    break;

                default:
                    layout = inflater.inflate(R.layout.list_story_video, container, false);
                    layout.setTag(position);
                    container.addView(layout);
                    this.container = container;
                    bindVideoThumbnail(layout, message, position);
                    break;
            }
        }

        // auto-start after layout + tags are ready
        tryAutoPlay(position);

        return layout;
    }

    /**
     * The reveal button records the key and informs the activity; the page keeps its sensitive
     * layout until it is instantiated again.
     */
    private void bindSensitiveButton(View view, Message message, int position) {

        Button revealButton = view.findViewById(R.id.sc_btnView);

        revealButton.setOnClickListener(v -> {
            revealMessage(message, v);
        });
    }

    /**
     * Taps on either side pause the timer and hand navigation to the activity. Pressing pauses the
     * timer and releasing restarts it, which begins the full seven seconds again.
     */
    private void bindImage(View view, Message message, int position) {
        ZoomLinearLayout parent = view.findViewById(R.id.storyImage_zlParent);
        ImageView content = view.findViewById(R.id.storyImage_ivImage);
        parent.setToolbar(toolbar);
        parent.setOnGestureListener(new GestureTouchListener.GestureListener() {
            @Override
            public void onGesture(String direction) {
                // Always show UI on any gesture
                toolbar.setVisibility(View.VISIBLE);

                switch (direction) {
                    case "tap_left":
                        setPlaybackActive(false);
                        activity.onPageBoundary(position);
                        break;

                    case "tap_right":
                        setPlaybackActive(false);
                        activity.onStoryPageChanged(position);
                        break;
                }
            }

            @Override
            public void onTouchStateChanged(boolean isPressed) {
                setPlaybackActive(!isPressed);
            }
        });



        // The image load is skipped while the activity is finishing.
        if(!activity.isFinishing()) {
            Glide.with(context)
                    .load(message.getFilePath())
                    .fitCenter()
                    .into(content);
        }

        // Only the current page on the first view counts; for example, with currentPage 0 and
        // viewCounter 1, binding position 0 marks it viewed, while binding position 1 does not.
        if (position == currentPage && viewCounter == 1) {
            markViewed(position);
            activity.loadComments(message.getMessage_key());
        }
    }

    /**
     * Shows the thumbnail with the play icon hidden; the icon's click listener binds and starts
     * this page's video once bindVideo, an end, an error or stopVideo has made the icon visible.
     */
    private void bindVideoThumbnail(View parent, Message message, int position){

        ImageView thumbView = parent.findViewById(R.id.storyVideo_ivThumbnail);
        Glide.with(context).load(message.getVideoThumb()).into(thumbView);
        ImageView playIcon = parent.findViewById(R.id.storyVideo_ivPlayVideo);
        thumbView.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.GONE);

        playIcon.setOnClickListener( v -> {
            bindVideo(parent, message, position, true);
        });

        if (position == currentPage && viewCounter == 1) {
            markViewed(position);
            activity.loadComments(message.getMessage_key());
        }
    }

    /**
     * Points the shared player at this page's player view and file URI and prepares it, starting
     * when ready if autoPlay is set. Left and right taps release the player before navigating, and
     * a plain tap toggles the toolbar.
     */
    private void bindVideo(View parent, Message message, int position, boolean autoPlay){
        if(parent == null) return;
        CustomPlayerView view;

        if(videoPlayer == null) videoPlayer = new ExoPlayer.Builder(context).build();

        view = parent.findViewById(R.id.storyVideo_playerView);
        ProgressBar progressBar = parent.findViewById(R.id.storyVideo_progressBar);

        videoIndex = position;
        playIcon = parent.findViewById(R.id.storyVideo_ivPlayVideo);
        setViewVisibility(View.GONE, playIcon);

        thumbnail = parent.findViewById(R.id.storyVideo_ivThumbnail);
        view.setView(view);
        view.setOnGestureListener(new GestureTouchListener.GestureListener() {
            @Override
            public void onGesture(String direction) {
                switch (direction) {

                    case "tap_left":
                        setPlaybackActive(false);
                        releasePlayer();
                        setViewVisibility(View.VISIBLE, playIcon);
                        activity.onPageBoundary(position);
                        break;

                    case "tap_right":
                        setPlaybackActive(false);
                        releasePlayer();
                        setViewVisibility(View.VISIBLE, playIcon);
                        activity.onStoryPageChanged(position);
                        break;

                    case "tapped":
                        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTouchStateChanged(boolean isPressed) {}
        });
        // The previous listener is detached first; otherwise a listener bound to an earlier page's
        // position would keep reacting to this player.
        if (videoListener != null) videoPlayer.removeListener(videoListener);
        view.setPlayer(videoPlayer);

        MediaItem sound = MediaItem.fromUri(Uri.parse(message.getFilePath()));
        videoPlayer.setMediaItem(sound);
        videoPlayer.setPlayWhenReady(autoPlay);
        videoPlayer.prepare();

        videoListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // At the end the screen may sleep again and the thumbnail returns; a paused viewer
                // gets a stopped timer, which setPlaybackActive(true) starts later.
                if(state == Player.STATE_ENDED){
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setViewVisibility(View.VISIBLE, playIcon);
                    thumbnail.setVisibility(View.VISIBLE);
                    isVideoPlaying = false;

                    // Auto-advance when the video ends
                    if (isPaused) {
                        // Paused: prepare the timer, it starts when playback resumes
                        scheduleAdvance(position, false);
                    } else {
                        // Otherwise move on right away
                        activity.onStoryPageChanged(position);
                    }
                } else if(state == Player.STATE_READY){
                    isVideoPlaying = true;
                    thumbnail.setVisibility(View.GONE);
                    setViewVisibility(View.GONE, playIcon);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A playback error moves straight to the next page, even while paused.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setViewVisibility(View.VISIBLE, playIcon);
                thumbnail.setVisibility(View.VISIBLE);
                isVideoPlaying = false;
                activity.onStoryPageChanged(position);
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if(isLoading) progressBar.setVisibility(View.VISIBLE);
                else progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRepeatModeChanged(int value) {}
        };
        videoPlayer.addListener(videoListener);
    }

    /**
     * Passes to the activity both the view record and the displayed total view count for the
     * message at this position.
     */
    private void markViewed(int position){
        activity.markViewed((Message)messages.get(position));
        activity.setViewsCount(((Message)messages.get(position)).getTotalViews());
    }

    /**
     * Fills in the stored duration, wires the play button to toggleAudio, and sends taps on the
     * page background to navigation or to the toolbar.
     */
    private void bindAudio(View parent, Message message, int position) {
        ImageButton button = parent.findViewById(R.id.storyAudio_ibPlay);
        TextView duration = parent.findViewById(R.id.storyAudio_tvDuration);
        RelativeLayout layout = parent.findViewById(R.id.storyAudio_rlParent);

        // The audio length string is parsed as an int, so a non-numeric value throws
        // NumberFormatException.
        if(message.getAudioLength() != null) duration.setText(AppUtils.formatDuration(Integer.parseInt(message.getAudioLength())));

        // Only the current page's widgets are captured in fields, and only it starts audio, on its
        // first bind while viewCounter is 1, unless tryAutoPlay is about to start it.
        if (position == currentPage) {

            if(viewCounter == 1 && !autoPlayPending) { //start playback and set the message seen
                toggleAudio(parent, message, position);

                //message seen
                markViewed(position);
                activity.loadComments(message.getMessage_key());
            }

            // The current page shows the pause icon even while its playback is still being started
            // from onPageSelected.
            button.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_pause));

            seekBar = parent.findViewById(R.id.storyAudio_seekBar);
            visualizer = parent.findViewById(R.id.storyAudio_wave);
            durationText = duration;
            playButton = button;
            audioProgress = parent.findViewById(R.id.storyAudio_progressBar);

            // This seek listener applies to whatever MediaPlayer exists; startAudio later replaces
            // it with one that also pauses the timer.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After toggling, isAudioStopped tells which way it went: a pause also pauses the
                // timer, and a resume drops any timer because the completion listener will
                // advance.
                toggleAudio(parent, message, position);

                if (mediaPlayer != null) {
                    if (isAudioStopped) {
                        setPlaybackActive(false);
                    } else {
                        // The audio's own completion advances, so a timer armed earlier is dropped.
                        if (autoAdvanceTimer != null) autoAdvanceTimer.cancel();
                        autoAdvanceTimer = null;
                        setPlaybackActive(true);
                    }
                }
            }
        });

        // Background taps release the audio completely instead of pausing it before navigating, so
        // the next audio page starts with no player.
        GestureTouchListener gestureTouchListener = new GestureTouchListener(context, new GestureTouchListener.GestureListener() {
            @Override
            public void onGesture(String direction) {
                switch (direction) {
                    case "tap_left":
                        setPlaybackActive(false);
                        stopAudio();
                        activity.onPageBoundary(position);
                        break;
                    case "tap_right":
                        setPlaybackActive(false);
                        stopAudio();
                        activity.onStoryPageChanged(position);
                        break;
                    case "tapped":
                        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTouchStateChanged(boolean isPressed) {
            }
        }, false);

        layout.setOnTouchListener(gestureTouchListener);

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        this.container = container;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Stops and frees the shared video player; bindVideo builds a new one when needed. Does
     * nothing when the player is already released.
     */
    public void releasePlayer(){
        if(videoPlayer != null){
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reports every page as changed, so notifyDataSetChanged destroys and recreates all pages;
        // this is how a replaced list or revealed content reaches the screen.
        return POSITION_NONE;
    }

    /**
     * currentPage is updated first, so toggleAudio compares audioIndex against the new page; then
     * any audio and any video bound from an earlier page is stopped.
     */
    private void setCurrentPosition(int position){
        currentPage = position;
        if(mediaPlayer != null) stopAudio();
        if(isVideoPlaying || (videoPlayer != null && videoIndex != -1)) stopVideo();
    }

    /**
     * Restores the thumbnail of the page in videoIndex and shows its play icon before releasing
     * the player.
     */
    private void stopVideo(){
        isVideoPlaying = false;
        if(thumbnail != null){
            if(!activity.isFinishing()) {
                Glide.with(context).load(((Message) messages.get(videoIndex)).getVideoThumb()).into(thumbnail);
            }
            thumbnail.setVisibility(View.VISIBLE);
        }
        setViewVisibility(View.VISIBLE, playIcon);

        releasePlayer();
    }

    private void setViewVisibility( int visibility, ImageView view){
        if (view != null) view.setVisibility(visibility);
    }

    /**
     * Pauses or resumes the auto-advance timer and records the state in isPaused.
     * CountDownTimer.start begins the countdown again from the start, so a viewer who pauses at
     * second five and then resumes waits another seven seconds. When no timer is armed, only
     * isPaused changes.
     */
    public void setPlaybackActive(boolean isPlaying) {
        if (autoAdvanceTimer != null) {
            if (isPlaying) {
                autoAdvanceTimer.start();     // Restarts the countdown
            } else {
                autoAdvanceTimer.cancel();    // Stops the countdown
            }
        }
        isPaused = !isPlaying;
    }

    /**
     * Moves the seek bar to the player's position and, while playing, posts a runnable with no
     * delay that repeats this and updates the duration text; it keeps running on the handler's
     * queue until it is removed or playback stops.
     */
    private void updateSeekProgress() {
        if (mediaPlayer != null) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
        }

        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    updateSeekProgress();
                    durationText.setText(AppUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                }
            };

            handler.postDelayed(progressUpdater, 0);
        }
    }

    /**
     * With no player it builds one, sets the source and prepares it asynchronously, and onPrepared
     * then starts it; with an existing paused player it resumes at once. In both cases the seek,
     * prepared and completion listeners are set afterwards, which is still in time because
     * prepareAsync reports back later.
     */
    private void startAudio(Message message, int position) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            try {
                mediaPlayer.setDataSource(context, Uri.parse(message.getFilePath()));
                mediaPlayer.prepareAsync();

            } catch (IOException e) {
                e.printStackTrace();
                stopAudio();
                audioProgress.setVisibility(View.GONE);
                scheduleAdvance(position, !isPaused);
                return;
            }
        } else {

            mediaPlayer.start();
            audioProgress.setVisibility(View.GONE);
            // The visualizer attaches only to a valid session id and only when permission was
            // granted.
            if(mediaPlayer.getAudioSessionId() != -1) {
                if (hasAudioPermission) visualizer.setAudioSessionId(mediaPlayer.getAudioSessionId());
            }

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            updateSeekProgress();
        }

        setKeepScreenOn(true);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (mediaPlayer != null) mediaPlayer.seekTo(progress);
                    setPlaybackActive(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the seek bar while audio is not playing restarts the auto-advance
                // timer.
                if (!mediaPlayer.isPlaying()) {
                    setPlaybackActive(true);
                }
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Playback starts from the seek bar's position, so a drag made during preparation
                // is kept.
                mediaPlayer.seekTo(seekBar.getProgress());
                mediaPlayer.start();
                audioProgress.setVisibility(View.GONE);

                if(mediaPlayer.getAudioSessionId() != -1) {
                    if (hasAudioPermission) visualizer.setAudioSessionId(mediaPlayer.getAudioSessionId());
                }

                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                seekBar.setMax(mp.getDuration());
                updateSeekProgress();

            }
        });

        // Completion resets the same state as stopAudio but leaves audioIndex set, then advances
        // or arms a stopped timer depending on isPaused.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.release();
                mediaPlayer = null;

                handler.removeCallbacks(progressUpdater);
                seekBar.setOnSeekBarChangeListener(null);
                playButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_white_24dp));
                seekBar.setProgress(0);

                if (audioDurationSec != 0)
                    durationText.setText(AppUtils.formatDuration(audioDurationSec));

                if (audioManager != null) audioManager.abandonAudioFocus(null);

                if(visualizer != null) if(hasAudioPermission) visualizer.release();

                setKeepScreenOn(false);
                isAudioStopped = true;

                // Auto-advance when audio ends
                if (isPaused) {
                    // Paused: prepare the timer, it starts when playback resumes
                    scheduleAdvance(position, false);
                } else {
                    // Otherwise move on right away
                    activity.onStoryPageChanged(position);
                }
            }
        });
    }

    private void setKeepScreenOn(boolean enable) {
        if (enable) {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Starts or pauses audio for the given page depending on isAudioStopped, after first releasing
     * a player that belongs to another page. It reads the page's own widgets and copies them into
     * the fields, so the player callbacks update this page.
     */
    private void toggleAudio(View parent, Message message, int position) {
        if(parent == null) return;

        ImageButton playButton = parent.findViewById(R.id.storyAudio_ibPlay);
        CircleLineVisualizer visualizer = parent.findViewById(R.id.storyAudio_wave);
        TextView durationText = parent.findViewById(R.id.storyAudio_tvDuration);
        SeekBar seekBar = parent.findViewById(R.id.storyAudio_seekBar);

        if (mediaPlayer != null) {
            // A player left over from another page is released, so the start branch builds a fresh
            // one for this message.
            if (currentPage != audioIndex) stopAudio();
        }

        if (isAudioStopped) {

            audioIndex = currentPage;

            if(message.getAudioLength() != null) audioDurationSec = Integer.parseInt(message.getAudioLength());

            visualizer.setDrawLine(true);
            visualizer.show();

            this.seekBar = seekBar;
            this.visualizer = visualizer;
            this.durationText = durationText;
            this.playButton = playButton;

            audioProgress = parent.findViewById(R.id.storyAudio_progressBar);
            audioProgress.setVisibility(View.VISIBLE);
            playButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_pause));
            isAudioStopped = false;
            startAudio(message, position);

        } else {
            setKeepScreenOn(false);
            visualizer.setDrawLine(true);
            visualizer.show();

            this.seekBar = seekBar;
            this.visualizer = visualizer;
            this.durationText = durationText;
            this.playButton = playButton;

            if (audioProgress == null)
                audioProgress = parent.findViewById(R.id.storyAudio_progressBar);
            audioProgress.setVisibility(View.GONE);

            pauseAudio();
            isAudioStopped = true;
        }
    }

    /**
     * Pauses in place only when the player belongs to the current page, and otherwise releases it
     * through stopAudio. After a pause the player stays non-null, so startAudio resumes it instead
     * of preparing it again.
     */
    private void pauseAudio() {
        if (mediaPlayer == null) return;

        if (currentPage == audioIndex) {
            mediaPlayer.pause();

            handler.removeCallbacks(progressUpdater);
            seekBar.setOnSeekBarChangeListener(null);
            playButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_white_24dp));

            isAudioStopped = true;

            if(audioManager != null) audioManager.abandonAudioFocus(null);

            if(visualizer != null) if(hasAudioPermission) visualizer.release();

        } else {
            stopAudio();
        }
    }
    /**
     * Releases the player, resets the widgets to the play icon, zero progress and the stored
     * length, and clears ownership. Returns early when nothing is loaded.
     */
    public void stopAudio() {
        if (mediaPlayer == null) return;
        mediaPlayer.release();
        mediaPlayer = null;

        handler.removeCallbacks(progressUpdater);
        seekBar.setOnSeekBarChangeListener(null);
        playButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_play_arrow_white_24dp));
        seekBar.setProgress(0);

        if (audioDurationSec != 0)
            durationText.setText(AppUtils.formatDuration(audioDurationSec));

        if (audioManager != null) audioManager.abandonAudioFocus(null);

        if(visualizer != null) if(hasAudioPermission) visualizer.release();

        audioIndex = -1;
        isAudioStopped = true;
    }

    /**
     * Replaces any pending timer with a seven-second one that tells the activity to move on from
     * this position; with isPlaying false it is only armed, and setPlaybackActive(true) starts it.
     */
    public void scheduleAdvance( int position, boolean isPlaying) {

        // Cancel old timer
        if (autoAdvanceTimer != null) {
            autoAdvanceTimer.cancel();
            autoAdvanceTimer = null;
        }

        autoAdvanceTimer = new CountDownTimer(7000, 1000) {
            @Override public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                activity.onStoryPageChanged(position);
            }
        };

        // If user is NOT paused → start timer immediately
        if (isPlaying) autoAdvanceTimer.start();
    }

    /**
     * Checked once at construction, and the result is cached in hasAudioPermission.
     */
    private void checkAudioPermission() {
        int result = androidx.core.content.ContextCompat.checkSelfPermission(
                activity,
                android.Manifest.permission.RECORD_AUDIO
        );
        hasAudioPermission = (result == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Keys are added without a duplicate check; the activity is told through clearStoryReport.
     */
    private void revealMessage(Message message, View v) {
        // store dismissed key
        dismissedKeys.add(message.getMessage_key());

        // update the activity
        activity.clearStoryReport(message.getMessage_key());
    }

}
