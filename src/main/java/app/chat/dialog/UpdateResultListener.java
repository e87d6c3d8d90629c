/*
 * Reports the result of a database delete started by ReportsDialog with a short toast: an update
 * message on success, otherwise an error message.
 */
package app.chat.dialog;

import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class UpdateResultListener implements OnCompleteListener {

    final ReportsDialog dialog;

    UpdateResultListener(ReportsDialog reportsDialog) {

        dialog = reportsDialog;

    }

    @Override
    public void onComplete(Task task) {

        if (task.isSuccessful()) {

            // Uses the dialog's context field and strings, so the dialog must still be attached
            // when the task completes.
            Toast.makeText(dialog.context, dialog.getString(R.string.information_updated), Toast.LENGTH_SHORT).show();

        } else {

            Toast.makeText(dialog.context, dialog.getString(R.string.error_message), Toast.LENGTH_SHORT).show();

        }

    }
}
