/*
 * Runs once the translation model is available. It shows a processing message, records the target
 * language in the adapter's supported list, and starts the translation. The result goes to
 * ModelTranslateResultListener and any failure to TranslateErrorListener; each of those closes the
 * translator.
 */
package adapters;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.translate.Translator;

class ModelDownloadSuccessListener implements OnSuccessListener {

    final ModelLanguageDetectListener detectListener;
    final Translator translator;

    ModelDownloadSuccessListener(ModelLanguageDetectListener detectListener, Translator translator) {
        this.detectListener = detectListener;
        this.translator = translator;
    }

    public void startTranslation(Void v) {
        detectListener.holder.translateProgressText.setText(detectListener.adapter.context.getString(R.string.processing_trans));

        // The contains check keeps each language code in the list at most once across repeated
        // translations.
        if (!detectListener.adapter.supportedLanguages.contains((detectListener.targetLanguage))){
            detectListener.adapter.supportedLanguages.add(detectListener.targetLanguage);
        }

        translator.translate(detectListener.text)
                .addOnSuccessListener(new ModelTranslateResultListener(this))
                .addOnFailureListener(new TranslateErrorListener(this));
    }

    @Override
    public void onSuccess(Object o) {
        startTranslation((Void) o);
    }
}
