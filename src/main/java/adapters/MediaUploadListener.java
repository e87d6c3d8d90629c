/*
 * First step of a group media upload. When the first task yields a URI, it stores it as the
 * message's video thumb, picks the local file to send and starts putFile on storageRef. Progress
 * goes to UploadProgressListener. The upload then runs through UploadTaskContinuation to the
 * download URL, which UploadCompleteListener handles. Later listeners read the message, holder and
 * database reference through this object.
 */
package adapters;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;

import java.io.File;

class MediaUploadListener implements OnCompleteListener {
	final MessageAdapter2 adapter;
	final Message message;
	final boolean compressed;
	final StorageReference storageRef;
	final StorageMetadata metadata;
	final MessageAdapter2.MessageViewHolder holder;
	final DatabaseReference databaseRef;

	@Override
	public void onComplete(Task task) {
		// A failed first task ends the chain here: no file upload starts.
		if (task.isSuccessful()) {
			String thumbnailPath = ((Uri)task.getResult()).toString();
			String phoneFilePath = message.getPhoneFilePath();
			String filePath = message.getFilePath();
			File phoneFile = new File(phoneFilePath);
			File existingFile = new File(filePath);
			message.setVideoThumb(thumbnailPath);
			// The phone copy is used only after a compression whose file length is not 140 bytes.
			// Otherwise filePath is uploaded. The authority string must match the app's declared
			// provider.
			Uri fileUri = compressed && phoneFile.length() != 140 ?
				FileProvider.getUriForFile(adapter.context, "app.zenteno.com.chatmurcianys.provider",
				phoneFile) : FileProvider.getUriForFile(adapter.context,
				"app.zenteno.com.chatmurcianys.provider", existingFile);
			// Grants read access on the content URI to the app's own package before putFile reads
			// it.
			adapter.context.grantUriPermission(adapter.context.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			StorageTask uploadTask = this.storageRef.putFile(fileUri, this.metadata);
			uploadTask.addOnProgressListener(new UploadProgressListener(this));
			// filePath and phoneFilePath are captured now because UploadCompleteListener later
			// rewrites both fields on the message.
			uploadTask.continueWithTask(new UploadTaskContinuation(this)).addOnCompleteListener(
					new UploadCompleteListener(this, filePath, phoneFilePath));
		}
	}

	MediaUploadListener(final MessageAdapter2 adapter, final Message message, final
	boolean compressed, final StorageReference storageRef, final StorageMetadata metadata,
						final MessageAdapter2.MessageViewHolder holder, final DatabaseReference databaseRef) {
		this.adapter = adapter;
		this.message = message;
		this.compressed = compressed;
		this.storageRef = storageRef;
		this.metadata = metadata;
		this.holder = holder;
		this.databaseRef = databaseRef;
	}
}
