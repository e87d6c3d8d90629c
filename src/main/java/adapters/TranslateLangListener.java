/*
 * First step of translating a group chat message held by MessageAdapter2. Given the detected
 * language code, it either stops with an unidentified-language toast or builds a translator to
 * targetLang and downloads its model. Success leads to TranslateStartListener, which hands off to
 * TranslateResultListener or TranslateStartFailListener. A failed download goes to
 * TranslateLangFailListener. Each end hides translationLoadingLayout and takes the message key out
 * of pendingTranslations, so the message can be translated again.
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
 * Later listeners reach holder, message, text and targetLang through their langListener field.
 */
class TranslateLangListener implements OnSuccessListener {
    final MessageAdapter2 adapter;
    final MessageAdapter2.MessageViewHolder holder;
    final Message message;
    final String targetLang;
    final boolean wifiOnly;
    final String text;
    final int position;

    @Override
    public void onSuccess(Object obj) {
        // The listener is raw, so the detected code comes in as an Object and is cast to String.
        this.onLanguageDetected((String)obj);
    }

    public void onLanguageDetected(String languageCode) {
        // "und": the source language could not be identified
        if (languageCode.equals("und")) {
            holder.translationLoadingLayout.setVisibility(View.GONE);
            // No later listener runs on this branch, so the key must be freed here.
            adapter.pendingTranslations.remove(message.getMessage_key());
            Toast.makeText(adapter.context,
                    adapter.context.getString(R.string.error_lang_unidentified),
                    Toast.LENGTH_SHORT).show();
        } else {
            // A new client is built for each request from the detected source to targetLang, for
            // example "fr" to "en".
            Translator translator = Translation.getClient(new TranslatorOptions.Builder().setSourceLanguage(languageCode).setTargetLanguage(
                    this.targetLang).build());
            // wifiOnly only chooses which options are passed to downloadModelIfNeeded. Both
            // choices continue through the same listeners, which each close this translator.
            com.google.android.gms.tasks.Task<Void> task = translator.downloadModelIfNeeded(this.wifiOnly ?
                    new DownloadConditions.Builder().requireWifi().build() : new DownloadConditions.Builder().build());
            // Exactly one of these listeners runs, on success or failure of the model download.
            task.addOnSuccessListener(new TranslateStartListener(this, translator)).addOnFailureListener(
                    new TranslateLangFailListener(this, translator));
        }
    }

    TranslateLangListener(final MessageAdapter2 adapter, final MessageAdapter2.MessageViewHolder holder,
                          final Message message, final String targetLang, final boolean wifiOnly, final String text, final int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.message = message;
        this.targetLang = targetLang;
        this.wifiOnly = wifiOnly;
        this.text = text;
        this.position = position;
    }
}
