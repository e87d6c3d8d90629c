package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Si falla la escritura del mensaje bajo el chat, avisa del error y cierra el
 * trabajo.
 */
class ChatWriteFailureListener implements OnFailureListener {
    final MessageUploadListener2 parent;

    @Override
    public void onFailure(Exception exception) {
        parent.service.broadcastMessageUploadStatus(false, parent.message.getMessage_key());
        parent.service.finishWork(null, parent.sourceUri);
        AppUtils.clearPendingMessage(parent.service, parent.message.getMessage_key());
        parent.service.stopIfDone();
    }

    ChatWriteFailureListener(MessageUploadListener2 parent) { this.parent = parent; }
}
