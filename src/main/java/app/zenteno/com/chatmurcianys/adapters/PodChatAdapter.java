/*
 * Binds a list of chat messages for one podcast room to a RecyclerView. getItemViewType picks a
 * layout from the sender (the current user or someone else) and the message type string.
 * onBindViewHolder then hands each row to a per-type setup method, which loads media with Glide
 * from a local file when one exists and from the remote URL otherwise, starts uploads for the
 * current user's messages that are not yet uploaded, and wires the row's clicks. Rows share
 * several pieces of adapter state: the multi-select list and action-mode flag, one MediaPlayer and
 * one ExoPlayer for audio, key lists that track each message's translation state, and a progress
 * dialog used while sharing. The host receives events through OnChatListener, supplies permissions
 * and admin rights through the setters, and can release playback with stopMediaPlayer.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.adapters.PublicMessageAdapter.MessageViewHolder;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.aghajari.emojiview.AXEmojiUtils;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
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
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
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
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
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

public class PodChatAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    /**
     * View-type codes. getItemViewType returns them and onCreateViewHolder switches on them, so
     * they only need to be distinct. Picture and Gif messages from the same side get different
     * codes but inflate the same image layout.
     */
    private static final int TEXT_IN = 12;
    private static final int GIF_IN = 101;
    private static final int AUDIO_IN = 31;
    private static final int TEXT_PICTURE_IN = 41;
    private static final int TEXT_VIDEO_IN = 61;
    private static final int TEXT_OUT = 10;
    private static final int AUDIO_OUT = 21;
    private static final int GIF_OUT = 91;
    private static final int TEXT_PICTURE_OUT = 51;
    private static final int TEXT_VIDEO_OUT = 71;

    /**
     * Held by reference, not copied here. getItemCount, getItemViewType and every bind read it
     * directly, so the host must follow any change to it with the matching notify call.
     */
    private final List<Message> userMessagesList;
    /**
     * userId separates outgoing from incoming rows and decides who may delete, edit or select a
     * message; when the constructor gets null it falls back to Common.getUserId. podId builds the
     * storage paths and the preference keys for this room's translation settings.
     */
    private final String userId, podId;

    /**
     * Keys of the messages selected in action mode. It is kept by key rather than by holder
     * because holders are recycled, and each bind repaints the highlight from it.
     */
    private final ArrayList<String> selectedMessagesIdList = new ArrayList<>();
    /**
     * While true, taps on rows and media select or unselect a message instead of opening it, and
     * the options menu is ignored. startActionMode sets it; binds clear it when the host reports
     * that highlight mode is off, and the host can set it through setIsHighlightingMode.
     */
    private boolean isInActionMode;
    private boolean hasAdminPermission;

    /**
     * Gives each sender id a stable name colour for incoming text rows.
     */
    private final ColorGenerator generator = ColorGenerator.Companion.getDEFAULT();

    /**
     * Replaced with the RecyclerView's context in onCreateViewHolder, so dialogs, toasts and Glide
     * calls made after the first row is created use that context.
     */
    private Context context;
    /**
     * Set only in onCreateViewHolder. copyText depends on at least one view holder having been
     * created, which is always true once any row is bound.
     */
    private ClipboardManager myClipboard;
    private final LanguageIdentifier languageIdentifier;
    /**
     * Language codes of the translation models already on the device. The constructor fills it
     * asynchronously, and translateText adds each target language whose model finishes
     * downloading.
     */
    private final List<String> installedLanguages = new ArrayList<>();
    /**
     * Keys whose translation panel is currently shown. initTranslate uses it to restore the panel
     * on rebind; the hide button removes a key from it.
     */
    private final List<String> translatedList = new ArrayList<>();
    /**
     * Keys with a translation in progress. It keeps the loading row visible across rebinds and
     * stops auto-translation from starting the same message twice.
     */
    private final List<String> transLoadingList = new ArrayList<>();
    /**
     * Keys whose translation the user hid. Auto-translation skips these so a hidden translation
     * does not come back on the next bind.
     */
    private final List<String> hiddenTransList = new ArrayList<>();
    /**
     * Keys of audio uploads started by uploadAudio and not yet complete. A rebind of the same row
     * while the upload runs therefore does not start a second upload.
     */
    private final List<String> audioUploadingList = new ArrayList<>();
    /**
     * Set by the host. Without read permission, video taps ask for permission instead of playing.
     * Without write permission, local copies are not looked up and remote URLs are used.
     */
    private boolean hasReadPermission, hasWritePermission;

    //MediaPlayer
    private MediaPlayer mediaPlayer = null;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the adapter.
     * It drives the seek-bar refresh loop in changeSeekBar.
     */
    private final Handler handler = new Handler();
    private Runnable runnable;
    /**
     * True means the next tap on a MediaPlayer audio row starts or resumes; false means it pauses.
     */
    private boolean mStartPlaying = true;
    /**
     * playingPosition is the adapter position of the row the MediaPlayer belongs to, and is -1
     * before any playback. playingAudioLength is that message's length in milliseconds, used to
     * reset the row's duration label when playback stops or finishes.
     */
    private int playingPosition = -1, playingAudioLength;
    private AudioManager mAudioManager;
    /**
     * Holder of the row that owns the MediaPlayer. It is used to reset that row's controls when
     * another row starts or playback is stopped.
     */
    private MessageViewHolder playingHolder = null;

    /**
     * The builder and dialog make a non-cancelable progress dialog shown while shared media
     * downloads; see setDialog.
     */
    private AlertDialog.Builder builder;
    private Dialog dialog;
    /**
     * Built in shareContent and finished by the download callbacks. Those callbacks read this
     * field when they run, so they use whichever intent was built last.
     */
    private Intent sharingIntent;

    /**
     * Callbacks the hosting screen implements to react to row actions and to hold the
     * highlight-mode flag.
     */
    public interface OnChatListener {
        void onKeepScreenOn(boolean isOn);

        void onReplyClick(int position, String messageKey);

        void onEdit(Message currentMessage, int position);

        void onForwardMsg(int position);

        void onReportMsg(Message currentMessage);

        void onRequestWritePermission();

        void onRequestReadPermission();

        /**
         * Called with false right after a bind starts the fade animation, so only the first row
         * bound after the host turns the mode on gets the animation.
         */
        void onSetHighlightMode(boolean highlightMode);

        /**
         * Read on every bind. When it returns false, the bind clears the whole selection and
         * leaves action mode.
         */
        boolean isHighlightMode();

        /**
         * Receives the messages the user asked to remove. The delete menu item passes a
         * one-element list.
         */
        void onUpdateChat(List<Message> chatList);

        void onItemClick(Message currentMessage, int position);

        /**
         * Called with the row's position each time startActionMode accepts a long press, before
         * the selection toggle is reported.
         */
        void onLongClick(int position);

        /**
         * Reports every selection toggle with the new state, so the host can keep its own count of
         * selected messages.
         */
        void onSelect(int position, boolean isSelected);
    }

    private final OnChatListener listener;
    /**
     * Created the first time an .ogg audio row is played, then reused for every .ogg row.
     * playerListener holds the single listener attached to it so the listener can be replaced.
     */
    private ExoPlayer player;
    private Player.Listener playerListener;

    /**
     * Creates one language-identification client for the adapter's lifetime and starts the
     * asynchronous query for downloaded translation models.
     */
    public PodChatAdapter(List<Message> userMessagesList, String senderUserId, String podId, Context context, OnChatListener listener) {
        this.userMessagesList = userMessagesList;
        if (senderUserId == null) senderUserId = Common.getUserId(context);
        this.userId = senderUserId;
        this.podId = podId;
        this.context = context;
        this.listener = listener;
        languageIdentifier = LanguageIdentification.getClient();
        getInstalledLanguages();
    }

    public void setHasWritePermission(boolean hasPermission) {
        hasWritePermission = hasPermission;
    }

    public void setHasReadPermission(boolean hasPermission) {
        hasReadPermission = hasPermission;
    }

    /**
     * Releases whichever players exist. For the MediaPlayer it also puts the playing row back to
     * its idle state: play icon, seek bar at 0 and the message's full length as the label.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // The pending refresh runnable reads the mediaPlayer field when it runs; it must be
            // removed now that the field is null.
            handler.removeCallbacks(runnable);
            mStartPlaying = true;
            if (playingHolder != null) {
                playingHolder.sbAudio.setOnSeekBarChangeListener(null);
                playingHolder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                playingHolder.sbAudio.setProgress(0);
                playingHolder.tvAudioDuration.setText(Common.getAudioTime(playingAudioLength));
            }
            if (mAudioManager != null) {
                // Focus is abandoned only when it was requested earlier through mAudioManager,
                // which startPlaying sets.
                mAudioManager.abandonAudioFocus(null);
            }
        }

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Asynchronous. Until the query succeeds, installedLanguages stays empty, so translations
     * requested early are treated as needing a model download. A failed query adds nothing.
     */
    private void getInstalledLanguages() {
        RemoteModelManager modelManager = RemoteModelManager.getInstance();

        // List downloaded models.
        modelManager.getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {
                    @Override
                    public void onSuccess(Set<TranslateRemoteModel> remoteModels) {
                        if (remoteModels.size() > 0) {
                            for (TranslateRemoteModel remoteModel : remoteModels) {
                                installedLanguages.add(remoteModel.getLanguage());
                            }
                        }
                    }
                });
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TEXT_OUT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_out, parent, false);
                break;
            case TEXT_IN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_in, parent, false);
                break;
            case TEXT_PICTURE_OUT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_out, parent, false);
                break;
            case TEXT_PICTURE_IN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_in, parent, false);
                break;
            case GIF_OUT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_out, parent, false);
                break;
            case GIF_IN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_in, parent, false);
                break;
            case AUDIO_OUT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_out, parent, false);
                break;
            case AUDIO_IN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_in, parent, false);
                break;
            case TEXT_VIDEO_OUT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_out, parent, false);
                break;
            case TEXT_VIDEO_IN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_in, parent, false);
                break;
        }
        // Refreshed on every create so later UI work uses the RecyclerView's own context.
        context = parent.getContext();
        myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        // Binding sets the date header, runs the per-type setup, restores the selection highlight,
        // applies highlight mode, wires clicks and the options menu, and then sets up the edit and
        // translation panels for text types.
        final Message message = userMessagesList.get(position);
        final String type = message.getType();
        // Each row carries a full date header, but it is shown only on the first row and wherever
        // the calendar day differs from the previous message.
        holder.tvDate.setText(DateFormat.format("MMMM dd, yyyy", message.getMessageTime()));

        if (position > 0) {
            // Days are compared as dd/MM/yyyy strings. For example, messages at 23:50 on one day
            // and 00:10 on the next give different strings, so the header shows; two messages on
            // the same day give equal strings, so it hides.
            String todayDate = String.valueOf(DateFormat.format("dd/MM/yyyy", userMessagesList.get(position).getMessageTime()));
            String yesterdayD = String.valueOf(DateFormat.format("dd/MM/yyyy", userMessagesList.get(position - 1).getMessageTime()));
            if (todayDate.equalsIgnoreCase(yesterdayD)) {
                holder.tvDate.setVisibility(View.GONE);
            } else {
                holder.tvDate.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tvDate.setVisibility(View.VISIBLE);
        }

        // Types without a case, such as "SongRequest", get no per-type setup but still receive the
        // shared listeners below. Their layout comes from the video fallback in getItemViewType.
        switch (type) {
            case "Text":
                initTextMessage(message, holder);
                break;
            case "Video":
                setupVideoMessage(message, holder);
                break;
            case "TextVideo":
                setupTextVideoMessage(message, holder);
                break;
            case "Picture":
                setupPictureMessage(message, holder);
                break;
            case "TextPicture":
                setupTextPictureMessage(message, holder);
                break;
            case "Gif":
            case "TextGif":
                setupGifMessage(message, holder);
                break;
            case "Audio":
                setupAudioMessage(message, holder);
                break;
        }

        // highlight selected message
        if (selectedMessagesIdList.contains(message.getMessage_key())) {
            // Both branches are needed because a recycled holder may still carry another message's
            // highlight.
            holder.highlightView.setBackgroundColor(context.getResources().getColor
                    (R.color.light_blue_purple_transparent));
        } else {
            holder.highlightView.setBackgroundColor(context.getResources().getColor
                    (R.color.transparent));
        }
        // When the host is not in highlight mode, every bind wipes the whole selection and leaves
        // action mode, not only this row's highlight.
        if (!listener.isHighlightMode()) {
            holder.highlightView.setBackgroundColor(context.getResources().getColor
                    (R.color.transparent));
            selectedMessagesIdList.clear();
            holder.highlightView.clearFocus();
            if (holder.imgVideo != null) holder.imgVideo.setEnabled(true);
            isInActionMode = false;
        }

        if (listener.isHighlightMode()) {
            // Fades the row background from the highlight colour to transparent over 5000 ms.
            ObjectAnimator anim = ObjectAnimator.ofObject(holder.llParent,
                    "backgroundColor",
                    new ArgbEvaluator(),
                    context.getResources().getColor(R.color.light_blue_purple_transparent),
                    context.getResources().getColor(R.color.transparent));
            listener.onSetHighlightMode(false);
            anim.setDuration(5000);
            anim.start();
        }

        // A long press on the row enters action mode and toggles this message, but only for the
        // message's sender or an admin; see startActionMode.
        holder.llParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActionMode(holder, message);
                return true;
            }
        });

        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(holder, message);
            }
        });

        // For text rows the parent stops taking clicks, and selection in action mode comes from
        // touches on highlightView instead. It selects once per tap on ACTION_UP and consumes
        // every event while in action mode. Outside action mode it returns false so normal touch
        // handling, such as the long-press copy, still runs.
        if (type.equals("Text")) {
            holder.llParent.setClickable(false);
            holder.highlightView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (isInActionMode) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            selectItem(holder, message);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // A tap on the quoted message gives the host the stored position and key of the message
        // being replied to.
        if (!message.getType().equals("SongRequest"))
            holder.rlReplyContainer.setOnClickListener(view -> listener.onReplyClick(message.getRePosition(), message
                    .getReMessageKey()));

        // Builds the per-message menu on each tap. Delete shows only to admins or the sender. Copy
        // shows only for types containing "Text". Translate and edit also exclude notes, and edit
        // shows only to the sender. Block and report are always hidden.
        holder.ibOptions.setOnClickListener(view -> {
            if (isInActionMode) return;

            PopupMenu popup = new PopupMenu(context, holder.ibOptions);
            popup.inflate(R.menu.menu_messages);
            Menu menu = popup.getMenu();
            menu.findItem(R.id.mnu_message_delete).setVisible(hasAdminPermission
                    || message.getUserId().equals(userId));
            menu.findItem(R.id.mnu_message_copy).setVisible(type.contains("Text"));
            menu.findItem(R.id.mnu_trans).setVisible(type.contains("Text") && !message.isNote());
            menu.findItem(R.id.mnu_message_block).setVisible(false);
            menu.findItem(R.id.mnu_message_report).setVisible(false);
            menu.findItem(R.id.mnu_message_edit).setVisible(userId.equals(message
                    .getUserId()) && type.contains("Text") && !message.isNote());

            popup.setOnMenuItemClickListener(item -> {
                // A menu opened before action mode started ignores its item clicks once action
                // mode is on.
                if (isInActionMode) return false;

                int itemId = item.getItemId();
                if (itemId == R.id.mnu_message_copy) {
                    // The edited text, when there is one, takes priority over the original.
                    String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
                    copyText(text);
                    return true;
                } else if (itemId == R.id.mnu_message_reply) {
                    listener.onItemClick(message, message.getRePosition());
                    return true;
                } else if (itemId == R.id.mnu_trans) {
                    translateTo(holder, message, position);
                    return true;
                } else if (itemId == R.id.mnu_message_edit) {
                    listener.onEdit(message, position);
                } else if (itemId == R.id.mnu_message_delete) {
                    // Wrapped in a list because onUpdateChat takes any number of messages.
                    List<Message> chatList = new ArrayList<>();
                    chatList.add(message);
                    listener.onUpdateChat(chatList);
                    return true;
                } else if (itemId == R.id.mnu_message_share) {
                    // Sharing writes media into app folders, so without write permission the host
                    // is asked for it first and nothing is shared on this tap.
                    if (hasWritePermission) shareContent(message);
                    else listener.onRequestWritePermission();
                    return true;
                } else if (itemId == R.id.mnu_message_forward) {
                    listener.onForwardMsg(position);
                    return true;
                } else if (itemId == R.id.mnu_message_report) {
                    listener.onReportMsg(message);
                    return true;
                }
                return false;
            });

            popup.show();
        });

        // The edit and translation panels exist only on some layouts. Both methods return early
        // when the holder lacks their views.
        if (message.getType().contains("Text") && !message.isNote()) {
            initEdits(holder, message);
            initTranslate(holder, message, position);
        }

    }

    /**
     * Uploaded messages are shown with a thumbnail and a download or play state. A message that is
     * not yet uploaded is uploaded from this device when the current user sent it and isWeb is
     * false; otherwise the row is hidden.
     */
    private void setupTextVideoMessage(Message message, final MessageViewHolder holder) {
        holder.ivDownloadVideo.setVisibility(View.GONE);
        holder.tvMessageTime.setVisibility(View.GONE);

        // The edited text, when there is one, replaces the original caption.
        String messageText = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();

        if (message.isIsUploaded()) {
            if (message.isIsReply()) setupReplyContainer(message, holder);
            else holder.rlReplyContainer.setVisibility(View.GONE);
            holder.lblVideoLength.setText(message.getVideoLength());

            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
            holder.tvMessage.setText(messageText);
            holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            holder.llParent.setVisibility(View.VISIBLE);
            // Thumbnail priority: a non-empty local thumbnail file (with read permission), then
            // the remote thumbnail. Only when no local thumbnail path is stored does it fall back
            // to loading the video URL itself as the picture.
            if (message.getVideoThumbPhone() != null) {
                File thum = new File(message.getVideoThumbPhone());
                if (thum.exists() && thum.length() != 0 && hasReadPermission) {
                    Glide.with(context).load(message.getVideoThumbPhone()).transform(new FitCenter(),
                            new RoundedCorners(20))
                            .into(holder.imgVideo);
                } else {
                    if (message.getVideoThumb() != null)
                        Glide.with(context).load(message.getVideoThumb()).transform(new FitCenter(),
                                new RoundedCorners(20))
                                .into(holder.imgVideo);
                }
            } else {
                if (message.getVideoThumb() != null)
                    Glide.with(context).load(message.getVideoThumb())
                            .transform(new FitCenter(),
                                    new RoundedCorners(20))
                            .into(holder.imgVideo);
                else
                    Glide.with(context).load(message.getFilePath())
                            .transform(new FitCenter(),
                                    new RoundedCorners(20))
                            .into(holder.imgVideo);
            }

            // Looks for a local copy only when a phone path is stored and write permission is
            // granted: first the phone path, then the file named by keyPath in the app's Video
            // folder, and otherwise the remote URL. keyPath is set to the message key the first
            // time, so later lookups and downloads use the same file name.
            String path;
            if (message.getPhoneFilePath() != null && hasWritePermission) {
                File f;
                if (message.getKeyPath() == null) {
                    f = Common.getNewFile(context, "Video", message.getMessage_key());
                    message.setKeyPath(message.getMessage_key());
                } else
                    f = Common.getNewFile(context, "Video", message.getKeyPath());
                File fileObj = new File(message.getPhoneFilePath());
                if (fileObj.exists()) path = fileObj.getAbsolutePath();
                else path = f.exists() ? f.getAbsolutePath() : message.getFilePath();
            } else path = message.getFilePath();

            // A path equal to the remote URL means no local copy exists. The row then shows the
            // download icon and hides play, and the message is marked not downloaded, so a tap
            // downloads it instead of opening the player.
            if (path.equals(message.getFilePath())) {
                message.setDownloaded(false);
                holder.ivDownloadVideo.setVisibility(View.VISIBLE);
                holder.pbUploading.setVisibility(View.GONE);
                holder.tvUploadProgress.setVisibility(View.GONE);
                holder.imgVideo.setEnabled(true);
                holder.imgPlay.setVisibility(View.GONE);
            } else {
                message.setDownloaded(true);
                holder.pbUploading.setVisibility(View.GONE);
                holder.tvUploadProgress.setVisibility(View.GONE);
                holder.imgVideo.setEnabled(true);
            }
            holder.imgVideo.setImageAlpha(255);
            holder.imgVideo.setEnabled(true);

            // The sender name is set only for other users' messages, checked against the signed-in
            // Firebase uid.
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid()))
                holder.tvUserName.setText(message.getUserName());

            // In action mode a tap selects. Without read permission it asks the host for it.
            // Otherwise it plays a downloaded video or starts the download.
            holder.imgVideo.setOnClickListener(view -> {
                if (!isInActionMode) {
                    if (!hasReadPermission)
                        listener.onRequestReadPermission();
                    else {
                        if (message.isDownloaded()) {
                            startVideoActivity(message, holder);
                        } else {
                            downloadVideo(message, holder);
                        }
                    }
                } else selectItem(holder, message);
            });

            holder.imgVideo.setOnLongClickListener(view -> {
                startActionMode(holder, message);
                return true;
            });

            holder.tvMessage.setOnLongClickListener(view -> {
                copyText(messageText);
                return true;
            });

        } else {
            // The preview stays disabled until the upload finishes and a later bind sees the
            // message as uploaded.
            holder.imgVideo.setEnabled(false);
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
                holder.lblVideoLength.setText(message.getVideoLength());
                holder.tvMessage.setText(messageText);
                holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                uploadVideo(message, holder);
            } else holder.llParent.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as setupTextVideoMessage but with no caption. The time goes on the image overlay,
     * and read permission is checked before the local thumbnail path is used at all.
     */
    private void setupVideoMessage(Message message, final MessageViewHolder holder) {
        holder.ivDownloadVideo.setVisibility(View.GONE);
        holder.rlMessageTimeParent.setVisibility(View.GONE);

        if (message.isIsUploaded()) {

            if (message.isIsReply()) setupReplyContainer(message, holder);
            else holder.rlReplyContainer.setVisibility(View.GONE);

            holder.llParent.setVisibility(View.VISIBLE);
            if (message.getVideoThumbPhone() != null && hasReadPermission) {
                File thum = new File(message.getVideoThumbPhone());
                if (thum.exists() && thum.length() != 0) {
                    Glide.with(context).load(message.getVideoThumbPhone())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(holder.imgVideo);
                } else {
                    if (message.getVideoThumb() != null)
                        Glide.with(context).load(message.getVideoThumb())
                                .transform(new FitCenter(), new RoundedCorners(20))
                                .into(holder.imgVideo);
                }
            } else {
                if (message.getVideoThumb() != null)
                    Glide.with(context).load(message.getVideoThumb())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(holder.imgVideo);
                else
                    Glide.with(context).load(message.getFilePath())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(holder.imgVideo);
            }

            // Same local-copy lookup as in setupTextVideoMessage: the phone path, then the
            // key-named file in the Video folder, then the remote URL.
            String path;
            if (message.getPhoneFilePath() != null && hasWritePermission) {
                File f;
                if (message.getKeyPath() == null) {
                    f = Common.getNewFile(context, "Video", message.getMessage_key());
                    message.setKeyPath(message.getMessage_key());
                } else
                    f = Common.getNewFile(context, "Video", message.getKeyPath());
                File fileObj = new File(message.getPhoneFilePath());
                if (fileObj.exists()) path = fileObj.getAbsolutePath();
                else path = f.exists() ? f.getAbsolutePath() : message.getFilePath();
            } else path = message.getFilePath();

            if (path.equals(message.getFilePath())) {
                message.setDownloaded(false);
                holder.ivDownloadVideo.setVisibility(View.VISIBLE);
                holder.pbUploading.setVisibility(View.GONE);
                holder.tvUploadProgress.setVisibility(View.GONE);
                holder.imgVideo.setEnabled(true);
                holder.imgPlay.setVisibility(View.GONE);
            } else {
                message.setDownloaded(true);
                holder.pbUploading.setVisibility(View.GONE);
                holder.tvUploadProgress.setVisibility(View.GONE);
                holder.imgVideo.setEnabled(true);
            }
            holder.imgVideo.setImageAlpha(255);
            holder.tvMessageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.lblVideoLength.setText(message.getVideoLength());

            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid()))
                holder.tvUserName.setText(message.getUserName());

            holder.imgVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isInActionMode) {
                        if (!hasReadPermission)
                            listener.onRequestReadPermission();
                        else {
                            if (message.isDownloaded()) {
                                startVideoActivity(message, holder);
                            } else {
                                downloadVideo(message, holder);
                            }
                        }
                    } else selectItem(holder, message);
                }
            });

            holder.imgVideo.setOnLongClickListener(view -> {
                startActionMode(holder, message);
                return true;
            });
        } else {
            holder.imgVideo.setEnabled(false);
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                uploadVideo(message, holder);
            } else holder.llParent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the local video dimmed at alpha 100 with a spinner, then hands the upload to
     * MyUploadService. When the boolean saved under the message key is true, no service is
     * started; with the default false, each bind of this row starts one.
     */
    private void uploadVideo(Message message, MessageViewHolder holder) {
        holder.tvMessageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        holder.lblVideoLength.setText(message.getVideoLength());
        holder.pbUploading.setVisibility(View.VISIBLE);
        Glide.with(context).load(message.getFilePath()).into(holder.imgVideo);
        holder.imgVideo.setImageAlpha(100);
        holder.imgVideo.setEnabled(false);
        if (!Common.getSavedUserData(context, message.getMessage_key(), false)) {
            String msgId = message.getMessage_key();
            String msgIdThum = message.getMessage_key() + "thumb";
            // The database path is podChat/<receiverId>/<key>. Storage paths are
            // podcast/<podId>/Videos/<key>, and the thumbnail adds "thumb" to the key; for
            // example, key k1 gives podcast/<podId>/Videos/k1thumb.
            String firebasePath = "podChat/" + message.getReceiverId() + "/" + message.getMessage_key();
            String storagePath = "podcast/" + podId + "/Videos/" + msgId;

            String thumbStoragePath = "podcast/" + podId + "/Videos/" + msgIdThum;
            Intent uploadIntent = new Intent(context, MyUploadService.class)
                    .setAction("action_upload")
                    .putExtra("uploadType", "publicChat")
                    .putExtra("dataPath", firebasePath)
                    .putExtra("storagePath", storagePath)
                    .putExtra("thumbPath", thumbStoragePath)
                    .putExtra("message", message);
            context.startService(uploadIntent);
        }
    }

    /**
     * Shows the download state, resolves the key-named file in the Video folder, and asks Glide
     * for the remote file at its original size. When Glide delivers it, the bytes are copied into
     * that file.
     */
    private void downloadVideo(Message message, MessageViewHolder holder) {
        holder.pbUploading.setVisibility(View.VISIBLE);
        holder.tvUploadProgress.setVisibility(View.VISIBLE);
        holder.imgVideo.setEnabled(false);
        holder.tvUploadProgress.setText(context.getString(R.string.downloading_media));

        File f;
        if (message.getKeyPath() == null) {
            f = Common.getNewFile(context, "Video", message.getMessage_key());
            message.setKeyPath(message.getMessage_key());
        } else
            f = Common.getNewFile(context, "Video", message.getKeyPath());

        // Effectively-final copy of the target file so the anonymous Target can use it.
        File fileNew = f;
        Glide.with(context).asFile().load(message.getFilePath())
                .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(Target.SIZE_ORIGINAL))
                .into(new Target<File>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onStop() {
                    }

                    @Override
                    public void onDestroy() {
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        holder.pbUploading.setVisibility(View.GONE);
                        holder.tvUploadProgress.setVisibility(View.GONE);
                        holder.imgVideo.setEnabled(true);
                        Toast.makeText(context, context.getString(R.string.download_failed),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                        // The resource is the file Glide delivers; it is copied byte for byte into
                        // the app's Video folder. try-with-resources closes all three handles even
                        // when the copy throws.
                        try (FileOutputStream f = new FileOutputStream(fileNew);
                             FileChannel src = new FileInputStream(resource).getChannel();
                             FileChannel dest = f.getChannel()) {
                            src.transferTo(0, src.size(), dest);
                            // Closed before the media scan so the copied data is complete on disk
                            // when it is scanned.
                            dest.close();
                            src.close();

                            MediaScannerConnection.scanFile(context, new String[]{fileNew.getAbsolutePath()},
                                    null, new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });

                            // Restores the row to its downloaded state and sets the downloaded
                            // flag, so the next tap opens the player.
                            holder.pbUploading.setVisibility(View.GONE);
                            holder.tvUploadProgress.setVisibility(View.GONE);
                            holder.imgVideo.setEnabled(true);
                            holder.imgPlay.setVisibility(View.VISIBLE);
                            holder.ivDownloadVideo.setVisibility(View.GONE);
                            message.setDownloaded(true);

                        } catch (IOException e) {
                            e.printStackTrace();
                            holder.pbUploading.setVisibility(View.GONE);
                            holder.tvUploadProgress.setVisibility(View.GONE);
                            holder.imgVideo.setEnabled(true);
                            Toast.makeText(context, context.getString(R.string.download_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {

                    }

                    @Override
                    public void setRequest(@Nullable Request request) {
                    }

                    @Nullable
                    @Override
                    public Request getRequest() {
                        return null;
                    }

                    @Override
                    public void removeCallback(@NonNull SizeReadyCallback cb) {
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    /**
     * Passes display data and the video's position to the player screen. VideoThumb is added only
     * when a local thumbnail path is stored, preferring that file when it exists and is non-empty
     * and otherwise the remote thumbnail.
     */
    private void startVideoActivity(Message message, MessageViewHolder holder) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("SenderName", message.getUserName());
        intent.putExtra("ReceiverId", message.getReceiverId());
        intent.putExtra("MessageTime", DateFormat.format("hh:mm a", message.getMessageTime()));
        intent.putExtra("AdapterPosition", holder.getAdapterPosition());
        if (message.getVideoThumbPhone() != null) {
            File thum = new File(message.getVideoThumbPhone());
            if (thum.exists() && thum.length() != 0) {
                intent.putExtra("VideoThumb", message.getVideoThumbPhone());
            } else {
                if (message.getVideoThumb() != null)
                    intent.putExtra("VideoThumb", message.getVideoThumb());
            }
        }

        // Same lookup as the bind: the phone file, then the key-named Video file, then the remote
        // URL. Without write permission the player always gets the remote URL.
        if (hasWritePermission) {
            File f;
            if (message.getKeyPath() == null) {
                f = Common.getNewFile(context, "Video", message.getMessage_key());
                message.setKeyPath(message.getMessage_key());
            } else
                f = Common.getNewFile(context, "Video", message.getKeyPath());
            // An empty path when none is stored makes exists() false, so the lookup moves on to
            // the next source.
            File fileObj = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
            intent.putExtra("VideoPath", fileObj.exists() ? fileObj.getAbsolutePath() : f.exists() ? f.getAbsolutePath() : message.getFilePath());
        } else intent.putExtra("VideoPath", message.getFilePath());

        intent.putExtra("VideoDuration", message.getVideoLength());
        context.startActivity(intent);
    }

    /**
     * Like setupPictureMessage but with a caption. A long press on the caption copies it instead
     * of entering action mode, and keyPath is not stored here when the key-named file is used.
     */
    private void setupTextPictureMessage(final Message message, final MessageViewHolder holder) {
        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.GONE);
        String messageText = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();

        if (message.isIsUploaded()) {
            if (message.isIsReply()) setupReplyContainer(message, holder);
            else holder.rlReplyContainer.setVisibility(View.GONE);

            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);

            holder.tvMessageTime.setVisibility(View.GONE);
            holder.tvMessage.setText(messageText);
            holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            holder.llParent.setVisibility(View.VISIBLE);

            holder.ivPicture.requestLayout();
            if (message.getPhoneFilePath() != null && hasWritePermission) {
                File f;
                if (message.getKeyPath() == null)
                    f = Common.getNewFile(context, "Picture", message.getMessage_key());
                else
                    f = Common.getNewFile(context, "Picture", message.getKeyPath());
                String path;
                File fileObj = new File(message.getPhoneFilePath());
                if (fileObj.exists()) path = fileObj.getAbsolutePath();
                else path = f.exists() ? f.getAbsolutePath() : message.getFilePath();
                // A ".gif" local path is played as an animation: the replay button starts hidden
                // and loadGif shows it once the loops finish.
                if (message.getPhoneFilePath().contains(".gif")) {
                    holder.ibPlayGif.setVisibility(View.GONE);
                    holder.tvGiphy.setVisibility(View.VISIBLE);
                    holder.ibPlayGif.setOnClickListener(view -> {
                        if (!isInActionMode) {
                            holder.ibPlayGif.setVisibility(View.GONE);
                            loadGif(path, holder);
                        }
                    });
                    loadGif(path, holder);
                } else {
                    // Loads the local or key-named file. If that fails, the error request loads
                    // the remote URL, and the gallery icon shows while loading.
                    Glide.with(context).load(path)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(message.getFilePath()))
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .placeholder(R.drawable.ic_gallery_white)
                            .into(holder.ivPicture);
                }
            } else {
                Glide.with(context).load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.ivPicture);
            }
            holder.ivPicture.setImageAlpha(255);
            holder.ivPicture.setEnabled(true);
            // Only other users' rows show a sender name.
            if (!message.getUserId().equals(userId)) {
                holder.tvUserName.setText(message.getUserName());
            }
            holder.pbUploading.setVisibility(View.GONE);

            holder.ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside action mode a tap opens the full-screen viewer; inside it, the tap
                    // selects.
                    if (!isInActionMode) startViewImageActivity(message);
                    else selectItem(holder, message);
                }
            });

            holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    startActionMode(holder, message);
                    return true;
                }
            });

            holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    copyText(messageText);
                    return true;
                }
            });
        } else {
            // The caption and time are set before the upload starts, so the pending row already
            // shows the text.
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
                holder.tvMessageTime.setVisibility(View.GONE);
                holder.tvMessage.setText(messageText);
                holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                uploadPicture(message, holder);
            } else holder.llParent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows uploaded pictures from a local copy when possible and otherwise from the remote URL.
     * The current user's own pictures that are not yet uploaded are uploaded from this device;
     * other pending pictures are hidden.
     */
    private void setupPictureMessage(final Message message, final MessageViewHolder holder) {
        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.GONE);
        holder.rlMessageTimeParent.setVisibility(View.GONE);

        if (message.isIsUploaded()) {
            if (message.isIsReply()) setupReplyContainer(message, holder);
            else holder.rlReplyContainer.setVisibility(View.GONE);

            holder.llParent.setVisibility(View.VISIBLE);

            holder.ivPicture.requestLayout();
            // The local lookup, and storing keyPath the first time, follow the same order as for
            // videos, in the app's Picture folder.
            if (message.getPhoneFilePath() != null && hasWritePermission) {
                File f;
                if (message.getKeyPath() == null) {
                    f = Common.getNewFile(context, "Picture", message.getMessage_key());
                    message.setKeyPath(message.getMessage_key());
                } else
                    f = Common.getNewFile(context, "Picture", message.getKeyPath());
                String path;
                File fileObj = new File(message.getPhoneFilePath());
                if (fileObj.exists()) path = fileObj.getAbsolutePath();
                else path = f.exists() ? f.getAbsolutePath() : message.getFilePath();
                if (message.getPhoneFilePath().contains(".gif")) {
                    holder.ibPlayGif.setVisibility(View.GONE);
                    holder.tvGiphy.setVisibility(View.VISIBLE);
                    holder.ibPlayGif.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isInActionMode) {
                                holder.ibPlayGif.setVisibility(View.GONE);
                                loadGif(path, holder);
                            }
                        }
                    });
                    loadGif(path, holder);
                } else {
                    Glide.with(context).load(path)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(message.getFilePath()))
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .placeholder(R.drawable.ic_gallery_white)
                            .into(holder.ivPicture);
                }
            } else {
                // With no local lookup, the remote URL is loaded and the gallery icon shows on
                // error.
                Glide.with(context).load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .error(Glide.with(context).load(R.drawable.ic_gallery_white))
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .placeholder(R.drawable.ic_gallery_white)
                        .into(holder.ivPicture);
            }
            holder.ivPicture.setImageAlpha(255);
            holder.ivPicture.setEnabled(true);
            holder.tvMessageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            if (!message.getUserId().equals(userId)) {
                holder.tvUserName.setText(message.getUserName());
            }
            holder.pbUploading.setVisibility(View.GONE);

            holder.ivPicture.setOnClickListener(view -> {
                if (!isInActionMode) startViewImageActivity(message);
                else selectItem(holder, message);
            });

            holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    startActionMode(holder, message);
                    return true;
                }
            });
        } else {
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                holder.tvMessageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                uploadPicture(message, holder);
            } else holder.llParent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the local picture dimmed with a spinner and starts MyUploadService. The rules match
     * uploadVideo but with storage path podcast/<podId>/Images/<key> and no thumbnail.
     */
    private void uploadPicture(Message message, MessageViewHolder holder) {
        holder.pbUploading.setVisibility(View.VISIBLE);
        Glide.with(context).load(message.getFilePath()).into(holder.ivPicture);
        holder.ivPicture.setImageAlpha(100);
        holder.ivPicture.setEnabled(false);
        if (!Common.getSavedUserData(context, message.getMessage_key(), false)) {
            String firebasePath = "podChat/" + message.getReceiverId() + "/" + message.getMessage_key();
            String storagePath = "podcast/" + podId + "/Images/" + message.getMessage_key();
            Intent uploadIntent = new Intent(context, MyUploadService.class)
                    .setAction("action_upload")
                    .putExtra("uploadType", "publicChat")
                    .putExtra("dataPath", firebasePath)
                    .putExtra("storagePath", storagePath)
                    .putExtra("message", message);
            context.startService(uploadIntent);
        }
    }

    /**
     * Uploaded audio gets a play button with two playback paths: .ogg files go to the shared
     * ExoPlayer, and anything else uses the MediaPlayer with play/pause toggling. Pending audio
     * from the current user is uploaded directly; other pending audio is hidden.
     */
    private void setupAudioMessage(final Message message, final MessageViewHolder holder) {
        if (message.isIsUploaded()) {
            if (message.isIsReply()) setupReplyContainer(message, holder);
            else holder.rlReplyContainer.setVisibility(View.GONE);

            holder.llParent.setVisibility(View.VISIBLE);
            holder.ibPlayAudio.setEnabled(true);
            holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            // audioLength is a string of milliseconds; a non-numeric value throws
            // NumberFormatException during the bind.
            holder.tvAudioDuration.setText(Common.getAudioTime(Integer.parseInt(message.getAudioLength())));

            if (!message.getUserId().equals(userId)) {
                holder.tvUserName.setText(message.getUserName());
            }
            holder.pbUploading.setVisibility(View.GONE);

            holder.ibPlayAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The .ogg path is chosen by "ogg" appearing anywhere in the stored phone
                    // path. Each tap restarts the media from the beginning rather than toggling
                    // pause.
                    if (message.getPhoneFilePath() != null && message.getPhoneFilePath().contains("ogg")) {
                        File f = message.getKeyPath() != null ? Common.getNewFile(context, "Audio", message.getKeyPath())
                                : Common.getNewFile(context, "Audio", message.getMessage_key());
                        File fileObj = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

                        holder.playerView.setVisibility(View.VISIBLE);
                        if (player == null)
                            player = new ExoPlayer.Builder(context).build();
                        holder.playerView.setPlayer(player);
                        // Source order: the key-named Audio file if non-empty, then the phone file
                        // if non-empty, then the remote audio URL.
                        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(f.exists() && f.length()
                                > 0 ? f.getAbsolutePath() : fileObj.exists() && fileObj.length() > 0
                                ? fileObj.getAbsolutePath() : message.getAudioFile()));
                        player.setMediaItem(mediaItem);
                        player.prepare();
                        player.setPlayWhenReady(true);
                        // Only one listener is attached at a time, so only the most recently
                        // tapped .ogg row gets its icon and screen-on updates.
                        if (playerListener != null) player.removeListener(playerListener);
                        playerListener = new Player.Listener() {
                            @Override
                            public void onPlaybackStateChanged(int state) {
                                // Ready means playing, since playWhenReady is true, so it shows
                                // pause and keeps the screen on; ended restores play and lets the
                                // screen sleep.
                                if (state == ExoPlayer.STATE_ENDED) {
                                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                                    listener.onKeepScreenOn(false);
                                } else if (state == ExoPlayer.STATE_READY) {
                                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
                                    listener.onKeepScreenOn(true);
                                }
                            }
                        };
                        player.addListener(playerListener);

                    } else {
                        holder.playerView.setVisibility(View.GONE);
                        // The icon flips from mStartPlaying before onPlay runs. onPlay may then
                        // force a start when a different row was playing, and startPlaying resets
                        // the icon if it fails.
                        if (mStartPlaying) {
                            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
                            listener.onKeepScreenOn(true);
                        } else
                            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                        onPlay(mStartPlaying, message, holder);
                    }
                }
            });

        } else {
            holder.ibPlayAudio.setEnabled(false);
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                uploadAudio(message, holder);
            } else holder.llParent.setVisibility(View.GONE);
        }
    }

    /**
     * Uploads the recorded file straight to Firebase Storage at podcast/<podId>/Audios/<key> with
     * type audio/m4a, then fetches the download URL and writes the updated message to
     * podChat/<receiverId>/<key>. An empty or missing local file returns before anything is shown.
     */
    private void uploadAudio(Message message, MessageViewHolder holder) {
        holder.tvAudioDuration.setText(Common.getAudioTime(Integer.parseInt(message.getAudioLength())));
        DatabaseReference firebaseMessage = FirebaseDatabase.getInstance().getReference().child("podChat")
                .child(message.getReceiverId()).child(message.getMessage_key());
        String key = message.getMessage_key();

        File file = new File(message.getAudioFile());
        if (file.length() == 0) return;

        Uri up = Uri.fromFile(new File(message.getAudioFile()));
        final StorageMetadata metadata =
                new StorageMetadata.Builder().setContentType("audio/m4a").build();

        // The spinner shows before the duplicate check, so a rebind during a running upload still
        // shows progress without starting another.
        holder.pbUploading.setVisibility(View.VISIBLE);
        if (audioUploadingList.contains(key)) return;
        audioUploadingList.add(key);

        String microPhoneDev = "Audios";
        final StorageReference rootRef = FirebaseStorage.getInstance().getReference().
                child("podcast").child(podId).child(microPhoneDev).child(key);

        final StorageReference audioRef = rootRef;
        audioRef.putFile(up, metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // A failed upload ends the chain without a URL. The listener below updates the
                // message only on success, so it stays not uploaded.
                if (!task.isSuccessful()) {
                    return null;
                }
                return audioRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                // Removed on every outcome, so after a failure a later bind can try again.
                audioUploadingList.remove(key);
                if (task.isSuccessful()) {
                    holder.pbUploading.setVisibility(View.GONE);
                    Uri path = task.getResult();
                    // The local path is kept as phoneFilePath, and the download URL becomes both
                    // audioFile and filePath. Then the whole message, now marked uploaded, is
                    // written to the database.
                    message.setPhoneFilePath(message.getAudioFile());
                    message.setAudioFile(path.toString());
                    message.setFilePath(message.getAudioFile());
                    message.setUploaded(true);
                    firebaseMessage.setValue(message);
                    File f = new File(message.getPhoneFilePath());
                    // Only when the local recording is deleted does this also delete the recorder's
                    // older files in the app's Audio folder (named "CM_" and the time when no
                    // message key is given); downloaded copies, named after their message keys,
                    // stay. Each removed file is scanned so the media store drops it.
                    if (f.delete()) {
                        File t = Common.getFileDir(context, "Audio");
                        if (t.isDirectory()) {
                            String[] children = t.list();
                            if (children != null && children.length > 0) {
                                for (String s : children) {
                                    File fi = new File(t, s);
                                    if (s.startsWith("CM_") && s.compareTo(f.getName()) < 0 && fi.delete()) {
                                        MediaScannerConnection.scanFile(context, new String[]{fi.getAbsolutePath()}, null, null);
                                    }
                                }
                            }
                        }
                        MediaScannerConnection.scanFile(context,
                                new String[]{message.getPhoneFilePath()}, null, null);
                    }
                } else {
                    // On failure the message stays not uploaded and the row shows an error toast.
                    holder.pbUploading.setVisibility(View.GONE);
                    Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Decides between starting and pausing the MediaPlayer. If it holds another row's audio, that
     * row is stopped and reset and this tap always starts. For example, with row 3 playing and row
     * 5 tapped, 3 differs from 5, so row 3 goes back to idle and row 5 starts.
     */
    private void onPlay(boolean start, Message message, MessageViewHolder holder) {

        //when different audio playing and another is clicked
        if (mediaPlayer != null && playingPosition != holder.getBindingAdapterPosition()) {
            stopPlaying(playingHolder);
            playingHolder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
            playingHolder.tvAudioDuration.setText(Common.getAudioTime(playingAudioLength));
            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
            start = true;
        }

        if (start) {
            playingPosition = holder.getBindingAdapterPosition();
            // The length is recorded now so the idle label can be restored when this row stops or
            // finishes.
            playingAudioLength = Integer.parseInt(message.getAudioLength());
            playingHolder = holder;
            startPlaying(message, holder);
            // If startPlaying failed and cleared the player, the next tap tries to start again;
            // otherwise the next tap pauses.
            mStartPlaying = mediaPlayer == null;


        } else {
            listener.onKeepScreenOn(false);
            pausePlaying(holder);
            mStartPlaying = true;
        }
    }

    /**
     * Pausing this row keeps the player so the next start resumes at the same point. If the player
     * belongs to another row, it is stopped instead.
     */
    private void pausePlaying(MessageViewHolder holder) {

        if (mediaPlayer != null) {
            if (playingPosition == holder.getBindingAdapterPosition()) {
                mediaPlayer.pause();
                handler.removeCallbacks(runnable);
                holder.sbAudio.setOnSeekBarChangeListener(null);
                holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                mStartPlaying = true;
                if (mAudioManager != null) {
                    mAudioManager.abandonAudioFocus(null);
                }
            } else {
                stopPlaying(playingHolder);
            }
        }
    }

    /**
     * With no player, it creates one, sets the source and prepares asynchronously; playback begins
     * in the prepared callback. With a paused player, it resumes at once and restarts the seek-bar
     * loop. In both cases it then attaches the seek-bar, prepared and completion listeners.
     */
    private void startPlaying(Message message, MessageViewHolder holder) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // Same source order as the ExoPlayer path, with filePath as the last fallback. The
                // path is null only when every source is absent; in that case the player is
                // released, an error toast shows and no listeners are attached.
                File f = message.getKeyPath() != null ? Common.getNewFile(context, "Audio", message.getKeyPath())
                        : Common.getNewFile(context, "Audio", message.getMessage_key());
                File fileObj = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

                String path = f.exists() && f.length() > 0 ? f.getAbsolutePath() : fileObj.exists() && fileObj.length() > 0
                        ? fileObj.getAbsolutePath() : message.getAudioFile() != null ? message.getAudioFile() :
                        message.getFilePath();
                if (path == null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                    listener.onKeepScreenOn(false);
                    Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();
                    return;
                }
                mediaPlayer.setDataSource(context, Uri.parse(path));
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                mediaPlayer.release();
                mediaPlayer = null;
                holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                listener.onKeepScreenOn(false);
                Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // Resume path: the player was kept by pausePlaying, so it continues from its paused
            // position and takes audio focus again.
            mediaPlayer.start();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            changeSeekBar(holder);
        }

        holder.sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by changeSeekBar reports fromUser
                // false.
                if (fromUser && mediaPlayer != null)
                    mediaPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mediaPlayer.setOnPreparedListener(mediaPlayer -> {
            // Starts from wherever the seek bar already sits, so a bar dragged before playing sets
            // the starting point.
            mediaPlayer.seekTo(holder.sbAudio.getProgress());
            mediaPlayer.start();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            // The bar's maximum is the duration in milliseconds, matching the getCurrentPosition
            // values changeSeekBar writes.
            holder.sbAudio.setMax(mediaPlayer.getDuration());
            changeSeekBar(holder);
        });

        // At the end the player is released and the row reset, so the next tap on any audio row
        // builds a new player.
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            mediaPlayer.release();
            this.mediaPlayer = null;
            handler.removeCallbacks(runnable);
            holder.sbAudio.setOnSeekBarChangeListener(null);
            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
            holder.sbAudio.setProgress(0);
            holder.tvAudioDuration.setText(Common.getAudioTime(playingAudioLength));
            if (mAudioManager != null) mAudioManager.abandonAudioFocus(null);
            listener.onKeepScreenOn(false);
            mStartPlaying = true;
        });
    }

    /**
     * Copies the player position to the bar. While playing, it posts a runnable with 0 ms delay
     * that calls this method again and updates the elapsed label, giving a refresh on each pass of
     * the looper until playback stops.
     */
    private void changeSeekBar(MessageViewHolder holder) {
        if (mediaPlayer != null)
            holder.sbAudio.setProgress(mediaPlayer.getCurrentPosition());

        // keep updating while playing
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Each pass replaces the field, so removeCallbacks(runnable) always targets the latest
            // pending runnable.
            runnable = new Runnable() {
                @Override
                public void run() {
                    changeSeekBar(holder);
                    holder.tvAudioDuration.setText(Common.getAudioTime(mediaPlayer.getCurrentPosition()));
                }
            };
            handler.postDelayed(runnable, 0);
        }
    }

    /**
     * Releases the player and resets the given row's icon and bar. The duration label is left to
     * the caller; onPlay restores it after calling this.
     */
    private void stopPlaying(MessageViewHolder holder) {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            holder.sbAudio.setOnSeekBarChangeListener(null);
            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
            holder.sbAudio.setProgress(0);

            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * Text types share a plain-text body. Video, picture and audio types share a local file,
     * downloading it first if needed. GIFs, including pictures whose phone path contains "gif", go
     * through shareGif. Other types share nothing.
     */
    private void shareContent(Message message) {
        sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        String type = message.getType();
        switch (type) {
            case "Text":
            case "SongRequest":
                sharingIntent.setType("text/plain");
                String textMessage = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
                // The body is the "from" string plus the sender's name, a newline, the text, a
                // newline, "-" and the app name.
                String shareBody = context.getString(R.string.from) + message.getUserName()
                        + "\n" + textMessage + "\n-" + context
                        .getString(R.string.app_name);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
                break;

            case "TextVideo":
            case "Video":
                sharingIntent.setType("video/*");
                downloadFireBaseMedia(message);
                break;
            case "TextGif":
            case "Gif":
                shareGif(message);
                break;
            case "Picture":
            case "TextPicture":
                if (message.getPhoneFilePath() != null && message.getPhoneFilePath().contains("gif"))
                    shareGif(message);
                else {
                    sharingIntent.setType("image/*");
                    downloadFireBaseMedia(message);
                }
                break;
            case "Audio":
                sharingIntent.setType("audio/*");
                downloadFireBaseMedia(message);
                break;
        }

    }

    /**
     * Messages without a stored phone path share nothing. The file to share is the phone file if
     * it is non-empty, otherwise the key-named file in the folder named by the message type; when
     * neither exists with content, the remote file is downloaded into the key-named file first.
     */
    private void downloadFireBaseMedia(Message message) {

        if (message.getPhoneFilePath() == null)
            return;

        File newFile, newFileSet;
        File file = new File(message.getPhoneFilePath());

        // The folder name here is the type string itself, so "TextPicture" and "Picture" resolve
        // to different folders.
        if (message.getKeyPath() != null)
            newFile = Common.getNewFile(context, message.getType(), message.getKeyPath());
        else
            newFile = Common.getNewFile(context, message.getType(), message.getMessage_key());

        if (message.getKeyPath() == null)
            message.setKeyPath(message.getMessage_key());

        if (file.exists() && file.length() > 0)
            newFileSet = file;
        else
            newFileSet = newFile;

        // For audio, the chosen path also goes in as an extra, and filePath is filled from
        // audioFile because the download below reads getFilePath.
        if ("Audio".equals(message.getType())) {
            sharingIntent.putExtra("audioFile", newFileSet.getAbsolutePath());
            if (message.getFilePath() == null) message.setFilePath(message.getAudioFile());
        }

        if (newFileSet.exists() && newFileSet.length() > 0) {

            // Files are shared through the app's FileProvider content URI with a read grant, since
            // a raw file path cannot be passed to another app.
            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider",
                    newFileSet);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));

        } else {

            // The progress dialog stays up until the storage download succeeds or fails.
            setDialog(true);
            FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath()).getFile(newFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot updatePro) {
                            setDialog(false);
                            MediaScannerConnection.scanFile(context, new String[]{newFile.getAbsolutePath()}, null, null);

                            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider",
                                    newFile);
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            context.startActivity(Intent.createChooser(sharingIntent,
                                    context.getString(R.string.share_with)));

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    setDialog(false);
                    Toast.makeText(context, context.getString(R.string.download_failed),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shares a GIF with a promo text. It prefers the stored phone file, then the key-named file in
     * the Gif folder; otherwise Glide fetches the remote file, which is copied into that key-named
     * file and shared.
     */
    private void shareGif(Message message) {
        sharingIntent.setType("image/gif");
        String shareBody = context.getString(R.string.sent_from_chat_murcianys) + "\n"
                + context.getString(R.string.short_ps_url);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        File fileNew = Common.getNewFile(context, "Gif", message.getKeyPath() != null ? message.getKeyPath() :
                message.getMessage_key());
        final File filePathVideo;
        File fileObj = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
        if (fileObj.exists()) filePathVideo = fileObj;
        else filePathVideo = fileNew;

        if (filePathVideo.exists()) {
            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider",
                    filePathVideo);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
        } else {
            setDialog(true);
            Glide.with(context).asFile().load(message.getFilePath())
                    .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(Target.SIZE_ORIGINAL))
                    .into(new Target<File>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A failed load only closes the dialog, with no toast.
                            setDialog(false);
                        }

                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            try (FileOutputStream f = new FileOutputStream(fileNew);
                                 FileChannel src = new FileInputStream(resource).getChannel();
                                 FileChannel dest = f.getChannel()) {
                                // Copies Glide's file into the app's Gif folder so the
                                // FileProvider can serve it.
                                src.transferTo(0, src.size(), dest);
                                dest.close();
                                src.close();

                                setDialog(false);
                                Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider",
                                        fileNew);

                                MediaScannerConnection.scanFile(context, new String[]{fileNew.getAbsolutePath()},
                                        null, new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });

                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));

                            } catch (IOException e) {
                                e.printStackTrace();
                                setDialog(false);
                            }
                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(@Nullable Request request) {
                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Builds the dialog lazily with the current context. Hiding it also drops the builder, so the
     * next show builds a fresh dialog.
     */
    private void setDialog(boolean show) {
        if (builder == null) {
            builder = new AlertDialog.Builder(context);
            builder.setView(R.layout.progress_dialog);
            builder.setCancelable(false);
            dialog = builder.create();
        }

        if (show) dialog.show();
        else {
            dialog.dismiss();
            builder = null;
        }
    }

    /**
     * Restores this message's translation panel and loading row from the key lists, sets up the
     * hide button, and may start an automatic translation. Hiding removes the key from
     * translatedList and adds it to hiddenTransList.
     */
    private void initTranslate(final MessageViewHolder holder, final Message msg, final int position) {
        if (holder.llTrans == null)
            return;

        holder.tvHideTrans.setOnClickListener(view -> {
            holder.llTrans.setVisibility(View.GONE);
            translatedList.remove(msg.getMessage_key());
            if (!hiddenTransList.contains(msg.getMessage_key())) hiddenTransList.add(msg.getMessage_key());
        });

        // Both the key list and the stored translation are needed. The list says the panel was
        // open, and msg.getTrans() holds the text set by translateText.
        if (translatedList.contains(msg.getMessage_key()) && msg.getTrans() != null) {
            holder.llTrans.setVisibility(View.VISIBLE);
            holder.tvTrans.setText(msg.getTrans());
        } else {
            holder.llTrans.setVisibility(View.GONE);
        }

        holder.llTransLoad.setVisibility(transLoadingList.contains(msg.getMessage_key()) ? View.VISIBLE : View.GONE);

        // The target language is this room's default, saved under podId + "defLangCode".
        String def = Common.getDefLang(context, podId + "defLangCode");
        String msgText = msg.getEdit() != null ? msg.getEdit() : msg.getTextMessage().trim();
        // Emoji-only text is skipped, as are messages already translating, translated or hidden.
        // Otherwise the language is identified first.
        if (Common.isAutoTrans(context, podId + "autoTrans") && !AXEmojiUtils.isOnlyEmojis(msgText)
                && !transLoadingList.contains(msg.getMessage_key()) && !translatedList
                .contains(msg.getMessage_key()) && !hiddenTransList.contains(msg.getMessage_key()))
            languageIdentifier.identifyLanguage(msgText)
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(@Nullable String languageCode) {
                            // An unidentified language ("und"), or one that already matches the
                            // default, is left untranslated.
                            if (!languageCode.equals("und") && !languageCode.equals(def))
                                detectTransAction(holder, msg, def, false, position);
                        }
                    });
    }

    /**
     * Fills the original text and shows the view-edit toggle only for edited messages. The toggle
     * flag lives in the listener object, and each bind installs a new listener whose flag starts
     * false.
     */
    private void initEdits(final MessageViewHolder holder, final Message msg) {
        if (holder.tvOriginal == null || holder.tvViewEdit == null)
            return;

        holder.tvOriginal.setText(msg.getTextMessage());
        if (msg.getEdit() != null) {
            holder.tvViewEdit.setVisibility(View.VISIBLE);
        } else
            holder.tvViewEdit.setVisibility(View.GONE);

        holder.tvViewEdit.setOnClickListener(new View.OnClickListener() {
            boolean isOriginalShowing = false;

            @Override
            public void onClick(View view) {
                if (!isOriginalShowing) {
                    holder.tvOriginal.setVisibility(View.VISIBLE);
                    holder.tvViewEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources
                            .getDrawable(context, R.drawable.ic_visibility_off_18), null);
                } else {
                    holder.tvOriginal.setVisibility(View.GONE);
                    holder.tvViewEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources
                            .getDrawable(context, R.drawable.ic_visibility_on_18), null);
                }
                isOriginalShowing = !isOriginalShowing;
            }
        });
    }

    /**
     * Offers a language list with one entry preselected: the saved room default, otherwise the
     * device language, otherwise "en" if that language is not in the list. Tapping an entry
     * translates to it at once; OK translates to the preselected language. For example, with no
     * saved default and device language "fr", "fr" is preselected.
     */
    private void translateTo(final MessageViewHolder holder, final Message msg, final int position) {
        if (holder.llTrans == null)
            return;

        AlertDialog.Builder transBuilder = new AlertDialog.Builder(context);
        transBuilder.setTitle(context.getString(R.string.translate_to));
        String transTo = Common.getSavedUserData(context, podId + "defLangCode", "");
        String langCode = transTo.isEmpty() ? Locale.getDefault().getLanguage() : transTo;
        int langIndex = Common.getLangIndex(langCode);
        if (langIndex == -1) langIndex = Common.getLangIndex("en");
        final String okLang = Common.getLangCode(langIndex);
        transBuilder.setSingleChoiceItems(context.getResources().getStringArray
                        (R.array.languages), langIndex,
                (dialog, which) -> {
                    detectTransAction(holder, msg, Common.getLangCode(which), true, position);
                    dialog.dismiss();
                });

        transBuilder.setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i) -> dialogInterface
                .dismiss());

        transBuilder.setPositiveButton(context.getString(R.string.OK), (dialog, which) -> {
            detectTransAction(holder, msg, okLang, true, position);
            dialog.dismiss();
        });

        transBuilder.create();
        transBuilder.show();
    }

    /**
     * A language the user chooses becomes the room default. With the model installed, or on
     * connected Wi-Fi, it translates right away. Otherwise a user request asks before downloading
     * over any network, and an automatic request is dropped.
     */
    private void detectTransAction(MessageViewHolder holder, Message msg, String lang, boolean userAction, int
            position) {

        if (userAction)
            Common.saveUserData(context, podId + "defLangCode", lang);

        holder.tvMsg.setText(context.getString(R.string.processing_trans));
        holder.llTransLoad.setVisibility(View.VISIBLE);
        transLoadingList.add(msg.getMessage_key());

        if (installedLanguages.contains(lang)) {
            // The model is present, so the Wi-Fi-only download condition is never waited on, and
            // no download message is shown.
            translateText(holder, msg, true, lang, false, position);
        } else {
            if (Common.checkWifiOnAndConnected(context)) {
                translateText(holder, msg, true, lang, true, position);
            } else if (userAction) {
                showTransDownloadDialog(holder, msg, lang, position);
            } else {
                holder.llTransLoad.setVisibility(View.GONE);
                transLoadingList.remove(msg.getMessage_key());
            }
        }
    }

    /**
     * Asks before downloading a model off Wi-Fi. Cancel clears the loading state; Download
     * translates with no Wi-Fi requirement and shows the download message.
     */
    private void showTransDownloadDialog(MessageViewHolder holder, Message msg, String lang, int position) {
        AlertDialog.Builder transLangDownload = new AlertDialog.Builder(context);
        transLangDownload.setTitle(context.getString(R.string.download_lang));
        transLangDownload.setMessage(context.getString(R.string.msg_lang_download_perm));

        transLangDownload.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                holder.llTransLoad.setVisibility(View.GONE);
                transLoadingList.remove(msg.getMessage_key());
                dialogInterface.dismiss();
            }
        });

        transLangDownload.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                translateText(holder, msg, false, lang, true, position);
            }
        });

        transLangDownload.create();
        transLangDownload.show();
    }

    /**
     * Identifies the source language, builds a translator from it to the target, downloads the
     * model under the given conditions, then translates. On success the panel shows the text and
     * the key moves from the loading list to translatedList. Every path that creates a translator
     * closes it at the end.
     */
    private void translateText(final MessageViewHolder holder, final Message msg, boolean wifi,
                               final String lang, boolean showProgress, final int position) {

        if (showProgress) {
            String progMessage = context.getString(R.string.downloading_lang) + "\n" +
                    context.getString(R.string.msg_manage_lang);
            holder.tvMsg.setText(progMessage);
            holder.llTransLoad.setVisibility(View.VISIBLE);
        }

        String msgText = msg.getEdit() != null ? msg.getEdit() : msg.getTextMessage().trim();
        languageIdentifier.identifyLanguage(msgText)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(@Nullable String languageCode) {
                        // "und" means the identifier could not tell the language, so no translator
                        // is built.
                        if (languageCode.equals("und")) {
                            holder.llTransLoad.setVisibility(View.GONE);
                            transLoadingList.remove(msg.getMessage_key());

                            Toast.makeText(context, context.getString(R.string.error_lang_unidentified),
                                    Toast.LENGTH_SHORT).show();
                        } else {

                            final Translator translator =
                                    Translation.getClient(new TranslatorOptions.Builder()
                                            .setSourceLanguage(languageCode)
                                            .setTargetLanguage(lang)
                                            .build());

                            DownloadConditions conditions;
                            if (wifi) {
                                conditions = new DownloadConditions.Builder()
                                        .requireWifi()
                                        .build();
                            } else {
                                conditions = new DownloadConditions.Builder()
                                        .build();
                            }
                            translator.downloadModelIfNeeded(conditions)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void v) {
                                            holder.tvMsg.setText(context.getString(R.string.processing_trans));

                                            // Only the target language is recorded, so later
                                            // requests to that target skip the Wi-Fi check.
                                            if (!installedLanguages.contains(lang))
                                                installedLanguages.add(lang);

                                            translator.translate(msgText)
                                                    .addOnSuccessListener(new OnSuccessListener<String>() {
                                                        @Override
                                                        public void onSuccess(@NonNull String translatedMsg) {
                                                            holder.llTransLoad.setVisibility(View.GONE);
                                                            transLoadingList.remove(msg.getMessage_key());
                                                            holder.tvTrans.setText(translatedMsg);
                                                            holder.llTrans.setVisibility(View.VISIBLE);
                                                            translatedList.add(msg.getMessage_key());
                                                            // The translation is also stored on the message so a
                                                            // rebind can show it.
                                                            msg.setTrans(translatedMsg);

                                                            // A 700 ms fade-in from the left reveals the new
                                                            // translation.
                                                            YoYo.with(Techniques.FadeInLeft).duration(700).playOn(holder.llTrans);
                                                            translator.close();
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            holder.llTransLoad.setVisibility(View.GONE);
                                                            transLoadingList.remove(msg.getMessage_key());
                                                            Toast.makeText(context, context.getString(R.string.error_translate),
                                                                    Toast.LENGTH_SHORT).show();
                                                            translator.close();
                                                        }
                                                    });
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            holder.llTransLoad.setVisibility(View.GONE);
                                            transLoadingList.remove(msg.getMessage_key());
                                            translator.close();
                                        }
                                    });
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        holder.llTransLoad.setVisibility(View.GONE);
                        transLoadingList.remove(msg.getMessage_key());
                    }
                });
    }

    /**
     * GIF messages have no upload branch and are always shown. TextGif adds a caption with its
     * time under it, and Gif puts the time on the image overlay.
     */
    private void setupGifMessage(final Message message, final MessageViewHolder holder) {
        if (!message.getUserId().equals(userId)) {
            holder.tvUserName.setText(message.getUserName());
        }

        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.VISIBLE);

        if (message.getType().equals("TextGif")) {
            String messageText = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
            holder.tvMessageTime.setVisibility(View.GONE);
            holder.tvMessage.setText(messageText);
            holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    copyText(messageText);
                    return true;
                }
            });

        } else {
            holder.rlMessageTimeParent.setVisibility(View.GONE);
            holder.tvMessageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        }

        if (message.isIsReply()) setupReplyContainer(message, holder);
        else holder.rlReplyContainer.setVisibility(View.GONE);

        holder.llParent.setVisibility(View.VISIBLE);
        String path;
        // The local copy is the key-named file in the Gif folder, used only with write permission
        // and when it exists; otherwise the remote URL is used.
        if (hasWritePermission) {
            File f = message.getKeyPath() != null ? Common.getNewFile(context, "Gif", message.getKeyPath())
                    : Common.getNewFile(context, "Gif", message.getMessage_key());
            path = f.exists() ? f.getAbsolutePath() : message.getFilePath();
        } else path = message.getFilePath();
        loadGif(path, holder);

        holder.ivPicture.setImageAlpha(255);
        holder.ivPicture.setEnabled(true);
        holder.pbUploading.setVisibility(View.GONE);

        holder.ivPicture.setOnClickListener(view -> {
            if (!isInActionMode) startViewImageActivity(message);
            else selectItem(holder, message);
        });

        holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startActionMode(holder, message);
                return true;
            }
        });

        // Replay reloads the GIF, which gives a fresh drawable with the loop count applied again;
        // it is ignored in action mode.
        holder.ibPlayGif.setOnClickListener(view -> {
            if (!isInActionMode) {
                holder.ibPlayGif.setVisibility(View.GONE);
                loadGif(path, holder);
            }
        });
    }

    /**
     * Only the sender or an admin can enter action mode from a message. It notifies the host of
     * the long press, then toggles this message, so a second long press on a selected message
     * unselects it.
     */
    private void startActionMode(MessageViewHolder holder, Message message) {
        if (hasAdminPermission || message.getUserId().equals(userId)) {
            isInActionMode = true;
            holder.llParent.requestFocusFromTouch();
            listener.onLongClick(holder.getBindingAdapterPosition());
            if (!selectedMessagesIdList.contains(message.getMessage_key())) {
                selectedMessagesIdList.add(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor
                        (R.color.light_blue_purple_transparent));
                listener.onSelect(holder.getBindingAdapterPosition(), true);
            } else {
                selectedMessagesIdList.remove(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor
                        (R.color.transparent));
                listener.onSelect(holder.getBindingAdapterPosition(), false);
            }
        }
    }

    /**
     * Toggles selection only in action mode and only for messages the user may select; other taps
     * do nothing.
     */
    private void selectItem(MessageViewHolder holder, Message message) {
        if (isInActionMode && (hasAdminPermission || message.getUserId().equals(userId))) {
            if (!selectedMessagesIdList.contains(message.getMessage_key())) {
                selectedMessagesIdList.add(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor
                        (R.color.light_blue_purple_transparent));
                listener.onSelect(holder.getBindingAdapterPosition(), true);
            } else {
                selectedMessagesIdList.remove(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor
                        (R.color.transparent));
                listener.onSelect(holder.getBindingAdapterPosition(), false);
            }
        }
    }

    /**
     * Opens the full-screen viewer with sender and time. The image path follows the same order as
     * the bind and always looks in the Picture folder; without write permission it is the remote
     * URL.
     */
    private void startViewImageActivity(Message message) {
        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.putExtra("senderName", message.getUserName());
        intent.putExtra("sentTime", DateFormat.format("MMM d, hh:mm a", message.getMessageTime()));
        if (hasWritePermission) {
            File recentService;
            if (message.getKeyPath() == null) {
                recentService = Common.getNewFile(context, "Picture", message.getMessage_key());
                message.setKeyPath(message.getMessage_key());
            } else
                recentService = Common.getNewFile(context, "Picture", message.getKeyPath());
            File fileObj = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
            intent.putExtra("image", fileObj.exists() ? fileObj.getAbsolutePath() : recentService.exists()
                    ? recentService.getAbsolutePath() : message.getFilePath());
        } else
            intent.putExtra("image", message.getFilePath());
        context.startActivity(intent);
    }

    /**
     * Plays a GIF into the picture view with rounded corners. The drawable loops 4 times, and when
     * the animation ends the replay button appears. Both callbacks return false so Glide still
     * handles display and errors.
     */
    private void loadGif(String path, MessageViewHolder holder) {
        Glide.with(context).asGif().load(path)
                .transform(new FitCenter(), new RoundedCorners(20))
                .listener(
                        new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable>
                                    target, boolean isFirstResource) {

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable>
                                    target, DataSource dataSource, boolean isFirstResource) {
                                resource.setLoopCount(4);
                                resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        holder.ibPlayGif.setVisibility(View.VISIBLE);
                                        super.onAnimationEnd(drawable);
                                    }
                                });

                                return false;
                            }
                        })
                .into(holder.ivPicture);
    }

    /**
     * Sets the sender name in a per-user colour (incoming only), the time and the text. The text
     * size depends on emoji content: more than one emoji alone uses m_emoji, a single emoji uses
     * l_emoji, and any other text uses s_emoji.
     */
    private void initTextMessage(Message message, final MessageViewHolder holder) {
        int color = generator.getColor(message.getUserId());
        if (!message.getUserId().equals(userId)) {
            holder.messageUser.setText(message.getUserName());
            holder.messageUser.setTextColor(color);
        }
        holder.messageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        String emojiMsg = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        holder.messageText.setText(emojiMsg);

        // emoji sizing
        if (AXEmojiUtils.isOnlyEmojis(emojiMsg)) {
            if (AXEmojiUtils.getEmojisCount(emojiMsg) > 1)
                holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        context.getResources().getInteger(R.integer.m_emoji));
            else
                holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        context.getResources().getInteger(R.integer.l_emoji));
        } else {
            holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    context.getResources().getInteger(R.integer.s_emoji));
        }

        if (message.isIsReply()) setupReplyContainer(message, holder);
        else holder.rlReplyContainer.setVisibility(View.GONE);

        holder.messageText.setOnLongClickListener(view -> {
            copyText(emojiMsg);
            return true;
        });
    }

    private void copyText(String textToCopy) {
        // The text is trimmed again before copying, so callers may pass untrimmed edits.
        ClipData clip = ClipData.newPlainText("text", textToCopy.trim());
        myClipboard.setPrimaryClip(clip);
    }

    /**
     * Fills the quoted-message strip. The name shows as "You" when quoting the current user. The
     * icon and thumbnail are cleared first because a recycled holder may carry another type's.
     * Text containing "<div" is rendered through Html.fromHtml to plain trimmed text.
     */
    private void setupReplyContainer(final Message message, final MessageViewHolder holder) {
        if (!userId.equals(message.getReSenderId()))
            holder.tvReplyName.setText(message.getReSenderName());
        else
            holder.tvReplyName.setText(context.getString(R.string.you));
        holder.rlReplyContainer.setVisibility(View.VISIBLE);
        holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.ivReplyMedia.setVisibility(View.GONE);
        switch (message.getReType()) {
            case "Text":
                if (message.getReText().contains("<div"))
                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                    holder.replyMessage.setText(message.getReText());
                break;
            case "Gif":
                Glide.with(context).load(message.getReFileUrl()).dontAnimate().into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                Drawable d = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                holder.replyMessage.setText(context.getString(R.string.picture));
                break;
            case "TextGif":
                Glide.with(context).load(message.getReFileUrl()).dontAnimate().into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                d = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                if (message.getReText().contains("<div"))
                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                    holder.replyMessage.setText(message.getReText());
                break;
            case "Picture":
                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                d = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                holder.replyMessage.setText(context.getString(R.string.picture));
                break;
            case "Audio":
                String voiceMessage = context.getString(R.string.voice_message) + " (" + message.getReMediaLength() + ")";
                d = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                holder.replyMessage.setText(voiceMessage);
                break;

            case "TextPicture":
                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                d = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                if (message.getReText().contains("<div"))
                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                    holder.replyMessage.setText(message.getReText());
                break;

            case "Video":
                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                d = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                String s = context.getString(R.string.video) + " (" + message.getReMediaLength() + ")";
                holder.replyMessage.setText(s);
                break;
            // Any other quoted type shows its thumbnail, a video icon and the text followed by the
            // media length; for example, text "Hi" with length "0:12" gives "Hi (0:12)".
            default:
                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                d = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                String t = message.getReText().contains("<div") ? String.valueOf(Html.fromHtml(message.getReText())).trim() + " ("
                        + message.getReMediaLength() + ")" : message.getReText() + " (" + message.getReMediaLength() + ")";
                holder.replyMessage.setText(t);
                break;
        }
    }

    /**
     * Lets the host end or restore action mode, for example after acting on the selection.
     */
    public void setIsHighlightingMode(boolean isHighlightingMode) {
        isInActionMode = isHighlightingMode;
    }

    public void setHasAdminPermission(boolean hasPermission) {
        hasAdminPermission = hasPermission;
    }

    /**
     * Returns the same code getItemViewType computes for the position, not a per-message value.
     */
    @Override
    public long getItemId(int position) {

        if (userMessagesList.get(position).getUserId().equals(userId)) {
            switch (userMessagesList.get(position).getType()) {
                case "Video":
                case "TextVideo":
                    return TEXT_VIDEO_OUT;
                case "Text":
                    return TEXT_OUT;
                case "Picture":
                case "TextPicture":
                    return TEXT_PICTURE_OUT;
                case "Gif":
                case "TextGif":
                    return GIF_OUT;
                case "Audio":
                    return AUDIO_OUT;
                default:
                    return TEXT_VIDEO_OUT;
            }
        } else {
            switch (userMessagesList.get(position).getType()) {
                case "Picture":
                case "TextPicture":
                    return TEXT_PICTURE_IN;
                case "Gif":
                case "TextGif":
                    return GIF_IN;
                case "Text":
                    return TEXT_IN;
                case "Audio":
                    return AUDIO_IN;
                case "Video":
                case "TextVideo":
                    return TEXT_VIDEO_IN;
                default:
                    return TEXT_VIDEO_IN;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A row is outgoing when its sender id equals userId. Picture/TextPicture, Gif/TextGif and
        // Video/TextVideo share codes, and any other type falls back to the video code; for
        // example, another user's "SongRequest" gets 61 and the incoming video layout.
        if (userMessagesList.get(position).getUserId().equals(userId)) {
            switch (userMessagesList.get(position).getType()) {
                case "Video":
                case "TextVideo":
                    return TEXT_VIDEO_OUT;
                case "Text":
                    return TEXT_OUT;
                case "Picture":
                case "TextPicture":
                    return TEXT_PICTURE_OUT;
                case "Gif":
                case "TextGif":
                    return GIF_OUT;
                case "Audio":
                    return AUDIO_OUT;
                default:
                    return TEXT_VIDEO_OUT;
            }
        } else {
            switch (userMessagesList.get(position).getType()) {
                case "Picture":
                case "TextPicture":
                    return TEXT_PICTURE_IN;
                case "Gif":
                case "TextGif":
                    return GIF_IN;
                case "Text":
                    return TEXT_IN;
                case "Audio":
                    return AUDIO_IN;
                case "Video":
                case "TextVideo":
                    return TEXT_VIDEO_IN;
                default:
                    return TEXT_VIDEO_IN;
            }
        }
    }

    @Override
    public int getItemCount() {
        return userMessagesList.size();
    }

}
