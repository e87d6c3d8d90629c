/*
 * Compares the user's stored story count with the limit that PurchaseCheckListener set, treating a
 * missing count as 0, and shows the activity's limit dialog when the count is at or above it.
 * Example: 10 stories with no purchase reaches the limit of 10 and opens the dialog.
 */
package app.zenteno.com.chatmurcianys.activities;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class StoryCountListener implements ValueEventListener {
    final PurchaseCheckListener listener;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        if (dataSnapshot.exists() && dataSnapshot.getValue() != null)
            listener.activity.totalStories = (Long) dataSnapshot.getValue();

        else
            listener.activity.totalStories = 0;

        if (listener.activity.totalStories >= (listener.activity.storyLimit)) {
            listener.activity.showStoryLimitDialog(listener.purchased);
        }

    }

    StoryCountListener(PurchaseCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancelled(DatabaseError ds) {
    }
}
