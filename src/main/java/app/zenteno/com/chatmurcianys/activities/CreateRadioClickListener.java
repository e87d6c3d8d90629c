/*
 * Runs the create-radio flow when the create button is tapped. It shows the uploading overlay and
 * disables the button, then reads and checks the form. If the form passes, it starts the
 * uniqueness checks that RadioNameCheckListener and then RadioStreamCheckListener continue. Each
 * failure path, here or further down the chain, hides the overlay and re-enables the button again.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.view.View;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DatabaseReference;

// Click listener that handles the create button
class CreateRadioClickListener implements View.OnClickListener {
    /**
     * Shared with the listeners further down the chain, which reach the activity's views and
     * methods through this field.
     */
    final NewRadioActivity activity;

    CreateRadioClickListener(NewRadioActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The overlay is only looked up on the first click, so uploadingLayout stays null until
        // then, which is why the upload receiver checks it for null.
        activity.uploadingLayout = activity.findViewById(R.id.newRadio_llUploadingParent);
        activity.uploadingLayout.setVisibility(View.VISIBLE);

        // Every text field except the password is trimmed, so input made only of spaces counts as
        // empty when validated.
        String adminName = activity.adminNameInput.getText().toString().trim();
        String radioName = activity.radioNameInput.getText().toString().trim();
        String description = activity.radioDescriptionInput.getText().toString().trim();
        String stream = activity.radioStreamInput.getText().toString().trim();
        String adminPassword = activity.adminPasswordInput.getText().toString();
        String slogan = activity.sloganInput.getText().toString().trim();
        String phone = activity.phoneInput.getText().toString().trim();
        String email = activity.emailInput.getText().toString().trim();
        String website = activity.websiteInput.getText().toString().trim();

        // Disabled before validation so a second tap can't start a parallel chain of checks; every
        // failing branch must enable it again.
        activity.createRadioButton.setEnabled(false);

        // The location comes from the activity's spinner state rather than from a text field.
        if (activity.validateFields(adminName, radioName, description, stream, adminPassword, activity.location, email)) {
            // Kept on the activity so the success dialog can name the radio once the upload
            // finishes.
            activity.radioName = radioName;
            DatabaseReference radioStationsRef = activity.rootRef.child("Radio Stations");
            // Exact match on the name stored under each station's info node; an empty result lets
            // the chain go on to the stream check.
            radioStationsRef.orderByChild("info/radio_Name").equalTo(radioName)
                    .addListenerForSingleValueEvent(new RadioNameCheckListener(this, radioStationsRef, stream, adminName,
                            radioName, description, adminPassword, slogan, phone, email, website));
        } else {
            // Validation failed, so the overlay and button go back to their idle state. The red
            // asterisks set by validateFields show which fields are missing.
            activity.uploadingLayout.setVisibility(View.GONE);
            activity.createRadioButton.setEnabled(true);
        }
    }
}
