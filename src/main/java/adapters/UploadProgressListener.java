/*
 * Reports progress for the file upload started in MediaUploadListener. On each progress event it
 * writes a whole-number percentage into the holder's upload progress text.
 */
package adapters;

import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;

import java.util.Locale;

class UploadProgressListener implements OnProgressListener {
    final MediaUploadListener uploadListener;

    @Override
    public void onProgress(Object obj) {
        this.onUploadProgress((UploadTask.TaskSnapshot)obj);
    }

    /**
     * Shows getBytesTransferred() as a share of getTotalByteCount(), rounded with no decimals. For
     * example, 512 of 2048 gives "25%".
     */
    public void onUploadProgress(UploadTask.TaskSnapshot state) {
        // Locale.getDefault() formats the number for the device's locale. A zero total gives 0/0,
        // which formats as "NaN%".
        uploadListener.holder.uploadProgressText.setText(String.format(Locale.getDefault(), "%.0f%%",
                (100.0 * (double)state.getBytesTransferred()) / (double)state.getTotalByteCount()));
    }

    UploadProgressListener(final MediaUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }
}
