/*
 * Second step of a participant invite: once the member record write completes, writes the shared
 * bookmark to Users/userId/Chat_Bookmarks/groupId and hands itself to NameUpdateListener, which
 * reaches the user, the countdown and the activity through it. It moves on whatever the outcome of
 * the previous task.
 */
package app.zenteno.com.chatmurcianys.activities;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

class BookmarkUploadListener implements OnCompleteListener<Void> {
    final User user;
    final Bookmarks bookmarks;
    final int[] pendingCount;
    final List users;
    final AddRoleActivity activity;

    BookmarkUploadListener(AddRoleActivity activity, User user, Bookmarks bookmarks, int[] pendingCount, List users) {
        this.activity = activity;
        this.user = user;
        this.bookmarks = bookmarks;
        this.pendingCount = pendingCount;
        this.users = users;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        this.activity.usersNodeRef.child(this.user.getUserId()).child("Chat_Bookmarks").child(this.activity.groupId).setValue(this.bookmarks).addOnCompleteListener(new NameUpdateListener(this));
    }
}
