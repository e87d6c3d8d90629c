/*
 * Binds a list of Stream objects, each a video request, to rows showing name, time and profile
 * picture with allow and decline buttons. Button taps are forwarded to the ChatRadioFragment2
 * together with the row position. Row identity comes straight from positions: the item id and the
 * view type both equal the index.
 */
package adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Stream;

import com.bumptech.glide.Glide;

import app.chat.ui.ChatRadioFragment2;

import java.util.List;

public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.PermissionViewHolder> {
    private List items;
    private Context context;
    private ChatRadioFragment2 listener;

    public PermissionAdapter(List items, Context context, ChatRadioFragment2 listener){
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    /**
     * Because every position has its own view type, a recycled holder is reused only for the same
     * position.
     */
    @Override
    public int getItemViewType(int pos)
    {
        return pos;
    }

    static class PermissionViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView dateView;
        private ImageButton allowButton;
        private ImageButton declineButton;
        private ImageView profileImageView;

        public PermissionViewHolder(View view){
            super(view);

            nameView = (TextView) view.findViewById(R.id.permission_tvName);
            dateView = (TextView) view.findViewById(R.id.permission_tvDate);
            allowButton = view.findViewById(R.id.permission_ibAllow);
            declineButton = view.findViewById(R.id.permission_ibDecline);
            profileImageView = view.findViewById(R.id.permission_ivProfile);
        }
    }

    public void bindPermission(PermissionViewHolder viewHolder, final int pos){
        // The list is raw, so each item is cast to Stream and any other element type would fail
        // here.
        Stream stream = (Stream) items.get(pos);

        // Formats as 12-hour time with AM/PM, so a 14:05 timestamp shows as 02:05 PM.
        viewHolder.dateView.setText(DateFormat.format("hh:mm a", stream.getDate()));
        viewHolder.nameView.setText(stream.getName());

        // A null image falls back to the placeholder drawable; setting it explicitly also replaces
        // a picture left from an earlier bind.
        if(stream.getProfile_Image() != null){
            Glide.with(context).load(stream.getProfile_Image()).into(viewHolder.profileImageView);
        } else {
            viewHolder.profileImageView.setImageResource(R.drawable.ic_user_ph);
        }

        // The allow button is only shown while the request is still pending
        if(stream.isAllow()){
            viewHolder.allowButton.setVisibility(View.GONE);
        } else {
            viewHolder.allowButton.setVisibility(View.VISIBLE);
        }

        // The listeners capture pos as bound here, so a tap reports the position the row had at
        // its last bind.
        viewHolder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.declineVideoRequest(pos);
                }
            });

        viewHolder.allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.allowVideoRequest(pos);
                }
            });
    }

    @Override
    public PermissionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // Passing the parent with attachToRoot false gives the view the RecyclerView's layout
        // params while leaving attachment to the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_permission, viewGroup, false);
        return new PermissionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PermissionAdapter.PermissionViewHolder holder, int position) {
        bindPermission(holder, position);
    }
}
