package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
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

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Block;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.enums.MediaType;

import com.bumptech.glide.Glide;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.themes.GPHTheme;
import com.giphy.sdk.ui.themes.GridType;
import com.giphy.sdk.ui.views.GiphyDialogFragment;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What the private and the group chat screens share: my copy of the conversation (chatRef), listed
 * in step by key, and the composer under it: text, the reply and edit bar, a picked or shared
 * picture, video or GIF waiting in the preview bar, and voice notes. Text and GIFs are posted by
 * the chat (post); a new picture, video or voice note is written to my copy unsent and uploaded by
 * the chat's adapter when its row is bound. The layout (R.layout.activity_chat) holds the views
 * looked up here.
 */
public abstract class ChatHostActivity extends BaseActivity {

    static final int PICK_MEDIA = 123;
    static final int PERMISSIONS = 150;

    String userId;
    final List<Message> messages = new ArrayList<>();
    final List<String> keys = new ArrayList<>();
    final List<Message> selectedMessages = new ArrayList<>();
    RecyclerView.Adapter<?> chatAdapter;

    Toolbar toolbar;
    RecyclerView recyclerView;
    EditText etMessage;
    ImageButton ibSend, ibMic;
    ImageView ivPreview;
    View llReply, llPreview, llRecording;
    TextView tvReplyName, tvReplyMessage, tvRecordTime, tvEmpty;

    DatabaseReference chatRef, ownBookmarkRef;
    private Query messageQuery;
    private ChildEventListener messageListener;

    boolean selectionMode, highlightNew;
    Message replyMessage, editMessage;
    private int replyPosition;
    // media waiting in the preview bar: "Picture", "Video" or "Gif", and its local path or GIF url
    String pendingType, pendingPath;
    boolean pendingCompressed;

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

    /** Each new message of this chat: its sender, receiver and picture. */
    abstract void address(Message message);

    /** Writes a message whose content is already online (text, GIF, forwarded media) to every copy and bookmark. */
    abstract void post(Message message, String preview);

    /** Writes an edited text to the other copies; mine is written here. */
    abstract void saveEdit(String key, String text);

    /** My bookmark of this chat after a message of the type, or (type "Audio") a voice note of that length. */
    abstract Bookmarks ownBookmark(String preview, String type);

    /** The toolbar's title when nothing is selected. */
    abstract String chatTitle();

    /** A message as it is listed or changed; the private chat marks the friend's read. */
    void onMessageShown(Message message) { }

    /** The screen's toolbar, title and views; the chat's list gets the adapter. */
    void setUpViews(String title, RecyclerView.Adapter<?> adapter) {
        toolbar = findViewById(R.id.chat_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
        recyclerView = findViewById(R.id.chat_rvMessages);
        tvEmpty = findViewById(R.id.chat_tvEmpty);
        etMessage = findViewById(R.id.chat_etMessage);
        ibSend = findViewById(R.id.chat_ibSend);
        ibMic = findViewById(R.id.chat_ibMic);
        ivPreview = findViewById(R.id.chat_ivPreview);
        llReply = findViewById(R.id.chat_llReply);
        llPreview = findViewById(R.id.chat_llPreview);
        llRecording = findViewById(R.id.chat_llRecording);
        tvReplyName = findViewById(R.id.chat_tvReplyName);
        tvReplyMessage = findViewById(R.id.chat_tvReplyMessage);
        tvRecordTime = findViewById(R.id.chat_tvRecordTime);

        ibSend.setOnClickListener(v -> onSendClick());
        ibMic.setOnClickListener(v -> toggleRecording());
        findViewById(R.id.chat_btnCancelRecording).setOnClickListener(v -> stopRecording(false));
        findViewById(R.id.chat_ibCloseReply).setOnClickListener(v -> clearReply());
        findViewById(R.id.chat_ibRemovePreview).setOnClickListener(v -> clearPreview());
        findViewById(R.id.chat_ibGallery).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"}), PICK_MEDIA));
        findViewById(R.id.chat_ibGif).setOnClickListener(v -> showGifPicker());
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

        chatAdapter = adapter;
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    // The last 100 messages of my copy, kept in step by key.
    void listenForMessages() {
        messageQuery = chatRef.limitToLast(100);
        messageListener = messageQuery.addChildEventListener(new ChildListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Message message = readMessage(snapshot);
                if (message == null || keys.contains(message.getMessage_key())) return;
                messages.add(message);
                keys.add(message.getMessage_key());
                chatAdapter.notifyItemInserted(messages.size() - 1);
                recyclerView.scrollToPosition(messages.size() - 1);
                onMessageShown(message);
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
                    chatAdapter.notifyItemChanged(index);
                    onMessageShown(message);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                int index = keys.indexOf(snapshot.getKey());
                if (index >= 0) {
                    messages.remove(index);
                    keys.remove(index);
                    chatAdapter.notifyItemRemoved(index);
                }
                tvEmpty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    // A stored message with its key, or null for a node without a type.
    private Message readMessage(DataSnapshot snapshot) {
        Message message = snapshot.getValue(Message.class);
        if (message == null || message.getType() == null) {
            return null;
        }
        message.setMessage_key(snapshot.getKey());
        return message;
    }

    // ---------------------------------------------------------------- sending

    private void onSendClick() {
        String text = etMessage.getText().toString().trim();
        if (editMessage != null) {
            if (!text.isEmpty()) {
                chatRef.child(editMessage.getMessage_key()).child("edit").setValue(text);
                saveEdit(editMessage.getMessage_key(), text);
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
        Message message = new Message(null, null, userId, type);
        message.setMessage_key(chatRef.push().getKey());
        address(message);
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
        // An unsent copy: the adapter uploads it when the row is bound.
        message.setCompressed(pendingCompressed);
        if ("Video".equals(pendingType)) {
            message.setVideoLength(AppUtils.formatDuration(parseLong(mediaDuration(pendingPath))));
            // where the compressed copy is written
            message.setPhoneFilePath(AppUtils.createMediaFile(this, "Video", "").getAbsolutePath());
        } else {
            message.setPhoneFilePath(pendingPath);
        }
        chatRef.child(message.getMessage_key()).setValue(message);
        ownBookmarkRef.setValue(ownBookmark(withText ? caption : getString("Video".equals(pendingType) ? R.string.video : R.string.picture), type));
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
        ownBookmarkRef.setValue(ownBookmark(length, "Audio"));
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
    void handleSharedContent(Intent intent) {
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
        if (resultCode == RESULT_OK && requestCode == PICK_MEDIA && data != null && data.getData() != null) {
            onMediaPicked(data.getData());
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

    void showPreview(String type, String path) {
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

    // ---------------------------------------------------------------- voice notes

    private void toggleRecording() {
        if (recorder != null) {
            stopRecording(true);
        } else if (!granted(Manifest.permission.RECORD_AUDIO)) {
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
            AppUtils.onAudioStarted(this);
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
        AppUtils.onAudioStopped(this);
        if (send && recorded) {
            sendAudio(recordPath);
        } else {
            new File(recordPath).delete();
        }
    }

    // The length of a media file in milliseconds, as text, or null when it can't be read.
    private static String mediaDuration(String path) {
        return AppUtils.getMediaMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- reply and edit

    // The adapter's "reply": the bar shows whom and what I answer.
    void showReply(Message message) {
        editMessage = null;
        replyMessage = message;
        replyPosition = keys.indexOf(message.getMessage_key());
        tvReplyName.setText(userId.equals(message.getUserId()) ? getString(R.string.you) : message.getUserName());
        tvReplyMessage.setText(AppUtils.previewText(this, message));
        llReply.setVisibility(View.VISIBLE);
        etMessage.requestFocus();
    }

    // The adapter's "edit": the text goes back into the box, under the given label.
    void showEdit(Message message, int label) {
        replyMessage = null;
        editMessage = message;
        tvReplyName.setText(getString(label));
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
    void scrollToMessage(String key) {
        int index = keys.indexOf(key);
        if (index >= 0) {
            recyclerView.scrollToPosition(index);
            highlightNew = true;
            chatAdapter.notifyItemChanged(index);
        }
    }

    // ---------------------------------------------------------------- selection

    public boolean isSelectionMode() { return selectionMode; }

    // A long press starts selecting: the toolbar shows the count and the action menu.
    public boolean onLongClick(View view) {
        if (!selectionMode) {
            selectionMode = true;
            invalidateOptionsMenu();
        }
        return true;
    }

    void selectMessage(int position, boolean selected) {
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

    void exitSelection() {
        selectionMode = false;
        selectedMessages.clear();
        toolbar.setTitle(chatTitle());
        invalidateOptionsMenu();
        // the adapter drops its highlights on the next bind once selection mode is off
        chatAdapter.notifyDataSetChanged();
    }

    // The chat's menu, its auto-translate item showing the saved choice; while selecting, the
    // action menu: forward one message, report one of another's.
    void showChatMenu(Menu menu, int chatMenu, int autoTransItem, String chatId) {
        if (!selectionMode) {
            getMenuInflater().inflate(chatMenu, menu);
            menu.findItem(autoTransItem).setChecked(AppUtils.getPrefFlag(this, chatId + "autoTrans"));
            return;
        }
        getMenuInflater().inflate(R.menu.menu_action_mode, menu);
        menu.findItem(R.id.mnu_actionMode_forward).setVisible(selectedMessages.size() == 1);
        menu.findItem(R.id.mnu_actionMode_share).setVisible(false);
        menu.findItem(R.id.mnu_actionMode_report).setVisible(selectedMessages.size() == 1
                && !userId.equals(selectedMessages.get(0).getUserId()));
    }

    // Up, auto-translate (read by the adapter under the chat's id + "autoTrans"), and delete,
    // forward and report from the action menu; false for the chat's own items.
    boolean onChatMenuItem(MenuItem item, int autoTransItem, String chatId) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == autoTransItem) {
            item.setChecked(!item.isChecked());
            AppUtils.putBoolean(this, chatId + "autoTrans", item.isChecked());
            chatAdapter.notifyDataSetChanged();
        } else if (id == R.id.mnu_actionMode_delete) {
            deleteMessages(new ArrayList<>(selectedMessages));
            exitSelection();
        } else if (id == R.id.mnu_actionMode_forward || id == R.id.mnu_actionMode_report) {
            Message message = selectedMessages.get(0);
            exitSelection();
            if (id == R.id.mnu_actionMode_forward) {
                forwardMessage(keys.indexOf(message.getMessage_key()));
            } else {
                reportMessage(message);
            }
        } else {
            return false;
        }
        return true;
    }

    // Deletes the messages from my copy only; the others keep theirs.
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
        Intent intent = new Intent(this, ReceivingActivity.class).setAction(Intent.ACTION_SEND).putExtra("fromApp", true);
        if ("Text".equals(message.getType())) {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.from) + message.getUserName() + "\n" + AppUtils.previewText(this, message));
        } else {
            String type = message.getType().contains("Video") ? "video/*" : "Audio".equals(message.getType()) ? "audio/*" : "image/*";
            // a copy is handed on, so the listed message stays as it is
            Message copy;
            Parcel parcel = Parcel.obtain();
            try {
                message.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                copy = Message.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
            copy.setForwarded(true);
            if (copy.getKeyPath() == null) {
                copy.setKeyPath(message.getMessage_key());
            }
            intent.setType(type).putExtra("message", copy);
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
    void refreshMessage(String messageKey) {
        int index = keys.indexOf(messageKey);
        if (index >= 0) {
            chatAdapter.notifyItemChanged(index);
        }
    }

    // ---------------------------------------------------------------- permissions

    // Local files: the app's own media folders need no permission from Android 10 on.
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || granted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean hasMediaPermission(MediaType type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return granted(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return (type == MediaType.VIDEO || granted(Manifest.permission.READ_MEDIA_IMAGES))
                && (type == MediaType.IMAGE || granted(Manifest.permission.READ_MEDIA_VIDEO));
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS);
    }

    // The given media permissions from Android 13 on, storage before.
    void requestMediaPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestStoragePermission();
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS);
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------------------------------------------------------- lifecycle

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

    // I am reading the chat: its notification goes and my bookmark of it has nothing unread.
    void clearUnread(String chatId) {
        AppUtils.cancelNotification(this, AppUtils.getNotificationId(chatId));
        ownBookmarkRef.addListenerForSingleValueEvent(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    ownBookmarkRef.child("unread_messages").setValue(0);
                }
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
        if (messageListener != null) {
            messageQuery.removeEventListener(messageListener);
        }
    }
}
