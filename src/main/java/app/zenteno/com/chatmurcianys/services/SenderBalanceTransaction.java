/*
 * Deducts the gift value from the sender's balance in a transaction. Once that commits, it writes
 * the gift's date under the receiver's gift list, which leads on to crediting the receiver.
 */
package app.zenteno.com.chatmurcianys.services;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.google.firebase.database.DatabaseError;

    class SenderBalanceTransaction implements Transaction.Handler {
        final CounterIncrementListener counterListener;

        SenderBalanceTransaction(CounterIncrementListener counterListener) {
            this.counterListener = counterListener;
        }

        @Override
        public Transaction.Result doTransaction(MutableData currentData) {
            GiftWriteListener gwl = counterListener.giftWriteListener;
            // An absent balance counts as 0; with 500 stored and a gift value of 120, the result
            // is 380. The database may rerun this with fresher data, so it works only from
            // currentData.
            long current = currentData.getValue() != null ? (Long) currentData.getValue() : 0L;
            currentData.setValue(current - gwl.gift.getValue());
            return Transaction.success(currentData);
        }

        @Override
        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            // Phase 3: write gift record in receiver's node
            GiftWriteListener gwl = counterListener.giftWriteListener;
            // An error is forwarded to the failure listener and an uncommitted run returns
            // quietly; in both cases no receiver step runs.
            if (databaseError != null || !committed) {
                if (databaseError != null) {
                    gwl.service.failureListener.onFailure(databaseError.toException());
                }
                return;
            }
            // The gift date is stored at receiverGiftsRef/receiverId/giftKey, mirroring the sender
            // entry.
            gwl.receiverGiftsRef.child(gwl.gift.getReceiverId())
                    .child(gwl.giftKey).setValue(gwl.gift.getDate())
                    .addOnSuccessListener(new ReceiverRubyListener(this))
                    .addOnFailureListener(gwl.service.failureListener);
        }
    }
