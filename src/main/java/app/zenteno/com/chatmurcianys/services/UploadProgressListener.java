/*
 * Forwards each upload progress snapshot to the service's progress notification, with the
 * upload_progress string as its text.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.OnProgressListener;

class UploadProgressListener implements OnProgressListener<UploadTask.TaskSnapshot> {
    final VideoUploadListener uploadListener;

    UploadProgressListener(VideoUploadListener uploadListener) { this.uploadListener = uploadListener; }

    @Override
    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
        // Raw byte counts are passed, so for 2,500,000 of 10,000,000 bytes the service receives
        // exactly those two numbers; no ratio is computed here.
        uploadListener.service.showProgressNotification(
                uploadListener.service.getString(R.string.upload_progress),
                taskSnapshot.getBytesTransferred(), taskSnapshot.getTotalByteCount());
    }
}
