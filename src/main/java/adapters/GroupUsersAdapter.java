/*
 * Binds group members into rows that show a circular avatar, a name and an online label, and opens
 * the group info activity's participant options when a row is tapped. Each bind reads straight
 * from the users list, and the viewer's row is labeled with the localized "you" string once
 * setCurrentUserId has supplied an id. An avatar loads from the URL already on the User. If that
 * load fails, the URL is read once from the member's info node in Firebase and saved onto the
 * User. It is then loaded only if the activity is still running and the holder still shows that
 * member.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.GroupInfoActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class GroupUsersAdapter extends RecyclerView.Adapter  {

    /**
     * Held by reference to the caller's list, so rows index into whatever that list holds at bind
     * time.
     */
    private List users;
    /**
     * Application context: Glide requests started with it are not tied to the activity's
     * lifecycle, which is why loadProfileImage checks isFinishing on its own.
     */
    private final Context context;
    /**
     * Null until setCurrentUserId is called; while null, no row is labeled as the viewer, because
     * equals(null) is false.
     */
    private String currentUserId;
    private GroupInfoActivity activity;

    public GroupUsersAdapter(List users, GroupInfoActivity activity) {
        this.users = users;
        this.context = activity.getApplicationContext();
        this.activity = activity;
    }

    /**
     * Single-value read of profile_Image for a member whose cached URL failed to load. The new URL
     * is stored on the User even when the holder has moved to another member, so a later bind of
     * that member uses it. The load started here has no listener, so a second failure does not
     * start another read.
     */
    private void loadProfileImage(final User user, final MemberViewHolder holder) {
        FirebaseDatabase.getInstance().getReference().child("Users").child(user.getUserId())
                .child("info").child("profile_Image").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    user.setProfile_Image(dataSnapshot.getValue(String.class));
                    // Skips the image load once the activity is finishing, or the holder now
                    // shows another member.
                    int pos = holder.getAdapterPosition();
                    if (activity != null && !activity.isFinishing() && pos != RecyclerView.NO_POSITION
                            && pos < users.size()
                            && ((User) users.get(pos)).getUserId().equals(user.getUserId())) {
                        // override(90) asks Glide for a 90 by 90 pixel image, and circleCrop masks
                        // it to a circle, matching the size and shape used in bindUser.
                        Glide.with(context)
                                .load(user.getProfile_Image())
                                .apply(new RequestOptions()
                                        .override(90)
                                        .circleCrop())
                                .into(holder.profileImage);
                    }
                }
            }
            // A cancelled read leaves the row with whatever the failed load left in the view.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Fills one row from users[position] and is called through onBindViewHolder.
     */
    public void bindUser(final MemberViewHolder holder, int position) {
        final User user = (User) users.get(position);

        if (user.getUserId().equals(currentUserId)) {
            holder.nameView.setText(context.getString(R.string.you));
        } else {
            holder.nameView.setText(user.getName());
        }

        // A missing URL shows the placeholder with no database read; only a URL that exists but
        // fails to load triggers loadProfileImage.
        if (user.getProfile_Image() != null) {
            Glide.with(context)
                    .load(user.getProfile_Image())
                    .listener(new RequestListener() {

                        @Override
                        public boolean onResourceReady(Object resource, Object model,
                                         Target target, DataSource dataSource, boolean isFirstResource) {
                            return onDrawableReady((Drawable) resource,
                                    model, target, dataSource, isFirstResource);
                        }

                        public boolean onDrawableReady(Drawable resource, Object model,
                                         Target target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide place the drawable into the view as
                            // usual.
                            return false;
                        }

                        // Falls back to reloading the image URL from the user's profile in the database.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                         Target target, boolean isFirstResource) {
                            loadProfileImage(user, holder);
                            // Returning false keeps Glide's own failure handling for the target
                            // running while the database read proceeds.
                            return false;
                        }
                    })
                    .apply(new RequestOptions()
                            .override(90)
                            .circleCrop())
                    .into(holder.profileImage);
        } else {
            holder.profileImage.setImageResource(R.drawable.ic_user_ph);
        }

        // The role view doubles as an online badge; for offline members it is GONE, so it takes no
        // space in the row.
        if (user.isIsOnline()) {
            holder.roleView.setText(context.getString(R.string.online));
            holder.roleView.setVisibility(View.VISIBLE);
        } else {
            holder.roleView.setVisibility(View.GONE);
        }

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    // Receives the User bound to this row, including any profile_Image that
                    // loadProfileImage stored on it.
                    activity.showParticipantOptions(user, true);
                }
            }
        });
    }

    /**
     * Holds the four views of list_long_user_item, looked up once when the holder is created.
     */
    class MemberViewHolder  extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        TextView nameView;
        ImageView profileImage;
        TextView roleView;

        MemberViewHolder(View view) {
            super(view);

            parentLayout = view.findViewById(R.id.longUser_llParent);
            nameView = view.findViewById(R.id.longUser_tvName);
            profileImage = view.findViewById(R.id.longUser_ivProfile);
            roleView = view.findViewById(R.id.longUser_tvRole);
        }
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_long_user_item, parent, false);
        return new MemberViewHolder(view);
    }

    /**
     * Rows that are already bound keep their old label until they are bound again.
     */
    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((MemberViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes whenever rows shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so RecyclerView only gives a recycled holder back
        // to a row at that same index.
        return position;
    }
}
