package adapters;

import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Ends the chain when the model download fails. It hides the loading row, clears the in-progress
 * key and closes the translator, with no toast.
 */
class ModelDownloadFailureListener implements OnFailureListener {

    final LanguageDetectListener detectListener;
    final hh.f_2 translator;

    ModelDownloadFailureListener(LanguageDetectListener detectListener, hh.f_2 translator) {
        this.detectListener = detectListener;
        this.translator = translator;
    }

    @Override
    public void onFailure(Exception e) {
        detectListener.holder.translationLoadLayout.setVisibility(View.GONE);
        detectListener.adapter.translatingKeys.remove(detectListener.message.getMessage_key());
        translator.close();
    }
}
