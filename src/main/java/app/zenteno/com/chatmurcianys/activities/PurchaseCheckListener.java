/*
 * Reads the purchase record once and sets the activity's story limit to 10, or to 100 when a
 * record exists and isAdded is true. It then chains a one-time read of the story count to
 * StoryCountListener. It passes itself along, so that step can reach both the activity and whether
 * a purchase was found.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.classes.Purchase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class PurchaseCheckListener implements ValueEventListener {
    final AddStoryActivity activity;
    boolean purchased;

    PurchaseCheckListener(AddStoryActivity activity) {
        this.activity = activity;

        purchased = false;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        activity.storyLimit = 10;

        if (dataSnapshot.exists()) {

            Purchase purchase = dataSnapshot.getValue(Purchase.class);
            if (purchase != null && purchase.isAdded()) {
                activity.storyLimit = 100;
                purchased = true;
            }

        }

        activity.storyCountRef.addListenerForSingleValueEvent(new StoryCountListener(this));
    }

    @Override
    public void onCancelled(DatabaseError ds) {
    }
}
