/*
 * Failure handler that ends a message upload. It reads the service and message two links up,
 * through a PhoneFileCleanupListener and that listener's own listener.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

class FileSaveFailureListener implements OnFailureListener {
    private final PhoneFileCleanupListener listener;

    FileSaveFailureListener(PhoneFileCleanupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        // Teardown order is: stop the work, report failure with this message key, drop its
        // pending-upload record, then tell the service the task is complete.
        this.listener.listener.service.finishWork(null, null);
        this.listener.listener.service.broadcastMessageUploadStatus(false,
                this.listener.listener.message.getMessage_key());
        AppUtils.clearPendingUpload(this.listener.listener.service, this.listener.listener.message.getMessage_key());
        this.listener.listener.service.taskCompleted();
    }
}
