package app.zenteno.com.chatmurcianys.activities;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import database.DatabaseErrorInfo;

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
        long v = 0;
        if (mutableData.b() != null) {
            v = (long) mutableData.b();
        }

        v += 50L;
        mutableData.c(v);
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(@Nullable DatabaseErrorInfo databaseError, boolean committed, @Nullable DataSnapshot currentData) {

        purchaseRef.B(purchaseId).B("added").J(true);
        subsActivity.showMessage(subsActivity.getString(R.string.pro_purchased), Toast.LENGTH_LONG);
        subsActivity.playIntroVideo();
    }

}
