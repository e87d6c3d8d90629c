/*
 * Handles a failed translation, reaching the message state through UploadSuccessListener and then
 * its LanguageDetectListener. It hides the loading layout, removes the message from
 * translatingKeys, shows the error_translate toast and closes the translator used by the whole
 * chain.
 */
package adapters;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Handles a failed translation.
 */
class TranslateFailureListener implements OnFailureListener {
    final UploadSuccessListener parent;

    /**
     * Instantiates a new TranslateFailureListener.
     */
    TranslateFailureListener(UploadSuccessListener parent){
        this.parent = parent;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        parent.parent.holder.translationLoadLayout.setVisibility(View.GONE);
        parent.parent.adapter.translatingKeys.remove(parent.parent.message.getMessage_key());
        Toast.makeText(parent.parent.adapter.context, parent.parent.adapter.context.getString(R.string.error_translate), Toast.LENGTH_SHORT).show();

        parent.translator.close();
    }
}
