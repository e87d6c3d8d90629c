/*
 * Shows a list of users in a RecyclerView, styles each row by the user's relationship string to
 * the signed-in user, and turns taps into calls on a FriendActionListener. onCreateViewHolder
 * inflates a row and records the parent's Context. bindItem and openProfile then use that Context
 * for strings, drawables, image loading and starting the profile screen, so binding depends on a
 * holder having been created first. bindItem also wires three click handlers: the card opens
 * ViewAddFriendActivity with the user's fields as extras, the request button goes through
 * onRelationshipClick, and the block button calls blockUser.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewAddFriendActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.auth.FirebaseAuth;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class FriendSearchAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list itself is stored, not a copy; bindItem reads it by position and
     * getItemCount returns its size.
     */
    private List<User> users;
    /**
     * Null until onCreateViewHolder runs, where it is set from the parent view group.
     */
    private Context context;
    private FriendActionListener listener;
    /**
     * Read once when the adapter is constructed, so a later sign-in change is not seen; it is null
     * if no user is signed in at that moment. It is passed to the profile screen as the "userId"
     * extra.
     */
    private String currentUserId = FirebaseAuth.getInstance().getUid();


    /**
     * Caches the row's views, looked up once in the constructor, so bindItem only has to set their
     * state.
     */
    static class FriendViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameView;
        TextView relationshipView;
        TextView messageView;
        Button requestTypeButton;
        Button blockButton;
        ImageView profileImageView;
        LinearLayout requestDeclineParent;

        FriendViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.friendSearch_llParent);
            requestDeclineParent = itemView.findViewById(R.id.friendSearch_llRequestDeclineParent);
            requestTypeButton = itemView.findViewById(R.id.friendSearch_btnRequestType);
            messageView = itemView.findViewById(R.id.friendSearch_tvMessage);
            // Hidden by default; bindItem shows it only for request rows that carry a message.
            messageView.setVisibility(View.GONE);
            nameView = itemView.findViewById(R.id.friendSearch_lblName);
            relationshipView = itemView.findViewById(R.id.friendSearch_tvRelationship);
            profileImageView = itemView.findViewById(R.id.friendSearch_ivProfile);
            blockButton = itemView.findViewById(R.id.friendSearch_btnBlock);
        }
    }

    /**
     * The hosting screen implements these callbacks. Each one receives the User of the row whose
     * button was tapped; the adapter only dispatches.
     */
    public interface FriendActionListener {
        void sendRequest(User user);

        /**
         * Used when the user presses cancel on a request they have sent
         *
         */
        void cancelRequest(User user);

        /**
         * Used when the user presses accept on a request they have received
         */
        void acceptRequest(User user);

        /**
         * Called when the request button is tapped on a row whose relationship is "friend".
         */
        void unfriend(User user);

        /**
         * Called from every row's block button, whatever the relationship.
         */
        void blockUser(User user);
    }

    public FriendSearchAdapter(List<User> users, FriendActionListener listener) {
        this.users = users;
        this.listener = listener;
    }

    /**
     * Builds the profile Intent from the user's fields plus the signed-in id and starts it with
     * the stored Context; the view argument is not read.
     */
    private void openProfile(User user, View view) {
        Intent intent = new Intent(context, ViewAddFriendActivity.class);
        // The relationship string goes through as bound, so the profile screen sees the same state
        // the row showed.
        intent.putExtra("relationshipType", user.getRelationship());
        intent.putExtra("name", user.getName());
        intent.putExtra("email", user.getEmail());
        intent.putExtra("lowCaseName", user.getLowCaseName());
        intent.putExtra("profileImage", user.getProfile_Image());
        intent.putExtra("friendId", user.getUserId());
        intent.putExtra("userId", currentUserId);
        context.startActivity(intent);
    }

    // When the user presses the cancel button on a request they sent
    // When the user presses the accept button on a request they received
    // When the user presses the send request button
    private void onRelationshipClick(String relationshipType, User user, View view) {
        // Maps the relationship to exactly one listener call. "self" and any unlisted value match
        // no case and do nothing, and a null relationshipType throws NullPointerException at the
        // switch.
        switch (relationshipType) {
            case "addFriend": {
                listener.sendRequest(user);
            }
            break;
            case "requestSent": {
                listener.cancelRequest(user);
            }
            break;
            case "requestReceived": {
                listener.acceptRequest(user);
            }
            break;
            // This is the last case, so no break is needed.
            case "friend": {
                listener.unfriend(user);
            }
        }
    }

    private void onBlockClick(User user, View view) {
        listener.blockUser(user);
    }


    /**
     * Sets button text, icon and visibility for each relationship, hides messageView unless a
     * request row carries a message, and shows the placeholder image when the user has none.
     */
    public void bindItem(FriendViewHolder friendViewHolder, final int position) {
        User user = users.get(position);
        friendViewHolder.nameView.setText(user.getName());
        // Captured as final so the request button's lambda dispatches on the value seen at bind
        // time.
        final String relationshipType = user.getRelationship();
        // Reset on every bind because a reused holder may still show the previous row's message;
        // only the two request cases turn it back on.
        friendViewHolder.messageView.setVisibility(View.GONE);

        // If a profile image URL is present it is loaded cropped to a circle; otherwise the
        // placeholder drawable is loaded into the same view.
        if (user.getProfile_Image() != null)
            com.bumptech.glide.Glide.with(context).load(user.getProfile_Image())
                    .apply(new RequestOptions().circleCrop())
                    .into(friendViewHolder.profileImageView);
        else
            com.bumptech.glide.Glide.with(context).load(R.drawable.ic_user_ph).into(friendViewHolder.profileImageView);

        // Each case sets the request button, the decline container and the relationship label. A
        // value not listed here leaves these views as an earlier bind left them.
        switch (relationshipType) {
            case "addFriend": {
                friendViewHolder.requestTypeButton.setText(context.getString(R.string.add_friend));
                friendViewHolder.requestTypeButton.setVisibility(View.VISIBLE);
                friendViewHolder.requestTypeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, AppCompatResources.getDrawable(context, R.drawable.ic_person_add_white_24dp), null);
                friendViewHolder.requestDeclineParent.setVisibility(View.GONE);
                friendViewHolder.relationshipView.setText(context.getString(R.string.view_profile));
                Drawable dw = AppCompatResources.getDrawable(context, R.drawable.ic_eye_blue_24dp);
                friendViewHolder.relationshipView.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
            }
            break;
            case "friend": {
                friendViewHolder.requestDeclineParent.setVisibility(View.GONE);
                friendViewHolder.requestTypeButton.setText(context.getString(R.string.unfriend));
                friendViewHolder.requestTypeButton.setVisibility(View.VISIBLE);
                friendViewHolder.requestTypeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, AppCompatResources.getDrawable(context, R.drawable.ic_remove_user), null);
                friendViewHolder.relationshipView.setText(context.getString(R.string.friends));
                Drawable dw = AppCompatResources.getDrawable(context, R.drawable.ic_check_circle_blue_24dp);
                friendViewHolder.relationshipView.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
            }
            break;
            // The only case that shows requestDeclineParent; every other listed case hides it.
            case "requestReceived": {
                friendViewHolder.requestDeclineParent.setVisibility(View.VISIBLE);
                friendViewHolder.requestTypeButton.setVisibility(View.VISIBLE);
                friendViewHolder.requestTypeButton.setText(context.getString(R.string.accept_decline_friend));
                friendViewHolder.requestTypeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, AppCompatResources.getDrawable(context, R.drawable.ic_accept_user), null);
                friendViewHolder.relationshipView.setText(context.getString(R.string.view_profile));
                Drawable dw = AppCompatResources.getDrawable(context, R.drawable.ic_eye_blue_24dp);
                friendViewHolder.relationshipView.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
                // A null message leaves messageView GONE.
                if (user.getMessage() != null) {
                    friendViewHolder.messageView.setVisibility(View.VISIBLE);
                    friendViewHolder.messageView.setSelected(true);
                    friendViewHolder.messageView.setText(user.getMessage());
                }
            }
            break;
            // Uses the same message handling as requestReceived, so a sent request can also show
            // its note.
            case "requestSent": {
                friendViewHolder.requestDeclineParent.setVisibility(View.GONE);
                friendViewHolder.requestTypeButton.setText(context.getString(R.string.cancel_request));
                friendViewHolder.requestTypeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        null, null, AppCompatResources.getDrawable(context, R.drawable.ic_cancel_white), null);
                friendViewHolder.requestTypeButton.setVisibility(View.VISIBLE);
                if (user.getMessage() != null) {
                    friendViewHolder.messageView.setVisibility(View.VISIBLE);
                    friendViewHolder.messageView.setSelected(true);
                    friendViewHolder.messageView.setText(user.getMessage());
                }
                friendViewHolder.relationshipView.setText(context.getString(R.string.view_profile));
                Drawable dw = AppCompatResources.getDrawable(context, R.drawable.ic_eye_blue_24dp);
                friendViewHolder.relationshipView.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
            }
            break;
            // Row for the signed-in user: the request button is hidden, so onRelationshipClick
            // cannot be reached from it, but the card still opens the profile.
            case "self": {
                friendViewHolder.requestDeclineParent.setVisibility(View.GONE);
                friendViewHolder.requestTypeButton.setVisibility(View.GONE);
                friendViewHolder.relationshipView.setText(
                        context.getString(R.string.view_profile_from_perspective));
                Drawable dw = AppCompatResources.getDrawable(context, R.drawable.ic_eye_blue_24dp);
                friendViewHolder.relationshipView.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
            }
        }
        // The listeners are replaced on every bind so a reused holder never keeps a lambda holding
        // the previous row's user.
        friendViewHolder.cardView.setOnClickListener(view -> openProfile(user, view));
        friendViewHolder.requestTypeButton.setOnClickListener(view -> onRelationshipClick(relationshipType, user, view));
        friendViewHolder.blockButton.setOnClickListener(view -> onBlockClick(user, view));
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View rowItem = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.list_friend_search, viewGroup, false);
        // Stored here because the constructor receives no Context; bindItem must not run before at
        // least one holder exists.
        context = viewGroup.getContext();
        return new FriendViewHolder(rowItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder creates only FriendViewHolder.
        bindItem((FriendViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids follow positions rather than users.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Gives each position its own view type, so RecyclerView only reuses a holder at the
        // position it was created for.
        return position;
    }
}
