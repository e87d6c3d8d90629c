/*
 * Ends a media message upload once the message record write completes, whether it succeeded or
 * failed.
 */
package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class MessageCompleteListener implements OnCompleteListener {
    final MessageUrlListener urlListener;
    final Uri uri;

    MessageCompleteListener(MessageUrlListener urlListener, Uri uri) {
        this.urlListener = urlListener;
        this.uri = uri;
    }

    @Override
    public void onComplete(Task task) {
        // The local original is removed only when the record saved and deleteOriginal was
        // requested; a failed save keeps it.
        if (task.isSuccessful() && urlListener.deleteOriginal) {
            urlListener.service.getContentResolver().delete(urlListener.mediaUri, null, null);
        }
        // A null upload uri tells receivers the save failed; mediaUri is passed in both cases.
        urlListener.service.broadcastUploadResult(task.isSuccessful() ? uri : null, urlListener.mediaUri);
        urlListener.service.finishWork(uri, urlListener.mediaUri);
        urlListener.service.finishIfIdle();
    }
}
