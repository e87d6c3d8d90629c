package adapters;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnSuccessListener;

class ModelDownloadSuccessListener implements OnSuccessListener {

    final LanguageDetectListener detectListener;
    final hh.f_2 translator;

    ModelDownloadSuccessListener(LanguageDetectListener detectListener, hh.f_2 translator) {
        this.detectListener = detectListener;
        this.translator = translator;
    }

    /**
     * Runs once the model is available. The translator stays open until the result or error
     * listener closes it.
     */
    public void startTranslation(Void v) {
        detectListener.holder.translateProgressText.setText(detectListener.adapter.context.getString(R.string.processing_trans));

        // The contains check keeps the target language from being added twice.
        if (!detectListener.adapter.supportedLanguages.contains((detectListener.targetLanguage))){
            detectListener.adapter.supportedLanguages.add(detectListener.targetLanguage);
        }

        translator.Q(detectListener.text)
                .addOnSuccessListener(new TranslateResultListener(this))
                .addOnFailureListener(new TranslateErrorListener(this));
    }

    @Override
    public void onSuccess(Object o) {
        // The download task yields Void, so this cast only passes null.
        startTranslation((Void) o);
    }
}
