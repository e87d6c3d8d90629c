/*
 * Completion callback for the scan of the message's phone path; it does nothing, so no later step
 * waits for the scan.
 */
package app.zenteno.com.chatmurcianys.services;

import android.media.MediaScannerConnection;
import android.net.Uri;

class MessageScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final MessageSavedListener savedListener;

    MessageScanListener(MessageSavedListener savedListener) { this.savedListener = savedListener; }

    @Override
    public void onScanCompleted(String path, Uri uri) {}
}
