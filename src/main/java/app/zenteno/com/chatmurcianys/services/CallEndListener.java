package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.Call;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;

/**
 * Runs after removeValue() on the "watch" node completes, success or not. It writes the call-ended note into
 * the caller's chat, and PrivateChatWriter mirrors it.
 */
class CallEndListener implements OnCompleteListener {
    final DatabaseReference callRef;
    final DatabaseReference groupRef;
    final Message m;
    final Call call;
    final CallService service;


    /**
     * groupRef receives the "groupCall" reference, which gets removeValue() before the call node at the end
     * of the chain.
     */
    CallEndListener(CallService service, Call call, Message m, DatabaseReference groupRef, DatabaseReference callRef) {
        this.service = service;
        this.call = call;
        this.m = m;
        this.groupRef = groupRef;
        this.callRef = callRef;
    }

    @Override
    public void onComplete(Task t) {
        DatabaseReference chat = CallService.database.child("PrivateChat")
                .child(call.getFromId())
                .child(call.getToId());
        String key = chat.push().getKey();
        // Without a key no note is written; the call node still gets removeValue() before the call ends.
        if(key!=null){
            chat.child(key).setValue(m)
                    .addOnCompleteListener(new PrivateChatWriter(this, key));

        } else {
            callRef.removeValue().addOnCompleteListener(task -> finishAfterChat(task));
        }

    }

    private void finishAfterChat(Task t) {
        service.endCall();
    }
}
