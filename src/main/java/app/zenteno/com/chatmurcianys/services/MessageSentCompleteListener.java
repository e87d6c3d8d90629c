package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Al terminar la escritura del mensaje, avisa del resultado y cierra el trabajo.
 */
class MessageSentCompleteListener implements com.google.android.gms.tasks.OnCompleteListener {
    final MessageSentListener parent;

    @Override
    public void onComplete(Task task) {
        // Runs on success and on failure alike. The result broadcast carries the uri only
        // when the task succeeded.
        if (!task.isSuccessful()) {
            Log.w("MessageSentComplete", "message write failed", task.getException());
        }
        parent.parent.service.broadcastUploadResult(task.isSuccessful() ? parent.uri : null, parent.parent.sourceUri);
        parent.parent.service.finishWork(parent.uri, parent.parent.sourceUri);
        AppUtils.clearPendingMessage(parent.parent.service, parent.parent.message.getMessage_key());
        parent.parent.service.stopIfDone();
    }

    MessageSentCompleteListener(MessageSentListener sent) { this.parent = sent; }
}
