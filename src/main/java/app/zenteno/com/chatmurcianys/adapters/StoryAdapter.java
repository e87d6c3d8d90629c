/*
 * Shows story messages as small circular thumbnails with the poster's name and opens the story
 * viewer on tap. The thumbnail depends on the message type: the picture itself, the poster's image
 * with a microphone badge for audio, or a video thumbnail for anything else. On tap it builds a
 * User for the viewer from userId and the name supplied by the HomeFragment, and works out whether
 * the story is the viewer's own. It then passes the whole list and the tapped position to
 * ViewStoryActivity.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.fragments.HomeFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryViewHolder> {

    private static final String TAG = "StoryAdapter";
    private final ArrayList<Message> storyList;
    private final Context context;
    private String userId;
    private HomeFragment homeFragment;

    public StoryAdapter(ArrayList<Message> storyList, Context context, HomeFragment homeFragment) {
        this.storyList = storyList;
        this.context = context;
        this.homeFragment = homeFragment;
    }

    /**
     * Must be set before any row is tapped, because startViewStoryActivity calls equals on userId.
     * Until it is set, bound rows never show the "you" label.
     */
    public void setUserId(String id) {
        userId = id;
    }

    @Override
    public int getItemCount() {
        return storyList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_profile_item_50dp, parent, false);
        return new StoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final StoryViewHolder holder, final int pos) {
        final Message story = storyList.get(pos);
        if (story.getUserId().equals(userId)) {
            holder.tvName.setText(context.getString(R.string.you));
        } else {
            holder.tvName.setText(story.getUserName());
        }
        // Hidden on every bind and shown again only for audio, so a rebound holder does not keep a
        // stale badge.
        holder.ivMic.setVisibility(View.GONE);

        // The constant is compared first, so a null type falls through to the video branch instead
        // of throwing.
        if ("Picture".equals(story.getType())) {
            // override(80) asks Glide for an 80-pixel target before fitting and cropping to a
            // circle.
            Glide.with(context).load(story.getFilePath()).override(80).fitCenter().circleCrop().dontAnimate().into(holder.ivStory);
        } else if ("Audio".equals(story.getType())) {
            if (story.getUserImage() != null) {
                Glide.with(context).load(story.getUserImage()).override(80).fitCenter().circleCrop()
                        .into(holder.ivStory);
            } else {
                Glide.with(context).load(AppCompatResources.getDrawable(context, R.drawable.ic_profile_placeholder))
                        .into(holder.ivStory);
            }
            holder.ivMic.setVisibility(View.VISIBLE);
        } else {
            Glide.with(context).load(story.getVideoThumb()).apply(new RequestOptions().override(80).fitCenter()).circleCrop().into(holder.ivStory);
        }

        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startViewStoryActivity(story, holder, pos);
            }
        });
    }

    private void startViewStoryActivity(Message story, StoryViewHolder holder, int pos) {
        User user = new User();
        user.setUserId(userId);
        user.setName(homeFragment.getName());
        boolean isMe;
        // A non-null sender id takes precedence over the story's user id when deciding whether the
        // viewer owns the story.
        if (story.getSenderId() != null) {
            isMe = userId.equals(story.getSenderId());
        } else {
            isMe = userId.equals(story.getUserId());
        }
        // The viewer receives the single story, the viewer's profile, the ownership flag, the
        // tapped index and the full list. putParcelableArrayListExtra requires Message to be
        // Parcelable.
        context.startActivity(new Intent(context, ViewStoryActivity.class)
                .putExtra("story", story).putExtra("userProfile", user)
                .putExtra("me", isMe).putExtra("pos", pos)
                .putParcelableArrayListExtra("totalStories", storyList));
    }

    static class StoryViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llParent;
        TextView tvName;
        ImageView ivStory, ivMic;

        StoryViewHolder(View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.profileItem_cvParent);
            tvName = itemView.findViewById(R.id.profileItem_tvName);
            ivStory = itemView.findViewById(R.id.profileItem_ivImage);
            ivMic = itemView.findViewById(R.id.profileItem_ivMic);
        }

    }

}
