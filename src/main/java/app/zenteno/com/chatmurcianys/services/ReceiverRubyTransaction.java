/*
 * Credits the gift value to the receiver's ruby count, then, if that commits, marks the gift as
 * received.
 */
package app.zenteno.com.chatmurcianys.services;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.google.firebase.database.DatabaseError;

    class ReceiverRubyTransaction implements Transaction.Handler {
        final ReceiverRubyListener rubyListener;

        ReceiverRubyTransaction(ReceiverRubyListener rubyListener) {
            this.rubyListener = rubyListener;
        }

        @Override
        public Transaction.Result doTransaction(MutableData currentData) {
            GiftWriteListener gwl = rubyListener.balanceTransaction.counterListener.giftWriteListener;
            // Missing ruby counts as 0; with 50 stored and a gift value of 120, the new value is
            // 170. The database may call this again with fresher data, so it only adds to what it
            // is given.
            long current = currentData.getValue() != null ? (Long) currentData.getValue() : 0L;
            currentData.setValue(current + gwl.gift.getValue());
            return Transaction.success(currentData);
        }

        @Override
        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            // Phase 5: mark the gift as received
            GiftWriteListener gwl = rubyListener.balanceTransaction.counterListener.giftWriteListener;
            // A database error goes to the shared failure listener and stops the chain.
            if (databaseError != null) {
                gwl.service.failureListener.onFailure(databaseError.toException());
                return;
            }
            // An uncommitted transaction stops the chain quietly, and the received flag is not
            // written.
            if (!committed) {
                return;
            }
            // The flag is a child of giftKey under receivedGiftsRef, not keyed by receiver id.
            gwl.receivedGiftsRef.child(gwl.giftKey).child("received").setValue(true)
                    .addOnSuccessListener(new ReceivedFlagListener(this))
                    .addOnFailureListener(gwl.service.failureListener);
        }
    }
