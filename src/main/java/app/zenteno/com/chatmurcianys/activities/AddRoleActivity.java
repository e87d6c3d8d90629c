/*
 * Lets the current user pick people from their friends list or from a user search, then either
 * invite them into a group chat or grant them a group role, depending on the intent extras.
 * onCreate reads the extras, builds database references, sets up the lists and starts loading
 * friends; the search view only exists later, in onCreateOptionsMenu. Taps coming from the list
 * adapters go through toggleUserSelection and deselectUser, which keep selectedIds and
 * selectedUsers aligned by index. The add button starts one chain of writes per selected user
 * through the separate listener classes. Those classes read this activity's package-visible fields
 * and share one countdown array that closes the screen after the last chain.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.ShortProfileAdapter;
import adapters.UserSelectionAdapter;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Role;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class AddRoleActivity extends AppCompatActivity {
    /**
     * Friends shown in the default list. friendIds holds their ids in the same order, and in role
     * mode the current user is inserted at index 0 of both.
     */
    private List friends = new ArrayList();
    private ArrayList friendIds = new ArrayList();
    /**
     * Results of the latest search answer, rebuilt on each answer. searchResultIds mirrors it by
     * id.
     */
    private List searchResults = new ArrayList();
    private ArrayList searchResultIds = new ArrayList();
    /**
     * Users chosen so far. The listener classes read it when the writes finish, and position i
     * matches position i of selectedIds.
     */
    List selectedUsers = new ArrayList();
    /**
     * Null unless the intent carries a role. Together with addingParticipants it decides which
     * mode the screen runs in.
     */
    private DialogRole role;
    String groupId;
    private String currentUserId;
    String groupName;
    private String groupImage;
    private String userName;
    private String bookmarkName;
    private String description;
    /**
     * Root of the role node. It is set only in role mode and is written to by RoleUploadListener.
     */
    DatabaseReference roleRef;
    private DatabaseReference usersRef;
    DatabaseReference groupRef;
    /**
     * In participant mode this is the group's members node; in role mode it is the roleKey node
     * for this group. Both the uploads and membersListener use it.
     */
    private DatabaseReference membersRef;
    DatabaseReference usersNodeRef;
    private DatabaseReference friendsRef;
    /**
     * String resource for the plural success toast. readIntentExtras picks it per role, and
     * RoleAddedListener formats it with the count.
     */
    int addedMessageRes;
    /**
     * Node name for the chosen role, such as owner or mod. It names both the per-group list and
     * the flag written under the role node.
     */
    String roleKey;
    private RecyclerView friendsList;
    private UserSelectionAdapter friendsAdapter;
    private UserSelectionAdapter searchResultsAdapter;
    private ShortProfileAdapter selectedAdapter;
    private Button addButton;
    private Button cancelButton;
    private RecyclerView selectionList;
    private ProgressBar loadingProgress;
    private RelativeLayout searchResultsLayout;
    private TextView noResultsText;
    LinearLayout addingMessage;
    private TextView removeInstructions;
    private TextView addInstructions;
    private SearchView searchView;
    /**
     * True while a non-empty query is shown, so that back collapses the search instead of leaving
     * the screen.
     */
    private boolean searching;
    /**
     * Ids of the selected users, kept at the same indexes as selectedUsers so that one index
     * removes from both.
     */
    private ArrayList selectedIds = new ArrayList();
    /**
     * Set on the first selection and never cleared in this class, so losing search focus later
     * brings the remove hint back.
     */
    private boolean removeInstructionsShown = false;
    private boolean addingParticipants = false;
    /**
     * Keys currently under membersRef, kept up to date by membersListener. Friends already in it
     * are left out, and isExistingMember answers from it.
     */
    private ArrayList existingMemberIds = new ArrayList();
    private ChildEventListener membersListener;

    /**
     * Invites each user in the list by starting one write chain per user: the member record here,
     * then the bookmark, the group name and the countdown in the listener classes. Example: for 3
     * users, remaining starts at {3}, and the activity finishes when the third chain reaches
     * ParticipantAddedListener, whatever order the chains finish in. An empty list only shows a
     * toast.
     */
    private void addUsersToGroup(List users) {
        int pendingCount;
        int[] remaining;
        if (users.size() != 0) {
            ((TextView) findViewById(R.id.addDj_tvProgressMessage)).setText(getString(R.string.message_adding_participants));
            addingMessage.setVisibility(View.VISIBLE);
            addButton.setEnabled(false);
            cancelButton.setVisibility(View.GONE);
            addButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_button_gray));
            // One bookmark object is built here and handed to every user's chain, so every invitee
            // gets the same group entry values.
            Bookmarks bookmarks = new Bookmarks(bookmarkName, 0, "GroupChat", groupName, groupId, currentUserId, "Text");
            bookmarks.setCreatorName(groupName);
            if (description != null) {
                bookmarks.setMessage(description);
            }
            if (groupImage != null) {
                bookmarks.setImageUrl(groupImage);
            }
            pendingCount = users.size();
            // A one-element array lets all the listener objects share and decrement the same
            // count.
            remaining = new int[]{pendingCount};
            Iterator it = users.iterator();
            while (it.hasNext()) {
                User user = (User) it.next();
                // The member record copies the invitee's name, email and lowercase name, then adds
                // the invite flag, the inviter's name and id, and a creation time in milliseconds.
                User participant = new User();
                participant.setDate_created(new Date().getTime());
                participant.setName(user.getName());
                participant.setEmail(user.getEmail());
                participant.setLowCaseName(user.getLowCaseName());
                participant.setInvite(true);
                participant.setFrom(userName);
                participant.setSenderId(currentUserId);
                // The profile image is copied only when present; otherwise the field is left
                // unset.
                if (user.getProfile_Image() != null) {
                    participant.setProfile_Image(user.getProfile_Image());
                }
                // setValue replaces whatever is stored under this user's id in membersRef, then
                // the bookmark step begins when the write completes.
                membersRef.child(user.getUserId()).setValue(participant).addOnCompleteListener(new BookmarkUploadListener(this, user, bookmarks, remaining, users));
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.no_selection_made), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Grants the screen's role to every selected user in two steps per user. First a Role entry is
     * written under roleKey/groupId/userId here, then RoleUploadListener sets a flag under
     * role/userId/groupId/roleKey. Example: with roleKey mod, group G and user U, this writes
     * mod/G/U and then role/U/G/mod = true. RoleAddedListener closes the screen after the last
     * user.
     */
    private void assignRoles() {
        int pendingCount;
        if (selectedUsers.size() != 0) {
            ((TextView) findViewById(R.id.addDj_tvProgressMessage)).setText(getString(R.string.updating_info));
            addingMessage.setVisibility(View.VISIBLE);
            addButton.setEnabled(false);
            cancelButton.setVisibility(View.GONE);
            addButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.round_button_gray));
            pendingCount = selectedUsers.size();
            int[] remaining = new int[]{pendingCount};
            for (User user : (List<User>) selectedUsers) {
                Role role = new Role();
                // A user without a name gets the literal admin as the entry's name, whichever role
                // is being granted.
                role.setName(user.getName() != null ? user.getName() : "admin");
                role.setDate(new Date().getTime());
                role.setImg(user.getProfile_Image());
                role.setHirer(currentUserId);
                membersRef.child(user.getUserId()).setValue(role).addOnCompleteListener(new RoleUploadListener(this, user, remaining));
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.no_selection_made), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Wires up the search box: each text change runs searchUsers, gaining focus hides both hint
     * texts, and closing the box puts the friends adapter back.
     */
    private void setupSearchView() {
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because results already follow each keystroke.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query hides the results panel and lets searchUsers restore the friends
                // list.
                if (newText.isEmpty()) {
                    searchResultsLayout.setVisibility(View.GONE);
                    searchUsers(newText);
                    searching = false;
                } else {
                    searchResultsLayout.setVisibility(View.VISIBLE);
                    // For non-empty text, the spinner shows until a database answer arrives. Each
                    // keystroke starts a new single-value query.
                    noResultsText.setVisibility(View.GONE);
                    loadingProgress.setVisibility(View.VISIBLE);
                    searchUsers(newText);
                    searching = true;
                }
                return true;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    addInstructions.setVisibility(View.GONE);
                    removeInstructions.setVisibility(View.GONE);
                } else if (removeInstructionsShown) {
                    removeInstructions.setVisibility(View.VISIBLE);
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView do its default collapse after the list
                // switches back.
                friendsList.setAdapter(friendsAdapter);
                return false;
            }
        });
    }

    /**
     * Collapses the search view and clears searching; onBackPressed uses it to leave search
     * without closing the screen.
     */
    private void clearSearch() {
        searchView.onActionViewCollapsed();
        searching = false;
    }

    /**
     * Runs a one-time prefix query on the Users node and shows the matches in friendsList through
     * searchResultsAdapter. An empty query instead clears the results and shows the friends list
     * again. The adapter swap happens at once, before the answer arrives.
     */
    private void searchUsers(String query) {
        if (!query.equals("")) {
            // Prefix search: "\uf8ff" closes the range of keys starting with the query
            if (query.contains("@")) {
                // Queries containing @ are matched against each user's info/email, lowercased just
                // like the name search below.
                usersRef.orderByChild("info/email").startAt(query.toLowerCase()).endAt(query.toLowerCase() + "\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String searchQuery;
                        if (dataSnapshot.exists()) {
                            loadingProgress.setVisibility(View.GONE);
                            // Old results are dropped before the new ones are added, so the list
                            // reflects only this answer.
                            searchResults.clear();
                            searchResultIds.clear();
                            for (DataSnapshot userLookup : dataSnapshot.getChildren()) {
                                final String userId = userLookup.getKey();
                                // Each child's info node becomes a User, and the child's key is
                                // then set as that user's id.
                                User newUser = userLookup.child("info").getValue(User.class);
                                if (!searchResultIds.contains(userId)) {
                                    newUser.setUserId(userId);
                                    searchResults.add(newUser);
                                    searchResultIds.add(userId);
                                    searchResultsAdapter.notifyDataSetChanged();
                                } else {
                                    searchResults.clear();
                                    searchResultIds.clear();
                                    newUser.setUserId(userId);
                                    searchResults.add(newUser);
                                    searchResultIds.add(userId);
                                    searchResultsAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // When nothing matches, the not-found text shows the lowercased query
                            // and the list is emptied.
                            searchQuery = getString(R.string.was_not_found, query.toLowerCase());
                            loadingProgress.setVisibility(View.GONE);
                            noResultsText.setText(searchQuery);
                            noResultsText.setVisibility(View.VISIBLE);
                            searchResults.clear();
                            searchResultIds.clear();
                            searchResultsAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a database error, the spinner stops and the error message takes the
                        // no-results slot.
                        loadingProgress.setVisibility(View.GONE);
                        noResultsText.setText(databaseError.getMessage());
                        noResultsText.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // Names are matched against the stored lowercase name, so typing Ma finds keys
                // starting with ma.
                usersRef.orderByChild("info/lowCaseName").startAt(query.toLowerCase()).endAt(query.toLowerCase() + "\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String searchQuery;
                        if (dataSnapshot.exists()) {
                            loadingProgress.setVisibility(View.GONE);
                            searchResults.clear();
                            searchResultIds.clear();
                            for (DataSnapshot userLookup : dataSnapshot.getChildren()) {
                                final String userId = userLookup.getKey();
                                User newUser = userLookup.child("info").getValue(User.class);
                                if (!searchResultIds.contains(userId)) {
                                    newUser.setUserId(userId);
                                    Log.d("AddRoleActivity", "onBindViewHolder: " + newUser.getUserId() + " name: " + newUser.getName() + " low: " + newUser.getLowCaseName());
                                    searchResults.add(newUser);
                                    searchResultIds.add(userId);
                                    searchResultsAdapter.notifyDataSetChanged();
                                } else {
                                    searchResults.clear();
                                    searchResultIds.clear();
                                    newUser.setUserId(userId);
                                    searchResults.add(newUser);
                                    searchResultIds.add(userId);
                                    searchResultsAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            searchQuery = getString(R.string.was_not_found, query.toLowerCase());
                            loadingProgress.setVisibility(View.GONE);
                            noResultsText.setText(searchQuery);
                            noResultsText.setVisibility(View.VISIBLE);
                            searchResults.clear();
                            searchResultIds.clear();
                            searchResultsAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        loadingProgress.setVisibility(View.GONE);
                        noResultsText.setText(databaseError.getMessage());
                        noResultsText.setVisibility(View.VISIBLE);
                    }
                });
            }
            // The search adapter is shown right away, so the list keeps showing earlier results
            // until this query answers.
            friendsList.setAdapter(searchResultsAdapter);
        } else {
            // Only searchResults is cleared here; searchResultIds is reset when the next answer
            // arrives.
            searchResults.clear();
            friendsList.setAdapter(friendsAdapter);
        }
    }

    /**
     * Reads from the intent who is acting, which group is involved and which mode to run in. For
     * role mode it also picks roleKey, the success string and the title. It must run before
     * initDatabaseRefs, which builds paths from currentUserId, groupId and roleKey.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        currentUserId = intent.getStringExtra("userId");

        // Without a userId extra, the saved id is used, and if that is empty, the signed-in
        // Firebase user's id.
        if (currentUserId ==null) {
            currentUserId = AppUtils.getSavedUserId(this);
            if(currentUserId.isEmpty()){
                currentUserId=  FirebaseAuth.getInstance().getUid();
            }
        }

        role = (DialogRole) intent.getSerializableExtra("role");
        addingParticipants = intent.getBooleanExtra("addParticipants", false);
        groupId = intent.getStringExtra("groupId");

        // Group details are read only in participant mode, where they fill the invite bookmark and
        // the member records.
        if (addingParticipants) {
            groupName = intent.getStringExtra("groupName");
            bookmarkName = intent.getStringExtra("groupEmail");
            description = intent.getStringExtra("description");
            groupImage = intent.getStringExtra("groupImage");
            userName = intent.getStringExtra("name");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Participant mode takes precedence over a role extra, so roleKey stays null in that
            // case.
            if (addingParticipants) {
                actionBar.setTitle(getString(R.string.add_participants));
            } else if (role != null) {
                switch (role) {
                    case OWNER:
                        roleKey = "owner";
                        addedMessageRes = R.string.owners_added;
                        actionBar.setTitle(getString(R.string.add_owner));
                        break;
                    case ADMIN:
                        roleKey = "admin";
                        addedMessageRes = R.string.admins_added;
                        actionBar.setTitle(getString(R.string.add_admins));
                        break;
                    case MOD:
                        roleKey = "mod";
                        addedMessageRes = R.string.mods_added;
                        actionBar.setTitle(getString(R.string.add_mods));
                        break;
                    case DJ:
                        roleKey = "dj";
                        addedMessageRes = R.string.djs_added;
                        actionBar.setTitle(getString(R.string.add_dj));
                        break;
                }
            }
        }
    }

    /**
     * Fills friends from the current user's Friends node. Each friend's info is fetched with its
     * own query, so entries arrive and are appended in whatever order the answers come. In role
     * mode the current user is also fetched and put first, unless already listed under membersRef.
     */
    private void loadFriends() {
        friendsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot friendSnapshot : dataSnapshot.getChildren()) {
                        String friendId = friendSnapshot.getKey();
                        // Friends whose ids are already under membersRef are skipped.
                        // membersListener fills that list asynchronously, so only ids delivered by
                        // then are filtered out.
                        if (friendId != null && !existingMemberIds.contains(friendId)) {
                            usersNodeRef.child(friendId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot infoSnapshot) {
                                    User user = infoSnapshot.getValue(User.class);
                                    if (user != null) {
                                        if (addingParticipants) {
                                            // In participant mode, a friend whose group value is 2
                                            // is left out; role mode keeps every friend that has
                                            // info.
                                            if (user.getGroup() != 2) {
                                                user.setUserId(friendId);
                                                friendIds.add(friendId);
                                                friends.add(user);
                                                friendsAdapter.notifyItemInserted(friends.size() - 1);
                                            }
                                        } else {
                                            user.setUserId(friendId);
                                            friendIds.add(friendId);
                                            friends.add(user);
                                            friendsAdapter.notifyItemInserted(friends.size() - 1);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Only in role mode: the current user may grant the role to themselves, so they are
        // offered at the top unless they already hold it for this group.
        if (role != null && !existingMemberIds.contains(currentUserId)) {
            FirebaseDatabase.getInstance()
                    .getReference().child("Users")
                    .child(currentUserId)
                    .child("info")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                User currentUser = dataSnapshot.getValue(User.class);
                                if (currentUser != null) {
                                    currentUser.setUserId(currentUserId);
                                    // Inserting at 0 in both lists keeps friendIds aligned with
                                    // friends and shifts every friend down one position.
                                    friendIds.add(0, currentUserId);
                                    friends.add(0, currentUser);
                                    friendsAdapter.notifyItemInserted(0);
                                    friendsList.scrollToPosition(0);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    /**
     * Builds the database references for the chosen mode and starts membersListener, which keeps
     * existingMemberIds equal to the keys under membersRef. membersRef depends on the mode, so
     * readIntentExtras must run first.
     */
    private void initDatabaseRefs() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        friendsRef = database.getReference().child("Users").child(currentUserId).child("Friends");
        usersRef = database.getReference().child("Users");
        // usersRef serves the searches and usersNodeRef the per-user reads and writes; both point
        // at Users.
        usersNodeRef = database.getReference().child("Users");

        // Participant mode uses the members of GroupChats/groupId plus Group for the per-user
        // group names. Role mode uses roleKey/groupId, for example admin/G, plus the role node.
        if (addingParticipants) {
            groupRef = database.getReference().child("Group");
            membersRef = database.getReference().child("GroupChats").child(groupId).child("members");
        } else if (role != null) {
            membersRef = database.getReference().child(roleKey).child(groupId);
            roleRef = database.getReference().child("role");
        }

        membersListener = membersRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                // The contains check keeps each key only once, even if it is delivered again.
                if (!existingMemberIds.contains(dataSnapshot.getKey())) {
                    existingMemberIds.add(dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removed keys leave the set, so isExistingMember reports false for them again.
                String removedUserId = dataSnapshot.getKey();
                if (removedUserId != null) {
                    existingMemberIds.remove(removedUserId);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Finds the views, hides the results panel and the remove hint, and attaches the adapters:
     * friends in a vertical list, search results (swapped in later by searchUsers), and selections
     * in a horizontal strip. The adapters hold the same list objects this class mutates, so later
     * changes only need notify calls.
     */
    private void initViews() {
        searchResultsLayout = findViewById(R.id.addDj_rlSearchResults);
        addingMessage = findViewById(R.id.addDj_llAddingMessage);
        noResultsText = findViewById(R.id.addDj_tvNoResults);
        removeInstructions = findViewById(R.id.addDj_tvRemoveInstructions);
        addInstructions = findViewById(R.id.addDj_tvAddInstructions);
        selectionList = findViewById(R.id.addDj_rvSelectionList);
        friendsList = findViewById(R.id.addDj_rvFriends);
        cancelButton = findViewById(R.id.addDj_btnCancel);
        addButton = findViewById(R.id.addDj_btnAdd);
        loadingProgress = findViewById(R.id.addDj_pbLoadingResults);

        searchResultsLayout.setVisibility(View.GONE);
        removeInstructions.setVisibility(View.GONE);

        friendsAdapter = new UserSelectionAdapter(friends, this);
        friendsAdapter.setCurrentUserId(currentUserId);
        // Selection on the friends list is switched on only when adding participants.
        friendsAdapter.setSelectable(addingParticipants);
        LinearLayoutManager friendsLayoutManager = new LinearLayoutManager(this);
        friendsList.setLayoutManager(friendsLayoutManager);
        friendsList.setAdapter(friendsAdapter);

        searchResultsAdapter = new UserSelectionAdapter(searchResults, this);
        searchResultsAdapter.setCurrentUserId(currentUserId);

        selectedAdapter = new ShortProfileAdapter(selectedUsers, this);
        selectedAdapter.setCurrentUserId(currentUserId);
        LinearLayoutManager selectionLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        selectionList.setLayoutManager(selectionLayoutManager);
        selectionList.setAdapter(selectedAdapter);
    }

    /**
     * Back first collapses an active search; otherwise the activity closes as usual.
     */
    @Override
    public void onBackPressed() {
        if (searching && !searchView.isIconified()) {
            clearSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: extras come before references because the paths use their ids, and
     * references and views come before loadFriends because its callbacks read existingMemberIds
     * and notify friendsAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dj);

        ActionBar actionBar = getSupportActionBar();
        // Throws at once if there is no action bar, since the title and the up button rely on it.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        readIntentExtras();
        initDatabaseRefs();
        initViews();
        loadFriends();

        addButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button invites in participant mode, assigns the role in role mode, and
                // does nothing if neither applies.
                if (addingParticipants) {
                    addUsersToGroup(selectedUsers);
                } else if (role != null) {
                    assignRoles();
                }
            }
        });

        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing searching first makes onBackPressed close the screen even while a
                // search is open.
                searching = false;
                onBackPressed();
            }
        });
    }

    /**
     * searchView exists only after the menu is inflated, so the search listeners are attached here
     * rather than in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        setupSearchView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back, so it too collapses an open search first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the user to the selection if their id is absent and removes them otherwise, updating
     * both user adapters and the selection strip. Example: with selectedIds [a, b, c], toggling b
     * removes index 1 from both lists and notifies a removal at position 1.
     */
    public void toggleUserSelection(User user) {
        if (!selectedIds.contains(user.getUserId())) {
            selectedIds.add(user.getUserId());
            selectedUsers.add(user);
            friendsAdapter.selectUser(user.getUserId());
            searchResultsAdapter.selectUser(user.getUserId());
            selectedAdapter.notifyItemInserted(selectedUsers.size() - 1);
            // The hints swap only on the first selection ever made.
            if (!removeInstructionsShown) {
                removeInstructions.setVisibility(View.VISIBLE);
                addInstructions.setVisibility(View.GONE);
                removeInstructionsShown = true;
            }
        } else {
            int removeIndex = selectedIds.indexOf(user.getUserId());
            // removeIndex is an int, so remove(int) drops by position in both lists, which keeps
            // them aligned.
            selectedIds.remove(removeIndex);
            selectedUsers.remove(removeIndex);
            friendsAdapter.deselectUser(user.getUserId());
            searchResultsAdapter.deselectUser(user.getUserId());
            selectedAdapter.notifyItemRemoved(removeIndex);
            // The remove hint hides once the last selection is cleared.
            if (removeInstructionsShown && selectedUsers.size() == 0) {
                removeInstructions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only removes: a user who is not selected is ignored. Unlike toggleUserSelection, it also
     * redraws both user lists in full.
     */
    public void deselectUser(User user) {
        if (selectedIds.contains(user.getUserId())) {
            int index = selectedIds.indexOf(user.getUserId());
            selectedIds.remove(index);
            selectedUsers.remove(index);
            friendsAdapter.deselectUser(user.getUserId());
            searchResultsAdapter.deselectUser(user.getUserId());
            selectedAdapter.notifyItemRemoved(index);
            searchResultsAdapter.notifyDataSetChanged();
            friendsAdapter.notifyDataSetChanged();
            if (removeInstructionsShown && selectedUsers.size() == 0) {
                removeInstructions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Answers from the live set kept by membersListener, so the result follows current membership.
     */
    public boolean isExistingMember(String userId) {
        return existingMemberIds.contains(userId);
    }

    /**
     * Detaches membersListener so that member changes stop reaching this activity after it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (membersRef != null && membersListener != null) {
            membersRef.removeEventListener(membersListener);
        }
        super.onDestroy();
    }
}
