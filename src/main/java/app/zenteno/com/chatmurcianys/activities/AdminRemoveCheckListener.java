/*
 * Leave-group step that runs after the user's chat node has been removed. Admins first drop their
 * admins entry and then the activity's leaveGroup runs; other users go straight to leaveGroup.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class AdminRemoveCheckListener implements OnCompleteListener {
    final ChatMembershipDataListener outer;

    @Override
    public void onComplete(Task task) {
        // isAdmin is the flag held by GroupMembershipCompleteListener, four outer links up. The
        // result of the chat-node removal is not checked.
        if (outer.outer.outer.outer.isAdmin) {
            outer.outer.outer.outer.activity.database.getReference().child("GroupChats").child(outer.outer.outer.outer.activity.groupId)
                    .child("admins").child(outer.outer.outer.outer.activity.userId).removeValue().addOnCompleteListener(new ReloadGroupCompleteListener(this));
        } else {
            outer.outer.outer.outer.activity.leaveGroup();
        }
    }

    AdminRemoveCheckListener(ChatMembershipDataListener chatMembershipDataListener) {
        this.outer = chatMembershipDataListener;
    }
}
