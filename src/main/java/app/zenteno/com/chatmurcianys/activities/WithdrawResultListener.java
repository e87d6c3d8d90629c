/*
 * Reports the last step of a withdrawal. When the write of the user id under the withdrawal key
 * finishes, the activity held by the owning BalanceTransactionHandler shows the success alert, or
 * its error state on failure.
 */
package app.zenteno.com.chatmurcianys.activities;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class WithdrawResultListener implements OnCompleteListener {
    @Override
    public void onComplete(@NonNull Task task) {
        if (task.isSuccessful())
            handler.withdrawalActivity.showSuccessAlert();
        else
            handler.withdrawalActivity.showErrorState();
    }

    @NonNull
    final BalanceTransactionHandler handler;

    WithdrawResultListener(@NonNull BalanceTransactionHandler handler)
    {
        this.handler = handler;
    }
}
