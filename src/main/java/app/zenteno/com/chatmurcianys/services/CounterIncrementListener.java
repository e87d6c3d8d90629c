/*
 * Runs once the gift date is stored under the sender's gifts node, then starts the balance
 * transaction, passing itself so every later stage can reach the shared gift data.
 */
package app.zenteno.com.chatmurcianys.services;

import com.google.android.gms.tasks.OnSuccessListener;

// Phase 2: deduct the gift value from the sender's balance
class CounterIncrementListener implements OnSuccessListener<Void> {
    final GiftWriteListener giftWriteListener;

    CounterIncrementListener(GiftWriteListener giftWriteListener) {
        this.giftWriteListener = giftWriteListener;
    }

    @Override
    public void onSuccess(Void unused) {
        // SenderBalanceTransaction keeps this listener so it can walk back to giftWriteListener.
        giftWriteListener.senderBalanceRef.runTransaction(new SenderBalanceTransaction(this));
    }
}
