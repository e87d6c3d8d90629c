/*
 * Final success step of the translation chain: writes the translated text into the message row,
 * shows it with a fade-in, records the message key as translated, and closes the translator.
 */
package adapters;

import android.view.View;

import app.zenteno.com.chatmurcianys.classes.Message;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnSuccessListener;

class ModelTranslateResultListener implements OnSuccessListener {

    final ModelDownloadSuccessListener successListener;

    ModelTranslateResultListener(ModelDownloadSuccessListener successListener) {
        this.successListener = successListener;
    }

    public void handleTranslation(String translation) {
        successListener.detectListener.holder.translationLoadLayout.setVisibility(View.GONE);
        successListener.detectListener.adapter.translatingKeys.remove(successListener.detectListener.message.getMessage_key());
        successListener.detectListener.holder.translationText.setText(translation);
        successListener.detectListener.holder.translationLayout.setVisibility(View.VISIBLE);
        successListener.detectListener.adapter.translatedKeys.add(successListener.detectListener.message.getMessage_key());
        // The stored position may no longer be valid if the message list changed during the
        // asynchronous work. The translation is saved on the Message only when the index is in
        // range; for example, position 5 with 5 messages is skipped.
        if (successListener.detectListener.adapter.messages.size() > successListener.detectListener.position && successListener.detectListener.adapter.messages.size() > 0){
            ((Message) successListener.detectListener.adapter.messages.get(successListener.detectListener.position)).setTrans(translation);
        }
        YoYo.with(Techniques.FadeInLeft).duration(700).playOn(successListener.detectListener.holder.translationLayout);

        // Closing releases the translator once its single translation is done.
        successListener.translator.close();
    }

    @Override
    public void onSuccess(Object o) {
        handleTranslation((String) o);
    }
}
