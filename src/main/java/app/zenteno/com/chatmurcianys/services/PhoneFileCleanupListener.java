/*
 * Runs once the upload chained in ThumbUploadListener yields a download URL and records it on the
 * message shared with that listener. The chat path hands the write result to
 * FileStoreSuccessListener or FileSaveFailureListener. The plain path hands it to
 * MessageUploadCompleteListener or MessageSendFailureListener.
 */
package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

/**
 * Tras subir el fichero marca el mensaje como subido con su URL. Con sala, chat
 * y favoritos lo guarda bajo el chat; si no, borra la copia local que sobra,
 * actualiza el escáner de medios y escribe el mensaje.
 */
class PhoneFileCleanupListener implements com.google.android.gms.tasks.OnSuccessListener {
    /**
     * The constructor sets each name pair to one value, so listener aliases parent, originalPath
     * aliases filePath and tempPath aliases phonePath.
     */
    final ThumbUploadListener parent, listener;
    final String filePath, originalPath;
    final String phonePath, tempPath;

    public void onPhotoUploaded(Uri uri) {
        parent.message.setUploaded(true);
        // The message's filePath becomes the URL here. The local paths below come from values read
        // in ThumbUploadListener before the upload.
        parent.message.setFilePath(uri.toString());
        // The chat path needs all three fields non-null; any null sends the message to messageRef
        // instead.
        if (parent.roomKey != null && parent.chatKey != null && parent.bookmarks != null) {
            parent.service.databaseRef.child(parent.chatKey).child(parent.message.getMessage_key()).setValue(parent.message)
                    .addOnSuccessListener(new FileStoreSuccessListener(this))
                    .addOnFailureListener(new FileSaveFailureListener(this));
        } else {
            if (parent.message.isIsFromGallery()) {
                // For a gallery source the message keeps filePath as its phone path and the file
                // at phonePath is deleted; the other branch swaps the two roles.
                parent.message.setPhoneFilePath(filePath);
                File file = new File(phonePath);
                if (file.delete()) {
                    MediaScannerConnection.scanFile(parent.service.getApplicationContext(), new String[]{phonePath}, null, new ScanCompletedListener(this));
                }
            } else {
                parent.message.setPhoneFilePath(phonePath);
                File file = new File(filePath);
                if (file.delete()) {
                    MediaScannerConnection.scanFile(parent.service.getApplicationContext(), new String[]{filePath}, null, null);
                }
            }
            // Scans whichever path the message now keeps, even when the delete above failed.
            MediaScannerConnection.scanFile(parent.service.getApplicationContext(), new String[]{parent.message.getPhoneFilePath()}, null, null);
            parent.messageRef.setValue(parent.message).addOnSuccessListener(new MessageUploadCompleteListener(this)).addOnFailureListener(new MessageSendFailureListener(this));
        }
    }

    PhoneFileCleanupListener(ThumbUploadListener parent, String filePath, String phonePath) { this.parent = this.listener = parent; this.filePath = this.originalPath = filePath; this.phonePath = this.tempPath = phonePath; }

    @Override
    public void onSuccess(Object o) { onPhotoUploaded((Uri) o); }
}
