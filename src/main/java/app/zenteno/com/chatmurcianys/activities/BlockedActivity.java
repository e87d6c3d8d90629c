/*
 * Shows the users this user has blocked and lets each one be unblocked. loadBlocked reads
 * block/<userId> once. Each child's key is a blocked user's id and its value is mapped to a User;
 * the results are appended to two index-aligned lists, and the users list feeds FriendsAdapter.
 * Unblocking deletes that child from the database and, after success, removes the same position
 * from both lists.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.FriendsAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

//Clase para cargar lista de bloqueados del usuario
public class BlockedActivity extends AppCompatActivity {
    /**
     * blockedUsers and blockedIds stay index-aligned; blockedIds lets a user be found by id when
     * removing.
     */
    private List blockedUsers = new ArrayList();
    private List blockedIds = new ArrayList();

    private TextView emptyText;
    private RecyclerView blockedList;
    private String userId;

    private FriendsAdapter blockedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        loadIntentExtras();
        // Without a user id, no views are looked up and nothing is read.
        if (userId == null) return;
        findViews();
        setupList();
        loadBlocked();
    }

    private void loadIntentExtras() {
        userId = getIntent().getStringExtra("userId");

        // onCreate returns right after this call when userId is missing.
        if (userId == null) AppUtils.handleMissingUser(this);
    }

    private void findViews() {
        emptyText = findViewById(R.id.blocked_tvNoBlocks);
        blockedList = findViewById(R.id.blocked_rvBlocked);
    }

    private void setupList() {
        blockedAdapter = new FriendsAdapter(blockedUsers, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // false keeps rows filling from the top of the list.
        layoutManager.setStackFromEnd(false);
        blockedList.setLayoutManager(layoutManager);
        blockedList.setAdapter(blockedAdapter);
    }

    private void loadBlocked() {
        FirebaseDatabase.getInstance().getReference().child("block")
                .child(userId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // The list is filled once. Later changes under block/<userId> do
                                // not reach it until the activity is created again.
                                if (snapshot.exists()) {
                                    emptyText.setVisibility(View.GONE);
                                    blockedList.setVisibility(View.VISIBLE);

                                    for (DataSnapshot child : snapshot.getChildren()) {
                                        String uid = child.getKey();
                                        User user = child.getValue(User.class);
                                        // The key is copied into the User so that unblocking can
                                        // later build the database path from user.getUserId().
                                        user.setUserId(uid);

                                        blockedUsers.add(user);
                                        blockedIds.add(uid);
                                        blockedAdapter.notifyItemInserted(blockedUsers.size() - 1);
                                    }
                                } else {
                                    emptyText.setVisibility(View.VISIBLE);
                                    blockedList.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        }
                );
    }

    public void showUnblockDialog(User user) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle("");
        // The user's name fills the placeholder in unblock_message.
        builder.setMessage(getString(R.string.unblock_message, new Object[]{user.getName()}));
        // Yes starts the removal; No only dismisses the dialog.
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) ->
                unblockUser(user, dialog, which));
        builder.setNegativeButton(getString(R.string.No), (dialog, which) ->
                dismissDialog(dialog, which));
        builder.create();
        builder.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void unblockUser(User user, DialogInterface dialog, int which) {
        // Removes block/<userId>/<blockedId>. The list changes only after the write succeeds.
        FirebaseDatabase.getInstance().getReference().child("block")
                .child(userId).child(user.getUserId()).
                removeValue().addOnSuccessListener(v -> onUnblocked(user, v))
                .addOnFailureListener(e -> onUnblockFailed(e));
    }

    private void onUnblocked(User user, Void v) {
        Toast.makeText(this, getString(
                R.string.unblock_success, new Object[]{user.getName()}), Toast.LENGTH_SHORT)
                .show();
        // Finds the position by id and removes it from both lists so they stay aligned. An id that
        // is not in the list changes nothing.
        if (user.getUserId() != null && blockedIds.contains(user.getUserId())) {
            int pos = blockedIds.indexOf(user.getUserId());
            blockedUsers.remove(pos);
            blockedIds.remove(pos);
            blockedAdapter.notifyItemRemoved(pos);
        }
    }

    private void onUnblockFailed(Exception e) {
        Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, although only Up has an action.
        return true;
    }

}
