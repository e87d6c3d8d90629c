/*
 * Binds a list of Alert objects to RecyclerView rows built from list_alert, filling an icon,
 * subject, date and message for each. The icon is loaded with Glide when the alert has one;
 * otherwise a local drawable is chosen from the alert's type. Taps on a row's parent layout go to
 * the caller's AlertClickListener along with the row position. getItemViewType returns the
 * position, so each position is its own view type.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Alert;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.bumptech.glide.Glide;

import java.util.List;

public class AlertAdapter extends RecyclerView.Adapter {

    /**
     * Raw-typed list; bindAlert casts each element to Alert, so any other element type throws
     * ClassCastException when its row is bound.
     */
    private final List alerts;
    private final Context context;
    private final AlertClickListener listener;

    public interface AlertClickListener{
        /**
         * Receives the adapter position captured at bind time and the tapped view.
         */
        public void onAlertClick(int alert, View view);
    }

    public AlertAdapter(List items, Context context, AlertClickListener listener) {
        this.alerts = items;
        this.context = context;
        this.listener = listener;
    }

    public static class AlertViewHolder extends RecyclerView.ViewHolder {

        private TextView subText;
        private TextView dateText;
        private TextView msgText;
        private ImageView iconView;
        private LinearLayout parentLayout;

        public AlertViewHolder(View view){
            super(view);

            subText = view.findViewById(R.id.alert_tvSub);
            msgText = view.findViewById(R.id.alert_tvMsg);
            dateText = view.findViewById(R.id.alert_tvDate);
            iconView = view.findViewById(R.id.alert_ivIcon);
            parentLayout = view.findViewById(R.id.alert_llParent);
        }
    }


    public void bindAlert(AlertViewHolder viewHolder, final int i){

        Alert currentAlert = (Alert) alerts.get(i);

        if(currentAlert.getIcon() != null) {

            // Until the load finishes, ic_email is shown; if the load fails, ic_info_gray_24dp
            // replaces it.
            Glide.with(context)
                    .load(currentAlert.getIcon())
                    .error(R.drawable.ic_info_gray_24dp)
                    .placeholder(R.drawable.ic_email)
                    .into(viewHolder.iconView);

        }else {
            // With no icon: a type of exactly "radio" (the match is case-sensitive) gives the
            // tower, any other non-null type gives the person, and a null type gives ic_email.
            if(currentAlert.getType() != null){
                if(currentAlert.getType().equals("radio")){
                    viewHolder.iconView.setImageDrawable(
                            AppCompatResources.getDrawable(context, R.drawable.ic_broadcast_tower)
                    );
                }else
                    viewHolder.iconView.setImageDrawable(
                            AppCompatResources.getDrawable(context, R.drawable.ic_person)
                    );
            }else {
                viewHolder.iconView.setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_email)
                );
            }
        }

        // Subject and message are parsed as HTML, so markup in them is rendered as formatting
        // rather than shown as text.
        viewHolder.subText.setText(Html.fromHtml(currentAlert.getSub()));

        // WithdrawAdapter passes the same pattern, so dates in both lists look alike.
        String dateStr = AppUtils.formatDate(
                "M/dd hh:mm a",
                currentAlert.getDate()
        );

        viewHolder.dateText.setText(dateStr);
        viewHolder.msgText.setText(Html.fromHtml(currentAlert.getMsg()));

        // The lambda captures the position the row was bound with and replaces any listener set on
        // an earlier bind.
        viewHolder.parentLayout.setOnClickListener(view -> onAlertClicked(i, view));
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.list_alert, parent, false);

        return new AlertViewHolder(view);
    }

    private void onAlertClicked(int position, View view){
        this.listener.onAlertClick(position, view);
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when items are inserted, removed or reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position means RecyclerView only reuses a holder for the same index;
        // onCreateViewHolder ignores the type and inflates the same layout for every row.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only creates AlertViewHolder instances.
        bindAlert((AlertViewHolder) holder, i);
    }
}
