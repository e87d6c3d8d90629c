/*
 * Passes each progress snapshot of the file upload started in ThumbUploadListener to the service's
 * showProgress, as bytes transferred and total byte count under the upload_progress string.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.OnProgressListener;

/**
 * Publica el progreso de la subida del fichero.
 */
class FileUploadProgressListener implements OnProgressListener {
    final ThumbUploadListener parent;

    public void onProgress(UploadTask.TaskSnapshot progress) {
        parent.service.showProgress(parent.service.getString(R.string.upload_progress),
                progress.getBytesTransferred(), progress.getTotalByteCount());
    }

    FileUploadProgressListener(ThumbUploadListener parent) { this.parent = parent; }

    /**
     * Raw override that casts the argument to TaskSnapshot and calls the typed overload; any other
     * type would throw ClassCastException.
     */
    @Override
    public void onProgress(Object o) { onProgress((UploadTask.TaskSnapshot) o); }
}
