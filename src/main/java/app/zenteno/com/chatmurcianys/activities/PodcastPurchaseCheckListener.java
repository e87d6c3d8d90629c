/*
 * Reads a user's purchase record once. When no record is marked as added, it chains a second
 * single read on the podcast reference through PodcastLimitListener. That listener writes its
 * count back into podcastCount here, and it reaches the activity through the activity field.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.classes.Purchase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class PodcastPurchaseCheckListener implements ValueEventListener {

    long podcastCount;
    boolean purchased;
    final DatabaseReference podcastRef;
    final RegisterPodcastActivity activity;

    PodcastPurchaseCheckListener(RegisterPodcastActivity activity, DatabaseReference podcastRef) {
        this.activity = activity;
        this.podcastRef = podcastRef;
        purchased = false;
        podcastCount = 0;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {

        // A missing snapshot, a null Purchase or one whose isAdded is false all leave purchased
        // false, so the count check still runs.
        if (snapshot.exists()) {
            Purchase purchase = snapshot.getValue(Purchase.class);
            if (purchase != null) {
                if (purchase.isAdded()) {
                    purchased = true;
                }
            }
        }

        // without a purchase the number of podcasts is limited
        if (!purchased) {
            podcastRef.addListenerForSingleValueEvent(new PodcastLimitListener(this));
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

    }
}
