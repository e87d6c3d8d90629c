/*
 * Last gift stage: it raises the received counter by one in a transaction, then shows the gift
 * toast.
 */
package app.zenteno.com.chatmurcianys.services;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.google.firebase.database.DatabaseError;

    class ReceivedCounterTransaction implements Transaction.Handler {
        final ReceivedFlagListener flagListener;

        ReceivedCounterTransaction(ReceivedFlagListener flagListener) {
            this.flagListener = flagListener;
        }

        @Override
        public Transaction.Result doTransaction(MutableData currentData) {
            // A missing node counts as 0, so the first gift sets it to 1, and a stored 4 becomes
            // 5. A stored value must come back as a Long for the cast to succeed.
            long current = currentData.getValue() != null ? (Long) currentData.getValue() : 0L;
            currentData.setValue(current + 1);
            return Transaction.success(currentData);
        }

        @Override
        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            // The shared GiftWriteListener is reached by walking back through each stage's stored
            // parent.
            GiftWriteListener gwl = flagListener.rubyTransaction.rubyListener.balanceTransaction.counterListener.giftWriteListener;
            // The toast gets the gift value and the note held by GiftWriteListener.
            gwl.service.showGiftToast(gwl.gift.getValue(), gwl.note);
        }
    }
