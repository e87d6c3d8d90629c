/*
 * A Firebase transaction handler that adds a purchased coin amount to the balance node, then flags
 * the purchase record and notifies the user through the dialog.
 */
package app.chat.dialog;

import android.widget.Toast;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.google.firebase.database.DatabaseError;

class CoinPurchaseCallback implements Transaction.Handler {

    final CoinListDialog dialog;
    final long amount;
    final String key;

    CoinPurchaseCallback(CoinListDialog dialog, long amount, String key) {
        this.dialog = dialog;
        this.amount = amount;
        this.key = key;
    }

    @NonNull
    @Override
    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
        // A missing balance counts as 0: a stored 120 plus an amount of 50 writes 170, and the
        // handler may run again on fresh data.
        long val = 0;

        if (mutableData.getValue() != null) {
            val = (long) mutableData.getValue();
        }

        mutableData.setValue(amount + val);
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
        // Sets added=true on the record written under this push key in savePurchaseRecord.
        dialog.purchaseRef.child(key).child("added").setValue(true);
        dialog.showMessage(dialog.context.getString(R.string.coins_purchased, amount), Toast.LENGTH_LONG);
        dialog.playSound();
    }

}
