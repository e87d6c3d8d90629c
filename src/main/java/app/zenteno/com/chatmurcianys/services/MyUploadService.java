/*
 * Runs background jobs that other screens request through intents: media uploads to Firebase
 * Storage with the matching Realtime Database writes, downloads, YouTube searches, messaging-topic
 * subscriptions, friend-relation changes and a live-radio notification. onStartCommand reads the
 * intent action, and for "action_upload" also the "uploadType" extra, then hands the intent to one
 * handler. Uploads chain putFile, then getDownloadUrl, then a listener object that receives the
 * needed references and the Message. Every handler brackets its asynchronous work with startWork
 * and endWork. Results go back as local broadcasts, and buildStatusFilter groups all their action
 * names.
 */
package app.zenteno.com.chatmurcianys.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.BaseService;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.Gift;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Note;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.Youtube;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;

import com.abedelazizshe.lightcompressorlibrary.config.Configuration;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import com.google.api.client.http.javanet.NetHttpTransport;

import com.google.api.client.json.gson.GsonFactory;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchResult;

import com.google.common.io.BaseEncoding;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * A started-only service. Each job runs through chained Task callbacks, so a handler returns at
 * once, and endWork is reached only from the callback that ends that job's chain.
 */
public class MyUploadService extends BaseService {

    /**
     * Root references to Storage and the Realtime Database, set in onCreate. Handlers resolve
     * their intent-supplied relative paths against them with child().
     */
    StorageReference storageRef;
    DatabaseReference databaseRef;
    private final int retryLimit = 10;

    /**
     * Shared failure handler, used by sendGift for the first gift write. It shows a generic error
     * toast, broadcasts "upload_error" tagged with the key "gift", and ends the job.
     */
    OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            Toast.makeText(MyUploadService.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            broadcastMessageUploadStatus(false, "gift");
            endWork();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize Storage
        storageRef = FirebaseStorage.getInstance().getReference();
        // Android runs onCreate before any onStartCommand, so both roots are ready before a
        // handler can touch them.
        databaseRef = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Dispatches the requested action to its handler.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent. Such a call, or
        // one with no action, starts no job.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // Action strings must match exactly. An unknown action falls through the switch
                // and starts nothing.
                case "action_download":
                    downloadMedia(intent);
                    break;
                case "action_yt_search":
                    searchYoutube(intent);
                    break;
                case "action_go_live":
                    showGoLiveNotification(intent);
                    break;
                case "action_delete_notification":
                    deleteNotification(intent);
                    break;
                case "action_subscribe":
                    subscribeToTopic(intent);
                    break;
                case "action_unsubscribe":
                    unsubscribeFromTopic(intent);
                    break;
                case "action_update_app":
                    openStoreForUpdate(intent);
                    break;
                case "action_offline":
                    setUserOffline(intent);
                    break;
                case "action_reject":
                    rejectFriendRequest(intent);
                    break;
                case "action_unfriend":
                    unfriend(intent);
                    break;
                case "action_folders":
                    createFolders();
                    break;
                case "action_delete":
                    deleteData(intent);
                    break;
                case "action_upload_data":
                    uploadData(intent);
                    break;
                case "action_sub_live_radio":
                    subscribeLiveRadios(intent);
                    break;
                case "action_check_subscriptions":
                    checkSubscriptions(intent);
                    break;
                // Upload jobs are split again by the "uploadType" extra. requireNonNull throws a
                // NullPointerException when that extra is missing, and an unknown type starts no
                // job.
                case "action_upload": {
                    switch (Objects.requireNonNull(intent.getStringExtra("uploadType"))) {
                        case "Radio":
                            uploadRadioImages(intent);
                            break;
                        case "story":
                            uploadStory(intent);
                            break;
                        case "screenBlock":
                            setCheckedFlag(intent);
                            break;
                        case "comments":
                            sendMessage(intent);
                            break;
                        case "gift":
                            sendGift(intent);
                            break;
                        case "privateChat":
                            uploadMessageWithBookmark(intent);
                            break;
                        case "publicChat":
                            uploadMessageNoBookmark(intent);
                            break;
                    }
                    break;
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The null check
        // above handles the null intent such a restart delivers.
        return START_STICKY;
    }

    /**
     * Writes the boolean "isChecked" extra, false when absent, at "dataPath". The job ends when
     * the write completes, whether it succeeded or failed.
     */
    private void setCheckedFlag(Intent intent) {
        startWork();
        String dataPath = intent.getStringExtra("dataPath");
        boolean isChecked = intent.getBooleanExtra("isChecked", false);
        // Fails fast before the database call. child() needs a non-null path.
        Objects.requireNonNull(dataPath);
        databaseRef.child(dataPath).setValue(isChecked)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        endWork();
                    }
                });
    }


    // region upload video
    private void uploadVideo(String dataPath, String thumbPath, String bookmarkPath, String storagePath, Message finalMessage, Bookmarks bookmark, String friendPath) {
        // Uploads a chat video and its thumbnail, picking one of three routes from the Message
        // flags. Each failure route stops the service, broadcasts "upload_error" with the message
        // key, removes the pending flag that uploadMessage* saved under that key, and ends the
        // job.
        Log.d("MyUploadService", "videoUpload Error: uploading video: " + finalMessage.getPhoneFilePath());
        showProgress(getString(R.string.upload_progress), 0, 0);
        File localVideo = new File(finalMessage.getFilePath());
        // A message that is not shared content needs a real, non-empty local file. Shared content
        // skips this check because its file path may not be a plain file.
        if (!finalMessage.isShareContent() && (!localVideo.exists() || localVideo.length() == 0)) {
            // Finish this upload service
            finishWork(null, null);
            broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
            AppUtils.removePreference(this, finalMessage.getMessage_key());
            endWork();
        } else if (finalMessage.isShareContent() || finalMessage.isCompressed()) {
            DatabaseReference databaseMessage;
            StorageReference filepathVid, filepathThmb;
            StorageMetadata metadata;
            VideoUploadListener uploadListener;
            Bitmap thumbBitmap;
            File thumbFile;
            try {
                // Storage targets for the video and for the thumbnail, plus the database node for
                // the message record. All three are handed to the success listener.
                databaseMessage = databaseRef.child(dataPath);
                filepathVid = storageRef.child(storagePath);
                filepathThmb = storageRef.child(thumbPath);
                metadata = new StorageMetadata.Builder()
                        .setContentType("video/mp4")
                        .build();

                // ThumbnailUtils reads frames from a file-system path. It returns null when none
                // can be read, and that selects the copy route below.
                thumbBitmap = ThumbnailUtils.createVideoThumbnail(finalMessage.getFilePath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                thumbFile = AppUtils.createMediaFile(this, "Picture", "");
                if (thumbBitmap == null) {
                    // No thumbnail could be made, so copy the video to a local file and upload that
                    String phoneVidPath = finalMessage.getPhoneFilePath();
                    String videoPath = finalMessage.getFilePath();
                    // The file path is read as a URI through the ContentResolver, so content URIs
                    // work here as well as file paths.
                    Uri uri = Uri.parse(finalMessage.getFilePath());
                    File videoCopy = AppUtils.createMediaFile(this, "Video", "");
                    try (InputStream is = getContentResolver().openInputStream(uri);
                         OutputStream fout = new FileOutputStream(videoCopy)) {
                        byte[] buffer = new byte[1024];
                        int len;

                        // Copies in 1 KB chunks until read returns -1. If openInputStream returned
                        // null, len is 0 and the loop ends at once, leaving an empty copy.
                        while ((len = is != null ? is.read(buffer) : 0) > 0) {
                            fout.write(buffer, 0, len);
                        }
                    }

                    // The authority must match the FileProvider declared for the app. The returned
                    // content URI is what putFile reads.
                    Uri vidFile = FileProvider.getUriForFile(this, "app.zenteno.com.chatmurcianys.provider",
                            videoCopy);

                    // Upload file to Firebase Storage
                    filepathVid.putFile(vidFile, metadata)
                            .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                    // upload progress
                                    showProgress(getString(R.string.upload_progress),
                                            taskSnapshot.getBytesTransferred(),
                                            taskSnapshot.getTotalByteCount());

                                }
                            })
                            .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                @Override
                                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                    if (!task.isSuccessful()) {
                                        return null;
                                    }

                                    // Continue with the task to get the download URL
                                    return filepathVid.getDownloadUrl();
                                }
                            })
                            .addOnSuccessListener(new MessageUploadListener(this, thumbFile, videoCopy, finalMessage, bookmarkPath, friendPath, bookmark, videoPath, phoneVidPath, databaseMessage))
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Same cleanup as the other failure routes: stop the service,
                                    // report failure for this message key, drop its pending flag,
                                    // end the job.
                                    finishWork(null, null);
                                    broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
                                    AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
                                    endWork();
                                }
                            });


                    // Returns here so the thumbnail-first route below is not also started. The
                    // listeners report the outcome.
                    return;
                }

                // The thumbnail is written as a JPEG at quality 25, which keeps it small. Its
                // local path is stored on the message before any upload, so the listeners see it.
                FileOutputStream out = new FileOutputStream(thumbFile);
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);
                out.close();
                // Set before the upload starts, so the record written later carries the local
                // thumbnail path.
                finalMessage.setVideoThumbPhone(thumbFile.getAbsolutePath());

                Uri thumbUri = FileProvider.getUriForFile(this, "app.zenteno.com.chatmurcianys.provider",
                        thumbFile);
                // Upload the thumbnail first; the listener then uploads the video
                uploadListener = new VideoUploadListener(this, finalMessage, filepathVid, metadata, thumbFile, bookmarkPath, friendPath, bookmark, databaseMessage);
                filepathThmb.putFile(thumbUri)
                        .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                // upload progress
                                showProgress(getString(R.string.upload_progress),
                                        taskSnapshot.getBytesTransferred(),
                                        taskSnapshot.getTotalByteCount());

                            }
                        })
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    return null;
                                }

                                // Continue with the task to get the download URL
                                return filepathThmb.getDownloadUrl();
                            }
                        })
                        .addOnSuccessListener(uploadListener)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                finishWork(null, null);
                                broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
                                AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
                                endWork();
                            }
                        });

            } catch (Exception e) {
                // Catches the IO and FileProvider exceptions thrown while preparing files, so a
                // preparation error reports failure like an upload error does.
                e.printStackTrace();
                // Finish this upload service
                finishWork(null, null);
                broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
                AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
                endWork();

            }


        } else {
            try {
                // Videos that AppUtils judges unfit for compression are rejected before the
                // compressor starts.
                if (!AppUtils.canCompressVideo(this, finalMessage.getFilePath())) {
                    // Finish this upload service
                    finishWork(null, null);
                    broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
                    AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
                    endWork();
                    return;

                }
                // Compress Video
                VideoCompressor.start(null, null, finalMessage.getFilePath(), finalMessage.getPhoneFilePath(), new CompressionListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess() {
                        // After compression succeeds, the thumbnail and video upload follow with
                        // shouldDelete true, which the thumbnail listener receives.
                        uploadVideoThumbnail(dataPath, thumbPath, bookmarkPath, storagePath, finalMessage, bookmark, friendPath, true);

                    }

                    @Override
                    public void onFailure(String failureMessage) {
                        // A failed compression still uploads, passing shouldDelete false instead
                        // of abandoning the message.
                        uploadVideoThumbnail(dataPath, thumbPath, bookmarkPath, storagePath, finalMessage, bookmark, friendPath, false);

                    }

                    @Override
                    public void onProgress(float percent) {
                        // The compressor reports a float percentage. Casting drops the fraction,
                        // so 42.7 is shown as 42 of 100.
                        showPercentProgress(getString(R.string.upload_progress), (long) percent, 100);

                    }

                    @Override
                    public void onCancelled() {

                    }

                }, new Configuration(
                        VideoQuality.MEDIUM,
                        true,
                        false,
                        null,
                        null,
                        null
                ));

            } catch (Exception e) {

                // Finish this upload service
                finishWork(null, null);
                broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
                AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
                endWork();
            }
        }

    }

    /**
     * Used after compression. It builds a JPEG thumbnail, uploads it, and hands the video
     * reference, metadata and shouldDelete to ThumbUploadListener, which continues the chain.
     */
    private void uploadVideoThumbnail(String dataPath, String thumbPath, String bookmarkPath, String storagePath, Message finalMessage, Bookmarks bookmark, String friendPath,
                                      boolean shouldDelete) {
        try {
            DatabaseReference databaseMessage = databaseRef.child(dataPath);
            StorageReference filepathVid = storageRef.child(storagePath);
            StorageReference filepathThmb = storageRef.child(thumbPath);
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("video/mp4")
                    .build();
            // If no frame can be read, bitmap is null, compress throws, and the catch below
            // reports the failure.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(finalMessage.getFilePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            File thumbFile = AppUtils.createMediaFile(this, "Picture", "");
            FileOutputStream out = new FileOutputStream(thumbFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);
            out.close();
            finalMessage.setVideoThumbPhone(thumbFile.getAbsolutePath());

            Uri thumbUri = FileProvider.getUriForFile(this, "app.zenteno.com.chatmurcianys.provider",
                    thumbFile);
            // Upload the thumbnail to Firebase Storage

            filepathThmb.putFile(thumbUri)
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // upload progress
                            showProgress(getString(R.string.upload_progress),
                                    taskSnapshot.getBytesTransferred(),
                                    taskSnapshot.getTotalByteCount());

                        }
                    })
                    .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                return null;
                            }

                            // Continue with the task to get the download URL
                            return filepathThmb.getDownloadUrl();
                        }
                    })
                    .addOnSuccessListener(new ThumbUploadListener(this, finalMessage, shouldDelete, filepathVid, metadata, bookmarkPath, friendPath, bookmark, thumbFile, databaseMessage))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Thumbnail upload failed: stop the service, broadcast failure for
                            // this key, clear its pending flag, end the job.
                            finishWork(null, null);
                            broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
                            AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
                            endWork();
                        }
                    });

        } catch (Exception e) {

            // Finish this upload service
            finishWork(null, null);
            broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
            AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
            endWork();
        }
    }


    //endregion

    /**
     * Compresses the video at the given URI and uploads it together with a thumbnail.
     */
    private void uploadVideoFromUri(Uri fileUri, Message finalMessage,
                                    String thumbPath, String dataPath, String storagePath, String videoPath) {

        // Story video path: resolves a file path, records the duration, compresses into a fresh
        // app media file, then uploads a thumbnail and the video through uploadVideoPreview.
        showProgress(getString(R.string.upload_progress), 0, 0);
        try {
            // A caller-given path wins. Otherwise AppUtils resolves one from the URI, and a null
            // or empty result means the source cannot be located.
            String path = videoPath != null ? videoPath : AppUtils.getPathFromUri(this, fileUri);
            if (path == null || path.isEmpty()) {
                // File was not found
                broadcastUploadResult(null, fileUri);
                // Finish this upload service
                finishWork(null, fileUri);
                endWork();
                return;
            }
            finalMessage.setPhoneFilePath(path);
            // The length is the formatted minutes:seconds string from getAudioDuration, which
            // reads the duration metadata of any media URI.
            finalMessage.setVideoLength(getAudioDuration(fileUri));
            // Compress video
            File video = AppUtils.createMediaFile(this, "Video", "");

            // This time the compressor reads from the context and content URI, and writes to the
            // new file in video.
            VideoCompressor.start(this, fileUri, null, video.getAbsolutePath(), new CompressionListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess() {
                    // The thumbnail comes from the original path whether or not compression
                    // succeeded. The boolean tells VideoUploadListener2 which case it is in.
                    uploadVideoPreview(path, video, fileUri, thumbPath, finalMessage, dataPath,
                            storagePath, true);

                }

                @Override
                public void onFailure(String failureMessage) {
                    uploadVideoPreview(path, video, fileUri, thumbPath, finalMessage, dataPath,
                            storagePath, false);

                }

                @Override
                public void onProgress(float percent) {
                    showPercentProgress(getString(R.string.upload_progress), (long) percent, 100);

                }

                @Override
                public void onCancelled() {

                }

            }, new Configuration(
                    VideoQuality.MEDIUM,
                    true,
                    false,
                    null,
                    null,
                    null
            ));
        } catch (Exception e) {
            // Any exception from resolving, reading the duration or starting the compressor ends
            // the job with an error broadcast that carries no URIs.
            e.printStackTrace();
            broadcastUploadResult(null, null);
            // Finish this upload service
            finishWork(null, null);
            endWork();
        }
    }

    /**
     * Creates a PNG thumbnail from the original path, uploads it, and passes both the compressed
     * file and the original URI to VideoUploadListener2 for the video upload.
     */
    private void uploadVideoPreview(String path, File videoFile, Uri originalFile, String thumbPath, Message finalMessage,
                                    String dataPath, String storagePath, boolean shouldDelete) {

        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);

        File thumbFile = AppUtils.createMediaFile(this, "Picture", "");
        if (bitmap == null) {
            // Without a thumbnail the compressed copy is deleted, so it does not stay on the
            // device.
            videoFile.delete();
            broadcastUploadResult(null, originalFile);
            // Finish this upload service
            finishWork(null, originalFile);
            endWork();
            return;
        }

        try {

            FileOutputStream out = new FileOutputStream(thumbFile);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();

            Uri uriThmb = FileProvider.getUriForFile(this, "app.zenteno.com.chatmurcianys.provider",
                    thumbFile);

            // Built from a fresh getInstance call, which points at the same default bucket root as
            // the storageRef field.
            StorageReference filepathThumbnail = FirebaseStorage.getInstance().getReference().child(thumbPath);

            filepathThumbnail.putFile(uriThmb)
                    .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                // Unlike the other chains, this continuation rethrows the upload
                                // error, which routes it to the failure listener.
                                throw task.getException();
                            }

                            // Continue with the task to get the download URL
                            return filepathThumbnail.getDownloadUrl();
                        }
                    })
                    .addOnSuccessListener(new VideoUploadListener2(this, finalMessage, shouldDelete, videoFile, originalFile, dataPath, storagePath, thumbFile))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Thumbnail upload failed: the compressed file is deleted and the
                            // error is broadcast with the source URI.
                            videoFile.delete();
                            broadcastUploadResult(null, originalFile);
                            // Finish this upload service
                            finishWork(null, originalFile);
                            endWork();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            broadcastUploadResult(null, originalFile);
            // Finish this upload service
            finishWork(null, originalFile);
            endWork();
        }
    }


    /**
     * Uploads a chat picture with a content type chosen from its phone path.
     * MessageUploadListener2 then gets the download URL, the notification and friend paths, and
     * the bookmark.
     */
    private void uploadPicture(String dataPath, String notificationPath, String storagePath, final Message finalMessage, final Bookmarks bookmark,
                               String friendPath) {
        DatabaseReference databaseMessage = FirebaseDatabase.getInstance().getReference().child(dataPath);

        StorageReference filepath = FirebaseStorage.getInstance().getReference().child(storagePath);

        // A message without a file path is rejected with a long toast, after its failure broadcast
        // and pending-flag removal.
        if (finalMessage.getFilePath() == null) {
            broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
            AppUtils.removePreference(this, finalMessage.getMessage_key());
            endWork();
            Toast.makeText(this, getString(R.string.error_file_support), Toast.LENGTH_LONG).show();
            return;
        }
        File localImage = new File(finalMessage.getFilePath());
        // An empty or missing file is reported as failed, with no toast.
        if (localImage.length() == 0 || !localImage.exists()) {
            AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
            broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
            endWork();
            return;
        }
        Uri uri = FileProvider.getUriForFile(this, "app.zenteno.com.chatmurcianys.provider",
                localImage);

        //put the Uri of the image in the Storage Bucket
        StorageMetadata metadata;
        // The gif test matches the raw path, case-sensitive and anywhere in it. The png test
        // lowercases first, so "/pics/IMG.PNG" gives "image/png". Everything else is sent as
        // "image/jpeg".
        if (finalMessage.getPhoneFilePath().contains("gif")) {
            metadata = new StorageMetadata.Builder()
                    .setContentType("image/gif")
                    .build();
        } else if (finalMessage.getPhoneFilePath().toLowerCase().contains(".png")) {
            metadata = new StorageMetadata.Builder()
                    .setContentType("image/png")
                    .build();
        } else {
            metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build();
        }
        filepath.putFile(uri, metadata)
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // upload progress
                        showProgress(getString(R.string.upload_progress),
                                taskSnapshot.getBytesTransferred(),
                                taskSnapshot.getTotalByteCount());

                    }
                })
                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) {
                            return null;
                        }

                        // Continue with the task to get the download URL
                        return filepath.getDownloadUrl();
                    }
                })
                .addOnSuccessListener(new MessageUploadListener2(this, finalMessage, notificationPath, friendPath, bookmark, uri, databaseMessage))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        broadcastMessageUploadStatus(false, finalMessage.getMessage_key());
                        // Here finishWork receives the provider URI, and only after the failure
                        // broadcast has gone out.
                        finishWork(null, uri);
                        AppUtils.removePreference(MyUploadService.this, finalMessage.getMessage_key());
                        endWork();
                    }
                });
    }


    /**
     * Story picture upload. The file is sent without metadata, and MessageUrlListener gets the
     * record reference, the isCompressed flag and the source URI.
     */
    private void uploadImage(Uri fileUri, Message finalMessage, String dataPath, String storagePath,
                             boolean isCompressed) {
        // Kept as a final copy so the failure callback can report the same source URI.
        final Uri originalFile = fileUri;
        showProgress(getString(R.string.upload_progress), 0, 0);

        DatabaseReference databaseMessage = databaseRef.child(dataPath);


        StorageReference filepath = storageRef.child(storagePath);


        filepath.putFile(fileUri)
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // upload progress
                        showProgress(getString(R.string.upload_progress),
                                taskSnapshot.getBytesTransferred(),
                                taskSnapshot.getTotalByteCount());
                    }
                })
                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) {
                            return null;
                        }

                        // Continue with the task to get the download URL
                        return filepath.getDownloadUrl();
                    }
                })
                .addOnSuccessListener(new MessageUrlListener(this, finalMessage, databaseMessage, isCompressed, fileUri))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failure reports the source URI with no download URL, so the broadcast
                        // action is "upload_error".
                        broadcastUploadResult(null, originalFile);
                        // Finish this upload service
                        finishWork(null, originalFile);
                        endWork();
                    }
                });
    }


    /**
     * Creates a radio station in up to three steps: upload the logo, upload the banner, then write
     * the records in createRadio. Steps are skipped when their image URI is absent.
     */
    private void uploadRadioImages(Intent intent) {
        startWork();
        showProgress(getString(R.string.radio_uploading_message), 0, 0);

        // Logo and banner arrive as URIs. The station objects and the creator profile arrive as
        // Parcelables, and all are filled in later steps.
        Uri imageUrl = intent.getParcelableExtra("imageUri");
        Uri bannerUrl = intent.getParcelableExtra("banner");
        String radioChatId = intent.getStringExtra("id");
        ChatRadios radioChat = intent.getParcelableExtra("RadioChat");
        RadioInfo radio = intent.getParcelableExtra("Radio");
        String userId = intent.getStringExtra("userId");
        User userProfile = intent.getParcelableExtra("userProfile");

        // With a logo, RadioUploadListener receives the banner URI and the ids. With only a
        // banner, this method uploads it itself. With neither, the records are written at once.
        if (imageUrl != null) {
            // Radio station has an image
            // Upload file to Firebase Storage

            StorageReference filepath = storageRef.child("Radio Stations").child(radioChatId).child("Logo");

            // The logo goes to "Radio Stations/<id>/Logo". Progress is shown as a percentage of
            // bytes transferred.
            filepath.putFile(imageUrl)
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // upload progress
                            showPercentProgress(getString(R.string.radio_uploading_message),
                                    taskSnapshot.getBytesTransferred(),
                                    taskSnapshot.getTotalByteCount());
                        }
                    })
                    .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                return null;
                            }

                            // Continue with the task to get the download URL
                            return filepath.getDownloadUrl();
                        }
                    })
                    .addOnSuccessListener(new RadioUploadListener(this, radioChat, radio, bannerUrl, radioChatId, userId, userProfile))
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Send failure broadcast
                            broadcastUploadStatus(false);
                            // Finish this upload service
                            finishWork(null, null);
                            endWork();
                        }
                    });

        } else if (bannerUrl != null) {

            // Radio does not have an image but has a banner
            StorageReference filepath = storageRef.child("Radio Stations").child(radioChatId).child("Banner");

            // Banner-only case: the file is stored under "Radio Stations/<id>/Banner".
            filepath.putFile(bannerUrl)
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // upload progress
                            showPercentProgress(getString(R.string.radio_uploading_message),
                                    taskSnapshot.getBytesTransferred(),
                                    taskSnapshot.getTotalByteCount());
                        }
                    })
                    .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                return null;
                            }

                            // Continue with the task to get the download URL
                            return filepath.getDownloadUrl();
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadBanner) {
                            // The banner download URL is copied onto both objects before
                            // createRadio writes them, so both records carry it.
                            radio.setBanner(downloadBanner.toString());
                            radioChat.setBanner(downloadBanner.toString());

                            createRadio(radioChat, radio, radioChatId, userId, userProfile);

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Send failure broadcast
                            broadcastUploadStatus(false);
                            // Finish this upload service
                            finishWork(null, null);
                            endWork();
                        }
                    });
        } else {
            createRadio(radioChat, radio, radioChatId, userId, userProfile);
        }
    }

    /**
     * Writes the station for review under "verify/radio/<id>/info", then the creator's copy under
     * "Users/<uid>/My_Radios/<id>", then the administrator entry. Each write starts only after the
     * previous one succeeds.
     */
    final void createRadio(ChatRadios radioChat, RadioInfo radio, String radioChatId, String userId, User userProfile) {

        // One timestamp is shared by both objects, so their creation dates match exactly.
        long currentTime = new Date().getTime();
        radioChat.setDate_created(currentTime);
        radio.setDate_created(currentTime);
        String name = radioChat.getRadio_Name();

        radio.setRadio_ID(radioChatId);
        // New stations are stored unverified, with the id taken from the intent.
        radio.setVerified(false);
        // A failure of the first write shows a toast through reportRadioCreationError. A failure
        // of the second is reported without one through reportUploadFailure.
        databaseRef.child("verify").child("radio").child(radioChatId).child("info").setValue(radioChat).addOnSuccessListener(
                unused -> databaseRef.child("Users").child(userId).child("My_Radios").child(radioChatId).setValue(radio).addOnSuccessListener(v -> {
                    saveAdministrator(userProfile, radioChatId, userId, name, v);
                })
                        .addOnFailureListener(e -> reportUploadFailure(e)))
                .addOnFailureListener(e -> reportRadioCreationError(e));
    }

    /**
     * Marks the profile as creator, timestamps it, and stores it as an administrator of the
     * pending station. CreateRadioCompleteListener receives the station name and handles the
     * outcome.
     */
    private void saveAdministrator(User userProfile, String radioChatId, String userId, String name, Void v) {
        userProfile.setCreator(true);
        userProfile.setDate_created(new Date().getTime());

        databaseRef.child("verify").child("radio").child(radioChatId).child("Administrators").child(userId).setValue(userProfile).addOnCompleteListener(new CreateRadioCompleteListener(this, name));
    }

    /**
     * Shows a toast, broadcasts "upload_error", stops the service and ends the job.
     */
    private void reportRadioCreationError(Exception e) {
        Toast.makeText(this, getString(R.string.error_creating_radio), Toast.LENGTH_LONG).show();
        broadcastUploadStatus(false);
        // Finish this upload service
        finishWork(null, null);
        endWork();
    }

    /**
     * Same as reportRadioCreationError, without the toast.
     */
    private void reportUploadFailure(Exception e) {
        // Send failure broadcast
        broadcastUploadStatus(false);
        // Finish this upload service
        finishWork(null, null);
        endWork();
    }


    /**
     * Upload file to remote storage.
     */
    private void uploadAudio(Uri fileUri, boolean isCompressed, Message finalMessage, String phoneFilePath, String dataPath, String storagePath) {
        // Uploads a story audio file as "audio/m4a". AudioUploadListener gets the record
        // reference, the isCompressed flag, the phone path and the source URI.
        showProgress(getString(R.string.upload_progress), 0, 0);
        final Uri original = fileUri;
        // Upload the file
        DatabaseReference databaseMessage = databaseRef.child(dataPath);

        StorageReference filepath = storageRef.child(storagePath);
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("audio/m4a")
                .build();
        filepath.putFile(fileUri, metadata)
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // upload progress
                        showProgress(getString(R.string.upload_progress),
                                taskSnapshot.getBytesTransferred(),
                                taskSnapshot.getTotalByteCount());
                    }
                })
                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) {
                            return null;
                        }

                        // Continue with the task to get the download URL
                        return filepath.getDownloadUrl();
                    }
                })
                .addOnSuccessListener(new AudioUploadListener(this, finalMessage, databaseMessage, isCompressed, phoneFilePath, original))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failure is broadcast with the source URI, then the service stops and the
                        // job ends.
                        broadcastUploadResult(null, original);
                        // Finish this upload service
                        finishWork(null, original);
                        endWork();
                    }
                });
    }


    // region STORIES
    private void uploadStory(Intent intent) {

        // Builds a story Message from the sender profile and sends it to the video, audio or
        // picture upload that matches "mediaType".
        startWork();

        String dataPath;
        String storagePath;
        Uri stream = intent.getParcelableExtra("extra_file_uri");
        String audioFile = intent.getStringExtra("audioFile");
        User userProfile = intent.getParcelableExtra("userProfile");
        String key = intent.getStringExtra("key");
        String mediaType = intent.getStringExtra("mediaType");
        String phoneFilePath;
        intent.getIntExtra("totalStories", 0);
        // A story with no "extra_file_uri" is treated as audio recorded to "audioFile". The stream
        // is then built from that file further down.
        boolean isAudio = stream == null;


        phoneFilePath = intent.getStringExtra("phonePath");

        dataPath = intent.getStringExtra("dataPath");

        Message message = new Message();


        storagePath = intent.getStringExtra("storagePath");

        // The message key is supplied by the caller, while the time is set here. Sender fields
        // come from the profile, which must be present.
        message.setMessage_key(key);
        message.setMessageTime(new Date().getTime());
        message.setUserId(userProfile.getUserId());
        message.setUserName(userProfile.getName());
        message.setUserType(userProfile.getType());
        message.setUserEmail(userProfile.getEmail());
        message.setUserImage(userProfile.getProfile_Image());
        message.setSenderId(userProfile.getSenderId());
        if (isAudio) stream = Uri.fromFile(new File(audioFile));
        if (isAudio) {
            message.setPhoneFilePath(audioFile);

        } else if (phoneFilePath != null) {
            message.setPhoneFilePath(phoneFilePath);
        } else {
            message.setPhoneFilePath(stream.toString());
        }
        switch (mediaType) {
            case "Video":
                String thumbPath;
                thumbPath = intent.getStringExtra("thumbPath");


                message.setType("Video");
                // The "phonePath" extra becomes the videoPath argument. When it is null,
                // uploadVideoFromUri resolves a path from the URI instead.
                uploadVideoFromUri(stream, message, thumbPath, dataPath,
                        storagePath, phoneFilePath);
                break;
            case "Audio":
                message.setType("Audio");
                String audioTime = intent.getStringExtra("audioTime");
                message.setAudioLength(audioTime);

                // isAudio is passed as the isCompressed flag, so only locally recorded audio is
                // marked compressed.
                uploadAudio(stream, isAudio, message, audioFile, dataPath,
                        storagePath);
                break;
            case "Picture":
                // Pictures count as compressed unless the caller says otherwise.
                boolean isCompressed = intent.getBooleanExtra("isCompressed", true);

                message.setType("Picture");


                uploadImage(stream, message, dataPath, storagePath, isCompressed);
                break;

        }


    }
    // endregion

    // region GIFTS


    private void sendGift(Intent intent) {
        // Records a gift. It first stores the Gift under a new push key in "gift", then
        // GiftWriteListener continues with the gifter, gifted, balance and count nodes it
        // receives.
        startWork();
        Gift gift = intent.getParcelableExtra("gift");
        Note alert = intent.getParcelableExtra("alert");
        String key = intent.getStringExtra("userId");
        intent.getStringExtra("name");
        intent.getStringExtra("receiverId");
        intent.getStringExtra("receiverName");
        intent.getStringExtra("groupId");


        // Gift data lives in a separate database instance, reached by URL, rather than the default
        // one behind databaseRef.
        FirebaseDatabase giftDatabase = FirebaseDatabase.getInstance("https://app-database.example/");
        DatabaseReference ref = giftDatabase.getReference().child("gifted");
        DatabaseReference ref2 = giftDatabase.getReference().child("gifter").child(key);

        DatabaseReference ref3 = giftDatabase.getReference().child("gift");

        // Per-sender gift counts are stored under "giftCount/<groupId>/<receiverId>/<senderId>",
        // with the sender id taken from the "userId" extra.
        DatabaseReference giftCountRef = giftDatabase.getReference().child("giftCount").child(gift.getGroupId()).child(gift.getReceiverId()).child(key);

        DatabaseReference rubyRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference().child("balance").child(key).child("coin");
        DatabaseReference refBal = FirebaseDatabase.getInstance("https://app-database.example/").getReference().child("balance");


        String push = ref3.push().getKey();
        // push() creates its key on the client, so a null key stops the job before anything is
        // written.
        if (push == null) return;
        ref3.child(push).setValue(gift).addOnSuccessListener(new GiftWriteListener(this, ref2, push, gift, rubyRef, ref, refBal, ref3, giftCountRef, alert)).addOnFailureListener(failureListener);


    }

    /**
     * Shows a centered custom toast with the alert message and the sender's coin count, then plays
     * a sound. Being package-visible and final, other classes in this package that hold the
     * service can call it.
     */
    final void showGiftToast(long gifterCoin, Note alert) {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_gift,
                null);

        ImageView image = (ImageView) layout.findViewById(R.id.tGift_ivImg);
        TextView text = (TextView) layout.findViewById(R.id.tGift_tvMsg);
        TextView tvRuby = (TextView) layout.findViewById(R.id.tGift_tvRuby);
        // The toast keeps the layout's default text when there is no alert or its message is null.
        if (alert != null && alert.getMsg() != null)
            text.setText(alert.getMsg());

        // The animation is loaded from a URL kept in a string resource, into the toast's image
        // view.
        Glide.with(this).asGif().load(getString(R.string.gift_gif)).into(image);

        tvRuby.setText(String.valueOf(gifterCoin));

        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

        // The job ends when playback reaches STATE_ENDED or fails. Both paths release the player
        // first.
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    player.release();
                    endWork();

                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                player.release();
                endWork();
            }

        });
        MediaItem mediaItem =
                MediaItem.fromUri(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + getPackageName() + "/" + R.raw.ra));
// Set the media item to be played.
        player.setMediaItem(mediaItem);
// Prepare the player.
        player.prepare();
// Start the playback.
        player.setPlayWhenReady(true);
        // Success is broadcast at once, tagged "gift", while the sound is still playing.
        broadcastMessageUploadStatus(true, "gift");

    }

    // endregion

    // region COMMENTS


    private void uploadData(Intent intent) {
        // Writes the "data" string at "dataPath". The job ends once the write completes, whatever
        // the outcome.
        startWork();
        String dataPath = intent.getStringExtra("dataPath");
        String data = intent.getStringExtra("data");

        databaseRef.child(dataPath).setValue(data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                endWork();
            }
        });
    }


    /**
     * Appends a comment Message under "dataPath" with a push key, so comments are stored in
     * creation order.
     */
    private void sendMessage(Intent intent) {

        startWork();
        String dataPath = intent.getStringExtra("dataPath");
        Message message = intent.getParcelableExtra("message");



        DatabaseReference databaseComment = databaseRef.child(dataPath);

        databaseComment.push().setValue(message).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // On success only the complete listener ends the job. On failure only the failure
                // listener does, after broadcasting "upload_error", so endWork runs once either
                // way.
                if (task.isSuccessful()) endWork();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception ex) {
                broadcastUploadStatus(false);
                endWork();

            }
        });

    }


// endregion


    private void uploadMessageNoBookmark(Intent intent) {
        // Public chat media upload. It passes null bookmark, notification and friend paths, so no
        // bookmark or friend data is written.
        startWork();

        String dataPath;
        String storagePath;
        String type;
        Message message;

        dataPath = intent.getStringExtra("dataPath");
        storagePath = intent.getStringExtra("storagePath");
        message = intent.getParcelableExtra("message");

        // A pending flag is saved under the message key before the upload starts. Every failure
        // route shown removes it again.
        AppUtils.saveBoolean(this, message.getMessage_key(), true);
        type = message.getType();
        // "TextVideo" and "TextPicture" follow the same routes as plain video and picture. Other
        // types start no upload.
        switch (type) {
            case "TextVideo":
            case "Video": {

                String thumbPath = intent.getStringExtra("thumbPath");
                uploadVideo(dataPath, thumbPath, null, storagePath,
                        message, null, null);
                break;
            }
            case "TextPicture":
            case "Picture": {

                uploadPicture(dataPath, null, storagePath, message, null, null);
                break;
            }

        }
    }

    /**
     * Private chat media upload. The same routes as uploadMessageNoBookmark, plus the bookmark,
     * its "bmkPath" and the friend path, which the listeners use.
     */
    private void uploadMessageWithBookmark(Intent intent) {
        startWork();

        String dataPath;
        String notificationPath;
        String storagePath;
        String type;
        Message message;

        dataPath = intent.getStringExtra("dataPath");
        notificationPath = intent.getStringExtra("bmkPath");
        storagePath = intent.getStringExtra("storagePath");
        message = intent.getParcelableExtra("message");
        String friendPath = intent.getStringExtra("friendPath");
        Bookmarks bookmark = intent.getParcelableExtra("bookmark");
        AppUtils.saveBoolean(this, message.getMessage_key(), true);
        type = message.getType();
        switch (type) {
            case "TextVideo":
            case "Video": {

                String thumbPath = intent.getStringExtra("thumbPath");
                uploadVideo(dataPath, thumbPath, notificationPath, storagePath,
                        message, bookmark, friendPath);
                break;
            }
            case "TextPicture":
            case "Picture": {

                uploadPicture(dataPath, notificationPath, storagePath, message, bookmark, friendPath);
                break;
            }

        }
    }


    /**
     * Sends "upload_completed" or "upload_error" with no extras, for receivers that need only the
     * outcome.
     */
    final void broadcastUploadStatus(boolean isSuccess) {
        String action = isSuccess ? "upload_completed" : "upload_error";

        Intent broadcast = new Intent(action);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }


    /**
     * Same actions as broadcastUploadStatus, plus a "key" extra so a receiver can tell which
     * message or gift the result belongs to.
     */
    final void broadcastMessageUploadStatus(boolean isSuccess, String key) {
        String action = isSuccess ? "upload_completed" : "upload_error";

        Intent broadcast = new Intent(action);
        broadcast.putExtra("key", key);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }

    /**
     * Sends "search_completed" or "search_error".
     */
    private void broadcastSearchResult(boolean isSuccess, ArrayList ytList) {
        String action = isSuccess ? "search_completed" : "search_error";

        Intent broadcast = new Intent(action);
        // The list is attached only when non-empty, so an empty search gives "search_completed"
        // with no "ytList" extra.
        if (ytList != null && ytList.size() > 0)
            broadcast.putExtra("ytList", ytList);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Sets the relation from user to friend, then from friend to user, each as a status string
     * under "relation". The second write waits for the first to succeed.
     */
    private void sendRelationUpdate(String userId, String friendId, String status, String friendStatus, String toast, ReportType reportType) {
        DatabaseReference relationRef = databaseRef.child("relation");
        relationRef.child(userId).child(friendId).setValue(status).addOnCompleteListener(task -> saveRelation(relationRef, friendId, userId, friendStatus, toast, task));
    }

    /**
     * Ends the job when the first write fails. Otherwise it starts the reverse write.
     */
    private void saveRelation(DatabaseReference relationRef, String friendId, String userId, String friendStatus, String toast, Task<Void> task) {
        if (task.isSuccessful()) {
            relationRef.child(friendId).child(userId).setValue(friendStatus).addOnCompleteListener(task2 -> showToastOnSuccess(toast, task2));
        } else endWork();
    }

    /**
     * The toast appears only when the reverse write succeeds. The job ends either way.
     */
    private void showToastOnSuccess(String toast, Task<Void> task2) {
        if (task2.isSuccessful()) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
        endWork();
    }


    /**
     * Reads the API key from "App/api/yt", runs a YouTube Data API search for the "input" extra on
     * a worker thread, and broadcasts the videos found.
     */
    private void searchYoutube(Intent intent) {
        startWork();
        String input = intent.getStringExtra("input");
        databaseRef.child("App").child("api").child("yt").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing key ends the job with "search_error" and no request is made.
                if (snapshot.exists()) {
                    String key = snapshot.getValue(String.class);

                    // execute() blocks on the network, and Realtime Database callbacks run on the
                    // main thread, so the search runs on its own thread.
                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                YouTube youtube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new HttpRequestInitializer() {
                                    @Override
                                    public void initialize(HttpRequest request) {
                                        // These headers carry the app package and its
                                        // signing-certificate SHA-1, which Google APIs check when
                                        // an API key is restricted to Android apps.
                                        String packageName = getPackageName();
                                        String signature = getSigningCertHash(packageName);

                                        request.getHeaders().set("X-Android-Package", packageName);
                                        request.getHeaders().set("X-Android-Cert", signature);
                                    }
                                }).setApplicationName(getString(R.string.app_name)).setRootUrl(System.getProperty("youtube.api.root", YouTube.DEFAULT_ROOT_URL)).build();


                                // Define the API request for retrieving search results.
                                YouTube.Search.List search = youtube.search().list(Collections.singletonList("snippet"));

                                search.setKey(key);
                                search.setQ(input);
                                // Each video found becomes a Youtube item for SearchYtActivity's list.
                                ArrayList<Youtube> ytList = new ArrayList<>();
                                for (SearchResult result : search.execute().getItems()) {
                                    // Results without a video id, such as channels or playlists,
                                    // are skipped.
                                    if (result.getId() == null || result.getId().getVideoId() == null) continue;
                                    Youtube video = new Youtube(result.getId().getVideoId(), false);
                                    video.setTitle(result.getSnippet().getTitle());
                                    video.setChannel(result.getSnippet().getChannelTitle());
                                    video.setDesc(result.getSnippet().getDescription());
                                    // Only the default-size thumbnail is used, and only when the
                                    // result carries one.
                                    if (result.getSnippet().getThumbnails() != null && result.getSnippet().getThumbnails().getDefault() != null)
                                        video.setThumb(result.getSnippet().getThumbnails().getDefault().getUrl());
                                    ytList.add(video);
                                }
                                broadcastSearchResult(true, ytList);
                                endWork();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                broadcastSearchResult(false, null);
                                endWork();
                            }
                        }

                    }).start();

                } else {
                    broadcastSearchResult(false, null);
                    endWork();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                broadcastSearchResult(false, null);
                endWork();
            }
        });

    }

    /**
     * Creates the four media folders and records in preferences that they exist.
     */
    private void createFolders() {
        startWork();
        File audioFolder;
        File imageFolder;
        File videoFolder;
        File animationFolder;

        // From Android Q on, the folders go under the app-specific external directory. Older
        // versions use the shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context context = this.getApplicationContext();

            audioFolder = new File(context.getExternalFilesDir(null), "ChatMurcianys/CM Audios");
            imageFolder = new File(context.getExternalFilesDir(null), "ChatMurcianys/CM Images");
            videoFolder = new File(context.getExternalFilesDir(null), "ChatMurcianys/CM Videos");
            animationFolder = new File(context.getExternalFilesDir(null), "ChatMurcianys/CM Animations");
        } else {

            audioFolder = new File(Environment.getExternalStorageDirectory(), "ChatMurcianys/CM Audios");
            imageFolder = new File(Environment.getExternalStorageDirectory(), "ChatMurcianys/CM Images");
            videoFolder = new File(Environment.getExternalStorageDirectory(), "ChatMurcianys/CM Videos");
            animationFolder = new File(Environment.getExternalStorageDirectory(), "ChatMurcianys/CM Animations");
        }

        File[] folders = new File[]{audioFolder, imageFolder, videoFolder, animationFolder};

        for (File folder : folders) {
            // mkdirs also creates the parent folder. Only newly created folders are passed to the
            // media scanner.
            if (folder.exists() == false) {
                boolean result = folder.mkdirs();
                if (result) {
                    MediaScannerConnection.scanFile(this.getApplicationContext(),
                            new String[]{folder.toString()}, null, null);
                }
            }
        }
        // The flag is saved even if mkdirs failed for some folder.
        AppUtils.saveBoolean(this, "foldersExist", true);
        endWork();
    }

    /**
     * Removes the node at "dataPath" and broadcasts "delete_completed" or "delete_error". A
     * missing path throws before any database call.
     */
    private void deleteData(Intent intent) {
        startWork();
        databaseRef.child(Objects.requireNonNull(intent.getStringExtra("dataPath"))).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    broadcastDeleteResult(true, null);
                    endWork();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception ex) {
                broadcastDeleteResult(false, null);
                endWork();
            }
        });
    }

    /**
     * Used as the "end live stream" action of the live notification. It removes the node at
     * "dataPath" and cancels the notification whose id is in "id" (default 0), on success and on
     * failure alike.
     */
    private void deleteNotification(Intent intent) {
        startWork();
        databaseRef.child(intent.getStringExtra("dataPath")).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    AppUtils.cancelNotification(MyUploadService.this, intent.getIntExtra("id", 0));
                    broadcastDeleteResult(true, null);
                    endWork();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception ex) {
                AppUtils.cancelNotification(MyUploadService.this, intent.getIntExtra("id", 0));
                broadcastDeleteResult(false, null);
                endWork();
            }
        });
    }

    /**
     * Subscribes to or unsubscribes from the radio's messaging topic and keeps the preference
     * "<topic><userId>" in step. The topic call is made only when the node checked is absent.
     */
    private void updateRadioLike(Intent intent, boolean liked) {

        String publicKey = intent.getStringExtra("id");
        String radioId = intent.getStringExtra("radioId");
        String userId = intent.getStringExtra("userId");
        // The "like" extra chooses the node: true checks "Radio Subscriptions", false checks
        // "Favorite Radios".
        boolean isLive = intent.getBooleanExtra("like", false);
        Query ref;
        if (isLive) {
            ref = databaseRef.child("Users").child(userId).child("Radio Subscriptions").child(radioId);
        } else {
            ref = databaseRef.child("Users").child(userId).child("Favorite Radios").child(radioId);
        }
        if (liked) {
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Absent node: subscribe to the radio topic and save true under
                    // "<topic><userId>". Present node: report success without calling messaging.
                    if (!snapshot.exists()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(publicKey).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task2) {
                                AppUtils.saveBoolean(MyUploadService.this, publicKey + userId, true);
                                broadcastUploadStatus(true);
                                endWork();
                            }
                        });
                    } else {
                        broadcastUploadStatus(true);
                        endWork();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });


        } else {
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Absent node: unsubscribe and remove "<topic><userId>". Present node: report
                    // success with no change.
                    if (!snapshot.exists()) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(publicKey).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task2) {
                                AppUtils.removePreference(MyUploadService.this, publicKey + userId);
                                broadcastUploadStatus(true);
                                endWork();
                            }
                        });
                    } else {
                        broadcastUploadStatus(true);
                        endWork();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }
    }



    /**
     * The "name" extra is added only for a non-null title, and each call in this class passes
     * null.
     */
    final void broadcastDeleteResult(boolean isSuccess, String title) {
        String action = isSuccess ? "delete_completed" : "delete_error";

        Intent broadcast = new Intent(action);
        if (title != null) broadcast.putExtra("name", title);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }


    /**
     * Downloads a Storage object into the local "filePath", shows byte progress, and broadcasts
     * the outcome with the path and type.
     */
    private void downloadMedia(Intent intent) {
        startWork();
        showProgress(getString(R.string.downloading_media), 0, 0);

        String dataPath = intent.getStringExtra("storagePath");
        String filePath = intent.getStringExtra("filePath");
        String type = intent.getStringExtra("type");
        File file = new File(filePath);

        StorageReference storageRef;
        // An intent carrying "message" has a full storage URL in "storagePath". Otherwise the path
        // is relative to the bucket root. The local variable shadows the field, hence
        // this.storageRef.
        storageRef = intent.hasExtra("message") ? FirebaseStorage.getInstance().getReferenceFromUrl(dataPath) : this.storageRef.child(dataPath);
        storageRef.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Scanning the downloaded file makes it visible to gallery and media apps.
                        MediaScannerConnection.scanFile(getApplicationContext(),
                                new String[]{file.getAbsolutePath()}, null, null);

                        // The service is stopped before the result broadcast and endWork.
                        finishWork(null, null);
                        broadcastDownloadResult(true, filePath, type);
                        endWork();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        finishWork(null, null);
                        broadcastDownloadResult(false, null, null);
                        endWork();
                    }
                })
                .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        showProgress(getString(R.string.downloading_media), taskSnapshot.getBytesTransferred(), taskSnapshot.getTotalByteCount());
                    }
                });

    }

    /**
     * Broadcasts the result of a download.
     */
    private void broadcastDownloadResult(boolean isSuccess, String filePath, String type) {
        // Path and type are attached only when given. The failure path passes neither.
        String action = isSuccess ? "download_completed" : "download_error";
        Intent broadcast = new Intent(action);
        if (filePath != null) {
            broadcast.putExtra("filePath", filePath);
        }
        if (type != null) {
            broadcast.putExtra("type", type);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }


    /**
     * Broadcasts the upload result with the download URL and the local file URI.
     */
    final void broadcastUploadResult(Uri downloadUrl, Uri fileUri) {
        // A null download URL selects "upload_error". Both URIs are put as extras even when null.
        String action = downloadUrl != null ? "upload_completed" : "upload_error";

        Intent broadcast = new Intent(action)
                .putExtra("extra_download_url", downloadUrl)
                .putExtra("extra_file_uri", fileUri);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }

    /**
     * Finishes the current job.
     */
    final void finishWork(Uri downloadUrl, Uri fileUri) {
        stopService();
    }


    /**
     * Turns milliseconds into minutes:seconds. 125000 gives 2 minutes and 125 - 120 = 5 seconds,
     * printed as " 2:05" because %2d pads one-digit minutes with a space.
     */
    private String formatDuration(int audioLength) {

        return String.format(Locale.getDefault(), "%2d:%02d"
                , TimeUnit.MILLISECONDS.toMinutes(audioLength)
                , TimeUnit.MILLISECONDS.toSeconds(audioLength) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(audioLength))
        );
    }

    /**
     * Holds every action this service broadcasts, so a single receiver registered with
     * LocalBroadcastManager can hear uploads, deletes, downloads and searches.
     */
    public static IntentFilter buildStatusFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("upload_completed");
        filter.addAction("upload_error");
        filter.addAction("delete_error");
        filter.addAction("delete_completed");
        filter.addAction("download_completed");
        filter.addAction("download_error");
        filter.addAction("search_error");
        filter.addAction("search_completed");
        return filter;
    }

    /**
     * Reads METADATA_KEY_DURATION, which is in milliseconds, and formats it with formatDuration.
     * It is used for video length despite its name.
     */
    private String getAudioDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String out = null;
        try {
            retriever.setDataSource(this, uri);

            int length = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            out = formatDuration(length);
        } finally {
            try {
                // The retriever is released in finally whether or not reading succeeded. A failed
                // release shows a toast instead of throwing.
                retriever.release();
            } catch (IOException ex) {
                Toast.makeText(this, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
            }
        }
        return out;
    }

    /**
     * Returns the SHA-1 of the first signing certificate as 40 lowercase hex characters, or null
     * when there is no signature or the lookup fails.
     */
    private String getSigningCertHash(String packageName) {
        String signature = null;
        try {
            Signature[] signatures;
            signatures = getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;
            if (signatures.length > 0) {
                Signature sig = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(sig.toByteArray());
                signature = BaseEncoding.base16().lowerCase().encode(md.digest());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        return signature;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service runs only through startService
        // intents.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Subscribes to the topic in "id". With "subLiveRadio" the work goes to updateRadioLike
     * instead, and the "type" extra "firstStory" selects a story-specific branch.
     */
    private void subscribeToTopic(Intent intent) {
        startWork();
        if (intent.hasExtra("subLiveRadio")) {
            updateRadioLike(intent, true);
            return;
        }
        String topic = intent.getStringExtra("id");
        String key = intent.getStringExtra("type");
        String uId = intent.getStringExtra("userId");

        // For the first story, the preferences are updated when the subscribe task completes, even
        // if it failed.
        if (key != null && key.equals("firstStory")) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            AppUtils.saveString(MyUploadService.this, "Stories" + uId, uId);
                            AppUtils.saveBoolean(MyUploadService.this, "firstStory", false);
                            AppUtils.saveBoolean(MyUploadService.this, "storyOnline", true);
                            endWork();
                        }
                    });

        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {

                                // "fromApp" clears the "update" preference once the subscription
                                // succeeds.
                                if (intent.hasExtra("fromApp"))
                                    AppUtils.saveBoolean(MyUploadService.this, "update", false);
                                // Without "dataPath" the job ends right after the subscription.
                                // With it, the topic is remembered, a toast is shown, and "data"
                                // is written there before the result is broadcast.
                                if (!intent.hasExtra("dataPath")) {

                                    broadcastUploadStatus(true);
                                    endWork();
                                } else {
                                    // The preference key is the topic itself, holding the user id,
                                    // and unsubscribeFromTopic removes it.
                                    AppUtils.saveString(MyUploadService.this, topic, uId);
                                    Toast.makeText(MyUploadService.this, getString(R.string.notifications_are_on), Toast.LENGTH_SHORT).show();
                                    databaseRef.child(intent.getStringExtra("dataPath")).setValue(intent.getStringExtra("data")).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            broadcastUploadStatus(true);
                                            endWork();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            broadcastUploadStatus(false);
                                            endWork();
                                        }
                                    });
                                }
                            } else {
                                broadcastUploadStatus(false);
                                endWork();
                            }
                        }

                    });

        }
    }


    /**
     * Unsubscribes from the "id" topic and removes its preference on success. With "subLiveRadio"
     * the work goes to updateRadioLike instead.
     */
    private void unsubscribeFromTopic(Intent intent) {
        startWork();
        if (intent.hasExtra("subLiveRadio")) {
            updateRadioLike(intent, false);
            return;
        }
        String topic = intent.getStringExtra("id");

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppUtils.removePreference(MyUploadService.this, topic);


                            broadcastUploadStatus(true);
                        } else {
                            // Topic unsubscribe failed
                            broadcastUploadStatus(false);
                        }
                        endWork();

                    }
                });
    }

    /**
     * Subscribes to a live topic for each of the user's favorite radios, then handles "Radio
     * Subscriptions" in unsubscribeStaleLiveRadios.
     */
    private void subscribeLiveRadios(Intent intent) {
        startWork();
        String uId = intent.getStringExtra("userId");
        databaseRef.child("Users").child(uId).child("Favorite Radios").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                ArrayList list = new ArrayList();
                if (snapshot.exists()) {
                    for (DataSnapshot data : snapshot.getChildren()) {
                        String rId = data.getKey();
                        // For user "u1" and radio "r9" the topic is "liver9u1", saved as true, and
                        // "u1r9" stores "u1". The subscribe calls are not awaited.
                        String keyLive = "live" + rId + uId;
                        String radId = uId + rId;
                        AppUtils.saveBoolean(MyUploadService.this, keyLive, true);
                        AppUtils.saveString(MyUploadService.this, radId, uId);
                        FirebaseMessaging.getInstance().subscribeToTopic(keyLive);

                        list.add(data.getKey());
                    }
                    // The ids collected here let the next step skip radios already handled.
                    unsubscribeStaleLiveRadios(uId, list);
                } else
                    unsubscribeStaleLiveRadios(uId, list);

            }


            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                endWork();
            }
        });

    }

    /**
     * For each "Radio Subscriptions" entry not in the favorites list, it saves the flag and
     * subscribes to "live<radioId><uId>". Then it clears "subLiveRadio<uId>" and broadcasts
     * "delete_completed".
     */
    private void unsubscribeStaleLiveRadios(String uId, final ArrayList list) {
        databaseRef.child("Users").child(uId).child("Radio Subscriptions").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapS) {
                if (snapS.exists()) {
                    for (DataSnapshot dataSnapshot : snapS.getChildren()) {
                        // Favorites were subscribed in the previous step. This covers the rest, so
                        // both sets end up subscribed.
                        if (!list.contains(dataSnapshot.getKey())) {
                            String keyLive = "live" + dataSnapshot.getKey() + uId;
                            AppUtils.saveBoolean(MyUploadService.this, keyLive, true);
                            FirebaseMessaging.getInstance().subscribeToTopic(keyLive);

                        }
                    }
                    AppUtils.saveBoolean(MyUploadService.this, "subLiveRadio" + uId, false);
                    broadcastDeleteResult(true, null);
                    endWork();
                } else {
                    AppUtils.saveBoolean(MyUploadService.this, "subLiveRadio" + uId, false);
                    broadcastDeleteResult(true, null);
                    endWork();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                endWork();
            }
        });
    }

    /**
     * Re-subscribes to one topic per child of the user's "Notifications" node, then continues with
     * the radio subscriptions.
     */
    private void checkSubscriptions(Intent intent) {
        startWork();
        String uId = intent.getStringExtra("userId");
        databaseRef.child("Users").child(uId).child("Notifications").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists())
                    for (DataSnapshot snDs : snapshot.getChildren())
                        if (snDs.child("groupId").exists()) {
                            // All three branches build the same topic, child key plus user id.
                            // Child "g7" for user "u1" gives "g7u1", stored with value "u1".
                            String topic = snDs.getKey() + uId;
                            AppUtils.saveString(MyUploadService.this, topic, uId);
                            FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        } else if (snDs.child("friendId").exists()) {
                            String topic = snDs.getKey() + uId;
                            AppUtils.saveString(MyUploadService.this, topic, uId);
                            FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        } else {
                            String topic = snDs.getKey() + uId;
                            AppUtils.saveString(MyUploadService.this, topic, uId);
                            FirebaseMessaging.getInstance().subscribeToTopic(topic);
                        }
                // Runs after the loop, also when "Notifications" is empty. A cancelled read ends
                // the job without this step.
                refreshRadioSubscriptions(uId);

            }

            @Override
            public void onCancelled(DatabaseError error) {
                endWork();
            }
        });
    }

    /**
     * Subscribes to each "Radio Subscriptions" key, used as the topic as it is with no user
     * suffix, then clears "freshStart<uId>" and ends the job.
     */
    private void refreshRadioSubscriptions(String uId) {
        databaseRef.child("Users").child(uId).child("Radio Subscriptions").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot radio : snapshot.getChildren()) {
                        if (radio.getKey() != null) {
                            String topic = radio.getKey();
                            AppUtils.saveString(MyUploadService.this, topic, uId);
                            FirebaseMessaging.getInstance().subscribeToTopic(topic);

                        }
                    }
                }
                AppUtils.saveBoolean(MyUploadService.this, "freshStart" + uId, false);
                endWork();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                endWork();
            }
        });
    }

    /**
     * Posts the ongoing "you are live" notification for a radio. Tapping it opens the radio
     * screen. Its action tells this service to remove the live node and cancel the notification.
     */
    private void showGoLiveNotification(Intent intent) {
        startWork();
        String publicKey = intent.getStringExtra("radioId");
        String radioName = intent.getStringExtra("radioName");
        String radioImage = intent.getStringExtra("radioImage");
        String radioStream = intent.getStringExtra("radioStream");
        String banner = intent.getStringExtra("banner");
        String hostname = intent.getStringExtra("hostName");
        int liveId;
        // The badge for "live<radioId>" starts at 1 only when its total is zero, so repeat calls
        // do not raise it.
        if (FirebaseMessagingService.getTotalBadgeCount("live" + publicKey) == 0)
            FirebaseMessagingService.setBadgeCount(this, 1, "live" + publicKey);
        Context context = MyUploadService.this;

        String text = getString(R.string.is_live, hostname, radioName);

        Intent intentBack = new Intent(context, ChatRadioActivities.class).putExtra("RadioId", publicKey).
                putExtra("fromNotification", true)
                .putExtra("RadioName", radioName).putExtra("RadioImage", radioImage)
                .putExtra("RadioStream", radioStream).putExtra("banner", banner)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From Android M on, both PendingIntents become immutable, as required from Android 12.
        // Before M only FLAG_UPDATE_CURRENT applies.
        int flag = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag |= PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentBack, PendingIntent.FLAG_UPDATE_CURRENT | flag);


        // A stored id for this radio is reused so repeat posts replace the same notification.
        // Without one (-1), the fixed LIVE_RADIO id is used.
        liveId = AppUtils.getNotificationId("live" + publicKey);
        if (liveId == -1) liveId = FirebaseMessagingService.LIVE_RADIO;

        // deleteNotification removes this node and cancels liveId when the user picks the
        // end-stream action.
        String key = "Radio Stations/" + publicKey + "/live";
        Intent notIntent = new Intent(context, MyUploadService.class).setAction("action_delete_notification").putExtra("dataPath",
                key).putExtra("id", liveId);
        PendingIntent notificationPendingIntent = PendingIntent.getService(context, 0, notIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | flag);
        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // From Oreo on, notifications need a registered channel. Creating one that already exists
        // with this id has no effect.
        String channelId = "liveRadio";

        NotificationCompat.Builder b = new NotificationCompat.Builder(context,
                channelId)

                .setSmallIcon(R.drawable.ic_cm)

                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                .setContentTitle(radioName)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pIntent)
                .setOngoing(false);


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.live_radio);
            b.setPriority(NotificationManager.IMPORTANCE_DEFAULT).setCategory(Notification.CATEGORY_MESSAGE);

            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);

            manager.createNotificationChannel(mChannel);

        }
        // These calls replace the content text, ongoing and auto-cancel values set above, so the
        // posted notification stays until it is cancelled in code.
        b.setContentText(getString(R.string.you_are_live, radioName));
        b.setOngoing(true);
        b.setAutoCancel(false);

        b.addAction(R.drawable.ic_radio_icon, getString(R.string.end_live_stream), notificationPendingIntent);


        manager.notify(liveId, b.build());
        endWork();


    }


    /**
     * Marks the user offline for a radio, removes them from its "Users Online" list and drops the
     * "online<radioId>" preference. A missing id ends the job at once.
     */
    private void setUserOffline(Intent intent) {
        startWork();
        String uId = intent.getStringExtra("userId");
        String radId = intent.getStringExtra("radioId");
        if (uId == null || radId == null) {
            endWork();
            return;
        }
        databaseRef.child("Users").child(uId).child("Messaging").child(radId).child("isOnline").setValue(false).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> t) {
                // Runs once the first write completes, even if it failed, so removing the presence
                // entry is always attempted.
                databaseRef.child("Radio Stations").child(radId).child("Users Online").child(uId).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> tt) {
                        AppUtils.removePreference(MyUploadService.this, "online" + radId);
                        endWork();
                    }

                });
            }
        });
    }

    /**
     * Rejects a friend request in four chained steps: remove the sender's "Sent" entry, remove the
     * user's "Received" entry, record the rejection, set both relations to UNKNOWN. A failed step
     * ends the job.
     */
    private void rejectFriendRequest(Intent intent) {
        startWork();
        String uId = intent.getStringExtra("userId");
        String fId = intent.getStringExtra("friendID");
        String name = intent.getStringExtra("friendName");
        if (fId == null || uId == null) {
            endWork();
            return;
        }
        DatabaseReference refRej = databaseRef.child("Users");
        DatabaseReference databaseRefFollower = refRej.child(uId).child("FriendRequests").child("Received");
        // The sender's side is removed first. The user's own "Received" entry is removed only
        // after that succeeds.
        refRej.child(fId).child("FriendRequests").child("Sent").child(uId)
                .removeValue().addOnCompleteListener(task -> removeReceivedRequest(databaseRefFollower, fId, uId, name, task));

    }

    private void removeReceivedRequest(DatabaseReference databaseRefFollower, String fId, String uId, String name, Task<Void> task) {
        if (task.isSuccessful()) {
            databaseRefFollower.child(fId).removeValue().addOnCompleteListener(task2 -> recordRejection(uId, name, fId, task2));
        } else endWork();
    }

    private void recordRejection(String uId, String name, String fId, Task<Void> task2) {
        if (task2.isSuccessful()) {
            DatabaseReference reject = databaseRef.child("reject").child(uId);
            User rejected = new User();
            rejected.setName(name);
            rejected.setDate(new Date().getTime());
            // The record under "reject/<userId>/<friendId>" keeps the friend's name and the time
            // of rejection.
            reject.child(fId).setValue(rejected).addOnCompleteListener(task3 -> sendRejectionNotice(uId, fId, name, task3));
        } else endWork();

    }

    private void sendRejectionNotice(String uId, String fId, String name, Task<Void> task3) {
        if (task3.isSuccessful()) {
            FriendStatus unknown = FriendStatus.UNKNOWN;
            // Both directions become FriendStatus.UNKNOWN. The success toast is the one used for
            // rejections.
            sendRelationUpdate(uId, fId, unknown.name(), unknown.name(), getString(R.string.success_friend_rejected, name), ReportType.REJECTED);
        } else {
            endWork();
        }
    }


    /**
     * Removes the friendship from both "Friends" lists, records it under "reject", then sets both
     * relations to UNKNOWN. It has the same step order and the same stop on failure as
     * rejectFriendRequest.
     */
    private void unfriend(Intent intent) {
        startWork();

        String uId = intent.getStringExtra("userId");
        String fId = intent.getStringExtra("friendID");
        String name = intent.getStringExtra("friendName");
        if (fId != null && uId != null) {
            DatabaseReference refRej = databaseRef.child("Users");
            DatabaseReference databaseRefFollower = refRej.child(uId).child("Friends");
            // The friend's list is cleared first, then the user's own, inside removeSentRequest.
            refRej.child(fId).child("Friends").child(uId)
                    .removeValue().addOnCompleteListener(task -> removeSentRequest(databaseRefFollower, fId, uId, name, task));
        } else endWork();
    }

    private void removeSentRequest(DatabaseReference databaseRefFollower, String fId, String uId, String name, Task<Void> task) {
        if (task.isSuccessful()) {
            databaseRefFollower.child(fId).removeValue().addOnCompleteListener(task2 -> recordRejectionReverse(uId, name, fId, task2));
        } else endWork();
    }

    private void recordRejectionReverse(String uId, String name, String fId, Task<Void> task2) {
        if (task2.isSuccessful()) {
            DatabaseReference reject = databaseRef.child("reject").child(uId);
            User rejected = new User();
            rejected.setName(name);
            rejected.setDate(new Date().getTime());
            reject.child(fId).setValue(rejected).addOnCompleteListener(task3 -> sendRejectionNoticeReverse(uId, name, fId, task3));
        } else endWork();

    }

    /**
     * Ends like the rejection flow, including its toast text.
     */
    private void sendRejectionNoticeReverse(String uId, String name, String fId, Task<Void> task3) {
        if (task3.isSuccessful()) {
            FriendStatus unknown = FriendStatus.UNKNOWN;
            sendRelationUpdate(uId, fId, unknown.name(), unknown.name(), getString(R.string.success_friend_rejected, name), ReportType.REJECTED);
        } else {
            endWork();
        }
    }

    /**
     * Opens this app's store page so the user can update. It then always cancels the update
     * notification and ends the job.
     */
    private void openStoreForUpdate(Intent intent) {
        startWork();

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            // A service is not an activity context, so FLAG_ACTIVITY_NEW_TASK is needed to start
            // an activity from it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Limits the market URI to the store app's package. If that app is missing,
            // ActivityNotFoundException leads to the web page below.
            i.setPackage("com.android.vending");
            startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        } finally {
            AppUtils.cancelNotification(this, FirebaseMessagingService.APP_UPDATE);
            endWork();
        }
    }

}
