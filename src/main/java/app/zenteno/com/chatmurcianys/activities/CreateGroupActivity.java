/*
 * Reads the signed-in user's profile and friend list when the screen opens, fills a vertical list
 * of friends to pick from and a horizontal strip of the picks, and on the button press checks the
 * form and writes the whole group at once. Both reads answer asynchronously, so the form can be
 * used before they return. The adapters receive this activity, and the public methods toggleMember
 * and removeSelectedMember keep selectedIds and selectedUsers in step, index for index.
 * createGroup needs the answer of loadCurrentUser; until it has come, every attempt ends in the
 * error toast.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.ShortProfileAdapter;
import adapters.UserSelectionAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a group chat with a name, an optional description and the friends picked from the list.
 * One multi-path write stores the group as the rest of the app reads it: GroupChats/{groupId}/info
 * (GroupChat), members/{uid} and admins/{creator} (User, the creator flagged as such),
 * Group/{uid}/{groupId}/name for every member, and a "GroupChat" bookmark under each member's
 * Chat_Bookmarks. The new group then opens in GroupChatActivity.
 */
public class CreateGroupActivity extends AppCompatActivity {

    private EditText nameEdit, descriptionEdit;
    private TextView instructionsText;
    /**
     * Shown while the group write is in flight, together with a disabled, grayed button (see
     * setCreating).
     */
    private LinearLayout creatingLayout;
    private Button createButton;
    private UserSelectionAdapter friendsAdapter;
    private ShortProfileAdapter selectedAdapter;

    /**
     * Friends offered for picking, appended one by one as each friend's info read returns, so the
     * order is the order of the answers, not of the Friends node.
     */
    private final List<User> friends = new ArrayList<>();
    /**
     * Parallel to selectedIds: entry i of each is the same user, which lets removeSelectedMember
     * drop both at one index.
     */
    private final List<User> selectedUsers = new ArrayList<>();
    private final ArrayList<String> selectedIds = new ArrayList<>();

    private String currentUserId;
    /**
     * Null until the read in loadCurrentUser returns; createGroup refuses to run while it is null.
     */
    private User currentUser;
    private FirebaseDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        Toolbar toolbar = findViewById(R.id.createGroup_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.create_group));
        }

        currentUserId = FirebaseAuth.getInstance().getUid();
        database = FirebaseDatabase.getInstance();

        nameEdit = findViewById(R.id.createGroup_etName);
        descriptionEdit = findViewById(R.id.createGroup_etDescription);
        instructionsText = findViewById(R.id.createGroup_tvInstructions);
        creatingLayout = findViewById(R.id.createGroup_llCreating);
        createButton = findViewById(R.id.createGroup_btnCreate);

        RecyclerView friendsList = findViewById(R.id.createGroup_rvFriends);
        friendsAdapter = new UserSelectionAdapter(friends, this);
        friendsAdapter.setCurrentUserId(currentUserId);
        friendsList.setLayoutManager(new LinearLayoutManager(this));
        friendsList.setAdapter(friendsAdapter);

        RecyclerView selectionList = findViewById(R.id.createGroup_rvSelected);
        selectedAdapter = new ShortProfileAdapter(selectedUsers, this);
        selectedAdapter.setCurrentUserId(currentUserId);
        // The picked users scroll sideways as a strip of short profiles.
        selectionList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        selectionList.setAdapter(selectedAdapter);

        // Both reads are asynchronous and the create button is live before either returns;
        // createGroup guards only against the missing profile.
        loadCurrentUser();
        loadFriends();

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createGroup();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCurrentUser() {
        // One-time read of Users/{uid}/info; if it is cancelled, currentUser stays null and every
        // create attempt shows the error toast.
        database.getReference().child("Users").child(currentUserId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                currentUser = dataSnapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Friends who let nobody add them to groups (info/group 2) are left out of the list.
     */
    private void loadFriends() {
        final DatabaseReference usersRef = database.getReference().child("Users");
        // Two stages: the keys under Users/{uid}/Friends first, then one separate read of
        // Users/{key}/info for each key.
        usersRef.child(currentUserId).child("Friends").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot friendSnapshot : dataSnapshot.getChildren()) {
                    final String friendId = friendSnapshot.getKey();
                    // Each of these reads answers on its own, so the friend list grows in whatever
                    // order the answers arrive.
                    usersRef.child(friendId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot infoSnapshot) {
                            User user = infoSnapshot.getValue(User.class);
                            // A missing info node also skips the friend; for the rest, the
                            // snapshot key becomes the user id that selection and the group paths
                            // below rely on.
                            if (user != null && user.getGroup() != 2) {
                                user.setUserId(friendId);
                                friends.add(user);
                                // Only the appended last row is announced, which matches the add
                                // just above.
                                friendsAdapter.notifyItemInserted(friends.size() - 1);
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

    // Only the creator is in the group being made until it is written.
    public boolean isAlreadyMember(String userId) {
        // A null id answers false rather than throwing.
        return userId != null && userId.equals(currentUserId);
    }

    public void toggleMember(User user) {
        // Tapping a picked user again removes them instead of adding a duplicate, so an id is
        // never in selectedIds twice.
        if (!selectedIds.contains(user.getUserId())) {
            selectedIds.add(user.getUserId());
            selectedUsers.add(user);
            selectedAdapter.notifyItemInserted(selectedUsers.size() - 1);
            // Once anything is picked, the hint switches to the removal text; removeSelectedMember
            // switches it back when the strip empties.
            instructionsText.setText(getString(R.string.groups_remove_instructions));
        } else {
            removeSelectedMember(user);
        }
    }

    /**
     * Called by a tap on a selected card, and by a second tap on a friend's row.
     */
    public void removeSelectedMember(User user) {
        // The match is by user id, not by object, so a different User instance with the same id
        // still matches; an id that was never picked is ignored.
        int index = selectedIds.indexOf(user.getUserId());
        if (index < 0) return;
        // The same index is valid in both lists because toggleMember always appends to both
        // together.
        selectedIds.remove(index);
        selectedUsers.remove(index);
        friendsAdapter.deselectUser(user.getUserId());
        // The whole friend list is redrawn, since this method knows the friend only by id and not
        // by row position.
        friendsAdapter.notifyDataSetChanged();
        selectedAdapter.notifyItemRemoved(index);
        if (selectedUsers.isEmpty())
            instructionsText.setText(getString(R.string.groups_add_instructions));
    }

    /**
     * true shows the progress layout and disables and grays the button; false undoes this, which
     * is how a failed write hands the form back.
     */
    private void setCreating(boolean creating) {
        creatingLayout.setVisibility(creating ? View.VISIBLE : View.GONE);
        createButton.setEnabled(!creating);
        createButton.setBackgroundResource(creating ? R.drawable.round_button_gray : R.drawable.round_button);
    }

    private void showToast(int resId) {
        Toast toast = Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Checks run in order (name, at least one pick, loaded profile); the first failure shows its
     * message and nothing is written.
     */
    private void createGroup() {
        final String groupName = nameEdit.getText().toString().trim();
        String description = descriptionEdit.getText().toString().trim();
        if (groupName.isEmpty()) {
            nameEdit.setError(getString(R.string.group_name_required));
            return;
        }
        if (selectedUsers.isEmpty()) {
            showToast(R.string.no_selection_made);
            return;
        }
        if (currentUser == null) {
            showToast(R.string.error_creating_group);
            return;
        }
        setCreating(true);

        // push() makes a new unique key on the client without a round trip; it becomes the group
        // id in every path below.
        final String groupId = database.getReference().child("GroupChats").push().getKey();
        // The group's e-mail is the creator's e-mail; it goes into the info, both bookmarks and
        // the intent that opens the chat.
        final String groupEmail = currentUser.getEmail();
        long now = new Date().getTime();

        GroupChat info = new GroupChat();
        info.setGroupName(groupName);
        info.setLowCaseName(groupName.toLowerCase());
        info.setEmail(groupEmail);
        info.setCreatorId(currentUserId);
        // An empty description leaves the info's description unset instead of storing an empty
        // string.
        if (!description.isEmpty()) info.setDescription(description);

        // A fresh User gets only the fields set below, so nothing else from the creator's profile
        // is copied into the member and admin entries.
        User creator = new User();
        creator.setName(currentUser.getName());
        creator.setEmail(currentUser.getEmail());
        creator.setLowCaseName(currentUser.getLowCaseName());
        creator.setProfile_Image(currentUser.getProfile_Image());
        creator.setDate_created(now);
        creator.setCreator(true);

        // Two bookmark objects: one for the creator, and one shared by every picked member, which
        // alone carries the creator's name.
        Bookmarks creatorBookmark = new Bookmarks(groupEmail, 0, "GroupChat", groupName, groupId, currentUserId, "Text");
        Bookmarks memberBookmark = new Bookmarks(groupEmail, 0, "GroupChat", groupName, groupId, currentUserId, "Text");
        memberBookmark.setCreatorName(currentUser.getName());
        // RecentChatsAdapter reads the message of every "Text" bookmark: empty without a description.
        creatorBookmark.setMessage(description);
        memberBookmark.setMessage(description);

        // For a group id k1 this yields keys such as GroupChats/k1/info and
        // GroupChats/k1/members/{uid}; all keys are relative to the database root.
        String groupPath = "GroupChats/" + groupId + "/";
        // updateChildren applies every entry of this map as one atomic write, so either the whole
        // group appears or none of it does.
        Map<String, Object> update = new HashMap<>();
        update.put(groupPath + "info", info);
        update.put(groupPath + "members/" + currentUserId, creator);
        // The same creator object is stored as both member and admin.
        update.put(groupPath + "admins/" + currentUserId, creator);
        update.put("Group/" + currentUserId + "/" + groupId + "/name", groupName);
        update.put("Users/" + currentUserId + "/Chat_Bookmarks/" + groupId, creatorBookmark);

        // Each pick adds three entries: a member entry flagged as an invite from the creator, a
        // Group name entry and the shared bookmark. With two picks the map holds 5 + 2 × 3 = 11
        // entries.
        for (User user : selectedUsers) {
            User participant = new User();
            participant.setDate_created(now);
            participant.setName(user.getName());
            participant.setEmail(user.getEmail());
            participant.setLowCaseName(user.getLowCaseName());
            participant.setProfile_Image(user.getProfile_Image());
            participant.setInvite(true);
            participant.setFrom(currentUser.getName());
            participant.setSenderId(currentUserId);
            update.put(groupPath + "members/" + user.getUserId(), participant);
            update.put("Group/" + user.getUserId() + "/" + groupId + "/name", groupName);
            update.put("Users/" + user.getUserId() + "/Chat_Bookmarks/" + groupId, memberBookmark);
        }

        // On failure the form is re-enabled with the picks kept, so pressing the button again
        // retries the whole write with a new group id.
        database.getReference().updateChildren(update).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    setCreating(false);
                    showToast(R.string.error_creating_group);
                    return;
                }
                // On success the chat opens with the separate extras that GroupChatActivity reads
                // when no GroupChat parcel is given, and this form finishes so that back does not
                // return to it.
                Intent intent = new Intent(CreateGroupActivity.this, GroupChatActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                intent.putExtra("groupEmail", groupEmail);
                intent.putExtra("creatorId", currentUserId);
                startActivity(intent);
                finish();
            }
        });
    }
}
