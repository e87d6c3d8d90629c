/*
 * Completes a group media upload once the download URL is known. It is chained from
 * MediaUploadListener through UploadTaskContinuation, so a failed upload or a failed URL fetch
 * both arrive here as an unsuccessful task. After updating the message and the local files, it
 * saves the message to databaseRef. Only when that save completes does BookmarkSaveListener copy
 * the message and bookmark to the other members.
 */
package adapters;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

/**
 * Runs after the upload and the storageRef.getDownloadUrl() step finish. It builds the bookmark, marks the
 * message uploaded, replaces filePath with the remote URL, removes one local copy and saves the
 * message.
 */
class UploadCompleteListener implements OnCompleteListener {
		final MediaUploadListener uploadListener;
		final String filePath;
		final String phoneFilePath;

		@Override
		public void onComplete(Task task) {
			// The progress bar is hidden before the success check, so a failure does not leave it
			// showing.
			uploadListener.holder.uploadProgressBar.setVisibility(View.GONE);
			if (!task.isSuccessful()) {
				return;
			}
			Uri downloadUrl = (Uri)task.getResult();
			Bookmarks bookmark;
			// Only the bookmark text differs: a video gets the localized video label, and any
			// other type gets its text message.
			if (uploadListener.message.getType().equals("Video")) {
				bookmark = new Bookmarks(
					uploadListener.adapter.groupName,
					null,
					0,
					"GroupChat",
					uploadListener.adapter.groupTitle,
					uploadListener.adapter.currentUserId,
					uploadListener.adapter.groupDescription,
					uploadListener.adapter.context.getString(R.string.video),
					uploadListener.message.getType(),
					"");
			} else {
				bookmark = new Bookmarks(
					uploadListener.adapter.groupName,
					null,
					0,
					"GroupChat",
					uploadListener.adapter.groupTitle,
					uploadListener.adapter.currentUserId,
					uploadListener.adapter.groupDescription,
					uploadListener.message.getTextMessage(),
					uploadListener.message.getType(),
					"");
			}

			bookmark.setCreatorId(uploadListener.adapter.creatorId);
			uploadListener.message.setUploaded(true);
			uploadListener.message.setFilePath(downloadUrl.toString());
			// For gallery media, filePath becomes the kept phone path and the phoneFilePath copy
			// is deleted. Otherwise phoneFilePath is kept and filePath is deleted. A scan runs
			// only when the delete succeeds.
			if (uploadListener.message.isIsFromGallery()) {
				uploadListener.message.setPhoneFilePath(filePath);
				if (new File(phoneFilePath).delete()) {
					MediaScannerConnection.scanFile(
						uploadListener.adapter.context
						, new String[]{uploadListener.message.getPhoneFilePath()},
						null,
						null);
				}
			} else {
				uploadListener.message.setPhoneFilePath(phoneFilePath);
				if (new File(filePath).delete()) {
					MediaScannerConnection.scanFile(
						uploadListener.adapter.context
						, new String[]{filePath},
							null,
							null);
				}
			}

			// The kept local path is scanned once more, with MediaScanListener as callback.
			MediaScannerConnection.scanFile(
				uploadListener.adapter.context,
				new String[]{uploadListener.message.getPhoneFilePath()},
				null,
				new MediaScanListener(this));

			// The bookmark and the member copies wait for this group write to complete.
			uploadListener.databaseRef.setValue(uploadListener.message).addOnCompleteListener(
				new BookmarkSaveListener(this, bookmark));
		}

		UploadCompleteListener(final MediaUploadListener uploadListener, final String filePath,
				final String phoneFilePath) {
			this.uploadListener = uploadListener;
			this.filePath = filePath;
			this.phoneFilePath = phoneFilePath;
		}
	}
