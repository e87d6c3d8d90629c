/*
 * Shows the signed-in user's incoming and outgoing friend requests in one list, with a switch
 * choosing which side is shown. onViewCreated clears request notifications, builds the views and
 * both adapters, creates the database references, and then attaches child listeners on the
 * Received and Sent nodes. Those listeners keep paired user and id lists in step with the
 * adapters, and push the received-request count to the drawer's tab. Flipping the switch also
 * writes an isOnline flag under Messaging/RequestsFragment and a matching local flag.
 * onDestroyView detaches the info, received and sent listeners.
 */
package app.chat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.FriendSearchAdapter;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BlockedActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.services.FirebaseMessagingService;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;

import com.google.android.gms.tasks.Task;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.chat.dialog.FriendActionDialog;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendRequestsFragment extends Fragment {

    /**
     * receivedUsers and receivedUserIds are parallel lists: index i in both refers to the same
     * request. The removal handler finds an index by id and removes that index from both lists, so
     * the two must always grow and shrink together. sentUsers and sentUserIds follow the same
     * rule.
     */
    private final List receivedUsers = new ArrayList<>();
    private final List receivedUserIds = new ArrayList<>();
    private final List sentUsers = new ArrayList<>();
    private final List sentUserIds = new ArrayList<>();
    private final List friendUsers = new ArrayList<>();
    private final List friendIds = new ArrayList<>();

    private User currentUser;
    private DrawerActivity drawerActivity;
    private RecyclerView recyclerView;
    private RelativeLayout searchResultsLayout;
    private ProgressBar loadingProgress;
    private TextView noResultsView;
    private TextView noRequestsView;
    private DatabaseReference receivedRequestsRef;
    private DatabaseReference sentRequestsRef;
    private DatabaseReference friendsRef;
    private DatabaseReference privateChatRef;
    private DatabaseReference bookmarksRef;
    private DatabaseReference usersRef;
    private DatabaseReference blockRef;
    private DatabaseReference rejectRef;
    private DatabaseReference requestsOnlineRef;
    private DatabaseReference newFriendOnlineRef;
    private SwitchMaterial onlineSwitch;
    private LinearLayout switchParent;
    private Context context;
    private View rootView;
    private ChildEventListener receivedListener;
    private ChildEventListener sentListener;
    private DatabaseReference infoRef;
    private ValueEventListener infoListener;
    private FriendSearchAdapter receivedAdapter;
    private FriendSearchAdapter sentAdapter;
    private String userId;
    /**
     * Received requests added minus those removed since initViews last reset it. It is passed to
     * drawerActivity.selectTab after every change.
     */
    private int receivedCount = 0;
    private boolean firstLoad = true;

    /**
     * Cancels the request notification and then adjusts the badge under key "2" by the negative of
     * its current total. A total of 3, for example, is passed as -3.
     */
    private void subscribeToNotifications() {
        // Clear notifications.
        AppUtils.cancelNotification(context, FirebaseMessagingService.REQUEST_ID);
        String baseKey = String.valueOf(2);
        int unreadCount = FirebaseMessagingService.getTotalBadgeCount(baseKey);
        FirebaseMessagingService.setBadgeCount(context, -unreadCount, baseKey);
    }

    /**
     * Every per-user path below is built under the signed-in user's uid, so the references all
     * point at that user's nodes.
     */
    private void initFirebaseRefs () {
        userId = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        receivedRequestsRef = db.getReference().child("Users")
                .child(userId).child("FriendRequests").child("Received");
        sentRequestsRef = db.getReference().child("Users").child(userId)
                .child("FriendRequests").child("Sent");
        friendsRef = db.getReference().child("Users").child(userId).child("Friends");
        usersRef = db.getReference().child("Users");
        privateChatRef = db.getReference().child("PrivateChat").child(userId);
        bookmarksRef = db.getReference().child("Users").child(userId).child("Chat_Bookmarks");
        requestsOnlineRef = FirebaseDatabase.getInstance().getReference().child("Users")
                .child(userId).child("Messaging").child("RequestsFragment")
                .child("isOnline");
        newFriendOnlineRef = FirebaseDatabase.getInstance().getReference().child("Users")
                .child(userId).child("Messaging").child("NewFriend")
                .child("isOnline");
        blockRef = db.getReference().child("block").child(userId);
        rejectRef = db.getReference().child("reject").child(userId);
        infoRef = db.getReference().child("Users").child(userId).child("info");
        // Rebuilds currentUser on every change to the info node. The two branches differ only in
        // whether the stored profile image is copied or null is passed.
        infoListener = infoRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User dbUser = dataSnapshot.getValue(User.class);
                        if (dbUser.getProfile_Image() != null) {
                            currentUser = new User(dbUser.getEmail(), dbUser.getName(),
                                    dbUser.getLowCaseName(), dbUser.getProfile_Image());
                        }
                        else {
                            currentUser = new User(dbUser.getEmail(), dbUser.getName(),
                                    dbUser.getLowCaseName(), null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    /**
     * Builds the action dialog from the current user's id, the other user's id and the status. Its
     * callback is made from the same arguments, and the dialog is shown on the child fragment
     * manager under the tag "dialog".
     */
    private void showActionDialog (ReportType reportType,
                                   FriendStatus friendStatus, User user) {

        FriendActionDialog    friendActionDialog = FriendActionDialog.newInstance(userId,
                user.getUserId(), friendStatus, user, createActionCallback(reportType,
                        friendStatus, user.getUserId()));
    friendActionDialog.show(getChildFragmentManager(), "dialog");

    }

    /**
     * Finds the views, resets both request lists and the count, and creates both adapters. It must
     * run before the listeners attach, because their callbacks write into these lists and
     * adapters.
     */
    private void initViews () {
        recyclerView = rootView.findViewById(R.id.fragmentFriendRequests_lstFriends);
        searchResultsLayout = rootView.findViewById(R.id.fragmentFriendRequests_rlSearchResults);
        noResultsView = rootView.findViewById(R.id.fragmentFriendRequests_tvNoResults);
        noRequestsView = rootView.findViewById(R.id.friendRequests_tvNoRequests);
        loadingProgress = rootView.findViewById(R.id.fragmentFriendRequests_pbLoadingResults);
        switchParent = rootView.findViewById(R.id.fragmentFriendRequests_llSwitchParent);
        onlineSwitch = rootView.findViewById(R.id.fragmentFriendRequests_switch);
        searchResultsLayout.setVisibility(View.GONE);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setStackFromEnd(false);
        // rootView is reused across view recreation, and a newly attached child listener reports
        // every existing child again. Without this clearing, each request would appear twice.
        receivedUserIds.clear();
        receivedUsers.clear();
        sentUserIds.clear();
        sentUsers.clear();
        receivedCount = 0;
        // In the received list, accept opens a RESOLVE dialog, cancel opens a PENDING dialog and
        // block asks for confirmation. The sent adapter below wires accept and cancel the same
        // way, but its block does nothing.
        receivedAdapter = new FriendSearchAdapter(receivedUsers,
                new FriendSearchAdapter.FriendActionListener() {

                    @Override
                    public void sendRequest(User user) {
                    }

                    @Override
                    public void acceptRequest(User user) {
                        showActionDialog(ReportType.RESOLVE,
                                FriendStatus.RESOLVE, user);
                    }

                    @Override
                    public void cancelRequest(User user) {
                        showActionDialog(ReportType.CANCEL,
                                FriendStatus.PENDING, user);
                    }

                    @Override
                    public void unfriend(User user) {
                    }

                    @Override
                    public void blockUser(User user) {
                        confirmBlock(user);
                    }
                });
        sentAdapter = new FriendSearchAdapter(sentUsers,
                new FriendSearchAdapter.FriendActionListener() {

                    @Override
                    public void sendRequest(User user) {
                    }

                    @Override
                    public void acceptRequest(User user) {
                        showActionDialog(ReportType.RESOLVE,
                                FriendStatus.RESOLVE, user);
                    }

                    @Override
                    public void cancelRequest(User user) {
                        showActionDialog(ReportType.CANCEL,
                                FriendStatus.PENDING, user);
                    }

                    @Override
                    public void unfriend(User user) {
                    }

                    @Override
                    public void blockUser(User user) {
                    }
                });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        // The received list is shown by default. onViewCreated swaps in the sent list when the
        // switch starts out checked.
        recyclerView.setAdapter(receivedAdapter);
    }

    /**
     * Starts MyUploadService with "action_reject" once the block write succeeds. Nothing is
     * started if the write fails.
     */
    private void onRejectComplete(User user, Task result) {
        if (!result.isSuccessful()) {
            return;
        }
        Intent intent = new Intent(context, MyUploadService.class)
                .putExtra("userId", userId)
                .putExtra("friendID", user.getUserId())
                .putExtra("friendName", user.getName())
                .setAction("action_reject");
        context.startService(intent);
    }

    /**
     * Writes a record holding the name, the current time in milliseconds and the profile image
     * under block/<userId>/<targetUserId>. The write's completion goes to onRejectComplete.
     */
    private void blockUser(String name, User user, String targetUserId,
                           DialogInterface dialogInterface, int id) {
        User blockUser = new User();
        blockUser.setName(name);
        blockUser.setDate(new Date().getTime());
        blockUser.setProfile_Image(user.getProfile_Image());
        blockRef.child(targetUserId)
                .setValue(blockUser)
                .addOnCompleteListener(task -> onRejectComplete(user, task));
    }

    /**
     * Asks before blocking: Yes runs blockUser, and No only dismisses the dialog.
     */
    private void confirmBlock(User user) {
        String targetUserId = user.getUserId();
        String name = user.getName();
        String message = context.getString(R.string.block_message, name);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(R.string.block_dialog));
        dialog.setMessage(message);
        dialog.setPositiveButton(context.getString(R.string.yes), (dialogInterface, id) -> {
            blockUser(name, user, targetUserId, dialogInterface, id);
        });
        dialog.setNegativeButton(context.getString(R.string.No), (dialogInterface, id) -> {
            dismissDialog(dialogInterface, id);
        });
        dialog.create();
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DrawerActivity; any other host makes this cast throw
        // ClassCastException.
        drawerActivity = (DrawerActivity) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Shows the blocked-users item and hides search while this fragment is in front.
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_blocked);
        item.setVisible(true);
        item = menu.findItem(R.id.action_search);
        item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_friend_requests, container, false);
        }
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        context = container.getContext();
        return rootView;
    }

    /**
     * Detaches the database listeners so their events stop touching this fragment's views and
     * lists once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (infoRef != null) {
            infoRef.removeEventListener(infoListener);
        }
        if (receivedRequestsRef != null) {
            receivedRequestsRef.removeEventListener(receivedListener);
        }
        if (sentRequestsRef != null) {
            sentRequestsRef.removeEventListener(sentListener);
        }
    }

    /**
     * Opens the blocked list only when a user id exists. It returns true for every item, so all
     * menu selections count as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_blocked
                && userId != null) {
            Intent intent = new Intent(this.context, BlockedActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: views and adapters first, then the references, and only then the
        // listeners that use both.
        subscribeToNotifications();
        initViews();
        initFirebaseRefs();
        listenReceivedRequests();
        listenSentRequests();
        // Handles a switch that is already checked when the view is created, such as on a reused
        // root view. The sent list is shown and both isOnline flags, RequestsFragment and
        // NewFriend, are set to false.
        boolean onlineStatus = onlineSwitch.isChecked();
        if (onlineStatus) {
            firstLoad = false;
            recyclerView.setAdapter(sentAdapter);
            requestsOnlineRef.setValue(false);
            AppUtils.clearOnlineFlag(context, "onlineRequestsFragment");
            newFriendOnlineRef.setValue(false);
            AppUtils.clearOnlineFlag(context, "onlineNewFriend");
        }

        // Checked shows sent requests, writes isOnline false and clears the local flag. Unchecked
        // shows received requests and sets both flags to true. Each branch then shows the
        // empty-state text and icon for its side when that list is empty, and hides them
        // otherwise.
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    recyclerView.setAdapter(sentAdapter);
                    requestsOnlineRef.setValue(false);
                    AppUtils.clearOnlineFlag(context, "onlineRequestsFragment");
                    if (sentUsers.size() == 0) {
                        noRequestsView.setText(context.getString(R.string.no_out_requests));
                        if (noRequestsView.getVisibility() == View.GONE) {
                            noRequestsView.setVisibility(View.VISIBLE);
                        }
                        noRequestsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                                AppCompatResources.getDrawable(context, R.drawable.ic_no_out_requests));
                    }
                    else {
                        if (noRequestsView.getVisibility() == View.VISIBLE) {
                            noRequestsView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    recyclerView.setAdapter(receivedAdapter);
                    requestsOnlineRef.setValue(true);
                    AppUtils.setOnlineFlag(context, "onlineRequestsFragment", true);
                    if (receivedUsers.size() == 0){
                        noRequestsView.setText(context.getString(R.string.no_in_requests));
                        if (noRequestsView.getVisibility() == View.GONE) {
                            noRequestsView.setVisibility(View.VISIBLE);
                        }
                        noRequestsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                                AppCompatResources.getDrawable(context, R.drawable.ic_no_in_requests));
                    }
                    else {
                        if (noRequestsView.getVisibility() == View.VISIBLE) {
                            noRequestsView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

    }

    /**
     * Each child key is the other user's id and its value a User. An added child is appended to
     * both lists and announced at the last index: with two entries, a new one goes in at index 2
     * and the count becomes 3. The empty text is hidden only when the received side is the one
     * showing.
     */
    private void listenReceivedRequests () {
        receivedListener = receivedRequestsRef.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                String mUserId = snapshot.getKey();
                User user = snapshot.getValue(User.class);
                if (mUserId != null
                        && user != null) {

                    user.setUserId(mUserId);
                    user.setRelationship("requestReceived");
                    receivedUsers.add(user);
                    receivedUserIds.add(mUserId);
                    receivedAdapter.notifyItemInserted(receivedUsers.size() - 1);
                    receivedCount++;
                    drawerActivity.selectTab(receivedCount);
                    if (!onlineSwitch.isChecked()
                            && noRequestsView.getVisibility() == View.VISIBLE) {
                        noRequestsView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // Looks up the index by id and removes that index from both lists, which keeps
                // them aligned. With ids [a, b, c], removing b uses index 1. The adapter matching
                // the switch is set again before the removal is announced.
                String removeUserId = snapshot.getKey();
                if (receivedUserIds.contains(removeUserId)) {
                    int removeIndex = receivedUserIds.indexOf(removeUserId);
                    receivedUsers.remove(removeIndex);
                    receivedUserIds.remove(removeIndex);
                    if (onlineSwitch.isChecked()) {
                        recyclerView.setAdapter(sentAdapter);
                    }
                    else {
                        recyclerView.setAdapter(receivedAdapter);

                    }
                    receivedAdapter.notifyItemRemoved(removeIndex);
                    receivedCount--;
                    drawerActivity.selectTab(receivedCount);
                }
                // Runs even when the removed id was not in the list, so the empty state still
                // appears once the received list is empty.
                if (!onlineSwitch.isChecked()
                        && receivedUsers.size() == 0
                        && noRequestsView.getVisibility() == View.GONE) {
                    noRequestsView.setText(context.getString(R.string.no_in_requests));
                    noRequestsView.setVisibility(View.VISIBLE);
                    noRequestsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                            AppCompatResources.getDrawable(context, R.drawable.ic_no_in_requests));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Mirrors the received listener for the Sent node, but it keeps no count and never touches the
     * drawer tab.
     */
    private void listenSentRequests() {
        sentListener = sentRequestsRef.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                String mUserId = snapshot.getKey();
                User user = snapshot.getValue(User.class);
                if (mUserId != null
                        && user != null) {

                    user.setUserId(mUserId);
                    user.setRelationship("requestSent");
                    sentUsers.add(user);
                    sentUserIds.add(mUserId);
                    sentAdapter.notifyItemInserted(sentUsers.size() - 1);
                    if (onlineSwitch.isChecked()
                            && noRequestsView.getVisibility() == View.VISIBLE) {
                        noRequestsView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                String removeUserId = snapshot.getKey();
                if (sentUserIds.contains(removeUserId)) {
                    int removeIndex = sentUserIds.indexOf(removeUserId);
                    sentUsers.remove(removeIndex);
                    sentUserIds.remove(removeIndex);
                    if (onlineSwitch.isChecked()) {
                        recyclerView.setAdapter(sentAdapter);
                    }
                    else {
                        recyclerView.setAdapter(receivedAdapter);
                    }
                    // The sent adapter is notified whichever adapter is attached at the time.
                    sentAdapter.notifyItemRemoved(removeIndex);
                }
                // Shows the outgoing empty state only while the sent side is displayed and that
                // list has just become empty.
                if (onlineSwitch.isChecked()
                        && sentUsers.size() == 0
                        && noRequestsView.getVisibility() == View.GONE) {
                    noRequestsView.setText(context.getString(R.string.no_out_requests));
                    noRequestsView.setVisibility(View.VISIBLE);
                    noRequestsView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                            AppCompatResources.getDrawable(context, R.drawable.ic_no_out_requests));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static void dismissDialog(DialogInterface dialogInterface, int id) {
        dialogInterface.dismiss();
    }

    private ActionCallback createActionCallback(ReportType reportType, FriendStatus friendStatus,
                                                String friendUserId) {

        return new ActionCallback() {

            @Override
            public void onSuccess(String userId, ReportType reportType) {

            }

            @Override
            public void onDismiss(String userId, ReportType reportType) {

            }
        };
    }

}
