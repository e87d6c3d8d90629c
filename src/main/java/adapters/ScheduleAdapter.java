/*
 * Renders schedule entries (Skd objects) as RecyclerView rows with an icon, name, time range, days
 * and an on-air marker, and reports delete and edit taps to an OnItemActionListener by position.
 * Three constructor flags shape binding. With compact, the row keeps the layout's sizing and
 * always shows the days. Without it, the row enlarges the icon, shrinks the text and shows the
 * days only when editable. Editable reveals the delete and edit buttons, and hideEdit hides only
 * the edit button. formatDays is public and static and turns a string of day letters into day
 * names from string resources.
 */
package adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Skd;

import androidx.appcompat.content.res.AppCompatResources;

import app.zenteno.com.chatmurcianys.interfaces.OnItemActionListener;

import java.util.ArrayList;

public class ScheduleAdapter extends RecyclerView.Adapter {

    /**
     * Raw list; bindItem casts each element to Skd, so any other element type throws
     * ClassCastException there.
     */
    private final ArrayList skds;
    private final Context context;
    private final boolean compact;
    private final OnItemActionListener listener;
    /**
     * Not final: the first constructor leaves editable and hideEdit false, and the second leaves
     * hideEdit false.
     */
    private boolean editable;
    private boolean hideEdit;


    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView timeView;
        private final TextView daysView;
        private final TextView onAirView;
        private ImageButton deleteButton;
        private ImageButton editButton;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.skdLst_ivIcon);
            nameView = itemView.findViewById(R.id.skdLst_tvName);
            timeView = itemView.findViewById(R.id.skdLst_tvTime);
            daysView = itemView.findViewById(R.id.skdLst_tvDays);
            onAirView = itemView.findViewById(R.id.skdLst_tvOnAir);
            deleteButton = itemView.findViewById(R.id.skdLst_ibDelete);
            editButton = itemView.findViewById(R.id.skdLst_ibEdit);
        }
    }

    public ScheduleAdapter(ArrayList skds, Context context, boolean compact, OnItemActionListener listener) {
        this.skds = skds;
        this.context = context;
        this.compact = compact;
        this.listener = listener;
    }

    public ScheduleAdapter(ArrayList skds, Context context, boolean compact, boolean editable, OnItemActionListener listener) {
        this.skds = skds;
        this.context = context;
        this.compact = compact;
        this.editable = editable;
        this.listener = listener;
    }

    public ScheduleAdapter(ArrayList skds, Context context, boolean compact, boolean editable, OnItemActionListener listener, boolean hideEdit) {
        this.skds = skds;
        this.context = context;
        this.compact = compact;
        this.editable = editable;
        this.listener = listener;
        this.hideEdit = hideEdit;
    }


    /**
     * Joins the two strings with " - "; a null part appears as "null" through string
     * concatenation.
     */
    private String formatTimeRange(String start, String end) {
        return start + " - " + end;
    }

    /**
     * Reads one letter per day, m, t, w, r, f, s, u for Monday to Sunday, and the match is
     * case-sensitive. Other characters are skipped, and repeated letters produce repeated names.
     * For "mwf" it appends the mon, wed and fri strings, each followed by ", ".
     */
    public static String formatDays(String days, Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < days.length(); i++) {
            switch (String.valueOf(days.charAt(i))) {
                case "m":
                    stringBuilder.append(context.getString(R.string.mon)).append(", ");
                    break;
                case "t":
                    stringBuilder.append(context.getString(R.string.tue)).append(", ");
                    break;
                case "w":
                    stringBuilder.append(context.getString(R.string.wed)).append(", ");
                    break;
                case "r":
                    stringBuilder.append(context.getString(R.string.thu)).append(", ");
                    break;
                case "f":
                    stringBuilder.append(context.getString(R.string.fri)).append(", ");
                    break;
                case "s":
                    stringBuilder.append(context.getString(R.string.sat)).append(", ");
                    break;
                case "u":
                    stringBuilder.append(context.getString(R.string.sun)).append(", ");
                    break;
            }
        }
        // Drops the trailing ", ". If days has no recognised letter the builder is empty, and
        // the result is ""; null days throws at length().
        return stringBuilder.substring(0, Math.max(0, stringBuilder.length() - 2));
    }

    public void bindItem(ScheduleViewHolder holder, final int position) {
        Skd skd = (Skd) skds.get(position);

        // Icon
        if (skd.getIcon() != null)
            com.bumptech.glide.Glide.with(context).load(skd.getIcon()).circleCrop()
                    .placeholder(AppCompatResources.getDrawable(context, R.drawable.ic_image))
                    .error(AppCompatResources.getDrawable(context, R.drawable.ic_image))
                    .into(holder.iconView);
        else
            holder.iconView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image));

        // Name
        holder.nameView.setText(skd.getName());

        // Time
        if (skd.getEnDate() != 0L && skd.getStDate() != 0L) {
            // When either stored date is zero, the raw start and end strings are shown instead.
            // When both are set, they are formatted as 12-hour times with AM/PM.
            String start = AppUtils.formatDate("hh:mm a", skd.getStDate());
            String end = AppUtils.formatDate("hh:mm a", skd.getEnDate());
            holder.timeView.setText(formatTimeRange(start, end));
        } else {
            holder.timeView.setText(formatTimeRange(skd.getStart(), skd.getEnd()));
        }

        // Days
        if (compact)
            holder.daysView.setText(formatDays(skd.getDay(), context));
        else {
            // In the full layout the days text is cleared unless the adapter is editable.
            if (editable)
                holder.daysView.setText(formatDays(skd.getDay(), context));
            else
                holder.daysView.setText("");
            // Converts 60 dp to pixels with rounding. At density 2.0, 60 × 2.0 + 0.5 = 120.5,
            // which truncates to 120 px; at 1.5 it gives 90.5, so 90 px.
            float dp = context.getResources().getDisplayMetrics().density;
            int sizeInDp = 60;
            int sizeInPx = (int) (sizeInDp * dp + 0.5f);
            holder.iconView.getLayoutParams().width = sizeInPx;
            holder.iconView.getLayoutParams().height = sizeInPx;
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.daysView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        // On Air
        holder.onAirView.setVisibility(skd.isOnAir() ? View.VISIBLE : View.GONE);


        // Delete button
        if (editable) {
            // The buttons are only touched when editable; otherwise they keep whatever visibility
            // the layout gives them.
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the position captured at bind time, not the holder's current adapter
                    // position.
                    listener.onDelete(position, holder.deleteButton);
                }
            });

            // Edit button
            holder.editButton.setVisibility(hideEdit ? View.GONE : View.VISIBLE);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onEdit(position, holder.editButton);
                }
            });
        }
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View rowItem = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.list_skd, viewGroup, false);
        return new ScheduleViewHolder(rowItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ScheduleViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        // Counts the list's elements as they stand when RecyclerView asks.
        return skds.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder resized by one bind is only reused at
        // that position.
        return position;
    }
}
