/*
 * Runs after the gift entry is written under the receiver's node, and starts the transaction that
 * credits the ruby field at usersRef/receiverId/ruby.
 */
package app.zenteno.com.chatmurcianys.services;

import com.google.android.gms.tasks.OnSuccessListener;

    class ReceiverRubyListener implements OnSuccessListener<Void> {
        final SenderBalanceTransaction balanceTransaction;

        ReceiverRubyListener(SenderBalanceTransaction balanceTransaction) {
            this.balanceTransaction = balanceTransaction;
        }

        @Override
        public void onSuccess(Void unused) {
            GiftWriteListener gwl = balanceTransaction.counterListener.giftWriteListener;
            // A transaction rather than a plain write, so a concurrent change to ruby is not
            // overwritten.
            gwl.usersRef.child(gwl.gift.getReceiverId())
                    .child("ruby")
                    .runTransaction(new ReceiverRubyTransaction(this));
        }
    }
