/*
 * Runs once the gift entry's received child is set to true, and starts the counter transaction at
 * receivedCounterRef. It passes itself so the final stage can walk back to the gift data.
 */
package app.zenteno.com.chatmurcianys.services;

import com.google.android.gms.tasks.OnSuccessListener;

    class ReceivedFlagListener implements OnSuccessListener<Void> {
        final ReceiverRubyTransaction rubyTransaction;

        ReceivedFlagListener(ReceiverRubyTransaction rubyTransaction) {
            this.rubyTransaction = rubyTransaction;
        }

        @Override
        public void onSuccess(Void unused) {
            GiftWriteListener gwl = rubyTransaction.rubyListener.balanceTransaction.counterListener.giftWriteListener;
            gwl.receivedCounterRef.runTransaction(new ReceivedCounterTransaction(this));
        }
    }
