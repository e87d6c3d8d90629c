/*
 * Ends the room-branch video upload when writing the sent message fails: it finishes the work,
 * broadcasts failure for this message key, clears its uploading entry and then calls finishIfIdle.
 * By then the message is already stored under its room path, and local files may already be
 * deleted.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

    class SentMessageFailureListener implements OnFailureListener {
        final MessageSavedListener savedListener;

        SentMessageFailureListener(MessageSavedListener savedListener) {
            this.savedListener = savedListener;
        }

        @Override
        public void onFailure(Exception e) {
            savedListener.fileListener.uploadListener.service.finishWork(null, null);
            savedListener.fileListener.uploadListener.service.broadcastMessageUploadStatus(false, savedListener.fileListener.uploadListener.message.getMessage_key());
            AppUtils.clearUploadingMessage(savedListener.fileListener.uploadListener.service, savedListener.fileListener.uploadListener.message.getMessage_key());
            savedListener.fileListener.uploadListener.service.finishIfIdle();
        }
    }
