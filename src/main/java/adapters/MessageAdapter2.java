/*
 * Maps each message in the shared list to one of eleven view type numbers by its reported state,
 * whether the current user sent it, and its type string; MessageViewHolder then finds views by the
 * inflated layout's root id. Binding fills text, dates and reply previews, and for unuploaded
 * messages it can start uploads to Firebase Storage that later write the message to the members'
 * chat nodes with bookmarks. Audio rows share one ExoPlayer tracked by playingPosition,
 * playingHolder and the static idle flag, and a static Handler loop moves the seek bar.
 * setGroupInfo and setChatReferences must run before any upload or translation.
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
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.enums.MediaType;

import com.bumptech.glide.Glide;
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
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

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

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.aghajari.emojiview.AXEmojiUtils;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

/**
 * Every per-message list below is keyed by the message key string, not by adapter position, so a
 * row keeps its selection, translation and reveal state when rows shift or are recycled. The audio
 * fields, in contrast, hold a position and a holder, which are only valid while the list order
 * stays put.
 */
public class MessageAdapter2 extends RecyclerView.Adapter {

    /**
     * Receives the edit, reply and reply-target events; it is required, since the menu and reply
     * clicks call it without a null check.
     */
    private final MessageActionListener listener;
    final Context context;
    /**
     * The same object as context, cast in the constructor, so building the adapter from any other
     * Context throws ClassCastException. Permissions, selection mode, highlight flags, member
     * lists and media start/stop notices all go through it.
     */
    final GroupChatActivity chatActivity;
    /**
     * Indexed by adapter position in getItemViewType, getItemId and every bind, so its contents
     * must match what the RecyclerView was last told through notify calls.
     */
    final List messages ;
    /**
     * The one player for all audio rows. It is null when no audio is loaded; every release path
     * also sets it back to null, and startAudioPlayback builds a fresh one when it finds null.
     */
    private ExoPlayer mediaPlayer;
    /**
     * Compared with message.getUserId() to choose the out or in layout and to decide who may edit,
     * report or upload a message.
     */
    String currentUserId;
    /**
     * Adapter position of the row whose audio the player holds; -1 until the first playback.
     * togglePlayback compares it with the tapped position to tell a resume from a switch.
     */
    private int playingPosition;
    /**
     * Holder of the playing row. The player listener, seek bar loop and reset methods write into
     * it, so it can be null only before the first playback.
     */
    private MessageViewHolder playingHolder;
    /**
     * Length of the playing clip in milliseconds, parsed from getAudioLength, used to put the full
     * duration back in the text when playback stops or ends.
     */
    private int playingDuration;
    /**
     * The last tick posted to handler. It is static, so removing it also stops a loop started by
     * another adapter instance.
     */
    private static Runnable progressRunnable;
    /**
     * True while no audio row is playing. Play button clicks read it to pick the pause or play
     * icon. togglePlayback, stopPlayback, stopAndResetPlayer and the ended state of the player
     * listener write it.
     */
    private static boolean idle = true;
    /**
     * Set by setChatReferences. Upload completions write each member's copy under
     * chatDatabaseRef/<userId>/<messageKey> and the bookmark under
     * bookmarksDatabaseRef/<userId>/Chat_Bookmarks/<groupId>.
     */
    DatabaseReference chatDatabaseRef, bookmarksDatabaseRef;
    private final ClipboardManager clipboardManager;
    /**
     * Starts at the GroupChats storage node; setGroupInfo appends the group id to whatever it
     * holds at that moment.
     */
    private StorageReference chatStorageRef;
    /**
     * Copied into the Bookmarks built after an upload; groupId is also part of every storage and
     * database path and the prefix of the per-group preference keys.
     */
    String groupName, groupDescription, groupId, creatorId, groupTitle;
    /**
     * Replaced by shareMessage for each share; the share helpers and their asynchronous download
     * callbacks add flags and extras to whichever intent is current when they run.
     */
    private Intent shareIntent;
    private Dialog progressDialog;
    /**
     * Builder and dialog for the progress view shown while a file is downloaded for sharing;
     * showProgressDialog creates both lazily and drops the builder on dismiss.
     */
    private AlertDialog.Builder progressDialogBuilder;
    /**
     * ML Kit language identification client; its result "und" means the language could not be
     * determined, which auto-translation treats as nothing to do.
     */
    private final LanguageIdentifier languageIdentifier;
    /**
     * Language codes of translation models already on the device, filled asynchronously by
     * loadSupportedLanguages. Until that task succeeds the list is empty, so every translation
     * takes the download or dialog path.
     */
    final List supportedLanguages;
    /**
     * Keys whose translation is in flight. While a key is here the loading layout is shown on bind
     * and auto-translation does not start again.
     */
    final List pendingTranslations;
    /**
     * Keys whose translation is showing; bindAutoTranslation shows it only if message.getTrans()
     * is also non-null, and onTranslationHide takes the key back out.
     */
    final List translatedKeys;
    /**
     * Reported messages the user chose to see; while a reported message's key is absent,
     * getItemViewType returns the sensitive type for it.
     */
    private ArrayList revealedReportedKeys;
    /**
     * Keys selected during selection mode; every bind colours the highlight view from this list,
     * and it is cleared once the activity leaves selection mode.
     */
    final private ArrayList selectedKeys = new ArrayList();
    /**
     * Adapter-side copy of selection mode. enterSelectionMode sets it and any bind made after the
     * activity leaves selection mode clears it; the image, gif, video, menu and touch handlers
     * read it.
     */
    private boolean selectionMode;
    /**
     * Keys of videos whose compression and upload have already been started by this adapter.
     */
    private final List uploadingVideoKeys = new ArrayList();
    /**
     * Keys of voice messages with an upload in progress, so a rebind does not start another.
     */
    private final List uploadingAudioKeys = new ArrayList();
    /**
     * Keys whose translation the user hid; auto-translate skips them.
     */
    private final List hiddenKeys = new ArrayList();

    //Types of View Holder

    private final int viewTypeSensitive = 10;
    /**
     * Out types are messages sent by currentUserId and in types are everyone else's. The values
     * are constant variables, which lets onCreateViewHolder use them as case labels; image and gif
     * values share a layout.
     */
    private final int viewTypeTextOut = 0, viewTypeTextIn = 1;
    private final int viewTypeAudioOut = 2, viewTypeAudioIn = 3;
    private final int viewTypeImageIn = 4, viewTypeImageOut = 5;
    private final int viewTypeVideoIn = 6, viewTypeVideoOut = 7;
    private final int viewTypeGifOut = 8, viewTypeGifIn = 9;


    /**
     * Needs a GroupChatActivity as context. A null currentId falls back to the id AppUtils
     * returns, and the last step starts the asynchronous model lookup.
     */
    public MessageAdapter2(List messages, Context context, MessageActionListener listen,  String currentId) {
        playingPosition = -1;
        playingHolder = null;
        chatStorageRef = FirebaseStorage.getInstance().getReference().child("GroupChats");
        supportedLanguages = new ArrayList();
        pendingTranslations = new ArrayList();
        translatedKeys= new ArrayList();
        revealedReportedKeys= new ArrayList();
        this.messages = messages ;
        this.listener= listen;
        this.context = context;
        // Fails here, at construction, when the context is not a GroupChatActivity, rather than
        // later in a click handler.
        chatActivity = (GroupChatActivity)context;
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        languageIdentifier = LanguageIdentification.getClient();
        currentUserId = currentId;
        if( currentId == null ) {currentUserId = AppUtils.getCurrentUserId(context); }
        // Asynchronous; translations requested before it succeeds see an empty supportedLanguages
        // list.
        loadSupportedLanguages();
    }

    /**
     * Releases the player and resets the row that was playing to the play icon, position 0 and its
     * full duration. Does nothing when no player exists. idle is set back to true and
     * playingHolder is left as it is.
     */
    public void stopAndResetPlayer(){
        // Only the path with a live player does anything; when mediaPlayer is already null the UI
        // of the last row is left as the ended or error handler set it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            idle = true;

            // Stops the seek bar loop, which would otherwise call getCurrentPosition on the now
            // null player.
            handler.removeCallbacks(progressRunnable);
            if(playingHolder!= null) {
                // The seek listener calls mediaPlayer methods, so it is detached before the bar is
                // reset while the player is null.
                playingHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                playingHolder.audioSeekBar.setProgress(0);
                playingHolder.audioDurationText.setText(formatDuration(playingDuration));
            }

        }
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * initialises this class; being static, it is shared by every adapter instance.
     */
    private static final Handler handler = new Handler();


    /**
     * Must run before binds that upload or translate. For example with id "g1", uploads go under
     * GroupChats/g1/... and the auto-translate preference is read as "g1autoTrans". Each call
     * appends id to the current chatStorageRef.
     */
    public void setGroupInfo(String id, String name, String description, String creatorId, String title ){
        groupName = name;
        groupDescription = description;
        this.creatorId = creatorId;
        groupTitle = title;
        groupId = id;
        chatStorageRef = chatStorageRef.child(id);
    }

    /**
     * Both references are dereferenced in upload completions without null checks, so they must be
     * set before any unuploaded media is bound.
     */
    public void setChatReferences(DatabaseReference chatRef, DatabaseReference bookmarksRef){
        this.bookmarksDatabaseRef = bookmarksRef;
        this.chatDatabaseRef = chatRef;
    }

    /**
     * viewType comes from getItemViewType. Image and gif values share layouts, and a value outside
     * the switch leaves view null, which RecyclerView.ViewHolder's constructor rejects with an
     * exception.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        switch (viewType) {

            case viewTypeTextOut:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_msg_text_out, parent, false);
                break;

            case viewTypeTextIn:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_msg_text_in, parent, false);
                break;

            case viewTypeAudioOut:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_msg_audio_out, parent, false);
                break;

            case viewTypeAudioIn:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_msg_audio_in, parent, false);
                break;

            case viewTypeImageOut:
            case viewTypeGifOut:
                view= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_msg_image_out, parent, false);
                break;

            case viewTypeImageIn:
            case viewTypeGifIn:
                view= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_msg_image_in, parent, false);
                break;

            case viewTypeVideoOut:
                view= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_msg_video_out, parent, false);
                break;

            case viewTypeVideoIn:
                view= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_msg_video_in, parent, false);
                break;
            case viewTypeSensitive:
                view= LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_sensitive_content_msg, parent, false);
                break;
        }
        return new MessageViewHolder(view);
    }


    /**
     * Every holder this adapter creates is a MessageViewHolder, so the cast holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessageViewHolder((MessageViewHolder) holder, position);
    }

    /**
     * Returns the same numbers as getItemViewType, widened to long, by the same rules: sensitive
     * first, then sender, then type string.
     */
    @Override
    public long getItemId(int position) {
        Message message = (Message) messages.get(position);

        // Reported and not revealed wins over everything else, whoever the sender is.
        if( message.isReported() && !revealedReportedKeys.contains(message.getMessage_key()) ){
            return viewTypeSensitive;
        }

        else if(message.getUserId().equals(currentUserId)) {
            switch (message.getType()) {

                case "Text":
                    return viewTypeTextOut;

                case "Picture":
                case "TextPicture":
                    return viewTypeImageOut;

                case "Audio":
                    return viewTypeAudioOut;

                case "Gif":
                case "TextGif":
                    return viewTypeGifOut;

            }
            // Any type string not listed, such as "Video" or "TextVideo", falls through to the
            // video layout.
            return viewTypeVideoOut;
        }
        else {
            switch (message.getType()) {

                case "Text":
                    return viewTypeTextIn;

                case "Picture":
                case "TextPicture":
                    return viewTypeImageIn;

                case "Audio":
                    return viewTypeAudioIn;

                case "Gif":
                case "TextGif":
                    return viewTypeGifIn;

            }
            return viewTypeVideoIn;
        }
    }

    /**
     * Returns true only when the key was present. The row changes back to the sensitive layout
     * only after the caller notifies the adapter.
     */
    public boolean removeRevealedKey( String key){
        return  revealedReportedKeys.remove(key);

    }


    /**
     * Example: another member's "TextGif" gives 9, the current user's "TextVideo" gives 7, and a
     * reported message not in revealedReportedKeys gives 10 whoever sent it. getUserId() must be
     * non-null, since equals is called on it.
     */
    @Override
    public int getItemViewType(int position) {

        Message message = (Message) messages.get(position);

        if( message.isReported() && !revealedReportedKeys.contains(message.getMessage_key()) ){
            return viewTypeSensitive;
        }
        
        else if(message.getUserId().equals(currentUserId)) {
            switch (((Message) messages.get(position)).getType()) {

                case "Text":
                    return viewTypeTextOut;

                case "Picture":
                case "TextPicture":
                    return viewTypeImageOut;

                case "Audio":
                    return viewTypeAudioOut;

                case "Gif":
                case "TextGif":
                    return viewTypeGifOut;

            }
            return viewTypeVideoOut;
        }
        else {
            switch (message.getType()) {

                case "Text":
                    return viewTypeTextIn;

                case "Picture":
                case "TextPicture":
                    return viewTypeImageIn;

                case "Audio":
                    return viewTypeAudioIn;

                case "Gif":
                case "TextGif":
                    return viewTypeGifIn;

            }
            return viewTypeVideoIn;
        }

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Order matters: the date header, then either the reported stub or the type binder, then
     * selection colour, highlight animation, click wiring and translation. The reported path
     * returns after the header because its holder has none of the later views.
     */
    public void bindMessageViewHolder(final MessageViewHolder holder, int position) {
        final Message message = (Message) messages.get(position);
        final String messageType = message.getType();
        // The header text is set every time; only its visibility depends on the neighbour.
        holder.dateText.setText(DateFormat.format("MMMM dd, yyyy", message.getMessageTime()));
        // Two messages on the same calendar day, compared as "dd/MM/yyyy" strings, hide the later
        // header; position 0 has no neighbour and always shows it.
        if(position>0) {
            String messageFormatDate = String.valueOf(DateFormat.format("dd/MM/yyyy", ((Message) messages.get(position)).getMessageTime()));
            String previousMessageFormatDate = String.valueOf(DateFormat.format("dd/MM/yyyy", ((Message) messages.get(position-1)).getMessageTime()));
            if(messageFormatDate.equalsIgnoreCase(previousMessageFormatDate))
               holder.dateText.setVisibility(View.GONE);
            else
                holder.dateText.setVisibility(View.VISIBLE);
        }
        else
            holder.dateText.setVisibility(View.VISIBLE);

        // Unrevealed reported messages get only the name, time and reveal button. They skip the
        // selection, highlight, click and translation setup below.
        if( message.isReported() && !revealedReportedKeys.contains(message.getMessage_key())){
            bindReportedMessage(message, holder);
        }
        else {
            // A type string outside these cases binds nothing type-specific but still gets the
            // common setup below.
            switch (messageType) {

                case "Text":
                    bindTextMessage(message, holder);
                    break;
                case "Audio":
                    bindAudioMessage(message, holder, position);
                    break;
                case "Picture":
                    bindPictureMessage(message, holder);
                    break;
                case "Gif":
                case "TextGif":
                    bindGifMessage(message, holder);
                    break;
                case "TextPicture":
                    bindTextPictureMessage(message, holder);
                    break;
                case "Video":
                    bindVideoMessage(message, holder);
                    break;
                case "TextVideo":
                    bindTextVideoMessage(message, holder);
                    break;
            }

            // Recycled holders carry the previous row's colour, so both branches set it.
            if (selectedKeys.contains(message.getMessage_key())) {
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            }
            else {
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            // Runs on every bind, so the first bind after the activity leaves selection mode
            // empties selectedKeys and clears selectionMode for the whole adapter, and re-enables
            // the video thumbnail that a long click disabled.
            if(!chatActivity.isSelectionMode()){
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                selectedKeys.clear();
                holder.highlightView.clearFocus();
                if(holder.thumbImage!=null)
                holder.thumbImage.setEnabled(true);
                selectionMode = false;
            }

            // A one-shot flag: the first row bound while it is set gets the fade and clears it, so
            // later binds do not animate. The fade goes from light blue-purple to transparent over
            // 5000 ms on layoutRoot.
            if( chatActivity.isHighlightPending()) {
                ObjectAnimator anim = ObjectAnimator.ofObject(holder.layoutRoot, "backgroundColor",
                        new ArgbEvaluator(), context.getResources().getColor(R.color.light_blue_purple_transparent),
                        context.getResources().getColor(R.color.transparent));

                chatActivity.setHighlightPending(false);
                anim.setDuration(5000);
                anim.start();
            }

            // Long click enters or toggles selection; a video thumbnail is disabled so a tap on it
            // toggles selection through layoutRoot instead of opening the player.
            holder.layoutRoot.setOnLongClickListener ( new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    enterSelectionMode(holder, message);
                    if(holder.thumbImage!=null)
                        holder.thumbImage.setEnabled(false);

                    return true;
                }
            });

            // toggleMessageSelection does nothing unless the activity reports selection mode, so
            // outside it a plain tap has no effect.
            holder.layoutRoot.setOnClickListener ( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    toggleMessageSelection(holder, message);
                }
            });
            // Only text rows. setOnClickListener above made layoutRoot clickable, so
            // setClickable(false) must come after it. In selection mode the highlight view
            // consumes every touch and toggles on ACTION_UP; outside it returns false so the
            // text's own long click still works.
            if(messageType.equals("Text")){
               holder.layoutRoot.setClickable(false);
               holder.highlightView.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View v, MotionEvent event) {
                       if(selectionMode) {
                           if(event.getAction() == MotionEvent.ACTION_UP)
                           toggleMessageSelection(holder, message);
                           return true;
                       }
                       else
                       return false;
                   }
               });
            }


            // Hands the stored reply position and key to the listener, which is responsible for
            // scrolling to the quoted message.
            holder.replyLayout.setOnClickListener ( new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                   listener.onReplyTargetClick( message.getRePosition(), message.getReMessageKey());
                }
            });

            // position is captured at bind time, so the menu passes the position the row had when
            // it was last bound.
            holder.optionsButton.setOnClickListener( v -> showMessagePopupMenu(holder, messageType, message, position, v));


            // Matches "Text", "TextPicture", "TextGif" and "TextVideo". Notes are skipped, so they
            // get neither the edit toggle nor translation.
            if(message.getType().contains("Text") && !message.isNote()) {

                bindOriginalTextToggle(holder, message);

                bindAutoTranslation(holder, message, position);
            }
        }
    }

    /**
     * One holder class for every layout. The constructor chooses a binder by the root view's id,
     * and fields that layout lacks stay null, which is why bindOriginalTextToggle,
     * bindAutoTranslation and the thumbnail code check for null.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout replyLayout, messageTimeLayout;
        TextView viewEditText, originalText, translatingText, bodyText, bodyTimeText, userNameText, timeText,
                messageText, replyNameText, replyMessageText, uploadProgressText, dateText, audioDurationText,
                senderNameText,giphyCreditText, pictureTimeText, videoLengthText, translationText, hideTranslationText;
        ImageButton playButton, playGifButton, optionsButton;
        StyledPlayerView playerView;
        ImageView replyMediaImage, pictureImage, playVideoImage, downloadImage, thumbImage;
        LinearLayout translationLayout, translationLoadingLayout, layoutRoot;
        ProgressBar uploadProgressBar;
        SeekBar audioSeekBar;
        View highlightView;
        private Button viewButton;

        MessageViewHolder(View itemView) {
            super(itemView);

            // A root id matching none of these leaves every field null, and the first bind would
            // then fail on dateText.
            int id = itemView.getId();
            if (id == R.id.scMsg_parent)
                bindSensitive(itemView);
            else if (id == R.id.item_sent_layout)
                bindTextSent(itemView);
            else if (id == R.id.item_received_layout)
                bindTextReceived(itemView);
            else if (id == R.id.audioSent_llParent)
                bindAudioSent(itemView);
            else if (id == R.id.audioReceived_llParent)
                bindAudioReceived(itemView);
            else if (id == R.id.pictureSent_llParent)
                bindPictureSent(itemView);
            else if (id == R.id.pictureReceived_llParent)
                bindPictureReceived(itemView);
            else if (id == R.id.videoSent_llParent)
                bindVideoSent(itemView);
            else if (id == R.id.videoReceived_llParent)
                bindVideoReceived(itemView);
        }

        /**
         * Reply views start hidden here; bindReplyPreview makes the reply layout visible when a
         * message is a reply.
         */
        private void bindVideoReceived(View v){
            userNameText = v.findViewById(R.id.videoReceived_tvUserName);
            layoutRoot = v.findViewById(R.id.videoReceived_llParent);
            dateText = v.findViewById(R.id.videoReceived_tvDate);
            thumbImage = v.findViewById(R.id.videoReceived_ivVideo);
            playVideoImage = v.findViewById(R.id.videoReceived_ivPlayVideo);
            uploadProgressBar = v.findViewById(R.id.videoReceived_progressBar);
            videoLengthText = v.findViewById(R.id.videoReceived_tvVideoLength);
            pictureTimeText = v.findViewById(R.id.videoReceived_tvMessageTime);
            messageTimeLayout = v.findViewById(R.id.videoReceived_rlMessagePlusTimeParent);
            messageText = v.findViewById(R.id.videoReceived_tvMessage);
            timeText = v.findViewById(R.id.videoReceived_tvTime);
            uploadProgressText = v.findViewById(R.id.videoReceived_tvUploadProgress);
            replyLayout = v.findViewById(R.id.videoReceived_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaImage = v.findViewById(R.id.videoReceived_ivReplyMedia);
            replyMediaImage.setVisibility(View.GONE);
            replyMessageText = v.findViewById(R.id.videoReceived_tvReplyMessage);
            replyNameText = v.findViewById(R.id.videoReceived_tvReplyName);
            highlightView = v.findViewById(R.id.videoReceived_highlightView);
            downloadImage = v.findViewById(R.id.videoReceived_ivDownloadVideo);
            optionsButton = v.findViewById(R.id.videoReceived_ibOptions);
            viewEditText = v.findViewById(R.id.videoReceived_tvViewEdit);
            originalText =v.findViewById(R.id.videoReceived_tvOriginal);
            translationLayout = v.findViewById(R.id.videoReceived_llTrans);
            translationText = v.findViewById(R.id.videoReceived_tvTrans);
            hideTranslationText = v.findViewById(R.id.videoReceived_tvHideTrans);
            translationLoadingLayout = v.findViewById(R.id.videoReceived_llTransLoad);
            translatingText = v.findViewById(R.id.videoReceived_tvMsg);
        }

        /**
         * The player view is hidden; audio plays through the adapter's ExoPlayer with no view, and
         * only the button, seek bar and duration text reflect it.
         */
        private void bindAudioReceived(View v){
            uploadProgressBar = v.findViewById(R.id.audioReceived_pbAudioUploading);
            userNameText =v.findViewById(R.id.audioReceived_tvUserName);
            timeText =v.findViewById(R.id.audioReceived_tvTime);
            playButton =v.findViewById(R.id.audioReceived_imgBtnPlay);
            dateText =v.findViewById(R.id.audioReceived_tvDate);
            audioSeekBar =v.findViewById(R.id.audioReceived_sbAudio);
            audioDurationText =v.findViewById(R.id.audioReceived_tvAudioDuration);
            layoutRoot = v.findViewById(R.id.audioReceived_llParent);
            replyLayout =v.findViewById(R.id.audioReceived_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaImage =v.findViewById(R.id.audioReceived_ivReplyMedia);
            replyMediaImage.setVisibility(View.GONE);
            replyMessageText =v.findViewById(R.id.audioReceived_tvReplyMessage);
            replyNameText =v.findViewById(R.id.audioReceived_tvReplyName);
            highlightView = v.findViewById(R.id.audioReceived_highlightView);
            playerView = v.findViewById(R.id.audioReceived_playerView);
            playerView.setVisibility(View.GONE);
            optionsButton =v.findViewById(R.id.audioReceived_ibOptions);
        }

        /**
         * Same fields as the received audio layout minus the sender name, since own messages show
         * no name.
         */
        private void bindAudioSent(View v){
            uploadProgressBar = v.findViewById(R.id.audioSent_pbAudioUploading);
            timeText = v.findViewById(R.id.audioSent_tvTime);
            playButton = v.findViewById(R.id.audioSent_imgBtnPlay);
            dateText = v.findViewById(R.id.audioSent_tvDate);
            audioSeekBar = v.findViewById(R.id.audioSent_sbAudio);
            audioDurationText = v.findViewById(R.id.audioSent_tvAudioDuration);
            layoutRoot = v.findViewById(R.id.audioSent_llParent);
            replyLayout = v.findViewById(R.id.audioSent_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaImage = v.findViewById(R.id.audioSent_ivReplyMedia);
            replyMediaImage.setVisibility(View.GONE);
            replyMessageText = v.findViewById(R.id.audioSent_tvReplyMessage);
            replyNameText = v.findViewById(R.id.audioSent_tvReplyName);
            highlightView = v.findViewById(R.id.audioSent_highlightView);
            playerView = v.findViewById(R.id.audioSent_playerView);
            playerView.setVisibility(View.GONE);
            optionsButton =v.findViewById(R.id.audioSent_ibOptions);
        }

        /**
         * Text layouts use senderNameText, bodyText and bodyTimeText rather than userNameText,
         * messageText and timeText, and have no picture or progress views.
         */
        private void bindTextReceived(View v){

            senderNameText = v.findViewById(R.id.itemReceived_tvName);
            bodyTimeText = v.findViewById(R.id.itemReceived_tvTime);
            bodyText = v.findViewById(R.id.itemReceived_tvMessage);
            dateText = v.findViewById(R.id.itemReceived_tvDate);
            layoutRoot = v.findViewById(R.id.item_received_layout);
            replyLayout = v.findViewById(R.id.itemReceived_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaImage = v.findViewById(R.id.itemReceived_ivReplyMedia);
            replyMediaImage.setVisibility(View.GONE);
            replyMessageText = v.findViewById(R.id.itemReceived_tvReplyMessage);
            replyNameText = v.findViewById(R.id.itemReceived_tvReplyName);
            highlightView = v.findViewById(R.id.itemReceived_highlightView);
            optionsButton = v.findViewById(R.id.itemReceived_ibOptions);
            viewEditText = v.findViewById(R.id.itemReceived_tvViewEdit);
            originalText = v.findViewById(R.id.itemReceived_tvOriginal);
            translationLayout = v.findViewById(R.id.itemReceived_llTrans);
            translationText = v.findViewById(R.id.itemReceived_tvTrans);
            hideTranslationText = v.findViewById(R.id.itemReceived_tvHideTrans);
            translationLoadingLayout = v.findViewById(R.id.itemReceived_llTransLoad);
            translatingText = v.findViewById(R.id.itemReceived_tvMsg);

        }

        private void bindTextSent(View v){
            bodyTimeText = v.findViewById(R.id.itemSent_tvTime);
            bodyText = v.findViewById(R.id.itemSent_tvMessage);
            dateText =v.findViewById(R.id.list_item_sent_tvDate);
            layoutRoot =v.findViewById(R.id.item_sent_layout);
            replyLayout =v.findViewById(R.id.itemSent_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaImage =v.findViewById(R.id.itemSent_ivReplyMedia);
            replyMediaImage.setVisibility(View.GONE);
            replyMessageText =v.findViewById(R.id.itemSent_tvReplyMessage);
            replyNameText =v.findViewById(R.id.itemSent_tvReplyName);
            highlightView =v.findViewById(R.id.itemSent_highlightView);
            optionsButton =v.findViewById(R.id.itemSent_ibOptions);
            viewEditText = v.findViewById(R.id.itemSent_tvViewEdit);
            originalText = v.findViewById(R.id.itemSent_tvOriginal);
            translationLayout = v.findViewById(R.id.itemSent_llTrans);
            translationText =v.findViewById(R.id.itemSent_tvTrans);
            hideTranslationText = v.findViewById(R.id.itemSent_tvHideTrans);
            translationLoadingLayout = v.findViewById(R.id.itemSent_llTransLoad);
            translatingText = v.findViewById(R.id.itemSent_tvMsg);
        }

        /**
         * Picture layouts serve both images and gifs; the play-gif button and credit text are
         * toggled per bind.
         */
        private void bindPictureReceived(View v){
            uploadProgressBar = v.findViewById(R.id.pictureReceived_progressBar);
            pictureImage = v.findViewById(R.id.pictureReceived_ivPicture);
            messageText = v.findViewById(R.id.pictureReceived_tvMessage);
            timeText = v.findViewById(R.id.pictureReceived_tvTime);
            userNameText = v.findViewById(R.id.pictureReceived_tvUserName);
            dateText = v.findViewById(R.id.pictureReceived_tvDate);
            pictureTimeText = v.findViewById(R.id.pictureReceived_tvPicTime);
            messageTimeLayout = v.findViewById(R.id.pictureReceived_rlMessageTimeParent);
            layoutRoot = v.findViewById(R.id.pictureReceived_llParent);
            replyLayout = v.findViewById(R.id.pictureReceived_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaImage = v.findViewById(R.id.pictureReceived_ivReplyMedia);
            replyMediaImage.setVisibility(View.GONE);
            replyMessageText = v.findViewById(R.id.pictureReceived_tvReplyMessage);
            replyNameText = v.findViewById(R.id.pictureReceived_tvReplyName);
            highlightView = v.findViewById(R.id.pictureReceived_highlightView);
            playGifButton = v.findViewById(R.id.pictureReceived_ibPlayGif);
            giphyCreditText = v.findViewById(R.id.pictureReceived_tvGiphyCredit);
            giphyCreditText.setVisibility(View.GONE);
            optionsButton =v.findViewById(R.id.pictureReceived_ibOptions);
            viewEditText = v.findViewById(R.id.pictureReceived_tvViewEdit);
            originalText = v.findViewById(R.id.pictureReceived_tvOriginal);
            translationLayout = v.findViewById(R.id.pictureReceived_llTrans);
            translationText = v.findViewById(R.id.pictureReceived_tvTrans);
            hideTranslationText = v.findViewById(R.id.pictureReceived_tvHideTrans);
            translationLoadingLayout = v.findViewById(R.id.pictureReceived_llTransLoad);
            translatingText = v.findViewById(R.id.pictureReceived_tvMsg);
        }

        private void bindPictureSent(View v){
            uploadProgressBar = v.findViewById(R.id.pictureSent_progressBar);
            pictureImage = v.findViewById(R.id.pictureSent_ivPicture);
            messageText = v.findViewById(R.id.pictureSent_tvMessage);
            timeText = v.findViewById(R.id.pictureSent_tvTime);
            dateText = v.findViewById(R.id.pictureSent_tvDate);
            pictureTimeText = v.findViewById(R.id.pictureSent_tvPicTime);
            messageTimeLayout = v.findViewById(R.id.pictureSent_rlMessageTimeParent);
            layoutRoot = v.findViewById(R.id.pictureSent_llParent);
            replyLayout = v.findViewById(R.id.pictureSent_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaImage = v.findViewById(R.id.pictureSent_ivReplyMedia);
            replyMediaImage.setVisibility(View.GONE);
            replyMessageText = v.findViewById(R.id.pictureSent_tvReplyMessage);
            replyNameText = v.findViewById(R.id.pictureSent_tvReplyName);
            highlightView = v.findViewById(R.id.pictureSent_highlightView);
            giphyCreditText =  v.findViewById(R.id.pictureSent_tvGiphyCredit);
            giphyCreditText.setVisibility(View.GONE);
            playGifButton = v.findViewById(R.id.pictureSent_ibPlayGif);
            optionsButton =v.findViewById(R.id.pictureSent_ibOptions);
            viewEditText = v.findViewById(R.id.pictureSent_tvViewEdit);
            originalText = v.findViewById(R.id.pictureSent_tvOriginal);
            translationLayout = v.findViewById(R.id.pictureSent_llTrans);
            translationText =v.findViewById(R.id.pictureSent_tvTrans);
            hideTranslationText = v.findViewById(R.id.pictureSent_tvHideTrans);
            translationLoadingLayout = v.findViewById(R.id.pictureSent_llTransLoad);
            translatingText = v.findViewById(R.id.pictureSent_tvMsg);
        }

        /**
         * Only five views exist here, which is why reported rows skip the selection, click and
         * translation setup.
         */
        private void bindSensitive(View v){
            layoutRoot = v.findViewById(R.id.scMsg_parent);
            dateText = v.findViewById(R.id.scMsg_tvDate);
            viewButton = v.findViewById(R.id.scMsg_btnView);
            timeText = v.findViewById(R.id.scMsg_tvTime);
            userNameText = v.findViewById(R.id.scMsg_tvName);
        }

        /**
         * Unlike the received video layout, no userNameText is looked up, so it stays null for own
         * videos.
         */
        private void bindVideoSent(View v){
            layoutRoot = v.findViewById(R.id.videoSent_llParent);
            dateText = v.findViewById(R.id.videoSent_tvDate);
            thumbImage = v.findViewById(R.id.videoSent_ivVideo);
            playVideoImage = v.findViewById(R.id.videoSent_ivPlayVideo);
            uploadProgressBar = v.findViewById(R.id.videoSent_progressBar);
            videoLengthText = v.findViewById(R.id.videoSent_tvVideoLength);
            pictureTimeText = v.findViewById(R.id.videoSent_tvMessageTime);
            messageTimeLayout = v.findViewById(R.id.videoSent_rlMessagePlusTimeParent);
            messageText = v.findViewById(R.id.videoSent_tvMessage);
            timeText = v.findViewById(R.id.videoSent_tvTime);
            uploadProgressText = v.findViewById(R.id.videoSent_tvUploadProgress);
            replyLayout = v.findViewById(R.id.videoSent_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaImage = v.findViewById(R.id.videoSent_ivReplyMedia);
            replyMediaImage.setVisibility(View.GONE);
            replyMessageText = v.findViewById(R.id.videoSent_tvReplyMessage);
            replyNameText = v.findViewById(R.id.videoSent_tvReplyName);
            highlightView = v.findViewById(R.id.videoSent_highlightView);
            downloadImage =v.findViewById(R.id.videoSent_ivDownloadVideo);
            optionsButton =v.findViewById(R.id.videoSent_ibOptions);
            viewEditText = v.findViewById(R.id.videoSent_tvViewEdit);
            originalText = v.findViewById(R.id.videoSent_tvOriginal);
            translationLayout = v.findViewById(R.id.videoSent_llTrans);
            translationText =v.findViewById(R.id.videoSent_tvTrans);
            hideTranslationText = v.findViewById(R.id.videoSent_tvHideTrans);
            translationLoadingLayout = v.findViewById(R.id.videoSent_llTransLoad);
            translatingText = v.findViewById(R.id.videoSent_tvMsg);
        }

    }

    /**
     * getAudioLength is parsed as milliseconds, so a value such as "65000" shows " 1:05" and a
     * non-numeric value throws NumberFormatException.
     */
    private void bindAudioMessage(Message message, MessageViewHolder holder, final int position) {

        if (!message.getUserId().equals(currentUserId))
            holder.userNameText.setText(message.getUserName());

            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.audioDurationText.setText(formatDuration(Integer.parseInt(message.getAudioLength())));

            // Unlike pictures, there is no sender check here: any unuploaded, non-web audio
            // message bound in this adapter reaches uploadAudioMessage, and uploadingAudioKeys
            // keeps it to one upload per key.
            if (!message.isIsUploaded()) {
                holder.playButton.setEnabled(false);

                if (!message.isWeb())
                    uploadAudioMessage(message, holder);
            } else {
                if (message.isIsReply())
                    bindReplyPreview(message, holder);
                else
                holder.replyLayout.setVisibility(View.GONE);

                // The bar is scaled in milliseconds of the stored length until the player reports
                // its own duration in the READY state.
                holder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
                holder.layoutRoot.setVisibility(View.VISIBLE);
                holder.playButton.setEnabled(true);
                holder.uploadProgressBar.setVisibility(View.GONE);

                // idle is read before togglePlayback changes it, so the icon chosen here is the
                // state the tap leads to: pause when starting, play when stopping.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        if (idle) {
                            holder.playButton.setBackgroundResource(R.drawable.ic_pause);
                            chatActivity.onMediaStarted();
                        } else
                            holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);

                        togglePlayback(idle, message, holder, position);


                    }
                });
            }
    }

    /**
     * Gifs have no upload step; they are displayed from a local copy or the remote path and always
     * get the credit text and the fit-center scale.
     */
    private void bindGifMessage(final Message message, final MessageViewHolder holder) {

        if (!message.getUserId().equals(currentUserId)) {

            holder.userNameText.setText(message.getUserName());

        }
        final String gifUrl;
            holder.playGifButton.setVisibility(View.GONE);
            holder.giphyCreditText.setVisibility(View.VISIBLE);
            holder.pictureImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.pictureImage.requestLayout();

            String messageText;
            // A TextGif shows its caption with the time beside it; the edited text wins over the
            // original, and long-pressing the caption copies that shown text.
            if (message.getType().equals("TextGif")) {

                if (message.getEdit() != null)
                    messageText = message.getEdit();
                else
                    messageText = message.getTextMessage().trim();

                holder.messageTimeLayout.setVisibility(View.VISIBLE);
                holder.pictureTimeText.setVisibility(View.GONE);
                holder.messageText.setText(messageText);
                holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        copyTextToClipboard( messageText);
                        return true;
                    }
                });
            }
            else{
                holder.messageTimeLayout.setVisibility(View.GONE);

                holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            }

            if (message.isIsReply())
                bindReplyPreview(message, holder);
            else
                holder.replyLayout.setVisibility(View.GONE);


        // Visibility is restored because bindTextVideoMessage can set layoutRoot to GONE on a
        // recycled holder.
        holder.layoutRoot.setVisibility(View.VISIBLE);
        // The local copy is looked up by keyPath, else the message key, as shareGifMessage saves it,
        // and used only when it exists and storage permission is granted. Otherwise the remote
        // path is loaded.
        if(chatActivity.hasStoragePermission()) {

            File f = AppUtils.getMediaFile(context, "Gif", message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());
            gifUrl = f.exists() ? f.getAbsolutePath() : message.getFilePath();
        }
        else
            gifUrl = message.getFilePath();
        // The gif starts playing at bind; after four loops loadGifInto shows the replay button.
        loadGifInto(gifUrl, holder);

        holder.pictureImage.setImageAlpha(255);
        holder.pictureImage.setEnabled(true);
        holder.uploadProgressBar.setVisibility(View.GONE);
        // Outside selection mode a tap opens the full-screen viewer; inside it the tap toggles
        // selection so taps on media behave like taps on the row.
        holder.pictureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !selectionMode)
                    openImageViewer(message);
                else
                    toggleMessageSelection(holder, message);

            }
        });

            holder.pictureImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    enterSelectionMode(holder, message);
                    return true;
                }
            });

        // Replays from the same url chosen at bind; ignored during selection mode.
        holder.playGifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!selectionMode) {
                    holder.playGifButton.setVisibility(View.GONE);
                    loadGifInto(gifUrl, holder);
                }
            }
        });
    }

    /**
     * Three paths: the current user's unuploaded picture is uploaded, an uploaded picture is
     * displayed, and someone else's unuploaded picture gets only the time and name.
     */
    private void bindPictureMessage(final Message message, final MessageViewHolder holder) {
        holder.playGifButton.setVisibility(View.GONE);
        holder.giphyCreditText.setVisibility(View.GONE);
        holder.messageTimeLayout.setVisibility(View.GONE);
        holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

        if (!message.getUserId().equals(currentUserId))
            holder.userNameText.setText(message.getUserName());

            if (!message.isIsUploaded() && message.getUserId().equals(currentUserId)) {
                if (!message.isWeb())
                    uploadImageMessage(message, holder);
            }
            else if (message.isIsUploaded()) {

            if (message.isIsReply())
                bindReplyPreview(message, holder);
            else
                holder.replyLayout.setVisibility(View.GONE);


                holder.layoutRoot.setVisibility(View.VISIBLE);

                holder.pictureImage.requestLayout();
                // Source order is the phone file, then the internal copy named by keyPath or else
                // the message key, then the remote URL. The local lookups only happen with a phone
                // path and storage permission; otherwise the remote URL is used directly.
                if(message.getPhoneFilePath()!= null && chatActivity.hasStoragePermission()) {
                    File fInternal;
                    if(message.getKeyPath()== null)
                        fInternal =AppUtils.getMediaFile(context, "Picture",message.getMessage_key());
                    else
                        fInternal =AppUtils.getMediaFile(context, "Picture",message.getKeyPath());

                    File file = new File(message.getPhoneFilePath());
                    String imagePath = file.exists()? file.getAbsolutePath() :
                            (fInternal.exists()? fInternal.getAbsolutePath(): message.getFilePath());

                    // A phone path containing ".gif" goes through the gif loader with a replay
                    // button, even though the message type is Picture.
                    if(message.getPhoneFilePath().contains(".gif")){
                        holder.playGifButton.setVisibility(View.GONE);
                        holder.giphyCreditText.setVisibility(View.VISIBLE);
                        holder.pictureImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.pictureImage.requestLayout();
                        holder.playGifButton.setOnClickListener(v -> onGifClickSent(holder, imagePath, v));
                        loadGifInto(imagePath, holder);
                    }
                    else{
                        // If the local path fails to load, Glide's error request falls back to the
                        // remote URL with the same transforms.
                        Glide.with(context)
                                .load(imagePath)
                                .transform(
						new FitCenter(),
						new RoundedCorners(20))
                                .error(Glide.with(context).load(message.getFilePath()))
						.transform(
						new FitCenter(),
						new RoundedCorners(20))
						.placeholder(R.drawable.ic_gallery_white)
                                .into(holder.pictureImage);
                    }

                }
                else {
                    // Without a phone path or storage permission the remote URL is loaded, with
                    // the gallery icon as placeholder and as the error image.
                    Glide.with(context)
                            .load(message.getFilePath())
                            .transform(new FitCenter(),
						new RoundedCorners(20))
                            .error(Glide.with(context)
                                    .load(R.drawable.ic_gallery_white))
                            .transform(new FitCenter(),
						new RoundedCorners(20))
							    .placeholder(R.drawable.ic_gallery_white)
                            .into(holder.pictureImage);
                }
                // Undoes the 100 alpha and disabled state that uploadImageMessage sets on the
                // preview.
                holder.pictureImage.setImageAlpha(255);
                    holder.pictureImage.setEnabled(true);

                    holder.uploadProgressBar.setVisibility(View.GONE);
                    holder.pictureImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( !selectionMode)
                                openImageViewer(message);
                            else
                                toggleMessageSelection(holder, message);
                        }
                    });
                    holder.pictureImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            enterSelectionMode( holder, message);
                            return true;
                        }
                    });
            }

    }

    /**
     * Fills the quoted-message strip. getReSenderId and getReType must be non-null, since equals
     * and switch are applied to them.
     */
    private void bindReplyPreview(Message message, MessageViewHolder holder){
        if( !message.getReSenderId().equals(currentUserId))
            holder.replyNameText.setText(message.getReSenderName());
        else
            holder.replyNameText.setText(context.getString(R.string.you));
        holder.replyLayout.setVisibility(View.VISIBLE);

        Drawable drawable;
        String reMediaString;
        // Cleared first because recycled rows can still carry the previous reply's icon and
        // thumbnail.
        holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.replyMediaImage.setVisibility(View.GONE);
        switch (message.getReType()){
            case "Text":
                // Reply text containing "<div" is treated as HTML and reduced to plain text, so a
                // quoted "<div>Hi</div>" shows "Hi".
                if(message.getReText().contains("<div"))
                    holder.replyMessageText.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                holder.replyMessageText.setText(message.getReText());
                break;

            case "Audio":
                // The media length string is shown in parentheses, so a length "0:12" gives the
                // voice message label followed by " (0:12)".
                reMediaString = context.getString(R.string.voice_message) + " ("+ message.getReMediaLength()+")";
                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyMessageText.setText(reMediaString);
                break;

            case "Video":

                Glide.with(context).load(message.getReFileUrl())
                        .into(holder.replyMediaImage);
                holder.replyMediaImage.setVisibility(View.VISIBLE);

                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                reMediaString = context.getString(R.string.video) + " ("+ message.getReMediaLength()+")";
                holder.replyMessageText.setText(reMediaString);
                break;

            case "Picture":

                Glide.with(context).load(message.getReFileUrl())
                        .transform(new FitCenter(),
					new RoundedCorners(20))
                        .into(holder.replyMediaImage);
                holder.replyMediaImage.setVisibility(View.VISIBLE);

                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyMessageText.setText(context.getString(R.string.picture));
                break;

            case "TextPicture":

                Glide.with(context).load(message.getReFileUrl())
                        .transform(new FitCenter(),
					new RoundedCorners(20))
                        .into(holder.replyMediaImage);
                holder.replyMediaImage.setVisibility(View.VISIBLE);

                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if(message.getReText().contains("<div"))
                    holder.replyMessageText.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                holder.replyMessageText.setText(message.getReText());

                break;
            // Gif thumbnails use dontAnimate so the small preview shows a still frame instead of
            // playing.
            case "Gif":

                Glide.with(context)
                        .load(message.getReFileUrl())
                        .dontAnimate()
                        .transform(new FitCenter(),
					new RoundedCorners(20))
                        .into(holder.replyMediaImage);
                holder.replyMediaImage.setVisibility(View.VISIBLE);

                drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                holder.replyMessageText.setText(context.getString(R.string.picture));
                break;

            case "TextGif":

                Glide.with(context)
                        .load(message.getReFileUrl())
                        .dontAnimate()
                        .transform(new FitCenter(),
					new RoundedCorners(20))
                        .into(holder.replyMediaImage);
                holder.replyMediaImage.setVisibility(View.VISIBLE);

                drawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if(message.getReText().contains("<div"))
                    holder.replyMessageText.setText(String.valueOf(Html.fromHtml(message.getReText())).trim());
                else
                    holder.replyMessageText.setText(message.getReText());
                break;

            // Types not listed, such as "TextVideo", show a thumbnail, the video icon and the
            // quoted text followed by the media length in parentheses.
            default:
                Glide.with(context).load(message.getReFileUrl())
                        .transform(new FitCenter(),
					new RoundedCorners(20))
                        .into(holder.replyMediaImage);
                holder.replyMediaImage.setVisibility(View.VISIBLE);

                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                holder.replyMessageText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                reMediaString = message.getReMediaLength();
                String messageText;
                if(message.getReText().contains("<div"))
                    messageText = Html.fromHtml(message.getReText()).toString().trim() + " ("+ reMediaString+")";
                else
                messageText = message.getReText() + " ("+ reMediaString+")";

                holder.replyMessageText.setText(messageText);
        }

    }

    /**
     * Text rows have no upload state; the edited text, when present, replaces the original
     * everywhere in the row, including what a long click copies.
     */
    private void bindTextMessage(final Message message, final MessageViewHolder holder) {
        if (!message.getUserId().equals(currentUserId))
            holder.senderNameText.setText(message.getUserName());

        holder.bodyTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        String messageBodyText;
        if(message.getEdit()!= null)
            messageBodyText = message.getEdit();
        else
            messageBodyText = message.getTextMessage().trim();
        holder.bodyText.setText(messageBodyText);

        // The AXEmojiUtils checks choose between the three sizes.
        if( AXEmojiUtils.isOnlyEmojis(messageBodyText))
            if(AXEmojiUtils.getEmojisCount(messageBodyText) > 1)
                holder.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.m_emoji));
            else
             holder.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.l_emoji));
        else
            holder.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.s_emoji));

        // Every bind sets the reply strip one way or the other, because the holder may come from a
        // reply row.
        if (message.isIsReply())
            bindReplyPreview(message, holder);
        else
            holder.replyLayout.setVisibility(View.GONE);


        // Copies the text shown, which is the edit when one exists, not the original.
        holder.bodyText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return onTextLongClick( messageBodyText,  view);
            }
        });

    }

    /**
     * As in bindPictureMessage, only the current user's own pending picture is uploaded here.
     */
    private void bindTextPictureMessage(final Message message, final MessageViewHolder holder) {

        if (!message.getUserId().equals(currentUserId))
            holder.userNameText.setText(message.getUserName());

        holder.playGifButton.setVisibility(View.GONE);
        holder.giphyCreditText.setVisibility(View.GONE);
            // The caption block is shown before the upload check, so a pending picture already
            // displays its caption and time.
            holder.messageTimeLayout.setVisibility(View.VISIBLE);
            holder.pictureTimeText.setVisibility(View.GONE);
            String textMsg;
            if (message.getEdit() != null)
                textMsg = message.getEdit();
            else
                textMsg = message.getTextMessage().trim();

            holder.messageText.setText(textMsg);
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

        // Someone else's unuploaded TextPicture stops after the caption, with no image loaded.
        if (!message.isIsUploaded() ) {

            if(message.getUserId().equals(currentUserId) && !message.isWeb())
                uploadImageMessage(message, holder);
        }
        else {

            if (message.isIsReply())
                bindReplyPreview(message, holder);
            else
                holder.replyLayout.setVisibility(View.GONE);

                holder.messageTimeLayout.setVisibility(View.VISIBLE);
                holder.pictureTimeText.setVisibility(View.GONE);
                holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                holder.layoutRoot.setVisibility(View.VISIBLE);

                holder.pictureImage.requestLayout();

                // Same source order as bindPictureMessage: phone file, internal copy, remote URL.
                if (message.getPhoneFilePath() != null && chatActivity.hasStoragePermission()) {

                    File fInternal;
                    if(message.getKeyPath()== null)
                        fInternal= AppUtils.getMediaFile(context, "Picture", message.getMessage_key());
                    else
                        fInternal= AppUtils.getMediaFile(context, "Picture", message.getKeyPath());

                    File file = new File(message.getPhoneFilePath());
                    String imagePath = file.exists()? file.getAbsolutePath(): (fInternal.exists() ? fInternal.getAbsolutePath():message.getFilePath());

                    // A gif from the phone is played with the replay handler that targets this
                    // holder.
                    if(message.getPhoneFilePath().contains(".gif")){
                        holder.playGifButton.setVisibility(View.GONE);
                        holder.giphyCreditText.setVisibility(View.VISIBLE);
                        holder.playGifButton.setOnClickListener(v -> onGifClickReceived(holder, imagePath, v));
                        loadGifInto(imagePath, holder);

                    }
                    else {

                        // On failure of the local path Glide falls back to the remote URL, with a
                        // gallery icon placeholder.
                        Glide.with(context)
                                .load(imagePath)
                                .transform(new FitCenter(),
						new RoundedCorners(20))
                                .error(Glide.with(context)
                                        .load(message.getFilePath()))
                                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(16)))
                                                .placeholder(R.drawable.ic_gallery_white)
                                .into(holder.pictureImage);
                    }

                } else {
                    // Without a phone path or permission only the remote URL is loaded, with no
                    // placeholder or error image.
                    Glide.with(context)
                            .load(message.getFilePath())
                            .transform(new FitCenter(),
						new RoundedCorners(20))
                            .into(holder.pictureImage);
                }
                holder.pictureImage.setImageAlpha(255);
                holder.pictureImage.setEnabled(true);

                // The name check here compares against the FirebaseAuth uid rather than
                // currentUserId.
                if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid()))
                    holder.userNameText.setText(message.getUserName());

                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.pictureImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( !selectionMode)
                        openImageViewer(message);
                        else
                            toggleMessageSelection(holder, message);
                    }
                });

                holder.pictureImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        enterSelectionMode(holder, message);
                        return true;
                    }
                });

                // Long-pressing the caption copies it; the image itself keeps its own long click
                // for selection.
                holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        copyTextToClipboard( textMsg);
                        return true;
                    }
                });

            }

    }

    /**
     * Uploaded videos are shown from local files where possible and otherwise offer a download;
     * unuploaded non-web videos go to prepareVideoUpload whoever sent them.
     */
    private void bindVideoMessage(final Message message, final MessageViewHolder holder) {
        if (!message.getUserId().equals(currentUserId))
            holder.userNameText.setText(message.getUserName());

        holder.downloadImage.setVisibility(View.GONE);

        holder.messageTimeLayout.setVisibility(View.GONE);

        // The thumbnail stays disabled until the upload binds the row again as uploaded.
        if (!message.isIsUploaded()) {
            holder.thumbImage.setEnabled(false);
            if (!message.isWeb())
                prepareVideoUpload(message, holder);
        } else {

            if (message.isIsReply())
                bindReplyPreview(message, holder);
            else
                holder.replyLayout.setVisibility(View.GONE);

            String thumbUrl;
            holder.layoutRoot.setVisibility(View.VISIBLE);
            // The phone thumbnail is used only if it exists and is non-empty, else the remote
            // thumbnail; when both are missing nothing is loaded and the recycled image stays.
            if(message.getVideoThumbPhone()!= null  && chatActivity.hasPermission(MediaType.IMAGE)) {
                File file = new File(message.getVideoThumbPhone());
                if (file.exists() && file.length() != 0)
                    thumbUrl = message.getVideoThumbPhone();
                else
                    thumbUrl = message.getVideoThumb() != null ? message.getVideoThumb() : null;
                if(thumbUrl != null)
                Glide.with(context)
                        .load(thumbUrl)
                        .transform(new FitCenter(),
						new RoundedCorners(20))
                        .into(holder.thumbImage);
            }
            else {
                // Without image permission the remote thumbnail is used, or failing that the video
                // URL itself, from which Glide takes a frame.
                if (message.getVideoThumb() != null)
                    Glide.with(context)
                            .load(message.getVideoThumb())
                            .transform(new FitCenter(),
						new RoundedCorners(20))
                            .into(holder.thumbImage);
                else
                    Glide.with(context)
                            .load(message.getFilePath())
                            .transform(new FitCenter(),
						new RoundedCorners(20))
                            .into(holder.thumbImage);
            }

            String url;
            // Same order as pictures: phone file, internal copy named by keyPath or message key,
            // then the remote file path.
            if(message.getPhoneFilePath()!= null && chatActivity.hasStoragePermission()) {
                File fInternal;
                if(message.getKeyPath()== null)
                    fInternal= AppUtils.getMediaFile(context, "Video", message.getMessage_key());
                else
                    fInternal= AppUtils.getMediaFile(context, "Video", message.getKeyPath());
                File file = new File(message.getPhoneFilePath());
                url = file.exists()? file.getAbsolutePath() :
                        (fInternal.exists()? fInternal.getAbsolutePath(): message.getFilePath());
            }
            else
                url = message.getFilePath();

            // When the chosen url is the remote path the video counts as not downloaded: the
            // download icon shows and the play icon hides, and a tap downloads instead of playing.
            if(url.equals(message.getFilePath())){
                message.setDownloaded(false);
                holder.downloadImage.setVisibility(View.VISIBLE);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.thumbImage.setEnabled(true);
                holder.playVideoImage.setVisibility(View.GONE);
            }
            else{
                message.setDownloaded(true);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.thumbImage.setEnabled(true);
            }

            holder.thumbImage.setImageAlpha(255);
            holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.videoLengthText.setText(message.getVideoLength());

            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid()))
                holder.userNameText.setText( message.getUserName());

            // Permission is checked first on each tap; with it, a downloaded video opens the
            // player and any other starts downloadVideo.
            holder.thumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( !selectionMode) {
                        if (!chatActivity.hasPermission(MediaType.VIDEO))
                            chatActivity.requestVideoPermission();
                        else if (message.isDownloaded())
                            openVideoPlayer(message, holder);
                        else
                            downloadVideo(message, holder);
                    }
                    else
                        toggleMessageSelection(holder, message);
                }
            });
            // A long click on the thumbnail selects the row rather than opening the video.
            holder.thumbImage.setOnLongClickListener( v -> onVideoLongClick( holder, message, v));
        }
    }

    /**
     * Same flow as bindVideoMessage plus a caption, except that an unuploaded video is only
     * uploaded when the FirebaseAuth user sent it from this device.
     */
    private void bindTextVideoMessage(final Message message, final MessageViewHolder holder) {
        if (!message.getUserId().equals(currentUserId))
            holder.userNameText.setText(message.getUserName());

        holder.downloadImage.setVisibility(View.GONE);

        holder.pictureTimeText.setVisibility(View.GONE);
        String messageText;
        if(message.getEdit() !=null)
         messageText = message.getEdit();
        else
            messageText = message.getTextMessage().trim();

        if (!message.isIsUploaded()) {
            holder.thumbImage.setEnabled(false);
            // Another member's pending video, or a web upload, hides the whole row until it is
            // uploaded.
            if (message.getUserId().equals(FirebaseAuth.getInstance().getUid()) && !message.isWeb()) {
                    holder.messageTimeLayout.setVisibility(View.VISIBLE);
                    holder.videoLengthText.setText(message.getVideoLength());
                    holder.messageText.setText(messageText );
                    holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
                    prepareVideoUpload(message, holder);
            }
            else
                holder.layoutRoot.setVisibility(View.GONE);
        }
        else {
            if (message.isIsReply())
                bindReplyPreview(message, holder);
            else
                holder.replyLayout.setVisibility(View.GONE);

            holder.videoLengthText.setText(message.getVideoLength());
            holder.messageTimeLayout.setVisibility(View.VISIBLE);
            holder.messageText.setText(messageText );
            holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.layoutRoot.setVisibility(View.VISIBLE);
            String thumbUrl;

            if(message.getVideoThumbPhone()!= null  && chatActivity.hasPermission(MediaType.IMAGE)) {
                File file = new File(message.getVideoThumbPhone());

                if (file.exists() && file.length() != 0)
                    thumbUrl = message.getVideoThumbPhone();
                else
                    thumbUrl = message.getVideoThumb() != null ? message.getVideoThumb() : null;

                if(thumbUrl != null)
                Glide.with(context)
                        .load(thumbUrl)
                        .transform(new FitCenter(),
						new RoundedCorners(20))
                        .into(holder.thumbImage);
            }
            else {
                if(message.getVideoThumb()!= null)
                Glide.with(context)
                        .load(message.getVideoThumb())
                        .transform(new FitCenter(),
						new RoundedCorners(20))
                        .into(holder.thumbImage);
                else
                    Glide.with(context)
                            .load(message.getFilePath())
                            .transform(new FitCenter(),
						new RoundedCorners(20))
                            .into(holder.thumbImage);
            }

            String url;

            if(message.getPhoneFilePath()!= null && chatActivity.hasStoragePermission()) {
                File fInternal;
                if(message.getKeyPath()== null)
                    fInternal= AppUtils.getMediaFile(context, "Video", message.getMessage_key());
                else
                    fInternal= AppUtils.getMediaFile(context, "Video", message.getKeyPath());
                File file = new File(message.getPhoneFilePath());
                url = file.exists()? file.getAbsolutePath() :
                        (fInternal.exists()? fInternal.getAbsolutePath(): message.getFilePath());
            }
            else
                url = message.getFilePath();

            if(url.equals(message.getFilePath())){
                message.setDownloaded(false);
                holder.downloadImage.setVisibility(View.VISIBLE);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.thumbImage.setEnabled(true);
                holder.playVideoImage.setVisibility(View.GONE);
            }
            else{
                message.setDownloaded(true);
                holder.uploadProgressBar.setVisibility(View.GONE);
                holder.uploadProgressText.setVisibility(View.GONE);
                holder.thumbImage.setEnabled(true);
            }


            holder.thumbImage.setImageAlpha(255);

            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid()))
                holder.userNameText.setText( message.getUserName());

            holder.thumbImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( !selectionMode) {
                        if (!chatActivity.hasPermission(MediaType.VIDEO))
                            chatActivity.requestVideoPermission();
                        else if (message.isDownloaded())
                            openVideoPlayer(message, holder);
                        else
                            downloadVideo(message, holder);
                    }
                    else
                        toggleMessageSelection(holder, message);
                }
            });

            holder.thumbImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    enterSelectionMode(holder, message);
                    return true;
                }
            });
            // The caption copied is the edited text when one exists.
            final String finalVideoText = messageText;
            holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    copyTextToClipboard(finalVideoText);
                    return true;
                }
            });
        }
    }


    /**
     * Shows the local video at alpha 100 with its tap disabled, as for a picture upload. It then
     * hands the file to VideoCompressor.start. onSuccess uploads with compressed true, onFailure
     * with it false.
     */
    private void prepareVideoUpload(final Message message, final MessageViewHolder holder){

        // Tells the activity media work has started before the local preview is drawn.
        chatActivity.onMediaStarted();
        holder.pictureTimeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        holder.videoLengthText.setText(message.getVideoLength());
        holder.uploadProgressBar.setVisibility(View.VISIBLE);
        holder.uploadProgressText.setVisibility(View.VISIBLE);

        Glide.with(context)
                .load(message.getFilePath())
                .transform(new FitCenter(),
			new RoundedCorners(20))
                .into(holder.thumbImage);
        holder.thumbImage.setImageAlpha(100);

        holder.thumbImage.setEnabled(false);

        // An empty or missing file stops here, after the preview is drawn, so the row shows the
        // dimmed preview with no upload.
        File file = new File(message.getFilePath());
        if (file.length() == 0) {
            return;
        }

        // Binds repeat while the upload runs, so only the first bind for a key starts compression.
        if (uploadingVideoKeys.contains(message.getMessage_key()))
            return;
        uploadingVideoKeys.add(message.getMessage_key());

        // The two paths passed are getFilePath() and getPhoneFilePath(). Compression failure still
        // uploads, with compressed set to false.
        VideoCompressor.start(null, null, message.getFilePath(), message.getPhoneFilePath(), new CompressionListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                uploadVideoMessage(message, holder, true);
            }

            @Override
            public void onFailure(String path) {
                uploadVideoMessage(message, holder, false);
            }

            @Override
            public void onProgress(float progress) {
                // Progress arrives as a float percentage; truncation gives for example 42.7 as 42
                // and the text "42%".
                holder.uploadProgressBar.setProgress((int) progress);
                String txt = (int) progress + "%";
                holder.uploadProgressText.setText(txt);
            }

            @Override
            public void onCancelled() {

            }
        }, new Configuration(VideoQuality.MEDIUM, true, false, null, null, null));
    }


    /**
     * Creates a thumbnail from the local file, uploads it to Videos/<key>thumb, then hands its
     * download URL to MediaUploadListener together with the video storage path and the sender's
     * chat node. Any exception on the way, including a missing thumbnail, removes the key from
     * uploadingVideoKeys so a later bind can retry.
     */
    private void uploadVideoMessage(final Message message,final MessageViewHolder holder, final boolean compressed) {

        try {

            final DatabaseReference messageDatabaseReference = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupId).child("chat").child(currentUserId).child(message.getMessage_key());
            final String key = message.getMessage_key();
            final StorageReference videoStorage = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Videos").child(key);
            final StorageReference thumbStorage = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Videos").child(message.getMessage_key() + "thumb");

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("video/mp4")
                    .build();

            // ThumbnailUtils returns null when it cannot read a frame; the thrown IOException
            // sends the flow to the catch block.
            Bitmap thumb_bitmap = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if(thumb_bitmap == null)
               throw new IOException("No video thumbnail");
            String thumbName = "";
            File file = AppUtils.getMediaFile(context, "Picture", thumbName);

            // PNG is lossless, so the quality argument 90 has no effect on the saved thumbnail.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                thumb_bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
            }
            message.setVideoThumbPhone(file.getAbsolutePath());

            UploadTask thumbTask = thumbStorage.putFile(FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file));
            thumbTask.addOnProgressListener(new OnProgressListener() {
                @Override
                public void onProgress(Object o) {
                    UploadTask.TaskSnapshot taskSnapshot = (UploadTask.TaskSnapshot) o;
                    // Bytes sent over the total, as a percentage: 512 of 2048 bytes shows "25%".
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    holder.uploadProgressText.setText(String.format(Locale.getDefault(), "%.0f%%", progress));
                }
            });

            thumbTask.continueWithTask(new Continuation() {
                @Override
                public Task then(Task task) throws Exception {
                    // A failed thumbnail upload shows an error and returns null; the completion
                    // listener then receives that outcome.
                    if (!task.isSuccessful()) {
                        Toast.makeText(context, context.getString(R.string.video_upload_error), Toast.LENGTH_LONG).show();
                        return null;
                    }

                    return thumbStorage.getDownloadUrl();
                }
            }).addOnCompleteListener(new MediaUploadListener(this, message, compressed,
                                    videoStorage, metadata, holder, messageDatabaseReference));
        } catch (Exception e) {
            // Lets a later bind try again, and tells the activity media work has ended.
            uploadingVideoKeys.remove(message.getMessage_key());
            Toast.makeText(context, context.getString(R.string.video_upload_error), Toast.LENGTH_SHORT).show();
            chatActivity.onMediaStopped();
        }
    }


    /**
     * Shows the edit toggle only for edited messages. The open or closed state is kept in the
     * listener's own flag, which starts at false on each bind, so the first tap after a bind shows
     * the original text.
     */
    private void bindOriginalTextToggle( final MessageViewHolder holder, Message message){

        if (holder.originalText == null || holder.viewEditText == null )
            return;

        holder.originalText.setText(message.getTextMessage());
        if(message.getEdit() != null)
            holder.viewEditText.setVisibility(View.VISIBLE);
        else
            holder.viewEditText.setVisibility(View.GONE);

        holder.viewEditText.setOnClickListener(new View.OnClickListener() {
            boolean flag = false;
            @Override
            public void onClick(View v) {
                if(!flag) {
                    holder.originalText.setVisibility(View.VISIBLE);
                    holder.viewEditText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            AppCompatResources.getDrawable(context, R.drawable.ic_visibility_off_18), null);
                }
                else {
                    holder.originalText.setVisibility(View.GONE);
                    holder.viewEditText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            AppCompatResources.getDrawable(context, R.drawable.ic_visibility_on_18), null);
                }
                flag = !flag;
            }
        });
    }

    /**
     * Only the name, time and reveal button are bound; the message content is not shown until the
     * user reveals it.
     */
    private void bindReportedMessage(final Message message, final MessageViewHolder holder) {
        holder.userNameText.setText(message.getUserName());
        holder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        holder.viewButton.setOnClickListener( v -> onReportedRevealClick(message, v));
    }

    /**
     * Auto-translation runs only when the group's autoTrans preference is on, isOnlyEmojis is
     * false for the text, and the key is neither pending, translated nor hidden by the user. The
     * existing translation and loading state are restored first, so recycled rows show the right
     * views.
     */
    private void bindAutoTranslation(MessageViewHolder holder, Message message, int position){

        if( holder.translationLayout == null)
            return;

        // Hiding also records the key in hiddenKeys so auto-translation does not bring the
        // translation back.
        holder.hideTranslationText.setOnClickListener( v -> onTranslationHide(holder, message, v));

       // Both the key and a stored translation are needed; a key alone without text keeps the
       // layout hidden.
       if(translatedKeys.contains(message.getMessage_key()) && message.getTrans()!= null) {
           holder.translationLayout.setVisibility(View.VISIBLE);
           holder.translationText.setText(message.getTrans());
       }
        else
           holder.translationLayout.setVisibility(View.GONE);

        holder.translationLoadingLayout.setVisibility( pendingTranslations.contains(message.getMessage_key())? View.VISIBLE : View.GONE);

        String textToTranslate;
        // The target language is the group's saved code; when none has been saved the comparison
        // below can never match it.
        final String defLangCode = AppUtils.getSavedString(context, groupId + "defLangCode");
        if(message.getEdit()!= null)
            textToTranslate = message.getEdit();
        else
            textToTranslate = message.getTextMessage().trim();

        if ( AppUtils.getBoolean(context, groupId + "autoTrans") && !AXEmojiUtils.isOnlyEmojis(textToTranslate)
                && !pendingTranslations.contains(message.getMessage_key()) && !translatedKeys.contains(message.getMessage_key())
                && !hiddenKeys.contains(message.getMessage_key())) {

            languageIdentifier.identifyLanguage(textToTranslate).addOnSuccessListener(
                    new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // Skips text whose language is undetermined or already the target;
                            // anything else is translated without the download dialog.
                            if (!result.equals("und") && !result.equals(defLangCode)) {
                                applyTranslation(holder, message, defLangCode, false, position);

                            }
                        }
                    });
        }

    }

    /**
     * Same as the row's own long click, but without disabling the thumbnail.
     */
    private boolean onVideoLongClick( MessageViewHolder holder, Message message, View view) {
        enterSelectionMode(holder, message);
        return true;
    }

    private boolean onTextLongClick(String  message, View view) {
        copyTextToClipboard( message);
        return true;
    }

    /**
     * Ignored during selection mode. Copy shows for text-bearing types, translate for those that
     * are not notes, report only for others' messages and edit only for the user's own non-note
     * text; block is always hidden. An own "TextPicture" therefore offers copy, translate and edit
     * but not report.
     */
    private void showMessagePopupMenu(MessageViewHolder holder, String messageType, Message message, int position, View view) {
        if (selectionMode)
            return;

        PopupMenu popupMenu = new PopupMenu(context, holder.optionsButton);
        popupMenu.inflate(R.menu.menu_messages);
        Menu menu = popupMenu.getMenu();
        menu.findItem(R.id.mnu_message_copy).setVisible(messageType.contains("Text"));
        menu.findItem(R.id.mnu_trans).setVisible(messageType.contains("Text") && !message.isNote());
        menu.findItem(R.id.mnu_message_block).setVisible(false);
        menu.findItem(R.id.mnu_message_report).setVisible(!currentUserId.equals(message.getUserId()));
        menu.findItem(R.id.mnu_message_edit)
                .setVisible(currentUserId.equals(message.getUserId()) && messageType.contains("Text") && !message.isNote());
        popupMenu.setOnMenuItemClickListener(item -> onMessageMenuItemClick(message, position, holder, item));
        popupMenu.show();
    }

    /**
     * Toggles like toggleMessageSelection but without checking the activity, so a second long
     * press on a selected row deselects it. The activity is told of the long click before the
     * selection change.
     */
    private void enterSelectionMode( MessageViewHolder holder, Message message){
        selectionMode = true;
        holder.layoutRoot.requestFocusFromTouch();
        chatActivity.onLongClick(holder.layoutRoot);

        if (!selectedKeys.contains( message.getMessage_key())) {
            selectedKeys.add(message.getMessage_key());
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            chatActivity.onMessageSelected(holder.getAdapterPosition(), true);
        }
        else {
            selectedKeys.remove(message.getMessage_key());
            holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            chatActivity.onMessageSelected(holder.getAdapterPosition(),false);
        }

    }

    /**
     * Does nothing unless the activity reports selection mode, so a plain tap outside it never
     * selects.
     */
    private void toggleMessageSelection( MessageViewHolder holder, Message message){
        if (chatActivity.isSelectionMode()) {

            if (selectedKeys.contains( message.getMessage_key())) {
                selectedKeys.remove(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                chatActivity.onMessageSelected(holder.getAdapterPosition(), false);

            }
            else {
                selectedKeys.add(message.getMessage_key());
                holder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                chatActivity.onMessageSelected(holder.getAdapterPosition(), true);
            }
        }
    }



    /**
     * Shared by the cancel buttons; the item index is not used.
     */
    private static void dismissDialog(android.content.DialogInterface dialog,int i){
        dialog.dismiss();
    }

    /**
     * Menu actions are refused during selection mode. The edit branch hands the message to the
     * listener and then reaches the final return false.
     */
    private boolean onMessageMenuItemClick( Message message, int position,  MessageViewHolder holder, MenuItem v) {
        if(selectionMode)
            return false;

        final int id = v.getItemId();
        if( id == R.id.mnu_message_copy){
            String textMessageCopy;
            if(message.getEdit() != null)
                textMessageCopy = message.getEdit();
            else
                textMessageCopy = message.getTextMessage().trim();
            copyTextToClipboard( textMessageCopy);
            return true;
        }
        else if (id == R.id.mnu_message_edit){
            listener.onEditMessage(message, position);
        }
        else if(id == R.id.mnu_trans){
            showTranslateLanguageDialog(holder, message, position);
            return true;
        }
        else if(id == R.id.mnu_message_reply) {
            listener.onReplyMessage(message, message.getRePosition() );
            return true;
        }
        else if(id == R.id.mnu_message_share) {

            // Sharing needs storage permission because files are read from and downloaded to
            // device storage; without it the request is made and nothing is shared.
            if (!chatActivity.hasStoragePermission())
                chatActivity.requestStoragePermission();
            else
                shareMessage(message);
            return true;
        }
        else if(id == R.id.mnu_message_forward) {
            chatActivity.forwardMessage(position);
            return true;
        }
        else if(id == R.id.mnu_message_report) {
            chatActivity.reportMessage(message);
            return true;
        }
        else if(id == R.id.mnu_message_delete) {
            // Deletion goes through the activity's list API even for one message.
            List messages = new ArrayList();
            messages.add(message);
            chatActivity.deleteMessages(messages);
            return true;
        }
        return false;
    }

    /**
     * Removes the key from translatedKeys so a later bind keeps the layout hidden.
     */
    private void onTranslationHide(MessageViewHolder holder, Message message, View view){
        holder.translationLayout.setVisibility(View.GONE);
        translatedKeys.remove(message.getMessage_key());
        hiddenKeys.add(message.getMessage_key());
    }

    /**
     * After the key is added, the next getItemViewType call returns the message's real type; the
     * activity is told the key for its own refresh.
     */
    private void onReportedRevealClick(Message message, View v){
        revealedReportedKeys.add(message.getMessage_key());
        chatActivity.revealReportedMessage(message.getMessage_key());
    }

    /**
     * defLangCode is the code of the item that was checked when the dialog opened, captured at
     * build time, not of a later tap.
     */
    private void onTranslateConfirmed(MessageViewHolder holder, Message message, String defLangCode, int position ,DialogInterface dialog, int which ){
       applyTranslation(holder, message, defLangCode, true, position);
       dialog.dismiss();
    }

    /**
     * Tapping a language applies it at once and closes the dialog; which is the list index, turned
     * into a code by AppUtils.getLanguageCode.
     */
    private void onTranslateLanguageSelected( MessageViewHolder holder, Message message, int position ,DialogInterface dialog, int which ){

            applyTranslation(holder, message, AppUtils.getLanguageCode(which), true, position);
            dialog.dismiss();
    }
    /**
     * Used by the current user's picture rows whose phone file is a gif.
     */
    private void onGifClickSent(MessageViewHolder holder,final String gifUrl, View view){

        if(!selectionMode) {
            holder.playGifButton.setVisibility(View.GONE);
            loadGifInto(gifUrl, holder);
        }

    }

    private void onGifClickReceived(MessageViewHolder holder,final String gifUrl, View view){

        if(!selectionMode) {
            holder.playGifButton.setVisibility(View.GONE);
            loadGifInto(gifUrl, holder);
        }
    }

    /**
     * Loads url as an animated gif into pictureImage with fit-center and rounded corners; the
     * listener limits the loops and shows the replay button when they finish.
     */
    private void loadGifInto(String  url, MessageViewHolder holder){
        Glide.with(context)
                .asGif()
                .load(url)
                .transform(new FitCenter(),
		new RoundedCorners(20))
                .listener(
                        new RequestListener() {
                            // Returning false lets Glide still put the drawable into the image
                            // view after the loop count and callback are set.
                            public boolean onGifReady(GifDrawable drawable, Object model,
                                             Target target, DataSource dataSource, boolean isFirstResource) {
                                // play the gif four times, then offer the replay button
                                drawable.setLoopCount(4);
                                drawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable finishedDrawable) {
                                        holder.playGifButton.setVisibility(View.VISIBLE);
                                        super.onAnimationEnd(finishedDrawable);
                                    }
                                });
                                return false;
                            }

                            // Only gif resources reach here, because of asGif, so the cast holds.
                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                return onGifReady((GifDrawable) resource, model, target, dataSource, isFirstResource);
                            }

                            // Returning false lets Glide apply its normal failure handling.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }
                        }
                )
                .into(holder.pictureImage);
    }

    /**
     * Example: row at position 3 is playing and row 5 is tapped; the player is released, row 3
     * gets the play icon and full duration, row 5 shows pause and isIdle is forced true so row 5
     * starts. Tapping row 3 again while it plays takes the else branch and pauses it.
     */
    private void togglePlayback(boolean isIdle, Message message, MessageViewHolder holder, int messagePosition) {

        if (mediaPlayer != null && playingPosition != messagePosition) {

            releasePlayer(playingHolder);
            playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
            playingHolder.audioDurationText.setText(formatDuration(playingDuration));
            holder.playButton.setBackgroundResource(R.drawable.ic_pause);
            isIdle = true;
        }

        if (isIdle) {

            // Position, duration and holder are saved before startAudioPlayback, because that
            // method and its listener read playingHolder.
            playingPosition = messagePosition;
            playingDuration = Integer.parseInt(message.getAudioLength());
            playingHolder = holder;
            startAudioPlayback(message, holder);
            idle = false;

        } else {
            chatActivity.onMediaStopped();
            stopPlayback(holder, messagePosition);
            idle = true;
        }
    }

    /**
     * The source order is the internal copy named by keyPath or message key, then the phone file,
     * then the remote audio URL; empty files are skipped. A paused player is resumed instead of
     * rebuilt.
     */
    private void startAudioPlayback(final Message message, final MessageViewHolder holder){
            File tempFile;
            File file;
            if(message.getKeyPath()!= null )
                file= AppUtils.getMediaFile(context, "Audio", message.getKeyPath());
            else
                file= AppUtils.getMediaFile(context, "Audio", message.getMessage_key());
            tempFile = new File(message.getPhoneFilePath() != null? message.getPhoneFilePath(): "");

        if (mediaPlayer == null) {

            mediaPlayer = new ExoPlayer.Builder(context).build();

            mediaPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    Toast.makeText(context, context.getString( R.string.error_audio_removed), Toast.LENGTH_SHORT).show();
                    // The failed player is released so the next tap builds a new one.
                    releasePlayer(playingHolder);
                    idle = true;
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                   // Playback finished: the player is released and nulled, the row returns to the
                   // play icon, zero and full duration, and the loop stops.
                   if( playbackState == Player.STATE_ENDED){
                       mediaPlayer.setPlayWhenReady(false);
                       mediaPlayer.release();
                        mediaPlayer = null;
                        if(playingHolder != null) {
                           playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                           playingHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                           playingHolder.audioDurationText.setText(formatDuration(playingDuration));
                           playingHolder.audioSeekBar.setProgress(0);
                       }
                        handler.removeCallbacks(progressRunnable);
                        chatActivity.onMediaStopped();
                        idle = true;

                    }
                   else if( playbackState == Player.STATE_READY ){
                        if(playingHolder != null) {
                            playingHolder.playButton.setBackgroundResource(R.drawable.ic_pause);
                            if (mediaPlayer.getDuration() == 0)
                                playingHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
                            else
                                playingHolder.audioSeekBar.setMax((int) mediaPlayer.getDuration());
                            updateSeekProgress(playingHolder);
                        }
                        chatActivity.onMediaStarted();
                    }
                }

            });

            MediaItem mMediaItem = MediaItem.fromUri(Uri.parse(file.exists() && file.length() > 0 ? file.getAbsolutePath() :
                        (tempFile.exists() && tempFile.length() > 0 ? tempFile.getAbsolutePath() : message.getAudioFile())));

                // playingHolder is the tapped holder here, set by togglePlayback just before the
                // call.
                playingHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
                mediaPlayer.setMediaItem(mMediaItem);

                // A seek bar left partway by an earlier pause or drag becomes the start offset, in
                // milliseconds.
                int offset = playingHolder.audioSeekBar.getProgress();
                if (offset != 0)
                    mediaPlayer.seekTo(offset);

                mediaPlayer.prepare();
                mediaPlayer.setPlayWhenReady(true);
            }
        else {

            // Resuming a paused player also honours a position the user dragged to while paused.
            if( playingHolder.audioSeekBar.getProgress() != 0)
                mediaPlayer.seekTo(playingHolder.audioSeekBar.getProgress());
            mediaPlayer.play();
            updateSeekProgress(playingHolder);

        }

        // Reattached on each start because the stop and release paths remove it.
        playingHolder.audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags during playback seek, and only to a point before the player's
                // duration.
                if (fromUser && mediaPlayer.isPlaying()) {
                    if (mediaPlayer.getDuration() > progress)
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
    }


    /**
     * Pausing keeps the player and the seek bar position, so the next start on this row resumes
     * where it stopped.
     */
    private void stopPlayback(final MessageViewHolder holder, int messagePosition) {

        if (mediaPlayer != null) {
            if (playingPosition == messagePosition) {
                mediaPlayer.pause();
                handler.removeCallbacks(progressRunnable);
                holder.audioSeekBar.setOnSeekBarChangeListener(null);
                holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                idle = true;
            } else {
                releasePlayer(playingHolder);
            }
        }
    }

    /**
     * holder must be non-null whenever a player exists; it is the row whose controls get reset.
     */
    private void releasePlayer(MessageViewHolder holder) {

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(progressRunnable);
            holder.audioSeekBar.setOnSeekBarChangeListener(null);
            holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
            holder.audioSeekBar.setProgress(0);
        }
    }

    private void copyTextToClipboard( final String messageTextCopy) {
        // The copied text is trimmed, so leading and trailing spaces never reach the clipboard.
        ClipData clip = ClipData.newPlainText("text", messageTextCopy.trim());
        clipboardManager.setPrimaryClip(clip);
    }

    /**
     * needDownload only changes the loading text to the model-download notice; identification and
     * translation go through TranslateLangListener with the same arguments. On identification
     * failure the loading row hides and the key leaves pendingTranslations.
     */
    private void translateMessage( MessageViewHolder holder, Message message, final boolean isAuto, String defLangCode, boolean needDownload, int position) {
        if (needDownload) {
            final String msg = context.getString(R.string.downloading_lang) + "\n" + context.getString(R.string.msg_manage_lang);
            holder.translatingText.setText(msg);
            holder.translationLoadingLayout.setVisibility(View.VISIBLE);
        }

        final String text;
        if(message.getEdit()!= null)
            text = message.getEdit();
        else
            text = message.getTextMessage().trim();

        languageIdentifier.identifyLanguage(text)
                .addOnSuccessListener(
                        new TranslateLangListener( this, holder, message, defLangCode, isAuto, text, position)
                )
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                       holder.translationLoadingLayout.setVisibility(View.GONE);
                        pendingTranslations.remove(message.getMessage_key());
                    }
                });
    }

    /**
     * Thumbnail extras prefer a non-empty phone file. The video path prefers the non-empty phone
     * file, then the non-empty internal copy, then the remote file path.
     */
    private void openVideoPlayer(final Message message, MessageViewHolder holder){

        Intent videoPlayer = new Intent(context, VideoPlayerActivity.class);
        videoPlayer.putExtra("SenderName", message.getUserName());
        videoPlayer.putExtra("ReceiverId", message.getReceiverId());
        videoPlayer.putExtra("MessageTime", DateFormat.format("hh:mm a", message.getMessageTime()));
        videoPlayer.putExtra("AdapterPosition", holder.getAdapterPosition());
        File file ;
        if(message.getVideoThumbPhone()!=null) {
            file = new File(message.getVideoThumbPhone());
            if(file.exists() && file.length()!=0)
                videoPlayer.putExtra("VideoThumb", message.getVideoThumbPhone());
            else if(message.getVideoThumb()!=null)
                videoPlayer.putExtra("VideoThumb", message.getVideoThumb());
        }
        File fInternal = AppUtils.getMediaFile(context, "Video", message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());
        file = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");
        if(file.exists() && file.length()!=0)
            videoPlayer.putExtra("VideoPath", message.getPhoneFilePath());
        else if(fInternal.exists() && fInternal.length()!=0)
            videoPlayer.putExtra("VideoPath", fInternal.getAbsolutePath());
        else
        videoPlayer.putExtra("VideoPath", message.getFilePath());
        videoPlayer.putExtra("VideoDuration", message.getVideoLength());

        context.startActivity(videoPlayer);
    }

    /**
     * With storage permission the image extra is the phone file, then the internal copy, then the
     * remote URL; without it the remote URL. A null keyPath is set to the message key as a side
     * effect.
     */
    private void openImageViewer(final Message message){
        Intent viewImageIntent = new Intent(context, ViewImageActivity.class);
        viewImageIntent.putExtra("name", message.getUserName());
        viewImageIntent.putExtra("time", DateFormat.format("MMM d, hh:mm a", message.getMessageTime()));
        if(chatActivity.hasStoragePermission()) {
            File tempFile;
            if (message.getKeyPath() == null) {
                tempFile = AppUtils.getMediaFile(context, "Picture", message.getMessage_key());
                message.setKeyPath( message.getMessage_key());
            }
            else
                tempFile = AppUtils.getMediaFile(context, "Picture", message.getKeyPath());

            File phoneFile = new File(message.getPhoneFilePath() != null? message.getPhoneFilePath(): "");
            viewImageIntent.putExtra("image", phoneFile.exists() ? phoneFile.getAbsolutePath() :
                    (tempFile.exists() ? tempFile.getAbsolutePath() : message.getFilePath()));

        }
        else
            viewImageIntent.putExtra("image", message.getFilePath());
        context.startActivity(viewImageIntent);

    }

    /**
     * Each pass also rewrites the duration text with the value from mediaPlayer.getCurrentPosition(), formatted by
     * formatDuration.
     */
    private void refreshSeekBar(MessageViewHolder holder){
        updateSeekProgress(holder);
        holder.audioDurationText.setText(formatDuration((int)mediaPlayer.getCurrentPosition()));
    }

    /**
     * The default language comes from the group's saved groupId + "defLangCode", else the
     * unprefixed "defLangCode", then the device locale, and the "en" index is used when neither
     * is in the list.
     */
    private void showTranslateLanguageDialog( MessageViewHolder holder, Message message, int position){

        if (holder.translationLayout == null)
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.translate_to));

        // The group value is read with the app-wide "defLangCode" as default, so a group with no
        // saved code uses the global one.
        String defLangCode = AppUtils.getString(context, groupId + "defLangCode", AppUtils.getString(context, "defLangCode", ""));
        if(defLangCode.isEmpty())
            defLangCode = Locale.getDefault().getLanguage();

        int index = AppUtils.getLanguageIndex(defLangCode);
        if(index == -1)
            index = AppUtils.getLanguageIndex("en");

        alert.setSingleChoiceItems(context.getResources().getStringArray(R.array.languages),
                index,
                ( dialog, which) ->  onTranslateLanguageSelected(holder, message, position, dialog, which)
        );
        // Fixed at build time from the initial index; the OK button uses this code.
        final String code = AppUtils.getLanguageCode(index);
        alert.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dismissDialog( dialog, which));
        alert.setPositiveButton(context.getString(R.string.OK), (dialog, which) ->  onTranslateConfirmed(holder, message, code, position, dialog, which) );
        alert.create();
        alert.show();

    }
   /**
    * Decides how to translate. A downloaded model translates directly; when auto-download is
    * allowed it translates with download; a user request (needDownload true) with neither asks
    * through a dialog; an automatic request with neither clears the pending state. User requests
    * also save the chosen code as the group default.
    */
   private void applyTranslation(MessageViewHolder holder,  Message message, String defLangCode, boolean needDownload, int position ){

        if(needDownload)
        AppUtils.putString(context, groupId + "defLangCode", defLangCode);
        holder.translatingText.setText(context.getString(R.string.processing_trans));
        holder.translationLoadingLayout.setVisibility(View.VISIBLE);
        // Added before the branch so a rebind during the work shows the loading row and
        // auto-translation does not start twice.
        pendingTranslations.add(message.getMessage_key());
        if( supportedLanguages.contains(defLangCode))
            translateMessage(holder,  message, true , defLangCode, false, position);
           else if( AppUtils.isAutoDownloadAllowed(context))
             translateMessage(holder,  message, true , defLangCode, true, position );
         else if( needDownload)
            showDownloadLanguageDialog(holder, message, defLangCode, position );
            else {
                holder.translationLoadingLayout.setVisibility(View.GONE);
                pendingTranslations.remove(message.getMessage_key());
        }

    }

    /**
     * Cancel clears the loading row and the pending key; Download translates with the download
     * notice and leaves the dialog to close itself.
     */
    private void showDownloadLanguageDialog( MessageViewHolder holder, final Message message, final String defLangCode, int position) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.download_lang));
        alert.setMessage(context.getString(R.string.msg_lang_download_perm));
        alert.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       holder.translationLoadingLayout.setVisibility(View.GONE);
                        pendingTranslations.remove(message.getMessage_key());
                        dialog.dismiss();
                    }
                });
        alert.setPositiveButton(context.getString(R.string.download),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        translateMessage( holder, message, false, defLangCode, true, position);
                    }
                });
        alert.create();
        alert.show();
    }

    /**
     * true shows the dialog, building it once; false dismisses it and drops the builder so the
     * next show builds a new dialog.
     */
    private void showProgressDialog(boolean cancelable){
        if(progressDialogBuilder== null ) {
            progressDialogBuilder = new AlertDialog.Builder(context);
            progressDialogBuilder.setView(R.layout.progress_dialog);
            progressDialog = progressDialogBuilder.create();
        }

        if( cancelable )
            progressDialog.show();
        else {
            progressDialog.dismiss();
            progressDialogBuilder = null;
        }
    }

    /**
     * The exception is not used; callers pass null from the gif and video paths.
     */
    private void onDownloadFailed(Exception exception){
        showProgressDialog(false);
        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs after the storage download; the file is scanned so the media store lists it, and is
     * shared through a FileProvider URI with read permission granted.
     */
    private void shareDownloadedFile(File file, FileDownloadTask.TaskSnapshot taskSnapshot){
        showProgressDialog(false);
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        Uri uri;
        uri =  FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)) );
    }

    /**
     * Does nothing without a phone path. The type string names the folder, so "TextPicture" files
     * go under the "TextPicture" media folder; a non-empty phone file is shared directly, and
     * otherwise the internal copy, downloading it first when it is empty or missing.
     */
    private void shareMediaFile(final Message message){

        if(message.getPhoneFilePath() == null)
            return;

        File tempFile;

        File file = new File(message.getPhoneFilePath());
        File f;
        if(message.getKeyPath()!= null )
            f = AppUtils.getMediaFile(context, message.getType(), message.getKeyPath());
        else
            f = AppUtils.getMediaFile(context, message.getType(), message.getMessage_key());
        // Later lookups then use the same internal file name this share resolved.
        if( message.getKeyPath() == null)
            message.setKeyPath(message.getMessage_key());

            if (file.exists() && file.length() > 0)
                tempFile = file;
            else
                tempFile = f;

        // Audio also carries the chosen local path as an extra, and gets a file path from the
        // audio URL when it has none.
        if ( "Audio".equals(message.getType())) {
            shareIntent.putExtra("audioFile", tempFile.getAbsolutePath());

            if (message.getFilePath() == null)
                message.setFilePath(message.getAudioFile());
        }

        if (tempFile.exists() && tempFile.length() > 0) {

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", tempFile);

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));

        } else {
            showProgressDialog(true);
            final File finalF = f;
            // The remote path must be a Firebase Storage URL, since getReferenceFromUrl is used to
            // download it into f.
            FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath())
                    .getFile(f)
                    .addOnSuccessListener(taskSnapshot -> shareDownloadedFile(finalF,taskSnapshot))
                    .addOnFailureListener(exception -> onDownloadFailed(exception));
        }
    }

    /**
     * Shares the phone file, then the cached gif file; if neither exists it downloads the gif with
     * Glide, copies it into the cache file and shares that. The share text is added first so every
     * path carries it.
     */
    private void shareGifMessage(final Message message) {

        shareIntent.setType("image/gif");

        String appMessage = context.getString(R.string.sent_from_chat_murcianys) + "\n" +
                            context.getString(R.string.short_ps_url);
        shareIntent.putExtra(Intent.EXTRA_TEXT, appMessage);

        final File f = AppUtils.getMediaFile(context, "Gif",message.getKeyPath()!= null ? message.getKeyPath() : message.getMessage_key());
        File file = new File( message.getPhoneFilePath()!= null ? message.getPhoneFilePath() : "");
        if(!file.exists())
            file = f;

        if (file.exists()) {
            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));


        } else {
            showProgressDialog(true);

            Glide.with(context)
                    .asFile()
                    .load(message.getFilePath())
                    .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE))
                    .into(new Target() {
                        // Copies Glide's cached file into f with a channel transfer, then
                        // dismisses the progress dialog, scans f and shares it; an IOException
                        // reports a failed download.
                        public void a(File resource, Transition transition) {

                            try (FileOutputStream outputStream = new FileOutputStream(f);
                                 FileChannel inChannel = new FileInputStream(resource).getChannel()) {
                                FileChannel outChannel = outputStream.getChannel();

                                inChannel.transferTo(0, inChannel.size(), outChannel);
                                outChannel.close();
                                inChannel.close();
                                showProgressDialog(false);
                                Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", f);

                                MediaScannerConnection.scanFile(context, new String[]{f.getAbsolutePath()}, null, null);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));

                            } catch (IOException e) {
                                e.printStackTrace();
                                onDownloadFailed(null);
                            }
                        }

                        @Override
                        public void setRequest(Request request) {

                        }

                        @Override
                        public void getSize(SizeReadyCallback target) {

                        }

                        @Override
                        public void removeCallback(SizeReadyCallback target) {

                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            onDownloadFailed(null);
                        }

                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            a((File) resource, transition);
                        }

                        @Override
                        public void onLoadStarted(Drawable drawable) {

                        }

                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {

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
     * A fresh intent per share, because the helpers add flags and extras to shareIntent. Picture
     * types without a phone path skip the gif check.
     */
    private void shareMessage(final Message message) {

        // A fresh intent is made first so extras from an earlier share, such as a stream or audio
        // path, do not carry over.
        shareIntent = new Intent(Intent.ACTION_SEND);

        switch (message.getType()) {

            case "Picture":
            case "TextPicture":

                // Any phone path containing "gif" is shared through the gif path with the
                // image/gif type.
                if(message.getPhoneFilePath() != null && message.getPhoneFilePath().contains("gif")) {
                    shareGifMessage(message);
                    break;
                }

                shareIntent.setType("image/*");
                shareMediaFile(message);
                break;

            case "Video":
            case "TextVideo":
                shareIntent.setType("video/*");
                shareMediaFile(message);
                break;

            case "Audio":
                shareIntent.setType("audio/*");
                shareMediaFile(message);
                break;

            case "Text":
                shareIntent.setType("text/plain");
                String textMessage;
                if(message.getEdit()!= null)
                    textMessage = message.getEdit();
                else
                    textMessage = message.getTextMessage().trim();

                // The shared text is the sender label and name, a newline, the shown text, and a
                // line starting with "-" followed by the app name.
                final String textCopyMessage = context.getString(R.string.from) + message.getUserName() +
                         "\n" + textMessage + "\n-" +context.getString(R.string.app_name);
                shareIntent.putExtra(Intent.EXTRA_TEXT, textCopyMessage);
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
                break;

            case "Gif":
            case "TextGif":
               shareGifMessage(message);
                break;
        }
    }

    /**
     * Minutes and the remaining seconds from milliseconds. 65000 gives 1 minute and 65 minus 60 =
     * 5 seconds, shown " 1:05" because %2d pads minutes to two places; 754000 gives "12:34".
     */
    private String formatDuration(int millis){
        return String.format(Locale.getDefault(), "%2d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), (TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
    }

    /**
     * Uploads the local audio file to GroupChats/<groupId>/Audios/<key>. It then writes the
     * message under the sender's own chat node, then under each other member's node, and after
     * each of those writes it stores that member's bookmark. uploadingAudioKeys lets only the first
     * bind start an upload; a failed upload hides the spinner, tells and lets the next bind retry.
     */
    private void uploadAudioMessage(final Message message, final MessageViewHolder holder) {
        // Shows the full length right away so a pending voice message already displays its
        // duration.
        holder.audioDurationText.setText(formatDuration(Integer.parseInt(message.getAudioLength())));
        final DatabaseReference messageDatabaseReference = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupId).child("chat").child(currentUserId).child(message.getMessage_key());
        final String key = message.getMessage_key();

        // Before upload getAudioFile holds the local path; an empty or missing file returns with
        // no spinner.
        File file = new File(message.getAudioFile());
        if (file.length() == 0)
            return;

        final Uri audioUri = Uri.fromFile(file);

        // The spinner is shown before the duplicate check so every rebind of a pending upload
        // still shows it.
        holder.uploadProgressBar.setVisibility(View.VISIBLE);
        if (uploadingAudioKeys.contains(key)) return;
        uploadingAudioKeys.add(key);
        final StorageReference audioReference = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Audios").child(key);
        audioReference.putFile(audioUri).continueWithTask(new Continuation() {
            @Override
            public Task then(Task task) throws Exception {

                // On failure null is returned; the completion listener then reads
                // task.isSuccessful() as false.
                if (!task.isSuccessful()) {
                    return null;
                }
                return audioReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    holder.uploadProgressBar.setVisibility(View.GONE);
                    Uri downloadUrl = (Uri) task.getResult();

                    // The bookmark records the audio length and type "Audio" so members' chat
                    // lists can describe the last message.
                    final Bookmarks bookmarks = new Bookmarks(groupName, null, "GroupChat", groupTitle, currentUserId, groupDescription, message.getAudioLength(), "Audio", 0);
                    bookmarks.setCreatorId(creatorId);

                    // The local path moves to phoneFilePath, and both audioFile and filePath take
                    // the download URL, before the message is written.
                    message.setPhoneFilePath(message.getAudioFile());
                    message.setAudioFile(downloadUrl.toString());
                    message.setFilePath(message.getAudioFile());
                    message.setUploaded(true);

                    messageDatabaseReference.setValue(message).addOnCompleteListener(new OnCompleteListener() {

                        @Override
                        public void onComplete(Task task) {

                            final List<User> mGroupUser;
                            mGroupUser = chatActivity.getGroupUsers();

                            // Members' copies are written only after the sender's own write
                            // completes, and each member's bookmark only after that member's copy.
                            for (final User user : mGroupUser) {
                                if (!user.getUserId().equals(currentUserId)) {
                                    // The same bookmark object is shared by all members, so once
                                    // an invited member sets the creator name it stays set for
                                    // members written later.
                                    if(user.isInvite())
                                        bookmarks.setCreatorName(chatActivity.getCreatorName());
                                    chatDatabaseRef.child(user.getUserId()).child(message.getMessage_key()).setValue(message).addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(Task task) {
                                            bookmarksDatabaseRef.child(user.getUserId()).child("Chat_Bookmarks").child(groupId).setValue(bookmarks);
                                        }
                                    });
                                }
                            }
                        }
                    });

                } else {

                    holder.uploadProgressBar.setVisibility(View.GONE);
                    uploadingAudioKeys.remove(key);
                    Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The local target is the internal video file named by keyPath, set to the message key when
     * null. Glide downloads the remote file to its cache, which is then copied to the target; on
     * success the row switches to play mode.
     */
    private void downloadVideo(final Message message, MessageViewHolder holder){
        holder.uploadProgressBar.setVisibility(View.VISIBLE);
        holder.uploadProgressText.setVisibility(View.VISIBLE);
        holder.thumbImage.setEnabled(false);
        holder.uploadProgressText.setText(context.getString(R.string.downloading_media));

        final File tempFile;

        if(message.getKeyPath() == null) {
            tempFile = AppUtils.getMediaFile(context, "Video", message.getMessage_key());
            message.setKeyPath(message.getMessage_key());
        }
        else
            tempFile = AppUtils.getMediaFile(context, "Video", message.getKeyPath());

        Glide.with(context)
                .asFile()
                .load(message.getFilePath())
                .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE))
                .into(new Target() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        holder.uploadProgressBar.setVisibility(View.GONE);
                        holder.uploadProgressText.setVisibility(View.GONE);
                        holder.thumbImage.setEnabled(true);
                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                    }

                    // Copies Glide's cached file into tempFile, scans it, and marks the message
                    // downloaded so the next tap opens the player.
                    public void a(File resource, Transition transition) {

                        try (FileOutputStream outputStream = new FileOutputStream(tempFile);
                             FileChannel inChannel = new FileInputStream(resource).getChannel()) {

                            FileChannel outChannel = outputStream.getChannel();

                            inChannel.transferTo(0, inChannel.size(), outChannel);
                            outChannel.close();
                            inChannel.close();
                            MediaScannerConnection.scanFile(context, new String[]{tempFile.getAbsolutePath()}, null, null);

                            holder.uploadProgressBar.setVisibility(View.GONE);
                            holder.uploadProgressText.setVisibility(View.GONE);
                            holder.thumbImage.setEnabled(true);
                            holder.playVideoImage.setVisibility(View.VISIBLE);
                            holder.downloadImage.setVisibility(View.GONE);
                            message.setDownloaded(true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            onLoadFailed(null);
                        }
                    }

                    @Override
                    public void setRequest(Request request) {

                    }

                    @Override
                    public void getSize(SizeReadyCallback target) {

                    }

                    @Override
                    public void removeCallback(SizeReadyCallback target) {

                    }

                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        a((File) resource, transition);
                    }

                    @Override
                    public void onLoadStarted(Drawable drawable) {

                    }

                    @Override
                    public Request getRequest() {
                        return null;
                    }

                    @Override
                    public void onLoadCleared(Drawable drawable) {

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
     * Uploads the current user's picture to GroupChats/<groupId>/Images/<key> as image/jpeg, then
     * writes the message with the download URL to the sender's node and each other member's node,
     * each followed by its bookmark.
     */
    private void uploadImageMessage(final Message message, final MessageViewHolder holder){

        final DatabaseReference messageDatabaseReference = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupId).child("chat").child(currentUserId).child(message.getMessage_key());
        final String key = message.getMessage_key();
        final StorageReference imageStorage = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Images").child(key);

        File file = new File(message.getFilePath());
        // An empty or missing file returns before any UI change.
        if (file.length() == 0)
            return;

        Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", file);
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build();

        holder.uploadProgressBar.setVisibility(View.VISIBLE);

        Glide.with(context)
                .load(message.getFilePath())
                .transform(new FitCenter(),
			new RoundedCorners(20))
                .into(holder.pictureImage);

        // The dimmed, disabled preview marks the upload as running; the uploaded bind restores it.
        holder.pictureImage.setImageAlpha(100);
        holder.pictureImage.setEnabled(false);
        if (!file.exists())
            return;

        UploadTask uploadTask = imageStorage.putFile(uri, metadata);
        uploadTask.addOnProgressListener(new OnProgressListener() {
            public void onUploadProgress(UploadTask.TaskSnapshot taskSnapshot) {
            }

            @Override
            public void onProgress(Object o) {
                onUploadProgress((UploadTask.TaskSnapshot) o);
            }
        });

        uploadTask.continueWithTask(new Continuation() {
            @Override
            public Task then(Task task) throws Exception {
                if (!task.isSuccessful()) {
                    return null;
                }
                return imageStorage.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {

                if (task.isSuccessful()) {
                    holder.uploadProgressBar.setVisibility(View.GONE);
                    Uri downloadUrl = (Uri) task.getResult();
                    Bookmarks bookmarks;
                    // A plain picture bookmark uses the picture label; a TextPicture uses its
                    // caption.
                    if (message.getType().equals("Picture"))
                        bookmarks = new Bookmarks(groupName, null, 0, "GroupChat", groupTitle, currentUserId, groupDescription, context.getString(R.string.picture), message.getType(), "");
                    else
                        bookmarks = new Bookmarks(groupName, null, 0, "GroupChat", groupTitle, currentUserId, groupDescription, message.getTextMessage(), message.getType(), "");

                    bookmarks.setCreatorId(creatorId);
                    // The local path is kept before filePath is replaced, so a gallery-sourced
                    // copy can be deleted after the write.
                    final String picturePath = message.getFilePath();
                    message.setUploaded(true);
                    message.setFilePath(downloadUrl.toString());
                    final Bookmarks sharedBookmarks = bookmarks;
                    messageDatabaseReference.setValue(message).addOnCompleteListener(new OnCompleteListener() {

                        @Override
                        public void onComplete(Task task) {
                            // The local file is deleted only for gallery messages, and the media
                            // store is rescanned only when the delete succeeds.
                            if (message.isIsFromGallery()) {
                                File file = new File(picturePath);
                                if (file.delete()) {
                                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                                }
                            }


                            final List<User> mGroupUser;
                            mGroupUser = chatActivity.getGroupUsers();

                            for (final User user : mGroupUser) {
                                if (!user.getUserId().equals(currentUserId)) {
                                    if(user.isInvite())
                                        sharedBookmarks.setCreatorName(chatActivity.getCreatorName());
                                    chatDatabaseRef.child(user.getUserId()).child(message.getMessage_key()).setValue(message).addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(Task task) {
                                            bookmarksDatabaseRef.child(user.getUserId()).child("Chat_Bookmarks").child(groupId).setValue(sharedBookmarks);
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
     * Writes the current position to the bar, then re-posts refreshSeekBar with no delay. The loop
     * runs once per message-loop pass until the player check fails, the player is null, or the
     * callback is removed. A tick still queued is removed first, so a player that becomes ready
     * again after a seek starts no second loop.
     */
    private void updateSeekProgress (final MessageViewHolder holder) {
        if(mediaPlayer != null) {
            holder.audioSeekBar.setProgress((int) mediaPlayer.getCurrentPosition());
        }
        if(mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
            handler.removeCallbacks(progressRunnable);
            // postDelayed with 0 queues the tick like post; keeping it in progressRunnable lets
            // stop and release paths remove it.
            handler.postDelayed(progressRunnable = () -> refreshSeekBar(holder), 0);
        }
    }

    /**
     * Adds the language code of every translation model on the device; an empty set leaves
     * supportedLanguages unchanged.
     */
    private void loadSupportedLanguages(){
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(
                        new OnSuccessListener<Set<TranslateRemoteModel>>() {
                            @Override
                            public void onSuccess(Set<TranslateRemoteModel> remoteModels) {
                                if(remoteModels.size() > 0){
                                    for(TranslateRemoteModel m:remoteModels)
                                        supportedLanguages.add(m.getLanguage());
                                }
                            }
                        });
    }
    /**
     * Implemented by the chat screen; positions are adapter positions as captured at bind time.
     */
    public  interface MessageActionListener{

      void onEditMessage( Message message, int position);
      void onReplyMessage( Message message, int currentPosition);
      void onReplyTargetClick(int position, String replyMessKey);
    }

}
