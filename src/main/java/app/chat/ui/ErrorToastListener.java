/*
 * Failure callback for ChatRadioFragment2 tasks that ignores the exception and shows the
 * fragment's generic error string as a short toast.
 */
package app.chat.ui;

import android.widget.Toast;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnFailureListener;

class ErrorToastListener implements OnFailureListener {
    private final ChatRadioFragment2 fragment;

    ErrorToastListener(ChatRadioFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Toast.makeText(fragment.context, fragment.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
    }
}
