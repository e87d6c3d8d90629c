/*
 * Last leave-group step for a user whose chat node existed. Once the admins entry removal
 * completes, with any result, this calls the activity's leaveGroup.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReloadGroupCompleteListener implements OnCompleteListener {
    final AdminRemoveCheckListener outer;

    @Override
    public void onComplete(Task task) {
        outer.outer.outer.outer.outer.activity.leaveGroup();
    }

    ReloadGroupCompleteListener(AdminRemoveCheckListener adminRemoveCheckListener) {
        this.outer = adminRemoveCheckListener;
    }
}
