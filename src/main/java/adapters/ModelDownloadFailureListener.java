/*
 * Failure callback for the translation model download: hides the translation progress layout,
 * removes the message key from the adapter's in-progress set so the message can be requested
 * again, and closes the translator built for this download.
 */
package adapters;

import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.nl.translate.Translator;

class ModelDownloadFailureListener implements OnFailureListener {

    final ModelLanguageDetectListener detectListener;
    final Translator translator;

    ModelDownloadFailureListener(ModelLanguageDetectListener detectListener, Translator translator) {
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
