package app.zenteno.com.chatmurcianys.fragments;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.adapters.PublicMessageAdapter;
import app.zenteno.com.chatmurcianys.classes.GlideEngine;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.photoClasses.EditImageActivity;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.OnBoomListener;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.twitter.TwitterEmojiProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat fragment for the public radio room.
 */
public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {
    /**
     * When true, typed text skips the link check, so no link warning can appear.
     */
    private boolean allowLink = false;

    // message list
    private final List<Message> lstMessages = new ArrayList<>();

    // add the message views
    private TextView tvWarning, tvCancelRecording;
    private Toolbar activityToolbar;
    private BoomMenuButton bmb;
    private ImageButton btnSendMessage, btnSendAudio, fbScrollBottom, ibPlay, ibEditImage, btnRemoveGif, btnRemoveVideo, ibDeleteAudio;
    private ImageView ivReplyCancel;
    private EditText etMessage;
    private RecyclerView recyclerView;

    // copy of foreign object from chatRadioActivities
    private ChatRadioActivities chatRadioActivities;
    private Context context;

    // add string variables to determine file and radio name and type of file
    private File editedImage;
    private DatabaseReference drMessages, radioChatReference;
    private PublicMessageAdapter publicMessageAdapter;
    /**
     * isScrolling is true while the user is away from the last message.
     */
    private boolean startPlaying, isAudioPending, blnUploadImage, isVideoUpload, isHighlightingMode, isSharing, isScrolling;
    private boolean permissionToRecordAccepted = false, permissionToWriteExternal = false, permissionToCamera = false, permissionToReadExternal = false;
    private int highlightPosition;
    private ChildEventListener mListener;
    private String radioID, radioName, radioLink, Text, messageType, filePath, gifUrl, userName, userId, contentType, mCurrentPhotoPath;

    //forwarded or shared message
    private Uri Media_2;
    private Message forwardedMessage;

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
                // 146 marks the editor result. It must stay distinct from 145, which is used for
                // the audio chooser.
                startActivityForResult(intent, 146);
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
                gifUrl = null;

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
                        requestWritePermission();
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
                            // 145 marks the audio chooser result.
                            startActivityForResult(Intent.createChooser(audio, getString(R.string.action_select_audio_file)), 145);
                            return;
                        }
                        requestReadPermission();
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
                .openGallery(PictureMimeType.ofAll())
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(1)
                .isCamera(true)
                .isEnableCrop(true)
                .isGif(true)
                .freeStyleCropMode(1)
                .isCropDragSmoothToCenter(true)
                .isZoomAnim(true)
                .scaleEnabled(true)
                .rotateEnabled(true)
                .isPreviewVideo(false)
                .isDragFrame(true)
                .isSingleDirectReturn(true) // 单选模式下是否直接返回，PictureConfig.SINGLE模式下有效
                .isAndroidQTransform(true)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // selectionMode(1) allows a single pick, so only the first entry is read.
                        if (result.size() > 0) {
                            LocalMedia media = result.get(0);
                            // A zero-size pick shows the error toast instead of being sent. An
                            // empty result list does nothing.
                            if (media.getSize() > 0) {

                                String mediaPath;
                                // Check if images have been edited or cropped
                                if ((media.getAndroidQToPath() != null && !media.getAndroidQToPath().isEmpty())) {
                                    mediaPath = media.getAndroidQToPath();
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
                        etMessage.setText(Text.trim());

                        //hide the audio and display the send message
                        btnSendMessage.setVisibility(View.VISIBLE);
                        btnSendAudio.setVisibility(View.GONE);
                        return;
                    case "Picture":
                    case "Video":

                        getGalleryPictureData(Media_2, true, null, null);
                        return;
                    case "Audio":

                        //enable audio pending
                        isAudioPending = true;

                        // The audio path is resolved in order: the real path of Media_2, then the
                        // intent's "audioFile" extra, then a copy into the app folder.
                        filePath = getRealPathFromURI(context, Media_2);

                        //get the MIME type
                        contentType = getMimeType(filePath, Media_2);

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
        requestWritePermission();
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
}
