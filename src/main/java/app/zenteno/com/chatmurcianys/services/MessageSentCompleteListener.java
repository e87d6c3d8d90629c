package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Al terminar la escritura del mensaje, avisa del resultado y cierra el trabajo.
 */
class MessageSentCompleteListener implements com.google.android.gms.tasks.OnCompleteListener {
    final MessageSentListener parent;

    @Override
    public void onComplete(Task task) {
        // Runs on success and on failure alike. The task is never inspected, so the result
        // broadcast always carries the uri.
        parent.parent.service.broadcastUploadResult(parent.uri, parent.parent.sourceUri);
        parent.parent.service.finishWork(parent.uri, parent.parent.sourceUri);
        AppUtils.clearPendingMessage(parent.parent.service, parent.parent.message.getMessage_key());
        parent.parent.service.stopIfDone();
    }

    MessageSentCompleteListener(MessageSentListener sent) { this.parent = sent; }
}
