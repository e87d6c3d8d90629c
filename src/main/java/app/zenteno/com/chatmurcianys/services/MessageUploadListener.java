/*
 * Handles the download URL returned after a chat message's file is uploaded. It deletes the local
 * thumbnail and video copy, stores the URL on the message, then takes one of two paths. If
 * groupKey, chatId and bookmarks are all non-null, the message is first written under
 * databaseRef/chatId/messageKey; once that succeeds, FileMoveSuccessListener saves bookmarks under
 * groupKey, settles the local file, marks the message sent and writes it to messageRef. Otherwise
 * the local file is settled at once and the message is written to messageRef without setSent being
 * called. Each terminal callback calls finishWork(null, null), a broadcast, clearPendingUpload for
 * the message key and taskCompleted, in that order.
 */
package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;

import java.io.File;

class MessageUploadListener implements OnSuccessListener<Uri> {
    private final app.zenteno.com.chatmurcianys.services.MyUploadService service;
    /**
     * Local thumbnail, deleted as soon as the upload succeeds and before any database write
     * finishes.
     */
    private final File thumbFile;
    /**
     * Local video copy, deleted together with the thumbnail at the start of onSuccess.
     */
    private final File videoCopy;
    private final Message message;
    /**
     * Key under databaseRef where the bookmarks are saved on the chat path. A null value selects
     * the direct-send path.
     */
    private final String groupKey;
    /**
     * Child of databaseRef that holds the chat's messages. A null value also selects the
     * direct-send path.
     */
    private final String chatId;
    private final Bookmarks bookmarks;
    /**
     * originalPath and tempPath are the two local copies of the file. Which one survives depends
     * on isIsFromGallery.
     */
    private final String originalPath;
    private final String tempPath;
    /**
     * Final destination, written on both paths. On the chat path it is written only after the copy
     * under chatId succeeds.
     */
    private final DatabaseReference messageRef;

    MessageUploadListener(MyUploadService service, File thumbFile, File videoCopy,
                          Message message, String groupKey, String chatId,
                          Bookmarks bookmarks, String originalPath, String tempPath,
                          DatabaseReference messageRef) {
        this.service = service;
        this.thumbFile = thumbFile;
        this.videoCopy = videoCopy;
        this.message = message;
        this.groupKey = groupKey;
        this.chatId = chatId;
        this.bookmarks = bookmarks;
        this.originalPath = originalPath;
        this.tempPath = tempPath;
        this.messageRef = messageRef;
    }


    @Override
    public void onSuccess(Uri downloadUrl) {
        // Delete the local files and refresh the media store
        if (this.thumbFile.delete()) {
            // Rescans only when the delete returned true. If the delete fails, the file stays and
            // no scan is made.
            MediaScannerConnection.scanFile(this.service.getApplicationContext(),
                    new String[]{this.thumbFile.getAbsolutePath()},
                    null, null);
        }
        if (this.videoCopy.delete()) {
            MediaScannerConnection.scanFile(this.service.getApplicationContext(),
                    new String[]{this.videoCopy.getAbsolutePath()},
                    null, null);
        }

        // Set the message as uploaded and with the stored file url
        this.message.setUploaded(true);
        // The remote download URL becomes the file path. The on-device location is tracked
        // separately through setPhoneFilePath.
        this.message.setFilePath(downloadUrl.toString());

        // The chat path needs all three values non-null. For example, chatId set but bookmarks
        // null falls into the else branch.
        if (this.groupKey != null && this.chatId != null && this.bookmarks != null) {
            // Save the message under the chat; the bookmark is saved once this succeeds
            this.service.databaseRef.child(chatId).child(message.getMessage_key())
                    .setValue(this.message)
                    .addOnSuccessListener(new FileMoveSuccessListener(this))
                    .addOnFailureListener(new MessageUploadFailureListener(this));
        } else {
            // Keep the local path matching the file's origin and delete the other copy
            if (this.message.isIsFromGallery()) {
                // Gallery media keeps its original file, and the temp copy made for the upload is
                // removed.
                this.message.setPhoneFilePath(this.originalPath);

                if (new File(this.tempPath).delete()) {
                    MediaScannerConnection.scanFile(this.service.getApplicationContext(),
                            new String[]{this.tempPath},
                            null, null);
                }
            } else {
                // Non-gallery media keeps the temp file as its local copy, and the original file
                // is removed.
                this.message.setPhoneFilePath(this.tempPath);

                if (new File(this.originalPath).delete()) {
                    MediaScannerConnection.scanFile(this.service.getApplicationContext(),
                            new String[]{this.originalPath},
                            null, null);
                }
            }

            // Scans the kept path so it shows in the media store. The callback ignores the result.
            MediaScannerConnection.scanFile(this.service.getApplicationContext(),
                    new String[]{this.message.getPhoneFilePath()},
                    null, new ScanCompletedListener(this));

            // Save the message
            this.messageRef.setValue(this.message)
                    .addOnSuccessListener(new MessageUploadCompleteListener(this))
                    .addOnFailureListener(new MessageSendFailureListener(this));
        }
    }


    /**
     * Empty scan callback used only to fill scanFile's listener argument.
     */
    private static class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        private final MessageUploadListener listener;

        ScanCompletedListener(MessageUploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }


    /**
     * Runs when the write under chatId fails. In that case messageRef is never written and the
     * bookmarks are never saved.
     */
    private static class MessageUploadFailureListener implements OnFailureListener {
        private final MessageUploadListener listener;

        MessageUploadFailureListener(MessageUploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Exception e) {
            this.listener.service.finishWork(null, null);
            this.listener.service.broadcastMessageUploadStatus(false, this.listener.message.getMessage_key());
            AppUtils.clearPendingUpload(this.listener.service, this.listener.message.getMessage_key());
            this.listener.service.taskCompleted();
        }
    }


    /**
     * Success of the direct messageRef write. It reports through broadcastUploadStatus(true),
     * which carries no message key.
     */
    private static class MessageUploadCompleteListener implements OnSuccessListener<Void> {
        private final MessageUploadListener listener;

        MessageUploadCompleteListener(MessageUploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(Void aVoid) {
            this.listener.service.finishWork(null, null);
            this.listener.service.broadcastUploadStatus(true);
            AppUtils.clearPendingUpload(this.listener.service, this.listener.message.getMessage_key());
            this.listener.service.taskCompleted();
        }
    }



    /**
     * Failure of the direct messageRef write. It reports broadcastMessageUploadStatus(false, key)
     * before clearing the pending upload and completing the task.
     */
    private static class MessageSendFailureListener implements OnFailureListener {
        private final MessageUploadListener listener;

        MessageSendFailureListener(MessageUploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Exception e) {
            this.listener.service.finishWork(null, null);
            this.listener.service.broadcastMessageUploadStatus(false, this.listener.message.getMessage_key());
            AppUtils.clearPendingUpload(this.listener.service, this.listener.message.getMessage_key());
            this.listener.service.taskCompleted();
        }
    }


    /**
     * Runs after the message is stored under chatId. It saves the bookmarks under groupKey without
     * waiting for that write, then applies the same gallery rule as the direct path. Unlike the
     * direct path, it marks the message sent before writing to messageRef.
     */
    private static class FileMoveSuccessListener implements OnSuccessListener<Void> {
        private final MessageUploadListener listener;

        FileMoveSuccessListener(MessageUploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(Void aVoid) {
            // Save bookmark
            this.listener.service.databaseRef.child(this.listener.groupKey).setValue(this.listener.bookmarks);

            // Gallery messages keep originalPath and delete tempPath; others keep tempPath and
            // delete originalPath.
            if (this.listener.message.isIsFromGallery()) {
                this.listener.message.setPhoneFilePath(this.listener.originalPath);

                if (new File(this.listener.tempPath).delete()) {
                    MediaScannerConnection.scanFile(this.listener.service.getApplicationContext(),
                            new String[]{this.listener.tempPath},
                            null, null);
                }
            } else {
                this.listener.message.setPhoneFilePath(this.listener.tempPath);

                if (new File(this.listener.originalPath).delete()) {
                    MediaScannerConnection.scanFile(this.listener.service.getApplicationContext(),
                            new String[]{this.listener.originalPath},
                            null, null);
                }
            }

            // Indexes the kept local file. The attached callback ignores the result.
            MediaScannerConnection.scanFile(this.listener.service.getApplicationContext(),
                    new String[]{this.listener.message.getPhoneFilePath()},
                    null, new ScanCompletedListener(this));

            // Send the message
            this.listener.message.setSent(true);

            // setSent(true) was called just above, so messageRef stores the message as sent.
            this.listener.messageRef.setValue(this.listener.message)
                    .addOnSuccessListener(new MessageSentListener(this))
                    .addOnFailureListener(new FileSaveFailureListener(this));
        }


        /**
         * Empty scan callback that only satisfies scanFile's signature.
         */
        private static class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
            private final FileMoveSuccessListener listener;

            ScanCompletedListener(FileMoveSuccessListener listener) {
                this.listener = listener;
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        }


        /**
         * Failure of the messageRef write on the chat path. The bookmarks and the copy under
         * chatId written earlier are not undone here.
         */
        private static class FileSaveFailureListener implements OnFailureListener {
            private final FileMoveSuccessListener listener;

            FileSaveFailureListener(FileMoveSuccessListener listener) {
                this.listener = listener;
            }

            @Override
            public void onFailure(Exception e) {
                // Stops the work, reports failure for this key, clears the pending upload, then
                // completes the task.
                this.listener.listener.service.finishWork(null, null);
                this.listener.listener.service.broadcastMessageUploadStatus(
                        false, this.listener.listener.message.getMessage_key());
                AppUtils.clearPendingUpload(this.listener.listener.service,
                        this.listener.listener.message.getMessage_key());
                this.listener.listener.service.taskCompleted();
            }
        }


        /**
         * Success of the messageRef write on the chat path. Unlike the direct path's success
         * handler, it reports through broadcastMessageUploadStatus(true, key), which ties the
         * result to this message.
         */
        private static class MessageSentListener implements OnSuccessListener<Void> {
            private final app.zenteno.com.chatmurcianys.services.MessageUploadListener.FileMoveSuccessListener listener;

            MessageSentListener(app.zenteno.com.chatmurcianys.services.MessageUploadListener.FileMoveSuccessListener listener) {
                this.listener = listener;
            }

            @Override
            public void onSuccess(Void aVoid) {
                // Same teardown order as the failure handlers, but with a true status.
                this.listener.listener.service.finishWork(null, null);
                this.listener.listener.service.broadcastMessageUploadStatus(true,
                        this.listener.listener.message.getMessage_key());
                AppUtils.clearPendingUpload(this.listener.listener.service,
                        this.listener.listener.message.getMessage_key());
                this.listener.listener.service.taskCompleted();
            }
        }
    }
}
