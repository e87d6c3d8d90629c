package app.zenteno.com.chatmurcianys.services;

import com.google.firebase.database.a_2;
import com.google.firebase.database.f_2;
import com.google.firebase.database.i_2;

import ye.b_2;

    class ReceivedCounterTransaction implements i_2.b_2 {
        final ReceivedFlagListener flagListener;

        ReceivedCounterTransaction(ReceivedFlagListener flagListener) {
            this.flagListener = flagListener;
        }

        @Override
        public i_2.c_2 b(f_2 currentData) {
            long current = currentData.b() != null ? (Long) currentData.b() : 0L;
            currentData.c(current + 1);
            return i_2.b(currentData);
        }

        @Override
        public void a(b_2 databaseError, boolean committed, a_2 dataSnapshot) {
            GiftWriteListener gwl = flagListener.rubyTransaction.rubyListener.balanceTransaction.counterListener.giftWriteListener;
            gwl.service.showGiftToast(gwl.gift.getValue(), gwl.note);
        }
    }
