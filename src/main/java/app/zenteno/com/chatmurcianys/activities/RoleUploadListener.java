/*
 * Second step of a role grant: after the role entry is written, sets role/userId/groupId/roleKey
 * to true, for example role/U/G/dj, and chains RoleAddedListener to count that user as done.
 */
package app.zenteno.com.chatmurcianys.activities;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class RoleUploadListener implements OnCompleteListener<Void> {
    final int[] pendingCount;
    final User user;
    final AddRoleActivity activity;

    RoleUploadListener(AddRoleActivity activity, User user, int[] pendingCount) {
        this.activity = activity;
        this.user = user;
        this.pendingCount = pendingCount;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        this.activity.roleRef.child(this.user.getUserId()).child(this.activity.groupId).child(this.activity.roleKey).setValue(true).addOnCompleteListener(new RoleAddedListener(this));
    }
}
