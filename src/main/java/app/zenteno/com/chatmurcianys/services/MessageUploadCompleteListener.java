/*
 * Success handler for the final message write, reached through a PhoneFileCleanupListener's inner
 * listener.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnSuccessListener;

class MessageUploadCompleteListener implements OnSuccessListener<Void> {
    private final PhoneFileCleanupListener listener;

    MessageUploadCompleteListener(PhoneFileCleanupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Void aVoid) {
        // Reports success with broadcastUploadStatus(true), which takes no key. It then clears the
        // pending upload for this message key and completes the task.
        this.listener.listener.service.finishWork(null, null);
        this.listener.listener.service.broadcastUploadStatus(true);
        AppUtils.clearPendingUpload(this.listener.listener.service, this.listener.listener.message.getMessage_key());
        this.listener.listener.service.taskCompleted();
    }
}
