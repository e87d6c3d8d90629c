/*
 * Callback for the scan of the message's phone path on the no-room branch; it ignores the result,
 * so nothing waits on the scan.
 */
package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

class VideoScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final VideoFileUploadListener fileListener;

    VideoScanListener(VideoFileUploadListener fileListener) { this.fileListener = fileListener; }

    @Override
    public void onScanCompleted(String path, Uri uri) {}
}
