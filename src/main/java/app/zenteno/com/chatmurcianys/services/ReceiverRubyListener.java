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
            gwl.usersRef.B(gwl.gift.getReceiverId())
                    .B("ruby")
                    .H(new ReceiverRubyTransaction(this));
        }
    }
