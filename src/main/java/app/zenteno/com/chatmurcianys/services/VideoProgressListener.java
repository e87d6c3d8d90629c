package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.h_2;

/**
 * Publica el progreso de subida del vídeo.
 */
class VideoProgressListener implements h_2 {
    final VideoUploadListener2 parent;

    public void onVideoProgress(UploadTask.TaskSnapshot progress) {
        parent.service.updateProgress(parent.service.getString(R.string.upload_progress),
                progress.b(), progress.c());
    }

    VideoProgressListener(VideoUploadListener2 w) { this.parent = w; }

    /**
     * Casts to UploadTask.TaskSnapshot. This listener reports through updateProgress, while
     * UploadProgressListener uses showProgress.
     */
    @Override
    public void a(Object o) { onVideoProgress((UploadTask.TaskSnapshot) o); }
}
