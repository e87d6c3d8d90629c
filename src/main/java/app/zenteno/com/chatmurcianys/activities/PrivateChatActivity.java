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
import android.provider.MediaStore;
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
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import adapters.PrivateChatAdapter;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Block;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Call;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.enums.MediaType;
import app.zenteno.com.chatmurcianys.photoClasses.EditImageActivity;

import com.bumptech.glide.Glide;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.themes.GPHTheme;
import com.giphy.sdk.ui.themes.GridType;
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
public class PrivateChatActivity extends BaseActivity implements PrivateChatAdapter.MessageActionListener {

    private static final int PICK_MEDIA = 123;
    private static final int TAKE_PICTURE = 143;
    private static final int EDIT_PICTURE = 146;
    private static final int PERMISSIONS = 150;

    // read by RejectUploadListener
    String userId, friendName;
    private String friendId, friendImage, friendEmail, lowCaseName;
    private String userName, userImage, userEmail;

    private final List<Message> messages = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private final List<Message> selectedMessages = new ArrayList<>();
    private PrivateChatAdapter adapter;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private EditText etMessage;
    private ImageButton ibSend, ibMic, ibEditImage;
    private ImageView ivPreview;
    private View llReply, llPreview, llRecording;
    private TextView tvReplyName, tvReplyMessage, tvRecordTime, tvEmpty;

    private DatabaseReference chatRef, friendChatRef, bookmarkRef, friendBookmarkRef, onlineRef;
    private DatabaseReference friendOnlineRef, friendUnreadRef;
    private Query messageQuery;
    private ChildEventListener messageListener;
    private ValueEventListener friendOnlineListener, friendUnreadListener;

    private boolean selectionMode, highlightNew, friendInChat;
    private int unreadCount;
    private Message replyMessage, editMessage;
    private int replyPosition;
    // media waiting in the preview bar: "Picture", "Video" or "Gif", and its local path or GIF url
    private String pendingType, pendingPath;
    private boolean pendingCompressed;
    private String cameraPath;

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
        @Override
        public void onCancelled(@NonNull DatabaseError error) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);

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

        toolbar = findViewById(R.id.privateChat_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(friendName);
        }
        bindViews();

        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        chatRef = root.child("PrivateChat").child(userId).child(friendId);
        friendChatRef = root.child("PrivateChat").child(friendId).child(userId);
        bookmarkRef = root.child("Users").child(userId).child("Chat_Bookmarks").child(friendId);
        friendBookmarkRef = root.child("Users").child(friendId).child("Chat_Bookmarks").child(userId);
        onlineRef = root.child("Users").child(userId).child("Messaging").child(friendId).child("isOnline");
        friendOnlineRef = root.child("Users").child(friendId).child("Messaging").child(userId).child("isOnline");
        friendUnreadRef = friendBookmarkRef.child("unread_messages");

        adapter = new PrivateChatAdapter(messages, userId, this, this);
        adapter.setPartnerId(friendId);
        adapter.setFirebaseRefs(friendBookmarkRef, friendChatRef);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // a changed row is rebound in its own holder, which the adapter's audio and translation callbacks hold
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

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

    private void bindViews() {
        recyclerView = findViewById(R.id.privateChat_rvMessages);
        tvEmpty = findViewById(R.id.privateChat_tvEmpty);
        etMessage = findViewById(R.id.privateChat_etMessage);
        ibSend = findViewById(R.id.privateChat_ibSend);
        ibMic = findViewById(R.id.privateChat_ibMic);
        ibEditImage = findViewById(R.id.privateChat_ibEditImage);
        ivPreview = findViewById(R.id.privateChat_ivPreview);
        llReply = findViewById(R.id.privateChat_llReply);
        llPreview = findViewById(R.id.privateChat_llPreview);
        llRecording = findViewById(R.id.privateChat_llRecording);
        tvReplyName = findViewById(R.id.privateChat_tvReplyName);
        tvReplyMessage = findViewById(R.id.privateChat_tvReplyMessage);
        tvRecordTime = findViewById(R.id.privateChat_tvRecordTime);

        ibSend.setOnClickListener(v -> onSendClick());
        ibMic.setOnClickListener(v -> toggleRecording());
        findViewById(R.id.privateChat_btnCancelRecording).setOnClickListener(v -> stopRecording(false));
        findViewById(R.id.privateChat_ibCloseReply).setOnClickListener(v -> clearReply());
        findViewById(R.id.privateChat_ibRemovePreview).setOnClickListener(v -> clearPreview());
        findViewById(R.id.privateChat_ibGallery).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"}), PICK_MEDIA));
        findViewById(R.id.privateChat_ibCamera).setOnClickListener(v -> takePicture());
        findViewById(R.id.privateChat_ibGif).setOnClickListener(v -> showGifPicker());
        ibEditImage.setOnClickListener(v -> startActivityForResult(new Intent(this, EditImageActivity.class)
                .putExtra("filePath", pendingPath), EDIT_PICTURE));
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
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

    // The last 100 messages of my copy, kept in step by key; the friend's messages are marked read.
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
                markRead(message);
                tvEmpty.setVisibility(View.GONE);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Message message = readMessage(snapshot);
                int index = keys.indexOf(snapshot.getKey());
                if (message != null && index >= 0) {
                    // a translation shown for the row is kept (it is not stored)
                    message.setTrans(messages.get(index).getTrans());
                    messages.set(index, message);
                    adapter.notifyItemChanged(index);
                    markRead(message);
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

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) { }

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    /**
     * A stored message, or null for a node without a type. Message's boolean getters are written as
     * isUploaded, isRead, isReply and isFromGallery, names its setters (setUploaded, ...) don't
     * read back, so those flags are taken from the snapshot here.
     */
    private Message readMessage(DataSnapshot snapshot) {
        Message message = snapshot.getValue(Message.class);
        if (message == null || message.getType() == null) {
            return null;
        }
        message.setMessage_key(snapshot.getKey());
        message.setUploaded(message.isIsUploaded() || Boolean.TRUE.equals(snapshot.child("isUploaded").getValue()));
        message.setRead(message.isIsRead() || Boolean.TRUE.equals(snapshot.child("isRead").getValue()));
        message.setReply(message.isIsReply() || Boolean.TRUE.equals(snapshot.child("isReply").getValue()));
        message.setFromGallery(message.isIsFromGallery() || Boolean.TRUE.equals(snapshot.child("isFromGallery").getValue()));
        return message;
    }

    // The friend's messages are marked read in both copies, unless read receipts are off.
    private void markRead(Message message) {
        if (!userId.equals(message.getUserId()) && !message.isIsRead() && AppUtils.getBooleanPref(this, "read", true)) {
            message.setRead(true);
            chatRef.child(message.getMessage_key()).child("isRead").setValue(true);
            friendChatRef.child(message.getMessage_key()).child("isRead").setValue(true);
        }
    }

    private void onSendClick() {
        String text = etMessage.getText().toString().trim();
        if (editMessage != null) {
            if (!text.isEmpty()) {
                chatRef.child(editMessage.getMessage_key()).child("edit").setValue(text);
                friendChatRef.child(editMessage.getMessage_key()).child("edit").setValue(text);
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

    // A message from me to the friend under a new key, answering replyMessage if one is chosen.
    private Message newMessage(String type) {
        Message message = new Message(null, userName, userId, type);
        message.setMessage_key(chatRef.push().getKey());
        message.setReceiverId(friendId);
        message.setReceiverName(friendName);
        message.setUserImage(userImage);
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
                message.setReMediaLength(AppUtils.formatDuration(parseLong(r.getAudioLength())));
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
     * For a message whose content is already online (text, GIF, forwarded media): the friend's
     * copy, then the friend's bookmark (one more unread unless the friend has the chat open), then
     * my copy marked sent, and my own bookmark.
     */
    private void post(Message message, String preview) {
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
            saveBookmark(preview, message.getType());
        });
    }

    // My own recent-chats entry for this friend, showing the last message I sent.
    private void saveBookmark(String preview, String type) {
        bookmarkRef.setValue(new Bookmarks(friendEmail, lowCaseName, 0, "privateChat", friendName, friendId, friendImage,
                preview, type, userName));
    }

    // The picture, video or GIF in the preview bar, with the typed text as its caption.
    private void sendMedia(String caption) {
        boolean withText = !caption.isEmpty();
        String type = (withText ? "Text" : "") + pendingType;
        Message message = newMessage(type);
        message.setTextMessage(withText ? caption : null);
        if ("Gif".equals(pendingType)) {
            message.setFilePath(pendingPath);
            message.setUploaded(true);
            post(message, withText ? caption : getString(R.string.gif));
            clearPreview();
            return;
        }
        // An unsent copy: the adapter starts MyUploadService for it when the row is bound.
        message.setFilePath(pendingPath);
        message.setCompressed(pendingCompressed);
        if ("Video".equals(pendingType)) {
            message.setVideoLength(AppUtils.formatDuration(parseLong(mediaDuration(pendingPath))));
            // where the compressed copy is written
            message.setPhoneFilePath(AppUtils.createMediaFile(this, "Video", "").getAbsolutePath());
        } else {
            message.setPhoneFilePath(pendingPath);
        }
        chatRef.child(message.getMessage_key()).setValue(message);
        saveBookmark(withText ? caption : getString("Video".equals(pendingType) ? R.string.video : R.string.picture), type);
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
        bookmarkRef.setValue(new Bookmarks(friendEmail, lowCaseName, "privateChat", friendName, friendId, friendImage,
                length, "Audio", 0));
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
        if (requestCode == PICK_MEDIA && data != null && data.getData() != null) {
            onMediaPicked(data.getData());
        } else if (requestCode == TAKE_PICTURE && cameraPath != null) {
            pendingCompressed = false;
            showPreview("Picture", cameraPath);
        } else if (requestCode == EDIT_PICTURE && data != null && data.getStringExtra("filePath") != null) {
            showPreview("Picture", data.getStringExtra("filePath"));
        }
    }

    // Copies a picked picture, GIF, video or voice file into the app's media folder; a voice file
    // is sent at once, the others wait in the preview bar.
    private void onMediaPicked(Uri uri) {
        String mime = AppUtils.getMimeType(uri, this);
        String type = mime.startsWith("video") ? "Video" : mime.startsWith("audio") ? "Audio" : mime.contains("gif") ? "Gif" : "Picture";
        File file = AppUtils.createMediaFile(this, type, "");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while (in != null && (read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
            return;
        }
        pendingCompressed = false;
        if ("Audio".equals(type)) {
            sendAudio(file.getAbsolutePath());
        } else {
            // a GIF file goes as a picture; the adapter plays it from its .gif path
            showPreview("Video".equals(type) ? "Video" : "Picture", file.getAbsolutePath());
        }
    }

    private void showPreview(String type, String path) {
        pendingType = type;
        pendingPath = path;
        Glide.with(this).load("Gif".equals(type) ? path : new File(path)).into(ivPreview);
        ibEditImage.setVisibility("Picture".equals(type) && !path.endsWith(".gif") ? View.VISIBLE : View.GONE);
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
        GPHSettings settings = new GPHSettings();
        settings.setGridType(GridType.waterfall);
        settings.setTheme(GPHTheme.Light);
        settings.setMediaTypeConfig(new GPHContentType[]{GPHContentType.gif, GPHContentType.sticker});
        GiphyDialogFragment dialog = GiphyDialogFragment.Companion.newInstance(settings);
        dialog.setGifSelectionListener(new GiphyDialogFragment.GifSelectionListener() {
            @Override
            public void onGifSelected(@NonNull Media media, @Nullable String searchTerm, @NonNull GPHContentType selectedContentType) {
                if (media.getImages() == null) return;
                String url = media.getImages().getDownsized() != null ? media.getImages().getDownsized().getGifUrl() : null;
                if (url == null && media.getImages().getOriginal() != null) {
                    url = media.getImages().getOriginal().getGifUrl();
                }
                if (url != null) {
                    showPreview("Gif", url);
                }
            }

            @Override
            public void onDismissed(@Nullable GPHContentType selectedContentType) { }

            @Override
            public void didSearchTerm(@NonNull String term) { }
        });
        dialog.show(getSupportFragmentManager(), "giphy");
    }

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
                recorder.setAudioEncodingBitRate(96000);
                recorder.setAudioSamplingRate(44100);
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
            keepScreenOn();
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
        allowScreenOff();
        if (send && recorded) {
            sendAudio(recordPath);
        } else {
            new File(recordPath).delete();
        }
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


    @Override
    public void onReply(Message msg, int pos) {
        editMessage = null;
        replyMessage = msg;
        replyPosition = keys.indexOf(msg.getMessage_key());
        tvReplyName.setText(userId.equals(msg.getUserId()) ? getString(R.string.you) : msg.getUserName());
        tvReplyMessage.setText(AppUtils.previewText(this, msg));
        llReply.setVisibility(View.VISIBLE);
        etMessage.requestFocus();
    }

    @Override
    public void onEdit(Message msg, int pos) {
        replyMessage = null;
        editMessage = msg;
        tvReplyName.setText(getString(R.string.edit_message));
        tvReplyMessage.setText(AppUtils.previewText(this, msg));
        llReply.setVisibility(View.VISIBLE);
        etMessage.setText(AppUtils.previewText(this, msg));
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
    public void scrollToReply(int repos, String repKey) {
        int index = keys.indexOf(repKey);
        if (index >= 0) {
            recyclerView.scrollToPosition(index);
            highlightNew = true;
            adapter.notifyItemChanged(index);
        }
    }

    public boolean isSelectionMode() { return selectionMode; }

    // A long press starts selecting: the toolbar shows the count and the action menu.
    public boolean onLongClick(View view) {
        if (!selectionMode) {
            selectionMode = true;
            invalidateOptionsMenu();
        }
        return true;
    }

    public void toggleSelection(int position, boolean selected) {
        if (position < 0 || position >= messages.size()) return;
        Message message = messages.get(position);
        if (selected && !selectedMessages.contains(message)) {
            selectedMessages.add(message);
        } else if (!selected) {
            selectedMessages.remove(message);
        }
        if (selectedMessages.isEmpty()) {
            exitSelection();
        } else {
            toolbar.setTitle(String.valueOf(selectedMessages.size()));
            toolbar.setSubtitle(null);
            invalidateOptionsMenu();
        }
    }

    private void exitSelection() {
        selectionMode = false;
        selectedMessages.clear();
        toolbar.setTitle(friendName);
        invalidateOptionsMenu();
        // the adapter drops its highlights on the next bind once selection mode is off
        adapter.notifyDataSetChanged();
    }

    // Deletes the messages from my copy only; the friend keeps theirs.
    public void deleteMessages(List list) {
        for (Object item : list) {
            chatRef.child(((Message) item).getMessage_key()).removeValue();
        }
        String text = list.size() + " " + getString(list.size() > 1 ? R.string.messages_deleted : R.string.message_deleted);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // Hands the message to ReceivingActivity, where a chat to forward it to is chosen: text as
    // plain text, media as the message itself.
    public void forwardMessage(int position) {
        if (position < 0 || position >= messages.size()) return;
        Message message = messages.get(position);
        Intent intent = new Intent(this, ReceivingActivity.class).setAction(Intent.ACTION_SEND).putExtra("fromStory", true);
        if ("Text".equals(message.getType())) {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.from) + message.getUserName() + "\n" + AppUtils.previewText(this, message));
        } else {
            String type = message.getType().contains("Video") ? "video/*" : "Audio".equals(message.getType()) ? "audio/*" : "image/*";
            message.setForwarded(true);
            if (message.getKeyPath() == null) {
                message.setKeyPath(message.getMessage_key());
            }
            intent.setType(type).putExtra("message", message);
        }
        startActivity(intent);
    }

    // After confirmation the message is hidden as sensitive in my copy and reported under
    // report/{me}/{sender}.
    public void reportMessage(Message message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.confirm_report)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> chatRef.child(message.getMessage_key()).child("reported").setValue(true)
                        .addOnSuccessListener(unused -> {
                            FirebaseDatabase.getInstance().getReference().child("report").child(userId).child(message.getUserId())
                                    .setValue(new Block(message.getUserName(), message.getMessage_key(), 1));
                            Toast.makeText(this, getString(R.string.message_reported), Toast.LENGTH_SHORT).show();
                        }))
                .setNegativeButton(getString(R.string.No), (dialog, which) -> dialog.dismiss())
                .show();
    }

    // The user chose to see a reported message; the adapter has already let it through.
    public void unmarkReported(String messageKey) {
        int index = keys.indexOf(messageKey);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    public boolean shouldCountUnread() { return !friendInChat; }
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int count) { unreadCount = count; }
    public boolean shouldHighlightNew() { return highlightNew; }
    public void setHighlightNew(boolean highlight) { highlightNew = highlight; }
    public void keepScreenOn() { AppUtils.onAudioStarted(this); }
    public void allowScreenOff() { AppUtils.onAudioStopped(this); }

    // Local files: the app's own media folders need no permission from Android 10 on.
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || granted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean hasMediaPermission(MediaType type) {
        if (Build.VERSION.SDK_INT < 33) {
            return granted(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return (type == MediaType.VIDEO || granted(Manifest.permission.READ_MEDIA_IMAGES))
                && (type == MediaType.IMAGE || granted(Manifest.permission.READ_MEDIA_VIDEO));
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS);
    }

    public void requestMediaPermission() {
        if (Build.VERSION.SDK_INT < 33) {
            requestStoragePermission();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO}, PERMISSIONS);
        }
    }

    private boolean granted(String permission) { return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectionMode) {
            getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            menu.findItem(R.id.mnu_actionMode_forward).setVisible(selectedMessages.size() == 1);
        } else {
            getMenuInflater().inflate(R.menu.menu_private_chat, menu);
            menu.findItem(R.id.mnu_autoTrans).setChecked(AppUtils.getPrefFlag(this, friendId + "autoTrans"));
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
        } else if (id == R.id.mnu_actionMode_forward) {
            int position = keys.indexOf(selectedMessages.get(0).getMessage_key());
            exitSelection();
            forwardMessage(position);
        } else if (id == R.id.mnu_voiceCall || id == R.id.mnu_videoCall) {
            startCall(id == R.id.mnu_voiceCall ? "voiceCall" : "videoCall");
        } else if (id == R.id.mnu_autoTrans) {
            item.setChecked(!item.isChecked());
            // read by the adapter under the friend's id + "autoTrans"
            AppUtils.putBoolean(this, friendId + "autoTrans", item.isChecked());
            adapter.notifyDataSetChanged();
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
        // named, not referenced: CallService (job 37) is not in the build yet
        Intent intent = new Intent("OUTGOING").setClassName(this, "app.zenteno.com.chatmurcianys.services.CallService")
                .putExtra("call", call).putExtra("userId", userId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            exitSelection();
        } else if (recorder != null) {
            stopRecording(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        onlineRef.onDisconnect().setValue(false);
        onlineRef.setValue(true);
        AppUtils.cancelNotification(this, AppUtils.getNotificationId(friendId));
        // I am reading the chat: my bookmark of the friend has nothing unread
        bookmarkRef.addListenerForSingleValueEvent(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    bookmarkRef.child("unread_messages").setValue(0);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        onlineRef.setValue(false);
        stopRecording(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter == null) return;
        adapter.release();
        if (messageListener != null) {
            messageQuery.removeEventListener(messageListener);
        }
        friendOnlineRef.removeEventListener(friendOnlineListener);
        friendUnreadRef.removeEventListener(friendUnreadListener);
    }
}
