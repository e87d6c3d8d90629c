package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.b_2;
import com.google.firebase.storage.j_2;
import com.google.firebase.storage.k_2;

import java.io.File;

class VideoUploadListener implements OnSuccessListener<Uri> {
    final MyUploadService service;
    final Message message;
    final k_2 storageRef;
    final j_2 metadata;
    final File videoFile;
    final String roomKey;
    final String roomPath;
    final Bookmarks bookmarks;
    final b_2 sentMessagesRef;

    VideoUploadListener(MyUploadService service, Message message,
                        k_2 storageRef, j_2 metadata, File videoFile,
                        String roomKey, String roomPath, Bookmarks bookmarks, b_2 sentMessagesRef) {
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
        String phonePath = message.getPhoneFilePath();
        String filePath = message.getFilePath();
        Log.d("MyUploadService", "displaySharedMedia: video phone path: " + phonePath);
        File file = new File(message.getFilePath());
        Uri vidUri = FileProvider.getUriForFile(service, "app.zenteno.com.chatmurcianys.provider", file);
        storageRef.A(vidUri, metadata)
                .r(new UploadProgressListener(this))
                .continueWithTask(new ThumbContinuation(this))
                .addOnSuccessListener(new VideoFileUploadListener(this, filePath, phonePath))
                .addOnFailureListener(new VideoUploadFailureListener(this));
    }
}
