package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.classes.Purchase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import listeners.DataChangeListener;
import listeners.DatabaseErrorInfo;

/**
 * First step of the podcast limit check. PodcastLimitListener writes podcastCount after this one.
 */
class PurchaseCheckListener implements DataChangeListener {

    long podcastCount;
    boolean purchased;
    final DatabaseReference podcastRef;
    final RegisterPodcastActivity activity;

    PurchaseCheckListener(RegisterPodcastActivity activity, DatabaseReference podcastRef) {
        this.activity = activity;
        this.podcastRef = podcastRef;
        purchased = false;
        podcastCount = 0;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {

        if (snapshot.c()) {
            Purchase purchase = snapshot.i(Purchase.class);
            if (purchase != null) {
                // Only a purchase whose isAdded is true lifts the limit.
                if (purchase.isAdded()) {
                    purchased = true;
                }
            }
        }

        // without a purchase the number of podcasts is limited
        if (!purchased) {
            podcastRef.c(new PodcastLimitListener(this));
        }
    }

    @Override
    public void onCancelled(DatabaseErrorInfo error) {

    }
}
