/*
 * Shows a list of User rows in one of two modes, chosen by the constructor used. With a
 * PersonalFriendsFragment, rows open chats, the avatar shows a profile dialog and a popup offers
 * chat, unfriend and block. With a BlockedActivity, the side button shows an unlock icon, and both
 * row taps and unlock taps ask that activity for its unblock dialog. onCreateViewHolder captures
 * the Context from the parent view, and bindFriend and every helper it reaches use it, so binding
 * always follows holder creation. Clicks go through handleRowClick, onChatClicked and
 * onMenuItemSelected, which check which caller is non-null.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BlockedActivity;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;

import app.chat.ui.PersonalFriendsFragment;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.request.RequestOptions;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set from the parent view in onCreateViewHolder, not by either constructor; it stays null
     * until the first holder is created.
     */
    private Context context;
    private final List<User> friends;
    /**
     * Each constructor sets one of these two and leaves the other null, and the null checks during
     * binding and clicks pick the mode from that.
     */
    private BlockedActivity blockedActivity;
    private PersonalFriendsFragment friendActions;

    public FriendsAdapter(List<User> friends, PersonalFriendsFragment friendActions) {
        this.friends = friends;
        this.friendActions = friendActions;
    }

    public FriendsAdapter(List<User> friends, BlockedActivity blockedActivity) {
        this.friends = friends;
        this.blockedActivity = blockedActivity;
    }

    /**
     * The row's listeners capture this holder and user, so rebinding the holder replaces them with
     * listeners for the new user.
     */
    public void bindFriend(final FriendViewHolder holder, final int position) {
        final User user = friends.get(position);
        // Blocked mode turns the side button into an unlock button; friends mode hides it.
        if (blockedActivity != null)
            holder.unfriendButton.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_lock_open_24));
        else
            holder.unfriendButton.setVisibility(View.GONE);
        // One listener serves both the avatar and the side button, and handleRowClick tells them
        // apart by view id.
        View.OnClickListener onClickListener = view -> handleRowClick(holder, user, view);

        // The avatar falls back in order: remote image, then a round letter tile, then the
        // placeholder. The tile needs a name longer than one character, so a one-letter name gets
        // the placeholder.
        if (user.getProfile_Image() != null) {
            Glide.with(context)
                    .load(user.getProfile_Image())
                    .fitCenter()
                    .apply(new RequestOptions()
                            .override(90)
                            .circleCrop())
                    .into(holder.avatar);
        } else if (user.getName().length() > 1) {
            ColorGenerator generator = ColorGenerator.Companion.getDEFAULT();
            // The colour is derived from the user id, so a user keeps the same tile colour here
            // and in the profile dialog.
            int color = generator.getColor(user.getUserId());
            // Only the first character is drawn, in white; for the name "Ana" the tile shows "A".
            TextDrawable textDrawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE).endConfig().buildRound(user.getName().substring(0, 1), color);
            holder.avatar.setImageDrawable(textDrawable);
        } else
            holder.avatar.setImageResource(R.drawable.ic_user_ph);

        holder.avatar.setOnClickListener(onClickListener);
        holder.unfriendButton.setOnClickListener(onClickListener);
        holder.nameView.setText(user.getName());
        // Rows with lastSeen show the last_seen string, a space and the time in M/dd hh:mm a form,
        // such as 3/07 09:15 PM. Blocked rows without lastSeen show getDate() in the same format
        // with no prefix. A date of 0 hides the line.
        if (user.getLastSeen() != null) {
            holder.lastSeenView.setVisibility(View.VISIBLE);
            String last_seen_text = context.getString(R.string.last_seen) + " " + DateFormat.format("M/dd hh:mm a", user.getLastSeen());
            holder.lastSeenView.setText(last_seen_text);
        } else {
            if (blockedActivity != null && user.getDate() != 0) {
                String last_seen_text = (String) DateFormat.format("M/dd hh:mm a", user.getDate());
                holder.lastSeenView.setText(last_seen_text);
                holder.lastSeenView.setVisibility(View.VISIBLE);
            } else
                holder.lastSeenView.setVisibility(View.GONE);
        }
        // Tapping the whole row opens a chat in friends mode or the unblock dialog in blocked
        // mode.
        holder.parent.setOnClickListener(view -> onChatClicked(user, view));
        // The overflow menu exists only in friends mode, because each of its actions calls back
        // into friendActions.
        if (friendActions != null)
            holder.moreButton.setOnClickListener(view -> showPopupMenu(holder, user, view));
        else
            holder.moreButton.setVisibility(View.GONE);
    }

    /**
     * Avatar taps act only in friends mode and side-button taps act only in blocked mode. Any
     * other combination does nothing.
     */
    private void handleRowClick(FriendViewHolder holder, User user, View view) {
        if ((view.getId() == holder.avatar.getId()) && friendActions != null)
            showProfileDialog(user);
        else if (blockedActivity != null && (view.getId() == holder.unfriendButton.getId()))
            blockedActivity.showUnblockDialog(user);
    }

    private void onChatClicked(User user, View view) {
        if (friendActions != null)
            openChat(user);
        else if (blockedActivity != null)
            blockedActivity.showUnblockDialog(user);
    }

    private void showPopupMenu(FriendViewHolder holder, final User user, View view) {
        PopupMenu popup = new PopupMenu(context, holder.moreButton);
        popup.inflate(R.menu.menu_friends);
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(user, item));
        popup.show();
    }

    /**
     * Returns true for the three handled ids, which marks the click as consumed, and false for any
     * other id. friendActions is non-null here because the menu is only wired in friends mode.
     */
    private boolean onMenuItemSelected(User user, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.mnu_friends_chat)
            openChat(user);
        else if (itemId == R.id.mnu_friends_unfriend)
            friendActions.removeFriend(user);
        else if (itemId == R.id.mnu_friends_block)
            friendActions.showBlockDialog(user);
        else
            return false;
        return true;
    }

    /**
     * Uses the same image fallback as the row avatar. A failing remote load switches to the
     * placeholder through Glide's error request.
     */
    private void showProfileDialog(User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(user.getName());
        View view = View.inflate(context, R.layout.alert_profile_view, null);
        ImageView ivProfileImage = view.findViewById(R.id.alertProfile_ivProfile);

        if (user.getProfile_Image() != null) {
            Glide.with(context)
                    .load(user.getProfile_Image())
                    .error(Glide.with(context).load(AppCompatResources.getDrawable(context, R.drawable.ic_user_ph))).into(ivProfileImage);
        } else if (user.getName().length() > 1) {
            ColorGenerator generator = ColorGenerator.Companion.getDEFAULT();
            int color = generator.getColor(user.getUserId());
            TextDrawable textDrawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE).endConfig().buildRound(user.getName().substring(0, 1), color);
            ivProfileImage.setImageDrawable(textDrawable);
        } else {
            ivProfileImage.setImageResource(R.drawable.ic_user_ph);
        }
        builder.setView(view);
        builder.create();
        builder.show();
    }

    /**
     * The extras use plain string keys, so renaming one here has to be matched wherever
     * PrivateChatActivity reads it.
     */
    private void openChat(User user) {
        Intent myIntent = new Intent(context, PrivateChatActivity.class);
        myIntent.putExtra("friendID", user.getUserId());
        myIntent.putExtra("friendName", user.getName());
        myIntent.putExtra("lowCaseName", user.getLowCaseName());
        myIntent.putExtra("friendImage", user.getProfile_Image());
        myIntent.putExtra("friendEmail", user.getEmail());
        context.startActivity(myIntent);
    }

    @NotNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_personal_friends, parent, false);
        context = parent.getContext();
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        bindFriend((FriendViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so RecyclerView only reuses a holder for the
        // position it was created for.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    static class FriendViewHolder extends RecyclerView.ViewHolder {

        LinearLayout parent;
        ImageButton unfriendButton;
        ImageButton moreButton;
        private TextView lastSeenView;
        private TextView nameView;
        private TextView statusView;
        private ImageView avatar;

        FriendViewHolder(@NonNull View v) {
            super(v);
            parent = v.findViewById(R.id.personalFriends_llParent);
            nameView = v.findViewById(R.id.listItemPersonalFriends_lblName);
            lastSeenView = v.findViewById(R.id.listItemPersonalFriends_tvLastSeen);
            statusView = v.findViewById(R.id.listItemPersonalFriends_lblStatus);
            avatar = v.findViewById(R.id.longProfile_ivProfile);
            // Last-seen starts hidden until bindFriend has a time to show. Nothing in this adapter
            // binds the status view, so it stays hidden.
            lastSeenView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);

            unfriendButton = v.findViewById(R.id.listItemPersonalFriends_ibUnfriend);
            moreButton = v.findViewById(R.id.listItemPersonalFriends_ibMore);
        }
    }
}
