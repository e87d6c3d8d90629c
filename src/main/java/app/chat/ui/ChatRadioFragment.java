package app.chat.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import adapters.MessageAdapter;
import app.zenteno.com.chatmurcianys.classes.SongRequest;
import app.zenteno.com.chatmurcianys.enums.MediaType;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.services.FirebaseMessagingService;
import app.zenteno.com.chatmurcianys.classes.Message;
import com.aghajari.emojiview.view.AXEmojiPopupLayout;
import com.giphy.sdk.ui.views.GiphyDialogFragment;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorrifen.emojirain.EmojiRainLayout;
import com.nightonke.boommenu.BoomMenuButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import app.zenteno.com.chatmurcianys.photoClasses.EditImageActivity;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.OnBoomListener;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.twitter.TwitterEmojiProvider;
import java.util.Date;
import android.text.Html;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import com.google.android.gms.tasks.OnSuccessListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import android.media.MediaMetadataRetriever;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import app.zenteno.com.chatmurcianys.activities.RegisterActivity;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import android.os.Build;
import android.view.animation.Animation;
import app.zenteno.com.chatmurcianys.classes.User;
import java.util.concurrent.TimeUnit;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.animation.AnimationUtils;
import androidx.appcompat.content.res.AppCompatResources;
import com.aghajari.emojiview.AXEmojiManager;
import com.aghajari.emojiview.emoji.iosprovider.AXIOSEmojiProvider;
import com.aghajari.emojiview.listener.PopupListener;
import com.aghajari.emojiview.view.AXEmojiPager;
import com.aghajari.emojiview.view.AXEmojiView;
import com.amulyakhare.textdrawable.TextDrawable;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.TextInsideCircleButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.nightonke.boommenu.Util;
import android.graphics.drawable.Drawable;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import app.zenteno.com.chatmurcianys.classes.Block;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.themes.GPHTheme;
import com.giphy.sdk.ui.themes.GridType;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.storage.FirebaseStorage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.services.MyUploadService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Public chat of a radio: messages, media input, options menu, runtime permissions
 * and notification handling.
 */
public class ChatRadioFragment extends Fragment implements View.OnLongClickListener {

    private final static String TAG = "ChatPublicoFragment";

    private final static int PICK_IMAGE = 123;

    private final static int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private final static int REQUEST_WRITE_PERMISSION = 300;
    private final static int REQUEST_READ_PERMISSION = 310;
    private final static int EDIT_PICTURE = 146;
    private final static int REQUEST_CAMERA = 400;

    private String messageKey, messageType, userName, userId, sharedText, radioName, radioID,
            Logo, gifUrl, radioStream;
    /**
     * Sent with every reply as it stands; nothing here updates it.
     */
    private int adapterPosition;
    private DatabaseReference databaseReference, chatBookmarksReference, drMessages, radioChatReference;
    private FirebaseDatabase firebaseDatabase;
    private final List<Message> lstMessages = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    /**
     * Parallel to lstMessages: index i here is the key of the message at index i there, so every
     * insert, replace and remove must touch both lists at the same index.
     */
    private final ArrayList<String> mKeys = new ArrayList<>();
    private ChildEventListener mListener;
    private ImageButton btnSendMessage, fbScrollBottom, ibGif, ibEditImage, btnRemoveGif;
    /**
     * When true, typed text skips the link check, so no link warning can appear.
     */
    private boolean allowLink = false;
    // Updates the recording duration shown while an audio message is being recorded
    private final Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Only the time since startHTime is measured here. timeSwapBuff is added on top, so
            // earlier accumulated time still counts toward the total.
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            // Example: timeSwapBuff 60000 plus timeInMilliseconds 65400 gives 125 s, shown as "
            // 2:05". Minutes are space-padded to width 2 and seconds zero-padded.
            int secs = (int) ((timeSwapBuff + timeInMilliseconds) / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            String duration = String.format(Locale.getDefault(), "%2d", mins) + ":" +
                    String.format(Locale.getDefault(), "%02d", secs);
            tvAudioDuration.setText(duration);
            // Reposts itself with no delay, so the label refreshes on every pass through the
            // handler's queue. It keeps running until this callback is removed from handler.
            handler.postDelayed(this, 0);
        }
    };
    private Runnable runnable;
    private View view;
    private RecyclerView recyclerView;
    private ImageView ivGif, ivReplyMedia, ivReplyCancel, imgRecording, ivLoading;
    private LinearLayout llLoadingParent, llCurrentSong, llAudioRecordingStopped, llAudioRecordingStarted;
    private RelativeLayout rlGifInput, rlVideo, rlTextParent, rlAudioRecording, rlReplyContainer;
    private Context context;
    private ChatRadioActivities chatRadioActivities;
    private Toolbar activityToolbar;
    private InputMethodManager imm;
    private AlertDialog.Builder builder;
    private MessageAdapter publicMessageAdapter;
    private FrameLayout frameLayout;
    private TextView tvNoMessages, tvWarning, tvReplyMessage, tvReplyName, tvSong, tvCancelRecording,
            tvAudioLength, tvAudioDuration;
    private GiphyDialogFragment giphyDialogFragment;
    private ImageButton btnRemoveVideo, btnSendAudio, ibDeleteAudio, ibPlay;
    private SongRequest currentPetition;
    private Button btnLikeSong;
    private Uri sharedMediaUri;
    private Dialog dialog;

    private MediaRecorder mRecorder = null;
    private String mFileName = null;
    private File pictureFile = null, editedImage;

    private boolean permissionToRecordAccepted = false, permissionToWriteExternal = false,
            permissionToCamera = false, permissionToReadExternal = false;
    /**
     * The order is fixed. initializePermissions and the request helpers index this array as 0
     * record, 1 write, 2 camera and 3 read, so reordering it breaks them.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    private BoomMenuButton bmb;
    private AnimationDrawable animationDrawable;
    private BroadcastReceiver broadcastReceiver;
    private DatabaseReference ongoingSongRef;
    private final List<DatabaseReference> valueListenerRefs = new ArrayList<>();
    private final List<ValueEventListener> valueListeners = new ArrayList<>();
    private final int TAKE_PICTURE = 143;
    private final int REQUEST_RECORD_VIDEO = 144;
    private final int REQUEST_AUDIO = 145;
    private boolean mStartRecording = true;
    private boolean mPause = true;
    private final Handler handler = new Handler();
    private long timeInMilliseconds = 0L, timeSwapBuff = 0L, startHTime = 0L;
    private ExoPlayer videoPlayer;
    private String videoPath, filePath, mCurrentPhotoPath, phoneFilePath;
    /**
     * isFromGallery is set when the media came from the gallery; both send methods clear it after
     * a gallery send. isCompressed applies to the next video only; sendVideoMessage clears it after
     * writing. isScrolling is true while the user is away from the last message.
     */
    private boolean blnUploadImage = false, isVideoUpload = false, isMessageReply = false,
            isFromGallery = false, isSharing, isAdmin, isForwarding, isScrolling = false,
            firstStart = true, isInActionMode = false, isCompressed, isAudioPending;
    private final List<Message> selectedMessagesList = new ArrayList<>();
    /**
     * A bmbIndex of -1 means no menu action is waiting for a permission result.
     */
    private int bmbIndex = -1, counter = 0;
    private Message replyMessage, forwardedMessage;
    private AudioManager mAudioManager;
    private boolean isHighlightingMode = false;
    private MediaPlayer mediaPlayer = null;
    private boolean startPlaying = true, isVideoPlaying, isChatMAdmin, isModerator;
    private PlayerView playerView = null;
    private int highlightPosition, playingAudioLength;
    private String contentType = null;
    private AXEmojiPopupLayout axEmojiPopup;
    private String likedSong = "";
    private EmojiRainLayout emojiRainLayout;
    private String radioLink = "";
    private long allowNum = 1;
    private EditText etMessage;
    private AlphaAnimation fadeOut;
    private SeekBar seekBar;

    public boolean isSelectionActive() {
        return isInActionMode;
    }

    public boolean isAdminUser() {
        return isAdmin;
    }

    public boolean isEmojiShownState() {
        return isHighlightingMode;
    }

    public void setEmojiShown(boolean blnHighlight) {
        this.isHighlightingMode = blnHighlight;
    }

    public boolean isMediaTypeAllowed(MediaType type) {
        return permissionToReadExternal;
    }

    public boolean isAllMediaAllowed() {
        return permissionToWriteExternal;
    }

    private static void toggleKeyboardVisibility(Context context) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED toggles the keyboard's current state instead of only showing it. Nothing
            // happens if the service is unavailable.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must be a ChatRadioActivities, or attaching throws ClassCastException.
        chatRadioActivities = (ChatRadioActivities) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_chat_radio, container, false);
        }

        context = container.getContext();
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);//Menu
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat_options, menu);
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.mnu_auto_trans_radio);
        menuItem.setVisible(true);

        // The auto-translate check state is stored per radio, under the radio id followed by
        // "autoTrans".
        if (AppUtils.getPrefFlag(context, radioID + "autoTrans"))
            menuItem.setChecked(true);
        else
            menuItem.setChecked(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The item may be absent from the menu. Since this runs each time the menu is prepared,
        // visibility always follows the current isAdmin.
        if (menu.findItem(R.id.mnu_ClearChat) != null) {
            menu.findItem(R.id.mnu_ClearChat).setVisible(isAdmin);
        }
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted, so no permission flag changes.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case REQUEST_RECORD_AUDIO_PERMISSION:
                    // Indices follow the order used in requestRecordAudioPermission: [0] is
                    // RECORD_AUDIO and [1] is WRITE_EXTERNAL_STORAGE.
                    permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    permissionToWriteExternal = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    break;
                case REQUEST_CAMERA:
                    // requestCameraPermission asks for write first and camera second, so [0] is
                    // write and [1] is camera.
                    permissionToWriteExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    permissionToCamera = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    // bmbIndex other than -1 marks a menu action waiting on this grant. The menu
                    // is reopened only when both are granted, and the marker is reset so it is not
                    // reopened again.
                    if (bmbIndex != -1)
                        if (permissionToWriteExternal && permissionToCamera) {
                            bmb.boom();
                            bmbIndex = -1;
                        }
                    break;
                case REQUEST_WRITE_PERMISSION:
                    permissionToWriteExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permissionToWriteExternal) {
                        // A pending share takes precedence: it only shows a toast, and any pending
                        // bmbIndex stays as it is.
                        if (isSharing) {
                            isSharing = false;
                            Toast.makeText(context, this.getString(R.string.share_file), Toast.LENGTH_SHORT).show();
                        } else if (bmbIndex != -1) {
                            bmb.boom();
                            bmbIndex = -1;
                        }
                    }
                    break;
                case REQUEST_READ_PERMISSION:
                    permissionToReadExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (bmbIndex != -1)
                        if (permissionToReadExternal) {
                            bmb.boom();
                            bmbIndex = -1;
                        }
                    break;
            }
        }
    }

    private void initializePermissions() {
        // Refreshes every flag from the current grant state, independent of any earlier request
        // result.
        permissionToRecordAccepted = (ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED);
        permissionToWriteExternal = (ContextCompat.checkSelfPermission(context, permissions[1]) == PackageManager.PERMISSION_GRANTED);
        permissionToCamera = (ContextCompat.checkSelfPermission(context, permissions[2]) == PackageManager.PERMISSION_GRANTED);
        permissionToReadExternal = (ContextCompat.checkSelfPermission(context, permissions[3]) == PackageManager.PERMISSION_GRANTED);
    }

    public void requestFilePermission() {
        // The result arrives in onRequestPermissionsResult under REQUEST_READ_PERMISSION.
        requestPermissions(new String[]{permissions[3]},
                REQUEST_READ_PERMISSION);
    }

    public void launchMediaPicker() {
        requestPermissions(new String[]{permissions[1]},
                REQUEST_WRITE_PERMISSION);
    }

    private void requestCameraPermission() {
        // Write is requested before camera. The REQUEST_CAMERA branch depends on this order.
        requestPermissions(new String[]{permissions[1], permissions[2]},
                REQUEST_CAMERA);
    }

    private void requestRecordAudioPermission() {
        // Record is requested before write. The REQUEST_RECORD_AUDIO_PERMISSION branch depends on
        // this order.
        requestPermissions(new String[]{permissions[0], permissions[1]},
                REQUEST_RECORD_AUDIO_PERMISSION);
    }

    private void cancelNotification() {
        if (radioID == null) {
            // radioID is read lazily from the "Radio_ID" argument when it has not been set yet.
            radioID = this.getArguments().getString("Radio_ID");
        }
        int notificationID = AppUtils.getNotificationId(radioID);
        // -1 from AppUtils.getNotificationId is replaced by 0 before it is used as the notification id.
        if (notificationID == -1) {
            notificationID = 0;
        }
        AppUtils.cancelNotification(context, notificationID);
        // Passes the negative of this radio's total badge count, together with radioID.
        FirebaseMessagingService.setBadgeCount(context,
                -FirebaseMessagingService.getTotalBadgeCount(radioID), radioID);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activityToolbar = requireActivity().findViewById(R.id.chatRadioActivities_toolbar);

        //delete the previous listener to release resources
        if (mListener != null) {
            // onViewCreated can run again on the same instance when the view is rebuilt, and the
            // fields survive. Removing the old listener here, before step 4, detaches it from the
            // reference it was attached to, so the earlier listener does not keep delivering
            // messages.
            drMessages.removeEventListener(mListener);
        }

        //1. create an instance of twitter EmojiProvider
        EmojiManager.install(new TwitterEmojiProvider());

        //2. get the radio name and ID
        getExtras();

        //3. cancel user-specific notifications
        cancelNotification();

        //4. setup firebase
        setupFirebase();

        //5. load all the views
        initViews();

        //6. verify access and share permissions
        initializePermissions();

        //7. get the user name
        getUserName();

        //8. retrieve the messages of the group
        getMessages();

        //handle any shared or forwarded content
        if (messageType != null) {
            // This runs after initViews, initializePermissions and getUserName because it writes
            // to etMessage and the send buttons, checks permissionToWriteExternal, and forwarding
            // copies userName.
            initializeSharedData();
        }

        //9. start the broadcast receiver
        startBroadcastReceiver();

        // open the image editor for the current photo
        ibEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // make sure any edited image had been deleted
                deleteEditedImage();

                // Clearing the previous edited copy first keeps at most one edited image on disk
                // per editor session.
                Intent intent = new Intent(context, EditImageActivity.class);
                intent.putExtra("filePath", mCurrentPhotoPath);
                startActivityForResult(intent, EDIT_PICTURE);
            }
        });

        // determine whether the audio is playing or not
        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // determine which image to show if the audio is playing
                if (startPlaying) {
                    // The icon is chosen from startPlaying as it stands before onPlay() runs.
                    ibPlay.setBackgroundResource(R.drawable.ic_pause);
                } else {
                    ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
                }

                //play or pause the audio file
                onPlay();
            }
        });

        ibDeleteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //delete the selected audio file
                deleteRecording();

                //delete any saved audio file
                deleteRecordingPref();
            }
        });

        //set the swipe-reply view
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Drag is disabled (drag flags are 0), so rows are never reordered.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                //display the reply view and hide the reply card
                determineReplyAction(lstMessages.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition());

                // ItemTouchHelper leaves a swiped row off-screen. Notifying the change redraws it
                // in place, so a swipe only triggers a reply and never removes the message.
                publicMessageAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);


        //check when and where the user scrolls
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:

                        //check whether the last message is out of view
                        if (lstMessages.size() - 1 != getCurrentItem()) {

                            //prepare to scroll to the bottom
                            fbScrollBottom.setVisibility(View.VISIBLE);

                            //the user has scrolled up the list
                            isScrolling = true;
                        } else {

                            //make sure that the scroll button is hidden
                            fbScrollBottom.setVisibility(View.GONE);

                            //the user is at the bottom of the list
                            isScrolling = false;
                        }

                        //refresh the highlighted item in the list
                        if (isHighlightingMode) {
                            // highlightPosition is refreshed only once scrolling stops, so the
                            // highlight is drawn on the settled row.
                            publicMessageAdapter.notifyItemChanged(highlightPosition);
                        }

                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:

                        //the user is scrolling the list
                        isScrolling = true;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:

                        //prepare to scroll to the bottom if the last message is out of view
                        if (lstMessages.size() - 1 != getCurrentItem()) {
                            // Settling can only show the button. Hiding it and resetting
                            // isScrolling are left to the idle state.
                            fbScrollBottom.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        });

        // add the proper function to the scroll down view to send it to the end of the screen
        fbScrollBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //scroll to the end of the list
                recyclerView.scrollToPosition(lstMessages.size() - 1);

                //hide the end-view scroller
                fbScrollBottom.setVisibility(View.GONE);
            }
        });

        //set the proper onboomlistener to the bommenu
        bmb.setOnBoomListener(new OnBoomListener() {
            @Override
            public void onClicked(int index, BoomButton boomButton) {

                // ensure that the gif Link is reset to null
                if (gifUrl != null) {
                    clearMessagesImageView("Gif");
                }

                //do action based on the index of the boom button clicked
                switch (index) {
                    case 0:
                        // Index 0 is the camera, 1 the album, 2 video and 3 audio; these must
                        // match the menu's button order. Taking a picture or video needs both
                        // camera and storage permission.
                        boolean cameraAvailable = permissionToCamera && permissionToWriteExternal;
                        if (cameraAvailable) {

                            //remove the camera preview if still available
                            if (isVideoUpload || blnUploadImage) {
                                removeCapturedImageView();
                            }

                            //load the picture reviewer or edit
                            takePicture();
                            // Returning skips the permission request below, which runs only when
                            // permission is missing.
                            return;
                        }
                        bmbIndex = index;
                        requestCameraPermission();
                        break;
                    case 1:
                        if (permissionToWriteExternal) {

                            //remove the camera preview if still available
                            if (isVideoUpload || blnUploadImage) {
                                removeCapturedImageView();
                            }

                            //load the picture reviewer or edit
                            showAlbum();
                            return;
                        }
                        bmbIndex = index;
                        launchMediaPicker();
                        break;
                    case 2:
                        cameraAvailable = permissionToCamera && permissionToWriteExternal;
                        if (cameraAvailable) {

                            //remove the camera preview if still available
                            if (blnUploadImage || isVideoUpload) {
                                removeCapturedImageView();
                            }

                            //record a video and display
                            recordVideo();
                            return;
                        }
                        bmbIndex = index;
                        requestCameraPermission();
                        break;
                    case 3:

                        //remove the camera preview if still available
                        if (blnUploadImage || isVideoUpload) {
                            // Unlike the other buttons, the audio button removes the preview
                            // before the permission check, so the preview is cleared even when
                            // permission is then requested.
                            removeCapturedImageView();
                        }

                        //let the user select an audio file
                        if (permissionToReadExternal) {
                            Intent audio = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(Intent.createChooser(audio, getString(R.string.action_select_audio_file)), REQUEST_AUDIO);
                            return;
                        }
                        bmbIndex = index;
                        requestFilePermission();
                        break;
                }
            }

            @Override
            public void onBackgroundClick() {}

            @Override
            public void onBoomWillShow() {}

            @Override
            public void onBoomWillHide() {}

            @Override
            public void onBoomDidShow() {}

            @Override
            public void onBoomDidHide() {}
        });

        //catch the change on the edit text and anything typed
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                //show the send button while there is text to send
                if (!charSequence.toString().trim().isEmpty()) {
                    btnSendMessage.setVisibility(View.VISIBLE);
                    btnSendAudio.setVisibility(View.GONE);

                    //check if the link is allowed
                    if (!allowLink) {

                        //check for all allowed links
                        checkIsLink(charSequence.toString().trim());
                    }
                } else {
                    btnSendMessage.setVisibility(View.GONE);
                    btnSendAudio.setVisibility(View.VISIBLE);

                    //hide the warning message
                    tvWarning.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        //remove any attached gif
        btnRemoveGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCapturedImageView();
            }
        });

        //remove any attached video
        btnRemoveVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCapturedImageView();
            }
        });

        //remove the preview view for reply
        ivReplyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCapturedImageView();
            }
        });

        btnSendAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording needs both microphone and storage permission. Otherwise only the
                // request is made.
                if (permissionToRecordAccepted && permissionToWriteExternal) {
                    toggleAudioRecording();
                } else {
                    requestRecordAudioPermission();
                }
            }
        });

        // this method allows the user to cancel recording
        tvCancelRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRecording();
            }
        });

        // this method allows the user send the written message and recorded audio
        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //verify if there are no websites on the screen
                if (tvWarning.getVisibility() != View.VISIBLE) {
                    //1. get the text message
                    String typedMessage = etMessage.getText().toString().trim();

                    //2. get the type of message to send
                    detectMessageType(typedMessage);

                    return;
                }

                //notify the user with a shake of the warning
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(tvWarning);
            }
        });
    }

    /**
     * Verify if the entered message contains links that are not allowed
     *
     * @param receivedMessage the incoming message to verify
     */
    private void checkIsLink(String receivedMessage) {

        //loop through the message and look for allowed links
        for (String message : receivedMessage.split(" ")) {

            //check if the entered word is a link
            boolean hasLink = Patterns.WEB_URL.matcher(message).matches();

            if (hasLink) {

                //verify if the entered links are allowed
                if (!message.equals(radioLink)) {

                    //notify the user via a warning
                    tvWarning.setVisibility(View.VISIBLE);

                    //break the function
                    return;
                }

            } else {

                //hide the warning
                tvWarning.setVisibility(View.GONE);
            }
        }
    }

    private void showAlbum() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofAll())
                .setImageEngine(PickerConfig.createImageEngine())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .isDisplayCamera(true)
                .setCropEngine(PickerConfig.createCropEngine())
                .isGif(true)
                .isSelectZoomAnim(true)
                .isPreviewVideo(false)
                .isDirectReturnSingle(true) // 单选模式下是否直接返回，PictureConfig.SINGLE模式下有效
                .setSandboxFileEngine(PickerConfig.createSandboxEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // selectionMode(1) allows a single pick, so only the first entry is read.
                        if (result.size() > 0) {
                            LocalMedia media = result.get(0);
                            // A zero-size pick shows the error toast instead of being sent. An
                            // empty result list does nothing.
                            if (media.getSize() > 0) {

                                String mediaPath;
                                // Check if images have been edited or cropped
                                if ((media.getSandboxPath() != null && !media.getSandboxPath().isEmpty())) {
                                    mediaPath = media.getSandboxPath();
                                } else if ((media.getCutPath() != null && !media.getCutPath().isEmpty())) {
                                    mediaPath = media.getCutPath();
                                } else {
                                    mediaPath = media.getPath();
                                }

                                if (PictureMimeType.isHasAudio(media.getMimeType())) {
                                    getAudioData(Uri.fromFile(new File(mediaPath)));
                                } else {
                                    getGalleryPictureData(Uri.fromFile(new File(mediaPath)), false, media.getMimeType(), mediaPath);
                                }
                                return;
                            }
                            Toast.makeText(context, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancel() {}
                });
    }


    private void deleteEditedImage() {
        // make sure any edited image had been deleted
        if (editedImage != null && editedImage.delete()) {

            // Media Scanner scans the image again so as to remove any reference of the deleted editedImage.
            MediaScannerConnection.scanFile(context, new String[]{editedImage.getAbsolutePath()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            // The field is cleared only after the rescan completes, so until then
                            // it still points at the deleted file. If delete() fails, nothing is
                            // scanned and the field keeps the file.
                            editedImage = null;
                        }
                    });
        }
    }

    /**
     * This functions identifies the incoming file and does an action
     */
    private void initializeSharedData() {

        //verify if the incoming file is not a forwarded message
        if (forwardedMessage != null) {

            //run the forwarded message
            startForwarding();
            return;
        }

        //verify for storage permission
        if (permissionToWriteExternal) {

            //identify if a file path is present
            if (filePath != null) {

                //display the shared file
                switch (messageType) {
                    case "Picture":

                        displaySharedMedia(filePath, false);
                        return;
                    case "Video":

                        displaySharedMedia(filePath, true);
                        return;
                    case "Audio":

                        //enable audio pending
                        isAudioPending = true;
                        return;
                }
                return;
            }

            //proceed to display the shared content
            if (messageType != null) {
                switch (messageType) {
                    case "Text":

                        //display the message to the editText
                        etMessage.setText(sharedText.trim());

                        //hide the audio and display the send message
                        btnSendMessage.setVisibility(View.VISIBLE);
                        btnSendAudio.setVisibility(View.GONE);
                        return;
                    case "Picture":
                    case "Video":

                        getGalleryPictureData(sharedMediaUri, true, null, null);
                        return;
                    case "Audio":

                        //enable audio pending
                        isAudioPending = true;

                        // The audio path is resolved in order: the real path of sharedMediaUri, then the
                        // intent's "audioFile" extra, then a copy into the app folder.
                        filePath = getRealPathFromURI(context, sharedMediaUri);

                        //get the MIME type
                        contentType = getMimeType(filePath, sharedMediaUri);

                        //stop if the real path of the audio file was found
                        if (filePath != null && !filePath.isEmpty()) {
                            return;
                        }

                        //use the audio file path passed to the activity
                        if (chatRadioActivities.getIntent().hasExtra("audioFile")) {
                            filePath = chatRadioActivities.getIntent().getStringExtra("audioFile");

                            return;
                        }

                        //create a copy of the audioFile to the application folder
                        copyAudioFile();
                        break;
                }
            }
            return;
        }

        //enable the sharing operation
        isSharing = true;

        //request for file permissions
        launchMediaPicker();
    }

    /**
     * Prepares a forwarded message to be sent in this room
     */
    private void startForwarding() {

        // Forwarded text is placed in the input box for the user to send. It is not sent directly.
        if (forwardedMessage.getType().equals("Text")) {

            //add the text to the message editText
            etMessage.setText(forwardedMessage.getTextMessage().trim());

            //display the sms-send view and hide the audio button
            btnSendMessage.setVisibility(View.VISIBLE);
            btnSendAudio.setVisibility(View.GONE);
            return;
        }

        //check if the userID is acquired
        if (userId == null) {
            // getUid() returns null when no user is signed in, so userId can still be null after
            // this.
            userId = FirebaseAuth.getInstance().getUid();
        }

        //set the message time and the sender
        forwardedMessage.setMessageTime(new Date().getTime());
        forwardedMessage.setUserId(userId);

        //generate a new message key
        forwardedMessage.setMessage_key(radioChatReference.push().getKey());

        //set the user and receiver's name
        if (userName != null) {
            forwardedMessage.setUserName(userName);
        }

        forwardedMessage.setReceiverName(radioName);

        //set the receiverID
        forwardedMessage.setReceiverId(radioID);

        //mark the media as uploaded
        forwardedMessage.setUploaded(true);
    }

	// Re-posts forwardedMessage under its existing key in the radio chat, with the current user's
	// name. The bookmark is written and the list scrolled only after the message write succeeds.
	// Types not listed here, such as "Text", send nothing.
	private void sendMessage() {

		// A forwarded message keeps its content but is shown as sent by the current user.
		if (!forwardedMessage.getUserName().equals(userName)) {
			forwardedMessage.setUserName(userName);
		}

		switch (forwardedMessage.getType()) {
			case "Gif":
			case "TextGif":
				radioChatReference.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						// The label starts as the GIF placeholder string and is replaced by the
						// message's own text when it has one.
						final Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo,
								getString(R.string.gif), forwardedMessage.getType(), "");

						if (forwardedMessage.getTextMessage() != null) {
							bookmarks.setMessage(forwardedMessage.getTextMessage());
						}

						chatBookmarksReference.setValue(bookmarks);

						// Guarding on an empty list avoids scrolling to position -1.
						if (!lstMessages.isEmpty()) {
							recyclerView.scrollToPosition(lstMessages.size() - 1);
						}
					}
				});
				break;
			case "Audio":
				radioChatReference.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						// Audio bookmarks use a separate constructor that carries the audio length
						// instead of a label.
						final Bookmarks bookmarks = new Bookmarks("RadioChat", radioName, radioID, Logo,
								forwardedMessage.getAudioLength(), "Audio", 0, radioStream);

						chatBookmarksReference.setValue(bookmarks);
						if (!lstMessages.isEmpty()) {
							recyclerView.scrollToPosition(lstMessages.size() - 1);
						}
					}
				});

				break;
			case "Video":
			case "TextVideo":
				radioChatReference.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						final Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo,
								getString(R.string.video), forwardedMessage.getType(), "");

						if (forwardedMessage.getTextMessage() != null) {
							bookmarks.setMessage(forwardedMessage.getTextMessage());
						}

						chatBookmarksReference.setValue(bookmarks);

						if (!lstMessages.isEmpty()) {
							recyclerView.scrollToPosition(lstMessages.size() - 1);
						}
					}
				});

				break;
			case "Picture":
			case "TextPicture":
				radioChatReference.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						final Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo,
								getString(R.string.picture), forwardedMessage.getType(), "");

						if (forwardedMessage.getTextMessage() != null) {
							bookmarks.setMessage(forwardedMessage.getTextMessage());
						}

						chatBookmarksReference.setValue(bookmarks);

						if (!lstMessages.isEmpty()) {
							recyclerView.scrollToPosition(lstMessages.size() - 1);
						}
					}
				});
				break;
		}
	}

	// The display name of a content Uri (the picked file's name), or null when the provider has none.
	// Copies the picked audio into a local file and stores its absolute path in filePath. On any
	// exception filePath keeps its previous value and an error toast is shown.
	private void copyAudioFile() {
		try {
			final InputStream in = context.getContentResolver().openInputStream(sharedMediaUri);

			final String fileNameFromUri = AppUtils.getFileName(context, sharedMediaUri);

			final File audioFile;
			// A URI without a display name still gets a file, named from an empty base.
			if (fileNameFromUri == null) {
				audioFile = new File(getAudioFileName(""));
			} else {
				audioFile = new File(getAudioFileName(fileNameFromUri));
			}

			final OutputStream out = new FileOutputStream(audioFile);
			byte[] buf = new byte[1024];
			int len;
			// The loop stops at end of stream, where read returns -1.
			while ((in != null && (len = in.read(buf)) > 0)) {
				out.write(buf, 0, len);
			}

			out.close();
			// a missing input stream ends up in the error toast below
			in.close();

			// filePath is set only after the whole copy has finished and both streams are closed.
			filePath = audioFile.getAbsolutePath();
			// Makes the new file known to the media store. Nothing is done when the scan
			// completes.
			MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
		}
	}


	// startPlaying true means the next tap starts or resumes playback; false means it pauses.
	private void onPlay() {
		if (startPlaying) {
			startPlaying();
			startPlaying = false;
		} else {
			pausePlaying();
			startPlaying = true;
		}
	}

	// Pausing keeps the prepared player so a resume skips preparation. It also stops seek-bar
	// updates and gives up audio focus.
	private void pausePlaying() {

		if (mediaPlayer != null) {
			mediaPlayer.pause();

			handler.removeCallbacks(runnable);
			seekBar.setOnSeekBarChangeListener(null);

			ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
			startPlaying = true;
			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}
		} else {
			stopPlaying();
		}
	}

	// Unlike pause, this releases the player and resets the bar to 0, so playback restarts from
	// the beginning.
	private void stopPlaying() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;

			handler.removeCallbacks(runnable);
			seekBar.setOnSeekBarChangeListener(null);

			ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
			seekBar.setProgress(0);

			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}
		}
	}

	// The first call creates the player and prepares it asynchronously, and playback starts in
	// onPrepared. Later calls resume the existing paused player directly.
	private void startPlaying() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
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

		// Seek bar progress and MediaPlayer positions are both in milliseconds, so they map one to
		// one. Only drags by the user seek, so progress updates made in code don't loop back into
		// the player.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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

		// Starts at the seek bar's current progress, so a position dragged before the first play
		// is honoured. The bar's max is the track duration: a 90 s clip gives 90000.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				ChatRadioFragment.this.mediaPlayer.seekTo(seekBar.getProgress());
				ChatRadioFragment.this.mediaPlayer.start();
				mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				seekBar.setMax(mediaPlayer.getDuration());
				changeSeekbar();
			}
		});

		// Releasing and nulling the player here makes the next play go through a fresh prepare.
		// The length label is restored to the full clip length.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				ChatRadioFragment.this.mediaPlayer.release();
				ChatRadioFragment.this.mediaPlayer = null;

				handler.removeCallbacks(runnable);
				seekBar.setOnSeekBarChangeListener(null);

				ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
				seekBar.setProgress(0);
				tvAudioLength.setText(getAudioTime(playingAudioLength));

				if (mAudioManager != null) {
					mAudioManager.abandonAudioFocus(null);
				}

				startPlaying = true;
			}
		});
	}

	// Syncs the bar with the player. While the player is playing, it posts a runnable that calls
	// back into this method, so updates keep running until playback stops.
	private void changeSeekbar() {
		if (mediaPlayer != null) {
			seekBar.setProgress(mediaPlayer.getCurrentPosition());
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			runnable = new Runnable() {
				@Override
				public void run() {
					changeSeekbar();
					tvAudioLength.setText(getAudioTime(mediaPlayer.getCurrentPosition()));
				}
			};

			handler.postDelayed(runnable, 0);
		}
	}

	// Throws if the list has no layout manager. Returns RecyclerView.NO_POSITION when nothing is
	// visible.
	private int getCurrentItem() {
		final LinearLayoutManager layoutManager = (LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager());
		return layoutManager.findLastVisibleItemPosition();
	}

	// Branch order sets precedence. Plain text goes out only when no GIF, picture or video is
	// pending. A pending GIF wins over a picture or video, and a picture wins over a video. Empty
	// text with nothing pending sends nothing.
	private void detectMessageType(String messageText) {
		if (!messageText.isEmpty() && gifUrl == null && !blnUploadImage && !isVideoUpload) {
			sendTextMessage(messageText);
		} else if (gifUrl != null && !messageText.equals("")) {
			sendTextGifMessage(messageText);
		} else if (gifUrl != null) {
			sendGifMessage();
		} else if (blnUploadImage && messageText.equals("")) {
			sendPictureMessage();
		} else if (blnUploadImage) {
			sendTextPictureMessage(messageText);
		} else if (isVideoUpload && messageText.equals("")) {
			sendVideoMessage();
		} else if (isVideoUpload) {
			sendTextVideoMessage(messageText);
		}
	}

	private void sendTextVideoMessage(String messageText) {
		// push().getKey() only generates a unique key locally; nothing is written until setValue
		// below.
		messageKey = radioChatReference.push().getKey();
		Uri videoFileUri = Uri.fromFile(new File(videoPath));

		final String videoDuration = getMediaDuration(videoFileUri);

		// A video whose duration can't be read is not sent. Pending state such as the reply,
		// gallery flag and compression flag is left as it was.
		if (videoDuration == null) {
			Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			return;
		}

		final String replyUserId, replyUserName, replyMessageKey, replyMessageText,
				replyThumb, replyMediaDuration, replyMessageType, replyAudioTime, replyFileUri;

		final Message message;

		// video picked from the gallery
		if (isFromGallery) {
			// Each reply type fills different reply fields. Text types carry the stripped text,
			// pictures and GIFs carry the file path, videos carry thumbnail and length, and audio
			// carries formatted time. The second-to-last argument holds the file path for pictures
			// and GIFs and the thumbnail for videos.
			if (isMessageReply) {
				replyMessageType = replyMessage.getType();
				replyUserId = replyMessage.getUserId();
				replyUserName = replyMessage.getUserName();
				replyMessageKey = replyMessage.getMessage_key();

				switch (replyMessage.getType()) {
					case "Text":
						// Html.fromHtml turns stored markup into plain text for the reply preview.
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

						// The boolean after messageText is true only for gallery videos;
						// everything else matches the non-gallery branch.
						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								null, null);

						break;
					case "TextGif":
					case "TextPicture":
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

						replyFileUri = replyMessage.getFilePath();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								replyFileUri, null);

						break;
					case "Gif":
					case "Picture":
						replyFileUri = replyMessage.getFilePath();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								replyFileUri, null);

						break;
					case "Video":
						replyThumb = replyMessage.getVideoThumb();
						replyMediaDuration = replyMessage.getVideoLength();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								replyThumb, replyMediaDuration);

						break;
					case "Audio":
						// getAudioLength is a string; a non-numeric value throws
						// NumberFormatException here.
						replyAudioTime = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								null, replyAudioTime);

						break;
					default:
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
						replyThumb = replyMessage.getVideoThumb();
						replyMediaDuration = replyMessage.getVideoLength();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								true, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								replyThumb, replyMediaDuration);

						break;
				}

				clearMessagesImageView("Reply");
			} else {
				message = new Message(userId, userName, "TextVideo", radioName, radioID,
						messageKey, false, videoPath, messageText, true, mCurrentPhotoPath, videoDuration);
			}

			// The gallery flag is reset only on this branch; the other branch never sets it.
			isFromGallery = false;
		}
		// video not picked from the gallery
		else {

			if (isMessageReply) {

				replyMessageType = replyMessage.getType();
				replyUserId = replyMessage.getUserId();
				replyUserName = replyMessage.getUserName();
				replyMessageKey = replyMessage.getMessage_key();

				switch (replyMessage.getType()) {
					case "Text":
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								null, null);

						break;
					case "TextGif":
					case "TextPicture":
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

						replyFileUri = replyMessage.getFilePath();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								replyFileUri, null);

						break;
					case "Gif":
					case "Picture":
						replyFileUri = replyMessage.getFilePath();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								replyFileUri, null);

						break;
					case "Video":
						replyThumb = replyMessage.getVideoThumb();
						replyMediaDuration = replyMessage.getVideoLength();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								replyThumb, replyMediaDuration);

						break;
					case "Audio":
						replyAudioTime = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, null,
								null, replyAudioTime);

						break;
					default:
						replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
						replyMediaDuration = replyMessage.getVideoLength();
						replyThumb = replyMessage.getVideoThumb();

						message = new Message(userId, userName, "TextVideo", radioName, radioID,
								messageKey, false, videoPath, messageText,
								false, mCurrentPhotoPath, videoDuration, true,
								adapterPosition, replyUserName, replyUserId,
								replyMessageType, replyMessageKey, replyMessageText,
								replyThumb, replyMediaDuration);

						break;
				}

				clearMessagesImageView("Reply");

			} else {
				message = new Message(userId, userName, "TextVideo", radioName, radioID,
						messageKey, false, videoPath, messageText, false, mCurrentPhotoPath, videoDuration);
			}
		}

		// The compression flag must be set before the write so it is stored with the message.
		message.setCompressed(isCompressed);

		// The write is not awaited. The bookmark and input reset below run at once, whatever the
		// result.
		radioChatReference.child(messageKey).setValue(message);

		final Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo, messageText, "TextVideo", "");
		chatBookmarksReference.setValue(bookmarks);

		removeCapturedImageView();

		etMessage.setText("");
		etMessage.requestFocus();

		// Reset so the next video starts as uncompressed unless the flag is set again.
		isCompressed = false;
	}

    /**
     * Sends the video at videoPath as a message of type "Video". The duration is read first; if
     * that fails a toast is shown and nothing is written.
     */
    private void sendVideoMessage() {
        Message message;
        // push().getKey() only creates a unique key on the client, and nothing is stored until
        // setValue below. So the early return after a failed duration read leaves no entry behind.
        // The key goes into the field messageKey, which every send overwrites.
        messageKey = radioChatReference.push().getKey();
        String videoTotalTime;
        videoTotalTime = getMediaDuration(Uri.fromFile(new File(videoPath)));
        // A null here covers an unreadable file and a missing or non-numeric duration alike. The
        // return comes before any flag is reset, so isFromGallery, isCompressed and the reply
        // selection stay as they were and a retry sends with the same choices.
        if (videoTotalTime == null) {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isFromGallery) {

            if (isMessageReply) {

                // The replied message's type is what goes into replyKeyAuthor and into that
                // constructor slot. The switch below reads the same type again.
                String replyKeyAuthor = replyMessage.getType();
                String replyIdUsuario = replyMessage.getUserId();
                String replyName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();

                // Switching on a String throws NullPointerException when getType() is null, so a
                // reply needs a replyMessage with a type. Each case fills the last three arguments
                // differently: quoted text, a file path or thumbnail, and a length. Any of these a
                // type lacks is passed as null.
                switch (replyMessage.getType()) {

                    case "Picture": {

                        String replyFilePath = replyMessage.getFilePath();

                        // The ninth argument is true here and false in the matching camera case
                        // below, and it is the only argument that differs between them. The
                        // twelfth, true, marks a reply. It is followed by adapterPosition and the
                        // quoted message's fields.
                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "TextGif":
                    case "TextPicture": {

                        // Html.fromHtml removes the markup stored with the text before it is
                        // quoted. trim drops the spaces and line breaks the conversion can leave
                        // at either end.
                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "Gif": {

                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "Text": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                null,
                                null
                        );

                        break;

                    }

                    case "Audio": {

                        // The audio length is stored as an integer string and formatted here,
                        // while a video reply's length is passed on as stored. parseInt throws on
                        // null or non-numeric text. That exception is not caught and ends the send
                        // before anything is written or the reply preview is cleared.
                        String replyAudioLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                null,
                                replyAudioLength
                        );

                        break;

                    }

                    case "Video": {

                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                    // Any other type, including ones added later, sends text, video thumbnail and
                    // video length together. Whatever the getters return for that type, null
                    // included, is passed on as is.
                    default: {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                true,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                }

                // The reply fields were already copied into the message, so the reply preview can
                // be cleared before the write.
                clearMessagesImageView("Reply");

            } else {

                message = new Message(
                        userId,
                        userName,
                        "Video",
                        radioName,
                        radioID,
                        messageKey,
                        false,
                        videoPath,
                        true,
                        mCurrentPhotoPath,
                        videoTotalTime
                );

            }

            // The gallery choice is one-shot: the next send counts as camera unless the flag is
            // set again. The camera branch needs no reset because the flag is already false there.
            isFromGallery = false;

        } else {

            if (isMessageReply) {

                String replyKeyAuthor = replyMessage.getType();
                String replyIdUsuario = replyMessage.getUserId();
                String replyName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {

                    case "Picture": {

                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "TextPicture": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyImageUrl = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyImageUrl,
                                null
                        );

                        break;

                    }

                    case "Text": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                null,
                                null
                        );

                        break;

                    }

                    case "Audio": {

                        String replyAudioLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                null,
                                replyAudioLength
                        );

                        break;

                    }

                    case "Video": {

                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                    default: {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "Video",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                videoPath,
                                false,
                                mCurrentPhotoPath,
                                videoTotalTime,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(
                        userId,
                        userName,
                        "Video",
                        radioName,
                        radioID,
                        messageKey,
                        false,
                        videoPath,
                        false,
                        mCurrentPhotoPath,
                        videoTotalTime
                );

            }

        }

        // isCompressed is copied onto the message before it is written and cleared at the end of
        // the method. Each video therefore carries only the compression state set for it.
        message.setCompressed(isCompressed);

        // setValue runs asynchronously and its outcome is not observed. The bookmark write and
        // view cleanup go ahead whether or not this write succeeds.
        radioChatReference.child(messageKey).setValue(message);

        Bookmarks bookmarks = new Bookmarks(
                0,
                "RadioChat",
                radioName,
                radioID,
                radioStream,
                Logo,
                context.getString(R.string.video),
                "Video",
                ""
        );

        // setValue replaces the whole bookmark node, so after each send it holds only a summary of
        // that latest message. For a video the preview text is the localized R.string.video label,
        // since a video carries no user text.
        chatBookmarksReference.setValue(bookmarks);

        removeCapturedImageView();

        isCompressed = false;

    }

    /**
     * Returns the raw duration string in milliseconds, unformatted, e.g. "83500". It is null both
     * when reading throws, which shows a toast, and when the source has no duration, which shows
     * nothing. Callers must check for null in either case.
     */
    private String getAudioDuration(Uri video) {

        String duration = null;

        try {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), video);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();

        } catch (Exception e) {

            Toast.makeText(context, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();

        }

        return duration;

    }

    /**
     * Returns the formatted duration of the media at the Uri, or null on any failure. It shows no
     * message itself; sendVideoMessage turns null into its own error toast and stops.
     */
    private String getMediaDuration(Uri video) {

        String videoTotalTime;

        try {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), video);
            // extractMetadata gives the duration in milliseconds as text, or null when the source
            // has none. parseInt(null) then throws, so an unreadable source and a missing duration
            // both land in the catch and return null. Example: "83500" becomes 83500 and goes to
            // getAudioTime. Anything above 2147483647 ms, about 596 hours, overflows int and also
            // returns null.
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoTotalTime = getAudioTime(Integer.parseInt(time));
            retriever.release();

        } catch (Exception e) {

            videoTotalTime = null;

        }

        return videoTotalTime;

    }

    /**
     * Sends the picture at mCurrentPhotoPath with textMessage as its caption, as type
     * "TextPicture". There is no duration step here, and isCompressed is neither applied nor reset
     * on this path.
     */
    private void sendTextPictureMessage(String textMessage) {

        messageKey = radioChatReference.push().getKey();
        Message message;

        if (isFromGallery) {

            if (isMessageReply) {

                String replyKeyAuthor = replyMessage.getType();
                String replyIdUsuario = replyMessage.getUserId();
                String replyName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {

                    case "Picture": {

                        String replyFilePath = replyMessage.getFilePath();

                        // mCurrentPhotoPath fills both the eighth and the eleventh argument. The
                        // tenth mirrors isFromGallery and is the only argument that differs from
                        // the matching camera case.
                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "TextGif":
                    case "TextPicture": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "Gif": {

                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "Text": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                null,
                                null
                        );

                        break;

                    }

                    case "Audio": {

                        String replyAudioLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                null,
                                replyAudioLength
                        );

                        break;

                    }

                    case "Video": {

                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                    default: {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                true,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(
                        userId,
                        userName,
                        "TextPicture",
                        radioName,
                        radioID,
                        messageKey,
                        false,
                        mCurrentPhotoPath,
                        textMessage,
                        true,
                        mCurrentPhotoPath
                );

            }

            // One-shot like in sendVideoMessage: the next picture counts as camera unless the
            // gallery flag is set again.
            isFromGallery = false;

        } else {

            if (isMessageReply) {

                String replyKeyAuthor = replyMessage.getType();
                String replyIdUsuario = replyMessage.getUserId();
                String replyName = replyMessage.getUserName();
                String replyMessageKey = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {

                    //Respuesta a una imagen
                    case "Picture": {

                        String replyFilePath = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyFilePath,
                                null
                        );

                        break;

                    }

                    case "TextPicture": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyImageUrl = replyMessage.getFilePath();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyImageUrl,
                                null
                        );

                        break;

                    }

                    case "Text": {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                null,
                                null
                        );

                        break;

                    }

                    case "Audio": {

                        String replyAudioLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                null,
                                replyAudioLength
                        );

                        break;

                    }

                    case "Video": {

                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                null,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                    default: {

                        String replyMessageText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                        String replyVideoThumb = replyMessage.getVideoThumb();
                        String replyVideoLength = replyMessage.getVideoLength();

                        message = new Message(
                                userId,
                                userName,
                                "TextPicture",
                                radioName,
                                radioID,
                                messageKey,
                                false,
                                mCurrentPhotoPath,
                                textMessage,
                                false,
                                mCurrentPhotoPath,
                                true,
                                adapterPosition,
                                replyName,
                                replyIdUsuario,
                                replyKeyAuthor,
                                replyMessageKey,
                                replyMessageText,
                                replyVideoThumb,
                                replyVideoLength
                        );

                        break;

                    }

                }

                clearMessagesImageView("Reply");

            } else {

                message = new Message(
                        userId,
                        userName,
                        "TextPicture",
                        radioName,
                        radioID,
                        messageKey,
                        false,
                        mCurrentPhotoPath,
                        textMessage,
                        false,
                        mCurrentPhotoPath
                );

            }

        }

        // Asynchronous like the video write. The bookmark write and the input reset below do not
        // wait for it.
        radioChatReference.child(messageKey).setValue(message);

        Bookmarks bookmarks = new Bookmarks(
                0,
                "RadioChat",
                radioName,
                radioID,
                radioStream,
                Logo,
                textMessage,
                "TextPicture",
                ""
        );

        // Replaces the bookmark node like the video path, but here the preview text is the caption
        // itself.
        chatBookmarksReference.setValue(bookmarks);

        removeCapturedImageView();
        // Emptying and refocusing the input lets the next message be typed at once. It comes last
        // because the caption has already been copied into both the message and the bookmark.
        etMessage.setText("");
        etMessage.requestFocus();

    }

    /**
     * Sends a plain text message. When replying, a snapshot of the replied-to message is copied
     * into the new one, so the reply preview does not depend on the original later.
     */
    private void sendTextMessage(String message) {
        Message textMessage;
        if(isMessageReply) {
            String messageType = replyMessage.getType();
            String receiverName = replyMessage.getUserName();
            String receiverId = replyMessage.getUserId();
            String rePosition = replyMessage.getMessage_key();

            // A switch on a String throws NullPointerException if the replied-to message has no
            // type.
            switch (replyMessage.getType()) {
                case "Video": {
                    String reMediaLength = replyMessage.getVideoLength();
                    String reVideoThumbUrl = replyMessage.getVideoThumb();
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, null, reVideoThumbUrl, reMediaLength);
                    break;
                }

                case "Audio": {
                    // parseInt throws NumberFormatException if the stored audio length is null or
                    // not a plain integer, and the message is then never sent.
                    String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, null, null, reMediaLength);
                    break;
                }

                case "Text": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, reText, null, null);
                    break;
                }

                case "TextGif":
                case "TextPicture": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, reText, reFileUrl, null);
                    break;
                }

                case "Gif":
                case "Picture": {
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, null, reFileUrl, null);
                    break;
                }

                // Any other type copies text, video thumbnail and video length together, leaving
                // whichever the original lacks as null.
                default: {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reVideoThumbUrl = replyMessage.getVideoThumb();
                    String reMediaLength = replyMessage.getVideoLength();
                    textMessage = new Message(message, userName, userId, "Text", true, adapterPosition, receiverName, receiverId, messageType, rePosition, reText, reVideoThumbUrl, reMediaLength);
                    break;
                }
            }

            // Runs only after every field has been read from replyMessage.
            clearMessagesImageView("Reply");
        } else {
            textMessage = new Message(message, userName, userId, "Text");
        }

        // Text has no file to upload, so it is marked uploaded before it is written.
        textMessage.setUploaded(true);
        // Set after construction, so the stored receiver name is always the radio name, whatever
        // the constructor put there.
        textMessage.setReceiverName(radioName);
        // push() makes a new unique key here. Unlike the other senders, that key is not stored
        // inside the message itself.
        radioChatReference.push().setValue(textMessage);

        // The bookmark is written straight away without waiting for the message write. The gif
        // senders wait for success first.
        Bookmarks bookmarks = new Bookmarks("RadioChat", radioName, radioID, radioStream, Logo, message, "Text", 0);
        // setValue replaces the whole bookmark node, so only the latest message's summary is kept.
        chatBookmarksReference.setValue(bookmarks);

        etMessage.setText("");
        etMessage.requestFocus();
    }

    private void sendPictureMessage() {
        // The key is reserved before the message is built so the same key is stored in the message
        // and used as its node path.
        messageKey = radioChatReference.push().getKey();
        Message pictureMessage;
        // Gallery pictures keep their own phone path; camera shots reuse the captured photo path
        if(isFromGallery) {
            // A gallery pick with no phone path falls back to the captured photo path.
            if(phoneFilePath == null) {
                phoneFilePath = mCurrentPhotoPath;
            }
            if(isMessageReply) {
                String messageType = replyMessage.getType();
                String receiverName = replyMessage.getUserName();
                String receiverId = replyMessage.getUserId();
                String rePosition = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {
                    case "Video": {
                        String reMediaLength = replyMessage.getVideoLength();
                        String reVideoThumbUrl = replyMessage.getVideoThumb();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, reVideoThumbUrl, reMediaLength);
                        break;
                    }

                    case "Audio": {
                        String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, null, reMediaLength);
                        break;
                    }

                    case "Text": {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, null, null);
                        break;
                    }

                    case "TextGif":
                    case "TextPicture": {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reFileUrl = replyMessage.getFilePath();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, reFileUrl, null);
                        break;
                    }

                    case "Gif":
                    case "Picture": {
                        String reFileUrl = replyMessage.getFilePath();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, reFileUrl, null);
                        break;
                    }

                    default: {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoThumbUrl = replyMessage.getVideoThumb();
                        String reMediaLength = replyMessage.getVideoLength();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, reVideoThumbUrl, reMediaLength);
                        break;
                    }
                }
                clearMessagesImageView("Reply");
            } else {
                pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, true, phoneFilePath);
            }
            // Reset so the next picture defaults to the camera branch unless a new gallery pick
            // sets it again.
            isFromGallery = false;
        } else {
            if(isMessageReply) {
                String messageType = replyMessage.getType();
                String receiverName = replyMessage.getUserName();
                String receiverId = replyMessage.getUserId();
                String rePosition = replyMessage.getMessage_key();

                switch (replyMessage.getType()) {
                    case "Video": {
                        String reMediaLength = replyMessage.getVideoLength();
                        String reVideoThumbUrl = replyMessage.getVideoThumb();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, reVideoThumbUrl, reMediaLength);
                        break;
                    }

                    case "Audio": {
                        String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, null, reMediaLength);
                        break;
                    }

                    case "Text": {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, null, null);
                        break;
                    }

                    case "TextGif":
                    case "TextPicture": {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reFileUrl = replyMessage.getFilePath();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, reFileUrl, null);
                        break;
                    }

                    case "Gif":
                    case "Picture": {
                        String reFileUrl = replyMessage.getFilePath();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, null, reFileUrl, null);
                        break;
                    }

                    default: {
                        String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                        String reVideoThumbUrl = replyMessage.getVideoThumb();
                        String reMediaLength = replyMessage.getVideoLength();
                        pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath, true, adapterPosition,receiverName, receiverId, messageType, rePosition, reText, reVideoThumbUrl, reMediaLength);
                        break;
                    }
                }
                clearMessagesImageView("Reply");
            } else {
                pictureMessage = new Message(userId, userName, "Picture", radioName, radioID, messageKey, false, mCurrentPhotoPath, false, mCurrentPhotoPath);
            }
        }

        // Written under the key reserved above, so the stored message_key matches its node.
        radioChatReference.child(messageKey).setValue(pictureMessage);

        // A picture has no caption, so the bookmark shows the localized "picture" label.
        Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo, context.getString(R.string.picture), "Picture", "");
        chatBookmarksReference.setValue(bookmarks);

        removeCapturedImageView();
    }

    /**
     * Sends a gif with caption text. The gif itself is referenced by gifUrl, so the message is
     * marked uploaded at once.
     */
    private void sendTextGifMessage(String message) {
        messageKey = radioChatReference.push().getKey();
        Message textMessage = new Message();
        textMessage.setTextMessage(message);
        textMessage.setUserId(userId);
        textMessage.setUserName(userName);
        textMessage.setType("TextGif");
        textMessage.setReceiverName(radioName);
        textMessage.setReceiverId(radioID);
        textMessage.setMessage_key(messageKey);
        textMessage.setUploaded(true);
        // Device clock in milliseconds since the epoch, not a server timestamp.
        textMessage.setMessageTime(new Date().getTime());
        textMessage.setFilePath(gifUrl);
        if (isMessageReply) {
            textMessage.setReply(true);
            textMessage.setReType(replyMessage.getType());
            textMessage.setReSenderId(replyMessage.getUserId());
            textMessage.setReSenderName(replyMessage.getUserName());
            textMessage.setReMessageKey(replyMessage.getMessage_key());
            // The adapter position of the replied-to message is stored alongside its key.
            textMessage.setRePosition(adapterPosition);
            switch (replyMessage.getType()) {
                case "Video": {
                    // For a video reply this copies the file path, not the thumbnail used by the
                    // text and picture senders.
                    String reFileUrl = replyMessage.getFilePath();
                    String reMediaLength = replyMessage.getVideoLength();
                    textMessage.setReMediaLength(reMediaLength);
                    textMessage.setReFileUrl(reFileUrl);
                    break;
                }

                case "Gif":
                case "Picture": {
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage.setReFileUrl(reFileUrl);
                    break;
                }

                case "Audio": {
                    String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                    textMessage.setReMediaLength(reMediaLength);
                    break;
                }

                case "Text": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    textMessage.setReText(reText);
                    break;
                }

                case "TextGif":
                case "TextPicture": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage.setReText(reText);
                    textMessage.setReFileUrl(reFileUrl);
                    break;
                }

                default: {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reMediaLength = replyMessage.getVideoLength();
                    String reFileUrl = replyMessage.getFilePath();
                    textMessage.setReText(reText);
                    textMessage.setReMediaLength(reMediaLength);
                    textMessage.setReFileUrl(reFileUrl);
                    break;
                }
            }
            clearMessagesImageView("Reply");
        }

        // The bookmark only updates once the message write succeeds. On failure the previous
        // bookmark stays. The listener reads message, radioName and the other fields when it runs,
        // not when it is registered.
        radioChatReference.child(messageKey).setValue(textMessage).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo, message, "TextGif", "");
                chatBookmarksReference.setValue(bookmarks);
            }
        });

        // Input and preview are cleared immediately, before the write completes.
        removeCapturedImageView();
        etMessage.setText("");
        etMessage.requestFocus();
    }

    /**
     * Sends a gif with no caption. It is built like sendTextGifMessage but with type "Gif" and no
     * text.
     */
    private void sendGifMessage() {
        messageKey = radioChatReference.push().getKey();
        Message gifMessage;
        gifMessage = new Message();
        gifMessage.setUserId(userId);
        gifMessage.setUserName(userName);
        gifMessage.setType("Gif");
        gifMessage.setReceiverName(radioName);
        gifMessage.setReceiverId(radioID);
        gifMessage.setMessage_key(messageKey);
        gifMessage.setUploaded(true);
        gifMessage.setFilePath(gifUrl);
        gifMessage.setMessageTime(new Date().getTime());
        if (isMessageReply) {
            gifMessage.setReply(true);
            gifMessage.setReType(replyMessage.getType());
            gifMessage.setReSenderId(replyMessage.getUserId());
            gifMessage.setReSenderName(replyMessage.getUserName());
            gifMessage.setReMessageKey(replyMessage.getMessage_key());
            gifMessage.setRePosition(adapterPosition);
            switch (replyMessage.getType()) {
                case "Video": {
                    String reFileUrl = replyMessage.getFilePath();
                    String reMediaLength = replyMessage.getVideoLength();
                    gifMessage.setReMediaLength(reMediaLength);
                    gifMessage.setReFileUrl(reFileUrl);
                    break;
                }

                case "Gif":
                case "Picture": {
                    String reFileUrl = replyMessage.getFilePath();
                    gifMessage.setReFileUrl(reFileUrl);
                    break;
                }

                case "Audio": {
                    String reMediaLength = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                    gifMessage.setReMediaLength(reMediaLength);
                    break;
                }

                case "Text": {
                    // fromHtml can leave trailing newlines after paragraph markup. They are
                    // trimmed in these two cases, though not in the default case below.
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    gifMessage.setReText(reText);
                    break;
                }

                case "TextGif":
                case "TextPicture": {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage())).trim();
                    String reFileUrl = replyMessage.getFilePath();
                    gifMessage.setReText(reText);
                    gifMessage.setReFileUrl(reFileUrl);
                    break;
                }

                default: {
                    String reText = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                    String reMediaLength = replyMessage.getVideoLength();
                    String reFileUrl = replyMessage.getFilePath();
                    gifMessage.setReText(reText);
                    gifMessage.setReMediaLength(reMediaLength);
                    gifMessage.setReFileUrl(reFileUrl);
                    break;
                }
            }
            clearMessagesImageView("Reply");
        }

        radioChatReference.child(messageKey).setValue(gifMessage).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The context is read when the write succeeds, which may be after this call has
                // returned.
                Bookmarks bookmarks = new Bookmarks(0, "RadioChat", radioName, radioID, radioStream, Logo, context.getString(R.string.gif), "Gif", "");
                chatBookmarksReference.setValue(bookmarks);
            }
        });

        removeCapturedImageView();
    }

    private Uri mediaUri;

    /**
     * The flag is read before it is flipped, so true means this tap starts a recording and false
     * means it stops and uploads it.
     */
    private void toggleAudioRecording() {
        onRecord(mStartRecording);
        if (mStartRecording) {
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
        // Flipped after onRecord, so the next tap does the opposite of this one.
        mStartRecording = !mStartRecording;
    }

    /**
     * Only one preview is cleared per call, checked in this order: GIF, picture, video, reply.
     */
    private void removeCapturedImageView() {
        if (gifUrl != null) {
            clearMessagesImageView("Gif");
        } else if (blnUploadImage) {
            clearMessagesImageView("Picture");

            // Only private copies (gallery picks and edited images) are deleted; a camera photo
            // stays on disk. The media scan removes the deleted file from the gallery index.
            if (isFromGallery) {
                File file = new File(mCurrentPhotoPath);
                if (file.delete()) {
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                }
            }

            deleteEditedImage();
        } else if (isVideoUpload) {
            clearMessagesImageView("Video");
            releaseVideoPlayer();

            if (isFromGallery) {
                File file = new File(mCurrentPhotoPath);
                if (file.delete()) {
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                }
            }
        } else if (isMessageReply) {
            clearMessagesImageView("Reply");
        }
    }

    /**
     * The GIF case also closes a pending reply. The reply case leaves the send and microphone
     * buttons as they are.
     */
    private void clearMessagesImageView(String from) {
        switch (from) {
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
            case "Picture":
                ivGif.setImageBitmap(null);
                ivGif.setVisibility(View.GONE);
                btnRemoveGif.setVisibility(View.GONE);
                rlGifInput.setVisibility(View.GONE);
                blnUploadImage = false;
                btnSendMessage.setVisibility(View.GONE);
                btnSendAudio.setVisibility(View.VISIBLE);
                break;
            case "Video":
                rlVideo.setVisibility(View.GONE);
                isVideoUpload = false;
                btnSendMessage.setVisibility(View.GONE);
                btnSendAudio.setVisibility(View.VISIBLE);
                break;
            case "Reply":
                rlReplyContainer.setVisibility(View.GONE);
                isMessageReply = false;
                break;
        }
    }

    /**
     * The path is saved before the camera starts, because the result carries no data and
     * getCameraPictureData reads the photo from mCurrentPhotoPath. The FileProvider authority must
     * match the one the app declares, and write permission lets the camera app fill the file.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        pictureFile = AppUtils.createMediaFile(context, "Picture", "");
        mCurrentPhotoPath = pictureFile.getAbsolutePath();
        Uri pictureUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", pictureFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(takePictureIntent, TAKE_PICTURE);
    }

    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takeVideoIntent, REQUEST_RECORD_VIDEO);
    }

    /**
     * The name is looked up first under Users/<id>/info/name and then under Users/<id>/name. Only
     * when both are missing is the user sent back to registration. A cancelled read leaves
     * userName unchanged.
     */
    private void getUserName() {
        databaseReference.child("Users").child(userId).child("info").child("name").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists())
                            userName = snapshot.getValue(String.class);
                        else
                            databaseReference.child("Users").child(userId).child("name").
                                    addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            if (snapshot.exists())
                                                userName = snapshot.getValue(String.class);
                                            else{
                                                // no name stored: send the user back to registration
                                                AppUtils.putBoolean(chatRadioActivities, "registering", true);
                                                Intent properInfoIntent = new Intent(chatRadioActivities, RegisterActivity.class);
                                                // CLEAR_TASK together with NEW_TASK empties the back
                                                // stack, so the user cannot go back into the chat
                                                // without a name.
                                                properInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                                                // Tells the registration screen that the account
                                                // signed in with an email address.
                                                if(currentUser != null && currentUser.getEmail() != null)
                                                    properInfoIntent.putExtra("isEmail", true);
                                                startActivity(properInfoIntent);
                                                chatRadioActivities.finish();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {  }
                                    });
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {  }
                });
    }

    private String getAudioFileName(String audioName) {
        return AppUtils.createMediaFile(context, "Audio", audioName).getAbsolutePath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only EDIT_PICTURE checks data for null before using it.
        switch (requestCode) {
            case PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getData() != null) {
                        getGalleryPictureData(data.getData(), false, null, null);
                    }
                }
                break;
            case TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    getCameraPictureData();
                    toggleDrawButtonVisibility(true);
                }
                break;
            case REQUEST_RECORD_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getData() != null) {
                        getVideoData(data.getData());
                    }
                }
                break;
            case REQUEST_AUDIO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getData() != null) {
                        getAudioData(data.getData());
                    }
                }
                break;
            case EDIT_PICTURE: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The editor returns the path of its output in the "filePath" extra.
                    phoneFilePath = data.getStringExtra("filePath");
                    editedImage = new File(phoneFilePath);
                    getEditedImage(Uri.fromFile(editedImage));
                    toggleDrawButtonVisibility(true);
                }
                break;
            }
        }
    }

    private void toggleDrawButtonVisibility(boolean status) {
        if (status) {
            ibEditImage.setVisibility(View.VISIBLE);
        } else {
            ibEditImage.setVisibility(View.GONE);
        }
    }

    /**
     * The previous picture must be deleted first; if that fails, the method returns with no change
     * to the preview or state.
     */
    private void getEditedImage(Uri imageUri){
        if(pictureFile != null ) {
            if (pictureFile.delete())
                MediaScannerConnection.scanFile(context, new String[]{pictureFile.getAbsolutePath()}, null, null);
            else
                return;

            try {
                pictureFile = AppUtils.createMediaFile(context, "Picture", "");
                mCurrentPhotoPath = pictureFile.getAbsolutePath();

                // The edited image is decoded and re-encoded as JPEG at quality 60 into a new
                // private file, with its EXIF orientation copied over.
                Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                String imageOrientation = null;
                try (InputStream input = context.getContentResolver().openInputStream(imageUri)) {
                    ExifInterface ei;
                    ei = new ExifInterface(input);
                    imageOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

                    FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // True so that removing the preview deletes this private copy.
                    isFromGallery = true;

                    if (imageOrientation != null) {
                        ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
                        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, imageOrientation);
                        exifInterface.saveAttributes();
                    }

                    Glide.with(this).load(mCurrentPhotoPath).into(ivGif);
                    btnRemoveGif.setVisibility(View.VISIBLE);
                    blnUploadImage = true;
                    btnSendMessage.setVisibility(View.VISIBLE);
                    btnSendAudio.setVisibility(View.GONE);
                    rlGifInput.setVisibility(View.VISIBLE);
                    ivGif.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void getAudioData(Uri data) {
        String audioPath = getRealPathFromURI(getContext(), data);
        if (audioPath != null) {
            uploadAudio(audioPath);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The temp file name is created only after playback starts; a picked video with no resolvable
     * path shows an error toast instead.
     */
    private void getVideoData(Uri videoUri) {
        videoPath = getRealPathFromURI(getContext(), videoUri);
        if (videoPath != null) {
            isVideoUpload = true;
            isFromGallery = false;

            playVideo(videoUri);

            rlVideo.setVisibility(View.VISIBLE);
            btnSendMessage.setVisibility(View.VISIBLE);
            btnSendAudio.setVisibility(View.GONE);

            pictureFile = AppUtils.createMediaFile(context, "Video", "");
            mCurrentPhotoPath = pictureFile.getAbsolutePath();
        } else {
            Toast.makeText(getContext(), getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the legacy DATA column as a filesystem path. Any exception, including a query that
     * returns no cursor, gives an empty string and not null, so a null check on the result does
     * not catch that case.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Content URIs take their MIME type from the provider; any other scheme falls back to the file
     * extension of the url argument, lowercased before lookup.
     */
    private String getMimeType(String url, Uri uri) {
        String mediaType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mediaType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
            mediaType = fileExtension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase()) : null;
        }
        return mediaType;
    }

    private void getGalleryPictureData(Uri data, boolean blnIsOpenCamera, String type, String filePath) {
        // A caller-supplied type or filePath takes precedence; the lookups run only when one is
        // null.
        String mediaType = type != null ? type : getMimeType(getRealPathFromURI(getContext(), data), data);
        phoneFilePath = filePath == null ? getRealPathFromURI(context, data) : filePath;
        if (mediaType != null) {
            if (mediaType.toLowerCase().contains("image/")) {
                Bitmap bitmap;
                try {
                    pictureFile = AppUtils.createMediaFile(context, "Picture", "");
                    mCurrentPhotoPath = pictureFile.getAbsolutePath();
                    bitmap = android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), data);

                    String imageOrientation = null;
                    try {
                        // A GIF is copied byte for byte instead of going through Bitmap, because a
                        // Bitmap holds a single frame and re-encoding would drop the animation.
                        if (mediaType.toLowerCase().contains("gif")) {

                            // The copy only happens when the provider gives no file path;
                            // otherwise the preview and upload use the original file in place.
                            isFromGallery = false;
                            if (phoneFilePath == null || phoneFilePath.isEmpty()) {
                                InputStream input = context.getContentResolver().openInputStream(data);
                                File file = AppUtils.createMediaFile(context, "Gif", "");
                                OutputStream fileOutputStream = new FileOutputStream(file);

                                byte[] buf = new byte[1024];
                                int len;
                                // The loop ends on end of stream (-1) and also on a zero-length
                                // read.
                                while ((len = input != null ? input.read(buf) : 0) > 0) {
                                    fileOutputStream.write(buf, 0, len);
                                }
                                fileOutputStream.close();
                                input.close();
                                isFromGallery = true;
                                Uri uri = Uri.fromFile(file);
                                if (uri != null) {
                                    mediaUri = uri;
                                    phoneFilePath = file.getAbsolutePath();
                                }
                            }
                            // Drawing is disabled for GIFs, since the editor works on a still
                            // image.
                            toggleDrawButtonVisibility(false);
                            mCurrentPhotoPath = phoneFilePath;
                        } else {
                            toggleDrawButtonVisibility(true);
                            try (InputStream input = context.getContentResolver().openInputStream(data)) {
                                ExifInterface ei;
                                ei = new ExifInterface(input);
                                imageOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                            }

                            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
                            // PNG keeps its format; Bitmap.compress ignores the quality value for
                            // PNG, so 60 only affects the JPEG branch.
                            if (mediaType.toLowerCase().contains("/png")) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 60, fileOutputStream);
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            isFromGallery = true;

                            // Bitmap.compress writes no EXIF data, so the original orientation tag
                            // is copied onto the new file or the image would show unrotated.
                            if (imageOrientation != null) {
                                ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
                                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, imageOrientation);
                                exifInterface.saveAttributes();
                            }
                        }

                        Glide.with(context).load(mCurrentPhotoPath).into(ivGif);
                        btnRemoveGif.setVisibility(View.VISIBLE);
                        blnUploadImage = true;
                        btnSendMessage.setVisibility(View.VISIBLE);
                        btnSendAudio.setVisibility(View.GONE);
                        rlGifInput.setVisibility(View.VISIBLE);
                        ivGif.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.activity_result_null_image), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (mediaType.toLowerCase().contains("video/")) {
                try {
                    pictureFile = AppUtils.createMediaFile(context, "Video", "");
                    mCurrentPhotoPath = pictureFile.getAbsolutePath();

                    // Only the camera path copies content without a file path into a private file;
                    // a gallery pick uses phoneFilePath directly as videoPath.
                    if (blnIsOpenCamera) {
                        if (phoneFilePath == null || phoneFilePath.isEmpty()) {
                            InputStream input = context.getContentResolver().openInputStream(data);
                            File file = AppUtils.createMediaFile(context, "Video", "");
                            OutputStream fileOutputStream = new FileOutputStream(file);

                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = input != null ? input.read(buf) : 0) > 0) {
                                fileOutputStream.write(buf, 0, len);
                            }
                            fileOutputStream.close();
                            input.close();
                            Uri uri = Uri.fromFile(file);
                            if (uri != null) {
                                mediaUri = uri;
                                phoneFilePath = file.getAbsolutePath();
                                videoPath = phoneFilePath;
                            } else {
                                phoneFilePath = data.toString();
                                videoPath = AppUtils.getPath(context, data);
                                if (videoPath == null) {
                                    videoPath = data.toString();
                                }
                            }
                        } else {
                            videoPath = AppUtils.getPath(context, data);
                            if (videoPath == null) {
                                videoPath = data.toString();
                            }
                        }
                    } else {
                        videoPath = this.phoneFilePath;
                    }

                    isVideoUpload = true;
                    isFromGallery = true;

                    // The player is given the original URI, not the copied file, so playback does
                    // not depend on the copy succeeding.
                    playVideo(data);

                    rlVideo.setVisibility(View.VISIBLE);
                    btnSendMessage.setVisibility(View.VISIBLE);
                    btnSendAudio.setVisibility(View.GONE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void releaseVideoPlayer() {
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * Any existing PlayerView is removed before it is added again, so the frame never holds it
     * twice; the player and view are reused between calls.
     */
    private void playVideo(Uri data) {
        if (frameLayout != null && frameLayout.getChildCount() != 0) {
            frameLayout.removeView(playerView);
        }
        if (videoPlayer == null) {
            videoPlayer = new ExoPlayer.Builder(context).build();
        }
        if (playerView == null) {
            playerView = new PlayerView(context);
        }
        playerView.setPlayer(videoPlayer);

        frameLayout.addView(playerView);

        MediaItem mediaItem = MediaItem.fromUri(data);
        videoPlayer.setMediaItem(mediaItem);
        videoPlayer.prepare();
        // The video is prepared but not started, so the preview waits for the user to press play.
        videoPlayer.setPlayWhenReady(false);
        videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (isLoading) {
                    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
                } else {
                    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // The screen stays on only while a video is ready to play, and is released when
                // playback ends.
                if (state == Player.STATE_ENDED) {
                    playerView.setKeepScreenOn(false);
                    isVideoPlaying = false;
                } else if (state == Player.STATE_READY) {
                    isVideoPlaying = true;
                    playerView.setAlpha(1f);
                    playerView.setKeepScreenOn(true);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {

            }

        });
    }


    private void getCameraPictureData() {
        if (mCurrentPhotoPath == null) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);

        try {
            // The orientation is read before the file is overwritten, because the re-encoded JPEG
            // below carries no EXIF of its own.
            ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
            String imageOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // The camera wrote straight into pictureFile through the FileProvider URI, so this
            // overwrites that same file with a JPEG at quality 60.
            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();
            // False so that removing the preview keeps the camera photo on disk; gallery and
            // edited copies are deleted instead.
            isFromGallery = false;

            if (imageOrientation != null) {
                ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, imageOrientation);
                exifInterface.saveAttributes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.parse(mCurrentPhotoPath);

        Glide.with(context).load(mCurrentPhotoPath).into(ivGif);
        btnRemoveGif.setVisibility(View.VISIBLE);
        blnUploadImage = true;
        btnSendMessage.setVisibility(View.VISIBLE);
        btnSendAudio.setVisibility(View.GONE);
        rlGifInput.setVisibility(View.VISIBLE);
        ivGif.setVisibility(View.VISIBLE);

        // For a plain path, Uri.parse keeps it as the URI path, so getPath returns the same
        // absolute path that was written.
        MediaScannerConnection.scanFile(getContext(), new String[]{uri.getPath()}, null, null);
    }

    /**
     * Starting keeps the screen on for the length of the recording; stopping uploads the file at
     * mFileName.
     */
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            stopRecording();
            uploadAudio(mFileName);
        }
    }

    /**
     * MediaRecorder needs its setters in this order: source, output format, output file, encoder,
     * then prepare and start. A different order throws IllegalStateException.
     */
    private void startRecording() {
        mFileName = getAudioFileName("");

        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 96000 bit/s AAC at a 44100 Hz sample rate inside an MPEG-4 container.
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.prepare();

            mRecorder.start();

            // The uptime base for the elapsed-time display; the timer runnable is posted with no
            // delay so it shows at once.
            startHTime = SystemClock.uptimeMillis();
            handler.postDelayed(updateTimerThread, 0);

            startRecordingAnimation();
        } catch (Exception e) {
            mRecorder.release();
            mRecorder = null;
            mStartRecording = false;

            if(new File(mFileName).delete()){
                Toast audioToast = Toast.makeText(context, getString(R.string.error_audio_recording), Toast.LENGTH_LONG);
                audioToast.setGravity(Gravity.BOTTOM, 0, 0);
                audioToast.show();
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void startRecordingAnimation() {
        fadeOut = new AlphaAnimation(1f, 0f);
        // Fades from opaque to invisible over 600 ms and then reverses, so one full blink takes
        // 1.2 s and repeats until stopRecordingAnimation.
        fadeOut.setRepeatCount(Animation.INFINITE);
        fadeOut.setDuration(600);
        fadeOut.setRepeatMode(Animation.REVERSE);
        imgRecording.startAnimation(fadeOut);
    }

    private void stopRecordingAnimation() {
        imgRecording.clearAnimation();
        fadeOut.cancel();
        fadeOut.reset();
    }

    private void pauseRecording() {
        // Pause and resume exist only from API 24 (N). On older devices this method does nothing.
        // mPause true means pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mPause) {
                mRecorder.pause();
            } else {
                mRecorder.resume();
            }
        }
    }

    private void cancelRecording() {
        // Stopping first makes the recorder release the file before it is deleted.
        stopRecording();
        deleteRecording();
    }

    private void deleteRecording() {
        File file = new File(mFileName);
        // The UI is reset to the text input only when the file was actually removed.
        if (file.delete()) {
            Toast.makeText(context, getString(R.string.recording_deleted), Toast.LENGTH_SHORT).show();
            mStartRecording = true;
            btnSendAudio.setImageResource(R.drawable.ic_mic_white_30dp);
            rlTextParent.setVisibility(View.VISIBLE);
            rlAudioRecording.setVisibility(View.INVISIBLE);
            llAudioRecordingStarted.setVisibility(View.VISIBLE);
            llAudioRecordingStopped.setVisibility(View.INVISIBLE);
        }
    }

    private void deleteRecordingPref() {
        AppUtils.removeKey(context, "isRecording");
        AppUtils.removeKey(context, "recordingPath");
    }

    private void stopRecording() {
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example on a very short tap. The catch below then releases the recorder and
                // deletes the unusable file.
                mRecorder.stop();

                //Stop Timer.
                timeSwapBuff += timeInMilliseconds;
                handler.removeCallbacks(updateTimerThread);
                // The timer buffer is reset so the next recording's timer starts from zero.
                timeSwapBuff = 0L;

                mRecorder.release();
                // Nulling the recorder keeps a second stopRecording call from touching a released
                // recorder.
                mRecorder = null;
                stopRecordingAnimation();

                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                handler.removeCallbacks(updateTimerThread);
                stopRecordingAnimation();
                if (mRecorder != null) {
                    mRecorder.release();
                }
                mRecorder = null;
                mStartRecording = false;

                File file = new File(mFileName);
                if (file.delete()) {
                    Toast toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                }

                chatRadioActivities.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // mStartRecording is true when idle, ready to start a new recording. It is false while a
        // recording is running or a stopped one is waiting to be sent.
        if (!mStartRecording) {
            //Stop Recording if activity stops
            File file = new File(mFileName);
            // Only a file the recorder has written to is stopped and saved for restore. An empty
            // file keeps no saved path.
            if (file.length() != 0) {
                stopRecording();
                // Saving false here makes onResume rebuild the stopped-recording UI from
                // recordingPath.
                AppUtils.putBoolean(context, "isRecording", false);
                AppUtils.putString(context, "recordingPath", mFileName);
            }
        } else {
            AppUtils.removeKey(context, "isRecording");
        }

        stopMediaPlayer();
        if (isVideoPlaying) {
            releaseVideoPlayer();
        }
    }

    /**
     * This does nothing if the fragment has no activity reference.
     */
    public void keepScreenOn() {
        if (chatRadioActivities != null) {
            chatRadioActivities.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void allowScreenOff() {
        if (chatRadioActivities != null) {
            chatRadioActivities.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With nothing saved, the default true leaves the screen in the idle state.
        mStartRecording = AppUtils.getBoolean(context, "isRecording", true);

        if (!mStartRecording) {
            //Recover the recording path
            mFileName = AppUtils.getString(context, "recordingPath", "");
            btnSendAudio.setImageResource(R.drawable.ic_send_white_24dp);
            rlTextParent.setVisibility(View.GONE);
            rlAudioRecording.setVisibility(View.VISIBLE);
            llAudioRecordingStarted.setVisibility(View.GONE);
            llAudioRecordingStopped.setVisibility(View.VISIBLE);

            Uri audUri = Uri.fromFile(new File(mFileName));
            String audioLength = getAudioDuration(audUri);
            String audioLengthTime;
            if (audioLength != null) {
                // The duration string is in milliseconds, so it feeds both the playback length and
                // the formatted label.
                playingAudioLength = Integer.parseInt(audioLength);
                audioLengthTime = getAudioTime(Integer.parseInt(audioLength));
                tvAudioLength.setText(audioLengthTime);
            }
        }
    }

    private void uploadAudio(String audioFilePath) {
        String audioLength = getAudioDuration(Uri.fromFile(new File(audioFilePath)));
        Message message;
        if (audioLength != null) {
            //Do not send empty voice Messages
            if (Long.parseLong(audioLength) > 0) {
                // The key is generated on the client so it can be stored inside the message and
                // also used as its child path.
                messageKey = radioChatReference.push().getKey();
                if (isMessageReply) {
                    String messageType = replyMessage.getType();
                    String messageAuthor = replyMessage.getUserName();
                    String repliedMessageAuthorId = replyMessage.getUserId();
                    String parentKey = replyMessage.getMessage_key();
                    String textMessage;
                    String filePath;
                    String videoThumb;
                    String audioLengthTime;

                    // Copies a preview of the quoted message that matches its type. For Video and
                    // the default case, audioLengthTime carries the video length, not an audio
                    // length.
                    switch (replyMessage.getType()) {
                        case "Gif":
                        case "Picture":
                            filePath = replyMessage.getFilePath();
                            message = new Message(userId, userName, "Audio", false, audioFilePath, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, null, filePath, null);
                            break;
                        case "Video":
                            videoThumb = replyMessage.getVideoThumb();
                            audioLengthTime = replyMessage.getVideoLength();
                            message = new Message(userId, userName, "Audio", false, audioFilePath, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, null, videoThumb, audioLengthTime);
                            break;
                        case "Text":
                            // Html.fromHtml turns the stored markup into plain text for the quote.
                            textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                            message = new Message(userId, userName, "Audio", false, audioFilePath, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, textMessage, null, null);
                            break;
                        case "Audio":
                            audioLengthTime = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                            message = new Message(userId, userName, "Audio", false, audioFilePath, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, null, null, audioLengthTime);
                            break;
                        case "TextGif":
                        case "TextPicture":
                            textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                            filePath = replyMessage.getFilePath();
                            message = new Message(userId, userName, "Audio", false, audioFilePath, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, textMessage, filePath, null);
                            break;
                        default:
                            textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                            videoThumb = replyMessage.getVideoThumb();
                            audioLengthTime = replyMessage.getVideoLength();
                            message = new Message(userId, userName, "Audio", false, audioFilePath, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, textMessage, videoThumb, audioLengthTime);
                            break;
                    }
                    // This runs only after every reply field has been read from replyMessage.
                    clearMessagesImageView("Reply");
                } else {
                    message = new Message(userId, userName, "Audio", false, audioFilePath, radioName, messageKey, radioID, audioLength);
                }

                message.setContentType(contentType);
                // contentType applies to one message only, so it is cleared to keep it off the
                // next one.
                contentType = null;
                radioChatReference.child(messageKey).setValue(message);
                Bookmarks chat = new Bookmarks("RadioChat", radioName, radioID, Logo, audioLength, "Audio", 0, radioStream);
                // setValue replaces this user's bookmark for the radio with a summary of the
                // latest message.
                chatBookmarksReference.setValue(chat);
            } else {
                Toast.makeText(getContext(), getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, with minutes padded to width 2. For example 75000
     * gives " 1:15" and 605000 gives "10:05".
     */
    private String getAudioTime(int audiolength) {
        return String.format(Locale.getDefault(), "%2d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(audiolength),
                TimeUnit.MILLISECONDS.toSeconds(audiolength) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(audiolength)));
    }

    private void getExtras() {
        radioID = getArguments().getString("Radio_ID");
        radioName = getArguments().getString("Radio_Name");
        radioStream = getArguments().getString("Radio_Stream");
        Logo = getArguments().getString("Radio_Image");
        // The liked song is stored per radio under radioID + "like". It is removed when the
        // ongoing song is missing or fails the time check.
        likedSong = AppUtils.getString(context, radioID + "like", "");

        User user = getArguments().getParcelable("userProfile");
        if (user != null) {
            if (user.getName() != null)
                userName = user.getName();
        }

        // A forwarded message takes priority. Shared text, media and file extras are read only
        // when there is none.
        if (getArguments().containsKey("message")) {
            forwardedMessage = getArguments().getParcelable("message");
        } else if (getArguments().containsKey("messageType")) {
            messageType = getArguments().getString("messageType");

            if (getArguments().containsKey("Text")) {
                sharedText = getArguments().getString("Text");
            }

            if (getArguments().containsKey("Media")) {
                sharedMediaUri = getArguments().getParcelable("Media");
            }

            if (getArguments().containsKey("filePath")) {
                filePath = getArguments().getString("filePath");
                isCompressed = getArguments().getBoolean("isCompressed", false);
            }
        }

        // messageType is read even when a forwarded message is present.
        if (getArguments().containsKey("messageType")) {
            messageType = getArguments().getString("messageType");
        }
        
        // Hyphens are doubled before spaces become hyphens, so they stay distinguishable. For
        // example "Radio Sur-Este" becomes "Radio-Sur--Este".
        radioLink = "https://messaging.example/chat/" + radioName.replace("-", "--").replace(" ", "-");
    }

    /**
     * This must run after getExtras, because every path below is built from radioID.
     */
    private void setupFirebase() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReference = firebaseDatabase.getReference();
        drMessages = databaseReference.child("Chats").child(radioID);
        userId = mAuth.getUid();
        chatBookmarksReference = firebaseDatabase.getReference().child("Users").child(userId).child("Chat_Bookmarks").child(radioID);
        radioChatReference = firebaseDatabase.getReference().child("Chats").child(radioID);
        DatabaseReference adminReference = firebaseDatabase.getReference().child("Radio Stations").child(radioID).child("Administrators");
        // This call needs firebaseDatabase and userId, so it must come after both are assigned.
        initIsChatMAdmin();
        initIsModerator();

        // The listener stays attached while the view exists, so isAdmin follows live changes to the administrators list.
        listen(adminReference.child(userId), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isAdmin = snapshot.exists();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        ongoingSongRef = firebaseDatabase.getReference().child("Radio Stations").child(radioID).child("ongoing");
        listen(ongoingSongRef, new ValueEventListener() {
            // This is true only for the first snapshot, so setCurrentSong can tell the initial
            // load from later updates.
            boolean initialExecution = true;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    SongRequest chatPetition = snapshot.getValue(SongRequest.class);
                    if (chatPetition.getSong() != null || chatPetition.getArtist() != null) {
                        // When the request is more than five minutes old, the saved like for
                        // this radio is dropped instead of showing the song.
                        if (AppUtils.timeDifference(System.currentTimeMillis(), chatPetition.getTime()) <= 5 * 60000L) {
                            setCurrentSong(chatPetition, chatPetition.isIsPlaying(), initialExecution);
                        } else {
                            AppUtils.removeKey(context, radioID + "like");
                        }
                    }
                } else {
                    AppUtils.removeKey(context, radioID + "like");
                }

                if (initialExecution)
                    initialExecution = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        DatabaseReference allowLinkReference = firebaseDatabase.getReference().child("allowLink").child(radioID);
        listen(allowLinkReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.getValue() != null) {
                        // The value is cast to Long because Firebase returns whole numbers as
                        // Long.
                        allowNum = (Long) dataSnapshot.getValue();
                        // A value of 2 allows links for everyone. Any other non-zero value allows
                        // them only when the activity reports permission. A value of 0 or a
                        // missing node disallows them. && binds tighter than ||.
                        allowLink = allowNum == 2 || allowNum != 0 && chatRadioActivities.getHasPermission();
                    } else {
                        allowLink = false;
                    }
                } else {
                    allowLink = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Recomputes allowLink with the last allowNum when the permission changes, using the same rule
     * as the listener.
     */
    public void setAllowLink(boolean hasPermission) {
        allowLink = allowNum == 2 || allowNum != 0 && hasPermission;
    }

    private void initIsChatMAdmin() {
        DatabaseReference referenceIsAdmin = firebaseDatabase.getReference().child("App").child("cm-admin").child(userId);
        listen(referenceIsAdmin, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isChatMAdmin = snapshot.exists();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    public boolean isPrivilegedUser() {
        return isChatMAdmin;
    }

    // The room's moderators are listed under mod/{radioId}/{uid}, where the roles dialog adds them.
    private void initIsModerator() {
        listen(firebaseDatabase.getReference().child("mod").child(radioID).child(userId), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isModerator = snapshot.exists();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    public boolean isModerator() {
        return isModerator;
    }

    /**
     * The adapter revealed a reported message: its row is bound again, now with the message shown.
     */
    public void clearReported(String messageKey) {
        int index = mKeys.indexOf(messageKey);
        if (index != -1) publicMessageAdapter.notifyItemChanged(index);
    }

    /**
     * Expects view and context to be set already, and reads radioName, radioID and userName, so
     * those must be assigned before this runs.
     */
    private void initViews() {

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        emojiRainLayout = view.findViewById(R.id.publicChat_emojiRain);
        tvSong = view.findViewById(R.id.publicChat_tvSong);
        tvWarning = view.findViewById(R.id.publicChat_tvWarning);
        btnLikeSong = view.findViewById(R.id.publicChat_btnLikeSong);
        llCurrentSong = view.findViewById(R.id.publicChat_llCurrentSong);

        etMessage = view.findViewById(R.id.publicChat_etMoji);
        etMessage.setVisibility(View.VISIBLE);
        ibGif = view.findViewById(R.id.publicChat_ibGif);
        frameLayout = view.findViewById(R.id.publicChat_frameLayout);
        llLoadingParent = view.findViewById(R.id.publicChat_llLoadingParent);
        ivLoading = view.findViewById(R.id.publicChat_ivLoading);
        tvNoMessages = view.findViewById(R.id.chatPublico_tvNoMessages);
        // The cast requires the loading image's background to be an AnimationDrawable, otherwise
        // it throws ClassCastException.
        animationDrawable = (AnimationDrawable) ivLoading.getBackground();
        animationDrawable.start();
        bmb =  view.findViewById(R.id.bmb);


        //Views relacionadas con la respuesta a un mensaje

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

        //Vistas relacionadas con el input de la Gif
        rlGifInput = view.findViewById(R.id.fragment_chat_publico_rlGifInput);

        //Fin de vistas relacionadas con la respuesta a un mensaje
        publicMessageAdapter = new MessageAdapter(lstMessages, this, new MessageAdapter.MessageActionListener() {
            @Override
            public void onReplyMessage(Message message, int position) {

                determineReplyAction(message, position);

            }

            @Override
            public void onScrollToReply(int position,String messageId) {
                if (recyclerView!=null){
                    isHighlightingMode=true;
                    highlightPosition = position;
                    // The replied-to message is found by its key in mKeys, which lines up index
                    // for index with lstMessages. If the key is absent, highlightPosition keeps
                    // the tapped row and nothing scrolls.
                    if (mKeys.contains(messageId)){
                        int mPosition = mKeys.indexOf(messageId);
                        highlightPosition = mPosition;

                        if (mKeys.size()>0){
                            // The offset of 100 px places the target row below the top edge rather
                            // than flush against it.
                            linearLayoutManager.scrollToPositionWithOffset(mPosition,100);
                        }
                        else linearLayoutManager.scrollToPositionWithOffset(mPosition,0);
                        publicMessageAdapter.notifyItemChanged(mPosition);
                    }
                }
            }

            @Override
            public void onEditMessage(Message message, int position) {
                // showEditDialog reads mKeys.get(position), so a position past the loaded keys is
                // ignored here rather than throwing.
                if (position < mKeys.size()) showEditDialog(message, position);
            }
        });
        publicMessageAdapter.setStationId(radioID);


        recyclerView = view.findViewById(R.id.fragment_chat_publico_rvMessagesList);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end fills the list from the bottom, next to the input bar.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(publicMessageAdapter);
        // Keys and messages are cleared together to keep their indexes aligned for the reply and
        // edit lookups.
        mKeys.clear();
        lstMessages.clear();


        btnSendAudio = view.findViewById(R.id.fragment_chat_publico_btnSendAudio);
        btnSendMessage = view.findViewById(R.id.fragment_chat_publico_btnSendMessage);
        btnSendMessage.setVisibility(View.GONE);
        btnSendAudio.setVisibility(View.VISIBLE);

        btnRemoveGif = view.findViewById(R.id.fragment_chat_publico_btnRemoveGif);
        btnRemoveVideo = view.findViewById(R.id.chatPublico_ibRemoveVideo);
        ibEditImage = view.findViewById(R.id.publicChat_ibEditImage);

        ivGif = view.findViewById(R.id.fragment_chat_publico_gifImage);


        //Audio Playback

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

        //FAB
        bmb.clearBuilders();
        bmb.setButtonEnum(ButtonEnum.TextInsideCircle);
        bmb.setPiecePlaceEnum(PiecePlaceEnum.DOT_5_1);
        bmb.setButtonPlaceEnum(ButtonPlaceEnum.SC_5_1);

        Integer[] images = new Integer[]{R.drawable.ic_photo_camera,
                R.drawable.ic_gallery_white, R.drawable.ic_video_white_24dp, R.drawable.ic_mic_white_30dp, R.drawable.ic_cancel_white};

        String[] strings = new String[]{
                getString(R.string.action_take_picture),
                getString(R.string.gallery),
                getString(R.string.action_record_video),
                getString(R.string.upload_audio),getString(R.string.cancel)};

        Integer[] color = new Integer[]{
                R.color.live_blue,
                R.color.light_blue_green,
                R.color.colorPrimary,
                R.color.pink,
                R.color.colorAccent
        };

        // The piece count set above drives this loop, and each index reads images, strings and
        // color, so all three arrays need at least that many entries or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < bmb.getPiecePlaceEnum().pieceNumber(); i++) {
            TextInsideCircleButton.Builder builder = new TextInsideCircleButton.Builder()
                    .normalImageRes(images[i])
                    .normalText(strings[i])
                    .normalColorRes(color[i])
                    .textRect(new Rect(new Rect(Util.dp2px(15), Util.dp2px(56), Util.dp2px(65), Util.dp2px(72))))
                    .textPadding(new Rect(0, 0, 0, 0))
                    .textSize(10)
                    .textGravity(Gravity.CENTER)
                    .imageRect(new Rect(Util.dp2px(20), Util.dp2px(5), Util.dp2px(65), Util.dp2px(65)))
                    .imagePadding(new Rect(0, 0, 0, 0));
            bmb.addBuilder(builder);
        }

        setupGiphyListeners();
        initCurrentSongViews();
        initKeyboardListener();
        initEmojiKeyboard();
    }

    /**
     * Opens a dialog to change a message's text. position must index mKeys, because the key to
     * update is taken from there.
     */
    private void showEditDialog(Message message, int position){

        View mView = View.inflate(context,R.layout.alert_edit,null);
        final EditText etEdit = mView.findViewById(R.id.alertEdit_etMessage);
        final Button btnCancel = mView.findViewById(R.id.alertEdit_btnCancel);
        final Button btnEdit = mView.findViewById(R.id.alertEdit_btnEdit);

        String key = mKeys.get(position);
        String originalMessage = message.getTextMessage();
        // A message that was already edited opens with its latest text, and one never edited opens
        // with the original.
        String edit = message.getEdit()!=null ? message.getEdit() : originalMessage;

        etEdit.setText(edit);
        etEdit.setHint(edit);


        // Showing a dialog while the host activity is finishing can fail with a window token
        // error, so the dialog is only built when it is not.
        if (!chatRadioActivities.isFinishing()){
            final AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            mBuilder.setView(mView);
            AlertDialog mDialog = mBuilder.create();
            mDialog = mBuilder.show();
            // Back and outside taps do not close it, and only the two buttons do.
            mDialog.setCancelable(false);
            Window window = mDialog.getWindow();
            // The transparent window lets the layout's own background shape show. requireNonNull
            // throws if the dialog has no window.
            Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            AlertDialog finalMDialog = mDialog;
            btnCancel.setOnClickListener(v -> finalMDialog.dismiss());
            btnEdit.setOnClickListener(v -> {
                String charSequence = etEdit.getText().toString().trim();
                // Text that is blank after trimming is refused with a shake and a toast, and the
                // dialog stays open.
                if (charSequence.isEmpty()){
                    etEdit.startAnimation(AnimationUtils.loadAnimation(context,R.anim.shake_left_right));
                    Toast.makeText(context, getString(R.string.error_msg_empty), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Unchanged text closes the dialog without writing to the database.
                    if (!charSequence.equals(edit)){
                        updateMessage(key,charSequence);
                    }
                    finalMDialog.dismiss();
                }
            });
        }
    }

    private void updateMessage(String key,String edit){
        // The new text goes under the message's "edit" child, and the original text is left as it
        // is.
        radioChatReference.child(key).child("edit").setValue(edit);
        chatBookmarksReference.child("message").setValue(edit);
    }

    private void initEmojiKeyboard(){
        // Initialize AXEmojiManager
        AXEmojiManager.install(context, new AXIOSEmojiProvider(context));
        AXEmojiManager.enableDefaultEmojiRecentManager();
        AXEmojiManager.getEmojiViewTheme().setFooterEnabled(true);

        // Initialize the emoji pager
        AXEmojiPager emojiPager = new AXEmojiPager(context);
        emojiPager.addPage(new AXEmojiView(context), R.drawable.ic_emoticon);
        emojiPager.setSwipeWithFingerEnabled(true);

        // Bind the pager to the EditText
        emojiPager.setEditText(etMessage);

        // Initialize AXEmojiPopupLayout
        axEmojiPopup = view.findViewById(R.id.publicChat_axEmojiLayout);
        // Initialize Popup View
        axEmojiPopup.initPopupView(emojiPager);

        // Find the emoji button and set the listeners
        ImageButton ibEmoji = view.findViewById(R.id.publicChat_ibEmoji);
        ibEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                axEmojiPopup.toggle();
                // After toggling, if the emoji popup is now closed, the system keyboard is opened
                // so the user is never left without an input method.
                if (!axEmojiPopup.isShowing()) axEmojiPopup.openKeyboard();

            }
        });

        etMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field hides the emoji popup so it does not sit alongside the
                // soft keyboard.
                if (axEmojiPopup.isShowing()) axEmojiPopup.hidePopupView();

            }
        });

        axEmojiPopup.setPopupListener(new PopupListener() {
            @Override
            public void onDismiss() {
                // The icon shows what the button switches to. The smile icon appears when the
                // popup is closed.
                ibEmoji.setImageResource(R.drawable.ic_smile_white_24);
            }

            @Override
            public void onShow() {
                ibEmoji.setImageResource(R.drawable.ic_baseline_keyboard_24);

            }

            @Override
            public void onKeyboardOpened(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClosed() {

            }

            @Override
            public void onViewHeightChanged(int height) {

            }
        });
    }

    private void initCurrentSongViews(){
        // Only names longer than one character add their first letter as a falling tile, so a
        // one-letter name gets hearts only.
        if (userName!=null && userName.length() > 1){
            TextDrawable emoji = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.BLUE)
                    .height(60)
                    .width(60)
                    .endConfig()
                    .buildRect(userName.substring(0,1), 0);
            emojiRainLayout.addEmoji(emoji);
        }

        emojiRainLayout.setDuration(2000);
        emojiRainLayout.addEmoji(AppCompatResources.getDrawable(context,R.drawable.ic_heart_favorites));
        btnLikeSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiRainLayout.startDropping();
                // likedSong has to be non-null here. Comparing it with the song key allows one
                // like per song: a repeat tap on the same song only plays the rain.
                if (currentPetition!=null && !likedSong.equals(currentPetition.getKey())){

                    likedSong = currentPetition.getKey();
                    // The count comes from the locally held petition. For example, 4 likes shows 5
                    // and writes 5.
                    btnLikeSong.setText(String.valueOf(currentPetition.getLikes()+1));
                    ongoingSongRef.child("likes").setValue(currentPetition.getLikes()+1);
                    // Saving under radioID + "like" keeps the liked song separate for each radio.
                    AppUtils.putString(context,radioID+"like",likedSong);

                }
            }
        });
    }

    private void setCurrentSong(SongRequest song,boolean goOnline,boolean startNow){
        // Hides the song bar. song is not read in this case.
        if(!goOnline){
            llCurrentSong.setVisibility(View.GONE);
        }
        else {
            //Concatenate


            String songKey = song.getSong()!=null ? song.getSong() : "";
            songKey +=  song.getArtist()!=null ? ": "+ song.getArtist() : "";
            tvSong.setText(songKey);
            llCurrentSong.setVisibility(View.VISIBLE);
            currentPetition = song;
            // The like count is written to the button only when this user already liked the song.
            // Otherwise the button text is left unchanged.
            if (likedSong.equals(song.getKey())) btnLikeSong.setText(String.valueOf(song.getLikes()));
            // The rain plays only for a song that already has likes and only when startNow is
            // false.
            if (song.getLikes()!=0 && !startNow) emojiRainLayout.startDropping();
        }
    }

    private void setupGiphyListeners() {

        // The GIF button shows an animated GIF rather than a still icon.
        Glide.with(context).asGif().load(R.drawable.gph).into(ibGif);
        ibGif.setOnClickListener(view -> {
            GPHSettings settings = new GPHSettings();
            settings.setGridType(GridType.waterfall);
            settings.setTheme(GPHTheme.Light);
            settings.setMediaTypeConfig(new GPHContentType[] {
                    GPHContentType.recents, GPHContentType.emoji, GPHContentType.gif, GPHContentType.sticker, GPHContentType.text
            });
            settings.setShowConfirmationScreen(false);
            settings.setSelectedContentType(GPHContentType.emoji);
            settings.setUseBlurredBackground(false);

            giphyDialogFragment = GiphyDialogFragment.Companion.newInstance(settings);
            giphyDialogFragment.setGifSelectionListener(new GiphyDialogFragment.GifSelectionListener() {


                @Override
                public void onDismissed(@Nullable GPHContentType gphContentType) {

                }

                @Override
                public void didSearchTerm(@NonNull String s) {

                }

                @Override
                public void onGifSelected(@NonNull Media media, @Nullable String s, @NonNull GPHContentType gphContentType) {

                    // The downsized rendition is preferred and the original is the fallback.
                    // requireNonNull throws if the images or the chosen rendition are missing,
                    // rather than skipping the GIF.
                    gifUrl = Objects.requireNonNull(Objects.requireNonNull(media.getImages()).getDownsized()).getGifUrl();
                    if (gifUrl == null) {
                        gifUrl = Objects.requireNonNull(Objects.requireNonNull(media.getImages()).getOriginal()).getGifUrl();
                    }
                    // When neither rendition has a URL, the input area is left unchanged.
                    if (gifUrl != null) {
                        toggleDrawButtonVisibility(false);
                        Glide.with(context).asGif().load(gifUrl).listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<GifDrawable> target, boolean b) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable drawable, Object o, Target<GifDrawable> target, DataSource dataSource, boolean b) {
                                // The selected GIF stops after 7 loops instead of animating
                                // without end.
                                drawable.setLoopCount(7);
                                drawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        super.onAnimationEnd(drawable);
                                    }
                                });
                                // Returning false lets Glide still place the drawable into ivGif.
                                return false;
                            }
                        }).placeholder(R.drawable.gph_logo_square_button).into(ivGif);
                        btnRemoveGif.setVisibility(View.VISIBLE);
                        btnSendMessage.setVisibility(View.VISIBLE);
                        // With a GIF attached, the send button replaces the audio button.
                        btnSendAudio.setVisibility(View.GONE);
                        // Cleared so that the pending attachment is a GIF, not an image upload.
                        blnUploadImage = false;
                        rlGifInput.setVisibility(View.VISIBLE);
                        ivGif.setVisibility(View.VISIBLE);
                    }
                }
            });

            giphyDialogFragment.show(chatRadioActivities.getSupportFragmentManager(), getString(R.string.giphy_dialog));
        });
        }


    private void determineReplyAction(Message m, int pos) {
        this.adapterPosition = pos;
        // The reply bar is reused between replies, and the text builders set no icon, so the
        // previous icon is cleared first.
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        if (!m.getUserId().equals(userId)) {
            tvReplyName.setText(m.getUserName());
        } else {
            tvReplyName.setText(getString(R.string.you));
        }
        isMessageReply = true;

        // Hidden first so that only the media builders, which set it visible again, show a
        // preview.
        ivReplyMedia.setVisibility(View.GONE);
        // Text and SongRequest share one builder, as do Gif and TextGif, by falling through to the
        // next case.
        switch (m.getType()) {
            case "Picture":
                // picture
                buildPicReply(m);
                break;
            case "Text":
                // text
            case "SongRequest":
                // Song request
                buildTextReply(m);
                break;
            case "Gif":
                // Gif
            case "TextGif":
                // Gif with text
                buildGifReply(m);
                break;
            case "Video":
                // video
                buildVideoReply(m);
                break;
            case "Audio":
                // audio
                buildAudioReply(m);
                break;
            case "TextPicture":
                // Text/picture message
                buildTextPicReply(m);
                break;
            case "TextVideo":
                // Text/video message
                buildTextVideoReply(m);
                break;
            default:
                break;
        }
        rlReplyContainer.setVisibility(View.VISIBLE);

        // Stored after the preview is built, so it always matches what the reply bar shows.
        replyMessage = m;
        etMessage.requestFocus();
        imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    public void reportMessage(Message m) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.confirm_report);
        // The report entry is written only after the message is flagged as reported. It is stored
        // under the room and the sender's user id, so a later report of the same user replaces the
        // earlier one.
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> radioChatReference.child(m.getMessage_key()).child("reported").setValue(true).addOnSuccessListener(aVoid -> {
            firebaseDatabase.getReference().child("report").child(radioID).child(m.getUserId()).setValue(new Block(m.getUserName(),m.getMessage_key(),1));
            Toast.makeText(context, getString(R.string.message_reported), Toast.LENGTH_SHORT).show();
        }));
        builder.setNegativeButton(getString(R.string.No), (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    private void buildGifReply(Message m) {
        Glide.with(this).load(m.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        // TextGif shows its caption; a plain Gif shows the picture label.
        if (m.getType().equals("TextGif")) {
            // Converting to String drops the HTML formatting, so the preview shows plain text.
            tvReplyMessage.setText(String.valueOf(Html.fromHtml(m.getTextMessage())));
        } else {
            tvReplyMessage.setText(getString(R.string.picture));
        }
    }

    private void buildTextVideoReply(Message m) {
        // The thumbnail is loaded only when present; the media view is made visible either way.
        if (m.getVideoThumb() != null) {
            Glide.with(context).load(m.getVideoThumb()).into(ivReplyMedia);
        }
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        String replyText = m.getTextMessage() + " (" + m.getVideoLength() + ")";
        // The Spanned result is passed straight to the view, so HTML formatting in the text stays
        // in the preview, unlike the text and picture replies.
        tvReplyMessage.setText(Html.fromHtml(replyText));
    }

    private void buildVideoReply(Message m) {
        if (m.getVideoThumb() != null) {
            Glide.with(context).load(m.getVideoThumb()).into(ivReplyMedia);
        }
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        String replyText = getString(R.string.video) + " (" + m.getVideoLength() + ")";
        tvReplyMessage.setText(replyText);
    }

    private void buildTextPicReply(Message m) {
        Glide.with(context).load(m.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        tvReplyMessage.setText(String.valueOf(Html.fromHtml(m.getTextMessage())));
    }

    private void buildPicReply(Message m) {
        Glide.with(context).load(m.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        tvReplyMessage.setText(getString(R.string.picture));
    }

    /**
     * No media preview is shown for audio; it stays hidden because determineReplyAction hides it
     * before building the reply.
     */
    private void buildAudioReply(Message m) {
        // getAudioLength must hold a whole number as text; Integer.parseInt throws
        // NumberFormatException on null, empty or non-numeric values.
        String replyText = getString(R.string.voice_message) + " (" + getAudioTime(Integer.parseInt(m.getAudioLength())) + ")";
        Drawable answerPic = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(answerPic,null,null,null);
        tvReplyMessage.setText(replyText);
    }

    private void buildTextReply(Message m) {
        tvReplyMessage.setText(String.valueOf(Html.fromHtml(m.getTextMessage())));
    }

    private void sendWelcomeMessage() {
        // show the welcome message at most once every 30 minutes per room
        String key = radioID + "welcome";
        boolean welcomeTime;
        // get the last time the welcome check was done
        Date getFavDate = new Date(Long.parseLong(AppUtils.getString(context, key, "0")));
        Date currentDate = new Date(System.currentTimeMillis());
        AppUtils.putString(context, key, String.valueOf(currentDate.getTime()));

        if (getFavDate.getTime() != 0) {
            // skip the welcome message if the last check was less than 30 minutes ago
            welcomeTime = (currentDate.getTime() - getFavDate.getTime()) >= 1800000;
        } else {
            welcomeTime = true;
        }

        if (welcomeTime) {
            // The welcome text is read once per check and is not kept in sync; later edits to it
            // only show on a later welcome.
            firebaseDatabase.getReference().child("Radio Stations").child(radioID).child("info").child("welcome").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // get custom welcome
                        String message = userName + "\n" + snapshot.getValue(String.class);
                        Message m = new Message(message, radioName, radioID, "Text");
                        m.setMessage_key("welcome");
                        // mKeys and lstMessages are appended together so that a key and its
                        // message sit at the same index, which the insert notification relies on.
                        mKeys.add("welcome");
                        lstMessages.add(m);
                        // indexOf returns the first "welcome" entry in mKeys.
                        publicMessageAdapter.notifyItemInserted(mKeys.indexOf("welcome"));
                        recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                    } else {
                        // generated welcome
                        String message = "\uD83D\uDC4B" + context.getResources().getString(R.string.welcome) + " " + userName + "\uD83D\uDC4B";
                        Message m = new Message(message, radioName, radioID, "Text");
                        m.setMessage_key("welcome");
                        mKeys.add("welcome");
                        lstMessages.add(m);
                        publicMessageAdapter.notifyItemInserted(mKeys.indexOf("welcome"));
                        recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }

    }

    private void getMessages() {

        // A single read of one child, used only to learn whether the chat has messages. Both
        // branches end the loading animation, post the welcome message, then send a pending audio
        // file or a non-text forwarded message.
        drMessages.limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    animationDrawable.stop();
                    ivLoading.setBackgroundResource(R.drawable.ic_no_messages);
                    llLoadingParent.setVisibility(View.GONE);

                    tvNoMessages.setText(context.getString(R.string.no_messages));
                    sendWelcomeMessage();

                    if (isAudioPending) {
                        isAudioPending = false;
                        uploadAudio(filePath);
                    } else if (forwardedMessage != null) {

                        // Only non-text forwarded messages are sent here.
                        if (!forwardedMessage.getType().equals("Text"))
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
                    } else if (forwardedMessage != null) {

                        if (!forwardedMessage.getType().equals("Text"))
                            sendMessage();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        // Live view of the newest 30 children. The listener is kept so onDestroy can detach it.
        mListener = drMessages.limitToLast(30).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                if (snapshot.exists()) {

                    // Keys already shown are skipped, so a message that onChildChanged has already
                    // added is not inserted a second time.
                    if (!mKeys.contains(snapshot.getKey())) {

                        Message message = snapshot.getValue(Message.class);

                        // A message with no type is deleted from the database instead of being
                        // shown.
                        if (message.getType() != null) {
                            message.setMessage_key(snapshot.getKey());
                            // True only when the list is non-empty and the incoming message is
                            // older than the current head, e.g. head time 1000 and incoming 900
                            // puts it at index 0; on an empty list it is always appended.
                            boolean isFirstItem = !lstMessages.isEmpty() && message.getMessageTime() < lstMessages.get(0).getMessageTime();

                            // Text and song requests are always shown; other types are shown once
                            // uploaded, or, while still uploading, only to the user who sent them.
                            if (message.getType().equals("Text") || message.getType().equals("SongRequest")) {

                                message.setMessage_key(snapshot.getKey());

                                if (isFirstItem) {
                                    // If the new message is older than the first message in the list, insert at the beginning
                                    lstMessages.add(0, message);
                                    mKeys.add(0, message.getMessage_key());
                                    publicMessageAdapter.notifyItemInserted(0);
                                } else {
                                    // Otherwise add to the end
                                    lstMessages.add(message);
                                    mKeys.add(snapshot.getKey());
                                    publicMessageAdapter.notifyItemInserted(lstMessages.size() - 1);
                                }

                                // The first message always scrolls to the bottom. Later ones
                                // scroll only while the user is not scrolling, and the user's own
                                // messages always scroll.
                                if (firstStart) {
                                    recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                    firstStart = false;
                                } else if (!isScrolling) {
                                    recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                }

                                if (message.getUserId().equals(userId)) {
                                    recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                }

                            } else {

                                if (message.isIsUploaded()) {

                                    if (isFirstItem) {
                                        // If the new message is older than the first message in the list, insert at the beginning
                                        lstMessages.add(0, message);
                                        mKeys.add(0, message.getMessage_key());
                                        publicMessageAdapter.notifyItemInserted(0);
                                    } else {
                                        // Otherwise add to the end
                                        lstMessages.add(message);
                                        mKeys.add(snapshot.getKey());
                                        publicMessageAdapter.notifyItemInserted(lstMessages.size() - 1);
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
                                } else {

                                    if (!message.isIsUploaded() && (message.getUserId().equals(userId))) {

                                        if (isFirstItem) {
                                            // If the new message is older than the first message in the list, insert at the beginning
                                            lstMessages.add(0, message);
                                            mKeys.add(0, message.getMessage_key());
                                            publicMessageAdapter.notifyItemInserted(0);
                                        } else {
                                            // Otherwise add to the end
                                            lstMessages.add(message);
                                            mKeys.add(snapshot.getKey());
                                            publicMessageAdapter.notifyItemInserted(lstMessages.size() - 1);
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
                                }
                            }
                        } else {

                            drMessages.child(Objects.requireNonNull(snapshot.getKey())).removeValue();
                        }

                        // The loading panel is visible only while the adapter has no items.
                        if (linearLayoutManager.getItemCount() != 0)
                            llLoadingParent.setVisibility(View.GONE);
                        else
                            llLoadingParent.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                Message message = snapshot.getValue(Message.class);

                message.setMessage_key(snapshot.getKey());

                // The sender's own upload was already listed during onChildAdded, so its key is
                // expected in mKeys and the entry is replaced at that index.
                if (message.isIsUploaded() && (message.getUserId().equals(userId))) {
                    int index = mKeys.indexOf(snapshot.getKey());
                    lstMessages.set(index, message);
                    publicMessageAdapter.notifyItemChanged(index);
                } else {

                    // Another user's media that skipped onChildAdded while uploading first appears
                    // here, so it is appended if its key is unknown and replaced in place
                    // otherwise.
                    if (message.isIsUploaded()) {

                        if (!mKeys.contains(snapshot.getKey())) {
                            lstMessages.add(message);
                            mKeys.add(snapshot.getKey());
                            publicMessageAdapter.notifyItemInserted(lstMessages.size() - 1);
                        } else {
                            int index = mKeys.indexOf(snapshot.getKey());
                            lstMessages.set(index, message);
                            publicMessageAdapter.notifyItemChanged(index);
                        }

                        if (firstStart) {
                            recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            firstStart = false;
                        } else if (!isScrolling) {
                            recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                        }
                    } else {
                        // An unfinished upload only updates an entry that is already shown; it is
                        // never added here.
                        if (mKeys.contains(snapshot.getKey())) {
                            int index = mKeys.indexOf(snapshot.getKey());
                            lstMessages.set(index, message);
                            publicMessageAdapter.notifyItemChanged(index);
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

                Message message = snapshot.getValue(Message.class);
                final String key = snapshot.getKey();

                // Removing by key keeps both lists aligned. Keys that were never shown are
                // ignored.
                if (mKeys.contains(key)) {
                    int index = mKeys.indexOf(key);
                    lstMessages.remove(index);
                    mKeys.remove(index);

                    publicMessageAdapter.notifyItemRemoved(index);
                }

                if (linearLayoutManager.getItemCount() != 0)
                    llLoadingParent.setVisibility(View.GONE);
                else
                    llLoadingParent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching stops callbacks from touching views after the fragment is destroyed.
        if (drMessages != null)
            drMessages.removeEventListener(mListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeValueListeners();
    }

    private void listen(DatabaseReference ref, ValueEventListener listener) {
        ref.addValueEventListener(listener);
        valueListenerRefs.add(ref);
        valueListeners.add(listener);
    }

    private void removeValueListeners() {
        for (int i = 0; i < valueListeners.size(); i++) {
            valueListenerRefs.get(i).removeEventListener(valueListeners.get(i));
        }
        valueListenerRefs.clear();
        valueListeners.clear();
    }

    private void stopMediaPlayer() {
        publicMessageAdapter.releaseAudioPlayer();
    }

    /**
     * Out-of-range positions are ignored. counter tracks the size of selectedMessagesList, and
     * deselecting the last item leaves action mode.
     */
    public void toggleSelection(int position, boolean selected) {

        if (position >= lstMessages.size() || position < 0)
            return;

        if (selected) {
            selectedMessagesList.add(lstMessages.get(position));
            counter++;
            updateCounter(counter);

        } else {
            selectedMessagesList.remove(lstMessages.get(position));
            counter--;
            updateCounter(counter);

            if (counter == 0) {

                cancelActionMode();
            }
        }
    }

    private void updateCounter(int counter) {

        activityToolbar.setTitle(String.valueOf(counter));
    }

    /**
     * Each message is removed from the database, and the on-screen list then shrinks through
     * onChildRemoved. The local welcome message is never sent to the database and is counted
     * instead.
     */
    public void deleteMessages(List<Message> listOfSelectedImages) {

        if (listOfSelectedImages.size() != 0) {

            int welcomeMessageDeleted = 0;

            for (Message message : listOfSelectedImages) {
                if (message.getMessage_key().equals("welcome")) {
                    welcomeMessageDeleted++;
                    continue;
                }
                drMessages.child(message.getMessage_key()).removeValue();

                // A stored file is deleted only for uploaded, non-forwarded, non-text messages
                // that have a path. The video thumbnail is deleted only after the main file is
                // deleted.
                if (!message.getType().equals("Text") && message.getFilePath() != null) {

                    if (message.isIsUploaded()) {

                        if (!message.isForwarded()) {
                            try {
                                FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath()).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        if (message.getVideoThumb() != null)
                                            FirebaseStorage.getInstance().getReferenceFromUrl(message.getVideoThumb()).delete();
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // The welcome message only reaches the screen list, so it is taken out of both lists
            // here.
            if (welcomeMessageDeleted != 0) {
                // The welcome message only exists locally, so remove it from the list directly
                int index = mKeys.indexOf("welcome");
                lstMessages.remove(index);
                mKeys.remove(index);
                publicMessageAdapter.notifyItemRemoved(index);
            }

            String msg;

            // The count shown includes the welcome message.
            if (listOfSelectedImages.size() > 1) {
                msg = listOfSelectedImages.size() + " " + getString(R.string.messages_deleted);
            } else {
                msg = listOfSelectedImages.size() + " " + getString(R.string.message_deleted);
            }

            Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    //ActionBar option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.mnu_actionMode_delete) {
            // Must run before clearActionMode, which empties selectedMessagesList.
            deleteMessages(selectedMessagesList);
            clearActionMode();
        } else if (item.getItemId() == R.id.mnu_ClearChat) {
            callConfirmClearDialog();
        } else if (item.getItemId() == R.id.mnu_auto_trans_radio) {
            item.setChecked(!item.isChecked());
            // The setting is stored per radio under radioID + "autoTrans".
            AppUtils.putBoolean(context, radioID + "autoTrans", item.isChecked());
        }

        return true;
    }

    public void cancelActionMode() {

        clearActionMode();

        publicMessageAdapter.notifyDataSetChanged();
    }

    public boolean isEmojiVisible() {

        return (axEmojiPopup != null && axEmojiPopup.isShowing());
    }

    public void closeEmojiKeyboard() {

        axEmojiPopup.hidePopupView();
    }

    private void callConfirmClearDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(null);
        builder.setMessage(R.string.delete_all_messages);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the live message list, so every shown message, the welcome one included,
                // is deleted.
                deleteMessages(lstMessages);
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

    //Clear Action Mode:
    private void clearActionMode() {

        // Restores the normal toolbar: both option menus are inflated into the same menu, the
        // title goes back to the radio name, and the selection and counter are reset.
        isInActionMode = false;

        activityToolbar.getMenu().clear();

        activityToolbar.inflateMenu(R.menu.menu_radio_listener_options);
        activityToolbar.inflateMenu(R.menu.menu_chat_options);

        ActionBar ab = Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar());

        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(false);

        activityToolbar.getMenu().findItem(R.id.mnu_auto_trans_radio).setVisible(true);

        activityToolbar.setTitle(radioName);

        chatRadioActivities.toggleToolbarViews(View.VISIBLE);

        counter = 0;

        selectedMessagesList.clear();
    }

    //Trigger Action Mode:
    @Override
    public boolean onLongClick(View view) {

        // Enters action mode by replacing the toolbar menu with the action-mode menu. The title
        // then shows the selection count.
        activityToolbar.getMenu().clear();
        activityToolbar.inflateMenu(R.menu.menu_action_mode);

        isInActionMode = true;

        ActionBar ab = Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar());

        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);

        chatRadioActivities.toggleToolbarViews(View.GONE);

        activityToolbar.setTitle(String.valueOf(counter));

        return true;
    }

    private void animateHeightOfView(View view, int heightFrom, int heightTo) {

        // Writes each animated value into the view's layout height, so the view is relaid out on
        // every frame.
        ValueAnimator animator = ValueAnimator.ofInt(heightFrom, heightTo);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {

                int height = (int) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                layoutParams.height = height;

                view.setLayoutParams(layoutParams);
            }
        });

        animator.start();
    }

    private void initKeyboardListener() {

        LinearLayout rootLayout = view.findViewById(R.id.fragment_chat_publico);

        // An array lets the listener update the baseline. It is 0 if the root has not been laid
        // out yet, and then the first RecyclerView height becomes the baseline.
        final int[] screenHeight = {rootLayout.getHeight()};

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int h = recyclerView.getHeight();

                if (screenHeight[0] == 0)
                    screenHeight[0] = h;

                // The shrink of the RecyclerView against the baseline. For example, a baseline of
                // 1800 and a current height of 1100 give 700, which exceeds 400 and, with the
                // input focused, counts as the keyboard being open. A height of 0 makes it equal
                // the baseline.
                int keypadHeight = screenHeight[0] - recyclerView.getHeight();

                if ((keypadHeight > 400 && etMessage.hasFocus()) || (keypadHeight == screenHeight[0])) {
                    // keyboard is opened
                    chatRadioActivities.toggleKeyboardSpace(View.GONE);
                } else {
                    // keyboard is closed
                    chatRadioActivities.toggleKeyboardSpace(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Slides the view left by one full parent width over 10000 ms, speeding up as it goes.
     */
    private Animation outToLeftAnimation() {
        Animation outToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,

                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outToLeft.setDuration(10000);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        return outToLeft;
    }

    /**
     * Posts a reply to a listener's request and stores it as the chat bookmark. With no song, the
     * text thanks the listener without appending userName. With a song, it names the song and ends
     * with userName.
     */
    public void sendRequestMessage(SongRequest request) {
        String message = "";
        if (request.getSong() == null) {
            message = request.getName() + ",\n" + context.getString(R.string.request_viewed) + context.getString(R.string.thank_you) + "\n" + context.getString(R.string.yours_truly) + "\n";
        } else {
            message = request.getName() + ",\n" + context.getString(R.string.song_playing) + " \"" + request.getSong() + "\" " + context.getString(R.string.is_playing) + " " + context.getString(R.string.thank_you) + "\n" + context.getString(R.string.yours_truly) + "\n" + userName;
        }
        // The anonymous listener below can only capture effectively final locals, and message is
        // reassigned above, so it needs this copy.
        String bookmark_message = message;
        Message chatMessage = new Message(message, userName, userId, "SongRequest");
        chatMessage.setRequesterName(request.getName());
        chatMessage.setSong(request.getSong());


        radioChatReference.push().setValue(chatMessage).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The bookmark is written only from the push's completion callback, so it always
                // follows the chat write.
                Bookmarks bookmarks = new Bookmarks("RadioChat", radioName, radioID, radioStream, Logo, bookmark_message, "Text", 0);
                chatBookmarksReference.setValue(bookmarks);
            }
        });
        // The input is cleared as soon as the push starts, without waiting for it to complete.
        etMessage.setText("");
        etMessage.requestFocus();
    }

    private void displaySharedMedia(String mCurrentPhotoPath, boolean isVideo) {
        toggleDrawButtonVisibility(!isVideo);
        File photoFile = new File(mCurrentPhotoPath);
        pictureFile = photoFile;
        this.mCurrentPhotoPath = mCurrentPhotoPath;
        // Already compressed media is previewed from its own path and nothing is copied.
        if (isCompressed) {
            isFromGallery = false;
            if (isVideo) {
                Uri photoURI = FileProvider.getUriForFile(context,
                        "app.zenteno.com.chatmurcianys.provider",
                        photoFile);
                this.mCurrentPhotoPath = pictureFile.getAbsolutePath();
                // This uses the parameter, not the field set on the line above.
                videoPath = mCurrentPhotoPath;
                isVideoUpload = true;
                isFromGallery = true;
                playVideo(photoURI);
                rlVideo.setVisibility(View.VISIBLE);
                btnSendMessage.setVisibility(View.VISIBLE);
                btnSendAudio.setVisibility(View.GONE);
                return;
            } else {
                Glide.with(this).load(this.mCurrentPhotoPath).into(ivGif);
                btnRemoveGif.setVisibility(View.VISIBLE);
                blnUploadImage = true;
                btnSendMessage.setVisibility(View.VISIBLE);
                btnSendAudio.setVisibility(View.GONE);
                rlGifInput.setVisibility(View.VISIBLE);
                ivGif.setVisibility(View.VISIBLE);
                return;
            }
        }
        // From here on the media is uncompressed, so it is read through the provider URI.
        Uri photoURI = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", photoFile);
        if (!isVideo) {
            try {
                // Creates a new target file and points the path fields at it before decoding. If
                // an IOException follows, the fields keep the new path, but the preview stays
                // hidden and blnUploadImage stays unchanged.
                pictureFile = AppUtils.createMediaFile(context, "Picture", "");
                this.mCurrentPhotoPath = pictureFile.getAbsolutePath();
                Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoURI);
                try (InputStream inputStream = context.getContentResolver().openInputStream(photoURI)) {
                    // EXIF is read from the source stream before the re-encode, because decoding
                    // to a Bitmap and compressing drops the metadata.
                    ExifInterface ei = new ExifInterface(inputStream);
                    String property = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                    FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
                    // Re-encodes as JPEG at quality 60 into the new file.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    isFromGallery = true;

                    // Keep the original orientation on the compressed copy
                    if (property != null) {
                        ei = new ExifInterface(this.mCurrentPhotoPath);
                        ei.setAttribute(ExifInterface.TAG_ORIENTATION, property);
                        ei.saveAttributes();
                    }
                    Glide.with(this).load(this.mCurrentPhotoPath).into(ivGif);
                    btnRemoveGif.setVisibility(View.VISIBLE);

                    blnUploadImage = true;
                    btnSendMessage.setVisibility(View.VISIBLE);
                    btnSendAudio.setVisibility(View.GONE);
                    rlGifInput.setVisibility(View.VISIBLE);
                    ivGif.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Playback uses the source URI, while videoPath names the new, still empty "Video"
            // file.
            pictureFile = AppUtils.createMediaFile(context, "Video", "");
            this.mCurrentPhotoPath = pictureFile.getAbsolutePath();
            videoPath = mCurrentPhotoPath;
            isVideoUpload = true;
            isFromGallery = true;
            playVideo(photoURI);
            rlVideo.setVisibility(View.VISIBLE);
            btnSendMessage.setVisibility(View.VISIBLE);
            btnSendAudio.setVisibility(View.GONE);
        }
    }

    public void forwardMessage(int position) {
        // Guards against a position from an adapter that is out of date. Negative positions are
        // not checked.
        if (position >= lstMessages.size()) return;
        Message message = lstMessages.get(position);
        // Text and song requests are shared as plain text, prefixed with the sender's name.
        if (message.getType().equals("Text") || message.getType().equals("SongRequest")) {
            String sharedText = context.getString(R.string.from) + message.getUserName() + "\n" + message.getTextMessage();
            Intent sharingIntent = new Intent(context, ReceivingActivity.class);
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            sharingIntent.putExtra("fromStory", true);
            startActivity(sharingIntent);
        } else {
            String type;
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
                // Any type not listed above is forwarded as video.
                default:
                    type = "video/*";
                    break;
            }
            // This changes the Message object held in lstMessages, not a copy.
            message.setForwarded(true);
            // Falls back to the message key when no key path was set.
            if(message.getKeyPath() == null) {
                message.setKeyPath(message.getMessage_key());
            }
            startActivity(new Intent(context, ReceivingActivity.class).setAction(Intent.ACTION_SEND).setType(type).putExtra("fromStory", true).putExtra("filePath", filePath).putExtra("isCompressed", isCompressed).putExtra("message", message));
        }
    }

    public void startReceivingActivity(String filePath, String type, boolean isCompressed) {
        startActivity(new Intent(context, ReceivingActivity.class).setAction(Intent.ACTION_SEND).setType(type).putExtra("fromStory", true).putExtra("filePath", filePath).putExtra("isCompressed", isCompressed));
    }

    /**
     * Dismisses the progress dialog. If builder is still set, the dialog it built is dismissed.
     * Otherwise a new one is built just to be dismissed, so dialog is never null on the next line.
     * builder is cleared either way.
     */
    private void setDialog() {
        if (builder == null) {
            builder = new AlertDialog.Builder(context);
            builder.setView(R.layout.progress_dialog);
            builder.setCancelable(false);
            dialog = builder.create();
        }
        dialog.dismiss();
        builder = null;
    }

    private void startBroadcastReceiver() {
        // Keeps one receiver instance, so onStart can register the same object after every onStop.
        if (broadcastReceiver != null) {
            return;
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) return;
                switch (intent.getAction()) {
                    case "download_completed":
                        setDialog();
                        // A completed download opens ReceivingActivity only when a forward asked
                        // for it. The flag is cleared first, so a repeated broadcast opens it only
                        // once.
                        if (isForwarding) {
                            isForwarding = false;
                            startReceivingActivity(intent.getStringExtra("filePath"), intent.getStringExtra("type"), true);
                        }
                        break;
                    case "download_error":
                        setDialog();
                        Toast toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        if (isForwarding) {
                            isForwarding = false;
                        }
                        break;
                    // Upload errors show a toast but leave the progress dialog as it is.
                    case "upload_error":
                        toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        startBroadcastReceiver();
        // Registration is paired with onStop, so broadcasts are only handled while the fragment is
        // started. context must be set before this runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, MyUploadService.buildStatusFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }
}
