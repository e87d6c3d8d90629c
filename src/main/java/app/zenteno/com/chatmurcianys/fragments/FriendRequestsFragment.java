/*
 * Shows the signed-in user's friend requests in one RecyclerView, with a switch that toggles
 * between requests received (unchecked) and requests sent (checked). Two child listeners on the
 * Realtime Database nodes Users/<uid>/FriendRequests/Received and Sent fill parallel lists of User
 * objects and keys, and a value listener keeps myProfile in step with Users/<uid>/info. Accepting,
 * rejecting, cancelling and blocking are chains of asynchronous writes, each started from the
 * completion callback of the one before. When those writes delete the user's own request entries,
 * the listeners remove the rows and update the badge count sent to DrawerActivity. onViewCreated
 * must run initViews and initDatabases before the fetch methods, because the listeners use the
 * adapters, the switch and the references those two create.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BlockedActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.adapters.FriendSearchAdapter;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.FirebaseMessagingService;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fragment hosted by DrawerActivity. The host receives the received-request count, and the
 * fragment writes an online flag for itself into the database that follows which list is shown.
 */
public class FriendRequestsFragment extends Fragment{

    /**
     * Inflated once and cached, so a second onCreateView hands back the same layout instead of
     * inflating a new one.
     */
    private View view;
    /**
     * Taken from the container in onCreateView and used for strings, drawables, toasts, the block
     * dialog and Common's saved data.
     */
    private Context context;
    private RelativeLayout rlSearchResults;
    private TextView tvNoResults, tvNoRequests;
    private RecyclerView rvFriendRequests;
    private ProgressBar pbLoadingResults;
    /**
     * Each adapter wraps one of the live lists below, so every add or remove on a list must be
     * followed by the matching notify call on its adapter.
     */
    private FriendSearchAdapter requestReceivedAdapter, requestSentAdapter, friendSearchAdapter;
    /**
     * requestReceivedList and requestReceivedKeyList are parallel: index i in one matches index i
     * in the other, and removals use the key list to find the index to drop from both.
     */
    private List<User> requestReceivedList = new ArrayList<>();
    private List<String> requestReceivedKeyList = new ArrayList<>();
    /**
     * Same parallel pairing as the received lists, for requests the user has sent.
     */
    private List<User> requestSentList = new ArrayList<>();
    private List<String> requestSentKeyList = new ArrayList<>();
    /**
     * Set in initDatabases. All point under the current uid except friendRef, which is the Users
     * root and is used to write into the other user's nodes.
     */
    private DatabaseReference requestsReceivedRef, requestsSentRef, myFriendsRef,
            friendRef, myPrivateChatRef, chatBookmarksRef, blockRef, rejectRef,
            isOnlineReference, newFriendIsOnlineRef;
    /**
     * Number of received requests reported to DrawerActivity. It goes up on each added child, goes
     * down only when a removed key is found, and is reset to zero in initViews.
     */
    private int requestReceivedTotal = 0;
    /**
     * Kept so the fetch methods and onDestroy can detach the same listener objects later.
     */
    private ChildEventListener requestReceivedListener, requestSentListener;
    private DatabaseReference infoRef;
    private ValueEventListener infoListener;
    private DrawerActivity drawerActivity;
    /**
     * The user's own profile, written into the other user's Friends node on accept. The info
     * listener rebuilds it with email, name, lowercase name and image.
     */
    private User myProfile;
    private String userId;
    /**
     * Only onViewCreated assigns this, setting it to false when the switch is already checked at
     * that point.
     */
    private boolean isOnRequests = true;
    private LinearLayout llSwitchParent;
    /**
     * Checked means the sent list is shown; unchecked means the received list is shown.
     */
    private SwitchMaterial aSwitch;
    private List<User> searchList = new ArrayList<>();
    private List<String> searchKeyList = new ArrayList<>();

    /**
     * Returns isOnRequests as last set in onViewCreated.
     */
    public boolean getIsOnRequests(){
        return isOnRequests;
    }

    public FriendRequestsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        if (view == null){
            view = inflater.inflate(R.layout.fragment_friend_requests, container, false);
        }
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected below are called for this
        // fragment.
        setHasOptionsMenu(true);
        context = container.getContext();
        return view;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The cast makes DrawerActivity a required host; attaching to any other activity throws
        // ClassCastException.
        drawerActivity = (DrawerActivity) context;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Runs first because it only needs context, which onCreateView has already set.
        cancelNotification();
        initViews();
        initDatabases();
        fetchRequestsReceived();
        fetchRequestsSent();
        // Handles a switch that is already checked when the view is created. The sent list is
        // shown, and both online flags in the database and their saved local entries are cleared,
        // since the received list is not on screen.
        if (aSwitch.isChecked()){
            isOnRequests = false;
            rvFriendRequests.setAdapter(requestSentAdapter);
            isOnlineReference.setValue(false);
            Common.removeSavedData(context, "onlineRequestsFragment");
            newFriendIsOnlineRef.setValue(false);
            Common.removeSavedData(context, "onlineNewFriend");
        }
        // Switching tabs swaps the adapter on the same RecyclerView. Only the received tab sets
        // the RequestsFragment online flag to true and saves it locally; the sent tab sets it to
        // false and removes the saved entry.
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                if (isChecked){
                    rvFriendRequests.setAdapter(requestSentAdapter);
                    isOnlineReference.setValue(false);
                    Common.removeSavedData(context, "onlineRequestsFragment");
                    // With zero sent requests, the empty label gets the outgoing text. The icon
                    // goes in the fourth slot of setCompoundDrawablesWithIntrinsicBounds, which
                    // draws it below the text.
                    if (requestSentList.size() == 0){
                        tvNoRequests.setText(context.getString(R.string.no_out_requests));
                        if (tvNoRequests.getVisibility() == View.GONE){
                            tvNoRequests.setVisibility(View.VISIBLE);
                        }
                        tvNoRequests.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.ic_no_out_requests));
                    }
                    else if (tvNoRequests.getVisibility() == View.VISIBLE){
                        tvNoRequests.setVisibility(View.GONE);
                    }
                }
                else { // si isChecked == false
                    rvFriendRequests.setAdapter(requestReceivedAdapter);
                    isOnlineReference.setValue(true);
                    Common.saveUserData(context, "onlineRequestsFragment", true);
                    // Mirrors the sent branch: with zero received requests, the incoming text and
                    // icon are shown below the list area.
                    if (requestReceivedList.size() == 0){
                        tvNoRequests.setText(context.getString(R.string.no_in_requests));
                        if (tvNoRequests.getVisibility() == View.GONE){
                            tvNoRequests.setVisibility(View.VISIBLE);
                        }
                        tvNoRequests.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.ic_no_in_requests));
                    }
                    else if (tvNoRequests.getVisibility() == View.VISIBLE){
                        tvNoRequests.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void cancelNotification(){
        // Clears notification id 2 through Common, then passes the same value as the string "2" to
        // FirebaseMessagingService. The count that getTotalBadgeCount returns is handed straight
        // back to setBadgeCount.
        Common.cancelNotification(context, 2);
        // borro el badge
        String msgData = String.valueOf(2);
        int prevBadgeCount = FirebaseMessagingService.getTotalBadgeCount(msgData);
        FirebaseMessagingService.setBadgeCount(context, prevBadgeCount, msgData);
    }

    /**
     * Detaches any earlier listener first, so recreating the view does not add a second listener
     * that would add every row twice. Firebase calls onChildAdded once for each existing child and
     * then once for each new one.
     */
    private void fetchRequestsSent(){
        if (requestSentListener != null){
            requestsSentRef.removeEventListener(requestSentListener);
        }
        requestSentListener = requestsSentRef.addChildEventListener(new ChildEventListener(){
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName){
                User user = snapshot.getValue(User.class);
                // The child key is the other user's id. cancelFriendRequest and rejectRequest
                // later read it back through getUserId to build their paths.
                String key = snapshot.getKey();
                user.setUserId(key);
                user.setRelationship("requestSent");
                requestSentList.add(user);
                requestSentKeyList.add(key);
                // The new row is always appended. With three rows before the add, the list size
                // becomes 4 and position 3 is notified.
                requestSentAdapter.notifyItemInserted(requestSentList.size()-1);
                // The empty label is hidden only when the sent tab is the one on screen.
                if (aSwitch.isChecked()){
                    if (tvNoRequests.getVisibility() == View.VISIBLE){
                        tvNoRequests.setVisibility(View.GONE);
                    }
                }
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName){

            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot){
                // A key not in the list leaves both lists untouched and skips the notify. Only the
                // empty-label check below still runs.
                String key = snapshot.getKey();
                if (requestSentKeyList.contains(key)){
                    // Example: keys [a, b, c] with b removed gives index 1. Both lists drop
                    // position 1 and notifyItemRemoved(1) follows, after the adapter for the
                    // visible tab is set again.
                    int index = requestSentKeyList.indexOf(key);
                    requestSentList.remove(index);
                    requestSentKeyList.remove(index);
                    if (aSwitch.isChecked()){
                        rvFriendRequests.setAdapter(requestSentAdapter);
                    }
                    else {
                        rvFriendRequests.setAdapter(requestReceivedAdapter);
                    }
                    requestSentAdapter.notifyItemRemoved(index);
                }
                // The label is set only if it is currently gone, so later removals on an already
                // empty list do not reset it.
                if (aSwitch.isChecked()){
                    if (requestSentList.size() == 0){
                        if (tvNoRequests.getVisibility() == View.GONE){
                            tvNoRequests.setText(context.getString(R.string.no_out_requests));
                            tvNoRequests.setVisibility(View.VISIBLE);
                            tvNoRequests.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.ic_no_out_requests));
                        }
                    }
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName){

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error){

            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetchRequestsReceived(){
        // Same detach-before-attach guard as fetchRequestsSent, which keeps a single listener and
        // a correct count.
        if (requestReceivedListener != null){
            requestsReceivedRef.removeEventListener(requestReceivedListener);
        }
        requestReceivedListener = requestsReceivedRef.addChildEventListener(new ChildEventListener(){
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName){
                User user = snapshot.getValue(User.class);
                String key = snapshot.getKey();
                user.setUserId(key);
                // Tagged requestReceived so the adapter can treat these rows differently from rows
                // tagged requestSent.
                user.setRelationship("requestReceived");
                requestReceivedList.add(user);
                requestReceivedKeyList.add(key);
                requestReceivedAdapter.notifyItemInserted(requestReceivedList.size()-1);
                // Example: two requests already stored when the listener attaches produce two
                // onChildAdded calls, so the drawer is told 1 and then 2.
                requestReceivedTotal++;
                drawerActivity.setFriendRequestNotifications(requestReceivedTotal);
                // The empty label is hidden only when the received tab is on screen.
                if (!aSwitch.isChecked()){
                    if (tvNoRequests.getVisibility() == View.VISIBLE){
                        tvNoRequests.setVisibility(View.GONE);
                    }
                }
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName){

            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot){
                String key = snapshot.getKey();
                // Removal and the decrement happen only for a known key, which keeps
                // requestReceivedTotal equal to the list size.
                if (requestReceivedKeyList.contains(key)){
                    int index = requestReceivedKeyList.indexOf(key);
                    requestReceivedList.remove(index);
                    requestReceivedKeyList.remove(index);
                    if (aSwitch.isChecked()){
                        rvFriendRequests.setAdapter(requestSentAdapter);
                    }
                    else {
                        rvFriendRequests.setAdapter(requestReceivedAdapter);
                    }
                    requestReceivedAdapter.notifyItemRemoved(index);
                    requestReceivedTotal--;
                    drawerActivity.setFriendRequestNotifications(requestReceivedTotal);
                }
                // When the last received request goes while the received tab is shown, the
                // incoming empty label and icon come back.
                if (!aSwitch.isChecked()){
                    if (requestReceivedList.size() == 0){
                        if (tvNoRequests.getVisibility() == View.GONE){
                            tvNoRequests.setText(context.getString(R.string.no_in_requests));
                            tvNoRequests.setVisibility(View.VISIBLE);
                            tvNoRequests.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.ic_no_in_requests));
                        }
                    }
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName){

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error){

            }
        });
    }

    private void initDatabases(){
        // Every path below is keyed by this uid, so a user must already be signed in when this
        // runs.
        userId = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        requestsReceivedRef = database.getReference().child("Users").child(userId).child("FriendRequests").child("Received");
        requestsSentRef = database.getReference().child("Users").child(userId).child("FriendRequests").child("Sent");
        myFriendsRef = database.getReference().child("Users").child(userId).child("Friends");
        friendRef = database.getReference().child("Users");
        myPrivateChatRef = database.getReference().child("PrivateChat").child(userId);
        chatBookmarksRef = database.getReference().child("Users").child(userId).child("Chat_Bookmarks");
        // Flag for this screen under Users/<uid>/Messaging/RequestsFragment. It is set to true or
        // false by the switch and by onViewCreated.
        isOnlineReference = FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("Messaging").child("RequestsFragment").child("isOnline");
        // Flag under Messaging/NewFriend. Here it is only ever cleared, in onViewCreated when the
        // switch starts checked.
        newFriendIsOnlineRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("Messaging").child("NewFriend").child("isOnline");
        // Block and reject records sit at top-level nodes keyed by the current uid, with one child
        // per other user.
        blockRef = database.getReference().child("block").child(userId);
        rejectRef = database.getReference().child("reject").child(userId);
        // The old listener is removed before infoRef is reassigned; otherwise it would stay
        // attached and could no longer be reached for removal.
        if (infoRef != null && infoListener != null){
            infoRef.removeEventListener(infoListener);
        }
        infoRef = database.getReference().child("Users").child(userId).child("info");
        // This listener keeps myProfile in step with the stored info node. Until the first
        // snapshot arrives, myProfile is null, and acceptFriendRequest does nothing, so the tap
        // can be repeated once it arrives.
        infoListener = infoRef.addValueEventListener(new ValueEventListener(){
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot){
                // Only email, name, lowercase name and profile image are copied into myProfile.
                // The image is passed on as it is, or as null when missing.
                User thisUser = snapshot.getValue(User.class);
                if (thisUser.getProfile_Image() != null){
                    myProfile = new User(thisUser.getEmail(), thisUser.getName(), thisUser.getLowCaseName(), thisUser.getProfile_Image());
                }
                else {
                    myProfile = new User(thisUser.getEmail(), thisUser.getName(), thisUser.getLowCaseName(), null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error){

            }
        });
    }

    /**
     * Binds the views, hides the search-results panel, and creates both adapters on freshly
     * cleared lists. The lists and counter are emptied so that the listeners attached afterwards
     * refill them from scratch.
     */
    private void initViews(){
        rvFriendRequests = view.findViewById(R.id.fragmentFriendRequests_lstFriends);
        rlSearchResults = view.findViewById(R.id.fragmentFriendRequests_rlSearchResults);
        tvNoResults = view.findViewById(R.id.fragmentFriendRequests_tvNoResults);
        tvNoRequests = view.findViewById(R.id.friendRequests_tvNoRequests);
        pbLoadingResults = view.findViewById(R.id.fragmentFriendRequests_pbLoadingResults);
        llSwitchParent = view.findViewById(R.id.fragmentFriendRequests_llSwitchParent);
        aSwitch = view.findViewById(R.id.fragmentFriendRequests_switch);

        rlSearchResults.setVisibility(View.GONE);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        // False lays rows out from the top of the list.
        manager.setStackFromEnd(false);

        requestReceivedKeyList.clear();
        requestReceivedList.clear();
        requestSentKeyList.clear();
        requestSentList.clear();
        requestReceivedTotal = 0;
        // The received-list adapter routes cancel, accept, reject and block taps. Reject passes
        // false, so a reject record is written. Send and unfriend taps do nothing.
        requestReceivedAdapter = new FriendSearchAdapter(requestReceivedList, new FriendSearchAdapter.OnRequestClickListener(){
            @Override
            public void onRequestCancelClick(User user){
                cancelFriendRequest(user);
            }

            @Override
            public void onRequestSendClick(User user){

            }

            @Override
            public void onRequestAcceptClick(User user){
                acceptFriendRequest(user);
            }

            @Override
            public void onRequestRejectedClick(User user){
                rejectRequest(user, false);
            }

            @Override
            public void onRequestUnFriendClick(User user){

            }

            @Override
            public void onBlockClick(User user){
                showBlockDialog(user);
            }

        });
        // The sent-list adapter routes cancel, accept and reject taps to the same methods; send,
        // unfriend and block taps do nothing.
        requestSentAdapter = new FriendSearchAdapter(requestSentList, new FriendSearchAdapter.OnRequestClickListener(){
            @Override
            public void onRequestCancelClick(User user){
                cancelFriendRequest(user);
            }

            @Override
            public void onRequestSendClick(User user){

            }

            @Override
            public void onRequestAcceptClick(User user){
                acceptFriendRequest(user);
            }

            @Override
            public void onRequestRejectedClick(User user){
                rejectRequest(user, false);
            }

            @Override
            public void onRequestUnFriendClick(User user){

            }

            @Override
            public void onBlockClick(User user){

            }

        });

        rvFriendRequests.setHasFixedSize(true);
        rvFriendRequests.setLayoutManager(manager);
        // The received adapter is set first, matching the unchecked default of the switch.
        rvFriendRequests.setAdapter(requestReceivedAdapter);
    }

    /**
     * Three steps run in order, each starting when the one before completes, whether or not it
     * succeeded. First the user's id is removed from the other user's Sent node, then the other
     * user is removed from the user's own Received node, which fires the received listener's
     * onChildRemoved. Last, the reject record is written or deleted.
     */
    private void rejectRequest(User user, boolean isBlocked){
        String otherUserId = user.getUserId();
        friendRef.child(otherUserId).child("FriendRequests").child("Sent").child(userId).removeValue()
                .addOnCompleteListener(new OnCompleteListener<Void>(){
                    @Override
                    public void onComplete(@NonNull Task<Void> task1){
                        requestsReceivedRef.child(otherUserId).removeValue()
                                .addOnCompleteListener(new OnCompleteListener<Void>(){
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task2){
                                        // A plain reject stores the other user's name and the
                                        // current time in milliseconds under reject/<uid>/<other>.
                                        // Coming from a block, any reject record for that user is
                                        // deleted instead.
                                        if (!isBlocked){
                                            User rejectedUser = new User();
                                            rejectedUser.setName(user.getName());
                                            rejectedUser.setDate(new Date().getTime());
                                            rejectRef.child(otherUserId).setValue(rejectedUser);
                                        }
                                        else {
                                            rejectRef.child(otherUserId).removeValue();
                                        }
                                    }
                                });
                    }
                });
    }

    private void showBlockDialog(User user){
        String otherUserId = user.getUserId();
        String username = user.getName();
        // The block_message string is formatted with the other user's name.
        String msg1 = context.getString(R.string.block_message, username);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.block_dialog));
        builder.setMessage(msg1);
        // Yes writes a block record (name, current time in milliseconds, profile image) under
        // block/<uid>/<other>. Once that write completes, the request is rejected with isBlocked
        // true.
        builder.setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {
            User blockedUser = new User();
            blockedUser.setName(username);
            blockedUser.setDate(new Date().getTime());
            blockedUser.setProfile_Image(user.getProfile_Image());
            blockRef.child(otherUserId).setValue(blockedUser)
                    .addOnCompleteListener(new OnCompleteListener<Void>(){
                        @Override
                        public void onComplete(@NonNull Task<Void> task1){
                            // proceso el rechazo de la solicitud
                            rejectRequest(user, true);
                        }
                    });
        });
        builder.setNegativeButton(context.getString(R.string.No), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create();
        // show() builds and displays the dialog from the builder's settings.
        builder.show();

    }

    /**
     * Returns without doing anything until the info listener has filled myProfile. Otherwise four
     * writes run in sequence, each in the previous one's completion callback: the user's profile
     * into the other user's Friends, the other user into the user's own Friends, removal of the
     * user's id from the other user's Sent, then removal of the other user from the user's own
     * Received. Only after all four does the toast show and the notification subscription start.
     */
    private void acceptFriendRequest(@NonNull User otherUser){
        if (myProfile == null){
            return;
        }
        String email = otherUser.getEmail();
        String name = otherUser.getName();
        String lowCaseName = otherUser.getLowCaseName();
        String otherUserId = otherUser.getUserId();
        String profile_image;
        User otherUserMod;

        // creo otherUserMod
        if (otherUser.getProfile_Image() != null){
            profile_image = otherUser.getProfile_Image();
            otherUserMod = new User(email, name, lowCaseName, profile_image);
        }
        else {
            otherUserMod = new User(email, name, lowCaseName, null);
        }

        // primero me agrego a mi propio en el nodo de los demás
        friendRef.child(otherUserId).child("Friends").child(userId).setValue(myProfile) // aquí agrego mi propio perfil actualizado
                .addOnCompleteListener(new OnCompleteListener<Void>(){
                    @Override
                    public void onComplete(@NonNull Task<Void> task0){
                        // Después me agrego al otro en mi nodo
                        myFriendsRef.child(otherUserId).setValue(otherUserMod) // se agrega el otro
                                .addOnCompleteListener(new OnCompleteListener<Void>(){ // aqui remuevo las friend requests
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task1){
                                        friendRef.child(otherUserId).child("FriendRequests").child("Sent").child(userId).removeValue()
                                                .addOnCompleteListener(new OnCompleteListener<Void>(){
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task2){
                                                        // Deleting this child fires the received listener,
                                                        // which drops the row and lowers the drawer count.
                                                        requestsReceivedRef.child(otherUserId).removeValue()
                                                                .addOnCompleteListener(new OnCompleteListener<Void>(){
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task3){
                                                                        // The name and the friend_added string are joined
                                                                        // directly, with no separator added here.
                                                                        String snackMsg = name + context.getString(R.string.friend_added);
                                                                        Toast toast = Toast.makeText(context, snackMsg, Toast.LENGTH_SHORT);
                                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                                        toast.show();
                                                                        subscribeToChatNotifications(otherUserId);
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Records the friend under Users/<uid>/Notifications/<other>/friendId. Only if that write
     * succeeds does it subscribe to the messaging topic named by the two ids joined together, so
     * other id "abc" and own id "xyz" give topic "abcxyz". Once the subscribe call completes, that
     * same string is saved locally with the user's id as its value, whatever the outcome.
     */
    private void subscribeToChatNotifications(String otherUserId){
        FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("Notifications").child(otherUserId).child("friendId")
                .setValue(otherUserId).addOnCompleteListener(new OnCompleteListener<Void>(){
                    @Override
                    public void onComplete(@NonNull Task<Void> task){
                        if (task.isSuccessful()){
                            FirebaseMessaging.getInstance().subscribeToTopic(otherUserId + userId)
                                    .addOnCompleteListener(new OnCompleteListener<Void>(){
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task){
                                            Common.saveUserData(context, otherUserId + userId, userId);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Removes the user's id from the other user's Received node first. When that completes, it
     * removes the other user from the user's own Sent node, which fires the sent listener's
     * removal, and shows the toast without waiting for that second removal.
     */
    private void cancelFriendRequest(@NonNull User otherUser){
        String otherUserId = otherUser.getUserId();
        friendRef.child(otherUserId).child("FriendRequests").child("Received").child(userId).removeValue()
                .addOnCompleteListener(new OnCompleteListener<Void>(){
                    @Override
                    public void onComplete(@NonNull Task<Void> task){
                        requestsSentRef.child(otherUserId).removeValue();
                        Toast toast = Toast.makeText(context, context.getString(R.string.request_cancel), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Detaches the three database listeners so they stop updating lists, views and the drawer
        // after the fragment is destroyed.
        if (requestsReceivedRef != null){
            requestsReceivedRef.removeEventListener(requestReceivedListener);
        }
        if (requestsSentRef != null){
            requestsSentRef.removeEventListener(requestSentListener);
        }
        if (infoRef != null && infoListener != null){
            infoRef.removeEventListener(infoListener);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the shared search menu, showing only the blocked-users item and hiding search.
        inflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.action_blocked).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        //handle item selection
        if (id == R.id.action_blocked){
            // userId is set in initDatabases. The blocked-users screen opens only once it exists
            // and receives it as the "userId" extra.
            if (userId != null){
                startActivity(new Intent(context, BlockedActivity.class).putExtra("userId", userId));
            }
        }
        // Returns true for every item, so any selection is treated as handled here, including
        // items other than the blocked one.
        return true;
    }

}
