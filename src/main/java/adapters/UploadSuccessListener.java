package adapters;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.translate.Translator;

/**
 * Handles a completed download of the translation model.
 */
class UploadSuccessListener implements OnSuccessListener {
    final LanguageDetectListener parent;
    final Translator translator;

    /**
     * Instantiates a new UploadSuccessListener.
     */
    UploadSuccessListener(LanguageDetectListener parent, Translator translator){
        this.parent = parent;
        this.translator = translator;
    }

    /**
     * Remembers the target language and starts translating the message text.
     *
     * @param v the v
     */
    public void onUploadSuccess(Void v){
        // The progress row stays visible; only its text moves on to the processing stage.
        parent.holder.translateProgressText.setText(parent.adapter.context.getString(R.string.processing_trans));

        // The contains check keeps supportedLanguages free of duplicates.
        if(!parent.adapter.supportedLanguages.contains(parent.targetLanguage)) parent.adapter.supportedLanguages.add(parent.targetLanguage);

        // parent.text is the text captured when detection started, not the message's current text.
        translator.translate(parent.text)
                .addOnSuccessListener(new TranslateSuccessListener(this))
                .addOnFailureListener(new TranslateFailureListener(this));
    }

    @Override
    public void onSuccess(Object v){
        onUploadSuccess((Void)v);
    }
}
