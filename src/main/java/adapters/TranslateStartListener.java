/*
 * Runs between the model download and the translate call for group chat messages. It uses the
 * translator that TranslateLangListener built and the text it captured. The result goes to
 * TranslateResultListener or TranslateStartFailListener, and each of them closes the translator.
 */
package adapters;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.mlkit.nl.translate.Translator;

/**
 * Second step, run once downloadModelIfNeeded succeeds. It records the target language and starts
 * translating the captured text.
 */
class TranslateStartListener implements OnSuccessListener {
    final TranslateLangListener langListener;
    final Translator translator;

    @Override
    public void onSuccess(Object obj) {
        this.processTranslation((Void)obj);
    }

    public void processTranslation(Void unused) {
        // The processing text goes into translatingText until one of the end listeners runs.
        langListener.holder.translatingText.setText(langListener.adapter.context.getString(R.string.processing_trans));
        // The contains check keeps targetLang from being added twice to supportedLanguages.
        if (!langListener.adapter.supportedLanguages.contains(langListener.targetLang)) {
            langListener.adapter.supportedLanguages.add(langListener.targetLang);
        }

        translator.translate(langListener.text).addOnSuccessListener(new TranslateResultListener(this)).addOnFailureListener(new TranslateStartFailListener(
    this));
    }

    TranslateStartListener(final TranslateLangListener langListener, final Translator translator) {
        this.langListener = langListener;
        this.translator = translator;
    }
}
