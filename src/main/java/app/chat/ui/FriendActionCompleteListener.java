/*
 * Runs once the block record write finishes, whether it succeeded or failed, and starts
 * MyUploadService with the current user id and the blocked user's id and name. A non-friend is
 * sent with action_reject and the open search is run again. A friend sets the fragment's
 * unfriended flag and is sent with action_unfriend.
 */
package app.chat.ui;

import android.content.Intent;

import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class FriendActionCompleteListener implements OnCompleteListener {

    final PersonalFriendsFragment fragment;
    final User user;

    @Override
    public void onComplete(Task task) {

        // Friend status is read from the fragment's friendIds when the write completes, not when
        // the dialog was opened.
        if (!fragment.friendIds.contains(user.getUserId())) {
            //Reject a Friend Request
            fragment.context.startService(new Intent(fragment.context, MyUploadService.class).putExtra("userId", fragment.currentUserId).putExtra("friendID", user.getUserId()).putExtra("friendName", user.getName()).setAction("action_reject"));
            // Rerunning with the current query text refreshes the row labels; an empty query
            // restores the friends list instead.
            fragment.searchUsers(fragment.searchView.getQuery().toString());
        } else {
            fragment.unfriended = true;
            fragment.context.startService(new Intent(fragment.context, MyUploadService.class).putExtra("userId", fragment.currentUserId).putExtra("friendID", user.getUserId()).putExtra("friendName", user.getName()).setAction("action_unfriend"));
        }
    }

    FriendActionCompleteListener(PersonalFriendsFragment fragment, User user) {
        this.fragment = fragment;
        this.user = user;
    }
}
