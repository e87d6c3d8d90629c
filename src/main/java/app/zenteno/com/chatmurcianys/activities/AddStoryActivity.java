/*
 * Lets the signed-in user build one story from a gallery image or video, a picture or video taken
 * with the in-app camera, a picked audio file or a microphone recording, and hands it to
 * MyUploadService with the target chosen in a spinner. Each source stores its Uri or path in
 * imageUri, videoUri, audioUri or audioFilePath and calls resetForRequest to clear the sources it
 * replaces; uploadStory then checks them in the order picture, audio, video. At start, Firebase
 * reads fill three parallel target lists with the user's own profile first, followed by admin,
 * radio and group-chat targets. A purchase check followed by a story-count read may block the
 * screen with a limit dialog. The upload service reports back through local broadcasts received
 * between onStart and onStop.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.customViews.ZoomLinearLayout;
import app.zenteno.com.chatmurcianys.photoClasses.EditImageActivity;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements OnClickListener so most buttons share the single onClick dispatcher, which branches
 * on the view id; the camera switch button is the one exception with its own listener.
 */
public class AddStoryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult and requestPermissions, matched in onActivityResult
     * and onRequestPermissionsResult. resetForRequest reuses the four media codes as mode
     * selectors. onActivityResult also accepts the literal code 11 for a watermark image, which
     * has no constant here.
     */
    private final int REQUEST_IMAGE = 12,
        REQUEST_VIDEO = 13,
        REQUEST_AUDIO = 14,
        REQUEST_CAMERA = 15,
        REQUEST_EDIT_IMAGE = 146,
        REQUEST_STORAGE_PERMISSION = 300,
        REQUEST_AUDIO_PERMISSION = 200,
        REQUEST_CAMERA_PERMISSION = 400;

    private Toolbar toolbar;
    private ExoPlayer exoPlayer;
    private StyledPlayerView playerView;
    /**
     * Permission flags set by initPermissions and onRequestPermissionsResult and checked by
     * onClick before each source opens. From Android 13 hasStoragePermission is forced true and
     * hasMediaPermission holds the real check; below that it is the reverse. audioFromPicker is
     * true when the current audio was picked rather than recorded: it lets uploadAudioStory accept
     * a zero duration, and it makes the play button use audioUri instead of audioFilePath.
     */
    private boolean hasStoragePermission, hasMediaPermission, hasMicPermission, hasCameraPermission,
            audioFromPicker;

    private RelativeLayout audioRecordingLayout;
    private TextView audioTimeText, recordTimeText;
    private ImageButton stopRecordingButton, deleteRecordingButton, recordVideoButton, editImageButton;
    // true while no audio recording is running
    private boolean recorderIdle = true;
    /**
     * userId is read from FirebaseAuth when the activity is constructed; initFirebase falls back
     * to AppUtils.getUserId if that gave null. phonePath is the local file path of the current
     * media, sent to the upload service and to EditImageActivity.
     */
    private String audioFilePath = null,
            userId = FirebaseAuth.getInstance().getUid(),
            userName,
            phonePath;
    private Uri imageUri, videoUri, audioUri;
    /**
     * Files created for in-app camera captures; deleteTempFiles removes them when the camera is
     * reopened or the user cancels.
     */
    private File pictureFile, videoFile;
    private CameraView cameraView;
    private RelativeLayout captureLayout;
    private ImageButton takePicButton, switchCameraButton;
    private ImageView mediaPreview, playVideoButton;
    /**
     * Decoded picture for uploadPictureStory, which starts no upload while this is null. Set by
     * gallery decoding, by the image editor result or by onPictureTaken.
     */
    private Bitmap bitmap;
    private Uri watermarkUri;
    private ImageView watermarkView;

    /**
     * Watermark drag state: the finger's offset from the view's left and top margins, and the raw
     * position at ACTION_DOWN, which is compared with the release point to tell a tap from a drag.
     */
    private int touchOffsetX, touchOffsetY, touchDownX, touchDownY;
    /**
     * Bound to the looper of the thread that constructs the activity; onPictureTaken posts the PNG
     * file write to it.
     */
    private Handler pictureHandler = new Handler();
    /**
     * True after the gallery button and false after the camera button. onResume reopens the camera
     * only when this is false, and onActivityResult reopens it after a gallery flow that returned
     * no data and left no media chosen.
     */
    private boolean fromGallery;
    //recording stuff
    private MediaRecorder mediaRecorder = null;
    private Handler timerHandler = new Handler();
    /**
     * Shared by both clocks: startMillis is set when a clock starts, elapsedMillis is recomputed
     * on every tick, and accumulatedMillis is added to it for display. Both stop methods reset
     * accumulatedMillis to 0, so each recording's clock starts at 0:00. The audio and video clocks
     * write the same fields, so they must not run at the same time.
     */
    private long elapsedMillis = 0,
            accumulatedMillis = 0,
            startMillis = 0;
    private boolean isPlayingAudio = false;
    /**
     * Number of stories that triggers the limit dialog. PurchaseCheckListener sets it to 10, or to
     * 100 when an active purchase is found. Package-visible so the listeners can write it.
     */
    long storyLimit = 10;

    private ImageView galleryButton, cameraButton, addSongButton, recordAudioButton;
    private LinearLayout uploadingLayout;
    private BroadcastReceiver uploadReceiver;
    //
    private DatabaseReference storiesRef, usersRef, cmProRef, roleRef;
    /**
     * Package-visible so PurchaseCheckListener can read the count node; the per-user references
     * are all assigned in initFirebase.
     */
    DatabaseReference storyCountRef;
    private User currentUser;
    /**
     * Story count read by StoryCountListener, or 0 when absent; it is also passed as totalStories
     * to the upload service with every upload.
     */
    long totalStories = 0;

    //adapters
    private ArrayAdapter spinnerAdapter;
    /**
     * Three parallel lists with one entry per upload target. targetNames feeds the spinner,
     * targetIds is checked to skip duplicates, and targetUsers holds the User sent as userProfile.
     * Entries must be added at the same index in all three so that selectedTarget, the spinner
     * position, points to matching entries.
     */
    private List targetNames = new ArrayList<>();
    private ArrayList targetIds = new ArrayList<>();
    private List targetUsers = new ArrayList<>();
    /**
     * Spinner position. The upload methods take currentUser directly for 0 and
     * targetUsers.get(selectedTarget) for any other value.
     */
    private int selectedTarget;

    private Button cancelButton, uploadButton;
    /**
     * Whether the image preview layout is considered shown. resetForRequest hides zoomLayout only
     * while this is true, and clears it together with imageUri.
     */
    private boolean imageVisible = true;

    private LinearLayout uploadLayout;
    private ZoomLinearLayout zoomLayout;

    /**
     * Preview player for audio stories. playAudioPreview creates it; stopAudioPlayback or the
     * completion listener releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager;

    //listeners
    private ChildEventListener roleListener, broadcastingListener, bookmarksListener, radiosListener;
    /**
     * Shows minutes and seconds of the running microphone recording and reposts itself with no
     * delay until stopAudioRecording removes it. Example: 75,000 ms in total gives 75 seconds, so
     * minutes 1 and seconds 15, shown as " 1:15" because minutes are padded by %2d.
     */
    private Runnable audioTimerTask = new Runnable() {
        public void run() {
            elapsedMillis = (SystemClock.uptimeMillis() - startMillis);
            int totalSeconds = (int) ((accumulatedMillis + elapsedMillis) / 1000);
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            String time = String.format(Locale.getDefault(), "%2d", minutes)
                    + ":" + String.format(Locale.getDefault(), "%02d", seconds);
            audioTimeText.setText(time);
            timerHandler.postDelayed(this, 0);
        }
    };
    /**
     * Same clock as audioTimerTask, but for camera video, written to recordTimeText and removed by
     * stopRecordTimer.
     */
    private Runnable recordTimerTask = new Runnable() {
        public void run() {
            elapsedMillis = (SystemClock.uptimeMillis() - startMillis);
            int totalSeconds = (int) ((accumulatedMillis + elapsedMillis) / 1000);
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            String time = String.format(Locale.getDefault(), "%2d", minutes)
                    + ":" + String.format(Locale.getDefault(), "%02d", seconds);
            recordTimeText.setText(time);
            timerHandler.postDelayed(this, 0);
        }
    };

    public AddStoryActivity() {
    }

    /**
     * Records the microphone as AAC in an MPEG-4 file at 96 kbps and 44.1 kHz, writing to a new
     * file from AppUtils.createMediaFile, then starts the audio clock. MediaRecorder needs the
     * source set before the output format and the format before the encoder, all before prepare.
     */
    private void startAudioRecording() {
        audioFilePath = AppUtils.createMediaFile(AddStoryActivity.this, "Audio", "").getAbsolutePath();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(audioFilePath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(96000);
        mediaRecorder.setAudioSamplingRate(44100);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            // startMillis is taken only after start() succeeds, so the clock counts real recording
            // time.
            startMillis = SystemClock.uptimeMillis();
            timerHandler.postDelayed(audioTimerTask, 0);
        } catch (Exception exception) {
            // recording could not be started
            mediaRecorder.release();
            mediaRecorder = null;
            recorderIdle = false;
            // The error toast appears only if the unusable output file could be deleted.
            if (new File(audioFilePath).delete()) {
                Toast toast = Toast.makeText(AddStoryActivity.this,
                        getString(R.string.error_audio_recording),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Shows the image preview layout again, since toggleRecordingPanel hid it before
            // starting the recording.
            zoomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from CameraEventListener.onVideoRecordingStart(). It hides the toolbar for as long as the video clock
     * runs.
     */
    private void startRecordTimer(){
        startMillis = SystemClock.uptimeMillis();
        timerHandler.postDelayed(recordTimerTask, 0);
        toolbar.setVisibility(View.GONE);
        recordTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Releases the preview player and gives up audio focus. isPlayingAudio is cleared even when no
     * player exists, so onStop can call this whether or not anything is playing.
     */
    private void stopAudioPlayback() {

        isPlayingAudio = false;

        if (mediaPlayer != null) {

            mediaPlayer.release();
            mediaPlayer = null;

            // Passes the same null listener that playAudioPreview used when it requested focus.
            if (audioManager != null) audioManager.abandonAudioFocus(null);

        }

    }

    /**
     * Stops and releases the recorder and removes the audio clock. audioFilePath stays set, so the
     * finished file can still be played back or uploaded.
     */
    private void stopAudioRecording() {

        if (mediaRecorder != null) {

            // MediaRecorder.stop throws RuntimeException when no valid data was captured, for
            // example when it is called right after start. Catching it lets the release below
            // still run.
            try {
                mediaRecorder.stop();
            } catch (RuntimeException exception) {
                // no data was recorded
            }
            // accumulatedMillis is reset right after the addition, so the next recording's clock
            // starts from zero.
            accumulatedMillis += elapsedMillis;
            timerHandler.removeCallbacks(audioTimerTask);
            accumulatedMillis = 0;
            mediaRecorder.release();
            mediaRecorder = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }
    /**
     * Counterpart of startRecordTimer, called from CameraEventListener.onVideoRecordingEnd(). The toolbar
     * comes back in onVideoTaken() once the video result arrives.
     */
    private void stopRecordTimer(){
        accumulatedMillis += elapsedMillis;
        timerHandler.removeCallbacks(recordTimerTask);
        accumulatedMillis = 0;
        recordTimeText.setVisibility(View.GONE);
    }
    /**
     * Handler for the stop/play button. While a recording runs, a tap stops it and switches the
     * icon to play. Otherwise it toggles preview playback, and the icon is chosen from the state
     * before the toggle: a playing preview stops and shows play, an idle one starts and shows
     * stop.
     */
    private void toggleAudioPlayback(Uri audioUri) {

        if (!recorderIdle) {

            stopAudioRecording();

            recorderIdle = true;

            updatePlayIcon(true);

        } else {

            updatePlayIcon(isPlayingAudio);

            if (isPlayingAudio) {

                stopAudioPlayback();

            } else {

                playAudioPreview(audioUri);

            }

        }

    }

    /**
     * Handler for the microphone button. Any existing recording file is discarded first. Then the
     * image, camera and video previews are hidden, and setRecordingActive starts or stops
     * recording depending on recorderIdle, which is flipped at the end. The branch below reads
     * recorderIdle after discardRecording, which may have set it back to true.
     */
    private void toggleRecordingPanel() {

        if (null != audioFilePath) discardRecording();

        zoomLayout.setVisibility(View.GONE);
        hideCameraView();
        playerView.setVisibility(View.GONE);
        updatePlayIcon(false);
        setRecordingActive(recorderIdle);

        //Recording starts: show the recording panel
        if (recorderIdle) {

            audioRecordingLayout.setVisibility(View.VISIBLE);
            deleteRecordingButton.setVisibility(View.VISIBLE);

            //Recording stopped: show the upload button
        } else {

            uploadButton.setVisibility(View.VISIBLE);
            deleteRecordingButton.setVisibility(View.VISIBLE);
            audioRecordingLayout.setVisibility(View.INVISIBLE);

        }

        recorderIdle = !recorderIdle;

    }

    /**
     * The same button shows either play or stop; true selects the play arrow.
     */
    private void updatePlayIcon(boolean showPlay) {

        if (showPlay) {

            stopRecordingButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);

        } else {

            stopRecordingButton.setImageResource(R.drawable.ic_stop_white_24dp);

        }

    }

    /**
     * Acts only while neither a picture nor a video is being taken. The description names the camera a tap would
     * switch to.
     */
    private void updateCameraSwitchDescription() {

        if (!cameraView.isTakingPicture() && !cameraView.isTakingVideo()) {

            // toggleFacing switches the camera and returns the facing now in use, and that
            // returned value picks the description.
            switch (cameraView.toggleFacing()) {

                case BACK:

                    switchCameraButton.setContentDescription(getString(R.string.switch_front_camera));

                    break;
                case FRONT:

                    switchCameraButton.setContentDescription(getString(R.string.switch_back_camera));

                    break;

            }

        }

    }

    /**
     * Uploads the picked audio (audioUri) or the recording (audioFilePath); the Uri wins when both
     * exist. The duration string from getAudioDuration, in milliseconds, decides the outcome. If
     * it is null or empty, the voice message warning shows and the uploading layout is hidden.
     * Otherwise picked audio is uploaded at any duration and a recording only above 0 ms. The
     * upload uses a new push key, with "Stories/<target id>/<key>.m4a" for storage and
     * "Stories/<target id>/<key>" for data.
     */
    private void uploadAudioStory() {

        final String finalAudioTime;

        if (audioUri != null) {

            finalAudioTime = getAudioDuration(audioUri);

        } else {

            finalAudioTime = getAudioDuration(Uri.fromFile(new File(audioFilePath)));

        }

        if (finalAudioTime != null) {

            if (finalAudioTime.isEmpty()) {

                Toast toast = Toast.makeText(AddStoryActivity.this,
                        getString(R.string.voice_message_warning),
                        Toast.LENGTH_LONG);
                toast.show();

                uploadingLayout.setVisibility(View.GONE);

            } else {

                String newAudioTime = AppUtils.formatDuration(Integer.parseInt(finalAudioTime));

                newAudioTime.indexOf(":");

                long durationMillis;

                try {

                    // Parses the same millisecond string as a long for the zero check. Example:
                    // "0" from an empty recording is rejected below unless audioFromPicker is
                    // true.
                    durationMillis = Long.parseLong(finalAudioTime);

                } catch (NumberFormatException exception) {

                    Toast toast = Toast.makeText(AddStoryActivity.this,
                            getString(R.string.voice_message_warning),
                            Toast.LENGTH_LONG);
                    toast.show();
                    uploadingLayout.setVisibility(View.GONE);

                    return;
                }

                if (durationMillis > 0 || audioFromPicker) {

                    // push() makes a new unique key under the signed-in user's Stories node. The
                    // same key names both the storage file and the data node, even when the story
                    // goes to another target's path.
                    final String key = storiesRef.push().getKey();
                    User userProfile;
                    // Index 0 takes currentUser directly, and any other index takes the matching
                    // entry of targetUsers.
                    if (selectedTarget == 0) {
                        userProfile = currentUser;
                    } else {
                        userProfile = (User) targetUsers.get(selectedTarget);
                    }
                    // Marks the signed-in user as sender on the chosen User object, also for
                    // radio, group-chat and admin targets.
                    userProfile.setSenderId(userId);
                    String storagePath = "Stories/" + userProfile.getUserId() + "/" + key + ".m4a";
                    String storyDataPath = "Stories/" + userProfile.getUserId()+"/"+key;

                    // Both audioUri and audioFilePath are sent; depending on the source, one of
                    // them may be null.
                    startService(new Intent(AddStoryActivity.this, MyUploadService.class)
                            .putExtra("extra_file_uri", audioUri)
                            .putExtra("audioFile", audioFilePath)
                            .putExtra("phonePath", phonePath)
                            .putExtra("uploadType", "story")
                            .putExtra("userProfile", userProfile)
                            .putExtra("audioTime", finalAudioTime)
                            .putExtra("storagePath", storagePath)
                            .putExtra("dataPath", storyDataPath)
                            .putExtra("key", key)
                            .putExtra("totalStories", totalStories)
                            .putExtra("mediaType", "Audio")
                            .setAction("action_upload"));


                } else {

                    Toast toast = Toast.makeText(AddStoryActivity.this,
                            getString(R.string.voice_message_warning),
                            Toast.LENGTH_LONG);
                    toast.show();
                    uploadingLayout.setVisibility(View.GONE);

                }

            }
        } else {

            Toast toast = Toast.makeText(AddStoryActivity.this,
                    getString(R.string.voice_message_warning),
                    Toast.LENGTH_LONG);
            toast.show();
            uploadingLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Uploads the current picture to "Stories/<target id>/<key>.jpg". Runs only when bitmap is
     * set. GIF and PNG types are uploaded from imageUri as they are; every other type is
     * re-encoded by AppUtils.compressBitmap and that result is uploaded. isCompressed tells the
     * service which case applies.
     */
    private void uploadPictureStory() {
        final String key = storiesRef.push().getKey();
        User userProfile;

        if (selectedTarget == 0) {
            userProfile = currentUser;
        } else {
            userProfile = (User) targetUsers.get(selectedTarget);
        }
        userProfile.setSenderId(userId);

        if (bitmap != null) {
            boolean isCompressed;

            Uri uploadUri;
            String mimeType = AppUtils.getMimeType(imageUri, this);
            // Example: "image/jpeg" is compressed, while "image/png" and "image/gif" are not.
            // mimeType must be non-null here because contains is called on it directly.
            if (!(mimeType.contains("gif")) && !(mimeType.contains("/png"))) {
                uploadUri = AppUtils.compressBitmap(bitmap, imageUri, this);
                isCompressed = true;
            } else {
                uploadUri = imageUri;
                isCompressed = false;
            }

            if (uploadUri != null) {

                String storagePath = "Stories/" + userProfile.getUserId() + "/" + key + ".jpg";
                String storyDataPath = "Stories/" + userProfile.getUserId()+"/"+key;
                startService(new Intent(AddStoryActivity.this, MyUploadService.class)
                        .putExtra("extra_file_uri", uploadUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra("phonePath", phonePath)
                        .putExtra("uploadType", "story")
                        .putExtra("userProfile", userProfile)
                        .putExtra("storagePath", storagePath)
                        .putExtra("dataPath", storyDataPath)
                        .putExtra("key", key)
                        .putExtra("totalStories", totalStories)
                        .putExtra("mediaType", "Picture")
                        .putExtra("isCompressed", isCompressed)
                        .setAction("action_upload"));

            } else {

                // Reached when AppUtils.compressBitmap returned no Uri; the uploading layout is
                // not hidden on this path.
                Toast toast = Toast.makeText(AddStoryActivity.this,
                        getString(R.string.error_message),
                        Toast.LENGTH_SHORT);
                toast.show();

            }

        }

    }

    /**
     * Upload button handler. It requires currentUser from loadUserProfile and stops any playback
     * or recording so the file is complete. It then shows the uploading layout and uploads the
     * first source present, in the order picture, audio, video. The layout is hidden again by the
     * upload receiver when the service reports back, or by the upload method when it rejects the
     * input itself.
     */
    private void uploadStory() {

        if (currentUser == null) {


            Toast toast = Toast.makeText(this,
                    getString(R.string.message_loading_user_info),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (isPlayingAudio) stopAudioPlayback();
        if (!recorderIdle) stopAudioRecording();

        uploadingLayout.setVisibility(View.VISIBLE);

        if (imageUri != null) {

            uploadPictureStory();

        } else if (audioUri != null || audioFilePath != null) {

            uploadAudioStory();

        } else if (videoUri != null) {

            uploadVideoStory();
        } else {

            uploadingLayout.setVisibility(View.GONE);

            Toast toast = Toast.makeText(AddStoryActivity.this,
                    getString(R.string.no_story_to_upload),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }

    }

    /**
     * Sends the video at videoUri with three paths: "<key>.mp4" for the file, "<key>thumb.jpg" for
     * a thumbnail, with no separator between key and "thumb", and the data node "Stories/<target
     * id>/<key>".
     */
    private void uploadVideoStory() {
        final String key = storiesRef.push().getKey();
        final User userProfile;

        if (selectedTarget == 0) {
            userProfile = currentUser;
        } else {
            userProfile = (User) targetUsers.get(selectedTarget);
        }
        userProfile.setSenderId(userId);

        String storagePath = "Stories/" + userProfile.getUserId() + "/" + key + ".mp4";
        String thumbPath = "Stories/" + userProfile.getUserId() + "/" + key + "thumb.jpg";
        String storyDataPath = "Stories/" + userProfile.getUserId()+"/"+key;
        startService(new Intent(AddStoryActivity.this, MyUploadService.class)
                .putExtra("extra_file_uri", videoUri)
                .putExtra("thumbPath", thumbPath)
                .putExtra("phonePath", phonePath)
                .putExtra("uploadType", "story")
                .putExtra("userProfile", userProfile)
                .putExtra("storagePath", storagePath)
                .putExtra("dataPath", storyDataPath)
                .putExtra("key", key)
                .putExtra("totalStories", totalStories)
                .putExtra("mediaType", "Video")
                .setAction("action_upload"));
    }

    /**
     * Shutter handler. It switches the camera from video to picture mode first; if a video is being
     * taken at that point, the tap is ignored. The picture arrives in
     * CameraEventListener.onPictureTaken().
     */
    private void capturePicture() {

        if (cameraView.getMode() == Mode.VIDEO) {

            if (cameraView.isTakingVideo()) return;

            cameraView.setMode(Mode.PICTURE);
        }

        cameraView.takePicture();

    }

    /**
     * Clears the sources that a newly chosen one replaces and sets the preview layouts for it.
     * Callers set the new source before calling, so each case keeps its own. REQUEST_IMAGE keeps
     * imageUri, REQUEST_VIDEO keeps videoUri, and REQUEST_AUDIO keeps audioUri. REQUEST_CAMERA
     * clears the image, audio and video Uris, discards any recording and releases the player
     * before a new capture.
     */
    private void resetForRequest(int requestType) {

        switch (requestType) {

            case REQUEST_IMAGE:

                if (null != videoUri) videoUri = null;

                if (audioUri != null) {
                    audioUri = null;
                    audioRecordingLayout.setVisibility(View.GONE);
                }

                audioFromPicker = false;

                zoomLayout.setVisibility(View.VISIBLE);
                hideCameraView();

                break;
            case REQUEST_VIDEO:
                // zoomLayout is hidden only while it is marked visible; imageVisible is cleared
                // only when an image was actually set.
                if (imageVisible) zoomLayout.setVisibility(View.GONE);

                if (null != imageUri) {
                    imageUri = null;
                    imageVisible = false;
                }
                if (audioUri != null) {
                    audioUri = null;
                    audioRecordingLayout.setVisibility(View.GONE);
                }

                hideCameraView();
                // A recording is discarded for a video but not for an image, whose case leaves
                // audioFilePath untouched.
                if (null != audioFilePath) discardRecording();

                audioFromPicker = false;

                break;
            case REQUEST_AUDIO:

                if (imageVisible) zoomLayout.setVisibility(View.GONE);
                if (null != imageUri) {
                    imageUri = null;
                    imageVisible = false;
                }
                if (null != videoUri) videoUri = null;

                audioRecordingLayout.setVisibility(View.VISIBLE);
                hideCameraView();

                // audioUri has already been set by setAudioUri, so the label shows the picked
                // file's length. A null duration leaves the previous text.
                String audioDuration = getAudioDuration(audioUri);
                if (audioDuration != null)
                    audioTimeText.setText(AppUtils.formatDuration(Integer.parseInt(audioDuration)));
                updatePlayIcon(true);

                break;
            case REQUEST_CAMERA:
                if (imageVisible) zoomLayout.setVisibility(View.GONE);
                if (null != imageUri) {
                    imageUri = null;
                    imageVisible = false;
                }

                if (audioUri != null) {
                    audioUri = null;
                    audioRecordingLayout.setVisibility(View.GONE);
                }
                if (null != videoUri) videoUri = null;
                if (null != audioFilePath) discardRecording();

                audioFromPicker = false;

                // Releases the ExoPlayer, because the camera preview takes the video preview's
                // place.
                releasePlayer();

                break;
        }

    }

    /**
     * Closes the camera as well as hiding it, so the camera is released while another preview is
     * shown; showCameraView reverses these three steps.
     */
    private void hideCameraView(){

        cameraView.close();
        cameraView.setVisibility(View.GONE);
        captureLayout.setVisibility(View.GONE);
    }

    /**
     * Deletes the camera capture files and asks the media scanner to rescan their paths, so the
     * removed files leave the media store. Each toast appears only when the deletion succeeded.
     */
    private void deleteTempFiles() {

        if (pictureFile != null && pictureFile.delete()) {

            MediaScannerConnection.scanFile(this, new String[]{pictureFile.getAbsolutePath()}, null, null);

            Toast toast = Toast.makeText(AddStoryActivity.this,
                    getString(R.string.deleted_pic),
                    Toast.LENGTH_SHORT);
            toast.show();

            pictureFile = null;

        }
        if (videoFile != null && videoFile.delete()) {

            MediaScannerConnection.scanFile(this, new String[]{videoFile.getAbsolutePath()}, null, null);

            Toast toast = Toast.makeText(AddStoryActivity.this,
                    getString(R.string.deleted_video),
                    Toast.LENGTH_SHORT);
            toast.show();

        }

    }

    /**
     * Stops any running recording and deletes its file. If the delete fails, recorderIdle, the
     * panel and audioFilePath are left as they were. With no file at all, the recorder is just
     * marked idle and the panel hidden. audioFromPicker is cleared in every case.
     */
    private void discardRecording() {

        if (!recorderIdle) stopAudioRecording();
        if (audioFilePath != null) {

            if (new File(audioFilePath).delete()) {

                Toast toast = Toast.makeText(AddStoryActivity.this,
                        getString(R.string.recording_deleted),
                        Toast.LENGTH_SHORT);
                toast.show();

                recorderIdle = true;

                audioRecordingLayout.setVisibility(View.GONE);

                audioFilePath = null;

            }

        } else {

            recorderIdle = true;

            audioRecordingLayout.setVisibility(View.GONE);

        }

        audioFromPicker = false;

    }

    /**
     * Used by onPause. A video recording still running is ended and its button reset
     * before the camera is closed.
     */
    private void pauseCamera() {

        if (cameraView.isTakingVideo()) {

            recordVideoButton.setBackgroundResource(R.drawable.ic_video_white_50dp);
            cameraView.stopVideo();

        }

        cameraView.close();

    }

    /**
     * Opens a chooser around an ACTION_PICK over the external audio collection, under
     * REQUEST_AUDIO. The chosen Uri returns through onActivityResult to setAudioUri.
     */
    private void pickAudioFile() {

        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), getString(R.string.action_select_audio_file)), REQUEST_AUDIO);

    }

    /**
     * Reads the duration metadata as a string of milliseconds, for example "12345" for about 12
     * seconds. Returns null when the source cannot be opened, after showing the unsupported-file
     * toast, or when the file has no duration entry.
     */
    private String getAudioDuration(Uri contentPath) {

        String duration = null;

        try {

            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(this, contentPath);
            duration = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            metaRetriver.release();

        } catch (Exception exception) {

            Toast toast = Toast.makeText(AddStoryActivity.this,
                    getString(R.string.error_file_support),
                    Toast.LENGTH_SHORT);
            toast.show();

        }

        return duration;

    }

    /**
     * Loads the image that EditImageActivity wrote at filePath. It wraps the file in a
     * FileProvider content Uri, decodes it into bitmap for upload, shows it with Glide and
     * switches to image mode. The authority string must match the provider the app declares. An
     * IOException leaves bitmap unchanged.
     */
    private void setImageFromFile(String filePath) {
        File photoFile = new File(filePath);
        imageUri = FileProvider.getUriForFile(this, "app.zenteno.com.chatmurcianys.provider", photoFile);

        imageVisible = true;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Glide.with(this).load(imageUri).into(mediaPreview);

        releasePlayer();
        resetForRequest(REQUEST_IMAGE);
        phonePath = filePath;
    }

    /**
     * Routes a picked file by MIME type. Image types become the picture preview and video types
     * load the ExoPlayer preview; any other type is ignored. The picker's contentType is
     * preferred, with AppUtils.getMimeType as the fallback. The edit button is shown for still
     * images only: "image/jpeg" shows it and "image/gif" hides it.
     */
    private void handleMediaResult(Uri uri, String contentType, String filePath) {
        String mediaType = contentType;
        if (mediaType == null) {
            mediaType = AppUtils.getMimeType(uri, this);
        }

        if (mediaType != null) {
            if (mediaType.toLowerCase().contains("image/")) {

                imageUri = uri;
                imageVisible = true;

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(AddStoryActivity.this,
                            getString(R.string.activity_result_null_image),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }

                Glide.with(this).load(imageUri).into(mediaPreview);

                releasePlayer();
                resetForRequest(REQUEST_IMAGE);
                // When the caller passes no path, as for the REQUEST_IMAGE result, the path is
                // resolved from the Uri.
                phonePath = filePath == null ? AppUtils.getPath(this, imageUri) : filePath;

                if (!mediaType.toLowerCase().contains("/gif"))
                    editImageButton.setVisibility(View.VISIBLE);
                else editImageButton.setVisibility(View.GONE);


            } else if (mediaType.toLowerCase().contains("video/")) {

                editImageButton.setVisibility(View.GONE);
                videoUri = uri;

                playerView.setVisibility(View.VISIBLE);

                // initPlayer runs before resetForRequest(REQUEST_VIDEO). That case does not
                // release the player, so the new preview survives.
                initPlayer();
                resetForRequest(REQUEST_VIDEO);
                phonePath = filePath == null ? AppUtils.getPath(this, videoUri) : filePath;

            }
        }
    }

    /**
     * Adds targets after the user's own profile: a one-time admin check, then child listeners on
     * the user's radios, role entries and group-chat bookmarks. Each radio or bookmark is skipped
     * when its id is already in targetIds; otherwise it is appended to all three lists and the
     * spinner is notified. The method is started only from loadUserProfile after currentUser is
     * set, which the bookmark listener depends on.
     */
    private void loadStoryTargets() {
        // Loads the accounts, radios and group chats a story can be posted to

        FirebaseDatabase.getInstance().getReference().child("App").child("cm-admin").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Only the existence of this user's node under cm-admin is checked; its value is
                // not read. The admin target gets the fixed id "cm-admin" and is not checked for
                // duplicates.
                if (dataSnapshot.exists()) {

                    User adminUser = new User();
                    adminUser.setType("User");
                    adminUser.setUserId("cm-admin");
                    adminUser.setSenderId(userId);
                    adminUser.setName("Story Admin");

                    targetIds.add(adminUser.getUserId());
                    targetNames.add(adminUser.getName());
                    targetUsers.add(adminUser);

                    if (spinnerAdapter != null) spinnerAdapter.notifyDataSetChanged();

                }

            }
            @Override
            public void onCancelled(DatabaseError ds) {
            }
        });

        // For each radio id under the user's My_Radios, fetches that station's info once and adds
        // it as a "Radio" target; ids with no info node are skipped.
        radiosListener = usersRef.child("My_Radios").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousKey) {

                final String chatId = dataSnapshot.getKey();

                FirebaseDatabase.getInstance().getReference().child("Radio Stations")
                        .child(chatId)
                        .child("info")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot infoSnapshot) {

                                if (infoSnapshot.exists()) {

                                    ChatRadios chatRadioStation = infoSnapshot.getValue(ChatRadios.class);

                                    User chatInfo = new User();
                                    chatInfo.setType("Radio");
                                    chatInfo.setUserId(chatId);
                                    chatInfo.setSenderId(userId);
                                    chatInfo.setName(chatRadioStation.getRadio_Name());
                                    chatInfo.setProfile_Image(chatRadioStation.getRadio_image());
                                    chatInfo.setStream(chatRadioStation.getRadio_Stream());
                                    chatInfo.setBanner(chatRadioStation.getBanner());

                                    if (!targetIds.contains(chatId)) {
                                        targetNames.add(chatInfo.getName());
                                        targetIds.add(chatId);
                                        targetUsers.add(chatInfo);

                                        if (spinnerAdapter != null)
                                            spinnerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousKey) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousKey) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


        // Same radio lookup as above, keyed by the ids under role/<userId>. A station listed in
        // both places is added once because of the targetIds check.
        roleListener = roleRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousKey) {

                final String chatId = dataSnapshot.getKey();

                if (chatId != null) {
                    FirebaseDatabase.getInstance().getReference().child("Radio Stations")
                            .child(chatId)
                            .child("info")
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot infoSnapshot) {

                                    if (infoSnapshot.exists()) {

                                        ChatRadios chatRadioStation = infoSnapshot.getValue(ChatRadios.class);

                                        User chatInfo = new User();
                                        chatInfo.setType("Radio");
                                        chatInfo.setUserId(chatId);
                                        chatInfo.setSenderId(userId);
                                        chatInfo.setName(chatRadioStation.getRadio_Name());
                                        chatInfo.setProfile_Image(chatRadioStation.getRadio_image());
                                        chatInfo.setStream(chatRadioStation.getRadio_Stream());
                                        chatInfo.setBanner(chatRadioStation.getBanner());

                                        if (!targetIds.contains(chatId)) {
                                            targetNames.add(chatInfo.getName());
                                            targetIds.add(chatId);
                                            targetUsers.add(chatInfo);

                                            if (spinnerAdapter != null)
                                                spinnerAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                }


            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousKey) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousKey) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Only bookmarks whose type child equals "GroupChat" are delivered. onDestroy builds the
        // same query to remove this listener.
        bookmarksListener = usersRef.child("Chat_Bookmarks")
                .orderByChild("type")
                .equalTo("GroupChat")
                .addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousKey) {

                final String chatId = dataSnapshot.getKey();
                Bookmarks newFavorite = dataSnapshot.getValue(Bookmarks.class);
                User groupChatBookmark = new User();
                groupChatBookmark.setType("GroupChat");
                groupChatBookmark.setUserId(chatId);
                groupChatBookmark.setSenderId(userId);
                groupChatBookmark.setCreatorId(currentUser.getUserId());
                groupChatBookmark.setName(newFavorite.getName());
                groupChatBookmark.setProfile_Image(newFavorite.getImageUrl());
                groupChatBookmark.setEmail(newFavorite.getEmail());
                groupChatBookmark.setCreatorId(newFavorite.getCreatorId());

                if (!targetIds.contains(chatId)) {
                    targetNames.add(groupChatBookmark.getName());
                    targetIds.add(chatId);
                    targetUsers.add(groupChatBookmark);

                    if (spinnerAdapter != null)
                        spinnerAdapter.notifyDataSetChanged();
                }

            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousKey) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousKey) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


    }

    /**
     * Stores the watermark and loads it into the draggable overlay view.
     */
    private void setWatermarkUri(Uri uri) {
        watermarkUri = uri;
        Glide.with(this).load(watermarkUri).into(watermarkView);


    }

    /**
     * Resolves userId: when FirebaseAuth gave null at construction it tries AppUtils.getUserId,
     * and FirebaseAuth again if that returns empty. It then builds every per-user reference and
     * starts loadUserProfile. The references must exist first, because that callback chains into
     * checkPurchaseStatus and loadStoryTargets.
     */
    private void initFirebase() {
        if (userId == null) {
            userId = AppUtils.getUserId(this);
            if (userId.isEmpty()) {
                userId = FirebaseAuth.getInstance().getUid();
            }
        }

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        storiesRef = database.getReference().child("Stories").child(userId);
        usersRef = database.getReference().child("Users").child(userId);
        roleRef = database.getReference().child("role").child(userId);
        // The purchase record is read from a separate database instance.
        cmProRef = FirebaseDatabase.getInstance("https://pro-database.example/").getReference().child("cmPro").child(userId);
        storyCountRef = database.getReference().child("storyCount").child(userId);

        loadUserProfile();
    }

    /**
     * Opens EditImageActivity on the current file; the edited path comes back under
     * REQUEST_EDIT_IMAGE to setImageFromFile. Does nothing until phonePath is set.
     */
    private void openImageEditor() {
        if (phonePath != null) {
            startActivityForResult(new Intent(this, EditImageActivity.class)
                    .putExtra("filePath", phonePath), REQUEST_EDIT_IMAGE);
        }
    }

    /**
     * Sets picture mode, picks the front camera when the device has more than one, and registers
     * CameraEventListener to receive the captures.
     */
    private void startCameraPreview() {
        cameraView.setMode(Mode.PICTURE);
        if (Camera.getNumberOfCameras() > 1) {
            cameraView.setFacing(Facing.FRONT);
        }
        cameraView.addCameraListener(new CameraEventListener());

    }

    /**
     * Reads the current grants. From Android 13 (TIRAMISU) the read-media-images permission
     * decides gallery access and storage counts as granted; below that the write-storage
     * permission decides and media counts as granted. Must run before bindViews, which reads
     * hasCameraPermission.
     */
    private void initPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasMediaPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            hasStoragePermission = true;
        } else {
            hasMediaPermission = true;
            hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        Log.d("AddStoryActivity", "initializePermissions: permission: " + hasMediaPermission);
        Log.d("AddStoryActivity", "initializePermissions: permission write: " + hasStoragePermission);

        hasMicPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Creates the ExoPlayer on first use and loads videoUri paused, so the preview shows without
     * playing. The state listener is attached only to a new player, while the replay click is set
     * on every call. onResume calls this again for the same Uri after a pause.
     */
    private void initPlayer() {

        // Whether a player already exists decides whether the listener must be attached; reusing a
        // player only replaces its media item.
        boolean isNewPlayer = exoPlayer == null;
        if (isNewPlayer) {
            //Create exoplayer
            exoPlayer = new ExoPlayer.Builder(this)
                    .build();

            playerView.setPlayer(exoPlayer);

        }


        // Accepts both the FileProvider content Uri from camera recording and the file Uri from
        // the gallery picker.
        MediaItem mediaItem = MediaItem.fromUri(videoUri);



        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(false);
        playVideoButton.setVisibility(View.GONE);

        if (isNewPlayer) exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (isLoading) {
                    playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
                } else {
                    playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_NEVER);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // 4: playback ended, 3: ready to play
                if (state == 4) {
                    // The screen is kept on only while the video is ready, and the replay button
                    // appears only after playback ends.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    playVideoButton.setVisibility(View.VISIBLE);
                } else if (state == 3) {
                    playVideoButton.setVisibility(View.GONE);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {

            }

            @Override
            public void onRepeatModeChanged(int playbackState) {

            }
        });

        playVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeks to 1 ms from the start; the player resumes only if play-when-ready is set.
                exoPlayer.seekTo(1L);
            }
        });

    }

    /**
     * Installs the toolbar as the action bar with an up arrow and no title. It pushes the toolbar
     * below the status bar with a top margin equal to the status bar height; a 24 px status bar
     * gives a 24 px margin. requireNonNull throws if the layout has no toolbar.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.addStory_tbToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setTitle(null);

        }
        Objects.requireNonNull(toolbar);
        ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams())
                .setMargins(
                        0,
                        AppUtils.getStatusBarHeight(this),
                        0,
                        0
                );
    }

    /**
     * Looks up every view, wires the target spinner to the shared targetNames list and prepares
     * the camera. It needs toolbar from initToolbar for zoomLayout.setToolbar, and
     * hasCameraPermission from initPermissions.
     */
    private void bindViews() {

        editImageButton = findViewById(R.id.addStory_ibEditImage);
        watermarkView = findViewById(R.id.addStory_ivWaterMark);


        //voice related elements initialization
        recordTimeText = findViewById(R.id.addStory_tvRecordTime);


        uploadLayout = findViewById(R.id.addStory_llUploadParent);
        recordVideoButton = findViewById(R.id.addStory_btnRecordVideo);

        zoomLayout = findViewById(R.id.addStory_llZoom);
        zoomLayout.setToolbar(toolbar);
        cameraView = findViewById(R.id.addStory_cameraView);

        captureLayout = findViewById(R.id.addStory_rlCapture);
        takePicButton = findViewById(R.id.addStory_btnTakePic);

        switchCameraButton = findViewById(R.id.addStory_btnSwitchCam);

        galleryButton = findViewById(R.id.addStory_ivOpenGallery);
        cameraButton = findViewById(R.id.addStory_ivOpenCamera);
        recordAudioButton = findViewById(R.id.addStory_ivRecordAudio);
        addSongButton = findViewById(R.id.addStory_ivAddSong);
        mediaPreview = findViewById(R.id.addStory_ivMedia);
        cancelButton = findViewById(R.id.addStory_btnCancel);
        uploadButton = findViewById(R.id.addStory_btnUpload);
        audioRecordingLayout = findViewById(R.id.addStory_rlAudioRecording);
        audioTimeText = findViewById(R.id.addStory_tvAudioTime);
        stopRecordingButton = findViewById(R.id.addStory_ibStopAudioRecording);
        deleteRecordingButton = findViewById(R.id.addStory_ibDeleteRecording);
        uploadingLayout = findViewById(R.id.addStory_llUploadingMessage);
        Spinner spinner = findViewById(R.id.addStory_spinner);
        playerView = findViewById(R.id.addStory_playerView);
        playVideoButton = findViewById(R.id.addStory_ivPlayVideo);

        //setup dropdown selection
        spinnerAdapter = new ArrayAdapter<>
                (this, android.R.layout.simple_spinner_item, targetNames);
        // The adapter works on the targetNames list itself, so the Firebase callbacks only add to
        // that list and call notifyDataSetChanged.
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedTarget = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        if (null != userName) {
            selectedTarget = spinnerAdapter.getPosition(userName);
            spinner.setSelection(selectedTarget);
        } else {
            selectedTarget = 0;
        }
        //end of spinner
        if (hasCameraPermission) {
            // With no camera feature the capture controls are hidden; with exactly one camera only
            // the switch button is hidden.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {

                if (Camera.getNumberOfCameras() == 1) {

                    switchCameraButton.setVisibility(View.GONE);

                }
                startCameraPreview();
            } else {
                captureLayout.setVisibility(View.GONE);
            }
        } else {
            // Without camera permission, the preview setup waits for onRequestPermissionsResult.
            requestCameraPermissions();
        }
    }

    /**
     * Closing the limit dialog also finishes the activity, so no story can be composed once the
     * limit is reached.
     */
    private void onStoryLimitDismissed(AlertDialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Non-purchasers are sent to SubsActivity with their uid; both paths then dismiss the dialog
     * and finish this activity.
     */
    private void onStoryLimitUpgrade(boolean isPro, AlertDialog dialog, View view) {
        if (!isPro) {
            startActivity(new Intent(this, SubsActivity.class)
                    .putExtra("uid", userId));
        }
        dialog.dismiss();
        finish();
    }

    /**
     * Builds the limit dialog, with storyLimit formatted into the message. Purchasers see only OK;
     * others also get an increase-limit button. Package-visible so StoryCountListener can call it.
     */
    final void showStoryLimitDialog(boolean isPro) {
        View dialogView = View.inflate(this, R.layout.alert_tutorial, null);
        TextView dialogTitle = dialogView.findViewById(R.id.alertTutor_tvTitle);
        TextView dialogMessage = dialogView.findViewById(R.id.alertTutor_tvMessage);
        Button redButton = dialogView.findViewById(R.id.alertTutor_btnRed);
        Button blueButton = dialogView.findViewById(R.id.alertTutor_btnBlue);

        dialogTitle.setText(getString(R.string.upload_limit));
        dialogMessage.setText(getString(R.string.story_limit_reached, storyLimit));
        blueButton.setText(R.string.OK);
        if (isPro) {
            redButton.setVisibility(View.GONE);
        } else {
            redButton.setText(getString(R.string.increase_limit));
        }

                // Showing a dialog on a finishing activity is skipped, because the count callback
                // may arrive after the user has left.
                if (!isFinishing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setView(dialogView);
                    dialogBuilder.create();

                    AlertDialog dialog = dialogBuilder.show();
                    // Not cancelable, so back does not close it; only the two buttons do, and both
                    // finish the activity.
                    dialog.setCancelable(false);
                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                    blueButton.setOnClickListener(v -> onStoryLimitDismissed(dialog, v));
                    redButton.setOnClickListener(v -> onStoryLimitUpgrade(isPro, dialog, v));
                }


    }

    /**
     * Builds the receiver once. onStart registers it with LocalBroadcastManager using
     * MyUploadService's status filter, and onStop unregisters it. Every broadcast first hides the
     * uploading layout. "upload_completed" shows the success toast and finishes the activity;
     * "upload_error" shows the failure toast and leaves the activity open.
     */
    private void registerUploadReceiver() {

        if (uploadReceiver != null) return;

        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (uploadingLayout != null)
                    uploadingLayout.setVisibility(View.GONE);

                switch (Objects.requireNonNull(intent.getAction())) {

                    case "upload_completed":

                        Toast toast = Toast.makeText(AddStoryActivity.this,
                                getString(R.string.story_upload_success),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        finish();

                        break;

                    case "upload_error":

                        toast = Toast.makeText(AddStoryActivity.this,
                                getString(R.string.story_upload_failed),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        break;
                }

            }
        };

    }

    /**
     * Lets the watermark be dragged by changing its FrameLayout margins, so its parent must be a
     * FrameLayout. At ACTION_DOWN the finger's offset from the left and top margins is stored; at
     * ACTION_MOVE each margin becomes the finger position minus that offset. Example: a press at x
     * 300 on a view with leftMargin 100 gives an offset of 200, and moving to x 350 sets
     * leftMargin to 150.
     */
    private View.OnTouchListener createDragListener() {
        View.OnTouchListener drag = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int x_cord = (int) event.getRawX();
                int y_cord = (int) event.getRawY();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        FrameLayout.LayoutParams lParam = (FrameLayout.LayoutParams) view.getLayoutParams();
                        touchOffsetX = x_cord - lParam.leftMargin;
                        touchOffsetY = y_cord - lParam.topMargin;
                        touchDownX = x_cord;
                        touchDownY = y_cord;
                        break;
                    case MotionEvent.ACTION_UP:
                        int touchSlop = ViewConfiguration.get(AddStoryActivity.this).getScaledTouchSlop();
                        // A release within the touch slop of the press point counts as a tap.
                        // performClick then reaches onClick, which opens the watermark picker.
                        if (Math.abs(x_cord - touchDownX) <= touchSlop && Math.abs(y_cord - touchDownY) <= touchSlop) {
                            view.performClick();
                            break;
                        }
                        Toast.makeText(AddStoryActivity.this, "thanks for new location!", Toast.LENGTH_SHORT).show();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

                        layoutParams.leftMargin = x_cord - touchOffsetX;
                        layoutParams.topMargin = y_cord - touchOffsetY;
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        view.setLayoutParams(layoutParams);
                        break;
                }
                cameraView.invalidate();
                // Returning true consumes every event, which is why clicks have to be produced by
                // performClick above.
                return true;
            }
        };
        return drag;
    }

    /**
     * Starts preview playback of audioUri. A new MediaPlayer prepares asynchronously and starts
     * from 0 in onPrepared; an existing one is simply resumed. Audio focus is requested each time
     * playback starts. On completion the player is released, focus is abandoned and the icon goes
     * back to play. If setDataSource throws IOException, the player is dropped and isPlayingAudio
     * is cleared.
     */
    private void playAudioPreview(Uri audioUri) {
        isPlayingAudio = true;

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            try {
                mediaPlayer.setDataSource(this, audioUri);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer = null;
                isPlayingAudio = false;
            }
        } else {
            mediaPlayer.start();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();

                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    mediaPlayer.release();
                    mediaPlayer = null;

                    if (audioManager != null) audioManager.abandonAudioFocus(null);

                    isPlayingAudio = false;
                    updatePlayIcon(true);

                }
            });

        }
    }

    /**
     * Makes a picked audio file the story. It hides the image edit button and releases any video
     * player, then lets resetForRequest(REQUEST_AUDIO) show the audio panel with the file's
     * duration. audioUri must be set before that call, which reads it.
     */
    private void setAudioUri(Uri uri) {

        editImageButton.setVisibility(View.GONE);
        audioUri = uri;

        audioFromPicker = true;
        releasePlayer();
        resetForRequest(REQUEST_AUDIO);
        phonePath = AppUtils.getPath(this, audioUri);
        uploadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the upload controls and starts or stops the microphone recording. Starting marks the
     * audio as recorded rather than picked.
     */
    private void setRecordingActive(boolean active) {
        uploadLayout.setVisibility(View.VISIBLE);
        if (active) {
            audioFromPicker = false;
            startAudioRecording();
        } else {
            stopAudioRecording();
        }
    }

    /**
     * Clears every chosen source through resetForRequest(REQUEST_CAMERA), then opens the camera
     * preview for a new capture.
     */
    private void openCamera() {
        resetForRequest(REQUEST_CAMERA);
        showCameraView();

    }

    /**
     * Counterpart of hideCameraView: shows the view, opens the camera and shows the capture
     * controls.
     */
    private void showCameraView(){
        cameraView.setVisibility(View.VISIBLE);
        cameraView.open();
        captureLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Single-item gallery picker, where images may pass through UCrop before returning. The chosen
     * path is the first non-empty of getRealPath(), getCompressPath() and getPath().
     */
    private void pickImageFromGallery() {

        PictureSelector.create(AddStoryActivity.this)
                .openGallery(SelectMimeType.ofAll())
                .setImageEngine(PickerConfig.createImageEngine())
                .setMaxSelectNum(1)
                .isDirectReturnSingle(true)
                .setCropEngine(new CropFileEngine() {
                    @Override
                    public void onStartCrop(Fragment imageActivity, Uri imageUri, Uri destination, ArrayList configs, int requestCode) {

                        UCrop ucrop = UCrop.of(imageUri, destination, configs);
                        ucrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, String url, ImageView imageView) {
                                Glide.with(context).load(url).into(imageView);
                            }

                            @Override
                            public void loadImage(Context context, Uri uri, int width, int height, UCropImageEngine.OnCallbackListener<Bitmap> options) {

                            }
                        });
                        // Crops in UCrop with the bottom controls hidden and GIF or WebP cropping
                        // forbidden; setSkipCropMimeType below also skips the crop step for those
                        // types.
                        UCrop.Options ucropOptions = new UCrop.Options();
                        ucropOptions.setHideBottomControls(true);
                        ucropOptions.isForbidCropGifWebp(true);
                        ucrop.withOptions(ucropOptions);

                        // UCrop is started only while the picker fragment is attached to an
                        // activity.
                        if (imageActivity.getActivity() != null)
                            ucrop.start(imageActivity.getActivity(), imageActivity, requestCode);

                    }
                })
                .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
                .isPreviewImage(true)
                .isGif(true)
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String filePat, String contentType, OnKeyValueResultCallbackListener callback) {
                        if (callback != null) {

                            // Copies the picked file into the app sandbox and returns the copy's
                            // path through the callback, keyed by the original path.
                            callback.onCallback(filePat, SandboxTransformUtils.copyPathToSandbox(context, filePat, contentType));

                        }
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> medias) {
                        // isDirectReturnSingle with a maximum of one means that at most the first
                        // entry is used.
                        if (medias.size() > 0) {

                            LocalMedia media = medias.get(0);

                            // A zero-size entry is treated as unreadable and only shows the error
                            // toast.
                            if (media.getSize() > 0) {

                                String originalFilePath = (media.getRealPath() == null || media.getRealPath().isEmpty()) ? (media.getCompressPath() == null || media.getCompressPath().isEmpty())
                                        ? media.getPath()
                                        : media.getCompressPath()
                                        : media.getRealPath();

                                // audio files become an audio story
                                if (PictureMimeType.isHasAudio(media.getMimeType())) {
                                    setAudioUri(Uri.fromFile(new File(originalFilePath)));
                                } else {
                                    handleMediaResult(Uri.fromFile(new File(originalFilePath)), media.getMimeType(), originalFilePath);
                                    uploadLayout.setVisibility(View.VISIBLE);
                                }

                            } else {
                                Toast toast = Toast.makeText(AddStoryActivity.this,
                                        getString(R.string.error_image),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });


    }

    /**
     * Record button handler. It switches picture mode to video first; if a picture is being
     * taken at that point, the tap is ignored. It then starts or ends a recording depending on
     * isTakingVideo(). The finished file arrives in CameraEventListener.onVideoTaken().
     */
    private void toggleVideoRecording(){

        if (cameraView.getMode() == Mode.PICTURE) {

            if (cameraView.isTakingPicture()) return;

            cameraView.setMode(Mode.VIDEO);

        }

        if (!cameraView.isTakingVideo()){

            // Without a chosen watermark, the overlay is hidden for the recording.
            if (watermarkUri == null)
                watermarkView.setVisibility(View.GONE);

            recordVideoButton.setBackgroundResource(R.drawable.ic_white_circle_24dp);
            // icon shown while recording
            recordVideoButton.setImageResource(2131231296);

            // A new file is created for each recording. Its FileProvider Uri becomes videoUri
            // before recording starts, and onVideoTaken later reads videoFile for phonePath.
            videoFile = AppUtils.createMediaFile(AddStoryActivity.this, "Video", "");
            videoUri = FileProvider.getUriForFile(AddStoryActivity.this, "app.zenteno.com.chatmurcianys.provider", videoFile);
            this.getApplicationContext().grantUriPermission(getPackageName(), videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraView.takeVideo(videoFile);

        } else {

            recordVideoButton.setBackgroundResource(R.drawable.ic_video_white_50dp);
            recordVideoButton.setImageDrawable(null);
            cameraView.stopVideo();

        }
    }

    /**
     * Handles results of startActivityForResult launches. With RESULT_OK and a data Uri, it routes
     * by request code: the audio picker to setAudioUri, an image to handleMediaResult, and code 11
     * to the watermark. An edited image returns without a data Uri but with a "filePath" extra
     * under REQUEST_EDIT_IMAGE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {

            if (resultCode == RESULT_OK && data.getData() != null) {

                switch (requestCode) {

                    case REQUEST_AUDIO:
                        setAudioUri(data.getData());

                        break;

                    case REQUEST_IMAGE:

                        handleMediaResult(data.getData(), null, null);

                        uploadLayout.setVisibility(View.VISIBLE);
                        break;

                    case 11:
                        editImageButton.setVisibility(View.GONE);
                        setWatermarkUri(data.getData());

                        break;

                }

            } else if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT_IMAGE) {

                editImageButton.setVisibility(View.VISIBLE);
                setImageFromFile(data.getStringExtra("filePath"));
            }

        } else if (fromGallery
                && videoUri == null && imageUri == null && audioUri == null && audioFilePath == null){
            // A result without data after a gallery flow that left nothing chosen reopens the
            // camera preview and hides the upload controls.
            cameraView.open();
            uploadLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Dispatches every click by view id. Sources that need storage check hasStoragePermission and
     * hasMediaPermission and otherwise request them. After granting, the user must tap again,
     * because the storage and audio permission results only update the flags.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.addStory_ivOpenGallery) {

            if (hasStoragePermission && hasMediaPermission) {

                fromGallery = true;

                pickImageFromGallery();

            } else
                requestStoragePermissions();


        } else if (id == R.id.addStory_ivOpenCamera) {

            if (hasStoragePermission && hasMediaPermission) {

                fromGallery = false;

                // Opening the camera deletes earlier capture files and hides the upload controls
                // until something is captured.
                uploadLayout.setVisibility(View.GONE);
                deleteTempFiles();
                openCamera();

            } else
                requestStoragePermissions();


        } else if (id == R.id.addStory_ivRecordAudio) { //record voice message

            //toggle recording layout
            if (hasMicPermission && hasStoragePermission){

                toggleRecordingPanel();
            }

            else
                requestAudioPermissions();


        } else if (id == R.id.addStory_ivAddSong) { //for song from gallery

            if (hasStoragePermission && hasMediaPermission)

                pickAudioFile();

            else requestStoragePermissions();


        } else if (id == R.id.addStory_ibDeleteRecording) {

            discardRecording();

            // After a recording is discarded, the picture or video preview comes back, or the
            // camera when neither exists.
            restorePreview();

        } else if (id == R.id.addStory_ibStopAudioRecording) {

            // Plays the picked Uri, or the recorded file path parsed as a Uri.
            if (audioFromPicker) {
                toggleAudioPlayback(audioUri);
            } else {
                toggleAudioPlayback(Uri.parse(audioFilePath));
            }

        } else if (id == R.id.addStory_btnCancel) {

            deleteTempFiles();

            // Cancel deletes the capture files before leaving through the normal back path.
            onBackPressed();

        } else if (id == R.id.addStory_btnUpload) {

            uploadStory();

        } else if (id == R.id.addStory_btnTakePic) {

            capturePicture();

        } else if (id == R.id.addStory_btnRecordVideo) {

            toggleVideoRecording();

        } else if (id == R.id.addStory_ivWaterMark) {

            pickWatermarkImage();

        } else if (id == R.id.addStory_ibEditImage) {

            // edit the picked image
            openImageEditor();
        }

    }

    /**
     * Initialization order matters. Permissions come before views because bindViews reads the
     * camera flag. The toolbar comes before views because zoomLayout needs it. Views come before
     * Firebase so the callbacks find spinnerAdapter. The upload receiver is built here but
     * registered in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_story);

        initPermissions();

        initToolbar();

        bindViews();

        initFirebase();

        galleryButton.setOnClickListener(this);
        addSongButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        recordAudioButton.setOnClickListener(this);
        deleteRecordingButton.setOnClickListener(this);
        stopRecordingButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        takePicButton.setOnClickListener(this);
        editImageButton.setOnClickListener(this);
        // The switch button has its own listener instead of going through onClick.
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCameraSwitchDescription();
            }
        });
        recordVideoButton.setOnClickListener(this);
        // The watermark gets a touch listener for dragging and the click listener; the drag
        // listener triggers the click itself through performClick.
        watermarkView.setOnTouchListener(createDragListener());
        watermarkView.setOnClickListener(this);

        registerUploadReceiver();


    }

    /**
     * Detaches each Firebase child listener from the same reference or query it was added to, then
     * releases the video player. The single-value reads need no removal.
     */
    @Override
    protected void onDestroy() {

        if (radiosListener != null) usersRef.child("My_Radios").removeEventListener(radiosListener);
        if (roleListener != null) roleRef.removeEventListener(roleListener);
        if (broadcastingListener != null) usersRef.child("Broadcasting").removeEventListener(broadcastingListener);
        if (bookmarksListener != null)
            usersRef.child("Chat_Bookmarks")
                    .orderByChild("type")
                    .equalTo("GroupChat")
                    .removeEventListener(bookmarksListener);

        releasePlayer();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the video preview and ends any running camera recording before the camera closes;
     * onResume reopens them.
     */
    @Override
    protected void onPause() {

        if (null != exoPlayer) exoPlayer.setPlayWhenReady(false);

        pauseCamera();
        super.onPause();

    }

    /**
     * Updates the permission flags from the result arrays, which follow the order of the request.
     * For storage, more than one result means the four-permission request made from Android 13 on,
     * where media access needs indexes 1 to 3; a single result is the write-storage request. For
     * audio and camera, index 1 is write storage, ignored from Android 13 on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {

            switch (requestCode) {

                case REQUEST_STORAGE_PERMISSION:
                    if (grantResults.length > 1) {

                        hasMediaPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED
                                && grantResults[2] == PackageManager.PERMISSION_GRANTED
                                && grantResults[3] == PackageManager.PERMISSION_GRANTED;

                        hasStoragePermission = true;

                    } else {

                        hasStoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    }

                    break;
                case REQUEST_AUDIO_PERMISSION:

                    hasMicPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    hasStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            || grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    break;
                case REQUEST_CAMERA_PERMISSION:

                    hasCameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    hasStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            || grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    // Only a camera grant acts at once, by starting the preview that bindViews
                    // skipped.
                    if (hasCameraPermission) startCameraPreview();

                    break;

            }

        }

    }

    /**
     * Reloads the video preview when a player still exists, and reopens the camera unless the
     * gallery flow is active.
     */
    @Override
    protected void onResume() {

        if (null != exoPlayer && null != videoUri) initPlayer();

        if (!fromGallery) cameraView.open();


        super.onResume();
    }

    /**
     * Registers for the upload service's status broadcasts; registerUploadReceiver builds the
     * receiver only if onCreate has not done so already.
     */
    @Override
    protected void onStart() {
        registerUploadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
                MyUploadService.buildStatusFilter());

        super.onStart();
    }

    /**
     * Starts the limit check. PurchaseCheckListener reads the purchase record to choose
     * storyLimit, then StoryCountListener compares the stored count with it and may show the limit
     * dialog.
     */
    private void checkPurchaseStatus() {

        cmProRef.addListenerForSingleValueEvent(new PurchaseCheckListener(this));

    }

    /**
     * Stops recording and playback and unregisters the receiver, so upload results that arrive
     * while the activity is stopped are not delivered to it.
     */
    @Override
    protected void onStop() {

        if (!recorderIdle) stopAudioRecording();
        stopAudioPlayback();
        if (uploadReceiver != null)
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(uploadReceiver);

        super.onStop();
    }

    /**
     * Reads the user's info once into currentUser, marks it as a "User" target that sends for
     * itself, and puts it at index 0 of the three target lists. Only then does it start the
     * purchase check and loadStoryTargets, so every other target comes after it. If the info node
     * is missing, currentUser stays null and uploadStory keeps refusing with the loading message.
     */
    private void loadUserProfile() {

        usersRef.child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    currentUser = dataSnapshot.getValue(User.class);
                    userName = currentUser.getName();

                    currentUser.setType("User");
                    currentUser.setUserId(userId);
                    currentUser.setSenderId(userId);

                    if (targetUsers.size() == 0) {

                        targetIds.add(userId);
                        targetNames.add(userName);
                        targetUsers.add(currentUser);

                    } else {

                        targetIds.add(0, userId);
                        targetNames.add(0, userName);
                        targetUsers.add(0, currentUser);
                    }

                    if (spinnerAdapter != null) spinnerAdapter.notifyDataSetChanged();

                    //current user data
                    checkPurchaseStatus();

                    loadStoryTargets();

                }

            }

            @Override
            public void onCancelled(DatabaseError ds) {

            }
        });


    }


    /**
     * Single-image picker for the watermark, with a camera entry in the grid and original-quality
     * control, using the same UCrop and sandbox setup as pickImageFromGallery. The chosen file
     * becomes the watermark overlay and hides the image edit button.
     */
    private void pickWatermarkImage() {
        PictureSelector.create(AddStoryActivity.this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(PickerConfig.createImageEngine())
                .setMaxSelectNum(1)
                .isDisplayCamera(true)
                .isPreviewImage(true)
                .isGif(true)
                .isOriginalControl(true)
                .isWebp(false)
                .isDirectReturnSingle(true)
                .setCropEngine(new CropFileEngine() {
                    @Override
                    public void onStartCrop(Fragment imageActivity, Uri imageUri, Uri destination, ArrayList configs, int requestCode) {

                        UCrop ucrop = UCrop.of(imageUri, destination, configs);
                        ucrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, String url, ImageView imageView) {
                                Glide.with(context).load(url).into(imageView);
                            }

                            @Override
                            public void loadImage(Context context, Uri uri, int width, int height, UCropImageEngine.OnCallbackListener<Bitmap> options) {

                            }
                        });
                        UCrop.Options ucropOptions = new UCrop.Options();
                        ucropOptions.setHideBottomControls(true);
                        ucropOptions.isForbidCropGifWebp(true);
                        ucrop.withOptions(ucropOptions);

                        if (imageActivity.getActivity() != null)
                            ucrop.start(imageActivity.getActivity(), imageActivity, requestCode);

                    }
                })
                .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String filePat, String contentType, OnKeyValueResultCallbackListener callback) {
                        if (callback != null) {

                            callback.onCallback(filePat, SandboxTransformUtils.copyPathToSandbox(context, filePat, contentType));

                        }
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> medias) {
                if (medias.size() > 0 && medias.get(0).getSize() > 0) {
                    LocalMedia media = medias.get(0);

                    if (media.getSize() > 0) {

                        String originalFilePath = (media.getRealPath() == null || media.getRealPath().isEmpty()) ? (media.getCompressPath() == null || media.getCompressPath().isEmpty())
                                ? media.getPath()
                                : media.getCompressPath()
                                : media.getRealPath();
                        editImageButton.setVisibility(View.GONE);
                        setWatermarkUri(Uri.fromFile(new File(originalFilePath)));

                    } else {
                        Toast toast = Toast.makeText(AddStoryActivity.this,
                                getString(R.string.error_image),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Releases the ExoPlayer and sets it to null, so the next initPlayer builds and wires a new
     * one. The replay button loses its click listener and is hidden along with the player view.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {

            playerView.setVisibility(View.GONE);
            exoPlayer.release();
            exoPlayer = null;
            playVideoButton.setOnClickListener(null);
            playVideoButton.setVisibility(View.GONE);

        }
    }

    /**
     * Brings back the preview for the source that remains after a recording is deleted: the image
     * first, then the video, otherwise the camera with the upload controls hidden.
     */
    private void restorePreview() {
        if (imageUri != null) {
            zoomLayout.setVisibility(View.VISIBLE);
        } else if (videoUri != null) {

            playerView.setVisibility(View.VISIBLE);

        } else {
            showCameraView();
            uploadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Write storage is requested together with the camera, so that onRequestPermissionsResult can
     * read its result at index 1.
     */
    private void requestCameraPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
    }

    private void requestAudioPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_AUDIO_PERMISSION);
    }

    /**
     * From Android 13 on, four permissions are requested in the order onRequestPermissionsResult
     * reads them; below that only write storage is requested.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("AddStoryActivity", "initializePermissions: requesting all");

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_STORAGE_PERMISSION);
        } else {
            Log.d("AddStoryActivity", "initializePermissions: requesting write");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * CameraView callbacks: onPictureTaken() receives a picture, onVideoRecordingStart() starts and
     * onVideoRecordingEnd() stops the video clock, and onVideoTaken() receives the finished video.
     */
    private class CameraEventListener extends CameraListener {
        @Override
        public void onPictureTaken(PictureResult picture) {
            super.onPictureTaken(picture);

            // Picture results are ignored while a video is being taken.
            if (cameraView.isTakingVideo()) return;

            editImageButton.setVisibility(View.VISIBLE);
            // The target file is created before the bitmap is ready, and is filled later on
            // pictureHandler.
            pictureFile = AppUtils.createMediaFile(AddStoryActivity.this, "Picture", "");

            uploadLayout.setVisibility(View.VISIBLE);

            // toBitmap scales the capture to fit within 1000 by 1000 pixels, so a 4000 by 3000
            // capture becomes 1000 by 750. The same bitmap is previewed and used for upload.
            picture.toBitmap(1000, 1000, new BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap passedBitmap) {
                    if (passedBitmap != null) {

                        zoomLayout.setVisibility(View.VISIBLE);
                        mediaPreview.setImageBitmap(passedBitmap);
                        bitmap = passedBitmap;
                        // Once a picture is in hand the camera closes and the capture controls are
                        // hidden.
                        cameraView.close();
                        captureLayout.setVisibility(View.GONE);
                        pictureHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(pictureFile);
                                    // PNG is lossless, so the quality value 90 has no effect on
                                    // the file.
                                    passedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                                    fos.flush();
                                    fos.close();

                                    // imageUri and phonePath are set only after the file is
                                    // written. An upload started before this runs finds no picture
                                    // source.
                                    imageUri = Uri.fromFile(pictureFile);
                                    phonePath = pictureFile.getAbsolutePath();

                                    // Opening and closing a stream checks that the new Uri can be
                                    // read; a failure lands in the catch below.
                                    try (InputStream ignored = getContentResolver().openInputStream(imageUri)) {
                                    }

                                    MediaScannerConnection.scanFile(AddStoryActivity.this, new String[]{pictureFile.getAbsolutePath()}, null, null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
            });
        }

        @Override
        public void onVideoRecordingEnd() {
            stopRecordTimer();
            super.onVideoRecordingEnd();
        }

        @Override
        public void onVideoRecordingStart() {
            startRecordTimer();
            super.onVideoRecordingStart();
        }

        @Override
        public void onVideoTaken(VideoResult video) {
            // The toolbar that startRecordTimer hid comes back here. The file at videoFile,
            // already bound to videoUri, is previewed and becomes the video source.
            super.onVideoTaken(video);
            toolbar.setVisibility(View.VISIBLE);

            uploadLayout.setVisibility(View.VISIBLE);

            playerView.setVisibility(View.VISIBLE);

            initPlayer();
            resetForRequest(REQUEST_VIDEO);

            phonePath = videoFile.getAbsolutePath();
            // Scanning the new file makes it visible in the device's media collections.
            MediaScannerConnection.scanFile(AddStoryActivity.this, new String[]{videoFile.getAbsolutePath()}, null, null);
        }
    }
}
