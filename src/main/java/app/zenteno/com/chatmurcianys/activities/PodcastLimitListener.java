/*
 * Counts the entries under the podcast reference it is given, once the purchase check has found no
 * purchase. It stores the count on the owning listener and shows the limit dialog when the count
 * reaches two.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class PodcastLimitListener implements ValueEventListener {

    final PodcastPurchaseCheckListener owner;

    PodcastLimitListener(PodcastPurchaseCheckListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDataChange(DataSnapshot podcastCountSnapshot) {

        if (podcastCountSnapshot.exists()) {
            owner.podcastCount = podcastCountSnapshot.getChildrenCount();
        }
        else {
            owner.podcastCount = 0;
        }

        // A missing node counts as zero, so only two or more existing children, for example 2 or
        // 3, open the dialog.
        if (owner.podcastCount >= 2) {

            owner.activity.showLimitDialog(2);
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {

    }
}
