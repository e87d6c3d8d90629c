/*
 * Handles the download URL of a finished video upload. It deletes videoFile, stores the URL in the
 * message, then takes one of two paths. With full room data, it writes the message under its room
 * path and hands on to MessageSavedListener, which tidies files and writes the sent copy.
 * Otherwise it tidies local files here and writes straight to the sent-messages node. Each path
 * ends the job in its own success or failure listener.
 */
package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

class VideoFileUploadListener implements OnSuccessListener<Uri> {
    final VideoUploadListener uploadListener;
    /**
     * Local path of the uploaded file, read from the message before its file path was replaced by
     * the URL.
     */
    final String filePath;
    /**
     * Phone path captured from the message before the upload started.
     */
    final String phonePath;

    VideoFileUploadListener(VideoUploadListener uploadListener, String filePath, String phonePath) {
        this.uploadListener = uploadListener;
        this.filePath = filePath;
        this.phonePath = phonePath;
    }

    @Override
    public void onSuccess(Uri downloadUri) {
        // The scan runs only after a successful delete, so the media store drops the removed file.
        if (uploadListener.videoFile.delete()) {
            MediaScannerConnection.scanFile(uploadListener.service.getApplicationContext(),
                    new String[]{uploadListener.videoFile.getAbsolutePath()}, null, null);
        }

        uploadListener.message.setUploaded(true);
        // From here on, the message's file path is the remote URL; the local path survives only in
        // filePath.
        uploadListener.message.setFilePath(downloadUri.toString());

        // All three room fields must be set; any null sends the message down the direct
        // sent-messages branch.
        if (uploadListener.roomKey != null && uploadListener.roomPath != null && uploadListener.bookmarks != null) {
            uploadListener.service.databaseRef.child(uploadListener.roomPath)
                    .child(uploadListener.message.getMessage_key())
                    .setValue(uploadListener.message)
                    .addOnSuccessListener(new MessageSavedListener(this))
                    .addOnFailureListener(new VideoRecordFailureListener(this));
        } else {
            // Gallery videos keep filePath as the phone path and lose the file at phonePath. Other
            // uncompressed videos keep phonePath and lose filePath. Compressed ones keep both
            // files.
            if (uploadListener.message.isIsFromGallery()) {
                uploadListener.message.setPhoneFilePath(filePath);
                File f = new File(phonePath);
                if (f.delete()) {
                    MediaScannerConnection.scanFile(uploadListener.service.getApplicationContext(),
                            new String[]{phonePath}, null, null);
                }
            } else if (!uploadListener.message.isCompressed()) {
                uploadListener.message.setPhoneFilePath(phonePath);
                File f = new File(filePath);
                if (f.delete()) {
                    MediaScannerConnection.scanFile(uploadListener.service.getApplicationContext(),
                            new String[]{filePath}, null, null);
                }
            }

            MediaScannerConnection.scanFile(uploadListener.service.getApplicationContext(),
                    new String[]{uploadListener.message.getPhoneFilePath()}, null, new VideoScanListener(this));

            // Unlike the room branch, sent is not set before this write.
            uploadListener.sentMessagesRef.setValue(uploadListener.message)
                    .addOnSuccessListener(new MessageSuccessListener(this))
                    .addOnFailureListener(new MessageFailureListener(this));
        }
    }
}
