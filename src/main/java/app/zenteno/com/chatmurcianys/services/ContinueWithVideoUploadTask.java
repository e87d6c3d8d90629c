package app.zenteno.com.chatmurcianys.services;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

/**
 * Si la subida del vídeo terminó bien, encadena la tarea que obtiene su URL de
 * descarga.
 */
class ContinueWithVideoUploadTask implements com.google.android.gms.tasks.Continuation {
    final StorageReference uploadRef;
    final VideoUploadListener2 parent;

    @Override
    public Task then(Task task) {
        // Returns the failed upload task itself, so getDownloadUrl is only called on uploadRef, the same reference
        // the file went to, after the upload succeeds.
        if (!task.isSuccessful()) {
            return task;
        }
        return uploadRef.getDownloadUrl();
    }

    ContinueWithVideoUploadTask(VideoUploadListener2 parent, StorageReference storageReference) { this.parent = parent; this.uploadRef = storageReference; }
}
