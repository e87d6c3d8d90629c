/*
 * Reports the result of the reset email request started by PasswordActivity with a toast. On
 * success it closes that form and opens MainActivity; on failure it leaves the form open for
 * another try.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class PasswordResetListener implements OnCompleteListener {
    /**
     * Used to build toasts, read strings, finish the form and start the next screen.
     */
    final PasswordActivity activity;
    PasswordResetListener(PasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        if (task.isSuccessful()) {
            Toast toast = Toast.makeText(activity,
                    activity.getString(R.string.email_sent_to_change_password),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Finishing the form before opening MainActivity means Back from there does not return
            // to it.
            activity.finish();
            activity.startActivity(new Intent(activity, MainActivity.class));
        } else {
            // The task's exception is not shown, only a generic message.
            Toast.makeText(activity, activity.getString(R.string.error_sending_email),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
