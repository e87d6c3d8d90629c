/*
 * Receives the language detected for one chat message and starts translating the message into
 * targetLanguage. It builds an ML Kit Translator from the detected language to the target and
 * downloads the model if needed. A successful download hands off to UploadSuccessListener, which
 * translates the text; a failed download goes to SendFailureListener. Those listeners read the
 * adapter, holder and message kept here. Each way the chain ends hides the holder's loading layout
 * and removes the message key from the adapter's translatingKeys.
 */
package adapters;

import android.view.View;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

/**
 * The type LanguageDetectListener.
 *
 * @see OnSuccessListener
 */
class LanguageDetectListener implements OnSuccessListener {

    final MessageAdapter adapter;
    final MessageAdapter.MessageViewHolder holder;
    final Message message;
    final String targetLanguage;
    final boolean wifiOnly;
    final String text;
    final int position;

    /**
     * Instantiates a new LanguageDetectListener.
     */
    LanguageDetectListener(MessageAdapter adapter, MessageAdapter.MessageViewHolder holder, Message message, String targetLanguage, boolean wifiOnly, String text, int position){
        this.adapter = adapter;
        this.holder = holder;
        this.message = message;
        this.targetLanguage = targetLanguage;
        this.wifiOnly = wifiOnly;
        this.text = text;
        this.position = position;
    }

    /**
     * Prepares a translator for the detected language, or reports an unidentified language.
     *
     * @param languageCode the detected language code
     */
    public void onLanguageDetected(String languageCode){
        // und is the code returned when no language could be identified. The message is then
        // treated as finished with no translation, and a toast reports it.
        if(languageCode.equals("und")){
            holder.translationLoadLayout.setVisibility(View.GONE);
            adapter.translatingKeys.remove(message.getMessage_key());

            Toast.makeText(adapter.context, adapter.context.getString(R.string.error_lang_unidentified), Toast.LENGTH_SHORT).show();

            return;
        }

        Translator translator = Translation.getClient(new TranslatorOptions.Builder().setSourceLanguage(languageCode).setTargetLanguage(targetLanguage).build());

        // With wifiOnly set, the model download waits for a Wi-Fi connection; otherwise any
        // connection is allowed.
        DownloadConditions downloadConditions = wifiOnly ? new DownloadConditions.Builder().requireWifi().build() : new DownloadConditions.Builder().build();

        translator.downloadModelIfNeeded(downloadConditions)
                .addOnSuccessListener(new UploadSuccessListener(this, translator))
                .addOnFailureListener(new SendFailureListener(this, translator));
    }

    @Override
    public void onSuccess(Object languageCode) {
        onLanguageDetected((String)languageCode);
    }
}
