package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import adapters.MessageAdapter2;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.enums.MediaType;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat, the host of MessageAdapter2. Every member keeps a copy of the conversation under
 * GroupChats/{groupId}/chat/{member}/{key}, and a "GroupChat" entry under
 * Users/{member}/Chat_Bookmarks/{groupId}. Text and forwarded messages are written here to my copy,
 * then to every other member's copy with their bookmark; a GIF goes through
 * GifBookmarkSuccessListener and MemberBookmarkSuccessListener. A new picture, video or voice note
 * is written to my copy unsent: the adapter uploads it to Storage GroupChats/{groupId}/... when its
 * row is bound and then writes the members' copies (getGroupUsers).
 * <p>
 * Opened with the extras groupId, groupName, groupImage, groupEmail, creatorId, or with the whole
 * group as "GroupChat"; from ReceivingActivity also with shared content (message, Text, filePath
 * with messageType and isCompressed, Media, audioFile).
 */
public class GroupChatActivity extends ChatHostActivity implements MessageAdapter2.MessageActionListener {

    // read by the leave chain (GroupMembershipCompleteListener ...) and the GIF chain
    FirebaseDatabase database;
    String groupId, groupName, groupImage, groupEmail, groupDescription, creatorId;
    String senderName, creatorName, messageKey;
    DatabaseReference bookmarksRef, userChatsRef, usersRef;
    final List<User> members = new ArrayList<>();

    private final List<String> memberIds = new ArrayList<>();
    private MessageAdapter2 adapter;
    private User currentUser;
    private boolean isAdmin, leaving;

    private DatabaseReference membersRef, infoRef, adminRef;
    private ChildEventListener membersListener;
    private ValueEventListener infoListener, adminListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        userId = FirebaseAuth.getInstance().getUid();
        Intent intent = getIntent();
        GroupChat groupChat = intent.getParcelableExtra("GroupChat");
        if (groupChat != null) {
            groupId = groupChat.getGroupId();
            groupName = groupChat.getGroupName();
            groupImage = groupChat.getIcon();
            groupEmail = groupChat.getEmail();
            groupDescription = groupChat.getDescription();
            creatorId = groupChat.getCreatorId();
        } else {
            groupId = intent.getStringExtra("groupId");
            groupName = intent.getStringExtra("groupName");
            groupImage = intent.getStringExtra("groupImage");
            groupEmail = intent.getStringExtra("groupEmail");
            creatorId = intent.getStringExtra("creatorId");
            creatorName = intent.getStringExtra("name");
        }
        if (userId == null || groupId == null) {
            finish();
            return;
        }

        database = FirebaseDatabase.getInstance();
        DatabaseReference root = database.getReference();
        userChatsRef = root.child("GroupChats").child(groupId).child("chat");
        chatRef = userChatsRef.child(userId);
        membersRef = root.child("GroupChats").child(groupId).child("members");
        infoRef = root.child("GroupChats").child(groupId).child("info");
        adminRef = root.child("GroupChats").child(groupId).child("admins").child(userId);
        usersRef = root.child("Users");
        bookmarksRef = usersRef.child(userId).child("Chat_Bookmarks").child(groupId);
        ownBookmarkRef = bookmarksRef;

        adapter = new MessageAdapter2(messages, this, this, userId);
        // the adapter's bookmarks take (e-mail, name, image) in these slots
        adapter.setGroupInfo(groupId, groupEmail, groupImage, creatorId, groupName);
        adapter.setChatReferences(userChatsRef, usersRef);
        setUpViews(groupName, adapter);
        toolbar.setOnClickListener(v -> openGroupInfo());
        findViewById(R.id.chat_ibCamera).setVisibility(View.GONE);
        etMessage.setHint(R.string.groups_type_message);

        watchGroup();
        // My name goes into every message and bookmark, so it is read before anything is shown (an
        // unsent row starts its upload when it is bound).
        usersRef.child(userId).child("info").addListenerForSingleValueEvent(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                currentUser = snapshot.getValue(User.class);
                if (currentUser == null) currentUser = new User();
                currentUser.setUserId(userId);
                senderName = currentUser.getName();
                listenForMessages();
                handleSharedContent(getIntent());
            }
        });
    }

    /**
     * The group's info (name, icon, description), its members and my admin entry. The group
     * disappearing, or my member entry being removed, ends the chat for me.
     */
    private void watchGroup() {
        infoListener = infoRef.addValueEventListener(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                GroupChat info = snapshot.getValue(GroupChat.class);
                if (info == null) {
                    // the group was deleted: my remaining traces go the same way as when I leave
                    if (!leaving) {
                        leaving = true;
                        new GroupMembershipCompleteListener(GroupChatActivity.this, isAdmin).onComplete(null);
                    }
                    return;
                }
                if (info.getGroupName() != null) groupName = info.getGroupName();
                if (info.getIcon() != null) groupImage = info.getIcon();
                if (info.getEmail() != null) groupEmail = info.getEmail();
                if (info.getCreatorId() != null) creatorId = info.getCreatorId();
                groupDescription = info.getDescription();
                if (!selectionMode) toolbar.setTitle(groupName);
            }
        });
        adminListener = adminRef.addValueEventListener(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isAdmin = snapshot.exists();
            }
        });
        membersListener = membersRef.addChildEventListener(new ChildListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                User user = snapshot.getValue(User.class);
                if (user == null) return;
                user.setUserId(snapshot.getKey());
                if (snapshot.getKey().equals(creatorId)) creatorName = user.getName();
                if (snapshot.getKey().equals(userId) || memberIds.contains(snapshot.getKey())) return;
                memberIds.add(snapshot.getKey());
                members.add(user);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                int index = memberIds.indexOf(snapshot.getKey());
                if (index >= 0) {
                    memberIds.remove(index);
                    members.remove(index);
                } else if (userId.equals(snapshot.getKey()) && !leaving) {
                    // an admin removed me: my remaining traces go the same way as when I leave
                    leaving = true;
                    new GroupMembershipCompleteListener(GroupChatActivity.this, isAdmin).onComplete(null);
                }
            }
        });
    }

    // ---------------------------------------------------------------- sending

    @Override
    void address(Message message) {
        message.setUserName(senderName);
        message.setReceiverId(groupId);
        message.setReceiverName(groupName);
        message.setUserImage(currentUser.getProfile_Image());
    }

    @Override
    void saveEdit(String key, String text) {
        for (String memberId : memberIds) {
            userChatsRef.child(memberId).child(key).child("edit").setValue(text);
        }
    }

    /**
     * For a message whose content is already online (text, forwarded media): my copy and my
     * bookmark, then each other member's copy followed by that member's bookmark. A GIF goes
     * through the GIF chain instead.
     */
    @Override
    void post(final Message message, String preview) {
        messageKey = message.getMessage_key();
        if (message.getType().contains("Gif")) {
            chatRef.child(messageKey).setValue(message)
                    .addOnSuccessListener(new GifBookmarkSuccessListener(this, message.getFilePath(), message));
            return;
        }
        chatRef.child(messageKey).setValue(message);
        bookmarksRef.setValue(groupBookmark(preview, message.getType(), senderName));
        final Bookmarks memberBookmark = groupBookmark(preview, message.getType(), senderName);
        for (final User user : members) {
            if (user.isInvite()) memberBookmark.setCreatorName(creatorName);
            userChatsRef.child(user.getUserId()).child(messageKey).setValue(message).addOnCompleteListener(task ->
                    usersRef.child(user.getUserId()).child("Chat_Bookmarks").child(groupId).setValue(memberBookmark));
        }
    }

    private Bookmarks groupBookmark(String preview, String type, String sender) {
        Bookmarks bookmarks = new Bookmarks(groupEmail, null, 0, "GroupChat", groupName, groupId, groupImage, preview, type, sender);
        bookmarks.setCreatorId(creatorId);
        return bookmarks;
    }

    @Override
    Bookmarks ownBookmark(String preview, String type) {
        if ("Audio".equals(type)) {
            Bookmarks bookmarks = new Bookmarks(groupEmail, null, "GroupChat", groupName, groupId, groupImage, preview, type, 0);
            bookmarks.setCreatorId(creatorId);
            return bookmarks;
        }
        return groupBookmark(preview, type, senderName);
    }

    @Override
    String chatTitle() { return groupName; }

    // ---------------------------------------------------------------- reply and edit

    @Override
    public void onReplyMessage(Message message, int currentPosition) { showReply(message); }

    @Override
    public void onEditMessage(Message message, int position) { showEdit(message, R.string.groups_edit_message); }

    @Override
    public void onReplyTargetClick(int position, String replyMessKey) { scrollToMessage(replyMessKey); }

    // ---------------------------------------------------------------- adapter host

    public List<User> getGroupUsers() { return members; }

    public String getCreatorName() { return creatorName; }

    public boolean isHighlightPending() { return highlightNew; }

    public void setHighlightPending(boolean pending) { highlightNew = pending; }

    public void onMediaStarted() { AppUtils.onAudioStarted(this); }

    public void onMediaStopped() { AppUtils.onAudioStopped(this); }

    public void onMessageSelected(int position, boolean selected) { selectMessage(position, selected); }

    public void revealReportedMessage(String messageKey) { refreshMessage(messageKey); }

    public boolean hasPermission(MediaType type) { return hasMediaPermission(type); }

    public void requestVideoPermission() { requestMediaPermissions(Manifest.permission.READ_MEDIA_VIDEO); }

    // ---------------------------------------------------------------- group

    private void openGroupInfo() {
        if (selectionMode) return;
        Intent intent = new Intent(this, GroupInfoActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("groupImage", groupImage);
        intent.putExtra("description", groupDescription != null ? groupDescription : "");
        intent.putExtra("userId", userId);
        intent.putExtra("user", currentUser);
        intent.putExtra("isFromGroupActivities", true);
        startActivity(intent);
    }

    /**
     * Leaving removes my member entry first; GroupMembershipCompleteListener and the listeners
     * after it remove my Group entry, bookmark, chat copy and admin entry, then call leaveGroup.
     */
    private void confirmLeave() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_leave_group)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    leaving = true;
                    membersRef.child(userId).removeValue().addOnCompleteListener(new GroupMembershipCompleteListener(this, isAdmin));
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .show();
    }

    // The last step of leaving (or of the group being gone): back to the main screen.
    public void leaveGroup() {
        leaving = true;
        Toast.makeText(this, getString(R.string.left_group) + " " + groupName, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, DrawerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    // ---------------------------------------------------------------- toolbar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        showChatMenu(menu, R.menu.menu_group_chat, R.id.mnu_groupChat_autoTrans, groupId);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (onChatMenuItem(item, R.id.mnu_groupChat_autoTrans, groupId)) {
            return true;
        } else if (id == R.id.mnu_groupChat_info) {
            openGroupInfo();
        } else if (id == R.id.mnu_groupChat_leave) {
            confirmLeave();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onStart() {
        super.onStart();
        clearUnread(groupId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter == null) return;
        adapter.stopAndResetPlayer();
        membersRef.removeEventListener(membersListener);
        infoRef.removeEventListener(infoListener);
        adminRef.removeEventListener(adminListener);
    }
}
