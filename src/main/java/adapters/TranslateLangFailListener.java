package adapters;

import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;

import com.google.mlkit.nl.translate.Translator;

/**
 * Runs when downloadModelIfNeeded fails. It hides the spinner and frees the message key so
 * translation can be retried, then closes the translator.
 */
class TranslateLangFailListener implements OnFailureListener {
    final TranslateLangListener langListener;
    final Translator translator;

    @Override
    public void onFailure(Exception e) {
        langListener.holder.translationLoadingLayout.setVisibility(View.GONE);
        langListener.adapter.pendingTranslations.remove(langListener.message.getMessage_key());
        translator.close();
    }

    TranslateLangFailListener(final TranslateLangListener langListener, final Translator translator) {
        this.langListener = langListener;
        this.translator = translator;
    }
}
