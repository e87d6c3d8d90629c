package app.zenteno.com.chatmurcianys.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Receives the hang-up button of the call notifications. CANCEL (caller notification, still
 * ringing) marks the call "declined" and END_CALL (ongoing notification) marks it "ended", the same
 * writes the call screen's hang-up button makes; CallService watches call/<toId>/<chanId> and
 * tears the call down.
 */
public class CallHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Call call = intent.getParcelableExtra("call");
        if (call == null || intent.getAction() == null) return;
        String status;
        switch (intent.getAction()) {
            case "CANCEL":
                status = "declined";
                break;
            case "END_CALL":
                status = "ended";
                break;
            default:
                return;
        }
        FirebaseDatabase.getInstance().getReference()
                .child("call").child(call.getToId())
                .child(call.getChanId())
                .child("status")
                .setValue(status);
    }
}
