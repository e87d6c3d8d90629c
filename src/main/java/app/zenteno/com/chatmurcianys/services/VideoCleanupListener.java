package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Mensaje del vídeo escrito: borra del teléfono el vídeo y, si se borró, también
 * la miniatura; después cierra el trabajo.
 */
class VideoCleanupListener implements com.google.android.gms.tasks.OnCompleteListener {
    final Uri uri;
    final VideoUrlListener parent;

    @Override
    public void onComplete(Task task) {
        // Files are deleted only if the task succeeded; a failure is broadcast as an error. The thumbnail is deleted only if the video
        // delete returned true, so a kept video also keeps its thumbnail.
        if (task.isSuccessful() && parent.parent.videoFile.delete()) {
            MediaScannerConnection.scanFile(parent.parent.service.getApplicationContext(), new String[]{parent.parent.videoFile.getAbsolutePath()}, null, null);
            if (parent.parent.thumbFile.delete()) {
                MediaScannerConnection.scanFile(parent.parent.service.getApplicationContext(), new String[]{parent.parent.thumbFile.getAbsolutePath()}, null, null);
            }
        }
        parent.parent.service.broadcastUploadResult(task.isSuccessful() ? uri : null, parent.parent.fallbackUri);
        parent.parent.service.finishWork(uri, parent.parent.fallbackUri);
        parent.parent.service.stopIfDone();
    }

    VideoCleanupListener(VideoUrlListener parent, Uri uri) { this.parent = parent; this.uri = uri; }
}
