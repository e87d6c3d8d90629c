/*
 * Third step of a participant invite: after the bookmark write, sets Group/userId/groupId/name to
 * the group's name, then hands over to ParticipantAddedListener. groupRef is set only in
 * participant mode, the only mode that builds this chain.
 */
package app.zenteno.com.chatmurcianys.activities;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class NameUpdateListener implements OnCompleteListener<Void> {
    final BookmarkUploadListener bookmarkListener;

    NameUpdateListener(BookmarkUploadListener bookmarkListener) {
        this.bookmarkListener = bookmarkListener;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (this.bookmarkListener.activity.groupRef != null) {
            this.bookmarkListener.activity.groupRef.child(this.bookmarkListener.user.getUserId()).child(this.bookmarkListener.activity.groupId).child("name").setValue(this.bookmarkListener.activity.groupName).addOnCompleteListener(new ParticipantAddedListener(this));
        }
    }
}
