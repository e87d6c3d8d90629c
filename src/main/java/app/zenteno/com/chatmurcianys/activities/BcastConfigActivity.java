/*
 * Lets a user manage the broadcast schedules for one radio and set the rules for listener
 * requests. The user's schedule keys under userSkd are watched with a child listener. Each key
 * triggers a one-shot read of its record under skd, and the record is appended to two
 * index-aligned lists that feed the adapter. Request rules are read once from config_pet into
 * petConfig. The settings dialog edits a copy: its allow flag is written at once, and its other
 * fields are saved by SavePetClickListener. Deleting a schedule removes it from several nodes in a
 * fixed chain, and the row then leaves the list through the child listener's removal callback.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.ScheduleAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.RequestConfig;
import app.zenteno.com.chatmurcianys.classes.Skd;

import app.zenteno.com.chatmurcianys.interfaces.OnItemActionListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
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

public class BcastConfigActivity extends AppCompatActivity {
    /**
     * Both come from the intent extras and appear in every database path used here.
     * SavePetClickListener also reads them to build the config_pet path.
     */
    String radioId, userId;
    private RecyclerView skdList;
    private Button addSkdButton;
     /**
      * Starts as the intent's config_pet extra, is replaced by loadPetConfig's read, and later by
      * SavePetSuccessListener after a save. It stays null until one of these supplies a value.
      */
     RequestConfig petConfig;
    private LinearLayout emptyLayout, progressLayout;
    private Button rulesButton;

    /**
     * skds and skdKeys are parallel lists: index i of each refers to the same schedule, so every
     * add and remove touches both at the same position.
     */
    private final ArrayList skds = new ArrayList(); // Schedule
    private final ArrayList skdKeys = new ArrayList(); // Schedulekey
    private ScheduleAdapter skdAdapter;

    private DatabaseReference userSkdRef; // User schedule reference
    private DatabaseReference skdRef;// schedule reference
    private DatabaseReference groupSkdRef;
    /**
     * Kept so onDestroy can detach exactly this listener from userSkdRef.
     */
    private ChildEventListener skdChildListener;
    /**
     * Read from the intent and passed on unchanged to AddSkdActivity for both adding and editing.
     */
    private String subtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bcast_config);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // setupToolbar has to run before loadIntentExtras, because the subtitle is set on the
        // action bar that setupToolbar installs.
        setupToolbar();
        loadIntentExtras();
        // Without a user id, no views, references or listeners are set up. skdChildListener then
        // stays null, so onDestroy skips detaching it.
        if (userId == null) return;
        findViews();
        initRefs();
        setupList();
    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        radioId = intent.getStringExtra("radioId");
        userId = intent.getStringExtra("userId");

        if (userId == null) AppUtils.handleMissingUser(this);

        // This is only a starting value: loadPetConfig overwrites it as soon as its database read
        // returns.
        petConfig = intent.getParcelableExtra("config_pet");

        // Set subtitle
        subtitle = intent.getStringExtra("subtitle");
        if (subtitle != null) {
            // requireNonNull throws if no action bar was installed, for example when the toolbar
            // view is missing from the layout.
            Objects.requireNonNull(getSupportActionBar()).setSubtitle(subtitle);
        }

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.bConfig_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The Up arrow this enables is handled in onOptionsItemSelected, which routes it to
            // onBackPressed.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }
    }

    private void findViews() {
        emptyLayout = findViewById(R.id.bConfig_llNone);
        progressLayout = findViewById(R.id.bConfig_llProgress);
        skdList = findViewById(R.id.bConfig_rvSkd);
        addSkdButton = findViewById(R.id.bConfig_btnAddSkd);
        rulesButton = findViewById(R.id.bConfig_btnBcastRules);
    }

    private void initRefs() {
        // userSkd/<userId>/<radioId> holds only the keys of this user's schedules for this radio,
        // skd/<key> holds each full record, and groupSkd/<radioId>/<key> is the radio-wide entry
        // removed first on delete.
        userSkdRef = FirebaseDatabase.getInstance().getReference().child("userSkd")
                .child(userId).child(radioId);
        skdRef = FirebaseDatabase.getInstance().getReference().child("skd");
        groupSkdRef = FirebaseDatabase.getInstance().getReference().child("groupSkd")
                .child(radioId);

        // Starts the config read here, so it runs in parallel with the schedule listener attached
        // later in setupList.
        loadPetConfig();

    }

    private void setupList() {
        addSkdButton.setOnClickListener(this::onAddClicked);

        skdAdapter = new ScheduleAdapter(
                skds, this, false, true,
                new OnItemActionListener() {
                    @Override
                    public void onEdit(int i, View view) {
                        // Positions outside the list are ignored, so a stale index from the
                        // adapter does nothing. The key at the same index identifies the record to
                        // edit.
                        if (i >= 0 && i < skds.size()) {
                            Skd skd = (Skd) skds.get(i);
                            openEditSkd((String) skdKeys.get(i), skd);
                        }
                    }

                    @Override
                    public void onDelete(int i, View view) {
                        if (i >= 0 && i < skds.size()) {
                            showDeleteDialog((String) skdKeys.get(i),
                                    (Skd) skds.get(i));
                        }
                    }

                    @Override
                    public void onItemClick(int i, View view) {
                    }
                }
        );

        rulesButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button does nothing while petConfig is still null, that is, before
                        // the intent or the database has supplied a config.
                        if (petConfig != null) {
                            // The dialog edits a copy, so petConfig only changes once a save
                            // succeeds in SavePetSuccessListener, apart from the allow flag.
                            showPetSettingsDialog(petConfig.copyRequestConfig());
                        }
                    }
                }
        );

        // observeSkds attaches skdAdapter to the RecyclerView, so it must run after the adapter is
        // built.
        observeSkds();
    }

    /**
     * Reads config_pet/<radioId>/<userId> once. When no record is stored, a default RequestConfig
     * is used, so after any completed read petConfig is not null. A cancelled read leaves whatever
     * the intent supplied.
     */
    private void loadPetConfig() {
        FirebaseDatabase.getInstance().getReference().child("config_pet")
                .child(radioId).child(userId).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            petConfig = snapshot.getValue(RequestConfig.class);
                        } else {
                            petConfig = new RequestConfig();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                }
        );
    }

    private void observeSkds() {
        // false keeps the order unreversed.
        skdList.setLayoutManager(
                new LinearLayoutManager(
                        this, LinearLayoutManager.VERTICAL, false)
        );

        skdList.setAdapter(skdAdapter);
        // Firebase calls onChildAdded for every existing key when the listener attaches and again
        // for each key added later. The initial fill and any later addition therefore share one
        // path.
        userSkdRef.addChildEventListener(
                skdChildListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                        String realKey = dataSnapshot.getKey();
                        if (realKey != null) {
                            // The empty view is hidden as soon as a key arrives,
                            // before its schedule record is read.
                            if (emptyLayout.getVisibility() == View.VISIBLE) {
                                emptyLayout.setVisibility(View.GONE);
                            }
                            // Each key is resolved by its own read, so rows appear in the order
                            // the reads finish, not necessarily in key order.
                            loadSkd(realKey);
                        }
                    }

                    @Override
                    public void onChildChanged(
                            DataSnapshot dataSnapshot,
                            String previousChildKey) {
                    }

                    // Removed
                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        String realKey = dataSnapshot.getKey();
                        // The position is looked up by key because rows are appended in read
                        // order. Removing that same position from both lists keeps them aligned.
                        // This callback is also how a deletion made by removeSkd reaches the list.
                        if (realKey != null && skdKeys.contains(realKey)) {
                            int pos = skdKeys.indexOf(realKey);
                            skdKeys.remove(pos);
                            skds.remove(pos);
                            skdAdapter.notifyItemRemoved(pos);
                            if (skds.size() == 0) {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onChildMoved(
                            DataSnapshot dataSnapshot,
                            String previousChildKey) {
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                }
        );
    }

    /**
     * Appends the record at skd/<key> to the end of both lists and notifies the adapter of only
     * the new position. A key with no stored record adds nothing.
     */
    private void loadSkd(String skdKey) {
        skdRef.child(skdKey).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            Skd skd = snapshot.getValue(Skd.class);

                            // snapshot.getKey() equals skdKey, so the key list stays aligned with
                            // skds.
                            skdKeys.add(snapshot.getKey());
                            skds.add(skd);
                            skdAdapter.notifyItemInserted(skds.size() - 1);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                }
        );
    }

    /**
     * Fills the dialog from the given copy, then attaches listeners that write each edit back into
     * that copy. All initial setChecked, setText and setSelection calls happen before any listener
     * is attached, so filling the dialog neither changes config nor writes the allow flag to the
     * database.
     */
    private void showPetSettingsDialog(RequestConfig config) {
        View customView = View.inflate(this, R.layout.alert_petition_settings, null);
        SwitchCompat allowSwitch = customView.findViewById(R.id.petSet_swAllowPet);
        EditText maxRequestText = customView.findViewById(R.id.petSet_etMaxRequest);
        EditText timeText = customView.findViewById(R.id.petSet_etTime);
        RadioButton watchAdButton = customView.findViewById(R.id.petSet_rbWatchAd);
        RadioButton waitButton = customView.findViewById(R.id.petSet_rbWait);
        Button saveButton = customView.findViewById(R.id.petSet_btnSave);
        Button closeButton = customView.findViewById(R.id.petSet_btnClose);
        Spinner timesSpinner = customView.findViewById(R.id.petSet_spTimes);

        allowSwitch.setChecked(config.isAllow());
        maxRequestText.setText(String.valueOf(config.getMax()));

        Log.d("BcastConfigActivity", "initSettingsDialog: " + config.getMax());

        // When ads are chosen, the time field is not filled; a time is shown only for the waiting
        // option.
        if (config.isAds()) {
            watchAdButton.setChecked(true);
            waitButton.setChecked(false);
        } else {
            waitButton.setChecked(true);
            watchAdButton.setChecked(false);

            // Time is stored in base units and shown in units of 60 when it is a whole multiple
            // from 60 up: 120 shows as 2 with spinner item 1, 45 or 90 as is with item 0.
            if (config.getTime() >= 60 && config.getTime() % 60 == 0) {
                timeText.setText(String.valueOf(config.getTime() / 60));
                timesSpinner.setSelection(1);
            } else {
                timeText.setText(String.valueOf(config.getTime()));
                timesSpinner.setSelection(0);
            }
        }

        // The allow flag is written to the database at once, apart from Save. The copy and
        // petConfig are updated too, so a later Save or reopened dialog uses the same value.
        allowSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // config is the dialog's copy. Updating petConfig as well keeps the flag
                        // in step even if the dialog is closed without saving.
                        config.setAllow(isChecked);
                        petConfig.setAllow(isChecked);
                        FirebaseDatabase.getInstance().getReference().child("config_pet")
                                .child(radioId).child(userId).child("allow")
                                .setValue(isChecked)
                                .addOnSuccessListener(new OnSuccessListener() {
                                    // Called from onSuccess below with the Void result of
                                    // setValue. The toast reports the new state only after the
                                    // write has succeeded.
                                    public void onAllowChanged(Void unused) {
                                        if (isChecked) {
                                            Toast.makeText(BcastConfigActivity.this, getString(R.string.requests_allowed), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(BcastConfigActivity.this, getString(R.string.requests_blocked), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(Object o) {
                                        onAllowChanged((Void) o);
                                    }
                                });
                    }
                }
        );

        // The two radio buttons mirror each other: checking one unchecks the other. CompoundButton
        // notifies listeners only when its state actually changes, so the mutual setChecked calls
        // stop after one round. Afterwards config.ads equals whether watchAdButton is checked.
        waitButton.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        watchAdButton.setChecked(!isChecked);
                        config.setAds(!isChecked);
                    }
                }
        );

        watchAdButton.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        waitButton.setChecked(!isChecked);
                        config.setAds(isChecked);
                    }
                }
        );

        timeText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // Empty text leaves config.time unchanged. Spinner item 0 stores the
                        // number as is, and any other item multiplies it by 60: typing 3 with item
                        // 1 stores 180.
                        if (!charSequence.toString().equals("")) {
                            int time = Integer.parseInt(charSequence.toString());

                            if (timesSpinner.getSelectedItemPosition() == 0) {
                                config.setTime(time);
                            } else {
                                config.setTime(time * 60);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                }
        );

        maxRequestText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        if (!charSequence.toString().equals("")) {
                            int maxRequests = Integer.parseInt(charSequence.toString());
                            // A value of 0 is skipped, so config keeps its previous max. Typing 05
                            // stores 5.
                            if (maxRequests != 0) {
                                config.setMax(maxRequests);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                }
        );

        timesSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                    // Re-applies the unit to the current text whenever the spinner changes: text 2
                    // switched to item 1 stores 120, and back to item 0 stores 2. Empty text
                    // changes nothing.
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        String text = timeText.getText().toString();
                        if (text.equals("")) {
                            return;
                        }
                        int time = Integer.parseInt(text);

                        if (position == 0) {
                            config.setTime(time);
                        } else {
                            config.setTime(time * 60);
                        }
                    }
                }
        );

        // Dialogs are only shown while the activity is not finishing. Otherwise the listeners
        // above stay attached to views that never appear.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(customView);
            builder.create();
            final AlertDialog dialog = builder.show();

            closeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }
            );

            // Save sends the whole copy, including the allow flag the switch has already written.
            saveButton.setOnClickListener(new SavePetClickListener(this, dialog, config));
            // The transparent window background leaves only the custom layout visible.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void onAddClicked(View view) {
        openAddSkd();
    }

    /**
     * Nothing is added to the list here. Any key that later appears under userSkd reaches it
     * through onChildAdded.
     */
    private void openAddSkd() {
        startActivity(
                new Intent(this, AddSkdActivity.class)
                        .putExtra("radioId", radioId)
                        .putExtra("userId", userId)
                        .putExtra("subtitle", subtitle)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        );
    }

    /**
     * Same extras as openAddSkd, plus the schedule's key and its record.
     */
    private void openEditSkd(String key, Skd skd) {
        startActivity(
                new Intent(this, AddSkdActivity.class)
                        .putExtra("radioId", radioId)
                        .putExtra("userId", userId)
                        .putExtra("subtitle", subtitle)
                        .putExtra("key", key)
                        .putExtra("skd", skd)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        );
    }

    /**
     * Uses a custom layout with two buttons: the red one cancels and the blue one deletes.
     * setCancelable(false) makes those buttons the only way to close the dialog.
     */
    private void showDeleteDialog(final String skdKey, final Skd skd) {
        View alertView = View.inflate(this, R.layout.alert_tutorial, null);
        TextView titleText = alertView.findViewById(R.id.alertTutor_tvTitle);
        TextView messageText = alertView.findViewById(R.id.alertTutor_tvMessage);
        Button cancelButton = alertView.findViewById(R.id.alertTutor_btnRed);
        Button deleteButton = alertView.findViewById(R.id.alertTutor_btnBlue);

        titleText.setText(getString(R.string.confirm));
        messageText.setText(getString(R.string.del_skd));

        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(alertView);
            builder.create();
            final AlertDialog alertDialog = builder.show();
            alertDialog.setCancelable(false);
            Objects.requireNonNull(alertDialog.getWindow()).
                    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            cancelButton.setOnClickListener(
                    dialogInterface -> alertDialog.dismiss()
            );
            deleteButton.setOnClickListener(
                    v -> onDeleteConfirmed(alertDialog, skdKey, skd, v)
            );
        }
    }

    // Lambda
    private void onDeleteConfirmed(AlertDialog dialog, String skdKey, Skd skd, View v) {
        // The dialog closes first; removeSkd then shows the progress view while the deletion chain
        // runs.
        dialog.dismiss();
        removeSkd(skdKey, skd);
    }

    /**
     * Deletes in a fixed order, each step started from the previous step's completion: the
     * groupSkd entry, the userSkd key, the entry under radioSkd for each day, the skd record, and
     * finally the icon in Storage. The progress view stays up until the chain ends with either the
     * error toast or the removed toast.
     */
    private void removeSkd(final String skdKey, final Skd skd) {
        progressLayout.setVisibility(View.VISIBLE);

        // Delete in group skd node
        groupSkdRef.child(skdKey).removeValue()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // This step runs whatever the outcome of the groupSkd removal, since that
                        // task's result is not checked.
                        userSkdRef.child(skdKey).removeValue()
                                .addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(Task task) {
                                        if (task.isSuccessful()) {
                                            // Remove for each day
                                            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().
                                                    child("radioSkd").child(radioId);
                                            // Each character of the day string names one child of
                                            // radioSkd/<radioId>. A day string of 135 removes the
                                            // entries under 1, 3 and 5.
                                            String days = skd.getDay();
                                            // A one-element array lets the anonymous callbacks
                                            // decrement a shared counter. It starts at the number
                                            // of per-day removals.
                                            final int[] deletes = {days.length()};

                                            for (int i = 0; i < days.length(); i++) {
                                                ref.child(String.valueOf(days.charAt(i))).child(skdKey).removeValue()
                                                        .addOnCompleteListener(new OnCompleteListener() {
                                                            @Override
                                                            public void onComplete(Task task) {
                                                                deletes[0]--;

                                                                if (!task.isSuccessful()) {
                                                                    progressLayout.setVisibility(View.GONE);
                                                                    Toast.makeText(BcastConfigActivity.this,
                                                                            getString(R.string.error_message), Toast.LENGTH_SHORT)
                                                                            .show();
                                                                } else {
                                                                    // Only the completion that brings the counter to
                                                                    // zero, and itself succeeded, goes on to remove the
                                                                    // record; with three days, the third callback to
                                                                    // finish does it. A failure shows the error toast,
                                                                    // and if it is the last to finish, the chain stops
                                                                    // there.
                                                                    if (deletes[0] == 0) {
                                                                        FirebaseDatabase.getInstance().getReference().child("skd")
                                                                                .child(skdKey).removeValue()
                                                                                .addOnCompleteListener(new OnCompleteListener() {
                                                                                    @Override
                                                                                    public void onComplete(Task task) {
                                                                                        if (!task.isSuccessful()) {
                                                                                            progressLayout.setVisibility(View.GONE);
                                                                                            Toast.makeText(BcastConfigActivity.this,
                                                                                                    getString(R.string.error_message), Toast.LENGTH_SHORT)
                                                                                                    .show();
                                                                                        } else {
                                                                                            // The final toast and the hiding of the progress
                                                                                            // view run when this task completes, whether or not
                                                                                            // the icon deletion succeeded.
                                                                                            FirebaseStorage.getInstance().
                                                                                                    getReference().child("skd").child(skdKey).child("icon")
                                                                                                    .delete().addOnCompleteListener(new OnCompleteListener() {
                                                                                                        @Override
                                                                                                        public void onComplete(Task task) {
                                                                                                            progressLayout.setVisibility(View.GONE);
                                                                                                            Toast.makeText(BcastConfigActivity.this,
                                                                                                                    getString(R.string.skd_removed), Toast.LENGTH_SHORT)
                                                                                                                    .show();
                                                                                                        }
                                                                                                    });
                                                                                        }
                                                                                    }
                                                                                });
                                                                    }
                                                                }
                                                            }
                                                        });
                                            }
                                        } else {
                                            // A failed userSkd removal ends the chain here, before
                                            // any radioSkd or skd data is touched.
                                            progressLayout.setVisibility(View.GONE);
                                            Toast.makeText(BcastConfigActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Detaching stops the child callbacks from updating the lists and views after the activity
        // is gone.
        if (skdChildListener != null) {
            userSkdRef.removeEventListener(skdChildListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, marking it handled, although only Up has an action.
        return true;
    }

    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, Back opens DrawerActivity instead of
        // leaving the app. CLEAR_TOP removes any activities stacked above an existing
        // DrawerActivity.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }


}
