/*
 * Shows user search results, where each row's action depends on that user's relationship to the
 * signed-in user. onBindViewHolder reads the relationship string and sets the button text and
 * icon, the relationship label and any request message. It then wires three buttons to
 * OnRequestClickListener and the card itself to open ViewAddFriendActivity. The context comes from
 * the parent in onCreateViewHolder, which RecyclerView calls before binding the holder it creates.
 * The signed-in user's id is read once, when the adapter is built, and passed on when a profile is
 * opened.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewAddFriendActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class FriendSearchAdapter extends RecyclerView.Adapter<FriendSearchAdapter.SearchViewHolder> {
    /**
     * Kept as the caller's own list; the adapter only reads it.
     */
    private List<User> userList;
    private Context context;
    private OnRequestClickListener onRequestClickListener;
    /**
     * Read from FirebaseAuth when the adapter is constructed. It is null if no user is signed in
     * at that moment.
     */
    private String myId = FirebaseAuth.getInstance().getUid();

    public FriendSearchAdapter(List<User> userList, OnRequestClickListener onRequestClickListener){
        this.userList = userList;
        this.onRequestClickListener = onRequestClickListener;
    }
    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         View itemView = LayoutInflater.from(parent.getContext())
                 .inflate(R.layout.list_friend_search,parent,false);
        // Kept for binding, where it loads strings, drawables and images and starts the profile
        // activity.
        context = parent.getContext();

        return new SearchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, @SuppressLint("RecyclerView") int position) {
            User currentUser = userList.get(position);

            holder.tvName.setText(currentUser.getName());
            // Captured once per bind. The button's click lambda switches on this value, not on
            // whatever the user object holds later.
            String relationship = currentUser.getRelationship();

            // With no profile image nothing is loaded, so the ImageView keeps its layout default
            // or an earlier image.
            if(currentUser.getProfile_Image() != null){
                Glide.with(context).load(currentUser.getProfile_Image()).apply(new RequestOptions().circleCrop()).into(holder.ivProfileImage);
            }


            // Only requestReceived shows the accept/reject strip; every other case hides it.
            // tvMessage is hidden at each bind and only made visible here, when a request
            // carries a message.
            holder.btnRequestType.setVisibility(View.VISIBLE);
            holder.tvMessage.setVisibility(View.GONE);
            // relationship must be non-null, because switching on a null String throws
            // NullPointerException. A value that matches no case keeps the texts, icons and
            // decline strip from the layout or an earlier bind.
            switch (relationship) {
                case "friend":
                    holder.llRequestDeclineParent.setVisibility(View.GONE);
                    holder.btnRequestType.setText(context.getString(R.string.unfriend));
                    holder.btnRequestType.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,
                            AppCompatResources.getDrawable(context, R.drawable.ic_remove_user), null);
                    holder.tvRelationship.setText(context.getString(R.string.friends));
                    Drawable unwrappedDrawable  = AppCompatResources.getDrawable(context,R.drawable.ic_check_circle_blue_24dp);
                    holder.tvRelationship.setCompoundDrawablesWithIntrinsicBounds(unwrappedDrawable,null,null,null);
                    break;
                case "addFriend":
                    holder.btnRequestType.setText(context.getString(R.string.add_friend));
                    holder.btnRequestType.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,
                            AppCompatResources.getDrawable(context, R.drawable.ic_person_add_white_24dp), null);
                    holder.llRequestDeclineParent.setVisibility(View.GONE);
                    holder.tvRelationship.setText(context.getString(R.string.view_profile));
                    Drawable unwrappedDrawable2  = AppCompatResources.getDrawable(context,R.drawable.ic_eye_blue_24dp);
                    holder.tvRelationship.setCompoundDrawablesWithIntrinsicBounds(unwrappedDrawable2,null,null,null);
                    break;
                case "requestReceived":
                    holder.llRequestDeclineParent.setVisibility(View.VISIBLE);
                    holder.btnRequestType.setText(context.getString(R.string.accept));
                    holder.btnRequestType.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,
                            AppCompatResources.getDrawable(context, R.drawable.ic_accept_user), null);
                    holder.btnDeclineType.setText(context.getString(R.string.reject));
                    holder.tvRelationship.setText(context.getString(R.string.view_profile));
                    Drawable unwrappedDrawable3  = AppCompatResources.getDrawable(context,R.drawable.ic_eye_blue_24dp);
                    holder.tvRelationship.setCompoundDrawablesWithIntrinsicBounds(unwrappedDrawable3,null,null,null);
                    if(currentUser.getMessage() != null){
                        holder.tvMessage.setVisibility(View.VISIBLE);
                        holder.tvMessage.setSelected(true);
                        holder.tvMessage.setText(currentUser.getMessage());
                    }
                    break;
                // An outgoing request shows its attached message the same way a received one does.
                case "requestSent":
                    holder.llRequestDeclineParent.setVisibility(View.GONE);
                    holder.btnRequestType.setText(context.getString(R.string.cancel_request));
                    holder.btnRequestType.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,
                            AppCompatResources.getDrawable(context, R.drawable.ic_cancel_white), null);

                    if(currentUser.getMessage() != null){
                        holder.tvMessage.setVisibility(View.VISIBLE);
                        holder.tvMessage.setSelected(true);
                        holder.tvMessage.setText(currentUser.getMessage());
                    }
                    holder.tvRelationship.setText(context.getString(R.string.view_profile));
                    Drawable unwrappedDrawable4  = AppCompatResources.getDrawable(context,R.drawable.ic_eye_blue_24dp);
                    holder.tvRelationship.setCompoundDrawablesWithIntrinsicBounds(unwrappedDrawable4,null,null,null);
                    break;
                // The user's own row hides both the action button and the decline strip, leaving
                // only the relationship label as a way in.
                case "self":
                    holder.llRequestDeclineParent.setVisibility(View.GONE);
                    // btnRequestType is shown again at the start of the next bind.
                    holder.btnRequestType.setVisibility(View.GONE);
                    holder.tvRelationship.setText(context.getString(R.string.view_profile_from_perspective));
                    Drawable unwrappedDrawable5  = AppCompatResources.getDrawable(context,R.drawable.ic_eye_blue_24dp);
                    holder.tvRelationship.setCompoundDrawablesWithIntrinsicBounds(unwrappedDrawable5,null,null,null);
                    break;
            }

        // Opening the profile passes seven string extras paired by index: intents[i] is the key
        // for values[i], so both arrays must keep the same order. The found user's id goes under
        // friendId and the signed-in id under userId.
        holder.llParent.setOnClickListener(view -> {
            String intents[] = new String[]{"relationshipType","name","email","lowCaseName","profileImage","friendId","userId"};
            String values[] = new String[]{currentUser.getRelationship(),currentUser.getName(),currentUser.getEmail(),currentUser.getLowCaseName(),currentUser.getProfile_Image(),currentUser.getUserId(),myId};
            Intent intent = new Intent(context, ViewAddFriendActivity.class);
            intent.putExtra(intents[0],values[0]);
            intent.putExtra(intents[1],values[1]);
            intent.putExtra(intents[2],values[2]);
            intent.putExtra(intents[3],values[3]);
            intent.putExtra(intents[4],values[4]);
            intent.putExtra(intents[5],values[5]);
            intent.putExtra(intents[6],values[6]);
            context.startActivity(intent);
        });

        holder.btnRequestType.setOnClickListener(view -> {
            // Dispatches on the relationship captured at this bind. There is no case for self,
            // whose button is hidden, and any other unmatched value makes a tap do nothing.
            switch (relationship) {
                case "requestSent":
                    onRequestClickListener.onRequestCancelClick(currentUser);
                    break;
                case "addFriend":
                    onRequestClickListener.onRequestSendClick(currentUser);
                    break;
                case "requestReceived":
                    onRequestClickListener.onRequestAcceptClick(currentUser);
                    break;
                case "friend":
                    onRequestClickListener.onRequestUnFriendClick(currentUser);
                    break;
            }
        });

        // Decline and block always forward the user, whatever the relationship; the decline strip
        // is only visible for requestReceived.
        holder.btnDeclineType.setOnClickListener(view ->
                onRequestClickListener.onRequestRejectedClick(currentUser));

        holder.btnBlock.setOnClickListener(view ->
                onRequestClickListener.onBlockClick(currentUser));

    }

    /**
     * Package-private views, looked up once per inflated row.
     */
    static class SearchViewHolder extends RecyclerView.ViewHolder{
        CardView llParent;
        LinearLayout llRequestDeclineParent;
        Button btnRequestType;
        Button btnDeclineType;
        TextView tvMessage;
        TextView tvName;
        TextView tvRelationship;
        ImageView ivProfileImage;
        Button btnBlock;
        SearchViewHolder(@NonNull View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.friendSearch_llParent);
            llRequestDeclineParent = itemView.findViewById(R.id.friendSearch_llRequestDeclineParent);
            btnRequestType = itemView.findViewById(R.id.friendSearch_btnRequestType);
            btnDeclineType = itemView.findViewById(R.id.friendSearch_btnDeclineType);
            tvMessage = itemView.findViewById(R.id.friendSearch_tvMessage);
            // Hidden at creation as well as at every bind, so the message shows only after a
            // requestReceived or requestSent bind with a non-null message.
            tvMessage.setVisibility(View.GONE);
            tvName = itemView.findViewById(R.id.friendSearch_lblName);
            tvRelationship = itemView.findViewById(R.id.friendSearch_tvRelationship);
            ivProfileImage = itemView.findViewById(R.id.friendSearch_ivProfile);
            btnBlock = itemView.findViewById(R.id.friendSearch_btnBlock);
        }
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    public interface OnRequestClickListener {
        void onRequestCancelClick(User user);
        void onRequestSendClick(User user);
        void onRequestUnFriendClick(User user);
        void onRequestAcceptClick(User user);
        void onRequestRejectedClick(User user);
        void onBlockClick(User user);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
