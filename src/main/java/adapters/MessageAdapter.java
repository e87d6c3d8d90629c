/*
 * Renders a list of Message objects as RecyclerView rows. getItemViewType derives one of twelve
 * codes from the report flag, message type and sender, onCreateViewHolder inflates the matching
 * layout, and MessageViewHolder picks its views by the layout's root id. bindMessage dispatches to
 * one bind method per type, then wires selection, the options menu, edited text and translation.
 * Media rows prefer a local copy and fall back to the remote URL, and the current user's unsent
 * media not flagged as web is uploaded during the bind. A single ExoPlayer plays voice messages
 * for every row, and playingHolder and playingPosition track the active one.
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.dialog.UserActionDialog;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;
import app.zenteno.com.chatmurcianys.enums.MediaType;
import app.chat.ui.ChatRadioFragment;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.aghajari.emojiview.AXEmojiUtils;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.google.android.exoplayer2.ui.StyledPlayerView;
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
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * Pending seek-bar refresh for the playing row. It is static, like handler, so all adapter
     * instances share one tick chain. updateSeekBar cancels the old runnable before posting a new
     * one, and pausePlayback, releasePlayer, releaseAudioPlayer and the end-of-track branch remove
     * it.
     */
    static private Runnable progressRunnable;
    /**
     * Handler() binds to the looper of the thread that first loads this class. The progress ticks
     * posted here touch views, so that thread has to be the UI thread.
     */
    private static Handler handler = new Handler();
    /**
     * True while no voice message is playing. onAudioPlayClicked reads it to choose between
     * starting and pausing. The end-of-track, error, pause and releaseAudioPlayer paths set it
     * back to true. It is static, so every adapter instance sees the same value.
     */
    private static boolean playbackStopped = true;
    /**
     * Keys of the messages in the current multi-selection. Binds read it so that highlights
     * survive view recycling. It is cleared all at once when a bind finds the host's selection
     * inactive.
     */
    private final ArrayList selectedKeys = new ArrayList();
    private final ArrayList pendingReportKeys;
    /**
     * Keys of reported messages the user chose to view. getItemViewType, getItemId and bindMessage
     * treat a reported message as hidden only while its key is absent from this list.
     */
    private final ArrayList revealedKeys;
    /**
     * Share intent under construction. shareMessage creates it, and shareGif, shareMediaFile and
     * the asynchronous onDownloadSuccess or Glide callback finish it later. Starting a second
     * share before a download ends replaces the intent that the first callback will use.
     */
    private Intent shareIntent;
    private ChatRadioFragment host;
    private Dialog progressDialog;
    /**
     * Built lazily by showProgress and set back to null on hide. That null is the marker telling
     * the next show to create a fresh dialog.
     */
    private AlertDialog.Builder progressDialogBuilder;
    private String currentQuery, currentUserId;
    /**
     * The one player for all voice rows; null when nothing is loaded. startAudioPlayback builds it
     * on demand. It is released and nulled at end of track, on a playback error, when another row
     * starts and from releaseAudioPlayer.
     */
    private ExoPlayer audioPlayer;
    /**
     * Set to true after a permitted long press starts selection. While it is set, taps toggle
     * selection, and the options menu, GIF replay and opening a picture or video do nothing. Only
     * a bind that finds the host's selection inactive clears it again.
     */
    private boolean selectionMode;
    /**
     * playingPosition is the adapter position of the row that owns the player, or -1 before any
     * playback. audioDuration is that row's stored length in milliseconds, which is used to
     * restore its duration label.
     */
    private int playingPosition = -1, audioDuration;
    /**
     * Holder of the row that currently owns the player. startAudioPlayback, the player listener
     * and releaseAudioPlayer all work through this field, so it has to be set before
     * startAudioPlayback runs.
     */
    private MessageViewHolder playingHolder = null;
    /**
     * Fetched in onCreateViewHolder, so copyText works only after at least one holder has been
     * created.
     */
    private ClipboardManager clipboard;
    private final MessageActionListener listener;
    /**
     * Gives each user id a name colour from the library's default palette, keyed on the id. The
     * same sender therefore gets the same colour on every row.
     */
    private ColorGenerator userColors = ColorGenerator.Companion.getDEFAULT();
    /**
     * On-device language identifier from ML Kit. Manual translation and auto-translate both use
     * it.
     */
    private LanguageIdentifier languageIdentifier;
    /**
     * Prefixes the language preference keys and forms the Storage paths for uploads. setStationId
     * therefore has to be called before rows are bound.
     */
    private String stationId;
    /**
     * Backing list owned by the caller. The adapter reads it by position and keeps no copy, so the
     * caller has to follow any change with the usual RecyclerView notify calls.
     */
    final List messages;
    /**
     * Language codes of the translation models already on the device. The list is filled
     * asynchronously, so rows bound before the query returns treat every language as not
     * downloaded.
     */
    final List supportedLanguages = new ArrayList();
    /**
     * Keys whose translation bindTranslation should show, provided the message carries a
     * translation text. hideTranslation removes a key from it.
     */
    final List translatedKeys = new ArrayList();
    /**
     * Keys with a translation in progress. A rebound row uses it to keep its loading view, and
     * auto-translate uses it to avoid starting twice. Each failure, cancel or no-model path
     * removes the key again.
     */
    final List translatingKeys = new ArrayList();
    /**
     * Keys whose translation the user hid; auto-translate skips them.
     */
    private final List hiddenKeys = new ArrayList();
    /**
     * Keys of voice messages with an upload in progress, so a rebind does not start another.
     */
    private final List uploadingKeys = new ArrayList();
    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first holder exists.
     * Every bind method and helper depends on it.
     */
    Context context;

    /**
     * Reads the signed-in user's id once, so sender checks compare against the user who was signed
     * in when the adapter was built. It also starts the asynchronous query for downloaded
     * translation models.
     */
    public MessageAdapter(@NonNull List messages, ChatRadioFragment host, MessageActionListener listener) {
        this.messages = messages;
        this.listener = listener;
        this.host = host;
        pendingReportKeys = new ArrayList();
        revealedKeys = new ArrayList();
        currentUserId = FirebaseAuth.getInstance().getUid();
        languageIdentifier = LanguageIdentification.getClient();
        loadSupportedLanguages();
    }

    /**
     * Returns the same code that getItemViewType computes for the row. Ids therefore group rows by
     * layout kind and do not name individual messages.
     */
    @Override
    public long getItemId(final int pos) {

        final Message msg = (Message) messages.get(pos);

        // A reported message keeps the hidden code 1 until its key is revealed, whatever its type
        // or sender.
        if (msg.isReported() && !revealedKeys.contains(msg.getMessage_key())) {

            return 1;

        } else if (msg.getType().equals("SongRequest")) {

            return 81;

        } else if (msg.getUserId().equals(currentUserId)) {

            switch (msg.getType()) {

                case "Text":

                    return 10;

                case "Audio":

                    return 21;

                case "Picture":
                case "TextPicture":

                    return 51;

                case "Gif":
                case "TextGif":

                    return 91;

                default:

                    return 71;
            }
        }

        switch (msg.getType()) {

            case "Text":

                return 12;

            case "Audio":

                return 31;

            case "Picture":
            case "TextPicture":

                return 41;

            case "Gif":
            case "TextGif":

                return 101;

            default:

                return 61;
        }

    }

    /**
     * Maps each row to a layout code. Hidden reported messages get 1 and song requests 81. Other
     * messages get one code for the current user's own and another for other senders, per type:
     * Text 10 or 12, Audio 21 or 31, Picture and TextPicture 51 or 41, Gif and TextGif 91 or 101,
     * anything else 71 or 61. For example, a TextGif from another user gives 101, and a Video from
     * the current user falls to the default 71.
     */
    @Override
    public int getItemViewType(final int pos) {

        final Message message = (Message) messages.get(pos);

        // The report check runs first, so a reported song request also gets code 1.
        if (message.isReported() && !revealedKeys.contains(message.getMessage_key())) {

            return 1;

        } else if (message.getType().equals("SongRequest")) {

            // Song requests share one layout whoever sent them, which is why this check comes
            // before the sender test.
            return 81;

        } else if (message.getUserId().equals(currentUserId)) {

            switch (message.getType()) {

                case "Text":

                    return 10;

                case "Audio":

                    return 21;

                case "Picture":
                case "TextPicture":

                    return 51;

                case "Gif":
                case "TextGif":

                    return 91;

                default:

                    return 71;
            }
        }

        switch (message.getType()) {

            case "Text":

                return 12;

            case "Audio":

                return 31;

            case "Picture":
            case "TextPicture":

                return 41;

            case "Gif":
            case "TextGif":

                return 101;

            default:

                return 61;
        }
    }

    /**
     * Inflates the layout for a code from getItemViewType. Pictures and GIFs share the image
     * layouts, 41 and 101 for incoming rows and 51 and 91 for outgoing ones. The video layouts
     * take every type that the switches send to their defaults, such as Video and TextVideo.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;

        switch (viewType) {

            case 1:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_sensitive_content_msg, parent, false);

                break;

            case 10:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_out, parent, false);

                break;

            case 12:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_in, parent, false);
                break;

            case 21:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_out, parent, false);
                break;

            case 31:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_in, parent, false);
                break;

            case 41:
            case 101:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_in, parent, false);
                break;

            case 51:
            case 91:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_out, parent, false);
                break;

            case 61:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_in, parent, false);
                break;

            case 71:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_out, parent, false);
                break;

            case 81:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_song_request, parent, false);
                break;
        }

        // Context and clipboard are refreshed from the parent on every creation. The rest of the
        // adapter uses these fields, not the view's own context.
        context = parent.getContext();
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int pos) {

        // Delegates to bindMessage.
        bindMessage(holder, pos);
    }

    @Override
    public int getItemCount() {

        return messages.size();
    }

    /**
     * Binds one row. It sets the date header first, then either the hidden-report view or the
     * type-specific bind. For visible rows it follows with the selection highlight, the one-shot
     * emoji flash, click wiring and the options menu, and for types containing Text it adds the
     * edited-text toggle and translation. Listeners are set again on every bind because holders
     * are reused for other messages.
     */
    public void bindMessage(final MessageViewHolder holder, final int pos) {

        final Message message = (Message) messages.get(pos);

        final String type = message.getType();

        holder.dateText.setText(DateFormat.format("MMMM dd, yyyy", message.getMessageTime()));

        // The date header appears only when this message's calendar day differs from the previous
        // message's. Both times are formatted as dd/MM/yyyy and compared as strings. For example,
        // messages at 23:50 and at 00:10 the next day give different strings, so the second row
        // shows its header.
        if (pos > 0) {

            if (String.valueOf(DateFormat.format("dd/MM/yyyy", ((Message) messages.get(pos)).getMessageTime())).equalsIgnoreCase(String.valueOf(DateFormat.format("dd/MM/yyyy", ((Message) messages.get(pos - 1)).getMessageTime())))) {

                holder.dateText.setVisibility(View.GONE);

            } else {

                holder.dateText.setVisibility(View.VISIBLE);
            }

        } else {

            holder.dateText.setVisibility(View.VISIBLE);
        }

        // Reported messages that are still hidden skip all listener wiring below. Their layout
        // has no options button, highlight or reply views.
        if (message.isReported() && !revealedKeys.contains(message.getMessage_key())) {

            bindReportedMessage(message, holder);

        } else {

            // A type not listed here gets no content binding but still receives the highlight and
            // listeners below.
            switch (type) {

                case "Text":

                    bindTextMessage(message, holder);
                    break;

                case "Audio":

                    bindAudioMessage(message, holder, pos);
                    break;

                case "Picture":

                    bindPictureMessage(message, holder);
                    break;

                case "Video":

                    bindVideoMessage(message, holder);
                    break;

                case "Gif":
                case "TextGif":

                    bindGifMessage(message, holder);
                    break;

                case "TextPicture":

                    bindTextPictureMessage(message, holder);
                    break;

                case "TextVideo":

                    bindTextVideoMessage(message, holder);
                    break;

                case "SongRequest":

                    bindSongRequest(message, holder);
                    break;
            }

            // The highlight is recomputed from selectedKeys on each bind, because a reused view
            // may still carry another message's highlight.
            if (selectedKeys.contains(message.getMessage_key())) {

                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));

            } else {

                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            // When the host reports selection over, the first bind to notice clears every selected
            // key, leaves selection mode and re-enables the video thumbnail.
            if (!host.isSelectionActive()) {

                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                selectedKeys.clear();
                holder.highlightView.clearFocus();

                if (holder.videoImage != null) {

                    holder.videoImage.setEnabled(true);
                }

                selectionMode = false;
            }

            // One-shot flag from the host. The first row bound after it is set fades its
            // background from the highlight colour to transparent over 5000 ms and clears the
            // flag, so later binds do not animate.
            if (host.isEmojiShownState()) {

                ObjectAnimator anim = ObjectAnimator.ofObject(holder.messageParentLayout, "backgroundColor", new ArgbEvaluator(), context.getResources().getColor(R.color.light_blue_purple_transparent), context.getResources().getColor(R.color.transparent));

                host.setEmojiShown(false);
                anim.setDuration(5000);
                anim.start();
            }

            // A long press anywhere on the row tries to start selection. startSelection itself
            // checks whether the user may select this message.
            holder.messageParentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    startSelection(holder, message);

                    return true;
                }
            });

            holder.messageParentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    toggleSelection(holder, message);
                }
            });

            // Text rows do not take clicks on the parent. Instead the highlight view intercepts
            // touches while selection mode is on: it toggles on ACTION_UP and consumes the whole
            // gesture. Outside selection it returns false so that normal touch handling continues.
            if (type.equals("Text")) {

                holder.messageParentLayout.setClickable(false);
                holder.highlightView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (selectionMode) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                toggleSelection(holder,message);
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }

            // The song-request layout has no reply view, so replyLayout is null there and must not
            // be touched.
            if (!message.getType().equals("SongRequest")) {

                holder.replyLayout.setOnClickListener(v -> onReplyClicked(message, v));
            }

            // Every layout except the hidden-report one has an options button, and hidden rows
            // skipped this branch.
            holder.optionsButton.setOnClickListener(v -> showMessageMenu(holder, message, type, pos, v));

            // contains("Text") matches Text, TextPicture, TextGif and TextVideo, whose layouts
            // carry the edit and translation views. Notes are excluded from both features.
            if (message.getType().contains("Text") && !message.isNote()) {

                bindEditedText(holder, message);
                bindTranslation(holder, message, pos);
            }
        }
    }

    /**
     * Binds a voice row. An unuploaded message from the current user not flagged as web starts an
     * upload with play disabled, while other unuploaded ones hide the row. Uploaded ones get the
     * reply preview, length, time, sender name and play handler.
     */
    private void bindAudioMessage(final Message message, final MessageViewHolder holder, final int pos) {

        if (!message.isIsUploaded()) {

            holder.playButton.setEnabled(false);

            if (message.getUserId().equals(currentUserId) && !message.isWeb()) {

                uploadAudio(message, holder);

            } else {

                // Other users' voice messages stay hidden until their upload has finished.
                holder.messageParentLayout.setVisibility(View.GONE);
            }

        } else {

            if (message.isIsReply()) {

                bindReply(message, holder);

            } else {

                holder.replyLayout.setVisibility(View.GONE);
            }

            // getAudioLength is a decimal string of milliseconds that sets both the seek-bar range
            // and the label. For example, "65000" gives a max of 65000 and the label " 1:05". A
            // non-numeric value throws NumberFormatException.
            holder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));

            holder.messageParentLayout.setVisibility(View.VISIBLE);
            holder.playButton.setEnabled(true);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.audioDurationText.setText(formatDuration(Integer.parseInt(message.getAudioLength())));

            // Own audio layouts have no name view, so the name is set only for other senders.
            if (!message.getUserId().equals(currentUserId)) {

                holder.userNameText.setText(message.getUserName());
            }

            holder.uploadProgressBar.setVisibility(View.GONE);

            // The play handler captures pos, which becomes playingPosition and decides whether a
            // tap pauses this row or switches from another one.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onAudioPlayClicked(holder, pos, message);
                }
            });
        }
    }

    /**
     * Shows or hides the shared progress dialog, which cannot be cancelled. Hiding dismisses the
     * dialog and drops the builder, so the next show creates a new one. A hide with no dialog
     * built yet creates one just to dismiss it.
     */
    private void showProgress(boolean show) {

        if (progressDialogBuilder == null) {

            progressDialogBuilder = new AlertDialog.Builder(context);
            progressDialogBuilder.setView(R.layout.progress_dialog);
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
     * Hidden reported rows show only the sender and time, and the View button reveals the content.
     */
    private void bindReportedMessage(final Message message, final MessageViewHolder holder) {

        holder.userNameText.setText(message.getUserName());
        holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

        holder.viewButton.setOnClickListener(v -> revealMessage(message, v));
    }

    /**
     * Detects the language of the displayed text, which is the edit if present and the trimmed
     * unedited text otherwise. The result goes to LanguageDetectListener together with the
     * adapter, holder, message, target language, showNext and position. When supported is true the
     * downloading notice is shown first. A failed detection hides the loading view and drops the
     * key from translatingKeys.
     */
    private void translateText(final MessageViewHolder holder, final Message message, final boolean showNext, final String lang, final boolean supported, final int pos) {

        if (supported) {

            final String msg = context.getString(R.string.downloading_lang) + "\n" + context.getString(R.string.msg_manage_lang);

            holder.translateProgressText.setText(msg);
            holder.translationLoadLayout.setVisibility(View.VISIBLE);
        }

        final String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();

        languageIdentifier.identifyLanguage(text).addOnSuccessListener(new LanguageDetectListener(this, holder, message, lang, showNext, text, pos)).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                holder.translationLoadLayout.setVisibility(View.GONE);
                translatingKeys.remove(message.getMessage_key());
            }
        });
    }

    /**
     * Finishes a share once Storage has downloaded the file. It closes the progress dialog, has
     * the media scanner index the file, wraps the file in a FileProvider content Uri with read
     * permission for the receiver, and opens the chooser. It relies on shareIntent still holding
     * the intent that shareMessage created.
     */
    private void onDownloadSuccess(final File file, final FileDownloadTask.TaskSnapshot snapshot) {

        showProgress(false);

        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);

        final Uri path = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, path);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
    }

    /**
     * Enters selection mode on a long press, but only for admins, moderators, privileged users or
     * the sender. The host is notified first, then the row's key is toggled, so a long press on an
     * already selected row deselects it. The current adapter position is reported, not the index
     * the row was bound with.
     */
    private void startSelection(MessageViewHolder holder, Message message) {

        if (host.isAdminUser() || host.isModerator() || message.getUserId().equals(currentUserId) || host.isPrivilegedUser()) {

            selectionMode = true;

            holder.messageParentLayout.requestFocusFromTouch();
            host.onLongClick(holder.messageParentLayout);

            if (!selectedKeys.contains(message.getMessage_key())) {

                selectedKeys.add(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                host.toggleSelection(holder.getAdapterPosition(), true);

            } else {

                selectedKeys.remove(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                host.toggleSelection(holder.getAdapterPosition(), false);
            }
        }
    }

    /**
     * Puts the trimmed text on the clipboard as plain text labelled "text".
     */
    private void copyText(String text) {

        final ClipData clip = ClipData.newPlainText("text", text.trim());

        clipboard.setPrimaryClip(clip);
    }

    /**
     * Builds the per-message popup; nothing opens during selection. For example, on the current
     * user's own Text message that is not a note, delete, copy, translate and edit are visible
     * while report and profile are hidden. Block is hidden for everyone.
     */
    private void showMessageMenu(final MessageViewHolder holder, final Message message, final String type, final int pos, View v) {

        if (selectionMode) {

            return;
        }

        final PopupMenu popup = new PopupMenu(context, holder.optionsButton);

        popup.inflate(R.menu.menu_messages);

        final Menu menu = popup.getMenu();

        // Delete has the same rule as selection: admins, moderators, privileged users or the
        // sender.
        menu.findItem(R.id.mnu_message_delete).setVisible(host.isAdminUser() || host.isModerator() || message.getUserId().equals(currentUserId) || host.isPrivilegedUser());
        menu.findItem(R.id.mnu_message_copy).setVisible(type.contains("Text"));
        menu.findItem(R.id.mnu_trans).setVisible(type.contains("Text") && !message.isNote());
        menu.findItem(R.id.mnu_message_block).setVisible(false);
        menu.findItem(R.id.mnu_message_report).setVisible(!currentUserId.equals(message.getUserId()));
        menu.findItem(R.id.mnu_message_profile).setVisible(!currentUserId.equals(message.getUserId()));
        menu.findItem(R.id.mnu_message_edit).setVisible(currentUserId.equals(message.getUserId()) && (type.contains("Text")) && !message.isNote());

        popup.setOnMenuItemClickListener(item -> onMessageMenuItem(message, pos, holder, item));

        popup.show();
    }

    /**
     * Dispatches a popup choice. Profile opens UserActionDialog for the sender, and copy uses the
     * edit when present. Edit and reply go to the listener. Share shares directly when the host
     * allows all media and otherwise calls host.launchMediaPicker. Forward, report and delete go
     * to the host, with delete wrapped in a one-item list. Unknown ids return false.
     */
    private boolean onMessageMenuItem(final Message message, final int pos, final MessageViewHolder holder, MenuItem item) {

        // A menu opened before selection started does nothing once selection mode is on.
        if (selectionMode)
            return false;

        final int itemId = item.getItemId();

        if (itemId == R.id.mnu_message_profile) {

            UserActionDialog.newInstance(context, currentUserId, null, null, stationId, ChatMember.RADIO, message.getUserId(), null, null).show(host.getChildFragmentManager(), "dialog");
            return true;
        }

        if (itemId == R.id.mnu_message_copy) {

            copyText(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
            return true;
        }

        if (itemId == R.id.mnu_message_edit) {

            listener.onEditMessage(message, pos);
            return false;
        }

        if (itemId == R.id.mnu_message_reply) {

            listener.onReplyMessage(message, message.getRePosition());
            return true;
        }

        if (itemId == R.id.mnu_trans) {

            showTranslateDialog(holder, message, pos);
            return true;
        }

        if (itemId == R.id.mnu_message_share) {

            if (host.isAllMediaAllowed()) {

                shareMessage(message);

            } else {

                host.launchMediaPicker();
            }

            return true;
        }

        if (itemId == R.id.mnu_message_forward) {

            host.forwardMessage(pos);
            return true;
        }

        if (itemId == R.id.mnu_message_report) {

            host.reportMessage(message);
            return true;
        }

        if (itemId == R.id.mnu_message_delete) {

            final ArrayList messageList = new ArrayList();

            messageList.add(message);
            host.deleteMessages(messageList);
            return true;
        }

        return false;
    }

    /**
     * Opens the language picker with a default preselected. Tapping a language translates into it
     * right away and closes the dialog. OK translates into defCode, which is fixed when the dialog
     * is built, so it always uses the preselected default.
     */
    private void showTranslateDialog(final MessageViewHolder holder, final Message message, final int pos) {

        // Only layouts with translation views can show a result, so the others return before any
        // dialog is built.
        if (holder.translationLayout == null) {

            return;
        }

        final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);

        dlgBuilder.setTitle(context.getString(R.string.translate_to));

        // This reads the key stationId plus "defLangCode", then "defLangCode" without the station
        // prefix. An empty value falls back to the device language.
        String code = app.zenteno.com.chatmurcianys.classes.AppUtils.getPrefString(context, stationId + "defLangCode", app.zenteno.com.chatmurcianys.classes.AppUtils.getPrefString(context, "defLangCode", ""));

        final String defCode;

        if (code.isEmpty()) {

            code = Locale.getDefault().getLanguage();
        }

        // A code absent from the app's language list gives -1 and falls back to English. The
        // resulting index also marks the preselected row of the languages array.
        int defLang = app.zenteno.com.chatmurcianys.classes.AppUtils.getLanguageIndex(code);

        if (defLang == -1) defLang = app.zenteno.com.chatmurcianys.classes.AppUtils.getLanguageIndex("en");
        defCode = app.zenteno.com.chatmurcianys.classes.AppUtils.getLanguageCode(defLang);

        dlgBuilder.setSingleChoiceItems(context.getResources().getStringArray(R.array.languages), defLang, (dialog, which) -> onLanguageSelected(holder, message, pos, dialog, which));
        dlgBuilder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
        dlgBuilder.setPositiveButton(context.getString(R.string.OK), (dialog, which) -> onTranslateConfirmed(holder, message, defCode, pos, dialog, which));
        dlgBuilder.create();
        dlgBuilder.show();

    }

    private static void dismissDialog(final DialogInterface dlg, final int which) {

        dlg.dismiss();
    }

    /**
     * Starts a translation. showNext marks a user request: the chosen language is saved as this
     * station's default, and a language without a model may prompt a download dialog. If the model
     * is already present it translates directly. If AppUtils.isWifiConnected is true it translates
     * with the downloading notice. Otherwise a user request asks first and an automatic one is
     * dropped quietly.
     */
    private void translateMessage(final MessageViewHolder holder, final Message message, final String lang, final boolean showNext, final int pos) {

        if (showNext) {

            app.zenteno.com.chatmurcianys.classes.AppUtils.saveString(context, stationId + "defLangCode", lang);
        }

        holder.translateProgressText.setText(context.getString(R.string.processing_trans));
        holder.translationLoadLayout.setVisibility(View.VISIBLE);

        // The key is marked before any branch so that a rebind shows the loading view, and each
        // branch that gives up removes it.
        translatingKeys.add(message.getMessage_key());

        if (supportedLanguages.contains(lang)) {

            translateText(holder, message, true, lang, false, pos);

        } else if (app.zenteno.com.chatmurcianys.classes.AppUtils.isWifiConnected(context)) {

            translateText(holder, message, true, lang, true, pos);

        } else if (showNext) {

            showDownloadLanguageDialog(holder, message, lang, pos);

        } else {

            holder.translationLoadLayout.setVisibility(View.GONE);
            translatingKeys.remove(message.getMessage_key());
        }
    }

    /**
     * Puts the unedited text into its hidden view and shows the view-edit toggle only for edited
     * messages. Layouts without these views skip all of it.
     */
    private void bindEditedText(final MessageViewHolder holder, final Message message) {

        if (holder.originalText != null && holder.viewEditText != null) {

            holder.originalText.setText(message.getTextMessage());

            if (message.getEdit() != null) {

                holder.viewEditText.setVisibility(View.VISIBLE);

            } else {

                holder.viewEditText.setVisibility(View.GONE);
            }

            holder.viewEditText.setOnClickListener(new View.OnClickListener() {

                // expanded lives in this listener and flips on each tap, swapping the unedited
                // text's visibility and the eye icon. The next bind installs a new listener that
                // starts collapsed.
                boolean expanded = false;

                @Override
                public void onClick(View view) {

                    if (!expanded) {

                        holder.originalText.setVisibility(View.VISIBLE);
                        holder.viewEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_visibility_off_18), null);

                    } else {

                        holder.originalText.setVisibility(View.GONE);
                        holder.viewEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_visibility_on_18), null);
                    }

                    expanded = !expanded;
                }
            });
        }
    }

    /**
     * Copies the caption; returning true marks the long press as handled.
     */
    private boolean onEditTextLongPress(final String text, final View v) {

        copyText(text);

        return true;
    }

    /**
     * Restores a rebound row's translation state from translatedKeys and translatingKeys, wires
     * the hide control, and may start an automatic translation into this station's saved language.
     */
    private void bindTranslation(MessageViewHolder holder, Message message, int pos) {

        if (holder.translationLayout == null) {

            return;
        }

        // In these layouts replyTextView is the hide-translation control, found by each layout's
        // tvHideTrans id.
        holder.replyTextView.setOnClickListener(v -> hideTranslation(holder, message, v));

        // A key alone is not enough; the message must also carry a translation text for the block
        // to show.
        if (translatedKeys.contains(message.getMessage_key()) && message.getTrans() != null) {

            holder.translationLayout.setVisibility(View.VISIBLE);
            holder.translationText.setText(message.getTrans());

        } else {

            holder.translationLayout.setVisibility(View.GONE);
        }

        holder.translationLoadLayout.setVisibility(translatingKeys.contains(message.getMessage_key()) ? View.VISIBLE : View.GONE);

        final String lang = app.zenteno.com.chatmurcianys.classes.AppUtils.getPrefValue(context, stationId + "defLangCode");

        String textToTrans;

        if (message.getEdit() != null) textToTrans = message.getEdit();

        else textToTrans = message.getTextMessage().trim();

        // Auto-translate only text whose detected language differs from the saved one
        if (app.zenteno.com.chatmurcianys.classes.AppUtils.getPrefBoolean(context, stationId + "autoTrans") && !AXEmojiUtils.isOnlyEmojis(textToTrans) && !translatingKeys.contains(message.getMessage_key()) && !translatedKeys.contains(message.getMessage_key()) && !hiddenKeys.contains(message.getMessage_key())) {

            // ML Kit returns "und" when it cannot identify the language, and such text is not
            // translated.
            languageIdentifier.identifyLanguage(textToTrans).addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String detectedLang) {

                    if (!detectedLang.equals("und") && !detectedLang.equals(lang)) {

                        translateMessage(holder, message, lang, false, pos);
                    }
                }
            });
        }
    }

    /**
     * Binds a plain video row. An unuploaded video from the current user not flagged as web is
     * uploaded, and other unuploaded videos are hidden. Otherwise a thumbnail and a playback path
     * are chosen, and whether that path is local decides between the download state and the play
     * state.
     */
    private void bindVideoMessage(final Message message, final MessageViewHolder holder) {

        holder.downloadVideoImage.setVisibility(View.GONE);
        holder.timeParentLayout.setVisibility(View.GONE);

        if (!message.isIsUploaded()) {

            holder.videoImage.setEnabled(false);

            if (message.getUserId().equals(currentUserId) && !message.isWeb()) {

                uploadVideo(message, holder);

            } else {

                holder.messageParentLayout.setVisibility(View.GONE);
            }

        } else {

            if (message.isIsReply()) {

                bindReply(message, holder);

            } else {

                holder.replyLayout.setVisibility(View.GONE);
            }

            String videoPath;


            holder.messageParentLayout.setVisibility(View.VISIBLE);

            // Thumbnail order: first the phone thumbnail, if IMAGE access is allowed and the file
            // is non-empty, then the remote thumbnail, then Glide loading the remote video itself.
            // When a phone path is set but IMAGE access is denied, the remote thumbnail is used.
            if (message.getVideoThumbPhone() != null && host.isMediaTypeAllowed(MediaType.IMAGE)) {

                File thumb = new File(message.getVideoThumbPhone());

                if (thumb.exists() && thumb.length() != 0) {

                    Glide.with(context).load(message.getVideoThumbPhone()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoImage);

                } else if (message.getVideoThumb() != null) {

                    Glide.with(context).load(message.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoImage);
                }

            } else if (message.getVideoThumb() != null) {

                Glide.with(context).load(message.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoImage);

            } else {
                
                Glide.with(context).load(message.getFilePath()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoImage);
            }

            // With full media access and a phone path, the path order is the phone file, then the
            // Video folder copy named after keyPath, then the remote URL. Without both conditions
            // the remote URL is used directly.
            if (message.getPhoneFilePath() != null && host.isAllMediaAllowed()) {

                final String name;
                File oldFile;

                if (message.getKeyPath() == null) {

                    name = message.getMessage_key();
                    oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Video", name);
                    // keyPath is stored on the shared Message object, so later lookups for this
                    // message use the same file name.
                    message.setKeyPath(message.getMessage_key());

                } else {

                    name = message.getKeyPath();
                    oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Video", name);
                }

                final File chatFile = new File(message.getPhoneFilePath());

                if (chatFile.exists()) {

                    videoPath = chatFile.getAbsolutePath();

                } else if (oldFile.exists()) {

                    videoPath = oldFile.getAbsolutePath();

                } else {

                    videoPath = message.getFilePath();
                }

            } else {

                videoPath = message.getFilePath();
            }

            // A path equal to the remote URL means no local copy was found, so the row is marked
            // not downloaded and shows the download icon. A local path marks it downloaded, and
            // onVideoClicked then opens the player instead of downloading. For example, a deleted
            // phone file with a folder copy still counts as downloaded.
            if (videoPath.equals(message.getFilePath())) {

                message.setDownloaded(false);

                holder.downloadVideoImage.setVisibility(View.VISIBLE);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.videoImage.setEnabled(true);
                holder.playVideoImage.setVisibility(View.GONE);

            } else {

                message.setDownloaded(true);

                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.videoImage.setEnabled(true);
            }

            holder.videoImage.setImageAlpha(255);
            holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.videoLengthText.setText(message.getVideoLength());

            if (!message.getUserId().equals(currentUserId)) {

                holder.userNameText.setText(message.getUserName());
            }

            holder.videoImage.setOnClickListener(v -> onVideoClicked(message, holder, v));
            holder.videoImage.setOnLongClickListener(v -> onVideoThumbLongPress(holder, message, v));

        }
    }

    /**
     * Starts selection from a long press on the thumbnail; returning true consumes the press.
     */
    private boolean onVideoLongPress(final MessageViewHolder holder, final Message message, final View v) {

        startSelection(holder, message);

        return true;
    }

    /**
     * Shown when a user-requested language has no model and the Wi-Fi check failed. Cancel clears
     * the loading state. Download calls translateText with supported set to true, which shows the
     * downloading notice, and with showNext set to false.
     */
    private void showDownloadLanguageDialog(final MessageViewHolder holder, final Message message, final String lang, final int pos) {

        final AlertDialog.Builder dlg = new AlertDialog.Builder(context);

        dlg.setTitle(context.getString(R.string.download_lang));
        dlg.setMessage(context.getString(R.string.msg_lang_download_perm));
        dlg.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                holder.translationLoadLayout.setVisibility(View.GONE);
                translatingKeys.remove(message.getMessage_key());
                dialog.dismiss();
            }
        });
        dlg.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                translateText(holder, message, false, lang, true, pos);
            }
        });

        dlg.create();
        dlg.show();
    }

    /**
     * If the tapped row owns the player, it pauses and keeps the player for a later resume: the
     * tick stops, the seek listener is detached and the icon reverts. For any other row it
     * releases the player through playingHolder instead.
     */
    private void pausePlayback(final MessageViewHolder holder, final int position) {

        if (audioPlayer != null) {

            if (playingPosition == position) {

                audioPlayer.pause();
                handler.removeCallbacks(progressRunnable);
                holder.audioSeekBar.setOnSeekBarChangeListener(null);
                holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                playbackStopped = true;

            } else {

                releasePlayer(playingHolder);
            }
        }
    }

    /**
     * Loads an animated GIF into pictureImage with fit-centre scaling and rounded corners. When
     * the drawable is ready it is set to loop 4 times, and it shows the replay button once the
     * loops end. Returning false lets Glide still place the drawable in the view.
     */
    private void loadGif(final String url, final MessageViewHolder holder) {

        final RequestBuilder req = Glide.with(context).asGif().load(url).transform(new FitCenter(), new RoundedCorners(20));

        req.listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onResourceReady(GifDrawable drawable, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                drawable.setLoopCount(4);
                drawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        holder.playGifButton.setVisibility(View.VISIBLE);
                        super.onAnimationEnd(drawable);
                    }
                });

                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                return false;
            }
        }).into(holder.pictureImage);
    }

    /**
     * Binds Gif and TextGif rows. TextGif shows the caption block with its own time and copies the
     * caption on long press, while a plain Gif shows the time over the image. The replay button
     * starts hidden, and loadGif reveals it after the loops finish.
     */
    private void bindGifMessage(final Message message, final MessageViewHolder holder) {

        final String url;

        if (!message.getUserId().equals(currentUserId)) {

            holder.userNameText.setText(message.getUserName());
        }

        holder.playGifButton.setVisibility(View.GONE);
        holder.giphyCreditText.setVisibility(View.VISIBLE);

        if (message.getType().equals("TextGif")) {

            final String text;

            if (message.getEdit() != null) text = message.getEdit();

            else text = message.getTextMessage().trim();

            holder.timeParentLayout.setVisibility(View.VISIBLE);

            holder.pictureTimeText.setVisibility(View.GONE);
            holder.messageText.setText(text);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyText(text);
                    return true;
                }
            });

        } else {

            holder.timeParentLayout.setVisibility(View.GONE);

            holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        }

        if (message.isIsReply()) {

            bindReply(message, holder);

        } else {

            holder.replyLayout.setVisibility(View.GONE);
        }

        holder.messageParentLayout.setVisibility(View.VISIBLE);

        // The local GIF copy is looked up by keyPath, else the message key, as shareGif saves it,
        // and only with full media access. Otherwise the remote file is loaded.
        if (host.isAllMediaAllowed()) {

            final File gifOld = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Gif", message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());

            if (gifOld.exists()) {

                url = gifOld.getAbsolutePath();

            } else {

                url = message.getFilePath();
            }

        } else {

            url = message.getFilePath();
        }

        // url is final and captured by the replay listener, so a replay reloads the same local or
        // remote source.
        loadGif(url, holder);

        holder.pictureImage.setImageAlpha(255);
        holder.pictureImage.setEnabled(true);

        holder.uploadProgressBar.setVisibility(View.GONE);

        holder.pictureImage.setOnClickListener(v -> onPictureTapped(message, holder, v));

        holder.pictureImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                startSelection(holder, message);

                return true;
            }
        });

        holder.playGifButton.setOnClickListener(v -> onGifPlayClicked(holder, url, v));
    }

    /**
     * In selection mode a video tap toggles selection. Otherwise, without VIDEO access it asks the
     * host for permission; with access, a downloaded video opens in the player and any other video
     * starts a download.
     */
    private void onVideoClicked(final Message message, final MessageViewHolder holder, final View v) {

        if (!selectionMode) {

            if (!host.isMediaTypeAllowed(MediaType.VIDEO)) {

                host.requestFilePermission();
                return;
            }

            if (message.isDownloaded()) {

                openVideoPlayer(message, holder);

            } else {

                downloadVideo(message, holder);
            }

        } else {

            toggleSelection(holder, message);
        }
    }

    /**
     * Shows the local video dimmed to alpha 100 of 255 and disabled, with a spinner, then starts
     * MyUploadService unless the boolean stored under the message key is already true. The intent
     * carries the database path Chats/receiver/key and two Storage paths under Radio
     * Stations/station/Videos: one for the key and one for the key plus "thumb".
     */
    private void uploadVideo(final Message message, final MessageViewHolder holder) {

        holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        holder.videoLengthText.setText(message.getVideoLength());

        holder.uploadProgressBar.setVisibility(View.VISIBLE);

        Glide.with(context).load(message.getFilePath()).into(holder.videoImage);

        holder.videoImage.setImageAlpha(100);
        holder.videoImage.setEnabled(false);

        if (!app.zenteno.com.chatmurcianys.classes.AppUtils.loadBoolean(context, message.getMessage_key(), false)) {

            final String key = message.getMessage_key();
            final String thumbKey = message.getMessage_key() + "thumb";
            final String dataPath = "Chats/" + message.getReceiverId() + "/" + message.getMessage_key();
            final String storagePath = "Radio Stations/" + stationId + "/Videos/" + key;
            final String thumbPath = "Radio Stations/" + stationId + "/Videos/" + thumbKey;

            context.startService(new Intent(context, MyUploadService.class).setAction("action_upload").putExtra("uploadType", "publicChat").putExtra("dataPath", dataPath).putExtra("storagePath", storagePath).putExtra("thumbPath", thumbPath).putExtra("message", message));
        }
    }

    /**
     * Plays the voice message for playingHolder, which the caller has to set first. Without a
     * player it builds one, picks the source and prepares it. With a player it resumes, seeking to
     * the bar's position. Either way the seek bar is rewired so that user drags seek the player.
     */
    private void startAudioPlayback(final Message message, final MessageViewHolder holder) {

        final String localAudio;
        final File tempLocal;

        // The local copy is looked up in the Audio media folder by keyPath, or by the message key
        // when keyPath is unset.
        if (message.getKeyPath() != null) {

            localAudio = message.getKeyPath();
            tempLocal = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Audio", localAudio);

        } else {

            localAudio = message.getMessage_key();
            tempLocal = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Audio", localAudio);
        }

        // An empty path names no file, so a message without a phone path counts as having no phone
        // file.
        final File remoteFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

        final boolean localPath, remotePath;

        if (audioPlayer == null) {

            audioPlayer = new ExoPlayer.Builder(context).build();

            // The listener closes over this call's message, so its fallback length comes from the
            // message that created the player.
            audioPlayer.addListener(new Player.Listener() {

                @Override
                public void onPlaybackStateChanged(final int state) {

                    // At end of track the player is released and nulled, so the next tap builds a
                    // new one. The row's icon, seek listener, label and bar are reset, and the
                    // host lets the screen turn off again.
                    if (state == Player.STATE_ENDED) {
                        audioPlayer.setPlayWhenReady(false);
                        audioPlayer.release();
                        audioPlayer = null;

                        if (playingHolder != null) {
                            playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                            playingHolder.audioSeekBar.setOnSeekBarChangeListener(null);

                            // Reset duration label to total
                            playingHolder.audioDurationText.setText(formatDuration(audioDuration));

                            // Reset seekbar progress to 0
                            playingHolder.audioSeekBar.setProgress(0);
                        }

                        handler.removeCallbacks(progressRunnable);
                        host.allowScreenOff();
                        playbackStopped = true;

                    } else if (state == Player.STATE_READY) {

                        if (playingHolder != null) {
                            playingHolder.playButton.setBackgroundResource(R.drawable.ic_pause);

                            // A reported duration of 0 falls back to the stored length; otherwise
                            // the player's duration in milliseconds sets the bar range.
                            if (audioPlayer.getDuration() == 0)
                                playingHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
                            else
                                playingHolder.audioSeekBar.setMax((int) audioPlayer.getDuration());

                            updateSeekBar(playingHolder);
                        }
                        // The screen is kept on while the track is ready to play.
                        host.keepScreenOn();
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);

                    Toast.makeText(context, context.getString(R.string.error_audio_removed), Toast.LENGTH_SHORT).show();
                    // The failed player is released so the next tap builds a new one.
                    releasePlayer(playingHolder);
                    playbackStopped = true;
                }
            });

            final MediaItem uri;

            // Source order: the Audio folder copy, then the phone file, each only when non-empty,
            // and finally the remote audio URL.
            localPath = tempLocal.exists() && tempLocal.length() > 0;
            remotePath = remoteFile.exists() && remoteFile.length() > 0;

            if (localPath) {

                uri = MediaItem.fromUri(Uri.parse(tempLocal.getAbsolutePath()));

            } else if (remotePath) {

                uri = MediaItem.fromUri(Uri.parse(remoteFile.getAbsolutePath()));

            } else {

                uri = MediaItem.fromUri(Uri.parse(message.getAudioFile()));
            }

            playingHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
            audioPlayer.setMediaItem(uri);

            // A bar not at zero means playback resumes from there; bar units are milliseconds,
            // like the player's.
            final int curPos = playingHolder.audioSeekBar.getProgress();

            if (curPos != 0) audioPlayer.seekTo(curPos);

            audioPlayer.prepare();
            audioPlayer.setPlayWhenReady(true);

        } else {

            // Resuming an existing player also seeks to the bar first, so a drag made while paused
            // takes effect.
            if (playingHolder.audioSeekBar.getProgress() != 0)
                audioPlayer.seekTo(playingHolder.audioSeekBar.getProgress());

            audioPlayer.play();
            updateSeekBar(playingHolder);
        }

        playingHolder.audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int i, final boolean isUser) {

                // Only user drags seek, and only while playing and within the duration. A drag
                // while paused just moves the bar, and the next resume seeks to it.
                if (isUser) {

                    if (audioPlayer.isPlaying() && audioPlayer.getDuration() > i) {

                        audioPlayer.seekTo(i);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }

        });
    }

    /**
     * One tick: moves the bar and shows the elapsed time. updateSeekBar reposts it with 0 delay
     * while playWhenReady holds, so it repeats on every message-loop pass during playback.
     */
    private void updateProgressTick(MessageViewHolder holder) {

        updateSeekBar(holder);

        holder.audioDurationText.setText(formatDuration((int) audioPlayer.getCurrentPosition()));
    }

    /**
     * Replays the GIF from its captured url unless selection is active.
     */
    private void onGifPlayClicked(MessageViewHolder holder, String url, View v) {

        if (!selectionMode) {

            holder.playGifButton.setVisibility(View.GONE);
            loadGif(url, holder);
        }
    }

    /**
     * Copies the message text on long press; returning true consumes the press.
     */
    private boolean onMessageTextLongPress(String text, View v) {

        copyText(text);

        return true;
    }

    /**
     * Starts selection from a long press on the video thumbnail.
     */
    private boolean onVideoThumbLongPress(MessageViewHolder holder, Message message, View v) {

        startSelection(holder, message);

        return true;
    }

    /**
     * Closes the progress dialog and shows a toast. The exception is not shown to the user.
     */
    private void onDownloadFailure(Exception e) {

        showProgress(false);
        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the tapped row's icon from playbackStopped, then lets onGifPlayStarted start or pause.
     * Example: while row A plays, tapping row B first shows the play icon on B. onGifPlayStarted
     * then sees a different position, releases A, shows the pause icon on B and starts B.
     */
    private void onAudioPlayClicked(MessageViewHolder holder, int position, Message msg) {

        if (playbackStopped) {

            holder.playButton.setBackgroundResource(R.drawable.ic_pause);
            host.keepScreenOn();

        } else {

            holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
        }

        onGifPlayStarted(playbackStopped, msg, holder, position);
    }

    /**
     * Opens VideoPlayerActivity with the sender, time, adapter position and length. The thumbnail
     * is picked as in the row but without the IMAGE check. With all media allowed, the path is the
     * phone file, then the Video folder copy, then the remote URL; otherwise it is the remote URL.
     */
    private void openVideoPlayer(final Message message, final MessageViewHolder holder) {

        final Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("SenderName", message.getUserName());
        intent.putExtra("ReceiverId", message.getReceiverId());
        intent.putExtra("MessageTime", DateFormat.format("hh:mm a", message.getMessageTime()));
        intent.putExtra("AdapterPosition", holder.getAdapterPosition());

        if (message.getVideoThumbPhone() != null) {

            final File thumb = new File(message.getVideoThumbPhone());

            if (thumb.exists() && thumb.length() != 0) {

                intent.putExtra("VideoThumb", message.getVideoThumbPhone());

            } else if (message.getVideoThumb() != null) {

                intent.putExtra("VideoThumb", message.getVideoThumb());
            }

        } else if (message.getVideoThumb() != null) {

            intent.putExtra("VideoThumb", message.getVideoThumb());
        }

        if (host.isAllMediaAllowed()) {

            final String name;
            final File oldFile;

            if (message.getKeyPath() == null) {

                name = message.getMessage_key();
                oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Video", name);
                message.setKeyPath(name);

            } else {

                name = message.getKeyPath();
                oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Video", name);
            }

            final File chatFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
            final String videoPath;

            if (chatFile.exists()) {

                videoPath = chatFile.getAbsolutePath();

            } else if (oldFile.exists()) {

                videoPath = oldFile.getAbsolutePath();

            } else {

                videoPath = message.getFilePath();
            }

            intent.putExtra("VideoPath", videoPath);

        } else {

            intent.putExtra("VideoPath", message.getFilePath());
        }

        intent.putExtra("VideoDuration", message.getVideoLength());

        context.startActivity(intent);
    }

    /**
     * Downloads the remote video through Glide's file cache and copies it into the Video folder
     * file named after keyPath, which is set to the message key when unset. On success the file is
     * scanned, the download icon gives way to the play icon and the message is marked downloaded.
     * On failure the thumbnail is re-enabled and a toast shows.
     */
    private void downloadVideo(final Message message, final MessageViewHolder holder) {

        holder.uploadProgressBar.setVisibility(View.VISIBLE);
        holder.uploadProgressText.setVisibility(View.VISIBLE);
        holder.videoImage.setEnabled(false);
        holder.uploadProgressText.setText(context.getString(R.string.downloading_media));

        final File videoFile;

        if (message.getKeyPath() == null) {

            videoFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Video", message.getMessage_key());
            message.setKeyPath(message.getMessage_key());

        } else {

            videoFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Video", message.getKeyPath());
        }

        // override(Integer.MIN_VALUE) equals Glide's Target.SIZE_ORIGINAL. A valid override lets
        // the request start without this hand-written Target reporting a size, because its getSize
        // never calls back.
        Glide.with(context).asFile().load(message.getFilePath()).apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE)).into(new Target() {

            @Override
            public void onLoadFailed(Drawable errorDrawable) {

                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.videoImage.setEnabled(true);
                Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            }

            // Copies Glide's cached file into videoFile with a channel transfer. The
            // try-with-resources closes both channels and the output stream, on error as well.
            public void a(File resource, Transition transition) {

                try (final FileOutputStream out = new FileOutputStream(videoFile);
                     final FileChannel src = new FileInputStream(resource).getChannel();
                     final FileChannel dst = out.getChannel()) {

                    src.transferTo(0, src.size(), dst);
                    dst.close();
                    src.close();

                    MediaScannerConnection.scanFile(context, new String[]{videoFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

                    holder.uploadProgressBar.setVisibility(View.GONE);
                    holder.uploadProgressText.setVisibility(View.GONE);
                    holder.videoImage.setEnabled(true);
                    holder.playVideoImage.setVisibility(View.VISIBLE);
                    holder.downloadVideoImage.setVisibility(View.GONE);
                    // With the flag set, the next tap on the thumbnail opens the player instead of
                    // downloading again.
                    message.setDownloaded(true);

                } catch (IOException e) {

                    e.printStackTrace();
                    holder.uploadProgressBar.setVisibility(View.GONE);
                    holder.uploadProgressText.setVisibility(View.GONE);
                    holder.videoImage.setEnabled(true);
                    Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void setRequest(Request request) {

            }

            @Override
            public void getSize(SizeReadyCallback callback) {

            }

            @Override
            public void removeCallback(SizeReadyCallback callback) {

            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {

                // Glide's asFile() request delivers a File, which is handed to a.
                a((File) resource, transition);
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {

            }

            @Override
            public Request getRequest() {

                return null;
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onDestroy() {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {

            }
        });
    }

    /**
     * Uploads a recorded voice message to Storage under Radio Stations/station/Audios/key, then
     * stores the download URL in the message at Chats/receiver/key. An empty file returns before
     * the spinner shows. uploadingKeys keeps a rebind from starting a second upload for the same
     * key.
     */
    private void uploadAudio(final Message message, final MessageViewHolder holder) {

        holder.audioDurationText.setText(formatDuration(Integer.parseInt(message.getAudioLength())));

        final DatabaseReference messageRef = FirebaseDatabase.getInstance().getReference().child("Chats").child(message.getReceiverId()).child(message.getMessage_key());
        final String key = message.getMessage_key();

        final File file = new File(message.getAudioFile());

        // File.length() is 0 for a file that does not exist as well, so a recording that is gone
        // also returns here.
        if (file.length() == 0) return;

        final Uri audioFileUri = Uri.fromFile(new File(message.getAudioFile()));
        holder.uploadProgressBar.setVisibility(View.VISIBLE);
        // The spinner is shown before the duplicate check, so a rebind during an upload still
        // shows it.
        if (uploadingKeys.contains(key)) return;
        uploadingKeys.add(key);
        final StorageReference fileRef = FirebaseStorage.getInstance().getReference().child("Radio Stations").child(stationId).child("Audios").child(key);

        fileRef.putFile(audioFileUri).continueWithTask(new Continuation() {

            @Override
            public Task then(final Task uploadTask) {

                // Returning null for a failed upload makes the chained task fail, so the
                // completion listener's failure branch covers both the upload and the URL request.
                if (!uploadTask.isSuccessful()) {

                    return null;
                }

                return fileRef.getDownloadUrl();

            }
        }).addOnCompleteListener(new OnCompleteListener() {

            @Override
            public void onComplete(final Task task) {

                // On failure nothing is written back. The spinner hides, an error shows and the key
                // is dropped, so the next bind of the row calls uploadAudio again.
                if (task.isSuccessful()) {

                    holder.uploadProgressBar.setVisibility(View.GONE);

                    final Uri downloadUri = (Uri) task.getResult();

                    // phonePath keeps the local recording path, while audioFile and filePath
                    // switch to the download URL, and isUploaded becomes true before the write.
                    message.setPhoneFilePath(message.getAudioFile());
                    message.setAudioFile(downloadUri.toString());
                    message.setFilePath(message.getAudioFile());
                    message.setUploaded(true);

                    // setValue writes the whole message object at Chats/receiver/key and replaces
                    // what was stored there.
                    messageRef.setValue(message);


                    File audioFile = new File(message.getPhoneFilePath());

                    // Once the recording itself is deleted, the recorder's older files left in the
                    // Audio media folder (named "CM_" and the time by AppUtils.getMediaFile, with no
                    // message key) are deleted too and rescanned; downloaded copies of messages,
                    // named after their keys, and recordings made after this one stay. If the
                    // first delete fails, the folder is left untouched.
                    if (audioFile.delete()) {

                        final File audioDir = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaDir(context, "Audio");

                        if (audioDir.isDirectory()) {

                            String[] children = audioDir.list();

                            if (children != null && children.length > 0) {

                                for (final String item : children) {

                                    File fileToDelete = new File(audioDir, item);

                                    // For example, with the recording named "CM_2", an item "CM_1"
                                    // sorts before it and is deleted. "CM_3" and any name not
                                    // starting with "CM_" stay.
                                    if (item.startsWith("CM_") && item.compareTo(audioFile.getName()) < 0 && fileToDelete.delete()) {

                                        MediaScannerConnection.scanFile(context, new String[]{fileToDelete.getAbsolutePath()}, null, null);
                                    }
                                }
                            }
                        }

                        MediaScannerConnection.scanFile(context, new String[]{message.getPhoneFilePath()}, null, null);
                    }
                } else {

                    holder.uploadProgressBar.setVisibility(View.GONE);
                    // Only failure frees the key. After success it stays in uploadingKeys, and the
                    // message reads as uploaded from then on.
                    uploadingKeys.remove(key);
                    Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Prepares an ACTION_SEND intent by message type. GIFs, and pictures whose phone path contains
     * "gif", go to shareGif. Text and song requests send formatted plain text. Audio, video and
     * pictures go through shareMediaFile with a matching MIME type. Other types do nothing.
     */
    private void shareMessage(final Message message) {

        shareIntent = new Intent(Intent.ACTION_SEND);

        switch (message.getType()) {

            case "Gif":
            case "TextGif":

                shareGif(message);
                break;

            case "Text":
            case "SongRequest": {

                shareIntent.setType("text/plain");

                final String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
                // The shared text is the from label with the sender name, a newline, the text, and
                // a last line made of "-" and the app name.
                final String shareText = context.getString(R.string.from) + message.getUserName() + "\n" + text + "\n-" + context.getString(R.string.app_name);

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

                // A phone path containing "gif" anywhere is shared as a GIF, even for Picture and
                // TextPicture messages.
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
     * Shares a GIF file, using the phone file if present and the Gif folder copy otherwise. If
     * neither exists, it downloads the remote file into that copy behind the progress dialog and
     * shares it once the copy finishes. The text extra combines two string resources.
     */
    private void shareGif(final Message message) {

        shareIntent.setType("image/gif");

        final String text = context.getString(R.string.sent_from_chat_murcianys) + "\n" + context.getString(R.string.short_ps_url);

        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        final File gifFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Gif", message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());

        File file = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

        // An empty phone path gives a File that does not exist, so the folder copy is tried.
        if (!file.exists()) {

            file = gifFile;
        }

        if (file.exists()) {

            final Uri path = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));

        } else {

            showProgress(true);

            // As in downloadVideo, the SIZE_ORIGINAL override lets the load start although this
            // Target never reports a size.
            Glide.with(context).asFile().load(message.getFilePath()).apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE)).into(new Target() {

                public void a(File resource, Transition transition) {

                    try (final FileOutputStream out = new FileOutputStream(gifFile);
                         final FileChannel src = new FileInputStream(resource).getChannel();
                         final FileChannel dst = out.getChannel()) {

                        src.transferTo(0, src.size(), dst);
                        dst.close();
                        src.close();

                        // The progress dialog shown before the fetch is closed here on a
                        // successful copy.
                        showProgress(false);

                        final Uri path = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", gifFile);

                        MediaScannerConnection.scanFile(context, new String[]{gifFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String scannedPath, Uri uri) {

                            }
                        });

                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));

                    } catch (IOException e) {

                        e.printStackTrace();
                        showProgress(false);
                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void setRequest(Request request) {

                }

                @Override
                public void getSize(SizeReadyCallback callback) {

                }

                @Override
                public void removeCallback(SizeReadyCallback callback) {

                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {

                    showProgress(false);
                    Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResourceReady(Object resource, Transition transition) {

                    a((File) resource, transition);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {

                }

                @Override
                public Request getRequest() {

                    return null;
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }

                @Override
                public void onDestroy() {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {

                }
            });
        }
    }

    /**
     * Shares audio, video or picture files; a message without a phone path returns at once. The
     * media folder is the type without a leading "Text", so TextVideo uses Video and TextPicture
     * uses Picture. With a non-empty local file the share starts immediately. Otherwise the
     * Storage file is downloaded into the folder copy and shared on success.
     */
    private void shareMediaFile(final Message message) {

        if (message.getPhoneFilePath() == null) {

            return;
        }

        File file = new File(message.getPhoneFilePath());
        final File savedFile;
        final String mediaDir = message.getType().startsWith("Text") ? message.getType().substring(4) : message.getType();

        if (message.getKeyPath() != null) {

            savedFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, mediaDir, message.getKeyPath());

        } else {

            savedFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, mediaDir, message.getMessage_key());
        }

        // keyPath is fixed to the message key so that later lookups of this copy use the same
        // name.
        if (message.getKeyPath() == null) {

            message.setKeyPath(message.getMessage_key());
        }

        // A missing or empty phone file falls back to the media-folder copy, which sits in the
        // folder for the media type and is named after keyPath or the message key.
        if (!file.exists() || file.length() <= 0) {

            file = savedFile;
        }

        if ("Audio".equals(message.getType())) {

            // Audio shares also carry the resolved path in an "audioFile" extra. A missing
            // filePath is filled from the audio URL, because the download below reads filePath.
            shareIntent.putExtra("audioFile", file.getAbsolutePath());

            if (message.getFilePath() == null) {

                message.setFilePath(message.getAudioFile());
            }
        }

        if (file.exists() && file.length() > 0) {

            final Uri path = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));

        } else {

            // getReferenceFromUrl turns the stored download URL back into a Storage reference.
            // getFile writes into savedFile, and the callbacks close the dialog and either share
            // or show a toast.
            showProgress(true);

            // Download the remote file into the local media folder, then share it
            FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath()).getFile(savedFile).addOnSuccessListener(snapshot -> onDownloadSuccess(savedFile, snapshot)).addOnFailureListener(e -> onDownloadFailure(e));
        }
    }

    /**
     * Binds a plain picture row. An unuploaded picture uploads or hides as for video; otherwise
     * the row gets the reply preview, image, time, name and tap handlers. Local files are used
     * only with full media access. A phone path containing ".gif" is animated with loadGif and
     * shows the GIF credit.
     */
    private void bindPictureMessage(final Message message, final MessageViewHolder holder) {

        holder.playGifButton.setVisibility(View.GONE);
        holder.giphyCreditText.setVisibility(View.GONE);
        holder.timeParentLayout.setVisibility(View.GONE);
        holder.pictureTimeText.setVisibility(View.VISIBLE);

        if (!message.isIsUploaded()) {

            if (message.getUserId().equals(currentUserId) && !message.isWeb()) {

                holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                uploadPicture(message, holder);

            } else {

                holder.messageParentLayout.setVisibility(View.GONE);
            }

        } else {

            if (message.isIsReply()) {

                bindReply(message, holder);

            } else {

                holder.replyLayout.setVisibility(View.GONE);
            }

            File chatFile, oldFile;

            String picPath;

            holder.messageParentLayout.setVisibility(View.VISIBLE);

            holder.pictureImage.requestLayout();

            // Local candidates are used only when the message has a phone path and the host allows
            // all media.
            if (message.getPhoneFilePath() != null && host.isAllMediaAllowed()) {

                if (message.getKeyPath() == null) {

                    oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Picture", message.getMessage_key());
                    message.setKeyPath(message.getMessage_key());

                } else {

                    oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Picture", message.getKeyPath());
                }

                chatFile = new File(message.getPhoneFilePath());

                if (chatFile.exists()) {

                    picPath = chatFile.getAbsolutePath();

                } else if (oldFile.exists()) {

                    picPath = oldFile.getAbsolutePath();

                } else {

                    picPath = message.getFilePath();
                }

                if (message.getPhoneFilePath().contains(".gif")) {

                    holder.playGifButton.setVisibility(View.GONE);
                    holder.giphyCreditText.setVisibility(View.VISIBLE);

                    holder.playGifButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!selectionMode) {

                                holder.playGifButton.setVisibility(View.GONE);
                                loadGif(picPath, holder);
                            }
                        }
                    });

                    loadGif(picPath, holder);

                } else {

                    // If the local path fails to load, the error request loads the remote URL; the
                    // gallery icon shows while loading.
                    Glide.with(context).load(picPath).transform(new FitCenter(), new RoundedCorners(20)).error(Glide.with(context).load(message.getFilePath())).transform(new FitCenter(), new RoundedCorners(20)).placeholder(R.drawable.ic_gallery_white).into(holder.pictureImage);
                }

            } else {

                // Without local candidates the remote URL is loaded, with the gallery icon as the
                // placeholder and as the error image.
                Glide.with(context).load(message.getFilePath()).transform(new FitCenter(), new RoundedCorners(20)).error(Glide.with(context).load(R.drawable.ic_gallery_white)).transform(new FitCenter(), new RoundedCorners(20)).placeholder(R.drawable.ic_gallery_white).into(holder.pictureImage);
            }

            holder.pictureImage.setImageAlpha(255);
            holder.pictureImage.setEnabled(true);
            holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            if (!message.getUserId().equals(currentUserId)) {

                holder.userNameText.setText(message.getUserName());

            }

            holder.uploadProgressBar.setVisibility(View.GONE);

            holder.pictureImage.setOnClickListener(v -> onPictureClicked(message, holder, v));

            holder.pictureImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    startSelection(holder, message);
                    return true;
                }
            });

        }
    }

    /**
     * Shows the local picture dimmed and disabled with a spinner, then starts MyUploadService for
     * Radio Stations/station/Images/key unless the flag stored under the message key is already
     * set. No thumbnail path is sent, unlike video uploads.
     */
    private void uploadPicture(final Message message, final MessageViewHolder holder) {

        holder.uploadProgressBar.setVisibility(View.VISIBLE);

        Glide.with(context).load(message.getFilePath()).into(holder.pictureImage);

        holder.pictureImage.setImageAlpha(100);
        holder.pictureImage.setEnabled(false);

        if (!app.zenteno.com.chatmurcianys.classes.AppUtils.loadBoolean(context, message.getMessage_key(), false)) {

            final String key = message.getMessage_key();
            final String dataPath = "Chats/" + message.getReceiverId() + "/" + message.getMessage_key();
            final String storagePath = "Radio Stations/" + stationId + "/Images/" + key;

            context.startService(new Intent(context, MyUploadService.class).setAction("action_upload").putExtra("uploadType", "publicChat").putExtra("dataPath", dataPath).putExtra("storagePath", storagePath).putExtra("message", message));
        }
    }

    /**
     * Collects the languages of the translation models already downloaded. It runs once, from the
     * constructor, asynchronously, and only appends.
     */
    private void loadSupportedLanguages() {

        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class).addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {

            @Override
            public void onSuccess(@NonNull final Set<TranslateRemoteModel> availableModels) {

                if (availableModels.size() > 0) {

                    for (final TranslateRemoteModel lang : availableModels) {

                        supportedLanguages.add(lang.getLanguage());
                    }
                }
            }
        });
    }

    /**
     * Builds the song-request text. It starts with the requester name in bold red, then a comma
     * and a line break. Next come either the request-viewed and thank-you strings, or the
     * song-playing line with the song in quotes. The sender's name follows in bold on the last
     * line. Without a requester the text starts at the comma.
     */
    private void bindSongRequest(final Message message, final MessageViewHolder holder) {

        final String requesterName = message.getRequesterName();
        final String djName = message.getUserName();

        SpannableStringBuilder nameStr;

        if (requesterName != null) {

            nameStr = new SpannableStringBuilder(requesterName);
            nameStr.setSpan(new StyleSpan(Typeface.BOLD), 0, requesterName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.d_red)), 0, requesterName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {

            nameStr = new SpannableStringBuilder("");
        }

        final SpannableStringBuilder djStr = new SpannableStringBuilder(djName);
        djStr.setSpan(new StyleSpan(Typeface.BOLD), 0, djName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String songStr;

        // Without a song, the "request viewed" text is shown in its place.
        if (message.getSong() == null) {

            songStr = ("," + "\n" + context.getString(R.string.request_viewed) + context.getString(R.string.thank_you) + "\n");

        } else {

            songStr = ("," + "\n" + context.getString(R.string.song_playing) + " \"" + message.getSong() + "\" " + context.getString(R.string.is_playing) + " " + context.getString(R.string.thank_you) + "\n");
        }

        nameStr.append(songStr).append(djStr);

        holder.messageText.setText(nameStr);
        holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

    }

    /**
     * Binds a picture with a caption. The caption and time show in both the uploading and the
     * uploaded state. The image follows the same local-first rules as bindPictureMessage, and a
     * long press on the caption copies it.
     */
    private void bindTextPictureMessage(final Message message, final MessageViewHolder holder) {

        holder.playGifButton.setVisibility(View.GONE);
        holder.giphyCreditText.setVisibility(View.GONE);

        final String text;

        if (message.getEdit() != null) {

            text = message.getEdit();

        } else {

            text = message.getTextMessage().trim();
        }

        if (!message.isIsUploaded()) {

            if (message.getUserId().equals(currentUserId) && !message.isWeb()) {

                holder.timeParentLayout.setVisibility(View.VISIBLE);
                holder.pictureTimeText.setVisibility(View.GONE);
                holder.messageText.setText(text);
                holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

                // An own, unsent TextPicture uploads through the same service call as a plain
                // picture.
                uploadPicture(message, holder);

            } else {

                holder.messageParentLayout.setVisibility(View.GONE);
            }

        } else {

            if (message.isIsReply()) {

                bindReply(message, holder);

            } else {

                holder.replyLayout.setVisibility(View.GONE);
            }

            holder.timeParentLayout.setVisibility(View.VISIBLE);

            holder.pictureTimeText.setVisibility(View.GONE);
            holder.messageText.setText(text);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            holder.messageParentLayout.setVisibility(View.VISIBLE);

            holder.pictureImage.requestLayout();

            File chatFile, oldFile;
            String picPath;

            if (message.getPhoneFilePath() != null && host.isAllMediaAllowed()) {

                if (message.getKeyPath() == null) {

                    oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Picture", message.getMessage_key());

                } else {

                    oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Picture", message.getKeyPath());
                }

                chatFile = new File(message.getPhoneFilePath());

                if (chatFile.exists()) {

                    picPath = chatFile.getAbsolutePath();

                } else if (oldFile.exists()) {

                    picPath = oldFile.getAbsolutePath();

                } else {

                    picPath = message.getFilePath();
                }

                if (message.getPhoneFilePath().contains(".gif")) {

                    holder.playGifButton.setVisibility(View.GONE);
                    holder.giphyCreditText.setVisibility(View.VISIBLE);

                    holder.playGifButton.setOnClickListener(v -> onGifTapped(holder, picPath, v));

                    loadGif(picPath, holder);

                } else {

                    Glide.with(context).load(picPath).transform(new FitCenter(), new RoundedCorners(20)).error(Glide.with(context).load(message.getFilePath())).transform(new FitCenter(), new RoundedCorners(20)).placeholder(R.drawable.ic_gallery_white).into(holder.pictureImage);
                }

            } else {

                Glide.with(context).load(message.getFilePath()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.pictureImage);
            }

            holder.pictureImage.setImageAlpha(255);
            holder.pictureImage.setEnabled(true);

            if (!message.getUserId().equals(currentUserId)) {

                holder.userNameText.setText(message.getUserName());
            }

            holder.uploadProgressBar.setVisibility(View.GONE);

            // Picture taps open the viewer, or toggle the row during selection.
            holder.pictureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!selectionMode) {

                        openImageViewer(message);

                    } else {

                        toggleSelection(holder, message);
                    }
                }
            });

            holder.pictureImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    startSelection(holder, message);

                    return true;
                }
            });

            holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyText(text);
                    return true;
                }
            });

        }
    }

    /**
     * Replays a picture-type GIF unless selection is active.
     */
    private void onGifTapped(MessageViewHolder holder, String picPath, View v) {

        if (!selectionMode) {

            holder.playGifButton.setVisibility(View.GONE);
            loadGif(picPath, holder);
        }
    }

    /**
     * Opens the image viewer unless selection is active; during selection the tap toggles this
     * row.
     */
    private void onPictureTapped(Message message, MessageViewHolder holder, View v) {

        if (!selectionMode) {

            openImageViewer(message);

        } else {

            toggleSelection(holder, message);
        }
    }

    /**
     * Same behaviour as onPictureTapped, wired for plain picture rows.
     */
    private void onPictureClicked(Message message, MessageViewHolder holder, View v) {

        if (!selectionMode) {

            openImageViewer(message);

        } else {

            toggleSelection(holder, message);
        }
    }

    /**
     * Opens ViewImageActivity with the sender name, a "MMM d, hh:mm a" time and an image path.
     * With all media allowed, the path is the phone file, then the Picture folder copy, then the
     * remote URL; otherwise it is the remote URL.
     */
    private void openImageViewer(final Message message) {

        final Intent intent = new Intent(context, ViewImageActivity.class);

        intent.putExtra("name", message.getUserName());
        intent.putExtra("time", DateFormat.format("MMM d, hh:mm a", message.getMessageTime()));

        if (host.isAllMediaAllowed()) {

            final File oldFile;
            final String name;

            if (message.getKeyPath() == null) {

                name = message.getMessage_key();
                oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Picture", name);
                message.setKeyPath(name);

            } else {

                name = message.getKeyPath();
                oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Picture", name);
            }

            final File chatFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
            final String imagePath;

            if (chatFile.exists()) {

                imagePath = chatFile.getAbsolutePath();

            } else if (oldFile.exists()) {

                imagePath = oldFile.getAbsolutePath();

            } else {

                imagePath = message.getFilePath();
            }

            intent.putExtra("image", imagePath);

        } else {

            intent.putExtra("image", message.getFilePath());

        }

        context.startActivity(intent);
    }

    /**
     * Marks the reported message as revealed, so getItemViewType gives it its normal layout code,
     * and has the host clear its reported state.
     */
    private void revealMessage(Message message, View v) {

        revealedKeys.add(message.getMessage_key());
        host.clearReported(message.getMessage_key());
    }

    /**
     * Returns whether the key had been revealed. Afterwards a message that is still reported maps
     * to the hidden layout again.
     */
    public boolean removeRevealed(final String msgKey) {

        return revealedKeys.remove(msgKey);
    }

    private void onLanguageSelected(final MessageViewHolder holder, final Message message, final int pos, final DialogInterface dialog, final int which) {

        // which is the tapped row of the languages array, turned into a language code by AppUtils.
        translateMessage(holder, message, AppUtils.getLanguageCode(which), true, pos);
        dialog.dismiss();
    }

    private void onTranslateConfirmed(final MessageViewHolder holder, final Message message, final String defCode, final int pos, final DialogInterface dialog, final int which) {

        translateMessage(holder, message, defCode, true, pos);
        dialog.dismiss();
    }

    /**
     * Fills the preview of the quoted message, showing "you" as the name when the current user
     * sent the quoted message. The icon and image are cleared first because holders are reused.
     * Each reply type then sets its own image, icon and text.
     */
    private void bindReply(Message message, MessageViewHolder holder) {

        if (!currentUserId.equals(message.getReSenderId())) {

            holder.replyNameText.setText(message.getReSenderName());

        } else {

            holder.replyNameText.setText(context.getString(R.string.you));
        }

        holder.replyLayout.setVisibility(View.VISIBLE);

        holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.replyImage.setVisibility(View.GONE);

        switch (message.getReType()) {

            case "Text":
            case "SongRequest": {

                String replyMsg = message.getReText();

                // Reply text containing "<div" is treated as HTML and shown as plain text through
                // Html.fromHtml.
                if (replyMsg.contains("<div")) {

                    replyMsg = Html.fromHtml(replyMsg).toString().trim();
                    holder.replyMessageText.setText(replyMsg);

                } else {

                    holder.replyMessageText.setText(replyMsg);
                }

                break;
            }
            case "Picture":

                Glide.with(context).load(message.getReFileUrl()).into(holder.replyImage);
                holder.replyImage.setVisibility(View.VISIBLE);
                Drawable replyPicDraw = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(replyPicDraw, null, null, null);
                holder.replyMessageText.setText(context.getString(R.string.picture));
                break;

            // Audio and video previews show a label followed by the quoted message's media length
            // in parentheses.
            case "Audio":

                final String msgStr = context.getString(R.string.voice_message) + " (" + message.getReMediaLength() + ")";

                Drawable replyAudioDraw = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(replyAudioDraw, null, null, null);
                holder.replyMessageText.setText(msgStr);
                break;

            case "Gif":

                Glide.with(context).load(message.getReFileUrl()).dontAnimate().into(holder.replyImage);
                holder.replyImage.setVisibility(View.VISIBLE);

                Drawable replyGifDraw = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(replyGifDraw, null, null, null);
                holder.replyMessageText.setText(context.getString(R.string.picture));
                break;

            case "TextPicture": {

                Glide.with(context).load(message.getReFileUrl()).into(holder.replyImage);
                holder.replyImage.setVisibility(View.VISIBLE);

                Drawable replyTextPicDraw = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(replyTextPicDraw, null, null, null);

                String replyMsg = message.getReText();

                if (replyMsg.contains("<div")) {

                    replyMsg = Html.fromHtml(replyMsg).toString().trim();
                    holder.replyMessageText.setText(replyMsg);

                } else {

                    holder.replyMessageText.setText(replyMsg);
                }

                break;
            }
            case "TextGif": {

                Glide.with(context).load(message.getReFileUrl()).dontAnimate().into(holder.replyImage);
                holder.replyImage.setVisibility(View.VISIBLE);

                Drawable replyTextGifDraw = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(replyTextGifDraw, null, null, null);

                String replyMsg = message.getReText();

                if (replyMsg.contains("<div")) {

                    replyMsg = Html.fromHtml(replyMsg).toString().trim();
                    holder.replyMessageText.setText(replyMsg);

                } else {

                    holder.replyMessageText.setText(replyMsg);
                }

                break;
            }
            case "Video":

                Glide.with(context).load(message.getReFileUrl()).into(holder.replyImage);
                holder.replyImage.setVisibility(View.VISIBLE);

                Drawable replyVidDraw = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(replyVidDraw, null, null, null);
                final String replyVidStr = context.getString(R.string.video) + " (" + message.getReMediaLength() + ")";
                holder.replyMessageText.setText(replyVidStr);
                break;

            // Other types, such as TextVideo, show the thumbnail, a video icon and the reply text
            // with the length appended.
            default:

                Glide.with(context).load(message.getReFileUrl()).into(holder.replyImage);
                holder.replyImage.setVisibility(View.VISIBLE);

                Drawable defaultDraw = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(defaultDraw, null, null, null);

                final String replyMessage;

                if (message.getReText().contains("<div")) {

                    final String msg = Html.fromHtml(message.getReText()).toString().trim() + " (" + message.getReMediaLength() + ")";

                    replyMessage = msg;

                } else {

                    replyMessage = message.getReText() + " (" + message.getReMediaLength() + ")";
                }

                holder.replyMessageText.setText(replyMessage);
        }
    }

    /**
     * Hides the translation and records the key in hiddenKeys, so automatic translation does not
     * bring it back on the next bind.
     */
    private void hideTranslation(final MessageViewHolder holder, final Message message, final View v) {

        holder.translationLayout.setVisibility(View.GONE);
        translatedKeys.remove(message.getMessage_key());
        hiddenKeys.add(message.getMessage_key());
    }

    /**
     * Asks the listener to scroll to the quoted message by its stored position and key.
     */
    private void onReplyClicked(final Message message, final View v) {

        listener.onScrollToReply(message.getRePosition(), message.getReMessageKey());
    }

    /**
     * Moves the bar to the player's position and, while the player is set to play, posts the next
     * tick.
     */
    private void updateSeekBar(MessageViewHolder holder) {

        if (audioPlayer != null) {

            holder.audioSeekBar.setProgress((int) audioPlayer.getCurrentPosition());
        }

        if (audioPlayer != null && audioPlayer.getPlayWhenReady()) {

            // progressRunnable and handler are static. Any pending tick is cancelled before the
            // next is posted, so only one tick chain runs at a time across all rows.
            handler.removeCallbacks(progressRunnable);
            progressRunnable = () -> updateProgressTick(holder);
            handler.postDelayed(progressRunnable, 0);
        }

    }

    /**
     * Releases and nulls the player and resets the given row's controls. The holder has to be
     * non-null whenever a player exists. playingPosition and playbackStopped are left for the
     * caller to update.
     */
    private void releasePlayer(final MessageViewHolder holder) {

        if (audioPlayer != null) {

            audioPlayer.release();
            audioPlayer = null;
            handler.removeCallbacks(progressRunnable);
            holder.audioSeekBar.setOnSeekBarChangeListener(null);
            holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);

            // Reset seekbar position to 0 when playback is stopped
            holder.audioSeekBar.setProgress(0);

        }
    }

    /**
     * Starts or pauses playback for the tapped row. Tapping a row other than the player's releases
     * the old player, resets that row's label to its full length and forces a start. A start
     * records position, length and holder before calling startAudioPlayback. Otherwise the screen
     * may turn off again and playback pauses.
     */
    private void onGifPlayStarted(boolean start, Message message, MessageViewHolder holder, int position) {

        if (audioPlayer != null && playingPosition != position) {
            // Release the previous player
            releasePlayer(playingHolder);
            playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
            // Reset the previous playing item's duration text
            playingHolder.audioDurationText.setText(formatDuration(audioDuration)); // Reset duration to total

            holder.playButton.setBackgroundResource(R.drawable.ic_pause);
            start = true;
        }

        if (start) {

            playingPosition = position;
            // audioDuration is stored here because the end-of-track and release paths reset the
            // label from it.
            audioDuration = Integer.parseInt(message.getAudioLength());
            playingHolder = holder;
            startAudioPlayback(message, holder);
            playbackStopped = false; // Playback started

        } else {

            host.allowScreenOff();
            pausePlayback(holder, position);
            playbackStopped = true;
        }
    }

    /**
     * Formats milliseconds as minutes and two-digit seconds with "%2d:%02d". For example, 65000
     * gives " 1:05" and 605000 gives "10:05". Minutes do not wrap into hours, so 3600000 gives
     * "60:00".
     */
    private String formatDuration(int milliseconds) {

        return String.format(Locale.getDefault(), "%2d:%02d",

                TimeUnit.MILLISECONDS.toMinutes(milliseconds),

                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Binds a plain text row using the text layouts' own views. Other senders' names are coloured
     * by user id. The shown text is the edit if present and the trimmed unedited text otherwise,
     * and a long press copies it.
     */
    private void bindTextMessage(final Message message, final MessageViewHolder holder) {

        String text;

        final int color = userColors.getColor(message.getUserId());

        if (!message.getUserId().equals(currentUserId)) {

            holder.nameText.setText(message.getUserName());
            holder.nameText.setTextColor(color);

        }

        holder.timeTextView.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

        if (message.getEdit() != null) text = message.getEdit();

        else text = message.getTextMessage().trim();

        holder.messageTextView.setText(text);

        // The text size step depends on AXEmojiUtils.isOnlyEmojis and the count from getEmojisCount: m_emoji above 1,
        // l_emoji otherwise, and s_emoji when isOnlyEmojis is false.
        if (AXEmojiUtils.isOnlyEmojis(text)) {

            int numEmojis = AXEmojiUtils.getEmojisCount(text);

            if (numEmojis > 1) {

                holder.messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.m_emoji));

            } else {

                holder.messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.l_emoji));
            }

        } else {

            holder.messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.s_emoji));

        }

        if (message.isIsReply()) {

            bindReply(message, holder);

        } else {

            holder.replyLayout.setVisibility(View.GONE);
        }

        holder.messageTextView.setOnLongClickListener(v -> onMessageTextLongPress(text, v));
    }

    /**
     * This is for the host, for example when the screen is left. It is null-safe on both the
     * player and playingHolder and resets the label to the full length of the last played row, and
     * the play toggle to start.
     */
    public void releaseAudioPlayer() {

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
            // With the player gone and the flag true, the next tap builds a new player.
            playbackStopped = true;
            handler.removeCallbacks(progressRunnable);

            if (playingHolder != null) {

                playingHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);

                // Reset seekbar to start
                playingHolder.audioSeekBar.setProgress(0);

                // Reset duration to total audio length
                playingHolder.audioDurationText.setText(formatDuration(audioDuration));
            }

        }
    }

    /**
     * Binds a video with a caption. The caption and time also show while uploading. Otherwise
     * thumbnail and path selection follow bindVideoMessage, except that the IMAGE check applies
     * only to the phone thumbnail file.
     */
    private void bindTextVideoMessage(final Message message, final MessageViewHolder holder) {

        holder.downloadVideoImage.setVisibility(View.GONE);

        holder.pictureTimeText.setVisibility(View.GONE);

        final String text;

        if (message.getEdit() != null) {

            text = message.getEdit();

        } else {

            text = message.getTextMessage().trim();
        }

        if (!message.isIsUploaded()) {

            holder.videoImage.setEnabled(false);

            if (message.getUserId().equals(currentUserId) && !message.isWeb()) {

                holder.timeParentLayout.setVisibility(View.VISIBLE);
                holder.videoLengthText.setText(message.getVideoLength());
                holder.messageText.setText(text);
                holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

                uploadVideo(message, holder);

            } else {

                holder.messageParentLayout.setVisibility(View.GONE);
            }

        } else {

            if (message.isIsReply()) {

                bindReply(message, holder);

            } else {

                holder.replyLayout.setVisibility(View.GONE);
            }

            File tempFile;
            String videoPath;

            holder.videoLengthText.setText(message.getVideoLength());

            holder.timeParentLayout.setVisibility(View.VISIBLE);
            holder.messageText.setText(text);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            holder.messageParentLayout.setVisibility(View.VISIBLE);

            if (message.getVideoThumbPhone() != null) {

                tempFile = new File(message.getVideoThumbPhone());

                // Here the IMAGE check is part of the file test, so a denied check falls to the
                // remote thumbnail or to nothing.
                if (tempFile.exists() && tempFile.length() != 0 && host.isMediaTypeAllowed(MediaType.IMAGE)) {

                    Glide.with(context).load(message.getVideoThumbPhone()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoImage);

                } else if (message.getVideoThumb() != null) {

                    Glide.with(context).load(message.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoImage);
                }

            } else if (message.getVideoThumb() != null) {

                Glide.with(context).load(message.getVideoThumb()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoImage);

            } else {

                Glide.with(context).load(message.getFilePath()).transform(new FitCenter(), new RoundedCorners(20)).into(holder.videoImage);
            }

            if (message.getPhoneFilePath() != null && host.isAllMediaAllowed()) {

                final String name;
                File oldFile;

                if (message.getKeyPath() == null) {

                    name = message.getMessage_key();
                    oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Video", name);
                    message.setKeyPath(message.getMessage_key());

                } else {

                    name = message.getKeyPath();
                    oldFile = app.zenteno.com.chatmurcianys.classes.AppUtils.getMediaFile(context, "Video", name);
                }

                final File chatFile = new File(message.getPhoneFilePath());

                if (chatFile.exists()) {

                    videoPath = chatFile.getAbsolutePath();

                } else if (oldFile.exists()) {

                    videoPath = oldFile.getAbsolutePath();

                } else {

                    videoPath = message.getFilePath();
                }

            } else {

                videoPath = message.getFilePath();
            }

            if (videoPath.equals(message.getFilePath())) {

                message.setDownloaded(false);

                holder.downloadVideoImage.setVisibility(View.VISIBLE);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.videoImage.setEnabled(true);
                holder.playVideoImage.setVisibility(View.GONE);

            } else {

                message.setDownloaded(true);

                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.videoImage.setEnabled(true);
            }

            holder.videoImage.setImageAlpha(255);
            holder.videoImage.setEnabled(true);

            if (!message.getUserId().equals(currentUserId)) {

                holder.userNameText.setText(message.getUserName());
            }

            holder.videoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoClicked(message, holder, v);
                }
            });

            holder.videoImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onVideoLongPress(holder, message, v);
                }
            });

            holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onEditTextLongPress(text, v);
                }
            });

        }
    }

    /**
     * Adds or removes the row's key and highlight and tells the host, using the current adapter
     * position. selectionMode itself is not changed here.
     */
    private void toggleSelection(MessageViewHolder holder, final Message message) {

        // Tapping toggles only while the host reports selection active, and only for admins,
        // moderators, privileged users or the sender.
        if (host.isSelectionActive() && (host.isAdminUser() || host.isModerator() || message.getUserId().equals(currentUserId) || host.isPrivilegedUser())) {

            if (!selectedKeys.contains(message.getMessage_key())) {

                selectedKeys.add(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                host.toggleSelection(holder.getAdapterPosition(), true);

            } else {

                selectedKeys.remove(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));

                host.toggleSelection(holder.getAdapterPosition(), false);
            }
        }

    }

    public void setStationId(final String id) {

        // Stored as given; a later change affects only later binds, translations and uploads.
        this.stationId = id;
    }

    public void setCurrentQuery(final String query) {

        this.currentQuery = query;
    }

    public void addPendingReportKey(final String key) {

        pendingReportKeys.add(key);
    }

    /**
     * Callbacks for actions the adapter hands back to its owner: editing a message, starting a
     * reply, and scrolling to a quoted message.
     */
    public interface MessageActionListener {

        void onEditMessage(final Message message, final int pos);

        void onReplyMessage(final Message message, final int pos);

        void onScrollToReply(int reIndex, String key);
    }

    /**
     * One holder type for every layout. Which fields are filled depends on the inflated layout,
     * and the rest stay null, so bind code touches only the fields its layout provides or checks
     * them for null first.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView messageText, dateText, timeText, pictureTimeText, giphyCreditText, videoLengthText, messageTextView, timeTextView, nameText;
        ImageView pictureImage, replyImage, videoImage, playVideoImage, downloadVideoImage;
        RelativeLayout timeParentLayout, replyLayout;
        LinearLayout messageParentLayout, messageContentLayout, translationLayout, translationLoadLayout;
        ProgressBar uploadProgressBar;
        TextView userNameText, replyNameText, replyMessageText, uploadProgressText, viewEditText, originalText, translationText, replyTextView, translateProgressText;
        TextView audioDurationText;
        Button viewButton;
        SeekBar audioSeekBar;
        ImageButton playButton, playGifButton;
        StyledPlayerView playerView;
        ImageButton optionsButton;
        View highlightView;

        /**
         * Picks views according to the root id of the inflated layout. A root id not listed leaves
         * every field null.
         */
        MessageViewHolder(final View itemView) {

            super(itemView);

            final int resId = itemView.getId();

            if (resId == R.id.scMsg_parent) {

                bindScMsgView(itemView);

            } else if (resId == R.id.songRequest_llParent) {

                bindSongRequestView(itemView);

            } else if (resId == R.id.item_sent_layout) {

                bindItemSent(itemView);

            } else if (resId == R.id.item_received_layout) {

                bindItemReceived(itemView);

            } else if (resId == R.id.audioSent_llParent) {

                bindAudioSent(itemView);

            } else if (resId == R.id.audioReceived_llParent) {

                bindAudioReceived(itemView);

            } else if (resId == R.id.pictureSent_llParent) {

                bindPictureSent(itemView);

            } else if (resId == R.id.pictureReceived_llParent) {

                bindPictureReceived(itemView);

            } else if (resId == R.id.videoSent_llParent) {

                bindVideoSent(itemView);

            } else if (resId == R.id.videoReceived_llParent) {

                bindVideoReceived(itemView);

            }
        }

        /**
         * Received audio layout with a sender name. The player view is hidden at creation, and the
         * adapter never attaches its player to it.
         */
        private void bindAudioReceived(View view) {

            uploadProgressBar = view.findViewById(R.id.audioReceived_pbAudioUploading);
            userNameText = view.findViewById(R.id.audioReceived_tvUserName);
            timeText = view.findViewById(R.id.audioReceived_tvTime);
            playButton = view.findViewById(R.id.audioReceived_imgBtnPlay);
            dateText = view.findViewById(R.id.audioReceived_tvDate);
            audioSeekBar = view.findViewById(R.id.audioReceived_sbAudio);
            audioDurationText = view.findViewById(R.id.audioReceived_tvAudioDuration);
            messageParentLayout = view.findViewById(R.id.audioReceived_llParent);

            replyLayout = view.findViewById(R.id.audioReceived_rlReply);
            replyLayout.setVisibility(View.GONE);

            replyImage = view.findViewById(R.id.audioReceived_ivReplyMedia);
            replyImage.setVisibility(View.GONE);

            replyMessageText = view.findViewById(R.id.audioReceived_tvReplyMessage);
            replyNameText = view.findViewById(R.id.audioReceived_tvReplyName);

            highlightView = view.findViewById(R.id.audioReceived_highlightView);

            playerView = view.findViewById(R.id.audioReceived_playerView);
            playerView.setVisibility(View.GONE);

            optionsButton = view.findViewById(R.id.audioReceived_ibOptions);

        }

        /**
         * Song-request rows have no reply, name or translation views, which is why bindMessage
         * skips the reply listener for them.
         */
        private void bindSongRequestView(View view) {

            messageParentLayout = view.findViewById(R.id.songRequest_llParent);
            dateText = view.findViewById(R.id.songRequest_tvDate);
            messageText = view.findViewById(R.id.songRequest_tvRequestInfo);
            timeText = view.findViewById(R.id.songRequest_tvTime);

            highlightView = view.findViewById(R.id.songRequest_highlightView);

            optionsButton = view.findViewById(R.id.songRequest_ibOptions);

        }

        /**
         * Outgoing image layout shared by Picture, TextPicture, Gif and TextGif from the current
         * user. The caption, edit and translation views serve the captioned types, the reply views
         * and GIF credit start hidden, and there is no sender name view.
         */
        private void bindPictureSent(View view) {

            uploadProgressBar = view.findViewById(R.id.pictureSent_progressBar);
            pictureImage = view.findViewById(R.id.pictureSent_ivPicture);
            messageText = view.findViewById(R.id.pictureSent_tvMessage);
            timeText = view.findViewById(R.id.pictureSent_tvTime);
            dateText = view.findViewById(R.id.pictureSent_tvDate);
            pictureTimeText = view.findViewById(R.id.pictureSent_tvPicTime);
            timeParentLayout = view.findViewById(R.id.pictureSent_rlMessageTimeParent);
            messageParentLayout = view.findViewById(R.id.pictureSent_llParent);

            replyLayout = view.findViewById(R.id.pictureSent_rlReply);
            replyLayout.setVisibility(View.GONE);

            replyImage = view.findViewById(R.id.pictureSent_ivReplyMedia);
            replyImage.setVisibility(View.GONE);

            replyMessageText = view.findViewById(R.id.pictureSent_tvReplyMessage);
            replyNameText = view.findViewById(R.id.pictureSent_tvReplyName);

            highlightView = view.findViewById(R.id.pictureSent_highlightView);

            giphyCreditText = view.findViewById(R.id.pictureSent_tvGiphyCredit);
            giphyCreditText.setVisibility(View.GONE);

            playGifButton = view.findViewById(R.id.pictureSent_ibPlayGif);

            optionsButton = view.findViewById(R.id.pictureSent_ibOptions);

            viewEditText = view.findViewById(R.id.pictureSent_tvViewEdit);
            originalText = view.findViewById(R.id.pictureSent_tvOriginal);
            translationLayout = view.findViewById(R.id.pictureSent_llTrans);
            translationText = view.findViewById(R.id.pictureSent_tvTrans);
            replyTextView = view.findViewById(R.id.pictureSent_tvHideTrans);
            translationLoadLayout = view.findViewById(R.id.pictureSent_llTransLoad);
            translateProgressText = view.findViewById(R.id.pictureSent_tvMsg);

        }

        /**
         * Outgoing video layout shared by Video and TextVideo, and by unknown types from the
         * current user. Reply views start hidden and there is no sender name view.
         */
        private void bindVideoSent(View view) {

            messageParentLayout = view.findViewById(R.id.videoSent_llParent);
            dateText = view.findViewById(R.id.videoSent_tvDate);
            videoImage = view.findViewById(R.id.videoSent_ivVideo);
            playVideoImage = view.findViewById(R.id.videoSent_ivPlayVideo);
            uploadProgressBar = view.findViewById(R.id.videoSent_progressBar);
            videoLengthText = view.findViewById(R.id.videoSent_tvVideoLength);
            pictureTimeText = view.findViewById(R.id.videoSent_tvMessageTime);
            timeParentLayout = view.findViewById(R.id.videoSent_rlMessagePlusTimeParent);
            messageText = view.findViewById(R.id.videoSent_tvMessage);
            timeText = view.findViewById(R.id.videoSent_tvTime);
            uploadProgressText = view.findViewById(R.id.videoSent_tvUploadProgress);

            replyLayout = view.findViewById(R.id.videoSent_rlReply);
            replyLayout.setVisibility(View.GONE);

            replyImage = view.findViewById(R.id.videoSent_ivReplyMedia);
            replyImage.setVisibility(View.GONE);

            replyMessageText = view.findViewById(R.id.videoSent_tvReplyMessage);
            replyNameText = view.findViewById(R.id.videoSent_tvReplyName);

            highlightView = view.findViewById(R.id.videoSent_highlightView);

            downloadVideoImage = view.findViewById(R.id.videoSent_ivDownloadVideo);

            optionsButton = view.findViewById(R.id.videoSent_ibOptions);

            viewEditText = view.findViewById(R.id.videoSent_tvViewEdit);
            originalText = view.findViewById(R.id.videoSent_tvOriginal);
            translationLayout = view.findViewById(R.id.videoSent_llTrans);
            translationText = view.findViewById(R.id.videoSent_tvTrans);
            replyTextView = view.findViewById(R.id.videoSent_tvHideTrans);
            translationLoadLayout = view.findViewById(R.id.videoSent_llTransLoad);
            translateProgressText = view.findViewById(R.id.videoSent_tvMsg);

        }

        /**
         * Incoming counterpart of the video layout, with a sender name view added.
         */
        private void bindVideoReceived(View view) {

            userNameText = view.findViewById(R.id.videoReceived_tvUserName);
            messageParentLayout = view.findViewById(R.id.videoReceived_llParent);
            dateText = view.findViewById(R.id.videoReceived_tvDate);
            videoImage = view.findViewById(R.id.videoReceived_ivVideo);
            playVideoImage = view.findViewById(R.id.videoReceived_ivPlayVideo);
            uploadProgressBar = view.findViewById(R.id.videoReceived_progressBar);
            videoLengthText = view.findViewById(R.id.videoReceived_tvVideoLength);
            pictureTimeText = view.findViewById(R.id.videoReceived_tvMessageTime);
            timeParentLayout = view.findViewById(R.id.videoReceived_rlMessagePlusTimeParent);
            messageText = view.findViewById(R.id.videoReceived_tvMessage);
            timeText = view.findViewById(R.id.videoReceived_tvTime);
            uploadProgressText = view.findViewById(R.id.videoReceived_tvUploadProgress);

            replyLayout = view.findViewById(R.id.videoReceived_rlReply);
            replyLayout.setVisibility(View.GONE);

            replyImage = view.findViewById(R.id.videoReceived_ivReplyMedia);
            replyImage.setVisibility(View.GONE);

            replyMessageText = view.findViewById(R.id.videoReceived_tvReplyMessage);

            replyNameText = view.findViewById(R.id.videoReceived_tvReplyName);

            highlightView = view.findViewById(R.id.videoReceived_highlightView);

            downloadVideoImage = view.findViewById(R.id.videoReceived_ivDownloadVideo);

            optionsButton = view.findViewById(R.id.videoReceived_ibOptions);

            viewEditText = view.findViewById(R.id.videoReceived_tvViewEdit);
            originalText = view.findViewById(R.id.videoReceived_tvOriginal);
            translationLayout = view.findViewById(R.id.videoReceived_llTrans);
            translationText = view.findViewById(R.id.videoReceived_tvTrans);
            replyTextView = view.findViewById(R.id.videoReceived_tvHideTrans);
            translationLoadLayout = view.findViewById(R.id.videoReceived_llTransLoad);
            translateProgressText = view.findViewById(R.id.videoReceived_tvMsg);

        }

        /**
         * The hidden-report layout has only the date, name, time and the View button, and
         * bindMessage skips every other field for it.
         */
        private void bindScMsgView(View view) {

            messageParentLayout = view.findViewById(R.id.scMsg_parent);
            dateText = view.findViewById(R.id.scMsg_tvDate);
            viewButton = view.findViewById(R.id.scMsg_btnView);
            timeText = view.findViewById(R.id.scMsg_tvTime);
            userNameText = view.findViewById(R.id.scMsg_tvName);

        }

        /**
         * Incoming image layout; like the outgoing one, but with a sender name view.
         */
        private void bindPictureReceived(View view) {

            uploadProgressBar = view.findViewById(R.id.pictureReceived_progressBar);
            pictureImage = view.findViewById(R.id.pictureReceived_ivPicture);
            messageText = view.findViewById(R.id.pictureReceived_tvMessage);
            timeText = view.findViewById(R.id.pictureReceived_tvTime);
            userNameText = view.findViewById(R.id.pictureReceived_tvUserName);
            dateText = view.findViewById(R.id.pictureReceived_tvDate);
            pictureTimeText = view.findViewById(R.id.pictureReceived_tvPicTime);
            timeParentLayout = view.findViewById(R.id.pictureReceived_rlMessageTimeParent);
            messageParentLayout = view.findViewById(R.id.pictureReceived_llParent);

            replyLayout = view.findViewById(R.id.pictureReceived_rlReply);
            replyLayout.setVisibility(View.GONE);

            replyImage = view.findViewById(R.id.pictureReceived_ivReplyMedia);
            replyImage.setVisibility(View.GONE);

            replyMessageText = view.findViewById(R.id.pictureReceived_tvReplyMessage);
            replyNameText = view.findViewById(R.id.pictureReceived_tvReplyName);

            highlightView = view.findViewById(R.id.pictureReceived_highlightView);

            giphyCreditText = view.findViewById(R.id.pictureReceived_tvGiphyCredit);
            giphyCreditText.setVisibility(View.GONE);

            playGifButton = view.findViewById(R.id.pictureReceived_ibPlayGif);

            optionsButton = view.findViewById(R.id.pictureReceived_ibOptions);

            viewEditText = view.findViewById(R.id.pictureReceived_tvViewEdit);
            originalText = view.findViewById(R.id.pictureReceived_tvOriginal);
            translationLayout = view.findViewById(R.id.pictureReceived_llTrans);
            translationText = view.findViewById(R.id.pictureReceived_tvTrans);
            replyTextView = view.findViewById(R.id.pictureReceived_tvHideTrans);
            translationLoadLayout = view.findViewById(R.id.pictureReceived_llTransLoad);
            translateProgressText = view.findViewById(R.id.pictureReceived_tvMsg);

        }

        /**
         * Text layouts fill timeTextView and messageTextView instead of timeText and messageText,
         * which is why bindTextMessage uses its own fields.
         */
        private void bindItemSent(View view) {

            timeTextView = view.findViewById(R.id.itemSent_tvTime);
            messageTextView = view.findViewById(R.id.itemSent_tvMessage);
            dateText = view.findViewById(R.id.list_item_sent_tvDate);
            messageParentLayout = view.findViewById(R.id.item_sent_layout);

            replyLayout = view.findViewById(R.id.itemSent_rlReply);
            replyLayout.setVisibility(View.GONE);

            replyImage = view.findViewById(R.id.itemSent_ivReplyMedia);
            replyImage.setVisibility(View.GONE);

            replyMessageText = view.findViewById(R.id.itemSent_tvReplyMessage);
            replyNameText = view.findViewById(R.id.itemSent_tvReplyName);

            highlightView = view.findViewById(R.id.itemSent_highlightView);

            messageContentLayout = view.findViewById(R.id.itemSent_llMessageParent);

            optionsButton = view.findViewById(R.id.itemSent_ibOptions);

            viewEditText = view.findViewById(R.id.itemSent_tvViewEdit);
            originalText = view.findViewById(R.id.itemSent_tvOriginal);
            translationLayout = view.findViewById(R.id.itemSent_llTrans);
            translationText = view.findViewById(R.id.itemSent_tvTrans);
            replyTextView = view.findViewById(R.id.itemSent_tvHideTrans);
            translationLoadLayout = view.findViewById(R.id.itemSent_llTransLoad);
            translateProgressText = view.findViewById(R.id.itemSent_tvMsg);

        }

        /**
         * Received text adds nameText, which holds the sender name coloured per user.
         */
        private void bindItemReceived(View view) {

            nameText = view.findViewById(R.id.itemReceived_tvName);
            timeTextView = view.findViewById(R.id.itemReceived_tvTime);
            messageTextView = view.findViewById(R.id.itemReceived_tvMessage);
            dateText = view.findViewById(R.id.itemReceived_tvDate);
            messageParentLayout = view.findViewById(R.id.item_received_layout);

            replyLayout = view.findViewById(R.id.itemReceived_rlReply);
            replyLayout.setVisibility(View.GONE);

            replyImage = view.findViewById(R.id.itemReceived_ivReplyMedia);
            replyImage.setVisibility(View.GONE);

            replyMessageText = view.findViewById(R.id.itemReceived_tvReplyMessage);
            replyNameText = view.findViewById(R.id.itemReceived_tvReplyName);

            highlightView = view.findViewById(R.id.itemReceived_highlightView);

            messageContentLayout = view.findViewById(R.id.messageReceived_rlMessageParent);

            optionsButton = view.findViewById(R.id.itemReceived_ibOptions);

            viewEditText = view.findViewById(R.id.itemReceived_tvViewEdit);
            originalText = view.findViewById(R.id.itemReceived_tvOriginal);
            translationLayout = view.findViewById(R.id.itemReceived_llTrans);
            translationText = view.findViewById(R.id.itemReceived_tvTrans);
            replyTextView = view.findViewById(R.id.itemReceived_tvHideTrans);
            translationLoadLayout = view.findViewById(R.id.itemReceived_llTransLoad);
            translateProgressText = view.findViewById(R.id.itemReceived_tvMsg);

        }

        /**
         * Outgoing audio layout without a sender name view. Its player view is hidden at creation,
         * as in the received layout.
         */
        private void bindAudioSent(View view) {

            uploadProgressBar = view.findViewById(R.id.audioSent_pbAudioUploading);
            timeText = view.findViewById(R.id.audioSent_tvTime);
            playButton = view.findViewById(R.id.audioSent_imgBtnPlay);
            dateText = view.findViewById(R.id.audioSent_tvDate);
            audioSeekBar = view.findViewById(R.id.audioSent_sbAudio);
            audioDurationText = view.findViewById(R.id.audioSent_tvAudioDuration);
            messageParentLayout = view.findViewById(R.id.audioSent_llParent);

            replyLayout = view.findViewById(R.id.audioSent_rlReply);
            replyLayout.setVisibility(View.GONE);

            replyImage = view.findViewById(R.id.audioSent_ivReplyMedia);
            replyImage.setVisibility(View.GONE);

            replyMessageText = view.findViewById(R.id.audioSent_tvReplyMessage);
            replyNameText = view.findViewById(R.id.audioSent_tvReplyName);

            highlightView = view.findViewById(R.id.audioSent_highlightView);

            playerView = view.findViewById(R.id.audioSent_playerView);
            playerView.setVisibility(View.GONE);

            optionsButton = view.findViewById(R.id.audioSent_ibOptions);

        }

    }

}
