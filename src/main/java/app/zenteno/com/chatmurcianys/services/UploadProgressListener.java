package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.storage.g0_2;
import com.google.firebase.storage.h_2;

class UploadProgressListener implements h_2<g0_2.b_2> {
    final VideoUploadListener uploadListener;

    UploadProgressListener(VideoUploadListener uploadListener) { this.uploadListener = uploadListener; }

    @Override
    public void a(g0_2.b_2 taskSnapshot) {
        uploadListener.service.showProgressNotification(
                uploadListener.service.getString(R.string.upload_progress),
                taskSnapshot.b(), taskSnapshot.c());
    }
}
