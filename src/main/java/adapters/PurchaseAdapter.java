/*
 * Displays a list of Purchase records as rows showing the amount, a completed or pending status
 * and a formatted date. Rows in one product group also show an extra description. Rows are bound
 * straight from the list passed in, with no click handling, and PurchaseListener declares no
 * methods.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Purchase;

import java.util.List;

/**
 * The type Purchase adapters.
 */
public class PurchaseAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List purchases;
    /**
     * The Listener.
     */
    private final PurchaseListener listener;

    public PurchaseAdapter(Context context, List purchases, PurchaseListener listener) {
        this.context = context;
        this.purchases = purchases;
        this.listener = listener;
    }

    public void bindPurchase(PurchaseViewHolder holder, int position) {

        // Each item must be a Purchase; any other type fails with a ClassCastException.
        Purchase purchase = (Purchase) this.purchases.get(position);

        holder.valueText.setText(purchase.getValue());
        // isAdded() picks both the status text and its icon: completed with a blue check, or
        // pending with a gray check. The icon goes in the end slot of the relative drawables, so
        // it follows the text in reading direction.
        holder.statusText.setText(purchase.isAdded() ? context.getString(R.string.completed) : context.getString(R.string.pending));
        holder.statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(this.context, purchase.isAdded() ? R.drawable.ic_check_circle_blue_24dp : R.drawable.ic_check_circle_gray_24dp), null);
        // The pattern string and the purchase date are passed to AppUtils.formatDate, and its
        // result is the shown date text.
        holder.dateText.setText(AppUtils.formatDate("M/dd hh:mm a", purchase.getDate()));

        // Only the group id chatm_pro shows the description. A null or different id hides it, and
        // the explicit hide resets a view that an earlier bind may have shown.
        if(purchase.getGroupId() != null && purchase.getGroupId().equals("chatm_pro")){
            holder.descText.setText(context.getString(R.string.chatm_pro));
            holder.descText.setVisibility(View.VISIBLE);
        }
        else{
            holder.descText.setVisibility(View.GONE);
        }
    }


    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_recharge, parent, false);
        return new PurchaseViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView creates a
        // separate holder per position and reuses a holder only for that same position.
        return position;
    }

    @Override
    public int getItemCount() {
        return this.purchases.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPurchase((PurchaseViewHolder) holder, position);
    }

    /**
     * The interface Purchase listener.
     */
    public interface PurchaseListener {

    }

    /**
     * The type Purchase view holder.
     */
    public static class PurchaseViewHolder extends RecyclerView.ViewHolder {
        private final TextView valueText, statusText, dateText, descText;

        /**
         * Instantiates a new Purchase view holder.
         *
         * @param itemView the item view
         */
        public PurchaseViewHolder(View itemView) {
            super(itemView);

            this.valueText = itemView.findViewById(R.id.recharge_tvAmount);
            this.statusText = itemView.findViewById(R.id.recharge_tvToken);
            this.dateText = itemView.findViewById(R.id.recharge_tvDate);
            this.descText = itemView.findViewById(R.id.recharge_tvDesc);
        }
    }
}
