/*
 * Handles the download URL of an uploaded radio image. It records the URL on both the ChatRadios
 * and RadioInfo objects, then either uploads a banner or creates the radio straight away. With a
 * banner, upload progress goes to a notification, a continuation fetches the banner's download
 * URL, and BannerUrlListener stores it on both objects before calling createRadio. Both paths call
 * service.createRadio with the same radios, info, radioId, userId and user. The nested classes
 * read the outer listener's fields through a back-reference.
 */
package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

class RadioUploadListener implements OnSuccessListener<Uri> {
    /**
     * Service used for storage, notifications and createRadio; the nested listeners read it
     * through their back-reference.
     */
    final app.zenteno.com.chatmurcianys.services.MyUploadService service;
    private final ChatRadios radios;
    private final RadioInfo info;
    private final Uri bannerUri;
    private final String radioId;
    private final String userId;
    private final User user;

    RadioUploadListener(app.zenteno.com.chatmurcianys.services.MyUploadService service, ChatRadios radios, RadioInfo info, Uri bannerUri,
                        String radioId, String userId, User user) {
        this.service = service;
        this.radios = radios;
        this.info = info;
        this.bannerUri = bannerUri;
        this.radioId = radioId;
        this.userId = userId;
        this.user = user;
    }

    @Override
    public void onSuccess(Uri radioUrl) {
        // Puts the same image URL on both records so that they match when createRadio runs.
        this.radios.setRadio_image(radioUrl.toString());
        this.info.setRadio_image(radioUrl.toString());

        // A null banner skips the second upload. For example, with no banner, createRadio runs at
        // once and no banner URL is set.
        if (this.bannerUri != null) {
            // There is a banner to upload
            final StorageReference bannerReference = this.service.storageRef.child("Radio Stations").child(this.radioId).child("Banner");

            // Chain order: progress updates during the upload, then the continuation asks for the
            // download URL, then BannerUrlListener creates the radio.
            bannerReference.putFile(this.bannerUri)
                    .addOnProgressListener(new BannerProgressListener(this))
                    .continueWithTask(new BannerTaskContinuation(this, bannerReference))
                    .addOnSuccessListener(new BannerUrlListener(this))
                    .addOnFailureListener(new UploadFailureListener(this));
        } else {
            // There is no banner to upload, create the radio entry
            this.service.createRadio(this.radios, this.info, this.radioId, this.userId, this.user);
        }
    }

    /**
     * Forwards the bytes sent and the total bytes to the notification. For example, 512 of 2048
     * bytes shows a quarter done.
     */
    private static class BannerProgressListener implements OnProgressListener<UploadTask.TaskSnapshot> {
        private final RadioUploadListener listener;

        BannerProgressListener(RadioUploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
            // Update progress
            this.listener.service.showProgressNotification(this.listener.service.getString(R.string.radio_uploading_message),
                    taskSnapshot.getBytesTransferred(), taskSnapshot.getTotalByteCount());
        }
    }

    private static class BannerTaskContinuation implements Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
        private final RadioUploadListener listener;
        private final StorageReference bannerRef;

        BannerTaskContinuation(RadioUploadListener listener, StorageReference bannerRef) {
            this.listener = listener;
            this.bannerRef = bannerRef;
        }

        @Override
        public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
            if (!task.isSuccessful()) {
                return null;
            }

            // The download URL is requested only after the upload succeeded, so BannerUrlListener
            // receives the URL of the stored banner.
            return this.bannerRef.getDownloadUrl();
        }
    }

    private static class BannerUrlListener implements OnSuccessListener<Uri> {
        private final RadioUploadListener listener;

        BannerUrlListener(RadioUploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(Uri bannerUrl) {
            // Sets the banner URL on both records before createRadio, so the new entry includes
            // it.
            this.listener.info.setBanner(bannerUrl.toString());
            this.listener.radios.setBanner(bannerUrl.toString());

            this.listener.service.createRadio(this.listener.radios, this.listener.info, this.listener.radioId,
                    this.listener.userId, this.listener.user);
        }
    }
}
