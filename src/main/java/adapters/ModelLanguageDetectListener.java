/*
 * Receives the detected source language of a message and drives the next step of an on-demand
 * translation. An undetermined result ends the attempt with a toast. Otherwise it builds a
 * translator from the source to the target language and requests the model download, whose
 * listeners continue the chain. The later listeners read these fields, so this object carries the
 * holder, message, text, position and adapter through the whole flow.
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

class ModelLanguageDetectListener implements OnSuccessListener {

    final MessageAdapter.MessageViewHolder holder;
    final Message message;
    final String targetLanguage;
    final String text;
    final boolean wifiOnly;
    final MessageAdapter adapter;
    final int position;

    ModelLanguageDetectListener(MessageAdapter adapter, MessageAdapter.MessageViewHolder holder, Message message, String targetLanguage, boolean wifiOnly, String text, int position) {
        this.holder = holder;
        this.message = message;
        this.targetLanguage = targetLanguage;
        this.wifiOnly = wifiOnly;
        this.text = text;
        this.adapter = adapter;
        this.position = position;
    }

    public void onLanguageDetected(String sourceLang) {

        // "und" means the source language could not be identified
        if (sourceLang.equals("und")) {
            holder.translationLoadLayout.setVisibility(View.GONE);
            // Removing the key marks the message as no longer being translated, so a later request
            // can try again.
            adapter.translatingKeys.remove(message.getMessage_key());
            Toast.makeText(adapter.context, adapter.context.getString(R.string.error_lang_unidentified), Toast.LENGTH_SHORT).show();
        } else {

            // Create translator from detected language to target language

            TranslatorOptions translateOptions = new TranslatorOptions.Builder()
                    .setSourceLanguage(sourceLang)
                    .setTargetLanguage(targetLanguage)
                    .build();

            final Translator translator = Translation.getClient(translateOptions);

            DownloadConditions conditions;
            // With wifiOnly set, the download is allowed only on Wi-Fi; the default conditions
            // impose no network restriction.
            if (wifiOnly) {
                conditions = new DownloadConditions.Builder()
                        .requireWifi()
                        .build();
            } else {
                conditions = new DownloadConditions.Builder().build();
            }
            translator.downloadModelIfNeeded(conditions)
                    .addOnSuccessListener(new ModelDownloadSuccessListener(this, translator))
                    .addOnFailureListener(new ModelDownloadFailureListener(this, translator));

        }
    }

    @Override
    public void onSuccess(Object o) {
        // The task result is cast to String; any other type would throw ClassCastException.
        onLanguageDetected((String) o);
    }
}
