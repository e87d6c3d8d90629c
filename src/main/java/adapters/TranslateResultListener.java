package adapters;

import android.view.View;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Last success step of the chain. It shows the translated text, marks the message key as
 * translated and stores the text on the message.
 */
class TranslateResultListener implements OnSuccessListener {
    final TranslateStartListener startListener;

    @Override
    public void onSuccess(Object obj) {
        this.onTranslated((String)obj);
    }

    public void onTranslated(String translatedText) {
        startListener.langListener.holder.translationLoadingLayout.setVisibility(View.GONE);
        startListener.langListener.adapter.pendingTranslations.remove(startListener.langListener.message.getMessage_key());
        startListener.langListener.holder.translationText.setText(translatedText);
        startListener.langListener.holder.translationLayout.setVisibility(View.VISIBLE);
        startListener.langListener.adapter.translatedKeys.add(startListener.langListener.message.getMessage_key());
        // position was captured when the request started and the list may have shrunk since. The
        // size check keeps get() in range.
        if (startListener.langListener.adapter.messages.size() > startListener.langListener.position && startListener.langListener.adapter.messages.size() > 0) {
            ((Message) startListener.langListener.adapter.messages.get(startListener.langListener.position)).setTrans(translatedText);
        }

        YoYo.with(Techniques.FadeInLeft).duration(700).playOn(startListener.langListener.holder.translationLayout);
        // Every way out of the chain closes the translator, and this one does so after the result
        // is shown.
        startListener.translator.close();
    }

    TranslateResultListener(final TranslateStartListener startListener) {
        this.startListener = startListener;
    }
}
