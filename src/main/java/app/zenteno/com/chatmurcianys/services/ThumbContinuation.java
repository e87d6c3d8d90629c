/*
 * Turns the finished file upload into a request for its download URL, so the next success listener
 * receives a Uri rather than an upload snapshot.
 */
package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.UploadTask;

class ThumbContinuation implements Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    final VideoUploadListener uploadListener;

    ThumbContinuation(VideoUploadListener uploadListener) { this.uploadListener = uploadListener; }

    @Override
    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
        // Rethrowing fails the chained task, which sends the upload error to
        // VideoUploadFailureListener.
        if (!task.isSuccessful()) throw task.getException();
        return uploadListener.storageRef.getDownloadUrl();
    }
}
