/*
 * Fan-out step after the group bookmark is stored. For each user in activity.members, it writes
 * the message under userChatsRef/<memberId>/<messageKey>. When that write completes,
 * AddBookmarkCompleteListener stores a bookmark for that member.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnSuccessListener;

class MemberBookmarkSuccessListener implements OnSuccessListener<Void> {
    final GifBookmarkSuccessListener outer;

    public void sendBookmarkToMembers(Void unused) {
        // One Bookmarks instance is built before the loop and shared by every member's listener. A
        // creator name set on it for an invited member therefore becomes part of the object that
        // all of those later writes serialize.
        Bookmarks bookmarks = new Bookmarks(outer.activity.groupEmail, null, 0, "GroupChat", outer.activity.groupName,
                outer.activity.groupId, outer.activity.groupImage, outer.gifUrl, "TextGif", outer.activity.senderName);
        bookmarks.setCreatorId(outer.activity.creatorId);

        for (User user : outer.activity.members) {
            if (user.isInvite())
                bookmarks.setCreatorName(outer.activity.creatorName);
            outer.activity
                    .userChatsRef
                    .child(user.getUserId())
                    .child(outer.activity.messageKey)
                    .setValue(outer.message)
                    .addOnCompleteListener(new AddBookmarkCompleteListener(this, user, bookmarks));
        }
    }

    MemberBookmarkSuccessListener(GifBookmarkSuccessListener gifBookmarkSuccessListener) {
        this.outer = gifBookmarkSuccessListener;
    }

    @Override
    public void onSuccess(Void unused) {
        sendBookmarkToMembers(unused);
    }
}
