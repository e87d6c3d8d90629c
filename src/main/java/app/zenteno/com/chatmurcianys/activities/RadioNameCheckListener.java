/*
 * Continues the create chain after the name lookup and holds the form values for the rest of it.
 * If no station has the name, it runs the stream lookup with RadioStreamCheckListener, which reads
 * these fields through this object. A duplicate name or a failed query ends the chain and puts the
 * overlay and button back.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.view.View;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

// Listener that checks if radio name exists, and chains onto next check
class RadioNameCheckListener implements ValueEventListener {
    /**
     * Link back to the click listener, through which this class and the next reach the activity.
     */
    final CreateRadioClickListener parent;
    /**
     * Reused for the stream lookup so both checks query the same stations node.
     */
    final DatabaseReference radioStationsRef;
    /**
     * Trimmed form values, except the password, kept as they were when validated, for the final
     * upload.
     */
    final String stream, adminName, radioName, description, adminPassword, slogan, phone, email, website;

    /**
     * Only stores the values; the query that triggers it was already started by the click
     * listener.
     */
    RadioNameCheckListener(CreateRadioClickListener parent, DatabaseReference radioStationsRef,
                           String stream, String adminName, String radioName, String description,
                           String adminPassword, String slogan, String phone, String email, String website) {
        this.parent = parent;
        this.radioStationsRef = radioStationsRef;
        this.stream = stream;
        this.adminName = adminName;
        this.radioName = radioName;
        this.description = description;
        this.adminPassword = adminPassword;
        this.slogan = slogan;
        this.phone = phone;
        this.email = email;
        this.website = website;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // No station has this name, so the next step is the stream check.
        if (!dataSnapshot.exists()) {
            // Exact match on the stream URL stored under each station's info node.
            radioStationsRef.orderByChild("info/radio_Stream").equalTo(stream)
                    .addListenerForSingleValueEvent(new RadioStreamCheckListener(this));
        } else {
            // Duplicate name: hide the overlay, explain with the rename dialog, and let the user
            // submit again.
            parent.activity.uploadingLayout.setVisibility(View.GONE);
            parent.activity.showErrorDialog("name_error");
            parent.activity.createRadioButton.setEnabled(true);
        }
    }

    /**
     * A failed or denied query shows the database error and puts the form back to idle.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
        parent.activity.uploadingLayout.setVisibility(View.GONE);
        Toast.makeText(parent.activity, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
        parent.activity.createRadioButton.setEnabled(true);
    }
}
