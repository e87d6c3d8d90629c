/*
 * Admin screen that lists one group's schedules (Skd) and deletes them. It needs groupId and a
 * non-empty userId from the intent, with AppUtils as the fallback for the user, and finishes
 * otherwise. A child listener on groupSkd/<groupId> yields schedule keys; each key's full record
 * is read once from skd/<key> and appended to two parallel lists that feed ScheduleAdapter.
 * Deleting removes the group entry first, which fires onChildRemoved and drops the row, then the
 * user entry, the per-day radioSkd entries, the skd record and its stored icon, in that order. The
 * child listener is detached in onDestroy.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.ScheduleAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Skd;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Objects;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import app.zenteno.com.chatmurcianys.interfaces.OnItemActionListener;

public class AdminSkdConfig extends AppCompatActivity {

    private String groupId, userId, subtitle;

    private LinearLayout emptyLayout;
    private DatabaseReference groupSkdRef, skdRef, userSkdRef;
    /**
     * Kept as a field so onDestroy can detach the same instance.
     */
    private ChildEventListener groupSkdListener;

    private RecyclerView skdRecycler;

    /**
     * skdList and skdKeys are parallel: index i in both refers to the same schedule, so every add
     * and remove touches both at the same position.
     */
    private final ArrayList<Skd> skdList = new ArrayList<>();
    private final ArrayList<String> skdKeys = new ArrayList<>();
    private ScheduleAdapter skdAdapter;

    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_skd_config);
        // Forces the window to full width and height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setupToolbar();

        readIntentExtras();
        // Returning here skips view binding, database references and the listener, because
        // groupSkdRef would be built from a null groupId.
        if(isFinishing()) {
            return;
        }

        bindViews();

        initDatabaseRefs();

        initAdapter();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.adminSkdConfig_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        groupId = intent.getStringExtra("groupId");

        userId = intent.getStringExtra("userId");
        if(userId == null) {
            userId = AppUtils.getUserId(this);
        }

        subtitle = intent.getStringExtra("subtitle");
        if(subtitle != null) {
            // Needs setupToolbar to have run first, since the support action bar comes from the
            // toolbar set there.
            Objects.requireNonNull(getSupportActionBar()).setSubtitle(subtitle);
        }

        // finish() only schedules closing, so onCreate checks isFinishing() after this returns.
        if(groupId == null || userId == null || userId.isEmpty()) {
            finish();
        }
    }

    private void bindViews() {
        skdRecycler = findViewById(R.id.adminSkdConfig_rvSkd);

        emptyLayout = findViewById(R.id.adminSkdConfig_llNone);
    }

    private void initAdapter() {
        // Only the delete action does anything; item clicks and edit are left empty.
        skdAdapter = new ScheduleAdapter(skdList, this, false, true, new OnItemActionListener() {
            @Override
            public void onDelete(int position, View view) {
                // Guards against a position that no longer matches the lists, for example after a
                // row was removed.
                if(position >= 0 && position < skdList.size()) {
                    showDeleteDialog(skdKeys.get(position), skdList.get(position));
                }
            }

            @Override
            public void onItemClick(int position, View view) {

            }

            @Override
            public void onEdit(int position, View view) {
            }
        }, true);

        // Called after the adapter exists, because observeGroupSkd attaches it to the RecyclerView
        // before listening.
        observeGroupSkd();
    }

    private void showDeleteDialog(String skdKey, Skd skd) {
        // Reuses the alert_tutorial layout; its red button cancels and its blue button confirms
        // the deletion.
        View dialogView = View.inflate(this, R.layout.alert_tutorial, null);

        TextView titleTv = dialogView.findViewById(R.id.alertTutor_tvTitle);
        TextView msgTv = dialogView.findViewById(R.id.alertTutor_tvMessage);
        Button cancelBtn = dialogView.findViewById(R.id.alertTutor_btnRed);
        Button acceptBtn = dialogView.findViewById(R.id.alertTutor_btnBlue);

        titleTv.setText(getString(R.string.confirm));

        msgTv.setText(getString(R.string.del_skd));

        // No dialog is shown for an activity that is already finishing, because showing one on a
        // closing window can fail.
        if(!isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setView(dialogView);
            alertBuilder.create();

            AlertDialog deleteDialog = alertBuilder.show();
            deleteDialog.setCancelable(false); // Prevent user can cancel dialog by clicking in anywhere of outside of the dialog.
            Objects.requireNonNull(deleteDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            cancelBtn.setOnClickListener(view -> onCancelDeleteClick(deleteDialog, view));
            acceptBtn.setOnClickListener(view -> onConfirmDeleteClick(deleteDialog, skdKey, skd, view));
        }
    }

    private static void onCancelDeleteClick(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    private void onConfirmDeleteClick(AlertDialog alertDialog, String skdKey, Skd skd, View view) {
        alertDialog.dismiss();

        deleteSkd(skdKey, skd);
    }

    /**
     * Removes each copy of the schedule in a fixed chain: groupSkd/<groupId>/<key>, then
     * userSkd/<owner uid>/<groupId>/<key>, then one radioSkd/<groupId>/<day>/<key> for each
     * character of getDay(). The first two steps go on to the next one whether or not their task
     * succeeds. For example, day "135" starts three removals under days 1, 3 and 5 and sets the
     * counter to 3.
     */
    private void deleteSkd(String skdKey, Skd skd) {
        showLoader(getString(R.string.removing));

        groupSkdRef.child(skdKey).removeValue()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        userSkdRef.child(skd.getUid())
                                .child(groupId)
                                .child(skdKey).removeValue()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // Each character of getDay() is used directly as a day key
                                        // under this node.
                                        DatabaseReference skdRadioReg = FirebaseDatabase.getInstance().getReference().child("radioSkd").child(groupId);

                                        // Pending per-day removals; the schedule itself is deleted once all of them finish
                                        final int[] userCount = {skd.getDay().length()};
                                        // Shared with every per-day callback so the group entry is
                                        // written back at most once and the final deletion is
                                        // blocked after any failure.
                                        final boolean[] dayFailed = {false};

                                        // If getDay() is empty the loop runs zero times, so
                                        // nothing follows the user entry removal.
                                        for (int i = 0; i < skd.getDay().length(); i++) {
                                            skdRadioReg.child(String.valueOf(skd.getDay().charAt(i)))
                                                    .child(skdKey).removeValue()
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            // The counter drops on failure as well. After any
                                                            // failure the schedule removal is skipped.
                                                            userCount[0]--;

                                                            if(task.isSuccessful()) {
                                                                // Only the callback that brings the counter to 0
                                                                // does the final delete, for example 3 to 2 to 1 to
                                                                // 0 when all three day removals succeed.
                                                                if(userCount[0] == 0 && !dayFailed[0]) {
                                                                    FirebaseDatabase.getInstance().getReference().child("skd").child(skdKey).removeValue()
                                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                @Override
                                                                                public void onComplete(Task<Void> task) {
                                                                                    if(task.isSuccessful()) {
                                                                                        // Deletes the icon at skd/<key>/icon in Firebase
                                                                                        // Storage; the loader closes and the success toast
                                                                                        // shows whatever the outcome of this delete.
                                                                                        FirebaseStorage.getInstance().getReference().child("skd").child(skdKey).child("icon").delete()
                                                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                    @Override
                                                                                                    public void onComplete(Task<Void> task) {
                                                                                                        dismissLoader();

                                                                                                        Toast.makeText(AdminSkdConfig.this, getString(R.string.skd_removed), Toast.LENGTH_SHORT).show();
                                                                                                    }
                                                                                                });
                                                                                    }
                                                                                    else {
                                                                                        dismissLoader();

                                                                                        Toast.makeText(AdminSkdConfig.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                }
                                                            }
                                                            else {
                                                                // Each failed per-day removal dismisses the loader
                                                                // and shows its own error toast. The group entry is
                                                                // written back, so the schedule stays listed and its
                                                                // removal can be tried again.
                                                                if(!dayFailed[0]) {
                                                                    // Writing the start date back as the value makes
                                                                    // onChildAdded fire again, so loadSkd reloads the
                                                                    // schedule into the list.
                                                                    groupSkdRef.child(skdKey).setValue(skd.getStDate());
                                                                }
                                                                dayFailed[0] = true;
                                                                dismissLoader();

                                                                Toast.makeText(AdminSkdConfig.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                });
                    }
                });
    }

    private void dismissLoader() {
        // loadingDialog is null if showLoader skipped the dialog because the activity was
        // finishing.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void initDatabaseRefs() {
        userSkdRef = FirebaseDatabase.getInstance().getReference().child("userSkd");
        skdRef = FirebaseDatabase.getInstance().getReference().child("skd");
        // groupId is non-null here because onCreate returns before this point when it is missing.
        groupSkdRef = FirebaseDatabase.getInstance().getReference().child("groupSkd").child(groupId);
    }

    private void observeGroupSkd() {
        skdRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        skdRecycler.setAdapter(skdAdapter);

        groupSkdListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                String key = snapshot.getKey();
                if(key != null) {
                    // Hides the empty state as soon as the first key arrives.
                    if(emptyLayout.getVisibility() == View.VISIBLE) {
                        emptyLayout.setVisibility(View.GONE);
                    }

                    loadSkd(key);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                String key = snapshot.getKey();
                // Finds the position in skdKeys and removes the same index from both lists to keep
                // them aligned.
                if(key != null && skdKeys.contains(key)) {
                    int index = skdKeys.indexOf(key);

                    skdKeys.remove(index);
                    skdList.remove(index);

                    skdAdapter.notifyItemRemoved(index);

                    // Shows the empty state again when the last schedule is removed.
                    if(skdList.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError error) {}
        };
        groupSkdRef.addChildEventListener(groupSkdListener);
    }

    /**
     * Reads the record once rather than listening, so later edits to it do not refresh the row.
     * Rows are appended in the order the reads complete, and a key with no skd record adds no row.
     */
    private void loadSkd(String skdKey) {
        skdRef.child(skdKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Skd skd = snapshot.getValue(Skd.class);

                    skdKeys.add(snapshot.getKey());
                    skdList.add(skd);

                    // The new item is always the last one, since both lists are only appended to
                    // here.
                    skdAdapter.notifyItemInserted(skdList.size() - 1);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    /**
     * Stores the dialog in loadingDialog so dismissLoader can close it when the deletion chain
     * ends.
     */
    private void showLoader(String msg) {
        View dialogView = View.inflate(this, R.layout.alert_loader, null);

        TextView txtMsg = dialogView.findViewById(R.id.alertLoader_tvMsg);
        txtMsg.setText(msg);

        if(!isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setView(dialogView);
            alertBuilder.create();

            loadingDialog = alertBuilder.show();
            loadingDialog.setCancelable(false); // Prevent user can cancel dialog by clicking in anywhere of outside of the dialog.
            Objects.requireNonNull(loadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both can be null when onCreate returned early because required extras were missing.
        if(groupSkdRef != null && groupSkdListener != null) {
            groupSkdRef.removeEventListener(groupSkdListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow follows the same path as the back button.
        if(itemId == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every item, so no menu click is passed on.
        return true;
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, back opens DrawerActivity with
        // FLAG_ACTIVITY_CLEAR_TOP instead of leaving the app.
        if(isTaskRoot()) {
            Intent intent = new Intent(this, DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }
        else {
            super.onBackPressed();
        }
    }
}
