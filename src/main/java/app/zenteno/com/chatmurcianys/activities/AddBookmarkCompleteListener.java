/*
 * Final step of the GIF fan-out: when one member's message write finishes, this stores the shared
 * bookmark for that member. It goes under their Chat_Bookmarks entry for the group.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class AddBookmarkCompleteListener implements OnCompleteListener {
    final MemberBookmarkSuccessListener outer;
    final User user;
    final Bookmarks bookmarks;

    @Override
    public void onComplete(Task task) {
        // Runs on completion, not on success, so the bookmark is written even when that member's
        // message write failed.
        outer.outer.activity.usersRef.child(user.getUserId()).child("Chat_Bookmarks").child(outer.outer.activity.groupId).setValue(bookmarks);
    }

    AddBookmarkCompleteListener(MemberBookmarkSuccessListener memberBookmarkSuccessListener, User user, Bookmarks bookmarks) {
        this.outer = memberBookmarkSuccessListener;
        this.user = user;
        this.bookmarks = bookmarks;
    }
}
