package app.zenteno.com.chatmurcianys.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.adapters.PodChatAdapter;
import app.zenteno.com.chatmurcianys.classes.Block;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.MyUploadService;
import com.aghajari.emojiview.view.AXEmojiPopupLayout;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Chat screen for one podcast, hosted in PodcastActivity. It shows the messages and handles
 * replies, edits, multi-select with a toolbar action mode, forwarding, reporting and deletion.
 */
public class PodChatFragment extends Fragment {

    //region Variables
    private LinearLayoutManager linearLayoutManager;
    /**
     * lstMessages and mKeys run in parallel: mKeys.get(i) is the key of lstMessages.get(i). Reply
     * scrolling, editing and welcome removal find positions through mKeys, so both lists must
     * always be changed at the same index.
     */
    private final List<Message> lstMessages = new ArrayList<>();
    private User user = new User();

    private String userId, podId;
    private Context context;
    private DatabaseReference podChatRef, chatBookmarksReference;
    private FirebaseDatabase firebaseDatabase;
    private PodChatAdapter podChatAdapter;
    private int adapterPosition;
    private View view;
    private final ArrayList<String> mKeys = new ArrayList<>();
    private InputMethodManager imm;
    private EditText etMessage;
    private TextView tvReplyMessage, tvReplyName;
    private RelativeLayout rlReplyContainer;
    private ImageView ivReplyMedia;
    private BroadcastReceiver broadcastReceiver;
    private AXEmojiPopupLayout axEmojiPopup;
    private boolean isMessageReply;
    private Message replyMessage;
    private boolean isHighlightingMode;
    private int highlightPosition;
    private String filePath;
    private boolean isCompressed;
    private Toolbar activityToolbar;
    private AlertDialog.Builder builder;
    private Podcast podcast;
    private RecyclerView recyclerView;


    // Selection
    private final List<Message> selectedMessagesList;
    private int counter;
    private boolean isInActionMode;

    private PodcastActivity podcastActivity;

    //endregion

    //region Initiate views and variables
    private void initRecycler() {

        podChatAdapter = new PodChatAdapter(lstMessages, userId, podId, context, new PodChatAdapter.OnChatListener() {
            @Override
            public void onItemClick(Message message, int position) {
                determineReplyAction(message, position);
            }

            @Override
            public void onReplyClick(int position, String replyKey) {
                if (recyclerView != null) {
                    isHighlightingMode = true;
                    highlightPosition = position;
                    // If the replied-to message is not in the loaded list, this returns before
                    // scrolling. Highlight mode stays on with the clicked position.
                    if (!mKeys.contains(replyKey)) return;
                    int index = mKeys.indexOf(replyKey);
                    // The highlight moves to the original message's index, not to the reply that
                    // was clicked.
                    highlightPosition = index;
                    if (mKeys.size() > 0) {
                        // The 100 pixel offset keeps the target row away from the top edge.
                        linearLayoutManager.scrollToPositionWithOffset(index, 100);
                    } else {
                        linearLayoutManager.scrollToPositionWithOffset(index, 0);
                    }
                    // Rebinding only the target row lets the adapter read isHighlightMode and draw
                    // the highlight.
                    podChatAdapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onEdit(Message message, int position) {
                // showEditDialog calls mKeys.get(position), which would throw for a position past
                // the end.
                if (position < mKeys.size()) {
                    showEditDialog(message, position);
                }
            }

            @Override
            public void onSelect(int position, boolean isChecked) {
                prepareSelection(position, isChecked);
            }

            @Override
            public void onLongClick(int position) {
                // A long press swaps the chat options menu for the action-mode menu.
                // clearActionMode swaps it back.
                activityToolbar.getMenu().clear();
                activityToolbar.inflateMenu(R.menu.menu_action_mode);
                isInActionMode = true;
                Menu menu = activityToolbar.getMenu();
                if (menu.findItem(R.id.mnu_actionMode_delete) != null) {
                    menu.findItem(R.id.mnu_actionMode_delete).setIcon(R.drawable.ic_delete_gray_24);
                }
                @NonNull ActionBar bar = Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar());
                bar.setDisplayHomeAsUpEnabled(true);
                podcastActivity.toggleToolbarViews(false);
                // While in action mode, the toolbar title shows the number of selected messages.
                podcastActivity.setToolbarTitle(String.valueOf(counter));
            }

            @Override
            public void onRequestWritePermission() {
                requestWritePermission();
            }

            @Override
            public void onUpdateChat(List<Message> messageList) {
                updatePrivateChatDatabase(messageList);
            }

            @Override
            public void onReportMsg(Message message) {
                reportMessage(message);
            }

            @Override
            public void onForwardMsg(int position) {
                forwardMessage(position);
            }

            @Override
            public void onKeepScreenOn(boolean keepOn) {
                keepScreenOn(keepOn);
            }

            @Override
            public void onRequestReadPermission() {
                requestReadPermission();
            }

            @Override
            public boolean isHighlightMode() {
                return isHighlightingMode;
            }

            @Override
            public void onSetHighlightMode(boolean highlight) {
                isHighlightingMode = highlight;
            }
        });
        recyclerView = view.findViewById(R.id.fragment_chat_publico_rvMessagesList);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end fills the list from the bottom, so the newest messages sit at the
        // bottom.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(podChatAdapter);
    }
    //endregion

    //region Toolbar selection methods
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.mnu_actionMode_delete) {
            updatePrivateChatDatabase(selectedMessagesList);
            clearActionMode();
        } else if (item.getItemId() == R.id.mnu_ClearChat) {
            callConfirmClearDialog();
        } else if (item.getItemId() == R.id.mnu_auto_trans_radio) {
            item.setChecked(!item.isChecked());
            // The key is podId + "autoTrans", so auto-translate is stored separately for each
            // podcast.
            Common.saveUserData(context, podId + "autoTrans", item.isChecked());
        }
        return true;
    }

    private void callConfirmClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(null);
        builder.setMessage(R.string.delete_all_messages);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clearing uses the same path as deleting a selection. The local welcome message
                // is removed from the list instead of the database.
                updatePrivateChatDatabase(lstMessages);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }
    //endregion

    //region Recycler methods
    public void keepScreenOn(boolean on) {
        if (podcastActivity != null) {
            if (on) {
                podcastActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                podcastActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Positions past the end are ignored. Text is forwarded as plain text prefixed with the
     * sender. Media is forwarded as the Message itself with a MIME family.
     */
    public void forwardMessage(int position) {
        if (position >= lstMessages.size())
            return;
        Message message = lstMessages.get(position);
        if (message.getType().equals("Text")) {
            String textMessage = context.getString(R.string.from) + message.getUserName() + "\n" + message.getTextMessage();
            Intent intent = new Intent(context, ReceivingActivity.class)
                    .setAction(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, textMessage)
                    .putExtra("fromStory", true);
            startActivity(intent);
        } else {
            String type;
            // Picture, TextPicture, Gif and TextGif map to image, Audio maps to audio, and every
            // other type, including Video and TextVideo, maps to video.
            switch (message.getType()) {
                case "Picture":
                case "TextPicture":
                case "Gif":
                case "TextGif":
                    type = "image/*";
                    break;
                case "Audio":
                    type = "audio/*";
                    break;
                default:
                    type = "video/*";
                    break;
            }

            // This changes the message object held in lstMessages too. updatePrivateChatDatabase
            // skips storage deletion for forwarded messages, so the stored file stays if this
            // message is deleted later.
            message.setForwarded(true);

            // When no key path is set, the message's own key is used.
            if (message.getKeyPath() == null)
                message.setKeyPath(message.getMessage_key());

            Intent intent = new Intent(context, ReceivingActivity.class)
                    .setAction(Intent.ACTION_SEND)
                    .setType(type)
                    .putExtra("fromStory", true)
                    .putExtra("filePath", filePath)
                    .putExtra("isCompressed", isCompressed)
                    .putExtra("message", message);
            startActivity(intent);
        }
    }

    public void reportMessage(Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.confirm_report);
        // The reported flag is written first. The entry under report/podId/userId is written only
        // after that succeeds, and setValue replaces any earlier report for the same user in this
        // podcast.
        builder.setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> podChatRef.child(message.getMessage_key()).child("reported").setValue(true).addOnSuccessListener(aVoid -> {
            firebaseDatabase.getReference().child("report").child(podId).child(message.getUserId()).setValue(new Block(
                    message.getUserName(), message.getMessage_key(), 1));
            Toast.makeText(context, getString(R.string.message_reported), Toast.LENGTH_SHORT).show();
        }));
        builder.setNegativeButton(getString(R.string.No), (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create();
        builder.show();
    }

    public void closeEmojiKeyboard() {
        axEmojiPopup.hidePopupView();
    }

    public boolean isEmojiVisible() {
        return axEmojiPopup != null && axEmojiPopup.isShowing();
    }

    public boolean isInActionMode() {
        return isInActionMode;
    }

    /**
     * An empty list returns without a toast. The "welcome" key is never removed from the database.
     */
    public void updatePrivateChatDatabase(List<Message> mSelectedMessages) {
        int size = mSelectedMessages.size();
        if (size == 0) return;

        boolean hasWelcome = false;
        for (Message message : mSelectedMessages) {
            if (message.getMessage_key().equals("welcome")) {
                hasWelcome = true;
                continue;
            }

            podChatRef.child(message.getMessage_key()).removeValue();
            if (!message.getType().equals("Text")) {
                // The storage file is deleted only for non-text messages that have a file path,
                // are uploaded and are not forwarded. The video thumbnail is deleted only after
                // the main file's deletion succeeds.
                if (message.getFilePath() != null && message.isIsUploaded() && !message.isForwarded()) {
                    try {
                        // getReferenceFromUrl throws when the path is not a Firebase Storage URL.
                        // The exception is swallowed so the rest of the messages are still
                        // deleted.
                        StorageReference deletePicture = FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath());
                        deletePicture.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                if (message.getVideoThumb() != null) {
                                    StorageReference deleteThumb = FirebaseStorage.getInstance().getReferenceFromUrl(message.getVideoThumb());
                                    deleteThumb.delete();
                                }
                            }
                        });
                    } catch (Exception ignored) {

                    }
                }
            }
        }

        // The welcome message is local only, so it is removed from the list directly
        if (hasWelcome) {
            // The message and its key are removed at the same index so lstMessages and mKeys stay
            // parallel.
            int index = mKeys.indexOf("welcome");
            lstMessages.remove(index);
            mKeys.remove(index);
            podChatAdapter.notifyItemRemoved(index);
        }

        String deleteMsg;
        // The count is the size of the given list and includes the welcome message.
        if (mSelectedMessages.size() > 1)
            deleteMsg = mSelectedMessages.size() + " " + getString(R.string.messages_deleted);
        else
            deleteMsg = mSelectedMessages.size() + " " + getString(R.string.message_deleted);

        Toast toast = Toast.makeText(getContext(), deleteMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void prepareSelection(int MyAdapterPosition, boolean isChecked) {
        // Out-of-range positions are ignored. counter tracks the size of selectedMessagesList, and
        // deselecting the last message leaves action mode.
        if (MyAdapterPosition >= lstMessages.size() || MyAdapterPosition < 0)
            return;
        if (isChecked) {
            // On select
            selectedMessagesList.add(lstMessages.get(MyAdapterPosition));
            updateCounter(++counter);
        } else {
            // On Deselect
            selectedMessagesList.remove(lstMessages.get(MyAdapterPosition));
            updateCounter(--counter);
            if (counter == 0) {
                cancelActionMode();
            }
        }
    }

    public void cancelActionMode() {
        clearActionMode();
        // Clearing alone does not rebind rows. The full refresh lets rows drop their selected
        // state.
        podChatAdapter.notifyDataSetChanged();
    }
    //endregion

    private void clearActionMode() {
        isInActionMode = false;
        activityToolbar.getMenu().clear();
        // This restores the normal options menu with the auto-translate item visible. The counter
        // and selection are reset last.
        activityToolbar.inflateMenu(R.menu.menu_chat_options);
        activityToolbar.getMenu().findItem(R.id.mnu_auto_trans_radio).setVisible(true);
        podcastActivity.setToolbarTitle(podcast.getTitle());
        podcastActivity.toggleToolbarViews(true);
        counter = 0;
        selectedMessagesList.clear();
    }

    private void updateCounter(int count) {
        podcastActivity.setToolbarTitle(String.valueOf(count));
    }

    private void showEditDialog(Message message, int position) {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        View alertLayout = View.inflate(context, R.layout.alert_edit, null);
        EditText etMessage = alertLayout.findViewById(R.id.alertEdit_etMessage);
        Button btnCancel = alertLayout.findViewById(R.id.alertEdit_btnCancel);
        Button btnEdit = alertLayout.findViewById(R.id.alertEdit_btnEdit);

        // The key is read before the dialog opens, so the edit is written to this key.
        String messageKey = mKeys.get(position);
        // The existing edit is shown when there is one. Otherwise the original text is shown.
        String content = message.getEdit() == null ? message.getTextMessage() : message.getEdit();
        etMessage.setText(content);
        etMessage.setHint(content);

        // The dialog is shown only while the activity is alive. Otherwise nothing happens.
        if (getActivity() != null && !getActivity().isFinishing()) {
            builder = new AlertDialog.Builder(context);
            builder.setView(alertLayout);
            builder.create();
            alertDialog = builder.show();
            // The dialog is not cancelable, so only the Cancel and Edit buttons close it.
            alertDialog.setCancelable(false);
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnCancel.setOnClickListener(view -> alertDialog.dismiss());
            btnEdit.setOnClickListener(view -> {
                String message1 = etMessage.getText().toString().trim();
                // Text that is empty after trimming is rejected with a shake. Unchanged text
                // closes the dialog without writing.
                if (!message1.isEmpty()) {
                    if (!message1.equals(content)) {
                        updateMessage(messageKey, message1);
                    }
                    alertDialog.dismiss();
                } else {
                    etMessage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_left_right));
                    Toast.makeText(context, getString(R.string.error_msg_empty), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void updateMessage(String messageKey, String message) {
        // The new text goes into the "edit" child, and the original text is left unchanged.
        podChatRef.child(messageKey).child("edit").setValue(message);
        chatBookmarksReference.child("message").setValue(message);
    }

    //region Reply methods
    private void determineReplyAction(Message message, int position) {
        // The compound drawable is reset because the media builders add an icon. Text messages and
        // unlisted types end up with no icon.
        adapterPosition = position;
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        if (!message.getUserId().equals(userId))
            tvReplyName.setText(message.getUserName());
        else
            tvReplyName.setText(getString(R.string.you));

        isMessageReply = true;
        // The media preview is hidden first and shown only by the media builders. For an unlisted
        // type, the reply text keeps its previous value.
        ivReplyMedia.setVisibility(View.GONE);
        switch (message.getType()) {
            case "Text":
                buildTextReply(message);
                break;
            case "TextPicture":
                buildTextPicReply(message);
                break;
            case "Picture":
                buildPicReply(message);
                break;
            case "TextVideo":
                buildTextVideoReply(message);
                break;
            case "Video":
                buildVideoReply(message);
                break;
            case "Audio":
                buildAudioReply(message);
                break;
            case "Gif":
            case "TextGif":
                buildGifReply(message);
                break;
        }

        rlReplyContainer.setVisibility(View.VISIBLE);
        replyMessage = message;
        etMessage.requestFocus();
        imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    private void buildTextReply(Message message) {
        tvReplyMessage.setText(String.valueOf(Html.fromHtml(message.getTextMessage())));
    }

    private void buildAudioReply(Message message) {
        // audioLength is parsed as an int, so a non-numeric value throws NumberFormatException.
        String messageStr = getString(R.string.voice_message) + " (" + Common.getAudioTime(Integer.parseInt(message.getAudioLength())) + ")";
        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_mic_dark);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
        tvReplyMessage.setText(messageStr);
    }

    private void buildGifReply(Message message) {
        Glide.with(this).load(message.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.gph_logo_square_button);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
        if (message.getType().equals("TextGif")) {
            tvReplyMessage.setText(String.valueOf(Html.fromHtml(message.getTextMessage())));
        } else {
            tvReplyMessage.setText(getString(R.string.picture));
        }
    }

    private void buildPicReply(Message message) {
        Glide.with(context).load(message.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
        tvReplyMessage.setText(getString(R.string.picture));
    }

    private void buildTextPicReply(Message message) {
        Glide.with(context).load(message.getFilePath()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);
        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_camera_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
        tvReplyMessage.setText(String.valueOf(Html.fromHtml(message.getTextMessage())));
    }

    private void buildVideoReply(Message message) {
        if (message.getVideoThumb() != null)
            Glide.with(context).load(message.getVideoThumb()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);

        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);

        String reply = getString(R.string.video) + " (" + message.getVideoLength() + ")";
        tvReplyMessage.setText(reply);
    }

    private void buildTextVideoReply(Message message) {
        if (message.getVideoThumb() != null)
            Glide.with(context).load(message.getVideoThumb()).into(ivReplyMedia);
        ivReplyMedia.setVisibility(View.VISIBLE);

        Drawable replyDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_gray_18dp);
        tvReplyMessage.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);

        String reply = message.getTextMessage() + " (" + message.getVideoLength() + ")";
        tvReplyMessage.setText(Html.fromHtml(reply));
    }
    //endregion

    private void getExtras() {
        if (getArguments() != null) {
            // These argument keys must match what the hosting activity passes. user keeps its
            // default new User unless "userProfile" is present.
            podcast = getArguments().getParcelable("podcast");
            userId = getArguments().getString("userId");
            podId = getArguments().getString("id");
            if (getArguments().containsKey("userProfile"))
                user = getArguments().getParcelable("userProfile");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is created before it is registered, and registration happens every time the
        // fragment starts.
        startBroadcastReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, MyUploadService.getIntentFilter());
    }
}
