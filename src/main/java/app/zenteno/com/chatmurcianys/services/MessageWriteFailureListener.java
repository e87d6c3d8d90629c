/*
 * Closes the job when the plain-path message write of MessageUploadListener2 fails.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Si falla la escritura del mensaje, avisa del error y cierra el trabajo.
 */
class MessageWriteFailureListener implements OnFailureListener {
    final MessageUploadListener2 parent;

    @Override
    public void onFailure(Exception exception) {
        parent.service.broadcastMessageUploadStatus(false, parent.message.getMessage_key());
        // Unlike ChatWriteFailureListener, this passes null for both arguments, so sourceUri never
        // reaches finishWork on this path.
        parent.service.finishWork(null, null);
        AppUtils.clearPendingMessage(parent.service, parent.message.getMessage_key());
        parent.service.stopIfDone();
    }

    MessageWriteFailureListener(MessageUploadListener2 parent) { this.parent = parent; }
}
