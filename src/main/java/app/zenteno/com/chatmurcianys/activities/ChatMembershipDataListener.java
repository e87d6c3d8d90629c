package app.zenteno.com.chatmurcianys.activities;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class ChatMembershipDataListener implements ValueEventListener {
    final ChatNodeCompleteListener outer;

    /**
     * A chat node is deleted first. With no node, admins drop their admins entry and others leave
     * at once. A read error is logged and the chain goes on as with no node, as every other step
     * goes on whatever its result.
     */
    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if (snapshot.exists()) {
            snapshot.getRef().removeValue().addOnCompleteListener(new AdminRemoveCheckListener(this));
        } else {
            leaveWithoutChatNode();
        }
    }

    private void leaveWithoutChatNode() {
        if (outer.outer.outer.isAdmin) {
            outer.outer.outer.activity.database.getReference().child("GroupChats").child(outer.outer.outer.activity.groupId)
                    .child("admins").child(outer.outer.outer.activity.userId).removeValue().addOnCompleteListener(new GroupLeaveReloadListener(this));
        } else {
            outer.outer.outer.activity.leaveGroup();
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.e("ChatMembershipData", "Reading chat membership failed while leaving group: "
                + databaseError.getMessage(), databaseError.toException());
        leaveWithoutChatNode();
    }

    ChatMembershipDataListener(ChatNodeCompleteListener chatNodeCompleteListener) {
        this.outer = chatNodeCompleteListener;
    }
}
