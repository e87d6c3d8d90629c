/*
 * Finishes removing a favorite once the database delete succeeds. It calls AppUtils.saveString
 * with the user and radio ids and shows a toast. It then turns the menu item back into an
 * add-to-favorites action and asks MyUploadService to unsubscribe from the radio's live topic.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class RemoveFavoriteCompleteListener implements OnCompleteListener {
    final RemoveFavoriteClickListener outer;

    @Override
    public void onComplete(Task task) {
        // A failed delete stops here, so the menu item keeps its current look and no unsubscribe
        // is sent.
        if (!task.isSuccessful())
            return;
        // The key is the two ids joined together; for example, userId u1 and radioId r1 give u1r1.
        AppUtils.saveString(outer.activity, outer.activity.userId + outer.activity.radioId);
        Toast.makeText(outer.activity, outer.activity.getString(R.string.removed_from_favorites), Toast.LENGTH_LONG).show();
        outer.item.setIcon(R.drawable.ic_gray_heart);
        outer.item.setTitle(outer.activity.getString(R.string.add_to_favorites));
        outer.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Example: radioId abc gives the topic liveabc.
        String topic = "live" + outer.activity.radioId;
        outer.activity.startService(new Intent(outer.activity, MyUploadService.class)
                .setAction("action_unsubscribe")
                .putExtra("subLiveRadio", true)
                .putExtra("userId", outer.activity.userId)
                .putExtra("radioId", outer.activity.radioId)
                .putExtra("like", true)
                .putExtra("id", topic));
    }

    RemoveFavoriteCompleteListener(RemoveFavoriteClickListener removeFavoriteClickListener) {
        this.outer = removeFavoriteClickListener;
    }
}
