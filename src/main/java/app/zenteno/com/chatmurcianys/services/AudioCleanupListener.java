package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

/**
 * Mensaje de audio escrito: borra el fichero del teléfono si se pidió y cierra
 * el trabajo.
 */
class AudioCleanupListener implements com.google.android.gms.tasks.OnCompleteListener {
    final Uri uri;
    final AudioUploadListener parent;

    @Override
    public void onComplete(Task task) {
        // Runs on success and on failure of the task. With deletePhoneFile false or a failed task
        // the phone file is kept. A failed delete skips the scan but still closes the work.
        if (task.isSuccessful() && parent.deletePhoneFile) {
            File file = new File(parent.phonePath);
            if (file.delete()) {
                MediaScannerConnection.scanFile(parent.service.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
            }
        }
        parent.service.broadcastUploadResult(task.isSuccessful() ? uri : null, parent.sourceUri);
        parent.service.finishWork(uri, parent.sourceUri);
        parent.service.stopIfDone();
    }

    AudioCleanupListener(AudioUploadListener parent, Uri uri) { this.parent = parent; this.uri = uri; }
}
