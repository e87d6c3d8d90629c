/*
 * Binds message stories to small profile-style rows, choosing a thumbnail by the message's state
 * and type, and opens the story viewer when a row is tapped. setCurrentUserId must be called
 * before binding and tapping, because both the you label and the isMe check compare against that
 * id. The HomeFragment passed in supplies the name used for the viewer's user profile.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.chat.ui.HomeFragment;

import java.util.ArrayList;

public class MessageAdapter3 extends RecyclerView.Adapter<MessageAdapter3.MessageViewHolder> {

    /**
     * Passed whole to the story viewer as a parcelable list, so its entries must be Parcelable
     * Message objects.
     */
    private final ArrayList messages;

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView mediaImage;
        ImageView micIcon;
        LinearLayout parentLayout;

        MessageViewHolder(View itemView){
            super(itemView);

            parentLayout = itemView.findViewById(R.id.profileItem_cvParent);
            nameText = itemView.findViewById(R.id.profileItem_tvName);
            mediaImage = itemView.findViewById(R.id.profileItem_ivImage);
            micIcon = itemView.findViewById(R.id.profileItem_ivMic);
        }
    }

    private Context context;
    private String currentUserId;
    private HomeFragment userProvider;

    public MessageAdapter3(ArrayList messages, Context context, HomeFragment userProvider){
        this.messages = messages;
        this.context = context;
        this.userProvider = userProvider;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        v = inflater.inflate(R.layout.list_profile_item_50dp, parent, false);

        return new MessageViewHolder(v);
    }

    /**
     * A reported message always shows the warning icon, whatever its type. Otherwise, Picture
     * loads the file, Audio loads the sender image with a mic badge, and any other type loads the
     * video thumbnail. Thumbnails are decoded at 80 by 80 pixels and circle-cropped.
     */
    public void bindMessage(MessageViewHolder holder, int position){
        final Message message = (Message) messages.get(position);

        // message.getUserId() must be non-null. A null currentUserId never matches, so every row
        // then shows the sender name.
        if(message.getUserId().equals(currentUserId))
            holder.nameText.setText(context.getString(R.string.you));
        else
            holder.nameText.setText(message.getUserName());

        // Reset on every bind and turned back on only in the Audio branch.
        holder.micIcon.setVisibility(View.GONE);

        if(message.isReported()){
            Drawable warningIcon = AppCompatResources.getDrawable(context, R.drawable.ic_warn_yw_24);

            Glide.with(context)
                    .load(warningIcon)
                    .into(holder.mediaImage);

        }else if("Picture".equals(message.getType())) {

            Glide.with(context)
                    .load(message.getFilePath())
                    .override(80)
                    .fitCenter()
                    .circleCrop()
                    .dontAnimate()
                    .into(holder.mediaImage);
        } else if("Audio".equals(message.getType())) {
            // Without a sender image, the placeholder user drawable is shown instead.
            if(message.getUserImage() != null) {

                Glide.with(context)
                        .load(message.getUserImage())
                        .override(80)
                        .fitCenter()
                        .circleCrop()
                        .into(holder.mediaImage);
            } else
                Glide.with(context)
                        .load(AppCompatResources.getDrawable(context, R.drawable.ic_user_ph))
                        .into(holder.mediaImage);

            holder.micIcon.setVisibility(View.VISIBLE);

        } else {

            Glide.with(context)
                    .load(message.getVideoThumb())
                    .apply(new RequestOptions()
                            .override(80)
                            .fitCenter())
                    .circleCrop()
                    .into(holder.mediaImage);
        }

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it reflects any moves since this row was
                // bound.
                openStory(message, holder, holder.getAbsoluteAdapterPosition());
            }
        });
    }

    /**
     * Builds the viewer's user profile from currentUserId and the fragment's getActivityUid value.
     * The story is flagged as the viewer's own when its sender id equals currentUserId, or its
     * user id when no sender id is set.
     */
    private void openStory(Message story, MessageViewHolder holder, int position){
        User user = new User();
        user.setUserId(currentUserId);
        user.setName(userProvider.getActivityUid());

        // currentUserId must be non-null here, since equals is called on it.
        boolean isMe = story.getSenderId() != null ? currentUserId.equals(story.getSenderId()) : currentUserId.equals(story.getUserId());

        context.startActivity(new Intent(context, ViewStoryActivity.class)
                .putExtra("story", story)
                .putExtra("userProfile", user)
                .putExtra("me", isMe)
                .putExtra("pos", position)
                .putParcelableArrayListExtra("totalStories", messages));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        bindMessage(holder, position);
    }

    /**
     * The constructor does not set this, so call it before rows are bound or tapped.
     */
    public void setCurrentUserId(String userId){
        currentUserId = userId;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are never shared between positions.
        return position;
    }
}
