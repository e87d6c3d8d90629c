package adapters;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Passes an upload failure down the chain by rethrowing it. On success, the chain continues with
 * storageRef.getDownloadUrl().
 */
class UploadTaskContinuation implements Continuation {
		final MediaUploadListener uploadListener;

		@Override
		public Task then(Task task) throws Exception {
			if (!task.isSuccessful())
			{
				throw task.getException();
			}
			return uploadListener.storageRef.getDownloadUrl();
		}

		UploadTaskContinuation(final MediaUploadListener uploadListener) {
			this.uploadListener = uploadListener;
		}
	}
