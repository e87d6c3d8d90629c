/*
 * Last step of the group media fan-out. Once a member's message copy is written, it stores the
 * shared bookmark under bookmarksDatabaseRef/<userId>/Chat_Bookmarks/<groupId>. setValue replaces
 * any bookmark already there for that group, and no listener waits on this write.
 */
package adapters;

import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class UserBookmarkSaveListener implements OnCompleteListener {
		final BookmarkSaveListener saveListener;
		final User user;
		
		@Override
		public void onComplete(Task task) {
			(saveListener.completeListener.uploadListener.adapter.bookmarksDatabaseRef
			.child(this.user.getUserId())).child("Chat_Bookmarks").child(saveListener.completeListener.uploadListener.adapter.groupId).setValue(saveListener.bookmark);
		}

		UserBookmarkSaveListener(final BookmarkSaveListener saveListener, final User user) {
			this.saveListener = saveListener;
			this.user = user;
		}
	}
