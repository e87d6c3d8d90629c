/*
 * Handles a successful message write on the plain path of MessageUploadListener2: it reports the
 * download uri and closes the job.
 */
package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Mensaje escrito: avisa del resultado y cierra el trabajo.
 */
class MessageSendSuccessListener implements OnSuccessListener {
    final Uri uri;
    final MessageUploadListener2 parent;

    /**
     * Steps run in this order: broadcast, finishWork, then clearing the pending entry by message
     * key. stopIfDone comes last, after this job is finished and its pending entry is gone.
     */
    public void onRecordSaved(Void unused) {
        parent.service.broadcastUploadResult(uri, parent.sourceUri);
        parent.service.finishWork(uri, parent.sourceUri);
        AppUtils.clearPendingMessage(parent.service, parent.message.getMessage_key());
        parent.service.stopIfDone();
    }

    MessageSendSuccessListener(MessageUploadListener2 parent, Uri uri) { this.parent = parent; this.uri = uri; }

    @Override
    public void onSuccess(Object o) { onRecordSaved((Void) o); }
}
