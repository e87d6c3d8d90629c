package app.zenteno.com.chatmurcianys.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.adapters.PublicMessageAdapter;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import com.aghajari.emojiview.view.AXEmojiPopupLayout;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {
    private Context context;
    private View view;

    private EditText etMessage;
    private Toolbar activityToolbar;

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private TextView tvNoMessages;

    private final List<Message> lstMessages = new ArrayList<>();
    private PublicMessageAdapter publicMessageAdapter;

    private boolean isScrolling;

    private boolean firstStart;

    private DatabaseReference drMessages;

    private LinearLayout llLoadingParent;
    private ImageView ivLoading;
    private AnimationDrawable animationDrawable;

    private ChildEventListener mListener;
    /**
     * Parallel to lstMessages: index i here is the key of the message at index i there, so every
     * insert, replace and remove must touch both lists at the same index.
     */
    private final ArrayList<String> mKeys = new ArrayList<>();

    private String userId;

    private boolean isInActionMode;

    private final List<Message> selectedMessagesList;
    private int counter;

    private Message forwardedMessage;

    private ChatRadioActivities chatRadioActivities;

    private boolean isAudioPending;
    private String filePath;

    private AXEmojiPopupLayout axEmojiPopup;

    private String radioID;
    private String radioName;

    private void getMessages() {

        // A single read of one child, used only to learn whether the chat has messages. Both
        // branches end the loading animation, post the welcome message, then send a pending audio
        // file or a non-text forwarded message.
        drMessages.limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    animationDrawable.stop();
                    ivLoading.setBackgroundResource(R.drawable.ic_no_messages);
                    llLoadingParent.setVisibility(View.GONE);

                    tvNoMessages.setText(context.getString(R.string.no_messages));
                    sendWelcomeMessage();

                    if (isAudioPending) {
                        isAudioPending = false;
                        uploadAudio(filePath);
                    } else if (forwardedMessage != null) {

                        // Only non-text forwarded messages are sent here.
                        if (!forwardedMessage.getType().equals("Text"))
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
                    } else if (forwardedMessage != null) {

                        if (!forwardedMessage.getType().equals("Text"))
                            sendMessage();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        // Live view of the newest 30 children. The listener is kept so onDestroy can detach it.
        mListener = drMessages.limitToLast(30).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                if (snapshot.exists()) {

                    // Keys already shown are skipped, so a message that onChildChanged has already
                    // added is not inserted a second time.
                    if (!mKeys.contains(snapshot.getKey())) {

                        Message message = snapshot.getValue(Message.class);

                        // A message with no type is deleted from the database instead of being
                        // shown.
                        if (message.getType() != null) {
                            message.setMessage_key(snapshot.getKey());
                            // True only when the list is non-empty and the incoming message is
                            // older than the current head, e.g. head time 1000 and incoming 900
                            // puts it at index 0; on an empty list it is always appended.
                            boolean isFirstItem = !lstMessages.isEmpty() && message.getMessageTime() < lstMessages.get(0).getMessageTime();

                            // Text and song requests are always shown; other types are shown once
                            // uploaded, or, while still uploading, only to the user who sent them.
                            if (message.getType().equals("Text") || message.getType().equals("SongRequest")) {

                                message.setMessage_key(snapshot.getKey());

                                if (isFirstItem) {
                                    // If the new message is older than the first message in the list, insert at the beginning
                                    lstMessages.add(0, message);
                                    mKeys.add(0, message.getMessage_key());
                                    publicMessageAdapter.notifyItemInserted(0);
                                } else {
                                    // Otherwise add to the end
                                    lstMessages.add(message);
                                    mKeys.add(snapshot.getKey());
                                    publicMessageAdapter.notifyItemInserted(lstMessages.size() - 1);
                                }

                                // The first message always scrolls to the bottom. Later ones
                                // scroll only while the user is not scrolling, and the user's own
                                // messages always scroll.
                                if (firstStart) {
                                    recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                    firstStart = false;
                                } else if (!isScrolling) {
                                    recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                }

                                if (message.getUserId().equals(userId)) {
                                    recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                                }

                            } else {

                                if (message.isIsUploaded()) {

                                    if (isFirstItem) {
                                        // If the new message is older than the first message in the list, insert at the beginning
                                        lstMessages.add(0, message);
                                        mKeys.add(0, message.getMessage_key());
                                        publicMessageAdapter.notifyItemInserted(0);
                                    } else {
                                        // Otherwise add to the end
                                        lstMessages.add(message);
                                        mKeys.add(snapshot.getKey());
                                        publicMessageAdapter.notifyItemInserted(lstMessages.size() - 1);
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
                                } else {

                                    if (!message.isIsUploaded() && (message.getUserId().equals(userId))) {

                                        if (isFirstItem) {
                                            // If the new message is older than the first message in the list, insert at the beginning
                                            lstMessages.add(0, message);
                                            mKeys.add(0, message.getMessage_key());
                                            publicMessageAdapter.notifyItemInserted(0);
                                        } else {
                                            // Otherwise add to the end
                                            lstMessages.add(message);
                                            mKeys.add(snapshot.getKey());
                                            publicMessageAdapter.notifyItemInserted(lstMessages.size() - 1);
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
                                }
                            }
                        } else {

                            drMessages.child(Objects.requireNonNull(snapshot.getKey())).removeValue();
                        }

                        // The loading panel is visible only while the adapter has no items.
                        if (linearLayoutManager.getItemCount() != 0)
                            llLoadingParent.setVisibility(View.GONE);
                        else
                            llLoadingParent.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                Message message = snapshot.getValue(Message.class);

                message.setMessage_key(snapshot.getKey());

                // The sender's own upload was already listed during onChildAdded, so its key is
                // expected in mKeys and the entry is replaced at that index.
                if (message.isIsUploaded() && (message.getUserId().equals(userId))) {
                    int index = mKeys.indexOf(snapshot.getKey());
                    lstMessages.set(index, message);
                    publicMessageAdapter.notifyItemChanged(index);
                } else {

                    // Another user's media that skipped onChildAdded while uploading first appears
                    // here, so it is appended if its key is unknown and replaced in place
                    // otherwise.
                    if (message.isIsUploaded()) {

                        if (!mKeys.contains(snapshot.getKey())) {
                            lstMessages.add(message);
                            mKeys.add(snapshot.getKey());
                            publicMessageAdapter.notifyItemInserted(lstMessages.size() - 1);
                        } else {
                            int index = mKeys.indexOf(snapshot.getKey());
                            lstMessages.set(index, message);
                            publicMessageAdapter.notifyItemChanged(index);
                        }

                        if (firstStart) {
                            recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                            firstStart = false;
                        } else if (!isScrolling) {
                            recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
                        }
                    } else {
                        // An unfinished upload only updates an entry that is already shown; it is
                        // never added here.
                        if (mKeys.contains(snapshot.getKey())) {
                            int index = mKeys.indexOf(snapshot.getKey());
                            lstMessages.set(index, message);
                            publicMessageAdapter.notifyItemChanged(index);
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

                Message message = snapshot.getValue(Message.class);
                final String key = snapshot.getKey();

                // Removing by key keeps both lists aligned. Keys that were never shown are
                // ignored.
                if (mKeys.contains(key)) {
                    int index = mKeys.indexOf(key);
                    lstMessages.remove(index);
                    mKeys.remove(index);

                    publicMessageAdapter.notifyItemRemoved(index);
                }

                if (linearLayoutManager.getItemCount() != 0)
                    llLoadingParent.setVisibility(View.GONE);
                else
                    llLoadingParent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching stops callbacks from touching views after the fragment is destroyed.
        if (drMessages != null)
            drMessages.removeEventListener(mListener);
    }

    private void stopMediaPlayer() {
        publicMessageAdapter.stopMediaPlayer();
    }

    /**
     * Out-of-range positions are ignored. counter tracks the size of selectedMessagesList, and
     * deselecting the last item leaves action mode.
     */
    public void prepareSelection(int position, boolean selected) {

        if (position >= lstMessages.size() || position < 0)
            return;

        if (selected) {
            selectedMessagesList.add(lstMessages.get(position));
            counter++;
            updateCounter(counter);

        } else {
            selectedMessagesList.remove(lstMessages.get(position));
            counter--;
            updateCounter(counter);

            if (counter == 0) {

                cancelActionMode();
            }
        }
    }

    private void updateCounter(int counter) {

        activityToolbar.setTitle(String.valueOf(counter));
    }

    /**
     * Each message is removed from the database, and the on-screen list then shrinks through
     * onChildRemoved. The local welcome message is never sent to the database and is counted
     * instead.
     */
    public void updatePrivateChatDatabase(List<Message> listOfSelectedImages) {

        if (listOfSelectedImages.size() != 0) {

            int welcomeMessageDeleted = 0;

            for (Message message : listOfSelectedImages) {
                if (message.getMessage_key().equals("welcome")) {
                    welcomeMessageDeleted++;
                    continue;
                }
                drMessages.child(message.getMessage_key()).removeValue();

                // A stored file is deleted only for uploaded, non-forwarded, non-text messages
                // that have a path. The video thumbnail is deleted only after the main file is
                // deleted.
                if (!message.getType().equals("Text") && message.getFilePath() != null) {

                    if (message.isIsUploaded()) {

                        if (!message.isForwarded()) {
                            try {
                                FirebaseStorage.getInstance().getReferenceFromUrl(message.getFilePath()).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        if (message.getVideoThumb() != null)
                                            FirebaseStorage.getInstance().getReferenceFromUrl(message.getVideoThumb()).delete();
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // The welcome message only reaches the screen list, so it is taken out of both lists
            // here.
            if (welcomeMessageDeleted != 0) {
                // The welcome message only exists locally, so remove it from the list directly
                int index = mKeys.indexOf("welcome");
                lstMessages.remove(index);
                mKeys.remove(index);
                publicMessageAdapter.notifyItemRemoved(index);
            }

            String msg;

            // The count shown includes the welcome message.
            if (listOfSelectedImages.size() > 1) {
                msg = listOfSelectedImages.size() + " " + getString(R.string.messages_deleted);
            } else {
                msg = listOfSelectedImages.size() + " " + getString(R.string.message_deleted);
            }

            Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    //ActionBar option
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.mnu_actionMode_delete) {
            // Must run before clearActionMode, which empties selectedMessagesList.
            updatePrivateChatDatabase(selectedMessagesList);
            clearActionMode();
        } else if (item.getItemId() == R.id.mnu_ClearChat) {
            callConfirmClearDialog();
        } else if (item.getItemId() == R.id.mnu_auto_trans_radio) {
            item.setChecked(!item.isChecked());
            // The setting is stored per radio under radioID + "autoTrans".
            Common.saveUserData(context, radioID + "autoTrans", item.isChecked());
        }

        return true;
    }

    public void cancelActionMode() {

        clearActionMode();

        publicMessageAdapter.notifyDataSetChanged();
    }

    public boolean isEmojiVisible() {

        return (axEmojiPopup != null && axEmojiPopup.isShowing());
    }

    public void closeEmojiKeyboard() {

        axEmojiPopup.hidePopupView();
    }

    private void callConfirmClearDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(null);
        builder.setMessage(R.string.delete_all_messages);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the live message list, so every shown message, the welcome one included,
                // is deleted.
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

    //Clear Action Mode:
    private void clearActionMode() {

        // Restores the normal toolbar: both option menus are inflated into the same menu, the
        // title goes back to the radio name, and the selection and counter are reset.
        isInActionMode = false;

        activityToolbar.getMenu().clear();

        activityToolbar.inflateMenu(R.menu.menu_radio_listener_options);
        activityToolbar.inflateMenu(R.menu.menu_chat_options);

        ActionBar ab = (ActionBar) Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar());

        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(false);

        activityToolbar.getMenu().findItem(R.id.mnu_auto_trans_radio).setVisible(true);

        activityToolbar.setTitle(radioName);

        chatRadioActivities.toggleToolbarViews(View.VISIBLE);

        counter = 0;

        selectedMessagesList.clear();
    }

    //Trigger Action Mode:
    @Override
    public boolean onLongClick(View view) {

        // Enters action mode by replacing the toolbar menu with the action-mode menu. The title
        // then shows the selection count.
        activityToolbar.getMenu().clear();
        activityToolbar.inflateMenu(R.menu.menu_action_mode);

        isInActionMode = true;

        ActionBar ab = (ActionBar) Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar());

        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);

        chatRadioActivities.toggleToolbarViews(View.GONE);

        activityToolbar.setTitle(String.valueOf(counter));

        return true;
    }

    private void animateHeightOfView(View view, int heightFrom, int heightTo) {

        // Writes each animated value into the view's layout height, so the view is relaid out on
        // every frame.
        ValueAnimator animator = ValueAnimator.ofInt(heightFrom, heightTo);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {

                int height = (int) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                layoutParams.height = height;

                view.setLayoutParams(layoutParams);
            }
        });

        animator.start();
    }

    private void initKeyboardListener() {

        LinearLayout rootLayout = view.findViewById(R.id.fragment_chat_publico);

        // An array lets the listener update the baseline. It is 0 if the root has not been laid
        // out yet, and then the first RecyclerView height becomes the baseline.
        final int[] screenHeight = {rootLayout.getHeight()};

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int h = recyclerView.getHeight();

                if (screenHeight[0] == 0)
                    screenHeight[0] = h;

                // The shrink of the RecyclerView against the baseline. For example, a baseline of
                // 1800 and a current height of 1100 give 700, which exceeds 400 and, with the
                // input focused, counts as the keyboard being open. A height of 0 makes it equal
                // the baseline.
                int keypadHeight = screenHeight[0] - recyclerView.getHeight();

                if ((keypadHeight > 400 && etMessage.hasFocus()) || (keypadHeight == screenHeight[0])) {
                    // keyboard is opened
                    chatRadioActivities.toggleKeyboardSpace(View.GONE);
                } else {
                    // keyboard is closed
                    chatRadioActivities.toggleKeyboardSpace(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Slides the view left by one full parent width over 10000 ms, speeding up as it goes.
     */
    private Animation outToLeftAnimation() {
        Animation outToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,

                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        outToLeft.setDuration(10000);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        return outToLeft;
    }

}
