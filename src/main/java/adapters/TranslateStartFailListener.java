/*
 * Failure end of the group chat translate call. It hides the loading layout, frees the key in
 * pendingTranslations so the message can be retried, shows the translation error toast and closes
 * the translator.
 */
package adapters;

import android.view.View;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnFailureListener;

class TranslateStartFailListener implements OnFailureListener {
    final TranslateStartListener startListener;

    @Override
    public void onFailure(Exception e) {
        startListener.langListener.holder.translationLoadingLayout.setVisibility(View.GONE);
        startListener.langListener.adapter.pendingTranslations.remove(startListener.langListener.message.getMessage_key());
        Toast.makeText(startListener.langListener.adapter.context,
                startListener.langListener.adapter.context.getString(R.string.error_translate),
                Toast.LENGTH_SHORT).show();
        startListener.translator.close();
    }

    TranslateStartFailListener(final TranslateStartListener startListener) {
        this.startListener = startListener;
    }
}
