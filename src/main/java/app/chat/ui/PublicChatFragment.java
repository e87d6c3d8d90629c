package app.chat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import adapters.MessageAdapter4;
import app.zenteno.com.chatmurcianys.activities.ViewAddFriendActivity;
import app.zenteno.com.chatmurcianys.enums.MediaType;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.photoClasses.EditImageActivity;
import com.aghajari.emojiview.view.AXEmojiPopupLayout;
import com.bumptech.glide.Glide;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.views.GiphyDialogFragment;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.OnBoomListener;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.twitter.TwitterEmojiProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import android.media.MediaMetadataRetriever;
import android.text.Html;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.Date;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import androidx.core.content.FileProvider;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import java.util.Objects;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import android.content.ContentResolver;
import android.database.Cursor;
import android.webkit.MimeTypeMap;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.firebase.auth.FirebaseAuth;
import java.io.OutputStream;
import android.text.Spanned;
import android.util.Log;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import androidx.core.content.ContextCompat;
import app.zenteno.com.chatmurcianys.activities.RegisterActivity;
import app.zenteno.com.chatmurcianys.services.FirebaseMessagingService;
import com.google.firebase.auth.FirebaseUser;
import java.util.concurrent.TimeUnit;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.emoji.iosprovider.AXIOSEmojiProvider;
import com.aghajari.emojiview.listener.PopupListener;
import com.aghajari.emojiview.view.AXEmojiPager;
import com.aghajari.emojiview.view.AXEmojiView;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.themes.GPHTheme;
import com.giphy.sdk.ui.themes.GridType;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.TextInsideCircleButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.nightonke.boommenu.Util;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zenteno.com.chatmurcianys.classes.Block;
import app.zenteno.com.chatmurcianys.services.MyUploadService;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/*
 * Fragment for the podcast chat screen.
 */
public class PublicChatFragment extends Fragment implements MessageAdapter4.MessageActionListener {


    /**
     * Log tag for this fragment; the log call in getMessages passes the same text as a literal
     * instead of this constant.
     */
    private static final String TAG = "podChatFragment";

    /**
     * Five-button pop-out menu built in initViews; the boom listener handles index 0 (camera), 1
     * (gallery), 2 (video recording) and 3 (audio file), and index 4 has no case, so it only
     * closes the menu.
     */
    private BoomMenuButton bmb;
    /**
     * -1 means no menu reopening is pending; the permission results call bmb.boom() only when this
     * is not -1 and then set it back to -1.
     */
    private int bmbIndex = -1;
    /**
     * The host activity's toolbar; its menu is swapped between menu_chat_options and
     * menu_action_mode when selection mode starts and ends.
     */
    private Toolbar activityToolbar;
    /**
     * A new dialog is built on every tap of the GIF button, so this holds only the most recent
     * one.
     */
    private GiphyDialogFragment giphyDialogFragment;

    /**
     * Root view; onCreateView inflates it only while it is null, so a later onCreateView returns
     * the same hierarchy and initViews clears the lists it reuses.
     */
    private View view;
    /**
     * Taken from the container in onCreateView and used for resources, toasts, Glide loads,
     * preferences and file creation everywhere below.
     */
    private Context context;
    private EditText etMessage;
    /**
     * The host cast in onAttach; attaching to any other activity type throws ClassCastException
     * there.
     */
    private PodcastActivity podcastActivity;
    /**
     * Parcelable from the arguments; its title, feed, icon and owner uid feed every message,
     * bookmark and admin check, so it must be present before the listeners run.
     */
    private Podcast podcast;
    /**
     * Chat key used for podChat/<podId>, bookmarks, admin checks, preference keys and notification
     * ids; filled by getExtras or, failing that, cancelNotification.
     */
    private String podId;
    /**
     * The current user's id; initDataListeners falls back to AppUtils.getUserId when the arguments
     * do not carry one.
     */
    private String userId;
    /**
     * Starts as an empty User so user.getName() can be called before getUser answers; replaced by
     * the "userProfile" argument or by the database value.
     */
    private User user = new User();

    /**
     * Created in initRecycler over lstMessages itself, so every change to that list must be
     * followed by a notify call on this adapter.
     */
    private MessageAdapter4 podChatAdapter;
    /**
     * Same length and order as mKeys at all times: index i holds the message whose database key is
     * mKeys[i], and every insert, replace and remove below touches both lists at the same index.
     */
    private final List<Message> lstMessages = new ArrayList<>();
    /**
     * Database keys of the listed messages, used for duplicate checks and index lookups; the local
     * welcome message is stored under the key "welcome".
     */
    private final ArrayList<String> mKeys = new ArrayList<>();
    private RecyclerView recyclerView;
    private InputMethodManager imm;
    /**
     * Built in initRecycler with stackFromEnd; onChildAdded and onChildRemoved read its item count
     * to show or hide the loading view.
     */
    private LinearLayoutManager linearLayoutManager;

    /**
     * Container that playVideo adds the PlayerView to for the video preview.
     */
    private FrameLayout frameLayout;
    private String Text;
    /**
     * True from determineReplyAction until clearMessagesImageView("Reply") or ("Gif") clears it;
     * while true every sender copies replyMessage's details into the outgoing message.
     */
    private boolean isMessageReply;
    /**
     * replyMessage is the message being answered; forwardedMessage is a message to resend here,
     * handled by startForwarding and sendMessage.
     */
    private Message replyMessage, forwardedMessage;
    /**
     * adapterPosition is the list position of the replied message and is stored in each reply as
     * its rePosition; highlightPosition is the row the adapter is asked to redraw while
     * highlighting is on.
     */
    private int adapterPosition, highlightPosition;
    private ImageView ivReplyMedia, ivReplyCancel, ivGif, ivLoading;
    private TextView tvReplyName, tvReplyMessage, tvNoMessages;
    private RelativeLayout rlVideo, rlGifInput, rlTextParent, rlReplyContainer;
    private ImageButton btnSendMessage, btnRemoveGif, btnRemoveVideo, ibGif, btnSendAudio,
            fbScrollBottom, ibPlay, ibDeleteAudio, ibEditImage;
    private AXEmojiPopupLayout axEmojiPopup;
    private RelativeLayout rlAudioRecording;
    private LinearLayout llAudioRecordingStarted, llAudioRecordingStopped, llLoadingParent;
    private AnimationDrawable animationDrawable;
    private ImageView imgRecording;
    private TextView tvCancelRecording, tvAudioLength, tvAudioDuration;
    private SeekBar seekBar;
    /**
     * isScrolling stops new messages from auto-scrolling the list while the user is away from the
     * bottom; isHighlightingMode and isInActionMode are reported to the adapter through
     * isActionModeActive.
     */
    private boolean isScrolling, isHighlightingMode, isInActionMode;
    /**
     * messageType selects the branch in initializeSharedData; gifUrl non-null makes
     * detectMessageType send a GIF; contentType is the MIME type attached to the next audio
     * message and reset after use.
     */
    private String filePath, videoPath, messageType, gifUrl, messageKey, contentType = null;
    /**
     * Path of the local file being prepared for sending (the recompressed picture, a GIF's own
     * path, or an empty "Video" file); the senders pass it into the Message.
     */
    private String mCurrentPhotoPath;
    /**
     * Uri of shared media; getGalleryPictureData replaces it with a file Uri when it has to copy a
     * GIF or video locally.
     */
    private Uri sharedMediaUri;

    /**
     * isFromGallery picks the gallery or camera branch in each sender; blnUploadImage and
     * isVideoUpload mark a pending picture or video; isCompressed is copied onto video messages;
     * isSharing makes a write-permission grant show a toast instead of reopening the menu.
     */
    private boolean isFromGallery, blnUploadImage, permissionToCamera, permissionToWriteExternal,
            permissionToReadExternal, permissionToRecordAccepted,
            isVideoUpload, isCompressed, isSharing;

    /**
     * Order is fixed: 0 record audio, 1 write storage, 2 camera, 3 read storage;
     * initializePermissions and the four request methods index this array by those positions.
     */
    private final String[] permissions = {"android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Root reference of the database; getUser reads Users/<userId> below it.
     */
    private DatabaseReference databaseReference;
    /**
     * podChat/<podId>; every message is written, read, edited, reported and removed through this
     * reference.
     */
    private DatabaseReference podChatRef;
    private FirebaseDatabase firebaseDatabase;

    /**
     * Destination file for a recompressed picture or the empty "Video" file; getEditedImage
     * deletes it before writing the edited version.
     */
    private File pictureFile;

    /**
     * Request codes 310, 300, 200 and 400 (REQUEST_CAMERA) are kept distinct so
     * onRequestPermissionsResult can tell the requests apart.
     */
    private static final int REQUEST_READ_PERMISSION = 310;
    private static final int REQUEST_WRITE_PERMISSION = 300;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Activity request codes 123, 143, 144, 145 and 146 (EDIT_PICTURE) are kept distinct so the
     * switch in onActivityResult can route each result.
     */
    private static final int PICK_IMAGE = 123;
    /**
     * Child listener on the last 30 messages; it is removed in initViews before the lists are
     * cleared and again in onDestroy.
     */
    private ChildEventListener mListener;
    private final int TAKE_PICTURE = 143;
    private final int REQUEST_RECORD_VIDEO = 144;
    private final int REQUEST_AUDIO = 145;
    private PlayerView playerView = null;
    /**
     * Preview player; playVideo reuses it while non-null and releaseVideoPlayer releases it and
     * sets it back to null.
     */
    private ExoPlayer videoPlayer;
    /**
     * Makes the first message that arrives scroll the list to the bottom even when isScrolling is
     * true; it is cleared after that scroll.
     */
    private boolean firstStart = true;

    /**
     * True means the next tap on the audio button starts a recording; toggleAudioRecording flips
     * it after each tap, and a failed start or stop sets it to false first.
     */
    private boolean mStartRecording = true;
    private MediaRecorder mRecorder;
    private MediaPlayer mediaPlayer;
    private boolean startPlaying = true;
    /**
     * Path of the current or last recording; deleteRecording and stopRecording delete this file,
     * so it must be set before they run.
     */
    private String mFileName = null;
    /**
     * Shown in tvAudioLength, after formatting, when playback of the recording completes.
     */
    private int playingAudioLength;
    /**
     * Set for shared audio; the first answer of the probe query in getMessages uploads filePath
     * and clears this flag.
     */
    private boolean isAudioPending;
    /**
     * The latest seekbar updater; changeSeekbar replaces it on every pass, so
     * removeCallbacks(runnable) targets the one still queued.
     */
    private Runnable runnable;
    /**
     * Created with the looper of the thread that builds the fragment; it drives the recording
     * timer and the seekbar updates, and onDestroy removes everything queued on it.
     */
    private final Handler handler = new Handler();
    private boolean isVideoPlaying;
    /**
     * Recording timer state: startHTime is the uptime when recording began, timeInMilliseconds the
     * elapsed time, and timeSwapBuff an extra offset that stopRecording returns to 0.
     */
    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private long startHTime = 0L;
    /**
     * Original path of the picked or edited media on the device; removeCapturedImageView compares
     * it with mCurrentPhotoPath so the original is never deleted.
     */
    private String phoneFilePath;
    /**
     * isAdmin comes from admin/<podId>/<userId> and isChatMAdmin from App/cm-admin/<userId>;
     * either one, or owning the podcast, makes the adapter run in admin mode.
     */
    private boolean isAdmin;
    private boolean isChatMAdmin;
    /**
     * Progress dialog pair handled by setDialog, which receives the download status broadcasts.
     */
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private AlphaAnimation fadeOut;
    /**
     * Users/<userId>/Chat_Bookmarks/<podId>; each sender overwrites it with a summary of the
     * latest message, and updateMessage changes its "message" child.
     */
    private DatabaseReference chatBookmarksReference;
    /**
     * Set while a forwarded media message is being downloaded; the download_completed broadcast
     * clears it and opens ReceivingActivity.
     */
    private boolean isForwarding;
    /**
     * Messages ticked in selection mode; counter mirrors their number for the toolbar title, and
     * clearActionMode empties both.
     */
    private final List<Message> selectedMessagesList = new ArrayList<>();
    private int counter = 0;
    /**
     * Built once by startBroadcastReceiver, registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Holds the AudioManager after audio focus is requested; the pause, stop and completion paths
     * abandon focus only if it is set.
     */
    private AudioManager mAudioManager;

    // Updates the recording duration label while recording
    private Runnable updateTimerThread = new Runnable() {
        // Runs on the handler while recording, started by startRecording and removed by
        // stopRecording or onDestroy.
        @Override
        public void run() {
            // Time since recording started, measured on the uptime clock that startRecording
            // sampled.
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            // Whole seconds, e.g. timeSwapBuff 0 and 75,400 ms elapsed give 75 seconds, which the
            // next two lines split into 1 minute and 15 seconds.
            int seconds = (int) ((timeSwapBuff + timeInMilliseconds) / 1000L);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            // Minutes are right-aligned in two characters and seconds zero-padded, so 1 minute 15
            // seconds shows as " 1:15" and 12 minutes 5 seconds as "12:05".
            String duration = String.format(Locale.getDefault(), "%2d", minutes) + ":"
                    + String.format(Locale.getDefault(), "%02d", seconds);
            tvAudioDuration.setText(duration);
            // Reposts itself with no delay, so the label is refreshed on every pass of the looper
            // until the callback is removed.
            handler.postDelayed(this, 0L);
        }
    };


    /**
     * Public no-argument constructor the framework needs to recreate the fragment; all data comes
     * through the arguments read in getExtras.
     */
    public PublicChatFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for window flags, the title and header calls and the intent read in
        // initializeSharedData.
        podcastActivity = (PodcastActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate only once; on a later call the old root is returned with its children intact.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_chat_publico, container, false);
        }

        // container must be non-null here because its context becomes the fragment's context.
        context = container.getContext();

        // Without this the options menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Installs the emoji provider before any view that renders emoji is used;
        // initEmojiKeyboard installs the picker's own provider separately.
        EmojiManager.install(new TwitterEmojiProvider());

        // Must run first, since cancelNotification, initDataListeners and getUser all need podId,
        // userId and podcast.
        getExtras();

        cancelNotification();
        // Creates the views and the adapter; it must run before initDataListeners, whose admin
        // callbacks call podChatAdapter.setAdmin.
        initViews();
        // Builds podChatRef and chatBookmarksReference, which getMessages and every sender use,
        // and fills userId if the arguments lacked it.
        initDataListeners();

        // Must run before initializeSharedData, which checks permissionToWriteExternal.
        initializePermissions();
        getUser();
        // Starts the one-shot probe and the child listener; the probe's answer also triggers the
        // welcome message and any pending audio or forwarded send.
        getMessages();

        if (messageType != null) {
            initializeSharedData();
        }

        // Only builds the receiver; onStart registers it.
        startBroadcastReceiver();

        // Attached last, because the listeners use views and the adapter created above.
        initListeners();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case ignores a cancelled result, so the input area stays as it was.
        switch (requestCode) {
            case PICK_IMAGE:
                // We need to make sure the activity returned as result and
                // the returned data is not null
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    // No MIME type or file name is passed, so getGalleryPictureData derives both
                    // from the Uri; false means it is not handled as a shared video.
                    getGalleryPictureData(data.getData(), false, null, null);
                }

                break;

            case TAKE_PICTURE:
                // The camera wrote into pictureFile through EXTRA_OUTPUT, so the result intent is
                // not read here.
                if (resultCode == Activity.RESULT_OK) {
                    getCameraPictureData();
                    toggleDrawButtonVisibility(true);
                }

                break;

            case REQUEST_RECORD_VIDEO:
                // The camera app returns the recorded video's Uri in the result data.
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    getVideoData(data.getData());

                }

                break;

            case REQUEST_AUDIO:
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    // Audio picked from the media store is uploaded at once, with no preview step.
                    getAudioData(data.getData());
                }

                break;

            case EDIT_PICTURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The editor returns the path of its output file in the "filePath" extra.
                    phoneFilePath = data.getStringExtra("filePath");
                    // Kept so deleteEditedImage can remove this file when the attachment is
                    // discarded or edited again.
                    editedImage = new File(phoneFilePath);
                    getEditedImage(Uri.fromFile(editedImage));
                    toggleDrawButtonVisibility(true);
                }
                break;
        }
    }

    /**
     * Recompresses the camera photo in place as JPEG at quality 60 and copies the original EXIF
     * orientation back, because Bitmap.compress writes no EXIF data.
     */
    private void getCameraPictureData() {
        // Nothing to read if takePicture never set a path.
        if (mCurrentPhotoPath == null) {
            return;
        }

        final Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);

        try {
            // The orientation is read before the file is overwritten, since the rewrite drops it.
            ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
            final String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);

            // pictureFile is the same file as mCurrentPhotoPath (both set in takePicture), so the
            // photo is overwritten with its smaller version.
            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            isFromGallery = false;

            // Only restored when the camera wrote an orientation tag.
            if (orientation != null) {
                exifInterface = new ExifInterface(mCurrentPhotoPath);
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exifInterface.saveAttributes();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // A bare path parses to a Uri without a scheme, so getPath returns the path unchanged for
        // the media scan.
        Uri uri = Uri.parse(mCurrentPhotoPath);

        Glide.with(context).load(mCurrentPhotoPath).into(ivGif);
        btnRemoveGif.setVisibility(View.VISIBLE);
        // Makes detectMessageType choose a picture sender on the next send.
        blnUploadImage = true;
        btnSendMessage.setVisibility(View.VISIBLE);
        btnSendAudio.setVisibility(View.GONE);
        rlGifInput.setVisibility(View.VISIBLE);
        ivGif.setVisibility(View.VISIBLE);

        // Add the file to the MediaScanner
        MediaScannerConnection.scanFile(getContext(),
                new String[] { uri.getPath() }, null, null);

    }

    private static final int EDIT_PICTURE = 146;
    private static final int REQUEST_CAMERA = 400;
    private File editedImage;

    /**
     * Replaces the current picture attachment with the edited image, recompressed and tagged with
     * the edited file's orientation, but only when the old pictureFile exists and could be
     * deleted; otherwise nothing changes.
     */
    private void getEditedImage(Uri editedUri) {
        // The scan after deletion lets the media store drop the removed file.
        if (pictureFile != null && pictureFile.delete()) {
            MediaScannerConnection.scanFile(context, new String[]{pictureFile.getAbsolutePath()},
                    null, null);

            try { // Get the picture File of the edited image
                // A new empty file receives the recompressed edit, and mCurrentPhotoPath follows
                // it.
                pictureFile = AppUtils.createMediaFile(context, "Picture", "");
                mCurrentPhotoPath = pictureFile.getAbsolutePath();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), editedUri);

                try {
                    // Read the orientation of the edited image
                    InputStream in = context.getContentResolver().openInputStream(editedUri);
                    // Orientation is read from the edited image's stream before the stream is
                    // closed.
                    ExifInterface exifInterface = new ExifInterface(in);
                    final String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
                    in.close();

                    FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    // Marks the picture as from the gallery, so the senders store phoneFilePath
                    // (the editor's output path from onActivityResult) as its original.
                    isFromGallery = true;

                    if (orientation != null) {
                        exifInterface = new ExifInterface(mCurrentPhotoPath);
                        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                        exifInterface.saveAttributes();
                    }

                    Glide.with(this).load(mCurrentPhotoPath).into(ivGif);
                    btnRemoveGif.setVisibility(View.VISIBLE);
                    blnUploadImage = true;
                    btnSendMessage.setVisibility(View.VISIBLE);
                    btnSendAudio.setVisibility(View.GONE);
                    rlGifInput.setVisibility(View.VISIBLE);
                    ivGif.setVisibility(View.VISIBLE);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a video recorded by the camera app: it resolves the file path, shows a paused
     * preview and switches the send button on.
     */
    private void getVideoData(Uri data) {
        // Resolved through the DATA column; null means the provider gave no usable path and the
        // toast below is shown instead.
        videoPath = getRealPathFromURI(getContext(), data);

        if (videoPath != null) {
            // The camera branch of the video senders is used, since isFromGallery is false.
            isVideoUpload = true;
            isFromGallery = false;

            playVideo(data);

            rlVideo.setVisibility(View.VISIBLE);
            btnSendMessage.setVisibility(View.VISIBLE);
            btnSendAudio.setVisibility(View.GONE);

            // A new empty "Video" file whose path the video senders pass along with videoPath.
            pictureFile = AppUtils.createMediaFile(context, "Video", "");
            mCurrentPhotoPath = pictureFile.getAbsolutePath();

        } else {
            Toast.makeText(
                    getContext(),
                    getString(R.string.error_file_support),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void initListeners() {
        // A previous edit is deleted first; the editor receives the current recompressed copy and
        // returns through EDIT_PICTURE.
        ibEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteEditedImage();
                Intent intent = new Intent(context, EditImageActivity.class);
                intent.putExtra("filePath", mCurrentPhotoPath);
                startActivityForResult(intent, EDIT_PICTURE);
            }
        });

        // The icon is chosen from startPlaying before onPlay flips it, so it shows pause while
        // playing and play while paused.
        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startPlaying) {
                    ibPlay.setBackgroundResource(R.drawable.ic_pause);
                } else {
                    ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
                }

                onPlay();
            }
        });

        // Removes the recording file and the saved recording keys.
        ibDeleteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRecording();
                deleteRecordingPref();
            }
        });
    /*
        Swipe a message to the left to reply to it
     */
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // No drag to reorder; only the left swipe is used.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The swiped row becomes the reply target, exactly as if the adapter's reply
                // action had been used.
                determineReplyAction(
                        lstMessages.get(viewHolder.getAdapterPosition()),
                        viewHolder.getAdapterPosition()
                );
                // Redrawing the row brings it back into place, so a swipe never removes a message
                // from the list.
                podChatAdapter.notifyItemChanged(viewHolder.getAdapterPosition());

            }
        }).attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    // When scrolling stops, the last visible row is compared with the last index,
                    // e.g. 30 messages with row 25 last visible shows the jump-to-bottom button
                    // and keeps auto-scroll off.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // When the lstMessages list is not at the bottom,
                        // show the fbScrollBottom button
                        if (lstMessages.size() - 1 != getCurrentItem()) {
                            fbScrollBottom.setVisibility(View.VISIBLE);
                            isScrolling = true;
                        } else {
                            fbScrollBottom.setVisibility(View.GONE);
                            isScrolling = false;
                        }

                        // While highlighting, the highlighted row is redrawn once the list comes
                        // to rest.
                        if (isHighlightingMode) {
                            podChatAdapter.notifyItemChanged(highlightPosition);
                        }

                        break;

                    // A drag by the user turns auto-scroll off until an idle state at the bottom
                    // turns it back on.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Keep track when we are scrolling
                        isScrolling = true;

                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        // During a fling the button can only appear; hiding it waits for the idle
                        // state.
                        if ((lstMessages.size() - 1) != getCurrentItem()) {
                            fbScrollBottom.setVisibility(View.VISIBLE);
                        }

                        break;

                }

            }
        });

        // When the scrollBottom button is clicked, scroll to the
        // bottom
        fbScrollBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Jumps without animation, and the idle check will find the list at the bottom
                    // afterwards.
                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                    fbScrollBottom.setVisibility(View.GONE);
            }
        });

        bmb.setOnBoomListener(new OnBoomListener() {
            @Override
            public void onClicked(int index, BoomButton boomButton) {
                // Choosing any menu option drops a selected GIF, so it is not sent together with
                // the new media.
                gifUrl = null;
                switch (index) {
                    case 0:
                        // The camera needs both camera and write permission; an existing picture
                        // or video attachment is removed before a new one is captured.
                        if (permissionToCamera &&
                                permissionToWriteExternal) {
                            if (isVideoUpload || blnUploadImage)
                                removeCapturedImageView();
                            takePicture();
                        } else {
                            requestCameraPermission();
                        }

                        break;

                    case 1:
                        // The gallery only needs write permission here.
                        if (permissionToWriteExternal) {
                            if (isVideoUpload || blnUploadImage)
                                removeCapturedImageView();
                            showAlbum();
                        } else {
                            requestWritePermission();
                        }

                        break;

                    case 2:
                        // Video recording uses the same permission pair as the photo camera.
                        if (permissionToCamera &&
                                permissionToWriteExternal) {
                            if (isVideoUpload || blnUploadImage)
                                removeCapturedImageView();
                            recordVideo();
                        } else {
                            requestCameraPermission();
                        }
                        break;

                    case 3:
                        // Unlike the other options, the attachment is cleared before the
                        // permission check, so it is dropped even when permission is then
                        // requested.
                        if (blnUploadImage || isVideoUpload)
                            removeCapturedImageView();

                        if (permissionToReadExternal) {
                            Intent chooseFile = new Intent(Intent.ACTION_PICK, MediaStore
                                    .Audio.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(
                                    Intent.createChooser(chooseFile,
                                            getString(R.string.action_select_audio_file)),
                                    REQUEST_AUDIO
                            );
                        } else {
                            requestReadPermission();
                        }

                        break;
                }
            }

            @Override
            public void onBackgroundClick() {

            }

            @Override
            public void onBoomWillHide() {

            }

            @Override
            public void onBoomDidHide() {

            }

            @Override
            public void onBoomWillShow() {

            }

            @Override
            public void onBoomDidShow() {

            }
        });

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace counts as empty, e.g. "  " shows the microphone button and "a " shows
                // the send button.
                if (!charSequence.toString().trim().isEmpty()) {
                    btnSendMessage.setVisibility(View.VISIBLE);
                    btnSendAudio.setVisibility(View.GONE);
                } else {
                    btnSendMessage.setVisibility(View.GONE);
                    btnSendAudio.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnRemoveGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCapturedImageView();
            }
        });

        btnRemoveVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCapturedImageView();
            }
        });

        // Cancelling a reply clears only the reply and keeps any pending attachment.
        ivReplyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing "Reply" touches only the reply container and the reply flag.
                clearMessagesImageView("Reply");
            }
        });

        btnSendAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording needs the microphone and write permission; the recording is written to
                // a file first.
                if (permissionToRecordAccepted
                        && permissionToWriteExternal) {
                    toggleAudioRecording();
                } else {
                    requestRecordAudioPermission();
                }
            }
        });

        tvCancelRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRecording();
            }
        });

        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so that leading and trailing spaces are neither sent nor counted as
                // text.
                String text = etMessage.getText().toString().trim();

                detectMessageType(text);
            }
        });
    }


    /**
     * Takes the message and, depending on the conditions specified, proceeds to send some type of message.
     *
     * @param message The message to be sent
     */
    private void detectMessageType(String message) {
        //Text message
        if (!message.isEmpty() && gifUrl == null && !blnUploadImage && !isVideoUpload) {
            // Reached only with non-empty text and no GIF, picture or video; an empty message with
            // nothing attached falls through every branch and sends nothing.
            sendTextMessage(message);
        }
        //Text and GIF message
        else if (gifUrl != null && !message.equals("")) {
            // A GIF wins over any picture or video flag, so text with a GIF always goes out as
            // TextGif.
            sendTextGifMessage(message);
        }
        //GIF message
        else if (gifUrl != null) {
            sendGifMessage();
        }
        //Image message
        else if (blnUploadImage && message.equals("")) {
            // Picture without text; blnUploadImage is checked before isVideoUpload, so a picture
            // wins if both flags are set.
            sendPictureMessage();
        }
        //Image and Text message
        else if (blnUploadImage) {
            sendTextPictureMessage(message);
        }
        //Video Message
        else if (isVideoUpload && message.equals("")) {
            // Video without text; a video is only sent when no GIF or picture is pending.
            sendVideoMessage();
        }
        //Video and Text message
        else if (isVideoUpload) {
            sendTextVideoMessage(message);
        }
    }

    /**
     * Sends video and text message to the node
     *
     * @param message The typed message to send with the video
     */
    private void sendTextVideoMessage(String message) {
        // push().getKey() only generates a chronologically ordered key on the client, so returning
        // below writes nothing; the same key names the node and is stored in the message.
        messageKey = podChatRef.push().getKey();
        Message mMessage;
        String audioLength;
        Uri audioPathUri = Uri.fromFile(new File(videoPath));
        // The formatted duration of the local video; null means its metadata could not be read.
        audioLength = getMediaDuration(audioPathUri);
        //Return if the media duration could not be read
        if (audioLength == null) {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        // The boolean after the text is true for gallery video and false for camera video, and the
        // reply constructor adds the replied message's details as its last seven arguments.
        if (isFromGallery) {
            // The replied message's type, sender and key are always copied; the switch decides
            // which preview fields (text, file or thumbnail, length) go into the last three
            // arguments.
            if (isMessageReply) {
                String messageTypeReply = replyMessage.getType();
                String userIdReply = replyMessage.getUserId();
                String userNameReply = replyMessage.getUserName();
                String messageKeyReply = replyMessage.getMessage_key();
                switch (replyMessage.getType()) {
                    case "Text":
                        // Html.fromHtml strips the markup from the stored text so the preview
                        // holds plain text.
                        String textMessageReply = replyMessage.getTextMessage();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), null, null);
                        break;
                    case "Gif":
                    case "Picture":
                        // For GIF and picture replies the preview carries the replied message's
                        // file URL.
                        String thumbnailUrlReply1 = replyMessage.getFilePath();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, thumbnailUrlReply1, null);
                        break;
                    case "Audio":
                        // Audio messages store a raw millisecond count, so it is formatted here; a
                        // value that is not an integer throws NumberFormatException.
                        String audioLength1 = replyMessage.getAudioLength();
                        audioLength1 = AppUtils.formatDuration(Integer.parseInt(audioLength1));
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, null, audioLength1);
                        break;
                    case "Video":
                        // Video messages already store a formatted length, which is copied as it
                        // is together with the thumbnail.
                        String videoThumbnail = replyMessage.getVideoThumb();
                        String mVideoLength = replyMessage.getVideoLength();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, videoThumbnail, mVideoLength);
                        break;
                    case "TextGif":
                    case "TextPicture":
                        // Text-with-media replies carry both the plain text and the file URL.
                        String textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String thumbnailUrlReply = replyMessage.getFilePath();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, textMessage, thumbnailUrlReply, null);
                        break;
                    default:
                        // Any other type, such as TextVideo, copies text, thumbnail and length
                        // together.
                        textMessageReply = replyMessage.getTextMessage();
                        videoThumbnail = replyMessage.getVideoThumb();
                        mVideoLength = replyMessage.getVideoLength();
                        mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), videoThumbnail, mVideoLength);
                        break;
                }
                //Clears the reply UI
                clearMessagesImageView("Reply");
            } else {
                mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, true, mCurrentPhotoPath, audioLength);
            }
            // Reset before removeCapturedImageView runs below, so the video branch there does not
            // delete the file at mCurrentPhotoPath.
            isFromGallery = false;
        }
        //File captured from the app camera
        else if (isMessageReply) {
            String messageTypeReply = replyMessage.getType();
            String userIdReply = replyMessage.getUserId();
            String userNameReply = replyMessage.getUserName();
            String messageKeyReply = replyMessage.getMessage_key();
            // In this camera branch the GIF and TextGif reply types have no case of their own and
            // take the default branch.
            switch (replyMessage.getType()) {
                case "Text":
                    String textMessageReply = replyMessage.getTextMessage();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), null, null);
                    break;
                case "Picture":
                    String thumbnailUrlReply1 = replyMessage.getFilePath();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, thumbnailUrlReply1, null);
                    break;
                case "Audio":
                    String audioLength1 = replyMessage.getAudioLength();
                    audioLength1 = AppUtils.formatDuration(Integer.parseInt(audioLength1));
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, null, audioLength1);
                    break;
                case "Video":
                    String videoThumbnail = replyMessage.getVideoThumb();
                    String mVideoLength = replyMessage.getVideoLength();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, videoThumbnail, mVideoLength);
                    break;
                case "TextPicture":
                    String textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    String thumbnailUrlReply = replyMessage.getFilePath();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, textMessage, thumbnailUrlReply, null);
                    break;
                default:
                    textMessageReply = replyMessage.getTextMessage();
                    videoThumbnail = replyMessage.getVideoThumb();
                    mVideoLength = replyMessage.getVideoLength();
                    mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), videoThumbnail, mVideoLength);
                    break;
            }
            clearMessagesImageView("Reply");
        } else {
            mMessage = new Message(userId, user.getName(), "TextVideo", podcast.getTitle(), podId, messageKey, false, videoPath, message, false, mCurrentPhotoPath, audioLength);
        }

        // Marks whether the video had already been compressed before sharing; the flag is reset
        // after the write.
        mMessage.setCompressed(isCompressed);
        podChatRef.child(messageKey).setValue(mMessage);
        // The bookmark keeps the typed text as the latest message of this chat.
        Bookmarks bookmark = new Bookmarks(0, "podChat", podcast.getTitle(), podId, podcast.getFeed(), podcast.getIcon(), message, "TextVideo", "");
        chatBookmarksReference.setValue(bookmark);
        // Clears the video preview and releases the player; the reply was already cleared above.
        removeCapturedImageView();
        etMessage.setText("");
        etMessage.requestFocus();
        isCompressed = false;
    }

    /**
     * Reads a media file's duration in milliseconds and returns it formatted by
     * AppUtils.formatDuration; any failure, including a missing duration that makes parseInt fail,
     * gives null.
     */
    private String getMediaDuration(Uri mediaUri) {
        String mediaLength;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(getContext(), mediaUri);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever
                    .METADATA_KEY_DURATION);
            mediaLength = AppUtils.formatDuration(Integer.parseInt(durationStr));
        } catch (Exception e) {
            mediaLength = null;
        } finally {
            try {
                // The retriever is released on every path, and an error from releasing is ignored
                // so the result is still returned.
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
        return mediaLength;
    }

    /**
     * Sends video message to the node
     */
    private void sendVideoMessage() {
        // Key generated first so it can be stored inside the message and used as its node name.
        messageKey = podChatRef.push().getKey();
        Message mMessage;
        String audioLength;
        Uri audioPathUri = Uri.fromFile(new File(videoPath));
        audioLength = getMediaDuration(audioPathUri);
        //Return if the media duration could not be read
        if (audioLength == null) {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        // The same gallery and camera split as in sendTextVideoMessage, but with no text argument
        // and the type "Video".
        if (isFromGallery) {
            if (isMessageReply) {
                String messageTypeReply = replyMessage.getType();
                String userIdReply = replyMessage.getUserId();
                String userNameReply = replyMessage.getUserName();
                String messageKeyReply = replyMessage.getMessage_key();
                switch (replyMessage.getType()) {
                    case "Text":
                        String textMessageReply = replyMessage.getTextMessage();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), null, null);
                        break;
                    case "Gif":
                    case "Picture":
                        String thumbnailUrlReply1 = replyMessage.getFilePath();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, thumbnailUrlReply1, null);
                        break;
                    case "Audio":
                        String audioLength1 = replyMessage.getAudioLength();
                        // The raw millisecond length of an audio message is formatted, e.g. 65000
                        // becomes whatever formatDuration gives for 65 seconds.
                        audioLength1 = AppUtils.formatDuration(Integer.parseInt(audioLength1));
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, null, audioLength1);
                        break;
                    case "Video":
                        String videoThumbnail = replyMessage.getVideoThumb();
                        String mVideoLength = replyMessage.getVideoLength();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, videoThumbnail, mVideoLength);
                        break;
                    case "TextGif":
                    case "TextPicture":
                        String textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String thumbnailUrlReply = replyMessage.getFilePath();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, textMessage, thumbnailUrlReply, null);
                        break;
                    default:
                        textMessageReply = replyMessage.getTextMessage();
                        videoThumbnail = replyMessage.getVideoThumb();
                        mVideoLength = replyMessage.getVideoLength();
                        mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), videoThumbnail, mVideoLength);
                        break;
                }
                //Clears the reply UI
                clearMessagesImageView("Reply");
            } else {
                // Plain gallery video: no reply fields.
                mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, true, mCurrentPhotoPath, audioLength);
            }
            // Cleared before removeCapturedImageView below, so the video branch there does not
            // delete mCurrentPhotoPath.
            isFromGallery = false;
        }
        //File captured from the app camera
        else if (isMessageReply) {
            String messageTypeReply = replyMessage.getType();
            String userIdReply = replyMessage.getUserId();
            String userNameReply = replyMessage.getUserName();
            String messageKeyReply = replyMessage.getMessage_key();
            // As in the text-video sender, GIF and TextGif replies fall to the default branch in
            // the camera case.
            switch (replyMessage.getType()) {
                case "Text":
                    String textMessageReply = replyMessage.getTextMessage();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), null, null);
                    break;
                case "Picture":
                    String thumbnailUrlReply = replyMessage.getFilePath();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, thumbnailUrlReply, null);
                    break;
                case "Audio":
                    String audioLength1 = replyMessage.getAudioLength();
                    audioLength1 = AppUtils.formatDuration(Integer.parseInt(audioLength1));
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, null, audioLength1);
                    break;
                case "Video":
                    String videoThumbnail = replyMessage.getVideoThumb();
                    String mVideoLength = replyMessage.getVideoLength();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, null, videoThumbnail, mVideoLength);
                    break;
                case "TextPicture":
                    String textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    String thumbnailUrlReply1 = replyMessage.getFilePath();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, textMessage, thumbnailUrlReply1, null);
                    break;
                default:
                    textMessageReply = replyMessage.getTextMessage();
                    videoThumbnail = replyMessage.getVideoThumb();
                    mVideoLength = replyMessage.getVideoLength();
                    mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength, true, adapterPosition, userNameReply, userIdReply, messageTypeReply, messageKeyReply, String.valueOf(Html.fromHtml(textMessageReply)).trim(), videoThumbnail, mVideoLength);
                    break;
            }
            clearMessagesImageView("Reply");
        } else {
            mMessage = new Message(userId, user.getName(), "Video", podcast.getTitle(), podId, messageKey, false, videoPath, false, mCurrentPhotoPath, audioLength);
        }

        // The compression flag is copied onto the message and reset after the write.
        mMessage.setCompressed(isCompressed);
        podChatRef.child(messageKey).setValue(mMessage);
        // With no text, the bookmark shows the localized word for video.
        Bookmarks bookmark = new Bookmarks(0, "podChat", podcast.getTitle(), podId, podcast.getFeed(), podcast.getIcon(), context.getString(R.string.video), "Video", "");
        chatBookmarksReference.setValue(bookmark);
        // No text was typed for this message, so the input box is not cleared.
        removeCapturedImageView();
        isCompressed = false;
    }

    /**
     * Sends a picture together with the typed text, with the gallery or camera flag and optional
     * reply details, then updates the bookmark and clears the attachment and input.
     */
    private void sendTextPictureMessage(String message) {
        Message textPictMessage;
        // The boolean after the text is true here, marking the picture as from the gallery;
        // mCurrentPhotoPath is passed both as the file and as the local copy.
        if(isFromGallery) {
            messageKey = podChatRef.push().getKey();
            if (isMessageReply) {
                String replyType = replyMessage.getType();
                String replyUserId = replyMessage.getUserId();
                String replyUserName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();
                // Chooses the reply preview fields from the replied message's type, as the other
                // senders do.
                switch (replyMessage.getType()) {
                    case "Gif":
                    case "Picture": {
                        String replyImageFileName = replyMessage.getFilePath();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                replyImageFileName, null);
                    }
                    break;
                    case "Text": {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                null, null);
                    }
                    break;
                    case "Video": {
                        String replyVideoLength = replyMessage.getVideoLength();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                replyVideoThumb, replyVideoLength);
                    }
                    break;
                    case "TextGif":
                    case "TextPicture": {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyImageFileName = replyMessage.getFilePath();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                replyImageFileName, null);
                    }
                    break;
                    case "Audio": {
                        // Audio lengths are stored in milliseconds and formatted for the preview.
                        int replyAudioLength = Integer.parseInt(replyMessage.getAudioLength());
                        String replyDisplayLength = AppUtils.formatDuration(replyAudioLength);
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                null, replyDisplayLength);
                    }
                    break;
                    default: {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, true, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                replyVideoThumb, replyVideoLength);
                    }
                    break;
                }
                clearMessagesImageView("Reply");
                // The gallery flag is cleared on both paths before the attachment is removed, so
                // the compressed copy is not deleted by removeCapturedImageView.
                isFromGallery = false;
            } else {
                textPictMessage = new Message(userId, user.getName(), "TextPicture",
                        podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                        message, true, mCurrentPhotoPath);
                isFromGallery = false;
            }
        } else {
            messageKey = podChatRef.push().getKey();
            if(isMessageReply) {
                String replyType = replyMessage.getType();
                String replyUserId = replyMessage.getUserId();
                String replyUserName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();
                // In the camera branch GIF and TextGif replies share the default case, which
                // copies the text, thumbnail and length fields.
                switch (replyMessage.getType()) {
                    case "Text": {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                null, null);
                    }
                    break;
                    case "Video": {
                        String replyVideoLength = replyMessage.getVideoLength();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                replyVideoThumb, replyVideoLength);
                    }
                    break;
                    case "TextPicture":{
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyImageFileName = replyMessage.getFilePath();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                replyImageFileName, null);
                    }
                    break;
                    case "Picture": {
                        String replyImageFileName = replyMessage.getFilePath();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                replyImageFileName, null);
                    }
                    break;
                    case "Audio": {
                        int replyAudioLength = Integer.parseInt(replyMessage.getAudioLength());
                        String replyDisplayLength = AppUtils.formatDuration(replyAudioLength);
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, null,
                                null, replyDisplayLength);
                    }
                    break;
                    case "Gif":
                    case "TextGif":
                    default: {
                        String replyText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyGifFileName = replyMessage.getVideoThumb();
                        String replyGifIdentifier = replyMessage.getVideoLength();
                        textPictMessage = new Message(userId, user.getName(), "TextPicture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                message, false, mCurrentPhotoPath, true, adapterPosition,
                                replyUserName, replyUserId, replyType, replyMessageKey, replyText,
                                replyGifFileName, replyGifIdentifier);
                    }
                    break;
                }
                clearMessagesImageView("Reply");
            } else {
                textPictMessage = new Message(userId, user.getName(), "TextPicture",
                        podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                        message, false, mCurrentPhotoPath);
            }
        }
        // Written under the pushed key; no success listener is attached, so the bookmark is
        // written straight away.
        podChatRef.child(messageKey).setValue(textPictMessage);
        Bookmarks chatBookmark = new Bookmarks(0, "podChat", podcast.getTitle(),
                podId, podcast.getFeed(), podcast.getIcon(),
                message, "TextPicture", "");
        chatBookmarksReference.setValue(chatBookmark);
        // Removes the picture preview and any edited image, then the input box is emptied for the
        // next message.
        removeCapturedImageView();
        etMessage.setText("");
        etMessage.requestFocus();
    }

    /**
     * Sends a picture with no text; the gallery branch stores phoneFilePath as the original, the
     * camera branch stores mCurrentPhotoPath twice, and both may carry reply details.
     */
    private void sendPictureMessage() {

        Message message;
        messageKey = podChatRef.push().getKey();

        if (isFromGallery) {
            // Falls back to the recompressed copy when the original path is unknown, so the
            // message always has a second path.
            if (phoneFilePath == null) {
                phoneFilePath = mCurrentPhotoPath;
            }

            if (isMessageReply) {

                String replyTo = replyMessage.getType();
                String replySenderName = replyMessage.getUserName();
                String replySenderId = replyMessage.getUserId();
                String replyMessageKey = replyMessage.getMessage_key();
                String type = replyMessage.getType();

                // replyTo and type hold the same value; the switch only decides which preview
                // fields are copied.
                switch (type) {
                    case "Text": { // Picture Text Message

                        // Unlike several other senders, the reply text here is not trimmed.
                        String reText = String
                                .valueOf(Html.fromHtml(replyMessage.getTextMessage()));

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, null,
                                null);

                        break;
                    }
                    case "Picture":
                    case "Gif": { // Picture Message

                        String reVideoUrl = replyMessage.getFilePath();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null, reVideoUrl,
                                null);

                        break;
                    }
                    case "Video": { // Video Message

                        String reVideoThumbPath = replyMessage.getVideoThumb();
                        String reVideoLength = replyMessage.getVideoLength();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null,
                                reVideoThumbPath, reVideoLength);

                        break;
                    }
                    case "Audio": { // Audio Message

                        String reAudioTime = AppUtils
                                .formatDuration(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null, null, reAudioTime);

                        break;
                    }
                    case "TextPicture":
                    case "TextGif": { // Text Picture Message

                        String reText = String
                                .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoUrl = replyMessage.getFilePath();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, reVideoUrl, null);

                        break;
                    }
                    default: { // Picture Message

                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoThumbPath = replyMessage.getVideoThumb();
                        String reVideoLength = replyMessage.getVideoLength();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                true, phoneFilePath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, reVideoThumbPath,
                                reVideoLength);

                        break;
                    }
                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(userId, user.getName(), "Picture",
                        podcast.getTitle(), podId, messageKey, false,
                        mCurrentPhotoPath, true, phoneFilePath);
            }

            // Cleared for both reply and plain sends before the attachment is removed.
            isFromGallery = false;

        } else {

            if (isMessageReply) {

                String replyTo = replyMessage.getType();
                String replySenderName = replyMessage.getUserName();
                String replySenderId = replyMessage.getUserId();
                String replyMessageKey = replyMessage.getMessage_key();
                String type = replyMessage.getType();

                switch (type) {
                    case "Text": { // Picture Text Message

                        String reText = String
                                .valueOf(Html.fromHtml(replyMessage.getTextMessage()));

                        // Camera picture: the boolean is false and mCurrentPhotoPath fills both
                        // path arguments.
                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, null,
                                null);

                        break;
                    }
                    case "Picture": { // Picture Message

                        String reVideoUrl = replyMessage.getFilePath();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null, reVideoUrl,
                                null);

                        break;
                    }
                    case "TextPicture": { // Text Picture Message

                        String reText = String
                                .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoUrl = replyMessage.getFilePath();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, reVideoUrl, null);

                        break;
                    }
                    case "Video": { // Video Message

                        String reVideoThumbPath = replyMessage.getVideoThumb();
                        String reVideoLength = replyMessage.getVideoLength();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null,
                                reVideoThumbPath, reVideoLength);

                        break;
                    }
                    case "Audio": { // Audio Message

                        String reAudioTime = AppUtils
                                .formatDuration(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, null, null, reAudioTime);

                        break;
                    }
                    default: { // Picture Message

                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoThumbPath = replyMessage.getVideoThumb();
                        String reVideoLength = replyMessage.getVideoLength();

                        message = new Message(userId, user.getName(), "Picture",
                                podcast.getTitle(), podId, messageKey, false, mCurrentPhotoPath,
                                false, mCurrentPhotoPath, true, adapterPosition, replySenderName,
                                replySenderId, replyTo, replyMessageKey, reText, reVideoThumbPath,
                                reVideoLength);

                        break;
                    }
                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(userId, user.getName(), "Picture",
                        podcast.getTitle(), podId, messageKey, false,
                        mCurrentPhotoPath, false, mCurrentPhotoPath);
            }
        }

        // Written without waiting for a result; the bookmark below is written straight away.
        podChatRef.child(messageKey).setValue(message);

        Bookmarks bookmarks = new Bookmarks(0, "podChat", podcast.getTitle(),
                podId, podcast.getFeed(), podcast.getIcon(),
                context.getString(R.string.picture), "Picture", "");

        chatBookmarksReference.setValue(bookmarks);

        removeCapturedImageView();
    }

    /**
     * Sends a GIF chosen in the Giphy dialog; the message is built field by field and marked
     * uploaded, because its file is already a remote URL.
     */
    private void sendGifMessage() {

        Message message = new Message();

        // The generated key is both the node name and the stored message key.
        messageKey = podChatRef.push().getKey();
        message.setUserId(userId);
        message.setUserName(user.getName());
        message.setType("Gif");
        message.setReceiverName(podcast.getTitle());
        message.setReceiverId(podId);
        message.setMessage_key(messageKey);
        // Marked uploaded so other users' onChildAdded shows it at once; messages not marked
        // uploaded are listed only for their sender.
        message.setUploaded(true);
        message.setFilePath(gifUrl);
        // Client time; onChildAdded compares it with the first listed message to decide whether
        // the message goes to the top.
        message.setMessageTime(new Date().getTime());

        if (isMessageReply) {

            message.setReply(true);
            message.setReType(replyMessage.getType());
            message.setReSenderId(replyMessage.getUserId());
            message.setReSenderName(replyMessage.getUserName());
            message.setReMessageKey(replyMessage.getMessage_key());
            // The replied row's position, used later by the adapter to jump to it.
            message.setRePosition(adapterPosition);

            String type = replyMessage.getType();

            switch (type) {
                case "Text": { // Text Gif Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    message.setReText(reText);

                    break;
                }
                case "Picture":
                case "Gif": { // Gif Message

                    String reVideoUrl = replyMessage.getFilePath();
                    message.setReFileUrl(reVideoUrl);

                    break;
                }
                case "TextPicture":
                case "TextGif": { // Text Gif Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    String reVideoUrl = replyMessage.getFilePath();

                    message.setReFileUrl(reVideoUrl);
                    message.setReText(reText);

                    break;
                }
                case "Video": { // Video Message

                    String reVideoUrl = replyMessage.getFilePath();

                    // For a video reply the file URL and the stored (already formatted) length are
                    // copied.
                    message.setReMediaLength(replyMessage.getVideoLength());
                    message.setReFileUrl(reVideoUrl);

                    break;
                }
                case "Audio": { // Audio Message

                    // Raw milliseconds of the replied audio, formatted for the preview.
                    String reMediaLength = AppUtils.formatDuration(Integer.parseInt(
                            replyMessage.getAudioLength()));
                    message.setReMediaLength(reMediaLength);

                    break;
                }
                default: { // Unknown type: copy text, file and length

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoUrl = replyMessage.getFilePath();
                    String reVideoLength = replyMessage.getVideoLength();

                    message.setReFileUrl(reVideoUrl);
                    message.setReText(reText);
                    message.setReMediaLength(reVideoLength);

                    break;
                }
            }

            clearMessagesImageView("Reply");
        }

        // The bookmark is only written after the message write succeeds.
        podChatRef.child(messageKey).setValue(message)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        Bookmarks bookmarks = new Bookmarks(0, "podChat", podcast.getTitle(),
                                podId, podcast.getFeed(), podcast.getIcon(),
                                context.getString(R.string.gif), "Gif", "");
                        chatBookmarksReference.setValue(bookmarks);
                    }
                });

        // Clears the GIF preview and sets gifUrl back to null.
        removeCapturedImageView();
    }

    /**
     * Sends a GIF together with the typed text, which arrives as the parameter and is stored as
     * the text message; otherwise it follows sendGifMessage.
     */
    private void sendTextGifMessage(String reTextGifUrl) {

        Message textGifMessage = new Message();

        messageKey = podChatRef.push().getKey();
        textGifMessage.setTextMessage(reTextGifUrl);
        textGifMessage.setUserId(userId);
        textGifMessage.setUserName(user.getName());
        textGifMessage.setType("TextGif");
        textGifMessage.setReceiverName(podcast.getTitle());
        textGifMessage.setReceiverId(podId);
        textGifMessage.setMessage_key(messageKey);
        textGifMessage.setUploaded(true);
        // The GIF's URL is stored as the file path; nothing is uploaded.
        textGifMessage.setFilePath(gifUrl);
        textGifMessage.setMessageTime(new Date().getTime());

        if (isMessageReply) {

            textGifMessage.setReply(true);
            textGifMessage.setReType(replyMessage.getType());
            textGifMessage.setReSenderId(replyMessage.getUserId());
            textGifMessage.setReSenderName(replyMessage.getUserName());
            textGifMessage.setReMessageKey(replyMessage.getMessage_key());
            textGifMessage.setRePosition(adapterPosition);

            String type = replyMessage.getType();

            switch (type) {
                case "Text": { // Text Gif Message

                    // Reply texts in this method are not trimmed, unlike in sendGifMessage.
                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));

                    textGifMessage.setReText(reText);

                    break;
                }
                case "Picture":
                case "Gif": { // Gif Message

                    String reVideoUrl = replyMessage.getFilePath();

                    textGifMessage.setReFileUrl(reVideoUrl);

                    break;
                }
                case "TextPicture":
                case "TextGif": { // Text Gif Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoUrl = replyMessage.getFilePath();

                    textGifMessage.setReFileUrl(reVideoUrl);
                    textGifMessage.setReText(reText);

                    break;
                }
                case "Video": { // Video Message

                    String reVideoUrl = replyMessage.getFilePath();

                    textGifMessage.setReMediaLength(replyMessage.getVideoLength());
                    textGifMessage.setReFileUrl(reVideoUrl);

                    break;
                }
                case "Audio": { // Audio Message

                    String reMediaLength = AppUtils.formatDuration(Integer.parseInt(
                            replyMessage.getAudioLength()));

                    textGifMessage.setReMediaLength(reMediaLength);

                    break;
                }
                default: { // Unknown type: copy text, file and length

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoUrl = replyMessage.getFilePath();
                    String reVideoLength = replyMessage.getVideoLength();

                    textGifMessage.setReFileUrl(reVideoUrl);
                    textGifMessage.setReText(reText);
                    textGifMessage.setReMediaLength(reVideoLength);

                    break;
                }
            }

            clearMessagesImageView("Reply");
        }

        // Only after a successful write does the bookmark take the typed text as the latest
        // message.
        podChatRef.child(messageKey).setValue(textGifMessage)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        Bookmarks bookmarks = new Bookmarks(0, "podChat",
                                podcast.getTitle(), podId, podcast.getFeed(),
                                podcast.getIcon(), reTextGifUrl, "TextGif", "");
                        chatBookmarksReference.setValue(bookmarks);
                    }
                });

        // The GIF branch of removeCapturedImageView also drops any remaining reply state.
        removeCapturedImageView();
        etMessage.setText("");
        etMessage.requestFocus();
    }

    /**
     * Sends a text-only message, with reply details when a reply is pending, under a pushed key,
     * and updates the chat bookmark.
     */
    private void sendTextMessage(String message) {

        Message textMessage;

        if (isMessageReply) {
            String replySenderName = replyMessage.getUserName();
            String replySenderId = replyMessage.getUserId();
            String replyTo = replyMessage.getType();
            String replyMessageKey = replyMessage.getMessage_key();
            String type = replyMessage.getType();

            // Picks the preview fields from the replied message's type; the plain constructor
            // below is used when there is no reply.
            switch (type) {
                case "Picture":
                case "Gif": { // Picture Message

                    String reVideoUrl = replyMessage.getFilePath();

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            null, reVideoUrl, null);
                    break;
                }
                case "Text": { // Text Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            reText, null, null);
                    break;
                }
                case "TextPicture":
                case "TextGif": { // Text Picture Message

                    String reText = String
                            .valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoUrl = replyMessage.getFilePath();

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            reText, reVideoUrl, null);
                    break;
                }
                case "Video": { // Video Message

                    String reVideoThumbPath = replyMessage.getVideoThumb();
                    String reVideoLength = replyMessage.getVideoLength();

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            null, reVideoThumbPath, reVideoLength);
                    break;
                }
                case "Audio": { // Audio Message

                    // Stored audio lengths are milliseconds and are formatted for the preview.
                    String reAudioTime = AppUtils
                            .formatDuration(Integer.parseInt(replyMessage.getAudioLength()));

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            null, null, reAudioTime);
                    break;
                }
                default: { // Text Message

                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoThumbPath = replyMessage.getVideoThumb();
                    String reVideoLength = replyMessage.getVideoLength();

                    textMessage = new Message(message, user.getName(),
                            userId, "Text", true, adapterPosition, replySenderName,
                            replySenderId, replyTo, replyMessageKey,
                            reText, reVideoThumbPath, reVideoLength);
                    break;
                }
            }

            // Reply state is dropped once the message object holds the details.
            clearMessagesImageView("Reply");

        } else {

            textMessage = new Message(message, user.getName(), userId, "Text");
        }

        // Text needs no upload, so it is marked uploaded to be visible to everyone at once.
        textMessage.setUploaded(true);
        textMessage.setReceiverName(podcast.getTitle());

        // The key is generated by push and not stored in the object; onChildAdded sets message_key
        // from the snapshot key when it arrives.
        podChatRef.push().setValue(textMessage);

        // This Bookmarks constructor takes its arguments in a different order from the media
        // senders', with the 0 last.
        Bookmarks bookmarks = new Bookmarks("podChat", podcast.getTitle(), podId,
                podcast.getFeed(), podcast.getIcon(), message, "Text", 0);

        chatBookmarksReference.setValue(bookmarks);

        etMessage.setText("");
        etMessage.requestFocus();
    }

    /**
     * Starts or stops recording depending on mStartRecording, swaps between the recording panel
     * and the text input, then flips the flag. A failed start sets the flag to false, so the else
     * branch restores the text input and the flip leaves it true for another try.
     */
    private void toggleAudioRecording(){

        // A stop also uploads the recording, through onRecord.
        onRecord(mStartRecording);

        if (mStartRecording) {

            // The adapter's message audio player is released so it does not play during recording.
            stopMediaPlayer();

            btnSendAudio.setImageResource(R.drawable.ic_send_white_24dp);
            rlTextParent.setVisibility(View.GONE);
            llAudioRecordingStopped.setVisibility(View.GONE);
            llAudioRecordingStarted.setVisibility(View.VISIBLE);
            rlAudioRecording.setVisibility(View.VISIBLE);

        } else {

            btnSendAudio.setImageResource(R.drawable.ic_mic_white_30dp);
            rlTextParent.setVisibility(View.VISIBLE);
            rlAudioRecording.setVisibility(View.INVISIBLE);

        }

        // After a successful start the flag becomes false, so the next tap stops and uploads.
        mStartRecording = !mStartRecording;

    }

    private void stopMediaPlayer(){

        podChatAdapter.releaseAudioPlayer();

    }

    /**
     * Starting keeps the screen on during the recording; stopping sends the file straight away
     * through uploadAudio.
     */
    private void onRecord(boolean start) {
        if (start) {
            startRecording();

            // Cleared again in stopRecording.
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            stopRecording();

            // Uploads even after a failed stop; uploadAudio then cannot read a duration and shows
            // a warning.
            uploadAudio(mFileName);
        }
    }

    private void startRecording() {

        // A new file for every recording, created through AppUtils.
        mFileName = getAudioFileName("");

        mRecorder = new MediaRecorder();

        try {

            // MediaRecorder needs the source, then the output format, then the output file and
            // encoder, before prepare.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 96 kbit/s and 44.1 kHz in an MP4 container.
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);

            mRecorder.prepare();
            mRecorder.start();

            // Timer start for updateTimerThread, on the same uptime clock.
            startHTime = SystemClock.uptimeMillis();

            handler.postDelayed(updateTimerThread, 0);

            startRecordingAnimation();

        } catch (Exception e) {

            // On failure the recorder is released and dropped so stopRecording sees no recorder.
            mRecorder.release();
            mRecorder = null;

            // Lets toggleAudioRecording restore the text input and flip the flag back to true.
            mStartRecording = false;

            // The error toast is only shown when the partial file could be deleted.
            if (new File(mFileName).delete()) {

                Toast toast = Toast.makeText(context, getString(R.string.error_audio_recording), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();

            }

            podcastActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

    }

    private void startRecordingAnimation(){

        // Fades from opaque to transparent in 600 ms and back again forever, so the recording icon
        // blinks every 1.2 seconds until stopRecordingAnimation.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);

        fadeOut.setRepeatCount(Animation.INFINITE);

        fadeOut.setDuration(600);

        fadeOut.setRepeatMode(Animation.REVERSE);

        imgRecording.startAnimation(fadeOut);

    }

    private void recordVideo() {

        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // The result comes back to onActivityResult as REQUEST_RECORD_VIDEO and is handled by
        // getVideoData.
        videoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(videoIntent, REQUEST_RECORD_VIDEO);

    }

    private void showAlbum() {

        // Single selection of any media type, GIFs included, returning as soon as one item is
        // tapped; camera capture inside the picker and cropping are enabled.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofAll())
                .setImageEngine(PickerConfig.createImageEngine())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .isDisplayCamera(true)
                .setCropEngine(PickerConfig.createCropEngine())
                .isGif(true)
                .isSelectZoomAnim(true)
                .isPreviewVideo(false)
                .isDirectReturnSingle(true)
                .setSandboxFileEngine(PickerConfig.createSandboxEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // An empty result list does nothing.
                        if (result.size() > 0) {

                            LocalMedia  media = result.get(0);

                            // A size of 0 is treated as a file that cannot be used.
                            if(media.getSize() > 0){

                                String path;

                                // Path preference: the sandbox copy, then the cropped file, then
                                // the original path.
                                if (media.getSandboxPath() != null && !media.getSandboxPath().isEmpty()) {

                                    path = media.getSandboxPath();

                                } else if (media.getCutPath() != null && !media.getCutPath().isEmpty()) {

                                    path = media.getCutPath();

                                } else {

                                    path = media.getPath();

                                }

                                // Audio goes straight to upload; everything else is previewed as a
                                // picture, GIF or video.
                                if(PictureMimeType.isHasAudio(media.getMimeType())){

                                    getAudioData(Uri.fromFile(new File(path)));

                                } else {

                                    // Passing the picker's MIME type and path skips the lookups
                                    // inside getGalleryPictureData; false means a video takes the
                                    // phoneFilePath branch there.
                                    getGalleryPictureData(Uri.fromFile(new File(path)), false, media.getMimeType(), path);

                                }

                            } else {
                                Toast.makeText(context, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });

    }

    private void getAudioData(Uri selectedMediaUri){

        // A null path means no file behind the Uri could be found, and the toast below is shown.
        String mediaUriString = getRealPathFromURI(getContext(), selectedMediaUri);

        if(mediaUriString != null){

            uploadAudio(mediaUriString);

        } else {

            Toast.makeText(getContext(), getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Launches the camera app to write a new photo into a file created here; the result is handled
     * in onActivityResult through getCameraPictureData.
     */
    private void takePicture(){

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        pictureFile = AppUtils.createMediaFile(context, "Picture", "");

        mCurrentPhotoPath = pictureFile.getAbsolutePath();

        // The camera app runs in another process, so it gets a FileProvider content Uri instead of
        // a file path.
        Uri photoURI = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", pictureFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // Grants the camera app write access to that Uri.
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivityForResult(intent, TAKE_PICTURE);

    }

    /**
     * Clears one pending attachment per call, checking in order GIF, picture, video and then a
     * bare reply; only the first that applies is cleared.
     */
    private void removeCapturedImageView(){

        if(gifUrl != null){

            clearMessagesImageView("Gif");

        } else if(blnUploadImage){

            clearMessagesImageView("Picture");

            // The recompressed gallery copy is deleted unless it is the original file itself, as
            // with a GIF whose mCurrentPhotoPath equals phoneFilePath.
            if(isFromGallery && !mCurrentPhotoPath.equals(phoneFilePath)){

                File file = new File(mCurrentPhotoPath);
                if(file.delete()){
                    // Rescanning the deleted path lets the media store drop it.
                    MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
                }

            }

            // Any edited image is removed together with the picture.
            deleteEditedImage();

        } else if(isVideoUpload){

            clearMessagesImageView("Video");

            releaseVideoPlayer();

            // Only gallery videos have their file at mCurrentPhotoPath deleted here.
            if(isFromGallery){

                File file = new File(mCurrentPhotoPath);
                if(file.delete()){
                    MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
                }

            }

        } else if(isMessageReply){

            clearMessagesImageView("Reply");

        }

    }

    /**
     * Setting the player to null makes the next playVideo build a fresh one.
     */
    private void releaseVideoPlayer() {

        if (videoPlayer != null) {

            videoPlayer.release();

            videoPlayer = null;

        }

    }

    /**
     * Index of the last visible row; the layout manager returns -1 when no row is visible.
     */
    private int getCurrentItem(){

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        Objects.requireNonNull(layoutManager);

        return layoutManager.findLastVisibleItemPosition();

    }

    /**
     * Stops without uploading, then deletes the file and restores the text input.
     */
    private void cancelRecording(){

        stopRecording();

        deleteRecording();

    }

    /**
     * Stops and releases the recorder, the timer, the blink and the keep-screen-on flag; a stop
     * that throws (MediaRecorder throws when no data was recorded) deletes the file instead.
     */
    private void stopRecording() {

        if(mRecorder != null){

            try{

                mRecorder.stop();

                // timeSwapBuff is added to and then reset to 0 below, so every recording starts
                // its timer from zero.
                timeSwapBuff += timeInMilliseconds;

                handler.removeCallbacks(updateTimerThread);

                timeSwapBuff = 0;

                mRecorder.release();

                mRecorder = null;

                stopRecordingAnimation();

                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            } catch (Exception e){

                if (mRecorder != null) {
                    mRecorder.release();
                }

                mRecorder = null;

                // Marks the recorder as not recording, so the next tap runs the start branch again
                // after toggleAudioRecording flips the flag.
                mStartRecording = false;

                if (new File(mFileName).delete()) {

                    Toast toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();

                }

                podcastActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            }

        }

    }

    private void stopRecordingAnimation(){

        imgRecording.clearAnimation();

        // Cancelling and resetting lets startRecordingAnimation begin from full opacity next time.
        fadeOut.cancel();
        fadeOut.reset();

    }

    private void deleteRecordingPref(){

        AppUtils.removeKey(context, "isRecording");

        AppUtils.removeKey(context, "recordingPath");

    }

    /**
     * The text input is only restored when the file existed and was deleted; mFileName must have
     * been set or File(null) throws.
     */
    private void deleteRecording() {

        if(new File(mFileName).delete()){

            Toast.makeText(context, getString(R.string.recording_deleted), Toast.LENGTH_SHORT).show();

            // The next tap on the audio button starts a new recording.
            mStartRecording = true;

            btnSendAudio.setImageResource(R.drawable.ic_mic_white_30dp);
            rlTextParent.setVisibility(View.VISIBLE);
            rlAudioRecording.setVisibility(View.INVISIBLE);

            llAudioRecordingStarted.setVisibility(View.VISIBLE);
            llAudioRecordingStopped.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * startPlaying and pausePlaying also set the flag themselves, so toggling here keeps it in
     * step with the button icon.
     */
    private void onPlay() {
        if (startPlaying) {
            startPlaying();
            startPlaying = false;
        } else {
            pausePlaying();
            startPlaying = true;
        }
    }

    private void pausePlaying(){

        if(mediaPlayer != null){
            mediaPlayer.pause();

            handler.removeCallbacks(runnable);

            // Detached so a drag on the paused seekbar does not reach the player.
            seekBar.setOnSeekBarChangeListener(null);

            ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);

            startPlaying = true;

            if(mAudioManager != null){
                // Focus was requested with a null listener, so it is abandoned with the same null.
                mAudioManager.abandonAudioFocus(null);
            }

        } else {
            stopPlaying();
        }

    }

    /**
     * Releases the player and returns the seekbar and button to their start state.
     */
    private void stopPlaying() {
        if(mediaPlayer != null){

            mediaPlayer.release();
            mediaPlayer = null;

            handler.removeCallbacks(runnable);

            seekBar.setOnSeekBarChangeListener(null);

            ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);

            seekBar.setProgress(0);

            if(mAudioManager != null){
                mAudioManager.abandonAudioFocus(null);
            }

        }

    }

    /**
     * The first call creates a player and prepares it asynchronously, and playback begins in
     * onPrepared; a later call on the paused player resumes it directly.
     */
    private void startPlaying() {

        if(mediaPlayer == null){

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // A bare path parses to a Uri without a scheme, which MediaPlayer opens as a local
                // file.
                mediaPlayer.setDataSource(context, Uri.parse(mFileName));

                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {

            mediaPlayer.start();

            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            changeSeekbar();

        }

        // Re-attached on every start because pause and stop remove it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    // Only moves by the user seek; the periodic updates from changeSeekbar are
                    // ignored.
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
            public void onPrepared(MediaPlayer mp) {

                // Playback starts from wherever the seekbar was left, which is 0 after a stop or
                // completion.
                mediaPlayer.seekTo(seekBar.getProgress());

                mediaPlayer.start();

                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                // The maximum is the duration in milliseconds, so seekbar progress is a playback
                // position in milliseconds.
                seekBar.setMax(mp.getDuration());

                changeSeekbar();

            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // Completion returns everything to the initial state, so the next tap prepares the
                // file again.
                mediaPlayer.release();
                mediaPlayer = null;

                handler.removeCallbacks(runnable);

                seekBar.setOnSeekBarChangeListener(null);

                ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);

                seekBar.setProgress(0);

                // Shows the total length again after the position counter used during playback.
                tvAudioLength.setText(AppUtils.formatDuration(playingAudioLength));

                if(mAudioManager != null){
                    mAudioManager.abandonAudioFocus(null);
                }

                startPlaying = true;

            }
        });

    }

    /**
     * Copies the player position to the seekbar and, while playing, queues a runnable with no
     * delay that calls this method again, so updates continue until playback stops or the callback
     * is removed.
     */
    private void changeSeekbar() {

        if (mediaPlayer != null){
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            runnable = new Runnable() {
                @Override
                public void run() {
                    changeSeekbar();
                    // The label shows the elapsed time, formatted from the position in
                    // milliseconds.
                    tvAudioLength.setText(AppUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                }
            };
            handler.postDelayed(runnable, 0);
        }

    }

    /**
     * Deletes the edited image file; the field is set to null only when the following media scan
     * completes, which happens later and asynchronously.
     */
    private void deleteEditedImage(){

        if(editedImage != null){

            if(editedImage.delete()){

                MediaScannerConnection.scanFile(context, new String[] {editedImage.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        editedImage = null;

                    }

                });

            }

        }

    }

    /**
     * Built only once; onStart and onViewCreated both call this, and the second call returns here.
     */
    private void startBroadcastReceiver() {

        if(broadcastReceiver != null)
            return;

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getAction() == null)
                    return;

                switch (intent.getAction()){

                    // Upload failures only show a centred toast.
                    case "upload_error":

                        Toast toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        break;

                    case "download_error":

                        // A failed download closes the progress dialog, shows a toast and abandons
                        // any forward in progress.
                        setDialog();

                        Toast message = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                        message.setGravity(Gravity.CENTER, 0, 0);
                        message.show();

                        if(isForwarding){
                            isForwarding = false;
                        }

                        break;

                    case "download_completed":

                        setDialog();

                        // A completed download opens ReceivingActivity with the downloaded file
                        // only when it was started by a forward.
                        if (isForwarding) {

                            isForwarding = false;

                            startReceivingActivity(intent.getStringExtra("filePath"),  intent.getStringExtra("type"), true);

                        }

                        break;

                }

            }

        };

    }

    /**
     * Opens ReceivingActivity as a share of the given file and MIME type, with "fromStory" set and
     * the compression flag passed on.
     */
    public void startReceivingActivity(String url, String type, boolean compressed){

        startActivity(
                new Intent(context, ReceivingActivity.class)
                        .setAction(Intent.ACTION_SEND)
                        .setType(type)
                        .putExtra("fromStory", true)
                        .putExtra("filePath", url)
                        .putExtra("isCompressed", compressed)
        );

    }

    /**
     * Builds the progress dialog when no builder is held, dismisses the dialog held in the field
     * and drops the builder.
     */
    private void setDialog(){

        if (builder == null) {

            builder = new AlertDialog.Builder(context);

            builder.setView(R.layout.progress_dialog);

            builder.setCancelable(false);

            dialog = builder.create();
        }

        dialog.dismiss();

        builder = null;

    }

    /**
     * Prepares shared or forwarded content. A forwarded message wins; other shares need write
     * permission, and without it isSharing is set so the grant only shows a toast asking to share
     * again.
     */
    private void initializeSharedData(){

        if(forwardedMessage != null){

            startForwarding();

        } else if(permissionToWriteExternal) {

            // With a file path already known, videos and pictures are shown directly and audio
            // waits for the getMessages probe to upload it.
            if(filePath != null){

                switch (messageType){
                    case "Video":

                        displaySharedMedia(filePath, true);

                        break;

                    case "Picture":

                        displaySharedMedia(filePath, false);

                        break;

                    case "Audio":

                        isAudioPending = true;

                        break;

                }

            } else if(messageType != null){

                switch (messageType){

                    case "Audio":

                        isAudioPending = true;

                        // For audio shared as a Uri, the path and MIME type are resolved; the type
                        // is attached to the message by uploadAudio.
                        filePath = getRealPathFromURI(context, sharedMediaUri);

                        contentType = getMimeType(filePath, sharedMediaUri);

                       // With no path, the path comes from the "audioFile" extra of the host's
                       // intent or, failing that, from a local copy of the stream.
                       if (filePath == null || filePath.isEmpty()){

                           if(podcastActivity.getIntent().hasExtra("audioFile")){

                               filePath = podcastActivity.getIntent().getStringExtra("audioFile");

                           } else {

                               copyAudioFile();

                           }

                        }

                        break;

                    case "Video":

                    case "Picture":

                        // true marks it as shared, so a video without a file path is copied
                        // locally first.
                        getGalleryPictureData(sharedMediaUri, true, null, null);

                        break;

                    case "Text":

                        // Shared text is put in the input and must be non-null here; it is not
                        // sent until the user taps send.
                        etMessage.setText(Text.trim());

                        btnSendMessage.setVisibility(View.VISIBLE);

                        btnSendAudio.setVisibility(View.GONE);

                        break;

                }

            }

        } else {

            isSharing = true;

            requestWritePermission();

        }

    }

    /**
     * Copies the shared audio stream into a new audio file named after the Uri's display name and
     * points filePath at the copy; any failure shows a toast and leaves filePath unchanged.
     */
    private void copyAudioFile() {

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(sharedMediaUri);
            String fileName = AppUtils.getFileName(context, sharedMediaUri);
            File fileNew;
            if (fileName == null){
                fileNew = new File(getAudioFileName(""));
            }else{
                fileNew = new File(getAudioFileName(fileName));
            }
            OutputStream output = new FileOutputStream(fileNew);
            byte[] buffer = new byte[1024];
            int size = 0;
            while (true) {
                // Stops on a null stream or when read returns 0 or -1; e.g. 2500 bytes are copied
                // as 1024, 1024 and 452, then -1 ends the loop.
                if ((inputStream == null) || ((size = inputStream.read(buffer)) <= 0)) break;
                output.write(buffer, 0, size);
            }
            output.close();
            inputStream.close();

            filePath = fileNew.getAbsolutePath();

            // The scan makes the copy visible to the media store; its completion is not waited
            // for.
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the absolute path of a new "Audio" file from AppUtils; an empty name is passed when
     * no name is wanted.
     */
    private String getAudioFileName(String chatFileName) {

        File pictureFile = AppUtils.createMediaFile(context, "Audio", chatFileName);

        return pictureFile.getAbsolutePath();

    }

    /**
     * Reads the DATA column for a content Uri. Returns null on any failure, including a null cursor,
     * a missing column or an empty result.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        } finally {
            // The cursor is closed on every path, including the failures that return null.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Prepares a picked or shared image, GIF or video for sending. Pictures are recompressed into
     * a new file with their orientation kept; GIFs are used as they are, copied first when no path
     * is known; videos get a player preview. A null MIME type does nothing.
     */
    private void getGalleryPictureData(Uri uri, boolean isVideo, String mimeType, String fileName) {

        // The MIME type comes from the content resolver for content Uris, otherwise from the
        // path's extension.
        if (mimeType == null)
            mimeType = getMimeType(getRealPathFromURI(getContext(), uri), uri);

        //Actual Gallery Path
        if (fileName == null)
            phoneFilePath = getRealPathFromURI(context, uri);
        else
            phoneFilePath = fileName;

        Bitmap imageBitmap;

        if (mimeType != null) {

            if (mimeType.toLowerCase().contains("image/")) {

                try {

                    // A new file receives the recompressed picture, and mCurrentPhotoPath follows
                    // it.
                    pictureFile = AppUtils.createMediaFile(context, "Picture", "");
                    mCurrentPhotoPath = pictureFile.getAbsolutePath();
                    imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

                    try {

                        // Bitmap.compress writes a single frame, so GIFs skip recompression to
                        // keep their animation.
                        if (!mimeType.toLowerCase().contains("gif")) {

                            toggleDrawButtonVisibility(true);
                            String orientation = null;

                            InputStream inputStream = context.getContentResolver().openInputStream(uri);
                            ExifInterface exif = new ExifInterface(inputStream);

                            orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                            inputStream.close();
                            FileOutputStream out = new FileOutputStream(pictureFile);
                            // PNG input stays PNG (the quality is ignored for that lossless
                            // format); everything else becomes JPEG at quality 60.
                            if (mimeType.toLowerCase().contains("/png"))
                                imageBitmap.compress(Bitmap.CompressFormat.PNG, 60, out);
                            else
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                            out.flush();
                            out.close();
                            // Gallery flag on: the senders use phoneFilePath as the original and
                            // removeCapturedImageView may delete the copy.
                            isFromGallery = true;

                            if (orientation != null) {
                                ExifInterface exif1 = new ExifInterface(mCurrentPhotoPath);
                                exif1.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                                exif1.saveAttributes();
                            }

                        } else {

                            // Only a GIF with no usable path is copied into a new "Gif" file;
                            // otherwise the original path is used.
                            if (phoneFilePath == null || phoneFilePath.isEmpty()) {

                                InputStream inputStream = context.getContentResolver().openInputStream(uri);

                                File newGif = AppUtils.createMediaFile(context, "Gif", "");

                                OutputStream output = new FileOutputStream(newGif);
                                byte[] buffer1 = new byte[1024];
                                int size1 = 0;
                                while (true) {
                                    if ((inputStream == null) || ((size1 = inputStream.read(buffer1)) <= 0))
                                        break;
                                    output.write(buffer1, 0, size1);
                                }
                                output.close();
                                inputStream.close();

                                isFromGallery = true;

                                //Replace File Uri and phone path with the copied file
                                Uri savedUri = Uri.fromFile(newGif);
                                if (savedUri != null) {
                                    // From here on, sharedMediaUri and phoneFilePath point at the local
                                    // copy instead of the original Uri.
                                    sharedMediaUri = savedUri;
                                    phoneFilePath = newGif.getAbsolutePath();
                                }
                            }

                            // GIFs cannot be edited, so the edit button is hidden.
                            toggleDrawButtonVisibility(false);

                            // Pointing at the GIF's own file keeps removeCapturedImageView from
                            // deleting it, since the path then equals phoneFilePath.
                            mCurrentPhotoPath = phoneFilePath;
                        }

                        Glide.with(context)
                                .load(mCurrentPhotoPath)
                                .into(ivGif);

                        btnRemoveGif.setVisibility(VISIBLE);
                        // The GIF is sent as a picture message, since gifUrl stays null here.
                        blnUploadImage = true;

                        //Show Send Button for GIF Message
                        btnSendMessage.setVisibility(VISIBLE);
                        btnSendAudio.setVisibility(GONE);

                        rlGifInput.setVisibility(VISIBLE);
                        ivGif.setVisibility(VISIBLE);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    // Any other failure, such as decoding the bitmap, shows this toast and leaves
                    // no attachment.
                    Toast.makeText(context, getString(R.string.activity_result_null_image), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (mimeType.toLowerCase().contains("video/")) {

                try {

                    // A new empty "Video" file whose path the video senders pass with videoPath.
                    pictureFile = AppUtils.createMediaFile(context, "Video", "");
                    mCurrentPhotoPath = pictureFile.getAbsolutePath();

                    if (isVideo) {

                        // A shared video with no known path is copied locally, and the copy
                        // becomes the shared Uri, the phone path and the video path.
                        if (phoneFilePath == null || phoneFilePath.isEmpty()) {

                            InputStream inputStream = context.getContentResolver().openInputStream(uri);

                            File newVideo = AppUtils.createMediaFile(context, "Video", "");

                            OutputStream output = new FileOutputStream(newVideo);
                            byte[] buffer1 = new byte[1024];
                            int size1 = 0;
                            while (true) {
                                if ((inputStream == null) || ((size1 = inputStream.read(buffer1)) <= 0))
                                    break;
                                output.write(buffer1, 0, size1);
                            }
                            output.close();
                            inputStream.close();

                            //Replace File Uri and phone path with the copied file
                            Uri savedUri = Uri.fromFile(newVideo);
                            if (savedUri != null) {
                                sharedMediaUri = savedUri;
                                phoneFilePath = newVideo.getAbsolutePath();
                                videoPath = phoneFilePath;
                            } else {

                                phoneFilePath = uri.toString();

                                String fileRealPath = AppUtils.getPath(context, uri);
                                if (fileRealPath == null)
                                    videoPath = uri.toString();
                                else
                                    videoPath = fileRealPath;
                            }

                        }else{

                            // With a known path, AppUtils.getPath is tried first, and the Uri
                            // string is the fallback.
                            String fileRealPath = AppUtils.getPath(context, uri);
                            if (fileRealPath == null)
                                videoPath = uri.toString();
                            else
                                videoPath = fileRealPath;
                        }

                    } else {

                        // Picker and gallery videos use the path already resolved above.
                        videoPath = phoneFilePath;
                    }

                    // Both flags on: the video senders take their gallery branch.
                    isVideoUpload = true;
                    isFromGallery = true;

                    //Show Video Layout
                    playVideo(uri);

                    // The preview is shown and the microphone swapped for the send button.
                    rlVideo.setVisibility(VISIBLE);
                    btnSendMessage.setVisibility(VISIBLE);
                    btnSendAudio.setVisibility(GONE);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the content resolver's type for content Uris, otherwise the type for the path's
     * extension, e.g. "/x/clip.MP4" gives "mp4" and then "video/mp4"; the Uri must have a scheme,
     * or getScheme returns null and equals throws.
     */
    private String getMimeType(String path, Uri uri) {

        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
            if (fileExtension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension.toLowerCase());
            }else{
                mimeType = null;
            }
        }

        return mimeType;
    }

    /**
     * Shows shared media from a file path. Already-compressed media is used as it is; otherwise a
     * picture is recompressed into a new file and a video gets a new placeholder file, and either
     * way the preview and send button are shown.
     */
    private void displaySharedMedia(String path, boolean isVideo) {

        // Only pictures can be edited.
        toggleDrawButtonVisibility(!isVideo);

        pictureFile = new File(path);

        mCurrentPhotoPath = path;

        if (isCompressed){

            // Overwritten to true in the video branch below, so only already-compressed pictures
            // end up with the camera flag.
            isFromGallery = false;

            if (isVideo) {

                //Video Upload
                Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", pictureFile);

                // The FileProvider Uri feeds only the player; the message keeps the plain file
                // path.
                mCurrentPhotoPath = pictureFile.getAbsolutePath();
                videoPath = path;
                isVideoUpload = true;
                isFromGallery = true;

                //Show Video Layout
                playVideo(uri);

                rlVideo.setVisibility(VISIBLE);
                btnSendMessage.setVisibility(VISIBLE);
                btnSendAudio.setVisibility(GONE);

            } else {

                Glide.with(this)
                        .load(mCurrentPhotoPath)
                        .into(ivGif);

                btnRemoveGif.setVisibility(VISIBLE);
                blnUploadImage = true;

                //Show Send Button for GIF Message
                btnSendMessage.setVisibility(VISIBLE);
                btnSendAudio.setVisibility(GONE);

                rlGifInput.setVisibility(VISIBLE);
                ivGif.setVisibility(VISIBLE);

            }

        }else{

            // A FileProvider Uri is used to read the shared file through the content resolver.
            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", pictureFile);

            if(!isVideo) {

                // The shared file is left in place; the recompressed copy goes into a new file.
                pictureFile = AppUtils.createMediaFile(context, "Picture", "");
                mCurrentPhotoPath = pictureFile.getAbsolutePath();

                try {
                    Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    try {

                        String orientation;

                        InputStream inputStream = context.getContentResolver().openInputStream(uri);
                        ExifInterface exif = new ExifInterface(inputStream);

                        orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                        FileOutputStream out = new FileOutputStream(pictureFile);
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                        out.flush();
                        out.close();
                        isFromGallery = true;

                        // Orientation is copied back, because the recompressed JPEG has no EXIF
                        // data.
                        if (orientation != null) {
                            ExifInterface exif1 = new ExifInterface(mCurrentPhotoPath);
                            exif1.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                            exif1.saveAttributes();
                        }

                        Glide.with(this)
                            .load(mCurrentPhotoPath)
                            .into(ivGif);

                        btnRemoveGif.setVisibility(VISIBLE);
                        blnUploadImage = true;

                        //Show Send Button for GIF Message
                        btnSendMessage.setVisibility(VISIBLE);
                        btnSendAudio.setVisibility(GONE);

                        rlGifInput.setVisibility(VISIBLE);
                        ivGif.setVisibility(VISIBLE);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{

                //Video Upload
                pictureFile = AppUtils.createMediaFile(context, "Video", "");
                // Placeholder path passed by the video senders together with videoPath.
                mCurrentPhotoPath = pictureFile.getAbsolutePath();
                videoPath = path;
                isVideoUpload = true;
                isFromGallery = true;

                //Show Video Layout
                playVideo(uri);

                rlVideo.setVisibility(VISIBLE);
                btnSendMessage.setVisibility(VISIBLE);
                btnSendAudio.setVisibility(GONE);

            }
        }
    }

    /**
     * Shows a paused preview of the video in frameLayout, reusing the player and view when they
     * exist.
     */
    private void playVideo(Uri uri){

        // The view is removed before it is added again, since a view with a parent cannot be added
        // to another.
        if(frameLayout!=null && frameLayout.getChildCount()!=0){frameLayout.removeView(playerView);}

        if (videoPlayer == null)
            videoPlayer = new ExoPlayer.Builder(context).build();

        if (playerView==null)
            playerView = new PlayerView(context);

        // Attaches the player to the view before the media item is set.
        playerView.setPlayer(videoPlayer);
        frameLayout.addView(playerView);

        MediaItem mediaItem = MediaItem.fromUri(uri);

        videoPlayer.setMediaItem(mediaItem);
        videoPlayer.prepare();
        // Prepared but paused, so the user starts the preview.
        videoPlayer.setPlayWhenReady(false);

        videoPlayer.addListener(new Player.Listener() {

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {

            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (isLoading){
                    // 2 and 0 are the PlayerView buffering modes "always" and "never", so the
                    // spinner shows only while loading.
                    playerView.setShowBuffering(2);
                }else{
                    playerView.setShowBuffering(0);
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {

                // The screen stays on only while the preview is ready and is released at the end.
                if (playbackState == Player.STATE_ENDED) {
                    playerView.setKeepScreenOn(false);
                    isVideoPlaying=false;
                } else if (playbackState == Player.STATE_READY) {
                    isVideoPlaying=true;
                    playerView.setAlpha(1);
                    playerView.setKeepScreenOn(true);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

        });
    }

    /**
     * Prepares a forwarded message. Text is placed in the input for the user to send, while media
     * is readdressed to this chat with a new key, sender, time and receiver and marked uploaded;
     * the getMessages probe sends it through sendMessage.
     */
    private void startForwarding() {

        if (forwardedMessage.getType().equals("Text")){

            etMessage.setText(forwardedMessage.getTextMessage().trim());
            btnSendMessage.setVisibility(VISIBLE);
            btnSendAudio.setVisibility(GONE);

        }else{

            // The signed-in user's id is used when none came with the arguments.
            if (userId == null)
                userId = FirebaseAuth.getInstance().getUid();

            forwardedMessage.setMessageTime(new Date().getTime());
            forwardedMessage.setUserId(userId);
            // A fresh key so the forward does not overwrite the original node.
            forwardedMessage.setMessage_key(podChatRef.push().getKey());
            // The name may not be loaded yet; sendMessage updates it again before writing.
            if (user.getName() != null)
                forwardedMessage.setUserName(user.getName());
            forwardedMessage.setReceiverName(podcast.getTitle());
            forwardedMessage.setReceiverId(podId);

            forwardedMessage.setUploaded(true);
        }
    }

    /**
     * Sets up the two reads: a one-child probe that ends the loading state and triggers deferred
     * sends, and a child listener that keeps the message lists in sync.
     */
    private void getMessages() {

        // Whether or not the chat has any message, the same steps run: stop the loading animation,
        // show the empty-state icon and text, check the welcome message, and send pending audio or
        // forwarded media.
        podChatRef.limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Log.d("podChatFragment", "podRef: onDataChange: messages got");

                if (dataSnapshot.exists()) {
                    animationDrawable.stop();
                    ivLoading.setBackgroundResource(R.drawable.ic_no_messages);
                    llLoadingParent.setVisibility(View.GONE);
                    tvNoMessages.setText(context.getString(R.string.no_messages));
                    sendWelcomeMessage();

                    // Pending shared audio takes precedence, so at most one deferred item is sent
                    // per probe.
                    if (isAudioPending) {
                        isAudioPending = false;
                        uploadAudio(filePath);
                    } else if (forwardedMessage != null && !forwardedMessage.getType().equals("Text")) {
                        sendMessage();
                    }
                } else {
                    animationDrawable.stop();
                    llLoadingParent.setVisibility(View.GONE);
                    ivLoading.setBackgroundResource(R.drawable.ic_no_messages);
                    tvNoMessages.setText(context.getString(R.string.no_messages));
                    sendWelcomeMessage();

                    if (isAudioPending) {
                        isAudioPending = false;
                        uploadAudio(filePath);
                    } else if (forwardedMessage != null && !forwardedMessage.getType().equals("Text")) {
                        sendMessage();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // The last 30 children in key order, which for pushed keys is creation order; the listener
        // is stored so initViews and onDestroy can detach it.
        mListener = podChatRef.limitToLast(30).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

                // Keys already listed are skipped, e.g. a message onChildChanged already appended.
                if (dataSnapshot.exists() && !mKeys.contains(dataSnapshot.getKey())) {
                    Message message = dataSnapshot.getValue(Message.class);

                    // Entries without a type are deleted from the database instead of shown.
                    if (message.getType() != null) {

                        message.setMessage_key(dataSnapshot.getKey());
                        // messages older than the first one shown go to the top of the list
                        boolean isOld = false;

                        // A message older than the first listed one goes to the top, e.g. a first
                        // message at time 1000 and a new one at 900 puts the new one at index 0.
                        if (!lstMessages.isEmpty()) {
                            if (message.getMessageTime() < lstMessages.get(0).getMessageTime()) {
                                isOld = true;
                            }
                        }

                        // Text and SongRequest messages are always shown; media is shown once
                        // uploaded, or earlier only to its own sender.
                        if (message.getType().equals("Text") || message.getType().equals("SongRequest")) {
                            message.setMessage_key(dataSnapshot.getKey());
                            if (isOld) {
                                lstMessages.add(0, message);
                                mKeys.add(0, message.getMessage_key());
                                podChatAdapter.notifyItemInserted(0);
                            } else {
                                lstMessages.add(message);
                                mKeys.add(dataSnapshot.getKey());
                                podChatAdapter.notifyItemInserted(lstMessages.size() - 1);
                            }

                            // Scrolls to the bottom for the very first message, whenever the user
                            // is not scrolling, and always for one's own message.
                            if (firstStart) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                firstStart = false;
                            } else if (!isScrolling) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }

                            if (message.getUserId().equals(userId)) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }
                        } else if (message.isIsUploaded()) {
                            // Other users' media is listed only after it is marked uploaded.
                            if (isOld) {
                                lstMessages.add(0, message);
                                mKeys.add(0, message.getMessage_key());
                                podChatAdapter.notifyItemInserted(0);
                            } else {
                                lstMessages.add(message);
                                mKeys.add(dataSnapshot.getKey());
                                podChatAdapter.notifyItemInserted(lstMessages.size() - 1);
                            }

                            if (firstStart) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                firstStart = false;
                            } else if (!isScrolling) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }

                            if (message.getUserId().equals(userId)) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }
                        } else if (!message.isIsUploaded() && message.getUserId().equals(userId)) {
                            // The sender's own not-yet-uploaded media is listed so it appears at
                            // once in the sender's chat.
                            if (isOld) {
                                lstMessages.add(0, message);
                                mKeys.add(0, message.getMessage_key());
                                podChatAdapter.notifyItemInserted(0);
                            } else {
                                lstMessages.add(message);
                                mKeys.add(dataSnapshot.getKey());
                                podChatAdapter.notifyItemInserted(lstMessages.size() - 1);
                            }

                            if (firstStart) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                firstStart = false;
                            } else if (!isScrolling) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }

                            if (message.getUserId().equals(userId)) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }
                        }
                    } else {
                        podChatRef.child(Objects.requireNonNull(dataSnapshot.getKey())).removeValue();
                    }

                    // The loading view stays up while the list is empty, e.g. when every arriving
                    // entry was skipped.
                    if (linearLayoutManager.getItemCount() != 0) {
                        llLoadingParent.setVisibility(View.GONE);
                    } else {
                        llLoadingParent.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

                Message message = dataSnapshot.getValue(Message.class);
                message.setMessage_key(dataSnapshot.getKey());
                int position;

                // The sender's own uploaded message is replaced in place; its key must already be
                // listed, since indexOf gives -1 otherwise and set(-1) throws.
                if (message.isIsUploaded() && message.getUserId().equals(userId)) {
                    position = mKeys.indexOf(dataSnapshot.getKey());
                    lstMessages.set(position, message);
                    podChatAdapter.notifyItemChanged(position);
                } else if (message.isIsUploaded()) {
                    // Another user's media that onChildAdded skipped before it was uploaded is
                    // appended here when the upload flag turns on.
                    if (!mKeys.contains(dataSnapshot.getKey())) {
                        lstMessages.add(message);
                        mKeys.add(dataSnapshot.getKey());
                        podChatAdapter.notifyItemInserted(lstMessages.size() - 1);
                    } else {
                        position = mKeys.indexOf(dataSnapshot.getKey());
                        lstMessages.set(position, message);
                        podChatAdapter.notifyItemChanged(position);
                    }

                    if (firstStart) {
                        recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                        firstStart = false;
                    } else if (!isScrolling) {
                        recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                    }
                } else {
                    // Changes to messages that are not listed and not uploaded are ignored.
                    if (mKeys.contains(dataSnapshot.getKey())) {
                        position = mKeys.indexOf(dataSnapshot.getKey());
                        lstMessages.set(position, message);
                        podChatAdapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                Message message = dataSnapshot.getValue(Message.class);
                String messageKey = dataSnapshot.getKey();

                if (mKeys.contains(messageKey)) {
                    // The same index is removed from both lists so they stay aligned.
                    int index = mKeys.indexOf(messageKey);
                    lstMessages.remove(index);
                    mKeys.remove(index);
                    podChatAdapter.notifyItemRemoved(index);
                }

                // With no rows left, the loading view with its empty-state text is shown again.
                if (linearLayoutManager.getItemCount() == 0) {
                    llLoadingParent.setVisibility(View.VISIBLE);
                } else {
                    llLoadingParent.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes the prepared forwarded media under the key from startForwarding and, after success,
     * updates the bookmark and scrolls to the bottom; the type picks the bookmark label, and types
     * without a case write nothing.
     */
    private void sendMessage() {

        // The sender name is set to the current user's in case it was not loaded when
        // startForwarding ran.
        if (!forwardedMessage.getUserName().equals(user.getName())) {
            forwardedMessage.setUserName(user.getName());
        }

        switch (forwardedMessage.getType()) {
            case "Video":
            case "TextVideo":
                podChatRef.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Bookmarks chatBookmarks = new Bookmarks(
                                        0, "podChat", podcast.getTitle(),
                                        podId, podcast.getFeed(), podcast.getIcon(), getString(R.string.video),
                                        forwardedMessage.getType(), "");

                                // Forwarded text replaces the generic label in the bookmark.
                                if (forwardedMessage.getTextMessage() != null) {
                                    chatBookmarks.setMessage(forwardedMessage.getTextMessage());
                                }
                                chatBookmarksReference.setValue(chatBookmarks);

                                if (!lstMessages.isEmpty()) {
                                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                                }
                            }
                        });
                break;

            case "Audio":
                podChatRef.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Audio bookmarks use the constructor that takes the audio length.
                                Bookmarks chatBookmarks = new Bookmarks(
                                        "podChat", podcast.getTitle(), podId, podcast.getIcon(),
                                        forwardedMessage.getAudioLength(), "Audio", 0, podcast.getFeed());
                                chatBookmarksReference.setValue(chatBookmarks);

                                if (!lstMessages.isEmpty()) {
                                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                                }
                            }
                        });
                break;

            case "Picture":
            case "TextPicture":
                podChatRef.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Bookmarks chatBookmarks = new Bookmarks(
                                        0, "podChat", podcast.getTitle(),
                                        podId, podcast.getFeed(), podcast.getIcon(), getString(R.string.picture),
                                        forwardedMessage.getType(), "");

                                if (forwardedMessage.getTextMessage() != null) {
                                    chatBookmarks.setMessage(forwardedMessage.getTextMessage());
                                }
                                chatBookmarksReference.setValue(chatBookmarks);

                                if (!lstMessages.isEmpty()) {
                                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                                }
                            }
                        });
                break;

            case "Gif":
            case "TextGif":
                podChatRef.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Bookmarks chatBookmarks = new Bookmarks(
                                        0, "podChat", podcast.getTitle(),
                                        podId, podcast.getFeed(), podcast.getIcon(), getString(R.string.gif),
                                        forwardedMessage.getType(), "");
                                if (forwardedMessage.getTextMessage() != null) {
                                    chatBookmarks.setMessage(forwardedMessage.getTextMessage());
                                }
                                chatBookmarksReference.setValue(chatBookmarks);

                                if (!lstMessages.isEmpty()) {
                                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                                }
                            }
                        });
                break;
        }

    }

    /**
     * Sends a local audio file as an "Audio" message whose stored length is the raw duration in
     * milliseconds; a missing or zero duration only shows a warning.
     */
    private void uploadAudio(String audioPath) {

        Uri audioUri = Uri.fromFile(new File(audioPath));
        String audioLength = getAudioDuration(audioUri);

        if (audioLength != null) {

            // e.g. "0" shows the warning and "4200" is stored as the 4200 ms length.
            if (Long.parseLong(audioLength) > 0) {

                Message message;
                Bookmarks chatBookmarks;

                messageKey = podChatRef.push().getKey();

                if (isMessageReply) {

                    // This local userId shadows the field and holds the replied sender's id; the
                    // sender's own id is read as this.userId.
                    String userId;
                    String userName;
                    String parentMessageKey;
                    String thumb;
                    String videoLength;
                    String audioTime;
                    String messageFilePath;
                    String textMessage;

                    String type = replyMessage.getType();
                    userId = replyMessage.getUserId();
                    userName = replyMessage.getUserName();
                    parentMessageKey = replyMessage.getMessage_key();

                    switch (replyMessage.getType()) {
                        case "Text":
                            Spanned spanned = Html.fromHtml(replyMessage.getTextMessage());
                            textMessage = String.valueOf(spanned);
                            // Written with uploaded false and the local path, so other users'
                            // listeners skip it until it is marked uploaded.
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, textMessage, null, null);
                            break;
                        case "Audio":
                            audioTime = AppUtils.formatDuration(Integer.parseInt(replyMessage.getAudioLength()));
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, null, null, audioTime);

                            break;
                        case "Video":
                            thumb = replyMessage.getVideoThumb();
                            videoLength = replyMessage.getVideoLength();
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, null, thumb, videoLength);

                            break;
                        case "Picture":
                        case "Gif":
                            messageFilePath = replyMessage.getFilePath();
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, null, messageFilePath, null);

                            break;
                        case "TextPicture":
                        case "TextGif":
                            spanned = Html.fromHtml(replyMessage.getTextMessage());
                            textMessage = String.valueOf(spanned);
                            messageFilePath = replyMessage.getFilePath();
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, textMessage, messageFilePath, null);

                            break;
                        default:
                            textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                            thumb = replyMessage.getVideoThumb();
                            videoLength = replyMessage.getVideoLength();
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, textMessage, thumb, videoLength);
                            break;
                    }

                    clearMessagesImageView("Reply");
                } else {
                    message = new Message(userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength);
                }

                // The shared audio's MIME type goes with this message and is reset so the next one
                // does not inherit it.
                message.setContentType(contentType);
                contentType = null;
                podChatRef.child(messageKey).setValue(message);

                // The audio bookmark stores the length instead of message text.
                chatBookmarks = new Bookmarks(
                        "podChat", podcast.getTitle(), podId, podcast.getIcon(), audioLength, "Audio", 0, podcast.getFeed());
                chatBookmarksReference.setValue(chatBookmarks);
            } else {
                Toast.makeText(getContext(), getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getContext(), getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets the input area for one kind of attachment. Picture, GIF and video also bring back the
     * microphone button even if text is still typed, the GIF case drops a pending reply as well,
     * and "Reply" hides only the reply bar.
     */
    private void clearMessagesImageView(String uploadType) {
        switch (uploadType) {
            case "Picture":
                ivGif.setImageBitmap(null);
                ivGif.setVisibility(View.GONE);
                btnRemoveGif.setVisibility(View.GONE);
                rlGifInput.setVisibility(View.GONE);
                blnUploadImage = false;
                btnSendMessage.setVisibility(View.GONE);
                btnSendAudio.setVisibility(View.VISIBLE);
                break;
            case "Gif":
                ivGif.setImageDrawable(null);
                ivGif.setVisibility(View.GONE);
                btnRemoveGif.setVisibility(View.GONE);
                rlGifInput.setVisibility(View.GONE);
                gifUrl = null;
                btnSendMessage.setVisibility(View.GONE);
                btnSendAudio.setVisibility(View.VISIBLE);
                if (isMessageReply) {
                    rlReplyContainer.setVisibility(View.GONE);
                    isMessageReply = false;
                }
                break;
            case "Reply":
                rlReplyContainer.setVisibility(View.GONE);
                isMessageReply = false;
                break;
            case "Video":
                rlVideo.setVisibility(View.GONE);
                isVideoUpload = false;
                btnSendMessage.setVisibility(View.GONE);
                btnSendAudio.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returns the raw duration string in milliseconds from the file's metadata, or null after
     * showing a toast when it cannot be read.
     */
    private String getAudioDuration(Uri uri) {
        String duration = null;
        try {
            MediaMetadataRetriever auMetaRetr = new MediaMetadataRetriever();
            auMetaRetr.setDataSource(getContext(), uri);
            duration = auMetaRetr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            auMetaRetr.release();
        } catch (Exception ex) {
            Toast.makeText(context, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
        }
        return duration;
    }

    /**
     * Adds a local-only welcome row unless the chat was opened within the last 30 minutes. The
     * time is saved before the check, so every opening restarts the window: opened at 10:00, then
     * 10:20 (20 minutes, no welcome), then 10:45 (25 minutes since 10:20, no welcome).
     */
    private void sendWelcomeMessage() {
        String keyWelcome = podId + "welcome";
        long welcomeSentTime = AppUtils.getLong(context, keyWelcome, 0L);

        Date now = new Date(System.currentTimeMillis());
        AppUtils.putLong(context, keyWelcome, now.getTime());
        boolean showWelcome = true;
        if (welcomeSentTime != 0) {
            Date welcomeDate = new Date(welcomeSentTime);
            long timeBetweenDates = now.getTime() - welcomeDate.getTime();
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeBetweenDates);
            if (minutes < 30) {
                showWelcome = false;
            }
        }
        if (showWelcome) {
            String messageWelcome;
            if (podcast.getMsgWelcome() != null) {
                // The podcast's own welcome text follows the user's name on a new line when it has
                // one.
                messageWelcome = user.getName() + "\n" + podcast.getMsgWelcome();
            } else {
                messageWelcome = "\uD83D\uDC4B" + context.getResources().getString(R.string.welcome) + " "+ user.getName() +"\uD83D\uDC4B";
            }
            // Never written to the database; its "welcome" key lets updatePrivateChatDatabase
            // remove it locally.
            Message message = new Message(messageWelcome, podcast.getTitle(), podId, "Text");
            message.setMessage_key("welcome");
            mKeys.add("welcome");
            lstMessages.add(message);
            // The welcome row is the last element, so this notifies the last index.
            podChatAdapter.notifyItemInserted(mKeys.indexOf("welcome"));
            recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
        }
    }

    /**
     * Keeps user updated from Users/<userId>/info. If no name is found there, the separate name
     * node is read once; if that is missing too, the "registering" flag is set and the app
     * restarts into registration, marked with "isEmail" when the signed-in account has an email.
     */
    private void getUser() {
        //get user data
        databaseReference.child("Users").child(userId).child("info").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    user = dataSnapshot.getValue(User.class);
                }
                if (user == null || user.getName() == null) {
                    databaseReference.child("Users").child(userId).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                user.setName(dataSnapshot.getValue(String.class));
                            } else {
                                AppUtils.putBoolean(context, "registering", true);
                                Intent registerIntent = new Intent(context, RegisterActivity.class);
                                // Clearing the task leaves the registration screen as the only
                                // one, and the host activity is finished as well.
                                registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                                if (firebaseUser != null && firebaseUser.getEmail() != null) {
                                    registerIntent.putExtra("isEmail", true);
                                }
                                startActivity(registerIntent);
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Records the grants at view creation; later changes come only through
     * onRequestPermissionsResult.
     */
    private void initializePermissions() {
        permissionToRecordAccepted = ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED;
        permissionToWriteExternal = ContextCompat
                .checkSelfPermission(context, permissions[1]) == PackageManager.PERMISSION_GRANTED;
        permissionToCamera = ContextCompat
                .checkSelfPermission(context, permissions[2]) == PackageManager.PERMISSION_GRANTED;
        permissionToReadExternal = ContextCompat
                .checkSelfPermission(context, permissions[3]) == PackageManager.PERMISSION_GRANTED;
    }

    private void initDataListeners() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReference = firebaseDatabase.getReference();
        //get chat
        podChatRef = databaseReference.child("podChat").child(podId);
        // userId is needed for the bookmark, admin and moderator paths below, so it is filled here
        // when the arguments lacked it.
        if (userId == null) {
            userId = AppUtils.getUserId(context);
        }
        chatBookmarksReference = firebaseDatabase.getReference().child("Users").child(userId)
                .child("Chat_Bookmarks").child(podId);
        //check admin permission
        firebaseDatabase.getReference().child("admin").child(podId).child(userId)
                .addValueEventListener(new ValueEventListener() {
            // Re-evaluated on every change: admin mode applies to chat admins, chat moderators and
            // the podcast's owner.
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                isAdmin = dataSnapshot.exists();
                podChatAdapter.setAdmin(isAdmin || isChatMAdmin || userId.equals(podcast.getUid()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        //check chat moderators permission
        firebaseDatabase.getReference().child("App").child("cm-admin").child(userId)
                .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                isChatMAdmin = dataSnapshot.exists();
                podChatAdapter.setAdmin(isAdmin || isChatMAdmin || userId.equals(podcast.getUid()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat_options, menu);
        // The auto-translate entry is always shown and its check mark comes from the preference
        // keyed by podId plus "autoTrans".
        MenuItem itemCm = menu.findItem(R.id.mnu_auto_trans_radio);
        itemCm.setVisible(true);
        boolean blnAutoTrans = AppUtils.getPrefFlag(context, podId + "autoTrans");
        itemCm.setChecked(blnAutoTrans);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.mnu_ClearChat) != null) {
            // Only chat admins (isAdmin) see clear-chat; moderators and the owner do not, through
            // this check.
            menu.findItem(R.id.mnu_ClearChat).setVisible(isAdmin);
        }
        if (menu.findItem(R.id.mnu_actionMode_delete) != null) {
            menu.findItem(R.id.mnu_actionMode_delete).setIcon(R.drawable.ic_delete_gray_24);
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void cancelNotification() {
        // A fallback for when getExtras left podId empty.
        if (podId == null && getArguments() != null) {
            podId = getArguments().getString("id");
        }
        int notificationId = AppUtils.getNotificationId(podId);
        // A -1 from AppUtils.getNotificationId is mapped to notification id 0.
        if (notificationId == -1) notificationId = 0;
        AppUtils.cancelNotification(context, notificationId);
        // The chat's total badge count is passed negated, e.g. 5 becomes -5.
        int totalBadgeCount = FirebaseMessagingService.getTotalBadgeCount(podId);
        FirebaseMessagingService.setBadgeCount(context, -totalBadgeCount, podId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, changes nothing.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case REQUEST_RECORD_AUDIO_PERMISSION:
                    // Results follow the request order in requestRecordAudioPermission:
                    // microphone, then write.
                    permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    permissionToWriteExternal = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    break;
                case REQUEST_WRITE_PERMISSION:
                    permissionToWriteExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permissionToWriteExternal) {
                        // A write grant made for a share shows a toast asking to share again;
                        // otherwise a pending menu is reopened.
                        if (isSharing) {
                            isSharing = false;
                            Toast.makeText(context, getString(R.string.share_file), Toast.LENGTH_SHORT).show();
                        } else {
                            if (bmbIndex != -1) {
                                bmb.boom();
                                bmbIndex = -1;
                            }
                        }
                    }
                    break;
                case REQUEST_READ_PERMISSION:
                    permissionToReadExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (bmbIndex != -1 && permissionToReadExternal) {
                        bmb.boom();
                        bmbIndex = -1;
                    }
                    break;
                case REQUEST_CAMERA:
                    // Results follow the request order in requestCameraPermission: write, then
                    // camera.
                    permissionToWriteExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    permissionToCamera = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (bmbIndex != -1 && permissionToWriteExternal && permissionToCamera) {
                        bmb.boom();
                        bmbIndex = -1;
                    }
                    break;
            }
        }
    }

    public void requestReadPermission() {
        // Reads are requested for the audio picker and for the adapter's video requests.
        requestPermissions(new String[]{permissions[3]}, REQUEST_READ_PERMISSION);
    }

    /**
     * Write access covers the gallery, shares and recording.
     */
    public void requestWritePermission() {
        requestPermissions(new String[]{permissions[1]}, REQUEST_WRITE_PERMISSION);
    }

    private void requestCameraPermission() {
        // Photo and video capture ask for write and camera together.
        requestPermissions(new String[]{permissions[1], permissions[2]}, REQUEST_CAMERA);
    }

    private void requestRecordAudioPermission() {
        // Recording asks for the microphone and write together.
        requestPermissions(new String[]{permissions[0], permissions[1]}, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    /**
     * Looks up and resets every input view, clears the message lists and builds the menu, the
     * adapter, the GIF button and the emoji panel; it runs on every onViewCreated over the reused
     * view.
     */
    private void initViews() {

        activityToolbar = requireActivity().findViewById(R.id.podcast_toolbar);

        // The old child listener is detached before the lists are cleared, so it cannot insert
        // into the emptied lists.
        if (mListener != null) {
            podChatRef.removeEventListener(mListener);
        }

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        etMessage = view.findViewById(R.id.publicChat_etMoji);
        etMessage.setVisibility(View.VISIBLE);
        ibGif = view.findViewById(R.id.publicChat_ibGif);
        frameLayout = view.findViewById(R.id.publicChat_frameLayout);
        llLoadingParent = view.findViewById(R.id.publicChat_llLoadingParent);
        ivLoading = view.findViewById(R.id.publicChat_ivLoading);
        tvNoMessages = view.findViewById(R.id.chatPublico_tvNoMessages);
        // The loading image's background must be an AnimationDrawable; the probe in getMessages
        // stops it.
        animationDrawable = (AnimationDrawable) ivLoading.getBackground();
        animationDrawable.start();

        bmb = view.findViewById(R.id.bmb);

        // Reply Views
        rlReplyContainer = view.findViewById(R.id.chatPublico_rlReply);
        rlReplyContainer.setVisibility(View.GONE);
        tvReplyName = view.findViewById(R.id.chatPublico_tvReplyName);
        tvReplyMessage = view.findViewById(R.id.chatPublico_tvReplyMessage);
        ivReplyCancel = view.findViewById(R.id.chatPublico_ivReplyCancel);
        ivReplyMedia = view.findViewById(R.id.chatPublico_ivReplyMedia);
        rlVideo = view.findViewById(R.id.chatPublico_rlVideo);
        rlVideo.setVisibility(View.GONE);

        fbScrollBottom = view.findViewById(R.id.chatpublico_fbScrollBottom);
        fbScrollBottom.setVisibility(View.GONE);

        rlGifInput = view.findViewById(R.id.fragment_chat_publico_rlGifInput);

        // Emptied because the same view and lists survive a recreated view; the new listener
        // refills them.
        mKeys.clear();
        lstMessages.clear();

        btnSendAudio = view.findViewById(R.id.fragment_chat_publico_btnSendAudio);
        btnSendMessage = view.findViewById(R.id.fragment_chat_publico_btnSendMessage);
        btnSendMessage.setVisibility(View.GONE);
        btnSendAudio.setVisibility(View.VISIBLE);
        // Remove Image Button
        btnRemoveGif = view.findViewById(R.id.fragment_chat_publico_btnRemoveGif);

        // Remove Video Button
        btnRemoveVideo = view.findViewById(R.id.chatPublico_ibRemoveVideo);

        //Draw
        ibEditImage = view.findViewById(R.id.publicChat_ibEditImage);
        ivGif = view.findViewById(R.id.fragment_chat_publico_gifImage);

        imgRecording = view.findViewById(R.id.chatPublico_imgRecording);
        tvAudioDuration = view.findViewById(R.id.chatPublico_tvAudioDuration);
        tvCancelRecording = view.findViewById(R.id.chatPublico_tvCancelRecording);
        rlAudioRecording = view.findViewById(R.id.chatPublico_llAudioRecording);
        rlAudioRecording.setVisibility(View.GONE);
        llAudioRecordingStarted = view.findViewById(R.id.chatPublico_llRecordingStarted);
        llAudioRecordingStopped = view.findViewById(R.id.chatPublico_llRecordingStopped);
        ibDeleteAudio = view.findViewById(R.id.publicChat_ibDeleteAudio);
        ibPlay = view.findViewById(R.id.chatPublico_ibPlay);
        seekBar = view.findViewById(R.id.chatPublico_Seekbar);
        tvAudioLength = view.findViewById(R.id.chatPublico_tvAudioLength);

        rlTextParent = view.findViewById(R.id.publicChat_rlTextParent);
        rlTextParent.setVisibility(View.VISIBLE);
        rlGifInput.setVisibility(View.GONE);

        // Removing the old builders keeps a repeated call from adding five more buttons.
        bmb.clearBuilders();

        bmb.setButtonEnum(ButtonEnum.TextInsideCircle);
        // Five pieces and five places; the loop below runs pieceNumber() times and reads the five
        // entries of each array.
        bmb.setPiecePlaceEnum(PiecePlaceEnum.DOT_5_1);
        bmb.setButtonPlaceEnum(ButtonPlaceEnum.SC_5_1);

        Integer[] imageResources = new Integer[]{
                R.drawable.ic_photo_camera,
                R.drawable.ic_gallery_white,
                R.drawable.ic_video_white_24dp,
                R.drawable.ic_mic_white_30dp,
                R.drawable.ic_cancel_white,
        };

        String[] titles = new String[]{
                getString(R.string.action_take_picture),
                getString(R.string.gallery),
                getString(R.string.action_record_video),
                getString(R.string.upload_audio),
                getString(R.string.cancel)
        };

        Integer[] colours = new Integer[]{
                R.color.live_blue,
                R.color.light_blue_green,
                R.color.colorPrimary,
                R.color.pink,
                R.color.colorAccent
        };

        // Text and image areas are given in dp and converted to pixels for each button.
        for (int i = 0; i < bmb.getPiecePlaceEnum().pieceNumber(); i++)
            bmb.addBuilder(new TextInsideCircleButton.Builder()
                    .normalImageRes(imageResources[i])
                    .normalText(titles[i])
                    .normalColorRes(colours[i])
                    .textRect(new Rect(new Rect(Util.dp2px(15), Util.dp2px(56), Util.dp2px(65), Util.dp2px(72))))
                    .textPadding(new Rect(0, 0, 0, 0))
                    .textSize(10)
                    .textGravity(Gravity.CENTER)
                    .imageRect(new Rect(Util.dp2px(20), Util.dp2px(5), Util.dp2px(65), Util.dp2px(65)))
                    .imagePadding(new Rect(0, 0, 0, 0)));

        initRecycler();
        setupGiphyListeners();
        initEmojiKeyboard();

    }

    /**
     * Installs the emoji picker, gives it a single page bound to the message input, and wires the
     * emoji button to switch between the picker and the soft keyboard.
     */
    private void initEmojiKeyboard() {
        AXEmojiManager.install(context , new AXIOSEmojiProvider(context));

        AXEmojiManager.enableDefaultEmojiRecentManager();
        AXEmojiManager.getEmojiViewTheme().setFooterEnabled(true);

        AXEmojiPager pager = new AXEmojiPager(context);
        AXEmojiView emojiView = new AXEmojiView(context);

        pager.addPage(emojiView, R.drawable.ic_emoticon);

        pager.setSwipeWithFingerEnabled(true);
        pager.setEditText(etMessage);

        axEmojiPopup = view.findViewById(R.id.publicChat_axEmojiLayout);
        axEmojiPopup.initPopupView(pager);

        ImageButton ibEmoji = view.findViewById(R.id.publicChat_ibEmoji);

        ibEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel, and if it ends up closed the keyboard is opened, so the
                // button swaps between the two.
                axEmojiPopup.toggle();
                if (!axEmojiPopup.isShowing()) {
                    axEmojiPopup.openKeyboard();
                }
            }
        });

        etMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text box closes the panel so the keyboard can take its place.
                if (axEmojiPopup.isShowing()) {
                    axEmojiPopup.hidePopupView();
                }
            }
        });

        axEmojiPopup.setPopupListener(new PopupListener() {
            @Override
            public void onViewHeightChanged(int height) {

            }

            @Override
            public void onShow() {
                // While the panel is open the button shows a keyboard icon, and it returns to the
                // smile icon on dismissal.
                ibEmoji.setImageResource(R.drawable.ic_baseline_keyboard_24);
            }

            @Override
            public void onKeyboardOpened(int keyBoardHeight) {

            }

            @Override
            public void onDismiss() {
                ibEmoji.setImageResource(R.drawable.ic_smile_white_24);
            }

            @Override
            public void onKeyboardClosed() {

            }
        });

    }

    private void toggleDrawButtonVisibility(boolean blnShow) {

        if (blnShow) {
            ibEditImage.setVisibility(View.VISIBLE);
        } else {
            ibEditImage.setVisibility(View.GONE);
        }
    }

    private void setupGiphyListeners() {
        // The button itself shows an animated logo loaded as a GIF.
        Glide.with(context).asGif().load(R.drawable.gph).into(ibGif);
        ibGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog with these settings is built on each tap, opening on the emoji tab
                // without a confirmation screen.
                GPHSettings settings = new GPHSettings();
                settings.setGridType(GridType.waterfall);
                settings.setTheme(GPHTheme.Light);
                settings.setMediaTypeConfig(new GPHContentType[]{
                        GPHContentType.recents, GPHContentType.emoji, GPHContentType.gif, GPHContentType.sticker, GPHContentType.text
                });
                settings.setShowConfirmationScreen(false);
                settings.setSelectedContentType(GPHContentType.emoji);
                settings.setUseBlurredBackground(false);

                giphyDialogFragment = GiphyDialogFragment.Companion.newInstance(settings);
                giphyDialogFragment.setGifSelectionListener(new GiphyDialogFragment.GifSelectionListener() {
                    @Override
                    public void onGifSelected(@NonNull Media media, @Nullable String searchTerm, @NonNull GPHContentType loadedContentType) {
                        // The downsized rendition is preferred and the original used if it has no
                        // URL; a missing rendition object makes requireNonNull throw.
                        gifUrl = Objects.requireNonNull(media.getImages().getDownsized()).getGifUrl();
                        if (gifUrl == null) {
                            gifUrl = Objects.requireNonNull(media.getImages().getOriginal()).getGifUrl();
                        }
                        if (gifUrl != null) {
                            // GIFs cannot be edited, so the edit button is hidden.
                            toggleDrawButtonVisibility(false);
                            Glide.with(context)
                                    .asGif()
                                    .load(gifUrl)
                                    .listener(new RequestListener<GifDrawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                            // The preview animation loops seven times.
                                            resource.setLoopCount(7);
                                            resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                                @Override
                                                public void onAnimationEnd(Drawable drawable) {
                                                    super.onAnimationEnd(drawable);

                                                }
                                            });
                                            return false;
                                        }
                                    })
                                    .placeholder(R.drawable.gph_logo_square_button)
                                    .into(ivGif);

                            btnRemoveGif.setVisibility(View.VISIBLE);
                            btnSendMessage.setVisibility(View.VISIBLE);
                            btnSendAudio.setVisibility(View.GONE);
                            // Cleared so the GIF is not treated as a picture by detectMessageType.
                            blnUploadImage = false;
                            rlGifInput.setVisibility(View.VISIBLE);
                            ivGif.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onDismissed(@NonNull GPHContentType selectedContentType) {

                    }

                    @Override
                    public void didSearchTerm(@NonNull String term) {

                    }
                });

                // The dialog is only shown while the fragment is attached to an activity.
                if (getActivity() != null) {
                    giphyDialogFragment.show(getActivity().getSupportFragmentManager(), getString(R.string.giphy_dialog));
                }

            }
        });

    }

    //endregion

    //region Initiate views and variables
    private void initRecycler() {

        // The adapter works on lstMessages directly and calls back into this fragment for its
        // actions.
        podChatAdapter = new MessageAdapter4(lstMessages, userId, podId, context, this);
        recyclerView = view.findViewById(R.id.fragment_chat_publico_rvMessagesList);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short chat at the bottom of the screen.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(podChatAdapter);
    }

    @Override
    public void onReplyMessage(Message message, int position) {
        determineReplyAction(message, position);
    }

    @Override
    public void onReplyClicked(int position, String replyKey) {
        // Jumps to the message a reply points at and highlights it; an unknown key returns after
        // highlight mode is already on.
        if (recyclerView != null) {
            isHighlightingMode = true;
            highlightPosition = position;
            if (!mKeys.contains(replyKey)) return;
            // The incoming position is replaced by the key's current index.
            int index = mKeys.indexOf(replyKey);
            highlightPosition = index;
            if (mKeys.size() > 0) {
                // The target row is placed 100 pixels below the top edge.
                linearLayoutManager.scrollToPositionWithOffset(index, 100);
            } else {
                linearLayoutManager.scrollToPositionWithOffset(index, 0);
            }
            podChatAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onEditMessage(Message message, int position) {
        // A position past the end of the list is ignored.
        if (position < mKeys.size()) {
            showEditDialog(message, position);
        }
    }

    @Override
    public void onItemSelectionChanged(int position, boolean isChecked) {
        prepareSelection(position, isChecked);
    }

    @Override
    public void onSelectionStarted(int position) {
        // Replaces the toolbar menu, hides the header and shows the selection count as the title.
        activityToolbar.getMenu().clear();
        activityToolbar.inflateMenu(R.menu.menu_action_mode);
        isInActionMode = true;
        Menu menu = activityToolbar.getMenu();
        if (menu.findItem(R.id.mnu_actionMode_delete) != null) {
            menu.findItem(R.id.mnu_actionMode_delete).setIcon(R.drawable.ic_delete_gray_24);
        }
        @NonNull ActionBar bar = Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar());
        bar.setDisplayHomeAsUpEnabled(true);
        podcastActivity.showHeader(false);
        podcastActivity.setTitleText(String.valueOf(counter));
    }

    @Override
    public void requestSharePermission() {
        requestWritePermission();
    }

    @Override
    public void onDeleteMessages(List<Message> messageList) {
        // The adapter's own delete action goes through the same removal as the toolbar delete.
        updatePrivateChatDatabase(messageList);
    }

    @Override
    public void onReportMessage(Message message) {
        reportMessage(message);
    }

    @Override
    public void onForwardMessage(int position) {
        forwardMessage(position);
    }

    @Override
    public void onAudioPlaying(boolean keepOn) {
        keepScreenOn(keepOn);
    }

    @Override
    public void requestVideoPermission() {
        requestReadPermission();
    }

    @Override
    public boolean isActionModeActive() {
        // the adapter's one-shot highlight, and the selection (action) mode PodcastActivity asks about
        return isInActionMode || isHighlightingMode;
    }

    @Override
    public void setActionModeActive(boolean highlight) {
        // Lets the adapter end its one-shot highlight.
        isHighlightingMode = highlight;
    }

    @Override
    public void onRevealMessage(String messageKey) {
        // the revealed message gets its own layout again
        int index = mKeys.indexOf(messageKey);
        if (index != -1) podChatAdapter.notifyItemChanged(index);
    }

    @Override
    public boolean hasPermission(MediaType permission) {
        // sharing writes a local copy; the other media are read from local files
        return permission == MediaType.ALL ? permissionToWriteExternal : permissionToReadExternal;
    }

    @Override
    public void onOpenProfile(Message message) {
        // Opens the sender's profile with their id and name.
        startActivity(new Intent(context, ViewAddFriendActivity.class)
                .putExtra("friendId", message.getUserId())
                .putExtra("name", message.getUserName()));
    }
    //endregion

    //region Toolbar selection methods
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Deletes the ticked messages, then restores the normal toolbar.
        if (item.getItemId() == R.id.mnu_actionMode_delete) {
            updatePrivateChatDatabase(selectedMessagesList);
            clearActionMode();
        } else if (item.getItemId() == R.id.mnu_ClearChat) {
            callConfirmClearDialog();
        } else if (item.getItemId() == R.id.mnu_auto_trans_radio) {
            // The check mark is flipped first, and the new state is saved per chat.
            item.setChecked(!item.isChecked());
            AppUtils.putBoolean(context, podId + "autoTrans", item.isChecked());
        }
        // Returns true for every item, so no other handler receives menu clicks while this
        // fragment is shown.
        return true;
    }

    private void callConfirmClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(null);
        builder.setMessage(R.string.delete_all_messages);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletes every message currently listed, which is at most what the listener has
                // loaded, plus the welcome row.
                updatePrivateChatDatabase(lstMessages);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }
    //endregion

    //region Recycler methods
    public void keepScreenOn(boolean on) {
        // Used by the adapter so the screen stays on while message audio plays.
        if (podcastActivity != null) {
            if (on) {
                podcastActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                podcastActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Forwards a message through ReceivingActivity: text is shared as plain text prefixed with the
     * localized "from" text and the sender's name, and media is shared with a MIME type chosen
     * from the message type.
     */
    public void forwardMessage(int position) {
        if (position >= lstMessages.size())
            return;
        Message message = lstMessages.get(position);
        if (message.getType().equals("Text")) {
            String textMessage = context.getString(R.string.from) + message.getUserName() + "\n" + message.getTextMessage();
            Intent intent = new Intent(context, ReceivingActivity.class)
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, textMessage)
                    .putExtra("fromStory", true);
            startActivity(intent);
        } else {
            String type;
            // Picture and GIF types share as images, audio as audio, and every other type, such as
            // Video or TextVideo, as video.
            switch (message.getType()) {
                case "Picture":
                case "TextPicture":
                case "Gif":
                case "TextGif":
                    type = "image/*";
                    break;
                case "Audio":
                    type = "audio/*";
                    break;
                default:
                    type = "video/*";
                    break;
            }

            // Marked forwarded, so deleting the copy later does not delete the shared storage
            // file.
            message.setForwarded(true);

            // keyPath defaults to the message's own key when it has none.
            if (message.getKeyPath() == null)
                message.setKeyPath(message.getMessage_key());

            Intent intent = new Intent(context, ReceivingActivity.class)
                    .setAction(Intent.ACTION_SEND)
                    .setType(type)
                    .putExtra("fromStory", true)
                    .putExtra("filePath", filePath)
                    .putExtra("isCompressed", isCompressed)
                    .putExtra("message", message);
            startActivity(intent);
        }
    }

    public void reportMessage(Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.confirm_report);
        // After the "reported" flag is set, one record per sender per chat is written under
        // report/<podId>/<senderId>, overwriting an earlier report against that sender.
        builder.setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> podChatRef.child(message.getMessage_key()).child("reported").setValue(true).addOnSuccessListener(aVoid -> {
            firebaseDatabase.getReference().child("report").child(podId).child(message.getUserId()).setValue(new Block(
                    message.getUserName(), message.getMessage_key(), 1));
            Toast.makeText(context, getString(R.string.message_reported), Toast.LENGTH_SHORT).show();
        }));
        builder.setNegativeButton(getString(R.string.No), (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create();
        builder.show();
    }

    public void hideEmojiPopup() {
        // The popup is created in initEmojiKeyboard, so this must not be called before initViews.
        axEmojiPopup.hidePopupView();
    }

    public boolean isEmojiPopupShowing() {
        return axEmojiPopup != null && axEmojiPopup.isShowing();
    }

    public boolean isInActionMode() {
        return isInActionMode;
    }

    /**
     * Removes each message's node, which onChildRemoved mirrors in the lists; for uploaded,
     * not-forwarded media it also deletes the storage file and then its thumbnail. The local
     * welcome row is removed here directly.
     */
    public void updatePrivateChatDatabase(List<Message> mSelectedMessages) {
        int size = mSelectedMessages.size();
        // An empty selection does nothing and shows no toast.
        if (size == 0) return;

        boolean hasWelcome = false;
        for (Message message : mSelectedMessages) {
            // The welcome row exists only locally, so it is skipped in the database loop.
            if (message.getMessage_key().equals("welcome")) {
                hasWelcome = true;
                continue;
            }

            podChatRef.child(message.getMessage_key()).removeValue();
            if (!message.getType().equals("Text")) {
                if (message.getFilePath() != null && message.isIsUploaded() && !message.isForwarded()) {
                    // getReferenceFromUrl throws for a URL outside Firebase Storage, such as a GIF
                    // link; that message's file is then left alone.
                    try {
                        StorageReference deletePicture = FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath());
                        deletePicture.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                // The thumbnail is only deleted once the main file's deletion has
                                // succeeded.
                                if (message.getVideoThumb() != null) {
                                    StorageReference deleteThumb = FirebaseStorage.getInstance().getReferenceFromUrl(message.getVideoThumb());
                                    deleteThumb.delete();
                                }
                            }
                        });
                    } catch (Exception ignored) {

                    }
                }
            }
        }

        // The welcome message is local only, so it is removed from the list directly
        if (hasWelcome) {
            // Its index is looked up by key because the list may have shifted.
            int index = mKeys.indexOf("welcome");
            lstMessages.remove(index);
            mKeys.remove(index);
            podChatAdapter.notifyItemRemoved(index);
        }

        String deleteMsg;
        // The count includes the welcome row, e.g. three selected messages show "3 " followed by
        // the plural text.
        if (mSelectedMessages.size() > 1)
            deleteMsg = mSelectedMessages.size() + " " + getString(R.string.messages_deleted);
        else
            deleteMsg = mSelectedMessages.size() + " " + getString(R.string.message_deleted);

        Toast toast = Toast.makeText(getContext(), deleteMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void prepareSelection(int MyAdapterPosition, boolean isChecked) {
        // Positions outside the list are ignored, so the counter only changes for real rows.
        if (MyAdapterPosition >= lstMessages.size() || MyAdapterPosition < 0)
            return;
        if (isChecked) {
            // On select
            selectedMessagesList.add(lstMessages.get(MyAdapterPosition));
            // The toolbar title shows the new count.
            updateCounter(++counter);
        } else {
            // On Deselect
            selectedMessagesList.remove(lstMessages.get(MyAdapterPosition));
            updateCounter(--counter);
            // Unticking the last message leaves selection mode.
            if (counter == 0) {
                clearSelection();
            }
        }
    }

    public void clearSelection() {
        clearActionMode();
        // A full refresh clears every row's check state.
        podChatAdapter.notifyDataSetChanged();
    }
    //endregion

    private void clearActionMode() {
        isInActionMode = false;
        activityToolbar.getMenu().clear();
        activityToolbar.inflateMenu(R.menu.menu_chat_options);
        // Restores the chat menu with the auto-translate entry and the podcast title, then resets
        // the selection.
        activityToolbar.getMenu().findItem(R.id.mnu_auto_trans_radio).setVisible(true);
        podcastActivity.setTitleText(podcast.getTitle());
        podcastActivity.showHeader(true);
        counter = 0;
        selectedMessagesList.clear();
    }

    private void updateCounter(int count) {
        podcastActivity.setTitleText(String.valueOf(count));
    }

    private void showEditDialog(Message message, int position) {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        View alertLayout = View.inflate(context, R.layout.alert_edit, null);
        EditText etMessage = alertLayout.findViewById(R.id.alertEdit_etMessage);
        Button btnCancel = alertLayout.findViewById(R.id.alertEdit_btnCancel);
        Button btnEdit = alertLayout.findViewById(R.id.alertEdit_btnEdit);

        // The key is read before the dialog opens, by the position the adapter gave.
        String messageKey = mKeys.get(position);
        // A previously edited text takes precedence over the original.
        String content = message.getEdit() == null ? message.getTextMessage() : message.getEdit();
        etMessage.setText(content);
        etMessage.setHint(content);

        // The dialog is only built while the activity is alive.
        if (getActivity() != null && !getActivity().isFinishing()) {
            builder = new AlertDialog.Builder(context);
            builder.setView(alertLayout);
            builder.create();
            alertDialog = builder.show();
            alertDialog.setCancelable(false);
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnCancel.setOnClickListener(view -> alertDialog.dismiss());
            btnEdit.setOnClickListener(view -> {
                String message1 = etMessage.getText().toString().trim();
                // Empty input shakes the field and stays open; unchanged text just closes; changed
                // text is saved and then closes.
                if (!message1.isEmpty()) {
                    if (!message1.equals(content)) {
                        updateMessage(messageKey, message1);
                    }
                    alertDialog.dismiss();
                } else {
                    etMessage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_left_right));
                    Toast.makeText(context, getString(R.string.error_msg_empty), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void updateMessage(String messageKey, String message) {
        // The edit is stored beside the original text, and the bookmark's message is replaced even
        // when the edited message is not the latest one.
        podChatRef.child(messageKey).child("edit").setValue(message);
        chatBookmarksReference.child("message").setValue(message);
    }

    //region Reply methods
    private void determineReplyAction(Message message, int position) {
        // Stored so every sender can record the replied row's position.
        adapterPosition = position;
        // Clears any icon left by a previous reply preview.
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Your own messages show the localized "you" instead of your name.
        if (!message.getUserId().equals(userId))
            tvReplyName.setText(message.getUserName());
        else
            tvReplyName.setText(getString(R.string.you));

        isMessageReply = true;
        // Hidden unless the type's builder shows media; a type without a case, such as
        // SongRequest, keeps the previous reply text.
        ivReplyMedia.setVisibility(View.GONE);
        switch (message.getType()) {
            case "Text":
                buildTextReply(message);
                break;
            case "TextPicture":
                buildTextPicReply(message);
                break;
            case "Picture":
                buildPicReply(message);
                break;
            case "TextVideo":
                buildTextVideoReply(message);
                break;
            case "Video":
                buildVideoReply(message);
                break;
            case "Audio":
                buildAudioReply(message);
                break;
            case "Gif":
            case "TextGif":
                buildGifReply(message);
                break;
        }

        rlReplyContainer.setVisibility(View.VISIBLE);
        // The senders read the details they copy from this field.
        replyMessage = message;
        etMessage.requestFocus();
        // Focus and the soft keyboard are brought up so the reply can be typed at once.
        imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    private void buildTextReply(Message message) {
        tvReplyMessage.setText(String.valueOf(Html.fromHtml(message.getTextMessage())));
    }

    private void buildAudioReply(Message message) {
        // The stored length is in milliseconds and formatted before display, e.g. "(0:05)" style
        // text after the localized word.
        String messageStr = getString(R.string.voice_message) + " (" + AppUtils.formatDuration(Integer.parseInt(message.getAudioLength())) + ")";
        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
        tvReplyMessage.setText(messageStr);
    }

    private void buildGifReply(Message message) {
        Glide.with(this).load(message.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
        // TextGif replies show their text, and plain GIFs the localized word for picture.
        if (message.getType().equals("TextGif")) {
            tvReplyMessage.setText(String.valueOf(Html.fromHtml(message.getTextMessage())));
        } else {
            tvReplyMessage.setText(getString(R.string.picture));
        }
    }

    private void buildPicReply(Message message) {
        Glide.with(context).load(message.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
        tvReplyMessage.setText(getString(R.string.picture));
    }

    private void buildTextPicReply(Message message) {
        Glide.with(context).load(message.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
        tvReplyMessage.setText(String.valueOf(Html.fromHtml(message.getTextMessage())));
    }

    private void buildVideoReply(Message message) {
        if (message.getVideoThumb() != null)
            Glide.with(context).load(message.getVideoThumb()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);

        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);

        // Video lengths are stored already formatted, so they are shown as they are.
        String reply = getString(R.string.video) + " (" + message.getVideoLength() + ")";
        tvReplyMessage.setText(reply);
    }

    private void buildTextVideoReply(Message message) {
        if (message.getVideoThumb() != null)
            Glide.with(context).load(message.getVideoThumb()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);

        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);

        String reply = message.getTextMessage() + " (" + message.getVideoLength() + ")";
        // The text and length are parsed as HTML together, so markup in the stored text is
        // rendered.
        tvReplyMessage.setText(Html.fromHtml(reply));
    }
    //endregion

    private void getExtras() {
        if (getArguments() != null) {
            // The podcast is required by almost every method; the user profile argument is
            // optional.
            podcast = getArguments().getParcelable("podcast");
            userId = getArguments().getString("userId");
            podId = getArguments().getString("id");
            if (getArguments().containsKey("userProfile"))
                user = getArguments().getParcelable("userProfile");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called again in case the receiver has not been built yet; it is registered for the
        // upload service's status actions on every start and unregistered on every stop.
        startBroadcastReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, MyUploadService.buildStatusFilter());
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Detaches the child listener, drops the queued timer and seekbar callbacks, and releases
        // the video player, recorder and audio player before the fragment is destroyed.
        if (mListener != null) {
            podChatRef.removeEventListener(mListener);
        }
        handler.removeCallbacksAndMessages(null);
        releaseVideoPlayer();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
