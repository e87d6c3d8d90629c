/*
 * Lists Gift records as rows showing a name, the gift value and a formatted date. One adapter
 * serves both directions: showSender decides whether the name column shows the sender or the
 * receiver. Binding reads the caller's list by index, so changes to that list need a matching
 * notify call.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Gift;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class GiftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Gift> gifts;
    private final Context context;
    private final GiftListener listener;
    /**
     * True shows who sent each gift and false shows who received it. The choice is fixed for the
     * adapter's lifetime.
     */
    private final boolean showSender;

    public GiftAdapter(List<Gift> gifts, GiftListener listener, Context context, boolean showSender) {
        this.gifts = gifts;
        this.listener = listener;
        this.context = context;
        this.showSender = showSender;
    }

    public void bindGift(GiftViewHolder holder, int pos) {
        Gift gift = gifts.get(pos);
        if (showSender)
            holder.senderName.setText(gift.getSender());
        else
            holder.senderName.setText(gift.getReceiverName());

        // Formats with the same M/dd hh:mm a pattern the friends list uses, giving text such as
        // 3/07 09:15 PM.
        holder.dateView.setText(AppUtils.formatDate("M/dd hh:mm a", gift.getDate()));
        // The value is shown as plain decimal text, so 25 becomes "25".
        holder.amountView.setText(String.valueOf(gift.getValue()));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_gift, parent, false);
        return new GiftViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        bindGift((GiftViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so holders are never shared between rows, even
        // though only one layout exists.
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

    public interface GiftListener {
    }

    public static class GiftViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout parent;
        private TextView senderName;
        private TextView amountView;
        private TextView dateView;

        public GiftViewHolder(@NonNull View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.gift_rlParent);
            senderName = itemView.findViewById(R.id.gift_tvName);
            amountView = itemView.findViewById(R.id.gift_tvAmount);
            dateView = itemView.findViewById(R.id.gift_tvDate);

        }
    }
}
