/*
 * Final leave-group step when the user had no chat node. After the admins entry removal completes,
 * whether or not it succeeded, this calls the activity's leaveGroup.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class GroupLeaveReloadListener implements OnCompleteListener {
    final ChatMembershipDataListener outer;

    @Override
    public void onComplete(Task task) {
        outer.outer.outer.outer.activity.leaveGroup();
    }

    GroupLeaveReloadListener(ChatMembershipDataListener chatMembershipDataListener) {
        this.outer = chatMembershipDataListener;
    }
}
