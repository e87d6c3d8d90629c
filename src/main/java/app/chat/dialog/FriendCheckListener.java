package app.chat.dialog;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.database.DataSnapshot;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * First step of the friendship lookup for a user in no cached list. It checks for a friend entry
 * and otherwise hands off to PendingRequestListener.
 */
class FriendCheckListener implements ValueEventListener {

    final RolesDialogFragment fragment;
    final User user;
    final FriendStatus[] statusHolder;
    final MenuItem menuItem;
    final PopupMenu popupMenu;
    final DialogRole role;

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // A friend entry makes the target a FRIEND. The id is cached once and the item becomes
        // "unfriend".
        if (snapshot.exists()) {
            if (!fragment.friendIds.contains(user.getUserId())) {
                fragment.friendIds.add(user.getUserId());
            }

            this.statusHolder[0] = FriendStatus.FRIEND;
            this.menuItem.setTitle(fragment.context.getString(R.string.unfriend));
            this.menuItem.setVisible(true);
            this.popupMenu.setOnMenuItemClickListener(
                    fragment.createMenuListener(this.user, this.role, this.statusHolder[0]));
        } else {
            // Without a friend entry the chain continues with the sent request lookup.
            fragment
                    .database
                    .getReference()
                    .child("Users")
                    .child(fragment.userId)
                    .child("FriendRequests")
                    .child("Sent")
                    .child(this.user.getUserId())
                    .addListenerForSingleValueEvent(new PendingRequestListener(this));
        }
    }

    /**
     * On failure nothing is set, so the friend item keeps its resource state and no listener from
     * this chain is installed.
     */
    @Override
    public void onCancelled(DatabaseError error) {
    }

    FriendCheckListener(
            RolesDialogFragment fragment,
            User user,
            FriendStatus[] statusHolder,
            MenuItem menuItem,
            PopupMenu popupMenu,
            DialogRole role) {
        this.fragment = fragment;
        this.user = user;
        this.statusHolder = statusHolder;
        this.menuItem = menuItem;
        this.popupMenu = popupMenu;
        this.role = role;
    }
}
