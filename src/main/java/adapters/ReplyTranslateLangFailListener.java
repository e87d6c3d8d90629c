package adapters;

import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;

import hh.f_2;

/**
 * Runs when translator.d0 fails for a private chat message. It hides the spinner and frees the key
 * for a retry, then closes the translator.
 */
class ReplyTranslateLangFailListener implements OnFailureListener {
    final ReplyTranslateLangListener langListener;
    final f_2 translator;

    @Override
    public void onFailure(Exception e) {
        langListener.holder.transLoadLayout.setVisibility(View.GONE);
        langListener.adapter.translatingKeys.remove(langListener.message.getMessage_key());
        translator.close();
    }

    ReplyTranslateLangFailListener(final ReplyTranslateLangListener langListener, final f_2 translator) {
        this.langListener = langListener;
        this.translator = translator;
    }
}
