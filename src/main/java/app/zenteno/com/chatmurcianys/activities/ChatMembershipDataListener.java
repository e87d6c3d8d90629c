package app.zenteno.com.chatmurcianys.activities;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class ChatMembershipDataListener implements ValueEventListener {
    final ChatNodeCompleteListener outer;

    /**
     * A chat node is deleted first. With no node, admins drop their admins entry and others leave
     * at once. onCancelled is empty, so a read error stops the chain before leaveGroup.
     */
    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if (snapshot.exists()) {
            snapshot.getRef().removeValue().addOnCompleteListener(new AdminRemoveCheckListener(this));
        } else if (outer.outer.outer.isAdmin) {
            outer.outer.outer.activity.database.getReference().child("GroupChats").child(outer.outer.outer.activity.groupId)
                    .child("admins").child(outer.outer.outer.activity.userId).removeValue().addOnCompleteListener(new GroupLeaveReloadListener(this));
        } else {
            outer.outer.outer.activity.leaveGroup();
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseErrorInfo) {
    }

    ChatMembershipDataListener(ChatNodeCompleteListener chatNodeCompleteListener) {
        this.outer = chatNodeCompleteListener;
    }
}
