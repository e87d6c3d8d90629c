package app.zenteno.com.chatmurcianys.activities;

import com.google.firebase.database.DataSnapshot;

import ye.i_2;

/**
 * Reads the story count, where a missing value counts as 0. The limit dialog appears once the
 * count reaches storyLimit: with the default 10, ten stories already trigger it.
 */
class StoryCountListener implements i_2 {
    final PurchaseCheckListener listener;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        if (dataSnapshot.c() && dataSnapshot.h() != null)
            listener.activity.totalStories = (Long) dataSnapshot.h();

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
    public void onCancelled(ye.b_2 ds) {
    }
}
