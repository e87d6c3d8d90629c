package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import java.util.List;

import kotlin.Pair;

import com.android.billingclient.api.ProductDetails;

/**
 * The type Coin adapters.
 */
public class CoinAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List coins;
    private final CoinClickListener listener;

    /**
     * The purchases argument becomes coins and is kept by reference, not copied.
     */
    public CoinAdapter(List purchases, Context context, CoinClickListener listener) {
        this.coins = purchases;
        this.context = context;
        this.listener = listener;
    }

    public void bindCoin(CoinViewHolder holder, int position) {

        // getFirst() must yield a Long and getSecond() the ProductDetails; any other type throws ClassCastException.
        // A null count shows as the text "null" through String.valueOf.
        Long tokens = (Long) ((Pair)this.coins.get(position)).getFirst();
        ProductDetails skuDetails = (ProductDetails) ((Pair)this.coins.get(position)).getSecond();

        holder.amountText.setText(String.valueOf(tokens));
        // When getOneTimePurchaseOfferDetails() is null, the coin_buy placeholder is filled with an empty string.
        holder.buyButton.setText(this.context.getString(R.string.coin_buy, skuDetails.getOneTimePurchaseOfferDetails() != null ? skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() : ""));
        // The button and the row both call onCoinClick with the same arguments, so either tap has
        // the same effect.
        holder.buyButton.setOnClickListener(v -> onBuyClick(position, skuDetails, v));
        holder.row.setOnClickListener(v -> onRowClick(position, skuDetails, v));
    }

    @Override
    public CoinViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_coin, parent, false);

        return new CoinViewHolder(v);
    }

    private void onBuyClick(int position, ProductDetails skuDetails, View view){
        listener.onCoinClick(position, skuDetails);
    }

    private void onRowClick(int position, ProductDetails skuDetails, View view){
        listener.onCoinClick(position, skuDetails);
    }

    @Override public long getItemId(int position) { return position; }

    /**
     * Each position is its own view type, so holders are never shared between positions.
     */
    @Override public int getItemViewType(int position) { return position; }

    @Override public int getItemCount() { return this.coins.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCoin((CoinViewHolder)holder, position);
    }

    /**
     * The interface Coin click listener.
     */
    public interface CoinClickListener {

        /**
         * On coin package click.
         */
        void onCoinClick(int position, ProductDetails skuDetails);
    }

    /**
     * The type Coin view holder.
     */
    public static class CoinViewHolder extends RecyclerView.ViewHolder {
        private final TextView amountText;
        private final Button buyButton;
        private final LinearLayout row;

        /**
         * Instantiates a new Coin view holder.
         *
         * @param itemView the item view
         */
        public CoinViewHolder(View itemView) {
            super(itemView);

            this.row = itemView.findViewById(R.id.listCoin_llParent);
            this.amountText = itemView.findViewById(R.id.listCoin_tvCoinAmount);
            this.buyButton = itemView.findViewById(R.id.listCoin_btnBuy);
        }
    }
}
