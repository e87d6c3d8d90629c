/*
 * Catches a failure in the video file upload or in fetching its download URL, both of which
 * ThumbContinuation turns into a failed task. It finishes the work, broadcasts failure for the
 * message key, clears the uploading entry and calls finishIfIdle.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

class VideoUploadFailureListener implements OnFailureListener {
    final VideoUploadListener uploadListener;

    VideoUploadFailureListener(VideoUploadListener uploadListener) { this.uploadListener = uploadListener; }

    @Override
    public void onFailure(Exception e) {
        uploadListener.service.finishWork(null, null);
        uploadListener.service.broadcastMessageUploadStatus(false, uploadListener.message.getMessage_key());
        AppUtils.clearUploadingMessage(uploadListener.service, uploadListener.message.getMessage_key());
        uploadListener.service.finishIfIdle();
    }
}
