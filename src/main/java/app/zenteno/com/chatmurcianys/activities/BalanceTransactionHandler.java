/*
 * Runs the balance debit for a withdrawal that WithdrawalActivity has already saved. The
 * transaction subtracts the withdrawal value from the user's balance node. Only after it commits
 * is the user id written under the withdrawal key in wdRef, and WithdrawResultListener reports how
 * that write ends.
 */
package app.zenteno.com.chatmurcianys.activities;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.google.firebase.database.DatabaseError;

class BalanceTransactionHandler implements Transaction.Handler {
    @NonNull
    final WithdrawalActivity withdrawalActivity;
    @NonNull
    final String withdrawKey;

    @Override
    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot snapshot) {
        // committed is false both on a database error and on an aborted transaction, and both
        // cases show the same error state.
        if (committed)
            withdrawalActivity.wdRef
                    .child(withdrawKey)
                    .setValue(withdrawalActivity.userId)
                    .addOnCompleteListener(new WithdrawResultListener(this));
        else
            withdrawalActivity.showErrorState();
    }

    @NonNull
    @Override
    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
        // An absent node counts as 0. With 7500 stored and a withdrawal value of 5000, 2500 is
        // written back.
        long value = mutableData.getValue() != null ? (long) mutableData.getValue() : 0;
        mutableData.setValue(value -= withdrawalActivity.withdraw.getValue());
        return Transaction.success(mutableData);
    }

    BalanceTransactionHandler(@NonNull WithdrawalActivity withdrawalActivity, @NonNull String key)
    {
        this.withdrawalActivity = withdrawalActivity; withdrawKey = key;
    }
}
