package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Mensaje guardado bajo el chat: guarda los favoritos bajo la sala, marca el
 * mensaje como enviado, borra el origen si venía de galería y vuelve a escribir
 * el mensaje; al terminar cierra el trabajo.
 */
class MessageSentListener implements OnSuccessListener {
    final Uri uri;
    final MessageUploadListener2 parent;

    public void onRecordSaved(Void unused) {
        // The outcome of this setValue call is not observed.
        parent.service.databaseRef.child(parent.roomKey).setValue(parent.bookmarks);
        // setSent runs after the message was first passed to setValue under the chat, so only the later setValue
        // call carries sent = true.
        parent.message.setSent(true);
        if (parent.message.isIsFromGallery()) {
            // The gallery source is deleted only after the chat-side call succeeded.
            parent.service.getContentResolver().delete(parent.sourceUri, null, null);
        }
        parent.messageRef.setValue(parent.message).addOnCompleteListener(new MessageSentCompleteListener(this));
    }

    MessageSentListener(MessageUploadListener2 parent, Uri uri) { this.parent = parent; this.uri = uri; }

    @Override
    public void onSuccess(Object o) { onRecordSaved((Void) o); }
}
