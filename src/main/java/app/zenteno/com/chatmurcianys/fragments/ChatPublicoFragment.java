package app.zenteno.com.chatmurcianys.fragments;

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
import app.zenteno.com.chatmurcianys.adapters.PublicMessageAdapter;
import app.zenteno.com.chatmurcianys.classes.ChatPetition;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.FirebaseMessagingService;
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

/**
 * Public chat of a radio: messages, media input, options menu, runtime permissions
 * and notification handling.
 */
public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {

    private final static String TAG = "ChatPublicoFragment";

    private final static int PICK_IMAGE = 123;

    private final static int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private final static int REQUEST_WRITE_PERMISSION = 300;
    private final static int REQUEST_READ_PERMISSION = 310;
    private final static int EDIT_PICTURE = 146;
    private final static int REQUEST_CAMERA = 400;

    private String messageKey, messageType, userName, userId, Text, radioName, radioID,
            Logo, gifUrl, radioStream;
    private int adapterPosition;
    private DatabaseReference databaseReference, chatBookmarksReference, drMessages, radioChatReference;
    private FirebaseDatabase firebaseDatabase;
    private final List<Message> lstMessages = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    private final ArrayList<String> mKeys = new ArrayList<>();
    private ChildEventListener mListener;
    private ImageButton btnSendMessage, fbScrollBottom, ibGif, ibEditImage, btnRemoveGif;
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
    private PublicMessageAdapter publicMessageAdapter;
    private FrameLayout frameLayout;
    private TextView tvNoMessages, tvWarning, tvReplyMessage, tvReplyName, tvSong, tvCancelRecording,
            tvAudioLength, tvAudioDuration;
    private GiphyDialogFragment giphyDialogFragment;
    private ImageButton btnRemoveVideo, btnSendAudio, ibDeleteAudio, ibPlay;
    private ChatPetition currentPetition;
    private Button btnLikeSong;
    private Uri Media_2;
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
    private final int TAKE_PICTURE = 143;
    private final int REQUEST_RECORD_VIDEO = 144;
    private final int REQUEST_AUDIO = 145;
    private boolean mStartRecording = true;
    private boolean mPause = true;
    private final Handler handler = new Handler();
    private long timeInMilliseconds = 0L, timeSwapBuff = 0L, startHTime = 0L;
    private ExoPlayer videoPlayer;
    private String videoPath, filePath, mCurrentPhotoPath, phoneFilePath;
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
    private boolean startPlaying = true, isVideoPlaying, isChatMAdmin;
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

    public boolean isInActionMode() {
        return isInActionMode;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public boolean isHighlightingMode() {
        return isHighlightingMode;
    }

    public void setIsHighlightingMode(boolean blnHighlight) {
        this.isHighlightingMode = blnHighlight;
    }

    public boolean getPermissionReadExternal() {
        return permissionToReadExternal;
    }

    public boolean getPermissionWriteExternal() {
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
            view = inflater.inflate(R.layout.fragment_chat_publico, container, false);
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
        if (Common.isAutoTrans(context, radioID + "autoTrans"))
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

    public void requestReadPermission() {
        // The result arrives in onRequestPermissionsResult under REQUEST_READ_PERMISSION.
        requestPermissions(new String[]{permissions[3]},
                REQUEST_READ_PERMISSION);
    }

    public void requestWritePermission() {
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
        int notificationID = Common.getStringSum(radioID);
        // -1 from getStringSum is replaced by 0 before it is used as the notification id.
        if (notificationID == -1) {
            notificationID = 0;
        }
        Common.cancelNotification(context, notificationID);
        // Passes the negative of this radio's total badge count, together with radioID.
        FirebaseMessagingService.setBadgeCount(context,
                -FirebaseMessagingService.getTotalBadgeCount(radioID), radioID);
    }
}
