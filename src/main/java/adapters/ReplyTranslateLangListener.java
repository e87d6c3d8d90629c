/*
 * First step of translating a private chat message. It receives the detected language code and
 * either reports an unknown language or builds a translator from that code to targetLang and
 * downloads its model. The chain goes on to ReplyTranslateStartListener, then to
 * ReplyTranslateResultListener or ReplyTranslateStartFailListener. A failed download goes to
 * ReplyTranslateLangFailListener. Every end of the chain hides transLoadLayout and removes the
 * message key from translatingKeys, which frees the key for another request.
 */
package adapters;

import android.view.View;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.mlkit.common.model.DownloadConditions;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

/**
 * Holds the request state that each later listener reads through its langListener field.
 */
class ReplyTranslateLangListener implements OnSuccessListener {
    final PrivateChatAdapter adapter;
    final PrivateChatAdapter.MessageViewHolder holder;
    final Message message;
    final String targetLang;
    final boolean wifiOnly;
    final String text;
    final int position;

    @Override
    public void onSuccess(Object obj) {
        // The listener is raw, so the language code arrives as an Object and is cast to String
        // here.
        this.onLanguageDetected((String)obj);
    }

    public void onLanguageDetected(String languageCode) {
        // "und": the source language could not be identified
        if (languageCode.equals("und")) {
            holder.transLoadLayout.setVisibility(View.GONE);
            // Freeing the key here matters because no later listener runs on this branch.
            adapter.translatingKeys.remove(message.getMessage_key());
            Toast.makeText(adapter.context, adapter.context.getString(R.string.error_lang_unidentified), Toast.LENGTH_SHORT).show();
        } else {
            // For example, a source of "es" and a targetLang of "en" gives a Spanish to English
            // client, built new for each request.
            Translator translator = Translation.getClient(new TranslatorOptions.Builder().setSourceLanguage(languageCode).setTargetLanguage(
                    this.targetLang).build());
            // wifiOnly only chooses which options downloadModelIfNeeded receives. Both choices
            // continue through the same listeners, which each close this translator.
            Task<Void> result = translator.downloadModelIfNeeded(this.wifiOnly ? new DownloadConditions.Builder().requireWifi()
                    .build() : new DownloadConditions.Builder().build());
            // Only one of these two listeners runs, depending on how the model download ends.
            result.addOnSuccessListener(new ReplyTranslateStartListener(this, translator))
                    .addOnFailureListener(new ReplyTranslateLangFailListener(this, translator));
        }
    }

    ReplyTranslateLangListener(final PrivateChatAdapter adapter, final PrivateChatAdapter.MessageViewHolder holder,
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
