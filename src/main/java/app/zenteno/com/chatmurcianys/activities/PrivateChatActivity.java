package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.SimpleItemAnimator;

import adapters.PrivateChatAdapter;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Call;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.photoClasses.EditImageActivity;
import app.zenteno.com.chatmurcianys.services.CallService;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

/**
 * A private chat with one friend, the host of PrivateChatAdapter. Each side keeps its own copy of
 * the conversation: mine under PrivateChat/{me}/{friend}, the friend's under
 * PrivateChat/{friend}/{me}, and each side's recent-chats entry is Users/{owner}/Chat_Bookmarks/{other}.
 * Text, GIFs and forwarded media are written here (the friend's copy and bookmark first, then mine
 * marked sent). A new picture or video is written to my copy unsent; the adapter then hands it to
 * MyUploadService ("privateChat"), which writes the friend's side. A voice note is written the same
 * way and the adapter uploads it itself. Users/{me}/Messaging/{friend}/isOnline tells the friend's
 * app that I am reading this chat, so it doesn't count my unread messages.
 * <p>
 * Opened with the extras friendID, friendName, friendImage (and friendEmail, lowCaseName); from
 * ReceivingActivity also with shared content: message (a forwarded message), Text, filePath with
 * messageType and isCompressed, Media (a content Uri) or audioFile.
 */
public class PrivateChatActivity extends ChatHostActivity implements PrivateChatAdapter.MessageActionListener {

    private static final int TAKE_PICTURE = 143;
    private static final int EDIT_PICTURE = 146;

    // read by RejectUploadListener
    String friendName;
    private String friendId, friendImage, friendEmail, lowCaseName;
    private String userName, userImage, userEmail;

    private PrivateChatAdapter adapter;
    private ImageButton ibEditImage;

    private DatabaseReference friendChatRef, friendBookmarkRef, onlineRef;
    private DatabaseReference friendOnlineRef, friendUnreadRef;
    private ValueEventListener friendOnlineListener, friendUnreadListener;

    private boolean friendInChat;
    private int unreadCount;
    private String cameraPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        userId = FirebaseAuth.getInstance().getUid();
        Intent intent = getIntent();
        friendId = intent.getStringExtra("friendID");
        friendName = intent.getStringExtra("friendName");
        friendImage = intent.getStringExtra("friendImage");
        friendEmail = intent.getStringExtra("friendEmail");
        lowCaseName = intent.getStringExtra("lowCaseName");
        if (userId == null || friendId == null) {
            finish();
            return;
        }

        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        chatRef = root.child("PrivateChat").child(userId).child(friendId);
        friendChatRef = root.child("PrivateChat").child(friendId).child(userId);
        ownBookmarkRef = root.child("Users").child(userId).child("Chat_Bookmarks").child(friendId);
        friendBookmarkRef = root.child("Users").child(friendId).child("Chat_Bookmarks").child(userId);
        onlineRef = root.child("Users").child(userId).child("Messaging").child(friendId).child("isOnline");
        friendOnlineRef = root.child("Users").child(friendId).child("Messaging").child(userId).child("isOnline");
        friendUnreadRef = friendBookmarkRef.child("unread_messages");

        adapter = new PrivateChatAdapter(messages, userId, this, this);
        adapter.setPartnerId(friendId);
        adapter.setFirebaseRefs(friendBookmarkRef, friendChatRef);
        setUpViews(friendName, adapter);
        // a changed row is rebound in its own holder, which the adapter's audio and translation callbacks hold
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        ibEditImage = findViewById(R.id.chat_ibEditImage);
        ibEditImage.setOnClickListener(v -> startActivityForResult(new Intent(this, EditImageActivity.class)
                .putExtra("filePath", pendingPath), EDIT_PICTURE));
        findViewById(R.id.chat_ibCamera).setOnClickListener(v -> takePicture());

        watchFriend();
        // My name, picture and e-mail go into every bookmark the friend gets, so they are read
        // before any message is shown (an unsent row starts its upload when it is bound).
        root.child("Users").child(userId).child("info").addListenerForSingleValueEvent(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user != null) {
                    userName = user.getName();
                    userImage = user.getProfile_Image();
                    userEmail = user.getEmail();
                }
                adapter.setChatInfo(userImage, userName, userEmail);
                listenForMessages();
                handleSharedContent(getIntent());
            }
        });
    }

    // Whether the friend has this chat open, and how many of my messages the friend hasn't read.
    private void watchFriend() {
        friendOnlineListener = friendOnlineRef.addValueEventListener(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                friendInChat = Boolean.TRUE.equals(snapshot.getValue());
            }
        });
        friendUnreadListener = friendUnreadRef.addValueEventListener(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Integer count = snapshot.getValue(Integer.class);
                unreadCount = count != null ? count : 0;
            }
        });
    }

    // The friend's messages are marked read in both copies, unless read receipts are off.
    @Override
    void onMessageShown(Message message) {
        if (!userId.equals(message.getUserId()) && !message.isIsRead() && AppUtils.getBooleanPref(this, "read", true)) {
            message.setRead(true);
            chatRef.child(message.getMessage_key()).child("isRead").setValue(true);
            friendChatRef.child(message.getMessage_key()).child("isRead").setValue(true);
        }
    }

    @Override
    void address(Message message) {
        message.setUserName(userName);
        message.setReceiverId(friendId);
        message.setReceiverName(friendName);
        message.setUserImage(userImage);
    }

    @Override
    void saveEdit(String key, String text) {
        friendChatRef.child(key).child("edit").setValue(text);
    }

    /**
     * For a message whose content is already online (text, GIF, forwarded media): the friend's
     * copy, then the friend's bookmark (one more unread unless the friend has the chat open), then
     * my copy marked sent, and my own bookmark.
     */
    @Override
    void post(Message message, String preview) {
        String key = message.getMessage_key();
        Bookmarks friendBookmark = new Bookmarks(userEmail, null, 0, "privateChat", userName, userId, userImage,
                preview, message.getType(), userName);
        friendChatRef.child(key).setValue(message).addOnCompleteListener(task -> {
            if (shouldCountUnread()) {
                setUnreadCount(getUnreadCount() + 1);
                friendBookmark.setUnread_messages(getUnreadCount());
            }
            friendBookmarkRef.setValue(friendBookmark);
            message.setSent(true);
            chatRef.child(key).setValue(message);
            ownBookmarkRef.setValue(ownBookmark(preview, message.getType()));
        });
    }

    // My own recent-chats entry for this friend, showing the last message I sent.
    @Override
    Bookmarks ownBookmark(String preview, String type) {
        if ("Audio".equals(type)) {
            return new Bookmarks(friendEmail, lowCaseName, "privateChat", friendName, friendId, friendImage, preview, type, 0);
        }
        return new Bookmarks(friendEmail, lowCaseName, 0, "privateChat", friendName, friendId, friendImage,
                preview, type, userName);
    }

    @Override
    String chatTitle() { return friendName; }

    private void takePicture() {
        File file = AppUtils.createMediaFile(this, "Picture", "");
        cameraPath = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(this, "app.zenteno.com.chatmurcianys.provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == TAKE_PICTURE && cameraPath != null) {
            pendingCompressed = false;
            showPreview("Picture", cameraPath);
        } else if (requestCode == EDIT_PICTURE && data != null && data.getStringExtra("filePath") != null) {
            showPreview("Picture", data.getStringExtra("filePath"));
        }
    }

    // A picture (not a GIF) in the preview bar can be drawn on first.
    @Override
    void showPreview(String type, String path) {
        super.showPreview(type, path);
        ibEditImage.setVisibility("Picture".equals(type) && !path.endsWith(".gif") ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReply(Message msg, int pos) { showReply(msg); }

    @Override
    public void onEdit(Message msg, int pos) { showEdit(msg, R.string.edit_message); }

    @Override
    public void scrollToReply(int repos, String repKey) { scrollToMessage(repKey); }

    public void toggleSelection(int position, boolean selected) { selectMessage(position, selected); }

    public void unmarkReported(String messageKey) { refreshMessage(messageKey); }

    public boolean shouldCountUnread() { return !friendInChat; }
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int count) { unreadCount = count; }
    public boolean shouldHighlightNew() { return highlightNew; }
    public void setHighlightNew(boolean highlight) { highlightNew = highlight; }
    public void keepScreenOn() { AppUtils.onAudioStarted(this); }
    public void allowScreenOff() { AppUtils.onAudioStopped(this); }
    public void requestMediaPermission() { requestMediaPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        showChatMenu(menu, R.menu.menu_private_chat, R.id.mnu_autoTrans, friendId);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (onChatMenuItem(item, R.id.mnu_autoTrans, friendId)) {
            return true;
        } else if (id == R.id.mnu_voiceCall || id == R.id.mnu_videoCall) {
            startCall(id == R.id.mnu_voiceCall ? "voiceCall" : "videoCall");
        } else if (id == R.id.mnu_ClearChat) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_all_messages)
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> chatRef.removeValue())
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Rings the friend through CallService ("OUTGOING"), which writes call/{friend}/{channel} and
    // opens the call screen once the friend's device is reached.
    private void startCall(String type) {
        Call call = new Call();
        call.setChanId(FirebaseDatabase.getInstance().getReference().child("call").push().getKey());
        call.setChanName(friendName);
        call.setCaller(userName);
        call.setCallee(friendName);
        call.setFromId(userId);
        call.setToId(friendId);
        call.setImage(userImage);
        call.setToImage(friendImage);
        call.setEmail(friendEmail);
        call.setType(type);
        call.setSource("PrivateChat");
        Intent intent = new Intent(this, CallService.class).setAction("OUTGOING")
                .putExtra("call", call).putExtra("userId", userId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        onlineRef.onDisconnect().setValue(false);
        onlineRef.setValue(true);
        clearUnread(friendId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        onlineRef.setValue(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter == null) return;
        adapter.release();
        friendOnlineRef.removeEventListener(friendOnlineListener);
        friendUnreadRef.removeEventListener(friendUnreadListener);
    }
}
