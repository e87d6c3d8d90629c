package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import androidx.core.content.FileProvider;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

/**
 * Tras la miniatura: sube el vídeo del teléfono si checkSize está activo y
 * ocupa más de 160 bytes, si no la Uri de respaldo; con su URL escribe el
 * mensaje y borra vídeo y miniatura locales.
 */
class VideoUploadListener2 implements OnSuccessListener {
    final Message message;
    final String storagePath;
    final MyUploadService service;
    final boolean checkSize;
    final File videoFile;
    final Uri fallbackUri;
    final File thumbFile;
    final String roomKey;

    public void onVideoUploaded(Uri uri) {
        Uri chosenUri;
        // uri is the thumbnail's URL. It is stored as the video thumb before the video upload
        // starts.
        message.setVideoThumb(uri.toString());
        // The video file needs strictly more than 160 bytes: a 160-byte file goes to fallbackUri,
        // a 161-byte file uses videoFile. ThumbUploadListener already accepts 160. With checkSize
        // off, the length is never read.
        if (checkSize && videoFile.length() > 160) {
            chosenUri = FileProvider.getUriForFile(service, "app.zenteno.com.chatmurcianys.provider", videoFile);
        } else {
            chosenUri = fallbackUri;
        }
        // messageRef is keyed by roomKey alone. storageRef is also handed to the continuation, so
        // getDownloadUrl is asked of the same reference.
        DatabaseReference messageRef = service.databaseRef.child(roomKey);
        StorageReference storageRef = service.storageRef.child(storagePath);
        // The "video/mp4" metadata applies whichever Uri was chosen.
        UploadTask uploadTask = storageRef.putFile(chosenUri, new StorageMetadata.Builder().setContentType("video/mp4").build());
        uploadTask.addOnProgressListener(new VideoProgressListener(this)).continueWithTask(new ContinueWithVideoUploadTask(this, storageRef)).addOnSuccessListener(new VideoUrlListener(this, messageRef)).addOnFailureListener(new VideoFailureListener(this));
    }

    VideoUploadListener2(MyUploadService service, Message message, boolean checkSize, File videoFile, Uri fallbackUri, String roomKey, String storagePath, File thumbFile) {
        this.service = service;
        this.message = message;
        this.checkSize = checkSize;
        this.videoFile = videoFile;
        this.fallbackUri = fallbackUri;
        this.roomKey = roomKey;
        this.storagePath = storagePath;
        this.thumbFile = thumbFile;
    }

    @Override
    public void onSuccess(Object o) { onVideoUploaded((Uri) o); }
}
