package app.zenteno.com.chatmurcianys.activities;

import com.google.firebase.database.DataSnapshot;

import listeners.DataChangeListener;
import listeners.DatabaseErrorInfo;

/**
 * Second step of the limit check, started only when no purchase was found.
 */
class PodcastLimitListener implements DataChangeListener {

    final PurchaseCheckListener owner;

    PodcastLimitListener(PurchaseCheckListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDataChange(DataSnapshot podcastCountSnapshot) {

        if (podcastCountSnapshot.c()) {
            owner.podcastCount = podcastCountSnapshot.e();
        }
        else {
            // Without data the count is zero, which never reaches the limit.
            owner.podcastCount = 0;
        }

        // Two or more existing entries hit the limit. The dialog always shows 2, not the actual
        // count.
        if (owner.podcastCount >= 2) {

            owner.activity.showLimitDialog(2);
        }
    }

    @Override
    public void onCancelled(DatabaseErrorInfo error) {

    }
}
