/*
 * Shows a list of Alert items as list_alert rows in a RecyclerView and reports row taps to the
 * owner through OnItemClickListener. The list, context and listener are fixed at construction. For
 * each position, onBindViewHolder picks an icon, renders the subject and message as HTML and
 * formats the date. The adapter reads the list but never edits it, so the owner must notify the
 * adapter after changing the list.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Alert;
import app.zenteno.com.chatmurcianys.classes.Common;

import com.bumptech.glide.Glide;

import java.util.List;

public class AlertAdapter extends RecyclerView.Adapter<AlertAdapter.AlertViewHolder> {
    /**
     * Kept as the caller's own list, not copied; getItemCount and onBindViewHolder read it
     * directly.
     */
    private final List<Alert> alertList;
    private final Context context;
    private final OnItemClickListener onItemClickListener;

    public AlertAdapter(List<Alert> alertList, Context context, OnItemClickListener onItemClickListener){
        this.alertList = alertList;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_alert,parent,false);

        return new AlertAdapter.AlertViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, @SuppressLint("RecyclerView") int position) {
        Alert currentAlert = alertList.get(position);

        // The icon is chosen in order. A non-null icon URL is loaded by Glide, which shows the
        // email icon while loading and the gray info icon on failure. Otherwise a type of "radio"
        // gets the tower icon, any other non-null type gets the person icon, and no type at all
        // gets the email icon.
        if(currentAlert.getIcon() != null){
            Glide.with(context).load(currentAlert.getIcon()).error(R.drawable.ic_info_gray_24dp).placeholder(R.drawable.ic_email).into(holder.ivIcon);
        } else if (currentAlert.getType() != null) {
            if(currentAlert.getType().equals("radio")){
                holder.ivIcon.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_broadcast_tower));
            }else{
                holder.ivIcon.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_person));
            }
        }else{
            holder.ivIcon.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_email));
        }

        // Subject and message may carry HTML markup, which Html.fromHtml turns into styled text.
        // The date goes to Common.getFormatDate with a month/day plus hour:minute and AM/PM
        // pattern.
        holder.tvSub.setText(Html.fromHtml(currentAlert.getSub()));
        holder.tvDate.setText(Common.getFormatDate("M/dd hh:mm a",currentAlert.getDate()));
        holder.tvMsg.setText(Html.fromHtml(currentAlert.getMsg()));
        // The lambda captures the position from bind time, so the listener receives the index the
        // row had when it was bound.
        holder.llParent.setOnClickListener(view -> onItemClickListener.onItemClick(position,view));
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);

    }

    public static class AlertViewHolder extends RecyclerView.ViewHolder{
        private TextView tvSub;
        private TextView tvMsg;
        private TextView tvDate;
        private ImageView ivIcon;
        private LinearLayout llParent;

        public AlertViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSub = itemView.findViewById(R.id.alert_tvSub);
            tvMsg = itemView.findViewById(R.id.alert_tvMsg);
            tvDate = itemView.findViewById(R.id.alert_tvDate);
            ivIcon = itemView.findViewById(R.id.alert_ivIcon);
            llParent = itemView.findViewById(R.id.alert_llParent);
        }
    }

    @Override
    public int getItemCount() {
        return alertList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
