package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.b_2;

class MessageUrlListener implements OnSuccessListener<Uri> {
    final MyUploadService service;
    final Message message;
    final b_2 messageRef;
    final boolean deleteOriginal;
    final Uri mediaUri;

    MessageUrlListener(MyUploadService service, Message message,
                       b_2 messageRef, boolean deleteOriginal, Uri mediaUri) {
        this.service = service;
        this.message = message;
        this.messageRef = messageRef;
        this.deleteOriginal = deleteOriginal;
        this.mediaUri = mediaUri;
    }

    @Override
    public void onSuccess(Uri uri) {
        message.setFilePath(uri.toString());
        messageRef.J(message).addOnCompleteListener(new MessageCompleteListener(this, uri));
    }
}
