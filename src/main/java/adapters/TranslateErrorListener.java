/*
 * Failure callback for the translation call itself: hides the progress layout, clears the
 * message's in-progress key, tells the user with a short toast, and closes the translator because
 * the chain ends here.
 */
package adapters;

import android.view.View;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnFailureListener;

class TranslateErrorListener implements OnFailureListener {

    final ModelDownloadSuccessListener successListener;

    TranslateErrorListener(ModelDownloadSuccessListener successListener) {
        this.successListener = successListener;
    }

    @Override
    public void onFailure(Exception e) {
        successListener.detectListener.holder.translationLoadLayout.setVisibility(View.GONE);
        // Without this removal the message would stay marked as being translated.
        successListener.detectListener.adapter.translatingKeys.remove(successListener.detectListener.message.getMessage_key());
        Toast.makeText(successListener.detectListener.adapter.context, successListener.detectListener.adapter.context.getString(R.string.error_translate), Toast.LENGTH_SHORT).show();
        successListener.translator.close();
    }

}
