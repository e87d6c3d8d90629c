/*
 * Failure end of the private chat translate call. It hides the loading layout and frees the
 * message key in translatingKeys so the user can try again. It then shows a translation error
 * toast and closes the translator.
 */
package adapters;

import android.view.View;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnFailureListener;

class ReplyTranslateStartFailListener implements OnFailureListener {
    final ReplyTranslateStartListener startListener;

    @Override
    public void onFailure(Exception e) {
        startListener.langListener.holder.transLoadLayout.setVisibility(View.GONE);
        startListener.langListener.adapter.translatingKeys.remove(startListener.langListener.message.getMessage_key());
        Toast.makeText(startListener.langListener.adapter.context,
                startListener.langListener.adapter.context.getString(R.string.error_translate),
                Toast.LENGTH_SHORT).show();
        startListener.translator.close();
    }

    ReplyTranslateStartFailListener(final ReplyTranslateStartListener startListener) {
        this.startListener = startListener;
    }
}
