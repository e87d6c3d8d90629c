/*
 * Sits between the model download and the translate call in the private chat chain. It uses the
 * translator built by ReplyTranslateLangListener and the text that listener captured. The result
 * goes to ReplyTranslateResultListener and failures go to ReplyTranslateStartFailListener, and
 * both close the translator.
 */
package adapters;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.mlkit.nl.translate.Translator;

/**
 * Second step, run once downloadModelIfNeeded succeeds. It writes the processing text into
 * msgText, records the language and translates.
 */
class ReplyTranslateStartListener implements OnSuccessListener {
    final ReplyTranslateLangListener langListener;
    final Translator translator;

    @Override
    public void onSuccess(Object obj) {
        this.processTranslation((Void)obj);
    }

    public void processTranslation(Void unused) {
        langListener.holder.msgText.setText(langListener.adapter.context.getString(R.string.processing_trans));
        // targetLang is added only once. A later download of the same language leaves
        // downloadedLanguages unchanged.
        if (!langListener.adapter.downloadedLanguages.contains(langListener.targetLang)) {
            langListener.adapter.downloadedLanguages.add(langListener.targetLang);
        }

        // The text translated is the one captured when the request began, not what msgText now
        // shows.
        Task<String> result = this.translator.translate(langListener.text);
        result
                .addOnSuccessListener(new ReplyTranslateResultListener(this))
                .addOnFailureListener(new ReplyTranslateStartFailListener(this));
    }

    ReplyTranslateStartListener(final ReplyTranslateLangListener langListener, final Translator translator) {
        this.langListener = langListener;
        this.translator = translator;
    }
}
