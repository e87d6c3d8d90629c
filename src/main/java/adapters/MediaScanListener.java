/*
 * Callback for the last media scan in UploadCompleteListener. Its onScanCompleted is empty, so
 * nothing waits on the scan result.
 */
package adapters;

import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final UploadCompleteListener completeListener;

    @Override
    public void onScanCompleted(String path, Uri uri) {

    }

    MediaScanListener(final UploadCompleteListener completeListener) {
        this.completeListener = completeListener;
    }
}
