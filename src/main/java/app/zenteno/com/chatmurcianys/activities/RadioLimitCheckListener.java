/*
 * Reads the user's purchase record and sets purchased only when it maps to a Purchase whose
 * isAdded is true. If not purchased, it starts one read of myRadiosRef with an
 * UploadCountListener, which receives this listener and its fields.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.classes.Purchase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

// Listener that checks if user has a purchase, and chains onto upload count check
class RadioLimitCheckListener implements ValueEventListener {
    final NewRadioActivity activity;
    final DatabaseReference myRadiosRef;

    boolean purchased;

    long radioCount;

    RadioLimitCheckListener(NewRadioActivity activity, DatabaseReference myRadiosRef) {
        this.activity = activity;
        this.myRadiosRef = myRadiosRef;
        this.purchased = false;
        this.radioCount = 0;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            Purchase purchase = dataSnapshot.getValue(Purchase.class);
            // A missing node, a record that maps to null, or isAdded false all leave purchased
            // false, so the count check still runs.
            if (purchase != null && purchase.isAdded()) {
                purchased = true;
            }
        }

        // Chain to next check
        if (!purchased) {
            // When purchased, the chain stops here and nothing is reported back to the activity.
            myRadiosRef.addListenerForSingleValueEvent(new UploadCountListener(this));
        }
    }

    /**
     * A cancelled read is ignored, so the upload count check is never started.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
