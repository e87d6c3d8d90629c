/*
 * Receives the storage download URL for an uploaded media item, puts it into the message as its
 * file path and saves the message at messageRef. MessageCompleteListener then ends the job on
 * either outcome.
 */
package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;

class MessageUrlListener implements OnSuccessListener<Uri> {
    final MyUploadService service;
    final Message message;
    final DatabaseReference messageRef;
    /**
     * When true and the save succeeds, the content at mediaUri is deleted.
     */
    final boolean deleteOriginal;
    /**
     * Content uri of the local media, used for the deletion and in the result broadcast.
     */
    final Uri mediaUri;

    MessageUrlListener(MyUploadService service, Message message,
                       DatabaseReference messageRef, boolean deleteOriginal, Uri mediaUri) {
        this.service = service;
        this.message = message;
        this.messageRef = messageRef;
        this.deleteOriginal = deleteOriginal;
        this.mediaUri = mediaUri;
    }

    @Override
    public void onSuccess(Uri uri) {
        message.setFilePath(uri.toString());
        messageRef.setValue(message).addOnCompleteListener(new MessageCompleteListener(this, uri));
    }
}
