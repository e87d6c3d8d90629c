/*
 * Failure handler for the final message write. It reaches the service and message two links up,
 * through a PhoneFileCleanupListener and its inner listener.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

class MessageSendFailureListener implements OnFailureListener {
    private final PhoneFileCleanupListener listener;

    MessageSendFailureListener(PhoneFileCleanupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        // Stops the work, reports failure with the message key, clears that key's pending upload,
        // and only then calls taskCompleted.
        this.listener.listener.service.finishWork(null, null);
        this.listener.listener.service.broadcastMessageUploadStatus(false,
                this.listener.listener.message.getMessage_key());
        AppUtils.clearPendingUpload(this.listener.listener.service, this.listener.listener.message.getMessage_key());
        this.listener.listener.service.taskCompleted();
    }
}
