/*
 * Ends the room-branch video upload after the message, now marked sent, is stored in the
 * sent-messages node. It finishes the work, broadcasts success without a message key, clears the
 * message's uploading entry and calls finishIfIdle last.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnSuccessListener;

    class SentMessageSavedListener implements OnSuccessListener<Void> {
        final MessageSavedListener savedListener;

        SentMessageSavedListener(MessageSavedListener savedListener) {
            this.savedListener = savedListener;
        }

        @Override
        public void onSuccess(Void unused) {
            savedListener.fileListener.uploadListener.service.finishWork(null, null);
            savedListener.fileListener.uploadListener.service.broadcastUploadStatus(true);
            AppUtils.clearUploadingMessage(savedListener.fileListener.uploadListener.service, savedListener.fileListener.uploadListener.message.getMessage_key());
            savedListener.fileListener.uploadListener.service.finishIfIdle();
        }
    }
