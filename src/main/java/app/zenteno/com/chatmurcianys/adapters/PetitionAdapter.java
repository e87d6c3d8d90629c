/*
 * Binds a list of song petitions to cards in a RecyclerView, showing song, artist, comments,
 * sender and time, plus a "played" toggle and an inline voice-note player. Selection during action
 * mode is tracked by petition key in selectedPetitionsList and reported to the owning fragment
 * through prepareSelection. Played state is mirrored into playedPetitionList on every bind, and
 * toggles are sent to the fragment through notifyPetitionPlaying. One MediaPlayer is shared by all
 * rows. onPlay decides between start and pause, startPlaying creates and asynchronously prepares
 * the player or resumes it, changeSeekBar keeps reposting itself to move the seek bar, and
 * stopPlaying, stopMediaPlayer and the completion listener release it. playingPosition,
 * playingHolder and mStartPlaying record which row owns the player and what the next tap should
 * do.
 */
package app.zenteno.com.chatmurcianys.adapters;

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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.classes.ChatPetition;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.fragments.ChatPetitionsFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PetitionAdapter extends RecyclerView.Adapter<PetitionAdapter.PetitionViewHolder> {
    /**
     * Backing list read directly by getItemCount and onBindViewHolder, so whoever changes it must
     * notify the adapter afterwards.
     */
    private final List<ChatPetition> userPetitionList;
    private ChatPetitionsFragment chatPetitionsFragment;
    private ChatRadioActivities chatRadioActivities;
    private Context context;
    /**
     * Set to true in startActionMode and to false when a bind finds the fragment out of action
     * mode; the selection logic itself asks the fragment, not this field.
     */
    private boolean isInActionMode;
    private boolean isAdmin = false;
    private String userID;
    /**
     * Keys of the selected petitions; because they are keyed, highlights survive holder recycling
     * and rebinding.
     */
    private final ArrayList<String> selectedPetitionsList = new ArrayList<>();
    /**
     * Keys whose petition reported isIsPlaying at its last bind; the played button's click reads
     * this to decide which state to send to the fragment.
     */
    private final ArrayList<String> playedPetitionList = new ArrayList<>();

    private MediaPlayer mediaPlayer = null;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * adapter.
     */
    private Handler handler = new Handler();
    /**
     * Latest progress updater, kept so removeCallbacks can cancel the pending repost.
     */
    private Runnable runnable;
    /**
     * True means the next play tap starts or resumes; false means it pauses.
     */
    private boolean mStartPlaying = true;
    /**
     * Adapter position of the row that owns the player, -1 before any playback; it is not reset
     * when playback stops or completes.
     */
    private int playingPosition = -1;
    private PetitionViewHolder playingHolder = null;
    /**
     * Length parsed from the playing petition's getAuLength, used to restore that row's time label
     * when playback stops.
     */
    private int playingAudioLength;
    /**
     * Fetched each time playback starts, so it stays null until the first start; every
     * abandonAudioFocus call checks for null first.
     */
    private AudioManager mAudioManager;


    public PetitionAdapter(List<ChatPetition> userPetitionList, ChatPetitionsFragment chatPetitionsFragment, ChatRadioActivities chatRadioActivities) {
        this.userPetitionList = userPetitionList;
        this.chatPetitionsFragment = chatPetitionsFragment;
        this.chatRadioActivities = chatRadioActivities;
    }

    /**
     * Stores the id as given.
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Toggles selection only while the fragment reports action mode; otherwise a tap on the card
     * does nothing. The key is added or removed, the highlight is set to match, and the fragment
     * gets the position with the new state.
     */
    private void selectItem(PetitionViewHolder holder, ChatPetition chatPetition) {
        if (chatPetitionsFragment.isInActionMode()) {
            if (!selectedPetitionsList.contains(chatPetition.getKey())) {
                selectedPetitionsList.add(chatPetition.getKey());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                chatPetitionsFragment.prepareSelection(holder.getAdapterPosition(), true);
            } else {
                selectedPetitionsList.remove(chatPetition.getKey());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                chatPetitionsFragment.prepareSelection(holder.getAdapterPosition(), false);
            }
        }
    }

    /**
     * Long-press path that asks the fragment to enter action mode with the card, then toggles
     * selection the same way selectItem does, so long-pressing an already selected card deselects
     * it.
     */
    private void startActionMode(PetitionViewHolder holder, ChatPetition chatPetition) {
        isInActionMode = true;
        holder.cvParent.requestFocusFromTouch();
        chatPetitionsFragment.onLongClick(holder.cvParent);
        if (!selectedPetitionsList.contains(chatPetition.getKey())) {
            selectedPetitionsList.add(chatPetition.getKey());
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            chatPetitionsFragment.prepareSelection(holder.getAdapterPosition(), true);
        } else {
            selectedPetitionsList.remove(chatPetition.getKey());
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            chatPetitionsFragment.prepareSelection(holder.getAdapterPosition(), false);
        }
    }

    /**
     * False when there is no player, or when the player is paused or still preparing
     * asynchronously.
     */
    public boolean isAudioPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }


    @Override
    public PetitionViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_petitions, parent, false);
        // Captured on every holder creation; the bind, resource and player code all use it, so
        // they depend on at least one onCreateViewHolder having run.
        context = parent.getContext();
        return new PetitionViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final PetitionViewHolder holder, final int position) {
        final ChatPetition chatPetition = userPetitionList.get(position);

        // A recycled holder can still carry the seek listener of the row that owns the player;
        // clearing it on other positions stops drags there from seeking the shared player.
        if (playingPosition != position) {
            if (chatPetition.getAuFile() != null)
                holder.sbAudio.setOnSeekBarChangeListener(null);
        }

        chatPetition.getRadioId();
        String song = chatPetition.getSong();
        String artist = chatPetition.getArtist();
        String comments = chatPetition.getComments();

        // Only admins and DJs see the played button; bind applies this again on top of what the
        // holder constructor sets.
        if (chatPetitionsFragment.getIsAdmin() || chatPetitionsFragment.getIsDJ()) {
            holder.ibPlayed.setVisibility(View.VISIBLE);
        } else
            holder.ibPlayed.setVisibility(View.GONE);

        // Each optional field hides its row when null, so a card never shows text left from a
        // petition previously bound to it.
        if (song != null) {
            holder.song.setText(song);
            holder.llSong.setVisibility(View.VISIBLE);
        } else {
            holder.llSong.setVisibility(View.GONE);
        }
        if (artist != null) {
            holder.artist.setText(artist);
            holder.llArtist.setVisibility(View.VISIBLE);
        } else {
            holder.llArtist.setVisibility(View.GONE);
        }
        if (comments != null) {
            holder.comments.setText(comments);
            holder.llComments.setVisibility(View.VISIBLE);
        } else {
            holder.llComments.setVisibility(View.GONE);
        }

        // The data's playing flag drives the button drawable and keeps playedPetitionList in step;
        // the contains check keeps keys unique.
        if (chatPetition.isIsPlaying()) {
            holder.ibPlayed.setBackground(context.getResources().getDrawable(R.drawable.round_button));

            if (!playedPetitionList.contains(chatPetition.getKey()))
                playedPetitionList.add(chatPetition.getKey());

        } else {
            holder.ibPlayed.setBackground(context.getResources().getDrawable(R.drawable.round_button_gray));
            playedPetitionList.remove(chatPetition.getKey());
        }

        // Restores the highlight from the key set, because holders are rebound.
        if (selectedPetitionsList.contains(chatPetition.getKey())) {
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
        } else {
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }

        // Once the fragment has left action mode, any bind wipes the whole selection set, not just
        // this row's entry.
        if (!chatPetitionsFragment.isInActionMode()) {
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            selectedPetitionsList.clear();
            holder.highlightView.clearFocus();
            isInActionMode = false;
        }

        holder.petitionerName.setText(chatPetition.getName());
        // For example, 7 March at 21:05 is shown as "3/07 09:05 PM": unpadded month, two-digit day
        // and a 12-hour clock.
        holder.petitionDate.setText(DateFormat.format("M/dd hh:mm a", chatPetition.getTime()));

        // Returns true even when the user is not an admin or DJ, which consumes the long press so
        // the click listener does not also fire.
        holder.cvParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (chatPetitionsFragment.getIsAdmin() || chatPetitionsFragment.getIsDJ())
                    startActionMode(holder, chatPetition);
                return true;
            }
        });

        holder.cvParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(holder, chatPetition);
            }
        });

        // Only notifies the fragment and flips the drawable; playedPetitionList changes on the
        // next bind, once the petition's isIsPlaying reflects the update.
        holder.ibPlayed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (playedPetitionList.contains(chatPetition.getKey())) {
                    chatPetitionsFragment.notifyPetitionPlaying(false, chatPetition.getKey(), chatPetition);

                    holder.ibPlayed.setBackground(context.getResources().getDrawable(R.drawable.round_button_gray));
                } else {
                    chatPetitionsFragment.notifyPetitionPlaying(true, chatPetition.getKey(), chatPetition);

                    holder.ibPlayed.setBackground(context.getResources().getDrawable(R.drawable.round_button));
                }
            }
        });

        if (chatPetition.getAuFile() != null) {

            holder.rlAudioParent.setVisibility(View.VISIBLE);
            // getAuLength must hold an integer string, otherwise parseInt throws during bind.
            holder.tvAudioDuration.setText(Common.getAudioTime(Integer.parseInt(chatPetition.getAuLength())));
            holder.ibPlayAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is set before onPlay, which can overwrite it when playback switches
                    // rows.
                    if (mStartPlaying) {
                        holder.ibPlayAudio.setImageResource(R.drawable.exo_icon_pause);
                        Common.keepScreenOn(chatRadioActivities);

                    } else {
                        holder.ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    }
                    // position is the one captured when this listener was bound.
                    onPlay(mStartPlaying, chatPetition, holder, position);
                }
            });
        } else
            holder.rlAudioParent.setVisibility(View.GONE);

    }

    /**
     * If another row owns the player, that row is stopped and its UI reset, and start is forced to
     * true. Example: row 2 is playing, so mStartPlaying is false; a tap on row 5 passes
     * start=false, but this branch stops row 2 and row 5 starts.
     */
    private void onPlay(boolean start, final ChatPetition chatPetition, final PetitionViewHolder holder, final int position) {
        if (mediaPlayer != null && playingPosition != position) {
            stopPlaying(playingHolder);
            playingHolder.ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            playingHolder.tvAudioDuration.setText(Common.getAudioTime(playingAudioLength));
            holder.ibPlayAudio.setImageResource(R.drawable.exo_icon_pause);
            start = true;

        }
        if (start) {
            playingPosition = position;
            playingAudioLength = Integer.parseInt(chatPetition.getAuLength());
            playingHolder = holder;
            mStartPlaying = false;
            startPlaying(chatPetition, holder);
        } else {
            // The pause branch clears the screen-on flag set when playback began.
            Common.clearFlags(chatRadioActivities);
            pausePlaying(holder, position);
            mStartPlaying = true;
        }
    }

    /**
     * Pauses only when the tapped row owns the player; otherwise the owner is fully stopped.
     * Removing the seek listener means the paused bar cannot seek. Resuming goes through
     * startPlaying's non-null branch, which installs the listener again.
     */
    private void pausePlaying(PetitionViewHolder holder, int position) {
        if (mediaPlayer != null) {
            if (playingPosition == position) {
                mediaPlayer.pause();
                handler.removeCallbacks(runnable);
                holder.sbAudio.setOnSeekBarChangeListener(null);
                holder.ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                mStartPlaying = true;
                if (mAudioManager != null)
                    mAudioManager.abandonAudioFocus(null);

            } else
                stopPlaying(playingHolder);
        }
    }

    /**
     * Public teardown that releases the player and puts the owning row back to its initial icon,
     * zero progress and full length.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            mStartPlaying = true;

            if (playingHolder != null) {
                playingHolder.sbAudio.setOnSeekBarChangeListener(null);
                playingHolder.ibPlayAudio.setImageResource(R.drawable.ic_play_arrow);
                playingHolder.sbAudio.setProgress(0);
                playingHolder.tvAudioDuration.setText(Common.getAudioTime(playingAudioLength));
            }
            if (mAudioManager != null)
                mAudioManager.abandonAudioFocus(null);
        }
    }


    /**
     * Creates a player only when none exists; otherwise the existing, already prepared player is
     * resumed from its current position.
     */
    private void startPlaying(final ChatPetition chatPetition, final PetitionViewHolder holder) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // AudioAttributes exists from Lollipop on; older versions use the stream-type call
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                );
            } else
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                // Prefer the local copy of the recording, fall back to the remote URL
                File audioFile = new File(chatPetition.getAuFile());
                if (audioFile.exists())
                    mediaPlayer.setDataSource(context, Uri.fromFile(audioFile));
                else
                    mediaPlayer.setDataSource(context, Uri.parse(chatPetition.getAuUrl()));

                // Preparation runs asynchronously, so start, audio focus and the seek bar range
                // are set in onPrepared. If setDataSource throws, the player is released and
                // cleared.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                holder.ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                Common.clearFlags(chatRadioActivities);
                mStartPlaying = true;
                return;
            }
        } else {
            // The resume path requests focus and restarts progress updates directly, because
            // onPrepared will not fire again for a player that is already prepared.
            mediaPlayer.start();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            changeSeekBar(holder);

        }

        // Installed on both paths. seekTo runs only for user drags, because changeSeekBar's own
        // setProgress calls also trigger onProgressChanged.
        holder.sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser)
                    mediaPlayer.seekTo(progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts from wherever the seek bar is, which is 0 after a stop or completion. The
                // max is set to the duration in milliseconds, so progress uses the same unit as
                // getCurrentPosition.
                mediaPlayer.seekTo(holder.sbAudio.getProgress());
                mediaPlayer.start();
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                holder.sbAudio.setMax(mp.getDuration());
                changeSeekBar(holder);
            }
        });

        // Releases the player and resets the row the same way stopMediaPlayer does, and also
        // clears the screen-on flag. Since playingPosition is kept, the next tap creates a new
        // player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.release();
                mediaPlayer = null;
                handler.removeCallbacks(runnable);
                holder.sbAudio.setOnSeekBarChangeListener(null);
                holder.ibPlayAudio.setImageResource(R.drawable.ic_play_arrow);
                holder.sbAudio.setProgress(0);
                holder.tvAudioDuration.setText(Common.getAudioTime(playingAudioLength));

                if (mAudioManager != null)
                    mAudioManager.abandonAudioFocus(null);
                Common.clearFlags(chatRadioActivities);
                mStartPlaying = true;
            }
        });

    }

    /**
     * Sets progress to the current position. While the player is playing, it posts a zero-delay
     * runnable that calls this method again, so updates repeat on the handler's thread until
     * removeCallbacks runs or playback stops. Each call replaces the runnable field.
     */
    private void changeSeekBar(final PetitionViewHolder holder) {
        if (mediaPlayer != null)
            holder.sbAudio.setProgress(mediaPlayer.getCurrentPosition());


        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    changeSeekBar(holder);
                    // During playback the label shows elapsed milliseconds formatted by
                    // Common.getAudioTime; stop paths put the total length back.
                    holder.tvAudioDuration.setText(Common.getAudioTime(mediaPlayer.getCurrentPosition()));
                }
            };

            handler.postDelayed(runnable, 0);
        }

    }

    /**
     * Releases the player and resets the given holder's bar and icon. It leaves the time label and
     * mStartPlaying to its callers.
     */
    private void stopPlaying(final PetitionViewHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);

            holder.sbAudio.setOnSeekBarChangeListener(null);
            holder.sbAudio.setProgress(0);
            holder.ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            if (mAudioManager != null)
                mAudioManager.abandonAudioFocus(null);
        }
    }

    @Override
    public int getItemCount() {
        return userPetitionList.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the same position
     * index.
     */
    @Override
    public int getItemViewType(int i) {
        return i;
    }

    /**
     * Inner rather than static so the constructor can read the fragment's admin and DJ flags.
     */
    class PetitionViewHolder extends RecyclerView.ViewHolder {
        TextView song;
        TextView petitionerName;
        TextView petitionDate;
        TextView artist;
        TextView comments;
        LinearLayout llSong;
        LinearLayout llArtist;
        LinearLayout llComments;
        CardView cvParent;
        ImageButton ibPlayed;
        ImageButton ibPlayAudio;
        SeekBar sbAudio;
        TextView tvAudioDuration;
        RelativeLayout rlAudioParent;
        LinearLayout highlightView;

        PetitionViewHolder(final View itemView) {
            super(itemView);
            highlightView = itemView.findViewById(R.id.petitions_llHighlight);
            cvParent = itemView.findViewById(R.id.petitions_cvParent);
            ibPlayed = itemView.findViewById(R.id.petitions_ibPlayed);
            petitionerName = itemView.findViewById(R.id.lblPetionerName);
            petitionDate = itemView.findViewById(R.id.lblPetitionDate);
            song = itemView.findViewById(R.id.lblPetitionedSong);
            artist = itemView.findViewById(R.id.lblArtist);
            comments = itemView.findViewById(R.id.lstPetitions_lblComments);
            llArtist = itemView.findViewById(R.id.lstPetitions_llArtist);
            llComments = itemView.findViewById(R.id.lstPetition_llComments);
            llSong = itemView.findViewById(R.id.lstPetitions_llSong);

            rlAudioParent = itemView.findViewById(R.id.petition_rlAudioParent);
            ibPlayAudio = itemView.findViewById(R.id.petition_ibPlayAudio);
            sbAudio = itemView.findViewById(R.id.petition_sbAudio);
            tvAudioDuration = itemView.findViewById(R.id.petition_tvAudioDuration);

            // Sets the initial visibility of the played button; onBindViewHolder applies the same
            // rule again.
            if ((!chatPetitionsFragment.getIsAdmin()) && !(chatPetitionsFragment.getIsDJ()))
                ibPlayed.setVisibility(View.GONE);
            else
                ibPlayed.setVisibility(View.VISIBLE);


        }
    }
}
