/*
 * Starts the video file upload once the thumbnail URL arrives, after storing that URL in the
 * message. Progress updates go to UploadProgressListener. ThumbContinuation swaps the finished
 * upload for its download URL, and VideoFileUploadListener or VideoUploadFailureListener takes the
 * outcome. Every later stage reads these fields through its uploadListener reference.
 */
package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;

class VideoUploadListener implements OnSuccessListener<Uri> {
    final MyUploadService service;
    final Message message;
    final StorageReference storageRef;
    final StorageMetadata metadata;
    /**
     * Deleted after the video upload succeeds.
     */
    final File videoFile;
    /**
     * roomKey, roomPath and bookmarks decide the branch in VideoFileUploadListener: if all are
     * set, the message is stored under its room first.
     */
    final String roomKey;
    final String roomPath;
    final Bookmarks bookmarks;
    /**
     * Sent-messages node the message is written to on both branches.
     */
    final DatabaseReference sentMessagesRef;

    VideoUploadListener(MyUploadService service, Message message,
                        StorageReference storageRef, StorageMetadata metadata, File videoFile,
                        String roomKey, String roomPath, Bookmarks bookmarks, DatabaseReference sentMessagesRef) {
        this.service = service;
        this.message = message;
        this.storageRef = storageRef;
        this.metadata = metadata;
        this.videoFile = videoFile;
        this.roomKey = roomKey;
        this.roomPath = roomPath;
        this.bookmarks = bookmarks;
        this.sentMessagesRef = sentMessagesRef;
    }

    @Override
    public void onSuccess(Uri uri) {
        message.setVideoThumb(uri.toString());
        // Both paths are read now because the download URL later replaces the message's file path.
        String phonePath = message.getPhoneFilePath();
        String filePath = message.getFilePath();
        Log.d("MyUploadService", "displaySharedMedia: video phone path: " + phonePath);
        File file = new File(message.getFilePath());
        // The local file is wrapped as a content uri through the app's FileProvider authority. The
        // file must lie inside a path the provider exposes, or getUriForFile throws
        // IllegalArgumentException.
        Uri vidUri = FileProvider.getUriForFile(service, "app.zenteno.com.chatmurcianys.provider", file);
        // The failure listener is added after continueWithTask, so it sees both upload and
        // download-URL failures.
        storageRef.putFile(vidUri, metadata)
                .addOnProgressListener(new UploadProgressListener(this))
                .continueWithTask(new ThumbContinuation(this))
                .addOnSuccessListener(new VideoFileUploadListener(this, filePath, phonePath))
                .addOnFailureListener(new VideoUploadFailureListener(this));
    }
}
