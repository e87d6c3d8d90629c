/*
 * Handles a failed write of the uploaded video message under its room path: it finishes the work,
 * broadcasts failure for this message key, clears its uploading entry and calls finishIfIdle. The
 * file in storage is already uploaded, and videoFile may already be deleted.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

    class VideoRecordFailureListener implements OnFailureListener {
        final VideoFileUploadListener fileListener;

        VideoRecordFailureListener(VideoFileUploadListener fileListener) {
            this.fileListener = fileListener;
        }

        @Override
        public void onFailure(Exception e) {
            fileListener.uploadListener.service.finishWork(null, null);
            fileListener.uploadListener.service.broadcastMessageUploadStatus(false, fileListener.uploadListener.message.getMessage_key());
            AppUtils.clearUploadingMessage(fileListener.uploadListener.service, fileListener.uploadListener.message.getMessage_key());
            fileListener.uploadListener.service.finishIfIdle();
        }
    }
