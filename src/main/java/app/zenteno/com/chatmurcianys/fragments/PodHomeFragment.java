/*
 * Shows one podcast's page: its header details, a favourite toggle kept in step with the Realtime
 * Database, an episode list parsed from the podcast's RSS feed, and one ExoPlayer that plays the
 * chosen episode's audio. onViewCreated runs a fixed order. Arguments are read first because the
 * UI, the feed parse and the database paths all need podcast, userId and podId. Views are bound
 * before any code touches them. The episode list, its adapter, playingPos and the player are
 * shared by the feed callback, list taps and the play button. The player is built lazily on the
 * first play and is released only through destroyPlayer, which no lifecycle method here calls.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.adapters.EpisodeAdapter;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PodHomeFragment extends Fragment {

    private static final String TAG = "poHomeFrag";

    private Podcast podcast;
    /**
     * Kept across view destruction, so onCreateView inflates the layout only once and later calls
     * hand back the same widgets.
     */
    private View view;
    private Context context;
    private PodcastActivity podcastActivity;
    /**
     * isViewsInit turns true once initViews has bound the widgets, and updateViews checks it.
     * isLiked mirrors whether the user's like node exists and decides whether a button tap adds or
     * removes the like.
     */
    private boolean isViewsInit, isLiked;
    private String userId, podId;

    // Views
    private ImageButton ibFb, ibTwitter, ibInstagram, ibYt, ibTikTok, ibPlay;
    private ImageView ivIcon;
    private TextView tvNowPlaying, tvLocation;
    private Button btnLike, btnJoinChat;
    private TextView tvTitle, tvDesc, tvLikes;
    private SeekBar seekBar;
    private RecyclerView rvEpisodes;
    private HorizontalScrollView hsSocials;
    private LinearLayout llEmptyPlay;
    private ProgressBar pbBuffer;

    // ExoPlayer
    private View playView;
    private boolean feedLoaded;
    private ExoPlayer player;
    /**
     * Index in episodeList of the loaded episode. It stays -1 until something plays, and
     * playEpisode treats -1 as the first episode.
     */
    private int playingPos = -1;

    /**
     * The adapter is built around this same list instance, so items are changed here and then
     * announced to the adapter.
     */
    private List<Article> episodeList = new ArrayList<>();
    private EpisodeAdapter episodeAdapter;

    // Firebase
    private DatabaseReference podLikeRef, userLikeRef;
    private ValueEventListener likeListener;

    public PodHomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null) view = inflater.inflate(R.layout.fragment_pod_home, container, false);
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getExtras();
        initViews();
        initUi();
        // Runs after initViews because its callback writes to llEmptyPlay, the adapter and
        // tvNowPlaying.
        getEpisodes();
        initListeners();
        initData();
    }

    private void initData() {
        // RealTime Database
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Two mirrored paths: like/podcast/<podId>/<userId> records who liked the podcast, and
        // Users/<userId>/like/podcast/<podId> records what the user liked. Only the user-side node
        // is listened to.
        podLikeRef = database.getReference().child("like").child("podcast").child(podId)
                .child(userId);
        userLikeRef = database.getReference().child("Users").child(userId).child("like")
                .child("podcast").child(podId);

        likeListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The button follows whether the user-side node exists, so it also flips right
                // after likePodcast or unlikePodcast writes that node.
                setLikeButton(snapshot.exists());
                isLiked = snapshot.exists();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        userLikeRef.addValueEventListener(likeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // initData adds a new listener each time the view is created, so removing it here stops
        // listeners from piling up and stops snapshots from reaching a destroyed view.
        if(userLikeRef != null && likeListener != null) {
            userLikeRef.removeEventListener(likeListener);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a PodcastActivity; any other host makes this cast throw
        // ClassCastException.
        podcastActivity = (PodcastActivity) context;
    }

    private void initListeners() {
        btnJoinChat.setOnClickListener(v -> podcastActivity.setPage(1));

        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isLiked) {
                    unlikePodcast();
                } else {
                    likePodcast();
                }
            }
        });

        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing the current position toggles the loaded episode. While it is still -1,
                // the first episode starts.
                playEpisode(playingPos);
            }
        });
    }

    private void likePodcast() {
        // One millisecond timestamp, reused for both nodes so they hold the same value.
        long now = new Date().getTime();

        // The podcast-side node and the local marker are written only after the user-side write
        // succeeds. The marker key is userId joined to podId, e.g. "u1" and "p9" give "u1p9".
        userLikeRef.setValue(now).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                podLikeRef.setValue(now);
                Common.saveUserData(context, userId+podId, userId);
            }
        });
    }

    private void unlikePodcast() {
        // Mirrors likePodcast: the user-side node is removed first, then the podcast-side node and
        // the local marker with the same joined key.
        userLikeRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                podLikeRef.removeValue();
                Common.removeSavedData(context, userId+podId);
            }
        });
    }

    /**
     * Liked gives a gray background, the remove label and the broken-heart icon. Not liked gives
     * the pink background, the add label and the heart icon.
     */
    private void setLikeButton(boolean isLiked) {
        btnLike.setBackground(AppCompatResources.getDrawable(context,
                isLiked ? R.drawable.round_button_gray : R.drawable.button_pink_state_bkg));
        btnLike.setText(context.getString(isLiked ? R.string.remove_from_favorites : R.string.add_to_favorites));
        btnLike.setCompoundDrawablesRelativeWithIntrinsicBounds(AppCompatResources.getDrawable(context,
                isLiked ? R.drawable.ic_heart_broken_white_24 : R.drawable.ic_heart_unfavorite), null, null, null);
    }

    private void playPod() {

    }

    /**
     * The parse runs asynchronously. The completion result is moved onto the UI thread before
     * views are touched and is dropped if the fragment is no longer attached.
     */
    private void getEpisodes() {
        Parser parser = new Parser.Builder().build();
        parser.onFinish(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(@NonNull Channel list) {
                if(isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if(list.getArticles().size() > 0) {
                            llEmptyPlay.setVisibility(View.GONE);

                            // A recreated view parses the feed again, so earlier items are
                            // dropped first.
                            episodeList.clear();
                            episodeAdapter.notifyDataSetChanged();

                            // Items are appended one at a time, each announced at its new last
                            // index.
                            for(Article article : list.getArticles()) {
                                episodeList.add(article);
                                episodeAdapter.notifyItemInserted(episodeList.size()-1);
                            }

                            // Refreshes the title now that the list may supply the first episode's
                            // name.
                            setNowPlaying();
                        } else {
                            llEmptyPlay.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                llEmptyPlay.setVisibility(View.VISIBLE);
            }
        });

        // The podcast's feed string is handed to the parser as the source to fetch.
        parser.execute(podcast.getFeed());
    }

    private void initUi() {
        // With no icon the image view keeps whatever it showed before, which matters when
        // updateViews reruns this method.
        if(podcast.getIcon() != null) {
            Glide.with(context).load(podcast.getIcon()).into(ivIcon);
        }

        // A network's button shows only when its field is non-null, and getHasFb also attaches a
        // click listener in that case. The social row itself is then hidden here regardless.
        ibFb.setVisibility(getHasFb() ? View.VISIBLE : View.GONE);
        ibTwitter.setVisibility(podcast.getTw() == null ? View.GONE : View.VISIBLE);

        hsSocials.setVisibility(View.GONE);

        tvTitle.setText(podcast.getTitle());
        tvDesc.setText(podcast.getDesc());
        tvLikes.setText(String.valueOf(podcast.getLikes()));
        // The stored country value is turned into display text by Common.getCountryName.
        tvLocation.setText(Common.getCountryName(podcast.getCountry()));
    }

    /**
     * Besides answering whether a Facebook value exists, it installs the click listener on ibFb
     * before returning true.
     */
    private boolean getHasFb() {
        if(podcast.getFb() != null) {
            ibFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            return true;
        } else {
            return false;
        }
    }

    /**
     * True when at least one of the five social fields is non-null.
     */
    private boolean getHasSocials() {
        return !(podcast.getFb() == null && podcast.getIg() == null && podcast.getTw() == null &&
                podcast.getYt() == null && podcast.getTk() == null);
    }

    /**
     * Without a userId argument, the saved "uid" value is used, and if that is empty the
     * FirebaseAuth uid is used. context is already set because onCreateView runs before
     * onViewCreated.
     */
    private void getExtras() {
        if(getArguments() != null) {
            podcast = getArguments().getParcelable("podcast");
            userId = getArguments().getString("userId");
            podId = getArguments().getString("id");
        }

        if(userId == null) {
            String uId = Common.getSavedUserData(context, "uid", "");
            userId = uId.isEmpty() ? FirebaseAuth.getInstance().getUid() : uId;
        }
    }

    private void initViews() {
        tvNowPlaying = view.findViewById(R.id.podHome_tvNowPlaying);
        tvLocation = view.findViewById(R.id.podHome_tvLocation);
        llEmptyPlay = view.findViewById(R.id.podHome_llEmptyPlay);
        ivIcon = view.findViewById(R.id.podHome_ivIcon);
        tvTitle = view.findViewById(R.id.podHome_tvTitle);
        tvDesc = view.findViewById(R.id.podHome_tvDesc);
        tvLikes = view.findViewById(R.id.podHome_tvLikes);
        ibFb = view.findViewById(R.id.podHome_ibFb);
        ibInstagram = view.findViewById(R.id.podHome_ibInstagram);
        ibPlay = view.findViewById(R.id.podHome_ibPlay);
        ibTwitter = view.findViewById(R.id.podHome_ibTwitter);
        ibYt = view.findViewById(R.id.podHome_ibYt);
        ibTikTok = view.findViewById(R.id.podHome_ibTikTok);
        btnLike = view.findViewById(R.id.podHome_btnLike);
        btnJoinChat = view.findViewById(R.id.podHome_btnJoinChat);
        seekBar = view.findViewById(R.id.podHome_seekbar);
        rvEpisodes = view.findViewById(R.id.podHome_rvEpisodes);
        hsSocials = view.findViewById(R.id.podHome_hvSocialMedia);
        pbBuffer = view.findViewById(R.id.podHome_pbBuffer);

        // List taps go through playEpisode with the tapped index, the same path as the play
        // button.
        episodeAdapter = new EpisodeAdapter(episodeList, context, new EpisodeAdapter.OnEpisodeClickListener() {
            @Override
            public void onPlayClick(int position, @Nullable View view) {
                playEpisode(position);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // The layout is reversed and stacks from the end, so on-screen order runs opposite to list
        // index order.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        rvEpisodes.setLayoutManager(layoutManager);
        rvEpisodes.setAdapter(episodeAdapter);

        isViewsInit = true;
    }

    /**
     * Builds the player and its listener on the first call. Calls with an empty list or a position
     * past the end are ignored. Example: with playingPos -1 and position -1, the toggle test
     * fails, so playingPos becomes 0 and episode 0 loads. Pressing play again passes 0 and toggles
     * it.
     */
    private void playEpisode(int position) {
        if(player == null) {
            player = new ExoPlayer.Builder(context).build();

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Buffering shows the stop icon and the spinner. Ready hides the spinner and
                    // refreshes the title. Ended restores the play icon.
                    if(playbackState == Player.STATE_BUFFERING) {
                        ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                        pbBuffer.setVisibility(View.VISIBLE);
                    } else if(playbackState == Player.STATE_ENDED) {
                        ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        pbBuffer.setVisibility(View.GONE);
                    } else if(playbackState == Player.STATE_READY) {
                        ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                        pbBuffer.setVisibility(View.GONE);
                        setNowPlaying();
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if(isPlaying) {
                        ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                    } else {
                        ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // After an error the icon, the spinner and the adapter's play state all return
                    // to idle.
                    ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    pbBuffer.setVisibility(View.GONE);
                    episodeAdapter.setPlayViews(false);
                }
            });
        }

        if(episodeList.size() > 0 && position < episodeList.size()) {
            if(playingPos == position && playingPos != -1) {
                // The new play-when-ready value is the opposite of whether it plays now, so a
                // playing episode pauses and a paused one resumes.
                player.setPlayWhenReady(!player.isPlaying());
                episodeAdapter.setPlayViews(player.isPlaying());
            } else {
                // A -1 position, which is the play button before any choice, maps to the first
                // episode.
                playingPos = position == -1 ? 0 : position;
                Article article = episodeList.get(playingPos);
                preparePlayer(article.getAudio());
            }
        }
    }

    private void setNowPlaying() {
        if(episodeList.size() != 0) {
            // Falls back to the first episode while nothing has been chosen. A null title is
            // replaced by the numbered string, formatted with the one-based position.
            int index = playingPos == -1 ? 0 : playingPos;
            Article item = episodeList.get(index);
            tvNowPlaying.setText(item.getTitle() != null ? item.getTitle() :
                    context.getString(R.string.episode_num, index + 1));
        } else {
            // With no episodes loaded, the welcome text shows instead.
            tvNowPlaying.setText(context.getString(R.string.welcome));
        }
    }

    /**
     * The single player gets this URL as its only media item, which replaces any earlier episode.
     * It then prepares, starts as soon as it is ready, and the adapter is told playback is on.
     */
    private void preparePlayer(String url) {
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        player.setMediaItem(mediaItem);

        player.prepare();
        player.setPlayWhenReady(true);
        episodeAdapter.setPlayViews(true);
    }

    /**
     * Only reruns initUi, so the feed and the like paths keep using the earlier podcast and ids.
     * Calls before the views are bound or while detached do nothing.
     */
    public void updateViews(Podcast podcast) {
        if (isAdded() && isViewsInit) {
            this.podcast = podcast;
            initUi();
        }
    }

    /**
     * Nulling the field lets the next playEpisode build a fresh player, and the null check makes
     * repeated calls harmless.
     */
    public void destroyPlayer() {
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
