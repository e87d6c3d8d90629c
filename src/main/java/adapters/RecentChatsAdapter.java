package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.services.FirebaseMessagingService;

import app.chat.ui.HomeFragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Lists recent chats; items must hold Bookmarks. A tap opens the chat; unless readOnly, a long
 * press starts multi-selection reported to the HomeFragment.
 */
public class RecentChatsAdapter extends RecyclerView.Adapter<RecentChatsAdapter.RecentChatHolder> {

    private HomeFragment selectionListener;
    private Context context;
    private List items;
    private com.google.firebase.database.DatabaseReference bookmarksRef;
    private boolean readOnly;
    private String userId = FirebaseAuth.getInstance().getUid();
    private boolean longPressed = false;
    /**
     * Ids of the selected rows. Each id appears at most once, because every add checks contains
     * first.
     */
    private final ArrayList selectedIds = new ArrayList();
    private DrawerActivity activity;

    public RecentChatsAdapter(List items, HomeFragment selectionListener, DrawerActivity activity) {
        this.items = items;
        this.selectionListener = selectionListener;
        this.activity = activity;
    }

    @Override
    public RecentChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_recent_chats, parent, false);
        // The user id read at construction may be null; it is read again before the
        // Users/<userId>/Chat_Bookmarks path is built.
        if (userId == null) {
            userId = FirebaseAuth.getInstance().getUid();
        }
        bookmarksRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("Chat_Bookmarks");
        // Binding, dialogs and chat launches all use this context, so bindItem depends on
        // onCreateViewHolder having run first.
        context = parent.getContext();
        return new RecentChatHolder(view);
    }

    public void bindItem(final RecentChatHolder holder, int p) {

        // Every element of items must be a Bookmarks; anything else throws ClassCastException.
        final Bookmarks bookmarks = (Bookmarks) items.get(p);

        holder.nameText.setText(bookmarks.getName());
        holder.avatar.setOnClickListener(view -> onAvatarClick(bookmarks, view));

        //Set text message
        if (bookmarks.getMessageType() != null) {
            // Message types not listed here leave messageText and senderText untouched.
            switch (bookmarks.getMessageType()) {
                case "Text":
                    holder.messageText.setText(String.valueOf(Html.fromHtml(bookmarks.getMessage())));
                    holder.messageText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.senderText.setVisibility(View.GONE);
                    break;
                case "Picture":
                    //image
                    if (bookmarks.getMessage() != null && !bookmarks.getMessage().equals(context.getString(R.string.picture)))
                    {
                        holder.senderText.setText(String.format("%s:",bookmarks.getMessage()));
                        holder.senderText.setVisibility(View.VISIBLE);
                    }
                    else holder.senderText.setVisibility(View.GONE);

                    Drawable img = AppCompatResources.getDrawable(context, R.drawable.ic_camera);
                    holder.messageText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null
                    );
                    holder.messageText.setText(context.getString(R.string.picture));
                    break;
                case "Video":
                    //video
                    if (bookmarks.getMessage() != null && !bookmarks.getMessage().equals(context.getString(R.string.video)))
                    {
                        holder.senderText.setText(String.format("%s:",bookmarks.getMessage()));
                        holder.senderText.setVisibility(View.VISIBLE);
                    }
                    else holder.senderText.setVisibility(View.GONE);

                    Drawable vid = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray);
                    holder.messageText.setCompoundDrawablesWithIntrinsicBounds(vid, null, null, null);
                    holder.messageText.setText(context.getString(R.string.video));
                    break;
                case "Audio":
                    //audio
                    Drawable mic = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
                    // Unlike the other media cases, there is no placeholder check here: any
                    // non-null message becomes the prefix.
                    if (bookmarks.getMessage() != null)
                    {
                        holder.senderText.setText(String.format("%s:",bookmarks.getMessage()));
                        holder.senderText.setVisibility(View.VISIBLE);
                    }
                    else holder.senderText.setVisibility(View.GONE);

                    holder.messageText.setCompoundDrawablesWithIntrinsicBounds(mic, null, null, null);
                    // The duration is a string of milliseconds. Null, empty or non-numeric values
                    // fall back to the voice message label.
                    if (bookmarks.getAudioDuration() != null && !bookmarks.getAudioDuration().isEmpty()) {
                        try {
                            holder.messageText.setText(formatDuration(Integer.parseInt(bookmarks.getAudioDuration())));
                        } catch (Exception ex) {
                            holder.messageText.setText(context.getString(R.string.voice_message));
                        }
                    } else holder.messageText.setText(context.getString(R.string.voice_message));
                    break;
                case "Gif":
                    //image
                    if (bookmarks.getMessage() != null && !bookmarks.getMessage().equals(context.getString(R.string.gif)))
                    {
                        holder.senderText.setText(String.format("%s:",bookmarks.getMessage()));
                        holder.senderText.setVisibility(View.VISIBLE);
                    }
                    else holder.senderText.setVisibility(View.GONE);

                    Drawable gif = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                    holder.messageText.setCompoundDrawablesWithIntrinsicBounds(gif, null, null, null);
                    holder.messageText.setText(context.getString(R.string.gif));
                    break;
                // Here the message is the text shown, so the prefix comes from senderName; an
                // empty senderName hides it.
                case "TextPicture":
                    //text + image
                    if (!bookmarks.getSenderName().equals(""))
                    {
                        holder.senderText.setVisibility(View.VISIBLE);
                        holder.senderText.setText(String.format("%s:",bookmarks.getSenderName()));
                    }
                    else holder.senderText.setVisibility(View.GONE);

                    Drawable camera = AppCompatResources.getDrawable(context, R.drawable.ic_camera);
                    holder.messageText.setText(String.valueOf(Html.fromHtml(bookmarks.getMessage())));
                    holder.messageText.setCompoundDrawablesWithIntrinsicBounds(camera, null, null, null);
                    break;
                case "TextGif":
                    //text + image
                    if (!bookmarks.getSenderName().equals(""))
                    {
                        holder.senderText.setVisibility(View.VISIBLE);
                        holder.senderText.setText(String.format("%s:",bookmarks.getSenderName()));
                    }
                    else holder.senderText.setVisibility(View.GONE);

                    Drawable gifW = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
                    holder.messageText.setText(String.valueOf(Html.fromHtml(bookmarks.getMessage())));
                    holder.messageText.setCompoundDrawablesWithIntrinsicBounds(gifW, null, null, null);
                    break;
                case "TextVideo":
                    if (!bookmarks.getSenderName().equals(""))
                    {
                        holder.senderText.setVisibility(View.VISIBLE);
                        holder.senderText.setText(String.format("%s:",bookmarks.getSenderName()));
                    }
                    else holder.senderText.setVisibility(View.GONE);
                    //text + video
                    Drawable videoCamera = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray);
                    holder.messageText.setText(String.valueOf(Html.fromHtml(bookmarks.getMessage())));
                    holder.messageText.setCompoundDrawablesWithIntrinsicBounds(videoCamera, null, null, null);
                    break;
                case "Empty":
                    // An empty group chat whose message contains the group id shows a creation
                    // line. The creator sees the "you created" string. Others see the text after
                    // the first space plus the new-group label, e.g. "g1 someone" gives "someone
                    // <label>". With no space, indexOf is -1 and the whole message is used.
                    if (bookmarks.getType().equals("GroupChat") && bookmarks.getMessage() != null && bookmarks.getMessage().contains(bookmarks.getId())) {
                        int ind = bookmarks.getMessage().indexOf(" ");
                        String message = bookmarks.getCreatorId().equals(userId) ? context.getString(R.string.you_created_group, bookmarks.getName()) : bookmarks.getMessage().substring(ind + 1) + " " + context.getString(R.string.new_group_chat);

                        holder.messageText.setText(message);
                    } else {
                        holder.messageText.setText(context.getResources().getString(R.string.there_are_no_messages));
                        holder.messageText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        holder.senderText.setVisibility(View.GONE);
                    }
                    break;

            }
        }

        //Set Time
        holder.timeText.setText(DateFormat.format("M/dd hh:mm a", bookmarks.getDate()));

        //Set Avatar
        if (bookmarks.getImageUrl() != null && !bookmarks.getImageUrl().isEmpty()) {
            com.bumptech.glide.Glide.with(context)
                    .load(bookmarks.getImageUrl())
                    .apply(new RequestOptions()
                            .override(120)
                            .fitCenter()
                            .circleCrop())
                    .placeholder(R.drawable.ic_user_ph)
                    .into(holder.avatar);
        } else if (bookmarks.getType() != null && bookmarks.getType().equals("GroupChat")) holder.avatar.setImageResource(R.drawable.ic_group_chat_white);
        else if (bookmarks.getType() != null && bookmarks.getType().equals("RadioChat")) holder.avatar.setImageResource(R.drawable.ic_radio_icon);
        else {
            // A letter avatar is used only when the name has more than one character; its letter
            // is the first character. A one-character name gets the placeholder.
            if (bookmarks.getName().length() > 1) {
                ColorGenerator generator = ColorGenerator.Companion.getDEFAULT();
                int color = generator.getColor(bookmarks.getId());

                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .textColor(Color.WHITE)
                        .endConfig()
                        .buildRound(bookmarks.getName().substring(0, 1), color);

                holder.avatar.setImageDrawable(drawable);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_user_ph);
            }
        }

        // Group and radio chats take their unread count from FirebaseMessagingService on every
        // bind, overwriting the value in the Bookmarks. Other types keep the count they carry.
        if ("GroupChat".equals(bookmarks.getType())){
            holder.avatar.setBackgroundResource(R.drawable.ic_blue_circle_24dp);
            bookmarks.setUnread_messages(FirebaseMessagingService.getTotalBadgeCount(bookmarks.getId()));
        }
        else holder.avatar.setBackgroundResource(R.drawable.round_transparent_bkg);

        if ("RadioChat".equals(bookmarks.getType()))  bookmarks.setUnread_messages(FirebaseMessagingService.getTotalBadgeCount(bookmarks.getId()));

        //set Unread messages
        if (bookmarks.getUnread_messages() != 0) {
            holder.unreadBadge.setText(String.valueOf(bookmarks.getUnread_messages()));
            holder.unreadBadge.setVisibility(View.VISIBLE);
        } else holder.unreadBadge.setVisibility(View.GONE);

        // The highlight is restored from selectedIds on every bind so it follows the chat id, not
        // the view.
        if (!readOnly) {
            if (selectedIds.contains(bookmarks.getId())) holder.container.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            else holder.container.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }
        // clean selection if needed
        if (!(readOnly || selectionListener.isActionMode())) {
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            selectedIds.clear();
            holder.container.clearFocus();
            longPressed = false;
        }

        if (!readOnly) {
            // A long press is wired only when not read-only. It toggles this row even when action
            // mode is already on.
            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startSelection(holder, bookmarks);
                    return true;
                }
            });
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the chat when read-only or outside action mode. During action mode
                // it toggles selection instead.
                if (readOnly) {
                    openChat(bookmarks);
                } else if (!selectionListener.isActionMode()) {
                    openChat(bookmarks);
                } else {
                    toggleSelection(holder, bookmarks);
                }
            }
        });

        //Get Profile_Image update
        if ("privateChat".equals(bookmarks.getType()))
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("Users").child(bookmarks.getId()).child("info/profile_Image").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        String profileImage = snapshot.getValue(String.class);
                        String oldProfileImage = bookmarks.getImageUrl() != null ? bookmarks.getImageUrl() : "";
                        if (!profileImage.equals(oldProfileImage)) {
                            bookmarksRef.child(bookmarks.getId()).child("imageUrl").setValue(profileImage);
                            // Glide rejects loads tied to a destroyed activity, so the reload is
                            // skipped once the activity is finishing.
                            if (!activity.isFinishing())
                                com.bumptech.glide.Glide.with(context)
                                        .load(profileImage)
                                        .apply(new RequestOptions()
                                                .override(95)
                                                .centerInside()
                                                .circleCrop())
                                        .placeholder(R.drawable.ic_user_ph)
                                        .into(holder.avatar);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
    }

    private void onAvatarClick(Bookmarks bookmarks, View view) {
        showProfileDialog(bookmarks);
    }

    private void showProfileDialog(Bookmarks chatObj) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final View layout = android.view.View.inflate(context, R.layout.alert_profile_view, null);
        final ImageView profile = layout.findViewById(R.id.alertProfile_ivProfile);

        if (chatObj.getImageUrl() != null && !chatObj.getImageUrl().isEmpty())
            com.bumptech.glide.Glide.with(context)
                    .load(chatObj.getImageUrl())
                    .into(profile);
        else {
            if (chatObj.getType() != null && chatObj.getType().equals("GroupChat"))
                profile.setImageResource(R.drawable.ic_group_chat_white);
            else if (chatObj.getType() != null && chatObj.getType().equals("RadioChat"))
                profile.setImageResource(R.drawable.ic_radio_icon);
            else profile.setImageResource(R.drawable.ic_user_ph);
        }

        dialog.setView(layout);
        dialog.create();
        dialog.show();
    }

    /**
     * The fragment is notified of the long click before the row is toggled. It then gets
     * holder.getAdapterPosition() with the new selected state.
     */
    private void startSelection(RecentChatHolder holder, Bookmarks chatObj) {
        longPressed = true;
        selectionListener.onLongClick(holder.container);
        if (!selectedIds.contains(chatObj.getId())) {
            selectedIds.add(chatObj.getId());
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
            selectionListener.onSelectionChanged(holder.getAdapterPosition(), true);
        } else {
            selectedIds.remove(chatObj.getId());
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            selectionListener.onSelectionChanged(holder.getAdapterPosition(), false);
        }
    }

    /**
     * Outside action mode this does nothing.
     */
    private void toggleSelection(RecentChatHolder holder, Bookmarks chatObj) {
        if (selectionListener.isActionMode()) {
            if (!selectedIds.contains(chatObj.getId())) {
                selectedIds.add(chatObj.getId());
                holder.container.setBackgroundColor(context.getResources().getColor(R.color.light_blue_purple_transparent));
                selectionListener.onSelectionChanged(holder.getAdapterPosition(), true);
            } else {
                selectedIds.remove(chatObj.getId());
                holder.container.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                selectionListener.onSelectionChanged(holder.getAdapterPosition(), false);
            }
        }
    }

    /**
     * Unknown types do nothing; a null type throws NullPointerException from the String switch.
     */
    private void openChat(Bookmarks chatObj) {

        switch (chatObj.getType()) {
            case "GroupChat":
                openGroupChat(chatObj.getId(), chatObj);
                break;
            case "privateChat":

                String friendName = chatObj.getName();
                String friendID = chatObj.getId();
                String FRIEND_IMAGE = chatObj.getImageUrl();

                Intent intent = new Intent(context, PrivateChatActivity.class);
                intent.putExtra("friendID", friendID);
                intent.putExtra("friendName", friendName);
                intent.putExtra("lowCaseName", chatObj.getLowCaseName());
                intent.putExtra("friendImage", FRIEND_IMAGE);
                intent.putExtra("friendEmail", chatObj.getEmail());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

                break;

            case "RadioChat":
                openRadioChat(chatObj.getId(), chatObj);
                break;
            case "podChat":

                Intent i = new Intent(context, PodcastActivity.class);
                i.putExtra("id", chatObj.getId());
                i.putExtra("pos", 1);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                break;
        }
    }

    private void openRadioChat(String key, Bookmarks model) {
        String NAME = model.getName();
        String RADIO_ID = model.getId();
        String RADIO_IMAGE = model.getImageUrl();
        String RADIO_STREAM = model.getRadioStream();

        Intent intent = new Intent(context, ChatRadioActivities.class);
        intent.putExtra("RadioId", RADIO_ID);
        intent.putExtra("RadioName", NAME);
        intent.putExtra("RadioStream", RADIO_STREAM);
        intent.putExtra("RadioImage", RADIO_IMAGE);
        intent.putExtra("TabPos", "2");
        // NEW_TASK lets the start succeed even when the context is not an Activity. The private
        // and podcast launches set only CLEAR_TOP.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The banner extra is absent, not null, when the model has none.
        if (model.getBanner() != null)intent.putExtra("banner", model.getBanner());

        context.startActivity(intent);
    }

    private void openGroupChat(String key, Bookmarks model) {

        String NAME = model.getName();
        String KEY = model.getId();
        String groupImage = model.getImageUrl();

        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("groupId", KEY);
        intent.putExtra("groupName", NAME);
        intent.putExtra("groupEmail", model.getEmail());
        intent.putExtra("groupImage", groupImage);
        intent.putExtra("creatorId", model.getCreatorId());
        intent.putExtra("name", model.getCreatorName());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecentChatsAdapter.RecentChatHolder holder, int position) {

        bindItem(holder, position);

    }

    /**
     * Minutes, then the remaining seconds. 95000 ms gives 1 min and 95 - 60 = 35 s, so " 1:35".
     * "%2d" pads single-digit minutes with a space, and minutes are not capped at 59: 3725000 ms
     * gives "62:05".
     */
    private String formatDuration(int milli) {

        return String.format(Locale.getDefault(), "%2d:%02d",

                TimeUnit.MILLISECONDS.toMinutes(milli),
                TimeUnit.MILLISECONDS.toSeconds(milli) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milli))
        );
    }

    /**
     * The id is the position, so a row's id changes whenever items are inserted or removed above
     * it.
     */
    @Override
    public long getItemId(int p) {
        return p;
    }

    /**
     * Every position is its own view type, so RecyclerView never reuses a holder from one position
     * at another. onCreateViewHolder therefore runs once per position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    static class RecentChatHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageView avatar;
        TextView nameText, messageText, unreadBadge, timeText, senderText;

        RecentChatHolder(View itemView) {

            super(itemView);

            container = itemView.findViewById(R.id.recentChats_relativeLayout);
            avatar = itemView.findViewById(R.id.recentChats_image);
            nameText = itemView.findViewById(R.id.recentChats_name);
            messageText = itemView.findViewById(R.id.recentChats_message);
            unreadBadge = itemView.findViewById(R.id.recentChats_tvUnreadMessages);
            timeText = itemView.findViewById(R.id.recentChats_time);
            senderText = itemView.findViewById(R.id.recentChats_senderName);
            // Hidden until a bind finds a non-zero unread count.
            unreadBadge.setVisibility(View.GONE);
        }
    }
}
