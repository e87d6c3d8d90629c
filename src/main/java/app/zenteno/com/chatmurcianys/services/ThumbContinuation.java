package app.zenteno.com.chatmurcianys.services;

import android.net.Uri;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.g0_2;

class ThumbContinuation implements Continuation<g0_2.b_2, Task<Uri>> {
    final VideoUploadListener uploadListener;

    ThumbContinuation(VideoUploadListener uploadListener) { this.uploadListener = uploadListener; }

    @Override
    public Task<Uri> then(Task<g0_2.b_2> task) throws Exception {
        if (!task.isSuccessful()) return null;
        return uploadListener.storageRef.k();
    }
}
