package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.MessageAdapter2;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Block;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.enums.MediaType;

import com.bumptech.glide.Glide;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.views.GiphyDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
public class GroupChatActivity extends BaseActivity implements MessageAdapter2.MessageActionListener {

    private static final int PICK_MEDIA = 223;
    private static final int PERMISSIONS = 250;

    // read by the leave chain (GroupMembershipCompleteListener ...) and the GIF chain
    FirebaseDatabase database;
    String userId, groupId, groupName, groupImage, groupEmail, groupDescription, creatorId;
    String senderName, creatorName, messageKey;
    DatabaseReference bookmarksRef, userChatsRef, bookmarkRef2;
    final List<User> members = new ArrayList<>();

    private final List<String> memberIds = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private final List<Message> selectedMessages = new ArrayList<>();
    private MessageAdapter2 adapter;
    private User currentUser;
    private boolean isAdmin, selectionMode, highlightPending, leaving;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private EditText etMessage;
    private ImageButton ibSend, ibMic;
    private ImageView ivPreview;
    private View llReply, llPreview, llRecording;
    private TextView tvReplyName, tvReplyMessage, tvRecordTime, tvEmpty;

    private DatabaseReference chatRef, membersRef, infoRef, adminRef;
    private Query messageQuery;
    private ChildEventListener messageListener, membersListener;
    private ValueEventListener infoListener, adminListener;

    private Message replyMessage, editMessage;
    private int replyPosition;
    // media waiting in the preview bar: "Picture", "Video" or "Gif", with its local path or GIF url
    private String pendingType, pendingPath;
    private boolean pendingCompressed;

    private MediaRecorder recorder;
    private String recordPath;
    private long recordStart;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable recordTimer = new Runnable() {
        @Override
        public void run() {
            tvRecordTime.setText(AppUtils.formatDuration(SystemClock.uptimeMillis() - recordStart));
            handler.postDelayed(this, 500);
        }
    };

    // A value listener whose cancellation needs no handling.
    private abstract static class ValueListener implements ValueEventListener {
        @Override public void onCancelled(@NonNull DatabaseError error) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);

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

        toolbar = findViewById(R.id.groupChat_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(groupName);
        }
        toolbar.setOnClickListener(v -> openGroupInfo());
        bindViews();

        database = FirebaseDatabase.getInstance();
        DatabaseReference root = database.getReference();
        userChatsRef = root.child("GroupChats").child(groupId).child("chat");
        chatRef = userChatsRef.child(userId);
        membersRef = root.child("GroupChats").child(groupId).child("members");
        infoRef = root.child("GroupChats").child(groupId).child("info");
        adminRef = root.child("GroupChats").child(groupId).child("admins").child(userId);
        bookmarkRef2 = root.child("Users");
        bookmarksRef = bookmarkRef2.child(userId).child("Chat_Bookmarks").child(groupId);

        adapter = new MessageAdapter2(messages, this, this, userId);
        // the adapter's bookmarks take (e-mail, name, image) in these slots
        adapter.setGroupInfo(groupId, groupEmail, groupImage, creatorId, groupName);
        adapter.setChatReferences(userChatsRef, bookmarkRef2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        watchGroup();
        // My name goes into every message and bookmark, so it is read before anything is shown (an
        // unsent row starts its upload when it is bound).
        bookmarkRef2.child(userId).child("info").addListenerForSingleValueEvent(new ValueListener() {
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

    private void bindViews() {
        recyclerView = findViewById(R.id.groupChat_rvMessages);
        tvEmpty = findViewById(R.id.groupChat_tvEmpty);
        etMessage = findViewById(R.id.groupChat_etMessage);
        ibSend = findViewById(R.id.groupChat_ibSend);
        ibMic = findViewById(R.id.groupChat_ibMic);
        ivPreview = findViewById(R.id.groupChat_ivPreview);
        llReply = findViewById(R.id.groupChat_llReply);
        llPreview = findViewById(R.id.groupChat_llPreview);
        llRecording = findViewById(R.id.groupChat_llRecording);
        tvReplyName = findViewById(R.id.groupChat_tvReplyName);
        tvReplyMessage = findViewById(R.id.groupChat_tvReplyMessage);
        tvRecordTime = findViewById(R.id.groupChat_tvRecordTime);

        ibSend.setOnClickListener(v -> onSendClick());
        ibMic.setOnClickListener(v -> toggleRecording());
        findViewById(R.id.groupChat_btnCancelRecording).setOnClickListener(v -> stopRecording(false));
        findViewById(R.id.groupChat_ibCloseReply).setOnClickListener(v -> clearReply());
        findViewById(R.id.groupChat_ibRemovePreview).setOnClickListener(v -> clearPreview());
        findViewById(R.id.groupChat_ibGallery).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"}), PICK_MEDIA));
        findViewById(R.id.groupChat_ibGif).setOnClickListener(v -> showGifPicker());
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) { updateSendButton(); }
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
        membersListener = membersRef.addChildEventListener(new ChildEventListener() {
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

            @Override public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) { }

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

            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) { }

            @Override public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    // The last 100 messages of my copy, kept in step by key.
    private void listenForMessages() {
        messageQuery = chatRef.limitToLast(100);
        messageListener = messageQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Message message = readMessage(snapshot);
                if (message == null || keys.contains(message.getMessage_key())) return;
                messages.add(message);
                keys.add(message.getMessage_key());
                adapter.notifyItemInserted(messages.size() - 1);
                recyclerView.scrollToPosition(messages.size() - 1);
                tvEmpty.setVisibility(View.GONE);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Message message = readMessage(snapshot);
                int index = keys.indexOf(snapshot.getKey());
                if (message != null && index >= 0) {
                    messages.set(index, message);
                    adapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                int index = keys.indexOf(snapshot.getKey());
                if (index >= 0) {
                    messages.remove(index);
                    keys.remove(index);
                    adapter.notifyItemRemoved(index);
                }
                tvEmpty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) { }

            @Override public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    /**
     * A stored message, or null for a node without a type. Message's getters isIsUploaded,
     * isIsReply and isIsFromGallery write isUploaded, isReply and isFromGallery, names its setters
     * don't read back, so those flags are taken from the snapshot.
     */
    private Message readMessage(DataSnapshot snapshot) {
        Message message = snapshot.getValue(Message.class);
        if (message == null || message.getType() == null) return null;
        message.setMessage_key(snapshot.getKey());
        message.setUploaded(message.isIsUploaded() || Boolean.TRUE.equals(snapshot.child("isUploaded").getValue()));
        message.setReply(message.isIsReply() || Boolean.TRUE.equals(snapshot.child("isReply").getValue()));
        message.setFromGallery(message.isIsFromGallery() || Boolean.TRUE.equals(snapshot.child("isFromGallery").getValue()));
        return message;
    }

    // ---------------------------------------------------------------- sending

    private void onSendClick() {
        String text = etMessage.getText().toString().trim();
        if (editMessage != null) {
            if (!text.isEmpty()) {
                chatRef.child(editMessage.getMessage_key()).child("edit").setValue(text);
                for (String memberId : memberIds)
                    userChatsRef.child(memberId).child(editMessage.getMessage_key()).child("edit").setValue(text);
            }
        } else if (pendingType != null) {
            sendMedia(text);
        } else if (!text.isEmpty()) {
            Message message = newMessage("Text");
            message.setTextMessage(text);
            message.setUploaded(true);
            post(message, text);
        } else {
            return;
        }
        etMessage.setText("");
        clearReply();
    }

    // A message from me under a new key, answering replyMessage if one is chosen.
    private Message newMessage(String type) {
        Message message = new Message(null, senderName, userId, type);
        message.setMessage_key(chatRef.push().getKey());
        message.setReceiverId(groupId);
        message.setReceiverName(groupName);
        message.setUserImage(currentUser.getProfile_Image());
        if (replyMessage != null) {
            Message r = replyMessage;
            String text = r.getEdit() != null ? r.getEdit() : r.getTextMessage();
            message.setReply(true);
            message.setRePosition(replyPosition);
            message.setReSenderId(r.getUserId());
            message.setReSenderName(r.getUserName());
            message.setReType(r.getType());
            message.setReMessageKey(r.getMessage_key());
            message.setReText(text != null ? String.valueOf(Html.fromHtml(text)).trim() : "");
            if ("Audio".equals(r.getType())) {
                message.setReMediaLength(r.getAudioLength());
            } else if (r.getType().contains("Video")) {
                message.setReMediaLength(r.getVideoLength());
                message.setReFileUrl(r.getVideoThumb() != null ? r.getVideoThumb() : r.getFilePath());
            } else {
                message.setReFileUrl(r.getFilePath());
            }
        }
        return message;
    }

    /**
     * For a message whose content is already online (text, forwarded media): my copy and my
     * bookmark, then each other member's copy followed by that member's bookmark. A GIF goes
     * through the GIF chain instead.
     */
    private void post(final Message message, String preview) {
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
                    bookmarkRef2.child(user.getUserId()).child("Chat_Bookmarks").child(groupId).setValue(memberBookmark));
        }
    }

    private Bookmarks groupBookmark(String preview, String type, String sender) {
        Bookmarks bookmarks = new Bookmarks(groupEmail, null, 0, "GroupChat", groupName, groupId, groupImage, preview, type, sender);
        bookmarks.setCreatorId(creatorId);
        return bookmarks;
    }

    // The picture, video or GIF in the preview bar, with the typed text as its caption.
    private void sendMedia(String caption) {
        boolean withText = !caption.isEmpty();
        String type = (withText ? "Text" : "") + pendingType;
        Message message = newMessage(type);
        message.setTextMessage(withText ? caption : null);
        message.setFilePath(pendingPath);
        if ("Gif".equals(pendingType)) {
            message.setUploaded(true);
            post(message, withText ? caption : getString(R.string.gif));
            clearPreview();
            return;
        }
        // An unsent copy: the adapter uploads it when the row is bound and then writes the
        // members' copies.
        message.setCompressed(pendingCompressed);
        if ("Video".equals(pendingType)) {
            message.setVideoLength(AppUtils.formatDuration(parseLong(mediaDuration(pendingPath))));
            // where the compressed copy is written
            message.setPhoneFilePath(AppUtils.createMediaFile(this, "Video", "").getAbsolutePath());
        } else {
            message.setPhoneFilePath(pendingPath);
        }
        chatRef.child(message.getMessage_key()).setValue(message);
        bookmarksRef.setValue(groupBookmark(withText ? caption : getString("Video".equals(pendingType) ? R.string.video : R.string.picture), type, senderName));
        pendingPath = null;
        clearPreview();
    }

    // A recorded or shared voice note; the adapter uploads it when the row is bound.
    private void sendAudio(String path) {
        String length = mediaDuration(path);
        if (parseLong(length) <= 0) {
            Toast.makeText(this, getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
            return;
        }
        Message message = newMessage("Audio");
        message.setAudioFile(path);
        message.setAudioLength(length);
        chatRef.child(message.getMessage_key()).setValue(message);
        Bookmarks bookmarks = new Bookmarks(groupEmail, null, "GroupChat", groupName, groupId, groupImage, length, "Audio", 0);
        bookmarks.setCreatorId(creatorId);
        bookmarksRef.setValue(bookmarks);
        clearReply();
    }

    // A message forwarded from another chat: its content is already online, so it is posted as is.
    private void forwardIn(Message original) {
        Message message = newMessage(original.getType());
        message.setTextMessage(original.getEdit() != null ? original.getEdit() : original.getTextMessage());
        message.setFilePath(original.getFilePath());
        message.setKeyPath(original.getKeyPath() != null ? original.getKeyPath() : original.getMessage_key());
        message.setAudioFile(original.getAudioFile());
        message.setAudioLength(original.getAudioLength());
        message.setVideoThumb(original.getVideoThumb());
        message.setVideoLength(original.getVideoLength());
        message.setForwarded(true);
        message.setUploaded(true);
        post(message, AppUtils.previewText(this, message));
    }

    // What ReceivingActivity passes along: a forwarded message, text to send, or a file to preview.
    private void handleSharedContent(Intent intent) {
        String type = intent.getStringExtra("messageType");
        Message forwarded = intent.getParcelableExtra("message");
        Uri media = intent.getParcelableExtra("Media");
        if (forwarded != null && forwarded.getType() != null) {
            forwardIn(forwarded);
        } else if ("Text".equals(type) && intent.getStringExtra("Text") != null) {
            etMessage.setText(intent.getStringExtra("Text"));
        } else if (intent.hasExtra("audioFile")) {
            sendAudio(intent.getStringExtra("audioFile"));
        } else if (intent.getStringExtra("filePath") != null && ("Picture".equals(type) || "Video".equals(type))) {
            pendingCompressed = intent.getBooleanExtra("isCompressed", false);
            showPreview(type, intent.getStringExtra("filePath"));
        } else if (media != null) {
            onMediaPicked(media);
        }
    }

    // ---------------------------------------------------------------- media input

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == PICK_MEDIA && data != null && data.getData() != null) onMediaPicked(data.getData());
    }

    /**
     * Copies a picked picture, GIF, video or voice file into the app's media folder; a voice file
     * is sent at once, the others wait in the preview bar.
     */
    private void onMediaPicked(Uri uri) {
        String mime = AppUtils.getMimeType(uri, this);
        String type = mime.startsWith("video") ? "Video" : mime.startsWith("audio") ? "Audio" : mime.contains("gif") ? "Gif" : "Picture";
        File file = AppUtils.createMediaFile(this, type, "");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while (in != null && (read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
            return;
        }
        pendingCompressed = false;
        if ("Audio".equals(type)) sendAudio(file.getAbsolutePath());
        // a GIF file goes as a picture; the adapter plays it from its .gif path
        else showPreview("Video".equals(type) ? "Video" : "Picture", file.getAbsolutePath());
    }

    private void showPreview(String type, String path) {
        pendingType = type;
        pendingPath = path;
        Glide.with(this).load("Gif".equals(type) ? path : new File(path)).into(ivPreview);
        llPreview.setVisibility(View.VISIBLE);
        updateSendButton();
    }

    private void clearPreview() {
        pendingType = null;
        pendingPath = null;
        ivPreview.setImageDrawable(null);
        llPreview.setVisibility(View.GONE);
        updateSendButton();
    }

    private void updateSendButton() {
        boolean send = pendingType != null || editMessage != null || etMessage.getText().toString().trim().length() > 0;
        ibSend.setVisibility(send ? View.VISIBLE : View.GONE);
        ibMic.setVisibility(send ? View.GONE : View.VISIBLE);
    }

    // The GIF picker; a chosen GIF waits in the preview bar (downsized rendition, else the original).
    private void showGifPicker() {
        GiphyDialogFragment dialog = GiphyDialogFragment.Companion.newInstance(new GPHSettings());
        dialog.setGifSelectionListener(new GiphyDialogFragment.GifSelectionListener() {
            @Override
            public void onGifSelected(@NonNull Media media, @Nullable String searchTerm, @NonNull GPHContentType selectedContentType) {
                if (media.getImages() == null) return;
                String url = media.getImages().getDownsized() != null ? media.getImages().getDownsized().getGifUrl() : null;
                if (url == null && media.getImages().getOriginal() != null) url = media.getImages().getOriginal().getGifUrl();
                if (url != null) showPreview("Gif", url);
            }

            @Override public void onDismissed(@Nullable GPHContentType selectedContentType) { }

            @Override public void didSearchTerm(@NonNull String term) { }
        });
        dialog.show(getSupportFragmentManager(), "giphy");
    }

    // ---------------------------------------------------------------- voice notes

    private void toggleRecording() {
        if (recorder != null) {
            stopRecording(true);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS);
        } else {
            recordPath = AppUtils.createMediaFile(this, "Audio", "").getAbsolutePath();
            recorder = new MediaRecorder();
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(recordPath);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                recorder.release();
                recorder = null;
                Toast.makeText(this, getString(R.string.error_audio_recording), Toast.LENGTH_LONG).show();
                return;
            }
            recordStart = SystemClock.uptimeMillis();
            handler.post(recordTimer);
            llRecording.setVisibility(View.VISIBLE);
            ibMic.setImageResource(R.drawable.ic_send_white_24dp);
            onMediaStarted();
        }
    }

    // Ends the recording; the note is sent when send is true, deleted otherwise.
    private void stopRecording(boolean send) {
        if (recorder == null) return;
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // nothing usable was captured (a very short tap)
            recorded = false;
        }
        recorder.release();
        recorder = null;
        handler.removeCallbacks(recordTimer);
        llRecording.setVisibility(View.GONE);
        ibMic.setImageResource(R.drawable.ic_mic_white_30dp);
        onMediaStopped();
        if (send && recorded) sendAudio(recordPath);
        else new File(recordPath).delete();
    }

    // The length of a media file in milliseconds, as text, or null when it can't be read.
    private String mediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- reply and edit


    @Override
    public void onReplyMessage(Message message, int currentPosition) {
        editMessage = null;
        replyMessage = message;
        replyPosition = keys.indexOf(message.getMessage_key());
        tvReplyName.setText(userId.equals(message.getUserId()) ? getString(R.string.you) : message.getUserName());
        tvReplyMessage.setText(AppUtils.previewText(this, message));
        llReply.setVisibility(View.VISIBLE);
        etMessage.requestFocus();
    }

    @Override
    public void onEditMessage(Message message, int position) {
        replyMessage = null;
        editMessage = message;
        tvReplyName.setText(getString(R.string.groups_edit_message));
        tvReplyMessage.setText(AppUtils.previewText(this, message));
        llReply.setVisibility(View.VISIBLE);
        etMessage.setText(AppUtils.previewText(this, message));
        etMessage.requestFocus();
        updateSendButton();
    }

    private void clearReply() {
        replyMessage = null;
        editMessage = null;
        llReply.setVisibility(View.GONE);
        updateSendButton();
    }

    // Scrolls to the answered message and lets the adapter fade its background.
    @Override
    public void onReplyTargetClick(int position, String replyMessKey) {
        int index = keys.indexOf(replyMessKey);
        if (index >= 0) {
            recyclerView.scrollToPosition(index);
            highlightPending = true;
            adapter.notifyItemChanged(index);
        }
    }

    // ---------------------------------------------------------------- adapter host

    public List<User> getGroupUsers() { return members; }

    public String getCreatorName() { return creatorName; }

    public boolean isSelectionMode() { return selectionMode; }

    public boolean isHighlightPending() { return highlightPending; }

    public void setHighlightPending(boolean pending) { highlightPending = pending; }

    public void onMediaStarted() { AppUtils.onAudioStarted(this); }

    public void onMediaStopped() { AppUtils.onAudioStopped(this); }

    // A long press starts selecting: the toolbar shows the count and the action menu.
    public boolean onLongClick(View view) {
        if (!selectionMode) {
            selectionMode = true;
            invalidateOptionsMenu();
        }
        return true;
    }

    public void onMessageSelected(int position, boolean selected) {
        if (position < 0 || position >= messages.size()) return;
        Message message = messages.get(position);
        if (selected && !selectedMessages.contains(message)) selectedMessages.add(message);
        else if (!selected) selectedMessages.remove(message);
        if (selectedMessages.isEmpty()) {
            exitSelection();
        } else {
            toolbar.setTitle(String.valueOf(selectedMessages.size()));
            invalidateOptionsMenu();
        }
    }

    private void exitSelection() {
        selectionMode = false;
        selectedMessages.clear();
        toolbar.setTitle(groupName);
        invalidateOptionsMenu();
        // the adapter drops its highlights on the next bind once selection mode is off
        adapter.notifyDataSetChanged();
    }

    // Deletes the messages from my copy only; the other members keep theirs.
    public void deleteMessages(List list) {
        for (Object item : list) chatRef.child(((Message) item).getMessage_key()).removeValue();
        String text = list.size() + " " + getString(list.size() > 1 ? R.string.messages_deleted : R.string.message_deleted);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the message to ReceivingActivity, where a chat to forward it to is chosen: text as
     * plain text, media as the message itself.
     */
    public void forwardMessage(int position) {
        if (position < 0 || position >= messages.size()) return;
        Message message = messages.get(position);
        Intent intent = new Intent(this, ReceivingActivity.class).setAction(Intent.ACTION_SEND).putExtra("fromApp", true);
        if ("Text".equals(message.getType())) {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.from) + message.getUserName() + "\n" + AppUtils.previewText(this, message));
        } else {
            String type = message.getType().contains("Video") ? "video/*" : "Audio".equals(message.getType()) ? "audio/*" : "image/*";
            if (message.getKeyPath() == null) message.setKeyPath(message.getMessage_key());
            intent.setType(type).putExtra("message", message);
        }
        startActivity(intent);
    }

    /**
     * After confirmation the message is hidden as sensitive in my copy and reported under
     * report/{me}/{sender}.
     */
    public void reportMessage(final Message message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.confirm_report)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> chatRef.child(message.getMessage_key()).child("reported").setValue(true)
                        .addOnSuccessListener(unused -> {
                            database.getReference().child("report").child(userId).child(message.getUserId())
                                    .setValue(new Block(message.getUserName(), message.getMessage_key(), 1));
                            Toast.makeText(this, getString(R.string.message_reported), Toast.LENGTH_SHORT).show();
                        }))
                .setNegativeButton(getString(R.string.No), (dialog, which) -> dialog.dismiss())
                .show();
    }

    // The user chose to see a reported message; the adapter has already let it through.
    public void revealReportedMessage(String messageKey) {
        int index = keys.indexOf(messageKey);
        if (index >= 0) adapter.notifyItemChanged(index);
    }

    // Local files: the app's own media folders need no permission from Android 10 on.
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || granted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean hasPermission(MediaType type) {
        if (Build.VERSION.SDK_INT < 33) return granted(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean images = granted(Manifest.permission.READ_MEDIA_IMAGES);
        boolean videos = granted(Manifest.permission.READ_MEDIA_VIDEO);
        return type == MediaType.IMAGE ? images : type == MediaType.VIDEO ? videos : images && videos;
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS);
    }

    public void requestVideoPermission() {
        if (Build.VERSION.SDK_INT < 33) requestStoragePermission();
        else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, PERMISSIONS);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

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
        if (selectionMode) {
            getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            menu.findItem(R.id.mnu_actionMode_forward).setVisible(selectedMessages.size() == 1);
            menu.findItem(R.id.mnu_actionMode_share).setVisible(false);
            menu.findItem(R.id.mnu_actionMode_report).setVisible(selectedMessages.size() == 1
                    && !userId.equals(selectedMessages.get(0).getUserId()));
        } else {
            getMenuInflater().inflate(R.menu.menu_group_chat, menu);
            menu.findItem(R.id.mnu_groupChat_autoTrans).setChecked(AppUtils.getPrefFlag(this, groupId + "autoTrans"));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.mnu_actionMode_delete) {
            deleteMessages(new ArrayList<>(selectedMessages));
            exitSelection();
        } else if (id == R.id.mnu_actionMode_forward || id == R.id.mnu_actionMode_report) {
            Message message = selectedMessages.get(0);
            exitSelection();
            if (id == R.id.mnu_actionMode_forward) forwardMessage(keys.indexOf(message.getMessage_key()));
            else reportMessage(message);
        } else if (id == R.id.mnu_groupChat_info) {
            openGroupInfo();
        } else if (id == R.id.mnu_groupChat_autoTrans) {
            item.setChecked(!item.isChecked());
            // read by the adapter under the group's id + "autoTrans"
            AppUtils.putBoolean(this, groupId + "autoTrans", item.isChecked());
            adapter.notifyDataSetChanged();
        } else if (id == R.id.mnu_groupChat_leave) {
            confirmLeave();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) exitSelection();
        else if (recorder != null) stopRecording(false);
        else super.onBackPressed();
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.cancelNotification(this, AppUtils.getNotificationId(groupId));
        // I am reading the chat: my bookmark of the group has nothing unread
        bookmarksRef.addListenerForSingleValueEvent(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) bookmarksRef.child("unread_messages").setValue(0);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopRecording(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter == null) return;
        adapter.stopAndResetPlayer();
        if (messageListener != null) messageQuery.removeEventListener(messageListener);
        membersRef.removeEventListener(membersListener);
        infoRef.removeEventListener(infoListener);
        adminRef.removeEventListener(adminListener);
    }
}
