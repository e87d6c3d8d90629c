/*
 * Last step of each participant invite: decrements the countdown shared by all users' chains. On
 * the final one it hides the progress message, shows a toast and closes the activity. A completion
 * counts whatever the task's outcome.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ParticipantAddedListener implements OnCompleteListener<Void> {
    final NameUpdateListener nameListener;

    ParticipantAddedListener(NameUpdateListener nameListener) {
        this.nameListener = nameListener;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        int[] remaining = this.nameListener.bookmarkListener.pendingCount;
        remaining[0] = remaining[0] - 1;
        // Only the last finished upload reports completion
        if (remaining[0] == 0) {
            this.nameListener.bookmarkListener.activity.addingMessage.setVisibility(View.GONE);
            // Several users give the count, a space and the plural text, for example 3 followed by
            // the participants-added string. A single user gives their name followed by the
            // singular text.
            String messageText = this.nameListener.bookmarkListener.users.size() > 1
                    ? this.nameListener.bookmarkListener.users.size() + " " + this.nameListener.bookmarkListener.activity.getString(R.string.completion_participants_added)
                    : ((User) this.nameListener.bookmarkListener.users.get(0)).getName() + " " + this.nameListener.bookmarkListener.activity.getString(R.string.completion_participant_added);
            Toast completionToast = Toast.makeText(this.nameListener.bookmarkListener.activity, messageText, Toast.LENGTH_SHORT);
            completionToast.setGravity(Gravity.CENTER, 0, 0);
            completionToast.show();
            this.nameListener.bookmarkListener.activity.finish();
        }
    }
}
