/*
 * Renders a group chat's message list in a RecyclerView. getItemViewType picks a layout from the
 * sender and the message type, or a placeholder for reported content. bindMessage then hands each
 * row to a bind method for its type, which chooses a local file or a remote URL, wires the click
 * handlers and starts uploads for the current user's unsent media. All rows share one lazily built
 * ExoPlayer, tracked by playingHolder, playingPosition and playbackFinished and refreshed by a
 * Handler tick loop. ML Kit identification and translation run asynchronously; they record their
 * state in key lists and call notifyItemChanged when done. Host work goes through
 * MessageActionListener; clipboard and context are only set once onCreateViewHolder has run.
 */
package adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import adapters.MessageHolders.MessageViewHolder;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.enums.MediaType;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.bumptech.glide.Glide;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.aghajari.emojiview.AXEmojiUtils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;



import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MessageAdapter4 extends RecyclerView.Adapter<MessageViewHolder> {

    /**
     * Length of the row now playing, parsed from getAudioLength. It is written back into that
     * row's duration label whenever playback ends, is released, or moves to another row.
     */
    private int playingDuration;
    /**
     * The single player shared by all audio rows; null when nothing is loaded. playAudio builds
     * it, and it is nulled on end, on error, on a switch to another row and in releaseAudioPlayer,
     * so a non-null value means some row holds loaded audio.
     */
    private ExoPlayer player;
    /**
     * Assigned only in onCreateViewHolder, so every copy action relies on at least one view holder
     * having been created first.
     */
    private ClipboardManager clipboard;
    /**
     * Set by startSelection. bindMessage clears it whenever the host reports that action mode is
     * inactive. While it is true, taps on images, videos and text rows toggle selection instead of
     * opening content, and the popup menu is suppressed.
     */
    private boolean selectionMode;
    /**
     * Lets the user select and delete other people's messages; without it only messages whose
     * userId equals currentUserId qualify.
     */
    private boolean isAdmin;
    /**
     * Rebuilt by each shareMessage call. The asynchronous download callbacks read this field, not
     * a local, so they complete whichever intent the latest share built.
     */
    private Intent shareIntent;
    /**
     * Created lazily by showProgressDialog and dropped when the dialog is hidden, so each show
     * after a hide builds a fresh dialog.
     */
    private AlertDialog.Builder progressDialogBuilder;
    private Dialog progressDialog;
    /**
     * Holds the most recently posted seek tick. Every removeCallbacks call passes this field, so
     * stopping the loop depends on it always naming the pending tick.
     */
    private Runnable seekRunnable;
    /**
     * Message keys of the selected rows, kept across rebinds so the overlay colour survives
     * recycling. It is a list, so each contains or remove call is a linear scan.
     */
    private final ArrayList<String> selectedKeys = new ArrayList<>();
    /**
     * Gives each sender's name a colour keyed by userId, so the same user gets the same colour on
     * every row.
     */
    private final ColorGenerator userColors = ColorGenerator.Companion.getDEFAULT();
    /**
     * Language codes whose translation models are on the device. loadTranslatableLanguages fills
     * it asynchronously and each successful translation adds its target. translateMessage checks
     * it to skip the download prompts.
     */
    final List<String> supportedLanguages = new ArrayList<>();
    /**
     * Keys whose translation result is currently shown. bindTranslation shows the translation row
     * only for these keys, and only when message.getTrans() is non-null.
     */
    final List<String> translatedKeys = new ArrayList<>();
    /**
     * Keys with a translation in progress. It keeps the progress row visible across rebinds and
     * stops auto-translate from starting a second run for the same message.
     */
    final List<String> translatingKeys = new ArrayList<>();
    /**
     * Keys whose translation the user hid; auto-translate skips them.
     */
    private final List<String> hiddenKeys = new ArrayList<>();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the adapter; the seek ticks touch views, so that thread must be the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while no audio is playing. onPlayButtonClicked passes it straight to toggleAudio as the
     * play flag, so a tap starts audio when it is true and pauses when it is false.
     */
    private boolean playbackFinished = true;
    /**
     * Adapter position of the row owning the player, or -1 before any playback. toggleAudio
     * compares it with the tapped position to tell a resume from a switch to another row.
     */
    private int playingPosition = -1;
    /**
     * Holder of the row that owns the player. The player listener updates this field rather than
     * the holder captured at bind time, so its buttons and seek bar follow the active row.
     */
    private MessageViewHolder playingHolder = null;
    // Agrega una variable de instancia para mantener el estado de revelado
    private final ArrayList<String> revealedKeys = new ArrayList<>();
    /**
     * Keys of audio messages whose upload is running.
     */
    private final List<String> uploadingKeys = new ArrayList<>();
    /**
     * The caller's list, read directly by getItemCount, bindMessage and getItemViewType; changes
     * to it only appear after the caller notifies the adapter.
     */
    final List<Message> messages;
    private final String currentUserId;
    /**
     * Prefixes the preference keys for default language and auto-translate, and forms part of
     * every storage path used for uploads.
     */
    private final String groupId;
    /**
     * Replaced by the parent's context in each onCreateViewHolder call, so dialogs, Glide requests
     * and intents after that use the RecyclerView's context.
     */
    Context context;
    private final MessageActionListener actionListener;
    private final LanguageIdentifier languageIdentifier;

    /**
     * Stores the collaborators, creates one ML Kit language identifier for every row, and starts
     * the asynchronous listing of downloaded translation models.
     */
    public MessageAdapter4(List<Message> messages, String currentUserId, String groupId, Context context,
                           MessageActionListener actionListener) {
        this.messages = messages;
        // A null id is filled in by AppUtils.initializeContext, so currentUserId is expected to be
        // non-null for all the equals calls that compare senders.
        if (currentUserId == null) {
            currentUserId = AppUtils.initializeContext(context);
        }
        this.currentUserId = currentUserId;
        this.groupId = groupId;
        this.context = context;
        this.actionListener = actionListener;
        this.languageIdentifier = LanguageIdentification.getClient();
        // Runs asynchronously; until it completes supportedLanguages is empty, so translations
        // requested earlier take the download-allowed or prompt paths.
        this.loadTranslatableLanguages();
    }

    /**
     * Outside selection mode it opens the image viewer; inside it toggles this row's selection.
     */
    private void onPictureClicked(Message message, MessageViewHolder holder, View view) {
        if (!selectionMode) {
            openImage(message);
        } else {
            toggleSelection(holder, message);
        }
    }

    /**
     * Hides the replay button before reloading, so it shows again only when the new load finishes
     * its loops and fires the animation-end callback in loadGif.
     */
    private void onCaptionGifPlayClicked(MessageViewHolder holder, String path, View view) {
        if (!selectionMode) {
            holder.gifPlayButton.setVisibility(View.GONE);
            loadGif(path, holder);
        }
    }

    /**
     * Checks VIDEO permission first. Then the downloaded flag, set during binding when a local
     * copy was found, chooses between opening the player and downloading the file.
     */
    private void onTextVideoClicked(Message message, MessageViewHolder holder, View view) {
        if (!selectionMode) {
            if (!actionListener.hasPermission(MediaType.VIDEO)) {
                actionListener.requestVideoPermission();
            } else if (message.isDownloaded()) {
                openVideo(message, holder);
            } else {
                downloadVideo(message, holder);
            }
        } else {
            toggleSelection(holder, message);
        }
    }

    /**
     * Tapping a list entry translates at once, using the code for the tapped index, and passes
     * userRequested true so the choice is saved as the group's default language.
     */
    private void onLanguageChosen(MessageViewHolder holder, Message message, int position, DialogInterface dialog,
                                  int which) {
        translateMessage(holder, message, AppUtils.getLanguageCode(which), true, position);
        dialog.dismiss();
    }

    /**
     * The OK button receives the code derived from checkedItem when the dialog was built, so it
     * always translates to the preselected language, not a later list tap.
     */
    private void onLanguageConfirmed(MessageViewHolder holder, Message message, String language, int position,
                                     DialogInterface dialog, int which) {
        translateMessage(holder, message, language, true, position);
        dialog.dismiss();
    }

    /**
     * Loads the path as an animated GIF, fitted and given 20-pixel rounded corners, into
     * imageView. The listener caps the loops and reveals gifPlayButton when they end.
     */
    private void loadGif(String path, MessageViewHolder holder) {
        Glide.with(context).asGif().load(path).transform(new FitCenter(), new RoundedCorners(20)).listener(new RequestListener() {
            // Helper called from onResourceReady with the cast drawable. The GIF is set up here,
            // before Glide starts it, so the loop count and end callback apply from the first
            // frame.
            public boolean onGifReady(GifDrawable gif, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                // Reproduce el GIF unas veces y luego muestra el botón para repetirlo
                gif.setLoopCount(4);
                // The end callback lets the user restart via gifPlayButton, whose handler hides
                // the button again and reloads the GIF.
                gif.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        holder.gifPlayButton.setVisibility(View.VISIBLE);
                        super.onAnimationEnd(drawable);
                    }
                });
                // Returning false lets Glide put the drawable into imageView itself; the listener
                // only adds the loop settings.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return onGifReady((GifDrawable) resource, model, target, dataSource, isFirstResource);
            }

            @Override
            public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide's defaults for this request.
                return false;
            }
        }).into(holder.imageView);
    }

    /**
     * Switches playback between rows or toggles the current one. Example: row 3 is playing and row
     * 7 is tapped; the player is non-null and 3 differs from 7, so row 3's player is released and
     * its icon and duration label are reset. Row 7 shows pause and play is forced true, so
     * playingPosition becomes 7 and new audio loads.
     */
    private void toggleAudio(boolean play, Message message, MessageViewHolder holder, int position) {
        if (player != null && playingPosition != position) {
            releasePlayer(playingHolder);
            playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
            playingHolder.audioDuration.setText(AppUtils.formatDuration(playingDuration));
            holder.playButton.setBackgroundResource(R.drawable.ic_pause);
            play = true;
        }
        if (play) {
            playingPosition = position;
            // getAudioLength must hold a decimal integer string; Integer.parseInt throws
            // NumberFormatException otherwise.
            playingDuration = Integer.parseInt(message.getAudioLength());
            playingHolder = holder;
            // playingHolder is assigned first because playAudio reads it for the seek bar and the
            // listener callbacks.
            playAudio(message, holder);
            playbackFinished = false;
        } else {
            actionListener.onAudioPlaying(false);
            // On pause the host is told first; pauseAudio then keeps the player only if the paused
            // row is the one playing.
            pauseAudio(holder, position);
            playbackFinished = true;
        }
    }

    /**
     * Pauses in place when the row owns the player, so the next play resumes without rebuilding.
     * For any other row it releases the player instead.
     */
    private void pauseAudio(MessageViewHolder holder, int position) {
        if (player != null) {
            if (playingPosition == position) {
                player.pause();
                // Stops the tick loop while paused; playAudio restarts it through updateSeekBar
                // when playback resumes.
                handler.removeCallbacks(seekRunnable);
                // The seek listener is detached here and reattached by playAudio on the next play
                // of this row.
                holder.audioSeekBar.setOnSeekBarChangeListener(null);
                holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                playbackFinished = true;
            } else {
                releasePlayer(playingHolder);
            }
        }
    }

    /**
     * Acts only in selection mode and only on the user's own messages, or any message for an
     * admin. It flips the key's membership, recolours the overlay and reports the row's binding
     * position with the new state.
     */
    private void toggleSelection(MessageViewHolder holder, Message message) {
        if (selectionMode && (isAdmin || message.getUserId().equals(currentUserId))) {
            if (!selectedKeys.contains(message.getMessage_key())) {
                selectedKeys.add(message.getMessage_key());
                holder.selectionOverlay.setBackgroundColor(
                        context.getResources().getColor(R.color.light_blue_purple_transparent));
                actionListener.onItemSelectionChanged(holder.getBindingAdapterPosition(), true);
            } else {
                selectedKeys.remove(message.getMessage_key());
                holder.selectionOverlay.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                actionListener.onItemSelectionChanged(holder.getBindingAdapterPosition(), false);
            }
        }
    }

    /**
     * Builds the non-cancelable dialog on first use. Hiding dismisses it and drops the builder, so
     * the next show builds a new dialog.
     */
    private void showProgressDialog(boolean show) {
        if (progressDialogBuilder == null) {
            (progressDialogBuilder = new AlertDialog.Builder(context)).setView(R.layout.progress_dialog);
            progressDialogBuilder.setCancelable(false);
            progressDialog = progressDialogBuilder.create();
        }
        if (show) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
            progressDialogBuilder = null;
        }
    }

    /**
     * An audio row not yet uploaded keeps play disabled. If it is the signed-in user's own message
     * and not marked web, the upload starts; otherwise the container is hidden. Uploaded rows get
     * their seek bar range, time, duration label and play handler.
     */
    private void bindAudio(Message message, MessageViewHolder holder, int position) {
        if (!message.isIsUploaded()) {
            holder.playButton.setEnabled(false);
            // Ownership is checked against the signed-in account's uid here, not currentUserId, so
            // only the device that recorded the audio uploads it.
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                uploadAudio(message, holder);
            } else {
                holder.messageContainer.setVisibility(View.GONE);
            }
        } else {
            if (message.isIsReply()) {
                bindReply(message, holder);
            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }
            // The seek bar range starts at the declared audio length; once the player is ready,
            // playAudio replaces it with the player's duration when that is non-zero.
            holder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
            holder.messageContainer.setVisibility(View.VISIBLE);
            holder.playButton.setEnabled(true);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.audioDuration.setText(AppUtils.formatDuration(Integer.parseInt(message.getAudioLength())));
            if (!message.getUserId().equals(currentUserId)) {
                holder.userName.setText(message.getUserName());
            }
            holder.progressBar.setVisibility(View.GONE);
            // The click handler captures the bind-time position, which toggleAudio compares with
            // playingPosition to detect a switch between rows.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayButtonClicked(holder, position, message);
                }
            });
        }
    }

    /**
     * TextGif shows its caption and time in the caption row, while a plain Gif shows the time over
     * the image. The local "Gif" copy, keyed by key path or message key as shareGif saves it, is
     * used only with IMAGE permission and when it exists.
     */
    private void bindGif(Message message, MessageViewHolder holder) {
        if (!message.getUserId().equals(currentUserId)) {
            holder.userName.setText(message.getUserName());
        }
        // Resets the replay button on every bind because holders are recycled; loadGif shows it
        // again after the loops end.
        holder.gifPlayButton.setVisibility(View.GONE);
        holder.gifLabel.setVisibility(View.VISIBLE);
        if (message.getType().equals("TextGif")) {
            String edit;
            if (message.getEdit() != null) {
                edit = message.getEdit();
            } else {
                edit = message.getTextMessage().trim();
            }
            holder.captionLayout.setVisibility(View.VISIBLE);
            holder.imageTime.setVisibility(View.GONE);
            holder.captionText.setText(edit);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.captionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    copyToClipboard(edit);
                    return true;
                }
            });
        } else {
            holder.captionLayout.setVisibility(View.GONE);
            holder.imageTime.setVisibility(View.VISIBLE);
            holder.imageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        }
        if (message.isIsReply()) {
            bindReply(message, holder);
        } else {
            holder.replyLayout.setVisibility(View.GONE);
        }
        holder.messageContainer.setVisibility(View.VISIBLE);
        String absolutePath;
        if (actionListener.hasPermission(MediaType.IMAGE)) {
            // Same naming rule as shareGif, key path first and message key second, so a GIF cached
            // by a share is reused here.
            File file = AppUtils.getFile(context, "Gif", message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());
            if (file.exists()) {
                absolutePath = file.getAbsolutePath();
            } else {
                absolutePath = message.getFilePath();
            }
        } else {
            absolutePath = message.getFilePath();
        }
        // The chosen path is captured by the replay handler below, so replays use the same source
        // as the first load.
        loadGif(absolutePath, holder);
        holder.imageView.setImageAlpha(255);
        holder.imageView.setEnabled(true);
        holder.progressBar.setVisibility(View.GONE);
        // A tap opens the full-screen viewer outside selection mode and toggles selection inside
        // it.
        holder.imageView.setOnClickListener(view -> onGifClicked(message, holder, view));
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startSelection(holder, message);
                return true;
            }
        });
        // absolutePath is effectively final, so the lambda replays exactly the source chosen
        // above.
        holder.gifPlayButton.setOnClickListener(view -> onGifPlayClicked(holder, absolutePath, view));
    }

    /**
     * Shows a plain picture. The current user's unuploaded picture goes to uploadPicture; anyone
     * else's unuploaded picture is hidden. Once uploaded, the image source is picked as the phone
     * file, then the cached Picture copy, then the remote URL.
     */
    private void bindPicture(Message message, MessageViewHolder holder) {
        holder.gifPlayButton.setVisibility(View.GONE);
        holder.gifLabel.setVisibility(View.GONE);
        holder.captionLayout.setVisibility(View.GONE);
        holder.imageTime.setVisibility(View.VISIBLE);
        if (!message.isIsUploaded()) {
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                // The time label is set here because this branch returns without running the
                // uploaded-row setup that sets it later.
                holder.imageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                uploadPicture(message, holder);
            } else {
                holder.messageContainer.setVisibility(View.GONE);
            }
        } else {
            if (message.isIsReply()) {
                bindReply(message, holder);
            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }
            holder.messageContainer.setVisibility(View.VISIBLE);
            holder.imageView.requestLayout();
            // Local files are consulted only when a phone path is recorded and IMAGE permission is
            // granted; otherwise the remote URL is loaded directly.
            if (message.getPhoneFilePath() != null && actionListener.hasPermission(MediaType.IMAGE)) {
                File cachedFile;
                // With no key path, the message key names the cache file and is stored on the
                // message, so openImage, sharing and video lookups use the same file name.
                if (message.getKeyPath() == null) {
                    cachedFile = AppUtils.getFile(context, "Picture", message.getMessage_key());
                    message.setKeyPath(message.getMessage_key());
                } else {
                    cachedFile = AppUtils.getFile(context, "Picture", message.getKeyPath());
                }
                File phoneFile = new File(message.getPhoneFilePath());
                String absolutePath;
                // Example: phone file deleted but cache copy present gives the cache path; both
                // missing gives getFilePath, the remote URL.
                if (phoneFile.exists()) {
                    absolutePath = phoneFile.getAbsolutePath();
                } else if (cachedFile.exists()) {
                    absolutePath = cachedFile.getAbsolutePath();
                } else {
                    absolutePath = message.getFilePath();
                }
                // A phone path containing ".gif" is routed through loadGif, so an animated image
                // sent as a picture animates and gets the GIF label and replay button.
                if (message.getPhoneFilePath().contains(".gif")) {
                    holder.gifPlayButton.setVisibility(View.GONE);
                    holder.gifLabel.setVisibility(View.VISIBLE);
                    holder.gifPlayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!selectionMode) {
                                holder.gifPlayButton.setVisibility(View.GONE);
                                loadGif(absolutePath, holder);
                            }
                        }
                    });
                    loadGif(absolutePath, holder);
                } else {
                    // If the local file fails to decode, the error request falls back to the
                    // remote URL with the same transform.
                    Glide.with(context).load(absolutePath)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(message.getFilePath())).transform(new FitCenter(), new RoundedCorners(20))
                            .placeholder(R.drawable.ic_gallery_white).into(holder.imageView);
                }
            } else {
                // With no usable local source, the remote URL is loaded and the gallery icon
                // serves as both placeholder and error image.
                Glide.with(context).load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .error(Glide.with(context).load(R.drawable.ic_gallery_white))
                        .transform(new FitCenter(), new RoundedCorners(20)).placeholder(R.drawable.ic_gallery_white).into(holder.imageView);
            }
            holder.imageView.setImageAlpha(255);
            holder.imageView.setEnabled(true);
            holder.imageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            if (!message.getUserId().equals(currentUserId)) {
                holder.userName.setText(message.getUserName());
            }
            holder.progressBar.setVisibility(View.GONE);
            // Same tap rule as GIF rows: open outside selection mode, toggle inside it.
            holder.imageView.setOnClickListener(view -> onPictureClicked(message, holder, view));
            holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    startSelection(holder, message);
                    return true;
                }
            });
        }
    }

    /**
     * Fills the quoted-message strip. The sender shows as the localized "you" when the quoted
     * sender is the current user. The drawable and thumbnail are reset first because recycled
     * holders may still show the previous reply's icon or image.
     */
    private void bindReply(Message message, MessageViewHolder holder) {
        if (!currentUserId.equals(message.getReSenderId())) {
            holder.replySenderName.setText(message.getReSenderName());
        } else {
            holder.replySenderName.setText(context.getString(R.string.you));
        }
        holder.replyLayout.setVisibility(View.VISIBLE);
        holder.replyText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.replyThumbnail.setVisibility(View.GONE);
        // Each quoted type gets its own icon, thumbnail and label; the default branch covers any
        // type not listed, for example TextVideo.
        switch (message.getReType()) {
            case "Gif": {
                Glide.with(context).load(message.getReFileUrl()).dontAnimate().into(holder.replyThumbnail);
                holder.replyThumbnail.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyText.setText(context.getString(R.string.picture));
                break;
            }
            case "Text":
                // Text containing "<div" is treated as HTML: Html.fromHtml turns it into plain
                // text, which is trimmed before display.
                if (message.getReText().contains("<div")) {
                    holder.replyText.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                } else {
                    holder.replyText.setText(message.getReText());
                }
                break;
            case "Audio": {
                // The label is the voice_message string followed by the quoted media length in
                // parentheses.
                String label = context.getString(R.string.voice_message) + " (" + message.getReMediaLength() + ")";
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyText.setText(label);
                break;
            }
            case "Video": {
                Glide.with(context).load(message.getReFileUrl()).into(holder.replyThumbnail);
                holder.replyThumbnail.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                String label = context.getString(R.string.video) + " (" + message.getReMediaLength() + ")";
                holder.replyText.setText(label);
                break;
            }
            case "TextGif": {
                // dontAnimate keeps the quoted GIF as a still thumbnail instead of playing it in
                // the strip.
                Glide.with(context).load(message.getReFileUrl()).dontAnimate().into(holder.replyThumbnail);
                holder.replyThumbnail.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (message.getReText().contains("<div")) {
                    holder.replyText.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                } else {
                    holder.replyText.setText(message.getReText());
                }
                break;
            }
            case "TextPicture": {
                Glide.with(context).load(message.getReFileUrl()).into(holder.replyThumbnail);
                holder.replyThumbnail.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (message.getReText().contains("<div")) {
                    holder.replyText.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                } else {
                    holder.replyText.setText(message.getReText());
                }
                break;
            }
            case "Picture": {
                Glide.with(context).load(message.getReFileUrl()).into(holder.replyThumbnail);
                holder.replyThumbnail.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyText.setText(context.getString(R.string.picture));
                break;
            }
            default: {
                Glide.with(context).load(message.getReFileUrl()).into(holder.replyThumbnail);
                holder.replyThumbnail.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                // The caption gets the same HTML-to-text handling as Text replies, then the media
                // length in parentheses.
                String label = message.getReText().contains("<div")
                        ? Html.fromHtml(message.getReText()).toString().trim() + " (" + message.getReMediaLength()
                        + ")" : message.getReText() + " (" + message.getReMediaLength() + ")";
                holder.replyText.setText(label);
                break;
            }
        }
    }

    /**
     * Same flow as bindPicture plus a caption row holding the edited text, or the trimmed
     * original, with its own time label and long-press copy.
     */
    private void bindTextPicture(Message message, MessageViewHolder holder) {
        holder.gifPlayButton.setVisibility(View.GONE);
        holder.gifLabel.setVisibility(View.GONE);
        // The edited version wins; the original is shown only when no edit exists.
        String edit;
        if (message.getEdit() != null) {
            edit = message.getEdit();
        } else {
            edit = message.getTextMessage().trim();
        }
        if (!message.isIsUploaded()) {
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                holder.captionLayout.setVisibility(View.VISIBLE);
                holder.imageTime.setVisibility(View.GONE);
                holder.captionText.setText(edit);
                holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                uploadPicture(message, holder);
            } else {
                holder.messageContainer.setVisibility(View.GONE);
            }
        } else {
            if (message.isIsReply()) {
                bindReply(message, holder);
            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }
            holder.captionLayout.setVisibility(View.VISIBLE);
            holder.imageTime.setVisibility(View.GONE);
            holder.captionText.setText(edit);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.messageContainer.setVisibility(View.VISIBLE);
            holder.imageView.requestLayout();
            if (message.getPhoneFilePath() != null && actionListener.hasPermission(MediaType.IMAGE)) {
                File cachedFile;
                // This lookup uses the message key without storing it as the key path, unlike
                // bindPicture.
                if (message.getKeyPath() == null) {
                    cachedFile = AppUtils.getFile(context, "Picture", message.getMessage_key());
                } else {
                    cachedFile = AppUtils.getFile(context, "Picture", message.getKeyPath());
                }
                File phoneFile = new File(message.getPhoneFilePath());
                String absolutePath;
                if (phoneFile.exists()) {
                    absolutePath = phoneFile.getAbsolutePath();
                } else if (cachedFile.exists()) {
                    absolutePath = cachedFile.getAbsolutePath();
                } else {
                    absolutePath = message.getFilePath();
                }
                if (message.getPhoneFilePath().contains(".gif")) {
                    holder.gifPlayButton.setVisibility(View.GONE);
                    holder.gifLabel.setVisibility(View.VISIBLE);
                    // The caption variant replays through onCaptionGifPlayClicked, which also
                    // refuses to act in selection mode.
                    holder.gifPlayButton.setOnClickListener(view -> onCaptionGifPlayClicked(holder, absolutePath, view));
                    loadGif(absolutePath, holder);
                } else {
                    Glide.with(context).load(absolutePath)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(message.getFilePath())).transform(new FitCenter(), new RoundedCorners(20))
                            .placeholder(R.drawable.ic_gallery_white).into(holder.imageView);
                }
            } else {
                // This fallback sets no placeholder or error image, so a failed load leaves
                // imageView as Glide leaves it.
                Glide.with(context).load(message.getFilePath()).transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.imageView);
            }
            holder.imageView.setImageAlpha(255);
            holder.imageView.setEnabled(true);
            if (!message.getUserId().equals(currentUserId)) {
                holder.userName.setText(message.getUserName());
            }
            holder.progressBar.setVisibility(View.GONE);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!selectionMode) {
                        openImage(message);
                    } else {
                        toggleSelection(holder, message);
                    }
                }
            });
            holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    startSelection(holder, message);
                    return true;
                }
            });
            // Long-pressing the caption copies the edited text, not the original.
            holder.captionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    copyToClipboard(edit);
                    return true;
                }
            });
        }
    }

    /**
     * Shows a captioned video. The thumbnail is a non-empty phone thumb when IMAGE permission
     * allows, else the remote thumb, else the video URL itself. Whether a local copy exists
     * decides the downloaded flag and the download icon.
     */
    private void bindTextVideo(Message message, MessageViewHolder holder) {
        holder.downloadIcon.setVisibility(View.GONE);
        holder.imageTime.setVisibility(View.GONE);
        String edit;
        if (message.getEdit() != null) {
            edit = message.getEdit();
        } else {
            edit = message.getTextMessage().trim();
        }
        if (!message.isIsUploaded()) {
            // Disabled until the upload finishes; the uploaded branch re-enables it.
            holder.videoThumbnail.setEnabled(false);
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                holder.captionLayout.setVisibility(View.VISIBLE);
                holder.videoLength.setText(message.getVideoLength());
                holder.captionText.setText(edit);
                holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                uploadVideo(message, holder);
            } else {
                holder.messageContainer.setVisibility(View.GONE);
            }
        } else {
            if (message.isIsReply()) {
                bindReply(message, holder);
            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }
            holder.videoLength.setText(message.getVideoLength());
            holder.captionLayout.setVisibility(View.VISIBLE);
            holder.captionText.setText(edit);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.messageContainer.setVisibility(View.VISIBLE);
            // With a phone thumb path but the file missing or empty, or no permission, the remote
            // thumb is used; if that is also null, the thumbnail is not loaded at all.
            if (message.getVideoThumbPhone() != null) {
                File thumbFile = new File(message.getVideoThumbPhone());
                if (thumbFile.exists() && thumbFile.length() != 0L && actionListener.hasPermission(MediaType.IMAGE)) {
                    Glide.with(context).load(message.getVideoThumbPhone())
                            .transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoThumbnail);
                } else if (message.getVideoThumb() != null) {
                    Glide.with(context).load(message.getVideoThumb())
                            .transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoThumbnail);
                }
            } else if (message.getVideoThumb() != null) {
                Glide.with(context).load(message.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.videoThumbnail);
            } else {
                Glide.with(context).load(message.getFilePath()).transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.videoThumbnail);
            }
            String videoPath;
            // Local copies are searched only with IMAGE permission, phone file first and Video
            // cache second; otherwise the remote path is used.
            if (actionListener.hasPermission(MediaType.IMAGE)) {
                File cachedFile;
                if (message.getKeyPath() == null) {
                    cachedFile = AppUtils.getFile(context, "Video", message.getMessage_key());
                    message.setKeyPath(message.getMessage_key());
                } else {
                    cachedFile = AppUtils.getFile(context, "Video", message.getKeyPath());
                }
                File phoneFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
                videoPath = phoneFile.exists() ? phoneFile.getAbsolutePath()
                        : cachedFile.exists() ? cachedFile.getAbsolutePath() : message.getFilePath();
            } else {
                videoPath = message.getFilePath();
            }
            // A path equal to the remote URL means no local copy, so the row shows the download
            // icon and a tap downloads. Any other path marks the message downloaded, and a tap
            // opens the player.
            if (videoPath.equals(message.getFilePath())) {
                message.setDownloaded(false);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadStatus.setVisibility(View.GONE);
                holder.videoThumbnail.setEnabled(true);
                holder.playIcon.setVisibility(View.GONE);
            } else {
                message.setDownloaded(true);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadStatus.setVisibility(View.GONE);
                holder.videoThumbnail.setEnabled(true);
            }
            holder.videoThumbnail.setImageAlpha(255);
            holder.videoThumbnail.setEnabled(true);
            // Compared with the signed-in uid rather than currentUserId, so the name shows for
            // anyone else's video.
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid())) {
                holder.userName.setText(message.getUserName());
            }
            // The handler reads message.isDownloaded at tap time, so a completed downloadVideo
            // switches the next tap to openVideo without a rebind.
            holder.videoThumbnail.setOnClickListener(view -> onTextVideoClicked(message, holder, view));
            holder.videoThumbnail.setOnLongClickListener(view -> onTextVideoLongClicked(holder, message, view));
            holder.captionText.setOnLongClickListener(view -> onCaptionLongClicked(edit, view));
        }
    }

    /**
     * Same logic as bindTextVideo without a caption: the time and length sit over the thumbnail,
     * and permission gates the phone thumbnail before the file is checked.
     */
    private void bindVideo(Message message, MessageViewHolder holder) {
        holder.downloadIcon.setVisibility(View.GONE);
        holder.captionLayout.setVisibility(View.GONE);
        holder.imageTime.setVisibility(View.VISIBLE);
        if (!message.isIsUploaded()) {
            holder.videoThumbnail.setEnabled(false);
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                uploadVideo(message, holder);
            } else {
                holder.messageContainer.setVisibility(View.GONE);
            }
        } else {
            if (message.isIsReply()) {
                bindReply(message, holder);
            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }
            holder.messageContainer.setVisibility(View.VISIBLE);
            // Without IMAGE permission this goes straight to the remote thumb, or to the video URL
            // when no thumb exists.
            if (message.getVideoThumbPhone() != null && actionListener.hasPermission(MediaType.IMAGE)) {
                File thumbFile = new File(message.getVideoThumbPhone());
                if (thumbFile.exists() && thumbFile.length() != 0L) {
                    Glide.with(context).load(message.getVideoThumbPhone())
                            .transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoThumbnail);
                } else if (message.getVideoThumb() != null) {
                    Glide.with(context).load(message.getVideoThumb())
                            .transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoThumbnail);
                }
            } else if (message.getVideoThumb() != null) {
                Glide.with(context).load(message.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.videoThumbnail);
            } else {
                Glide.with(context).load(message.getFilePath()).transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.videoThumbnail);
            }
            String videoPath;
            if (actionListener.hasPermission(MediaType.IMAGE)) {
                File cachedFile;
                if (message.getKeyPath() == null) {
                    cachedFile = AppUtils.getFile(context, "Video", message.getMessage_key());
                    message.setKeyPath(message.getMessage_key());
                } else {
                    cachedFile = AppUtils.getFile(context, "Video", message.getKeyPath());
                }
                File phoneFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
                videoPath = phoneFile.exists() ? phoneFile.getAbsolutePath()
                        : cachedFile.exists() ? cachedFile.getAbsolutePath() : message.getFilePath();
            } else {
                videoPath = message.getFilePath();
            }
            // Same rule as bindTextVideo: falling back to the remote URL marks the video not
            // downloaded and shows the download icon.
            if (videoPath.equals(message.getFilePath())) {
                message.setDownloaded(false);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadStatus.setVisibility(View.GONE);
                holder.videoThumbnail.setEnabled(true);
                holder.playIcon.setVisibility(View.GONE);
            } else {
                message.setDownloaded(true);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadStatus.setVisibility(View.GONE);
                holder.videoThumbnail.setEnabled(true);
            }
            holder.videoThumbnail.setImageAlpha(255);
            holder.imageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.videoLength.setText(message.getVideoLength());
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid())) {
                holder.userName.setText(message.getUserName());
            }
            // Tap order: selection toggles first, then a missing VIDEO permission prompts, then a
            // downloaded video opens, and otherwise it downloads.
            holder.videoThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!selectionMode) {
                        if (!actionListener.hasPermission(MediaType.VIDEO)) {
                            actionListener.requestVideoPermission();
                        } else if (message.isDownloaded()) {
                            openVideo(message, holder);
                        } else {
                            downloadVideo(message, holder);
                        }
                    } else {
                        toggleSelection(holder, message);
                    }
                }
            });
            holder.videoThumbnail.setOnLongClickListener(view -> onVideoLongClicked(holder, message, view));
        }
    }

    /**
     * Builds a fresh ACTION_SEND intent and fills it by type. GIFs go to shareGif, text is shared
     * as plain text, and audio, video and pictures go to shareMediaFile with a MIME type. A
     * picture whose phone path contains "gif" is shared as a GIF. Unlisted types share nothing.
     */
    private void shareMessage(Message message) {
        shareIntent = new Intent(Intent.ACTION_SEND);
        switch (message.getType()) {
            case "Gif":
            case "TextGif":
                shareGif(message);
                break;
            case "Text":
            case "SongRequest": {
                shareIntent.setType("text/plain");
                String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
                // The shared text is the from string and sender name, a newline, the message text,
                // a newline, then a dash and the app name.
                String shareText = context.getString(R.string.from) + message.getUserName() + "\n" + text + "\n-"
                        + context.getString(R.string.app_name);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
                break;
            }
            case "Audio":
                shareIntent.setType("audio/*");
                shareMediaFile(message);
                break;
            case "Video":
            case "TextVideo":
                shareIntent.setType("video/*");
                shareMediaFile(message);
                break;
            case "TextPicture":
            case "Picture":
                if (message.getPhoneFilePath() != null && message.getPhoneFilePath().contains("gif")) {
                    shareGif(message);
                    break;
                }
                shareIntent.setType("image/*");
                shareMediaFile(message);
                break;
            default:
                break;
        }
    }

    /**
     * Shares a GIF file, using the phone file if it exists and otherwise the Gif cache copy. If
     * neither exists, it downloads the remote file through Glide into the cache copy, which
     * bindGif later prefers, and then shares it.
     */
    private void shareGif(Message message) {
        shareIntent.setType("image/gif");
        String text = context.getString(R.string.sent_from_chat_murcianys) + "\n" + context.getString(R.string.short_ps_url);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        File cachedFile = AppUtils.getFile(context, "Gif",
                message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());
        File gifFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
        if (!gifFile.exists()) {
            gifFile = cachedFile;
        }
        if (gifFile.exists()) {
            // A content URI from the FileProvider, plus a read grant, lets the receiving app open
            // the file without direct file access.
            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", gifFile);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
        } else {
            // A blocking progress dialog covers the download; both the success and the failure
            // paths hide it.
            showProgressDialog(true);
            Glide.with(context).asFile().load(message.getFilePath())
                    .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE)).into(new Target() {
                public void onFileReady(File downloaded, Transition transition) {
                    try {
                        FileOutputStream output = new FileOutputStream(cachedFile);
                        FileChannel source = new FileInputStream(downloaded).getChannel();
                        FileChannel destination = output.getChannel();
                        // Copies the whole downloaded file from Glide's cache into the cache copy;
                        // the channels are closed before the share starts.
                        source.transferTo(0L, source.size(), destination);
                        destination.close();
                        source.close();
                        showProgressDialog(false);
                        Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider",
                                cachedFile);
                        // Media scan with an empty completion callback; the share does not wait
                        // for it.
                        MediaScannerConnection.scanFile(context, new String[]{cachedFile.getAbsolutePath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri scannedUri) {}
                        });
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
                    } catch (IOException e) {
                        e.printStackTrace();
                        showProgressDialog(false);
                    }
                }

                @Override
                public void setRequest(Request request) {}

                @Override
                public void getSize(SizeReadyCallback callback) {}

                @Override
                public void removeCallback(SizeReadyCallback callback) {}

                @Override
                public void onLoadFailed(Drawable drawable) {
                    showProgressDialog(false);
                    Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    // Glide delivers the File here; the cast is valid because the request was
                    // built with asFile.
                    onFileReady((File) resource, transition);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {}

                @Override
                public Request getRequest() {
                    return null;
                }

                @Override
                public void onLoadCleared(Drawable drawable) {}

                @Override
                public void onDestroy() {}

                @Override
                public void onStart() {}

                @Override
                public void onStop() {}
            });
        }
    }

    /**
     * Asks before downloading a language model. Cancel hides the progress row and frees the
     * translating key. Download runs identifyAndTranslate without a Wi-Fi requirement and with the
     * downloading status shown.
     */
    private void showLanguageDownloadDialog(MessageViewHolder holder, Message message, String language, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.download_lang));
        builder.setMessage(context.getString(R.string.msg_lang_download_perm));
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holder.translationProgressLayout.setVisibility(View.GONE);
                translatingKeys.remove(message.getMessage_key());
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // requireWifi is false here, so after the user's consent the model may download on
                // any network.
                identifyAndTranslate(holder, message, false, language, true, position);
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Long-press entry to selection mode, for own messages or any message when admin. The host is
     * told selection started, then the key is toggled as in toggleSelection, so long-pressing an
     * already selected row deselects it.
     */
    private void startSelection(MessageViewHolder holder, Message message) {
        if (isAdmin || message.getUserId().equals(currentUserId)) {
            selectionMode = true;
            // Moves focus to the pressed row so selection begins from touch mode on that
            // container.
            holder.messageContainer.requestFocusFromTouch();
            actionListener.onSelectionStarted(holder.getBindingAdapterPosition());
            if (!selectedKeys.contains(message.getMessage_key())) {
                selectedKeys.add(message.getMessage_key());
                holder.selectionOverlay.setBackgroundColor(
                        context.getResources().getColor(R.color.light_blue_purple_transparent));
                actionListener.onItemSelectionChanged(holder.getBindingAdapterPosition(), true);
            } else {
                selectedKeys.remove(message.getMessage_key());
                holder.selectionOverlay.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                actionListener.onItemSelectionChanged(holder.getBindingAdapterPosition(), false);
            }
        }
    }

    /**
     * Plays the row's audio from the first usable source: a non-empty Audio cache file, then a
     * non-empty phone file, then the audioFile URL. A new player is built only when none exists;
     * otherwise the paused player resumes from the seek bar position.
     */
    private void playAudio(Message message, MessageViewHolder holder) {
        String keyPath;
        if (message.getKeyPath() != null) {
            keyPath = message.getKeyPath();
        } else {
            keyPath = message.getMessage_key();
        }
        File cachedFile = AppUtils.getFile(context, "Audio", keyPath);
        File phoneFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
        if (player == null) {
            (player = new ExoPlayer.Builder(context).build()).addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // On end the player is released and nulled, so the next tap builds a new one.
                    // The row is reset to play icon, full duration and zero progress, ticks stop,
                    // and playbackFinished becomes true.
                    if (state == Player.STATE_ENDED) {
                        player.setPlayWhenReady(false);
                        player.release();
                        player = null;
                        if (playingHolder != null) {
                            playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                            playingHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                            playingHolder.audioDuration.setText(AppUtils.formatDuration(playingDuration));
                            playingHolder.audioSeekBar.setProgress(0);
                        }
                        handler.removeCallbacks(seekRunnable);
                        actionListener.onAudioPlaying(false);
                        playbackFinished = true;
                    } else if (state == Player.STATE_READY) {
                        if (playingHolder != null) {
                            playingHolder.playButton.setBackgroundResource(R.drawable.ic_pause);
                            // A zero duration from the player falls back to the declared audio
                            // length as the seek bar range.
                            if (player.getDuration() == 0L) {
                                playingHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
                            } else {
                                playingHolder.audioSeekBar.setMax((int) player.getDuration());
                            }
                            // Starts the tick loop once the player is ready, so progress only
                            // moves after buffering.
                            updateSeekBar(playingHolder);
                        }
                        actionListener.onAudioPlaying(true);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // Shows a removed-audio toast for any playback error, whatever its cause.
                    Player.Listener.super.onPlayerError(error);
                    Toast.makeText(context, context.getString(R.string.error_audio_removed), Toast.LENGTH_SHORT).show();
                    // The failed player is released, so the next play tap builds a fresh one.
                    releasePlayer(playingHolder);
                    playbackFinished = true;
                }
            });
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(cachedFile.exists() && cachedFile.length() > 0L ? cachedFile.getAbsolutePath()
                    : phoneFile.exists() && phoneFile.length() > 0L ? phoneFile.getAbsolutePath() : message.getAudioFile()));
            // playingHolder was set by toggleAudio just before this call, so it is the tapped row.
            playingHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
            player.setMediaItem(mediaItem);
            // Resumes where the bar was left. Example: the bar stopped at 4000 before the old
            // player was released, so the new player seeks to 4000 ms before it prepares.
            int progress = playingHolder.audioSeekBar.getProgress();
            if (progress != 0) {
                player.seekTo(progress);
            }
            player.prepare();
            player.setPlayWhenReady(true);
        } else {
            // A resumed player also jumps to the bar position, so a drag made while paused takes
            // effect on play.
            if (playingHolder.audioSeekBar.getProgress() != 0) {
                player.seekTo(playingHolder.audioSeekBar.getProgress());
            }
            player.play();
            updateSeekBar(playingHolder);
        }
        // User drags seek only while audio is playing and only to a point below the duration.
        // Example: duration 30000, a drag to 12000 seeks there; while paused the bar moves alone
        // and playAudio applies the position on resume.
        playingHolder.audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player.isPlaying()) {
                    long duration = player.getDuration();
                    long target = progress;
                    if (duration > target) {
                        player.seekTo(target);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Sets progress from the player's position, then posts onSeekTick with no delay. onSeekTick
     * calls back here, so the loop repeats on every main-loop pass until the player is null or no
     * longer set to play.
     */
    private void updateSeekBar(MessageViewHolder holder) {
        if (player != null) {
            holder.audioSeekBar.setProgress((int) player.getCurrentPosition());
        }
        if (player != null && player.getPlayWhenReady()) {
            // The field is overwritten on every tick, so removeCallbacks(seekRunnable) elsewhere
            // always targets the most recently posted tick. A tick still queued is removed first,
            // so a player that becomes ready again after a seek starts no second loop.
            handler.removeCallbacks(seekRunnable);
            seekRunnable = () -> onSeekTick(holder);
            handler.postDelayed(seekRunnable, 0L);
        }
    }

    /**
     * Starts the video player screen with the sender, time and duration. The thumb extra comes
     * from the phone thumb or the remote thumb, and only when a phone thumb path exists. The path
     * follows the same phone, cache, remote order as binding.
     */
    private void openVideo(Message message, MessageViewHolder holder) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("SenderName", message.getUserName());
        intent.putExtra("ReceiverId", message.getReceiverId());
        intent.putExtra("MessageTime", DateFormat.format("hh:mm a", message.getMessageTime()));
        // Passes the holder's adapter position as read at tap time.
        intent.putExtra("AdapterPosition", holder.getAdapterPosition());
        if (message.getVideoThumbPhone() != null) {
            File thumbFile = new File(message.getVideoThumbPhone());
            if (thumbFile.exists() && thumbFile.length() != 0L) {
                intent.putExtra("VideoThumb", message.getVideoThumbPhone());
            } else if (message.getVideoThumb() != null) {
                intent.putExtra("VideoThumb", message.getVideoThumb());
            }
        }
        if (actionListener.hasPermission(MediaType.IMAGE)) {
            File cachedFile;
            if (message.getKeyPath() == null) {
                cachedFile = AppUtils.getFile(context, "Video", message.getMessage_key());
                // Stores the message key as key path so downloadVideo and later binds resolve the
                // same Video cache file.
                message.setKeyPath(message.getMessage_key());
            } else {
                cachedFile = AppUtils.getFile(context, "Video", message.getKeyPath());
            }
            File phoneFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
            intent.putExtra("VideoPath",
                    phoneFile.exists() ? phoneFile.getAbsolutePath()
                    : cachedFile.exists() ? cachedFile.getAbsolutePath() : message.getFilePath());
        } else {
            intent.putExtra("VideoPath", message.getFilePath());
        }
        intent.putExtra("VideoDuration", message.getVideoLength());
        context.startActivity(intent);
    }

    /**
     * Trims again, so text copied from the long-press handlers and from the menu loses surrounding
     * whitespace the same way.
     */
    private void copyToClipboard(String text) {
        ClipData data = ClipData.newPlainText("text", text.trim());
        clipboard.setPrimaryClip(data);
    }

    /**
     * Opens the full-screen viewer. The image extra follows the phone, then Picture cache, then
     * remote order, and the time includes month and day.
     */
    private void openImage(Message message) {
        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.putExtra("name", message.getUserName());
        intent.putExtra("time", DateFormat.format("MMM d, hh:mm a", message.getMessageTime()));
        if (actionListener.hasPermission(MediaType.IMAGE)) {
            File cachedFile;
            if (message.getKeyPath() == null) {
                cachedFile = AppUtils.getFile(context, "Picture", message.getMessage_key());
                message.setKeyPath(message.getMessage_key());
            } else {
                cachedFile = AppUtils.getFile(context, "Picture", message.getKeyPath());
            }
            File phoneFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
            intent.putExtra("image",
                    phoneFile.exists() ? phoneFile.getAbsolutePath()
                    : cachedFile.exists() ? cachedFile.getAbsolutePath() : message.getFilePath());
        } else {
            intent.putExtra("image", message.getFilePath());
        }
        context.startActivity(intent);
    }

    /**
     * Marks the key as translating and shows progress. A model already on the device translates at
     * once. If downloads are allowed, the model downloads with progress shown. A user request with
     * neither gets the download prompt; an automatic one quietly stops.
     */
    private void translateMessage(MessageViewHolder holder, Message message, String language, boolean userRequested,
                                  int position) {
        if (userRequested) {
            // Only user choices are saved, under the group-prefixed key that bindTranslation and
            // showTranslateDialog read back.
            AppUtils.putString(context, groupId + "defLangCode", language);
        }
        holder.translationStatus.setText(context.getString(R.string.processing_trans));
        holder.translationProgressLayout.setVisibility(View.VISIBLE);
        translatingKeys.add(message.getMessage_key());
        if (supportedLanguages.contains(language)) {
            // The model is already present, so no downloading status is shown; the Wi-Fi condition
            // only matters if the model has to be fetched.
            identifyAndTranslate(holder, message, true, language, false, position);
        } else if (AppUtils.isDownloadAllowed(context)) {
            identifyAndTranslate(holder, message, true, language, true, position);
        } else if (userRequested) {
            showLanguageDownloadDialog(holder, message, language, position);
        } else {
            // Automatic translations never prompt; the spinner and the translating key are cleared
            // so a later bind can try again.
            holder.translationProgressLayout.setVisibility(View.GONE);
            translatingKeys.remove(message.getMessage_key());
        }
    }

    /**
     * Shares an audio, video or image file. Messages without a phone path share nothing. The phone
     * file is used if it exists and is non-empty; otherwise a cache file in the directory named
     * after the message type. If that is also missing, the file is fetched from Storage into it
     * first.
     */
    private void shareMediaFile(Message message) {
        if (message.getPhoneFilePath() == null) {
            return;
        }
        File file = new File(message.getPhoneFilePath());
        File cachedFile;
        if (message.getKeyPath() != null) {
            cachedFile = AppUtils.getFile(context, message.getType(), message.getKeyPath());
        } else {
            cachedFile = AppUtils.getFile(context, message.getType(), message.getMessage_key());
        }
        // Stores the key path so later lookups name the same cache file.
        if (message.getKeyPath() == null) {
            message.setKeyPath(message.getMessage_key());
        }
        if (!file.exists() || file.length() <= 0L) {
            file = cachedFile;
        }
        if ("Audio".equals(message.getType())) {
            // Audio shares also carry the chosen path as an extra, and copy audioFile into
            // filePath when filePath is null, because the download below reads filePath.
            shareIntent.putExtra("audioFile", file.getAbsolutePath());
            if (message.getFilePath() == null) {
                message.setFilePath(message.getAudioFile());
            }
        }
        if (file.exists() && file.length() > 0L) {
            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
        } else {
            showProgressDialog(true);
            // Downloads the remote file into the cache file, then onMediaDownloaded shares it; a
            // failure only hides the dialog and shows a toast.
            FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath()).getFile(cachedFile)
                    .addOnSuccessListener(snapshot ->
                            onMediaDownloaded(cachedFile, snapshot))
                    .addOnFailureListener(error -> onMediaDownloadFailed(error));
        }
    }

    /**
     * Frees the player and resets the given row's seek bar and icon. It leaves playbackFinished
     * and the duration label to the caller.
     */
    private void releasePlayer(MessageViewHolder holder) {
        if (player != null) {
            player.release();
            player = null;
            handler.removeCallbacks(seekRunnable);
            holder.audioSeekBar.setOnSeekBarChangeListener(null);
            holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
            holder.audioSeekBar.setProgress(0);
        }
    }

    /**
     * Downloads the video through Glide and copies it into the Video cache file named by the key
     * path, the same file binding and openVideo look for. The row switches to the play icon, and
     * the message is marked downloaded so the next tap opens it.
     */
    private void downloadVideo(Message message, MessageViewHolder holder) {
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.downloadStatus.setVisibility(View.VISIBLE);
        // The thumbnail stays disabled during the download, so repeated taps cannot start a second
        // download.
        holder.videoThumbnail.setEnabled(false);
        holder.downloadStatus.setText(context.getString(R.string.downloading_media));
        File videoFile;
        if (message.getKeyPath() == null) {
            videoFile = AppUtils.getFile(context, "Video", message.getMessage_key());
            message.setKeyPath(message.getMessage_key());
        } else {
            videoFile = AppUtils.getFile(context, "Video", message.getKeyPath());
        }
        Glide.with(context).asFile().load(message.getFilePath())
                .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE)).into(new Target() {
            @Override
            public void onLoadFailed(Drawable drawable) {
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadStatus.setVisibility(View.GONE);
                holder.videoThumbnail.setEnabled(true);
                Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            }

            public void onFileReady(File downloaded, Transition transition) {
                // try-with-resources closes both channels if the copy throws; the explicit closes
                // also run on success.
                try (FileOutputStream output = new FileOutputStream(videoFile);
                     FileChannel source = new FileInputStream(downloaded).getChannel()) {
                    FileChannel destination = output.getChannel();
                    source.transferTo(0L, source.size(), destination);
                    destination.close();
                    source.close();
                    MediaScannerConnection.scanFile(context, new String[]{videoFile.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {}
                    });
                    holder.progressBar.setVisibility(View.GONE);
                    holder.downloadStatus.setVisibility(View.GONE);
                    holder.videoThumbnail.setEnabled(true);
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.downloadIcon.setVisibility(View.GONE);
                    message.setDownloaded(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A copy failure reuses the load-failure handling: spinner hidden, thumbnail
                    // re-enabled and a failure toast shown.
                    onLoadFailed(null);
                }
            }

            @Override
            public void setRequest(Request request) {}

            @Override
            public void getSize(SizeReadyCallback callback) {}

            @Override
            public void removeCallback(SizeReadyCallback callback) {}

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                onFileReady((File) resource, transition);
            }

            @Override
            public void onLoadStarted(Drawable drawable) {}

            @Override
            public Request getRequest() {
                return null;
            }

            @Override
            public void onLoadCleared(Drawable drawable) {}

            @Override
            public void onDestroy() {}

            @Override
            public void onStart() {}

            @Override
            public void onStop() {}
        });
    }

    /**
     * The icon is flipped right away, before toggleAudio. Example: with nothing playing,
     * playbackFinished is true, so the button shows pause, the host hears playing, and toggleAudio
     * starts playback.
     */
    private void onPlayButtonClicked(MessageViewHolder holder, int position, Message message) {
        if (playbackFinished) {
            holder.playButton.setBackgroundResource(R.drawable.ic_pause);
            actionListener.onAudioPlaying(true);
        } else {
            holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
        }
        toggleAudio(playbackFinished, message, holder, position);
    }

    /**
     * Asks ML Kit for the translation models already downloaded and adds each model's language
     * code to supportedLanguages; an empty set adds nothing.
     */
    private void loadTranslatableLanguages() {
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class).addOnSuccessListener(new OnSuccessListener() {
            public void onModelsLoaded(Set models) {
                if (models.size() > 0) {
                    for (TranslateRemoteModel model : (Set<TranslateRemoteModel>) models) {
                        supportedLanguages.add(model.getLanguage());
                    }
                }
            }

            @Override
            public void onSuccess(Object result) {
                onModelsLoaded((Set) result);
            }
        });
    }

    /**
     * Identifies the source language of the edited or trimmed original text, then passes
     * everything to TranslationListener. An identification failure only clears the spinner and the
     * translating key.
     */
    private void identifyAndTranslate(MessageViewHolder holder, Message message, boolean requireWifi, String language,
                                      boolean showDownloading, int position) {
        if (showDownloading) {
            String status = context.getString(R.string.downloading_lang) + "\n" + context.getString(R.string.msg_manage_lang);
            holder.translationStatus.setText(status);
            holder.translationProgressLayout.setVisibility(View.VISIBLE);
        }
        String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        languageIdentifier.identifyLanguage(text).addOnSuccessListener(
                new TranslationListener(holder, message, language, requireWifi, text, position))
                .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                holder.translationProgressLayout.setVisibility(View.GONE);
                translatingKeys.remove(message.getMessage_key());
            }
        });
    }

    /**
     * For layouts that have the views, it fills the original text and shows the edited label only
     * for edited messages. Tapping the label toggles the original text and the eye icon. The
     * toggle state lives in the listener, so each bind starts with the original counted as hidden.
     */
    private void bindEditedText(MessageViewHolder holder, Message message) {
        TextView originalText = holder.originalText;
        if (originalText != null && holder.editedLabel != null) {
            originalText.setText(message.getTextMessage());
            if (message.getEdit() != null) {
                holder.editedLabel.setVisibility(View.VISIBLE);
            } else {
                holder.editedLabel.setVisibility(View.GONE);
            }
            holder.editedLabel.setOnClickListener(new View.OnClickListener() {
                boolean showingOriginal = false;

                @Override
                public void onClick(View view) {
                    if (!showingOriginal) {
                        holder.originalText.setVisibility(View.VISIBLE);
                        holder.editedLabel.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                AppCompatResources.getDrawable(context, R.drawable.ic_visibility_off_18), null);
                    } else {
                        holder.originalText.setVisibility(View.GONE);
                        holder.editedLabel.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                AppCompatResources.getDrawable(context, R.drawable.ic_visibility_on_18), null);
                    }
                    showingOriginal ^= true;
                }
            });
        }
    }

    /**
     * Preselects the language: the group default, else the global default, else the device locale.
     * A code not in the list falls back to English. Example: nothing saved on a French device
     * selects "fr" if the list has it, otherwise "en".
     */
    private void showTranslateDialog(MessageViewHolder holder, Message message, int position) {
        if (holder.translationLayout == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.translate_to));
        // The global defLangCode is read only as the fallback for the group key; an empty result
        // means neither is saved.
        String savedLanguage = AppUtils.getString(context, groupId + "defLangCode", AppUtils.getString(context, "defLangCode", ""));
        String language = savedLanguage.isEmpty() ? Locale.getDefault().getLanguage() : savedLanguage;
        int languageIndex = AppUtils.getLanguageIndex(language);
        int checkedItem = languageIndex == -1 ? AppUtils.getLanguageIndex("en") : languageIndex;
        builder.setSingleChoiceItems(context.getResources().getStringArray(R.array.languages), checkedItem,
                (dialog, which) -> onLanguageChosen(holder, message, position, dialog, which));
        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
        builder.setPositiveButton(context.getString(R.string.OK),
                (dialog, which) -> onLanguageConfirmed(holder, message, AppUtils.getLanguageCode(checkedItem), position, dialog, which));
        builder.create();
        builder.show();
    }

    /**
     * A reported message shows only its sender, time and reveal button; bindMessage skips the
     * selection, menu and translation wiring for it.
     */
    private void bindReported(Message message, MessageViewHolder holder) {
        holder.userName.setText(message.getUserName());
        holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        holder.revealButton.setOnClickListener(view -> onRevealClicked(message, view));
    }

    /**
     * Uploads the recorded file to Storage, fetches its download URL and writes the updated
     * message to the database. The local recording and older recordings are then removed.
     * uploadingKeys stops a rebind during the upload from starting a second one.
     */
    private void uploadAudio(Message message, MessageViewHolder holder) {
        holder.audioDuration.setText(AppUtils.formatDuration(Integer.parseInt(message.getAudioLength())));
        DatabaseReference messageRef = FirebaseDatabase.getInstance().getReference().child("podChat").child(message.getReceiverId())
                .child(message.getMessage_key());
        String messageKey = message.getMessage_key();
        // An empty recording file is skipped before the progress bar is shown and before the key
        // is registered.
        if (new File(message.getAudioFile()).length() == 0L) {
            return;
        }
        Uri uri = Uri.fromFile(new File(message.getAudioFile()));
        holder.progressBar.setVisibility(View.VISIBLE);
        // The progress bar is shown before this check, so a rebind during an upload still shows
        // it.
        if (uploadingKeys.contains(messageKey)) {
            return;
        }
        uploadingKeys.add(messageKey);
        StorageReference audioRef = FirebaseStorage.getInstance().getReference().child("podcast").child(groupId).child("Audios")
                .child(messageKey);
        audioRef.putFile(uri).continueWithTask(new Continuation() {
            @Override
            public Task then(Task task) {
                // A failed upload skips the URL fetch, and the completion listener then reports
                // the task as failed.
                if (!task.isSuccessful()) {
                    return null;
                }
                return audioRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // The key is freed on both success and failure, so a failed row can try again when
                // it is bound again.
                uploadingKeys.remove(messageKey);
                if (task.isSuccessful()) {
                    holder.progressBar.setVisibility(View.GONE);
                    Uri downloadUri = (Uri) task.getResult();
                    // After upload the phone path keeps the local recording, while audioFile and
                    // filePath both hold the download URL, which is what the database receives.
                    message.setPhoneFilePath(message.getAudioFile());
                    message.setAudioFile(downloadUri.toString());
                    message.setFilePath(message.getAudioFile());
                    message.setUploaded(true);
                    messageRef.setValue(message);
                    // Borra la grabación local y los temporales de audio una vez subida
                    File recording = new File(message.getPhoneFilePath());
                    if (recording.delete()) {
                        File audioDir = AppUtils.getDirectory(context, "Audio");
                        if (audioDir.isDirectory()) {
                            String[] names = audioDir.list();
                            if (names != null && names.length > 0) {
                                for (String name : names) {
                                    File audioFile = new File(audioDir, name);
                                    // Removes other files starting with "CM_" whose names sort
                                    // before the uploaded recording's. Example: after uploading
                                    // CM_200.m4a, CM_100.m4a is deleted and CM_300.m4a is kept.
                                    // This runs only if the recording itself was deleted.
                                    if (name.startsWith("CM_") && name.compareTo(recording.getName()) < 0 && audioFile.delete()) {
                                        MediaScannerConnection.scanFile(context,
                                                new String[]{audioFile.getAbsolutePath()}, null, null);
                                    }
                                }
                            }
                        }
                        // Rescans the deleted recording's path so the media index drops it.
                        MediaScannerConnection.scanFile(context, new String[]{message.getPhoneFilePath()}, null, null);
                    }
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fills a text row. Other senders' names get their stable colour, and the edited text is
     * shown. The text size comes from integer resources in sp: one size for several emojis only, a
     * larger one for a single emoji, and the default for anything else.
     */
    private void bindText(Message message, MessageViewHolder holder) {
        int color = userColors.getColor(message.getUserId());
        if (!message.getUserId().equals(currentUserId)) {
            holder.senderName.setText(message.getUserName());
            holder.senderName.setTextColor(color);
        }
        holder.messageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        String edit;
        if (message.getEdit() != null) {
            edit = message.getEdit();
        } else {
            edit = message.getTextMessage().trim();
        }
        holder.messageText.setText(edit);
        // Los mensajes que solo contienen emojis se muestran más grandes
        if (AXEmojiUtils.isOnlyEmojis(edit)) {
            if (AXEmojiUtils.getEmojisCount(edit) > 1) {
                holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        context.getResources().getInteger(R.integer.m_emoji));
            } else {
                holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        context.getResources().getInteger(R.integer.l_emoji));
            }
        } else {
            holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.s_emoji));
        }
        if (message.isIsReply()) {
            bindReply(message, holder);
        } else {
            holder.replyLayout.setVisibility(View.GONE);
        }
        // Long-press copies the shown text instead of starting selection; selection on text rows
        // comes from the container and overlay handlers set in bindMessage.
        holder.messageText.setOnLongClickListener(view -> onTextLongClicked(edit, view));
    }

    /**
     * Shows the local image dimmed and disabled while it uploads. The upload runs in
     * MyUploadService with the database and storage paths built here. No service is started when
     * the preference stored under the message key is already true.
     */
    private void uploadPicture(Message message, MessageViewHolder holder) {
        holder.progressBar.setVisibility(View.VISIBLE);
        Glide.with(context).load(message.getFilePath()).into(holder.imageView);
        holder.imageView.setImageAlpha(100);
        holder.imageView.setEnabled(false);
        if (!AppUtils.getBoolean(context, message.getMessage_key(), false)) {
            String dataPath = "podChat/" + message.getReceiverId() + "/" + message.getMessage_key();
            String storagePath = "podcast/" + groupId + "/Images/" + message.getMessage_key();
            // The whole message is passed as an extra, so the service receives its own copy to
            // upload and write to dataPath.
            context.startService(new Intent(context, MyUploadService.class).setAction("action_upload")
                    .putExtra("uploadType", "publicChat").putExtra("dataPath", dataPath)
                    .putExtra("storagePath", storagePath).putExtra("message", message));
        }
    }

    /**
     * Shows a stored translation, keeps the spinner in step with translatingKeys and may start
     * auto-translate. That needs the group's autoTrans flag, text that is not only emoji, and a
     * key that is not translating, translated or hidden.
     */
    private void bindTranslation(MessageViewHolder holder, Message message, int position) {
        if (holder.translationLayout == null) {
            return;
        }
        // The close handler hides the translation and records the key in hiddenKeys, so
        // auto-translate does not bring it back.
        holder.closeTranslation.setOnClickListener(view -> onCloseTranslationClicked(holder, message, view));
        if (translatedKeys.contains(message.getMessage_key()) && message.getTrans() != null) {
            holder.translationLayout.setVisibility(View.VISIBLE);
            holder.translationText.setText(message.getTrans());
        } else {
            holder.translationLayout.setVisibility(View.GONE);
        }
        holder.translationProgressLayout.setVisibility(
                !translatingKeys.contains(message.getMessage_key()) ? View.GONE : View.VISIBLE);
        String language = AppUtils.readString(context, groupId + "defLangCode");
        String edit;
        if (message.getEdit() != null) {
            edit = message.getEdit();
        } else {
            edit = message.getTextMessage().trim();
        }
        // Traducción automática si el idioma del mensaje no es el preferido
        if (AppUtils.readBoolean(context, groupId + "autoTrans") && !AXEmojiUtils.isOnlyEmojis(edit)
                && !translatingKeys.contains(message.getMessage_key())
                && !translatedKeys.contains(message.getMessage_key())
                && !hiddenKeys.contains(message.getMessage_key())) {
            languageIdentifier.identifyLanguage(edit).addOnSuccessListener(new OnSuccessListener() {
                public void onLanguageIdentified(String detected) {
                    // "und" is ML Kit's result when the language cannot be identified; such text,
                    // and text already in the preferred language, is not translated.
                    if (!detected.equals("und") && !detected.equals(language)) {
                        translateMessage(holder, message, language, false, position);
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    onLanguageIdentified((String) result);
                }
            });
        }
    }

    /**
     * Like uploadPicture for videos: the row is dimmed and disabled, and MyUploadService gets the
     * video path plus a thumbnail path formed from the message key with "thumb" appended.
     */
    private void uploadVideo(Message message, MessageViewHolder holder) {
        holder.imageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        holder.videoLength.setText(message.getVideoLength());
        holder.progressBar.setVisibility(View.VISIBLE);
        Glide.with(context).load(message.getFilePath()).into(holder.videoThumbnail);
        holder.videoThumbnail.setImageAlpha(100);
        holder.videoThumbnail.setEnabled(false);
        if (!AppUtils.getBoolean(context, message.getMessage_key(), false)) {
            String messageKey = message.getMessage_key();
            String thumbName = message.getMessage_key() + "thumb";
            String dataPath = "podChat/" + message.getReceiverId() + "/" + message.getMessage_key();
            String storagePath = "podcast/" + groupId + "/Videos/" + messageKey;
            String thumbPath = "podcast/" + groupId + "/Videos/" + thumbName;
            context.startService(new Intent(context, MyUploadService.class).setAction("action_upload")
                    .putExtra("uploadType", "publicChat").putExtra("dataPath", dataPath)
                    .putExtra("storagePath", storagePath).putExtra("thumbPath", thumbPath)
                    .putExtra("message", message));
        }
    }

    /**
     * One loop step: updateSeekBar refreshes the bar and reschedules, and the label shows elapsed
     * time instead of total length.
     */
    private void onSeekTick(MessageViewHolder holder) {
        updateSeekBar(holder);
        holder.audioDuration.setText(AppUtils.formatDuration((int) player.getCurrentPosition()));
    }

    /**
     * Runs after the Storage download into the cache file: hides the dialog, scans the file and
     * shares it through the FileProvider with a read grant.
     */
    private void onMediaDownloaded(File file, FileDownloadTask.TaskSnapshot snapshot) {
        showProgressDialog(false);
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
    }

    private void onMediaDownloadFailed(Exception error) {
        showProgressDialog(false);
        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * The key makes getItemViewType return the real type instead of the placeholder, but the row
     * changes only when it is bound again.
     */
    private void onRevealClicked(Message message, View view) {
        revealedKeys.add(message.getMessage_key());
        actionListener.onRevealMessage(message.getMessage_key());
    }

    /**
     * Hides the translation and removes it from translatedKeys. hiddenKeys keeps auto-translate
     * from restoring it; the text stays on the message.
     */
    private void onCloseTranslationClicked(MessageViewHolder holder, Message message, View view) {
        holder.translationLayout.setVisibility(View.GONE);
        translatedKeys.remove(message.getMessage_key());
        hiddenKeys.add(message.getMessage_key());
    }

    /**
     * Ignores menu taps in selection mode. Copy, reply, translate, share, forward, report, delete
     * and profile return true once handled; edit calls the host and then reaches the final return
     * false.
     */
    private boolean onMenuItemClicked(Message message, int position, MessageViewHolder holder, MenuItem item) {
        if (selectionMode) {
            return false;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.mnu_message_copy) {
            copyToClipboard(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
            return true;
        }
        if (itemId == R.id.mnu_message_edit) {
            actionListener.onEditMessage(message, position);
        } else {
            if (itemId == R.id.mnu_message_reply) {
                // Reply passes the message's stored reply position, not the adapter position.
                actionListener.onReplyMessage(message, message.getRePosition());
                return true;
            }
            if (itemId == R.id.mnu_trans) {
                showTranslateDialog(holder, message, position);
                return true;
            }
            if (itemId == R.id.mnu_message_share) {
                // Sharing needs the ALL permission; without it the host is asked to request it and
                // nothing is shared.
                if (actionListener.hasPermission(MediaType.ALL)) {
                    shareMessage(message);
                } else {
                    actionListener.requestSharePermission();
                }
                return true;
            }
            if (itemId == R.id.mnu_message_forward) {
                actionListener.onForwardMessage(position);
                return true;
            }
            if (itemId == R.id.mnu_message_report) {
                actionListener.onReportMessage(message);
                return true;
            }
            if (itemId == R.id.mnu_message_delete) {
                // A single-item list lets one delete reuse the host's bulk-delete callback.
                List<Message> toDelete = new ArrayList<>();
                toDelete.add(message);
                actionListener.onDeleteMessages(toDelete);
                return true;
            }
            if (itemId == R.id.mnu_message_profile) {
                actionListener.onOpenProfile(message);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the popup for a row. Delete shows for admins or own messages. Copy shows for any type
     * containing "Text". Translate and edit also exclude notes, and edit needs an own message.
     * Report and profile show only for others, and block is always hidden.
     */
    private void showMessageMenu(MessageViewHolder holder, Message message, String type, int position, View view) {
        if (selectionMode) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(context, holder.menuButton);
        popupMenu.inflate(R.menu.menu_messages);
        Menu menu = popupMenu.getMenu();
        menu.findItem(R.id.mnu_message_delete).setVisible(isAdmin || message.getUserId().equals(currentUserId));
        menu.findItem(R.id.mnu_message_copy).setVisible(type.contains("Text"));
        menu.findItem(R.id.mnu_trans).setVisible(type.contains("Text") && !message.isNote());
        menu.findItem(R.id.mnu_message_block).setVisible(false);
        menu.findItem(R.id.mnu_message_report).setVisible(!currentUserId.equals(message.getUserId()));
        menu.findItem(R.id.mnu_message_edit)
                .setVisible(currentUserId.equals(message.getUserId()) && type.contains("Text") && !message.isNote());
        menu.findItem(R.id.mnu_message_profile).setVisible(!currentUserId.equals(message.getUserId()));
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemClicked(message, position, holder, item));
        popupMenu.show();
    }

    private void onGifClicked(Message message, MessageViewHolder holder, View view) {
        if (!selectionMode) {
            openImage(message);
        } else {
            toggleSelection(holder, message);
        }
    }

    private void onGifPlayClicked(MessageViewHolder holder, String path, View view) {
        if (!selectionMode) {
            holder.gifPlayButton.setVisibility(View.GONE);
            loadGif(path, holder);
        }
    }

    /**
     * Binds one row. It shows the date header only for the first message of a day and dispatches
     * by type. Selection state, the highlight animation, click handlers, the menu and the edit and
     * translation rows are applied afterwards; reported messages get only bindReported.
     */
    public void bindMessage(MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        String type = message.getType();
        holder.dateHeader.setText(DateFormat.format("MMMM dd, yyyy", message.getMessageTime()));
        // Muestra la cabecera de fecha solo en el primer mensaje de cada día
        if (position > 0) {
            // Compares day strings of this and the previous message. Example: two messages both on
            // 05/03 hide the second header; a message on the next day shows it.
            if (String.valueOf(DateFormat.format("dd/MM/yyyy", messages.get(position).getMessageTime()))
                    .equalsIgnoreCase(String.valueOf(DateFormat.format("dd/MM/yyyy",
                    messages.get(position - 1).getMessageTime())))) {
                holder.dateHeader.setVisibility(View.GONE);
            } else {
                holder.dateHeader.setVisibility(View.VISIBLE);
            }
        } else {
            holder.dateHeader.setVisibility(View.VISIBLE);
        }
        if (message.isReported()) {
            bindReported(message, holder);
        } else {
            switch (type) {
                case "Gif":
                case "TextGif":
                    bindGif(message, holder);
                    break;
                case "Text":
                    bindText(message, holder);
                    break;
                case "Audio":
                    bindAudio(message, holder, position);
                    break;
                case "Video":
                    bindVideo(message, holder);
                    break;
                case "TextPicture":
                    bindTextPicture(message, holder);
                    break;
                case "TextVideo":
                    bindTextVideo(message, holder);
                    break;
                case "Picture":
                    bindPicture(message, holder);
                    break;
                default:
                    break;
            }
            // Repaints the overlay from selectedKeys because the recycled holder may still show
            // another row's colour.
            if (selectedKeys.contains(message.getMessage_key())) {
                holder.selectionOverlay.setBackgroundColor(
                        context.getResources().getColor(R.color.light_blue_purple_transparent));
            } else {
                holder.selectionOverlay.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
            // When the host is not in action mode, selection is reset entirely: keys cleared,
            // overlay transparent, video thumbnail re-enabled and selectionMode false.
            if (!actionListener.isActionModeActive()) {
                holder.selectionOverlay.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                selectedKeys.clear();
                holder.selectionOverlay.clearFocus();
                View thumbnail = holder.videoThumbnail;
                if (thumbnail != null) {
                    thumbnail.setEnabled(true);
                }
                selectionMode = false;
            }
            // When the host flags action mode, this row's background fades from the highlight to
            // transparent over five seconds. The flag is reset at once, so only the first row
            // bound after it is set plays the fade.
            if (actionListener.isActionModeActive()) {
                ObjectAnimator animator = ObjectAnimator.ofObject(holder.messageContainer, "backgroundColor",
                        new ArgbEvaluator(),
                        context.getResources().getColor(R.color.light_blue_purple_transparent),
                        context.getResources().getColor(R.color.transparent));
                actionListener.setActionModeActive(false);
                animator.setDuration(5000L);
                animator.start();
            }
            holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    startSelection(holder, message);
                    return true;
                }
            });
            holder.messageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelection(holder, message);
                }
            });
            // Text rows turn off the container's clicks. In selection mode the overlay consumes
            // touches and toggles on finger up; otherwise it passes them on, so the text's
            // long-press copy still works.
            if (type.equals("Text")) {
                holder.messageContainer.setClickable(false);
                holder.selectionOverlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (selectionMode) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                toggleSelection(holder, message);
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
            if (!message.getType().equals("SongRequest")) {
                holder.replyLayout.setOnClickListener(view -> onReplyClicked(message, view));
            }
            holder.menuButton.setOnClickListener(view -> showMessageMenu(holder, message, type, position, view));
            // contains("Text") also matches TextGif, TextPicture and TextVideo, so every captioned
            // type gets the edit toggle and translation row.
            if (message.getType().contains("Text") && !message.isNote()) {
                bindEditedText(holder, message);
                bindTranslation(holder, message, position);
            }
        }
    }

    /**
     * Inflates the layout for a view type from getItemViewType. 1 is the reported placeholder; 41
     * and 101 share the incoming image layout, and 51 and 91 the outgoing one. An unknown type
     * leaves the view null.
     */
    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_sensitive_content_msg, parent, false);
                break;
            case 10:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_out, parent, false);
                break;
            case 12:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_in, parent, false);
                break;
            case 21:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_out, parent, false);
                break;
            case 31:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_in, parent, false);
                break;
            case 41:
            case 101:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_in, parent, false);
                break;
            case 51:
            case 91:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_out, parent, false);
                break;
            case 61:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_in, parent, false);
                break;
            case 71:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_out, parent, false);
                break;
            default:
                view = null;
                break;
        }
        // Context and clipboard are refreshed on every holder creation, which is where
        // copyToClipboard gets its clipboard.
        context = parent.getContext();
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return new MessageViewHolder(view);
    }

    /**
     * Returns the view-type number as the id, so every item of the same kind gets the same id.
     */
    @Override
    public long getItemId(int position) {
        Message message = messages.get(position);
        if (message.isReported() && !revealedKeys.contains(message.getMessage_key())) {
            return 1L;
        }
        if (message.getUserId().equals(currentUserId)) {
            switch (message.getType()) {
                case "Gif":
                case "TextGif":
                    return 91L;
                case "Text":
                    return 10L;
                case "Audio":
                    return 21L;
                case "TextPicture":
                case "Picture":
                    return 51L;
                default:
                    return 71L;
            }
        }
        switch (message.getType()) {
            case "Gif":
            case "TextGif":
                return 101L;
            case "Text":
                return 12L;
            case "Audio":
                return 31L;
            case "TextPicture":
            case "Picture":
                return 41L;
            default:
                return 61L;
        }
    }

    /**
     * Reported messages not revealed get 1. Own messages map Gif and TextGif to 91, Text to 10,
     * Audio to 21 and pictures to 51; others use 101, 12, 31 and 41. Every other type becomes
     * video, 71 or 61. Example: another user's TextPicture gives 41, the incoming image layout.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        if (message.isReported() && !revealedKeys.contains(message.getMessage_key())) {
            return 1;
        }
        if (message.getUserId().equals(currentUserId)) {
            switch (message.getType()) {
                case "Gif":
                case "TextGif":
                    return 91;
                case "Text":
                    return 10;
                case "Audio":
                    return 21;
                case "TextPicture":
                case "Picture":
                    return 51;
                default:
                    return 71;
            }
        }
        switch (message.getType()) {
            case "Gif":
            case "TextGif":
                return 101;
            case "Text":
                return 12;
            case "Audio":
                return 31;
            case "TextPicture":
            case "Picture":
                return 41;
            default:
                return 61;
        }
    }

    /**
     * Public so the owner can stop audio from outside the adapter. It resets the last playing row
     * to its idle look, including the duration label taken from playingDuration, and the play
     * toggle to start.
     */
    public void releaseAudioPlayer() {
        if (player != null) {
            player.release();
            player = null;
            playbackFinished = true;
            handler.removeCallbacks(seekRunnable);
            if (playingHolder != null) {
                playingHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                playingHolder.audioSeekBar.setProgress(0);
                playingHolder.audioDuration.setText(AppUtils.formatDuration(playingDuration));
            }
        }
    }

    /**
     * Long-press on a captioned video's thumbnail starts selection; returning true stops a click
     * from also firing.
     */
    private boolean onTextVideoLongClicked(MessageViewHolder holder, Message message, View view) {
        startSelection(holder, message);
        return true;
    }

    /**
     * Returning true marks the long-press handled, so no click follows the copy.
     */
    private boolean onCaptionLongClicked(String text, View view) {
        copyToClipboard(text);
        return true;
    }

    private boolean onVideoLongClicked(MessageViewHolder holder, Message message, View view) {
        startSelection(holder, message);
        return true;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private boolean onTextLongClicked(String text, View view) {
        copyToClipboard(text);
        return true;
    }

    private void onReplyClicked(Message message, View view) {
        actionListener.onReplyClicked(message.getRePosition(), message.getReMessageKey());
    }

    /**
     * Returns true only if the key had been revealed. Afterwards getItemViewType gives the
     * placeholder again for that message.
     */
    public boolean removeRevealedKey(String messageKey) {
        return revealedKeys.remove(messageKey);
    }

    /**
     * Read on each later selection or menu action, so the change applies without a rebind.
     */
    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    //set data to message
    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        // Delegates all binding to bindMessage with the same position.
        bindMessage(holder, position);
    }

    // Traduce el texto una vez identificado su idioma de origen
    private class TranslationListener implements OnSuccessListener<String> {
        /**
         * State captured when identification starts, used once the source language arrives.
         */
        private final MessageViewHolder holder;
        private final Message message;
        private final String targetLanguage;
        private final boolean requireWifi;
        private final String text;
        private final int position;

        TranslationListener(MessageViewHolder holder, Message message, String targetLanguage, boolean requireWifi,
                            String text, int position) {
            this.holder = holder;
            this.message = message;
            this.targetLanguage = targetLanguage;
            this.requireWifi = requireWifi;
            this.text = text;
            this.position = position;
        }

        @Override
        public void onSuccess(String sourceLanguage) {
            // Nothing to translate when the language is unknown or already the target; only
            // progress is cleared.
            if (sourceLanguage.equals("und") || sourceLanguage.equals(targetLanguage)) {
                finish();
                return;
            }
            TranslatorOptions options = new TranslatorOptions.Builder()
                    .setSourceLanguage(sourceLanguage)
                    .setTargetLanguage(targetLanguage)
                    .build();
            Translator translator = Translation.getClient(options);
            DownloadConditions.Builder conditions = new DownloadConditions.Builder();
            // Without requireWifi the model may download on any network; translateMessage sets it
            // for its automatic paths.
            if (requireWifi) {
                conditions.requireWifi();
            }
            // Downloads the model if needed, then translates. On success the text is stored, the
            // key marked translated and the language recorded as available; the row at the
            // captured position is refreshed so bindTranslation shows it. The translator is closed
            // either way.
            translator.downloadModelIfNeeded(conditions.build())
                    .onSuccessTask(unused -> translator.translate(text))
                    .addOnSuccessListener(translated -> {
                        message.setTrans(translated);
                        translatedKeys.add(message.getMessage_key());
                        if (!supportedLanguages.contains(targetLanguage)) {
                            supportedLanguages.add(targetLanguage);
                        }
                        finish();
                        notifyItemChanged(position);
                    })
                    .addOnFailureListener(error -> finish())
                    .addOnCompleteListener(task -> translator.close());
        }

        /**
         * Clears progress for this message, both on the shown holder and in translatingKeys, so
         * later binds stop showing the spinner.
         */
        private void finish() {
            holder.translationProgressLayout.setVisibility(View.GONE);
            translatingKeys.remove(message.getMessage_key());
        }
    }

    /**
     * Host contract. The adapter reports edits, replies, reports, reveals, forwards, deletes,
     * selection and audio state through it, and asks it for permissions and the action-mode flag.
     */
    public interface MessageActionListener {
        void onEditMessage(Message message, int position);

        void onReplyMessage(Message message, int position);

        void onReplyClicked(int position, String messageKey);

        void onReportMessage(Message message);

        void onRevealMessage(String messageKey);

        void onForwardMessage(int position);

        void onDeleteMessages(List<Message> messages);

        void requestVideoPermission();

        void requestSharePermission();

        void onSelectionStarted(int position);

        /**
         * Read on every bind: false resets all selection; true plays the highlight fade once,
         * after which the adapter sets it back to false.
         */
        boolean isActionModeActive();

        void setActionModeActive(boolean active);

        /**
         * Gates local file use: IMAGE for cached and phone media paths, VIDEO before playing or
         * downloading, and ALL before sharing.
         */
        boolean hasPermission(MediaType permission);

        /**
         * Receives the holder's binding position at the time of the tap and the key's new selected
         * state.
         */
        void onItemSelectionChanged(int position, boolean selected);

        /**
         * Called with true when a play tap starts audio or the player becomes ready, and false on
         * pause and at the end.
         */
        void onAudioPlaying(boolean playing);

        void onOpenProfile(Message message);
    }
}
