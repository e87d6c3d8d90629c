/*
 * Once the thumbnail URL arrives, it is stored as videoThumb and the main file is put to fileRef
 * with metadata through a FileProvider uri. The progress listener, the continuation, the success
 * listener and the failure listener all receive this object and read its fields, so it carries the
 * shared state of the chain.
 */
package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import androidx.core.content.FileProvider;

import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

/**
 * Tras subir la miniatura decide qué fichero subir (el del teléfono si checkSize
 * está activo y ocupa al menos 160 bytes, si no el de getFilePath) y lo sube con
 * progreso a Storage.
 */
class ThumbUploadListener implements OnSuccessListener {
    final Message message;
    final File tempFile;
    final MyUploadService service;
    final boolean checkSize;
    final String roomKey;
    final String chatKey;
    final StorageReference fileRef;
    final DatabaseReference messageRef;
    final StorageMetadata metadata;
    final Bookmarks bookmarks;

    public void onThumbUploaded(Uri uri) {
        message.setVideoThumb(uri.toString());
        // Both paths are read before the upload so PhoneFileCleanupListener gets the local values,
        // because it later overwrites filePath with the download URL.
        String derivedPhonePath = message.getPhoneFilePath();
        String derivedFilePath = message.getFilePath();
        File phoneFile = new File(message.getPhoneFilePath());
        // For example, with checkSize true a 100-byte phone file falls back to getFilePath's file,
        // while 160 bytes or more picks the phone file. A missing phone file has length 0, so it
        // also falls back.
        File chosen = (checkSize && phoneFile.length() >= 160) ? phoneFile : new File(message.getFilePath());
        UploadTask uploadTask = fileRef.putFile(FileProvider.getUriForFile(service, "app.zenteno.com.chatmurcianys.provider", chosen), metadata);
        // Because of continueWithTask, the success listener receives the download URL rather than
        // the upload snapshot.
        uploadTask.addOnProgressListener(new FileUploadProgressListener(this)).continueWithTask(new ContinueWithUploadTask(this)).addOnSuccessListener(new PhoneFileCleanupListener(this, derivedFilePath, derivedPhonePath)).addOnFailureListener(new FileUploadFailureListener(this));
    }

    ThumbUploadListener(MyUploadService service, Message message, boolean checkSize, StorageReference fileRef, StorageMetadata metadata, String roomKey, String chatKey, Bookmarks bookmarks, File tempFile, DatabaseReference messageRef) {
        this.service = service;
        this.message = message;
        this.checkSize = checkSize;
        this.fileRef = fileRef;
        this.metadata = metadata;
        this.roomKey = roomKey;
        this.chatKey = chatKey;
        this.bookmarks = bookmarks;
        this.tempFile = tempFile;
        this.messageRef = messageRef;
    }

    @Override
    public void onSuccess(Object o) { onThumbUploaded((Uri) o); }
}
