/*
 * Shows users as rows with a profile picture and a check icon, serving one of three host screens
 * chosen by the constructor. selectedUserIds holds the ids currently checked. A tap toggles the
 * user's id in that list, swaps the icon and reports the user to the host. bindUser redraws the
 * icon from the list, so recycled rows stay correct. Hosts can also change the list through
 * selectUser and deselectUser, and two of the hosts block toggles for users who are already
 * members.
 */
package adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddRoleActivity;
import app.zenteno.com.chatmurcianys.activities.CreateGroupActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class UserSelectionAdapter extends RecyclerView.Adapter {
    private final Context context;
    private List users;
    private AddRoleActivity addRoleActivity;
    private CreateGroupActivity createGroupActivity;
    private ReceivingActivity receivingActivity;
    /**
     * Holds user ids rather than positions, so selection survives reordering; selectUser and the
     * toggle keep the list free of duplicates.
     */
    private ArrayList selectedUserIds = new ArrayList<>();
    private boolean selectable = false;
    private String currentUserId;

    /**
     * The context must be an AddRoleActivity, because the cast throws otherwise.
     */
    public UserSelectionAdapter(List languages, Context context) {
        users = languages;
        this.context = context;
        addRoleActivity = (AddRoleActivity) this.context;
    }

    /**
     * Each constructor sets exactly one host field, and toggleSelection branches on whichever one
     * is set.
     */
    public UserSelectionAdapter(List languages, CreateGroupActivity appContext) {
        users = languages;
        context = appContext;
        createGroupActivity = appContext;
    }

    public UserSelectionAdapter(List languages, ReceivingActivity receivingActivity) {
        users = languages;
        context = receivingActivity;
        this.receivingActivity = receivingActivity;
    }

    @Override
    public UserSelectionAdapter.UserViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                                  int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout
                .list_long_user_selection_item, viewGroup, false);
        UserSelectionAdapter.UserViewHolder viewHolder = new
                UserSelectionAdapter.UserViewHolder(view);
        return viewHolder;
    }

    private void onUserClicked(UserSelectionAdapter.UserViewHolder holder, User user,
                               View view) {
        toggleSelection(holder, user);
    }

    /**
     * A tap flips the user's state: for example, an unchecked id is added and the icon turns blue,
     * and a second tap removes it and turns the icon gray again. The host is then told about the
     * same user.
     */
    private void toggleSelection(UserSelectionAdapter.UserViewHolder holder, User user) {
        if (addRoleActivity != null) {
            // An existing member is ignored entirely, with no icon change and no host callback.
            if (!addRoleActivity.isExistingMember(user.getUserId())) {
                if (!selectedUserIds.contains(user.getUserId())) {
                    selectedUserIds.add(user.getUserId());
                    holder.checkImage.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                } else {
                    selectedUserIds.remove(user.getUserId());
                    holder.checkImage.setImageResource(R.drawable.ic_check_circle_gray_24dp);
                }
                addRoleActivity.toggleUserSelection(user);
            }
        } else if (createGroupActivity != null) {
            if (!createGroupActivity.isAlreadyMember(user.getUserId())) {
                if (!selectedUserIds.contains(user.getUserId())) {
                    selectedUserIds.add(user.getUserId());
                    holder.checkImage.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                } else {
                    selectedUserIds.remove(user.getUserId());
                    holder.checkImage.setImageResource(R.drawable.ic_check_circle_gray_24dp);
                }
                createGroupActivity.toggleMember(user);
            }
        } else if (receivingActivity != null) {
            // The receiving host has no membership check, so every user can be toggled.
            if (!selectedUserIds.contains(user.getUserId())) {
                selectedUserIds.add(user.getUserId());
                holder.checkImage.setImageResource(R.drawable.ic_check_circle_blue_24dp);
            } else {
                selectedUserIds.remove(user.getUserId());
                holder.checkImage.setImageResource(R.drawable.ic_check_circle_gray_24dp);
            }
            Log.d("OnlineUsersAdapter", "shareMessage: adapter user id " + user.getUserId() + " /"+user.getCreatorId());
            receivingActivity.toggleSelection(user);
        }
    }

    /**
     * This only updates the list; the host must refresh rows for the icons to change.
     */
    public void selectUser(String userId) {
        if (!selectedUserIds.contains(userId))
            selectedUserIds.add(userId);
    }

    public void deselectUser(String userId) {
        // The id is passed as an Object, so this removes it by value, and an absent id leaves the
        // list unchanged.
        selectedUserIds.remove(userId);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((UserSelectionAdapter.UserViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    public void bindUser(UserSelectionAdapter.UserViewHolder holder, int position) {
        final User user = (User) users.get(position);
        // If currentUserId was never set, equals(null) is false and every row shows the user's own
        // name.
        if (user.getUserId().equals(currentUserId)) {
            holder.nameView.setText(context.getString(R.string.you));
        } else {
            holder.nameView.setText(user.getName());
        }
        Log.d("OnlineUsersAdapter", "onBindViewHolder: name: " + user.getName());
        // Without an image URL, the row gets the placeholder directly. Otherwise Glide loads a
        // circle-cropped image into the view.
        if (user.getProfile_Image() != null) {
            Glide.with(context)
                    .load(user.getProfile_Image())
                    .apply(new RequestOptions().circleCrop())
                    .into(holder.profileImage);
        } else
            holder.profileImage.setImageResource(R.drawable.ic_user_ph);
        // Only the add-role host shows the already-added note; for the other hosts the view keeps
        // the GONE state set in the holder constructor.
        if (addRoleActivity != null) {
            if (addRoleActivity.isExistingMember(user.getUserId())) {
                holder.messageView.setText(context.getString(R.string.already_added));
                holder.messageView.setVisibility(View.VISIBLE);
            } else {
                holder.messageView.setVisibility(View.GONE);
            }
        }
        // The icon is set on every bind, from the id list rather than the holder, so a reused
        // holder drops its old check state.
        if (selectedUserIds.contains(user.getUserId())) {
            holder.checkImage.setImageResource(R.drawable.ic_check_circle_blue_24dp);
        } else {
            holder.checkImage.setImageResource(R.drawable.ic_check_circle_gray_24dp);
        }

        // The listener is replaced on each bind so that it refers to the user currently in this
        // row.
        holder.parentLayout.setOnClickListener(view -> {
            onUserClicked(holder, user, view);
        });
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        TextView nameView;
        TextView messageView;
        ImageView profileImage;
        ImageView checkImage;

        UserViewHolder(View v) {
            super(v);
            parentLayout = (LinearLayout) v.findViewById(R.id.longProfileSelection_llParent);
            nameView = (TextView) v.findViewById(R.id.longProfileSelection_tvName);
            profileImage = (ImageView) v.findViewById(R.id.longProfileSelection_ivProfile);
            checkImage = (ImageView) v.findViewById(R.id.longProfileSelection_ivCheck);
            messageView = (TextView) v.findViewById(R.id.longProfileSelection_tvMessage);
            // The message starts hidden, and bindUser reveals it only for existing members.
            messageView.setVisibility(View.GONE);
        }
    }
}
