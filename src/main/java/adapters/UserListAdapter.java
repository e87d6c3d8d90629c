/*
 * Shows a list of users in one row layout with an avatar, a name (marked when it is the current
 * user), a message and an optional date line, plus more and remove buttons. Flags chosen at
 * construction decide which of these appear. Row taps and button taps go to UserActionListener
 * together with the DialogRole given at construction.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;

import app.zenteno.com.chatmurcianys.interfaces.UserActionListener;

import com.bumptech.glide.request.RequestOptions;
import androidx.appcompat.content.res.AppCompatResources;

import java.text.MessageFormat;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    private final List users;
    private final Context context;
    private final String currentUserId;
    private final String userRole;
    private boolean showRemove;
    private boolean showMore;
    private boolean showDate;
    private final UserActionListener callbacks;
    private DialogRole listener;

    /**
     * Without a showRemove argument it stays false, so the remove button is hidden and dates use
     * the short time format.
     */
    public UserListAdapter(List users, Context context, String currentUserId, String userRole, boolean showMore, boolean showDate, DialogRole listener, UserActionListener callbacks) {
        this.users = users;
        this.context = context;
        this.currentUserId = currentUserId;
        this.userRole = userRole;
        this.listener = listener;
        this.callbacks = callbacks;
        this.showMore = showMore;
        this.showDate = showDate;
    }

    public UserListAdapter(List users, Context context, String currentUserId, String userRole, boolean showMore, boolean showRemove, boolean showDate, DialogRole listener, UserActionListener callbacks) {
        this.users = users;
        this.context = context;
        this.currentUserId = currentUserId;
        this.userRole = userRole;
        this.showRemove = showRemove;
        this.listener = listener;
        this.callbacks = callbacks;
        this.showMore = showMore;
        this.showDate = showDate;
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        bindUser(holder, position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used both as id and as view type, so each position gets its own type and
        // holders are only reused for the same position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_long_user_item, parent, false);
        UserViewHolder holder = new UserViewHolder(row);
        return holder;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    private void loadAvatar(String url, UserViewHolder holder) {
        // Loads only while callbacks.isActive(); otherwise the view is left untouched. It loads at
        // 90 px, circle-cropped, with the placeholder shown while loading and on error.
        if (callbacks.isActive())
            Glide.with(context).load(url).apply(new RequestOptions().override(90).circleCrop()).placeholder(AppCompatResources.getDrawable(context, R.drawable.ic_user_ph)).error(AppCompatResources.getDrawable(context, R.drawable.ic_user_ph)).into(holder.avatarView);
    }

    private void onUserClick(User user, View v) {

        callbacks.onUserClick(user, listener);
    }

    private void onRemoveClick(User user, UserViewHolder holder, View v) {
        // Remove and more both call onMenuClick and differ only in the button passed as the anchor
        // view.
        callbacks.onMenuClick(user, holder.removeButton, listener);
    }

    private void onMoreClick(User user, UserViewHolder holder, View v) {

        callbacks.onMenuClick(user, holder.moreButton, listener);
    }

    public void bindUser(final UserViewHolder holder, final int position) {
        User user = (User) users.get(position);

        // The current user is shown as the name plus R.string.you in parentheses, e.g. name Sam
        // and string you give Sam (you).
        if (user.getUserId() != null && user.getUserId().equals(currentUserId)) {
            String userName = MessageFormat.format("{0} ({1})", user.getName(), context.getString(R.string.you));
            holder.nameView.setText(userName);
        } else {
            holder.nameView.setText(user.getName());
        }
        // The avatar comes from the profile image first, then img, then the placeholder drawable.
        if (user.getProfile_Image() != null){
            loadAvatar(user.getProfile_Image(), holder);
        } else if (user.getImg() != null){
            loadAvatar(user.getImg(), holder);
        } else {
            holder.avatarView.setImageResource(R.drawable.ic_user_ph);
        }
        if (showDate) {
            // roleView doubles as the date line, using the long day-and-time format when the
            // remove button is shown and the short time-only format otherwise.
            String dateFormat = showRemove ? "EEE, MMM d, h:mm a" : "hh:mm a";
            holder.roleView.setText(AppUtils.formatDate(dateFormat, user.getDate()));
            holder.roleView.setVisibility(View.VISIBLE);
        } else {
            holder.roleView.setVisibility(View.GONE);
        }
        // A null message becomes empty text so a recycled row doesn't keep the previous user's
        // message.
        holder.messageView.setText(user.getMessage() != null ? user.getMessage() : "");
        holder.parentLayout.setOnClickListener(v -> onUserClick(user, v));
        holder.moreButton.setOnClickListener(v -> onMoreClick(user, holder,v));
        holder.removeButton.setVisibility(showRemove ? View.VISIBLE : View.GONE);
        holder.removeButton.setOnClickListener(v -> onRemoveClick(user, holder, v));

        holder.moreButton.setVisibility(showMore ? View.VISIBLE : View.GONE);
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {

        LinearLayout parentLayout;
        ImageButton moreButton, removeButton;
        TextView nameView, messageView, roleView;
        ImageView avatarView;

        UserViewHolder(View itemView) {
            super(itemView);

            parentLayout = itemView.findViewById(R.id.longUser_llParent);
            nameView = itemView.findViewById(R.id.longUser_tvName);
            messageView = itemView.findViewById(R.id.longUser_tvMsg);
            avatarView = itemView.findViewById(R.id.longUser_ivProfile);
            roleView = itemView.findViewById(R.id.longUser_tvRole);
            moreButton = itemView.findViewById(R.id.longUser_ibMore);
            removeButton = itemView.findViewById(R.id.longUser_ibRemove);
        }

    }

}
