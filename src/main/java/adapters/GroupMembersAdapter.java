/*
 * Shows a group's members from a list of User objects for GroupInfoActivity. bindUser fills each
 * row with the name, with the "you" string for the id given to setCurrentUserId. It also sets an
 * avatar chosen from several image fields and a click that opens participant options. If the
 * stored profile image fails to load, loadProfileImage reads the current URL from the
 * Users/<id>/info/profile_Image node. It reloads the image only if the holder still shows that
 * same member.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.GroupInfoActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import com.google.firebase.database.ValueEventListener;

public class GroupMembersAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * This is the caller's list, held by reference. Positions index into it directly, so any
     * change to it must be followed by a RecyclerView notify call.
     */
    private final List users;
    /**
     * Until setCurrentUserId is called this is null. Then equals never matches in bindUser, and
     * every row shows the member's own name.
     */
    private String currentUserId;
    private GroupInfoActivity activity;
    private boolean canEdit;

    public GroupMembersAdapter(List usersList, GroupInfoActivity activity, boolean canEdit) {
        this.users = usersList;
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.canEdit = canEdit;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_short_profile_item, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MemberViewHolder memberHolder = (MemberViewHolder) holder;
        bindUser( memberHolder,  position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Ids are just positions, so an item's id changes whenever items shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This is private and read only in bindUser. While it is false the DJ image is skipped and the
     * admin image is tried first.
     */
    private boolean djMode = false;

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    /**
     * Picks the avatar in order: the DJ image when djMode is on, then a non-empty admin image,
     * then the profile image with a fallback fetch, else the placeholder. For example, a user with
     * an empty admin image and a non-null profile URL takes the third branch.
     */
    public void bindUser(final MemberViewHolder holder, final int index) {
        final User user = (User) users.get(index);
        if (user.getUserId().equals(currentUserId)) {
            holder.nameView.setText(context.getString(R.string.you));
        } else {
            holder.nameView.setText(user.getName());
        }

        if (djMode && user.getDjImage() != null && !user.getDjImage().isEmpty()) {
            Glide.with(context).load(user.getDjImage()).placeholder(R.drawable.ic_user_ph).into(holder.imageView);
        } else if (user.getAdminImage() != null && !user.getAdminImage().isEmpty()) {
            Glide.with(context).load(user.getAdminImage()).placeholder(R.drawable.ic_user_ph).into(holder.imageView);
        } else if (user.getProfile_Image() != null) {
            ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(user.getProfile_Image()).listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException error, Object model, Target target, boolean isFirstResource) {
                    // the stored image URL failed, fetch the current one
                    loadProfileImage(user, holder);
                    // Returning false lets Glide still show the error drawable while the fresh URL
                    // is fetched.
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                    return handleResource((Drawable) resource, model, target, dataSource, isFirstResource);
                }
                public boolean handleResource(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false leaves it to Glide to put the loaded drawable on the view.
                    return false;
                }
            }).placeholder(R.drawable.ic_user_ph)).error(R.drawable.ic_user_ph)).into(holder.imageView);
        } else {
            // With no image at all, the placeholder is set directly so a recycled row does not
            // keep the previous member's picture.
            holder.imageView.setImageResource(R.drawable.ic_user_ph);
        }

        // The listener captures this row's user, and each rebind replaces it, so a recycled row
        // opens the member it now shows.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.showParticipantOptions(user, false);
                }
            }
        });
    }
    /**
     * Does a single read of the member's current profile_Image node. The new URL is written into
     * the same User object held in the list, so later binds of this member load it straight away.
     */
    private void loadProfileImage(final User user, final MemberViewHolder holder)
    {
        FirebaseDatabase databaseRef = FirebaseDatabase.getInstance();
        DatabaseReference dbRef = databaseRef.getReference().child("Users")
                .child(user.getUserId()).child("info").child("profile_Image");
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the node is missing, the row keeps the error placeholder from the first load.
                if (dataSnapshot.exists()) {
                    user.setProfile_Image(dataSnapshot.getValue(String.class));
                    // The load is skipped once the activity is null or finishing, or the holder now
                    // shows another member.
                    int pos = holder.getAdapterPosition();
                    if (activity != null && !activity.isFinishing() && pos != RecyclerView.NO_POSITION
                            && pos < users.size()
                            && ((User) users.get(pos)).getUserId().equals(user.getUserId())) {
                        // override(90) caps the decoded size and circleCrop rounds the image,
                        // which the first profile load does not do.
                        Glide.with(context).load(user.getProfile_Image())
                                .apply(new RequestOptions().override(90).circleCrop())
                                .into(holder.imageView);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Looks up the row views once for each inflated layout.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView imageView;
        CardView cardView;
        ImageButton removeButton;

        MemberViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.listProfile_cvParent);
            nameView = (TextView) itemView.findViewById(R.id.listProfile_tvName);
            imageView = (ImageView) itemView.findViewById(R.id.listProfile_imageView);
            removeButton = (ImageButton) itemView.findViewById(R.id.listProfile_ibRemove);
            // The remove button is hidden on every row, so this list never offers it.
            removeButton.setVisibility(View.GONE);
        }
    }
}
