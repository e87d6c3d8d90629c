/*
 * Starts MyUploadService once a database write finishes, using the viewer UID, friend status,
 * target user and context read from the UserActionDialog it holds; blockUser attaches it after
 * writing the block entry. The task's result is not inspected.
 */
package app.chat.dialog;

import android.content.Intent;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;

class FriendActionListener implements OnCompleteListener {

    /**
     * Fields are read when the task completes, not at construction, so a friendStatus change in
     * between picks the action.
     */
    final UserActionDialog dialog;

    @Override
    public void onComplete(@NonNull Task task) {
        // A FRIEND status sends action_unfriend, and any other status sends action_reject. Both
        // use the dialog's current user.
        if (dialog.friendStatus == FriendStatus.FRIEND) {
            // userId carries the viewer; friendID and friendName carry the target user.
            dialog.context.startService(new Intent(dialog.context, MyUploadService.class)
                    .putExtra("userId", dialog.viewerUid)
                    .putExtra("friendID", dialog.user.getUserId())
                    .putExtra("friendName", dialog.user.getName())
                    .setAction("action_unfriend"));

        } else {
            dialog.context.startService(new Intent(dialog.context, MyUploadService.class)
                    .putExtra("userId", dialog.viewerUid)
                    .putExtra("friendID", dialog.user.getUserId())
                    .putExtra("friendName", dialog.user.getName())
                    .setAction("action_reject"));
        }
    }

    FriendActionListener(UserActionDialog dialog) {
        this.dialog = dialog;
    }
}
