package app.zenteno.com.chatmurcianys.fragments;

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
import app.zenteno.com.chatmurcianys.adapters.PodChatAdapter;
import app.zenteno.com.chatmurcianys.classes.Common;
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

/*
 * Fragment for the podcast chat screen.
 */
public class PodChatFragment extends Fragment {


    private static final String TAG = "podChatFragment";

    private BoomMenuButton bmb;
    private int bmbIndex = -1;
    private Toolbar activityToolbar;
    private GiphyDialogFragment giphyDialogFragment;

    private View view;
    private Context context;
    private EditText etMessage;
    private PodcastActivity podcastActivity;
    private Podcast podcast;
    private String podId;
    private String userId;
    private User user = new User();

    private PodChatAdapter podChatAdapter;
    private final List<Message> lstMessages = new ArrayList<>();
    private final ArrayList<String> mKeys = new ArrayList<>();
    private RecyclerView recyclerView;
    private InputMethodManager imm;
    private LinearLayoutManager linearLayoutManager;

    private FrameLayout frameLayout;
    private String Text;
    private boolean isMessageReply;
    private Message replyMessage, forwardedMessage;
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
    private boolean isScrolling, isHighlightingMode, isInActionMode;
    private String filePath, videoPath, messageType, gifUrl, messageKey, contentType = null;
    private String mCurrentPhotoPath;
    private Uri Media_2;

    private boolean isFromGallery, blnUploadImage, permissionToCamera, permissionToWriteExternal,
            permissionToReadExternal, permissionToRecordAccepted,
            isVideoUpload, isCompressed, isSharing;

    private final String[] permissions = {"android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE"};

    private DatabaseReference databaseReference;
    private DatabaseReference podChatRef;
    private FirebaseDatabase firebaseDatabase;

    private File pictureFile;

    private static final int REQUEST_READ_PERMISSION = 310;
    private static final int REQUEST_WRITE_PERMISSION = 300;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private static final int PICK_IMAGE = 123;
    private ChildEventListener mListener;
    private final int TAKE_PICTURE = 143;
    private final int REQUEST_RECORD_VIDEO = 144;
    private final int REQUEST_AUDIO = 145;
    private PlayerView playerView = null;
    private ExoPlayer videoPlayer;
    private boolean firstStart = true;

    private boolean mStartRecording = true;
    private MediaRecorder mRecorder;
    private MediaPlayer mediaPlayer;
    private boolean startPlaying = true;
    private String mFileName = null;
    private int playingAudioLength;
    private boolean isAudioPending;
    private Runnable runnable;
    private final Handler handler = new Handler();
    private boolean isVideoPlaying;
    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private long startHTime = 0L;
    private String phoneFilePath;
    private boolean isAdmin;
    private boolean isChatMAdmin;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private AlphaAnimation fadeOut;
    private DatabaseReference chatBookmarksReference;
    private boolean isForwarding;
    private final List<Message> selectedMessagesList = new ArrayList<>();
    private int counter = 0;
    private BroadcastReceiver broadcastReceiver;
    private AudioManager mAudioManager;

    // Updates the recording duration label while recording
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            // startHTime must be set from SystemClock.uptimeMillis() before this is posted;
            // otherwise the elapsed time is measured from the wrong base. uptimeMillis does not
            // advance during deep sleep.
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            // Any time already stored in timeSwapBuff is added to the current span, so the label
            // shows the running total rather than only the latest span.
            int seconds = (int) ((timeSwapBuff + timeInMilliseconds) / 1000L);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            String duration = String.format(Locale.getDefault(), "%2d", minutes) + ":"
                    + String.format(Locale.getDefault(), "%02d", seconds);
            tvAudioDuration.setText(duration);
            // Posting with a zero delay re-queues this runnable right away, so the label refreshes
            // continuously until the callback is removed from handler. For example, timeSwapBuff 0
            // and 125000 ms elapsed give 125 s, which shows as " 2:05", because "%2d" pads the
            // minutes to two characters with a space.
            handler.postDelayed(this, 0L);
        }
    };


    public PodChatFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PodcastActivity, because any other activity makes this cast throw
        // ClassCastException.
        podcastActivity = (PodcastActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once. Later calls return the same cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_chat_publico, container, false);
        }

        context = container.getContext();

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmojiManager.install(new TwitterEmojiProvider());

        // Runs first because the messageType check below depends on what it sets.
        getExtras();

        cancelNotification();
        // Views must be bound before initListeners, which attaches listeners to them.
        initViews();
        initDataListeners();

        initializePermissions();
        getUser();
        getMessages();

        // Shared content is only set up when a message type has been supplied.
        if (messageType != null) {
            initializeSharedData();
        }

        startBroadcastReceiver();

        initListeners();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PICK_IMAGE:
                // We need to make sure the activity returned as result and
                // the returned data is not null
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    getGalleryPictureData(data.getData(), false, null, null);
                }

                break;

            case TAKE_PICTURE:
                // The camera result carries no Uri. The image is read back from mCurrentPhotoPath,
                // which was recorded before the capture started.
                if (resultCode == Activity.RESULT_OK) {
                    getCameraPictureData();
                    toggleDrawButtonVisibility(true);
                }

                break;

            case REQUEST_RECORD_VIDEO:
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    getVideoData(data.getData());

                }

                break;

            case REQUEST_AUDIO:
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    getAudioData(data.getData());
                }

                break;

            case EDIT_PICTURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    phoneFilePath = data.getStringExtra("filePath");
                    editedImage = new File(phoneFilePath);
                    getEditedImage(Uri.fromFile(editedImage));
                    toggleDrawButtonVisibility(true);
                }
                break;
        }
    }

    private void getCameraPictureData() {
        // Without a recorded capture path there is nothing to load, so the preview and upload
        // flags stay unchanged.
        if (mCurrentPhotoPath == null) {
            return;
        }

        final Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);

        try {
            ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
            // The orientation is read before the bitmap is re-encoded. A decoded Bitmap carries no
            // EXIF data, so compress() would otherwise lose the orientation tag.
            final String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);

            FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
            // The photo is re-encoded as JPEG at quality 60 (on the 0–100 scale) into pictureFile,
            // which must already be set when the camera returns.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            isFromGallery = false;

            if (orientation != null) {
                exifInterface = new ExifInterface(mCurrentPhotoPath);
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                exifInterface.saveAttributes();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Parsing a plain file path gives a Uri whose getPath() returns that same path, and that
        // path is handed to the media scanner.
        Uri uri = Uri.parse(mCurrentPhotoPath);

        Glide.with(context).load(mCurrentPhotoPath).into(ivGif);
        btnRemoveGif.setVisibility(View.VISIBLE);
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

    private void getEditedImage(Uri editedUri) {
        // Nothing is done unless the previous pictureFile exists and is actually deleted. The scan
        // tells the media store that the old file is gone before a new file is made.
        if (pictureFile != null && pictureFile.delete()) {
            MediaScannerConnection.scanFile(context, new String[]{pictureFile.getAbsolutePath()},
                    null, null);

            try { // Get the picture File of the edited image
                pictureFile = Common.getNewFile(context, "Picture", "");
                mCurrentPhotoPath = pictureFile.getAbsolutePath();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), editedUri);

                try {
                    // Read the orientation of the edited image
                    InputStream in = context.getContentResolver().openInputStream(editedUri);
                    ExifInterface exifInterface = new ExifInterface(in);
                    final String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);

                    FileOutputStream fileOutputStream = new FileOutputStream(pictureFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    // Edited images are flagged as gallery images, unlike camera captures, which
                    // set this to false.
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

    private void getVideoData(Uri data) {
        videoPath = getRealPathFromURI(getContext(), data);

        // When no file path can be resolved for the picked video, only a toast is shown and no
        // upload state is changed.
        if (videoPath != null) {
            isVideoUpload = true;
            isFromGallery = false;

            playVideo(data);

            rlVideo.setVisibility(View.VISIBLE);
            btnSendMessage.setVisibility(View.VISIBLE);
            btnSendAudio.setVisibility(View.GONE);

            // A fresh "Video" file is reserved and mCurrentPhotoPath is pointed at it. From here
            // on, mCurrentPhotoPath names this new file, not the picked video.
            pictureFile = Common.getNewFile(context, "Video", "");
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
        ibEditImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous edited image is deleted before a new edit session is launched.
                deleteEditedImage();
                Intent intent = new Intent(context, EditImageActivity.class);
                intent.putExtra("filePath", mCurrentPhotoPath);
                startActivityForResult(intent, EDIT_PICTURE);
            }
        });

        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is chosen from startPlaying before onPlay() runs, so a press that
                // starts playback shows the pause icon.
                if (startPlaying) {
                    ibPlay.setBackgroundResource(R.drawable.ic_pause);
                } else {
                    ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);
                }

                onPlay();
            }
        });

        ibDeleteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recorded file is removed first, then its stored preference.
                deleteRecording();
                deleteRecordingPref();
            }
        });
    /*
        Swipe a message to the left to reply to it
     */
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Drag directions are 0, so no drag starts and rows are never reordered.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                determineReplyAction(
                        lstMessages.get(viewHolder.getAdapterPosition()),
                        viewHolder.getAdapterPosition()
                );
                // After a swipe, SimpleCallback leaves the row moved off screen. Rebinding the
                // item brings it back, so a swipe only starts a reply and never removes the
                // message.
                podChatAdapter.notifyItemChanged(viewHolder.getAdapterPosition());

            }
        }).attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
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

                        if (isHighlightingMode) {
                            // The highlighted row is rebound only once scrolling has stopped, so
                            // the highlight is applied to a settled position.
                            podChatAdapter.notifyItemChanged(highlightPosition);
                        }

                        break;

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Keep track when we are scrolling
                        isScrolling = true;

                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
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
                    // Jumps straight to the last message, without animating.
                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                    fbScrollBottom.setVisibility(View.GONE);
            }
        });

        bmb.setOnBoomListener(new OnBoomListener() {
            @Override
            public void onClicked(int index, BoomButton boomButton) {
                // Any menu choice clears the selected GIF, so it is not sent together with the new
                // attachment.
                gifUrl = null;
                // Indexes follow the order of the boom menu buttons: 0 camera, 1 album, 2 video, 3
                // audio file.
                switch (index) {
                    case 0:
                        if (permissionToCamera &&
                                permissionToWriteExternal) {
                            // An image or video already waiting to be sent is cleared before a new
                            // capture replaces it.
                            if (isVideoUpload || blnUploadImage)
                                removeCapturedImageView();
                            takePicture();
                        } else {
                            requestCameraPermission();
                        }

                        break;

                    case 1:
                        if (permissionToWriteExternal) {
                            if (isVideoUpload || blnUploadImage)
                                removeCapturedImageView();
                            showAlbum();
                        } else {
                            requestWritePermission();
                        }

                        break;

                    case 2:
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
                        // Unlike the other entries, this one clears the pending attachment before
                        // the permission check, so it is cleared even when the permission is
                        // missing.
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
                // Whitespace-only text counts as empty, so the audio button stays visible.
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

        // Cancelling a reply uses the same reset as removing an attachment.
        ivReplyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCapturedImageView();
            }
        });

        btnSendAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording needs both the record and the write permission. If either is missing,
                // permission is requested instead.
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
                // The text is trimmed before its type is detected, so surrounding spaces never
                // reach the message.
                String text = etMessage.getText().toString().trim();

                detectMessageType(text);
            }
        });
    }

}
