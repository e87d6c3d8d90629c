/*
 * Lets the signed-in user pick people from their friends list or from a name or email search, and
 * then writes them as DJs or administrators of a radio station or as members of a group chat.
 * Intent extras fix the mode at creation, and that mode decides the database paths, the title and
 * the button action. A child listener fills recruitedList with everyone already in the target
 * list, and friends are left out against it. Taps from the adapters toggle users in the parallel
 * selection lists. Pressing Add then starts one database write chain for each selected user and
 * closes the screen.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.adapters.ProfileSelectionAdapter;
import app.zenteno.com.chatmurcianys.adapters.RemovePersonAdapter;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.User;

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
import java.util.List;
import java.util.Objects;

/**
 * Screen shared by three add flows: addParticipants takes precedence, and otherwise addAdmin picks
 * administrators over DJs. The adapters call back into the public methods isRecruited,
 * manageDJSelections and removeSelection.
 */
public class AddDJActivity extends AppCompatActivity {

    private static final String TAG = "AddDJActivity";

    //Variables
    private RelativeLayout rlSearchLoading;
    private LinearLayout llAddingMessage;
    private ProgressBar progressBar;
    private TextView tvSearchResults, tvRemoveInstructions, tvAddInstructions;
    private SearchView searchView;

    //Adapters
    private ProfileSelectionAdapter friendsAdapter, searchAdapter;
    private RemovePersonAdapter removePersonAdapter;

    //RecyclerViews
    private RecyclerView rvSelection, rvFriends;

    //Variables
    private boolean isInSearchMode, isRemoveInstructionVisible = false, isAddInstructionVisible = true, addAdmin = false,
            addParticipants = false;
    /**
     * Only the fields for the active mode are filled. groupId and the other group fields are set
     * only when adding participants, and radioId and radioName only otherwise. userId is the
     * signed-in user's uid.
     */
    private String radioId, radioName, userId, groupImage, creatorName, groupName, groupId, groupEmail, groupDescription;

    //Lists
    private List<User> friendsList = new ArrayList<>(), searchList = new ArrayList<>(), selectionList = new ArrayList<>();
    /**
     * Each key list runs in parallel with the User list declared beside it. Index i of
     * selectionKeyList is the uid of selectionList.get(i), and removals rely on that to delete
     * both entries at the same position.
     */
    private ArrayList<String> friendsKeyList = new ArrayList<>(), searchKeyList = new ArrayList<>(),
            selectionKeyList = new ArrayList<>();
    /**
     * Uids already in the target node (members, DJs or Administrators). It is filled in the
     * background by the child listener on presentersDataRef and never shrinks while the screen is
     * open.
     */
    private ArrayList<String> recruitedList = new ArrayList<>();

    //Buttons
    private Button btnCancel, btnAdd;

    //Database References
    private DatabaseReference friendsDataRef, presentersDataRef, searchReference, userDataRef, groupRef;

    /**
     * Use the recruitedList to determine if a particular user is recruited.
     * @param userId: The user id of the user in question.
     * @return: Return true is recruited, and false if they are not.
     */
    public boolean isRecruited(String userId){

        // The answer reflects only the keys the presenters listener has delivered so far. Early
        // calls can report false for someone who is in fact already listed.
        if(recruitedList.contains(userId))
            return true;
        else
            return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The SearchView exists only once the menu is inflated. This is why the search listeners
        // are installed here and not in onCreate, which runs earlier and has already created the
        // views those listeners touch.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem search = menu.findItem(R.id.action_search);
        searchView = (SearchView) search.getActionView();
        searchView.setQueryHint(getString(R.string.search));
        buildSearchQuery();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The Up arrow goes through onBackPressed, so it too closes an open search before
            // leaving the screen.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // isInSearchMode is set only by a non-empty submitted query, so searchView has been
        // created whenever it is dereferenced here. An expanded search view is collapsed first,
        // and a second back press leaves.
        if (isInSearchMode){
            if (!searchView.isIconified()){
                cancelSearch();
            }else{
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }

    private void buildSearchQuery(){
        // Searches run only on submit, and onQueryTextChange ignores typing.
        searchView.setSubmitButtonEnabled(true);

        //Listener when user submit a query.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit goes through fireBaseUserSearch too, whose empty branch clears
                // searchList and puts friendsAdapter back on the list.
                if (query.isEmpty()){
                    rlSearchLoading.setVisibility(View.GONE);
                    fireBaseUserSearch(query);
                    isInSearchMode = false;
                }else{
                    // Shows the loading area with the spinner and hides any earlier "not found"
                    // text until the query callback replaces them.
                    rlSearchLoading.setVisibility(View.VISIBLE);
                    tvSearchResults.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    fireBaseUserSearch(query);
                    isInSearchMode = true;
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        //When the search view gains or loses focus.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both instruction texts are hidden while the search field has focus. On losing
                // focus, only the remove hint returns, and only if a selection had already made it
                // visible.
                if (hasFocus){
                    tvAddInstructions.setVisibility(View.GONE);
                    tvRemoveInstructions.setVisibility(View.GONE);
                }else{
                    if (isRemoveInstructionVisible)
                        tvRemoveInstructions.setVisibility(View.VISIBLE);

                }
            }
        });

        //When the search view closes.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search puts the friends list back in the shared RecyclerView.
                // Returning false lets SearchView finish its own close handling.
                rvFriends.setAdapter(friendsAdapter);
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dj);
        ActionBar actionBar = getSupportActionBar();
        // Requires the theme to supply an action bar; without one requireNonNull throws here.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        // The order matters. getExtras sets the mode flags and ids that initializeDatabases uses
        // to build paths, initializeDatabases sets userId, and initializeViews passes userId to
        // the adapters. fetchFriends comes last because its callbacks insert into friendsAdapter.
        getExtras();
        initializeDatabases();
        initializeViews();
        fetchFriends();
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode priority matches getExtras: participants first, then DJs unless addAdmin is
                // set, in which case administrators. Each add method is handed the live
                // selectionList.
                if (addParticipants)
                    addNewParticipants(selectionList);
                else{
                    if (!addAdmin)
                        addNewDJs(selectionList);
                    else
                        addNewAdmins(selectionList);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first makes onBackPressed leave the screen at once, even while
                // a search is open.
                isInSearchMode = false;
                onBackPressed();
            }
        });
    }

    private void fetchFriends(){
        // Reads the signed-in user's Friends node once. Each friend is shown unless their key is
        // already in recruitedList when this callback runs.
        friendsDataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    for (DataSnapshot friends: snapshot.getChildren()){
                        final User friend = friends.getValue(User.class);
                        final String key = friends.getKey();
                        if(!recruitedList.contains(key)) {
                            // Participant mode ignores the copy stored under Friends. It loads
                            // each friend's Users/<key>/info and adds them only if they are still
                            // not recruited and their group value is not 2. These per-friend reads
                            // finish in any order, so rows are appended in completion order.
                            if (addParticipants){
                                DatabaseReference personalRef = userDataRef.child(key).child("info");
                                personalRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        User user = snapshot.getValue(User.class);
                                        if (!recruitedList.contains(key) && user.getGroup() != 2){
                                            user.setUserId(key);
                                            friendsKeyList.add(key);
                                            friendsList.add(user);
                                            friendsAdapter.notifyItemInserted(friendsList.size()-1);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });

                            }else{
                                // In DJ and admin modes, the User stored under Friends is shown
                                // directly, with its key set as userId so that selection and the
                                // later writes can address it.
                                friend.setUserId(key);
                                friendsKeyList.add(key);
                                friendsList.add(friend);
                                friendsAdapter.notifyItemInserted(friendsList.size()-1);
                            }
                        }
                    }
                }

                // Outside admin mode, the signed-in user is also offered, so they can add
                // themselves as a DJ or participant. Their own info is inserted at index 0 of both
                // friend lists, and the list scrolls up to show it.
                if (!addAdmin){
                    DatabaseReference userProfileRef = FirebaseDatabase.getInstance().getReference()
                            .child("Users").child(userId).child("info");
                    userProfileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()){
                                User user = snapshot.getValue(User.class);
                                String key = userId;
                                if(!recruitedList.contains(key)) {
                                    user.setUserId(key);
                                    friendsKeyList.add(0, key);
                                    friendsList.add(0, user);
                                    friendsAdapter.notifyItemInserted(0);
                                    rvFriends.scrollToPosition(0);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void initializeViews(){
        rlSearchLoading = findViewById(R.id.addDj_rlSearchResults);
        llAddingMessage = findViewById(R.id.addDj_llAddingMessage);
        tvSearchResults = findViewById(R.id.addDj_tvNoResults);
        tvRemoveInstructions = findViewById(R.id.addDj_tvRemoveInstructions);
        tvAddInstructions = findViewById(R.id.addDj_tvAddInstructions);
        rvSelection = findViewById(R.id.addDj_rvSelectionList);
        rvFriends = findViewById(R.id.addDj_rvFriends);
        btnCancel = findViewById(R.id.addDj_btnCancel);
        btnAdd = findViewById(R.id.addDj_btnAdd);
        progressBar = findViewById(R.id.addDj_pbLoadingResults);
        rlSearchLoading.setVisibility(View.GONE);
        tvRemoveInstructions.setVisibility(View.GONE);

        //Recycler View Set Up for Friends
        friendsAdapter = new ProfileSelectionAdapter(friendsList, this);
        friendsAdapter.setUserId(userId);
        friendsAdapter.setAddingAdmin(addAdmin);
        friendsAdapter.setAddParticipant(addParticipants);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvFriends.setLayoutManager(manager);
        rvFriends.setAdapter(friendsAdapter);

        //Recycler View Set Up for Search
        searchAdapter = new ProfileSelectionAdapter(searchList, this);
        searchAdapter.setUserId(userId);
        searchAdapter.setAddingAdmin(addAdmin);

        //Recycler View Set Up for Remove Person
        removePersonAdapter = new RemovePersonAdapter(selectionList, this);
        removePersonAdapter.setUsersId(userId);
        rvSelection.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvSelection.setAdapter(removePersonAdapter);
    }

    /**
     * Initializes firebase database refs depending on the operation.
     */
    private void initializeDatabases(){
        // userId may be null when no one is signed in. The next statement then throws through
        // requireNonNull before any reference is used.
        userId = FirebaseAuth.getInstance().getUid();
        // searchReference and userDataRef both point at the Users root. One is used for queries
        // and the other for writes to individual users.
        friendsDataRef = FirebaseDatabase.getInstance().getReference().child("Users")
                .child(Objects.requireNonNull(FirebaseAuth.getInstance().getUid())).child("Friends");
        searchReference = FirebaseDatabase.getInstance().getReference().child("Users");
        userDataRef = FirebaseDatabase.getInstance().getReference().child("Users");

        // The target node depends on the mode: GroupChats/<groupId>/members, Radio
        // Stations/<radioId>/DJs or Radio Stations/<radioId>/Administrators. groupRef is created
        // only for participants, which is why addNewParticipants checks it for null.
        if (addParticipants){
            groupRef = FirebaseDatabase.getInstance().getReference().child("Group");
            presentersDataRef = FirebaseDatabase.getInstance().getReference().child("GroupChats")
                    .child(groupId).child("members");
        }else{
            if (!addAdmin)
                presentersDataRef = FirebaseDatabase.getInstance().getReference().child("Radio Stations")
                        .child(radioId).child("DJs");
            else
                presentersDataRef = FirebaseDatabase.getInstance().getReference().child("Radio Stations")
                        .child(radioId).child("Administrators");
        }

        // Firebase calls onChildAdded once for each existing child and then again for later
        // additions, so this listener both seeds recruitedList and keeps it growing. Removed and
        // changed children are ignored, so a removed person stays excluded until the screen is
        // reopened.
        presentersDataRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // The contains check keeps each uid in recruitedList at most once.
                if (!recruitedList.contains(snapshot.getKey())){
                    recruitedList.add(snapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Extracts add option from Extras.
     */
    private void getExtras(){
        Intent intent = getIntent();
        // Both flags default to false, so an intent with no extras opens the add DJs flow and
        // needs radioId and radioName.
        addAdmin = intent.getBooleanExtra("addAdmin", false);
        addParticipants = intent.getBooleanExtra("addParticipants", false);
        // Extras for the other mode are not read, so their fields stay null. groupDescription and
        // groupImage are checked for null before use in addNewParticipants.
        if (addParticipants){
            groupId = intent.getStringExtra("groupId");
            groupName =  intent.getStringExtra("groupName");
            groupEmail =  intent.getStringExtra("groupEmail");
            groupDescription = intent.getStringExtra("description");
            groupImage = intent.getStringExtra("groupImage");
            creatorName = intent.getStringExtra("name");
        }else{
            radioId = intent.getStringExtra("radioId");
            radioName = intent.getStringExtra("radioName");
        }
        // The title follows the same priority as the Add button: participants, then DJs, then
        // administrators.
        if (addParticipants){
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar).setTitle(getString(R.string.add_participants));
        }else{
            if (!addAdmin){
                ActionBar actionBar = getSupportActionBar();
                Objects.requireNonNull(actionBar).setTitle(getString(R.string.add_djs));
            }else{
                ActionBar actionBar = getSupportActionBar();
                Objects.requireNonNull(actionBar).setTitle(getString(R.string.add_admins));
            }
        }
    }

    /**
     * Cancels the search and returns to the non-search mode.
     */
    private void cancelSearch(){
        // Collapsing the action view clears the query field. rvFriends keeps the search adapter
        // until the close listener or an empty search puts friendsAdapter back.
        searchView.onActionViewCollapsed();
        isInSearchMode = false;
    }

    /**
     * Fires the search query when user submits the query.
     * @param mS: The query.
     */
    private void fireBaseUserSearch(final String mS){
        // Both indexes are queried with the lowercased text. For "Ana", the range runs from "ana"
        // to "ana" plus a high private-use character, so it matches stored values that begin with
        // "ana", such as "anabel".
        final String finalS = mS.toLowerCase();
        // The empty case skips the database and returns to the friends list.
        if (!mS.equals("")){
            // Any "@" in the text switches to a prefix match on info/email. Emails stored with
            // capitals will not match the lowercased bound.
            if (mS.contains("@")){
                Query query = searchReference.orderByChild("info/email").startAt(finalS)
                        .endAt(finalS + "\uf8ff");
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // No matching users: the spinner is hidden, the "not found" text shows the
                        // lowercased query, and search results from an earlier query are cleared.
                        if (!snapshot.exists()){
                            String message = getString(R.string.was_not_found, finalS);
                            progressBar.setVisibility(View.GONE);
                            tvSearchResults.setText(message);
                            tvSearchResults.setVisibility(View.VISIBLE);
                            searchList.clear();
                            searchKeyList.clear();
                            searchAdapter.notifyDataSetChanged();
                        }else{
                            progressBar.setVisibility(View.GONE);
                            searchList.clear();
                            searchKeyList.clear();
                            for (DataSnapshot ds: snapshot.getChildren()){
                                String friendID = ds.getKey();
                                User user = ds.child("info").getValue(User.class);
                                // Each result's uid is copied into the User, just as the friend
                                // rows get theirs, because selection and the add methods address
                                // users by getUserId.
                                if (!searchKeyList.contains(friendID)){
                                    user.setUserId(friendID);
                                    searchList.add(user);
                                    searchKeyList.add(friendID);
                                    searchAdapter.notifyDataSetChanged();
                                }else{
                                    searchList.clear();
                                    searchKeyList.clear();
                                    user.setUserId(friendID);
                                    searchList.add(user);
                                    searchKeyList.add(friendID);
                                    searchAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
                // The adapter is swapped as soon as the query is issued, so the list shows
                // searchList's earlier contents until onDataChange refills it.
                rvFriends.setAdapter(searchAdapter);
            }else{
                // Text without "@" is matched as a prefix against info/lowCaseName, the lowercase
                // copy of the user's name.
                Query query = searchReference.orderByChild("info/lowCaseName").startAt(finalS)
                        .endAt(finalS + "\uf8ff");
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (!snapshot.exists()){
                            String message = getString(R.string.was_not_found, finalS);
                            progressBar.setVisibility(View.GONE);
                            tvSearchResults.setText(message);
                            tvSearchResults.setVisibility(View.VISIBLE);
                            searchList.clear();
                            searchKeyList.clear();
                            searchAdapter.notifyDataSetChanged();
                        }else{
                            progressBar.setVisibility(View.GONE);
                            searchList.clear();
                            searchKeyList.clear();
                            for (DataSnapshot ds: snapshot.getChildren()){
                                String userId = ds.getKey();
                                User user = ds.child("info").getValue(User.class);
                                if (!searchKeyList.contains(userId)){
                                    user.setUserId(userId);
                                    Log.d(TAG, "onBindViewHolder: " + user.getUserId() +
                                            " name: " + user.getName() + " low: " + user.getLowCaseName());
                                    searchList.add(user);
                                    searchKeyList.add(userId);
                                    searchAdapter.notifyDataSetChanged();
                                }else{
                                    searchList.clear();
                                    searchKeyList.clear();
                                    user.setUserId(userId);
                                    searchList.add(user);
                                    searchKeyList.add(userId);
                                    searchAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
                rvFriends.setAdapter(searchAdapter);
            }

        }else{
            // Clearing searchList here empties the search results before the list switches back to
            // friends.
            searchList.clear();
            rvFriends.setAdapter(friendsAdapter);
        }
    }

    /**
     * Manages the List that holds each selection, based on the user that was selected.
     * @param user: The user that was selected.
     */
    public void manageDJSelections(User user){
        // Tapping a user toggles them. The first tap appends them to both selection lists and
        // marks them in both profile adapters. A second tap removes them at their current index.
        // For example, after selecting A then B, the keys are [A, B]; tapping A again removes
        // index 0 and B moves to index 0.
        if (!selectionKeyList.contains(user.getUserId())){
            selectionKeyList.add(user.getUserId());
            selectionList.add(user);
            friendsAdapter.addSelection(user.getUserId());
            searchAdapter.addSelection(user.getUserId());
            removePersonAdapter.notifyItemInserted(selectionList.size()-1);
            if (!isRemoveInstructionVisible){
                tvRemoveInstructions.setVisibility(View.VISIBLE);
                tvAddInstructions.setVisibility(View.GONE);
                isRemoveInstructionVisible = true;
            }
        }else{
            // indexOf on the key list gives the shared position, and removing by int index from
            // both lists keeps the parallel lists in step.
            int position = selectionKeyList.indexOf(user.getUserId());
            selectionKeyList.remove(position);
            selectionList.remove(position);
            friendsAdapter.removeSelection(user.getUserId());
            searchAdapter.removeSelection(user.getUserId());
            removePersonAdapter.notifyItemRemoved(position);
            // The remove hint hides once the last selection is gone.
            if (isRemoveInstructionVisible && selectionList.size() == 0)
                tvRemoveInstructions.setVisibility(View.GONE);
        }
    }

    /**
     * Removes user from the selection, based on the user that was removed.
     * @param user: The user removed.
     */
    public void removeSelection(User user){
        // Called when a person is removed from the horizontal selection strip. Unknown uids are
        // ignored. Unlike the toggle path, it refreshes both profile adapters fully, so the
        // deselected row updates in whichever list is on screen.
        if (selectionKeyList.contains(user.getUserId())){
            int position = selectionKeyList.indexOf(user.getUserId());
            selectionKeyList.remove(position);
            selectionList.remove(position);
            friendsAdapter.removeSelection(user.getUserId());
            searchAdapter.removeSelection(user.getUserId());
            removePersonAdapter.notifyItemRemoved(position);
            searchAdapter.notifyDataSetChanged();
            friendsAdapter.notifyDataSetChanged();
            if (isRemoveInstructionVisible && selectionList.size() == 0)
                tvRemoveInstructions.setVisibility(View.GONE);
        }
    }


    /**
     * When the user finalizes the process of adding participants to their group.
     * @param djs: List of selected participants.
     */
    private void addNewParticipants(List<User> djs){
        // With an empty selection the method only shows a toast, and the screen stays open for
        // another try.
        if (djs.size() != 0){
            TextView tvMessage = findViewById(R.id.addDj_tvProgressMessage);
            String message = getString(R.string.message_adding_participants);
            tvMessage.setText(message);
            llAddingMessage.setVisibility(View.VISIBLE);
            btnAdd.setEnabled(false);
            btnCancel.setVisibility(View.GONE);
            btnAdd.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_button_gray));
            // A single bookmark object is built once and written under every added user's
            // Chat_Bookmarks/<groupId>. Its creator name is set to the group name, and the
            // description and image are added only when the intent supplied them.
            final Bookmarks bookmark = new Bookmarks(groupEmail, 0,
                    "GroupChat", groupName, groupId, userId, "Text");
            bookmark.setCreatorName(groupName);
            if (groupDescription != null)
                bookmark.setMessage(groupDescription);
            if (groupImage != null)
                bookmark.setImageUrl(groupImage);
            // The members entry for each user is a fresh User holding only the copied profile
            // fields plus invite data. These are the creation time, the invite flag, the sender's
            // uid and the creator name from the intent.
            for(final User user: djs){
                User u = new User();
                u.setDate_created(new Date().getTime());
                u.setName(user.getName());
                u.setEmail(user.getEmail());
                u.setLowCaseName(user.getLowCaseName());
                u.setInvite(true);
                u.setFrom(creatorName);
                u.setSenderId(userId);
                if (user.getProfile_Image() != null)
                    u.setProfile_Image(user.getProfile_Image());
                // Three writes run in sequence for each user: the member entry, then the user's
                // chat bookmark, then Group/<uid>/<groupId>/name. Each starts in the completion
                // callback of the previous one, whether or not that write succeeded.
                presentersDataRef.child(user.getUserId()).setValue(u).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        userDataRef.child(user.getUserId())
                                .child("Chat_Bookmarks").child(groupId)
                                .setValue(bookmark)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (groupRef != null)
                                            groupRef.child(user.getUserId()).child(groupId)
                                                    .child("name").setValue(groupName);
                                    }

                                });
                    }
                });
            }
            // The loop only starts the writes, so the progress message is hidden and the screen
            // finishes right away. The completion callbacks still run afterwards.
            llAddingMessage.setVisibility(View.GONE);
            String completionMessage;
            // Several people give a count message, for example "3 " followed by the plural text.
            // Exactly one gives that person's name followed by the singular text. Zero cannot
            // reach here because of the size check.
            if(djs.size() > 1)
                completionMessage = djs.size() + " " + getString(R.string.completion_participants_added);
            else
                completionMessage = djs.get(0).getName() + " " + getString(R.string.completion_participant_added);
            Toast toast = Toast.makeText(this, completionMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }else{
            String message = getString(R.string.no_selection_made);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * When the user finalizes the process of adding admins to their radio station.
     * @param admins: List of selected admins.
     */
    private void addNewAdmins(List<User> admins){
        // Same flow as addNewParticipants but for Radio Stations/<radioId>/Administrators, with no
        // bookmark and no invite fields.
        if (admins.size() != 0){
            TextView tvMessage = findViewById(R.id.addDj_tvProgressMessage);
            String message = getString(R.string.message_adding_admins);
            tvMessage.setText(message);
            llAddingMessage.setVisibility(View.VISIBLE);
            btnAdd.setEnabled(false);
            btnCancel.setVisibility(View.GONE);
            btnAdd.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_button_gray));
            for(final User user: admins){
                User administrator = new User();
                administrator.setDate_created(new Date().getTime());
                administrator.setName(user.getName());
                administrator.setEmail(user.getEmail());
                administrator.setLowCaseName(user.getLowCaseName());
                administrator.setSenderId(userId);

                // The stored picture prefers the user's admin image and falls back to their
                // profile image. If both are null, the entry has no picture.
                if (user.getAdminImage() != null){
                    administrator.setProfile_Image(user.getAdminImage());
                }else{
                    if (user.getProfile_Image() != null)
                        administrator.setProfile_Image(user.getProfile_Image());
                }
                // Once the administrator entry completes, whether or not it succeeded, the station
                // name is written to Users/<uid>/Administrating/<radioId>/radio_Name.
                presentersDataRef.child(user.getUserId()).setValue(administrator)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                userDataRef.child(user.getUserId()).child("Administrating")
                                        .child(radioId).child("radio_Name").setValue(radioName);
                            }
                        });
            }
            llAddingMessage.setVisibility(View.GONE);
            String completionMessage;
            if(admins.size() > 1)
                completionMessage = admins.size() + " " + getString(R.string.completion_admins_added);
            else
                completionMessage = admins.get(0).getName() + " " + getString(R.string.completion_admin_added);
            Toast toast = Toast.makeText(this, completionMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }else{
            String message = getString(R.string.no_selection_made);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Add users as DJ when user finalizes process.
     * @param djs: List of selected DJS.
     */
    private void addNewDJs(List<User> djs){
        // DJ version of the same flow. It does not set the progress text, so the layout's own text
        // for that view is shown.
        if (djs.size() != 0) {
            llAddingMessage.setVisibility(View.VISIBLE);
            btnAdd.setEnabled(false);
            btnCancel.setVisibility(View.GONE);
            btnAdd.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_button_gray));
            for (final User user: djs) {
                User dj = new User();
                dj.setDate_created(new Date().getTime());
                dj.setName(user.getName());
                dj.setEmail(user.getEmail());
                dj.setLowCaseName(user.getLowCaseName());
                dj.setSenderId(userId);
                // The picture prefers the user's DJ image, then their profile image.
                if (user.getDjImage() != null) {
                    dj.setProfile_Image(user.getDjImage());
                } else {
                    if (user.getProfile_Image() != null)
                        dj.setProfile_Image(user.getProfile_Image());
                }
                // Once the DJ entry completes, whether or not it succeeded, the station name is
                // written to Users/<uid>/Broadcasting/<radioId>/radio_Name.
                presentersDataRef.child(user.getUserId()).setValue(dj)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                userDataRef.child(user.getUserId()).child("Broadcasting")
                                        .child(radioId).child("radio_Name").setValue(radioName);
                            }
                        });
            }
            // As with the other add flows, the toast and finish happen as soon as the writes are
            // started, before any of them completes.
            llAddingMessage.setVisibility(View.GONE);
            String completionMessage;
            if(djs.size() > 1)
                completionMessage =
                        djs.size() + " " + getString(R.string.completion_djs_added);
            else
                completionMessage = djs.get(0).getName()
                        + " " + getString(R.string.completion_dj_added);
            Toast toast = Toast.makeText(this, completionMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        } else {
            String message = getString(R.string.no_selection_made);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the default teardown runs. The presenters child listener is left in place.
        super.onDestroy();
    }
}
