/*
 * Shows a list of MnuOption entries as menu rows and reports taps to a listener by adapter
 * position. Each bind applies only the option fields that are non-zero or non-null. A tap forwards
 * the holder's current position to OnOptionClickListener.
 */
package adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.MnuOption;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter {

    private final List options;
    private final Context context;
    private final OnOptionClickListener listener;

    public interface OnOptionClickListener {

        /**
         * Receives the row's adapter position as read at click time. This is
         * RecyclerView.NO_POSITION if the holder is no longer tied to a position.
         */
        void onOptionSelected(int position);
    }

    static public class MenuViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout parentLayout;
        private final TextView nameText;
        private final ImageView iconView;

        public MenuViewHolder(View itemView){
            super(itemView);

            parentLayout = itemView.findViewById(R.id.mnuList_llParent);
            nameText = itemView.findViewById(R.id.mnuList_tvName);
            iconView = itemView.findViewById(R.id.mnuList_ivIcon);
        }
    }

    public MenuAdapter(List options, Context context, OnOptionClickListener listener){
        this.options = options;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        v = inflater.inflate(R.layout.list_mnu, parent, false);

        return new MenuViewHolder(v);
    }

    /**
     * A zero or null field means not set, and the view keeps what it already shows, which here is
     * the inflated default because holders are reused only for their own position. The icon tint
     * is a color resource resolved through ContextCompat, while the text color is applied as a raw
     * color value.
     */
    public void bindOption(MenuViewHolder holder, int position){
        MnuOption option = (MnuOption) options.get(position);

        if(option.getName() != null)
            holder.nameText.setText(option.getName());

        if(option.getIcon() != 0)
            holder.iconView.setImageResource(option.getIcon());

        if(option.getIconTint() != 0) {
            // mutate gives this background its own drawable state, so the color filter does not
            // tint other views that share the same drawable.
            holder.iconView.getBackground().mutate();
            holder.iconView.getBackground().setColorFilter(ContextCompat.getColor(context, option.getIconTint()), PorterDuff.Mode.SRC_ATOP);
        }

        if(option.getTxtColor() != 0)
            holder.nameText.setTextColor(option.getTxtColor());

        holder.parentLayout.setOnClickListener(v -> onOptionClicked(holder, v));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindOption((MenuViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the position it was
        // created for.
        return position;
    }

    private void onOptionClicked(MenuViewHolder holder, View v){
        listener.onOptionSelected(holder.getAbsoluteAdapterPosition());
    }
}
