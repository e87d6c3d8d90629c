/*
 * Shows the signed-in user's friends and group chats, plus a search that first filters the loaded
 * friends locally and can query all users online. Realtime Database listeners fill the paired
 * lists friends/friendIds and groupChats/groupIds, and each pair must stay aligned index by index.
 * onViewCreated sets up references, views, ads, groups, friends and request-id listeners in that
 * order, and onDestroyView detaches them, including those collected in listenerRemovals. Online
 * search hands off to SearchQueryListener and its check chain, which write back into
 * searchResults, searchResultIds and loadedCount. A purchase record decides whether a native ad is
 * loaded, either into its own view or as an entry in the group list.
 */
package app.chat.ui;

import adapters.FriendSearchAdapter;
import adapters.FriendsAdapter;
import adapters.GroupAdapter;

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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BlockedActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Purchase;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;

import app.chat.dialog.FriendActionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Fields without private are read and written directly by the listener classes in this package,
 * which update search state and the profile from their callbacks.
 */
public class PersonalFriendsFragment extends Fragment
{
    /**
     * Kept aligned with friendIds: row i of the friends adapter is the user whose id is
     * friendIds[i].
     */
    private List friends = new ArrayList();
    /**
     * Held so onDestroyView can detach it. Friend-info and story listeners are detached through
     * listenerRemovals instead.
     */
    private ChildEventListener friendsListener;
    private ValueEventListener receivedRequestsListener;
    private ValueEventListener sentRequestsListener;
    private DatabaseReference friendsRef;
    private DatabaseReference usersRef;
    private RecyclerView friendsRecyclerView;
    private DatabaseReference receivedRequestsRef;
    private DatabaseReference sentRequestsRef;
    private DatabaseReference searchRef;
    private DatabaseReference blockRef;
    private DatabaseReference storiesRef;
    private DatabaseReference purchaseRef;
    private TextView noFriendsText;
    private RelativeLayout searchResultsLayout;
    private DatabaseReference rejectRef;
    private Button addFriendsButton;
    private DatabaseReference groupRef;
    private DatabaseReference groupChatsRef;
    private RecyclerView groupsRecyclerView;
    private LinearLayout groupsLayout;
    private GroupAdapter groupAdapter;
    private final List groupChats = new ArrayList();
    /**
     * Kept aligned with groupChats. The string "ads" marks the slot that holds an ad entry, and
     * checkAdsPurchase looks it up to remove that entry.
     */
    private List groupIds = new ArrayList();

    private boolean adsRemoved;
    private NativeAdView nativeAdView;
    private View rootView;
    private DrawerActivity drawerActivity;
    /**
     * Taken from the container in onCreateView; the listener classes use it to look up strings.
     */
    Context context;
    /**
     * Null until onCreateOptionsMenu runs, which is why several callers check it first.
     */
    SearchView searchView;
    private boolean messageRequestsEnabled;
    /**
     * True while search results replace the friends list. It decides what the add-friends button
     * and an emptied query do.
     */
    private boolean searchActive;
    /**
     * One-shot flag from the "search" argument; it opens the search view when the menu is built.
     */
    private boolean startSearch;

    private FriendsAdapter friendsAdapter;

    /**
     * Package-visible so FriendActionCompleteListener can tell a friend from a non-friend.
     */
    List friendIds = new ArrayList();
    //Search Results
    List searchResults = new ArrayList();
    /**
     * Parallel to searchResults; addSearchResult uses it to spot a user who is already listed.
     */
    List searchResultIds = new ArrayList();
    FriendSearchAdapter searchAdapter;
    
    private List pendingRequests = new ArrayList();

    /**
     * Filled by requestIdsListener with the keys under FriendRequests/Received and used only for
     * the "requestReceived" label.
     */
    private List receivedRequestIds = new ArrayList();
    private List rejectedIds = new ArrayList();

    /**
     * Filled the same way from FriendRequests/Sent and used for the "requestSent" label.
     */
    private List sentRequestIds = new ArrayList();
    /**
     * Read when the fragment object is created. If it is null, initRefs falls back to other
     * sources.
     */
    String currentUserId = FirebaseAuth.getInstance().getUid();

    ProgressBar loadingProgress;
    TextView noResultsText;

    private List cachedList = new ArrayList();
    private ArrayList pendingResults = new ArrayList();

    /**
     * Set by FriendActionCompleteListener after a friend is blocked.
     */
    boolean unfriended = false;
    /**
     * Each loaded native ad stays here until it is destroyed in onDestroy, or when a purchase
     * removes the ads.
     */
    private final List nativeAds = new ArrayList();
    /**
     * Each entry detaches one listener added by loadFriend, setupGroups, listenMessages or
     * initViews. removeListeners runs the entries and then empties the list.
     */
    private final List<Runnable> listenerRemovals = new ArrayList<>();

    /**
     * Reset to 0 by SearchQueryListener for each online search. Each candidate's check chain adds
     * one, and the add that makes it equal the candidate total finishes the search display.
     */
    int loadedCount;

    /**
     * Written by ProfileLoadListener and FallbackProfileListener from the Users/{id}/info data.
     */
    User currentUser;
    FirebaseDatabase database;


    /**
     * Called by the search chain when every candidate has been counted and none was added.
     * Emptying both lists and notifying the adapter leaves the search list blank under the
     * not-found text.
     */
    final void showNotFound(String query){

        String msg = context.getString(R.string.was_not_found, query);
        noResultsText.setText(msg);
        noResultsText.setVisibility(VISIBLE);
        searchResults.clear();
        searchResultIds.clear();

        searchAdapter.notifyDataSetChanged();
    }

    final void addSearchResult( DataSnapshot ds, String userId){

        // The user data sits under the candidate's "info" child, and the snapshot key is the user
        // id.
        User um = ds.child("info").getValue(User.class);
        // Labels follow a fixed priority: self, then friend, then received request, then sent
        // request, else addFriend. For example, a user who is a friend and also in sentRequestIds
        // is labelled "friend".
        if(!searchResultIds.contains(ds.getKey())){
            um.setUserId(ds.getKey());

            if(currentUserId.equals(ds.getKey())){
                um.setRelationship("self");
            }else if(friendIds.contains(ds.getKey())){
                um.setRelationship("friend");
            }else if(receivedRequestIds.contains(userId)){
                um.setRelationship("requestReceived");
            }else if(sentRequestIds.contains(userId)){
                um.setRelationship("requestSent");
            }else{
                um.setRelationship("addFriend");
            }

        }else{
            // If the key is already listed, both lists are emptied first, so after the add below
            // the list holds only this user.
            searchResults.clear();
            searchResultIds.clear();
            um.setUserId(ds.getKey());

            if(currentUserId.equals(ds.getKey())){
                um.setRelationship("self");
            }else if(friendIds.contains(userId)){
                um.setRelationship("friend");
            }else if(receivedRequestIds.contains(userId)){
                um.setRelationship("requestReceived");
            }else if(sentRequestIds.contains(userId)){
                um.setRelationship("requestSent");
            }else{
                um.setRelationship("addFriend");
            }
        }

        // Both lists grow together, which keeps their positions aligned.
        searchResults.add(um);
        searchResultIds.add(ds.getKey());
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Close collapses the search view, submit runs the online query, and typing first filters the
     * loaded friends locally.
     */
    private void setupSearchView() {

        searchView.setSubmitButtonEnabled(true);
        // Returning true tells SearchView that the close was handled here.
        searchView.setOnCloseListener(() -> {

            closeSearch();
            return true;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // An empty submit hides the results panel and puts the friends adapter back
                // through searchUsers("").
                if(query.equals("")){
                    searchResultsLayout.setVisibility(GONE);
                    searchUsers(query);
                    searchActive = false;
                    updateSearchButton(false);
                }else{
                    // A non-empty submit shows a searching message and the progress bar; the
                    // search chain hides the progress once every candidate is counted.
                    searchResultsLayout.setVisibility(VISIBLE);
                    noResultsText.setVisibility(VISIBLE);
                    noResultsText.setText(context.getString(R.string.searching_online, query));
                    loadingProgress.setVisibility(VISIBLE);
                    searchUsers(query);
                    searchActive = true;
                    updateSearchButton(true);
                }
                searchView.clearFocus();
                // Returning false leaves SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                if (query.equals("")) {
                    searchResultsLayout.setVisibility(GONE);

                    // The restore runs only when a search was active, so repeated empty text does
                    // not reset the list each time.
                    if (searchActive){
                        searchActive = false;
                        searchUsers(query);
                    }

                    updateSearchButton(false);
                }else {
                    searchActive = true;
                    updateSearchButton(true);
                    searchResultsLayout.setVisibility(VISIBLE);
                    noResultsText.setVisibility(VISIBLE);
                    noResultsText.setText(context.getString(R.string.search_in_progress));
                    loadingProgress.setVisibility(VISIBLE);

                    // Local search does a prefix match on each loaded friend's lowercase name. A
                    // friend with only a name gets lowCaseName filled from it. For example, "Ana"
                    // becomes "ana", and typing "AN" is lowered to "an", which matches.
                    List localResults = new ArrayList();
                    for (User u : (List<User>) friends) {

                        if(u.getLowCaseName() == null && u.getName() != null) u.setLowCaseName(u.getName().toLowerCase());
                        if (u.getLowCaseName() != null && u.getLowCaseName().startsWith(query.toLowerCase())) {
                            localResults.add(u);
                        }
                    }
                    // Any local match is shown in the search adapter at once, without touching the
                    // database.
                    if (localResults.size() != 0) {
                        noResultsText.setVisibility(GONE);
                        loadingProgress.setVisibility(GONE);
                        friendsRecyclerView.setAdapter(searchAdapter);
                        for (User lr : (List<User>) localResults) {

                            // A match that is already listed empties both lists, as in
                            // addSearchResult, before it is labelled and added.
                            if (searchResultIds.contains(lr.getUserId())) {
                                searchResults.clear();
                                searchResultIds.clear();
                                lr.setUserId(lr.getUserId());
                            }
                            // Uses the same label priority as addSearchResult.
                            if (lr.getUserId().equals(currentUserId)) {
                                lr.setRelationship("self");
                            } else if (friendIds.contains(lr.getUserId())) {
                                lr.setRelationship("friend");
                            } else if (receivedRequestIds.contains(lr.getUserId())) {
                                lr.setRelationship("requestReceived");
                            } else if (sentRequestIds.contains(lr.getUserId())) {
                                lr.setRelationship("requestSent");
                            } else {
                                lr.setRelationship("addFriend");
                            }
                            searchResults.add(lr);
                            searchResultIds.add(lr.getUserId());
                            searchAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // With no local match, the text invites an online search, and tapping it
                        // resubmits the current query.
                        searchResultsLayout.setVisibility(VISIBLE);
                        noResultsText.setVisibility(VISIBLE);
                        noResultsText.setText(context.getString(R.string.search_online, query));
                        loadingProgress.setVisibility(GONE);
                        noResultsText.setOnClickListener(v -> retrySearch(v));
                    }
                }
                return false;
            }

            private void retrySearch(View v) {

                // Passing true submits the query, so onQueryTextSubmit runs with the text already
                // typed.
                searchView.setQuery(searchView.getQuery(), true);
            }
        });
    }

    /**
     * Runs the online lookup for a non-empty query and restores the friends list for an empty one.
     */
    final void searchUsers(String query) {

        // Names are matched against info/lowCaseName, so the query is lowered to match; email
        // queries go through the same lowering.
        query = query.toLowerCase();

        if ( !query.equals("")) {

            if(noFriendsText.getVisibility() == VISIBLE) noFriendsText.setVisibility(GONE);

            (query.contains("@") ? searchRef.orderByChild("info/email").startAt(query).endAt(query + '\uf8ff')
                    : searchRef.orderByChild("info/lowCaseName").startAt(query).endAt(query + '\uf8ff')).addListenerForSingleValueEvent(new SearchQueryListener(this, query));
            // The search adapter is shown at once, and SearchQueryListener fills it when the read
            // returns.
            friendsRecyclerView.setAdapter(searchAdapter);

        }else { // QUERY TEXT EMPTY; WE RESTORE DATABASE LIST

            // Clearing before swapping adapters drops any old search rows.
            searchResults.clear();
            searchResultIds.clear();
            friendsRecyclerView.setAdapter(friendsAdapter);
            // The empty-friends text shows again only when there are no friends.
            if(friendIds.size() == 0 && noFriendsText.getVisibility() == GONE) {

                noFriendsText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The "search" argument is removed once it is read, so rebuilding the menu later does not
     * expand the search view again.
     */
    private void readSearchArgument() {

        Bundle args = getArguments();

        if (args != null && args.containsKey("search")) {

            startSearch = args.getBoolean("search");
            args.remove("search");
        }
    }

    /**
     * Keeps a live listener on Users/{userId}/info for one friend and mirrors its data into
     * friends and friendIds.
     */
    private void loadFriend( String userId) {

        DatabaseReference dr = database.getReference().child("Users").child(userId).child("info");
        // The returned listener is kept so the removal entry below can detach it.
        ValueEventListener infoListener = dr.addValueEventListener(new ValueEventListener() {

            boolean initialized = false;
            @Override
            public void onDataChange(DataSnapshot ds) {

                if (ds.exists()) {

                    // The first callback always proceeds. Later callbacks stop listening once the
                    // friend has left friendIds, which happens when listenFriends removes the row.
                    if (initialized) {

                        if ( ! friendIds.contains(userId)) {

                            dr.removeEventListener(this);
                            return;
                        }
                    } else {
                        initialized = true;
                    }

                    User mFriend = ds.getValue(User.class);
                    if (mFriend != null) {

                        if(noFriendsText.getVisibility() == VISIBLE) noFriendsText.setVisibility(GONE);
                        mFriend.setUserId(userId);

                        // A known friend is replaced at its index, which keeps both lists aligned.
                        // A new friend is appended to both lists, and its latest story starts
                        // being watched.
                        if (friendIds.contains(userId)) {

                            int idx = friendIds.indexOf(userId);
                            friends.set(idx, mFriend);
                            friendsAdapter.notifyItemChanged(idx);

                        } else {
                            friendIds.add(userId);
                            friends.add(mFriend);
                            friendsAdapter.notifyItemInserted(friends.size() - 1);
                            listenMessages(userId);
                        }
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        // Registered so onDestroyView can detach it.
        listenerRemovals.add(() -> dr.removeEventListener(infoListener));
    }

    /**
     * Shows the user's groups in a horizontal list and keeps them in step with Group/{user id}.
     */
    private void setupGroups() {

        groupAdapter = new GroupAdapter(groupChats, context, new GroupAdapter.GroupClickListener() {
            @Override
            public void onGroupClick(int position, View v, GroupChat gc) {

                // The tapped GroupChat is passed whole as the "GroupChat" extra.
                startActivity(new Intent(context, GroupChatActivity.class).putExtra("GroupChat", gc));
            }
        });

        groupsRecyclerView = rootView.findViewById(R.id.friends_rvGroups);
        groupsLayout = rootView.findViewById(R.id.fragmentPersonalFriends_llGroups);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        groupsRecyclerView.setLayoutManager(layoutManager);
        groupsRecyclerView.setHasFixedSize(false);
        groupsRecyclerView.setAdapter(groupAdapter);

        ChildEventListener groupListener = groupRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // The groups panel becomes visible with the first group.
                if (groupsLayout.getVisibility() == GONE) groupsLayout.setVisibility(VISIBLE);
                String groupId = dataSnapshot.getKey();
                if (groupId != null) loadGroup(groupId);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                String groupId = dataSnapshot.getKey();
                if (groupId != null){
                    // Removal takes the same index from both lists, so their positions stay
                    // aligned.
                    if(groupIds.contains(groupId)){
                        int idx = groupIds.indexOf(groupId);
                        groupIds.remove(groupId);
                        groupChats.remove(idx);
                        groupAdapter.notifyItemRemoved(idx);
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        // The local copy pins the ref this listener was added to, even if initRefs later assigns a
        // new groupRef.
        DatabaseReference groupListenerRef = groupRef;
        listenerRemovals.add(() -> groupListenerRef.removeEventListener(groupListener));
    }

    /**
     * Requests one native ad. With inList set, the ad becomes an entry in the group list;
     * otherwise it fills the standalone nativeAdView.
     */
    private void loadNativeAd(boolean inList) {

        try {
            List testDeviceIds = Arrays.asList("38F8737E020E95DACAC29A16C5A39025");
            // Test device ids are registered before the request is made.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());
            AdLoader adLoader = new AdLoader.Builder(context, getString(R.string.ad_native_contact))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {

                            // An ad that arrives after the activity has started finishing is
                            // destroyed and not shown.
                            if(drawerActivity.isFinishing()){
                                nativeAd.destroy();
                                return;
                            }

                            if(inList){

                                GroupChat gc = new GroupChat();
                                gc.setNativeAd(nativeAd);
                                //Always the third item
                                groupChats.add(2, gc);
                                // The "ads" marker goes into groupIds at the same index, keeping
                                // the two lists aligned. List.add(2, …) needs at least two
                                // entries, and loadGroup asks for an in-list ad only when groupIds
                                // reaches two.
                                groupIds.add(2, "ads");
                                groupAdapter.notifyItemInserted(2);

                            }else{

                                // The views are registered with the NativeAdView before
                                // setNativeAd, so the SDK knows which view shows which asset.
                                TextView headlineView = nativeAdView.findViewById(R.id.ad_tvHeadline);
                                TextView bodyView = nativeAdView.findViewById(R.id.ad_tvBody);
                                ImageView iconView = nativeAdView.findViewById(R.id.ad_ivIcon);
                                ImageButton cta = nativeAdView.findViewById(R.id.ad_ibAction);
                                nativeAdView.setHeadlineView(headlineView);
                                nativeAdView.setBodyView(bodyView);
                                nativeAdView.setImageView(iconView);
                                nativeAdView.setCallToActionView(cta);
                                headlineView.setText(nativeAd.getHeadline());
                                bodyView.setText(nativeAd.getBody());

                                if(!nativeAd.getImages().isEmpty()){

                                    // Only the first image is used, drawn with 8-pixel rounded
                                    // corners.
                                    Glide.with(context).load(nativeAd.getImages().get(0).getDrawable()).transform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(8)).into(iconView);
                                }

                                iconView.setVisibility(VISIBLE);
                                // The call-to-action text goes into the button's content
                                // description, because an ImageButton shows no text.
                                cta.setContentDescription(nativeAd.getCallToAction());
                                cta.setVisibility(VISIBLE);

                                nativeAdView.setVisibility(VISIBLE);
                                nativeAdView.setNativeAd(nativeAd);
                            }

                            // Each shown ad is kept so it can be destroyed later.
                            nativeAds.add(nativeAd);

                        }
                    }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {

                    super.onAdFailedToLoad(error);
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

            // The second argument asks for a single ad.
            adLoader.loadAds(new AdRequest.Builder().build(), 1);

        }catch(OutOfMemoryError e){
            // An OutOfMemoryError while building the request is reported with a toast instead of
            // ending the app.
            Toast.makeText(context, getString(R.string.error_low_memory), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds every database reference from currentUserId. It must run before initViews, which
     * reads database.
     */
    private void initRefs() {

        // If the auth id was null when the fragment was created, AppUtils supplies one; an empty
        // result falls back to FirebaseAuth again.
        if (currentUserId == null) {

            currentUserId = AppUtils.getUserId(context);

            if(currentUserId.isEmpty()) currentUserId = FirebaseAuth.getInstance().getUid();
        }

        database = FirebaseDatabase.getInstance();

        friendsRef = database.getReference().child("Users").child(currentUserId).child("Friends");
        usersRef = database.getReference().child("Users");
        receivedRequestsRef = database.getReference().child("Users").child(currentUserId).child("FriendRequests").child("Received");
        sentRequestsRef = database.getReference().child("Users").child(currentUserId).child("FriendRequests").child("Sent");
        // Search reads the whole Users node, and each candidate's data sits under its info child.
        searchRef = usersRef;
        blockRef = database.getReference().child("block").child(currentUserId);
        storiesRef = database.getReference().child("Stories");
        rejectRef = database.getReference().child("reject").child(currentUserId);

        groupRef =  database.getReference().child("Group").child(currentUserId);
        groupChatsRef = database.getReference().child("GroupChats");
    }

    /**
     * Opens FriendActionDialog. Its callback reruns the open search according to action.
     */
    private void showFriendDialog(ReportType action, FriendStatus status, User friend) {

        FriendActionDialog.newInstance(currentUserId, friend.getUserId(), status, friend, createFriendActionCallback(action, status, friend.getUserId())).show(getChildFragmentManager(), "dialog");
    }

    private void loadMessageRequestPref() {

        // The value defaults to true when the preference has never been set.
        messageRequestsEnabled = requireActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(context.getString(R.string.message_request_key), true);
    }

    /**
     * Fields outlive the view, so every list is emptied here before the listeners refill them;
     * otherwise a recreated view would show each friend and group twice.
     */
    private void initViews() {

        friends.clear();
        friendIds.clear();
        searchResults.clear();
        searchResultIds.clear();
        pendingRequests.clear();

        receivedRequestIds.clear();
        rejectedIds.clear();
        sentRequestIds.clear();
        groupChats.clear();
        groupIds.clear();

        nativeAdView = rootView.findViewById(R.id.friends_inNativeAd);
        
        noResultsText = rootView.findViewById(R.id.fragmentPersonalFriends_tvNoResults);
        noFriendsText = rootView.findViewById(R.id.personalFriends_tvNoFriends);
        searchResultsLayout = rootView.findViewById(R.id.fragmentPersonalFriends_rlSearchResults);
        loadingProgress = rootView.findViewById(R.id.fragmentPersonalFriends_pbLoadingResults);
        addFriendsButton = rootView.findViewById(R.id.fragmentPersonalFriends_btnAddFriends);

        // Each adapter wraps a live list, so changes to friends or searchResults appear after a
        // notify call.
        friendsAdapter = new FriendsAdapter(friends, this);
        // Row actions map to dialog kinds: cancel to CANCEL with PENDING, unfriend to REMOVE with
        // FRIEND, accept to RESOLVE, and send to ADD with UNKNOWN. Block opens its own confirm
        // dialog.
        searchAdapter = new FriendSearchAdapter(searchResults, new FriendSearchAdapter.FriendActionListener() {
            @Override
            public void cancelRequest(User user) {

                showFriendDialog(ReportType.CANCEL, FriendStatus.PENDING, user);
            }

            @Override
            public void unfriend(User user) {
                
                showFriendDialog(ReportType.REMOVE, FriendStatus.FRIEND, user);
            }

            @Override
            public void blockUser(User user) {

                showBlockDialog(user);
            }

            @Override
            public void acceptRequest(User user) {

                showFriendDialog(ReportType.RESOLVE, FriendStatus.RESOLVE, user);
            }

            @Override
            public void sendRequest(User user) {

                showFriendDialog(ReportType.ADD, FriendStatus.UNKNOWN, user);
            }
        });

        friendsRecyclerView =  rootView.findViewById(R.id.fragmentPersonalFriends_lstFriends);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(false);
        friendsRecyclerView.setLayoutManager(layoutManager);
        friendsRecyclerView.setAdapter(friendsAdapter);

        // The current user's profile is watched live through ProfileLoadListener, which sets
        // currentUser.
        DatabaseReference currentUserRef = database.getReference().child("Users").child(currentUserId).child("info");

        ValueEventListener profileListener = currentUserRef.addValueEventListener(new ProfileLoadListener(this, currentUserRef));
        listenerRemovals.add(() -> currentUserRef.removeEventListener(profileListener));

    }

    /**
     * Collapses the search view and resets the search state; the true result is passed back to the
     * close listener.
     */
    private boolean closeSearch() {

        searchView.onActionViewCollapsed();
        searchActive = false;
        updateSearchButton(false);
        return true;
    }

    /**
     * Writes a block record at block/{current user}/{userId} holding the blocked user's name,
     * their image and the current time in milliseconds. FriendActionCompleteListener follows up
     * once the write finishes.
     */
    private void blockUser(String name, User user, String userId, DialogInterface dialog, int which) {

        User me = new User();
        me.setName(name);
        me.setDate(new Date().getTime());
        me.setProfile_Image(user.getProfile_Image());

        blockRef.child(userId).setValue(me).addOnCompleteListener(new FriendActionCompleteListener(PersonalFriendsFragment.this, user));
    }

    /**
     * Watches cmPro/{user id} in a separate database instance to decide whether ads are shown; b
     * is passed on to loadNativeAd as inList.
     */
    private void checkAdsPurchase(boolean b) {

        purchaseRef = FirebaseDatabase.getInstance("https://project-db.example/").getReference().child("cmPro").child(currentUserId);

        purchaseRef.addValueEventListener(new ValueEventListener() {

            // Each call creates a new listener, and each listener has its own flag.
            boolean firstTime = true;

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if(snapshot.exists()){

                    Purchase prc = snapshot.getValue(Purchase.class);
                    if(prc != null){
                        if(!prc.isAdded() && firstTime){
                            //Not purchased: load the ad only on the first callback
                            firstTime = false;
                            loadNativeAd(b);
                            adsRemoved = false;
                        }else{
                            // This branch runs when the record is marked added, or on any later
                            // callback once firstTime is false. It hides the standalone ad, takes
                            // the "ads" entry out of both group lists at one index, and destroys
                            // every held ad.
                            adsRemoved = true;
                            nativeAdView.setVisibility(GONE);
                            if(groupIds.contains("ads")){

                                int idx = groupIds.indexOf("ads");
                                groupChats.remove(idx);
                                groupIds.remove(idx);
                                groupAdapter.notifyItemRemoved(idx);
                            }

                            for(NativeAd ad : (List<NativeAd>) nativeAds){
                                ad.destroy();
                            }
                            nativeAds.clear();
                        }
                    }
                }else{
                    // A missing record counts as not purchased and loads an ad.
                    firstTime = false;
                    adsRemoved = false;
                    loadNativeAd(b);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Switches the add-friends button between its cancel-search look and its add-friend look.
     */
    private void updateSearchButton(boolean isSearching) {

        if(isSearching){

            addFriendsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_cancel_white), null);
            addFriendsButton.setText(context.getString(R.string.cancel_search));
        }else{
            addFriendsButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(context, R.drawable.ic_person_add_white_24dp), null);
            addFriendsButton.setText(context.getString(R.string.add_friend));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // searchView only exists from this point on, so the search setup all happens here.
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem blocked = menu.findItem(R.id.action_blocked);
        // The blocked item is always shown.
        blocked.setVisible(true);

        // Must run before the startSearch test below.
        readSearchArgument();

        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(context.getString(R.string.search_friends));

        if (startSearch) {
            // setIconified(false) expands the search view, as the argument asked.
            searchView.setIconified(false);
            startSearch = false;
        }

        // Listeners are attached only after searchView is assigned.
        setupSearchView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_personal_friends, container, false);
        // Without this call the fragment would not receive onCreateOptionsMenu.
        setHasOptionsMenu(true);
        
        // If container is null, context keeps its old value.
        if(container != null){
            context = container.getContext();
        }

        // The cast assumes that context is a DrawerActivity; stories and the finishing check go
        // through it.
        drawerActivity = (DrawerActivity) context;

        return rootView;
    }

    /**
     * Destroys the native ads held in nativeAds.
     */
    @Override
    public void onDestroy() {

        if(nativeAds.size() > 0){

            for(NativeAd ad : (List<NativeAd>) nativeAds){
                ad.destroy();
            }
        }

        super.onDestroy();
    }

    /**
     * Removes the friends and request listeners and the ones in listenerRemovals; onViewCreated
     * adds them again.
     */
    @Override
    public void onDestroyView() {

        if (friendsListener != null) {

            friendsRef.removeEventListener(friendsListener);
        }

        // The sent-requests listener is added together with the received one in onViewCreated, so
        // one null check covers both.
        if (receivedRequestsListener != null) {

            receivedRequestsRef.removeEventListener(receivedRequestsListener);
            sentRequestsRef.removeEventListener(sentRequestsListener);
        }

        removeListeners();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens BlockedActivity only when a user id is known; every item is reported as handled.
        if(item.getItemId() == R.id.action_blocked && currentUserId != null) startActivity(new Intent(context, BlockedActivity.class).putExtra("userId", currentUserId));
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Order matters here. References come before views, because initViews reads database and
        // currentUserId. Views come before groups and friends, because their listeners use the
        // adapters and text views.
        initRefs();
        initViews();
        checkAdsPurchase(false);
        loadMessageRequestPref();
        setupGroups();
        listenFriends();
        // Both listeners are stored so onDestroyView can detach them.
        receivedRequestsListener = receivedRequestsRef.addValueEventListener(requestIdsListener(receivedRequestIds));
        sentRequestsListener = sentRequestsRef.addValueEventListener(requestIdsListener(sentRequestIds));
        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks before the menu is built do nothing.
                if(searchView != null) {

                    // While a search is active, the button cancels it: the friends list comes back
                    // and the search view collapses. Otherwise the button opens the search view.
                    if (searchActive){
                        searchActive = false;
                        searchUsers("");
                        searchView.setIconified(true);
                        searchView.onActionViewCollapsed();
                        searchView.clearFocus();
                    }else{

                        searchView.setIconified(false);
                    }
                }
            }
        });
    }

    /**
     * Asks for confirmation using the user's name; only the positive button writes the block.
     */
    public void showBlockDialog(User u) {

        String userId = u.getUserId();
        String friend_name = u.getName();
        String setShow = context.getString(R.string.block_message, friend_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.block_dialog));
        builder.setMessage(setShow);
        builder.setPositiveButton(context.getString(R.string.block), (dialog, which) -> blockUser(friend_name, u, userId, dialog, which));
        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
        builder.create();
        builder.show();
    }

    /**
     * Keeps the given list to the keys of a requests node (received or sent), which label the
     * search results, and reruns the open query so the labels follow.
     */
    private ValueEventListener requestIdsListener(List ids) {

        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                ids.clear();
                for (DataSnapshot request : snapshot.getChildren()) ids.add(request.getKey());
                // Labels depend on these ids, so an open search is rerun; with an empty query this
                // just restores the friends list.
                if(searchView != null) searchUsers(searchView.getQuery().toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };
    }

    /**
     * friendsListener is kept so onDestroyView can remove it. Each added child loads that friend's
     * profile. A removed child drops the row from both lists at the same index.
     */
    private void listenFriends() {

        friendsListener = friendsRef.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                String friendId = dataSnapshot.getKey();
                if (friendId != null) loadFriend(friendId);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot s) {

                String friendId = s.getKey();
                if(friendIds.contains(friendId)){

                    // Removing the same index from both lists keeps them aligned. Once an id is
                    // gone from friendIds, that friend's info listener detaches at its next
                    // change.
                    int idx = friendIds.indexOf(friendId);
                    friends.remove(idx);
                    friendIds.remove(idx);
                    // The search reruns before the adapter is notified, so rows no longer carry
                    // the "friend" label.
                    if(searchView != null) searchUsers(searchView.getQuery().toString());
                    friendsAdapter.notifyItemRemoved(idx);
                }

                // The empty text appears once the last friend is removed.
                if(friendIds.size() == 0 && noFriendsText.getVisibility() == GONE) {

                    noFriendsText.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Reads one group's info once and appends it to both group lists.
     */
    private void loadGroup(String groupId) {

        groupChatsRef.child(groupId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    GroupChat gc = dataSnapshot.getValue(GroupChat.class);
                    if (gc != null) {
                        gc.setGroupId(groupId);
                        groupChats.add(gc);
                        groupIds.add(groupId);
                        groupAdapter.notifyItemInserted(groupChats.size() - 1);

                        // The ad check fires when the second group arrives and fewer than two ads
                        // are held. For example, after groups A and B load, groupIds has size 2,
                        // and an ad may go in at index 2 after them. After that, groupIds holds 3
                        // entries, so later groups do not ask again.
                        if (nativeAds.size() < 2 && groupIds.size() == 2) checkAdsPurchase(true);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    private void listenMessages(String friendId) {

        // limitToLast(1) means only the newest child under Stories/{friendId} is watched and
        // forwarded to the activity's story list.
        Query storiesQuery = storiesRef.child(friendId).limitToLast(1);
        ChildEventListener storyListener = storiesQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Message msg = dataSnapshot.getValue(Message.class);
                // A story without a type is deleted from the database instead of being shown.
                if (msg != null && msg.getType() != null) {
                    msg.setMessage_key(dataSnapshot.getKey());
                    drawerActivity.addStory(msg);
                } else {
                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                Message msg = dataSnapshot.getValue(Message.class);
                if (msg != null && msg.getType() != null) {
                    msg.setMessage_key(dataSnapshot.getKey());
                    drawerActivity.addStory(msg);
                } else {
                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                Message msg = dataSnapshot.getValue(Message.class);
                // A removed child whose value reads as null still passes its key to removeStory,
                // inside an empty Message.
                if(msg == null) msg = new Message();
                msg.setMessage_key(dataSnapshot.getKey());
                drawerActivity.removeStory(msg);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        // Registered so onDestroyView can detach it.
        listenerRemovals.add(() -> storiesQuery.removeEventListener(storyListener));
    }

    /**
     * Clearing after running keeps the next onDestroyView from detaching the same listeners again.
     */
    private void removeListeners() {

        for (Runnable removal : listenerRemovals) removal.run();
        listenerRemovals.clear();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {

        dialog.dismiss();
    }


    /**
     * Reruns the open search after a successful dialog action so the labels match: always for
     * REMOVE, CANCEL and ADD, and for RESOLVE unless the dialog reported ADD. For example, RESOLVE
     * with a null report reruns the search, while RESOLVE with report ADD does not.
     */
    private ActionCallback createFriendActionCallback(ReportType action, FriendStatus status, String userId){

        return new ActionCallback(){

            @Override
            public void onSuccess(String targetId, ReportType report) {

                if(action == ReportType.REMOVE || action == ReportType.CANCEL){

                    searchUsers(searchView.getQuery().toString());
                }else if(action == ReportType.RESOLVE){

                    if(report != null){

                        if(report != ReportType.ADD) searchUsers(searchView.getQuery().toString());
                    }else{
                        searchUsers(searchView.getQuery().toString());
                    }

                }else if(action == ReportType.ADD){

                    searchUsers(searchView.getQuery().toString());
                }
            }

            // Dismissal changes nothing here.
            @Override
            public void onDismiss(String targetId, ReportType report) {


            }
        };
    }


    @Override
    public void onStart(){

        super.onStart();
    }


    @Override
    public void onStop(){

        super.onStop();
    }

    /**
     * Opens the same remove dialog as the unfriend action on a search row; it is public so code
     * holding the fragment can call it.
     */
    public void removeFriend(User friend) {

        showFriendDialog(ReportType.REMOVE, FriendStatus.FRIEND, friend);
    }
}
