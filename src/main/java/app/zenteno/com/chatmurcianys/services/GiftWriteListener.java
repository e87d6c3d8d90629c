/*
 * Holds every reference and value a gift transfer needs, and starts the chain of database steps
 * that carries it out: sender gift entry, sender balance deduction, receiver gift entry, receiver
 * ruby credit, received flag, received counter, then a toast. Each later stage keeps a reference
 * to the stage before it, so all of them read this object's fields instead of copying them. Every
 * setValue step reports failure to service.failureListener, and the chain only moves on after
 * success.
 */
package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.Gift;
import app.zenteno.com.chatmurcianys.classes.Note;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;

class GiftWriteListener implements OnSuccessListener<Void> {
    final MyUploadService service;
    /**
     * Parent of the sender's gift entries; the gift's date is stored under giftKey here.
     */
    final DatabaseReference senderGiftsRef;
    final String giftKey;
    final Gift gift;
    /**
     * Holds the sender's balance as a whole number, lowered by the gift value in a transaction.
     */
    final DatabaseReference senderBalanceRef;
    /**
     * Parent keyed first by receiver id, then by giftKey.
     */
    final DatabaseReference receiverGiftsRef;
    final DatabaseReference usersRef;
    /**
     * Entry giftKey here gets a child received set to true after the receiver is credited.
     */
    final DatabaseReference receivedGiftsRef;
    /**
     * Whole-number counter raised by one once the received flag is written.
     */
    final DatabaseReference receivedCounterRef;
    /**
     * Passed with the gift value to showGiftToast at the end of the chain.
     */
    final Note note;

    GiftWriteListener(MyUploadService service,
                      DatabaseReference senderGiftsRef,
                      String giftKey,
                      Gift gift,
                      DatabaseReference senderBalanceRef,
                      DatabaseReference receiverGiftsRef,
                      DatabaseReference usersRef,
                      DatabaseReference receivedGiftsRef,
                      DatabaseReference receivedCounterRef,
                      Note note) {
        this.service = service;
        this.senderGiftsRef = senderGiftsRef;
        this.giftKey = giftKey;
        this.gift = gift;
        this.senderBalanceRef = senderBalanceRef;
        this.receiverGiftsRef = receiverGiftsRef;
        this.usersRef = usersRef;
        this.receivedGiftsRef = receivedGiftsRef;
        this.receivedCounterRef = receivedCounterRef;
        this.note = note;
    }

    @Override
    public void onSuccess(Void unused) {
        // The gift date, not the Gift object, is stored as the entry value, and nothing downstream
        // starts until this write succeeds.
        senderGiftsRef.child(giftKey).setValue(gift.getDate())
                .addOnSuccessListener(new CounterIncrementListener(this))
                .addOnFailureListener(service.failureListener);
    }
}
