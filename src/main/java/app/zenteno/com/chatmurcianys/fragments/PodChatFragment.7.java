package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.adapters.PodChatAdapter;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PodChatFragment extends Fragment {

    private RecyclerView recyclerView;

    private PodChatAdapter podChatAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Parallel to mKeys: index i of both lists describes the same message. Every insert, replace
     * and remove below touches both lists at the same index, so lookups by key through
     * mKeys.indexOf stay valid.
     */
    private final List<Message> lstMessages = new ArrayList<>();
    private final ArrayList<String> mKeys = new ArrayList<>();

    /**
     * A message to resend into this chat once it has loaded. Its type decides the bookmark that is
     * written.
     */
    private Message forwardedMessage;
    private String filePath;
    private String messageKey;
    /**
     * Set when a voice note was recorded before the chat finished loading. getMessages uploads it
     * from filePath.
     */
    private boolean isAudioPending;
    private boolean isMessageReply;
    /**
     * While true, incoming messages do not force a scroll to the bottom, except the user's own
     * messages.
     */
    private boolean isScrolling;
    /**
     * Set before listening so the first shown message scrolls to the bottom exactly once.
     */
    private boolean firstStart;
    private int adapterPosition;
    private Message replyMessage;
    private String contentType;
    private User user = new User();

    private AnimationDrawable animationDrawable;
    private ImageView ivLoading;
    private LinearLayout llLoadingParent;
    private TextView tvNoMessages;

    private ChildEventListener mListener;
    private String userId;
    private String podId;
    private Podcast podcast;
    private Context context;
    private DatabaseReference podChatRef;
    private DatabaseReference chatBookmarksReference;

    private void getMessages() {

        // Both outcomes of this one-shot read do the same thing. They end the loading animation,
        // post the welcome message, then send at most one pending item.
        podChatRef.limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Log.d("podChatFragment", "podRef: onDataChange: messages got");

                if (dataSnapshot.exists()) {
                    animationDrawable.stop();
                    ivLoading.setBackgroundResource(R.drawable.ic_no_messages);
                    llLoadingParent.setVisibility(View.GONE);
                    tvNoMessages.setText(context.getString(R.string.no_messages));
                    sendWelcomeMessage();

                    // A pending voice note takes precedence over a forwarded message. The flag is
                    // cleared before uploading so a later call cannot upload the same file twice.
                    if (isAudioPending) {
                        isAudioPending = false;
                        uploadAudio(filePath);
                    } else if (forwardedMessage != null && !forwardedMessage.getType().equals("Text")) {
                        sendMessage();
                    }
                } else {
                    animationDrawable.stop();
                    llLoadingParent.setVisibility(View.GONE);
                    ivLoading.setBackgroundResource(R.drawable.ic_no_messages);
                    tvNoMessages.setText(context.getString(R.string.no_messages));
                    sendWelcomeMessage();

                    if (isAudioPending) {
                        isAudioPending = false;
                        uploadAudio(filePath);
                    } else if (forwardedMessage != null && !forwardedMessage.getType().equals("Text")) {
                        sendMessage();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // The listener is kept in mListener so it can be detached later. It receives only the 30
        // most recent children, plus any newer ones.
        mListener = podChatRef.limitToLast(30).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

                // limitToLast(30) can deliver a child that is already listed. The mKeys check
                // keeps the list free of duplicates.
                if (dataSnapshot.exists() && !mKeys.contains(dataSnapshot.getKey())) {
                    Message message = dataSnapshot.getValue(Message.class);

                    // A message without a type is deleted from the database rather than shown.
                    // onChildRemoved then finds no key in mKeys and only updates the loading view.
                    if (message.getType() != null) {

                        message.setMessage_key(dataSnapshot.getKey());
                        // messages older than the first one shown go to the top of the list
                        boolean isOld = false;

                        // An empty list has no first message to compare against, so the first
                        // message is always appended.
                        if (!lstMessages.isEmpty()) {
                            if (message.getMessageTime() < lstMessages.get(0).getMessageTime()) {
                                isOld = true;
                            }
                        }

                        if (message.getType().equals("Text") || message.getType().equals("SongRequest")) {
                            message.setMessage_key(dataSnapshot.getKey());
                            if (isOld) {
                                lstMessages.add(0, message);
                                mKeys.add(0, message.getMessage_key());
                                podChatAdapter.notifyItemInserted(0);
                            } else {
                                lstMessages.add(message);
                                mKeys.add(dataSnapshot.getKey());
                                podChatAdapter.notifyItemInserted(lstMessages.size() - 1);
                            }

                            // The first message scrolls to the bottom once. After that,
                            // auto-scroll happens only while the user is not scrolling. The user's
                            // own messages always scroll, whatever isScrolling says.
                            if (firstStart) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                firstStart = false;
                            } else if (!isScrolling) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }

                            if (message.getUserId().equals(userId)) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }
                        } else if (message.isIsUploaded()) {
                            if (isOld) {
                                lstMessages.add(0, message);
                                mKeys.add(0, message.getMessage_key());
                                podChatAdapter.notifyItemInserted(0);
                            } else {
                                lstMessages.add(message);
                                mKeys.add(dataSnapshot.getKey());
                                podChatAdapter.notifyItemInserted(lstMessages.size() - 1);
                            }

                            if (firstStart) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                firstStart = false;
                            } else if (!isScrolling) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }

                            if (message.getUserId().equals(userId)) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }
                        } else if (!message.isIsUploaded() && message.getUserId().equals(userId)) {
                            if (isOld) {
                                lstMessages.add(0, message);
                                mKeys.add(0, message.getMessage_key());
                                podChatAdapter.notifyItemInserted(0);
                            } else {
                                lstMessages.add(message);
                                mKeys.add(dataSnapshot.getKey());
                                podChatAdapter.notifyItemInserted(lstMessages.size() - 1);
                            }

                            if (firstStart) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                firstStart = false;
                            } else if (!isScrolling) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }

                            if (message.getUserId().equals(userId)) {
                                recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            }
                        }
                    } else {
                        podChatRef.child(Objects.requireNonNull(dataSnapshot.getKey())).removeValue();
                    }

                    // The loading or empty view shows only while the adapter has no items, for
                    // example when every incoming message was filtered out.
                    if (linearLayoutManager.getItemCount() != 0) {
                        llLoadingParent.setVisibility(View.GONE);
                    } else {
                        llLoadingParent.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

                Message message = dataSnapshot.getValue(Message.class);
                message.setMessage_key(dataSnapshot.getKey());
                int position;

                // The sender's own message is replaced in place. This assumes onChildAdded already
                // listed it, because indexOf returns -1 for an unknown key.
                if (message.isIsUploaded() && message.getUserId().equals(userId)) {
                    position = mKeys.indexOf(dataSnapshot.getKey());
                    lstMessages.set(position, message);
                    podChatAdapter.notifyItemChanged(position);
                } else if (message.isIsUploaded()) {
                    if (!mKeys.contains(dataSnapshot.getKey())) {
                        lstMessages.add(message);
                        mKeys.add(dataSnapshot.getKey());
                        podChatAdapter.notifyItemInserted(lstMessages.size() - 1);
                    } else {
                        position = mKeys.indexOf(dataSnapshot.getKey());
                        lstMessages.set(position, message);
                        podChatAdapter.notifyItemChanged(position);
                    }

                    if (firstStart) {
                        recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                        firstStart = false;
                    } else if (!isScrolling) {
                        recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                    }
                } else {
                    // A change to an unfinished upload only refreshes an entry that is already
                    // shown. It never adds one.
                    if (mKeys.contains(dataSnapshot.getKey())) {
                        position = mKeys.indexOf(dataSnapshot.getKey());
                        lstMessages.set(position, message);
                        podChatAdapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                Message message = dataSnapshot.getValue(Message.class);
                String messageKey = dataSnapshot.getKey();

                if (mKeys.contains(messageKey)) {
                    // The same index is removed from both lists so they stay aligned.
                    int index = mKeys.indexOf(messageKey);
                    lstMessages.remove(index);
                    mKeys.remove(index);
                    podChatAdapter.notifyItemRemoved(index);
                }

                if (linearLayoutManager.getItemCount() == 0) {
                    llLoadingParent.setVisibility(View.VISIBLE);
                } else {
                    llLoadingParent.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void sendMessage() {

        // A forwarded message is re-attributed to the current user's name before it is written.
        if (!forwardedMessage.getUserName().equals(user.getName())) {
            forwardedMessage.setUserName(user.getName());
        }

        // The message is written under its existing message_key, so setValue replaces any node
        // already at that key. Types not listed here, such as "Text", write nothing.
        switch (forwardedMessage.getType()) {
            case "Video":
            case "TextVideo":
                podChatRef.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The chat bookmark is updated only after the message write
                                // succeeds. Its summary is the localized media label, replaced by
                                // the caption when the message has one.
                                Bookmarks chatBookmarks = new Bookmarks(
                                        0, "podChat", podcast.getTitle(),
                                        podId, podcast.getFeed(), podcast.getIcon(), getString(R.string.video),
                                        forwardedMessage.getType(), "");

                                if (forwardedMessage.getTextMessage() != null) {
                                    chatBookmarks.setMessage(forwardedMessage.getTextMessage());
                                }
                                chatBookmarksReference.setValue(chatBookmarks);

                                if (!lstMessages.isEmpty()) {
                                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                                }
                            }
                        });
                break;

            case "Audio":
                podChatRef.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Audio bookmarks use the other constructor, which carries the
                                // audio length instead of a media label and caption.
                                Bookmarks chatBookmarks = new Bookmarks(
                                        "podChat", podcast.getTitle(), podId, podcast.getIcon(),
                                        forwardedMessage.getAudioLength(), "Audio", 0, podcast.getFeed());
                                chatBookmarksReference.setValue(chatBookmarks);

                                if (!lstMessages.isEmpty()) {
                                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                                }
                            }
                        });
                break;

            case "Picture":
            case "TextPicture":
                podChatRef.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Bookmarks chatBookmarks = new Bookmarks(
                                        0, "podChat", podcast.getTitle(),
                                        podId, podcast.getFeed(), podcast.getIcon(), getString(R.string.picture),
                                        forwardedMessage.getType(), "");

                                if (forwardedMessage.getTextMessage() != null) {
                                    chatBookmarks.setMessage(forwardedMessage.getTextMessage());
                                }
                                chatBookmarksReference.setValue(chatBookmarks);

                                if (!lstMessages.isEmpty()) {
                                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                                }
                            }
                        });
                break;

            case "Gif":
            case "TextGif":
                podChatRef.child(forwardedMessage.getMessage_key()).setValue(forwardedMessage)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Bookmarks chatBookmarks = new Bookmarks(
                                        0, "podChat", podcast.getTitle(),
                                        podId, podcast.getFeed(), podcast.getIcon(), getString(R.string.gif),
                                        forwardedMessage.getType(), "");
                                if (forwardedMessage.getTextMessage() != null) {
                                    chatBookmarks.setMessage(forwardedMessage.getTextMessage());
                                }
                                chatBookmarksReference.setValue(chatBookmarks);

                                if (!lstMessages.isEmpty()) {
                                    recyclerView.scrollToPosition(lstMessages.size() - 1);
                                }
                            }
                        });
                break;
        }

    }

    /**
     * Sends a voice note from a local file. The duration must parse to a positive number,
     * otherwise the user gets a warning toast and nothing is written. For example, a duration of
     * "0" gives the toast.
     */
    private void uploadAudio(String audioPath) {

        Uri audioUri = Uri.fromFile(new File(audioPath));
        String audioLength = getAudioDuration(audioUri);

        if (audioLength != null) {

            if (Long.parseLong(audioLength) > 0) {

                Message message;
                Bookmarks chatBookmarks;

                // push() generates the key on the client, so the message can carry its own key
                // before it is written.
                messageKey = podChatRef.push().getKey();

                if (isMessageReply) {

                    // These locals shadow the fields. userId here is the author of the message
                    // being replied to, so the sender is always passed as this.userId.
                    String userId;
                    String userName;
                    String parentMessageKey;
                    String thumb;
                    String videoLength;
                    String audioTime;
                    String messageFilePath;
                    String textMessage;

                    String type = replyMessage.getType();
                    userId = replyMessage.getUserId();
                    userName = replyMessage.getUserName();
                    parentMessageKey = replyMessage.getMessage_key();

                    // The reply keeps a preview of the parent message, chosen by the parent's
                    // type. Text parents store plain text taken from their HTML. Audio parents
                    // store a formatted duration. Video parents store the thumbnail and length.
                    // Picture and Gif parents store the file path. Other types copy all of these.
                    switch (replyMessage.getType()) {
                        case "Text":
                            Spanned spanned = Html.fromHtml(replyMessage.getTextMessage());
                            textMessage = String.valueOf(spanned);
                            // The new message is created with the upload flag false. Other users'
                            // clients skip it until that flag becomes true.
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, textMessage, null, null);
                            break;
                        case "Audio":
                            // The parent's audio length must be an integer string for
                            // Integer.parseInt.
                            audioTime = Common.getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, null, null, audioTime);

                            break;
                        case "Video":
                            thumb = replyMessage.getVideoThumb();
                            videoLength = replyMessage.getVideoLength();
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, null, thumb, videoLength);

                            break;
                        case "Picture":
                        case "Gif":
                            messageFilePath = replyMessage.getFilePath();
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, null, messageFilePath, null);

                            break;
                        case "TextPicture":
                        case "TextGif":
                            spanned = Html.fromHtml(replyMessage.getTextMessage());
                            textMessage = String.valueOf(spanned);
                            messageFilePath = replyMessage.getFilePath();
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, textMessage, messageFilePath, null);

                            break;
                        default:
                            textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                            thumb = replyMessage.getVideoThumb();
                            videoLength = replyMessage.getVideoLength();
                            message = new Message(this.userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength, true, adapterPosition,
                                    userName, userId, type, parentMessageKey, textMessage, thumb, videoLength);
                            break;
                    }

                    clearMessagesImageView("Reply");
                } else {
                    message = new Message(userId, user.getName(), "Audio", false, audioPath, podcast.getTitle(), messageKey, podId, audioLength);
                }

                // contentType applies to this one message only. It is cleared so the next message
                // does not inherit it.
                message.setContentType(contentType);
                contentType = null;
                podChatRef.child(messageKey).setValue(message);

                // Unlike sendMessage, this bookmark is written right away, without waiting for the
                // message write to finish.
                chatBookmarks = new Bookmarks(
                        "podChat", podcast.getTitle(), podId, podcast.getIcon(), audioLength, "Audio", 0, podcast.getFeed());
                chatBookmarksReference.setValue(chatBookmarks);
            } else {
                Toast.makeText(getContext(), getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getContext(), getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
        }
    }
}
