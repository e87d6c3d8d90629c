/*
 * Shows one podcast's details, loads its episodes from the podcast's RSS feed, plays them through
 * one lazily created ExoPlayer and keeps a favourite button in step with a Realtime Database node.
 * onViewCreated reads the arguments, resolves the user id, binds views, starts the feed load, then
 * attaches the like listener, and onDestroyView detaches it. Likes are written to two database
 * paths, each followed by a local preference. The host activity must be a PodcastActivity, which
 * this fragment asks to change pages.
 */
package app.chat.ui;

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

import adapters.EpisodeAdapter;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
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

public class PodcastHomeFragment extends Fragment {

    private Podcast podcast;

    private Context context;

    private TextView titleTv, descTv, nowPlayingTv, countryTv, likesTv;
    private ImageView iconIv;
    private LinearLayout emptyPlayLl;
    private RecyclerView rv;
    private Button btnJoinChat, btnLike;
    private SeekBar seekBar;
    private EpisodeAdapter episodeAdapter;

    /**
     * Shared with the adapter, which is built on this same list, so every change here must be
     * followed by an adapter notify call.
     */
    private List<Article> episodeList = new ArrayList<>();
    private ExoPlayer exoPlayer;
    /**
     * -1 means no episode chosen yet; playEpisode and updateNowPlaying both read -1 as index 0.
     */
    private int currentRunningEpisode = -1;
    private ImageButton fbBtn, twBtn, instaBtn, ytBtn, tkBtn, ibPlay;
    private String id, userId;
    private DatabaseReference userLike,podcastLike;
    /**
     * Kept so the same listener instance can be removed in onDestroyView.
     */
    private ValueEventListener userLikeListener;

    /**
     * Mirrors whether the user's like node exists; set only by the database listener, never by the
     * click itself.
     */
    private boolean liked;
    private View socialMedia;
    private HorizontalScrollView hvSocial;
    /**
     * Set at the end of onViewCreated; setPodcast ignores calls until then.
     */
    private boolean viewsCreated;

    private ProgressBar progress;

    private PodcastActivity ac;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a PodcastActivity.
        ac=(PodcastActivity)context;
    }

    public PodcastHomeFragment() {
        // Required empty public constructor
    }


    /**
     * Inflates only the first time and returns the cached view afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(view==null)
            view= inflater.inflate(R.layout.fragment_pod_home, container, false);

        this.context=container.getContext();
        return view;
    }

    private View view;


    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);



        // Without arguments, podcast and id stay at their previous values, and both are used
        // unchecked below.
        if (getArguments() != null) {
            this.podcast=getArguments().getParcelable("podcast");
            userId=getArguments().getString("userId");
            id=getArguments().getString("id");
        }

        // Falls back first to the stored "uid" preference, then to the FirebaseAuth uid when that
        // preference is empty.
        if(userId==null){
            userId=AppUtils.getPreference(context, "uid","");
            if(userId.isEmpty())
                userId=FirebaseAuth.getInstance().getUid();
        }

        // initViews must run first: bindViews and loadEpisodeList use the widgets and adapter it
        // creates.
        initViews();
        bindViews();
        loadEpisodeList();

        btnJoinChat.setOnClickListener(this::onJoinChatClick);

        //like or unlike
        btnLike.setOnClickListener(view -> {
            // The click only writes to the database; the button look and liked change when the
            // listener below fires.
            if(liked) unlikePodcast();
            else
                likePodcast();
        });

        //when the play button is pressed
        ibPlay.setOnClickListener(view -> {
            // With -1 this starts the first episode; with the current index it toggles pause.
            playEpisode(currentRunningEpisode);
        });

        //listening changes on userLike database
        podcastLike=FirebaseDatabase.getInstance().getReference().child("like").child("podcast").child(id).child(userId);
        // Two mirrored paths, like/podcast/<id>/<userId> and Users/<userId>/like/podcast/<id>;
        // only the second is listened to.
        userLike=FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("like").child("podcast").child(id);

        userLike.addValueEventListener(userLikeListener=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Existence of the node drives both the button appearance and the liked flag.
                updateLikeBtn(snapshot.exists());
                liked=snapshot.exists();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        viewsCreated=true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached when the view goes away and attached again in the next onViewCreated.
        if(userLike!=null && userLikeListener!=null)
            userLike.removeEventListener(userLikeListener);
    }

    private void likePodcast() {
        // Epoch milliseconds, stored as the value of both like nodes.
        final long time=new Date().getTime();

        userLike.setValue(time)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // Written only after the user node succeeds, so a failed first write
                        // leaves both untouched. The preference key concatenates the ids: "u1" and
                        // "p9" give "u1p9".
                        podcastLike.setValue(time);

                        AppUtils.savePreference(context, userId+id ,userId );
                    }
                });
    }

    private void updateLikeBtn(boolean like) {
        // true gives the gray button, "remove" text and broken-heart icon; false gives the pink
        // button and "add" text.
        btnLike.setBackground(AppCompatResources.getDrawable(context, like?R.drawable.round_button_gray: R.drawable.button_pink_state_bkg));
        btnLike.setText(context.getString(like?R.string.remove_from_favorites:R.string.add_to_favorites));
        btnLike.setCompoundDrawablesRelativeWithIntrinsicBounds(AppCompatResources.getDrawable(context, like?R.drawable.ic_heart_broken_white_24:R.drawable.ic_heart_unfavorite), null, null, null);
    }

    private void loadEpisodeList() {
        Parser feedReader = new Parser.Builder()
                        .build();
        feedReader.onFinish(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Channel feed) {
                // Drops results that arrive after the fragment is detached, and moves the list
                // update onto the UI thread.
                if(!isAdded() || getActivity()==null) return;
                getActivity().runOnUiThread(()-> addEpisodes(feed));
                //send result to main thread so we can add the item to array list and call the adapter
            }

            private void addEpisodes(Channel feed) {
                // Clearing and notifying first keeps a reloaded feed from showing stale rows.
                episodeList.clear();
                episodeAdapter.notifyDataSetChanged();
                if (feed.getArticles().size() > 0) {
                    emptyPlayLl.setVisibility(View.GONE);
                    for (Article episode : feed.getArticles()) {
                        episodeList.add(episode);

                        // Each row is announced separately with its index, the last position after
                        // the add.
                        episodeAdapter.notifyItemInserted(episodeList.size()-1);
                    }
                    // Run after the list is filled so the text names the first or current episode.
                    updateNowPlaying();
                } else {
                    emptyPlayLl.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception e) {
                // A failed load shows the same empty placeholder as a feed with no articles.
                emptyPlayLl.setVisibility(View.VISIBLE);
            }
        });

        // The feed URL comes from podcast, which must be set by this point.
        feedReader.execute(podcast.getFeed());
    }

    private void bindViews() {

        titleTv.setText(podcast.getTitle());
        descTv.setText(podcast.getDesc());
        likesTv.setText(String.valueOf(podcast.getLikes()));
        countryTv.setText(AppUtils.formatCountry(podcast.getCountry()));

        if(podcast.getIcon()!=null)
            Glide.with(context).load(podcast.getIcon()).into(iconIv);

        // The Facebook button is shown only when a Facebook value exists, the Twitter button only
        // when a Twitter value exists.
        fbBtn.setVisibility(setupFacebook()?View.VISIBLE:View.GONE);
        twBtn.setVisibility(podcast.getTw()==null?View.GONE:View.VISIBLE);
        // Hides the whole social block, including the buttons just configured.
        socialMedia.setVisibility(View.GONE);

    }

    private void initViews() {
        nowPlayingTv=view.findViewById(R.id.podHome_tvNowPlaying);
        countryTv=view.findViewById(R.id.podHome_tvLocation);
        emptyPlayLl=view.findViewById(R.id.podHome_llEmptyPlay);
        iconIv=view.findViewById(R.id.podHome_ivIcon);
        titleTv=view.findViewById(R.id.podHome_tvTitle);
        descTv=view.findViewById(R.id.podHome_tvDesc);
        likesTv=view.findViewById(R.id.podHome_tvLikes);
        socialMedia=view.findViewById(R.id.podHome_inSocialMedia);
        fbBtn=socialMedia.findViewById(R.id.socials_ibFb);
        instaBtn=socialMedia.findViewById(R.id.socials_ibInstagram);
        ibPlay=view.findViewById(R.id.podHome_ibPlay);
        twBtn=socialMedia.findViewById(R.id.socials_ibTwitter);
        ytBtn=socialMedia.findViewById(R.id.socials_ibYt);
        tkBtn=socialMedia.findViewById(R.id.socials_ibTikTok);
        btnLike=view.findViewById(R.id.podHome_btnLike);
        btnJoinChat=view.findViewById(R.id.podHome_btnJoinChat);
        seekBar=view.findViewById(R.id.podHome_seekbar);
        rv=view.findViewById(R.id.podHome_rvEpisodes);
        hvSocial=view.findViewById(R.id.socials_hvSocialMedia);

        progress=view.findViewById(R.id.podHome_pbBuffer);
        // Row clicks pass their index to playEpisode, which either toggles or loads that episode.
        episodeAdapter=new EpisodeAdapter(episodeList, context, new EpisodeAdapter.EpisodeClickListener() {
            @Override
            public void onEpisodeClick(int episodeIndex, View cv) {
                playEpisode(episodeIndex);
            }
        });

        LinearLayoutManager llm=new LinearLayoutManager(context);
        rv.setLayoutManager(llm);
        rv.setAdapter(episodeAdapter);
    }

    /**
     * Returns whether a Facebook value exists and attaches the click listener only in that case.
     */
    private boolean setupFacebook() {

        if(podcast.getFb()!=null){

            fbBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

        }

        return podcast.getFb()!=null;
    }

    private void onJoinChatClick(View view) {
        // Asks the activity to switch to page index 1.
        ac.selectPage(1);
    }

    private void unlikePodcast() {
        // Mirrors likePodcast: the podcast node and preference are removed only after the user
        // node removal succeeds.
        userLike.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                podcastLike.removeValue();

                AppUtils.removePreference(context, userId+id);
            }
        });
    }

    private void playEpisode(int episodeIndex) {
        // Created on first use; the listener is attached once, together with the player.
        if(exoPlayer==null){
            exoPlayer=new ExoPlayer.Builder(context).build();

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {

                    // Buffering and ready show the stop icon, and only buffering shows the progress
                    // bar. Ended restores the play icon. Only ready refreshes the now-playing text.
                    if(state==Player.STATE_BUFFERING){
                        ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                        progress.setVisibility(View.VISIBLE);
                    }
                    else if(state==Player.STATE_ENDED){
                        ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        progress.setVisibility(View.GONE);
                    }

                    else if(state==Player.STATE_READY){
                        ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                        progress.setVisibility(View.GONE);
                        updateNowPlaying();


                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // After an error the media item stays loaded, so pressing the same episode
                    // again takes the toggle branch rather than reloading.
                    ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    progress.setVisibility(View.GONE);
                    episodeAdapter.setNowPlaying(false);
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                   // Keeps the icon in step with actual playback, including pauses not started
                   // from this fragment.
                   if(isPlaying){
                       ibPlay.setImageResource(R.drawable.ic_stop_white_24dp);
                   }
                   else{
                       ibPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                   }
                }
            });
        }

        // -1 passes this bound check because it is below any positive size; an empty list does
        // nothing, though the player has already been created.
        if(episodeList.size()>0 && episodeIndex< episodeList.size()){
            // Same index with media loaded toggles: while index 2 plays, tapping 2 pauses, tapping
            // 3 loads 3.
            if(currentRunningEpisode==episodeIndex && currentRunningEpisode!=-1 && exoPlayer.getMediaItemCount()>0){
                //Toggle pausing and start playing
                exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
                episodeAdapter.setNowPlaying(exoPlayer.getPlayWhenReady());
                return;
            }
            else{
                //The current episode to play is not the actual one that's running
                currentRunningEpisode=episodeIndex==-1?0:episodeIndex;
                String url=episodeList.get(currentRunningEpisode).getAudio();
                playUrl(url);
            }
        }
    }

    private void playUrl(String url) {
       MediaItem mediaItem=MediaItem.fromUri(Uri.parse(url));


       exoPlayer.setMediaItem(mediaItem);
       exoPlayer.prepare();
       exoPlayer.setPlayWhenReady(true);

       // The adapter is told playback started at once, before buffering finishes.
       episodeAdapter.setNowPlaying(true);
    }


    /**
     * Before anything is chosen, the first episode is shown. An episode without a title falls back
     * to the numbered string built from the shown episode's one-based position.
     */
    private void updateNowPlaying() {

        // With no episodes the welcome text is shown instead of a title.
        if(episodeList.size()==0)
            nowPlayingTv.setText(context.getString(R.string.welcome));
        else{
            Article e=episodeList.get(currentRunningEpisode==-1?0:currentRunningEpisode);
            // Index 4 with no title shows episode_num with 5; index -1 shows it with 1.
            nowPlayingTv.setText(e.getTitle()!=null?e.getTitle(): context.getString(R.string.episode_num, (currentRunningEpisode==-1?0:currentRunningEpisode)+1));
        }
    }

    /**
     * Stops and releases the player, then clears it so the next playEpisode builds a new one; a
     * second call does nothing.
     */
    public void releasePlayer() {
        if(exoPlayer!=null){
            exoPlayer.stop();
            exoPlayer.release();

            exoPlayer=null;
        }
    }

    public void setPodcast(Podcast p) {
        // Ignored before views exist; otherwise replaces the podcast and rebinds the header,
        // without reloading episodes.
        if(!isAdded() || !viewsCreated) return;
        this.podcast=p;
        bindViews();
    }
}
