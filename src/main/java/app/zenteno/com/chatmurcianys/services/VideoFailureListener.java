package app.zenteno.com.chatmurcianys.services;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Si falla la subida del vídeo, avisa sin URL y cierra el trabajo.
 */
class VideoFailureListener implements OnFailureListener {
    final VideoUploadListener2 parent;

    @Override
    public void onFailure(Exception exception) {
        // Closes in the same order as the success path, but with a null uri.
        parent.service.broadcastUploadResult(null, parent.fallbackUri);
        parent.service.finishWork(null, parent.fallbackUri);
        parent.service.stopIfDone();
    }

    VideoFailureListener(VideoUploadListener2 parent) { this.parent = parent; }
}
