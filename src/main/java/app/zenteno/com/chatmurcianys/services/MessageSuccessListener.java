/*
 * Ends the no-room video upload after the message is written to the sent-messages node. It
 * finishes the work, broadcasts success, clears the message's uploading entry and calls
 * finishIfIdle last, matching SentMessageSavedListener on the room branch.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnSuccessListener;

class MessageSuccessListener implements OnSuccessListener<Void> {
    final VideoFileUploadListener fileListener;

    MessageSuccessListener(VideoFileUploadListener fileListener) { this.fileListener = fileListener; }

    @Override
    public void onSuccess(Void unused) {
        fileListener.uploadListener.service.finishWork(null, null);
        fileListener.uploadListener.service.broadcastUploadStatus(true);
        AppUtils.clearUploadingMessage(fileListener.uploadListener.service, fileListener.uploadListener.message.getMessage_key());
        fileListener.uploadListener.service.finishIfIdle();
    }
}
