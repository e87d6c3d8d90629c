package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.h_2;

/**
 * Publica el progreso de la subida del fichero.
 */
class UploadProgressListener implements h_2 {
    final ThumbUploadListener parent;

    public void onProgress(UploadTask.TaskSnapshot progress) {
        parent.service.showProgress(parent.service.getString(R.string.upload_progress),
                progress.b(), progress.c());
    }

    UploadProgressListener(ThumbUploadListener parent) { this.parent = parent; }

    /**
     * Casts its argument to UploadTask.TaskSnapshot, so any other object throws
     * ClassCastException.
     */
    @Override
    public void a(Object o) { onProgress((UploadTask.TaskSnapshot) o); }
}
