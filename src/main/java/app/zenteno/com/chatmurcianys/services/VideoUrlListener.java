package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;

/**
 * Con la URL del vídeo subido: la guarda en el mensaje y lo vuelve a escribir.
 */
class VideoUrlListener implements OnSuccessListener {
    final VideoUploadListener2 parent;
    final DatabaseReference messageRef;

    public void onVideoUrlReady(Uri uri) {
        // The URL replaces filePath before setValue. Cleanup uses addOnCompleteListener, so it runs even
        // if that call fails.
        parent.message.setFilePath(uri.toString());
        messageRef.setValue(parent.message).addOnCompleteListener(new VideoCleanupListener(this, uri));
    }

    VideoUrlListener(VideoUploadListener2 parent, DatabaseReference messageRef) { this.parent = parent; this.messageRef = messageRef; }

    @Override
    public void onSuccess(Object o) { onVideoUrlReady((Uri) o); }
}
