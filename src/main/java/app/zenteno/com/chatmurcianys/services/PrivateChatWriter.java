package app.zenteno.com.chatmurcianys.services;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;

/**
 * Second half of the call-ended chain. It writes the note into the callee's chat under the same
 * key, then runs removeValue() on the group node, then on the call node, then ends the call.
 */
class PrivateChatWriter implements OnCompleteListener {
    final CallEndListener callEndListener;
    final String key;

    PrivateChatWriter(CallEndListener callEndListener, String key) {
        this.callEndListener = callEndListener;
        this.key = key;
    }


    /**
     * Each later step waits for completion, not success, so endCall runs even if a write fails.
     */
    @Override
    public void onComplete(Task task) {
        CallService.database.child("PrivateChat").child(callEndListener.call.getToId())
                .child(callEndListener.call.getFromId()).child(key).setValue(callEndListener.m)
                .addOnCompleteListener(task1 -> awaitChatWrite(callEndListener.groupRef, callEndListener.callRef, task1));
    }
    private void awaitChatWrite(DatabaseReference groupRef, DatabaseReference myCall, Task t) {
        groupRef.removeValue().addOnCompleteListener(task -> awaitChatFinish(myCall, task));
    }

    private void awaitChatFinish(DatabaseReference myCall, Task t) {
        myCall.removeValue().addOnCompleteListener(task -> finishCall(task));
    }

    private void finishCall(Task t) {
        callEndListener.service.endCall();
    }
}
