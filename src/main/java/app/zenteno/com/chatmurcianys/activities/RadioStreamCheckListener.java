/*
 * Last step of the create chain: it checks that no station already uses the stream URL. If none
 * does, it calls uploadRadio with the values held by RadioNameCheckListener. A duplicate or a
 * failed query puts the form back to idle.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.view.View;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

// Listener that checks if stream exists, and uploads if OK
class RadioStreamCheckListener implements ValueEventListener {
    /**
     * Source of the form values and, through parent.parent, of the activity.
     */
    final RadioNameCheckListener parent;

    RadioStreamCheckListener(RadioNameCheckListener parent) {
        this.parent = parent;
    }

    /**
     * An empty snapshot means the name and the stream were both unused when queried.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // The overlay stays visible and the button disabled; the upload receiver resets them once
        // the service reports.
        if (!dataSnapshot.exists()) {
            // All checks passed - upload the radio
            parent.parent.activity.uploadRadio(
                    parent.adminName, parent.radioName, parent.description,
                    parent.stream, parent.adminPassword, parent.slogan,
                    parent.phone, parent.email, parent.website
            );
        } else {
            // Duplicate stream: the "stream_error" code selects the change-stream message.
            parent.parent.activity.uploadingLayout.setVisibility(View.GONE);
            parent.parent.activity.showErrorDialog("stream_error");
            parent.parent.activity.createRadioButton.setEnabled(true);
        }
    }

    /**
     * Same recovery as the name check's failure path.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
        parent.parent.activity.uploadingLayout.setVisibility(View.GONE);
        Toast.makeText(parent.parent.activity, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
        parent.parent.activity.createRadioButton.setEnabled(true);
    }
}
