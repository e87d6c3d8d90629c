/*
 * Renders schedule entries in one of two layouts, each with an icon, name, time range, days and an
 * on-air badge, and reports delete and edit taps to an OnItemActionListener by position. isFullSkd
 * keeps the full layout. Otherwise each row is shrunk to a compact size, and the days line is
 * filled only when isUserSkd is set. isUserSkd also reveals the delete and edit buttons and
 * attaches their listeners. formatDays is static and needs only a Context, not an adapter
 * instance.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Skd;
import app.zenteno.com.chatmurcianys.interfaces.OnItemActionListener;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SkdAdapter extends RecyclerView.Adapter<SkdAdapter.SkdViewHolder> {

    private final ArrayList<Skd> skdList;
    private final Context context;
    private final boolean isFullSkd;
    private final OnItemActionListener onItemActionListener;
    private boolean isUserSkd;

    /**
     * isUserSkd keeps its default of false here, so this adapter never makes the delete and edit
     * buttons visible or attaches their listeners.
     */
    public SkdAdapter(ArrayList<Skd> skdList, Context context, boolean isFullSkd, OnItemActionListener onItemActionListener) {
        this.skdList = skdList;
        this.context = context;
        this.isFullSkd = isFullSkd;
        this.onItemActionListener = onItemActionListener;
    }

    public SkdAdapter(ArrayList<Skd> skdList, Context context, boolean isFullSkd, boolean isUserSkd, OnItemActionListener onItemActionListener) {
        this.skdList = skdList;
        this.context = context;
        this.isFullSkd = isFullSkd;
        this.isUserSkd = isUserSkd;
        this.onItemActionListener = onItemActionListener;
    }

    @NonNull
    @Override
    public SkdViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_skd, parent, false);
        return new SkdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SkdViewHolder holder, final int pos) {
        Skd skd = skdList.get(pos);

        // Glide shows the generic image while loading and on failure. A missing icon URL sets that
        // same image directly, so every row ends with some icon.
        if (skd.getIcon() != null) {
            Glide.with(context).load(skd.getIcon()).circleCrop()
                    .placeholder(AppCompatResources.getDrawable(context, R.drawable.ic_image))
                    .error(AppCompatResources.getDrawable(context, R.drawable.ic_image)).into(holder.ivIcon);
        } else {
            holder.ivIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image));
        }
        holder.tvName.setText(skd.getName());
        holder.tvTime.setText(formatTime(skd.getStart(), skd.getEnd()));

        if (isFullSkd) {
            holder.tvDays.setText(formatDays(skd.getDay(), context));
        } else {
            if (isUserSkd) {
                holder.tvDays.setText(formatDays(skd.getDay(), context));
            } else {
                holder.tvDays.setText("");
            }
            // Converts 60dp to pixels, adding 0.5 before truncation to round to the nearest pixel.
            // At density 2.0 this gives 120.5, stored as 120; at 1.5 it gives 90.5, stored as 90.
            float factor = context.getResources().getDisplayMetrics().density;
            int PX = (int) (60.0f * factor + 0.5f);
            holder.ivIcon.getLayoutParams().width = PX;
            holder.ivIcon.getLayoutParams().height = PX;
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.tvDays.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        // The badge is set both ways on every bind, so a rebound holder always reflects the item's
        // current on-air flag.
        if (skd.isOnAir()) {
            holder.tvOnAir.setVisibility(View.VISIBLE);
        } else {
            holder.tvOnAir.setVisibility(View.GONE);
        }

        if (isUserSkd) {
            holder.ibDelete.setVisibility(View.VISIBLE);
            holder.ibDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the position captured at bind time, which is an index into skdList,
                    // together with the tapped button view.
                    onItemActionListener.onDelete(pos, holder.ibDelete);
                }
            });
            holder.ibEdit.setVisibility(View.VISIBLE);
            holder.ibEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemActionListener.onEdit(pos, holder.ibEdit);
                }
            });
        }
    }

    private String formatTime(String start, String end) {
        return start + " - " + end;
    }

    /**
     * Builds a comma-separated list of localized day names from a string of day letters. The
     * letters m, t, w, r, f, s and u map to the mon, tue, wed, thu, fri, sat and sun string
     * resources, and any other character is skipped. Input order is kept and repeats are not
     * removed, so "mm" yields the Monday text twice. strDays must not be null, because length() is
     * called on it.
     */
    public static String formatDays(String strDays, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < strDays.length(); i++) {
            switch (String.valueOf(strDays.charAt(i))) {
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
        // Every appended name is followed by ", ", so a length under 2 means no letter matched, as
        // with "" or "xyz". Returning early avoids a negative substring end. For "mw" the builder
        // holds "<mon>, <wed>, " and trimming two characters leaves "<mon>, <wed>".
        if (stringBuilder.length() < 2) {
            return "";
        }
        // To remove the last ", "
        return stringBuilder.substring(0, stringBuilder.length() - 2);
    }

    @Override
    public int getItemCount() {
        return skdList.size();
    }

    /**
     * Ids equal positions, so an item's id changes when items before it are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives every row its own view type. RecyclerView therefore reuses a
     * holder only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public static class SkdViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivIcon;
        private final TextView tvName;
        private final TextView tvTime;
        private final TextView tvDays;
        private final TextView tvOnAir;
        private ImageButton ibDelete;
        private ImageButton ibEdit;

        public SkdViewHolder(View view) {
            super(view);
            ivIcon = view.findViewById(R.id.skdLst_ivIcon);
            tvName = view.findViewById(R.id.skdLst_tvName);
            tvTime = view.findViewById(R.id.skdLst_tvTime);
            tvDays = view.findViewById(R.id.skdLst_tvDays);
            tvOnAir = view.findViewById(R.id.skdLst_tvOnAir);
            ibDelete = view.findViewById(R.id.skdLst_ibDelete);
            ibEdit = view.findViewById(R.id.skdLst_ibEdit);
        }
    }
}
