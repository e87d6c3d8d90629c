/*
 * Media-scan completion callback holding a PhoneFileCleanupListener. Its onScanCompleted body is
 * empty, so scan results are ignored.
 */
package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    private final PhoneFileCleanupListener listener;

    ScanCompletedListener(PhoneFileCleanupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

    }
}
