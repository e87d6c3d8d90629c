package adapters;

import android.view.View;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnSuccessListener;

import hh.g_2;

/**
 * Success callback of language identification. It starts the chain that downloads a model and
 * translates one message row. Every failure branch hides the loading row and removes the message
 * key from translatingKeys.
 */
class LanguageDetectListener implements OnSuccessListener {

    final MessageAdapter4.MessageViewHolder holder;
    final Message message;
    final String targetLanguage;
    final String text;
    final boolean wifiOnly;
    final MessageAdapter adapter;
    final int position;

    LanguageDetectListener(MessageAdapter adapter, MessageAdapter4.MessageViewHolder holder, Message message, String targetLanguage, boolean wifiOnly, String text, int position) {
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
            // Clears the in-progress mark for this message.
            adapter.translatingKeys.remove(message.getMessage_key());
            Toast.makeText(adapter.context, adapter.context.getString(R.string.error_lang_unidentified), Toast.LENGTH_SHORT).show();
        } else {

            // Create translator from detected language to target language

            g_2 translateOptions = new g_2.a_2()
                    .b(sourceLang)
                    .c(targetLanguage)
                    .a();

            // This translator is handed down the chain, and each final success or failure listener
            // closes it.
            final hh.f_2 translator = hh.e_2.a(translateOptions);

            bh.b_2 conditions;
            // With wifiOnly one extra builder call is added to the download conditions; otherwise
            // the defaults are used.
            if (wifiOnly) {
                conditions = new bh.b_2.a_2()
                        .b()
                        .a();
            } else {
                conditions = new bh.b_2.a_2().a();
            }
            translator.d0(conditions)
                    .addOnSuccessListener(new ModelDownloadSuccessListener(this, translator))
                    .addOnFailureListener(new ModelDownloadFailureListener(this, translator));

        }
    }

    @Override
    public void onSuccess(Object o) {
        // The task result must be a String language tag; any other type throws ClassCastException.
        onLanguageDetected((String) o);
    }
}
