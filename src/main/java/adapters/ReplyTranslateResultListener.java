/*
 * Success end of the private chat translation chain. It hides the loading layout, frees the key in
 * translatingKeys and shows the translated text. It also records the key in translatedKeys, saves
 * the text on the matching message in the adapter's list, plays a fade-in and closes the
 * translator.
 */
package adapters;

import android.view.View;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnSuccessListener;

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
        // The contains check adds the key only once, even when the same message is translated
        // again.
        if (!startListener.langListener.adapter.translatedKeys.contains(startListener.langListener.message.getMessage_key())) {
            startListener.langListener.adapter.translatedKeys.add(startListener.langListener.message.getMessage_key());
        }

        // The list may have changed since the request, so the message is found by its key.
        for (Object item : startListener.langListener.adapter.messages) {
            // Only the first message with this key is updated. If the message has left the list,
            // the text is kept only in the view.
            if (startListener.langListener.message.getMessage_key().equals(((Message) item).getMessage_key())) {
                ((Message) item).setTrans(translatedText);
                break;
            }
        }

        YoYo.with(Techniques.FadeInLeft).duration(700).playOn(startListener.langListener.holder.transLayout);
        // The translator is closed last, after the UI work, because each request builds its own
        // and none reuses it.
        startListener.translator.close();
    }

    ReplyTranslateResultListener(final ReplyTranslateStartListener startListener) {
        this.startListener = startListener;
    }
}
