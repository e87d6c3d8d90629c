/*
 * Dialog click that removes a radio from favorites. It clears the activity's isFavorite flag and
 * radioState and notifies onFavoriteChanged, all before deleting Favorite Radios/<radioId> under
 * userRef.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.DialogInterface;
import android.view.MenuItem;

class RemoveFavoriteClickListener implements DialogInterface.OnClickListener {
    final ChatRadioActivities activity;
    final MenuItem item;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.isFavorite = false;
        activity.radioState.setFavorite(false);
        activity.onFavoriteChanged(false);
        // The menu item is passed on so the completion step can restyle it.
        activity.userRef.child("Favorite Radios").child(activity.radioId).removeValue().addOnCompleteListener(new RemoveFavoriteCompleteListener(this));
    }

    RemoveFavoriteClickListener(ChatRadioActivities chatRadioActivities, MenuItem menuItem) {
        this.activity = chatRadioActivities;
        this.item = menuItem;
    }
}
