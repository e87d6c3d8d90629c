/*
 * Shows a bottom sheet where the current user can add, accept, reject, cancel or end a friendship
 * with another user, backed by Firebase Realtime Database and Firebase Messaging. Once the view
 * exists it resolves both ids, then loads in turn the stored relation, the other user's info and,
 * for some origins, a profile stored under the origin's node. Only after that does it fill the
 * texts and bind the buttons. Each button starts a chain of asynchronous writes in which each
 * completion listener starts the next step. A chain that runs to its end finishes in
 * writeRelation, which writes both directions of the relation node, reports to the callback and
 * dismisses; where a step checks its task, a failure shows an error toast and dismisses instead.
 */
package app.chat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;
import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;

import java.util.Date;

/**
 * Fragment para gestionar si un usuario es o no amigo de otro.
 *
 * <p>Para pedir una amistad, es necesario que lo confirme el otro usuario.
 */
public class FriendActionDialog extends BottomSheetDialogFragment {
    private String currentUserId;
    private String otherUserId;
    private User otherUser;
    private User currentUser;
    private View rootView;
    private Context context;
    /**
     * Relation as the current user sees it, stored at relation/<current>/<other>. It picks both
     * the texts in updateUi and the chain performAction starts. RESOLVE is the state of someone
     * who has received a request, since onRequestSent writes PENDING for the sender and RESOLVE
     * for the receiver.
     */
    private FriendStatus friendState;
    /**
     * Gets onSuccess with an empty string and the ReportType of the finished action, only after
     * both relation entries are written.
     */
    private ActionCallback callback;
    private ImageButton closeButton;
    private Button yesButton;
    private Button noButton;
    private TextView titleView;
    private TextView inviteView;
    private TextView messageView;
    private TextInputLayout messageLayout;
    private TextInputEditText messageInput;
    private TextView otherNameView;
    /**
     * True when the origin and contextKey call for loading a second profile of the other user
     * under the origin's own node.
     */
    private boolean isRegistered;
    /**
     * Profile of the other user under the origin's node. When present, its name is shown in the
     * texts instead of otherUser's name.
     */
    private User otherUserDetails;
    private FirebaseDatabase database;
    private DialogRole origin;
    /**
     * Middle path segment, between the lower-cased origin name and the other user's id, used by
     * loadRegisteredUser.
     */
    private String contextKey;
    private DatabaseReference usersRef;
    private DatabaseReference relationRef;
    /**
     * Included loader layout; it is shown while a chain runs and is hidden only by onActionDone.
     */
    private View loaderView;

    /**
     * A fragment built with this constructor has no otherUserId, so resolveIds dismisses it as
     * soon as its view is created.
     */
    public FriendActionDialog() {}

    /**
     * Se cargan los datos necesarios para mostrar al usuario un dialog usable.
     *
     * <p>Si el origen lo indica, se cargan y se muestran por separado los datos con los que el
     * otro usuario está registrado.
     */
    private void loadData() {
        // For example, an origin other than USER or FOL, together with a non-null contextKey,
        // makes isRegistered true. A null origin, as left by the five-argument constructor, keeps
        // it false.
        isRegistered = origin != null && origin != DialogRole.USER && origin != DialogRole
                .FOL && contextKey != null;

        // Starts with the first piece of data that is missing. Each loader then moves on to the
        // next one itself, so whatever the caller passed in is not fetched again.
        if (friendState == null) {
            loadRelation();
        } else if (otherUser == null) {
            loadOtherInfo();
        } else if (isRegistered && otherUserDetails == null) {
            loadRegisteredUser();
        } else {
            updateUi();
        }
    }

    /**
     * The stored id is preferred. An empty stored id falls back to FirebaseAuth's getUid().
     */
    private void resolveIds() {
        if (currentUserId == null) {
            currentUserId = AppUtils.getStoredUserId(context);
            if (currentUserId.isEmpty())
                currentUserId = FirebaseAuth.getInstance().getUid();
        }

        // Without both ids no database path can be built, so the dialog closes and onViewCreated
        // stops before touching any views.
        if (currentUserId == null || otherUserId == null) {
            dismiss();
        }
    }

    /**
     * Reads <origin lower-cased>/<contextKey>/<otherUserId> once. If nothing is stored there,
     * otherUserDetails stays null and the UI falls back to otherUser's name.
     */
    private void loadRegisteredUser() {
        String original = origin.name().toLowerCase();
        database.getReference().child(original).child(contextKey).child
                (otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    otherUserDetails = snapshot.getValue(User.class);
                }
                updateUi();
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }


    /**
     * Runs only from the yes button, after the loader is shown. Each branch starts one independent
     * write chain that ends in onActionDone or showError.
     */
    private void performAction() {
        switch (friendState) {
            case RESOLVE:
                addFriendRecord();
                break;
            case PENDING:
                sendPendingRequest();
                break;
            case UNKNOWN:
                blockUser();
                break;
            case FRIEND:
                unfriend();
                break;
            // SELF, or any state not handled above, has nothing to confirm, so the dialog just
            // closes.
            default:
                dismiss();
        }
    }

    /**
     * Must run before loadData and the click handlers, because every loader and write chain goes
     * through these references.
     */
    private void initDatabase() {
        database = FirebaseDatabase.getInstance();
        usersRef = database.getReference().child("Users");
        relationRef = database.getReference().child("relation");
    }

    /**
     * Called only at the end of updateUi, so the buttons do nothing until friendState and
     * otherUser have been loaded, which performAction and its chains rely on.
     */
    private void bindClickListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        yesButton.setOnClickListener(this::onYesClicked);
        noButton.setOnClickListener(this::onNoClicked);
    }

    /**
     * Needs rootView and context, so it runs after onCreateView and onAttach. The loader's message
     * is set here once for all chains.
     */
    private void findViews() {
        closeButton = rootView.findViewById(R.id.mngFriend_btnClose);
        noButton = rootView.findViewById(R.id.mngFriend_btnNo);
        yesButton = rootView.findViewById(R.id.mngFriend_btnYes);
        titleView = rootView.findViewById(R.id.mngFriend_tvTitle);
        inviteView = rootView.findViewById(R.id.mngFriend_tvInvite);
        otherNameView = rootView.findViewById(R.id.mngFriend_tvOtherName);
        messageInput =
                rootView.findViewById(R.id.mngFriend_etMsg);
        messageLayout = rootView.findViewById(R.id.mngFriend_tilMsg);
        messageView = rootView.findViewById(R.id.mngFriend_tvMsg);
        loaderView = rootView.findViewById(R.id.mngFriend_inLoader);
        TextView loaderMessageView =
                loaderView.findViewById(R.id.alertLoader_tvMsg);
        loaderMessageView.setText(context.getString(R.string.please_wait));
    }

    /**
     * Step three of accepting: clears the sender's Sent entry for the current user, then
     * onReceivedRequestRemoved clears the current user's Received entry.
     */
    private void onSentRequestWritten(Task<Void> task) {
        if (task.isSuccessful()) {
            usersRef.child(otherUserId).child("FriendRequests").child("Sent")
                    .child(currentUserId).removeValue().addOnCompleteListener(task1 ->
                    onReceivedRequestRemoved(task1));
        } else {
            showError();
        }
    }

    /**
     * Step two of accepting: mirrors the friendship under the current user with the same timestamp
     * the other side got, so both records match.
     */
    private void onFriendRecordWritten(long time, Task<Void> task) {
        if (task.isSuccessful()) {
            usersRef.child(currentUserId).child("Friends").child(otherUserId).
                    setValue(time).addOnCompleteListener(
                            task1 -> onSentRequestWritten(task1));
        } else {
            showError();
        }
    }

    /**
     * Last write of cancelling one's own request. Both sides' relation entries are reset to
     * UNKNOWN.
     */
    private void onRequestCancelled(Task<Void> task) {
        if (task.isSuccessful()) {
            writeRelation(FriendStatus.UNKNOWN.name(), FriendStatus.UNKNOWN.name(),
                    context.getString(R.string.success_friend_request_cancel,
                            otherUser.getName()), ReportType.CANCEL);
        } else {
            showError();
        }
    }

    private void onYesClicked(View view) {
        loaderView.setVisibility(View.VISIBLE);
        // Taps outside the sheet and the back button are ignored while writes are in flight, so
        // the chain cannot be cut off halfway.
        setCancelable(false);
        performAction();
    }

    private void onNoClicked(View view) {
        // "No" has its own action only for a received request, where it rejects the request. In
        // every other state it goes straight to dismiss().
        if (friendState == FriendStatus.RESOLVE) {
            setCancelable(false);
            loaderView.setVisibility(View.VISIBLE);
            cancelSentRequest();
        } else {
            dismiss();
        }
    }

    /**
     * Looks up the Material sheet container inside the dialog; if it is found, the sheet opens at
     * half height instead of the default state.
     */
    private static void expandBottomSheet(DialogInterface dialogInterface) {
        final BottomSheetDialog
                bottomSheetDialog =
                (BottomSheetDialog) dialogInterface;
        final FrameLayout bottomSheetInternal = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheetInternal != null) {
            final BottomSheetBehavior behaviour =
                    BottomSheetBehavior.from(bottomSheetInternal);
            behaviour.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        }
    }

    /**
     * Continues to sendNotification without looking at the previous task's result.
     */
    private void onNotificationStep(Task<Void> task) {
        sendNotification();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Records the chat topic locally under the same otherUserId + currentUserId name used for the
     * subscription (for ids "b" and "a", "ba"), then marks both sides FRIEND.
     */
    private void onFriendAdded(Task<Void> task) {
        AppUtils.saveSubscribedTopic(context, otherUserId
                + currentUserId, currentUserId);
        writeRelation(FriendStatus.FRIEND.name(), FriendStatus.FRIEND.name(),
                context.getString(R.string.success_friend_added, otherUser.getName()),
                ReportType.ADD);

    }

    /**
     * Third step of unfriending. It leaves the chat topic of the same concatenated name that
     * accepting subscribed to.
     */
    private void unsubscribeFromChat(Task<Void> task) {
        if (task.isSuccessful()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(otherUserId
                    + currentUserId).addOnCompleteListener(task1 -> removeOwnBookmark(task1));
        } else {
            showError();
        }
    }

    /**
     * Second step of unfriending: removes the other user's Friends entry for the current user
     * after the current user's own entry is gone.
     */
    private void removeFriendRecord(Task<Void> task) {
        if (task.isSuccessful()) {
            usersRef.child(otherUserId).child("Friends").child(currentUserId).removeValue().
                    addOnCompleteListener(
                            task1 -> unsubscribeFromChat(task1));
        } else {
            showError();
        }
    }

    /**
     * Removes the other user's bookmark of this chat, then goes on to the shared private chat,
     * whatever the earlier removal returned.
     */
    private void removeOtherBookmark(Task<Void> task) {
        usersRef.child(otherUserId).child("Chat_Bookmarks").child(currentUserId).
                removeValue().addOnCompleteListener(
                        task1 -> removePrivateChat(task1));
    }

    /**
     * Removes only the PrivateChat node keyed current/other, then finishes the unfriend chain with
     * writeRelation.
     */
    private void removePrivateChat(Task<Void> task) {
        database.getReference().child("PrivateChat").child(currentUserId)
                .child(otherUserId).removeValue()
                .addOnCompleteListener(task1 -> onFriendRemovedWritten(task1));
    }

    /**
     * Part of rejecting. ref is the current user's Received node, and otherUserId here is the id
     * cancelSentRequest took from otherUser, not the field.
     */
    private void removeSentRequest(DatabaseReference ref, String otherUserId,
                                   Task<Void> task) {

        if (task.isSuccessful()) {
            ref.child(otherUserId).removeValue().addOnCompleteListener(task1 -> writeRejection(otherUserId,
                    task1));
        } else {
            showError();
        }
    }

    /**
     * Writes reject/<current>/<rejected id> with the rejected user's name and the current time.
     * blockUser on the rejected user's side reads exactly this entry to hold back new requests. If
     * the earlier removal failed, nothing further happens.
     */
    private void writeRejection(String otherUserId,
                                Task<Void> task) {

        if (task.isSuccessful()) {
            DatabaseReference ref = database.getReference().child("reject").child(currentUserId);
            User registry = new User();
            registry.setName(otherUser.getName());
            registry.setDate(new Date().getTime());
            ref.child(otherUserId).setValue(registry).addOnCompleteListener(task1 -> {
                onRejectionWritten(task1);
            });
        }
    }

    /**
     * Last write of rejecting: both relation entries go back to UNKNOWN and the callback gets
     * REJECTED.
     */
    private void onRejectionWritten(Task<Void> task) {
        if (task.isSuccessful()) {
            writeRelation(FriendStatus.UNKNOWN.name(),
                    FriendStatus.UNKNOWN.name(),
                    context.getString(R.string.success_friend_rejected,
                            otherUser.getName()), ReportType.REJECTED);

        } else {
            showError();
        }
    }


    /**
     * Drops the locally recorded topic before removing this user's chat bookmark. The chain then
     * moves on to the other user's bookmark.
     */
    private void removeOwnBookmark(Task<Void> task) {
        AppUtils.removeSubscribedTopic(context, otherUserId + currentUserId);
        usersRef.child(currentUserId).child("Chat_Bookmarks").child(otherUserId).
                removeValue().addOnCompleteListener(
                        task1 -> removeOtherBookmark(task1));
    }

    /**
     * Fourth step of accepting: after both request entries are gone, it records the notification
     * entry and the topic subscription.
     */
    private void onReceivedRequestRemoved(Task<Void> task) {
        if (task.isSuccessful()) {
            usersRef.child(currentUserId).child("FriendRequests").child("Received")
                    .child(otherUserId).removeValue().addOnCompleteListener(task1 -> onNotificationStep(task1));
        } else {
            showError();
        }
    }

    /**
     * End of the unfriend chain: both relation entries become UNKNOWN and the callback gets
     * REMOVE.
     */
    private void onFriendRemovedWritten(Task<Void> task) {
        writeRelation(FriendStatus.UNKNOWN.name(), FriendStatus.UNKNOWN.name(),
                context.getString(R.string.success_friend_removed, otherUser.getName()),
                ReportType.REMOVE
        );
    }

    /**
     * Common end of every chain that reaches writeRelation. Only a successful second relation
     * write hides the loader, shows the message, notifies the callback and closes.
     */
    private void onActionDone(String message, ReportType type, Task<Void> task) {
        if (task.isSuccessful()) {
            loaderView.setVisibility(View.GONE);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            // The callback is reached only from here, so it is never told about failed or halted
            // actions.
            callback.onSuccess("", type);
            dismiss();
        } else {
            showError();
        }
    }

    /**
     * Removes block/<current>/<other>, so sending a request drops any block this user had stored
     * against the other. Then both relation entries are written.
     */
    private void writeBlock(Task<Void> task) {
        FirebaseDatabase.getInstance().getReference().child("block").child(currentUserId)
                .child(otherUserId).removeValue().addOnCompleteListener(task1 -> onRequestSent(task1));
    }

    /**
     * Removes any rejection this user recorded against the other, so the recipient's own later
     * requests are not held back by it.
     */
    private void clearRejection(Task<Void> task) {
        FirebaseDatabase.getInstance().getReference().child("reject").child(currentUserId)
                .child(otherUserId).removeValue().addOnCompleteListener(task1 -> writeBlock(task1));
    }

    /**
     * Stores the other user's name and image under the sender's Sent requests, then clears any
     * rejection and block entries before writing the relation.
     */
    private void sendFriendRequest(User otherUserData, Task<Void> task) {
        if (task.isSuccessful()) {
            usersRef.child(currentUserId).child("FriendRequests").child("Sent").
                    child(otherUserId).
                    setValue(otherUserData)
                    .addOnCompleteListener(
                            task1 -> {
                                clearRejection(task1);
                            });
        } else {
            showError();
        }
    }

    /**
     * Writes the other user's id under Users/<current>/Notifications/<other>/friendId, then
     * subscribes to the chat topic.
     */
    private void sendNotification() {
        usersRef.child(currentUserId).child("Notifications")
                .child(otherUserId).child("friendId").setValue(otherUserId).addOnCompleteListener(
                task -> {
                    unsubscribeFromTopic(task);
                }
        );
    }

    /**
     * Despite its name, this subscribes to the topic otherUserId + currentUserId and continues to
     * onFriendAdded whatever the outcome.
     */
    private void unsubscribeFromTopic(Task<Void> task) {
        FirebaseMessaging.getInstance().subscribeToTopic(otherUserId + currentUserId).
                addOnCompleteListener(task1 -> {
                    onFriendAdded(task1);
                });
    }

    /**
     * The sender sees PENDING and the recipient sees RESOLVE, which is what gives each side its
     * own texts and its own yes/no actions.
     */
    private void onRequestSent(Task<Void> task) {
        writeRelation(FriendStatus.PENDING.name(), FriendStatus.RESOLVE.name(),
                context.getString(R.string.success_friend_request_sent,
                        otherUser.getName()), ReportType.REQUEST
        );
    }

    /**
     * Second half of writeRelation: it writes the reverse entry relation/<other>/<current>, and
     * only after the first write succeeded.
     */
    private void writeStatus(String status, String message, ReportType type,
                             Task<Void> task) {
        if (task.isSuccessful()) {
            relationRef.child(otherUserId).child(currentUserId).
                    setValue(status)
                    .addOnCompleteListener(task1 -> onActionDone(message,
                            type, task1));

        } else {
            showError();

        }
    }

    /**
     * Rejects a received request: it clears the sender's Sent entry, then this user's Received
     * entry, then records the rejection.
     */
    private void cancelSentRequest() {
        // The sender's id comes from the loaded User record (getUserId), not from otherUserId, and
        // is used for both paths and for the rejection entry.
        String currentId = otherUser.getUserId();
        DatabaseReference ref = usersRef.child(currentUserId)
                .child("FriendRequests").child("Received");
        usersRef.child(currentId)
                .child("FriendRequests").child("Sent").child(currentUserId).removeValue().addOnCompleteListener(task1 ->
                removeSentRequest(ref, currentId, task1));
    }

    /**
     * First step of accepting. One timestamp is taken here and passed along, so both Friends
     * entries store the same value.
     */
    private void addFriendRecord() {
        long date = new Date().getTime();
        usersRef.child(otherUserId)
                .child("Friends").child(currentUserId).setValue(
                date).addOnCompleteListener(task -> {
            onFriendRecordWritten(date, task);
        });
    }

    /**
     * friendStatus goes to relation/<current>/<other> and ownStatus to relation/<other>/<current>.
     * Both writes must succeed before the callback runs.
     */
    private void writeRelation(String friendStatus,
                               String ownStatus, String msg, ReportType type) {
        relationRef.child(currentUserId).child(otherUserId).setValue(friendStatus).
                addOnCompleteListener(
                        task -> {
                            writeStatus(ownStatus, msg, type, task);
                        });

    }

    /**
     * Cancels one's own outgoing request, starting on the recipient's side: their Received entry
     * first, then this user's Sent entry.
     */
    private void sendPendingRequest() {
        usersRef.child(otherUserId).child("FriendRequests")
                .child("Received").child(currentUserId).removeValue().
                addOnCompleteListener(task -> onSentRequestDeleted(task));
    }

    /**
     * First of a long removal chain: Friends on both sides, chat topic, both bookmarks, the
     * private chat and finally the relation.
     */
    private void unfriend() {
        usersRef.child(currentUserId)
                .child("Friends").child(otherUserId).removeValue()
                .addOnCompleteListener(
                        task -> removeFriendRecord(task)
                );
    }

    /**
     * Sending a request first checks whether the other user has a block or a recent rejection
     * stored against the current user. Only when neither holds back the request does it load the
     * current user's info and write it.
     */
    private void blockUser() {
        DatabaseReference ref1 = database.getReference().child("block").child(otherUserId)
                .child(currentUserId);
        ref1.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A block entry from the other user ends the attempt with a message and closes the
                // dialog.
                if (snapshot.exists()) {
                    Toast.makeText(context, getString(R.string.blocked_request),
                            Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    // With no block, it looks for a rejection the other user wrote against the
                    // current user, as writeRejection does on their side.
                    DatabaseReference ref = database.getReference().child("reject").child
                            (otherUserId).child(currentUserId);
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot1) {
                            if (snapshot1.exists()) {
                                User user = snapshot1.getValue(User.class);
                                long date = new Date().getTime();
                                // 2592000000 ms is 30 × 24 × 60 × 60 × 1000. A rejection made 31
                                // days ago (2678400000 ms) is removed and the request goes ahead.
                                // One made 10 days ago (864000000 ms) only shows the message, and
                                // the dialog stays open.
                                if (date - user.getDate() > 2592000000L) {
                                    // A rejection older than 30 days is removed before
                                    // sending the request
                                    ref.removeValue().addOnCompleteListener(task ->
                                            onWritten(task));
                                } else {
                                    Toast.makeText(context, getString(R.string.blocked_request),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // No rejection is stored, so the request goes ahead directly.
                                loadCurrentUserInfo();
                            }
                        }

                        private void onWritten(Task<Void> task) {
                            loadCurrentUserInfo();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    /**
     * Second step of cancelling: removes this user's Sent entry once the recipient's Received
     * entry is gone.
     */
    private void onSentRequestDeleted(Task<Void> task) {
        if (task.isSuccessful()) {
            usersRef.child(currentUserId)
                    .child("FriendRequests")
                    .child("Sent").child(otherUserId).removeValue().addOnCompleteListener(
                    task1 -> onRequestCancelled(task1));
        } else {
            showError();
        }
    }

    /**
     * Writes this user's profile into the recipient's Received requests. The chain then stores the
     * recipient's summary in this user's Sent node.
     */
    private void sendFriendRequest() {
        String message = messageInput.getText() == null ?
                null : messageInput.getText().toString();
        User otherUserData = new User();
        otherUserData.setName(otherUser.getName());

        // The Sent entry uses img when it is set and otherwise falls back to profile_Image.
        otherUserData
                .setImg(otherUser.getImg() != null ? otherUser.getImg() :
                        otherUser.getProfile_Image());

        // The typed message and the creation time travel with the request stored for the
        // recipient; the message is null when the input has no text.
        currentUser.setMessage(message);
        otherUser.setMessage(message);
        currentUser.setDate_created(new Date().getTime());
        otherUser.setDate_created(new Date().getTime());
        usersRef.child(otherUserId).child("FriendRequests").child("Received").
                child(currentUserId).setValue(currentUser)
                .addOnCompleteListener(
                        task -> {
                            sendFriendRequest(otherUserData, task);
                        });
    }

    /**
     * Runs only after the relation and the other user's info are loaded, so friendState and
     * otherUser are non-null here.
     */
    private void updateUi() {
        // The invitation text and the message field only serve to send a new request, so they stay
        // visible only in UNKNOWN.
        if (friendState != FriendStatus.UNKNOWN) {
            inviteView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.GONE);
        }

        // The registered-as line is shown only when a profile under the origin's node was found.
        // The string is rendered as HTML, so markup in it takes effect.
        if (isRegistered && otherUserDetails != null) {
            otherNameView.setText(Html.fromHtml(context.getString(
                    R.string.is_registered_as, otherUserDetails.getName(),
                    otherUser.getName()))
            );
            otherNameView.setVisibility(View.VISIBLE);
        }

        // The display name prefers otherUserDetails over otherUser in every branch, matching the
        // registered-as line above.
        switch (friendState) {
            case FRIEND:
                titleView.setText(context.getString(R.string.unfriend));
                messageView.setText(context.getString(R.string.confirm_unfriend,
                        otherUserDetails == null ? otherUser.getName() : otherUserDetails.getName()));

                break;
            case PENDING:
                titleView.setText(context.getString(R.string.cancel_request));
                messageView.setText(context.getString(R.string.confirm_cancel_friend_request,
                        otherUserDetails == null ? otherUser.getName() : otherUserDetails.getName()));

                break;
            case UNKNOWN:
                titleView.setText(context.getString(R.string.add_friend));
                messageView.setText(context.getString(R.string.confirm_add_friend,
                        otherUserDetails == null ? otherUser.getName() : otherUserDetails.getName()));

                break;
            case RESOLVE:
                titleView.setText(context.getString(R.string.friend_request));
                messageView.setText(context.getString(R.string.confirm_accept_friend,
                        otherUserDetails == null ? otherUser.getName() : otherUserDetails.getName()));

                break;
            // Acting on oneself is not allowed, so the sheet closes; the listeners below are still
            // bound but no longer reachable.
            case SELF:
                dismiss();
                break;
        }

        bindClickListeners();
    }

    /**
     * Reads the current user's info before a request is written. If the node does not exist,
     * nothing further happens.
     */
    private void loadCurrentUserInfo() {
        usersRef.child(currentUserId)
                .child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    User user = snapshot.getValue(User.class);
                    if (user == null || user.getName() == null) {
                        showError();
                    } else {
                        // A new User is built so that only the name, email, lower-case name and,
                        // if present, the profile image are sent, with message and date added
                        // later.
                        currentUser = new User();
                        currentUser.setName(user.getName());
                        currentUser.setEmail(user.getEmail());
                        currentUser.setLowCaseName(user.getLowCaseName());
                        if (user.getProfile_Image() != null) {
                            currentUser.setProfile_Image(user.getProfile_Image());
                        }
                        sendFriendRequest();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }


    /**
     * Common failure exit for chain steps that check their task. It does not hide the loader,
     * because dismissing removes the sheet.
     */
    private void showError() {
        Toast.makeText(context, getString(R.string.error_message),
                Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * Loads the other user's info, then either their profile under the origin's node or the UI,
     * which keeps the order set out in loadData.
     */
    private void loadOtherInfo() {
        usersRef.child(otherUserId)
        .child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    if (snapshot.getValue() != null) {
                        otherUser = snapshot.getValue(User.class);
                        // A node that cannot be mapped to User closes the dialog with the error
                        // message, since updateUi needs otherUser.
                        if (otherUser == null) {
                            Toast.makeText(context, getString(R.string.error_message),
                                    Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            if (isRegistered && otherUserDetails == null) {
                                loadRegisteredUser();
                            } else {
                                updateUi();
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * First loader when no status was passed in; it then continues to the other user's info unless
     * that was already supplied.
     */
    private void loadRelation() {
        relationRef.child(currentUserId).child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Without a stored relation the state is UNKNOWN
                String data = snapshot.exists() ? snapshot.getValue(String.class) : null;
                // The stored text must match a FriendStatus constant name exactly; valueOf throws
                // IllegalArgumentException for anything else.
                friendState = data != null ? FriendStatus.valueOf(data) : FriendStatus.UNKNOWN;
                if (otherUser == null) {
                    loadOtherInfo();
                } else {
                    updateUi();
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The inflated view is kept in a field and returned again if onCreateView runs a second
        // time on the same instance.
        if (rootView == null) {
            rootView =
                    inflater.inflate(R.layout.fragment_manage_friend_dialog, container,
                            false);
        }
        // The container's context replaces the one saved in onAttach when there is a container,
        // and is then used for strings and toasts.
        if (container != null) {
            context = container.getContext();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        resolveIds();
        // resolveIds has already called dismiss in this case; returning here keeps findViews and
        // the loaders from running without ids.
        if (currentUserId == null || otherUserId == null) {
            return;
        }
        findViews();
        initDatabase();
        loadData();
    }

    /**
     * Set style for bottom sheet dialog.
     *
     * @return int style id
     */
    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog =
                (BottomSheetDialog) super
                        .onCreateDialog(savedInstanceState);
        // Sets the state of the sheet once the dialog is shown
        dialog.setOnShowListener(d -> expandBottomSheet(d));
        return dialog;
    }

    /**
     * Used when the caller knows the origin: origin and contextKey enable the registered-profile
     * lookup, and otherUser is loaded from the database.
     */
    public FriendActionDialog(String currentUserId, String otherUserId,
                              FriendStatus status, User otherUserDetails, DialogRole origin,
                              String contextKey, ActionCallback callback) {
        this.currentUserId = currentUserId;
        this.otherUserId = otherUserId;
        this.friendState = status;
        this.otherUserDetails = otherUserDetails;
        this.origin = origin;
        this.contextKey = contextKey;
        this.callback = callback;
    }

    /**
     * Used when the caller already has the other user's info. Without an origin, isRegistered
     * stays false and no second profile is loaded.
     */
    public FriendActionDialog(String currentUserId, String otherUserId,
                              FriendStatus status, User otherUser, ActionCallback callback) {
        this.currentUserId = currentUserId;
        this.otherUserId = otherUserId;
        this.friendState = status;
        this.otherUser = otherUser;
        this.callback = callback;
    }

    /**
     * Entry point for callers that have an origin; a null status makes loadData read the relation
     * first.
     */
    public static FriendActionDialog newInstance(String currentUserId, String otherUserId,
                                                 FriendStatus status, User otherUserDetails,
                                                 DialogRole origin,
                                                 String contextKey,
                                                 ActionCallback callback) {

        return new FriendActionDialog(currentUserId, otherUserId, status, otherUserDetails,
                origin, contextKey, callback);

    }

    /**
     * Entry point for callers that already hold otherUser. If status is also given, loadData goes
     * straight to updateUi.
     */
    public static FriendActionDialog newInstance(String currentUserId, String otherUserId,
                                                 FriendStatus status, User otherUser,
                                                 ActionCallback callback) {

        return new FriendActionDialog(currentUserId, otherUserId, status, otherUser, callback);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
