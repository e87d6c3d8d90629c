/*
 * Failure handler for a file upload started from a ThumbUploadListener. It reads the service and
 * message directly from that listener and shuts the upload down.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

class FileUploadFailureListener implements OnFailureListener {
    private final ThumbUploadListener listener;

    FileUploadFailureListener(ThumbUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        // Order matters: stop the work, broadcast failure for this message key, clear its pending
        // upload, then signal the task is complete.
        this.listener.service.finishWork(null, null);
        this.listener.service.broadcastMessageUploadStatus(false, this.listener.message.getMessage_key());
        AppUtils.clearPendingUpload(this.listener.service, this.listener.message.getMessage_key());
        this.listener.service.taskCompleted();
    }
}
