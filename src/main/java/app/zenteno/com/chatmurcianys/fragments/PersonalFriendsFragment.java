/*
 * Shows the signed-in user's friends from the Firebase Realtime Database and lets them find other
 * users, send, cancel, accept or reject friend requests, block users and unfriend. onViewCreated
 * must run initDatabases before initViews and fetchFriends, because both read firebaseDatabase and
 * userId, and the fetchFriends callbacks also touch the views and the adapter that initViews
 * creates. Long-lived listeners mirror the Friends node into listFriends and friendsKeyList, and
 * the two FriendRequests nodes into key lists; those key lists decide the relationship label of
 * every search result. The RecyclerView swaps between friendsAdapter and searchAdapter as the
 * search view fills or empties. Each persistent listener is stored with its query so onDestroyView
 * can detach it, and each friend's newest story is forwarded to the hosting DrawerActivity.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BlockedActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.adapters.FriendSearchAdapter;
import app.zenteno.com.chatmurcianys.adapters.FriendsAdapter;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted by DrawerActivity, because onCreateView casts the container's context to it. All
 * state lives in fields shared by the Firebase callbacks, which Android's Realtime Database
 * delivers on the main thread.
 */
public class PersonalFriendsFragment extends Fragment {

    private static final String TAG = "PersonalFriendsFragment";
    /**
     * friendRef and searchReference point at the same Users root: friendRef is used to write into
     * other users' nodes and searchReference to query them. databaseReference is this user's own
     * Friends node.
     */
    private DatabaseReference friendRef, databaseReference, requestsReceivedRef, requestsSentRef;
    private DatabaseReference searchReference, blockRef, storiesDataRef, rejectRef;
    private FirebaseDatabase firebaseDatabase;
    private ChildEventListener childEventListener, storiesListener;
    /**
     * Parallel lists: index i of friendsKeyList is the database key of listFriends at index i.
     * Every add and removal touches both lists at the same index, so indexOf on the keys finds the
     * matching User.
     */
    private List<User> listFriends = new ArrayList<>();
    private List<String> friendsKeyList = new ArrayList<>();
    /**
     * Users shown by searchAdapter and their keys. friendSearchKeyList is checked to detect a user
     * who is already listed before another copy is added.
     */
    private List<User> listSearch = new ArrayList<>();
    private List<String> friendSearchKeyList = new ArrayList<>();
    /**
     * Mirrors of this user's FriendRequests Received and Sent children. Only the key lists are
     * read elsewhere, to label search results and local suggestions.
     */
    private List<User> requestsReceivedList = new ArrayList<>();
    private List<String> requestsReceivedKeyList = new ArrayList<>();
    private List<User> requestsSentList = new ArrayList<>();
    private List<String> requestsSentKeyList = new ArrayList<>();
    /**
     * Read when the fragment is constructed, so it is null if nobody was signed in at that moment;
     * initDatabases reads it again before any reference is built from it.
     */
    private String userId = FirebaseAuth.getInstance().getUid();
    private FriendsAdapter friendsAdapter;
    private FriendSearchAdapter searchAdapter;
    private RecyclerView rvFriendsList;
    private RelativeLayout rlSearchResults;
    private ProgressBar pbLoadingResults;
    private TextView tvNoResults, tvNoFriends;
    private Button btnAddFriends;
    private Context context;
    private SearchView searchView;
    /**
     * search comes from the arguments and opens the search view once. requestMessage decides
     * whether the optional-message dialog is shown before a friend request is sent.
     */
    private boolean search = false, requestMessage;
    private View view;
    /**
     * Number of found users whose block and reject checks have finished in the current online
     * search. It is compared with the result count to find the last check to complete.
     */
    private int searchCount;
    /**
     * True while search results, not the friend list, are shown; it decides whether the Add
     * Friends button cancels or starts a search.
     */
    private boolean isInSearchMode;
    /**
     * Profile of the signed-in user, rebuilt by the info listener in initViews. It stays null
     * until that first read arrives, and it is the object written into other users' Received and
     * Friends nodes.
     */
    private User myProfile;
    private BroadcastReceiver broadcastReceiver;
    private DrawerActivity drawerActivity;
    private List<List<Message>> storyList = new ArrayList<>();
    private ArrayList<String> storyKeysList = new ArrayList<>();
    private boolean isRemovingFriend = false;
    /**
     * Each persistent listener is mapped to the query it was attached to, so onDestroyView can
     * detach exactly that pair. One-shot single-value reads are not stored here.
     */
    private final Map<ValueEventListener, Query> valueListeners = new HashMap<>();
    private final Map<ChildEventListener, Query> childListeners = new HashMap<>();

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public PersonalFriendsFragment(){

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_personal_friends, container, false);
        // Needed so onCreateOptionsMenu runs; that is where searchView is created, so searchView
        // stays null until the menu is built.
        setHasOptionsMenu(true);
        // The context is taken from the container, and the cast on the next line requires the host
        // to be DrawerActivity; any other host throws ClassCastException here.
        this.context = container.getContext();
        drawerActivity = (DrawerActivity) context;
        return view;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initDatabases sets firebaseDatabase and the references, initViews uses
        // them and creates the adapters and empty-state views, and only then may fetchFriends
        // attach listeners whose callbacks touch those views.
        initDatabases();
        initViews();
        initSharedPreferences();
        fetchFriends();
        // fetchFriends keeps its listener only in a field, so it is registered here as well,
        // letting onDestroyView detach it together with all the others.
        childListeners.put(childEventListener, databaseReference);
        getUserRequests();

        btnAddFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // searchView exists only after onCreateOptionsMenu, so a tap before the menu is
                // built does nothing.
                if (searchView != null) {

                    // In search mode the button cancels: the empty query swaps the friend adapter
                    // back, then the search view is iconified, collapsed and unfocused. Otherwise
                    // it expands the search view so the user can type a query.
                    if (isInSearchMode){
                        isInSearchMode = false;
                        fireBaseUserSearch("");
                        searchView.setIconified(true);
                        searchView.onActionViewCollapsed();
                        searchView.clearFocus();
                    } else
                        searchView.setIconified(false);
                }
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    //initializing Firebase
    private void initDatabases() {
        // The field initializer may have run before sign-in completed, so the id is read again;
        // every path below is built from it.
        if (userId == null) {
            userId = FirebaseAuth.getInstance().getUid();
        }
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Paths used: Users/{uid}/Friends for the friend list, Users/{uid}/FriendRequests/Received
        // and Sent for requests, block/{uid} and reject/{uid} for records this user creates, and
        // Stories for friends' stories.
        databaseReference = firebaseDatabase.getReference().child("Users")
                .child(userId).child("Friends");
        searchReference = firebaseDatabase.getReference().child("Users");
        requestsReceivedRef = firebaseDatabase.getReference().child("Users")
                .child(userId).child("FriendRequests").child("Received");
        requestsSentRef = firebaseDatabase.getReference().child("Users")
                .child(userId).child("FriendRequests").child("Sent");
        // Same Users root as searchReference; the separate name marks writes into other users'
        // nodes, such as their Received, Sent and Friends entries.
        friendRef = searchReference;
        blockRef = firebaseDatabase.getReference().child("block").child(userId);
        storiesDataRef = firebaseDatabase.getReference().child("Stories");
        rejectRef = firebaseDatabase.getReference().child("reject").child(userId);
    }

    /**
     * Switches the Add Friends button between cancelling a search (ic_cancel_white)
     * and adding a friend (ic_person_add).
     *
     * @param isSearching bool true => cancel search, false => add friend
     */
    private void setBtnAddFriends(boolean isSearching) {
        if (isSearching) {
            btnAddFriends.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(context, R.drawable.ic_cancel_white), null);
            btnAddFriends.setText(context.getString(R.string.cancel_search));
        } else {
            btnAddFriends.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(context, R.drawable.ic_person_add_white_24dp),
                    null);
            btnAddFriends.setText(context.getString(R.string.add_friend));
        }
    }

    /**
     * Gets extras
     */
    private void getExtras() {

        // Arguments may be absent, in which case search keeps its current value.
        Bundle bundle = getArguments();
        if (bundle != null) {

            if (bundle.containsKey("search")) {
                // The key is removed after reading so a later menu rebuild with the same arguments
                // does not open the search view again.
                search = bundle.getBoolean("search");
                bundle.remove("search");
            }
        }
    }

    /**
     * gets Shared preferences
     */
    private void initSharedPreferences() {

        // Preferences private to the hosting activity; a missing value counts as true, meaning the
        // message dialog is shown before each request.
        SharedPreferences sharedPreferences = requireActivity().getPreferences(Context.MODE_PRIVATE);
        requestMessage = sharedPreferences.getBoolean(context.getString(R.string.message_request_key),
                true);
    }

    private void getUserRequests() {

        // Both listeners only mirror keys and values into the request lists and never touch the
        // UI; a change that arrives after search results were shown affects labels only on the
        // next search or suggestion pass.
        childListeners.put(requestsReceivedRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                User user = dataSnapshot.getValue(User.class);
                // User and key are appended together so both received lists keep the same order.
                requestsReceivedList.add(user);
                requestsReceivedKeyList.add(dataSnapshot.getKey());
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                // The index found on the key list removes the matching User; the key is then
                // removed by value, which hits the same first occurrence, keeping the pair
                // aligned.
                if (requestsReceivedKeyList.contains(dataSnapshot.getKey())) {
                    int pos = requestsReceivedKeyList.indexOf(dataSnapshot.getKey());
                    requestsReceivedList.remove(pos);
                    requestsReceivedKeyList.remove(dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }), requestsReceivedRef);

        // sent
        childListeners.put(requestsSentRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                User user = dataSnapshot.getValue(User.class);
                // Same pairing as the received lists: value and key appended together.
                requestsSentList.add(user);
                requestsSentKeyList.add(dataSnapshot.getKey());
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                if (requestsSentKeyList.contains(dataSnapshot.getKey())) {

                    // Same index-based removal as the received lists, keeping the sent pair
                    // aligned.
                    int pos = requestsSentKeyList.indexOf(dataSnapshot.getKey());
                    requestsSentList.remove(pos);
                    requestsSentKeyList.remove(dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }), requestsSentRef);
    }

    /**
     * initializes the views in the fragment view
     */
    private void initViews() {

        // The fragment instance can outlive its view; when the view is rebuilt the listeners are
        // added again and refill these lists, so old contents are dropped first to avoid
        // duplicates.
        listFriends.clear();
        friendsKeyList.clear();
        listSearch.clear();
        friendSearchKeyList.clear();
        requestsReceivedList.clear();
        requestsReceivedKeyList.clear();
        requestsSentList.clear();
        requestsSentKeyList.clear();

        tvNoResults = view.findViewById(R.id.fragmentPersonalFriends_tvNoResults);
        tvNoFriends = view.findViewById(R.id.personalFriends_tvNoFriends);
        rlSearchResults = view.findViewById(R.id.fragmentPersonalFriends_rlSearchResults);
        pbLoadingResults = view.findViewById(R.id.fragmentPersonalFriends_pbLoadingResults);
        btnAddFriends = view.findViewById(R.id.fragmentPersonalFriends_btnAddFriends);
        // Search results stay hidden until a query is typed or submitted.
        rlSearchResults.setVisibility(View.GONE);

        // Both adapters hold the same list instances the listeners fill, so list changes only need
        // a notify call on the adapter.
        friendsAdapter = new FriendsAdapter(listFriends, PersonalFriendsFragment.this);
        // Each button on a search result is routed to the method that writes the matching database
        // change; rejection from here is a plain reject, not a block.
        searchAdapter = new FriendSearchAdapter(listSearch, new FriendSearchAdapter.OnRequestClickListener() {
            @Override
            public void onRequestSendClick(User user) {
                sendFriendRequest(user);
            }

            @Override
            public void onRequestCancelClick(User user) {
                cancelFriendRequest(user);
            }

            @Override
            public void onRequestAcceptClick(User user) {
                acceptFriendRequest(user);
            }

            @Override
            public void onRequestUnFriendClick(User user) {
                removeFromFriends(user);
            }

            @Override
            public void onRequestRejectedClick(User user) {
                rejectRequest(user, false);
            }

            @Override
            public void onBlockClick(User user) {
                showBlockDialog(user);
            }
        });
        // The friend adapter is attached first; fireBaseUserSearch and the suggestion code swap to
        // searchAdapter later.
        rvFriendsList = view.findViewById(R.id.fragmentPersonalFriends_lstFriends);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(false);
        rvFriendsList.setLayoutManager(layoutManager);
        rvFriendsList.setAdapter(friendsAdapter);

        // Keeps myProfile in step with Users/{uid}/info. Only email, name, lowCaseName and profile
        // image are copied, so no other info field is part of the profile later written into other
        // users' nodes.
        DatabaseReference myAccountInfoRef = firebaseDatabase.getReference().child("Users")
                .child(userId).child("info");
        valueListeners.put(myAccountInfoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                User myAccount = dataSnapshot.getValue(User.class);
                // Both branches build the same four-field profile; the null check only chooses
                // whether an image is passed.
                if (myAccount != null) {

                    if (myAccount.getProfile_Image() != null) {
                        myProfile = new User(myAccount.getEmail(), myAccount.getName(),
                                myAccount.getLowCaseName(), myAccount.getProfile_Image());
                    } else {
                        myProfile = new User(myAccount.getEmail(), myAccount.getName(),
                                myAccount.getLowCaseName(), null);
                    }
                } else {

                    // When the info node is empty, the profile is rebuilt once from the user node
                    // itself and written to info; that write fires the outer listener again, now
                    // with data, which sets myProfile a second time from the info node.
                    firebaseDatabase.getReference().child("Users").child(userId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    if (dataSnapshot.exists()) {

                                        User userInfo = dataSnapshot.getValue(User.class);
                                        if (userInfo != null) {
                                            if (userInfo.getProfile_Image() != null) {
                                                myProfile = new User(userInfo.getEmail(),
                                                        userInfo.getName(), userInfo.getLowCaseName(),
                                                        userInfo.getProfile_Image());
                                            } else {
                                                myProfile = new User(userInfo.getEmail(),
                                                        userInfo.getName(), userInfo.getLowCaseName(),
                                                        null);
                                            }

                                            myAccountInfoRef.setValue(myProfile);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        }), myAccountInfoRef);
    }

    /**
     * Rejects incoming invite and removes user from sent list(from offender).
     */
    private void rejectRequest(User user, final boolean block) {

        // Two removals run in order: the sender's Sent entry for this user first, then this user's
        // Received entry for the sender, which the Received listener mirrors out of
        // requestsReceivedKeyList.
        final String friendID = user.getUserId();
        friendRef.child(friendID).child("FriendRequests").child("Sent").child(userId)
                .removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {

                requestsReceivedRef.child(friendID).removeValue().addOnCompleteListener(
                        new OnCompleteListener<Void>() {

                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // A plain rejection leaves a dated record at
                                // reject/{uid}/{sender}; sendFriendRequest on the sender's side
                                // reads it to refuse new requests for 30 days, and this user's own
                                // searches hide the sender for that time. When blocking, the block
                                // record takes over and the reject record is deleted.
                                if (!block) {

                                    User reject = new User();
                                    reject.setName(user.getName());
                                    reject.setDate(new Date().getTime());

                                    rejectRef.child(friendID).setValue(reject);
                                } else {

                                    rejectRef.child(friendID).removeValue();
                                }
                            }
                        });

                // Runs as soon as the first removal completes, without waiting for the Received
                // removal, and needs searchView to be set.
                fireBaseUserSearch(searchView.getQuery().toString());
            }
        });
    }

    /**
     * Shows block dialog with user friendly message
     * Blocks and removes invite from user.
     */
    public void showBlockDialog(final User user) {

        final String friendID = user.getUserId();
        final String blockedName = user.getName();
        // The blocked user's name is inserted into the dialog text through the string resource's
        // format argument.
        String message = context.getString(R.string.block_message, blockedName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.block_dialog));
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {

            // The block record keeps name, time and image so it can be listed without reading the
            // blocked user's node.
            User block = new User();
            block.setName(blockedName);
            block.setDate(new Date().getTime());
            block.setProfile_Image(user.getProfile_Image());

            // Written to block/{uid}/{blocked}. sendFriendRequest on the other side checks
            // block/{them}/{me}, and online searches from either side skip a user with a record in
            // either direction.
            blockRef.child(friendID).setValue(block).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    // A non-friend only has pending requests to clean up, done by rejectRequest in
                    // block mode; a friend is handed to MyUploadService with the action_unfriend
                    // action plus both ids and the friend's name.
                    if (!friendsKeyList.contains(user.getUserId())) {

                        rejectRequest(user, true);
                    } else {

                        isRemovingFriend = true;
                        context.startService(new Intent(context, MyUploadService.class)
                                .putExtra("userId", userId)
                                .putExtra("friendID", user.getUserId())
                                .putExtra("friendName", user.getName())
                                .setAction("action_unfriend"));
                    }
                }
            });
        });
        builder.setNegativeButton(context.getString(R.string.No), (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    /**
     * Asks for confirmation, then removes the user from the friend list.
     */
    public void removeFromFriends(final User user) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.confirm_unfriend, user.getName()));
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The list is not changed here; once the Friends entry disappears, onChildRemoved
                // in fetchFriends removes it from the list and refreshes the search labels.
                isRemovingFriend = true;
                dialog.dismiss();
                context.startService(new Intent(context, MyUploadService.class)
                        .putExtra("userId", userId)
                        .putExtra("friendID", user.getUserId())
                        .putExtra("friendName", user.getName())
                        .setAction("action_unfriend"));
            }
        });
        builder.setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Accepts a received friend request.
     */
    private void acceptFriendRequest(final User user) {
        if (myProfile == null) {
            return;
        }

        // The friend entry copies only email, name, lowCaseName and image from the request; no
        // message argument is passed to the constructor.
        String friendUserEmail = user.getEmail();
        String friendUserName = user.getName();
        String friendNamesFilter = user.getLowCaseName();
        String friendID = user.getUserId();

        final User friend;
        if (user.getProfile_Image() != null) {

            String imageUrl = user.getProfile_Image();

            friend = new User(friendUserEmail, friendUserName, friendNamesFilter, imageUrl);
        } else {

            friend = new User(friendUserEmail, friendUserName, friendNamesFilter, null);
        }

        // The current profile is written into the friend's Friends node before the friend is
        // written into this user's node. Only after that are the friend's Sent entry and this
        // user's Received entry removed, in that order. Until the info listener in initViews has
        // loaded myProfile, nothing is done, so the tap can be repeated once it arrives.
        friendRef.child(friendID).child("Friends").child(userId).setValue(myProfile)
                .addOnCompleteListener(new OnCompleteListener<Void>() {

                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        databaseReference.child(friendID).setValue(friend).addOnCompleteListener(new OnCompleteListener<Void>() {

                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                // Refreshes search labels once both Friends entries are written,
                                // before the request entries are removed.
                                fireBaseUserSearch(searchView.getQuery().toString());
                                friendRef.child(friendID).child("FriendRequests").child("Sent")
                                        .child(userId).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {

                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        requestsReceivedRef.child(friendID).removeValue()
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {

                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {

                                                        // The name is joined directly in front of the
                                                        // translated text, so any separator must come from
                                                        // that string resource.
                                                        String sendMessage = (friendUserName + context.getString(R.string.friend_added));

                                                        Toast toast = Toast.makeText(context, sendMessage, Toast.LENGTH_SHORT);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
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
     * Cancels a friend request sent to a friend.
     */
    private void cancelFriendRequest(final User user) {

        // Removes the recipient's Received entry first; the removal of this user's Sent entry then
        // starts without being awaited, and the toast and search refresh follow at once, so the
        // refresh does not wait for the Sent listener.
        final String friendUserID = user.getUserId();
        friendRef.child(friendUserID).child("FriendRequests").child("Received")
                .child(userId).removeValue().addOnCompleteListener(task -> {

            requestsSentRef.child(friendUserID).removeValue();

            Toast toast = Toast.makeText(context, context.getString(R.string.request_cancel), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            fireBaseUserSearch(searchView.getQuery().toString());
        });
    }

    /**
     * Sends a new friend request unless the user blocked us or rejected us in the last 30 days.
     * Asks for an optional message unless the user turned that question off,
     * otherwise the request is sent without a message.
     */
    private void sendFriendRequest(final User user) {

        // Three gates in order: a block record the other user holds on this one, then their reject
        // record, then this user's message preference. Each read is single-shot, so no listener
        // stays attached.
        firebaseDatabase.getReference().child("block").child(user.getUserId()).child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {

                            // Blocked users get the same refusal text as a recent rejection, so
                            // the two cases look alike to the sender.
                            Toast.makeText(context, getString(R.string.blocked_request), Toast.LENGTH_SHORT).show();
                        } else {

                            // reject/{them}/{me} is the dated record rejectRequest writes on the
                            // other user's side when they reject this user.
                            final DatabaseReference friendRejectRef = firebaseDatabase.getReference()
                                    .child("reject").child(user.getUserId()).child(userId);
                            friendRejectRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                    if (dataSnapshot.exists()) {

                                        User rejectedAt = dataSnapshot.getValue(User.class);
                                        long now = new Date().getTime();

                                        // 30 days in milliseconds: 24 * 3600 * 1000 * 30 =
                                        // 2,592,000,000, which exceeds the int range, so the L on
                                        // 3600 keeps the product in long arithmetic. Rejected 31
                                        // days ago gives 2,678,400,000, which is larger, so the
                                        // stale record is deleted and the request goes ahead; at
                                        // 10 days the toast refuses it.
                                        if (now - rejectedAt.getDate() > (24 * 3600L * 1000 * 30)) {

                                            friendRejectRef.removeValue();

                                            // Same choice as below: ask for an optional message,
                                            // or send with none when the user has turned the
                                            // question off.
                                            if (requestMessage) {

                                                showRequestMessageDialog(user);
                                            } else {

                                                sendRequest(user, "");
                                            }
                                        } else {

                                            Toast.makeText(context,
                                                    getString(R.string.blocked_request),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {

                                        if (requestMessage) {

                                            showRequestMessageDialog(user);
                                        } else {

                                            sendRequest(user, "");
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Sends a friend request and removes reject or block if present
     */
    private void sendRequest(final User user, String message) {

        // Precondition: myProfile must already be loaded by the info listener, because it is
        // mutated and written as the request body.
        String friendUserEmail = user.getEmail();
        String friendUserName = user.getName();
        String friendNamesFilter = user.getLowCaseName();
        String friendUserID = user.getUserId();

        final User userRequest;
        // The same myProfile object is reused for every send, so an empty message explicitly
        // clears any message left on it from an earlier request.
        if (message.isEmpty()) {

            myProfile.setMessage(null);
            if (user.getProfile_Image() != null) {

                String imageUrl = user.getProfile_Image();

                userRequest = new User(friendUserEmail, friendUserName,
                        friendNamesFilter, imageUrl);
            } else {

                userRequest = new User(friendUserEmail, friendUserName,
                        friendNamesFilter, null);
            }
        } else {

            // The message travels both ways: on myProfile into the recipient's Received entry and
            // on userRequest into this user's Sent entry.
            myProfile.setMessage(message);
            if (user.getProfile_Image() != null) {

                String imageUrl = user.getProfile_Image();

                userRequest = new User(friendUserEmail, friendUserName,
                        friendNamesFilter, imageUrl, message);
            } else {

                userRequest = new User(friendUserEmail, friendUserName,
                        friendNamesFilter, null, message);
            }
        }
        // The sender's profile goes into the recipient's Received node first; only after that is
        // the copy of the recipient written to this user's Sent node, which the Sent listener
        // mirrors into requestsSentKeyList.
        friendRef.child(friendUserID).child("FriendRequests").child("Received")
                .child(userId).setValue(myProfile).addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {

                requestsSentRef.child(friendUserID).setValue(userRequest);

                // Sending a request lifts any reject or block this user had placed on the
                // recipient, so the recipient shows up in this user's searches again.
                rejectRef.child(friendUserID).removeValue();
                blockRef.child(friendUserID).removeValue();

                // The callback can arrive after the fragment is detached, when the fragment's
                // getString would throw IllegalStateException, so the toast is shown only while
                // attached.
                if (context != null && isAdded()) {

                    Toast toast = Toast.makeText(context, getString(R.string.request_sent_success), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                fireBaseUserSearch(searchView.getQuery().toString());
            }
        });
    }

    /**
     * Shows an alert dialog with custom message option
     * <p>
     * OPTIONS: Yes, No, Do not ask again.
     */
    private void showRequestMessageDialog(final User user) {

        // This local view shadows the fragment's view field; it is the dialog's content inflated
        // from alert_invite.
        final View view = View.inflate(context, R.layout.alert_invite, null);

        final RadioGroup radioGroup = view.findViewById(R.id.inviteAlert_radioGroup);
        final EditText etMessage = view.findViewById(R.id.inviteAlert_etMessage);
        TextView tvCancel = view.findViewById(R.id.inviteAlert_tvCancel);
        TextView tvSend = view.findViewById(R.id.inviteAlert_tvSend);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.create();

        // show() builds and shows its own dialog; the returned instance is the one on screen, so
        // every dismiss call uses it.
        final AlertDialog alertDialog = builder.show();

        // listenes for changes on checked radio buttons
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Only Yes shows the message field; No and Do not ask hide it, since neither sends
                // text.
                if (checkedId == R.id.inviteAlert_rbYes) {
                    etMessage.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.inviteAlert_rbNo) {
                    etMessage.setVisibility(View.GONE);
                } else if (checkedId == R.id.inviteAlert_rbDoNotAsk) {
                    etMessage.setVisibility(View.GONE);
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        tvSend.setOnClickListener(v -> {

            // getCheckedRadioButtonId returns -1 when nothing is checked, which matches no branch,
            // so Send does nothing until an option is picked.
            int clickedId = radioGroup.getCheckedRadioButtonId();

            if (clickedId == R.id.inviteAlert_rbYes) {

                // An empty message is refused: an error icon appears and the field shakes. The
                // animation moves it between -30 and +30 pixels for 20 ms, reversing, and the 5
                // repeats make 6 passes, about 120 ms in all.
                if (!etMessage.getText().toString().equals("")) {

                    sendRequest(user, etMessage.getText().toString());
                    alertDialog.dismiss();
                } else {

                    etMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources
                            .getDrawable(context, R.drawable.ic_error_red_24dp), null);
                    Animation animation = new TranslateAnimation(-30, 30, 0, 0);
                    animation.setDuration(20);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(5);

                    etMessage.startAnimation(animation);
                }
            } else if (clickedId == R.id.inviteAlert_rbNo) {

                sendRequest(user, "");

                alertDialog.dismiss();
            } else if (clickedId == R.id.inviteAlert_rbDoNotAsk) {

                // Saved through Common.saveUserData under the same key initSharedPreferences
                // reads, and copied into requestMessage so later sends in this session skip the
                // dialog too.
                Common.saveUserData(context, context.getString(R.string.message_request_key), false);
                requestMessage = false;
                sendRequest(user, "");

                alertDialog.dismiss();
            }
        });
    }

    /**
     * Fetches user's friends.
     */
    private void fetchFriends() {

        // The listener first receives every existing child through onChildAdded, then live
        // additions, changes and removals.
        childEventListener = databaseReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // Entries without date_created are deleted and skipped. The deletion fires
                // onChildRemoved, which finds no key in the list and only re-checks the
                // empty-state text.
                if (!dataSnapshot.child("date_created").exists()){
                    // Removes friend entries without a creation date
                    databaseReference.child(dataSnapshot.getKey()).removeValue();
                    return;
                }

                if (tvNoFriends.getVisibility() == View.VISIBLE)
                    tvNoFriends.setVisibility(View.GONE);

                // The key is the friend's user id and is set on the object by hand, because
                // getValue does not fill it. Key and User are appended at the same index, and the
                // adapter is told about the last position.
                User user = dataSnapshot.getValue(User.class);
                String userKey = dataSnapshot.getKey();

                user.setUserId(userKey);
                friendsKeyList.add(userKey);
                listFriends.add(user);
                friendsAdapter.notifyItemInserted(listFriends.size() - 1);

                final User friend = user;

                // Per-friend listener on Users/{friend}/info that copies changed fields into this
                // user's copy under Friends. Those writes fire onChildChanged below, which
                // replaces the item in the list.
                DatabaseReference personalInfoRef = firebaseDatabase.getReference().child("Users")
                        .child(userKey).child("info");
                valueListeners.put(personalInfoRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot infoSnapshot) {

                        if (infoSnapshot.exists()) {

                            // The parent of the info node is Users/{friend}, so its key is the
                            // friend id. After an unfriend the listener detaches itself on its
                            // next event instead of writing stale fields back.
                            if (!friendsKeyList.contains(infoSnapshot.getRef().getParent().getKey())) {

                                personalInfoRef.removeEventListener(this);
                                return;
                            }

                            // Comparisons use the friend object captured when the entry was added;
                            // only its name is updated afterwards, so later image or lastSeen
                            // changes are compared against the first values.
                            User dbUser = infoSnapshot.getValue(User.class);
                            // The image is written when the copy has none or holds a different
                            // one; a null image in the info node never clears the copy.
                            if (friend.getProfile_Image() == null
                                    && dbUser.getProfile_Image() != null) {

                                dataSnapshot.child("profile_Image").getRef().setValue(dbUser.getProfile_Image());
                            } else if (friend.getProfile_Image() != null && dbUser.getProfile_Image() != null) {

                                if (!friend.getProfile_Image().equals(dbUser.getProfile_Image())) {

                                    dataSnapshot.child("profile_Image").getRef().setValue(dbUser.getProfile_Image());
                                }
                            }

                            // A differing name updates only name; a missing name fills both name
                            // and lowCaseName, the lowercase form used by local suggestions and
                            // the online search.
                            if (friend.getName() != null && dbUser.getName() != null) {

                                if (!friend.getName().equals(dbUser.getName())) {

                                    dataSnapshot.child("name").getRef().setValue(dbUser.getName());
                                }
                            } else if (friend.getName() == null && dbUser.getName() != null) {

                                dataSnapshot.child("name").getRef().setValue(dbUser.getName());
                                dataSnapshot.child("lowCaseName").getRef().setValue(dbUser.getName().toLowerCase());

                                friend.setName(dbUser.getName());
                            }

                            // In the second branch friend's lastSeen cannot be null, because the
                            // first condition failed while dbUser's lastSeen is set, so equals is
                            // reached only on a non-null value.
                            if (friend.getLastSeen() == null && dbUser.getLastSeen() != null) {

                                dataSnapshot.child("lastSeen").getRef().setValue(dbUser.getLastSeen());
                            } else if (dbUser.getLastSeen() != null && !friend.getLastSeen().equals(dbUser.getLastSeen())) {

                                dataSnapshot.child("lastSeen").getRef().setValue(dbUser.getLastSeen());
                            }

                            // Email is only filled in when missing, never overwritten.
                            if (friend.getEmail() == null && dbUser.getEmail() != null) {
                                dataSnapshot.child("email").getRef().setValue(dbUser.getEmail());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) { }
                }), personalInfoRef);

                // Every friend added also gets a listener on their newest story.
                getStory(userKey);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // Only friends already in the list are replaced; the key is set again because
                // getValue does not carry it, and the index taken from the key list keeps the
                // adapter position in step.
                if (friendsKeyList.contains(dataSnapshot.getKey())) {

                    String key = dataSnapshot.getKey();
                    User user = dataSnapshot.getValue(User.class);
                    assert user != null;
                    user.setUserId(key);

                    int pos = friendsKeyList.indexOf(key);
                    listFriends.set(pos, user);
                    friendsAdapter.notifyItemChanged(pos);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                String key = dataSnapshot.getKey();

                // Removal at the same index from both lists keeps them aligned. The search is run
                // again with the current query so results show the new relationship; an empty
                // query restores the friend adapter instead.
                if (friendsKeyList.contains(key)) {

                    int pos = friendsKeyList.indexOf(key);
                    listFriends.remove(pos);
                    friendsKeyList.remove(pos);

                    if (searchView != null)
                        fireBaseUserSearch(searchView.getQuery().toString());

                    friendsAdapter.notifyItemRemoved(pos);
                }

                // Runs for every removal, including entries that were skipped, so the empty text
                // appears once no friends are left.
                if (friendsKeyList.size() == 0) {

                    if (tvNoFriends.getVisibility() == View.GONE)
                        tvNoFriends.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Listens to the latest story of a friend and passes it to the drawer activity.
     */
    private void getStory(String storyFriendKey) {

        // limitToLast(1) keeps only the newest story in the window: when a newer one is added, the
        // previous child leaves the window and onChildRemoved fires for it, so the activity ends
        // up holding just the latest story of each friend.
        Query storyQuery = storiesDataRef.child(storyFriendKey).limitToLast(1);
        childListeners.put(storyQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // Entries that cannot be read as a Message or that have no type are deleted from
                // the database instead of being forwarded.
                Message msg = dataSnapshot.getValue(Message.class);
                if (msg != null && msg.getType() != null) {

                    msg.setMessage_key(dataSnapshot.getKey());
                    drawerActivity.addStory(msg);
                } else {

                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // A changed story is handed to addStory again with its key, under the same
                // validity check as an added one.
                Message msg = dataSnapshot.getValue(Message.class);
                if (msg != null && msg.getType() != null) {

                    msg.setMessage_key(dataSnapshot.getKey());
                    drawerActivity.addStory(msg);
                } else {

                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                // A removed child may not parse, so an empty Message carrying only the key is
                // passed; the key alone identifies the story to remove.
                Message msg = dataSnapshot.getValue(Message.class);
                if (msg == null) msg = new Message();
                msg.setMessage_key(dataSnapshot.getKey());
                drawerActivity.removeStory(msg);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }), storyQuery);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Every item is reported as handled by the return below, so selections never reach the
        // activity or other fragments; only the blocked entry does anything here.
        if (item.getItemId() == R.id.action_blocked) {
            if (userId != null) {

                startActivity(new Intent(context, BlockedActivity.class).putExtra("userId", userId));
            }
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_search, menu);
        // Get the SearchView and set the searchView configuration
        MenuItem searchItem = menu.findItem(R.id.action_search);
        menu.findItem(R.id.action_blocked).setVisible(true);

        // Read here rather than earlier because the flag acts on searchView, which exists only
        // from this point on.
        getExtras();
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(context.getString(R.string.search_friends));

        // Expands the search view once and resets the flag, so a later menu rebuild does not
        // expand it again.
        if (search) {

            searchView.setIconified(false);
            search = false;
        }

        buildSearchQuery();
    }

    /**
     * Sets up the close and query listeners of the search view.
     */
    private void buildSearchQuery() {

        searchView.setSubmitButtonEnabled(true);

        // Returning true means the close is handled here, so the mode flag, the button and the
        // collapse are all reset by hand.
        searchView.setOnCloseListener(() -> {
            isInSearchMode = false;
            setBtnAddFriends(false);
            searchView.onActionViewCollapsed();

            return true;
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // An empty submit returns to the friend list; any other text starts the online
                // search and shows a progress text until the checks finish.
                if (query.equals("")) {

                    rlSearchResults.setVisibility(View.GONE);
                    fireBaseUserSearch(query);
                    isInSearchMode = false;
                    setBtnAddFriends(false);
                } else {

                    rlSearchResults.setVisibility(View.VISIBLE);
                    tvNoResults.setVisibility(View.VISIBLE);
                    tvNoResults.setText(context.getString(R.string.searching_online, query));
                    pbLoadingResults.setVisibility(View.VISIBLE);
                    fireBaseUserSearch(query);

                    isInSearchMode = true;
                    setBtnAddFriends(true);
                }

                searchView.clearFocus();
                // Returning false leaves the default submit handling in place after the focus is
                // cleared.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing runs only a local prefix match over the friend list; the online search
                // runs on submit or when the no-results text is tapped.
                if (newText.equals("")) {

                    rlSearchResults.setVisibility(View.GONE);
                    // An empty query passed to fireBaseUserSearch restores the friend adapter,
                    // done only when actually leaving search mode.
                    if (isInSearchMode) {

                        isInSearchMode = false;
                        fireBaseUserSearch(newText);
                    }

                    setBtnAddFriends(false);
                } else {

                    isInSearchMode = true;
                    setBtnAddFriends(true);

                    rlSearchResults.setVisibility(View.VISIBLE);
                    tvNoResults.setVisibility(View.VISIBLE);
                    tvNoResults.setText(context.getString(R.string.search_in_progress));
                    pbLoadingResults.setVisibility(View.VISIBLE);

                    List<User> listSearchSuggestions = new ArrayList<>();

                    for (User user : listFriends) {

                        // Friends stored without lowCaseName get it derived from name on the
                        // shared list objects, so later passes find it already set.
                        if (user.getLowCaseName() == null && user.getName() != null) {
                            user.setLowCaseName(user.getName().toLowerCase());
                        }
                        // Prefix match on the lowercased text: typing "an" suggests Ana and Andre
                        // but not Diana.
                        if ((user.getLowCaseName() != null && user.getLowCaseName()
                                .startsWith(newText.toLowerCase()))) {

                            listSearchSuggestions.add(user);
                        }
                    }

                    if (listSearchSuggestions.size() != 0) {

                        tvNoResults.setVisibility(View.GONE);
                        pbLoadingResults.setVisibility(View.GONE);
                        // Matches switch the list to searchAdapter, which shows listSearch instead
                        // of the friend list.
                        rvFriendsList.setAdapter(searchAdapter);

                        for (User user : listSearchSuggestions) {

                            // Results are not cleared before this loop; both lists are cleared
                            // only when a suggested user is already listed. Typing "a" lists Ana
                            // and Andre; typing "an" then finds Ana listed, clears, adds Ana, and
                            // Andre follows, giving Ana, Andre again.
                            if (friendSearchKeyList.contains(user.getUserId())) {

                                listSearch.clear();
                                friendSearchKeyList.clear();
                                user.setUserId(user.getUserId());
                            }

                            // First matching label wins, in this order: self, friend, request
                            // received, request sent, otherwise addFriend.
                            if (user.getUserId().equals(userId)) {
                                user.setRelationship("self");
                            } else if (friendsKeyList.contains(user.getUserId())) {
                                user.setRelationship("friend");
                            } else if (requestsReceivedKeyList.contains(user.getUserId())) {
                                user.setRelationship("requestReceived");
                            } else if (requestsSentKeyList.contains(user.getUserId())) {
                                user.setRelationship("requestSent");
                            } else {
                                user.setRelationship("addFriend");
                            }

                            listSearch.add(user);
                            friendSearchKeyList.add(user.getUserId());
                            searchAdapter.notifyDataSetChanged();
                        }
                    } else {

                        // No local match: the text offers an online search for the typed query
                        // instead.
                        rlSearchResults.setVisibility(View.VISIBLE);
                        tvNoResults.setVisibility(View.VISIBLE);
                        tvNoResults.setText(context.getString(R.string.search_online, newText));
                        pbLoadingResults.setVisibility(View.GONE);

                        // Tapping the text resubmits the current query, which runs the online
                        // search through onQueryTextSubmit.
                        tvNoResults.setOnClickListener(view -> searchView.setQuery(searchView.getQuery(), true));
                    }
                }

                return false;
            }
        });
    }

    /**
     * Searches users online by name or e-mail, skipping blocked users.
     * An empty query shows the friend list again.
     */
    private void fireBaseUserSearch(String s) {

        // The query is lowercased before comparison, matching the lowCaseName field that local
        // suggestions also use.
        final String finalS = s.toLowerCase();
        if (!s.equals("")) {

            if (tvNoFriends.getVisibility() == View.VISIBLE)
                tvNoFriends.setVisibility(View.GONE);

            Query userSearchQuery;
            if (!s.contains("@"))
                userSearchQuery = searchReference.orderByChild("info/lowCaseName")
                        .startAt(finalS).endAt(finalS + "\uf8ff");
            else
                userSearchQuery = searchReference.orderByChild("info/email")
                        .startAt(finalS).endAt(finalS + "\uf8ff");

            userSearchQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // No match: the not-found text replaces the progress bar and old results are
                    // cleared.
                    if (!dataSnapshot.exists()) {

                        String finalS2 = context.getString(R.string.was_not_found, finalS);

                        pbLoadingResults.setVisibility(View.GONE);
                        tvNoResults.setText(finalS2);
                        tvNoResults.setVisibility(View.VISIBLE);

                        listSearch.clear();
                        friendSearchKeyList.clear();
                        searchAdapter.notifyDataSetChanged();
                    } else {

                        // Each found user needs up to three single reads before it is shown, so
                        // results arrive out of order. searchCount counts finished checks, and
                        // whichever check reaches totalChildren hides the progress bar and shows
                        // the count or the not-found text.
                        int totalChildren = (int) dataSnapshot.getChildrenCount();
                        searchCount = 0;
                        listSearch.clear();
                        friendSearchKeyList.clear();
                        searchAdapter.notifyDataSetChanged();

                        for (DataSnapshot ds : dataSnapshot.getChildren()) {

                            // This local userId is the found user's key and shadows the field; the
                            // signed-in user is reached as PersonalFriendsFragment.this.userId.
                            String userId = ds.getKey();

                            // First check: has the found user blocked this one? If so the user is
                            // skipped but still counted.
                            FirebaseDatabase.getInstance().getReference().child("block")
                                    .child(userId).child(PersonalFriendsFragment.this.userId)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {

                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            if (!dataSnapshot.exists()) {

                                                // Second check: has this user blocked the found
                                                // user? Same skip-and-count when a record exists.
                                                FirebaseDatabase.getInstance().getReference().child("block")
                                                        .child(PersonalFriendsFragment.this.userId)
                                                        .child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                        if (!dataSnapshot.exists()) {

                                                            // Third check: reject/{me}/{found} is the record
                                                            // this user wrote when rejecting them. Within 30
                                                            // days they stay hidden; after that the record is
                                                            // deleted and they are shown again. Rejected 40 days
                                                            // ago gives 3,456,000,000 ms, above the
                                                            // 2,592,000,000 limit, so the user is added.
                                                            final DatabaseReference userRejectRef = FirebaseDatabase
                                                                    .getInstance().getReference()
                                                                    .child("reject")
                                                                    .child(PersonalFriendsFragment.this.userId)
                                                                    .child(userId);
                                                            userRejectRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                                                    if (!dataSnapshot.exists()) {

                                                                        addUser(ds, userId);
                                                                    } else {

                                                                        User rejectedAt = dataSnapshot.getValue(User.class);
                                                                        long now = new Date().getTime();

                                                                        if (now - rejectedAt.getDate() > (24 * 3600L * 1000 * 30)) {

                                                                            userRejectRef.removeValue();
                                                                            addUser(ds, userId);
                                                                        }
                                                                    }

                                                                    // Counted on every branch of this read, whether the
                                                                    // user was added or hidden.
                                                                    searchCount++;
                                                                    if (searchCount == totalChildren) {
                                                                        pbLoadingResults.setVisibility(View.GONE);

                                                                        if (listSearch.isEmpty()) {

                                                                            showNoResults(finalS);
                                                                        } else {

                                                                            tvNoResults.setText(context.getString(R.string.found_int, listSearch.size()));
                                                                        }
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                }
                                                            });
                                                        } else {

                                                            // Counted here because this user blocked the found
                                                            // user, who is skipped.
                                                            searchCount++;
                                                            if (searchCount == totalChildren) {
                                                                pbLoadingResults.setVisibility(View.GONE);

                                                                if (listSearch.isEmpty()) {

                                                                    showNoResults(finalS);
                                                                } else {

                                                                    tvNoResults.setText(context.getString(R.string.found_int, listSearch.size()));
                                                                }
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    }
                                                });
                                            } else {

                                                // Counted here because the found user blocked this
                                                // one, who is skipped.
                                                searchCount++;
                                                if (searchCount == totalChildren) {
                                                    pbLoadingResults.setVisibility(View.GONE);

                                                    if (listSearch.isEmpty()) {

                                                        showNoResults(finalS);
                                                    } else {

                                                        tvNoResults.setText(context.getString(R.string.found_int, listSearch.size()));
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            // The search adapter is attached at once while the reads are still pending; addUser
            // fills it as each user passes the checks.
            rvFriendsList.setAdapter(searchAdapter);
        } else {

            // An empty query restores the friend adapter and shows the empty text if there are no
            // friends.
            listSearch.clear();

            rvFriendsList.setAdapter(friendsAdapter);
            if (friendsKeyList.size() == 0) {

                if (tvNoFriends.getVisibility() == View.GONE)
                    tvNoFriends.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the "not found" text and clears the search results.
     */
    private void showNoResults(String s) {

        // The query text is inserted into the not-found string through its format argument.
        String finalS2 = context.getString(R.string.was_not_found, s);

        tvNoResults.setText(finalS2);
        tvNoResults.setVisibility(View.VISIBLE);

        listSearch.clear();
        friendSearchKeyList.clear();
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a found user to the search results with its relationship to the current user.
     */
    private void addUser(final DataSnapshot ds, final String userId) {

        // Builds the user from the info child and sets its key as user id. The userId parameter is
        // the same key, as passed by fireBaseUserSearch.
        final User user = ds.child("info").getValue(User.class);
        // A user who is already listed clears both lists before being added again, so the list
        // then restarts with that user.
        if (!friendSearchKeyList.contains(ds.getKey())) {

            assert user != null;
            user.setUserId(ds.getKey());

            // First matching label wins, in this order: self, friend, request received, request
            // sent, otherwise addFriend. A user who is both a friend and in the received list is
            // labelled friend.
            if (PersonalFriendsFragment.this.userId.equals(ds.getKey())) {
                user.setRelationship("self");
            } else if (friendsKeyList.contains(ds.getKey())) {
                user.setRelationship("friend");
            } else if (requestsReceivedKeyList.contains(userId)) {
                user.setRelationship("requestReceived");
            } else if (requestsSentKeyList.contains(userId)) {
                user.setRelationship("requestSent");
            } else {
                user.setRelationship("addFriend");
            }
        } else {

            listSearch.clear();
            friendSearchKeyList.clear();

            assert user != null;
            user.setUserId(ds.getKey());

            if (PersonalFriendsFragment.this.userId.equals(ds.getKey())) {
                user.setRelationship("self");
            } else if (friendsKeyList.contains(userId)) {
                user.setRelationship("friend");
            } else if (requestsReceivedKeyList.contains(userId)) {
                user.setRelationship("requestReceived");
            } else if (requestsSentKeyList.contains(userId)) {
                user.setRelationship("requestSent");
            } else {
                user.setRelationship("addFriend");
            }
        }

        // Added in arrival order; notifyDataSetChanged refreshes the whole list because the clear
        // above may have emptied it.
        listSearch.add(user);
        friendSearchKeyList.add(ds.getKey());
        searchAdapter.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroyView() {

        // Each persistent listener is detached from the exact query it was added to, and both maps
        // are emptied so a rebuilt view starts with fresh registrations.
        for (Map.Entry<ValueEventListener, Query> entry : valueListeners.entrySet())
            entry.getValue().removeEventListener(entry.getKey());
        valueListeners.clear();
        for (Map.Entry<ChildEventListener, Query> entry : childListeners.entrySet())
            entry.getValue().removeEventListener(entry.getKey());
        childListeners.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // The friends listener is held in a field that outlives the view, so it is removed from
        // the Friends node here as well.
        if (childEventListener != null)
            databaseReference.removeEventListener(childEventListener);
        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop(){

        super.onStop();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
}
