package app.zenteno.com.chatmurcianys.services;

import com.google.firebase.database.a_2;
import com.google.firebase.database.f_2;
import com.google.firebase.database.i_2;

import ye.b_2;

    class SenderBalanceTransaction implements i_2.b_2 {
        final CounterIncrementListener counterListener;

        SenderBalanceTransaction(CounterIncrementListener counterListener) {
            this.counterListener = counterListener;
        }

        @Override
        public i_2.c_2 b(f_2 currentData) {
            GiftWriteListener gwl = counterListener.giftWriteListener;
            long current = currentData.b() != null ? (Long) currentData.b() : 0L;
            currentData.c(current - gwl.gift.getValue());
            return i_2.b(currentData);
        }

        @Override
        public void a(b_2 databaseError, boolean committed, a_2 dataSnapshot) {
            // Phase 3: write gift record in receiver's node
            GiftWriteListener gwl = counterListener.giftWriteListener;
            gwl.receiverGiftsRef.B(gwl.gift.getReceiverId())
                    .B(gwl.giftKey).J(gwl.gift.getDate())
                    .addOnSuccessListener(new ReceiverRubyListener(this))
                    .addOnFailureListener(gwl.service.failureListener);
        }
    }
