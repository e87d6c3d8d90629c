package app.chat.dialog;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DataSnapshot;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * Second lookup step: a sent request marks the target PENDING, otherwise the received request
 * lookup follows.
 */
class PendingRequestListener implements ValueEventListener {

    final FriendCheckListener checkListener;

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if (snapshot.exists()) {
            // Cached only if absent, so repeated lookups do not add duplicates.
            if (!checkListener.fragment.pendingIds.contains(checkListener.user.getUserId())) {
                checkListener.fragment.pendingIds.add(checkListener.user.getUserId());
            }

            checkListener.statusHolder[0] = FriendStatus.PENDING;
            checkListener.menuItem.setTitle(
                    checkListener.fragment.context.getString(R.string.cancel_request));
            checkListener.menuItem.setVisible(true);
            checkListener.popupMenu.setOnMenuItemClickListener(
                    checkListener.fragment.createMenuListener(
                            checkListener.user, checkListener.role, checkListener.statusHolder[0]));
        } else {
            checkListener
                    .fragment
                    .database
                    .getReference()
                    .child("Users")
                    .child(checkListener.fragment.userId)
                    .child("FriendRequests")
                    .child("Received")
                    .child(checkListener.user.getUserId())
                    .addListenerForSingleValueEvent(new ReceivedRequestListener(this));
        }
    }

    /**
     * A failure ends the chain here, with no status or item listener set by this chain.
     */
    @Override
    public void onCancelled(DatabaseError error) {
    }

    PendingRequestListener(FriendCheckListener checkListener) {
        this.checkListener = checkListener;
    }
}
