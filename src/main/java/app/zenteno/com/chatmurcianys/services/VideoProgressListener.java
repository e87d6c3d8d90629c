/*
 * Passes video upload progress snapshots from VideoUploadListener2 to the service's
 * updateProgress, as bytes transferred and total bytes under the upload_progress string.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.OnProgressListener;

/**
 * Publica el progreso de subida del vídeo.
 */
class VideoProgressListener implements OnProgressListener {
    final VideoUploadListener2 parent;

    public void onVideoProgress(UploadTask.TaskSnapshot progress) {
        parent.service.updateProgress(parent.service.getString(R.string.upload_progress),
                progress.getBytesTransferred(), progress.getTotalByteCount());
    }

    VideoProgressListener(VideoUploadListener2 parent) { this.parent = parent; }

    /**
     * Raw override that casts the argument to TaskSnapshot and delegates to the typed method,
     * which has a different name.
     */
    @Override
    public void onProgress(Object o) { onVideoProgress((UploadTask.TaskSnapshot) o); }
}
