/*
 * Counts the radios in the user's My_Radios node and, at two or more, shows the activity's upload
 * limit dialog. It stores the count on its RadioLimitCheckListener parent, which also gives it the
 * activity.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

// Listener that counts the user's radios and shows the limit dialog once the limit is reached
class UploadCountListener implements ValueEventListener {
    /**
     * Gives access to the shared radioCount and the activity.
     */
    final RadioLimitCheckListener parent;

    UploadCountListener(RadioLimitCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // A missing node means the user has no radios yet, so the count is 0.
        if (dataSnapshot.exists()) {
            parent.radioCount = dataSnapshot.getChildrenCount();
        } else {
            parent.radioCount = 0;
        }
        // The limit is two. For example, 3 children gives a count of 3, and 3 >= 2 shows the
        // dialog with 2, while 1 child shows nothing.
        if (parent.radioCount >= 2) {
            parent.activity.showUploadLimitDialog(2);
        }
    }

    /**
     * A failed count read leaves radioCount as it was and shows no dialog.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
