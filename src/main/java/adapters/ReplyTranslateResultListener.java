package adapters;

import android.view.View;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Last success step of the private chat chain. It shows the translated text, marks the key as
 * translated and stores the text on the message.
 */
class ReplyTranslateResultListener implements OnSuccessListener {
    final ReplyTranslateStartListener startListener;

    @Override
    public void onSuccess(Object obj) {
        this.onTranslated((String)obj);
    }

    public void onTranslated(String translatedText) {
        startListener.langListener.holder.transLoadLayout.setVisibility(View.GONE);
        startListener.langListener.adapter.translatingKeys.remove(startListener.langListener.message.getMessage_key());
        startListener.langListener.holder.transText.setText(translatedText);
        startListener.langListener.holder.transLayout.setVisibility(View.VISIBLE);
        // The contains check keeps translatedKeys free of duplicate keys.
        if (!startListener.langListener.adapter.translatedKeys.contains(startListener.langListener.message.getMessage_key())) {
            startListener.langListener.adapter.translatedKeys.add(startListener.langListener.message.getMessage_key());
        }

        // position was captured at request time. The size check keeps get() in range if the list
        // shrank meanwhile.
        if (startListener.langListener.adapter.messages.size() > startListener.langListener.position && startListener.langListener.adapter.messages.size() > 0) {
            ((Message) startListener.langListener.adapter.messages.get(startListener.langListener.position)).setTrans(translatedText);
        }

        YoYo.with(Techniques.FadeInLeft).duration(700).playOn(startListener.langListener.holder.transLayout);
        // The translator is closed only after the result is shown.
        startListener.translator.close();
    }

    ReplyTranslateResultListener(final ReplyTranslateStartListener startListener) {
        this.startListener = startListener;
    }
}
