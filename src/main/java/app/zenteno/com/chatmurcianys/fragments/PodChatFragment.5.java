package app.zenteno.com.chatmurcianys.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.adapters.PodChatAdapter;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.GlideEngine;
import app.zenteno.com.chatmurcianys.classes.Message;
import com.google.android.exoplayer2.ExoPlayer;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class PodChatFragment extends Fragment {

    private int playingAudioLength;
    private String mCurrentPhotoPath;
    private ImageButton btnSendMessage;
    private AlphaAnimation fadeOut;
    private ImageView imgRecording;
    private LinearLayout llAudioRecordingStarted, llAudioRecordingStopped;
    private Message forwardedMessage;
    private RelativeLayout rlTextParent, rlAudioRecording;
    private ImageButton btnSendAudio;
    private RecyclerView recyclerView;
    private TextView tvAudioLength;
    private ImageButton ibPlay;
    private Context context;
    private String contentType;
    private SeekBar seekBar;
    private boolean blnUploadImage, isVideoUpload, isSharing, permissionToWriteExternal, isAudioPending, isFromGallery, isMessageReply;
    private boolean isForwarding;
    private File editedImage;
    private File pictureFile;
    private PodcastActivity podcastActivity;
    private PodChatAdapter podChatAdapter;
    private final Handler handler;
    private AudioManager mAudioManager;
    private Runnable runnable;
    private String filePath, messageType, Text;
    private Uri Media_2;
    private EditText etMessage;
    private BroadcastReceiver broadcastReceiver;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private ExoPlayer videoPlayer;

    private MediaPlayer mediaPlayer;
    private boolean startPlaying;
    private boolean mStartRecording;
    private String mFileName;
    private MediaRecorder mRecorder;
    private String gifUrl;
    private long timeSwapBuff, startHTime, timeInMilliseconds;
    private Runnable updateTimerThread;

    private void toggleAudioRecording(){

        // mStartRecording true means this press starts a recording and false means it stops and
        // uploads it. It is read before the flip below.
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

        // Flipping after the branch means a failed start recovers cleanly. startRecording's catch
        // sets mStartRecording to false, so the else branch restores the text input, and this flip
        // sets it back to true so the next press starts again.
        mStartRecording = !mStartRecording;

    }

    private void stopMediaPlayer(){

        podChatAdapter.stopMediaPlayer();

    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();

            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            stopRecording();

            uploadAudio(mFileName);
        }
    }

    private void startRecording() {

        mFileName = getAudioFileName("");

        mRecorder = new MediaRecorder();

        try {

            // MediaRecorder needs this order: source, then output format, then output file and
            // encoder settings, then prepare() before start(). Calling a setter out of order
            // throws IllegalStateException.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // These settings give AAC at 96 kbit/s and 44.1 kHz in an MPEG-4 container.
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);

            mRecorder.prepare();
            mRecorder.start();

            // uptimeMillis is not moved by wall-clock changes, so the elapsed recording time stays
            // steady.
            startHTime = SystemClock.uptimeMillis();

            handler.postDelayed(updateTimerThread, 0);

            startRecordingAnimation();

        } catch (Exception e) {

            mRecorder.release();
            mRecorder = null;

            mStartRecording = false;

            // The toast appears only if a partial file existed and was removed. A failure before
            // the file was created shows nothing.
            if (new File(mFileName).delete()) {

                Toast toast = Toast.makeText(context, getString(R.string.error_audio_recording), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();

            }

            podcastActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

    }

    private void startRecordingAnimation(){

        // Alpha goes from 1 to 0 over 600 ms and then reverses without end, giving one blink every
        // 1.2 s.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);

        fadeOut.setRepeatCount(Animation.INFINITE);

        fadeOut.setDuration(600);

        fadeOut.setRepeatMode(Animation.REVERSE);

        imgRecording.startAnimation(fadeOut);

    }

    private void recordVideo() {

        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        videoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(videoIntent, 144);

    }

    private void showAlbum() {

        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofAll())
                .imageEngine(GlideEngine.createGlideEngine())
                .selectionMode(PictureConfig.SINGLE)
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
                .isSingleDirectReturn(true)
                .isAndroidQTransform(true)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        if (result.size() > 0) {

                            LocalMedia  media = result.get(0);

                            // A zero-size selection is rejected before any path is used.
                            if(media.getSize() > 0){

                                String path;

                                // The path is chosen in this order: the Android Q copied path,
                                // then the crop output, then the original path. Empty strings
                                // count as absent.
                                if (media.getAndroidQToPath() != null && !media.getAndroidQToPath().isEmpty()) {

                                    path = media.getAndroidQToPath();

                                } else if (media.getCutPath() != null && !media.getCutPath().isEmpty()) {

                                    path = media.getCutPath();

                                } else {

                                    path = media.getPath();

                                }

                                // Audio goes to the upload path. Everything else, pictures and
                                // videos, goes through the gallery handler with its mime type.
                                if(PictureMimeType.isHasAudio(media.getMimeType())){

                                    getAudioData(Uri.fromFile(new File(path)));

                                } else {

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

        String mediaUriString = getRealPathFromURI(getContext(), selectedMediaUri);

        if(mediaUriString != null){

            uploadAudio(mediaUriString);

        } else {

            Toast.makeText(getContext(), getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();

        }

    }

    private void takePicture(){

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        pictureFile = Common.getNewFile(context, "Picture", "");

        // The path is kept because a capture with EXTRA_OUTPUT writes to this file and may return
        // no data in the result intent.
        mCurrentPhotoPath = pictureFile.getAbsolutePath();

        // This authority must match the FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri photoURI = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", pictureFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // The camera app needs write access to the content URI to save the photo into pictureFile.
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivityForResult(intent, 143);

    }

    private void removeCapturedImageView(){

        // Only one attachment kind is cleared, in this priority: gif, picture, video, reply.
        if(gifUrl != null){

            clearMessagesImageView("Gif");

        } else if(blnUploadImage){

            clearMessagesImageView("Picture");

            if(isFromGallery){

                File file = new File(mCurrentPhotoPath);
                if(file.delete()){
                    // The scan after deletion makes the media index drop the removed file.
                    MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
                }

            }

            deleteEditedImage();

        } else if(isVideoUpload){

            clearMessagesImageView("Video");

            releaseVideoPlayer();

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

    private void releaseVideoPlayer() {

        if (videoPlayer != null) {

            videoPlayer.release();

            videoPlayer = null;

        }

    }

    private int getCurrentItem(){

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        Objects.requireNonNull(layoutManager);

        // This returns RecyclerView.NO_POSITION (-1) when nothing is visible. The cast fails
        // unless the list uses a LinearLayoutManager.
        return layoutManager.findLastVisibleItemPosition();

    }

    private void cancelRecording(){

        stopRecording();

        deleteRecording();

    }

    private void stopRecording() {

        if(mRecorder != null){

            try{

                // stop() throws a RuntimeException when almost no audio was captured, for example
                // on a stop right after start. The catch then discards the file instead of
                // uploading it.
                mRecorder.stop();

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

        // fadeOut is created only after a successful start(), and this runs only while mRecorder
        // is non-null, so it is set here.
        fadeOut.cancel();
        fadeOut.reset();

    }

    private void deleteRecordingPref(){

        Common.removeSavedData(context, "isRecording");

        Common.removeSavedData(context, "recordingPath");

    }

    private void deleteRecording() {

        if(new File(mFileName).delete()){

            Toast.makeText(context, getString(R.string.recording_deleted), Toast.LENGTH_SHORT).show();

            // A cancel bypasses toggleAudioRecording, so the flag and views are reset here. The
            // next press will then start a new recording. None of this happens if the delete
            // fails.
            mStartRecording = true;

            btnSendAudio.setImageResource(R.drawable.ic_mic_white_30dp);
            rlTextParent.setVisibility(View.VISIBLE);
            rlAudioRecording.setVisibility(View.INVISIBLE);

            llAudioRecordingStarted.setVisibility(View.VISIBLE);
            llAudioRecordingStopped.setVisibility(View.INVISIBLE);

        }

    }

    private void onPlay() {
        // startPlaying true means the next tap plays and false means it pauses.
        if (startPlaying) {
            startPlaying();
            startPlaying = false;
        } else {
            pausePlaying();
            startPlaying = true;
        }
    }

    private void pausePlaying(){

        // Pausing keeps the player and its position, so startPlaying resumes instead of
        // re-preparing. With no player, this falls through to stopPlaying.
        if(mediaPlayer != null){
            mediaPlayer.pause();

            handler.removeCallbacks(runnable);

            seekBar.setOnSeekBarChangeListener(null);

            ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);

            startPlaying = true;

            if(mAudioManager != null){
                mAudioManager.abandonAudioFocus(null);
            }

        } else {
            stopPlaying();
        }

    }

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

    private void startPlaying() {

        if(mediaPlayer == null){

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

        // The listener is attached on every start because pause, stop and completion all detach
        // it. mediaPlayer must be non-null while it is attached.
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

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Seeking to the bar's current progress keeps any position the user chose before
                // playback was prepared.
                mediaPlayer.seekTo(seekBar.getProgress());

                mediaPlayer.start();

                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                // The bar's range is in milliseconds, so progress values feed seekTo and
                // getAudioTime directly. A 90 s clip gives a max of 90000.
                seekBar.setMax(mp.getDuration());

                changeSeekbar();

            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // Completion releases the player, so the next tap builds a new one from the start.
                // The label goes back to the full length.
                mediaPlayer.release();
                mediaPlayer = null;

                handler.removeCallbacks(runnable);

                seekBar.setOnSeekBarChangeListener(null);

                ibPlay.setBackgroundResource(R.drawable.ic_play_arrow);

                seekBar.setProgress(0);

                tvAudioLength.setText(Common.getAudioTime(playingAudioLength));

                if(mAudioManager != null){
                    mAudioManager.abandonAudioFocus(null);
                }

                startPlaying = true;

            }
        });

    }

    private void changeSeekbar() {

        if (mediaPlayer != null){
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            // Each run posts exactly one successor with zero delay, so only one update is pending
            // at a time. The loop ends once the player stops playing or is released.
            // removeCallbacks needs this latest runnable.
            runnable = new Runnable() {
                @Override
                public void run() {
                    changeSeekbar();
                    tvAudioLength.setText(Common.getAudioTime(mediaPlayer.getCurrentPosition()));
                }
            };
            handler.postDelayed(runnable, 0);
        }

    }

    private void deleteEditedImage(){

        if(editedImage != null){

            if(editedImage.delete()){

                MediaScannerConnection.scanFile(context, new String[] {editedImage.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                        // The field is cleared only after a successful delete and scan, so a
                        // failed delete keeps the reference.
                        editedImage = null;

                    }

                });

            }

        }

    }

    private void startBroadcastReceiver() {

        // A receiver is created at most once. It is not registered in this method.
        if(broadcastReceiver != null)
            return;

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getAction() == null)
                    return;

                switch (intent.getAction()){

                    case "upload_error":

                        Toast toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        break;

                    case "download_error":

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

                        // isForwarding is cleared before launching, so a repeated completion
                        // broadcast opens ReceivingActivity only once.
                        if (isForwarding) {

                            isForwarding = false;

                            startReceivingActivity(intent.getStringExtra("filePath"),  intent.getStringExtra("type"), true);

                        }

                        break;

                }

            }

        };

    }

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

    private void setDialog(){

        if (builder == null) {

            builder = new AlertDialog.Builder(context);

            builder.setView(R.layout.progress_dialog);

            builder.setCancelable(false);

            dialog = builder.create();
        }

        // This always dismisses and then drops the builder, so the next call starts from a new
        // dialog.
        dialog.dismiss();

        builder = null;

    }

    private void initializeSharedData(){

        // A forwarded message takes priority over shared content. Shared content is handled only
        // with write permission. Otherwise sharing is marked and permission is requested.
        if(forwardedMessage != null){

            startForwarding();

        } else if(permissionToWriteExternal) {

            if(filePath != null){

                // messageType must be non-null here, because a switch on a null String throws
                // NullPointerException.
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

                        filePath = getRealPathFromURI(context, Media_2);

                        contentType = getMimeType(filePath, Media_2);

                       // If the URI gives no file path, the "audioFile" extra is used. Without
                       // that extra, the audio is copied instead.
                       if (filePath == null || filePath.isEmpty()){

                           if(podcastActivity.getIntent().hasExtra("audioFile")){

                               filePath = podcastActivity.getIntent().getStringExtra("audioFile");

                           } else {

                               copyAudioFile();

                           }

                        }

                        break;

                    case "Video":

                    // Video falls through to share the picture handling.
                    case "Picture":

                        getGalleryPictureData(Media_2, true, null, null);

                        break;

                    case "Text":

                        // Text must be non-null for this case. Leading and trailing whitespace is
                        // dropped before it is shown.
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

}
