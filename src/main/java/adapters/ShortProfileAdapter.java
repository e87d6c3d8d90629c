/*
 * Shows selected users as small profile cards and removes a user from the selection when its card
 * is tapped. Each constructor ties the adapter to one host screen, AddRoleActivity,
 * CreateGroupActivity or ReceivingActivity, and the card's click handler calls that screen's
 * removal method. A row whose id matches the one given through setCurrentUserId shows the "you"
 * string instead of the name.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddRoleActivity;
import app.zenteno.com.chatmurcianys.activities.CreateGroupActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import java.util.List;

public class ShortProfileAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Exactly one of these three fields is set per constructor and the others stay null, which is
     * how the click handler picks its target.
     */
    private AddRoleActivity addRoleActivity;
    private CreateGroupActivity createGroupActivity;
    private ReceivingActivity receivingActivity;
    private List<User> users;
	private String currentUserId;


    class ShortProfileViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameView;
        ImageView imageView;
        ImageButton removeButton;

        ShortProfileViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.listProfile_cvParent);
            nameView = itemView.findViewById(R.id.listProfile_tvName);
            imageView = itemView.findViewById(R.id.listProfile_imageView);
            removeButton = itemView.findViewById(R.id.listProfile_ibRemove);
            // Taps are handled by the card's listener in bindItem rather than by this button.
            removeButton.setClickable(false);
        }
    }

    public ShortProfileAdapter(List<User> users, Context context) {
        this.users = users;
        this.context = context;
        // Throws ClassCastException unless the context is an AddRoleActivity.
        this.addRoleActivity = (AddRoleActivity) context;
    }

    public ShortProfileAdapter(List<User> users, CreateGroupActivity createGroupActivity) {
        this.users = users;
        this.context = createGroupActivity;
        this.createGroupActivity = createGroupActivity;
    }

    public ShortProfileAdapter(List<User> users, ReceivingActivity receivingActivity) {
        this.users = users;
        this.context = receivingActivity;
        this.receivingActivity = receivingActivity;
    }

    public void bindItem(ShortProfileViewHolder holder, final int position) {
        // Until setCurrentUserId is called, currentUserId is null and equals(null) is false, so
        // every name is shown as stored. A null user id throws at equals.
        final User user = users.get(position);

        // Profile
        // Name
	    if (user.getUserId().equals(currentUserId))
	        holder.nameView.setText(context.getString(R.string.you));
	    else
	    	holder.nameView.setText(user.getName());

        // Image
        if (user.getProfile_Image() != null)
            com.bumptech.glide.Glide.with(context).load(user.getProfile_Image()).into(holder.imageView);
        else
            holder.imageView.setImageResource(R.drawable.ic_user_ph);

        // Removes this row's user from whichever host screen the constructor stored; the checks
        // run in constructor order, and at most one field is non-null.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addRoleActivity != null)
                    addRoleActivity.deselectUser(user);
                else if (createGroupActivity != null)
                    createGroupActivity.removeSelectedMember(user);
                else if (receivingActivity != null)
                    receivingActivity.removeSelection(user);
            }
        });

    }

    @Override
    public ShortProfileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View rowItem = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.list_short_profile_item, viewGroup, false);
        return new ShortProfileAdapter.ShortProfileViewHolder(rowItem);
    }

	/**
	 * Call this before rows are bound; rows already on screen keep their name until they are bound
	 * again.
	 */
	public void setCurrentUserId (String currentUserId) {
		this.currentUserId = currentUserId;
	}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ShortProfileViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, not users.
        return position;
    }
}
