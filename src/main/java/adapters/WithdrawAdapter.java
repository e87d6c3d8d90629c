/*
 * Lists Withdraw records in RecyclerView rows built from list_withdrawal, showing an amount, a
 * status and a date. The status has three cases: done, declined (not done but with a nonzero done
 * date), and pending (no done date). A declined row replaces the USD amount with getValue() and
 * adds a ruby icon; done and pending rows show the USD amount with no icon. Each position is its
 * own view type, as in the other adapters.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Withdraw;

import java.util.List;

public class WithdrawAdapter extends RecyclerView.Adapter {

    /**
     * Raw-typed list; bindWithdrawal casts each element to Withdraw.
     */
    private final List withdrawals;
    private final Context context;
    private final WithdrawClickListener clickListener;

    public interface WithdrawClickListener{
    }

    public WithdrawAdapter(List items, Context context, WithdrawClickListener clickListener) {
        this.withdrawals = items;
        this.context = context;
        this.clickListener = clickListener;
    }

    public static class WithdrawViewHolder extends RecyclerView.ViewHolder{

        private final RelativeLayout rootLayout;
        private final ImageView payIcon;
        private final TextView statusText;
        private final TextView amountText;
        private final TextView dateText;

        public WithdrawViewHolder(View view){
            super(view);

            rootLayout = view.findViewById(R.id.wd_rlParent);
            payIcon = view.findViewById(R.id.wd_ivPayIcon);
            statusText = view.findViewById(R.id.wd_tvStatus);
            amountText = view.findViewById(R.id.wd_tvAmount);
            dateText = view.findViewById(R.id.wd_tvDate);
        }
    }

    public void bindWithdrawal(WithdrawViewHolder viewHolder, final int index){

        Withdraw withdraw = (Withdraw) withdrawals.get(index);
        // The USD amount is formatted through the n_usd string resource.
        viewHolder.amountText.setText(context.getString(R.string.n_usd, withdraw.getUsd()));
        // Clears any end drawable first, so only the declined branch below leaves an icon in
        // place.
        viewHolder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

        if(withdraw.isDone()){
            viewHolder.statusText.setText(context.getString(R.string.withdraw_done));
        }else{
            // A done date of 0 means the request was never processed; any other value on an undone
            // record marks it declined.
            if(withdraw.getDoneDate() != 0){
                //Withdraw Had been performed. It's declined
                viewHolder.statusText.setText(context.getString(R.string.withdraw_declined));

                // For declined rows, the text becomes the raw value with a ruby drawable at the
                // end, in place of the USD string.
                viewHolder.amountText.setText(String.valueOf(withdraw.getValue()));
                viewHolder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null,
                        AppCompatResources.getDrawable(context, R.drawable.ic_ruby_12), null
                );
            }else {
                viewHolder.statusText.setText(context.getString(R.string.withdraw_pending));
            }
        }

        // Done rows show their done date; pending and declined rows show the request date, even
        // though declined rows also have a done date.
        String dateStr = AppUtils.formatDate(
                "M/dd hh:mm a",
                withdraw.isDone() ? withdraw.getDoneDate() : withdraw.getDate()
        );

        viewHolder.dateText.setText(dateStr);
    }

    @Override
    public WithdrawViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_withdrawal, parent, false);

        return new WithdrawViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.withdrawals.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position keeps holders per index, so a row is only rebound to the same
        // record slot.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindWithdrawal((WithdrawViewHolder) holder, i);
    }
}
