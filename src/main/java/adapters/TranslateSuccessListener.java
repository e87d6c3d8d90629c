package adapters;

import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Shows a finished translation.
 */
class TranslateSuccessListener implements OnSuccessListener {
    final UploadSuccessListener parent;

    /**
     * Instantiates a new TranslateSuccessListener.
     */
    TranslateSuccessListener(UploadSuccessListener parent){
        this.parent = parent;
    }

    /**
     * Displays the translated text and stores it on the message.
     *
     * @param translated the translated text
     */
    public void onTranslated(String translated){
        parent.parent.holder.translationLoadLayout.setVisibility(View.GONE);
        // The key moves from translatingKeys to translatedKeys.
        parent.parent.adapter.translatingKeys.remove(parent.parent.message.getMessage_key());

        parent.parent.holder.translationText.setText(translated);
        parent.parent.holder.translationLayout.setVisibility(View.VISIBLE);
        parent.parent.adapter.translatedKeys.add(parent.parent.message.getMessage_key());

        // Stored on the translated message itself, wherever it now sits in the list.
        parent.parent.message.setTrans(translated);

        // Runs a 700 ms fade-in on the translation row after it is made visible.
        YoYo.with(Techniques.FadeInLeft).duration(700).playOn(parent.parent.holder.translationLayout);

        // Closed only after the text has been shown and stored.
        parent.translator.close();
    }

    @Override
    public void onSuccess(Object translated){
        onTranslated((String)translated);
    }
}
