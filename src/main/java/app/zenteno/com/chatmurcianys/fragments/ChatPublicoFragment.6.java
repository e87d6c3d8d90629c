package app.zenteno.com.chatmurcianys.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.RegisterActivity;
import app.zenteno.com.chatmurcianys.classes.Common;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {

    private MediaRecorder mRecorder = null;
    private String mFileName = null;

    private Context context;

    private String userId, userName;

    private long startHTime;
    private final Handler handler;
    private final Runnable updateTimerThread;

    private String mCurrentPhotoPath;
    private File pictureFile = null, editedImage;
    private String videoPath, phoneFilePath;
    private String gifUrl;
    private boolean blnUploadImage, isVideoUpload, isMessageReply, isFromGallery;
    
    private ImageButton btnSendAudio, btnSendMessage, btnRemoveGif, ibEditImage;

    private ImageView ivGif;

    private FrameLayout frameLayout;

    private RelativeLayout rlAudioRecording, rlGifInput, rlReplyContainer, rlTextParent, rlVideo;
    private LinearLayout llAudioRecordingStarted, llAudioRecordingStopped;

    private ChatRadioActivities chatRadioActivities;
    private boolean mStartRecording;

    private PlayerView playerView;
    private ExoPlayer videoPlayer;
    
    private boolean isVideoPlaying;

    private DatabaseReference databaseReference;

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
        pictureFile = Common.getNewFile(context, "Picture", "");
        mCurrentPhotoPath = pictureFile.getAbsolutePath();
        Uri pictureUri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", pictureFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // request code for a camera picture
        startActivityForResult(takePictureIntent, 143);
    }

    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // request code for a camera video
        startActivityForResult(takeVideoIntent, 144);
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
                                                Common.saveUserData(chatRadioActivities, "registering", true);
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
        return Common.getNewFile(context, "Audio", audioName).getAbsolutePath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 123 gallery, 143 camera photo, 144 camera video, 145 audio file, 146
        // image editor. Only 146 checks data for null before using it.
        switch (requestCode) {
            case 123: // gallery pick
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getData() != null) {
                        getGalleryPictureData(data.getData(), false, null, null);
                    }
                }
                break;
            case 143: // camera picture
                if (resultCode == Activity.RESULT_OK) {
                    getCameraPictureData();
                    toggleDrawButtonVisibility(true);
                }
                break;
            case 144: // camera video
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getData() != null) {
                        getVideoData(data.getData());
                    }
                }
                break;
            case 145: // audio
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getData() != null) {
                        getAudioData(data.getData());
                    }
                }
                break;
            case 146: { // edited image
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
                pictureFile = Common.getNewFile(context, "Picture", "");
                mCurrentPhotoPath = pictureFile.getAbsolutePath();

                // The edited image is decoded and re-encoded as JPEG at quality 60 into a new
                // private file, with its EXIF orientation copied over.
                Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                String imageOrientation = null;
                try {
                    InputStream input = context.getContentResolver().openInputStream(imageUri);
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

            pictureFile = Common.getNewFile(context, "Video", "");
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
                    pictureFile = Common.getNewFile(context, "Picture", "");
                    mCurrentPhotoPath = pictureFile.getAbsolutePath();
                    bitmap = android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), data);

                    String imageOrientation = null;
                    try {
                        // A GIF is copied byte for byte instead of going through Bitmap, because a
                        // Bitmap holds a single frame and re-encoding would drop the animation.
                        if (mediaType.toLowerCase().contains("gif")) {

                            // The copy only happens when the provider gives no file path;
                            // otherwise the preview and upload use the original file in place.
                            if (phoneFilePath == null || phoneFilePath.isEmpty()) {
                                InputStream input = context.getContentResolver().openInputStream(data);
                                File file = Common.getNewFile(context, "Gif", "");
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
                            InputStream input = context.getContentResolver().openInputStream(data);
                            ExifInterface ei;
                            ei = new ExifInterface(input);
                            imageOrientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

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
                    pictureFile = Common.getNewFile(context, "Video", "");
                    mCurrentPhotoPath = pictureFile.getAbsolutePath();

                    // Only the camera path copies content without a file path into a private file;
                    // a gallery pick uses phoneFilePath directly as videoPath.
                    if (blnIsOpenCamera) {
                        if (phoneFilePath == null || phoneFilePath.isEmpty()) {
                            InputStream input = context.getContentResolver().openInputStream(data);
                            File file = Common.getNewFile(context, "Video", "");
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
                                videoPath = Common.getRealFilePath(context, data);
                                if (videoPath == null) {
                                    videoPath = data.toString();
                                }
                            }
                        } else {
                            videoPath = Common.getRealFilePath(context, data);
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
        } catch (Exception rse) {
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

}
