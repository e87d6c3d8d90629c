/*
 * Shows song requests and native ads in one RecyclerView list, picking the row layout by whether
 * an item carries a native ad. Request rows show the sender, time, song, artist and comments.
 * Admins and DJs, as reported by the fragment, also get played and delete buttons and can
 * long-press to select rows by key. One shared MediaPlayer plays a row's attached recording.
 * playingPosition and playingHolder mark the row that owns it, and a Handler keeps reposting a
 * runnable that moves that row's seek bar. The public releasePlayer lets the owner stop audio from
 * outside the list.
 */
package adapters;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.SongRequest;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.chat.ui.ChatPetitionsFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class SongRequestAdapter extends RecyclerView.Adapter<SongRequestAdapter.SongViewHolder>  {

    /**
     * Fragment that answers isAdmin, isDj and isActionMode and receives the selection, delete and
     * played callbacks.
     */
    private ChatPetitionsFragment actions;
    /**
     * The caller's list is stored by reference and each element is cast to SongRequest, so rows
     * reflect whatever the owner puts in it.
     */
    private final List requests;
    /**
     * Captured in onCreateViewHolder, so it stays null until the first row is inflated;
     * bindRequest and playback both depend on it.
     */
    private Context context;
    /**
     * Keys of the selected requests; highlights are drawn from this on bind and it is emptied
     * whenever a row binds outside action mode.
     */
    private final ArrayList selectedKeys = new ArrayList();
    private String searchQuery;
    /**
     * Single player shared by every row; null whenever nothing is loaded, which togglePlayback and
     * startPlayback use to decide between creating and resuming.
     */
    private MediaPlayer mediaPlayer = null;
    private Handler handler = new Handler();
    /**
     * Holds only the most recently posted progress runnable, which is enough for removeCallbacks
     * because each run posts exactly one successor.
     */
    private Runnable progressUpdater;
    private boolean selectionActive;
    /**
     * Both type constants are also returned as item ids.
     */
    private final int adViewType = 0;
    private final int petitionViewType = 1;
    private AudioManager audioManager;
    /**
     * Recording length parsed from getAuLength, used to restore the duration label when playback
     * ends or moves to another row.
     */
    private int trackDuration;
    /**
     * Shared by all rows: each play button click reads it to choose between the pause icon with
     * play=true and the play icon with play=false.
     */
    private boolean playbackStopped = true;
    /**
     * Adapter position of the row that owns the player, -1 until something is played; it is not
     * reset when a track completes.
     */
    private int playingPosition = -1;
    private SongViewHolder playingHolder = null;
    /**
     * Keys of requests flagged as playing, kept in step as rows bind; the played button reads it
     * to decide which way to toggle.
     */
    private final ArrayList playingKeys = new ArrayList();
    private ChatRadioActivities activity;

    public SongRequestAdapter(List requests, ChatPetitionsFragment actions, ChatRadioActivities activity) {
        this.requests = requests;
        this.actions = actions;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        bindRequest(holder, position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the view type again, so ids are 0 for ad rows and 1 for request rows.
        if (((SongRequest) requests.get(position)).getNativeAd() != null)
            return adViewType;
        else
            return petitionViewType;
    }

    @Override
    public int getItemViewType(int position) {
        if (((SongRequest) requests.get(position)).getNativeAd() != null)
            return adViewType;
        else
            return petitionViewType;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // SongViewHolder later tells the two layouts apart by the root view id, not by viewType.
        int layout = viewType == adViewType ? R.layout.list_ad_request : R.layout.list_petitions;
        View row = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        context = parent.getContext();
        SongViewHolder holder = new SongViewHolder(row);
        return holder;
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * When a player exists for a different row, that row is stopped and its icon and label reset,
     * and play is forced to true, so tapping row 5 while row 3 plays (playbackStopped false, play
     * false) still starts row 5 from a fresh player. Otherwise play starts or resumes this row,
     * and false pauses it.
     */
    private void togglePlayback(boolean play, SongRequest messageRequest, SongViewHolder holder, int position){
        if (mediaPlayer != null) {
            if (playingPosition != position) {
                stopPlayback(playingHolder);
                playingHolder.playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                playingHolder.durationView.setText(AppUtils.formatDuration(trackDuration));
                holder.playButton.setImageResource(R.drawable.ic_pause);
                play = true;
            }
        }

        if (play) {
            playingPosition = position;
            // getAuLength must hold a decimal integer string, or parseInt throws
            // NumberFormatException before playback starts.
            trackDuration = Integer.parseInt(messageRequest.getAuLength());
            playingHolder = holder;
            playbackStopped = false;
            startPlayback(messageRequest, holder);
        } else {
            AppUtils.onAudioStopped(activity);
            pausePlayback(holder, position);
            playbackStopped = true;
        }
    }

    /**
     * Pauses only when this row owns the player; any other row's player is released instead
     * through stopPlayback.
     */
    private void pausePlayback(SongViewHolder holder, int position) {

        if (mediaPlayer != null) {
            if (playingPosition == position) {
                mediaPlayer.pause();
                // Stopping the updater freezes the seek bar, and dropping the listener keeps drags
                // from seeking a paused player until startPlayback re-attaches it.
                handler.removeCallbacks(progressUpdater);
                holder.seekBar.setOnSeekBarChangeListener(null);
                holder.playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                playbackStopped = true;

                if (audioManager != null)
                    audioManager.abandonAudioFocus(null);
            } else {
                stopPlayback(playingHolder);
            }
        }

    }

    /**
     * Has an effect only in action mode; it adds or removes the key, recolours the row and reports
     * the adapter position and new state to the fragment.
     */
    private void toggleSelection(SongViewHolder holder, SongRequest messageRequest) {

        if (actions.isActionMode()) {
            if (!selectedKeys.contains(messageRequest.getKey())) {
                selectedKeys.add(messageRequest.getKey());
                holder.highlightLayout.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                actions.onSelectionChanged(holder.getAdapterPosition(), true);
            } else {
                selectedKeys.remove(messageRequest.getKey());
                holder.highlightLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                actions.onSelectionChanged(holder.getAdapterPosition(), false);
            }
        }
    }

    /**
     * Long-press entry point: it tells the fragment about the long click first, then toggles the
     * row the same way as toggleSelection but without the action-mode check.
     */
    private void startSelection(SongViewHolder holder, SongRequest messageRequest) {

        selectionActive = true;
        holder.cardView.requestFocusFromTouch();
        actions.onLongClick(holder.cardView);

        if (!selectedKeys.contains(messageRequest.getKey())) {
            selectedKeys.add(messageRequest.getKey());
            holder.highlightLayout.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            actions.onSelectionChanged(holder.getAdapterPosition(), true);
        } else {
            selectedKeys.remove(messageRequest.getKey());
            holder.highlightLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            actions.onSelectionChanged(holder.getAdapterPosition(), false);
        }
    }

    /**
     * A null player means a fresh load: it creates one, sets the data source and calls
     * prepareAsync, and actual start happens in onPrepared. A non-null player is the paused one
     * for this row, so it just resumes, takes audio focus and restarts the progress loop.
     */
    private void startPlayback(SongRequest messageRequest, SongViewHolder holder) {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // AudioAttributes needs API 21; older devices set the stream type instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            try {
                // prefer the local copy of the recording when it exists
                File f = new File(messageRequest.getAuFile());
                if (f.exists()) {
                    mediaPlayer.setDataSource(context, Uri.fromFile(f));
                } else {
                    mediaPlayer.setDataSource(context, Uri.parse(messageRequest.getAuUrl()));
                }
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                holder.playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                AppUtils.onAudioStopped(activity);
                playbackStopped = true;
                return;
            }
        } else {
            mediaPlayer.start();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            updateProgress(holder);
        }

        // Re-attached on every start because pause and stop remove it; it seeks only on user
        // drags, so programmatic progress updates don't loop back into seekTo.
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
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

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(final MediaPlayer mp) {
                // Starts from wherever the seek bar currently sits, which is 0 after bindRequest
                // or stopPlayback reset it.
                mediaPlayer.seekTo(holder.seekBar.getProgress());
                mediaPlayer.start();

                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                // Seek bar max is the player's duration, so progress values are player positions
                // and can go straight to seekTo.
                holder.seekBar.setMax(mp.getDuration());
                updateProgress(holder);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing here sets mediaPlayer to null, so the next tap takes the fresh-load
                // path even though playingPosition still points at this row.
                mediaPlayer.release();
                mediaPlayer = null;

                handler.removeCallbacks(progressUpdater);
                holder.seekBar.setOnSeekBarChangeListener(null);
                holder.playButton.setImageResource(R.drawable.ic_play_arrow);

                holder.seekBar.setProgress(0);
                holder.durationView.setText(AppUtils.formatDuration(trackDuration));
                if (audioManager != null)
                    audioManager.abandonAudioFocus(null);

                AppUtils.onAudioStopped(activity);

                playbackStopped = true;
            }
        });
    }

    /**
     * Releases the player and resets only the given row's seek bar and icon; playbackStopped and
     * the duration label are left to the caller.
     */
    private void stopPlayback(SongViewHolder holder) {

        if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;

                handler.removeCallbacks(progressUpdater);
                holder.seekBar.setOnSeekBarChangeListener(null);
                holder.seekBar.setProgress(0);
                holder.playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                if (audioManager != null)
                    audioManager.abandonAudioFocus(null);
        }

    }

    /**
     * Public full stop: unlike stopPlayback it also sets playbackStopped and restores
     * playingHolder's duration label, and it does nothing when no player exists.
     */
    public void releasePlayer(){

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;

            handler.removeCallbacks(progressUpdater);
            playbackStopped = true;
            if (playingHolder != null) {
                playingHolder.seekBar.setOnSeekBarChangeListener(null);
                playingHolder.playButton.setImageResource(R.drawable.ic_play_arrow);
                playingHolder.seekBar.setProgress(0);
                playingHolder.durationView.setText(AppUtils.formatDuration(trackDuration));
            }
            if (audioManager != null)
                audioManager.abandonAudioFocus(null);
        }
    }

    private void onRequestClick(SongRequest messageRequest, View v) {

        // Deleting is delegated entirely to the fragment, keyed by the request key.
        actions.deletePetition(messageRequest.getKey(), messageRequest);

    }

    // keeps the seek bar and elapsed time in step while the audio plays
    private void updateProgress(SongViewHolder holder) {

        // The position check skips holders that have been recycled to another row, so only the
        // owning row's bar moves.
        if (mediaPlayer != null && holder.getAbsoluteAdapterPosition() == playingPosition)
            holder.seekBar.setProgress(mediaPlayer.getCurrentPosition());

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Each run calls updateProgress again, which posts the next runnable before the label
            // updates, so the loop continues until the player stops playing or is released.
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    updateProgress(holder);

                    if (mediaPlayer != null && holder.getAbsoluteAdapterPosition() == playingPosition)
                        holder.durationView.setText(AppUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                }
            };
            // A zero delay runs the update on the handler's next pass rather than at a fixed
            // interval.
            handler.postDelayed(progressUpdater, 0);
        }
    }

    public void setSearchQuery(String s) {
        searchQuery = s;
    }

    /**
     * Ad items fill the native ad views, and request items fill the text, buttons, selection
     * highlight and audio controls.
     */
    public void bindRequest(final SongViewHolder holder, final int position) {

        final SongRequest messageRequest = (SongRequest) requests.get(position);

        if (messageRequest.getNativeAd() != null) {
            com.google.android.gms.ads.nativead.NativeAd ad = messageRequest.getNativeAd();

            // The asset views are registered with NativeAdView before setNativeAd, so the ad SDK
            // can attach its click handling to them.
            holder.nativeAdView.setHeadlineView(holder.title);
            holder.nativeAdView.setBodyView(holder.commentsView);
            holder.nativeAdView.setMediaView(holder.mediaView);
            holder.nativeAdView.setImageView(holder.adImageView);
            holder.nativeAdView.setCallToActionView(holder.actionButton);

            holder.title.setText(ad.getHeadline());
            holder.commentsView.setText(ad.getBody());

            // Uses the MediaView when the ad has media content; otherwise it shows the first ad
            // image circle-cropped with Glide, which expects at least one image in getImages.
            if (holder.nativeAdView.getMediaView() != null && ad.getMediaContent() != null) {
                holder.mediaView.setVisibility(View.VISIBLE);
                holder.adImageView.setVisibility(View.GONE);
                holder.nativeAdView.getMediaView().setMediaContent(ad.getMediaContent());
            } else {
                holder.mediaView.setVisibility(View.GONE);
                holder.adImageView.setVisibility(View.VISIBLE);

                Glide.with(context)
                        .load(ad.getImages().get(0).getDrawable())
                        .transform(new CircleCrop()).into(holder.adImageView);
            }

            holder.actionButton.setText(ad.getCallToAction());
            holder.nativeAdView.setNativeAd(ad);

            holder.actionButton.setText(ad.getCallToAction());

        } else {

            // Recycled holders may carry another row's progress and seek listener, so every row
            // that does not own the player is reset.
            if (playingPosition != position) {
                if (messageRequest.getAuFile() != null) {
                    holder.seekBar.setOnSeekBarChangeListener(null);
                    holder.seekBar.setProgress(0);
                }
            }

            messageRequest.getRadioId();
            String song = messageRequest.getSong();
            String artist = messageRequest.getArtist();
            String comments = messageRequest.getComments();

            // The isIsPlaying branch below sets playedButton visibility again, keeping it hidden
            // for users who are neither admin nor DJ.
            if (!actions.isAdmin() && !actions.isDj()){
                holder.playedButton.setVisibility(View.GONE);
            } else {
                holder.playedButton.setVisibility(View.VISIBLE);
            }

            // Each optional field hides its whole layout when null, so a recycled row doesn't show
            // stale text.
            if (song != null) {
                holder.songView.setText(song);
                holder.songLayout.setVisibility(View.VISIBLE);
            } else {
                holder.songLayout.setVisibility(View.GONE);
            }

            if (artist != null) {
                holder.artistView.setText(artist);
                holder.artistLayout.setVisibility(View.VISIBLE);
            } else {
                holder.artistLayout.setVisibility(View.GONE);
            }

            if (comments != null) {
                holder.commentsView.setText(comments);
                holder.commentsLayout.setVisibility(View.VISIBLE);
            } else {
                holder.commentsLayout.setVisibility(View.GONE);
            }

            // A playing request hides the played button and shows delete to staff, and a request
            // that isn't playing shows played to staff and hides delete. playingKeys is updated to
            // match.
            boolean staff = actions.isAdmin() || actions.isDj();
            if (messageRequest.isIsPlaying()) {
                holder.playedButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(staff ? View.VISIBLE : View.GONE);
                if (!playingKeys.contains(messageRequest.getKey()))
                    playingKeys.add(messageRequest.getKey());
            } else {
                holder.playedButton.setVisibility(staff ? View.VISIBLE : View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                playingKeys.remove(messageRequest.getKey());
            }

            // Selection survives recycling because the highlight comes from selectedKeys, not from
            // the holder.
            if (selectedKeys.contains(messageRequest.getKey())) {
                holder.highlightLayout.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            } else {
                holder.highlightLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            // Outside action mode every bind clears all selected keys, so the first rebind after
            // action mode ends wipes selection for every row.
            if (!actions.isActionMode()) {
                holder.highlightLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                selectedKeys.clear();
                holder.highlightLayout.clearFocus();
                selectionActive = false;
            }

            holder.title.setText(messageRequest.getName());
            // The pattern gives an unpadded month, a padded day and a 12-hour clock, e.g. 3/07
            // 09:05 PM.
            holder.dateView.setText(DateFormat.format("M/dd hh:mm a", messageRequest.getTime()));

            // Returning true consumes the long press for everyone, so non-staff users get neither
            // a selection nor a following click.
            holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (actions.isAdmin() || actions.isDj())
                        startSelection(holder, messageRequest);
                    return true;
                }
            });

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(holder, messageRequest);
                }
            });

            holder.deleteButton.setOnClickListener(v -> {
                SongRequestAdapter.this.onRequestClick(messageRequest, v);
            });

            // The direction comes from playingKeys at click time and the button is restyled
            // immediately; the stored state changes only through the fragment and shows up on the
            // next bind.
            holder.playedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playingKeys.contains(messageRequest.getKey())) {
                        actions.onPlayingChanged(false, messageRequest.getKey(), messageRequest);
                        holder.playedButton.setBackground(AppCompatResources.getDrawable(context, R.drawable.round_button_gray));
                        holder.playedButton.setTextColor(context.getResources().getColor(R.color.text_gray));
                    } else {
                        actions.onPlayingChanged(true, messageRequest.getKey(), messageRequest);
                        holder.playedButton.setBackground(AppCompatResources.getDrawable(context, R.drawable.round_button));
                        holder.playedButton.setTextColor(context.getResources().getColor(R.color.white));
                    }
                }
            });

            if (messageRequest.getAuFile() != null) {
                holder.audioLayout.setVisibility(View.VISIBLE);
                // The label shows the full recording length until playback replaces it with
                // elapsed time.
                holder.durationView.setText(AppUtils.formatDuration(Integer.parseInt(messageRequest.getAuLength())));
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playbackStopped) {
                            holder.playButton.setImageResource(R.drawable.ic_pause);
                            AppUtils.onAudioStarted(activity);
                        } else {
                            holder.playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        }
                        // Uses the holder's current absolute position rather than the bound
                        // position, so the ownership check in togglePlayback stays right after
                        // items move.
                        togglePlayback(playbackStopped, messageRequest, holder, holder.getAbsoluteAdapterPosition());
                    }
                });
            } else {
                holder.audioLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Non-static because the constructor reads the fragment's roles. Ad holders get only the ad
     * views and request holders get only the request views; the rest stay null, so bindRequest's
     * branch must match the inflated layout.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout audioLayout;
        LinearLayout songLayout, artistLayout, commentsLayout, highlightLayout;
        NativeAdView nativeAdView;
        MediaView mediaView;
        ImageView adImageView;
        CardView cardView;
        Button deleteButton, playedButton, actionButton;
        TextView title, dateView, songView, artistView, commentsView, durationView;
        ImageButton playButton;
        SeekBar seekBar;

        SongViewHolder(View itemView) {
            super(itemView);
            // The root id of the inflated layout decides which set of views to look up.
            if (itemView.getId() == R.id.adRequest_cvParent) {
                title = itemView.findViewById(R.id.adRequest_tvName);
                mediaView = itemView.findViewById(R.id.adRequest_media);
                commentsView = itemView.findViewById(R.id.adRequest_tvDesc);
                actionButton = itemView.findViewById(R.id.adRequest_btnAction);
                nativeAdView = itemView.findViewById(R.id.adRequest_nvParent);
                adImageView = itemView.findViewById(R.id.adRequest_ivMedia);
            } else {
                highlightLayout = itemView.findViewById(R.id.petitions_llHighlight);
                cardView = itemView.findViewById(R.id.petitions_cvParent);
                playedButton = itemView.findViewById(R.id.petitions_ibPlayed);
                title = itemView.findViewById(R.id.petition_tvName);
                dateView = itemView.findViewById(R.id.petition_tvDate);
                songView = itemView.findViewById(R.id.lblPetitionedSong);
                artistView = itemView.findViewById(R.id.lblArtist);
                commentsView = itemView.findViewById(R.id.lstPetitions_lblComments);
                artistLayout = itemView.findViewById(R.id.lstPetitions_llArtist);
                commentsLayout = itemView.findViewById(R.id.lstPetition_llComments);
                songLayout = itemView.findViewById(R.id.lstPetitions_llSong);
                audioLayout = itemView.findViewById(R.id.petition_rlAudioParent);
                playButton = itemView.findViewById(R.id.petition_ibPlayAudio);
                seekBar = itemView.findViewById(R.id.petition_sbAudio);
                durationView = itemView.findViewById(R.id.petition_tvAudioDuration);
                deleteButton = itemView.findViewById(R.id.petition_btnDelete);

                // These are only initial visibilities; bindRequest sets both buttons again on
                // every bind.
                if (!actions.isAdmin() && !actions.isDj()) {
                    playedButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    playedButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }
        }

    }

}
