package app.zenteno.com.chatmurcianys.fragments;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class PodChatFragment extends Fragment {

    private User user = new User();
    private Context context;
    private Podcast podcast;
    private boolean blnUploadImage;
    private boolean isVideoUpload;
    private String podId;
    private Message forwardedMessage;
    private String mCurrentPhotoPath, videoPath, phoneFilePath;
    private String filePath;

    private File pictureFile;
    private Uri Media_2;
    private boolean isFromGallery, isCompressed, isVideoPlaying;

    private ImageView ivGif;
    private PlayerView playerView;
    private FrameLayout frameLayout;
    private ExoPlayer videoPlayer;

    private RelativeLayout rlGifInput, rlVideo;

    private EditText etMessage;

    private DatabaseReference podChatRef;
    private String userId;
    private ImageButton btnRemoveGif, btnSendAudio, btnSendMessage;

    private void copyAudioFile() {

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(Media_2);
            String fileName = Common.getFileName(context, Media_2);
            File fileNew;
            // A missing display name is passed on as "", so getAudioFileName never receives null.
            if (fileName == null){
                fileNew = new File(getAudioFileName(""));
            }else{
                fileNew = new File(getAudioFileName(fileName));
            }
            OutputStream output = new FileOutputStream(fileNew);
            byte[] buffer = new byte[1024];
            int size = 0;
            while (true) {
                // Stops at end of stream or on a zero-length read. The null check keeps a null
                // stream from the resolver out of the read call.
                if ((inputStream == null) || ((size = inputStream.read(buffer)) <= 0)) break;
                output.write(buffer, 0, size);
            }
            output.close();
            inputStream.close();

            // Set only after a full copy; on any exception filePath keeps its earlier value.
            filePath = fileNew.getAbsolutePath();

            // The completion callback is empty, so nothing waits for the scan to finish.
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, whether opening, reading or writing, ends in this one generic toast.
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    private String getAudioFileName(String chatFileName) {

        File pictureFile = Common.getNewFile(context, "Audio", chatFileName);

        return pictureFile.getAbsolutePath();

    }

    /**
     * Reads the DATA column for a content Uri. Returns "" on any failure, including a null cursor,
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
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Routes a picked Uri by MIME type. Images are re-encoded into a new app file, GIFs are used
     * as they are, and videos are copied when isVideo is set and no local path is known. A null or
     * other MIME type changes nothing.
     */
    private void getGalleryPictureData(Uri uri, boolean isVideo, String mimeType, String fileName) {

        // Content Uris ask the resolver; any other Uri goes by the extension of the resolved path.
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

                    // The re-encoded copy goes to a fresh app file, so the picked item itself is
                    // never written.
                    pictureFile = Common.getNewFile(context, "Picture", "");
                    mCurrentPhotoPath = pictureFile.getAbsolutePath();
                    imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

                    try {

                        // GIFs skip the Bitmap re-encode, which would keep only a single frame;
                        // the file itself is shown and sent.
                        if (!mimeType.toLowerCase().contains("gif")) {

                            toggleDrawButtonVisibility(true);
                            String orientation = null;

                            // Orientation is read from the source before re-encoding because
                            // Bitmap.compress writes no EXIF data; it is written back once the new
                            // file is complete.
                            InputStream inputStream = context.getContentResolver().openInputStream(uri);
                            ExifInterface exif = new ExifInterface(inputStream);

                            orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                            FileOutputStream out = new FileOutputStream(pictureFile);
                            // Only PNG stays PNG; every other image type becomes JPEG at quality
                            // 60. PNG ignores the quality value.
                            if (mimeType.toLowerCase().contains("/png"))
                                imageBitmap.compress(Bitmap.CompressFormat.PNG, 60, out);
                            else
                                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                            out.flush();
                            out.close();
                            isFromGallery = true;

                            // Runs only after out is closed, since ExifInterface rewrites the
                            // finished file in place.
                            if (orientation != null) {
                                ExifInterface exif1 = new ExifInterface(mCurrentPhotoPath);
                                exif1.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                                exif1.saveAttributes();
                            }

                        } else {

                            if (phoneFilePath == null || phoneFilePath.isEmpty()) {

                                InputStream inputStream = context.getContentResolver().openInputStream(uri);

                                File newGif = Common.getNewFile(context, "Gif", "");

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
                                    // From here on, Media_2 and phoneFilePath point at the local
                                    // copy instead of the original Uri.
                                    Media_2 = savedUri;
                                    phoneFilePath = newGif.getAbsolutePath();
                                }
                            }

                            toggleDrawButtonVisibility(false);

                            // For GIFs the preview and upload path is the original or copied GIF,
                            // not the Picture file created above.
                            mCurrentPhotoPath = phoneFilePath;
                        }

                        Glide.with(context)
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

                } catch (Exception e) {
                    Toast.makeText(context, getString(R.string.activity_result_null_image), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (mimeType.toLowerCase().contains("video/")) {

                try {

                    // mCurrentPhotoPath gets this new file, while videoPath below names the file
                    // or Uri that is actually played and sent.
                    pictureFile = Common.getNewFile(context, "Video", "");
                    mCurrentPhotoPath = pictureFile.getAbsolutePath();

                    if (isVideo) {

                        if (phoneFilePath == null || phoneFilePath.isEmpty()) {

                            InputStream inputStream = context.getContentResolver().openInputStream(uri);

                            File newVideo = Common.getNewFile(context, "Video", "");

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
                                Media_2 = savedUri;
                                phoneFilePath = newVideo.getAbsolutePath();
                                videoPath = phoneFilePath;
                            } else {

                                phoneFilePath = uri.toString();

                                // Falls back to the Uri string when no file path can be resolved.
                                String fileRealPath = Common.getRealFilePath(context, uri);
                                if (fileRealPath == null)
                                    videoPath = uri.toString();
                                else
                                    videoPath = fileRealPath;
                            }

                        }else{

                            String fileRealPath = Common.getRealFilePath(context, uri);
                            if (fileRealPath == null)
                                videoPath = uri.toString();
                            else
                                videoPath = fileRealPath;
                        }

                    } else {

                        // Without isVideo, phoneFilePath is taken as videoPath with no copy.
                        videoPath = phoneFilePath;
                    }

                    isVideoUpload = true;
                    isFromGallery = true;

                    //Show Video Layout
                    playVideo(uri);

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
     * getFileExtensionFromUrl returns "" rather than null when there is no extension, and the
     * lookup then yields null.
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
     * Shows media that already sits at a local path. With isCompressed, the file is shown as it
     * is. Otherwise images are re-encoded into a new Picture file and videos play through a
     * FileProvider Uri.
     */
    private void displaySharedMedia(String path, boolean isVideo) {

        // The draw button is offered only for images.
        toggleDrawButtonVisibility(!isVideo);

        pictureFile = new File(path);

        mCurrentPhotoPath = path;

        if (isCompressed){

            // The video branch sets it back to true; the image branch leaves it false.
            isFromGallery = false;

            if (isVideo) {

                //Video Upload
                Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", pictureFile);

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

            // Built from the shared path before pictureFile is replaced below; the image is read
            // through this Uri.
            Uri uri = FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", pictureFile);

            if(!isVideo) {

                pictureFile = Common.getNewFile(context, "Picture", "");
                mCurrentPhotoPath = pictureFile.getAbsolutePath();

                try {
                    Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    try {

                        String orientation;

                        InputStream inputStream = context.getContentResolver().openInputStream(uri);
                        ExifInterface exif = new ExifInterface(inputStream);

                        orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                        FileOutputStream out = new FileOutputStream(pictureFile);
                        // Always JPEG here, whatever the source format, unlike the gallery path,
                        // which keeps PNG.
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                        out.flush();
                        out.close();
                        isFromGallery = true;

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
                pictureFile = Common.getNewFile(context, "Video", "");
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

    private void playVideo(Uri uri){

        // The single PlayerView is detached before it is added again, so frameLayout never holds
        // it twice.
        if(frameLayout!=null && frameLayout.getChildCount()!=0){frameLayout.removeView(playerView);}

        if (videoPlayer == null)
            videoPlayer = new ExoPlayer.Builder(context).build();

        if (playerView==null)
            playerView = new PlayerView(context);

        playerView.setPlayer(videoPlayer);
        frameLayout.addView(playerView);

        MediaItem mediaItem = MediaItem.fromUri(uri);

        videoPlayer.setMediaItem(mediaItem);
        videoPlayer.prepare();
        // Prepared but paused, so nothing plays until the user starts it.
        videoPlayer.setPlayWhenReady(false);

        videoPlayer.addListener(new Player.Listener() {

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {

            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (isLoading){
                    // 2 and 0 are PlayerView's SHOW_BUFFERING_ALWAYS and SHOW_BUFFERING_NEVER.
                    playerView.setShowBuffering(2);
                }else{
                    playerView.setShowBuffering(0);
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {

                // isVideoPlaying follows READY, not actual playback, so it is true while the
                // prepared player is still paused.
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
     * Text is placed in the input box for the user to send. Other types are stamped as a new
     * message from this user to this podcast and marked uploaded.
     */
    private void startForwarding() {

        if (forwardedMessage.getType().equals("Text")){

            etMessage.setText(forwardedMessage.getTextMessage().trim());
            btnSendMessage.setVisibility(VISIBLE);
            btnSendAudio.setVisibility(GONE);

        }else{

            // Falls back to the signed-in Firebase user; getUid returns null when nobody is signed
            // in.
            if (userId == null)
                userId = FirebaseAuth.getInstance().getUid();

            forwardedMessage.setMessageTime(new Date().getTime());
            forwardedMessage.setUserId(userId);
            // push().getKey() generates a time-ordered key on the client without writing anything.
            forwardedMessage.setMessage_key(podChatRef.push().getKey());
            // Without a loaded name, the forwarded message keeps the sender name it already had.
            if (user.getName() != null)
                forwardedMessage.setUserName(user.getName());
            forwardedMessage.setReceiverName(podcast.getTitle());
            forwardedMessage.setReceiverId(podId);

            forwardedMessage.setUploaded(true);
        }
    }

}
