package adapters;

import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;

import com.google.mlkit.nl.translate.Translator;

/**
 * Runs when downloadModelIfNeeded fails for a private chat message. It hides the spinner and frees
 * the key for a retry, then closes the translator.
 */
class ReplyTranslateLangFailListener implements OnFailureListener {
    final ReplyTranslateLangListener langListener;
    final Translator translator;

    @Override
    public void onFailure(Exception e) {
        langListener.holder.transLoadLayout.setVisibility(View.GONE);
        langListener.adapter.translatingKeys.remove(langListener.message.getMessage_key());
        translator.close();
    }

    ReplyTranslateLangFailListener(final ReplyTranslateLangListener langListener, final Translator translator) {
        this.langListener = langListener;
        this.translator = translator;
    }
}
