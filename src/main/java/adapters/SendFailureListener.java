/*
 * Handles a failed download of the translation model for one message. It hides the holder's
 * loading layout, drops the message key from the adapter's translatingKeys and closes the
 * translator, without showing the user any message.
 */
package adapters;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.nl.translate.Translator;

/**
 * Handles a failed download of the translation model.
 */
class SendFailureListener implements OnFailureListener {
    final LanguageDetectListener parent;
    final Translator translator;

    /**
     * Instantiates a new SendFailureListener.
     */
    SendFailureListener(LanguageDetectListener parent, Translator translator){
        this.parent = parent;
        this.translator = translator;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        parent.holder.translationLoadLayout.setVisibility(View.GONE);
        parent.adapter.translatingKeys.remove(parent.message.getMessage_key());
        translator.close();
    }
}
