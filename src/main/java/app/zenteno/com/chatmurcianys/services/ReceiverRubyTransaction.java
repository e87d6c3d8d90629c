package app.zenteno.com.chatmurcianys.services;

import com.google.firebase.database.a_2;
import com.google.firebase.database.f_2;
import com.google.firebase.database.i_2;

import ye.b_2;

    class ReceiverRubyTransaction implements i_2.b_2 {
        final ReceiverRubyListener rubyListener;

        ReceiverRubyTransaction(ReceiverRubyListener rubyListener) {
            this.rubyListener = rubyListener;
        }

        @Override
        public i_2.c_2 b(f_2 currentData) {
            GiftWriteListener gwl = rubyListener.balanceTransaction.counterListener.giftWriteListener;
            long current = currentData.b() != null ? (Long) currentData.b() : 0L;
            currentData.c(current + gwl.gift.getValue());
            return i_2.b(currentData);
        }

        @Override
        public void a(b_2 databaseError, boolean committed, a_2 dataSnapshot) {
            // Phase 5: mark the gift as received
            GiftWriteListener gwl = rubyListener.balanceTransaction.counterListener.giftWriteListener;
            gwl.receivedGiftsRef.B(gwl.giftKey).B("received").J(true)
                    .addOnSuccessListener(new ReceivedFlagListener(this))
                    .addOnFailureListener(gwl.service.failureListener);
        }
    }
