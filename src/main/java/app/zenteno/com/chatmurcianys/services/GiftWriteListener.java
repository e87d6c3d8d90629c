package app.zenteno.com.chatmurcianys.services;

import app.zenteno.com.chatmurcianys.classes.Gift;
import app.zenteno.com.chatmurcianys.classes.Note;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.b_2;

class GiftWriteListener implements OnSuccessListener<Void> {
    final MyUploadService service;
    final b_2 senderGiftsRef;
    final String giftKey;
    final Gift gift;
    final b_2 senderBalanceRef;
    final b_2 receiverGiftsRef;
    final b_2 usersRef;
    final b_2 receivedGiftsRef;
    final b_2 receivedCounterRef;
    final Note note;

    GiftWriteListener(MyUploadService service,
                      b_2 senderGiftsRef,
                      String giftKey,
                      Gift gift,
                      b_2 senderBalanceRef,
                      b_2 receiverGiftsRef,
                      b_2 usersRef,
                      b_2 receivedGiftsRef,
                      b_2 receivedCounterRef,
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
        senderGiftsRef.B(giftKey).J(gift.getDate())
                .addOnSuccessListener(new CounterIncrementListener(this))
                .addOnFailureListener(service.failureListener);
    }
}
