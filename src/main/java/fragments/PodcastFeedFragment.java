/*
 * Collects an RSS feed address and lets the user preview it by playing the first episode's audio.
 * Typing toggles the host activity's Next button. The play button shakes an empty field, starts a
 * feed lookup, stops playback, or resumes the existing player. searchFeed parses the feed and
 * moves the parser callbacks onto the UI thread. playFeed lazily builds one ExoPlayer whose
 * listener keeps the play/stop icon and the buffer spinner in step with playback. The player is
 * released in onStop, and the host can call getFeed, destroyPlayer and showFeedExists.
 */
package fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.RegisterPodcastActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

public class PodcastFeedFragment extends Fragment {
    private static final String TAG = PodcastFeedFragment.class.getSimpleName();

    private View view;
    private Context context;
    /**
     * Host activity captured in onAttach; because of the cast, attaching this fragment to any
     * other activity throws ClassCastException.
     */
    private RegisterPodcastActivity registerPodcastActivity;

    /**
     * Created on the first successful lookup and set back to null by destroyPlayer, so null means
     * no player exists.
     */
    private ExoPlayer player;
    /**
     * Feed text last sent to searchFeed; the play button compares it with the field to decide
     * between stopping and a new lookup.
     */
    private String currentFeed;

    private EditText etFeed;
    private ImageButton ibPlay;
    private ProgressBar pbBuffer;

    public PodcastFeedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        registerPodcastActivity = (RegisterPodcastActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (view == null)
            view = inflater.inflate(R.layout.fragment_pod_feed, container, false);

        context = container.getContext();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initViews();
        initListeners();
    }

    private void initListeners() {
        etFeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next is enabled once the field holds any non-blank character; for example "  "
                // keeps it disabled.
                registerPodcastActivity.setNextEnabled(!s.toString().trim().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        ibPlay.setOnClickListener(v -> {
            String feed = getFeed();

            if (feed.isEmpty())
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(etFeed);
            else {
                // With no player, either nothing was looked up yet or onStop released it, so a
                // fresh lookup starts.
                if (player == null)
                    searchFeed(feed);
                else {
                    // While playing, unchanged feed text makes the button act as stop, and
                    // different text starts a lookup that replaces the media item.
                    if (player.isPlaying()) {
                        /* If the current feed is not the same, then play the new one */
                        if (currentFeed != null && getFeed().equals(currentFeed))
                            stopPlayer();
                        else
                            searchFeed(feed);
                    }
                    else {
                        // Resuming: after the media ended, seek to the default position; when
                        // idle, as after a player error, prepare again before playing.
                        if (player.getPlaybackState() == Player.STATE_ENDED)
                            player.seekToDefaultPosition();
                        else if (player.getPlaybackState() == Player.STATE_IDLE)
                            player.prepare();
                        player.setPlayWhenReady(true);
                    }
                }
            }
        });
    }

    private void searchFeed(String feed) {
        // Recorded before parsing, so it matches the typed text even if the lookup later fails.
        currentFeed = feed;
        if (feed != null && !feed.isEmpty()) {
            pbBuffer.setVisibility(View.VISIBLE);
            // A new parser is built for each lookup.
            Parser parser = new Parser.Builder()
                    .build();

            parser.onFinish(new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(@NonNull Channel channel) {
                    // Results are dropped once the fragment is detached, since there is no
                    // activity to post to.
                    if (isAdded() && getActivity() != null) {
                        // Only the first article is used, and only if it has audio and the
                        // fragment is at least started, so a result arriving after onStop does not
                        // recreate the released player; otherwise the spinner is hidden.
                        getActivity().runOnUiThread(() -> {
                            // If there are items then play the new item
                            if (channel.getArticles().size() > 0
                                    && channel.getArticles().get(0).getAudio() != null
                                    && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                                playFeed(channel.getArticles().get(0).getAudio());
                            else
                                pbBuffer.setVisibility(View.GONE);
                        });
                    }
                }

                @Override
                public void onError(@NonNull Exception e) {
                    // Parse errors only hide the spinner; no message is shown.
                    if (isAdded() && getActivity() != null)
                        getActivity().runOnUiThread(() -> pbBuffer.setVisibility(View.GONE));
                }
            });

            parser.execute(feed);
        }
    }

    private void playFeed(String feed) {
        // The player and its listener are created once, and later feeds only swap the media item.
        if (player == null) {
            player = new ExoPlayer.Builder(context).build();
            
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // When the player is preparing the content
                    if (playbackState == Player.STATE_BUFFERING) {
                        ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                        pbBuffer.setVisibility(View.VISIBLE);
                    }
                    // When all the current elements of the player has ended
                    else if (playbackState == Player.STATE_ENDED) {
                        ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        pbBuffer.setVisibility(View.GONE);
                    }
                    // When the player is ready to execute the content
                    else if (playbackState == Player.STATE_READY) {
                        ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                        pbBuffer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Keeps the icon in step when stopPlayer pauses playback, which does not
                    // change the playback state.
                    if (isPlaying)
                        ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                    else
                        ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // After an error the player is idle, so the next tap goes through the prepare
                    // branch.
                    ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    pbBuffer.setVisibility(View.GONE);
                }
            });
        }
        // The audio address is parsed as a Uri and replaces any media item already loaded.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(feed));

        player.setMediaItem(mediaItem);
        player.prepare();
        // With play-when-ready set after prepare, playback starts as soon as enough is buffered.
        player.setPlayWhenReady(true);
    }

    public String getFeed() {
        // Trimmed, so a field of only spaces counts as empty for the play button and for the host.
        return etFeed.getText().toString().trim();
    }

    private void initViews() {
        etFeed = view.findViewById(R.id.podFeed_etFeed);
        ibPlay = view.findViewById(R.id.podFeed_ibPlay);
        pbBuffer = view.findViewById(R.id.podFeed_pbBuffer);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the player whenever the fragment stops; because player becomes null, the next
        // play tap starts a new lookup.
        destroyPlayer();
    }

    public void destroyPlayer() {
        if (player != null) {
            player.stop();
            // After release the instance cannot be reused, so the field is nulled to force a new
            // player in playFeed.
            player.release();
            player = null;
        }
    }

    private void stopPlayer() {
        // Pauses without releasing and keeps the position, so a later tap resumes through the
        // not-playing branch.
        if (player != null)
            player.setPlayWhenReady(false);
    }

    public void showFeedExists() {
        // Shows a toast and shakes the feed field to report that the feed already exists.
        Toast.makeText(context, getString(R.string.error_feed_exits), Toast.LENGTH_SHORT).show();

        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
        etFeed.startAnimation(shakeAnimation);
    }
}
