package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;

/**
 * Fichero en Storage: guarda su URL en el mensaje. Con sala, chat y favoritos
 * lo escribe bajo el chat; si no, borra el origen si venía de galería y escribe
 * el mensaje en su referencia.
 */
class MessageUploadListener2 implements OnSuccessListener {
    final Message message;
    final Uri sourceUri;
    final MyUploadService service;
    final String roomKey;
    final DatabaseReference messageRef;
    final String chatKey;
    final Bookmarks bookmarks;

    public void onFileUploaded(Uri uri) {
        message.getFilePath();
        // filePath becomes the download URL before the message goes to setValue, so the record holds the
        // URL and not the local path.
        message.setUploaded(true);
        message.setFilePath(uri.toString());
        // If any of the three is null, the plain path runs. There the gallery source is deleted
        // before setValue, whatever its outcome. The chat path defers that deletion to
        // MessageSentListener, after success.
        if (roomKey != null && chatKey != null && bookmarks != null) {
            DatabaseReference chat = service.databaseRef.child(chatKey).child(message.getMessage_key());
            chat.setValue(message).addOnSuccessListener(new MessageSentListener(this, uri)).addOnFailureListener(new ChatWriteFailureListener(this));
        } else {
            if (message.isIsFromGallery()) {
                service.getContentResolver().delete(sourceUri, null, null);
            }
            messageRef.setValue(message).addOnSuccessListener(new MessageSendSuccessListener(this, uri)).addOnFailureListener(new MessageWriteFailureListener(this));
        }
    }

    MessageUploadListener2(MyUploadService service, Message message, String roomKey, String chatKey, Bookmarks bookmarks, Uri sourceUri, DatabaseReference messageRef) { this.service = service; this.message = message; this.roomKey = roomKey; this.chatKey = chatKey; this.bookmarks = bookmarks; this.sourceUri = sourceUri; this.messageRef = messageRef; }

    @Override
    public void onSuccess(Object o) { onFileUploaded((Uri) o); }
}
