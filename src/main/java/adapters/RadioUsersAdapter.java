/*
 * Binds radio station listeners into rows that show a name, an avatar, a join time and role icons,
 * and forwards row, menu and avatar taps to a UserActionListener. The constructors build three
 * Firebase references under the station's Administrators, DJs and Likes nodes. Unless the adapter
 * is read-only, each bind makes one single-value read on each reference for the row's user. The
 * owner, admin, DJ and fol icons are set when those reads return. On a row or menu tap, the icons'
 * visibility is copied into the User's role flags before the listener receives it, so the listener
 * sees the roles the row displays.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.interfaces.UserActionListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.MessageFormat;
import java.util.List;

public class RadioUsersAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Compared with each user's id to mark the viewer's own row.
     */
    private final String currentUserId;
    private final List users;
    private final UserActionListener listener;
    private final DatabaseReference adminsRef;
    private final DatabaseReference djsRef;
    private final DatabaseReference likesRef;
    /**
     * False unless the six-argument constructor sets it. When true, the role reads are skipped,
     * role flags are left alone on taps, and ic_user_ph is used in place of ic_user_circle_red.
     */
    private boolean readOnly;

    /**
     * Leaves readOnly false, so role icons are looked up on every bind.
     */
    public RadioUsersAdapter(List users, Context context, String currentUserId, String radioKey, UserActionListener listener) {
        this.users = users;
        this.context = context;
        this.currentUserId = currentUserId;
        this.listener = listener;
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        adminsRef = rootRef.child("Radio Stations").child(radioKey).child("Administrators");
        djsRef = rootRef.child("Radio Stations").child(radioKey).child("DJs");
        likesRef = rootRef.child("Radio Stations").child(radioKey).child("Likes");
    }

    public RadioUsersAdapter(List users, Context context, String currentUserId, String radioKey, UserActionListener listener, boolean isReadOnly) {
        this.users = users;
        this.context = context;
        this.currentUserId = currentUserId;
        this.listener = listener;
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        adminsRef = rootRef.child("Radio Stations").child(radioKey).child("Administrators");
        djsRef = rootRef.child("Radio Stations").child(radioKey).child("DJs");
        likesRef = rootRef.child("Radio Stations").child(radioKey).child("Likes");
        readOnly = isReadOnly;
    }

    /**
     * Binds users[position]. The role icons are filled later by asynchronous reads, so right after
     * binding they show whatever visibility the holder already had.
     */
    public void bindUser(final UserViewHolder holder, int position) {
        User user = (User) users.get(position);

        String displayName;
        // The null check keeps a user without an id from matching the viewer. The viewer's row
        // shows the name followed by the localized "you" text in parentheses, built with the
        // pattern "{0} ({1})".
        if (user.getUserId() != null && user.getUserId().equals(currentUserId)) {
            displayName = MessageFormat.format("{0} ({1})",
                    user.getName(),
                    context.getString(R.string.you));
            holder.nameView.setText(displayName);
        } else {
            holder.nameView.setText(user.getName());
        }

        String profileImage = user.getProfile_Image();
        if (profileImage != null) {
            // While the listener is inactive, no network load starts. clear() cancels any earlier
            // Glide request on this view, so that request cannot overwrite the placeholder later.
            if (listener.isActive()) {
                RequestOptions options = new RequestOptions()
                        .override(90)
                        .circleCrop();
                // This placeholder is shown while the image loads: ic_user_ph for read-only rows
                // and ic_user_circle_red for interactive ones.
                int placeholderRes = readOnly ? R.drawable.ic_user_ph : R.drawable.ic_user_circle_red;
                Drawable placeholder = AppCompatResources.getDrawable(context, placeholderRes);
                Glide.with(context)
                        .load(user.getProfile_Image())
                        .apply(options)
                        .placeholder(placeholder)
                        .into(holder.profileImage);
            } else {
                Glide.with(context).clear(holder.profileImage);
                holder.profileImage.setImageResource(readOnly ? R.drawable.ic_user_ph : R.drawable.ic_user_circle_red);
            }
        } else {
            int imageRes = readOnly ? R.drawable.ic_user_ph : R.drawable.ic_user_circle_red;
            holder.profileImage.setImageResource(imageRes);
        }

        // 12-hour clock with an AM/PM marker, so a join time of 14:05 shows as 02:05 PM in an
        // English locale. Only the time of day is shown.
        CharSequence formattedTime = DateFormat.format("hh:mm a", user.getDate());
        holder.dateView.setText(formattedTime);

        // The three reads are independent and may return in any order; each one touches only its
        // own icons.
        if (!readOnly && user.getUserId() != null) {
            bindOwnerRole(user.getUserId(), holder);
            bindDjRole(user.getUserId(), holder);
            bindLikeStatus(user.getUserId(), holder);
        }
        // Click listeners are set on every bind and replace those from the holder's previous row,
        // so each tap acts on the User bound last.
        holder.parentLayout.setOnClickListener(v -> onItemClick(user, holder, v));
        holder.moreButton.setOnClickListener(v -> {
            onMoreClick(user, holder, v);
        });
        holder.profileImage.setOnClickListener(v-> onProfileClick(user, v));
    }
    /**
     * Shows the admin icon when snapshot.exists() holds and the value parses to a User. The owner icon
     * also needs isIsCreator. Otherwise both icons are hidden. On cancel the icons keep their
     * current state.
     */
    private void bindOwnerRole(String userId, UserViewHolder holder) {
        adminsRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    User admin = snapshot.getValue(User.class);
                    if (admin != null) {
                        if (admin.isIsCreator()) {
                            holder.ownerIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.ownerIcon.setVisibility(View.GONE);
                        }
                        holder.adminIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.ownerIcon.setVisibility(View.GONE);
                        holder.adminIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.ownerIcon.setVisibility(View.GONE);
                    holder.adminIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // No action
            }
        });
    }

    /**
     * The DJ icon follows snapshot.exists() on the user's node under DJs. On cancel it keeps its
     * current state.
     */
    private void bindDjRole(String userId, UserViewHolder holder) {
        djsRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    holder.djIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.djIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // No action
            }
        });
    }

    /**
     * The fol icon follows snapshot.exists() on the user's node under Likes.
     */
    private void bindLikeStatus(String userId, UserViewHolder holder) {
        likesRef.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                int visibility = snapshot.exists() ? View.VISIBLE : View.GONE;
                holder.folIcon.setVisibility(visibility);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // No action
            }
        });
    }
    /**
     * Copies the icon states into the User so the listener gets the roles as displayed. In
     * read-only mode the reads never ran, so the User's flags are left as they were.
     */
    private void onItemClick(User user, UserViewHolder holder, View view) {
        if (!readOnly) {
            user.setOwner(holder.ownerIcon.getVisibility() == View.VISIBLE);
            user.setAdmin(holder.adminIcon.getVisibility() == View.VISIBLE);
            user.setMod(holder.modIcon.getVisibility() == View.VISIBLE);
            user.setDj(holder.djIcon.getVisibility() == View.VISIBLE);
            user.setFol(holder.folIcon.getVisibility() == View.VISIBLE);
        }
        listener.onUserClick(user, null);
    }

    /**
     * Does the same role copy as onItemClick, then passes the more button to the listener along
     * with the User.
     */
    private void onMoreClick(User user, UserViewHolder holder, View view) {
        if (!readOnly) {
            user.setOwner(holder.ownerIcon.getVisibility() == View.VISIBLE);
            user.setAdmin(holder.adminIcon.getVisibility() == View.VISIBLE);
            user.setMod(holder.modIcon.getVisibility() == View.VISIBLE);
            user.setDj(holder.djIcon.getVisibility() == View.VISIBLE);
            user.setFol(holder.folIcon.getVisibility() == View.VISIBLE);
        }
        listener.onMenuClick(user, holder.moreButton, null);
    }

    /**
     * The role icons sit inside the included onUser_inSocials view, so they are looked up from
     * that subview rather than from the row root.
     */
    static class UserViewHolder  extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        TextView nameView;
        ImageView profileImage;
        ImageView ownerIcon;
        ImageView adminIcon;
        ImageView modIcon;
        ImageView djIcon;
        ImageView folIcon;
        TextView dateView;
        ImageButton moreButton;

        UserViewHolder(View view) {
            super(view);
            parentLayout = view.findViewById(R.id.onUser_llParent);
            nameView = view.findViewById(R.id.onUser_tvName);
            profileImage = view.findViewById(R.id.onUser_ivProfile);
            dateView = view.findViewById(R.id.onUser_tvDate);
            View socialsView = view.findViewById(R.id.onUser_inSocials);
            ownerIcon = socialsView.findViewById(R.id.ivRoles_ivOwner);
            adminIcon = socialsView.findViewById(R.id.ivRoles_ivAdmin);
            modIcon = socialsView.findViewById(R.id.ivRoles_ivMod);
            djIcon = socialsView.findViewById(R.id.ivRoles_ivDj);
            folIcon = socialsView.findViewById(R.id.ivRoles_ivFol);
            moreButton = view.findViewById(R.id.onUser_ibMore);
        }
    }

    /**
     * Every view type inflates the same layout; the type only limits which rows may reuse a
     * holder.
     */
    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_long_user_online, parent, false);
        return new UserViewHolder(view);
    }

    /**
     * Avatar taps skip the role copy and pass the User unchanged.
     */
    private void onProfileClick(User user, View view) {
        listener.onImageClick(user);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((UserViewHolder) holder, position);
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
        // Every position is its own view type, so a recycled holder only returns to a row at the
        // same index.
        return position;
    }
}
