/*
 * Binds a list of users to rows in one of two modes, chosen by which constructor ran: a friends
 * list driven by PersonalFriendsFragment or a blocked list driven by BlockedActivity. Each bind
 * fills in the avatar and the name, and shows either a last-seen time or a date. It then wires the
 * taps for that mode. In friends mode a row tap opens a private chat, an avatar tap opens an
 * enlarged profile dialog, and an overflow menu passes unfriend and block to the fragment. In
 * blocked mode the unlock button and the row both call confirmUnblock on the activity.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BlockedActivity;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.fragments.PersonalFriendsFragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.MessageViewHolder> {

    /**
     * The list is read by index on each bind and sized in getItemCount. The constructors store the
     * caller's list as given.
     */
    private List<User> userList;
    /**
     * Taken from the parent in onCreateViewHolder, which RecyclerView runs before any bind. The
     * bind code, startPrivateChatActivity and setProfileZoom all depend on it being set there.
     */
    private Context context;
    /**
     * Each constructor sets only one of these two fields. The null checks on them choose the row's
     * behaviour all through binding and in the listeners.
     */
    private PersonalFriendsFragment personalFriendsFragment;
    private BlockedActivity blockedActivity;

    public FriendsAdapter(List<User> userList, PersonalFriendsFragment personalFriendsFragment) {
        this.userList = userList;
        this.personalFriendsFragment = personalFriendsFragment;
    }

    public FriendsAdapter(List<User> userList, BlockedActivity blockedActivity) {
        this.userList = userList;
        this.blockedActivity = blockedActivity;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_personal_friends, parent, false);
        context = parent.getContext();
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {

        final User user = userList.get(position);

        // Only the blocked list shows the unlock icon. In the friends list the button is hidden.
        if(blockedActivity != null)
            holder.unblock.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_lock_open_24));
        else
            holder.unblock.setVisibility(View.GONE);

        // One listener serves both the avatar and the unblock button and tells them apart by view
        // id. Avatar taps zoom only in friends mode, and unblock taps act only in blocked mode.
        View.OnClickListener onClickListener =
                view -> {
                    if(view.getId() == holder.imgUserProfile.getId() && personalFriendsFragment != null) {
                        setProfileZoom(user);
                    }
                    else if(blockedActivity != null && view.getId() == holder.unblock.getId()
                    ) {
                        blockedActivity.confirmUnblock(user);
                    }

                };


        if (user.getProfile_Image() != null) {
            // A stored image URL is requested at a 90 pixel override size and then cropped to a
            // circle.
            RequestOptions myOptions = new RequestOptions()
                    .override(90);
            Glide.with(context)
                    .load(user.getProfile_Image())
                    .fitCenter()
                    .apply(myOptions.circleCrop())
                    .into(holder.imgUserProfile);
        }
        else {
            // Without an image, a name longer than one character gets a round badge of its first
            // letter. For example, "Ana" gives "A" on a colour taken from the user id, so the same
            // user keeps the same colour. A name of one character or none shows the placeholder
            // icon.
            if (user.getName().length() > 1) {
                ColorGenerator colorGenerator = ColorGenerator.Companion.getDEFAULT();
                TextDrawable textDrawable = TextDrawable.Companion
                        .builder()
                        .beginConfig()
                        .textColor(Color.WHITE)
                        .endConfig()
                        .buildRound(user.getName().substring(0, 1), colorGenerator.getColor(user.getUserId()));
                holder.imgUserProfile.setImageDrawable(textDrawable);
            }
            else
                holder.imgUserProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }

        holder.imgUserProfile.setOnClickListener(onClickListener);
        holder.unblock.setOnClickListener(onClickListener);
        holder.lblUserName.setText(user.getName());


        // The last-seen time is used when present and shown after the last_seen label, for example
        // "3/07 02:15 PM". Blocked rows without it show the getDate() value in the same format.
        // Each branch sets the visibility itself because holders are reused.
        if(user.getLastSeen() != null) {
            holder.tvLastSeen.setVisibility(View.VISIBLE);
            String res = context.getString(R.string.last_seen) + ' ' + DateFormat.format("M/dd hh:mm a", user.getLastSeen());
            holder.tvLastSeen.setText(res);
        }
        else {
            if(blockedActivity != null && user.getDate() != null) {
                String date = (String) DateFormat.format("M/dd hh:mm a", user.getDate());
                holder.tvLastSeen.setText(date);
                holder.tvLastSeen.setVisibility(View.VISIBLE);
            }
            else
                holder.tvLastSeen.setVisibility(View.GONE);
        }

        // A row tap opens the chat in friends mode and asks to unblock in blocked mode.
        holder.llParent.setOnClickListener(view -> {
            if (personalFriendsFragment != null) {
                startPrivateChatActivity(user);
            } else if (blockedActivity != null) {
                blockedActivity.confirmUnblock(user);
            }
        });

        // The overflow menu exists only in friends mode. Each known item returns true to mark the
        // click as handled, and an unknown id returns false.
        if (personalFriendsFragment != null) {
            holder.ibMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(context, holder.ibMore);
                    popupMenu.inflate(R.menu.menu_friends);
                    popupMenu.setOnMenuItemClickListener(item -> {
                        int id = item.getItemId();
                        if (id == R.id.mnu_friends_chat) {
                            startPrivateChatActivity(user);
                            return true;
                        }
                        else if(id == R.id.mnu_friends_unfriend) {
                            personalFriendsFragment.removeFromFriends(user);
                            return true;
                        }
                        else if(id == R.id.mnu_friends_block) {
                            personalFriendsFragment.showBlockDialog(user);
                            return true;
                        }
                        return false;
                    });
                    popupMenu.show();
                }
            });
        }
        else
            holder.ibMore.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Holds one row's views. The status label is hidden here and no bind in this adapter shows it
     * again. Last-seen starts hidden until a bind decides.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {

        ImageView imgUserProfile;
        TextView lblUserName, lblStatus, tvLastSeen;
        LinearLayout llParent;
        ImageButton unblock, ibMore;

        MessageViewHolder(View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.personalFriends_llParent);
            lblUserName = itemView.findViewById(R.id.listItemPersonalFriends_lblName);
            tvLastSeen = itemView.findViewById(R.id.listItemPersonalFriends_tvLastSeen);
            lblStatus = itemView.findViewById(R.id.listItemPersonalFriends_lblStatus);
            imgUserProfile = itemView.findViewById(R.id.longProfile_ivProfile);
            tvLastSeen.setVisibility(View.GONE);
            lblStatus.setVisibility(View.GONE);
            unblock = itemView.findViewById(R.id.listItemPersonalFriends_ibUnfriend);
            ibMore = itemView.findViewById(R.id.listItemPersonalFriends_ibMore);
        }

    }

    /**
     * Opens the private chat and passes the friend's id, name, lowercase name, image and email as
     * extras.
     */
    private void startPrivateChatActivity(User user) {
        Intent intent = new Intent(context, PrivateChatActivity.class);
        intent.putExtra("friendID", user.getUserId());
        intent.putExtra("friendName", user.getName());
        intent.putExtra("lowCaseName", user.getLowCaseName());
        intent.putExtra("friendImage", user.getProfile_Image());
        intent.putExtra("friendEmail", user.getEmail());
        context.startActivity(intent);
    }

    /**
     * Shows the user's avatar enlarged in a dialog titled with their name. A stored image loads
     * without the list's size override or crop, and falls back to the placeholder if loading
     * fails. Otherwise the same letter-badge rule as the list applies.
     */
    private void setProfileZoom(final User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(user.getName());
        View layout_profile = View.inflate(context, R.layout.alert_profile_view, null);
        ImageView ivProfile = layout_profile.findViewById(R.id.alertProfile_ivProfile);

        if (user.getProfile_Image() != null) {
            Glide.with(context)
                    .load(user.getProfile_Image())
                    .error(Glide.with(context).load(AppCompatResources.getDrawable(context, R.drawable.ic_profile_placeholder)))
                    .into(ivProfile);
        }
        else {
            if (user.getName().length() > 1) {
                ColorGenerator colorGenerator = ColorGenerator.Companion.getDEFAULT();
                TextDrawable textDrawable = TextDrawable.Companion
                        .builder()
                        .beginConfig()
                        .textColor(Color.WHITE)
                        .endConfig()
                        .buildRound(user.getName().substring(0, 1), colorGenerator.getColor(user.getUserId()));
                ivProfile.setImageDrawable(textDrawable);
            }
            else
                ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }

        builder.setView(layout_profile);
        builder.create();
        builder.show();
    }

    /**
     * The item id is simply the row's position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives each row its own view type, so RecyclerView reuses a holder
     * only for that same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
