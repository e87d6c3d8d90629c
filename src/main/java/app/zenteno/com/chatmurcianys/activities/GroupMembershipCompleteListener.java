/*
 * Head of the leave-group chain: when its task completes, it removes Group/<userId>/<groupId> and
 * passes on to the bookmark deletion. Its activity and isAdmin are what every later step reads
 * through the outer links.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class GroupMembershipCompleteListener implements OnCompleteListener {
    final GroupChatActivity activity;
    final boolean isAdmin;

    @Override
    public void onComplete(Task task) {
        activity.database.getReference().child("Group")
                .child(activity.userId)
                .child(activity.groupId)
                .removeValue().addOnCompleteListener(new BookmarkDeleteCompleteListener(this));
    }

    GroupMembershipCompleteListener(GroupChatActivity groupChatActivity, boolean isAdmin) {
        this.activity = groupChatActivity;
        this.isAdmin = isAdmin;
    }
}
