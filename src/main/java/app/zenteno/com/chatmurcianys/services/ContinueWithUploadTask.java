package app.zenteno.com.chatmurcianys.services;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Si la subida terminó bien, encadena la tarea que obtiene la URL de descarga
 * del fichero subido.
 */
class ContinueWithUploadTask implements com.google.android.gms.tasks.Continuation {
    final ThumbUploadListener parent;

    @Override
    public Task then(Task task) {
        // Returns the failed upload task itself, so its failure passes on and getDownloadUrl is only called after the upload succeeds.
        if (!task.isSuccessful()) {
            return task;
        }
        return parent.fileRef.getDownloadUrl();
    }

    ContinueWithUploadTask(ThumbUploadListener parent) { this.parent = parent; }
}
