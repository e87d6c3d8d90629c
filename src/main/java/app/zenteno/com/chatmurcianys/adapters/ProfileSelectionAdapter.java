/*
 * Shows users as selectable rows with a name, a round profile image, a check icon and an optional
 * status line. Tapping a row toggles that user's id in a selection list and passes the user to the
 * host screen the adapter was built for. Each of the three constructors sets exactly one host
 * reference, and both binding and selectItem branch on whichever host is non-null. Hosts can seed
 * or drop ids with addSelection and removeSelection, and every bind redraws the check icon from
 * that list. setUserId should be called before binding so the current user's row reads "you"
 * instead of their name.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddDJActivity;
import app.zenteno.com.chatmurcianys.activities.CreateGroupActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class ProfileSelectionAdapter extends RecyclerView.Adapter<ProfileSelectionAdapter.UserViewHolder> {

    private static final String TAG = "OnlineUsersAdapter";
    private final Context context;
    private List<User> users;
    /**
     * Holds user ids, not User objects, and is compared against getUserId() when binding and
     * toggling.
     */
    private ArrayList<String> selectedProfileList;
    private ReceivingActivity receivingActivity;
    private CreateGroupActivity createGroupActivity;
    private AddDJActivity addDJActivity;
    /**
     * Only used when the host is AddDJActivity, to word the message for users who are already
     * recruited; addingAdmin wins when both are set.
     */
    private boolean addingAdmin = false, addParticipant = false;
    private String userId;

    public ProfileSelectionAdapter(List<User> users, Context context) {
        this.selectedProfileList = new ArrayList<>();
        this.users = users;
        this.context = context;
        // The context must be an AddDJActivity: the cast throws ClassCastException for any other
        // Context, so other screens must use the typed constructors below.
        addDJActivity = (AddDJActivity) this.context;
    }

    public ProfileSelectionAdapter(List<User> users, CreateGroupActivity context) {
        this.selectedProfileList = new ArrayList<>();
        this.users = users;
        this.context = context;
        this.createGroupActivity = (CreateGroupActivity) this.context;
    }

    public ProfileSelectionAdapter(List<User> users, ReceivingActivity context) {
        this.selectedProfileList = new ArrayList<>();
        this.users = users;
        this.context = context;
        this.receivingActivity = (ReceivingActivity) this.context;
    }

    /**
     * A repeated id is ignored, so each id appears at most once and a single remove clears it.
     */
    public void addSelection (String profile) {
        if (!selectedProfileList.contains(profile)) {
            selectedProfileList.add(profile);
        }
    }

    public void setAddingAdmin (boolean adminAdd) {
        addingAdmin = adminAdd;
    }

    public void setAddParticipant (boolean participant) {
        addParticipant = participant;
    }

    /**
     * Removing an id that is not selected leaves the list unchanged.
     */
    public void removeSelection (String removedId) {
        selectedProfileList.remove(removedId);
    }

    public void setUserId (String id) {
        userId = id;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_long_profile_selection_item, viewGroup, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final UserViewHolder holder, int position) {
        final User user = users.get(position);

        // Compared this way round, a null userId simply shows the user's name; a user whose
        // getUserId() is null would throw here.
        if (user.getUserId().equals(userId)) {
            holder.tvName.setText(context.getString(R.string.you));
        }else {
            holder.tvName.setText(user.getName());
        }

        Log.d(TAG, "onBindViewHolder: name: " + user.getName());

        // Without an image URL the placeholder is set explicitly, so a recycled row does not keep
        // the previous user's picture.
        if (user.getProfile_Image() != null) {
            Glide.with(context)
                    .load(user.getProfile_Image())
                    .apply(new RequestOptions().circleCrop())
                    .into(holder.ivProfile);
        }else {
            holder.ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }

        // Only the AddDJActivity host shows this message; with the other hosts tvMessage stays
        // hidden, as set in the holder constructor.
        if (addDJActivity != null){
            if (addDJActivity.isRecruited(user.getUserId())) {

                if (addingAdmin) {
                    holder.tvMessage.setText(context.getString(R.string.already_admin));
                }else if (addParticipant) {
                    holder.tvMessage.setText(context.getString(R.string.already_participant));
                }else {
                    holder.tvMessage.setText(context.getString(R.string.already_dj));
                }

                holder.tvMessage.setVisibility(View.VISIBLE);
            }else {
                holder.tvMessage.setVisibility(View.GONE);
            }
        }

        if (selectedProfileList.contains(user.getUserId())) {
            holder.ivCheck.setImageResource(R.drawable.ic_check_circle_blue_24dp);
        }else {
            holder.ivCheck.setImageResource(R.drawable.ic_check_circle_gray_24dp);
        }

        // The listener is replaced on every bind so that it captures the User bound at this
        // moment, not one from an earlier use of the holder.
        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(holder, user);
            }
        });

    }

    /**
     * Marca o desmarca al usuario en la lista de seleccionados
     */
    private void selectItem(UserViewHolder holder, User user) {
        // Users already recruited or already members are ignored completely: no icon change and no
        // host callback. For the others, the local list and icon are updated first, then the host
        // gets the same user whether it was added or removed, so the host must toggle on its side
        // too.
        if (addDJActivity != null){
            if (!addDJActivity.isRecruited(user.getUserId())) {
                if (!selectedProfileList.contains(user.getUserId())) {
                    selectedProfileList.add(user.getUserId());
                    holder.ivCheck.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                }else {
                    selectedProfileList.remove(user.getUserId());
                    holder.ivCheck.setImageResource(R.drawable.ic_check_circle_gray_24dp);
                }
                addDJActivity.manageDJSelections(user);
            }
        }else if (createGroupActivity != null){
            if (!createGroupActivity.isAlreadyMember(user.getUserId())) {
                if (!selectedProfileList.contains(user.getUserId())) {
                    selectedProfileList.add(user.getUserId());
                    holder.ivCheck.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                }else {
                    selectedProfileList.remove(user.getUserId());
                    holder.ivCheck.setImageResource(R.drawable.ic_check_circle_gray_24dp);
                }
                createGroupActivity.toggleMember(user);
            }

        }else if (receivingActivity != null){
            // The receiving host has no exclusion check, so every tapped user toggles.
            if (!selectedProfileList.contains(user.getUserId())) {
                selectedProfileList.add(user.getUserId());
                holder.ivCheck.setImageResource(R.drawable.ic_check_circle_blue_24dp);
            }else {
                selectedProfileList.remove(user.getUserId());
                holder.ivCheck.setImageResource(R.drawable.ic_check_circle_gray_24dp);
            }
            Log.d(TAG, "shareMessage: adapter user id " + user.getUserId() + " /" + user.getCreatorId());
            this.receivingActivity.toggleSelection(user);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id equals the position, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so pooled holders are only reused for the same
        // position index.
        return position;
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvMessage;
        ImageView ivProfile, ivCheck;
        LinearLayout llParent;

        UserViewHolder(View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.longProfileSelection_llParent);
            tvName = itemView.findViewById(R.id.longProfileSelection_tvName);
            ivProfile = itemView.findViewById(R.id.longProfileSelection_ivProfile);
            ivCheck = itemView.findViewById(R.id.longProfileSelection_ivCheck);
            tvMessage = itemView.findViewById(R.id.longProfileSelection_tvMessage);
            // Hidden by default; onBindViewHolder makes it visible only for recruited users under
            // the AddDJActivity host.
            tvMessage.setVisibility(View.GONE);
        }
    }
}
