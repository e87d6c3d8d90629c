/*
 * Binds the messages of a one-to-one chat into RecyclerView rows and handles every tap on them.
 * getItemViewType picks a layout code from the reported flag, the note flag, the sender and the
 * message type; onCreateViewHolder inflates that layout; bindMessage then calls a bind method for
 * the type, which loads text, pictures, GIFs, video thumbnails or audio controls. Own media that
 * is not yet uploaded is uploaded from bind: pictures and videos through MyUploadService, audio
 * straight to Firebase Storage and then the database. One shared ExoPlayer plays audio for a
 * single row at a time, and a handler loop keeps that row's seek bar in step. Selection,
 * translation, revealed reports and uploads keep their state in lists of message keys, so it
 * survives view recycling.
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.enums.MediaType;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.aghajari.emojiview.AXEmojiUtils;
import com.bumptech.glide.Glide;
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
import com.google.android.exoplayer2.ui.StyledPlayerView;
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

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;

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

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;

public class PrivateChatAdapter extends RecyclerView.Adapter {

    /**
     * Used for resources, Glide, dialogs, intents and services. The constructor casts this same
     * object to PrivateChatActivity, so the context passed in must be that activity.
     */
    final Context context;
    private final PrivateChatActivity activity;
    /**
     * Backing list. An adapter position indexes straight into it. bindMessage compares item i with
     * item i - 1, so the date header shows only on the first message of each calendar day.
     */
    final List messages;
    private final ClipboardManager clipboard;
    /**
     * Language codes of translation models already on the device. loadDownloadedLanguages fills it
     * asynchronously, so it stays empty until that query returns, and translations requested
     * before then take the not-downloaded path in translateText.
     */
    final List downloadedLanguages = new ArrayList<>();
    /**
     * Keys with a translation in progress. bindTranslation shows the loading row for these keys
     * and skips auto translation for them. translateText adds a key only if it is absent. The
     * cancel path in showDownloadLanguageDialog, the offline auto path and a failed language
     * identification remove it.
     */
    final List translatingKeys = new ArrayList<>();
    /**
     * Keys whose translation should be shown. bindTranslation shows the translation only when the
     * key is here and the message also carries a translation; clearTranslation takes the key out.
     */
    final List translatedKeys = new ArrayList<>();
    /**
     * Message keys whose translation the user hid; auto translation skips them.
     */
    private final List hiddenKeys = new ArrayList<>();
    /**
     * Message keys of audio uploads in progress, so a rebind does not start another.
     */
    private final List uploadingKeys = new ArrayList<>();
    /**
     * ML Kit language identification client, created once in the constructor. Both manual
     * translation (translateMessage) and auto translation (bindTranslation) use it.
     */
    private final LanguageIdentifier languageIdentifier;
    /**
     * Host callbacks for reply, edit and scroll-to-reply, which the adapter hands on without
     * acting on them itself.
     */
    private final MessageActionListener listener;
    private Uri shareUri;
    /**
     * shareMessage creates this intent anew for every share. shareGif, shareMediaFile and
     * shareFile all add the type, flags and extras to this same instance, including after an
     * asynchronous download, so they must only run after shareMessage has set it.
     */
    private Intent shareIntent;
    /**
     * Keys of the selected rows. bindMessage repaints each row's highlight from this list and
     * empties the list whenever the activity reports that selection mode has ended.
     */
    private final ArrayList selectedKeys = new ArrayList<>();
    /**
     * Keys of reported messages that the user chose to reveal. getItemViewType gives these
     * messages their normal layout instead of typeReported. removeReported takes a key back out,
     * which hides the content again.
     */
    private final ArrayList reportedKeys = new ArrayList<>();
    /**
     * Built lazily by showProgress. Hiding the dialog sets the builder back to null, so the next
     * show builds a fresh dialog.
     */
    private AlertDialog.Builder progressBuilder;
    private Dialog progressDialog;

    //Firebase Ref
    private DatabaseReference bookmarkRef;
    /**
     * Set through setFirebaseRefs. onAudioUploaded writes the uploaded audio message under its key
     * here first; the bookmark write and the write to the sender's node follow from that write's
     * completion.
     */
    private DatabaseReference messageRef;
    /**
     * Set by setChatInfo from its chatId argument. It is only copied into the Bookmarks objects
     * built for uploads.
     */
    private String receiverId;
    /**
     * Set by setPartnerId. It prefixes the per-partner preference keys defLangCode and autoTrans,
     * and it is part of the bookmark path and the friend path sent with uploads. If unset, those
     * keys and paths contain the text null.
     */
    private String partnerId;
    /**
     * Decides which rows are outgoing and which messages this device uploads. When the constructor
     * gets null, it falls back to the signed-in Firebase uid.
     */
    private String currentUserId;
    /**
     * The sender name and photo that setChatInfo stores; each upload copies them into the bookmark
     * it builds.
     */
    private String userName;
    private String userPhoto;

    /**
     * The single shared audio player, or null when nothing is loaded. playAudio creates it. It is
     * released at the end of playback, on a player error, when another row starts playing, and in
     * release().
     */
    private ExoPlayer audioPlayer;
    /**
     * Layout codes returned by getItemViewType and getItemId. onCreateViewHolder uses them as
     * switch case labels, so each must keep a constant initializer and a value distinct from the
     * others.
     */
    private final int typeReported = 11;
    private final int typeTextOut = 0;
    private final int typeTextIn = 1;
    private final int typeAudioOut = 2;
    private final int typeAudioIn = 3;
    private final int typeGifOut = 8;
    private final int typeImageIn = 4;
    private final int typeImageOut = 5;
    private final int typeVideoIn = 6;
    private final int typeVideoOut = 7;
    private final int typeGifIn = 9;
    private final int typeNote = 10;
    /**
     * Set by toggleSelection when a long press starts selecting. bindMessage clears it once the
     * activity reports that selection mode is off. While it is true, taps toggle selection instead
     * of opening media, and the popup menu stays closed.
     */
    private boolean inSelectionMode;
    /**
     * Adapter position of the row that owns the player, or -1 before any playback.
     * updateAudioState compares it with the tapped row to decide whether the other row's player
     * must be released first.
     */
    private int playingIndex = -1;
    /**
     * Holder of the row that owns the player. The player listener and release() reset this row's
     * icon, bar and duration label.
     */
    private MessageViewHolder playingHolder = null;
    /**
     * Static, so every instance of this adapter shares it. true means the next tap on a play
     * button starts playback. It starts as true and returns to true on pause, on end, on error and
     * in release().
     */
    private static boolean audioPaused = true;
    /**
     * The runnable that updateSeekProgress posted last. It is static and shared like uiHandler, so
     * removeCallbacks with it stops the progress loop no matter which row started it.
     */
    private static Runnable seekRunnable;
    /**
     * The no-argument Handler runs its posts on the looper of the thread that first initialises
     * this class; the seek bar progress loop runs there.
     */
    private static final Handler uiHandler = new Handler();
    /**
     * Length in milliseconds of the playing message, parsed from getAudioLength. The duration
     * label shows it again when playback ends, when the player is released, or when another row
     * takes over.
     */
    private int audioDuration;

    /**
     * The context must be a PrivateChatActivity because it is cast here. A null currUserId is
     * replaced by the signed-in uid. The query for downloaded languages starts here and fills its
     * list later.
     */
    public PrivateChatAdapter(List msgsList, String currUserId, Context context, MessageActionListener actionListener) {
        this.messages = msgsList;
        this.listener = actionListener;
        this.context = context;
        this.activity = (PrivateChatActivity) context;
        this.currentUserId = currUserId;
        if (currentUserId == null) {
            currentUserId = FirebaseAuth.getInstance().getUid();
        }

        // System clipboard service, fetched once; copyToClipboard writes plain text to it.
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        languageIdentifier = LanguageIdentification.getClient();
        loadDownloadedLanguages();
    }

    /**
     * Success path of the Storage download in shareMediaFile. It closes the progress dialog, asks
     * the media scanner to index the file, and shares the file through a FileProvider content URI.
     * It uses the shareIntent field, so the MIME type that shareMessage chose goes with the share.
     */
    private void shareFile(File localFile, FileDownloadTask.TaskSnapshot taskSnapshot) {

        showProgress(false);
        MediaScannerConnection.scanFile(context, new String[]{localFile.getAbsolutePath()}, null, null);
        // A FileProvider URI is needed because a plain file URI cannot be handed to another app;
        // the read permission flag added next lets the chosen app open it.
        shareUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", localFile);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri); //Uri where we have saved our file
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
    }

    /**
     * Picture with a caption. The upload starts here for own messages that are neither uploaded
     * nor from the web; the views and listeners below are set only once the message is uploaded.
     */
    private void bindTextPicture(Message message, MessageViewHolder viewHolder) {
        // Clear the GIF controls first because the holder may be recycled from a GIF row. They are
        // turned back on below only when the local path names a .gif file.
        viewHolder.playGifButton.setVisibility(View.GONE);
        viewHolder.giphyCredit.setVisibility(View.GONE);
        viewHolder.timeContainer.setVisibility(View.VISIBLE);
        viewHolder.picTime.setVisibility(View.GONE);
        // An edit takes precedence over the original text; only the original is trimmed, and the
        // edit is shown as stored.
        viewHolder.messageText.setText(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
        viewHolder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime())); //Styling Time text


        // Only the sender's own device starts an upload, and not for messages sent from the web. A
        // pending message from the partner gets no further binding in this method.
        if (!message.isIsUploaded()) {
            if (message.getUserId().equals(currentUserId) && !message.isWeb()) {
                uploadPictureMessage(message, viewHolder);
            }

        } else {
            if (message.isIsReply()) {
                bindReplyPreview(message, viewHolder);
            } else {
                viewHolder.replyLayout.setVisibility(View.GONE);
            }

            viewHolder.timeContainer.setVisibility(View.VISIBLE);
            viewHolder.picTime.setVisibility(View.GONE);
            //Styling Time text
            viewHolder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

            viewHolder.messageLayout.setVisibility(View.VISIBLE);

            //load pic bitmap into ImageView using glide
            viewHolder.pictureView.requestLayout();
            // With no phone path, or without storage permission, the remote path is loaded
            // directly and the local lookups below are skipped.
            if (message.getPhoneFilePath() == null || !activity.hasStoragePermission()) {
                Glide.with(context)
                        .load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(viewHolder.pictureView);
            } else {

                // Source order: the original file at the phone path, then the app's media copy
                // named by keyPath (or by the message key when keyPath is null), then the remote
                // path. Example: a picture whose original file was deleted but which was
                // downloaded before is shown from the media copy.
                File f, localFile;
                String picPath;
                if (message.getKeyPath() == null) {
                    f = AppUtils.getMediaFile(context, "Picture", message.getMessage_key());
                } else {
                    f = AppUtils.getMediaFile(context, "Picture", message.getKeyPath());
                }

                localFile = new File(message.getPhoneFilePath());

                if (localFile.exists()) {
                    picPath = localFile.getAbsolutePath();
                } else if (f.exists()) {
                    picPath = f.getAbsolutePath();
                } else {
                    picPath = message.getFilePath();
                }
                // The GIF case is chosen by the phone path, not by the message type, so a picture
                // whose local file ends in .gif is animated through loadGifInto and can be
                // replayed.
                if (message.getPhoneFilePath().contains(".gif")) {
                    viewHolder.playGifButton.setVisibility(View.GONE);
                    viewHolder.giphyCredit.setVisibility(View.VISIBLE);

                    viewHolder.playGifButton.setOnClickListener(view -> onGifViewClick(viewHolder, picPath, view));

                    loadGifInto(picPath, viewHolder);

                } else {
                    // If the local file cannot be loaded, the error request loads the remote path
                    // instead; the placeholder icon shows while loading.
                    Glide.with(context)
                            .load(picPath)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(message.getFilePath()))
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .placeholder(R.drawable.ic_gallery_white)
                            .into(viewHolder.pictureView);
                }
            }

            // Undoes the dimmed, disabled look that uploadPictureMessage gives a pending picture,
            // since this holder may have shown one before.
            viewHolder.pictureView.setImageAlpha(255);
            viewHolder.pictureView.setEnabled(true);

            //Show sender name for received messages
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid())) {
                // Only rows from other senders get a name. This check uses the signed-in uid
                // rather than currentUserId.
                viewHolder.userName.setText(message.getUserName());
            }
            viewHolder.progressBar.setVisibility(View.GONE);

            //on picture tap
            viewHolder.pictureView.setOnClickListener(view -> onPictureTap(message, viewHolder, view));

            //on picture hold
            viewHolder.pictureView.setOnLongClickListener(view -> onPictureHold(viewHolder, message, view));

            //on text hold
            viewHolder.messageText.setOnLongClickListener(view -> onPictureTextLongClick(message, view));


        }
    }

    /**
     * Binds a video with a caption; the time sits in the caption's time row. An own pending
     * message starts its upload here, while a pending message from anyone else hides the bubble.
     * An uploaded message gets a thumbnail, a choice between the local and the remote file, and
     * tap and hold listeners.
     */
    private void bindVideoMessage(Message message, MessageViewHolder viewholder, int pos) {
        viewholder.downloadIcon.setVisibility(View.GONE);
        viewholder.picTime.setVisibility(View.GONE);

        if (!message.isIsUploaded()) {

            viewholder.videoThumb.setEnabled(false);

            if (message.getUserId().equals(currentUserId) && !message.isWeb()) {
                viewholder.timeContainer.setVisibility(View.VISIBLE);
                viewholder.videoLength.setText(message.getVideoLength());
                viewholder.messageText.setText(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
                viewholder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime())); //Styling Time text
                uploadVideoMessage(message, viewholder); //upload video
            } else {
                // A pending video from the partner or from the web has nothing to show yet, so the
                // bubble is hidden.
                viewholder.messageLayout.setVisibility(View.GONE);
            }

        } else {

            if (message.isIsReply()) {
                bindReplyPreview(message, viewholder);
            } else {
                viewholder.replyLayout.setVisibility(View.GONE);
            }

            viewholder.videoLength.setText(message.getVideoLength());
            viewholder.timeContainer.setVisibility(View.VISIBLE);
            viewholder.messageText.setText(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
            viewholder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime())); //Styling Time text
            viewholder.messageLayout.setVisibility(View.VISIBLE);


            //load thumb into ImageView using glide
            if (message.getVideoThumbPhone() != null && activity.hasMediaPermission(MediaType.IMAGE)) {
                //check if phone video thumb file exists
                File thumb = new File(message.getVideoThumbPhone());
                // A phone thumbnail counts only if it exists and is not empty. Otherwise the
                // stored thumbnail is tried; if that is null too, nothing new is loaded into the
                // view.
                if (thumb.exists() && thumb.length() != 0) {
                    Glide.with(context)
                            .load(message.getVideoThumbPhone())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(viewholder.videoThumb);
                } else if (message.getVideoThumb() != null) {
                    //no thumb in phone storage, fall back to the stored thumb
                    Glide.with(context)
                            .load(message.getVideoThumb())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(viewholder.videoThumb);
                }
            } else if (message.getVideoThumb() != null) {
                // Reached when there is no phone thumbnail or no image permission. The stored
                // thumbnail is used, and when there is none, Glide is given the message's file
                // path.
                Glide.with(context)
                        .load(message.getVideoThumb())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(viewholder.videoThumb);
            } else {
                Glide.with(context)
                        .load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(viewholder.videoThumb);

            }


            //-- use the local video file if it exists
            File videoFile, localFile;
            // Same local-first choice as for pictures: phone file, then the app's Video media
            // copy, then the remote path. Without a phone path or storage permission, only the
            // remote path is used.
            String videoPath;

            if (message.getPhoneFilePath() == null || !activity.hasStoragePermission()) {
                videoPath = message.getFilePath();
            } else {
                if (message.getKeyPath() == null) {
                    videoFile = AppUtils.getMediaFile(context, "Video", message.getMessage_key());
                } else {
                    videoFile = AppUtils.getMediaFile(context, "Video", message.getKeyPath());
                }

                localFile = new File(message.getPhoneFilePath());

                if (localFile.exists()) {
                    videoPath = localFile.getAbsolutePath();
                } else if (videoFile.exists()) {
                    videoPath = videoFile.getAbsolutePath();
                } else {
                    videoPath = message.getFilePath();
                }
            }

            // A path equal to the remote path means no local copy was found. The message is marked
            // not downloaded and the download icon shows, so onVideoClick downloads instead of
            // playing. isDownloaded is worked out again on every bind.
            if (videoPath.equals(message.getFilePath())) {
                message.setDownloaded(false);
                viewholder.downloadIcon.setVisibility(View.VISIBLE);
                viewholder.progressBar.setVisibility(View.GONE);
                viewholder.uploadProgress.setVisibility(View.GONE);
                viewholder.videoThumb.setEnabled(true);
                viewholder.playVideoIcon.setVisibility(View.GONE);
            } else {
                message.setDownloaded(true);
                viewholder.progressBar.setVisibility(View.GONE);
                viewholder.uploadProgress.setVisibility(View.GONE);
                viewholder.videoThumb.setEnabled(true);
            }

            // Restores full opacity in case the holder last showed a dimmed pending upload.
            viewholder.videoThumb.setImageAlpha(255);

            //Show sender name for received messages
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid())) {
                viewholder.userName.setText(message.getUserName());
            }

            //on thumb tap
            viewholder.videoThumb.setOnClickListener(view -> onVideoClick(message, viewholder, pos, view));

            //on thumb hold
            viewholder.videoThumb.setOnLongClickListener(view -> onVideoLongClick(viewholder, message, view));

            //on text hold
            viewholder.messageText.setOnLongClickListener(view -> onVideoMessageLongClick(message, view));

        }

    }

    /**
     * Plain video, bound like bindVideoMessage except that the time is shown on the thumbnail; the
     * upload starts for own messages that are neither uploaded nor from the web.
     */
    private void bindVideoOther(Message message, MessageViewHolder viewholder, int pos) {
        // The time for plain videos is drawn on the thumbnail (picTime), so the caption time row
        // is hidden.
        viewholder.downloadIcon.setVisibility(View.GONE);
        viewholder.timeContainer.setVisibility(View.GONE);

        // The thumbnail stays disabled until the upload finishes and a later bind enables it.
        if (!message.isIsUploaded()) {
            viewholder.videoThumb.setEnabled(false);
            if (message.getUserId().equals(currentUserId) && !message.isWeb()) {
                uploadVideoMessage(message, viewholder); //upload video
            }
        } else {
            if (message.isIsReply()) {
                bindReplyPreview(message, viewholder);
            } else {
                viewholder.replyLayout.setVisibility(View.GONE);
            }

            viewholder.messageLayout.setVisibility(View.VISIBLE);

            //load thumb into ImageView using glide
            if (message.getVideoThumbPhone() != null && activity.hasMediaPermission(MediaType.IMAGE)) {
                //check if phone video thumb file exists
                File thumb = new File(message.getVideoThumbPhone());
                if (thumb.exists() && thumb.length() != 0) {
                    Glide.with(context)
                            .load(message.getVideoThumbPhone())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(viewholder.videoThumb);
                } else if (message.getVideoThumb() != null) {
                    //no thumb in phone storage, fall back to the stored thumb
                    Glide.with(context)
                            .load(message.getVideoThumb())
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .into(viewholder.videoThumb);
                }
            } else if (message.getVideoThumb() != null) {
                Glide.with(context)
                        .load(message.getVideoThumb())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(viewholder.videoThumb);
            } else {
                Glide.with(context)
                        .load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .into(viewholder.videoThumb);

            }

            //-- use the local video file if it exists
            File videoFile, localFile;
            String videoPath;
            // Same local-first path choice as in bindVideoMessage; it decides only the download
            // state, because openVideoPlayer chooses the path again when the video is played.
            if (message.getPhoneFilePath() == null || !activity.hasStoragePermission()) {
                videoPath = message.getFilePath();
            } else {
                if (message.getKeyPath() == null) {
                    videoFile = AppUtils.getMediaFile(context, "Video", message.getMessage_key());
                } else {
                    videoFile = AppUtils.getMediaFile(context, "Video", message.getKeyPath());
                }

                localFile = new File(message.getPhoneFilePath());

                if (localFile.exists()) {
                    videoPath = localFile.getAbsolutePath();
                } else if (videoFile.exists()) {
                    videoPath = videoFile.getAbsolutePath();
                } else {
                    videoPath = message.getFilePath();
                }
            }

            // Equal to the remote path means not downloaded: the download icon shows, the play
            // icon hides, and a tap downloads.
            if (videoPath.equals(message.getFilePath())) {
                message.setDownloaded(false);
                viewholder.downloadIcon.setVisibility(View.VISIBLE);
                viewholder.progressBar.setVisibility(View.GONE);
                viewholder.uploadProgress.setVisibility(View.GONE);
                viewholder.videoThumb.setEnabled(true);
                viewholder.playVideoIcon.setVisibility(View.GONE);
            } else {
                message.setDownloaded(true);
                viewholder.progressBar.setVisibility(View.GONE);
                viewholder.uploadProgress.setVisibility(View.GONE);
                viewholder.videoThumb.setEnabled(true);
            }

            viewholder.videoThumb.setImageAlpha(255);

            // Plain videos show both the time and the length over the thumbnail.
            viewholder.picTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
            viewholder.videoLength.setText(message.getVideoLength());


            //Show sender name for received messages
            if (!message.getUserId().equals(FirebaseAuth.getInstance().getUid())) {
                viewholder.userName.setText(message.getUserName());
            }

            //on thumb tap
            viewholder.videoThumb.setOnClickListener(view -> onVideoTapReceived(message, viewholder, pos, view));

            //on thumb hold
            viewholder.videoThumb.setOnLongClickListener(view -> onVideoCardLongClickHolder(viewholder, message, view));
        }

    }

    /**
     * Adding the key makes getItemViewType return the normal layout for this message, and the
     * activity is told to unmark it. The adapter does not notify itself here, so the row changes
     * only when its view type is asked for again.
     */
    private void revealReported(Message message, View view) {
        reportedKeys.add(message.getMessage_key());
        activity.unmarkReported(message.getMessage_key());

    }

    /**
     * Hides the translation and drops the key. The key is recorded in hiddenKeys, so auto translate
     * does not bring it back on the next bind.
     */
    private void clearTranslation(MessageViewHolder viewHolder, Message message, View buttonView) {
        // Hides the translation row on this holder at once; the key changes below keep it hidden
        // on later binds.
        viewHolder.transLayout.setVisibility(View.GONE);
        translatedKeys.remove(message.getMessage_key());
        hiddenKeys.add(message.getMessage_key());
    }

    /**
     * Picks the MIME type and payload from the message type. Text is shared as a body with the
     * sender's name, the text and the app name, while media goes through shareGif or
     * shareMediaFile, which attach a file URI. A type not listed here does nothing.
     */
    private void shareMessage(Message message) {
        shareIntent = new Intent(Intent.ACTION_SEND);
        switch (message.getType()) {
            case "Text":
                // Call notes store call tokens in their text, and the first occurrence of each
                // token is replaced with its localized label; the @ forms are used when the text
                // contains @. This writes into the message object itself and clears its note flag,
                // so the list item keeps the replaced text.
                if (message.isNote()) {
                    if (message.getTextMessage().contains("@")) {
                        //NOTE CALL
                        message.setTextMessage(message.getTextMessage().
                                replaceFirst("@25", context.getString(R.string.voice_call)).
                                replaceFirst("@26", context.getString(R.string.video_call)).
                                replaceFirst("@30", context.getString(R.string.missed_call)).
                                replaceFirst("@31", context.getString(R.string.missed_video_call)));
                    } else {
                        //NOTE CALL
                        message.setTextMessage(message.getTextMessage().
                                replaceFirst("25", context.getString(R.string.voice_call)).
                                replaceFirst("26", context.getString(R.string.video_call)).
                                replaceFirst("30", context.getString(R.string.missed_call)).
                                replaceFirst("31", context.getString(R.string.missed_video_call)));
                    }
                    message.setNote(false);
                }
                shareIntent.setType("text/plain");
                String editText = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
                // The body is the from label followed at once by the sender name, then the text on
                // a new line, then a dash and the app name on the last line.
                String body = context.getString(R.string.from) + message.getUserName() + "\n" + editText + "\n-" + context.getString(R.string.app_name);

                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
                break;
            case "Picture":
            case "TextPicture":
                if (message.getPhoneFilePath() != null && message.getPhoneFilePath().contains("gif")) {
                    shareGif(message);
                } else {
                    shareIntent.setType("image/*");
                    shareMediaFile(message);
                }
                break;
            case "Gif":
            case "TextGif":
                //user wants to share to other apps
                shareGif(message);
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
        }
    }

    /**
     * A long press on a bubble starts or extends selection. The video thumbnail is disabled so
     * that a tap during selection does not open the player. Returning true consumes the press, so
     * no click follows it.
     */
    private boolean onMessageLongClick(MessageViewHolder viewHolder, Message message, View messageLayout) {
        toggleSelection(viewHolder, message);
        if (viewHolder.videoThumb != null) {
            viewHolder.videoThumb.setEnabled(false);
        }

        return true;
    }

    /**
     * Shares a GIF file together with a short promotional text. The local file is tried first (the
     * phone path, then the app's Gif media copy). If neither exists, Glide fetches the source into
     * its cache as a File, which is copied into the media copy path and then shared.
     */
    private void shareGif(Message message) {
        shareIntent.setType("image/gif");
        String editText = context.getString(R.string.sent_from_chat_murcianys)  + "\n" + context.getString(R.string.short_ps_url);

        shareIntent.putExtra(Intent.EXTRA_TEXT, editText);

        File f, localFile, gifFile;
        String gifPath;
        String keyPath = message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key();
        gifFile = AppUtils.getMediaFile(context, "Gif", keyPath);
        // A null phone path becomes an empty path, and the File built from it never exists, so the
        // media copy is tried next.
        gifPath = message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "";

        localFile = new File(gifPath);

        if (localFile.exists()) {
            f = localFile;
        } else {
            f = gifFile;
        }

        if (f.exists()) {
            Uri imageUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", f);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri); //Uri where we have saved our file
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
        } else {

            // The progress dialog stays open until the copy finishes or fails; both outcomes close
            // it.
            showProgress(true);

            // asFile returns Glide's cached file instead of decoded pixels. The override size is
            // Glide's original-size value, and because an override is set, Glide starts the
            // request without calling getSize; that is why the empty getSize below does not stall
            // the load.
            Glide.with(context)
                    .asFile()
                    .load(message.getFilePath())
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .override(Integer.MIN_VALUE))
                    .into(new Target() {
                        // A bare Target: only the failure and ready callbacks do anything.
                        // getRequest returns null and setRequest keeps nothing, so each call
                        // starts a fresh request with no earlier request to clear.
                        @Override
                        public void setRequest(Request request) {

                        }

                        @Override
                        public void getSize(SizeReadyCallback sizeReadyCallback) {

                        }

                        @Override
                        public void removeCallback(SizeReadyCallback sizeReadyCallback) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Closes the dialog and shows the download-failed toast.
                            onDownloadFailed(null);
                        }

                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            // Copies Glide's cached file into the media copy path. Both channels
                            // are closed by the try block, and an IOException takes the same
                            // failure path as a failed load.
                            try (FileChannel outputChannel = new FileOutputStream(gifFile).getChannel();
                                 FileChannel inputChannel = new FileInputStream((File) resource).getChannel()) {
                                inputChannel.transferTo(0, inputChannel.size(), outputChannel);

                                // The dialog closes only after the copy, so the share chooser
                                // never opens on a partly written file.
                                showProgress(false);
                                Uri gifUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", gifFile);
                                //scan media for gallery view
                                MediaScannerConnection.scanFile(context, new String[]{gifFile.getAbsolutePath()}, null, null);
                                //share intent
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, gifUri); //Uri where we have saved our file
                                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
                            } catch (IOException e) {
                                e.printStackTrace();
                                onDownloadFailed(e);
                            }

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
     * Asks the user before a language model download. Cancel hides the loading row and drops the
     * key from translatingKeys; Download calls translateMessage with showMsg true, so the
     * downloading notice shows while the language is identified.
     */
    private void showDownloadLanguageDialog(MessageViewHolder viewHolder, Message message, String targetLang, int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.download_lang));

        builder.setMessage(context.getString(R.string.msg_lang_download_perm));
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                viewHolder.transLoadLayout.setVisibility(View.GONE);
                translatingKeys.remove(message.getMessage_key());
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                translateMessage(viewHolder, message, false, targetLang, true, pos);
            }
        });
        builder.create();
        //show dialog
        builder.show();
    }

    /**
     * Used only on text rows. In selection mode every touch on the highlight view is consumed, and
     * lifting the finger toggles the row. Outside selection mode it returns false, so normal touch
     * handling continues.
     */
    private boolean onMessageTouch(MessageViewHolder viewHolder, Message message, View messageLayout, MotionEvent motionEvent) {
        if (inSelectionMode) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                toggleSelectionIfAllowed(viewHolder, message);
            }
            return true;
        }
        return false;
    }

    /**
     * Enters selection: sets inSelectionMode, passes the long press to the activity, then flips
     * this key in selectedKeys, colours the highlight and reports the new state with the adapter
     * position. A second long press on a row that is already selected unselects it.
     */
    private void toggleSelection(MessageViewHolder viewHolder, Message message) {
        inSelectionMode = true;

        viewHolder.messageLayout.requestFocusFromTouch();
        activity.onLongClick(viewHolder.messageLayout);


        // Keys, not positions, are stored, so a selection stays with its message after rows are
        // recycled or shifted.
        if (!selectedKeys.contains(message.getMessage_key())) {
            selectedKeys.add(message.getMessage_key());
            viewHolder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            activity.toggleSelection(viewHolder.getAdapterPosition(), true);
        } else {
            selectedKeys.remove(message.getMessage_key());
            viewHolder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            activity.toggleSelection(viewHolder.getAdapterPosition(), false);
        }

    }

    /**
     * Plays a message through the shared player. With no player, it builds one, attaches the end,
     * ready and error listener, picks the source and prepares it. With a player already present
     * (this row was paused), it seeks to the bar position and resumes. In both cases it installs a
     * seek bar listener that seeks only while audio is playing.
     */
    private void playAudio(Message message, MessageViewHolder viewHolder) {
        File f, localFile;
        // The media copy is named by keyPath when it is set and by the message key otherwise,
        // matching the name used by shareMediaFile.
        String keyPath = message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key();
        f = AppUtils.getMediaFile(context, "Audio", keyPath);
        localFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

        if (audioPlayer == null) {
            audioPlayer = new ExoPlayer.Builder(context).build();
            audioPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // At the end, the player is released at once, so the next tap on this row
                    // builds a new player that starts from zero. The row's icon, duration label
                    // and bar are reset, the progress loop stops, the screen may turn off again,
                    // and the next tap means play.
                    if (playbackState == Player.STATE_ENDED) {
                        audioPlayer.setPlayWhenReady(false);
                        audioPlayer.release();
                        audioPlayer = null;
                        if (playingHolder != null) {
                            playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                            playingHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                            //Styling Time text
                            playingHolder.audioDuration.setText(formatDuration(audioDuration));
                            playingHolder.audioSeekBar.setProgress(0);
                        }
                        uiHandler.removeCallbacks(seekRunnable);
                        activity.allowScreenOff();
                        audioPaused = true;
                    } else if (playbackState == Player.STATE_READY) {

                        // Ready fires after prepare and again after a seek or buffering. Each
                        // time, the bar maximum is set again and the progress loop restarts, and
                        // updateSeekProgress removes the queued runnable first, so two loops never
                        // run at once.
                        if (playingHolder != null) {
                            playingHolder.playButton.setBackgroundResource(R.drawable.ic_pause);

                            //fall back to the message's stored length when the player reports no duration
                            if (audioPlayer.getDuration() == 0) {
                                // Example: a reported duration of 0 with a stored length of "5300"
                                // gives a bar maximum of 5300.
                                playingHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));
                            } else {
                                playingHolder.audioSeekBar.setMax((int) audioPlayer.getDuration());
                            }
                            updateSeekProgress(playingHolder);
                        }

                        activity.keepScreenOn();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Toast.makeText(context, context.getString(R.string.error_audio_removed), Toast.LENGTH_SHORT).show();
                    // The failed player is released so the next tap builds a new one; the row's
                    // icon and update loop reset.
                    releaseAudio(playingHolder);
                    audioPaused = true;
                }
            });
            // Source order: the app's Audio media copy if it is not empty, then the phone file if
            // it is not empty, then the audio file field, which onAudioUploaded sets to the
            // download URL.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(
                    f.exists() && f.length() > 0 ? f.getAbsolutePath() :
                            localFile.exists() && localFile.length() > 0 ? localFile.getAbsolutePath() : message.getAudioFile()));

            //since we don't have player created, it means we need to create one
            //Also we can reset our seekbar max
            viewHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));

            // The bar keeps any non-zero position as the starting point, so the new player begins
            // where the bar shows and not at zero.
            audioPlayer.setMediaItem(mediaItem);
            int seekProgress = viewHolder.audioSeekBar.getProgress();
            if (seekProgress != 0) {
                audioPlayer.seekTo(seekProgress);
            }
            audioPlayer.prepare();
            audioPlayer.setPlayWhenReady(true);
        } else {
            // An existing player means this row was paused. pauseAudio removed the seek listener,
            // so moving the bar while paused did not reach the player; the resume seeks to the bar
            // position here instead.
            int progress = viewHolder.audioSeekBar.getProgress();
            if (progress != 0) {
                audioPlayer.seekTo(progress);
            }

            // Pausing leaves the player in the ready state, so play() causes no state change and
            // the ready branch does not run; the progress loop therefore restarts here.
            audioPlayer.play();
            updateSeekProgress(viewHolder);
        }

        viewHolder.audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //only allow to change progress by user touch
                if (fromUser && audioPlayer.isPlaying()) {
                    // fromUser screens out the setProgress calls from the update loop, and the
                    // duration check keeps a user seek inside the loaded media.
                    if (audioPlayer.getDuration() > progress) {
                        audioPlayer.seekTo(progress);
                    }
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
     * Handles the popup menu and ignores it in selection mode. Edit notifies the listener and then
     * falls through to return false; every other handled item returns true. Share needs storage
     * permission and only asks for it when it is missing, without starting the share in this call.
     */
    private boolean onMenuItemClick(Message message, int pos, MessageViewHolder viewHolder, MenuItem item) {
        if (inSelectionMode) {
            return false;
        }
        int id = item.getItemId();

        if (id == R.id.mnu_message_copy) {
            copyToClipboard(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
            return true;
        } else if (id == R.id.mnu_message_edit) {
            listener.onEdit(message, pos);
        } else if (id == R.id.mnu_message_reply) {
            // Passes the message's stored reply position, not this row's adapter position.
            listener.onReply(message, message.getRePosition());
            return true;
        } else if (id == R.id.mnu_trans) {
            showTranslateDialog(viewHolder, message, pos);
            return true;
        } else if (id == R.id.mnu_message_share) {
            if (activity.hasStoragePermission()) {
                shareMessage(message);
            } else {
                activity.requestStoragePermission();
            }
            return true;
        } else if (id == R.id.mnu_message_forward) {
            activity.forwardMessage(pos);
            return true;
        } else if (id == R.id.mnu_message_report) {
            activity.reportMessage(message);
            return true;
        } else if (id == R.id.mnu_message_delete) {
            // Deletion goes through the activity's batch method using a list with one item.
            List deleteList = new ArrayList<>();
            deleteList.add(message);
            activity.deleteMessages(deleteList);
            return true;
        }
        return false;
    }

    /**
     * Starts the video player screen with the sender, time, adapter position, thumbnail and best
     * video path. Unlike the bind methods, a null phone path becomes an empty path here, and that
     * file never exists, so the media copy or the remote path is used.
     */
    private void openVideoPlayer(Message message, MessageViewHolder viewHolder, int position) {
        File videoFile, localFile;
        String videoPath;

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("SenderName", message.getUserName());
        intent.putExtra("ReceiverId", message.getReceiverId());
        intent.putExtra("MessageTime", DateFormat.format("hh:mm a", message.getMessageTime()));
        intent.putExtra("AdapterPosition", position);

        //pass the video thumb
        if (message.getVideoThumbPhone() != null) {
            //check if phone video thumb file exists
            File thumb = new File(message.getVideoThumbPhone());

            // The stored thumbnail is passed only when a phone thumbnail was recorded but its file
            // is missing or empty. A message with no phone thumbnail sends no thumbnail extra at
            // all.
            if (thumb.exists() && thumb.length() != 0) {
                intent.putExtra("VideoThumb", message.getVideoThumbPhone());
            } else if (message.getVideoThumb() != null) {
                intent.putExtra("VideoThumb", message.getVideoThumb());
            }
        }

        //-- use the local video file if it exists
        if (!activity.hasStoragePermission()) {
            // Without storage permission the player streams the remote path.
            videoPath = message.getFilePath();
        } else {
            if (message.getKeyPath() == null) {
                videoFile = AppUtils.getMediaFile(context, "Video", message.getMessage_key());
            } else {
                videoFile = AppUtils.getMediaFile(context, "Video", message.getKeyPath());
            }

            localFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

            if (localFile.exists()) {
                videoPath = localFile.getAbsolutePath();
            } else if (videoFile.exists()) {
                videoPath = videoFile.getAbsolutePath();
            } else {
                videoPath = message.getFilePath();
            }
        }


        intent.putExtra("VideoPath", videoPath);
        intent.putExtra("VideoDuration", message.getVideoLength());
        context.startActivity(intent);
    }

    /**
     * Opens the full-screen image viewer with the sender, a date and time label, and the best
     * image path, chosen like the bind methods do: phone file, then media copy, then remote path.
     * Without storage permission only the remote path is used.
     */
    private void openImageViewer(Message message) {
        File pictureFile, localFile;
        String imagePath;
        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.putExtra("name", message.getUserName());
        //Styling Time text
        intent.putExtra("time", DateFormat.format("MMM d, hh:mm a", message.getMessageTime()));

        if (!activity.hasStoragePermission()) {
            imagePath = message.getFilePath();
        } else {
            if (message.getKeyPath() == null) {
                pictureFile = AppUtils.getMediaFile(context, "Picture", message.getMessage_key());
            } else {
                pictureFile = AppUtils.getMediaFile(context, "Picture", message.getKeyPath());
            }
            localFile = new File(message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "");

            if (localFile.exists()) {
                imagePath = localFile.getAbsolutePath();
            } else if (pictureFile.exists()) {
                imagePath = pictureFile.getAbsolutePath();
            } else {
                imagePath = message.getFilePath();
            }
        }


        intent.putExtra("image", imagePath);
        context.startActivity(intent);
    }

    /**
     * Which items are visible: copy and translate for types whose name contains Text (translate
     * not for notes), edit only for own non-note Text types, report only for other people's
     * messages, and block never. Example: an own TextPicture shows copy, edit and translate but
     * not report.
     */
    private void showMessageMenu(MessageViewHolder viewHolder, String msgType, Message message, int pos, View overFlowButton) {
        if (inSelectionMode) {
            return;
        }
        // The popup is anchored on this holder's options button, not on the view passed in.
        PopupMenu popup = new PopupMenu(context, viewHolder.optionsButton);
        //Inflating the Popup using xml file
        popup.inflate(R.menu.menu_messages);
        Menu menu = popup.getMenu();
        menu.findItem(R.id.mnu_message_copy).setVisible(msgType.contains("Text"));
        menu.findItem(R.id.mnu_message_edit).setVisible(currentUserId.equals(message.getUserId()) && msgType.contains("Text") && !message.isNote());
        menu.findItem(R.id.mnu_trans).setVisible(msgType.contains("Text") && !message.isNote());
        menu.findItem(R.id.mnu_message_block).setVisible(false);
        menu.findItem(R.id.mnu_message_report)
                .setVisible(!currentUserId.equals(message.getUserId()));

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(item -> onMenuItemClick(message, pos, viewHolder, item));
        popup.show();
    }

    /**
     * Frees the player and resets the given row's controls; it does nothing when there is no
     * player. It leaves playingIndex, playingHolder and audioPaused as they are, so callers that
     * need those changed set them themselves.
     */
    private void releaseAudio(MessageViewHolder holder) {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
            uiHandler.removeCallbacks(seekRunnable);
            holder.audioSeekBar.setOnSeekBarChangeListener(null);
            holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
            holder.audioSeekBar.setProgress(0);
        }
    }

    /**
     * Tap on a play button. audioPaused decides whether the tap means play or pause, and the icon
     * flips before updateAudioState runs. Because audioPaused is shared, a tap on row B while row
     * A plays first reads as a pause; updateAudioState then sees that the player belongs to A and
     * turns the tap into a play for B.
     */
    private void toggleAudioPlayback(MessageViewHolder holder, int index, Message message) {
        boolean shouldPlay = audioPaused;
        if (shouldPlay) {
            holder.playButton.setBackgroundResource(R.drawable.ic_pause); // pause
            activity.keepScreenOn();
        } else {
            holder.playButton.setBackgroundResource(R.drawable.ic_play_arrow); // play
        }
        updateAudioState(shouldPlay, message, holder, index);
    }

    /**
     * Tap on a GIF: outside selection mode it opens the image viewer, and inside it toggles the
     * row.
     */
    private void onGifHold(Message message, MessageViewHolder viewHolder, View reactionLayout) {
        if (!inSelectionMode) {
            openImageViewer(message);
        } else {
            toggleSelectionIfAllowed(viewHolder, message);
        }
    }

    /**
     * Identifies the language of the shown text and hands the result to ReplyTranslateLangListener
     * together with the target language, the dialog flag and the position. showMsg replaces the
     * loading text with the download notice. If identification fails, the loading row hides and
     * the key leaves translatingKeys.
     */
    private void translateMessage(MessageViewHolder viewHolder, Message message, boolean dialog, String targetLang, boolean showMsg, int pos) {
        if (showMsg) {
            String msg = context.getString(R.string.downloading_lang) + "\n" + context.getString(R.string.msg_manage_lang);
            viewHolder.msgText.setText(msg);
            viewHolder.transLoadLayout.setVisibility(View.VISIBLE);
        }

        String editText = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();

        // The text sent for identification is the edit when there is one, otherwise the trimmed
        // original, matching what the row shows.
        languageIdentifier.identifyLanguage(editText).addOnSuccessListener(new ReplyTranslateLangListener(this, viewHolder, message, targetLang, dialog, editText, pos)).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                viewHolder.transLoadLayout.setVisibility(View.GONE);
                translatingKeys.remove(message.getMessage_key());
            }
        });
    }

    /**
     * Preselects the language saved for this partner under partnerId + "defLangCode", or English
     * when the saved code has no index. Tapping a language translates into it at once and saves
     * it; OK translates into the preselected language.
     */
    private void showTranslateDialog(MessageViewHolder viewHolder, Message message, int pos) {
        // Layouts without translation views cannot show a result, so no dialog opens for them.
        if (viewHolder.transLayout == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.translate_to));
        // Example: with no saved code, or a code that has no index, the index is -1, so English is
        // preselected and OK translates into English.
        String defLangKey = AppUtils.getPrefString(context, partnerId + "defLangCode");
        int defLangPos = AppUtils.getLanguageIndex(defLangKey);
        if (defLangPos == -1) {
            defLangPos = AppUtils.getLanguageIndex("en");
        }
        // Fixed when the dialog opens. Tapping a list item translates and closes the dialog at
        // once, so OK can only mean the preselected language.
        final String okLangKey = AppUtils.getLanguageCode(defLangPos);

        // The item index is mapped back to a code in onLanguageSelected, so the order of
        // R.array.languages must match AppUtils's language indexes.
        builder.setSingleChoiceItems(context.getResources().getStringArray(R.array.languages), defLangPos, (dialog, which) -> onLanguageSelected(viewHolder, message, pos, dialog, which));

        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> onCancelClicked(dialog, id));
        builder.setPositiveButton(context.getString(R.string.OK), (dialog, id) -> onTranslateOkClicked(viewHolder, message, okLangKey, pos, dialog, id));
        builder.create();
        //show dialog
        builder.show();
    }

    /**
     * Replays a GIF whose loops have run out: it hides the replay button and reloads the file,
     * which restarts the loop count; loadGifInto shows the button again after the last loop.
     */
    private void onPlayGifClick(MessageViewHolder viewHolder, String picPath, View playButton) {
        if (!inSelectionMode) {
            viewHolder.playGifButton.setVisibility(View.GONE);
            loadGifInto(picPath, viewHolder);
        }
    }

    /**
     * Uploads the recorded file to Storage under Users/<currentUserId>/<receiverId>/Audios/<key>
     * and passes the result to onAudioUploaded. A missing or empty file returns before the
     * progress bar is shown. It is called from bindAudioMessage, so every bind of a row that is
     * not yet uploaded reaches this code; uploadingKeys lets only the first start an upload.
     */
    private void uploadAudioMessage(Message message, MessageViewHolder viewHolder) {

        //Show audio duration
        viewHolder.audioDuration.setText(formatDuration(Integer.parseInt(message.getAudioLength())));

        /**Upload Audio Message*/
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("PrivateChat").child(currentUserId)
                .child(message.getReceiverId()).child(message.getMessage_key());

        // The key names both the Storage object and the database child, and it is the entry
        // recorded in uploadingKeys.
        String messageKey = message.getMessage_key();

        File audioFile = new File(message.getAudioFile());
        if (audioFile.length() == 0) {
            return;
        }

        Uri audioUri = Uri.fromFile(audioFile);
        // The progress bar shows on every bind of a pending row, including binds that return at
        // the next check because an upload is already running.
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        // A key stays in uploadingKeys after a successful upload; only the failure branch of
        // onAudioUploaded removes it, which allows another try.
        if (uploadingKeys.contains(messageKey)) return;
        uploadingKeys.add(messageKey);
        StorageReference fileReference = FirebaseStorage.getInstance().getReference()
                .child("Users")
                .child(currentUserId)
                .child(message.getReceiverId())
                .child("Audios")
                .child(messageKey);

        // The chain uploads the file, asks for the download URL only if the upload succeeded, and
        // passes the outcome to onAudioUploaded; Task listeners without an executor run on the
        // main thread, so it may touch views.
        fileReference.putFile(audioUri)
                .continueWithTask(task -> getDownloadUrlTask(fileReference, task))
                .addOnCompleteListener(task -> onAudioUploaded(viewHolder, message, databaseReference, task));

    }

    /**
     * Same replay as onPlayGifClick, wired for picture rows whose local file is a GIF.
     */
    private void onPlayGifClickReceived(MessageViewHolder viewHolder, String picPath, View playButton) {
        if (!inSelectionMode) {
            viewHolder.playGifButton.setVisibility(View.GONE);
            loadGifInto(picPath, viewHolder);
        }
    }

    /**
     * Shows a pending picture dimmed and disabled with a progress bar. Unless a preference flag
     * stored under the message key is already true, it starts MyUploadService with the database,
     * bookmark, storage and partner-chat paths plus the message and a bookmark. This adapter only
     * reads that flag.
     */
    private void uploadPictureMessage(Message message, MessageViewHolder viewholder) {


        viewholder.progressBar.setVisibility(View.VISIBLE);

        // The picture is loaded from the message's file path so the sender sees it while it
        // uploads.
        Glide.with(context)
                .load(message.getFilePath())
                .into(viewholder.pictureView);

        //Lower image alpha to show upload incomplete
        viewholder.pictureView.setImageAlpha(100);
        // The picture is disabled so a tap cannot open the viewer before the upload has finished.
        viewholder.pictureView.setEnabled(false);


        //start upload service
        if (!AppUtils.getPrefBoolean(context, message.getMessage_key(), false)) {
            //set data path
            String dataPath = "PrivateChat" + "/" + currentUserId + "/" + message.getReceiverId() + "/" + message.getMessage_key();
            //set bookmarks path
            String bmkPath = "Users" + "/" + partnerId + "/" + "Chat_Bookmarks" + "/" + currentUserId;
            //string storage path
            String storagePath = "Users" + "/" + currentUserId + "/" + message.getReceiverId() + "/" + "Images" + "/" + message.getMessage_key();

            //set friend chat path
            String friendPath = "PrivateChat" + "/" + this.partnerId + "/" + this.currentUserId;


            // Example for user A chatting with partner B and receiver R: data
            // PrivateChat/A/R/<key>, bookmark Users/B/Chat_Bookmarks/A, storage
            // Users/A/R/Images/<key>, friend PrivateChat/B/A.
            Bookmarks bookmark;

            //store picture name if its an image with no text
            if (message.getType().equals("Picture")) {
                // A picture with no caption gets the localised picture label as the bookmark text
                // and an empty last field; a captioned one gets its caption and the user photo.
                bookmark = new Bookmarks(this.receiverId, null, 0, "privateChat", this.userPhoto, this.currentUserId, this.userName, context.getString(R.string.picture), message.getType(), "");
            } else {
                bookmark = new Bookmarks(this.receiverId, null, 0, "privateChat", this.userPhoto, this.currentUserId, this.userName, message.getTextMessage(), message.getType(), this.userPhoto);
            }

            // When the activity counts unread messages, the count is raised first and the bookmark
            // carries the new total.
            if (activity.shouldCountUnread()) {
                activity.setUnreadCount(activity.getUnreadCount() + 1);
                bookmark.setUnread_messages(activity.getUnreadCount());
            }

            context.startService(new Intent(context, MyUploadService.class)
                    .setAction("action_upload")
                    .putExtra("uploadType", "privateChat")
                    .putExtra("dataPath", dataPath)
                    .putExtra("bmkPath", bmkPath)
                    .putExtra("storagePath", storagePath)
                    .putExtra("message", message)
                    .putExtra("bookmark", bookmark)
                    .putExtra("friendPath", friendPath));
        }
    }

    /**
     * Tap on a plain picture: outside selection mode it opens the viewer, and inside it toggles
     * the row.
     */
    private void onImageClick(Message message, MessageViewHolder viewHolder, View v) {
        if (!inSelectionMode) {
            openImageViewer(message);
        } else {
            toggleSelectionIfAllowed(viewHolder, message);
        }
    }

    /**
     * Video counterpart of uploadPictureMessage. It shows the time and length, dims and disables
     * the thumbnail, and starts the service once per key, adding a storage path for the thumbnail.
     */
    private void uploadVideoMessage(Message message, MessageViewHolder viewholder) {

        //Display time text
        //Styling Time text
        viewholder.picTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        // The time and length are set here because bindVideoOther leaves them unset for pending
        // videos.
        viewholder.videoLength.setText(message.getVideoLength());

        //Show Progress bar
        viewholder.progressBar.setVisibility(View.VISIBLE);

        //Load thumb into imageView
        Glide.with(context)
                .load(message.getFilePath())
                .into(viewholder.videoThumb);

        //Lower image alpha to show upload incomplete
        viewholder.videoThumb.setImageAlpha(100);
        // The thumbnail is disabled so a tap cannot start a download or open the player before the
        // upload finishes.
        viewholder.videoThumb.setEnabled(false);

        //start upload service
        if (!AppUtils.getPrefBoolean(context, message.getMessage_key(), false)) {
            //set mediaPath
            String mediaPath = message.getMessage_key();

            //set thumb name
            String thumbPath = message.getMessage_key() + "thumb";
            //set data path
            String dataPath = "PrivateChat" + "/" + currentUserId + "/" + message.getReceiverId() + "/" + message.getMessage_key();
            //set bookmarks path
            String bmkPath = "Users" + "/" + this.partnerId + "/" + "Chat_Bookmarks" + "/" + currentUserId;
            //set storage path
            String storagePath = "Users" + "/" + currentUserId + "/" + message.getReceiverId() + "/" + "Videos" + "/" + mediaPath;
            //set thumb path
            String vidThumbPath = "Users" + "/" + currentUserId + "/" + message.getReceiverId() + "/" + "Videos" + "/" + thumbPath;

            //string friend path
            String friendPath = "PrivateChat" + "/" + this.partnerId + "/" + this.currentUserId;


            Bookmarks bookmark;
            // A plain video's bookmark text is the localised video label; a captioned video's
            // bookmark text is its caption.
            if (message.getType().equals("Video")) {
                bookmark = new Bookmarks(this.receiverId, null, 0, "privateChat", this.userPhoto, this.currentUserId, this.userName, context.getString(R.string.video), message.getType(), "");
            } else {
                bookmark = new Bookmarks(this.receiverId, null, 0, "privateChat", this.userPhoto, this.currentUserId, this.userName, message.getTextMessage(), message.getType(), this.userPhoto);
            }


            if (activity.shouldCountUnread()) {
                activity.setUnreadCount(activity.getUnreadCount() + 1);
                bookmark.setUnread_messages(activity.getUnreadCount());
            }

            // The thumbPath extra is stored next to the video, under the message key followed by
            // thumb, for example Users/A/R/Videos/<key>thumb.
            context.startService(new Intent(context, MyUploadService.class)
                    .setAction("action_upload")
                    .putExtra("uploadType", "privateChat")
                    .putExtra("dataPath", dataPath)
                    .putExtra("bmkPath", bmkPath)
                    .putExtra("storagePath", storagePath)
                    .putExtra("thumbPath", vidThumbPath)
                    .putExtra("message", message)
                    .putExtra("bookmark", bookmark)
                    .putExtra("friendPath", friendPath));

        }


    }

    /**
     * Replay for the GIF case of captioned pictures; it behaves like onPlayGifClick.
     */
    private void onGifViewClick(MessageViewHolder viewHolder, String picPath, View playButton) {
        if (!inSelectionMode) {
            viewHolder.playGifButton.setVisibility(View.GONE);
            loadGifInto(picPath, viewHolder);
        }
    }

    /**
     * Tap on a captioned picture: outside selection mode it opens the viewer, and inside it
     * toggles the row.
     */
    private void onPictureTap(Message message, MessageViewHolder viewHolder, View pictureView) {
        if (!inSelectionMode) {
            openImageViewer(message);
        } else {
            toggleSelectionIfAllowed(viewHolder, message);
        }
    }

    /**
     * Outside selection mode it asks for video permission when that is missing. Otherwise it plays
     * a downloaded video or downloads one that is not, deciding by the isDownloaded value that the
     * last bind or downloadVideo set.
     */
    private void onVideoClick(Message message, MessageViewHolder viewHolder, int pos, View view) {
        if (!inSelectionMode) {
            if (!activity.hasMediaPermission(MediaType.VIDEO)) {
                activity.requestMediaPermission();
            } else {

                if (message.isDownloaded()) {
                    openVideoPlayer(message, viewHolder, pos);
                } else {
                    downloadVideo(message, viewHolder);
                }


            }

        } else {
            toggleSelectionIfAllowed(viewHolder, message);
        }
    }

    /**
     * The same flow as onVideoClick, wired for plain video rows.
     */
    private void onVideoTapReceived(Message message, MessageViewHolder viewHolder, int pos, View videoLayout) {
        if (!inSelectionMode) {
            if (!activity.hasMediaPermission(MediaType.VIDEO)) {
                activity.requestMediaPermission();
            } else {
                if (message.isDownloaded()) {
                    openVideoPlayer(message, viewHolder, pos);
                } else {
                    downloadVideo(message, viewHolder);
                }

            }
        } else {
            toggleSelectionIfAllowed(viewHolder, message);
        }
    }

    /**
     * widgetClick true saves the language again as this partner's default, even though it was only
     * preselected.
     */
    private void onTranslateOkClicked(MessageViewHolder viewHolder, Message message, String defLangKey, int pos, DialogInterface dialog, int id) {
        translateText(viewHolder, message, defLangKey, true, pos);
        dialog.dismiss();
    }

    /**
     * which is the list index, and getLanguageCode turns it back into a language code; the choice
     * is saved as this partner's default.
     */
    private void onLanguageSelected(MessageViewHolder viewHolder, Message message, int pos, DialogInterface dialog, int which) {
        translateText(viewHolder, message, AppUtils.getLanguageCode(which), true, pos);
        dialog.dismiss();
    }

    /**
     * Continuation in the upload chain: the download URL is requested only after a successful
     * upload.
     */
    private static Task getDownloadUrlTask(StorageReference fileReference, Task task) {
        if (!task.isSuccessful()) {
            return null;
        }
        return fileReference.getDownloadUrl();
    }

    /**
     * Runs when the messageRef write completes; the task outcome is not checked here. It raises
     * the unread count when the activity counts unread messages, writes the bookmark, marks the
     * message sent, and writes it into the sender's chat node.
     */
    private void saveBookmarkAndMessage(Bookmarks bookmark, Message message, DatabaseReference databaseReference, Task task) {
        if (activity.shouldCountUnread()) {
            activity.setUnreadCount(activity.getUnreadCount() + 1);
            bookmark.setUnread_messages(activity.getUnreadCount());
        }

        // bookmarkRef must already be set through setFirebaseRefs.
        bookmarkRef.setValue(bookmark);
        message.setSent(true);

        //Store the message in the sender's chat node
        databaseReference.setValue(message);
    }

    /**
     * On failure the progress bar hides, an error shows and the key leaves uploadingKeys, so the
     * next bind tries again. Order matters: the local path is saved into phoneFilePath before
     * audioFile is overwritten with the download URL. Swapping these steps would lose the local
     * copy that playAudio and shareMediaFile look for.
     */
    private void onAudioUploaded(MessageViewHolder viewHolder, Message message, DatabaseReference databaseReference, Task task) {
        if (task.isSuccessful()) {
            viewHolder.progressBar.setVisibility(View.GONE);
            Uri downloadUri = (Uri) task.getResult();
            //The storage reference is created, add the record path to firebase node
            Bookmarks bookmark = new Bookmarks(this.receiverId, null, "privateChat", this.userPhoto, this.currentUserId, this.userName, message.getAudioLength(), "Audio", 0);
            // The local recording path moves into phoneFilePath before audioFile takes the URL,
            // and filePath mirrors that URL for sharing and Storage lookups.
            message.setPhoneFilePath(message.getAudioFile());
            message.setAudioFile(downloadUri.toString());
            message.setFilePath(message.getAudioFile());
            message.setUploaded(true);

            // The message goes to messageRef first, and the bookmark and sender-node writes start
            // from its completion listener.
            messageRef.child(message.getMessage_key()).setValue(message).addOnCompleteListener(task1 -> saveBookmarkAndMessage(bookmark, message, databaseReference, task1));

        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
            // Dropping the key lets the next bind of this row retry the upload.
            uploadingKeys.remove(message.getMessage_key());
            Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads an animated GIF into the picture view with rounded corners. The replay button stays
     * hidden until the animation finishes.
     */
    private void loadGifInto(String picPath, MessageViewHolder holder) {
        Glide.with(context)
                .asGif()
                .load(picPath)
                .transform(new FitCenter(), new RoundedCorners(20))
                .listener(new RequestListener() {
                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        GifDrawable gifDrawable = (GifDrawable) resource;
                        // Four loops, then onAnimationEnd shows the replay button; the replay
                        // handlers reload the file to start another four loops.
                        gifDrawable.setLoopCount(4);
                        gifDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                holder.playGifButton.setVisibility(View.VISIBLE);
                                super.onAnimationEnd(drawable);
                            }
                        });

                        // Returning false lets Glide go on to put the drawable into the view; the
                        // failure callback does the same for the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        return false;
                    }
                }).into(holder.pictureView);
    }

    /**
     * The central play and pause switch. If the player belongs to another row, that row is
     * released and reset, and this tap always becomes a play. A play records the row, its length
     * and its holder, then calls playAudio; a pause lets the screen turn off and pauses this row.
     */
    private void updateAudioState(boolean shouldPlay, Message message, MessageViewHolder holder, int index) {
        // If another item is playing
        if (audioPlayer != null && playingIndex != index) {
            // Example: row 3 is playing and row 7 is tapped. Row 3's player is released, its icon
            // and duration label reset, row 7 shows pause, and shouldPlay is forced to true
            // whatever audioPaused said.
            releaseAudio(playingHolder); // release previous holder
            playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow); // reset play icon
            //Styling Time text
            playingHolder.audioDuration.setText(formatDuration(audioDuration)); // reset duration

            holder.playButton.setBackgroundResource(R.drawable.ic_pause); // show pause icon
            shouldPlay = true;
        }

        // playingIndex, audioDuration and playingHolder must be set before playAudio, because its
        // player listener reads playingHolder.
        if (shouldPlay) {
            playingIndex = index;
            audioDuration = Integer.parseInt(message.getAudioLength());
            playingHolder = holder;
            playAudio(message, holder);
            audioPaused = false;
        } else {
            // Let the screen turn off, since keepScreenOn was requested when playback started.
            activity.allowScreenOff();
            pauseAudio(holder, index);
            audioPaused = true;
        }
    }

    /**
     * Copies the player position into the seek bar. While the player check on the next line
     * passes, it posts updateAudioProgress, which calls back here, so this forms a loop with no
     * delay on uiHandler. seekRunnable always holds the most recently posted runnable, and every
     * stop path calls removeCallbacks with it. Posting a runnable without storing it here would
     * leave a loop that nothing removes; so would a second loop, as when the player becomes ready
     * again after a seek, and the queued one is removed before the new one is posted.
     */
    private void updateSeekProgress(MessageViewHolder viewHolder) {
        // Copies the player position into the bar on every pass, even when the loop is about to
        // stop.
        if (audioPlayer != null) {
            viewHolder.audioSeekBar.setProgress((int) audioPlayer.getCurrentPosition());
        }

        if (audioPlayer != null && audioPlayer.getPlayWhenReady()) {
            // Remove the queued runnable before posting, so at most one progress loop runs at any
            // time.
            uiHandler.removeCallbacks(seekRunnable);
            seekRunnable = () -> updateAudioProgress(viewHolder);
            uiHandler.postDelayed(seekRunnable, 0);
        }
    }

    /**
     * Pauses only when the player belongs to this row, keeping both the player and its position,
     * and detaches the seek listener so moving the bar while paused does not seek. If the player
     * belongs to another row, that row is released instead.
     */
    private void pauseAudio(MessageViewHolder viewHolder, int index) {
        if (audioPlayer != null) {
            if (playingIndex == index) {
                audioPlayer.pause();
                uiHandler.removeCallbacks(seekRunnable);
                viewHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                viewHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow); // reset play icon
                audioPaused = true;
            } else {
                //release the other item's player
                releaseAudio(playingHolder);
            }
        }
    }

    /**
     * Copies the text as a plain text clip, trimming it once more before copying.
     */
    private void copyToClipboard(String message) {
        //Copy text to clipboard
        ClipData clip = ClipData.newPlainText("text", message.trim());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * widgetClick true means the user chose the language, so it is saved as the partner's default;
     * auto translation passes false. The key enters translatingKeys only once. With the model
     * present it translates at once; without it, online use goes on with the download notice, and
     * offline use either asks (a user pick) or stops quietly (auto translation).
     */
    private void translateText(MessageViewHolder viewHolder, Message message, String targetLang, boolean widgetClick, int pos) {

        if (widgetClick) {
            AppUtils.savePrefString(context, partnerId + "defLangCode", targetLang);
        }

        viewHolder.msgText.setText(context.getString(R.string.processing_trans));
        viewHolder.transLoadLayout.setVisibility(View.VISIBLE);

        if (!translatingKeys.contains(message.getMessage_key())) {
            translatingKeys.add(message.getMessage_key());
        }

        // downloadedLanguages is filled once, in the constructor, so a model downloaded later
        // still takes the not-downloaded branch here.
        if (downloadedLanguages.contains(targetLang)) {
            //This language is already downloaded
            translateMessage(viewHolder, message, true, targetLang, false, pos);
        } else {
            if (AppUtils.isOnline(context)) {
                translateMessage(viewHolder, message, true, targetLang, true, pos);
            } else {
                //Language not downloaded: ask first when the user picked it
                if (widgetClick) {
                    showDownloadLanguageDialog(viewHolder, message, targetLang, pos);
                } else {
                    viewHolder.transLoadLayout.setVisibility(View.GONE);
                    translatingKeys.remove(message.getMessage_key());
                }

            }
        }
    }

    /**
     * Toggles selection only while the activity reports selection mode. Unlike toggleSelection, it
     * never starts selection mode.
     */
    private void toggleSelectionIfAllowed(MessageViewHolder viewHolder, Message message) {
        if (activity.isSelectionMode()) {
            if (!selectedKeys.contains(message.getMessage_key())) {
                selectedKeys.add(message.getMessage_key());
                viewHolder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                activity.toggleSelection(viewHolder.getAdapterPosition(), true);
            } else {
                selectedKeys.remove(message.getMessage_key());
                viewHolder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                activity.toggleSelection(viewHolder.getAdapterPosition(), false);
            }
        }
    }

    /**
     * Shares a local copy of the media and downloads it from Storage first when no copy exists. A
     * null phone path returns at once, so such messages are not shared. The media copy is looked
     * up in a folder named after the message type.
     */
    private void shareMediaFile(Message message) {
        File localFile, f;
        String mediaPath;

        if (message.getPhoneFilePath() == null) {
            return;
        }

        mediaPath = message.getPhoneFilePath() != null ? message.getPhoneFilePath() : "";
        localFile = new File(mediaPath);
        if (message.getKeyPath() != null) {
            f = AppUtils.getMediaFile(context, message.getType(), message.getKeyPath());
        } else {
            f = AppUtils.getMediaFile(context, message.getType(), message.getMessage_key());
        }


        // keyPath is filled in from the key when it is missing, so later lookups use the same file
        // name.
        if (message.getKeyPath() == null) {
            message.setKeyPath(message.getMessage_key());
        }

        // The original phone file wins over the media copy when it exists and is not empty.
        if (localFile.exists() && localFile.length() > 0) {
            f = localFile;
        }

        // For audio, the file path goes in as an extra, and a missing remote path is taken from
        // the audio file field, which holds the download URL after an upload, so the Storage
        // download below has a URL to use.
        if ("Audio".equals(message.getType())) {
            shareIntent.putExtra("audioFile", f.getAbsolutePath());
            if (message.getFilePath() == null) {
                message.setFilePath(message.getAudioFile());
            }
        }

        if (f.exists() && f.length() > 0) {
            shareUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", f);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri); //Uri where we have saved our file
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
        } else {
            showProgress(true);

            // getReferenceFromUrl needs a Storage URL. The file is downloaded into the media copy
            // path and shared by shareFile on success; a failure closes the dialog and shows a
            // toast.
            File targetFile = f;
            FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath())
                    .getFile(targetFile)
                    .addOnFailureListener(e -> onDownloadFailed(e)).addOnSuccessListener(taskSnapshot -> shareFile(targetFile, taskSnapshot));
        }

    }

    /**
     * Builds the progress dialog lazily. Hiding it also drops the builder, so the next show
     * creates a new dialog.
     */
    private void showProgress(boolean showDialog) {

        if (progressBuilder == null) {
            progressBuilder = new AlertDialog.Builder(context);

            progressBuilder.setView(R.layout.progress_dialog);

            progressDialog = progressBuilder.create();
        }

        if (showDialog) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
            progressBuilder = null;
        }
    }

    /**
     * Downloads a video through Glide's file cache into the app's Video media copy, then marks the
     * row playable. The progress text reads downloading while this runs, and the thumbnail stays
     * disabled so a second tap cannot start another download.
     */
    private void downloadVideo(Message message, MessageViewHolder viewHolder) {
        File f;

        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.uploadProgress.setVisibility(View.VISIBLE);
        viewHolder.videoThumb.setEnabled(false);
        viewHolder.uploadProgress.setText(context.getString(R.string.downloading_media));

        // keyPath is set from the key when missing, so the bind methods later find this same file.
        if (message.getKeyPath() == null) {
            f = AppUtils.getMediaFile(context, "Video", message.getMessage_key());
            message.setKeyPath(message.getMessage_key());
        } else {
            f = AppUtils.getMediaFile(context, "Video", message.getKeyPath());
        }

        File videoFile = f;
        // The same bare-Target file fetch as in shareGif. The override size lets Glide start
        // without calling getSize.
        Glide.with(context)
                .asFile()
                .load(message.getFilePath())
                .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Integer.MIN_VALUE))
                .into(new Target() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // Restores the row so a tap can try again, and reports the failure.
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.uploadProgress.setVisibility(View.GONE);
                        viewHolder.videoThumb.setEnabled(true);

                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        try (FileChannel outputChannel = new FileOutputStream(videoFile).getChannel();
                             FileChannel inputChannel = new FileInputStream((File) resource).getChannel()) {
                            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                            // The media scanner indexes the new file so it shows up in the
                            // gallery.
                            MediaScannerConnection.scanFile(context, new String[]{videoFile.getAbsolutePath()}, null, null);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.uploadProgress.setVisibility(View.GONE);
                            viewHolder.videoThumb.setEnabled(true);
                            viewHolder.playVideoIcon.setVisibility(View.VISIBLE);
                            viewHolder.downloadIcon.setVisibility(View.GONE);

                            // Marks the message downloaded, so the next tap opens the player
                            // without needing a rebind.
                            message.setDownloaded(true);


                        } catch (IOException e) {
                            e.printStackTrace();
                            // A copy failure uses the load-failure handler to reset the row and
                            // show a toast.
                            onLoadFailed(null);
                        }

                    }

                    @Override
                    public void setRequest(Request request) {

                    }

                    @Override
                    public void getSize(SizeReadyCallback sizeReadyCallback) {

                    }

                    @Override
                    public void removeCallback(SizeReadyCallback sizeReadyCallback) {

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
     * Formats milliseconds as minutes and seconds, with minutes padded by a space to two places
     * and seconds zero-padded. Example: 65000 gives " 1:05" and 600000 gives "10:00"; 3600000
     * gives "60:00", since hours are not split out.
     */
    private String formatDuration(int millis) {
        return String.format(Locale.getDefault(),
                "%2d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Asks ML Kit for the translation models already on the device and adds their language codes.
     * A failed query leaves the list empty.
     */
    private void loadDownloadedLanguages() {
        RemoteModelManager modelManager = RemoteModelManager.getInstance();
        modelManager.getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {
                    @Override
                    public void onSuccess(Set<TranslateRemoteModel> translateRemoteModels) {
                        if (translateRemoteModels.size() > 0) {
                            for (TranslateRemoteModel model : translateRemoteModels) {
                                downloadedLanguages.add(model.getLanguage());
                            }
                        }
                    }
                });
    }

    /**
     * Only own messages change the status label: it is hidden until the message is sent, then
     * shows seen in the primary colour once read, or sent in grey before that. For the partner's
     * messages the label is left untouched.
     */
    private void showSentStatus(MessageViewHolder viewHolder, Message message) {
        if (message.getUserId().equals(currentUserId)) {
            if (message.isSent()) {
                viewHolder.statusText.setVisibility(View.VISIBLE);
                if (message.isIsRead()) {
                    viewHolder.statusText.setText(context.getString(R.string.seen));
                    viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    viewHolder.statusText.setText(context.getString(R.string.message_sent));
                    viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.darker_gray));
                }

            } else {
                viewHolder.statusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Call note rows: the name is You for own notes. The call tokens become localised labels, as
     * in shareMessage but only on screen, so the stored text is not changed. A long press copies
     * the stored text, and the options button is hidden so the menu never opens for notes.
     */
    private void bindCallNote(Message message, MessageViewHolder viewHolder) {
        if (message.getUserId() != null && message.getUserId().equals(currentUserId)) {
            viewHolder.userName.setText(context.getString(R.string.you));
        } else {
            viewHolder.userName.setText(message.getUserName());
        }

        if (message.getTextMessage().contains("@")) {
            //NOTE CALL
            viewHolder.messageText.setText(message.getTextMessage().
                    replaceFirst("@25", context.getString(R.string.voice_call)).
                    replaceFirst("@26", context.getString(R.string.video_call)).
                    replaceFirst("@30", context.getString(R.string.missed_call)).
                    replaceFirst("@31", context.getString(R.string.missed_video_call)));
        } else {
            //NOTE CALL
            viewHolder.messageText.setText(message.getTextMessage().
                    replaceFirst("25", context.getString(R.string.voice_call)).
                    replaceFirst("26", context.getString(R.string.video_call)).
                    replaceFirst("30", context.getString(R.string.missed_call)).
                    replaceFirst("31", context.getString(R.string.missed_video_call)));
        }


        //Styling Time text
        viewHolder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        viewHolder.messageText.setOnLongClickListener(v -> onTextLongClick(message, v));

        // With the button gone, showMessageMenu cannot be reached from a note row.
        viewHolder.optionsButton.setVisibility(View.GONE);
    }

    /**
     * Edited messages get a control that shows or hides the original text. The toggle's state
     * lives in the listener, and each bind installs a new listener that starts in the hidden
     * state.
     */
    private void setupTranslationToggle(MessageViewHolder viewHolder, Message message) {
        if (viewHolder.originalText != null && viewHolder.viewEdit != null) {
            viewHolder.originalText.setText(message.getTextMessage());
            if (message.getEdit() != null) {
                viewHolder.viewEdit.setVisibility(View.VISIBLE);
            } else {
                viewHolder.viewEdit.setVisibility(View.GONE);
            }
            viewHolder.viewEdit.setOnClickListener(new View.OnClickListener() {
                // false means the original text is hidden, so the next tap shows it.
                boolean listState = false;

                @Override
                public void onClick(View v) {
                    if (!listState) {
                        viewHolder.originalText.setVisibility(View.VISIBLE);
                        viewHolder.viewEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_visibility_off_18), null);
                    } else {
                        viewHolder.originalText.setVisibility(View.GONE);
                        viewHolder.viewEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_visibility_on_18), null);
                    }
                    listState = !listState;
                }
            });
        }
    }

    /**
     * Binds a voice message. The seek listener is removed unless this row owns the player, so a
     * recycled holder cannot seek the player for a different message. A pending message keeps play
     * disabled and calls uploadAudioMessage unless it came from the web; an uploaded one gets its
     * bar, play button and reply strip.
     */
    private void bindAudioMessage(Message message, MessageViewHolder viewHolder, int pos) {
        if (pos != playingIndex) {
            viewHolder.audioSeekBar.setOnSeekBarChangeListener(null);
        }
        //Styling Time text
        viewHolder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime())); //styling time
        // getAudioLength is a decimal string of milliseconds; parseInt throws for null or text
        // that is not a number.
        viewHolder.audioDuration.setText(formatDuration(Integer.parseInt(message.getAudioLength())));


        if (!message.isIsUploaded()) {

            viewHolder.playButton.setEnabled(false);

            if (!message.isWeb()) {
                uploadAudioMessage(message, viewHolder);
            }
        } else {
            if (message.isIsReply()) {
                bindReplyPreview(message, viewHolder);
            } else {
                viewHolder.replyLayout.setVisibility(View.GONE);
            }

            // The bar maximum comes from the stored length; playAudio replaces it with the
            // player's duration once the audio is ready.
            viewHolder.audioSeekBar.setMax(Integer.parseInt(message.getAudioLength()));

            viewHolder.messageLayout.setVisibility(View.VISIBLE);

            viewHolder.playButton.setEnabled(true);
            viewHolder.progressBar.setVisibility(View.GONE);


            // The position captured here becomes playingIndex when this row starts to play.
            viewHolder.playButton.setOnClickListener(v -> onAudioPlayClick(viewHolder, pos, message, v));

        }

    }

    /**
     * Reported rows show only the sender and time; the view button reveals the content through
     * revealReported.
     */
    private void bindReportedMessage(Message message, MessageViewHolder viewHolder) {
        viewHolder.userName.setText(message.getUserName());
        viewHolder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

        viewHolder.viewButton.setOnClickListener(v -> revealReported(message, v));
    }

    /**
     * Binds Gif and TextGif. TextGif shows its caption and the time row; a plain Gif shows the
     * time on the picture. The GIF comes from the app's Gif media copy when storage permission
     * allows and the copy exists, otherwise from the remote path. A tap opens the viewer, a long
     * press selects, and replay reloads. GIF rows never start an upload.
     */
    private void bindGifMessage(Message message, MessageViewHolder viewHolder) {
        viewHolder.playGifButton.setVisibility(View.GONE);
        viewHolder.giphyCredit.setVisibility(View.VISIBLE);


        // Sets FIT_CENTER again because this picture view is shared with picture rows, which may
        // have left a different scale type.
        viewHolder.pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewHolder.pictureView.requestLayout();


        if (message.getType().equals("TextGif")) {
            viewHolder.timeContainer.setVisibility(View.VISIBLE);
            viewHolder.picTime.setVisibility(View.GONE);
            viewHolder.messageText.setText(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
            viewHolder.timeText.setText(DateFormat.format("hh:mm a", message.getMessageTime())); //Styling Time text

            viewHolder.messageText.setOnLongClickListener(v -> onGifLongClick(message, v));

        } else {
            viewHolder.timeContainer.setVisibility(View.GONE);
            viewHolder.picTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        }


        if (message.isIsReply()) {
            bindReplyPreview(message, viewHolder);
        } else {
            viewHolder.replyLayout.setVisibility(View.GONE);
        }


        viewHolder.messageLayout.setVisibility(View.VISIBLE);


        String picPath;
        // Unlike picture rows, the phone path is not checked here; only the media copy counts as
        // local.
        if (!activity.hasStoragePermission()) {
            picPath = message.getFilePath();
        } else {

            File pictureFile = AppUtils.getMediaFile(context, "Gif", message.getKeyPath() != null ? message.getKeyPath() : message.getMessage_key());
            if (pictureFile.exists()) {
                picPath = pictureFile.getAbsolutePath();
            } else {
                picPath = message.getFilePath();
            }
        }


        loadGifInto(picPath, viewHolder);
        viewHolder.pictureView.setImageAlpha(255);
        viewHolder.pictureView.setEnabled(true);
        viewHolder.progressBar.setVisibility(View.GONE);

        viewHolder.pictureView.setOnClickListener(view -> onGifHold(message, viewHolder, view));
        viewHolder.pictureView.setOnLongClickListener(v -> onPictureHold(viewHolder, message, v));
        // picPath is captured for the replay button, so replays use the same source as the first
        // load.
        viewHolder.playGifButton.setOnClickListener(view -> onPlayGifClick(viewHolder, picPath, view));
    }

    /**
     * A translation shows only when the key is in translatedKeys and getTrans() is set; the
     * loading row follows translatingKeys. Auto translation runs when the partner's autoTrans flag
     * is on, isOnlyEmojis is false for the text, and the key is neither translating, translated
     * nor hidden by the user. It continues only when the returned code is not "und" and differs
     * from the saved default.
     */
    private void bindTranslation(MessageViewHolder viewHolder, Message message, int pos) {
        if (viewHolder.transLayout == null) return;
        // The hide control is bound on every bind, so it always refers to the message currently in
        // this holder.
        viewHolder.hideTranslationText.setOnClickListener(view -> clearTranslation(viewHolder, message, view));
        if (translatedKeys.contains(message.getMessage_key()) && message.getTrans() != null) {
            viewHolder.transLayout.setVisibility(View.VISIBLE);
            viewHolder.transText.setText(message.getTrans());
        } else {
            viewHolder.transLayout.setVisibility(View.GONE);
        }

        viewHolder.transLoadLayout.setVisibility(translatingKeys.contains(message.getMessage_key()) ? View.VISIBLE : View.GONE);

        // The partner's default language; it is the target for auto translation and is compared
        // with the identified language.
        String defLangKey = AppUtils.getPrefString(context, partnerId + "defLangCode");

        String msg = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();

        if (AppUtils.getPrefFlag(context, partnerId + "autoTrans") &&
                !AXEmojiUtils.isOnlyEmojis(msg) &&
                !translatingKeys.contains(message.getMessage_key()) && !translatedKeys.contains(message.getMessage_key()) &&
                !hiddenKeys.contains(message.getMessage_key())) {
            languageIdentifier.identifyLanguage(msg).addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String lang) {
                    // Example: with default es, text identified as en starts a translation into
                    // es; text identified as es, or und when the language cannot be determined,
                    // starts none.
                    if (!lang.equals("und") && !lang.equals(defLangKey)) {
                        translateText(viewHolder, message, defLangKey, false, pos);
                    }
                }
            });
        }

    }

    /**
     * Binds a picture without a caption, with the time drawn on the picture. An own pending
     * message uploads; a pending message from the partner or from the web gets no further binding.
     */
    private void bindPictureMessage(Message message, MessageViewHolder viewHolder) {
        viewHolder.playGifButton.setVisibility(View.GONE);
        viewHolder.giphyCredit.setVisibility(View.GONE);
        viewHolder.timeContainer.setVisibility(View.GONE);
        viewHolder.picTime.setText(DateFormat.format("hh:mm a", message.getMessageTime()));

        if (!message.isIsUploaded() && message.getUserId().equals(currentUserId) && !message.isWeb()) {
            uploadPictureMessage(message, viewHolder);
        } else if (message.isIsUploaded()) {
            if (message.isIsReply()) {
                bindReplyPreview(message, viewHolder);
            } else {
                viewHolder.replyLayout.setVisibility(View.GONE);
            }

            viewHolder.messageLayout.setVisibility(View.VISIBLE);

            //load pic bitmap into ImageView using glide
            viewHolder.pictureView.requestLayout();
            // Without a local path or permission, the remote file is loaded; if that fails, the
            // gallery icon is shown.
            if (message.getPhoneFilePath() == null || !activity.hasStoragePermission()) {
                Glide.with(context)
                        .load(message.getFilePath())
                        .transform(new FitCenter(), new RoundedCorners(20))
                        .error(Glide.with(context)
                                .load(R.drawable.ic_gallery_white)
                                .transform(new FitCenter(), new RoundedCorners(20)))
                        .placeholder(R.drawable.ic_gallery_white)
                        .into(viewHolder.pictureView);

            } else {
                File f, localFile;
                String picPath;
                if (message.getKeyPath() == null) {
                    f = AppUtils.getMediaFile(context, "Picture", message.getMessage_key());
                } else {
                    f = AppUtils.getMediaFile(context, "Picture", message.getKeyPath());
                }

                // Same order as for captioned pictures: phone file, then media copy, then remote
                // path.
                localFile = new File(message.getPhoneFilePath());

                if (localFile.exists()) {
                    picPath = localFile.getAbsolutePath();
                } else if (f.exists()) {
                    picPath = f.getAbsolutePath();
                } else {
                    picPath = message.getFilePath();
                }


                // A phone path ending in .gif plays as an animated GIF with a replay button, even
                // though the message type is Picture.
                if (message.getPhoneFilePath().contains(".gif")) {
                    viewHolder.playGifButton.setVisibility(View.GONE);
                    viewHolder.giphyCredit.setVisibility(View.VISIBLE);
                    viewHolder.pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    viewHolder.pictureView.requestLayout();
                    viewHolder.playGifButton.setOnClickListener(view -> onPlayGifClickReceived(viewHolder, picPath, view));

                    loadGifInto(picPath, viewHolder);
                } else {
                    Glide.with(context)
                            .load(picPath)
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .error(Glide.with(context).load(message.getFilePath()))
                            .transform(new FitCenter(), new RoundedCorners(20))
                            .placeholder(R.drawable.ic_gallery_white)
                            .into(viewHolder.pictureView);
                }

            }


            // Clears the dimmed, disabled look that a pending upload may have left on this
            // recycled view.
            viewHolder.pictureView.setImageAlpha(255);
            viewHolder.pictureView.setEnabled(true);
            viewHolder.progressBar.setVisibility(View.GONE);

            viewHolder.pictureView.setOnClickListener(view -> onImageClick(message, viewHolder, view));
            viewHolder.pictureView.setOnLongClickListener(v -> onPictureHold(viewHolder, message, v));
        }
    }

    /**
     * Body of the progress loop. It updates the bar, which posts the next pass through
     * updateSeekProgress, then shows the elapsed time in the duration label. Example: a position
     * of 12345 ms shows " 0:12".
     */
    private void updateAudioProgress(MessageViewHolder viewHolder) {
        updateSeekProgress(viewHolder);
        viewHolder.audioDuration.setText(formatDuration((int) audioPlayer.getCurrentPosition()));
    }

    /**
     * Fills the reply strip from the message's re- fields: the replied sender's name (You for own
     * messages), an icon and label for the replied type, and a preview for visual types. Text
     * containing <div is treated as HTML and flattened to plain text. Any type not listed falls to
     * the default branch, which treats it like a captioned video.
     */
    private void bindReplyPreview(Message theMessage, MessageViewHolder viewHolder) {
        //Attach Reply message pointer, get Name and download image to show in ImageView below reply layout
        if (!currentUserId.equals(theMessage.getReSenderId())) {
            viewHolder.replyName.setText(theMessage.getReSenderName());
        } else {
            viewHolder.replyName.setText(context.getString(R.string.you));
        }

        viewHolder.replyLayout.setVisibility(View.VISIBLE);
        // Clears the icon and hides the preview first, because a recycled holder may still carry
        // another type's.
        viewHolder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        viewHolder.replyMediaView.setVisibility(View.GONE);

        switch (theMessage.getReType()) {
            case "Text":
                if (theMessage.getReText().contains("<div")) {
                    viewHolder.replyMessage.setText(String.valueOf(Html.fromHtml(theMessage.getReText())).trim());
                } else {
                    viewHolder.replyMessage.setText(theMessage.getReText());
                }
                break;
            case "Picture":
                Glide.with(context)
                        .load(theMessage.getReFileUrl())
                        .into(viewHolder.replyMediaView);

                viewHolder.replyMediaView.setVisibility(View.VISIBLE);
                Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                viewHolder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
                viewHolder.replyMessage.setText(context.getString(R.string.picture));
                break;
            case "TextPicture":
                Glide.with(context)
                        .load(theMessage.getReFileUrl())
                        .into(viewHolder.replyMediaView);

                viewHolder.replyMediaView.setVisibility(View.VISIBLE);
                Drawable textPicDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
                viewHolder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(textPicDrawable, null, null, null);
                if (theMessage.getReText().contains("<div")) {
                    viewHolder.replyMessage.setText(String.valueOf(Html.fromHtml(theMessage.getReText())).trim());
                } else {
                    viewHolder.replyMessage.setText(theMessage.getReText());
                }
                break;
            case "Gif":
                Glide.with(context)
                        .asGif()
                        .load(theMessage.getReFileUrl())
                        .listener(new RequestListener() {
                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                GifDrawable gifDrawable = (GifDrawable) resource;
                                // Reply previews loop twice and then stop, with no replay control.
                                gifDrawable.setLoopCount(2);
                                gifDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        super.onAnimationEnd(drawable);
                                    }
                                });

                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }
                        }).into(viewHolder.replyMediaView);

                viewHolder.replyMediaView.setVisibility(View.VISIBLE);

                Drawable gifDrawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                viewHolder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(gifDrawable, null, null, null);
                viewHolder.replyMessage.setText(context.getString(R.string.gif));
                break;
            case "TextGif":
                Glide.with(context)
                        .asGif()
                        .load(theMessage.getReFileUrl())
                        .listener(new RequestListener() {
                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                GifDrawable textGif = (GifDrawable) resource;
                                textGif.setLoopCount(2);
                                textGif.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        super.onAnimationEnd(drawable);
                                    }
                                });

                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }
                        }).into(viewHolder.replyMediaView);

                viewHolder.replyMediaView.setVisibility(View.VISIBLE);

                Drawable textGifDrawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                viewHolder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(textGifDrawable, null, null, null);
                if (theMessage.getReText().contains("<div")) {
                    viewHolder.replyMessage.setText(String.valueOf(Html.fromHtml(theMessage.getReText())).trim());
                } else {
                    viewHolder.replyMessage.setText(theMessage.getReText());
                }
                break;
            // Audio replies have no preview image, only the voice label followed by the stored
            // length in brackets.
            case "Audio":
                String audio_duration = context.getString(R.string.voice_message) + " " + "(" + theMessage.getReMediaLength() + ")";

                Drawable audioDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
                viewHolder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(audioDrawable, null, null, null);
                viewHolder.replyMessage.setText(audio_duration);
                break;
            case "Video":
                Glide.with(context)
                        .load(theMessage.getReFileUrl())
                        .into(viewHolder.replyMediaView);

                viewHolder.replyMediaView.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                viewHolder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                String videoTime;

                videoTime = context.getString(R.string.video) + " " + "(" + theMessage.getReMediaLength() + ")";

                viewHolder.replyMessage.setText(videoTime);
                break;
            // The default branch covers TextVideo and any other type: a preview, the video icon,
            // and the text followed by the length in brackets.
            default:
                Glide.with(context)
                        .load(theMessage.getReFileUrl())
                        .into(viewHolder.replyMediaView);

                viewHolder.replyMediaView.setVisibility(View.VISIBLE);
                Drawable videoDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
                viewHolder.replyMessage.setCompoundDrawablesWithIntrinsicBounds(videoDrawable, null, null, null);
                String textVideoTime;

                if (theMessage.getReText().contains("<div")) {
                    String messageText = Html.fromHtml(theMessage.getReText()).toString();
                    textVideoTime = messageText.trim() + " " + "(" + theMessage.getReMediaLength() + ")";
                } else {
                    textVideoTime = theMessage.getReText() + " " + "(" + theMessage.getReMediaLength() + ")";
                }

                viewHolder.replyMessage.setText(textVideoTime);
                break;
        }
    }

    /**
     * Shared failure path for share downloads: it closes the progress dialog and shows a toast.
     * The exception is not used.
     */
    private void onDownloadFailed(Exception e) {
        showProgress(false);
        //Show downloading failed toast
        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds a plain text message with its time. The text size depends on emoji: text made only of
     * emoji uses the m_emoji size when there is more than one and l_emoji for a single one, and
     * any other text uses s_emoji.
     */
    private void bindTextMessage(Message message, MessageViewHolder viewHolder) {
        //populate data in views
        viewHolder.timeLabel.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        String msg = message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim();
        viewHolder.messageLabel.setText(msg);
        // The size is set on every bind, so a recycled holder never keeps the emoji size of a
        // previous message.
        if (AXEmojiUtils.isOnlyEmojis(msg)) {
            if (AXEmojiUtils.getEmojisCount(msg) > 1) {
                viewHolder.messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.m_emoji));
            } else {
                viewHolder.messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.l_emoji));
            }
        } else {
            viewHolder.messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.s_emoji));
        }

        if (message.isIsReply()) {
            // Populate reply field
            bindReplyPreview(message, viewHolder);
        } else {
            viewHolder.replyLayout.setVisibility(View.GONE);
        }

        // A long press on the text copies the shown text (the edit if present) instead of starting
        // selection.
        viewHolder.messageLabel.setOnLongClickListener(view -> onNoteLongClick(message, view));
    }

    /**
     * Public teardown: frees the player, stops the progress loop and resets the playing row and
     * the static play toggle.
     */
    public void release() {
        // Does nothing when no player exists. After a release, the next tap builds a new player
        // and starts from zero.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
            audioPaused = true;
            uiHandler.removeCallbacks(seekRunnable);
            if (playingHolder != null) {
                playingHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                playingHolder.playButton.setBackgroundResource(R.drawable.ic_play_arrow);
                playingHolder.audioSeekBar.setProgress(0);
                playingHolder.audioDuration.setText(formatDuration(audioDuration));
            }
        }
    }

    /**
     * ADAPTER PART BELOW
     */
    @Override
    public long getItemId(int i) {
        // Computes the same code as getItemViewType, by the same order of checks.
        Message message = (Message) messages.get(i);
        if (message.isReported() && !reportedKeys.contains(message.getMessage_key())) {
            return typeReported;
        } else if (message.isNote()) {
            return typeNote;
        } else if (message.getUserId().equals(currentUserId)) {
            switch (message.getType()) {
                case "Text":
                    return typeTextOut;
                case "Audio":
                    return typeAudioOut;
                case "Picture":
                case "TextPicture":
                    return typeImageOut;
                case "Gif":
                case "TextGif":
                    return typeGifOut;
                default:
                    return typeVideoOut;
            }
        } else {
            switch (message.getType()) {
                case "Text":
                    return typeTextIn;
                case "Audio":
                    return typeAudioIn;
                case "Picture":
                case "TextPicture":
                    return typeImageIn;
                case "Gif":
                case "TextGif":
                    return typeGifIn;
                default:
                    return typeVideoIn;
            }
        }
    }

    @Override
    public int getItemViewType(int i) {
        // The order of checks matters: a report that has not been revealed wins over note, note
        // wins over sender, and then sender and type decide. An unknown type gets a video layout.
        // Example: an own TextGif gives typeGifOut, and a revealed reported Text from the partner
        // gives typeTextIn.
        Message message = (Message) messages.get(i);
        if (message.isReported() && !reportedKeys.contains(message.getMessage_key())) {
            return typeReported;
        } else if (message.isNote()) {
            return typeNote;
        } else if (message.getUserId().equals(currentUserId)) {
            switch (message.getType()) {
                case "Text":
                    return typeTextOut;
                case "Audio":
                    return typeAudioOut;
                case "Picture":
                case "TextPicture":
                    return typeImageOut;
                case "Gif":
                case "TextGif":
                    return typeGifOut;
                default:
                    return typeVideoOut;
            }
        } else {
            switch (message.getType()) {
                case "Text":
                    return typeTextIn;
                case "Audio":
                    return typeAudioIn;
                case "Picture":
                case "TextPicture":
                    return typeImageIn;
                case "Gif":
                case "TextGif":
                    return typeGifIn;
                default:
                    return typeVideoIn;
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Shared part of every bind: date header, type bind, sent status, selection highlight,
     * new-message highlight, listeners, and translation for captioned types. Messages with the
     * reported flag get only bindReportedMessage; the rest of this method runs for the others.
     */
    public void bindMessage(final MessageViewHolder viewHolder, final int i) {
        Message msg = (Message) messages.get(i);
        String msgType = msg.getType();

        viewHolder.dateText.setText(DateFormat.format("MMMM dd, yyyy", msg.getMessageTime()));

        // Example: two messages sent on the same day; the second one hides its header. Position 0
        // always shows it.
        if (i > 0) {

            String currentDate = String.valueOf(DateFormat.format("dd/MM/yyyy", ((Message) messages.get(i)).getMessageTime()));
            String prevDate = String.valueOf(DateFormat.format("dd/MM/yyyy", ((Message) messages.get(i - 1)).getMessageTime()));


            if (currentDate.equalsIgnoreCase(prevDate)) {
                viewHolder.dateText.setVisibility(View.GONE);
            } else {
                viewHolder.dateText.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.dateText.setVisibility(View.VISIBLE);
        }


        if (msg.isReported()) {
            bindReportedMessage(msg, viewHolder);
        } else {
            switch (msgType) {
                case "Text":
                    if (msg.isNote()) {
                        bindCallNote(msg, viewHolder);
                    } else {
                        bindTextMessage(msg, viewHolder);
                    }
                    break;
                case "Picture":
                    bindPictureMessage(msg, viewHolder);
                    break;
                case "TextPicture":
                    bindTextPicture(msg, viewHolder);
                    break;
                case "Audio":
                    bindAudioMessage(msg, viewHolder, i);
                    break;
                case "Video":
                    bindVideoOther(msg, viewHolder, i);
                    break;
                case "TextVideo":
                    bindVideoMessage(msg, viewHolder, i);
                    break;
                case "Gif":
                case "TextGif":
                    bindGifMessage(msg, viewHolder);
                    break;
            }

            if (viewHolder.statusText != null) {
                showSentStatus(viewHolder, msg);
            }

            // Repaints from selectedKeys because the holder may have been highlighted for another
            // message.
            if (selectedKeys.contains(msg.getMessage_key())) {
                viewHolder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            } else {
                viewHolder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            // When the activity has left selection mode, any leftover selection is cleared here:
            // highlight, selectedKeys, inSelectionMode, and the thumbnail and link clicks are
            // restored. This is where selection ends for the adapter.
            if (!activity.isSelectionMode()) {
                viewHolder.highlightView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                selectedKeys.clear();
                viewHolder.highlightView.clearFocus();
                if (viewHolder.videoThumb != null) {
                    viewHolder.videoThumb.setEnabled(true);
                }
                inSelectionMode = false;
                if (viewHolder.messageLabel != null) {
                    viewHolder.messageLabel.setLinksClickable(true);
                }
                if (viewHolder.messageText != null) {
                    viewHolder.messageText.setLinksClickable(true);
                }
                viewHolder.highlightView.setClickable(false);
            }

            // Only the first row bound after the activity asks for it fades from the highlight
            // colour to transparent over five seconds, because the flag is cleared at once.
            if (activity.shouldHighlightNew()) {
                ObjectAnimator colorFade = ObjectAnimator.ofObject(viewHolder.messageLayout, "backgroundColor", new ArgbEvaluator(), context.getResources().getColor(R.color.light_blue_purple_transparent), context.getResources().getColor(R.color.transparent));
                activity.setHighlightNew(false);
                colorFade.setDuration(5000);
                colorFade.start();
            }

            // Listeners are set on every bind so that they capture the message now in this holder.
            viewHolder.messageLayout.setOnLongClickListener(layoutView -> onMessageLongClick(viewHolder, msg, layoutView));
            viewHolder.messageLayout.setOnClickListener(visibleLayout -> onMessageClick(viewHolder, msg, visibleLayout));

            // Text rows route touches through the highlight view so that taps during selection
            // toggle the row.
            if (msgType.equals("Text")) {
                viewHolder.messageLayout.setClickable(false);
                viewHolder.highlightView.setOnTouchListener((highlightView, motionEvent) -> onMessageTouch(viewHolder, msg, highlightView, motionEvent));
            }

            if (viewHolder.replyLayout != null) {
                viewHolder.replyLayout.setOnClickListener(replyView -> onReplyClick(msg, replyView));
            }

            // The position captured here is the one the menu passes on to edit and forward.
            viewHolder.optionsButton.setOnClickListener(ibtnView -> showMessageMenu(viewHolder, msgType, msg, i, ibtnView));

            // Any type whose name contains Text (Text, TextPicture, TextVideo, TextGif) gets
            // translation, except notes; both methods return early for layouts that have no
            // translation views.
            if (msg.getType().contains("Text") && !msg.isNote()) {
                setupTranslationToggle(viewHolder, msg);
                bindTranslation(viewHolder, msg, i);
            }
        }


    }

    /**
     * Each code from getItemViewType maps to one layout, and GIF types reuse the image layouts.
     * The holder constructor chooses its fields from the root id, so every layout's root id must
     * match one of the ids checked there.
     */
    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The gif types reuse the image layouts. The inflated root's id then decides which fields
        // MessageViewHolder binds.
        switch (i) {
            case typeTextOut:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_text_out, viewGroup, false), activity);
            case typeTextIn:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_text_in, viewGroup, false), activity);
            case typeAudioOut:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_audio_out, viewGroup, false), activity);
            case typeAudioIn:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_audio_in, viewGroup, false), activity);
            case typeGifOut:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_image_out, viewGroup, false), activity);
            case typeGifIn:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_image_in, viewGroup, false), activity);
            case typeImageIn:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_image_in, viewGroup, false), activity);
            case typeImageOut:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_image_out, viewGroup, false), activity);
            case typeVideoIn:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_video_in, viewGroup, false), activity);
            case typeVideoOut:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_msg_video_out, viewGroup, false), activity);
            case typeNote:
                //note viewType
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_call_note, viewGroup, false), activity);
            case typeReported:
                return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_sensitive_content_msg, viewGroup, false), activity);
        }
        return new MessageViewHolder(null, activity);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only returns MessageViewHolder.
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        bindMessage(messageViewHolder, i);
    }

    /**
     * bookmarkRef receives the bookmark written after an audio upload; messageRef receives the
     * uploaded audio message itself.
     */
    public void setFirebaseRefs(DatabaseReference bookmarkRef, DatabaseReference messageRef) {
        this.bookmarkRef = bookmarkRef;
        this.messageRef = messageRef;
    }

    /**
     * The name, photo and chatId are only copied into the bookmarks built for uploads.
     */
    public void setChatInfo(String userName, String userPhoto, String chatId) {
        this.userName = userName;
        this.userPhoto = userPhoto;
        this.receiverId = chatId;
    }

    /**
     * Copies the stored note text, call tokens and all, not the labels shown on screen.
     */
    private boolean onTextLongClick(Message message, View textView) {
        copyToClipboard(message.getTextMessage());
        return true;
    }

    /**
     * A plain click on a bubble matters only during selection.
     */
    private void onMessageClick(MessageViewHolder viewHolder, Message message, View visibleLayout) {
        toggleSelectionIfAllowed(viewHolder, message);
    }

    /**
     * Passes the reply's stored position and key so the host can scroll to the original message.
     */
    private void onReplyClick(Message message, View replyView) {
        listener.scrollToReply(message.getRePosition(), message.getReMessageKey());
    }

    /**
     * Every tap on a play button goes through the shared play and pause switch.
     */
    private void onAudioPlayClick(MessageViewHolder holder, int pos, Message message, View playButtonView) {
        toggleAudioPlayback(holder, pos, message);
    }

    /**
     * A long press on a TextGif caption copies the shown text and consumes the press.
     */
    private boolean onGifLongClick(Message message, View messageTextView) {
        copyToClipboard(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
        return true;
    }

    /**
     * A long press on a picture or GIF starts or extends selection and consumes the press.
     */
    private boolean onPictureHold(MessageViewHolder viewHolder, Message message, View pictureView) {
        toggleSelection(viewHolder, message);
        return true;
    }

    private boolean onPictureTextLongClick(Message message, View messageTextView) {
        copyToClipboard(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
        return true;
    }

    private boolean onVideoMessageLongClick(Message message, View messageTextView) {
        copyToClipboard(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
        return true;
    }

    private boolean onVideoCardLongClickHolder(MessageViewHolder viewHolder, Message message, View videoLayout) {
        toggleSelection(viewHolder, message);

        return true;
    }

    /**
     * Copies the shown text of a plain text message and consumes the press.
     */
    private boolean onNoteLongClick(Message message, View messageLabelView) {
        copyToClipboard(message.getEdit() != null ? message.getEdit() : message.getTextMessage().trim());
        return true;
    }

    /**
     * A long press on a captioned video thumbnail starts or extends selection.
     */
    private boolean onVideoLongClick(MessageViewHolder viewHolder, Message message, View pictureView) {
        toggleSelection(viewHolder, message);
        return true;
    }

    private static void onCancelClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Returns whether the key was present. Removing it makes the message show as reported again
     * the next time its view type is read.
     */
    public boolean removeReported(String messageKey) {
        return reportedKeys.remove(messageKey);
    }

    /**
     * Must be set before binding, because translation preferences and upload paths read it.
     */
    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    /**
     * Holds view references for every layout. The constructor reads the root id and fills only
     * that layout's fields, leaving the rest null. Bind code null-checks the fields that exist in
     * some layouts only (statusText, videoThumb, transLayout, replyLayout, messageLabel,
     * messageText).
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Present only in the reported-content layout; revealReported is wired to it.
         */
        private Button viewButton;
        /**
         * Text layouts fill timeLabel and messageLabel, while media and note layouts fill timeText
         * and messageText, which is why bindTextMessage and the media bind methods use different
         * fields.
         */
        TextView timeLabel, messageLabel, nameLabel, dateText, userName, timeText, audioDuration, originalText,
                statusText, viewEdit, uploadProgress, hideTranslationText, replyMessage, replyName, transText, videoLength, picTime, messageText,
                giphyCredit, msgText;
        LinearLayout messageLayout, transLayout, transLoadLayout;
        ImageButton playButton, playGifButton, optionsButton;
        ProgressBar progressBar;
        View highlightView;
        SeekBar audioSeekBar;
        ImageView videoThumb, playVideoIcon, pictureView, downloadIcon, replyMediaView;
        RelativeLayout timeContainer, replyLayout;
        StyledPlayerView playerView;
        /**
         * Kept for the holder, but no code here reads it.
         */
        PrivateChatActivity activity;

        MessageViewHolder(View rootView, PrivateChatActivity activity) {
            super(rootView);
            // A root id that matches none of the checks leaves every view field null.
            int id = rootView.getId();
            if (id == R.id.scMsg_parent) {
                bindSystemMessage(rootView);
            } else if (id == R.id.callNote_llParent) {
                bindCallNote(rootView);
            } else if (id == R.id.item_sent_layout) {
                bindItemSent(rootView);
            } else if (id == R.id.item_received_layout) {
                bindItemReceived(rootView);
            } else if (id == R.id.audioSent_llParent) {
                bindAudioSent(rootView);
            } else if (id == R.id.audioReceived_llParent) {
                bindAudioReceived(rootView);
            } else if (id == R.id.pictureSent_llParent) {
                bindPictureSent(rootView);
            } else if (id == R.id.pictureReceived_llParent) {
                bindPictureReceived(rootView);
            } else if (id == R.id.videoSent_llParent) {
                bindVideoSent(rootView);
            } else if (id == R.id.videoReceived_llParent) {
                bindVideoReceived(rootView);
            }
            this.activity = activity;
        }

        /**
         * Besides finding views, it hides the reply strip, the reply preview, the sender name and
         * the embedded player view. The adapter plays audio through its shared player and does not
         * use the embedded one.
         */
        private void bindAudioReceived(View view) {
            progressBar = view.findViewById(R.id.audioReceived_pbAudioUploading);
            userName = view.findViewById(R.id.audioReceived_tvUserName);
            timeText = view.findViewById(R.id.audioReceived_tvTime);
            playButton = view.findViewById(R.id.audioReceived_imgBtnPlay);
            dateText = view.findViewById(R.id.audioReceived_tvDate);
            audioSeekBar = view.findViewById(R.id.audioReceived_sbAudio);
            audioDuration = view.findViewById(R.id.audioReceived_tvAudioDuration);
            messageLayout = view.findViewById(R.id.audioReceived_llParent);
            replyLayout = view.findViewById(R.id.audioReceived_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaView = view.findViewById(R.id.audioReceived_ivReplyMedia);
            replyMediaView.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.audioReceived_tvReplyMessage);
            replyName = view.findViewById(R.id.audioReceived_tvReplyName);
            userName.setVisibility(View.GONE);
            highlightView = view.findViewById(R.id.audioReceived_highlightView);
            playerView = view.findViewById(R.id.audioReceived_playerView);
            playerView.setVisibility(View.GONE);
            optionsButton = view.findViewById(R.id.audioReceived_ibOptions);
        }

        /**
         * Sent audio rows also bind statusText, which showSentStatus fills; there is no sender
         * name view.
         */
        private void bindAudioSent(View view) {
            statusText = view.findViewById(R.id.audioSent_tvStatus);
            progressBar = view.findViewById(R.id.audioSent_pbAudioUploading);
            timeText = view.findViewById(R.id.audioSent_tvTime);
            playButton = view.findViewById(R.id.audioSent_imgBtnPlay);
            dateText = view.findViewById(R.id.audioSent_tvDate);
            audioSeekBar = view.findViewById(R.id.audioSent_sbAudio);
            audioDuration = view.findViewById(R.id.audioSent_tvAudioDuration);
            messageLayout = view.findViewById(R.id.audioSent_llParent);
            replyLayout = view.findViewById(R.id.audioSent_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaView = view.findViewById(R.id.audioSent_ivReplyMedia);
            replyMediaView.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.audioSent_tvReplyMessage);
            replyName = view.findViewById(R.id.audioSent_tvReplyName);
            highlightView = view.findViewById(R.id.audioSent_highlightView);
            playerView = view.findViewById(R.id.audioSent_playerView);
            playerView.setVisibility(View.GONE);
            optionsButton = view.findViewById(R.id.audioSent_ibOptions);
        }

        /**
         * Note rows have no reply strip, status or translation fields. userName is bound to the
         * callee view, which bindCallNote fills with You or the sender.
         */
        private void bindCallNote(View itemView) {
            messageLayout = itemView.findViewById(R.id.callNote_llParent);
            dateText = itemView.findViewById(R.id.callNote_tvDate);
            messageText = itemView.findViewById(R.id.callNote_tvMessage);
            timeText = itemView.findViewById(R.id.callNote_tvTime);
            highlightView = itemView.findViewById(R.id.callNote_highlightView);
            optionsButton = itemView.findViewById(R.id.callNote_ibOptions);
            userName = itemView.findViewById(R.id.callNote_tvCallee);
        }

        /**
         * Received text layout; it includes the translation and edit views that bindTranslation
         * and setupTranslationToggle need.
         */
        private void bindItemReceived(View view) {
            nameLabel = view.findViewById(R.id.itemReceived_tvName);
            timeLabel = view.findViewById(R.id.itemReceived_tvTime);
            messageLabel = view.findViewById(R.id.itemReceived_tvMessage);
            dateText = view.findViewById(R.id.itemReceived_tvDate);
            messageLayout = view.findViewById(R.id.item_received_layout);
            replyLayout = view.findViewById(R.id.itemReceived_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaView = view.findViewById(R.id.itemReceived_ivReplyMedia);
            replyMediaView.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.itemReceived_tvReplyMessage);
            replyName = view.findViewById(R.id.itemReceived_tvReplyName);
            nameLabel.setVisibility(View.GONE);
            highlightView = view.findViewById(R.id.itemReceived_highlightView);
            optionsButton = view.findViewById(R.id.itemReceived_ibOptions);
            viewEdit = view.findViewById(R.id.itemReceived_tvViewEdit);
            originalText = view.findViewById(R.id.itemReceived_tvOriginal);
            transLayout = view.findViewById(R.id.itemReceived_llTrans);
            transText = view.findViewById(R.id.itemReceived_tvTrans);
            hideTranslationText = view.findViewById(R.id.itemReceived_tvHideTrans);
            transLoadLayout = view.findViewById(R.id.itemReceived_llTransLoad);
            msgText = view.findViewById(R.id.itemReceived_tvMsg);
        }

        /**
         * Sent text layout; it matches the received one plus statusText.
         */
        private void bindItemSent(View view) {
            statusText = view.findViewById(R.id.itemSent_tvStatus);
            timeLabel = view.findViewById(R.id.itemSent_tvTime);
            messageLabel = view.findViewById(R.id.itemSent_tvMessage);
            dateText = view.findViewById(R.id.list_item_sent_tvDate);
            messageLayout = view.findViewById(R.id.item_sent_layout);
            replyLayout = view.findViewById(R.id.itemSent_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaView = view.findViewById(R.id.itemSent_ivReplyMedia);
            replyMediaView.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.itemSent_tvReplyMessage);
            replyName = view.findViewById(R.id.itemSent_tvReplyName);
            highlightView = view.findViewById(R.id.itemSent_highlightView);
            optionsButton = view.findViewById(R.id.itemSent_ibOptions);
            viewEdit = view.findViewById(R.id.itemSent_tvViewEdit);
            originalText = view.findViewById(R.id.itemSent_tvOriginal);
            transLayout = view.findViewById(R.id.itemSent_llTrans);
            transText = view.findViewById(R.id.itemSent_tvTrans);
            hideTranslationText = view.findViewById(R.id.itemSent_tvHideTrans);
            transLoadLayout = view.findViewById(R.id.itemSent_llTransLoad);
            msgText = view.findViewById(R.id.itemSent_tvMsg);
        }

        /**
         * Shared by received picture and GIF rows, so it includes the GIF replay button and the
         * giphyCredit label, which starts hidden.
         */
        private void bindPictureReceived(View view) {
            progressBar = view.findViewById(R.id.pictureReceived_progressBar);
            pictureView = view.findViewById(R.id.pictureReceived_ivPicture);
            messageText = view.findViewById(R.id.pictureReceived_tvMessage);
            timeText = view.findViewById(R.id.pictureReceived_tvTime);
            userName = view.findViewById(R.id.pictureReceived_tvUserName);
            dateText = view.findViewById(R.id.pictureReceived_tvDate);
            picTime = view.findViewById(R.id.pictureReceived_tvPicTime);
            timeContainer = view.findViewById(R.id.pictureReceived_rlMessageTimeParent);
            messageLayout = view.findViewById(R.id.pictureReceived_llParent);
            replyLayout = view.findViewById(R.id.pictureReceived_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaView = view.findViewById(R.id.pictureReceived_ivReplyMedia);
            replyMediaView.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.pictureReceived_tvReplyMessage);
            replyName = view.findViewById(R.id.pictureReceived_tvReplyName);
            userName.setVisibility(View.GONE);
            highlightView = view.findViewById(R.id.pictureReceived_highlightView);
            giphyCredit = view.findViewById(R.id.pictureReceived_tvGiphyCredit);
            giphyCredit.setVisibility(View.GONE);
            playGifButton = view.findViewById(R.id.pictureReceived_ibPlayGif);
            optionsButton = view.findViewById(R.id.pictureReceived_ibOptions);
            viewEdit = view.findViewById(R.id.pictureReceived_tvViewEdit);
            originalText = view.findViewById(R.id.pictureReceived_tvOriginal);
            transLayout = view.findViewById(R.id.pictureReceived_llTrans);
            transText = view.findViewById(R.id.pictureReceived_tvTrans);
            hideTranslationText = view.findViewById(R.id.pictureReceived_tvHideTrans);
            transLoadLayout = view.findViewById(R.id.pictureReceived_llTransLoad);
            msgText = view.findViewById(R.id.pictureReceived_tvMsg);
        }

        /**
         * Sent picture and GIF layout, matching the received one plus statusText.
         */
        private void bindPictureSent(View view) {
            statusText = view.findViewById(R.id.pictureSent_tvStatus);
            progressBar = view.findViewById(R.id.pictureSent_progressBar);
            pictureView = view.findViewById(R.id.pictureSent_ivPicture);
            messageText = view.findViewById(R.id.pictureSent_tvMessage);
            timeText = view.findViewById(R.id.pictureSent_tvTime);
            dateText = view.findViewById(R.id.pictureSent_tvDate);
            picTime = view.findViewById(R.id.pictureSent_tvPicTime);
            timeContainer = view.findViewById(R.id.pictureSent_rlMessageTimeParent);
            messageLayout = view.findViewById(R.id.pictureSent_llParent);
            replyLayout = view.findViewById(R.id.pictureSent_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaView = view.findViewById(R.id.pictureSent_ivReplyMedia);
            replyMediaView.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.pictureSent_tvReplyMessage);
            replyName = view.findViewById(R.id.pictureSent_tvReplyName);
            highlightView = view.findViewById(R.id.pictureSent_highlightView);
            giphyCredit = view.findViewById(R.id.pictureSent_tvGiphyCredit);
            giphyCredit.setVisibility(View.GONE);
            playGifButton = view.findViewById(R.id.pictureSent_ibPlayGif);
            optionsButton = view.findViewById(R.id.pictureSent_ibOptions);
            viewEdit = view.findViewById(R.id.pictureSent_tvViewEdit);
            originalText = view.findViewById(R.id.pictureSent_tvOriginal);
            transLayout = view.findViewById(R.id.pictureSent_llTrans);
            transText = view.findViewById(R.id.pictureSent_tvTrans);
            hideTranslationText = view.findViewById(R.id.pictureSent_tvHideTrans);
            transLoadLayout = view.findViewById(R.id.pictureSent_llTransLoad);
            msgText = view.findViewById(R.id.pictureSent_tvMsg);
        }

        /**
         * Reported-content layout: name, time, date and the view button only.
         */
        private void bindSystemMessage(View itemView) {
            messageLayout = itemView.findViewById(R.id.scMsg_parent);
            dateText = itemView.findViewById(R.id.scMsg_tvDate);
            viewButton = itemView.findViewById(R.id.scMsg_btnView);
            timeText = itemView.findViewById(R.id.scMsg_tvTime);
            userName = itemView.findViewById(R.id.scMsg_tvName);
        }

        /**
         * Received video layout: thumbnail, play and download icons, both time views, upload
         * progress text and the translation views for TextVideo.
         */
        private void bindVideoReceived(View view) {
            userName = view.findViewById(R.id.videoReceived_tvUserName);
            messageLayout = view.findViewById(R.id.videoReceived_llParent);
            dateText = view.findViewById(R.id.videoReceived_tvDate);
            videoThumb = view.findViewById(R.id.videoReceived_ivVideo);
            playVideoIcon = view.findViewById(R.id.videoReceived_ivPlayVideo);
            progressBar = view.findViewById(R.id.videoReceived_progressBar);
            videoLength = view.findViewById(R.id.videoReceived_tvVideoLength);
            picTime = view.findViewById(R.id.videoReceived_tvMessageTime);
            timeContainer = view.findViewById(R.id.videoReceived_rlMessagePlusTimeParent);
            messageText = view.findViewById(R.id.videoReceived_tvMessage);
            timeText = view.findViewById(R.id.videoReceived_tvTime);
            uploadProgress = view.findViewById(R.id.videoReceived_tvUploadProgress);
            replyLayout = view.findViewById(R.id.videoReceived_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaView = view.findViewById(R.id.videoReceived_ivReplyMedia);
            replyMediaView.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.videoReceived_tvReplyMessage);
            replyName = view.findViewById(R.id.videoReceived_tvReplyName);
            userName.setVisibility(View.GONE);
            highlightView = view.findViewById(R.id.videoReceived_highlightView);
            downloadIcon = view.findViewById(R.id.videoReceived_ivDownloadVideo);
            optionsButton = view.findViewById(R.id.videoReceived_ibOptions);
            viewEdit = view.findViewById(R.id.videoReceived_tvViewEdit);
            originalText = view.findViewById(R.id.videoReceived_tvOriginal);
            transLayout = view.findViewById(R.id.videoReceived_llTrans);
            transText = view.findViewById(R.id.videoReceived_tvTrans);
            hideTranslationText = view.findViewById(R.id.videoReceived_tvHideTrans);
            transLoadLayout = view.findViewById(R.id.videoReceived_llTransLoad);
            msgText = view.findViewById(R.id.videoReceived_tvMsg);
        }

        /**
         * Sent video layout, matching the received one plus statusText.
         */
        private void bindVideoSent(View view) {
            statusText = view.findViewById(R.id.videoSent_tvStatus);
            messageLayout = view.findViewById(R.id.videoSent_llParent);
            dateText = view.findViewById(R.id.videoSent_tvDate);
            videoThumb = view.findViewById(R.id.videoSent_ivVideo);
            playVideoIcon = view.findViewById(R.id.videoSent_ivPlayVideo);
            progressBar = view.findViewById(R.id.videoSent_progressBar);
            videoLength = view.findViewById(R.id.videoSent_tvVideoLength);
            picTime = view.findViewById(R.id.videoSent_tvMessageTime);
            timeContainer = view.findViewById(R.id.videoSent_rlMessagePlusTimeParent);
            messageText = view.findViewById(R.id.videoSent_tvMessage);
            timeText = view.findViewById(R.id.videoSent_tvTime);
            uploadProgress = view.findViewById(R.id.videoSent_tvUploadProgress);
            replyLayout = view.findViewById(R.id.videoSent_rlReply);
            replyLayout.setVisibility(View.GONE);
            replyMediaView = view.findViewById(R.id.videoSent_ivReplyMedia);
            replyMediaView.setVisibility(View.GONE);
            replyMessage = view.findViewById(R.id.videoSent_tvReplyMessage);
            replyName = view.findViewById(R.id.videoSent_tvReplyName);
            highlightView = view.findViewById(R.id.videoSent_highlightView);
            downloadIcon = view.findViewById(R.id.videoSent_ivDownloadVideo);
            optionsButton = view.findViewById(R.id.videoSent_ibOptions);
            viewEdit = view.findViewById(R.id.videoSent_tvViewEdit);
            originalText = view.findViewById(R.id.videoSent_tvOriginal);
            transLayout = view.findViewById(R.id.videoSent_llTrans);
            transText = view.findViewById(R.id.videoSent_tvTrans);
            hideTranslationText = view.findViewById(R.id.videoSent_tvHideTrans);
            transLoadLayout = view.findViewById(R.id.videoSent_llTransLoad);
            msgText = view.findViewById(R.id.videoSent_tvMsg);
        }

    }

    /**
     * Callbacks to the host for actions the adapter does not carry out itself.
     */
    public interface MessageActionListener {
        /**
         * pos is the reply's stored position, not the adapter position.
         */
        void onReply(Message msg, int pos);

        void onEdit(Message msg, int pos);

        /**
         * repos and repKey come from the message's stored reply position and reply key.
         */
        void scrollToReply(int repos, String repKey);
    }


}
