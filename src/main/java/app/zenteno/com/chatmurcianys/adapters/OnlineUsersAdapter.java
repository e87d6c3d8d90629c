/*
 * Binds a list of User objects into profile rows that show a name, a circular profile image and an
 * "online" label. The row whose user id matches userId shows the localized "you" text instead of
 * the name. The constructor used picks the host screen, a RadioInformationActivity or a
 * GroupInfoActivity, and a row tap is forwarded to whichever one is set. When Glide fails to load
 * a user's stored image URL, getUserImage reads profile_Image once from the Firebase Realtime
 * Database under Users/<id>/info and writes it onto the User. It then reloads the image only if
 * the row still shows that user.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.GroupInfoActivity;
import app.zenteno.com.chatmurcianys.activities.RadioInformationActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class OnlineUsersAdapter extends RecyclerView.Adapter<OnlineUsersAdapter.OnlineUserViewHolder> {

    private static final String TAG = "OnlineUsersAdapter";
    private List<User> users;
    private final Context context;
    private RadioInformationActivity radioInformationActivity;
    private GroupInfoActivity groupInfoActivity;
    private String userId;

    /**
     * The context is cast, so it must be a RadioInformationActivity; groupInfoActivity stays null,
     * so taps go to showOptions.
     */
    public OnlineUsersAdapter(List<User> onlineUsers, Context context) {
        this.users = onlineUsers;
        this.context = context;
        radioInformationActivity = (RadioInformationActivity) context;
    }

    /**
     * Strings and Glide use the application context, while the activity itself is kept for tap
     * callbacks and the isFinishing check.
     */
    public OnlineUsersAdapter(List<User> onlineUsers, GroupInfoActivity context) {
        this.users = onlineUsers;
        this.context = context.getApplicationContext();
        groupInfoActivity = context;
    }

    /**
     * Until this is set, userId is null and equals(null) is false, so no row shows the "you" text.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }


    @Override
    public OnlineUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_long_profile_item, parent, false);
        return new OnlineUserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OnlineUserViewHolder holder, int position) {
        // getUserId() must not be null here, because equals is called on it.
        User user = users.get(position);

        if (user.getUserId().equals(userId)) {
            holder.tvName.setText(context.getString(R.string.you));
        } else {
            holder.tvName.setText(user.getName());
        }

        if (user.getProfile_Image() != null) {
            // Both callbacks return false, so Glide still does its default handling; a failed load
            // also starts one database lookup for a fresh image value.
            Glide.with(context).load(user.getProfile_Image()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    getUserImage(user, holder);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
                //Circle crop and 90
            }).apply(new RequestOptions().override(90).circleCrop()).into(holder.ivProfile);
        } else {
            // With no URL, the local placeholder is shown and no load is requested.
            holder.ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }

        // GONE rather than INVISIBLE, so an offline row's role text takes no space.
        if (user.isIsOnline()) {
            holder.tvRole.setText(context.getString(R.string.online));
            holder.tvRole.setVisibility(View.VISIBLE);
        } else {
            holder.tvRole.setVisibility(View.GONE);
        }

        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each constructor sets only one of the two activities, so exactly one branch can
                // run.
                if (radioInformationActivity != null) {
                    radioInformationActivity.showOptions(user, false, true, false);
                } else if (groupInfoActivity != null) {
                    groupInfoActivity.showParticipantOptions(user, true);
                }
            }
        });
    }

    /**
     * Reads the value once rather than subscribing, and a cancelled read is ignored, leaving
     * whatever image Glide showed.
     */
    private void getUserImage(User user, OnlineUserViewHolder holder) {
        FirebaseDatabase.getInstance().getReference().child("Users").child(user.getUserId()).child("info")
                .child("profile_Image")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            String profile_Image = snapshot.getValue(String.class);
                            user.setProfile_Image(profile_Image);

                            // Skips the reload once the owning activity is finishing.
                            // Also skips it when the row now shows a different user.
                            int pos = holder.getAdapterPosition();
                            // Example: if the list shrank from 5 to 3 while the read was pending
                            // and the holder reports position 4, pos < users.size() fails and no
                            // reload happens.
                            boolean sameUser = pos != RecyclerView.NO_POSITION && pos < users.size()
                                    && user.getUserId().equals(users.get(pos).getUserId());
                            if (sameUser && ((groupInfoActivity != null && !groupInfoActivity.isFinishing()) || (radioInformationActivity != null && !radioInformationActivity.isFinishing()))) {
                                // Uses the same 90 px circle crop as onBindViewHolder, so a
                                // reloaded image matches the other rows.
                                Glide.with(context).load(user.getProfile_Image()).apply(new RequestOptions().override(90).circleCrop()).into(holder.ivProfile);
                            }

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor is read directly, so changes to it show up only after
        // the adapter is notified.
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only ever reused for the same
        // position.
        return position;
    }

    class OnlineUserViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        TextView tvName;
        TextView tvRole;
        LinearLayout llParent;

        OnlineUserViewHolder(View view) {
            super(view);
            llParent = view.findViewById(R.id.longProfile_llParent);
            tvName = view.findViewById(R.id.longProfile_tvName);
            ivProfile = view.findViewById(R.id.longProfile_ivProfile);
            tvRole = view.findViewById(R.id.longProfile_tvRole);
        }
    }
}
