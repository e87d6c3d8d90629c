/*
 * Third leave-group step: after the bookmark deletion completes, this reads
 * GroupChats/<groupId>/chat/<userId> once. ChatMembershipDataListener then decides what to remove
 * next.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ChatNodeCompleteListener implements OnCompleteListener {
    final BookmarkDeleteCompleteListener outer;

    @Override
    public void onComplete(Task task) {
        // A single-value read fires once and then detaches, so nothing stays attached after the
        // user leaves.
        outer.outer.activity.database.getReference().child("GroupChats").child(outer.outer.activity.groupId)
                .child("chat").child(outer.outer.activity.userId).addListenerForSingleValueEvent(new ChatMembershipDataListener(this));
    }

    ChatNodeCompleteListener(BookmarkDeleteCompleteListener bookmarkDeleteCompleteListener) {
        this.outer = bookmarkDeleteCompleteListener;
    }
}
