/*
 * Once the task it listens to succeeds, this writes the group's own bookmark to bookmarksRef,
 * labelled with the localized gif string. When that write succeeds, MemberBookmarkSuccessListener
 * copies the message, and a bookmark carrying gifUrl, to every member.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;

class GifBookmarkSuccessListener implements OnSuccessListener<Void> {
    final GroupChatActivity activity;
    /**
     * gifUrl and message are not used in this class. They are kept for
     * MemberBookmarkSuccessListener, which reads them through outer.
     */
    final String gifUrl;
    final Message message;

    public void uploadGifBookmark(Void unused) {
        Bookmarks bookmarks = new Bookmarks(activity.groupEmail, null, 0, "GroupChat", activity.groupName,
                activity.groupId, activity.groupImage, activity.getString(R.string.gif), "TextGif", "");
        bookmarks.setCreatorId(activity.creatorId);

        activity.bookmarksRef
                .setValue(bookmarks)
                .addOnSuccessListener(new MemberBookmarkSuccessListener(this));
    }

    GifBookmarkSuccessListener(GroupChatActivity groupChatActivity, String gifUrl, Message message) {
        this.activity = groupChatActivity;
        this.gifUrl = gifUrl;
        this.message = message;
    }

    @Override
    public void onSuccess(Void unused) {
        uploadGifBookmark(unused);
    }
}
