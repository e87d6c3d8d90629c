/*
 * Binds a list of story comments, held as Message objects, to incoming-message rows shown by the
 * story viewer activity. onCreateViewHolder inflates each row, and the holder hides its reply
 * block, reply media and options button at creation. onBindViewHolder then fills the day header,
 * text, time and sender name, and calls setUpReply for messages flagged as replies. The adapter
 * reads the caller's list by index only, so the caller must notify it after changing that list.
 * The activity supplies the current user id, localized strings, the Glide context and the
 * reply-click handler.
 */
package app.zenteno.com.chatmurcianys.adapters;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class StoryCommentAdapter extends RecyclerView.Adapter<StoryCommentAdapter.CommentViewHolder> {
    private static final String TAG = "StoryCommentAdapter";
    /**
     * Day headers appear wherever two consecutive entries fall on different days, so the order of
     * this list decides where headers go.
     */
    private final List<Message> commentsList;

    /**
     * Source of the current user id, string resources, the Glide request context and the
     * onReplyClick callback.
     */
    private final ViewStoryActivity viewStoryActivity;

    public StoryCommentAdapter(List<Message> commentsList, ViewStoryActivity viewStoryActivity) {
        this.commentsList = commentsList;
        this.viewStoryActivity = viewStoryActivity;
    }

    @Override
    public int getItemCount() {
        return commentsList.size();
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.list_msg_text_in, viewGroup, false);

        return new CommentViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final CommentViewHolder viewHolder, int i) {
        Message message = commentsList.get(i);
        viewHolder.tvDate.setText(DateFormat.format("MMMM dd, yyyy", message.getMessageTime()));
        // The header shows on the first row and on any row whose day differs from the row above.
        // Days are compared as dd/MM/yyyy strings, so time of day is ignored: a morning comment
        // and an evening comment from the same day give equal strings, and the second row hides
        // its header. Visibility is set in every branch because a holder can be rebound.
        if (i > 0) {
            String oldDate = String.valueOf(DateFormat.format("dd/MM/yyyy", commentsList.get(i).getMessageTime()));
            String newDate = String.valueOf(DateFormat.format("dd/MM/yyyy", commentsList.get(i - 1).getMessageTime()));
            if (oldDate.equalsIgnoreCase(newDate))
                viewHolder.tvDate.setVisibility(View.GONE);
            else viewHolder.tvDate.setVisibility(View.VISIBLE);
        } else
            viewHolder.tvDate.setVisibility(View.VISIBLE);
        viewHolder.tvMessage.setText(message.getTextMessage());
        // hh:mm a gives a 12-hour time with the locale's AM/PM marker, so 14:05 shows as 02:05 PM.
        viewHolder.tvMessageDate.setText(DateFormat.format("hh:mm a", message.getMessageTime()));
        viewHolder.tvName.setText(message.getUserName());
        // The reply block is shown only through setUpReply; for other messages it is hidden so a
        // rebound holder drops any earlier reply.
        if (message.isIsReply())
            setUpReply(message, viewHolder);
        else
            viewHolder.rlReplyParent.setVisibility(View.GONE);
        // The listener is replaced on every bind so it reports the reply key of the message now
        // bound; while the block is GONE it takes no clicks.
        viewHolder.rlReplyParent.setOnClickListener(v -> viewStoryActivity.onReplyClick(message.getReMessageKey()));
    }

    private void setUpReply(Message message, CommentViewHolder holder) {
        // getReSenderId must be non-null for reply messages, since equals is called on it; a match
        // shows the localized "you" instead of the sender's name.
        if (message.getReSenderId().equals(viewStoryActivity.getCurrentUserId()))
            holder.tvReplyName.setText(viewStoryActivity.getString(R.string.you));
        else
            holder.tvReplyName.setText(message.getReSenderName());
        holder.rlReplyParent.setVisibility(View.VISIBLE);

        // Matches exact, case-sensitive type strings. Any other value matches no case and leaves
        // the reply media and text as the holder's last binding set them.
        switch (message.getReType()) {
            case "Gif":
                Glide.with(viewStoryActivity)
                        .asGif()
                        .load(message.getReFileUrl())
                        .listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                // Returning false hands the failure to Glide's normal handling.
                                return false;
                            }

                            @SuppressLint("WrongThread")
                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                // A loop count of 2 plays the GIF twice and then stops, instead of
                                // looping forever.
                                resource.setLoopCount(2);
                                resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        super.onAnimationEnd(drawable);

                                    }
                                });
                                // Returning false lets Glide go on to put the drawable into
                                // ivReplyMedia.
                                return false;
                            }
                        })
                        .into(holder.ivReplyMedia);
                // Made visible right after the request starts; the image arrives asynchronously.
                holder.ivReplyMedia.setVisibility(View.VISIBLE);

                // The GIF logo sits left of the label, so the reply reads as a GIF even before the
                // image loads.
                Drawable gifLogo = AppCompatResources.getDrawable(viewStoryActivity, R.drawable.gph_logo_square_button);
                holder.tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(gifLogo, null, null, null);
                holder.tvReplyMessage.setText(viewStoryActivity.getString(R.string.gif));
                break;

            case "Text":
                // Hides the media and clears the compound drawable that a previous Gif or TextGif
                // binding may have left on this holder.
                holder.ivReplyMedia.setVisibility(View.GONE);
                holder.tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                // Only text containing "<div" goes through Html.fromHtml. String.valueOf then
                // turns the Spanned into a plain string, so tags are stripped and styling is
                // dropped.
                if (message.getReText().contains("<div"))
                    holder.tvReplyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())));
                else holder.tvReplyMessage.setText(message.getReText());
                break;

            // Combines both cases: the GIF preview with the same two-loop setup and logo, plus the
            // reply text with the same HTML handling.
            case "TextGif":
                Glide.with(viewStoryActivity)
                        .asGif()
                        .load(message.getReFileUrl())
                        .listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @SuppressLint("WrongThread")
                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                resource.setLoopCount(2);
                                resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        super.onAnimationEnd(drawable);

                                    }
                                });
                                return false;
                            }
                        })
                        .into(holder.ivReplyMedia);
                holder.ivReplyMedia.setVisibility(View.VISIBLE);
                gifLogo = AppCompatResources.getDrawable(viewStoryActivity, R.drawable.gph_logo_square_button);
                holder.tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(gifLogo, null, null, null);
                if (message.getReText().contains("<div"))
                    holder.tvReplyMessage.setText(String.valueOf(Html.fromHtml(message.getReText())));
                else holder.tvReplyMessage.setText(message.getReText());
                break;
        }
    }


    @Override
    public long getItemId(int position) {
        // Item ids are simply positions.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }


    /**
     * Holds the row's views, looked up once when the row is inflated from list_msg_text_in.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final TextView tvMessageDate;
        private final TextView tvMessage;
        private final TextView tvDate;
        private final RelativeLayout rlReplyParent;
        private final ImageView ivReplyMedia;
        private final TextView tvReplyMessage;
        private final TextView tvReplyName;

        CommentViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.itemReceived_tvName);
            tvMessageDate = itemView.findViewById(R.id.itemReceived_tvTime);
            tvMessage = itemView.findViewById(R.id.itemReceived_tvMessage);
            tvDate = itemView.findViewById(R.id.itemReceived_tvDate);
            rlReplyParent = itemView.findViewById(R.id.itemReceived_rlReply);
            // The reply container and its media start hidden; setUpReply shows them when needed.
            rlReplyParent.setVisibility(View.GONE);
            ivReplyMedia = itemView.findViewById(R.id.itemReceived_ivReplyMedia);
            ivReplyMedia.setVisibility(View.GONE);
            tvReplyMessage = itemView.findViewById(R.id.itemReceived_tvReplyMessage);
            tvReplyName = itemView.findViewById(R.id.itemReceived_tvReplyName);
            // The options button is hidden on every comment row and is not kept as a field.
            ImageButton ibOptions = itemView.findViewById(R.id.itemReceived_ibOptions);
            ibOptions.setVisibility(View.GONE);


        }


    }
}
