package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;

/**
 * Audio en Storage: guarda la URL en el mensaje y lo escribe; al terminar se
 * limpia el fichero local y se cierra el trabajo.
 */
class AudioUploadListener implements OnSuccessListener {
    final boolean deletePhoneFile;
    final Uri sourceUri;
    final Message message;
    final String phonePath;
    final DatabaseReference messageRef;
    final MyUploadService service;

    public void onAudioUploaded(Uri uri) {
        // filePath and audioFile both get the same download URL. Cleanup uses
        // addOnCompleteListener, so it and the closing broadcast run even if the setValue call fails.
        message.setFilePath(uri.toString());
        message.setAudioFile(uri.toString());
        messageRef.setValue(message).addOnCompleteListener(new AudioCleanupListener(this, uri));
    }

    AudioUploadListener(MyUploadService service, Message message, DatabaseReference messageRef, boolean deletePhoneFile, String phonePath, Uri sourceUri) { this.service = service; this.message = message; this.messageRef = messageRef; this.deletePhoneFile = deletePhoneFile; this.phonePath = phonePath; this.sourceUri = sourceUri; }

    @Override
    public void onSuccess(Object o) { onAudioUploaded((Uri) o); }
}
