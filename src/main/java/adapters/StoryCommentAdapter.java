/*
 * Shows the comments on a story as a list in which reported comments stay hidden behind a view
 * button until revealed, using two layouts chosen per row. A row is sensitive while its message is
 * reported and its key is not in revealedKeys. getItemViewType, onCreateViewHolder, the holder's
 * constructor and bindMessage all depend on that test, because the sensitive layout's holder has
 * no message, reply or options views. Revealing a comment adds its key and reports it to the
 * CommentActionListener, which also receives the choices made in a popup menu on other users'
 * comments. Taps on reply previews go to the ViewStoryActivity.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.interfaces.CommentActionListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

public class StoryCommentAdapter extends RecyclerView.Adapter {
    private final ViewStoryActivity activity;
    private final List messages;
    private final CommentActionListener listener;
    /**
     * View type for reported comments that have not been revealed; onCreateViewHolder maps it to
     * list_sensitive_content_msg.
     */
    private final int sensitiveViewType = 1;
    /**
     * View type for all other comments, which are inflated from list_msg_text_in.
     */
    private final int normalViewType = 2;
    /**
     * Message keys the viewer chose to show. A key in this list makes a reported comment bind as a
     * normal one. The list is held only in this adapter's memory.
     */
    private ArrayList revealedKeys = new ArrayList();
    /**
     * While true, the options menu does not open and menu selections return false.
     */
    private boolean locked;
    private Context context;
    /**
     * Compared with each message's sender to decide whether the options button appears and which
     * menu items are visible.
     */
    private String currentUserId;

    public StoryCommentAdapter(Context context, String currentUserId, List messages, ViewStoryActivity activity, CommentActionListener listener) {
        this.context = context;
        this.currentUserId = currentUserId;
        this.messages = messages;
        this.activity = activity;
        this.listener = listener;
    }

    // Reported messages are hidden behind a button until the user chooses to reveal them.
    private void bindReportedMessage(Message message, CommentViewHolder holder) {
        // Only the name and time are set, because the sensitive layout's holder finds no message
        // or reply views.
        holder.nameView.setText(message.getUserName());
        holder.timeView.setText(android.text.format.DateFormat.format("hh:mm a", message.getMessageTime()));
        holder.viewButton.setOnClickListener(v -> revealMessage(message, v));
    }

    /**
     * Records the key locally before notifying the listener. From then on, this row's view type is
     * normal, so a rebind inflates the text layout and shows the comment.
     */
    private void revealMessage(Message message, View view) {
        String key = message.getMessage_key();
        revealedKeys.add(key);
        listener.onRevealMessage(message.getMessage_key());
    }

    /**
     * One holder class serves both layouts. The constructor tells them apart by the id of the
     * inflated root, and the fields that belong to the other layout stay null.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        private ImageView replyMedia;
        private ImageButton optionsButton;
        private RelativeLayout replyLayout;
        private TextView messageView;
        private TextView replyNameView;
        private TextView nameView;
        private TextView replyMessageView;
        private TextView dateView;
        private TextView timeView;
        private Button viewButton;

        CommentViewHolder(View view) {
            super(view);

            // A root with id scMsg_parent gets the sensitive-view lookups; any other root gets the
            // text-layout lookups.
            if (view.getId() == R.id.scMsg_parent) {
                initSenderViews(view);
            } else {
                initReceiverViews(view);
            }
        }

        private void initSenderViews(View view) {
            dateView = view.findViewById(R.id.scMsg_tvDate);
            viewButton = view.findViewById(R.id.scMsg_btnView);
            timeView = view.findViewById(R.id.scMsg_tvTime);
            nameView = view.findViewById(R.id.scMsg_tvName);
        }

        private void initReceiverViews(View view) {
            nameView = view.findViewById(R.id.itemReceived_tvName);
            timeView = view.findViewById(R.id.itemReceived_tvTime);
            messageView = view.findViewById(R.id.itemReceived_tvMessage);
            dateView = view.findViewById(R.id.itemReceived_tvDate);
            replyLayout = view.findViewById(R.id.itemReceived_rlReply);
            // The reply box and its media start hidden, and bindReplyPreview shows them only for
            // replies.
            replyLayout.setVisibility(View.GONE);
            replyMedia = view.findViewById(R.id.itemReceived_ivReplyMedia);
            replyMedia.setVisibility(View.GONE);
            replyMessageView = view.findViewById(R.id.itemReceived_tvReplyMessage);
            replyNameView = view.findViewById(R.id.itemReceived_tvReplyName);
            optionsButton = view.findViewById(R.id.itemReceived_ibOptions);
        }
    }

    /**
     * Handles a popup choice for the message and position captured when the menu was built. Copy,
     * translate and share are consumed with no action. An unrecognized id returns false, so the
     * menu treats it as unhandled.
     */
    private boolean onMenuItemSelected(Message message, int menuPosition, MenuItem item) {
        if (locked) {
            return false;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.mnu_message_copy) {
            return true;

        } else if (itemId == R.id.mnu_message_edit) {
            listener.onEditMessage(message, menuPosition);
            return true;

        } else if (itemId == R.id.mnu_message_reply) {
            // Passes the message's own stored reply position, not the row position.
            listener.onReplyMessage(message, message.getRePosition());
            return true;

        } else if (itemId == R.id.mnu_trans) {
            return true;

        } else if (itemId == R.id.mnu_message_share) {
            return true;

        } else if (itemId == R.id.mnu_message_forward) {
            // Only the row position is passed for forwarding.
            listener.onForwardMessage(menuPosition);
            return true;

        } else if (itemId == R.id.mnu_message_report) {
            listener.onReportMessage(message);
            return true;

        } else if (itemId == R.id.mnu_message_delete) {
            // Wrapped in a one-element list so that a single delete goes through the list-based
            // callback.
            ArrayList<Message> selected = new ArrayList<>();
            selected.add(message);
            listener.onDeleteMessages(selected);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the options menu anchored to the holder's options button. Delete is shown for the
     * viewer's own comments or when the listener grants permission for the sender, and report is
     * shown for other users' comments. Every other item is hidden.
     */
    private void showMessageMenu(CommentViewHolder viewHolder, Message message, int position, View view) {
        Log.d("StoryCommentAdapter", "hasPermission: clicked");
        if (locked) {
            return;
        }
        Log.d("StoryCommentAdapter", "hasPermission: menu");
        PopupMenu menu = new PopupMenu(context, viewHolder.optionsButton);
        menu.inflate(R.menu.menu_messages);
        Menu popupMenu = menu.getMenu();
        popupMenu.findItem(R.id.mnu_message_delete).setVisible(
                message.getUserId().equals(currentUserId) ||
                        listener.hasPermission(message.getUserId()));
        popupMenu.findItem(R.id.mnu_message_copy).setVisible(false);
        popupMenu.findItem(R.id.mnu_trans).setVisible(false);
        popupMenu.findItem(R.id.mnu_message_block).setVisible(false);
        popupMenu.findItem(R.id.mnu_message_report).setVisible(
                !currentUserId.equals(message.getUserId()));
        popupMenu.findItem(R.id.mnu_message_edit).setVisible(false);
        popupMenu.findItem(R.id.mnu_message_share).setVisible(false);
        popupMenu.findItem(R.id.mnu_message_forward).setVisible(false);
        popupMenu.findItem(R.id.mnu_message_reply).setVisible(false);
        popupMenu.findItem(R.id.mnu_trans).setVisible(false);
        // The message and position are the ones captured when this row was bound.
        menu.setOnMenuItemClickListener(item -> onMenuItemSelected(message, position, item));
        menu.show();
        Log.d("StoryCommentAdapter", "hasPermission: show");

    }

    /**
     * Fills the reply box from the reply fields stored on the message, showing "you" when the
     * replied-to sender is the activity's profile user. Gif and TextGif load the GIF into the
     * thumbnail and put the gph_logo_square_button icon before the text, while Text hides the
     * thumbnail and removes the icon. Any other type sets none of the media or text, so those
     * views keep what the holder showed before.
     */
    private void bindReplyPreview(Message message, CommentViewHolder holder) {
        if (message.getReSenderId().equals(activity.getProfileUserId())) {
            holder.replyNameView.setText(activity.getString(R.string.you));
        } else {
            holder.replyNameView.setText(message.getReSenderName());
        }

        holder.replyLayout.setVisibility(View.VISIBLE);

        switch (message.getReType()) {
            case "Gif" :
                Glide.with(activity)
                        .asGif()
                        .load(message.getReFileUrl())
                        .listener(new RequestListener() {
                            @Override
                            public boolean onResourceReady(Object resource, Object model,
                                             Target target, DataSource dataSource, boolean isFirstResource) {
                                return onGifReady((GifDrawable) resource, model, target,
                                        dataSource, isFirstResource);
                            }

                            public boolean onGifReady(GifDrawable resource, Object model,
                                             Target target, DataSource dataSource, boolean isFirstResource) {
                                // The GIF plays twice and then stops; the registered callback only
                                // runs the default end-of-animation behavior.
                                resource.setLoopCount(2);
                                resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        super.onAnimationEnd(drawable);
                                    }
                                });
                                return false;
                            }
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                // Returning false lets Glide apply its normal failure handling;
                                // the thumbnail is made visible whether or not the load succeeds.
                                return false;
                            }
                        }).into(holder.replyMedia);
                holder.replyMedia.setVisibility(View.VISIBLE);
                Drawable iconGiphy = AppCompatResources.getDrawable(activity, R.drawable.gph_logo_square_button);
                holder.replyMessageView.setCompoundDrawablesWithIntrinsicBounds(iconGiphy, null, null, null);
                holder.replyMessageView.setText(activity.getString(R.string.gif));
                break;

            case "TextGif" :
                Glide.with(activity)
                        .asGif()
                        .load(message.getReFileUrl())
                        .listener(new RequestListener() {

                            @Override
                            public boolean onResourceReady(Object resource, Object model,
                                             Target target, DataSource dataSource, boolean isFirstResource) {
                                return onGifReady((GifDrawable) resource, model, target,
                                        dataSource, isFirstResource);
                            }

                            public boolean onGifReady(GifDrawable resource, Object model,
                                             Target target, DataSource dataSource, boolean isFirstResource) {
                                resource.setLoopCount(2);
                                resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                    @Override
                                    public void onAnimationEnd(Drawable drawable) {
                                        super.onAnimationEnd(drawable);
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }
                        }).into(holder.replyMedia);
                holder.replyMedia.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(activity, R.drawable.gph_logo_square_button);
                holder.replyMessageView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                String text = message.getReText();
                // Text containing "<div" is parsed as HTML and flattened with String.valueOf, so
                // styling is dropped; for example, "<div>Hi</div>" shows its text without the
                // tags.
                if (text.contains("<div")) {
                    holder.replyMessageView.setText(String.valueOf(
                            Html.fromHtml(text)));
                } else {
                    holder.replyMessageView.setText(text);
                }
                break;

            case "Text" :
                holder.replyMedia.setVisibility(View.GONE);
                holder.replyMessageView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                String replyText = message.getReText();
                if (replyText.contains("<div")) {
                    holder.replyMessageView.setText(String.valueOf(Html.fromHtml(replyText)));
                } else {
                    holder.replyMessageView.setText(replyText);
                }
                break;
        }
    }

    /**
     * Returns whether the key was present. ArrayList.remove drops only one occurrence, so a key
     * added twice stays revealed until it has been removed twice.
     */
    public boolean removeRevealedKey(String key) {
        return revealedKeys.remove(key);
    }

    @Override
    public long getItemId(int position) {
        Message message = (Message) messages.get(position);
        if (message.isReported() && !revealedKeys.contains(message.getMessage_key())) {
            return sensitiveViewType;
        }
        return normalViewType;
    }

    /**
     * Applies the same test as bindMessage, so the holder created for a row always matches the
     * fields that bindMessage will touch.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = (Message) messages.get(position);
        if (message.isReported() && !revealedKeys.contains(message.getMessage_key())) {
            return sensitiveViewType;
        }
        return normalViewType;
    }

    /**
     * Sets the date header, then binds either the hidden form or the full comment. The header
     * shows "MMMM dd, yyyy", for example "March 05, 2021" in an English locale.
     */
    public void bindMessage(CommentViewHolder holder, int position) {
        Message message = (Message) messages.get(position);
        holder.dateView.setText(
                DateFormat.format("MMMM dd, yyyy", message.getMessageTime()));

        // Compares the day of the message at position with that of the message at position - 1.
        // For two comments at 09:00 and 21:30 on the same day, the header shows only above the
        // first one. The first row always shows its header.
        if (position > 0) {
            Message prevMessage = (Message) messages.get(position);
            String currentDate = String.valueOf(DateFormat.format("dd/MM/yyyy", prevMessage.getMessageTime()));

            Message nextMessage = (Message) messages.get(position - 1);
            String nextDate = String.valueOf(DateFormat.format("dd/MM/yyyy", nextMessage.getMessageTime()));

            if (currentDate.equalsIgnoreCase(nextDate)) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
        }

        if (message.isReported() && !revealedKeys.contains(message.getMessage_key())) {
            bindReportedMessage(message, holder);
        } else {
            // Full-comment path. The holder here came from the text layout because getItemViewType
            // applied the same test.
            holder.messageView.setText(message.getTextMessage());
            holder.timeView.setText(
                    DateFormat.format("hh:mm a", message.getMessageTime()));
            holder.nameView.setText(message.getUserName());

            if (message.isIsReply()) {
                bindReplyPreview(message, holder);
            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }

            // Set even for non-replies, where the reply box is GONE and so cannot be tapped.
            holder.replyLayout.setOnClickListener(v-> onReplyClick(message, v));

            // The options button appears only on other users' comments, so the viewer's own rows
            // have no menu.
            if (!message.getUserId().equals(currentUserId)) {
                holder.optionsButton.setVisibility(View.VISIBLE);
                holder.optionsButton.setOnClickListener(v ->
                        showMessageMenu(holder, message, position, v));
            } else {
                holder.optionsButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than sensitiveViewType gets the text layout.
        int layoutId = (viewType == sensitiveViewType)
                ? R.layout.list_sensitive_content_msg
                : R.layout.list_msg_text_in;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new CommentViewHolder(view);
    }

    /**
     * Asks the activity to scroll to the comment this one replied to, using the key stored on the
     * message.
     */
    private void onReplyClick(Message message, View view) {
        activity.scrollToComment(message.getReMessageKey());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((CommentViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
