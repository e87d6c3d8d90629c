/*
 * Success end of the group chat translation chain. It hides the loading layout, removes the key
 * from pendingTranslations and shows the translated text. It also adds the key to translatedKeys,
 * stores the text on the message, plays a fade-in and closes the translator.
 */
package adapters;

import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnSuccessListener;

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
        // This key is added without a contains check, unlike in the private chat version.
        startListener.langListener.adapter.translatedKeys.add(startListener.langListener.message.getMessage_key());
        // Stored on the translated message itself, wherever it now sits in the list.
        startListener.langListener.message.setTrans(translatedText);

        YoYo.with(Techniques.FadeInLeft).duration(700).playOn(startListener.langListener.holder.translationLayout);
        // Closed last, since each request builds its own translator in TranslateLangListener and
        // none is reused.
        startListener.translator.close();
    }

    TranslateResultListener(final TranslateStartListener startListener) {
        this.startListener = startListener;
    }
}
