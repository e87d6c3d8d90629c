/*
 * Last step of each role grant: decrements the countdown shared with the other users' chains. When
 * it reaches zero, it hides the progress message, shows the success toast and closes the activity,
 * whatever each task's outcome.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class RoleAddedListener implements OnCompleteListener<Void> {
    final RoleUploadListener uploadListener;

    RoleAddedListener(RoleUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        int[] remaining = this.uploadListener.pendingCount;
        remaining[0] = remaining[0] - 1;
        // Only the last finished upload reports completion
        if (remaining[0] == 0) {
            this.uploadListener.activity.addingMessage.setVisibility(View.GONE);
            String finalMessage;
            // The count is read from the activity's selectedUsers at this moment. For example, 3
            // users in mod mode give getString(mods_added, 3), while a single user gives was_added
            // with their name.
            if (this.uploadListener.activity.selectedUsers.size() > 1) {
                finalMessage = this.uploadListener.activity.getString(this.uploadListener.activity.addedMessageRes, new Object[]{Integer.valueOf(this.uploadListener.activity.selectedUsers.size())});
            } else {
                finalMessage = this.uploadListener.activity.getString(R.string.was_added, ((User) this.uploadListener.activity.selectedUsers.get(0)).getName());
            }
            Toast successToast = Toast.makeText(this.uploadListener.activity, finalMessage, Toast.LENGTH_SHORT);
            successToast.setGravity(Gravity.CENTER, 0, 0);
            successToast.show();
            this.uploadListener.activity.finish();
        }
    }
}
