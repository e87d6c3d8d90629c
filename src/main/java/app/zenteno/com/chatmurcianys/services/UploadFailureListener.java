/*
 * Failure handler reached through radioListener: it broadcasts a failed status, finishes the work
 * with no uris and calls finishIfIdle. Unlike the message handlers, it broadcasts first and clears
 * no uploading entry.
 */
package app.zenteno.com.chatmurcianys.services;

import com.google.android.gms.tasks.OnFailureListener;

class UploadFailureListener implements OnFailureListener {
    final RadioUploadListener radioListener;

    UploadFailureListener(RadioUploadListener radioListener) {
        this.radioListener = radioListener;
    }

    @Override
    public void onFailure(Exception e) {
        radioListener.service.broadcastUploadStatus(false);
        radioListener.service.finishWork(null, null);
        radioListener.service.finishIfIdle();
    }
}
