/*
 * Shows a list of selected users as cards and sends a tap on a card back to the screen that owns
 * the selection. Each constructor stores its owning screen in one of three fields, and the click
 * handler calls the removal method of whichever field is set. setUsersId marks which row belongs
 * to the current user, and that row shows the localized "you" text instead of a name.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddDJActivity;
import app.zenteno.com.chatmurcianys.activities.CreateGroupActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;

import java.util.List;

public class RemovePersonAdapter extends RecyclerView.Adapter<RemovePersonAdapter.PresenterViewHolder> {

    private List<User> user;
    private final Context context;
    private String userId;
    private AddDJActivity addDJActivity;
    private CreateGroupActivity createGroupActivity;
    private ReceivingActivity receivingActivity;

    /**
     * Accepts any Context but casts it to AddDJActivity, so passing any other type throws
     * ClassCastException. The list is kept by reference, so changes made to it by the caller are
     * what getItemCount and onBindViewHolder see.
     */
    public RemovePersonAdapter(List<User> user, Context context) {
        this.user = user;
        this.context = context;
        addDJActivity = (AddDJActivity) context;
    }

    public RemovePersonAdapter(List<User> user, CreateGroupActivity context) {
        this.user = user;
        this.context = context;
        createGroupActivity = context;
    }

    public RemovePersonAdapter(List<User> user, ReceivingActivity context) {
        this.user = user;
        this.context = context;
        receivingActivity = context;
    }

    /**
     * Can be called after construction. Until then userId is null, the equality test in
     * onBindViewHolder never matches, and every row shows its real name.
     */
    public void setUsersId(String userId) {
        this.userId = userId;
    }

    @NonNull
    @Override
    public PresenterViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_short_profile_item, parent, false);
        return new PresenterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PresenterViewHolder holder, int position) {
        final User user = this.user.get(position);
        // getUserId() must not be null here, because equals is called on it.
        if (user.getUserId().equals(userId)) {
            holder.tvName.setText(context.getString(R.string.you));
        } else {
            holder.tvName.setText(user.getName());
        }
        // Without a profile image URL the placeholder is set explicitly, so a recycled card does
        // not just keep the picture it showed before.
        if (user.getProfile_Image() != null) {
            Glide.with(context).load(user.getProfile_Image()).into(holder.ivProfile);
        } else {
            holder.ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each constructor sets exactly one of these three fields, so only one removal
                // method runs. The user passed is the one captured when this position was bound.
                if (addDJActivity != null) {
                    addDJActivity.removeSelection(user);
                } else if (createGroupActivity != null) {
                    createGroupActivity.removeSelectedMember(user);
                } else if (receivingActivity != null) {
                    receivingActivity.removeSelection(user);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return user.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class PresenterViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        ImageButton ibRemovePerson;
        ImageView ivProfile;
        CardView cardView;

        PresenterViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.listProfile_cvParent);
            tvName = itemView.findViewById(R.id.listProfile_tvName);
            ivProfile = itemView.findViewById(R.id.listProfile_imageView);
            ibRemovePerson = itemView.findViewById(R.id.listProfile_ibRemove);
            // The remove icon is made non-clickable so it does not consume the tap. Removal is
            // handled only by the card's listener.
            ibRemovePerson.setClickable(false);
        }

    }

}
