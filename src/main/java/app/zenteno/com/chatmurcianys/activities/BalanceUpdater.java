/*
 * Atomically adds 50 to a numeric database node through a Firebase transaction. Once the
 * transaction completes, it flags the matching purchase entry as added and has the owning activity
 * show a confirmation and play its video.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.google.firebase.database.DatabaseError;

class BalanceUpdater implements Transaction.Handler {

    final SubsActivity subsActivity;
    final DatabaseReference purchaseRef;
    final String purchaseId;

    BalanceUpdater(SubsActivity subsActivity, DatabaseReference purchaseRef, String purchaseId) {
        this.subsActivity = subsActivity;
        this.purchaseRef = purchaseRef;
        this.purchaseId = purchaseId;
    }

    @NonNull
    @Override
    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
        // A missing node counts as 0, so a first run stores 50 and an existing 120 becomes 170.
        // Firebase may call this again with fresh data if the node changes concurrently, so it
        // must stay free of side effects.
        long v = 0;
        if (mutableData.getValue() != null) {
            v = (long) mutableData.getValue();
        }

        v += 50L;
        mutableData.setValue(v);
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot currentData) {

        // Runs for every outcome, because neither committed nor databaseError is read before the
        // flag is written and the message is shown.
        purchaseRef.child(purchaseId).child("added").setValue(true);
        subsActivity.showMessage(subsActivity.getString(R.string.pro_purchased), Toast.LENGTH_LONG);
        subsActivity.playIntroVideo();
    }

}
