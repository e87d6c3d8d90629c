/*
 * Shows stream requests as rows with the requester's name, the request time, a profile image and
 * allow and decline buttons. The allow button is hidden once a request is already allowed, leaving
 * only decline. A button tap passes the row's position to the owning ChatRadioFragment, which
 * handles the request through allowVideoRequest or declineVideoRequest.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Stream;
import app.zenteno.com.chatmurcianys.fragments.ChatRadioFragment;

import com.bumptech.glide.Glide;

import java.util.List;

public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.PermissionViewHolder> {

    private List<Stream> streamReqList;
    private ChatRadioFragment chatRadioFragment;
    private Context context;

    /**
     * The list is kept by reference, so the row count and contents follow changes the caller makes
     * to it once the adapter is notified.
     */
    public PermissionAdapter(List<Stream> streamReqList, Context context, ChatRadioFragment chatRadioFragment) {
        this.streamReqList = streamReqList;
        this.context = context;
        this.chatRadioFragment = chatRadioFragment;
    }

    @NonNull
    @Override
    public PermissionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_permission, parent, false);
        return new PermissionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PermissionViewHolder holder, final int position) {
        Stream stream = streamReqList.get(position);

        // "hh" gives a 12-hour value from 01 to 12 and "a" the AM/PM marker, so 14:05 shows as
        // "02:05 PM".
        holder.tvDate.setText(DateFormat.format("hh:mm a", stream.getDate()));
        holder.tvName.setText(stream.getName());

        // The image loads without size or crop options, unlike the circular images in the online
        // users list.
        if (stream.getProfile_Image() != null) {
            Glide.with(context).load(stream.getProfile_Image()).into(holder.ivProfile);
        } else {
            holder.ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }

        // Allowed requests keep only the decline button visible.
        if (stream.isAllow()) {
            holder.ibAllow.setVisibility(View.GONE);
        } else {
            holder.ibAllow.setVisibility(View.VISIBLE);
        }

        holder.ibDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position this row was bound with, which is its index in streamReqList
                // at bind time.
                chatRadioFragment.declineVideoRequest(position);
            }
        });

        holder.ibAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatRadioFragment.allowVideoRequest(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return streamReqList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is never moved to a different position.
        return position;
    }

    static class PermissionViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvDate;
        private ImageButton ibAllow;
        private ImageButton ibDecline;
        private ImageView ivProfile;

        public PermissionViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.permission_tvName);
            tvDate = itemView.findViewById(R.id.permission_tvDate);
            ibAllow = itemView.findViewById(R.id.permission_ibAllow);
            ibDecline = itemView.findViewById(R.id.permission_ibDecline);
            ivProfile = itemView.findViewById(R.id.permission_ivProfile);
        }
    }
}
