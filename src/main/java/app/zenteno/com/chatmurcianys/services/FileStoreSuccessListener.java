/*
 * Runs after a store step succeeds for a message held two links up, through a
 * PhoneFileCleanupListener. It deletes the temp file and saves the bookmarks under the room key
 * without waiting for that write. It then keeps one of two local copies depending on whether the
 * message came from the gallery and rescans the media store. Finally it marks the message sent and
 * writes it to messageRef. Both outcomes of that final write end with finishWork,
 * clearPendingUpload and taskCompleted; they differ only in which broadcast they send.
 */
package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

class FileStoreSuccessListener implements OnSuccessListener<Void> {
    private final PhoneFileCleanupListener listener;

    FileStoreSuccessListener(PhoneFileCleanupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Void aVoid) {
        // The scan runs only when delete returns true, so the media store forgets the removed
        // file. If the delete fails, the file stays and no scan is made.
        if (this.listener.listener.tempFile.delete()) {
            MediaScannerConnection.scanFile(this.listener.listener.service.getApplicationContext(),
                    new String[]{this.listener.listener.tempFile.getAbsolutePath()},
                    null, null);
        }

        // Save bookmark
        this.listener.listener.service.databaseRef.child(this.listener.listener.roomKey)
                .setValue(this.listener.listener.bookmarks);

        // Gallery messages keep originalPath as their phone path and lose the copy at tempPath;
        // all other messages keep tempPath and lose originalPath. For example, isIsFromGallery
        // true gives phone path = originalPath, and the file at tempPath is deleted.
        if (this.listener.listener.message.isIsFromGallery()) {
            this.listener.listener.message.setPhoneFilePath(this.listener.originalPath);

            if (new File(this.listener.tempPath).delete()) {
                MediaScannerConnection.scanFile(this.listener.listener.service.getApplicationContext(),
                        new String[]{this.listener.tempPath},
                        null, null);
            }
        } else {
            this.listener.listener.message.setPhoneFilePath(this.listener.tempPath);

            if (new File(this.listener.originalPath).delete()) {
                MediaScannerConnection.scanFile(this.listener.listener.service.getApplicationContext(),
                        new String[]{this.listener.originalPath},
                        null, null);
            }
        }

        // Scans whichever path was kept so it is indexed. The attached callback does nothing with
        // the result.
        MediaScannerConnection.scanFile(this.listener.listener.service.getApplicationContext(),
                new String[]{this.listener.listener.message.getPhoneFilePath()},
                null, new ScanCompletedListener(this));

        // Send the message
        this.listener.listener.message.setSent(true);

        // setSent(true) runs just before this write, so the stored message is recorded as sent.
        this.listener.listener.messageRef.setValue(this.listener.listener.message)
                .addOnSuccessListener(new MessageSentListener(this))
                .addOnFailureListener(new FileSendFailureListener(this));
    }

    /**
     * Empty scan callback that exists only to fill scanFile's listener argument.
     */
    private static class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        private final FileStoreSuccessListener listener;

        ScanCompletedListener(FileStoreSuccessListener listener) {
            this.listener = listener;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }

    /**
     * Failure of the messageRef write. It reports broadcastMessageUploadStatus(false, key) and
     * does not undo the bookmark already saved.
     */
    private static class FileSendFailureListener implements OnFailureListener {
        private final FileStoreSuccessListener listener;

        FileSendFailureListener(FileStoreSuccessListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Exception e) {
            this.listener.listener.listener.service.finishWork(null, null);
            this.listener.listener.listener.service.broadcastMessageUploadStatus(false,
                    this.listener.listener.listener.message.getMessage_key());
            AppUtils.clearPendingUpload(this.listener.listener.listener.service,
                    this.listener.listener.listener.message.getMessage_key());
            this.listener.listener.listener.service.taskCompleted();
        }
    }

    /**
     * Success of the messageRef write. It reports through broadcastUploadStatus(true), which
     * carries no message key.
     */
    private static class MessageSentListener implements OnSuccessListener<Void> {
        private final FileStoreSuccessListener listener;

        MessageSentListener(FileStoreSuccessListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(Void aVoid) {
            this.listener.listener.listener.service.finishWork(null, null);
            this.listener.listener.listener.service.broadcastUploadStatus(true);
            AppUtils.clearPendingUpload(this.listener.listener.listener.service,
                    this.listener.listener.listener.message.getMessage_key());
            this.listener.listener.listener.service.taskCompleted();
        }
    }
}
