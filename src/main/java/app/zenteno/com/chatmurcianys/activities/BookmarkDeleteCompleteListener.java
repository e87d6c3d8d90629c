/*
 * Second leave-group step: after the Group membership entry is removed, this deletes the user's
 * Chat_Bookmarks entry for the group and then hands off to the chat-node check.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class BookmarkDeleteCompleteListener implements OnCompleteListener {
    final GroupMembershipCompleteListener outer;

    @Override
    public void onComplete(Task task) {
        // Starts whether or not the Group entry removal succeeded.
        outer.activity.database.getReference().child("Users").child(outer.activity.userId)
                .child("Chat_Bookmarks").child(outer.activity.groupId).removeValue()
                .addOnCompleteListener(new ChatNodeCompleteListener(this));
    }

    BookmarkDeleteCompleteListener(GroupMembershipCompleteListener groupMembershipCompleteListener) {
        this.outer = groupMembershipCompleteListener;
    }
}
