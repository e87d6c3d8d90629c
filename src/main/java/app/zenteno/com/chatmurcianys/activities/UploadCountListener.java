package app.zenteno.com.chatmurcianys.activities;

import com.google.firebase.database.DataSnapshot;

import ye.b_2;
import ye.i_2;

// Listener that counts the user's radios and shows the limit dialog once the limit is reached
class UploadCountListener implements i_2 {
    final PurchaseCheckListener parent;

    UploadCountListener(PurchaseCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            parent.radioCount = dataSnapshot.getChildrenCount();
        } else {
            parent.radioCount = 0;
        }
        if (parent.radioCount >= 2) {
            parent.activity.showUploadLimitDialog(2);
        }
    }

    @Override
    public void onCancelled(b_2 databaseError) {
    }
}
