package app.chat.dialog;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DataSnapshot;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * Last lookup step. A received request marks the target RESOLVE; anything else marks it UNKNOWN,
 * so every successful run ends with a status.
 */
class ReceivedRequestListener implements ValueEventListener {

    final PendingRequestListener pendingListener;

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // The id goes into resolveIds once, making later menus for this user skip the lookup.
        if (snapshot.exists()) {
            if (!pendingListener.checkListener.fragment.resolveIds.contains(
                    pendingListener.checkListener.user.getUserId())) {
                pendingListener.checkListener.fragment.resolveIds.add(
                        pendingListener.checkListener.user.getUserId());
            }

            this.pendingListener.checkListener.statusHolder[0] = FriendStatus.RESOLVE;
            this.pendingListener.checkListener.menuItem.setTitle(
                    pendingListener.checkListener.fragment.context.getString(R.string.accept_decline_friend));
        } else {
            // No friend, sent or received entry exists, so the target is cached as UNKNOWN and
            // offered "add friend".
            if (!this.pendingListener.checkListener.fragment.unknownIds.contains(
                    this.pendingListener.checkListener.user.getUserId())) {
                this.pendingListener.checkListener.fragment.unknownIds.add(
                        this.pendingListener.checkListener.user.getUserId());
            }

            this.pendingListener.checkListener.statusHolder[0] = FriendStatus.UNKNOWN;
            this.pendingListener.checkListener.menuItem.setTitle(
                    pendingListener.checkListener.fragment.context.getString(R.string.add_friend));
        }

        // Shared by both branches: the item is shown and the menu listener is rebuilt with the
        // status just stored.
        this.pendingListener.checkListener.menuItem.setVisible(true);
        this.pendingListener.checkListener.popupMenu.setOnMenuItemClickListener(
                this.pendingListener.checkListener.fragment.createMenuListener(
                        this.pendingListener.checkListener.user,
                        this.pendingListener.checkListener.role,
                        this.pendingListener.checkListener.statusHolder[0]));
    }

    /**
     * Failure leaves the status and item listener as they were before this step.
     */
    @Override
    public void onCancelled(DatabaseError error) {
    }

    ReceivedRequestListener(PendingRequestListener pendingListener) {
        this.pendingListener = pendingListener;
    }
}
