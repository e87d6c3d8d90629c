/*
 * After a successful permission-request write, this resets radioState's request state to 0 and
 * shows a long toast. A failed write triggers neither, since only success is listened for.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnSuccessListener;

class PermissionRequestSuccessListener implements OnSuccessListener<Void> {
    final ChatRadioActivities activity;

    public void onPermissionSent(Void unused) {
        activity.radioState.setRequestState(0);
        Toast.makeText(activity, activity.getString(R.string.permission_req_sent), Toast.LENGTH_LONG).show();
    }

    PermissionRequestSuccessListener(ChatRadioActivities chatRadioActivities) {
        this.activity = chatRadioActivities;
    }

    @Override
    public void onSuccess(Void unused) {
        onPermissionSent(unused);
    }
}
