package adapters;

import com.google.firebase.storage.g0_2;
import com.google.firebase.storage.h_2;

import java.util.Locale;

class UploadProgressListener implements h_2 {
    final MediaUploadListener uploadListener;

    @Override
    public void a(Object obj) {
        this.onUploadProgress((g0_2.b_2)obj);
    }

    /**
     * Shows b() as a share of c(), rounded with no decimals. For example, 512 of 2048 gives "25%".
     */
    public void onUploadProgress(g0_2.b_2 state) {
        uploadListener.holder.uploadProgressText.setText(String.format(Locale.getDefault(), "%.0f%%",
                (100.0 * (double)state.b()) / (double)state.c()));
    }

    UploadProgressListener(final MediaUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }
}
