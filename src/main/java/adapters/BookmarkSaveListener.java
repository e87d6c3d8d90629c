/*
 * Sends a saved group media message on to each other member of the chat. For every user from the
 * chat activity except the current one, it writes the message under that user's id and message
 * key. Each of those writes then stores the bookmark through UserBookmarkSaveListener. It runs
 * after UploadCompleteListener has saved the group copy of the message.
 */
package adapters;

import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class BookmarkSaveListener implements OnCompleteListener {
		final UploadCompleteListener completeListener;
		final Bookmarks bookmark;
		
		@Override
		public void onComplete(Task task) {
			java.util.Iterator iterator = completeListener.uploadListener.adapter.chatActivity.getGroupUsers().iterator();

			while (iterator.hasNext()) {
				User user = (User)iterator.next();
				if (!user.getUserId().equals(completeListener.uploadListener.adapter.currentUserId)) {
					if (user.isInvite()) {
						bookmark.setCreatorName(completeListener.uploadListener.adapter.chatActivity.getCreatorName());
					}

					completeListener.uploadListener.adapter.chatDatabaseRef.child(user.getUserId())
					.child(completeListener.uploadListener.message.getMessage_key())
					.setValue(completeListener.uploadListener.message).addOnCompleteListener(new
							UserBookmarkSaveListener(this, user));
				}
			}

			// This runs right after the loop has queued the per-member writes, so it does not wait
			// for any of them to finish.
			completeListener.uploadListener.adapter.chatActivity.onMediaStopped();
		}

		BookmarkSaveListener(final UploadCompleteListener completeListener, final Bookmarks bookmark) {
			this.completeListener = completeListener;
			this.bookmark = bookmark;
		}
	}
