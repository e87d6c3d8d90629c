/*
 * Shows one row per Gift, with getSender() in the name column and getValue() in the count column.
 * The caller's list is read by index at bind time, so it has to be changed together with a notify
 * call.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Gift;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class GiftCountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Gift> gifts;
    private GiftAdapter.GiftListener listener;
    private Context context;

    public GiftCountAdapter(List<Gift> gifts, Context context, GiftAdapter.GiftListener listener) {
        this.gifts = gifts;
        this.context = context;
        this.listener = listener;
    }

    /**
     * pos comes from RecyclerView and stays below getItemCount(). A value of 7 is shown as "7".
     */
    public void bindGiftCount(GiftCountViewHolder holder, int pos) {

        Gift gift = gifts.get(pos);
        holder.nameView.setText(gift.getSender());
        holder.countView.setText(String.valueOf(gift.getValue()));
    }

    @NotNull
    @Override
    public GiftCountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_gift_count, parent, false);
        return new GiftCountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        bindGiftCount((GiftCountViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct view type per position keeps holders tied to their own rows.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    public static class GiftCountViewHolder extends RecyclerView.ViewHolder {
        /**
         * Binding never changes the icon view, so each row keeps the image its layout gives it.
         */
        private final ImageView iconView;
        private final TextView nameView, countView;

        public GiftCountViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.giftCount_ivGift);
            nameView = itemView.findViewById(R.id.giftCount_tvName);
            countView = itemView.findViewById(R.id.giftCount_tvCount);
        }
    }
}
