/*
 * Binds a group chat's messages to RecyclerView rows, choosing one of ten row layouts from two
 * things: whether the signed-in user sent the message, and the message type. Each row is then
 * wired for selection, an options menu, reply previews, edit history and on-device translation.
 * Media rows also drive uploads. A picture, video or voice message not yet marked uploaded is
 * pushed to Firebase Storage. The message is then written to the sender's chat node and copied,
 * with a bookmark, to each other participant's node. Voice playback shares one MediaPlayer, or one
 * ExoPlayer for ogg files, across all rows, tracked through playingPosition and playingHolder with
 * a static Handler moving the seek bar. Selection state is split between this adapter and the
 * GroupChatActivity that must be its context, and setGroupInfo and setParticipantReferences must
 * run before any row uploads or translates.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.aghajari.emojiview.AXEmojiUtils;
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
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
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
import java.util.concurrent.TimeUnit;

public class GroupChatAdapter extends RecyclerView.Adapter<GroupChatAdapter.MessageViewHolder> {

    /**
     * Seek bar update task currently posted on handler. It is static, so it is shared by every
     * instance of the adapter, and it is removed whenever playback completes, pauses or is
     * stopped.
     */
    private static Runnable runnable;
    /**
     * Created with the looper of the thread that first initializes this class. changeSeekBar posts
     * runnable here with no delay, so position updates repeat as fast as that looper runs them.
     */
    private static Handler handler = new Handler();
    /**
     * True when the next tap on a MediaPlayer play button should start or resume playback, false
     * when it should pause. Static, so adapter instances share it. It is reset to true on
     * completion, pause, stop and in stopMediaplayer.
     */
    private static boolean mStartPlaying = true;
    /**
     * Keys of messages selected during action mode. onBindViewHolder reads it to redraw highlights
     * on recycled rows, and clears it when a row binds while the activity is not in action mode.
     */
    private final ArrayList<String> selectedMessagesIdList = new ArrayList<>();
    //shared variables
    private final List<Message> userMessagesList;
    /**
     * Receives reply, edit and quoted-message taps that the activity handles.
     */
    private final OnItemClickListener listener;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder. Each
     * sent/received pair picks mirrored layouts, and pictures and gifs share one layout per
     * direction.
     */
    private final int SENT_MESSAGE = 0;
    private final int RECEIVED_MESSAGE = 1;
    private final int SENT_AUDIO = 2;
    private final int RECEIVED_AUDIO = 3;
    private final int RECEIVED_PICTURE = 4;
    private final int SENT_PICTURE = 5;
    private final int RECEIVED_VIDEO = 6;
    private final int SENT_VIDEO = 7;
    private final int SENT_GIF = 8;
    private final int RECEIVED_GIF = 9;
    /**
     * Language codes of translation models already on the device. getInstalledLanguages fills it
     * asynchronously and translateText appends to it after each successful model download. A code
     * in this list lets detectTransAction skip its Wi-Fi check.
     */
    private final List<String> installedLanguages;
    /**
     * Keys of messages with a translation in progress. It keeps the loading panel visible when a
     * row is rebound mid-request, and stops auto-translate from starting a second request for the
     * same message.
     */
    private final List<String> transLoadingList;
    /**
     * Keys whose translation is currently shown. initTranslate shows message.getTrans() for these
     * on rebind, and hiding a translation removes its key.
     */
    private final List<String> translatedList;
    /**
     * Keys of messages whose translation the user hid; auto-translate skips them.
     */
    private final List<String> hiddenTransList = new ArrayList<>();
    /**
     * Keys of voice messages with an upload in progress.
     */
    private final List<String> audioUploadingList = new ArrayList<>();
    //references
    private DatabaseReference participantChatRef;
    /**
     * Parent node of each participant's bookmarks: after an upload, a Bookmarks entry is written
     * under <participant id>/Chat_Bookmarks/<group id>. participantChatRef, set alongside it,
     * receives a copy of each uploaded message under <participant id>/<message key>.
     */
    private DatabaseReference participantBookmarkRef;
    /**
     * Group id, used in storage and database paths and as the prefix of the per-group preference
     * keys "defLangCode" and "autoTrans".
     */
    private String groupId;
    private String groupEmail;
    private String groupImage;
    private String creatorId;
    private String groupName;
    //group interactions variables
    private GroupChatActivity groupChatActivity;
    //audio variables
    private MediaPlayer mediaPlayer = null;
    /**
     * Adapter position of the row that owns mediaPlayer, or -1 before any playback. onPlay and
     * pausePlaying compare it with the tapped row to decide whether another row must be stopped
     * first.
     */
    private int playingPosition = -1;
    /**
     * Length in milliseconds of the message being played, parsed from getAudioLength. It is used
     * to restore that row's duration label after stop or completion.
     */
    private int playingAudioLength;
    /**
     * Holder of the row playing through mediaPlayer, so that row can be reset when another row
     * starts or the player is released.
     */
    private MessageViewHolder playingHolder = null;
    private AudioManager mAudioManager;
    /**
     * Created on the first ogg tap and reused by every later ogg tap on any row. It is released
     * only in stopMediaplayer.
     */
    private ExoPlayer player;
    /**
     * Kept so the previous row's listener can be removed before a new one is added. Only the most
     * recently tapped ogg row then reacts to player state changes.
     */
    private Player.Listener playerListener;
    //loading variables
    private AlertDialog.Builder builder;
    private Dialog dialog;
    private ClipData myClip;
    private ClipboardManager myClipboard;
    //other
    private StorageReference mediaDownloadRef = FirebaseStorage.getInstance().getReference().child("GroupChats");
    /**
     * Id of the signed-in user, read once in the constructor and compared with each message's
     * sender to decide whether to show the sender name and whether to upload.
     */
    private String currentUserId;
    private Context context;
    private final LanguageIdentifier languageIdentifier;
    /**
     * Share intent created by shareContent and completed by shareGif or downloadFireBaseMedia,
     * possibly only after an asynchronous download finishes.
     */
    private Intent sharingIntent;
    /**
     * Adapter-side copy of selection mode. startActionMode sets it, and onBindViewHolder clears it
     * when the activity reports action mode is off. Click handlers check it to turn taps into
     * selection instead of opening media.
     */
    private boolean isInActionMode;
    private File mediaFile;

    /**
     * The context must be a GroupChatActivity, because it is cast and kept as groupChatActivity;
     * any other context throws ClassCastException here. The signed-in user's id is captured once
     * for later comparisons.
     */
    public GroupChatAdapter(List<Message> userMessagesList, Context context, OnItemClickListener listener) {
        installedLanguages = new ArrayList<>();
        transLoadingList = new ArrayList<>();
        translatedList = new ArrayList<>();
        this.userMessagesList = userMessagesList;
        this.currentUserId = FirebaseAuth.getInstance().getUid();
        this.listener = listener;
        this.context = context;
        groupChatActivity = (GroupChatActivity) context;
        myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        languageIdentifier = LanguageIdentification.getClient();
        // Starts an asynchronous query, so installedLanguages may still be empty when the first
        // rows bind; those rows fall back to the Wi-Fi or dialog routes in detectTransAction.
        getInstalledLanguages();
    }

    /**
     * Asks ML Kit's model manager for downloaded translation models and adds each model's language
     * code to installedLanguages. A failed query has no listener, so the list simply stays empty.
     */
    private void getInstalledLanguages() {
        RemoteModelManager modelManager = RemoteModelManager.getInstance();
        modelManager.getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {
                    @Override
                    public void onSuccess(Set<TranslateRemoteModel> translateRemoteModels) {
                        if (translateRemoteModels.size() > 0) {
                            for (TranslateRemoteModel translateModel : translateRemoteModels) {
                                installedLanguages.add(translateModel.getLanguage());
                            }
                        }
                    }
                });
    }

    /**
     * Stores the group fields used to build participants' bookmarks and to key per-group
     * preferences. It also narrows mediaDownloadRef to this group.
     */
    public void setGroupInfo(String groupId, String groupEmail, String groupImage, String creatorId, String groupName) {
        this.groupEmail = groupEmail;
        this.groupImage = groupImage;
        this.creatorId = creatorId;
        this.groupName = groupName;
        this.groupId = groupId;
        this.mediaDownloadRef = mediaDownloadRef.child(groupId);
    }

    /**
     * Stores the nodes that uploads write to after the sender's own copy has been saved.
     */
    public void setParticipantReferences(DatabaseReference participantChatRef, DatabaseReference participantBookmarkRef) {
        this.participantBookmarkRef = participantBookmarkRef;
        this.participantChatRef = participantChatRef;
    }

    @Override
    public int getItemCount() {
        return userMessagesList.size();
    }

    /**
     * Returns the same code getItemViewType gives for the position, derived only from sender and
     * type. For example, a received "TextGif" gives 9, matching RECEIVED_GIF.
     */
    @Override
    public long getItemId(int position) {
        if (userMessagesList.get(position).getUserId().equals(FirebaseAuth.getInstance().getUid())) {
            switch (userMessagesList.get(position).getType()) {
                case "Text":
                    return 0;
                case "Picture":
                case "TextPicture":
                    return 5;
                case "Audio":
                    return 2;
                case "Gif":
                case "TextGif":
                    return 8;
                default:
                    return 7;
            }

        } else {
            switch (userMessagesList.get(position).getType()) {
                case "Text":
                    return 1;
                case "Picture":
                case "TextPicture":
                    return 4;
                case "Audio":
                    return 3;
                case "Gif":
                case "TextGif":
                    return 9;
                default:
                    return 6;
            }

        }

    }

    /**
     * Compares the sender with the signed-in user, then maps the type. Picture and gif types, with
     * or without text, share one view type. Any type not listed, including "Video" and
     * "TextVideo", falls through to the video layouts.
     */
    @Override
    public int getItemViewType(int position) {
        if (userMessagesList.get(position).getUserId().equals(FirebaseAuth.getInstance().getUid())) {
            switch (userMessagesList.get(position).getType()) {
                case "Text":
                    return SENT_MESSAGE;
                case "Picture":
                    return SENT_PICTURE;
                case "Audio":
                    return SENT_AUDIO;
                case "Gif":
                    return SENT_GIF;
                case "TextPicture":
                    return SENT_PICTURE;
                case "TextGif":
                    return SENT_GIF;
                default:
                    return SENT_VIDEO;
            }

        } else {
            switch (userMessagesList.get(position).getType()) {
                case "Text":
                    return RECEIVED_MESSAGE;
                case "Picture":
                    return RECEIVED_PICTURE;
                case "Audio":
                    return RECEIVED_AUDIO;
                case "Gif":
                    return RECEIVED_GIF;
                case "TextPicture":
                    return RECEIVED_PICTURE;
                case "TextGif":
                    return RECEIVED_GIF;
                default:
                    return RECEIVED_VIDEO;
            }

        }

    }

    /**
     * Inflates the layout for viewType. MessageViewHolder then reads the root view's id to decide
     * which child views to look up, so each layout's root id must be one of the ids its
     * constructor handles.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        switch (viewType) {
            case SENT_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_out, parent, false);
                break;
            case RECEIVED_MESSAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_text_in, parent, false);
                break;
            case RECEIVED_AUDIO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_in, parent, false);
                break;
            case SENT_AUDIO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_audio_out, parent, false);
                break;
            case RECEIVED_PICTURE:
            case RECEIVED_GIF:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_in, parent, false);
                break;
            case SENT_PICTURE:
            case SENT_GIF:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_image_out, parent, false);
                break;
            case SENT_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_out, parent, false);
                break;
            case RECEIVED_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_msg_video_in, parent, false);
                break;
        }
        return new MessageViewHolder(view);
    }

    /**
     * Binds one row in steps: the date header, the type-specific setup, selection highlight and
     * action-mode reset, a one-off highlight animation, click handlers, the options menu, and
     * finally edit and translation panels for text-bearing messages.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        final Message message = userMessagesList.get(position);
        final String messageType = message.getType();

        // The header text is always set, but the header is shown only on the first row or when the
        // day differs from the previous row's. For example, rows sent at 09:00 and 21:00 on the
        // same day show it once.
        holder.tvDate.setText(DateFormat.format("MMMM dd, yyyy", message.getMessageTime()));
        if (position > 0) {
            String currentMessageDate = String.valueOf(DateFormat.format("dd/MM/yyyy", userMessagesList.get(position).getMessageTime()));
            String previousMessageDate = String.valueOf(DateFormat.format("dd/MM/yyyy", userMessagesList.get(position - 1).getMessageTime()));
            if (currentMessageDate.equalsIgnoreCase(previousMessageDate)) {
                holder.tvDate.setVisibility(View.GONE);
            } else {
                holder.tvDate.setVisibility(View.VISIBLE);
            }

        } else {
            holder.tvDate.setVisibility(View.VISIBLE);
        }
        // Types outside these eight cases get no type-specific setup, leaving the recycled row's
        // earlier content in place.
        switch (messageType) {
            case "Text":
                setupTextMessage(message, holder);
                break;
            case "Audio":
                setupAudioMessage(message, holder);
                break;
            case "Picture":
                setupPictureMessage(message, holder);
                break;
            case "Video":
                setupVideoMessage(message, holder);
                break;
            case "TextPicture":
                setupTextPictureMessage(message, holder);
                break;
            case "TextVideo":
                setupTextVideoMessage(message, holder);
                break;
            case "TextGif":
                setupGifMessage(message, holder);
                break;
            case "Gif":
                setupGifMessage(message, holder);
                break;

        }

        // Recycled holders may have been highlighted for another message, so the colour is set
        // explicitly both ways.
        if (selectedMessagesIdList.contains(message.getMessage_key())) {
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
        } else
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));

        // When the activity has left action mode, each bound row drops its highlight, the shared
        // selection list is emptied, and video thumbnails disabled by a long press are re-enabled.
        if (!groupChatActivity.isInActionMode()) {
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            selectedMessagesIdList.clear();
            holder.highlightView.clearFocus();
            if (holder.imgVideo != null)
                holder.imgVideo.setEnabled(true);
            isInActionMode = false;
        }

        // The first row bound while the activity is in highlighting mode fades from the selection
        // colour to transparent over five seconds. The flag is turned off before the animation
        // starts, so only that one row animates.
        if (groupChatActivity.isHighlightingMode()) {
            ObjectAnimator colorFade = ObjectAnimator.ofObject(holder.llParent, "backgroundColor", new ArgbEvaluator(), context.getResources().getColor(R.color.light_blue_purple_transparent),
                    context.getResources().getColor(R.color.transparent));
            groupChatActivity.setIsHighlightingMode(false);
            colorFade.setDuration(5000);
            colorFade.start();
        }

        // A long press enters action mode and toggles this message. The video thumbnail is
        // disabled so its own click handler does not also fire.
        holder.llParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActionMode(holder, message);
                if (holder.imgVideo != null)
                    holder.imgVideo.setEnabled(false);
                return true;
            }
        });

        // Tapping the row toggles selection; selectItem ignores the tap unless the activity is in
        // action mode.
        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(holder, message);
            }
        });

        // For plain text rows the parent is not clickable. Instead, the highlight overlay consumes
        // all touches during action mode and toggles selection on ACTION_UP. Outside action mode
        // it returns false, so the text below still gets long presses for copying.
        if (messageType.equals("Text")) {
            holder.llParent.setClickable(false);
            holder.highlightView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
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

        // Reports the quoted message's stored position and key so the listener can scroll to it.
        holder.rlReplyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReplyClick(message.getRePosition(), message.getReMessageKey());
            }
        });

        // The options menu is not opened during action mode. Item visibility is decided per
        // message before the popup shows.
        holder.ibOptions.setOnClickListener(v -> {
                if (isInActionMode) return;
                PopupMenu popup = new PopupMenu(context, holder.ibOptions);
                popup.inflate(R.menu.menu_messages);
                Menu menu = popup.getMenu();
                // contains("Text") matches "Text", "TextPicture", "TextVideo" and "TextGif", so
                // copy and translate appear for any message carrying a caption.
                menu.findItem(R.id.mnu_message_copy).setVisible(messageType.contains("Text"));
                menu.findItem(R.id.mnu_trans).setVisible(messageType.contains("Text") && !message.isNote());
                menu.findItem(R.id.mnu_message_block).setVisible(false);
                menu.findItem(R.id.mnu_message_report).setVisible(false);
                // Edit appears only for the current user's own text-bearing messages that are not
                // notes.
                menu.findItem(R.id.mnu_message_edit).setVisible(currentUserId.equals(message.getUserId()) && messageType.contains("Text") && !message.isNote());
                popup.setOnMenuItemClickListener(item -> {
                    // Checked again because action mode may have started while the popup was open.
                    if (isInActionMode) return false;
                    int itemId = item.getItemId();
                    if (itemId == R.id.mnu_message_copy) {
                        // Copies the edited text when one exists, otherwise the trimmed original.
                        copyText(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
                        return true;
                    } else if (itemId == R.id.mnu_message_edit) {
                        listener.onEdit(message, position);
                    } else if (itemId == R.id.mnu_trans) {
                        translateTo(holder, message, position);
                        return true;
                    } else if (itemId == R.id.mnu_message_reply) {
                        listener.onItemClick(message, message.getRePosition());
                        return true;
                    } else if (itemId == R.id.mnu_message_share) {
                        // Sharing may write a downloaded copy to storage, so without write
                        // permission the activity is asked for it and nothing is shared on this
                        // tap.
                        if (groupChatActivity.getPermissionWriteExternal())
                            shareContent(message);
                        else
                            groupChatActivity.requestWritePermission();
                        return true;
                    } else if (itemId == R.id.mnu_message_forward) {
                        groupChatActivity.forwardMessage(position);
                        return true;
                    } else if (itemId == R.id.mnu_message_delete) {
                        // Deletion goes through the activity's bulk update with a one-item list.
                        List<Message> selectedMessageList = new ArrayList<>();
                        selectedMessageList.add(message);
                        groupChatActivity.updatePrivateChatDatabase(selectedMessageList);
                        return true;
                    }

                    return false;
                });
                popup.show();
        });
        // Notes and messages without text get no edit or translation panel wiring.
        if (message.getType().contains("Text") && !message.isNote()) {
            initEdits(holder, message);
            initTranslate(holder, message, position);
        }
    }

    /**
     * Restores a rebound row's translation panel and, when the group has auto-translate on, may
     * start a translation. It returns at once for layouts without a translation panel, which
     * leaves llTrans null, such as the audio rows.
     */
    private void initTranslate(MessageViewHolder holder, Message message, int position) {
        if (holder.llTrans == null) return;
        // Hiding removes the key from translatedList and records it in hiddenTransList, so neither
        // a rebind nor auto-translate shows the translation again.
        holder.tvHideTrans.setOnClickListener(v -> {
            holder.llTrans.setVisibility(View.GONE);
            translatedList.remove(message.getMessage_key());
            if (!hiddenTransList.contains(message.getMessage_key()))
                hiddenTransList.add(message.getMessage_key());
        });
        // A translation is shown only when the key is marked translated and a stored translation
        // exists on the message; otherwise the panel is hidden.
        if (translatedList.contains(message.getMessage_key())) {
            if (message.getTrans() != null) {
                holder.llTrans.setVisibility(View.VISIBLE);
                holder.tvTrans.setText(message.getTrans());
            } else holder.llTrans.setVisibility(View.GONE);
        } else holder.llTrans.setVisibility(View.GONE);
        // Keeps the loading panel in step with transLoadingList, because a request may still be
        // running when the row is recycled.
        holder.llTransLoad.setVisibility(transLoadingList.contains(message.getMessage_key()) ? View.VISIBLE : View.GONE);
        //auto trans on
        String defLang = Common.getDefLang(context, groupId + "defLangCode");
        // Edited text takes priority over the original for both detection and translation.
        String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        // Auto-translate runs only when this group has it switched on, the text is not made up
        // only of emoji, and the message is neither loading, translated nor hidden. It identifies
        // the language first and translates only text that is not in the group's default language.
        if (Common.isAutoTrans(context, groupId + "autoTrans") && !AXEmojiUtils.isOnlyEmojis(text) && !transLoadingList.contains(message.getMessage_key()) && !translatedList.contains(message.getMessage_key()) && !hiddenTransList.contains(message.getMessage_key())) {
            // ML Kit returns "und" when it cannot tell the language; such text and text already in
            // the default language are left untranslated.
            languageIdentifier.identifyLanguage(text)
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(@Nullable String languageCode) {
                            if (!languageCode.equals("und") && !languageCode.equals(defLang))
                                detectTransAction(holder, message, defLang, false, position);
                        }
                    });
        }
    }

    /**
     * Shows a single-choice language dialog. The preselected entry is the group's saved language,
     * else the device language, else English if that code is not in Common's list. Tapping a
     * language translates into it at once. OK translates into the preselected language. Both pass
     * force, which also saves the choice as the group default.
     */
    private void translateTo(MessageViewHolder holder, Message message, int position) {
        if (holder.llTrans == null) return;
        //show dialog with a list of languages, with the default language option checked
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.translate_to));
        String savedLangCode = Common.getSavedUserData(context, groupId + "defLangCode", "");
        // For example, with nothing saved and a device language of "fr", langCode is "fr". If
        // Common.getLangIndex returns -1 for it, the dialog preselects English instead.
        String langCode = savedLangCode.isEmpty() ? Locale.getDefault().getLanguage() : savedLangCode;
        int langIndex = Common.getLangIndex(langCode);
        if (langIndex == -1) langIndex = Common.getLangIndex("en");
        // Fixed when the dialog is built, so OK always uses the preselected language even if the
        // user changes the highlighted item without tapping it.
        final String okLangCode = Common.getLangCode(langIndex);
        builder.setSingleChoiceItems(context.getResources().getStringArray(R.array.languages), langIndex,
                (dialog, selectedLanguageIndex) -> {
                    String selectedLangCode = Common.getLangCode(selectedLanguageIndex);
                    detectTransAction(holder, message, selectedLangCode, true, position);
                    dialog.dismiss();
                });
        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
        builder.setPositiveButton(context.getString(R.string.OK), (dialog, id) -> {
            detectTransAction(holder, message, okLangCode, true, position);
            dialog.dismiss();
        });
        builder.create();
        builder.show();
    }

    /**
     * Marks the message as loading, then picks a route. If the model is installed, it translates
     * without a download message. If Wi-Fi is connected, it translates and shows a downloading
     * message. If the user asked explicitly (force), it asks permission to download over any
     * network. If auto-translate triggered it with none of these, it silently clears the loading
     * state.
     */
    private void detectTransAction(MessageViewHolder holder, Message message, String selectedLanguageCode, boolean force, int position) {
        //check if the selected language is already installed
        if (force) Common.saveUserData(context, groupId + "defLangCode", selectedLanguageCode);
        // Reuses the loading panel's text view for status messages; translateText replaces this
        // text while it works.
        holder.tvMsg.setText(context.getString(R.string.processing_trans));
        holder.llTransLoad.setVisibility(View.VISIBLE);
        // Added before any asynchronous work, so rebinds keep showing the loader and
        // auto-translate does not start a duplicate.
        transLoadingList.add(message.getMessage_key());
        // The first two routes pass true for downloadConditionIsChecked, so a missing model may
        // download only over Wi-Fi.
        if (installedLanguages.contains(selectedLanguageCode))
            translateText(holder, message, true, selectedLanguageCode, false, position);
        else if (Common.checkWifiOnAndConnected(context))
            translateText(holder, message, true, selectedLanguageCode, true, position);
        else if (force) showTransDownloadDialog(holder, message, selectedLanguageCode, position);
        else {
            holder.llTransLoad.setVisibility(View.GONE);
            transLoadingList.remove(message.getMessage_key());
        }
    }

    /**
     * Asks before downloading a language model. Cancel clears the loading state. Download calls
     * translateText with no Wi-Fi requirement.
     */
    private void showTransDownloadDialog(MessageViewHolder holder, Message message, String selectedLanguageCode, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.download_lang));
        builder.setMessage(context.getString(R.string.msg_lang_download_perm));
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                holder.llTransLoad.setVisibility(View.GONE);
                transLoadingList.remove(message.getMessage_key());
                d.dismiss();
            }
        });
        builder.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                // Passes false for the Wi-Fi condition, so the model may download over mobile
                // data.
                translateText(holder, message, false, selectedLanguageCode, true, position);
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Identifies the source language, builds a Translator from it to langCode, downloads the model
     * if needed under the given conditions, translates, and shows and stores the result. Every
     * failure path hides the loader and removes the key from transLoadingList, so the user can try
     * again. The translator is closed after translation succeeds or fails, or after the model
     * download fails.
     */
    private void translateText(MessageViewHolder holder, Message message, boolean downloadConditionIsChecked, String langCode, boolean showDownloadingLangDialog, int position) {
        if (showDownloadingLangDialog) {
            String msg = context.getString(R.string.downloading_lang) + "\n" + context.getString(R.string.msg_manage_lang);
            holder.tvMsg.setText(msg);
            holder.llTransLoad.setVisibility(View.VISIBLE);
        }
        //Translator mode

        String text = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        // The language is detected again here, even when initTranslate already did it, because the
        // manual route reaches this point without detection.
        languageIdentifier.identifyLanguage(text)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(@Nullable String languageCode) {
                        // Undetermined source language: the loading state is cleared and a toast
                        // explains that the language was not identified.
                        if (languageCode.equals("und")) {
                            holder.llTransLoad.setVisibility(View.GONE);
                            transLoadingList.remove(message.getMessage_key());
                            Toast.makeText(context, context.getString(R.string.error_lang_unidentified), Toast.LENGTH_SHORT).show();
                        } else {
                            TranslatorOptions options = new TranslatorOptions.Builder()
                                    .setSourceLanguage(languageCode)
                                    .setTargetLanguage(langCode)
                                    .build();
                            Translator translator = Translation.getClient(options);
                            // With the flag set, the model downloads only on Wi-Fi; otherwise any
                            // connection is allowed.
                            DownloadConditions conditions = downloadConditionIsChecked ? new DownloadConditions.Builder()
                                    .requireWifi()
                                    .build() : new DownloadConditions.Builder().build();
                            translator.downloadModelIfNeeded(conditions)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void v) {
                                            // The model is ready, so the status text switches from
                                            // downloading to processing.
                                            holder.tvMsg.setText(context.getString(R.string.processing_trans));
                                            // Recorded so later requests for this language skip
                                            // the Wi-Fi check in detectTransAction.
                                            if (!installedLanguages.contains(langCode)) {
                                                installedLanguages.add(langCode);
                                            }
                                            translator.translate(text)
                                                    .addOnSuccessListener(new OnSuccessListener<String>() {
                                                        @Override
                                                        public void onSuccess(@Nullable String translatedText) {
                                                            holder.llTransLoad.setVisibility(View.GONE);
                                                            transLoadingList.remove(message.getMessage_key());
                                                            holder.tvTrans.setText(translatedText);
                                                            holder.llTrans.setVisibility(View.VISIBLE);
                                                            // Marking the key translated lets initTranslate show
                                                            // the stored translation when the row is rebound.
                                                            translatedList.add(message.getMessage_key());
                                                            // The stored translation is what initTranslate shows
                                                            // when this row is bound again.
                                                            message.setTrans(translatedText);
                                                            YoYo.with(Techniques.FadeInLeft)
                                                                    .duration(700)
                                                                    .playOn(holder.llTrans);
                                                            translator.close();
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    //error occurred during translation
                                                    holder.llTransLoad.setVisibility(View.GONE);
                                                    transLoadingList.remove(message.getMessage_key());
                                                    Toast.makeText(context, context.getString(R.string.error_translate), Toast.LENGTH_SHORT).show();
                                                    translator.close();
                                                }
                                            });
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // A model download failure clears the loading state silently;
                                    // only identification and translation failures show a toast.
                                    holder.llTransLoad.setVisibility(View.GONE);
                                    transLoadingList.remove(message.getMessage_key());
                                    translator.close();
                                }
                            });
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                //error occurred during language identification
                holder.llTransLoad.setVisibility(View.GONE);
                transLoadingList.remove(message.getMessage_key());
            }
        });
    }


    /**
     * Puts the original text into tvOriginal and shows the "view edit" toggle only when the
     * message has an edited text. The toggle's state lives in a new listener on each bind, so it
     * starts as "original hidden" whenever the row is rebound.
     */
    private void initEdits(MessageViewHolder holder, Message message) {

        // Layouts without edit views, such as the audio rows, skip this.
        if (holder.tvOriginal == null || holder.tvViewEdit == null) return;
        holder.tvOriginal.setText(message.getTextMessage());
        if (message.getEdit() != null)
            holder.tvViewEdit.setVisibility(View.VISIBLE);
        else holder.tvViewEdit.setVisibility(View.GONE);

        holder.tvViewEdit.setOnClickListener(new View.OnClickListener() {
            boolean isOriginalShowing = false;

            @Override
            public void onClick(View v) {
                if (!isOriginalShowing) {
                    holder.tvOriginal.setVisibility(View.VISIBLE);
                    holder.tvViewEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_visibility_off_18), null);
                } else {
                    holder.tvOriginal.setVisibility(View.GONE);
                    holder.tvViewEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_visibility_on_18), null);
                }
                isOriginalShowing = !isOriginalShowing;
            }
        });
    }

    /**
     * Places trimmed text on the clipboard under the label "text"; callers may pass text that is
     * already trimmed.
     */
    private void copyText(String textMessage) {
        myClip = ClipData.newPlainText("text", textMessage.trim());
        myClipboard.setPrimaryClip(myClip);
    }

    /**
     * Toggles the message key in the selection list and its highlight, and reports the adapter
     * position and new state to the activity. It does nothing unless the activity is in action
     * mode.
     */
    private void selectItem(MessageViewHolder holder, Message message) {
        if (groupChatActivity.isInActionMode()) {
            if (!selectedMessagesIdList.contains(message.getMessage_key())) {
                selectedMessagesIdList.add(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                groupChatActivity.prepareSelection(holder.getAdapterPosition(), true);
            } else {
                selectedMessagesIdList.remove(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                groupChatActivity.prepareSelection(holder.getAdapterPosition(), false);
            }
        }

    }

    /**
     * Turns on action mode in the adapter, focuses the row and notifies the activity. It then
     * toggles the long-pressed message the same way selectItem does, without checking the
     * activity's mode, so a long press on an already selected message deselects it.
     */
    @SuppressLint("RestrictedApi")
    private void startActionMode(MessageViewHolder holder, Message message) {

        isInActionMode = true;
        holder.llParent.requestFocusFromTouch();
        groupChatActivity.onLongClick(holder.llParent);

        if (!selectedMessagesIdList.contains(message.getMessage_key())) {
            selectedMessagesIdList.add(message.getMessage_key());
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            groupChatActivity.prepareSelection(holder.getAdapterPosition(), true);
        } else {
            selectedMessagesIdList.remove(message.getMessage_key());
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            groupChatActivity.prepareSelection(holder.getAdapterPosition(), false);

        }
    }

    /**
     * Builds an ACTION_SEND intent for the message type. Text is shared at once as a string with
     * the sender's name. Gifs go through shareGif. Pictures, audio and video go through
     * downloadFireBaseMedia, which may download the file before opening the chooser.
     */
    private void shareContent(Message message) {
        sharingIntent = new Intent(Intent.ACTION_SEND);
        switch (message.getType()) {
            case "Picture":
            case "TextPicture":
                // A picture whose phone path contains "gif" is shared as a gif file rather than as
                // an image.
                if (message.getPhoneFilePath() != null && message.getPhoneFilePath().contains("gif"))
                    shareGif(message);
                else {
                    sharingIntent.setType("image/*");
                    downloadFireBaseMedia(message);
                }
                break;
            case "Text":
                sharingIntent.setType("text/plain");
                String textMsg = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
                // The body is the "from" label, the sender name, the text on its own line, and
                // then a dash with the app name.
                String shareBody = context.getString(R.string.from) + message.getUserName() + "\n" + textMsg + "\n-" + context.getString(R.string.app_name);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
                break;
            case "Gif":
            case "TextGif":
                shareGif(message);
                break;
            case "Audio":
                sharingIntent.setType("audio/*");
                downloadFireBaseMedia(message);
                break;
            case "Video":
            case "TextVideo":
                sharingIntent.setType("video/*");
                downloadFireBaseMedia(message);
                break;


        }
    }

    /**
     * Shares a gif file. It uses the phone path if that file exists, else a cached Gif file named
     * by keyPath or the message key. If neither exists, Glide downloads the original-size file,
     * copies it into the cached file, scans it, and only then opens the chooser.
     */
    private void shareGif(Message message) {
        sharingIntent.setType("image/gif");
        String shareBody = context.getString(R.string.sent_from_chat_murcianys) + "\n" + context.getString(R.string.short_ps_url);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        File newFile = Common.getNewFile(context, "Gif", message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());
        // A null phone path becomes File(""), which does not exist, so the cached file is tried
        // next.
        File phoneFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
        if (!phoneFile.exists())
            phoneFile = newFile;
        if (phoneFile.exists()) {
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", phoneFile);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
        } else {
            // Shows the shared progress dialog; both the failure and the success callbacks below
            // dismiss it.
            setDialog(true);
            Glide.with(context).asFile()
                    .load(message.getFilePath())
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .override(Target.SIZE_ORIGINAL))
                    .into(new Target<File>() {
                        // Bare Target whose callbacks are mostly empty. Because the request sets
                        // an explicit size override, Glide does not ask getSize for dimensions.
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
                            setDialog(false);
                            Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            // Copies the whole downloaded file into the cached gif file through
                            // channels; an IOException dismisses the dialog and shows a failure
                            // toast instead of sharing.
                            try (FileOutputStream fos = new FileOutputStream(newFile);
                                 FileChannel inChannel = new FileInputStream(resource).getChannel();
                                 FileChannel outChannel = fos.getChannel()) {
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                                outChannel.close();
                                inChannel.close();
                                setDialog(false);
                                Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", newFile);
                                // Scanning adds the new file to the media store so other apps can
                                // find it.
                                MediaScannerConnection.scanFile(context, new String[]{newFile.getAbsolutePath()}, null, null);
                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
                            } catch (IOException e) {
                                e.printStackTrace();
                                setDialog(false);
                                Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void setRequest(@Nullable Request request) {

                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {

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
     * Shares a media file, downloading it first if needed. It returns without sharing when the
     * message has no phone path. Otherwise it prefers the phone file when it exists and is
     * non-empty, else a cached file named by keyPath or the message key. An existing file is
     * shared at once; a missing one is downloaded from the storage URL in filePath.
     */
    private void downloadFireBaseMedia(Message message) {
        if (message.getPhoneFilePath() == null) return;
        File phoneFile = new File(message.getPhoneFilePath());
        File newFile = message.getKeyPath() != null ? Common.getNewFile(context, message.getType(), message.getKeyPath())
                : Common.getNewFile(context, message.getType(), message.getMessage_key());
        // Fixes keyPath to the message key so later lookups build the same cached file name.
        if (message.getKeyPath() == null) message.setKeyPath(message.getMessage_key());
        if (phoneFile.exists() && phoneFile.length() > 0)
            newFile = phoneFile;
        // Audio also passes the chosen path as an "audioFile" extra. When filePath is empty it is
        // filled from audioFile, because the download below reads filePath.
        if (message.getType().equals("Audio")) {
            sharingIntent.putExtra("audioFile", newFile.getAbsolutePath());
            if (message.getFilePath() == null) message.setFilePath(message.getAudioFile());
        }
        // A zero-length file counts as missing and is downloaded again.
        if (newFile.exists() && newFile.length() > 0) {
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Uri u = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", newFile);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, u);
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));
        } else {
            setDialog(true);
            File finalNewFile = newFile;
            // getReferenceFromUrl expects a Firebase Storage URL, so filePath must already hold
            // the uploaded file's URL here.
            FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath()).getFile(newFile)
                    .addOnSuccessListener(snapshot -> {
                                setDialog(false);
                                MediaScannerConnection.scanFile(context, new String[]{finalNewFile.getAbsolutePath()}, null, null);
                                Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", finalNewFile);
                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with)));

                            }
                    )
                    .addOnFailureListener(e -> {
                                setDialog(false);
                                Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                            }
                    );
        }
    }

    /**
     * Shows or dismisses one shared progress dialog. The dialog is built on first use with the
     * progress_dialog layout. Dismissing also drops the builder, so the next show builds a fresh
     * dialog.
     */
    private void setDialog(boolean show) {
        if (builder == null) {
            builder = new AlertDialog.Builder(context);
            builder.setView(R.layout.progress_dialog);
            dialog = builder.create();
        }
        if (show) {
            dialog.show();
        } else {
            dialog.dismiss();
            builder = null;
        }
    }


    /**
     * Fills the quoted-message strip: the quoted sender's name, or the "you" string when the
     * current user sent it, then a preview chosen by the quoted type. Picture and gif types show a
     * rounded thumbnail with an icon. Audio shows only a label with the media length. Any unlisted
     * type uses the default branch: thumbnail, video icon, quoted text and length.
     */
    private void setupReplyContainer(Message message, MessageViewHolder holder) {
        if (!message.getReSenderId().equals(currentUserId))
            holder.tvReplyName.setText(message.getReSenderName());
        else
            holder.tvReplyName.setText(context.getString(R.string.you));
        holder.rlReplyContainer.setVisibility(View.VISIBLE);
        // Rows are recycled, so the icon and thumbnail from a previous message are cleared before
        // each branch sets its own.
        holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.ivReplyMedia.setVisibility(View.GONE);
        switch (message.getReType()) {
            case "Text":
                // Quoted text containing "<div" is stored as HTML and is converted to plain text
                // and trimmed before display.
                if (message.getReText().contains("<div"))
                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                    holder.replyMessage.setText(message.getReText());
                break;
            case "Picture":
                Glide.with(context)
                        .load(message.getReFileUrl())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                Drawable drawableCam = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawableCam, null, null, null);
                holder.replyMessage.setText(context.getString(R.string.picture));
                break;
            case "TextPicture":
                Glide.with(context)
                        .load(message.getReFileUrl())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                Drawable drawableTextPic = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawableTextPic, null, null, null);
                if (message.getReText().contains("<div"))
                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                    holder.replyMessage.setText(message.getReText());
                break;
            case "Gif":
                Glide.with(context).load(message.getReFileUrl())
                        .dontAnimate()
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                Drawable drawableGif = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawableGif, null, null, null);
                holder.replyMessage.setText(context.getString(R.string.picture));
                break;
            case "TextGif":
                Glide.with(context).load(message.getReFileUrl())
                        .dontAnimate()
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                Drawable drawableTextGif = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawableTextGif, null, null, null);
                if (message.getReText().contains("<div"))
                    holder.replyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                    holder.replyMessage.setText(message.getReText());
                break;
            case "Audio":
                // For example, a quoted voice note with a stored length of "0:42" reads as the
                // voice-message label followed by " (0:42)".
                String audioVoiceMsg = context.getString(R.string.voice_message) + " (" + message.getReMediaLength() + ")";
                Drawable micDark = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(micDark, null, null, null);
                holder.replyMessage.setText(audioVoiceMsg);
                break;
            case "Video":
                Glide.with(context).load(message.getReFileUrl()).into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                Drawable videocamDark = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(videocamDark, null, null, null);
                String audioVideoMsg = context.getString(R.string.video) + " (" + message.getReMediaLength() + ")";
                holder.replyMessage.setText(audioVideoMsg);
                break;
            default:
                Glide.with(context).load(message.getReFileUrl())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                Drawable videocam18dp = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                holder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(videocam18dp, null, null, null);
                String defaultMsg = message.getReText().contains("<div") ?
                        String.valueOf(Html.fromHtml(message.getReText())).trim() + " (" + message.getReMediaLength() + ")"
                        : message.getReText() + " (" + message.getReMediaLength() + ")";
                holder.replyMessage.setText(defaultMsg);
                break;
        }
    }

    /**
     * Binds a video with a caption. A message not yet uploaded is hidden entirely when it comes
     * from someone else or from the web; otherwise it is shown with its caption while uploadVideo
     * runs. An uploaded message shows its reply, caption and thumbnail, plus either a download
     * icon or the play state, depending on whether a local copy exists.
     */
    private void setupTextVideoMessage(Message message, MessageViewHolder holder) {
        if (!message.getUserId().equals(currentUserId))
            holder.tvUserName.setText(message.getUserName());

        // Reset first because a recycled row may still show the download icon or a separate time
        // from another message.
        holder.ivDownloadVideo.setVisibility(View.GONE);
        holder.tvMessageTime.setVisibility(View.GONE);
        String messageContent = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        if (!message.isIsUploaded()) {
            holder.imgVideo.setEnabled(false);
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid()) || message.isWeb()) {
                holder.llParent.setVisibility(View.GONE);
            } else {
                holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
                holder.lblVideoLength.setText(message.getVideoLength());
                holder.tvMessage.setText(messageContent);
                // "hh:mm a" is a 12-hour clock, so a message sent at 14:05 shows "02:05 PM" in an
                // English locale.
                holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                uploadVideo(message, holder);
            }

        } else {
            if (message.isIsReply()) {
                setupReplyContainer(message, holder);
            } else
                holder.rlReplyContainer.setVisibility(View.GONE);
            holder.lblVideoLength.setText(message.getVideoLength());
            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
            holder.tvMessage.setText(messageContent);
            holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.llParent.setVisibility(View.VISIBLE);
            // The thumbnail comes from the local thumbnail file when read permission is granted
            // and the file is non-empty, else from the uploaded thumbnail URL, else from the video
            // at filePath itself.
            if (message.getVideoThumbPhone() != null && groupChatActivity.getPermissionReadExternal()) {
                File fileThumb = new File(message.getVideoThumbPhone());
                if (fileThumb.exists() && fileThumb.length() != 0)
                    Glide.with(context).load(message.getVideoThumbPhone())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(holder.imgVideo);
                else if (message.getVideoThumb() != null)
                    Glide.with(context).load(message.getVideoThumb())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(holder.imgVideo);
            } else if (message.getVideoThumb() != null) {
                Glide.with(context).load(message.getVideoThumb())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.imgVideo);
            } else {
                Glide.with(context).load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.imgVideo);
            }
            // The playable file comes from the phone path if it exists, else the cached Video file
            // named by keyPath or the message key, else the remote filePath. Without write
            // permission, or with no phone path, the remote path is used directly.
            String filePath;
            if (message.getPhoneFilePath() != null && groupChatActivity.getPermissionWriteExternal()) {
                File newFile = message.getKeyPath() == null ? Common.getNewFile(context, "Video", message.getMessage_key())
                        : Common.getNewFile(context, "Video", message.getKeyPath());
                File filePhone = new File(message.getPhoneFilePath());
                if (filePhone.exists())
                    filePath = filePhone.getAbsolutePath();
                else if (newFile.exists())
                    filePath = newFile.getAbsolutePath();
                else
                    filePath = message.getFilePath();
            } else filePath = message.getFilePath();
            // Equal to the remote path means there is no local copy. The message is flagged not
            // downloaded, so a tap downloads the video instead of opening the player, and the
            // download icon is shown.
            if (filePath.equals(message.getFilePath())) {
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
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid())) {
                holder.tvUserName.setText(message.getUserName());
            }
            // During action mode a tap only toggles selection. Otherwise read permission is
            // required first, and then the video either plays or downloads depending on the flag
            // set above.
            holder.imgVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isInActionMode) {
                        if (!groupChatActivity.getPermissionReadExternal())
                            groupChatActivity.requestReadPermission();
                        else if (message.isDownloaded())
                            startVideoActivity(message, holder);
                        else
                            downloadVideo(message, holder);
                    } else {
                        selectItem(holder, message);
                    }

                }
            });

            holder.imgVideo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startActionMode(holder, message);
                    return true;
                }
            });

            // A long press on the caption copies it instead of starting action mode.
            holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyText(messageContent);
                    return true;
                }
            });

        }
    }

    /**
     * Binds a video without a caption, so the caption row is hidden and the time goes in
     * tvMessageTime. A message not yet uploaded and not from the web starts uploadVideo, and its
     * thumbnail is disabled. An uploaded one follows the same thumbnail, local-copy and tap rules
     * as setupTextVideoMessage.
     */
    private void setupVideoMessage(Message message, MessageViewHolder holder) {
        if (!message.getUserId().equals(currentUserId))
            holder.tvUserName.setText(message.getUserName());

        holder.ivDownloadVideo.setVisibility(View.GONE);
        holder.rlMessageTimeParent.setVisibility(View.GONE);
        if (!message.isIsUploaded()) {
            holder.imgVideo.setEnabled(false);
            if (!message.isWeb())
                uploadVideo(message, holder);
        } else {
            if (message.isIsReply()) {
                setupReplyContainer(message, holder);
            } else
                holder.rlReplyContainer.setVisibility(View.GONE);
            holder.llParent.setVisibility(View.VISIBLE);
            if (message.getVideoThumbPhone() != null && groupChatActivity.getPermissionReadExternal()) {
                File fileThumb = new File(message.getVideoThumbPhone());
                if (fileThumb.exists() && fileThumb.length() != 0)
                    Glide.with(context).load(message.getVideoThumbPhone())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(holder.imgVideo);
                else if (message.getVideoThumb() != null)
                    Glide.with(context).load(message.getVideoThumb())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(holder.imgVideo);
            } else if (message.getVideoThumb() != null) {
                Glide.with(context).load(message.getVideoThumb())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.imgVideo);
            } else {
                Glide.with(context).load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(holder.imgVideo);
            }
            String filePath;
            if (message.getPhoneFilePath() != null && groupChatActivity.getPermissionWriteExternal()) {
                File newFile = message.getKeyPath() == null ? Common.getNewFile(context, "Video", message.getMessage_key())
                        : Common.getNewFile(context, "Video", message.getKeyPath());
                File filePhone = new File(message.getPhoneFilePath());
                if (filePhone.exists())
                    filePath = filePhone.getAbsolutePath();
                else if (newFile.exists())
                    filePath = newFile.getAbsolutePath();
                else
                    filePath = message.getFilePath();
            } else filePath = message.getFilePath();
            if (filePath.equals(message.getFilePath())) {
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
                public void onClick(View v) {
                    if (!isInActionMode) {
                        if (!groupChatActivity.getPermissionReadExternal())
                            groupChatActivity.requestReadPermission();
                        else if (message.isDownloaded())
                            startVideoActivity(message, holder);
                        else
                            downloadVideo(message, holder);
                    } else {
                        selectItem(holder, message);
                    }

                }
            });

            holder.imgVideo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startActionMode(holder, message);
                    return true;
                }
            });

        }

    }

    /**
     * Downloads the remote video through Glide as a file and copies it into the cached Video file
     * named by keyPath, setting keyPath to the message key when it was missing. On success the
     * file is scanned and the row switches to the playable state; on failure the row is re-enabled
     * and a toast shown.
     */
    private void downloadVideo(Message message, MessageViewHolder holder) {
        holder.pbUploading.setVisibility(View.VISIBLE);
        holder.tvUploadProgress.setVisibility(View.VISIBLE);
        // Disabled so repeated taps do not start parallel downloads; every completion path enables
        // it again.
        holder.imgVideo.setEnabled(false);
        holder.tvUploadProgress.setText(context.getString(R.string.downloading_media));
        File file;
        if (message.getKeyPath() == null) {
            file = Common.getNewFile(context, "Video", message.getMessage_key());
            message.setKeyPath(message.getMessage_key());
        } else
            file = Common.getNewFile(context, "Video", message.getKeyPath());
        Glide.with(context).asFile().load(message.getFilePath())
                .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL))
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
                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                        try (FileOutputStream fos = new FileOutputStream(file);
                             FileChannel inChannel = new FileInputStream(resource).getChannel();
                             FileChannel outChannel = fos.getChannel()) {
                            // Copies the downloaded file's bytes into the cached video file.
                            inChannel.transferTo(0, inChannel.size(), outChannel);
                            outChannel.close();
                            inChannel.close();
                            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                            holder.pbUploading.setVisibility(View.GONE);
                            holder.tvUploadProgress.setVisibility(View.GONE);
                            holder.imgVideo.setEnabled(true);
                            holder.imgPlay.setVisibility(View.VISIBLE);
                            holder.ivDownloadVideo.setVisibility(View.GONE);
                            // The in-memory flag lets the next tap open the player without
                            // rebinding the row.
                            message.setDownloaded(true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            holder.pbUploading.setVisibility(View.GONE);
                            holder.tvUploadProgress.setVisibility(View.GONE);
                            holder.imgVideo.setEnabled(true);
                            Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Nullable
                    @Override
                    public Request getRequest() {
                        return null;
                    }

                    @Override
                    public void setRequest(@Nullable Request request) {

                    }

                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {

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
     * Opens the video player with the sender, receiver, time and adapter position. The thumbnail
     * extra is added only when the message has a local thumbnail path: the local file if
     * non-empty, else the uploaded thumbnail URL. The video path is the phone file when it exists
     * and is non-empty, otherwise the remote filePath.
     */
    private void startVideoActivity(Message message, MessageViewHolder holder) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("SenderName", message.getUserName());
        intent.putExtra("ReceiverId", message.getReceiverId());
        intent.putExtra("MessageTime", DateFormat.format("hh:mm a", message.getMessageTime()));
        intent.putExtra("AdapterPosition", holder.getAdapterPosition());
        if (message.getVideoThumbPhone() != null) {
            File fileThumb = new File(message.getVideoThumbPhone());
            if (fileThumb.exists() && fileThumb.length() != 0)
                intent.putExtra("VideoThumb", message.getVideoThumbPhone());
            else if (message.getVideoThumb() != null)
                intent.putExtra("VideoThumb", message.getVideoThumb());
        }
        File filePhone = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

        if (filePhone.exists() && filePhone.length() != 0) {
            intent.putExtra("VideoPath", message.getPhoneFilePath());
        } else
            intent.putExtra("VideoPath", message.getFilePath());
        intent.putExtra("VideoDuration", message.getVideoLength());
        context.startActivity(intent);
    }

    /**
     * Shows the local video dimmed with upload progress, keeps the screen on, then compresses
     * filePath into the phone path at medium quality. Success and failure both continue to
     * uploadVideoRef, which learns whether the compressed file can be used. A source file of zero
     * length, which includes a missing file, returns before compression starts.
     */
    private void uploadVideo(Message message, MessageViewHolder holder) {
        groupChatActivity.keepScreenOn();
        holder.tvMessageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        holder.lblVideoLength.setText(message.getVideoLength());
        holder.pbUploading.setVisibility(View.VISIBLE);
        holder.tvUploadProgress.setVisibility(View.VISIBLE);
        Glide.with(context).load(message.getFilePath())
                .transform(new FitCenter(), new RoundedCorners(20))
                .into(holder.imgVideo);
        holder.imgVideo.setImageAlpha(100);
        holder.imgVideo.setEnabled(false);
        File newFile = new File(message.getFilePath());
        if (newFile.length() == 0) return;
        // The compressor writes its output to message.getPhoneFilePath(), which uploadVideoRef
        // later reads as the compressed file.
        VideoCompressor.start(null, null, message.getFilePath(), message.getPhoneFilePath(),
                new CompressionListener() {
                    @Override
                    public void onSuccess() {
                        uploadVideoRef(message, holder, true);
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(String failureMessage) {
                        uploadVideoRef(message, holder, false);
                    }

                    @Override
                    public void onProgress(float percent) {
                        // The float percent is truncated for display, so 42.7 shows as "42%".
                        holder.pbUploading.setProgress((int) percent);
                        holder.tvUploadProgress.setText((int) percent + "%");
                    }

                    @Override
                    public void onCancelled() {
                    }
                }, new Configuration(VideoQuality.MEDIUM, true, false, null, null, null));

    }
    /**
     * Uploads a video in stages. A thumbnail is made from filePath, saved as a PNG and uploaded;
     * its URL goes into videoThumb. Next, the compressed or original video is uploaded. The
     * message is then marked uploaded, with the download URL as filePath and one local copy kept
     * as the phone path. Finally it is written to the sender's node and copied, with a bookmark,
     * to each other participant. Errors thrown on the way show a toast and clear the screen-on
     * flag.
     */
    private void uploadVideoRef(Message message, MessageViewHolder holder, boolean success) {
        try {
            //get video file reference
            DatabaseReference videoReference = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupId).child("chat").child(currentUserId)
                    .child(message.getMessage_key());
            // The message key names both storage objects: "<key>" for the video and "<key>thumb"
            // for its thumbnail, under GroupChats/<group>/Videos.
            String messageKey = message.getMessage_key();
            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Videos").child(messageKey);
            //get video thumbnail reference
            String messageKeyThumb = message.getMessage_key() + "thumb";
            StorageReference storageReferenceThumb = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Videos").child(messageKeyThumb);
            //generate thumbnail bitmap
            StorageMetadata metadata = new StorageMetadata.Builder().setContentType("video/mp4").build();
            // MINI_KIND asks Android for a small thumbnail frame; it returns null when the video
            // cannot be decoded.
            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            //create thumbnail from bitmap
            File newFile = Common.getNewFile(context, "Picture", "");
            // Opens the thumbnail file before checking the bitmap, so the null branch still closes
            // the stream before returning.
            FileOutputStream fos = new FileOutputStream(newFile);
            // Without a thumbnail the upload goes no further and only the screen-on flag is
            // cleared.
            if (bMap == null) {
                fos.close();
                groupChatActivity.clearFlags();
                return;
            }
            // PNG is lossless, so Android ignores the quality value of 90.
            bMap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
//set new thumbnail absolute path
            message.setVideoThumbPhone(newFile.getAbsolutePath());

//upload thumbnail first
            UploadTask uploadThumbTask = storageReferenceThumb.putFile(FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", newFile));
            // Shows the thumbnail's share of bytes sent, rounded to whole percent; 512 of 2048
            // bytes shows "25%".
            uploadThumbTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                    holder.tvUploadProgress.setText(String.format(Locale.getDefault(), "%.0f%%", 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount()));

                }
            });
            uploadThumbTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {

                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // A failed thumbnail upload shows a toast here, and the video upload below is
                    // skipped because the resulting task is not successful.
                    if (!task.isSuccessful()) {
                        Toast.makeText(context, context.getString(R.string.video_upload_error), Toast.LENGTH_LONG).show();//Uh-oh, an error occurred!
                        return null;
                    }
                    return storageReferenceThumb.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
//video upload start
                        String videoUrl = task.getResult().toString();
                        String phoneVideoFilePath = message.getPhoneFilePath();
                        String filePath = message.getFilePath();
                        File fileVideo = new File(phoneVideoFilePath);
                        File fileOriginal = new File(filePath);
                        // Stores the uploaded thumbnail URL on the message before the video itself
                        // is uploaded.
                        message.setVideoThumb(videoUrl);
//get uri from compressed file
                        Uri videoUri;
                        // The compressed file is uploaded only when compression succeeded and its
                        // length is not 140 bytes; otherwise the original file at filePath is
                        // uploaded.
                        if (success && fileVideo.length() != 140)
                            videoUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", fileVideo);
                        else
                            videoUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", fileOriginal);
                        // Grants this app read access to the FileProvider URI it is about to hand
                        // to the storage upload.
                        context.grantUriPermission(context.getPackageName(), videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        UploadTask uploadVideoTask = storageReference.putFile(videoUri, metadata);
                        uploadVideoTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                                // Same whole-percent display as the thumbnail upload, now for the
                                // video's bytes.
                                holder.tvUploadProgress.setText(String.format(Locale.getDefault(), "%.0f%%", 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount()));
                            }
                        });
                        uploadVideoTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                // Throwing passes the upload error on, so the completion listener
                                // below sees a failed task.
                                if (!task.isSuccessful()) {
                                    throw task.getException();
                                }
                                // Continue with the task to get the download URL
                                return storageReference.getDownloadUrl();
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                // A failed video upload shows a toast and clears the screen-on
                                // flag, leaving the message not uploaded.
                                if (!task.isSuccessful()) {
                                    Toast.makeText(context, context.getString(R.string.video_upload_error), Toast.LENGTH_SHORT).show();
                                    groupChatActivity.clearFlags();
                                    return;
                                }
                                holder.pbUploading.setVisibility(View.GONE);
                                Uri downloadUri = task.getResult();
                                Bookmarks friendBookmark;
                                // A plain video's bookmark shows the "video" label; a video with a
                                // caption shows the caption text instead.
                                if (message.getType().equals("Video"))
                                    friendBookmark = new Bookmarks(groupEmail, null, 0,
                                            "GroupChat", groupName, currentUserId, groupImage, context.getString(R.string.video), message.getType(), "");
                                else
                                    friendBookmark = new Bookmarks(groupEmail, null, 0,
                                            "GroupChat", groupName, currentUserId, groupImage, message.getTextMessage(), message.getType(), "");
                                friendBookmark.setCreatorId(creatorId);
                                message.setUploaded(true);
                                // From here filePath holds the download URL, while the local
                                // original path survives only in the filePath variable captured
                                // above.
                                message.setFilePath(downloadUri.toString());
                                // For gallery picks the original file is kept as the phone path
                                // and the compressed copy is deleted. Otherwise the compressed
                                // copy is kept and the original is deleted. A deleted file is
                                // rescanned so the media store drops it.
                                if (message.isIsFromGallery()) {
                                    message.setPhoneFilePath(filePath);
                                    if (new File(phoneVideoFilePath).delete())
                                        MediaScannerConnection.scanFile(context, new String[]{message.getPhoneFilePath()}, null, null);
                                } else {
                                    message.setPhoneFilePath(phoneVideoFilePath);
                                    if (new File(filePath).delete())
                                        MediaScannerConnection.scanFile(context, new String[]{message.getFilePath()}, null, null);
                                }

                                MediaScannerConnection.scanFile(context, new String[]{message.getPhoneFilePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {

                                    }
                                });
                                // Participant copies are written only after the sender's own write
                                // completes. Each participant's bookmark is written after that
                                // participant's message write completes.
                                videoReference.setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        for (User user : groupChatActivity.getParticipantsList()) {
                                            if (!user.getUserId().equals(currentUserId)) {
                                                // Participants flagged as invited cause the
                                                // creator's name to be set on the shared bookmark
                                                // object before their copy is written.
                                                if (user.isInvite())
                                                    friendBookmark.setCreatorName(groupChatActivity.getCreatorName());
                                                participantChatRef.child(user.getUserId()).child(message.getMessage_key()).setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        participantBookmarkRef.child(user.getUserId()).child("Chat_Bookmarks").child(groupId).setValue(friendBookmark);
                                                    }
                                                });
                                            }

                                        }
                                        // Runs once all participant writes have been started,
                                        // without waiting for them to finish.
                                        groupChatActivity.clearFlags();
                                    }

                                });

                            }

                        });
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.video_upload_error), Toast.LENGTH_SHORT).show();
            groupChatActivity.clearFlags();
        }
    }

    /**
     * Binds a picture with a caption. A message not yet uploaded shows only its caption and time,
     * and starts uploadPicture when the current user sent it and it is not from the web. An
     * uploaded one shows its reply, the local or remote image (animated when the phone path is a
     * gif), and handlers for viewing, selection and copying the caption.
     */
    private void setupTextPictureMessage(Message message, MessageViewHolder holder) {
        if (!message.getUserId().equals(currentUserId))
            holder.tvUserName.setText(message.getUserName());

        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.GONE);
        holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
        holder.tvMessageTime.setVisibility(View.GONE);
        // Edited text takes priority over the original caption.
        String messageContent = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        holder.tvMessage.setText(messageContent);
        holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

        if (!message.isIsUploaded()) {
            if (message.getUserId().equals(currentUserId) && !message.isWeb())
                uploadPicture(message, holder);
        } else {
            if (message.isIsReply()) {
                setupReplyContainer(message, holder);
            } else
                holder.rlReplyContainer.setVisibility(View.GONE);
            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
            holder.tvMessageTime.setVisibility(View.GONE);
            holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.llParent.setVisibility(View.VISIBLE);
            holder.ivPicture.requestLayout();
            // With write permission and a phone path, the image comes from the phone file, else
            // the cached Picture file named by keyPath or the message key, else the remote URL.
            if (message.getPhoneFilePath() != null && groupChatActivity.getPermissionWriteExternal()) {
                File newFile = message.getKeyPath() == null ? Common.getNewFile(context, "Picture", message.getMessage_key())
                        : Common.getNewFile(context, "Picture", message.getKeyPath());
                File filePhone = new File(message.getPhoneFilePath());
                String filePath;
                if (filePhone.exists())
                    filePath = filePhone.getAbsolutePath();
                else if (newFile.exists())
                    filePath = newFile.getAbsolutePath();
                else
                    filePath = message.getFilePath();

                // A phone path containing ".gif" is animated through loadGif and shows the credit
                // view. The replay button stays hidden until the animation finishes its loops.
                if (message.getPhoneFilePath().contains(".gif")) {
                    holder.ibPlayGif.setVisibility(View.GONE);
                    holder.tvGiphy.setVisibility(View.VISIBLE);
                    holder.ibPlayGif.setOnClickListener(v -> {
                        if (!isInActionMode) {
                            holder.ibPlayGif.setVisibility(View.GONE);
                            loadGif(filePath, holder);
                        }
                    });
                    loadGif(filePath, holder);
                } else {
                    // If the local file fails to load, Glide falls back to the remote URL.
                    Glide.with(context).load(filePath)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(message.getFilePath()))
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(16)))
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
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid()))
                holder.tvUserName.setText(message.getUserName());
            holder.pbUploading.setVisibility(View.GONE);
            // During action mode a tap toggles selection; otherwise it opens the full-screen image
            // viewer.
            holder.ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isInActionMode)
                        startViewImageActivity(message);
                    else
                        selectItem(holder, message);
                }
            });

            holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startActionMode(holder, message);
                    return true;
                }
            });

            holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyText(messageContent);
                    return true;
                }
            });

        }

    }

    /**
     * Binds a picture without a caption, so the caption row is hidden and the time goes in
     * tvMessageTime. A message not yet uploaded starts uploadPicture only when the current user
     * sent it and it is not from the web. Otherwise the row binds only when the message is marked
     * uploaded, using the same local-file and gif rules as setupTextPictureMessage.
     */
    private void setupPictureMessage(Message message, MessageViewHolder holder) {

        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.GONE);
        holder.rlMessageTimeParent.setVisibility(View.GONE);
        holder.tvMessageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        if (!message.getUserId().equals(currentUserId))
            holder.tvUserName.setText(message.getUserName());

        if (!message.isIsUploaded() && message.getUserId().equals(currentUserId) && !message.isWeb())
            uploadPicture(message, holder);
        else if (message.isIsUploaded()) {
            if (message.isIsReply()) {
                setupReplyContainer(message, holder);
            } else
                holder.rlReplyContainer.setVisibility(View.GONE);
            holder.llParent.setVisibility(View.VISIBLE);
            holder.ivPicture.requestLayout();
            if (message.getPhoneFilePath() != null && groupChatActivity.getPermissionWriteExternal()) {
                File newFile = message.getKeyPath() == null ? Common.getNewFile(context, "Picture", message.getMessage_key())
                        : Common.getNewFile(context, "Picture", message.getKeyPath());
                File filePhone = new File(message.getPhoneFilePath());
                String filePath;
                if (filePhone.exists())
                    filePath = filePhone.getAbsolutePath();
                else if (newFile.exists())
                    filePath = newFile.getAbsolutePath();
                else
                    filePath = message.getFilePath();
                // Gif phone paths use fit-centre scaling and are animated through loadGif.
                if (message.getPhoneFilePath().contains(".gif")) {
                    holder.ibPlayGif.setVisibility(View.GONE);
                    holder.tvGiphy.setVisibility(View.VISIBLE);
                    holder.ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.ivPicture.requestLayout();
                    holder.ibPlayGif.setOnClickListener(v -> {
                        if (!isInActionMode) {
                            holder.ibPlayGif.setVisibility(View.GONE);
                            loadGif(filePath, holder);
                        }
                    });
                    loadGif(filePath, holder);
                } else {
                    Glide.with(context).load(filePath)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(message.getFilePath()))
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .placeholder(R.drawable.ic_gallery_white)
                            .into(holder.ivPicture);
                }

            } else {
                // Without a local copy, the remote image is shown, with the gallery icon used both
                // as placeholder and on error.
                Glide.with(context).load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .error(Glide.with(context).load(R.drawable.ic_gallery_white))
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .placeholder(R.drawable.ic_gallery_white)
                        .into(holder.ivPicture);
            }
            holder.ivPicture.setImageAlpha(255);
            holder.ivPicture.setEnabled(true);
            holder.pbUploading.setVisibility(View.GONE);
            holder.ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isInActionMode)
                        startViewImageActivity(message);
                    else
                        selectItem(holder, message);
                }
            });

            holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startActionMode(holder, message);
                    return true;
                }
            });

        }
    }

    /**
     * Loads filePath as an animated gif limited to four loops. When the animation ends, the replay
     * button becomes visible; tapping it calls loadGif again. Both listener callbacks return
     * false, so Glide still puts the result or error onto the view itself.
     */
    private void loadGif(String filePath, MessageViewHolder holder) {
        Glide.with(context).asGif()
                .load(filePath)
                .transform(new FitCenter(), new RoundedCorners(20))
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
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
     * Opens the full-screen image viewer with the sender and a "MMM d, hh:mm a" time. With write
     * permission the image is the phone file if it exists, else the cached Picture file, else the
     * remote URL, and keyPath is set to the message key when missing. Without write permission the
     * remote URL is used directly.
     */
    private void startViewImageActivity(Message message) {
        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.putExtra("senderName", message.getUserName());
        intent.putExtra("sentTime", DateFormat.format("MMM d, hh:mm a", message.getMessageTime()));
        if (groupChatActivity.getPermissionWriteExternal()) {
            File file;
            if (message.getKeyPath() == null) {
                file = Common.getNewFile(context, "Picture", message.getMessage_key());
                message.setKeyPath(message.getMessage_key());
            } else
                file = Common.getNewFile(context, "Picture", message.getKeyPath());
            // A null phone path becomes File(""), which does not exist, so the cached file is
            // checked next.
            File filePhone = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
            String filePath;
            if (filePhone.exists())
                filePath = filePhone.getAbsolutePath();
            else if (file.exists())
                filePath = file.getAbsolutePath();
            else
                filePath = message.getFilePath();

            intent.putExtra("image", filePath);

        } else {
            intent.putExtra("image", message.getFilePath());

        }
        context.startActivity(intent);

    }

    /**
     * Uploads the local image at filePath as image/jpeg to GroupChats/<group>/Images/<message
     * key>. It then stores the download URL in filePath, marks the message uploaded and writes it
     * to the sender's node. After that write it deletes the local original of gallery picks and
     * copies the message, with a bookmark, to each other participant.
     */
    private void uploadPicture(Message message, MessageViewHolder holder) {
        //get picture file reference
        DatabaseReference imgReference = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupId).child("chat").child(currentUserId)
                .child(message.getMessage_key());
        String messageKey = message.getMessage_key();
        StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Images").child(messageKey);
        //get picture uri
        File fileImage = new File(message.getFilePath());
        // A zero-length file, which includes a missing one, returns before any progress is shown.
        if (fileImage.length() == 0)
            return;
        Uri file = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", fileImage);
        StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpeg").build();
        holder.pbUploading.setVisibility(View.VISIBLE);
        Glide.with(context).load(message.getFilePath())
                .transform(new FitCenter(), new RoundedCorners(20))
                .into(holder.ivPicture);
        // The picture is dimmed and disabled while uploading; setupPictureMessage restores full
        // opacity once the message binds as uploaded.
        holder.ivPicture.setImageAlpha(100);
        holder.ivPicture.setEnabled(false);
        if (!fileImage.exists()) return;
        UploadTask uploadTask = storageReference.putFile(file, metadata);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
            }
        });
        // Turns a successful upload into a request for the file's download URL; a failed upload
        // leads to an unsuccessful task, which the completion listener ignores.
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    return null;
                }
                return storageReference.getDownloadUrl();
            }

        }).addOnCompleteListener(new OnCompleteListener<Uri>() {

            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    holder.pbUploading.setVisibility(View.GONE);
                    Uri downloadUri = task.getResult();
                    Bookmarks friendBookmark;
                    // A plain picture's bookmark shows the "picture" label; a picture with a
                    // caption shows the caption.
                    if (message.getType().equals("Picture"))
                        friendBookmark = new Bookmarks(groupEmail, null, 0,
                                "GroupChat", groupName, currentUserId, groupImage, context.getString(R.string.picture), message.getType(), "");
                    else
                        friendBookmark = new Bookmarks(groupEmail, null, 0,
                                "GroupChat", groupName, currentUserId, groupImage, message.getTextMessage(), message.getType(), "");

                    friendBookmark.setCreatorId(creatorId);
                    // The local path is saved before filePath is overwritten with the download
                    // URL, so the gallery copy can still be deleted afterwards.
                    String imageCameraPath = message.getFilePath();
                    message.setUploaded(true);
                    message.setFilePath(downloadUri.toString());
                    imgReference.setValue(message)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Only gallery picks have their local file deleted, after the
                                    // sender's write completes, and the deletion is scanned so the
                                    // media store drops it.
                                    if (message.isIsFromGallery()) {
                                        File file = new File(imageCameraPath);
                                        if (file.delete()) {
                                            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                                        }
                                    }
                                    // Each participant other than the sender gets the message
                                    // under their chat node, and then the group bookmark once that
                                    // write completes.
                                    for (User user : groupChatActivity.getParticipantsList()) {
                                        if (!user.getUserId().equals(currentUserId)) {
                                            if (user.isInvite())
                                                friendBookmark.setCreatorName(groupChatActivity.getCreatorName());
                                            participantChatRef.child(user.getUserId()).child(message.getMessage_key())
                                                    .setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    participantBookmarkRef.child(user.getUserId()).child("Chat_Bookmarks").child(groupId).setValue(friendBookmark);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                }
            }
        });

    }

    /**
     * Binds a plain text message: the sender name for others' messages, a 12-hour time, the edited
     * or original text, an emoji-aware text size, the reply strip, and copy on long press.
     */
    private void setupTextMessage(Message message, MessageViewHolder holder) {

        if (!message.getUserId().equals(currentUserId))
            holder.messageUser.setText(message.getUserName());
        holder.messageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        String messageContent = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        holder.messageText.setText(messageContent);
        // Emoji-only text is enlarged: a single emoji uses l_emoji and several use m_emoji. Any
        // other text uses s_emoji.
        if (AXEmojiUtils.isOnlyEmojis(messageContent)) {
            if (AXEmojiUtils.getEmojisCount(messageContent) > 1)
                holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.m_emoji));
            else holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.l_emoji));
        } else
            holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.s_emoji));
        if (message.isIsReply()) {
            setupReplyContainer(message, holder);
        } else
            holder.rlReplyContainer.setVisibility(View.GONE);
        holder.messageText.setOnLongClickListener(v -> {
                copyText(messageContent);
                return true;
        });
    }

    /**
     * Binds a gif, with a caption for "TextGif". No upload happens here. With write permission the
     * cached Gif file named by keyPath or the message key is used when it exists, otherwise the
     * remote URL.
     */
    private void setupGifMessage(Message message, MessageViewHolder holder) {
        if (!message.getUserId().equals(currentUserId))
            holder.tvUserName.setText(message.getUserName());
        holder.ibPlayGif.setVisibility(View.GONE);
        holder.tvGiphy.setVisibility(View.VISIBLE);
        holder.ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.ivPicture.requestLayout();
        // Only captioned gifs show the caption row; plain gifs hide it and put the time in
        // tvMessageTime.
        if (message.getType().equals("TextGif")) {
            String messageContent = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
            holder.rlMessageTimeParent.setVisibility(View.VISIBLE);
            holder.tvMessageTime.setVisibility(View.GONE);
            holder.tvMessage.setText(messageContent);
            holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyText(messageContent);
                    return true;
                }
            });

        } else {
            holder.rlMessageTimeParent.setVisibility(View.GONE);
            holder.tvMessageTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        }
        if (message.isIsReply()) {
            setupReplyContainer(message, holder);
        } else
            holder.rlReplyContainer.setVisibility(View.GONE);
        holder.llParent.setVisibility(View.VISIBLE);
        String filePath;
        if (groupChatActivity.getPermissionWriteExternal()) {
            String newPath = message.getKeyPath();
            File newFile = Common.getNewFile(context, "Gif", newPath != null ? newPath : message.getMessage_key());
            if (newFile.exists())
                filePath = newFile.getAbsolutePath();
            else filePath = message.getFilePath();
        } else {
            filePath = message.getFilePath();
        }
        // Starts the animation; the replay button appears when its four loops end.
        loadGif(filePath, holder);
        holder.ivPicture.setImageAlpha(255);
        holder.ivPicture.setEnabled(true);
        holder.pbUploading.setVisibility(View.GONE);
        holder.ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInActionMode)
                    startViewImageActivity(message);
                else
                    selectItem(holder, message);

            }
        });

        holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActionMode(holder, message);
                return true;
            }
        });

        // The replay button restarts the animation from the same path chosen above, unless action
        // mode is on.
        holder.ibPlayGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isInActionMode) {
                    holder.ibPlayGif.setVisibility(View.GONE);
                    loadGif(filePath, holder);
                }
            }
        });
    }

    /**
     * Binds a voice message. getAudioLength must hold an integer number of milliseconds, since it
     * is parsed for the duration label. A message not yet uploaded disables play and starts
     * uploadAudio unless it came from the web. An uploaded one enables the play button, which
     * routes ogg files to ExoPlayer and everything else to the shared MediaPlayer.
     */
    private void setupAudioMessage(Message message, MessageViewHolder holder) {

        if (!message.getUserId().equals(currentUserId))
            holder.tvUserName.setText(message.getUserName());

        holder.tvTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        // For example, a length of "65000" shows " 1:05".
        holder.tvAudioDuration.setText(getAudioTime(Integer.parseInt(message.getAudioLength())));

        if (!message.isIsUploaded()) {
            holder.ibPlayAudio.setEnabled(false);
            if (!message.isWeb())
                uploadAudio(message, holder);
        } else {
            if (message.isIsReply()) {
                setupReplyContainer(message, holder);
            } else
                holder.rlReplyContainer.setVisibility(View.GONE);
            holder.llParent.setVisibility(View.VISIBLE);
            holder.ibPlayAudio.setEnabled(true);
            holder.pbUploading.setVisibility(View.GONE);
            holder.ibPlayAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Files whose phone path contains "ogg" are played through the shared
                    // ExoPlayer, with its PlayerView shown. All other audio uses the MediaPlayer
                    // path with the custom play button and seek bar. A null phone path also
                    // takes the MediaPlayer path.
                    if (message.getPhoneFilePath() != null && message.getPhoneFilePath().contains("ogg")) {
                        // The ExoPlayer source is the cached Audio file if it exists and is
                        // non-empty, else the phone file, else the remote audioFile URL.
                        File newFile = message.getKeyPath() != null ? Common.getNewFile(context, "Audio", message.getKeyPath())
                                : Common.getNewFile(context, "Audio", message.getMessage_key());
                        File filePhone = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

                        holder.playerView.setVisibility(View.VISIBLE);
                        // One ExoPlayer serves all ogg rows. Setting a new media item replaces
                        // whatever another row was playing.
                        if (player == null)
                            player = new ExoPlayer.Builder(context).build();
                        holder.playerView.setPlayer(player);
                        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(newFile.exists() && newFile.length() > 0 ? newFile.getAbsolutePath()
                                : filePhone.exists() && filePhone.length() > 0 ? filePhone.getAbsolutePath() : message.getAudioFile()));
                        player.setMediaItem(mediaItem);
                        player.prepare();
                        player.setPlayWhenReady(true);
                        if (playerListener != null)
                            player.removeListener(playerListener);
                        playerListener = new Player.Listener() {
                            @Override
                            public void onPlaybackStateChanged(int playbackState) {
                                // The row's icon follows the player: play icon and screen-on
                                // cleared when playback ends, pause icon and screen kept on when
                                // ready.
                                if (playbackState == Player.STATE_ENDED) {
                                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                                    groupChatActivity.clearFlags();
                                } else if (playbackState == Player.STATE_READY) {
                                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
                                    groupChatActivity.keepScreenOn();
                                }

                            }
                        };
                        player.addListener(playerListener);
                    } else {
                        // Non-ogg audio hides the PlayerView. The icon is switched from
                        // mStartPlaying before onPlay, which may correct it when another row was
                        // playing.
                        holder.playerView.setVisibility(View.GONE);
                        if (mStartPlaying) {
                            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
                            groupChatActivity.keepScreenOn();
                        } else {
                            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                        }
                        onPlay(mStartPlaying, message, holder);
                    }
                }
            });

        }
    }

    /**
     * With no MediaPlayer, it creates one, picks a source and prepares it asynchronously; playback
     * starts in onPrepared. With an existing, paused player, it resumes directly and requests
     * audio focus. Either way it installs the seek bar and completion listeners. A missing source
     * or an exception releases the player, resets the icon and shows an error toast.
     */
    private void startPlaying(Message message, MessageViewHolder holder) {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                File newFile = message.getKeyPath() != null ? Common.getNewFile(context, "Audio", message.getKeyPath())
                        : Common.getNewFile(context, "Audio", message.getMessage_key());
                File filePhone = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
                String filePath;
                // The source is the cached Audio file if non-empty, else the phone file if
                // non-empty, else the audioFile URL, else filePath.
                if (newFile.exists() && newFile.length() > 0)
                    filePath = newFile.getAbsolutePath();
                else if (filePhone.exists() && filePhone.length() > 0)
                    filePath = filePhone.getAbsolutePath();
                else if (message.getAudioFile() != null)
                    filePath = message.getAudioFile();
                else
                    filePath = message.getFilePath();
                if (filePath == null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                    groupChatActivity.clearFlags();
                    Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();
                    return;
                }
                // prepareAsync returns at once; start, seeking and focus requests happen in
                // onPrepared.
                mediaPlayer.setDataSource(context, Uri.parse(filePath));
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                mediaPlayer.release();
                mediaPlayer = null;
                holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                groupChatActivity.clearFlags();
                Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // Resume path: the player was paused, so it continues from its own position and the
            // seek bar loop restarts.
            mediaPlayer.start();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            changeSeekBar(holder);
        }

        holder.sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the progress updates from changeSeekBar are
                // ignored.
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
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // A fresh player starts where the seek bar stands, so a row whose bar was dragged
                // first begins from that point, and a reset bar starts at zero.
                mediaPlayer.seekTo(holder.sbAudio.getProgress());
                mediaPlayer.start();
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                // The bar's maximum is the duration in milliseconds, matching the units of
                // getCurrentPosition.
                holder.sbAudio.setMax(mp.getDuration());
                changeSeekBar(holder);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the player is released, the update loop stopped, and the row reset
                // to zero with its full duration shown. Audio focus is dropped and the next tap
                // starts playback again.
                mediaPlayer.release();
                mediaPlayer = null;
                handler.removeCallbacks(runnable);
                holder.sbAudio.setOnSeekBarChangeListener(null);
                holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                holder.sbAudio.setProgress(0);
                holder.tvAudioDuration.setText(getAudioTime(playingAudioLength));
                if (mAudioManager != null)
                    mAudioManager.abandonAudioFocus(null);
                groupChatActivity.clearFlags();
                mStartPlaying = true;
            }
        });
    }

    /**
     * Copies the player's position to the bar. While the player is playing, it posts a runnable
     * that calls this method again and updates the time label. The loop ends once playback stops
     * or the runnable is removed.
     */
    private void changeSeekBar(MessageViewHolder holder) {

        if (mediaPlayer != null)
            holder.sbAudio.setProgress(mediaPlayer.getCurrentPosition());
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Each pass replaces the static runnable, so removeCallbacks always targets the most
            // recently posted one.
            runnable = new Runnable() {
                @Override
                public void run() {
                    changeSeekBar(holder);
                    holder.tvAudioDuration.setText(getAudioTime(mediaPlayer.getCurrentPosition()));
                }
            };
            handler.postDelayed(runnable, 0);
        }
    }

    /**
     * If a MediaPlayer exists and the tapped row is not the one playing, the other row is stopped
     * and reset, and playback is forced to start on the tapped row. For example, with row 3
     * playing, a tap on row 7 stops row 3 and starts row 7. Otherwise start decides between
     * starting and pausing.
     */
    private void onPlay(boolean start, Message message, MessageViewHolder holder) {
        if (mediaPlayer != null && playingPosition != holder.getAdapterPosition()) {
            stopPlaying(playingHolder);
            playingHolder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
            playingHolder.tvAudioDuration.setText(getAudioTime(playingAudioLength));
            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_pause);
            start = true;
        }
        if (start) {
            playingPosition = holder.getAdapterPosition();
            playingAudioLength = Integer.parseInt(message.getAudioLength());
            playingHolder = holder;
            startPlaying(message, holder);
            // startPlaying leaves mediaPlayer null only when it failed, in which case the next tap
            // tries to start again.
            mStartPlaying = mediaPlayer == null;
        } else {
            groupChatActivity.clearFlags();
            pausePlaying(holder);
            mStartPlaying = true;
        }
    }

    /**
     * Releases the player and resets the given row's seek bar and icon, dropping audio focus. It
     * does nothing when no player exists.
     */
    private void stopPlaying(MessageViewHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            holder.sbAudio.setOnSeekBarChangeListener(null);
            holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
            holder.sbAudio.setProgress(0);
            if (mAudioManager != null)
                mAudioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Releases both players: the MediaPlayer row is reset to zero with its full duration shown,
     * and ExoPlayer and its listener are dropped so the next ogg tap builds a new one.
     * mStartPlaying is reset either way.
     */
    public void stopMediaplayer() {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            if (playingHolder != null) {
                playingHolder.sbAudio.setOnSeekBarChangeListener(null);
                playingHolder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                playingHolder.sbAudio.setProgress(0);
                playingHolder.tvAudioDuration.setText(getAudioTime(playingAudioLength));
            }
            if (mAudioManager != null)
                mAudioManager.abandonAudioFocus(null);
        }

        if (player != null) {
            player.release();
            player = null;
            playerListener = null;
        }
        mStartPlaying = true;
    }

    /**
     * Pauses when the tapped row is the one playing, keeping the player so the next tap resumes.
     * Otherwise it stops the row that is playing.
     */
    private void pausePlaying(MessageViewHolder holder) {
        if (mediaPlayer != null) {
            if (playingPosition == holder.getAdapterPosition()) {
                mediaPlayer.pause();
                handler.removeCallbacks(runnable);
                holder.sbAudio.setOnSeekBarChangeListener(null);
                holder.ibPlayAudio.setBackgroundResource(R.drawable.ic_play_arrow);
                mStartPlaying = true;
                if (mAudioManager != null)
                    mAudioManager.abandonAudioFocus(null);
            } else {
                stopPlaying(playingHolder);
            }
        }
    }

    /**
     * Formats milliseconds as minutes and remaining seconds, with the minutes padded to two
     * characters. For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "
     * 2:05".
     */
    private String getAudioTime(int milliseconds) {
        return String.format(Locale.getDefault(), "%2d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
        );
    }

    /**
     * Uploads the local voice file at audioFile as audio/m4a to GroupChats/<group>/Audios/<message
     * key>. On success the local path moves to phoneFilePath and the download URL goes into
     * audioFile and filePath. The message is then marked uploaded, written to the sender's node,
     * and copied with a bookmark to each other participant. A failure hides the progress bar and
     * shows an error toast.
     */
    private void uploadAudio(Message message, MessageViewHolder holder) {
        holder.tvAudioDuration.setText(getAudioTime(Integer.parseInt(message.getAudioLength())));
        //get audio file reference
        DatabaseReference audioDatabaseRef = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupId).child("chat").child(currentUserId)
                .child(message.getMessage_key());
        // A zero-length audio file, which includes a missing one, stops here before any progress
        // is shown.
        String messageKey = message.getMessage_key();
        //get audio uri
        if (new File(message.getAudioFile()).length() == 0)
            return;
        Uri file = Uri.fromFile(new File(message.getAudioFile()));
        StorageMetadata metadata = new StorageMetadata.Builder().setContentType("audio/m4a").build();
        holder.pbUploading.setVisibility(View.VISIBLE);
        // Rebinding a row while its upload runs would call this again; the key check lets only the
        // first call upload.
        if (audioUploadingList.contains(messageKey)) return;
        audioUploadingList.add(messageKey);
        StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Audios").child(messageKey);
        storageReference.putFile(file, metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    return null;
                }
                return storageReference.getDownloadUrl();
            }

        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                // The key is removed before checking the result, so a failed upload can be retried
                // on the next bind.
                audioUploadingList.remove(messageKey);
                if (task.isSuccessful()) {
                    holder.pbUploading.setVisibility(View.GONE);
                    Uri downloadUri = task.getResult();
                    // The bookmark carries the audio length string as its text and "Audio" as its
                    // type.
                    Bookmarks friendBookmark = new Bookmarks(groupEmail, null, "GroupChat", groupName, currentUserId, groupImage, message.getAudioLength(), "Audio", 0);
                    friendBookmark.setCreatorId(creatorId);
                    // The local path is moved to phoneFilePath before audioFile is overwritten
                    // with the URL, so later playback can still find the local file.
                    message.setPhoneFilePath(message.getAudioFile());
                    message.setAudioFile(downloadUri.toString());
                    message.setFilePath(message.getAudioFile());
                    message.setUploaded(true);
                    audioDatabaseRef.setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            for (User user : groupChatActivity.getParticipantsList()) {
                                if (!user.getUserId().equals(currentUserId)) {
                                    if (user.isInvite())
                                        friendBookmark.setCreatorName(groupChatActivity.getCreatorName());
                                    participantChatRef.child(user.getUserId()).child(message.getMessage_key())
                                            .setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            participantBookmarkRef.child(user.getUserId()).child("Chat_Bookmarks").child(groupId).setValue(friendBookmark);

                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    holder.pbUploading.setVisibility(View.GONE);
                    Toast.makeText(context, context.getString(R.string.error_audio), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Callbacks to the hosting screen. onItemClick is used for the reply menu item, onEdit for
     * editing, and onReplyClick when the quoted strip is tapped, with the quoted message's stored
     * position and key.
     */
    public interface OnItemClickListener {
        void onItemClick(Message message, int position);

        void onEdit(Message message, int position);

        void onReplyClick(int position, String messageKey);

    }

    /**
     * Holds the views of all ten row layouts in one class. Each layout fills only the fields it
     * has, and the rest stay null. That is why initTranslate and initEdits check for null and why
     * audio rows have no translation panel.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        //media
        ImageView imgPlay;
        ImageView imgVideo;
        TextView lblVideoLength;
        ImageButton ibPlayAudio;
        SeekBar sbAudio;
        TextView tvAudioDuration;
        PlayerView playerView;
        private TextView tvDate;
        private TextView messageUser;
        private TextView messageText;
        private TextView messageTime;
        private TextView tvTime;
        private TextView tvMessage;
        private TextView tvUserName;
        private ImageView ivPicture;
        private TextView tvMessageTime;
        private RelativeLayout rlMessageTimeParent;
        private LinearLayout llParent;
        private ProgressBar pbUploading;
        private TextView tvUploadProgress;
        //reply
        private RelativeLayout rlReplyContainer;
        private TextView replyMessage;
        private TextView tvReplyName;
        private ImageView ivReplyMedia;
        //selection
        private View highlightView;
        private ImageButton ibPlayGif;
        private TextView tvGiphy;
        private ImageButton ibOptions;
        //edits
        private TextView tvViewEdit;
        private TextView tvOriginal;
        //trans
        private LinearLayout llTrans;
        private LinearLayout llTransLoad;
        private TextView tvHideTrans;
        private TextView tvTrans;
        private TextView tvMsg;
        private ImageView ivDownloadVideo;

        /**
         * Chooses the lookup method by the inflated layout's root id. Picture and gif rows share
         * the picture layouts, so both go through the picture methods.
         */
        MessageViewHolder(View view) {
            super(view);
            int id = view.getId();
            if (id == R.id.item_sent_layout) {
                getItemSentLayout(view);
            } else if (id == R.id.item_received_layout) {
                getItemReceivedLayout(view);
            } else if (id == R.id.audioSent_llParent) {
                getAudioSentLayout(view);
            } else if (id == R.id.audioReceived_llParent) {
                getAudioReceivedLayout(view);
            } else if (id == R.id.pictureSent_llParent) {
                getPictureSentLayout(view);
            } else if (id == R.id.pictureReceived_llParent) {
                getPictureReceivedLayout(view);
            } else if (id == R.id.videoSent_llParent) {
                getVideoSentLayout(view);
            } else if (id == R.id.videoReceived_llParent) {
                getVideoReceivedLayout(view);
            }
        }

        private void getVideoReceivedLayout(View view) {
            tvUserName = view.findViewById(R.id.videoReceived_tvUserName);
            llParent = view.findViewById(R.id.videoReceived_llParent);
            tvDate = view.findViewById(R.id.videoReceived_tvDate);
            imgVideo = view.findViewById(R.id.videoReceived_ivVideo);
            imgPlay = view.findViewById(R.id.videoReceived_ivPlayVideo);
            pbUploading = view.findViewById(R.id.videoReceived_progressBar);
            lblVideoLength = view.findViewById(R.id.videoReceived_tvVideoLength);
            tvMessageTime = view.findViewById(R.id.videoReceived_tvMessageTime);
            rlMessageTimeParent = view.findViewById(R.id.videoReceived_rlMessagePlusTimeParent);
            tvMessage = view.findViewById(R.id.videoReceived_tvMessage);
            tvTime = view.findViewById(R.id.videoReceived_tvTime);
            tvUploadProgress = view.findViewById(R.id.videoReceived_tvUploadProgress);
            rlReplyContainer = view.findViewById(R.id.videoReceived_rlReply);
            // The reply strip starts hidden; setupReplyContainer shows it only for replies.
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = view.findViewById(R.id.videoReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.videoReceived_tvReplyMessage);
            tvReplyName = view.findViewById(R.id.videoReceived_tvReplyName);
            highlightView = view.findViewById(R.id.videoReceived_highlightView);
            ivDownloadVideo = view.findViewById(R.id.videoReceived_ivDownloadVideo);
            ibOptions = view.findViewById(R.id.videoReceived_ibOptions);
            tvViewEdit = view.findViewById(R.id.videoReceived_tvViewEdit);
            tvOriginal = view.findViewById(R.id.videoReceived_tvOriginal);
            llTrans = view.findViewById(R.id.videoReceived_llTrans);
            tvTrans = view.findViewById(R.id.videoReceived_tvTrans);
            tvHideTrans = view.findViewById(R.id.videoReceived_tvHideTrans);
            llTransLoad = view.findViewById(R.id.videoReceived_llTransLoad);
            tvMsg = view.findViewById(R.id.videoReceived_tvMsg);
        }

        private void getVideoSentLayout(View view) {
            llParent = view.findViewById(R.id.videoSent_llParent);
            tvDate = view.findViewById(R.id.videoSent_tvDate);
            imgVideo = view.findViewById(R.id.videoSent_ivVideo);
            imgPlay = view.findViewById(R.id.videoSent_ivPlayVideo);
            pbUploading = view.findViewById(R.id.videoSent_progressBar);
            lblVideoLength = view.findViewById(R.id.videoSent_tvVideoLength);
            tvMessageTime = view.findViewById(R.id.videoSent_tvMessageTime);
            rlMessageTimeParent = view.findViewById(R.id.videoSent_rlMessagePlusTimeParent);
            tvMessage = view.findViewById(R.id.videoSent_tvMessage);
            tvTime = view.findViewById(R.id.videoSent_tvTime);
            tvUploadProgress = view.findViewById(R.id.videoSent_tvUploadProgress);
            rlReplyContainer = view.findViewById(R.id.videoSent_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = view.findViewById(R.id.videoSent_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.videoSent_tvReplyMessage);
            tvReplyName = view.findViewById(R.id.videoSent_tvReplyName);
            highlightView = view.findViewById(R.id.videoSent_highlightView);
            ivDownloadVideo = view.findViewById(R.id.videoSent_ivDownloadVideo);
            ibOptions = view.findViewById(R.id.videoSent_ibOptions);
            tvViewEdit = view.findViewById(R.id.videoSent_tvViewEdit);
            tvOriginal = view.findViewById(R.id.videoSent_tvOriginal);
            llTrans = view.findViewById(R.id.videoSent_llTrans);
            tvTrans = view.findViewById(R.id.videoSent_tvTrans);
            tvHideTrans = view.findViewById(R.id.videoSent_tvHideTrans);
            llTransLoad = view.findViewById(R.id.videoSent_llTransLoad);
            tvMsg = view.findViewById(R.id.videoSent_tvMsg);
        }

        private void getPictureReceivedLayout(View view) {
            pbUploading = view.findViewById(R.id.pictureReceived_progressBar);
            ivPicture = view.findViewById(R.id.pictureReceived_ivPicture);
            tvMessage = view.findViewById(R.id.pictureReceived_tvMessage);
            tvTime = view.findViewById(R.id.pictureReceived_tvTime);
            tvUserName = view.findViewById(R.id.pictureReceived_tvUserName);
            tvDate = view.findViewById(R.id.pictureReceived_tvDate);
            tvMessageTime = view.findViewById(R.id.pictureReceived_tvPicTime);
            rlMessageTimeParent = view.findViewById(R.id.pictureReceived_rlMessageTimeParent);
            llParent = view.findViewById(R.id.pictureReceived_llParent);
            rlReplyContainer = view.findViewById(R.id.pictureReceived_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = view.findViewById(R.id.pictureReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.pictureReceived_tvReplyMessage);
            tvReplyName = view.findViewById(R.id.pictureReceived_tvReplyName);
            highlightView = view.findViewById(R.id.pictureReceived_highlightView);
            ibPlayGif = view.findViewById(R.id.pictureReceived_ibPlayGif);
            tvGiphy = view.findViewById(R.id.pictureReceived_tvGiphyCredit);
            // The credit view starts hidden; the gif paths in the setup methods show it.
            tvGiphy.setVisibility(View.GONE);
            ibOptions = view.findViewById(R.id.pictureReceived_ibOptions);
            tvViewEdit = view.findViewById(R.id.pictureReceived_tvViewEdit);
            tvOriginal = view.findViewById(R.id.pictureReceived_tvOriginal);
            llTrans = view.findViewById(R.id.pictureReceived_llTrans);
            tvTrans = view.findViewById(R.id.pictureReceived_tvTrans);
            tvHideTrans = view.findViewById(R.id.pictureReceived_tvHideTrans);
            llTransLoad = view.findViewById(R.id.pictureReceived_llTransLoad);
            tvMsg = view.findViewById(R.id.pictureReceived_tvMsg);
        }

        private void getPictureSentLayout(View view) {
            pbUploading = view.findViewById(R.id.pictureSent_progressBar);
            ivPicture = view.findViewById(R.id.pictureSent_ivPicture);
            tvMessage = view.findViewById(R.id.pictureSent_tvMessage);
            tvTime = view.findViewById(R.id.pictureSent_tvTime);
            tvDate = view.findViewById(R.id.pictureSent_tvDate);
            tvMessageTime = view.findViewById(R.id.pictureSent_tvPicTime);
            rlMessageTimeParent = view.findViewById(R.id.pictureSent_rlMessageTimeParent);
            llParent = view.findViewById(R.id.pictureSent_llParent);
            rlReplyContainer = view.findViewById(R.id.pictureSent_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = view.findViewById(R.id.pictureSent_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.pictureSent_tvReplyMessage);
            tvReplyName = view.findViewById(R.id.pictureSent_tvReplyName);
            highlightView = view.findViewById(R.id.pictureSent_highlightView);
            tvGiphy = view.findViewById(R.id.pictureSent_tvGiphyCredit);
            tvGiphy.setVisibility(View.GONE);
            ibPlayGif = view.findViewById(R.id.pictureSent_ibPlayGif);
            ibOptions = view.findViewById(R.id.pictureSent_ibOptions);
            tvViewEdit = view.findViewById(R.id.pictureSent_tvViewEdit);
            tvOriginal = view.findViewById(R.id.pictureSent_tvOriginal);
            llTrans = view.findViewById(R.id.pictureSent_llTrans);
            tvTrans = view.findViewById(R.id.pictureSent_tvTrans);
            tvHideTrans = view.findViewById(R.id.pictureSent_tvHideTrans);
            llTransLoad = view.findViewById(R.id.pictureSent_llTransLoad);
            tvMsg = view.findViewById(R.id.pictureSent_tvMsg);
        }

        private void getAudioReceivedLayout(View view) {
            pbUploading = view.findViewById(R.id.audioReceived_pbAudioUploading);
            tvUserName = view.findViewById(R.id.audioReceived_tvUserName);
            tvTime = view.findViewById(R.id.audioReceived_tvTime);
            ibPlayAudio = view.findViewById(R.id.audioReceived_imgBtnPlay);
            tvDate = view.findViewById(R.id.audioReceived_tvDate);
            sbAudio = view.findViewById(R.id.audioReceived_sbAudio);
            tvAudioDuration = view.findViewById(R.id.audioReceived_tvAudioDuration);
            llParent = view.findViewById(R.id.audioReceived_llParent);
            rlReplyContainer = view.findViewById(R.id.audioReceived_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = view.findViewById(R.id.audioReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.audioReceived_tvReplyMessage);
            tvReplyName = view.findViewById(R.id.audioReceived_tvReplyName);
            highlightView = view.findViewById(R.id.audioReceived_highlightView);
            playerView = view.findViewById(R.id.audioReceived_playerView);
            // The ExoPlayer view stays hidden until an ogg file is played in this row.
            playerView.setVisibility(View.GONE);
            ibOptions = view.findViewById(R.id.audioReceived_ibOptions);
        }

        private void getAudioSentLayout(View view) {
            pbUploading = view.findViewById(R.id.audioSent_pbAudioUploading);
            tvTime = view.findViewById(R.id.audioSent_tvTime);
            ibPlayAudio = view.findViewById(R.id.audioSent_imgBtnPlay);
            tvDate = view.findViewById(R.id.audioSent_tvDate);
            sbAudio = view.findViewById(R.id.audioSent_sbAudio);
            tvAudioDuration = view.findViewById(R.id.audioSent_tvAudioDuration);
            llParent = view.findViewById(R.id.audioSent_llParent);
            rlReplyContainer = view.findViewById(R.id.audioSent_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = view.findViewById(R.id.audioSent_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.audioSent_tvReplyMessage);
            tvReplyName = view.findViewById(R.id.audioSent_tvReplyName);
            highlightView = view.findViewById(R.id.audioSent_highlightView);
            playerView = view.findViewById(R.id.audioSent_playerView);
            playerView.setVisibility(View.GONE);
            ibOptions = view.findViewById(R.id.audioSent_ibOptions);
        }

        private void getItemReceivedLayout(View view) {
            messageUser = view.findViewById(R.id.itemReceived_tvName);
            messageTime = view.findViewById(R.id.itemReceived_tvTime);
            messageText = view.findViewById(R.id.itemReceived_tvMessage);
            tvDate = view.findViewById(R.id.itemReceived_tvDate);
            llParent = view.findViewById(R.id.item_received_layout);
            rlReplyContainer = view.findViewById(R.id.itemReceived_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = view.findViewById(R.id.itemReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.itemReceived_tvReplyMessage);
            tvReplyName = view.findViewById(R.id.itemReceived_tvReplyName);
            highlightView = view.findViewById(R.id.itemReceived_highlightView);
            ibOptions = view.findViewById(R.id.itemReceived_ibOptions);
            tvViewEdit = view.findViewById(R.id.itemReceived_tvViewEdit);
            tvOriginal = view.findViewById(R.id.itemReceived_tvOriginal);
            llTrans = view.findViewById(R.id.itemReceived_llTrans);
            tvTrans = view.findViewById(R.id.itemReceived_tvTrans);
            tvHideTrans = view.findViewById(R.id.itemReceived_tvHideTrans);
            llTransLoad = view.findViewById(R.id.itemReceived_llTransLoad);
            tvMsg = view.findViewById(R.id.itemReceived_tvMsg);
        }

        private void getItemSentLayout(View view) {
            messageTime = view.findViewById(R.id.itemSent_tvTime);
            messageText = view.findViewById(R.id.itemSent_tvMessage);
            tvDate = view.findViewById(R.id.list_item_sent_tvDate);
            llParent = view.findViewById(R.id.item_sent_layout);
            rlReplyContainer = view.findViewById(R.id.itemSent_rlReply);
            rlReplyContainer.setVisibility(View.GONE);
            ivReplyMedia = view.findViewById(R.id.itemSent_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.itemSent_tvReplyMessage);
            tvReplyName = view.findViewById(R.id.itemSent_tvReplyName);
            highlightView = view.findViewById(R.id.itemSent_highlightView);
            ibOptions = view.findViewById(R.id.itemSent_ibOptions);
            tvViewEdit = view.findViewById(R.id.itemSent_tvViewEdit);
            tvOriginal = view.findViewById(R.id.itemSent_tvOriginal);
            llTrans = view.findViewById(R.id.itemSent_llTrans);
            tvTrans = view.findViewById(R.id.itemSent_tvTrans);
            tvHideTrans = view.findViewById(R.id.itemSent_tvHideTrans);
            llTransLoad = view.findViewById(R.id.itemSent_llTransLoad);
            tvMsg = view.findViewById(R.id.itemSent_tvMsg);
        }


    }
}
