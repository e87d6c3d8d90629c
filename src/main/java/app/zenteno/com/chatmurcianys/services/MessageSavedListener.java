/*
 * Runs after the uploaded video message is stored under its room path. It saves the room's
 * bookmarks, tidies local copies, then writes the message as sent to the sent-messages node. Local
 * files follow the same rules as the no-room branch of VideoFileUploadListener, using the local
 * and phone paths captured before the upload. The final write decides the outcome, and
 * SentMessageSavedListener or SentMessageFailureListener ends the job.
 */
package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

class MessageSavedListener implements OnSuccessListener<Void> {
    final VideoFileUploadListener fileListener;

    MessageSavedListener(VideoFileUploadListener fileListener) { this.fileListener = fileListener; }

    @Override
    public void onSuccess(Void unused) {
        // The bookmarks write has no listener, so its result never affects the job outcome.
        fileListener.uploadListener.service.databaseRef.child(fileListener.uploadListener.roomKey)
                .setValue(fileListener.uploadListener.bookmarks);

        Log.d("MyUploadService", "displaySharedMedia: will upload: ");

        // Gallery video: the message keeps the uploaded local path and the file at phonePath is
        // deleted. Uncompressed video: it keeps phonePath and the local copy is deleted.
        // Compressed non-gallery video: both files stay.
        if (fileListener.uploadListener.message.isIsFromGallery()) {
            fileListener.uploadListener.message.setPhoneFilePath(fileListener.filePath);
            File f = new File(fileListener.phonePath);
            // A scan runs only after a successful delete, so the media store drops the removed
            // file.
            if (f.delete()) {
                MediaScannerConnection.scanFile(fileListener.uploadListener.service.getApplicationContext(),
                        new String[]{fileListener.phonePath}, null, null);
            }
        } else if (!fileListener.uploadListener.message.isCompressed()) {
            fileListener.uploadListener.message.setPhoneFilePath(fileListener.phonePath);
            Log.d("MyUploadService", "displaySharedMedia: video not gallery: ");
            File f = new File(fileListener.filePath);
            if (f.delete()) {
                MediaScannerConnection.scanFile(fileListener.uploadListener.service.getApplicationContext(),
                        new String[]{fileListener.filePath}, null, null);
            }
        }

        // Rescans whichever path the message now points at; MessageScanListener does nothing with
        // the result.
        MediaScannerConnection.scanFile(fileListener.uploadListener.service.getApplicationContext(),
                new String[]{fileListener.uploadListener.message.getPhoneFilePath()}, null, new MessageScanListener(this));

        // Sent is set only on this room branch, before the write, so the stored copy carries it.
        fileListener.uploadListener.message.setSent(true);
        fileListener.uploadListener.sentMessagesRef.setValue(fileListener.uploadListener.message)
                .addOnSuccessListener(new SentMessageSavedListener(this))
                .addOnFailureListener(new SentMessageFailureListener(this));
    }
}
