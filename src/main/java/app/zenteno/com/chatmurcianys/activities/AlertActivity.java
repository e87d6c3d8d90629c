/*
 * Lists the alerts stored for one user under "alert/<userId>" in Firebase Realtime Database and
 * opens a dialog for a tapped alert, or for one passed in the launching intent, where it can be
 * deleted. onCreate runs in a fixed order: intent extras first so userId can come from the intent,
 * then views, then the database reference, then the list, and the child listener last so its
 * callbacks find the adapter and views ready. alerts and alertKeys are parallel lists: index i in
 * both is the same database child, and the adapter shows alerts. While started, the screen is
 * marked active as "alert" and the app-alert notification is cancelled; onDestroy detaches the
 * listener.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.AlertAdapter;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Alert;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.services.FirebaseMessagingService;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;

public class AlertActivity extends AppCompatActivity {
    private DatabaseReference alertRef;
    /**
     * Parallel to alertKeys. Entry i is the value of the child whose key is entry i there. The
     * adapter reads this list directly, so each change must be followed by the matching notify
     * call.
     */
    private List alerts = new ArrayList<>();
    private RecyclerView alertsRecycler;
    private AlertAdapter adapter;
    private ArrayList alertKeys = new ArrayList<>();
    private LinearLayout noMessagesLayout;
    /**
     * Alert passed with the launching intent; setupRecyclerView opens its dialog once the list is
     * in place.
     */
    private Alert pendingAlert;
    private String userId;
    private ChildEventListener alertListener;

    private void loadIntentExtras() {
        Intent intent = getIntent();
        // Null when the extra is absent, in which case initAlertRef picks another id.
        userId = intent.getStringExtra("uid");
        pendingAlert = intent.getParcelableExtra("alert");
    }

    /**
     * userId is taken from the intent extra, then from the saved "uid" preference when that is
     * non-empty, then from the current FirebaseAuth user.
     */
    private void initAlertRef() {
        if (userId == null) {
            String savedId = AppUtils.getPref(this, "uid", "");
            if (savedId.isEmpty()) {
                userId = FirebaseAuth.getInstance().getUid();
            } else {
                userId = savedId;
            }
        }
        alertRef = FirebaseDatabase.getInstance().getReference().child("alert").child(userId);
    }

    private void setupRecyclerView() {
        // Clicks pass an adapter position that indexes both alerts and alertKeys, which is why the
        // two lists must stay aligned.
        adapter = new AlertAdapter(alerts, this, new AlertAdapter.AlertClickListener() {
            @Override
            public void onAlertClick(int i, View view) {
                showAlertDialog((Alert) alerts.get(i), (String) alertKeys.get(i));
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // Reverse layout draws the last appended alert first, so the newest entries sit at the
        // top.
        manager.setReverseLayout(true);
        manager.setStackFromEnd(true);
        alertsRecycler.setLayoutManager(manager);
        alertsRecycler.setAdapter(adapter);
        // A pending alert is deleted by its own getKey(), not by a key from alertKeys, so it works
        // even before the list has loaded.
        Alert pending = pendingAlert;
        if (pending != null) {
            showAlertDialog(pending, pending.getKey());
        }
    }

    private void setupToolbarAndViews() {
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.messages);
        alertsRecycler = findViewById(R.id.alertAct_rvAlerts);
        noMessagesLayout = findViewById(R.id.alertAct_llNoMessages);
    }

    /**
     * Subject and message are rendered from HTML. The dialog is built and shown only while the
     * activity is not finishing, so no dialog is attached to a closing window.
     */
    private void showAlertDialog(Alert alert, String key) {
        View dialogView = View.inflate(this, R.layout.alert_email_alert, null);
        TextView subText = dialogView.findViewById(R.id.emailAlert_tvSub);
        TextView msgText = dialogView.findViewById(R.id.emailAlert_tvMsg);
        Button okButton = dialogView.findViewById(R.id.emailAlert_btnOk);
        Button deleteButton = dialogView.findViewById(R.id.emailAlert_btnDelete);
        ImageButton closeButton = dialogView.findViewById(R.id.emailAlert_ibClose);
        subText.setText(Html.fromHtml(alert.getSub()));
        msgText.setText(Html.fromHtml(alert.getMsg()));
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.create();
            AlertDialog dialog = builder.show();
            // Back presses and outside taps do not close it; only OK, close or a successful delete
            // do.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            Objects.requireNonNull(window);
            // A transparent background, so only the inflated layout is drawn, with no default
            // dialog frame behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            okButton.setOnClickListener(view -> dismissDialog(dialog, view));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog stays open until the removal succeeds. The list itself is updated
                    // by onChildRemoved, not here. On failure nothing happens.
                    alertRef.child(key).removeValue().addOnSuccessListener(new OnSuccessListener() {
                        public void onDeleted(Void unused) {
                            dialog.dismiss();
                            Context context = AlertActivity.this;
                            Toast.makeText(context, context.getString(R.string.message_deleted), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            onDeleted((Void) result);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // When nothing is below this activity in its task, back opens DrawerActivity instead of
        // leaving the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_alert);
        loadIntentExtras();
        setupToolbarAndViews();
        initAlertRef();
        setupRecyclerView();
        attachAlertListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a notification posted while the screen was hidden is cleared
        // when it returns.
        cancelAlertNotification();
        AppUtils.setScreenActive(this, "alert", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with setScreenActive in onStart.
        AppUtils.clearScreenActive(this, "alert");
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate never reached attachAlertListener.
        if (alertListener != null) {
            alertRef.removeEventListener(alertListener);
        }
        super.onDestroy();
    }

    private void cancelAlertNotification() {
        AppUtils.cancelNotification(this, FirebaseMessagingService.APP_ALERT);
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void attachAlertListener() {
        // The listener first reports each existing child through onChildAdded, then reports live
        // changes.
        alertListener = alertRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String str) {
                String key = dataSnapshot.getKey();
                Alert alert = dataSnapshot.getValue(Alert.class);
                if (!(key == null || alert == null)) {
                    // A change for a key not in the list is ignored.
                    int idx = alertKeys.indexOf(key);
                    if (idx >= 0) {
                        alerts.set(idx, alert);
                        adapter.notifyItemChanged(idx);
                    }
                }
            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String str) {
                String key = dataSnapshot.getKey();
                Alert alert = dataSnapshot.getValue(Alert.class);
                if (!(key == null || alert == null)) {
                    // Appended to both lists at the same index. For example, with two alerts
                    // stored, a third goes to index 2 and notifyItemInserted(2) is called.
                    alerts.add(alert);
                    alertKeys.add(key);
                    adapter.notifyItemInserted(alerts.size() - 1);
                }
                // The empty view is swapped for the list once at least one alert is stored.
                if (noMessagesLayout.getVisibility() == View.VISIBLE && alertKeys.size() != 0) {
                    noMessagesLayout.setVisibility(View.GONE);
                    alertsRecycler.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String key = dataSnapshot.getKey();
                if (key != null) {
                    // Removing at the same index keeps both lists aligned. For example, deleting
                    // the key at index 1 of three shifts the last entry to index 1 in both lists.
                    int i = alertKeys.indexOf(key);
                    if (i >= 0) {
                        alerts.remove(i);
                        alertKeys.remove(i);
                        adapter.notifyItemRemoved(i);
                    }
                }
                // With the last alert gone, the no-messages view replaces the list.
                if (alertKeys.size() == 0) {
                    noMessagesLayout.setVisibility(View.VISIBLE);
                    alertsRecycler.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String str) {
            }
        });
    }
}
