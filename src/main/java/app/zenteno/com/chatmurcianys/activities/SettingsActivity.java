/*
 * Builds a settings screen whose switches and radio buttons take their starting state from local
 * preferences and the Firebase Realtime Database, then write changes back. onCreate runs
 * bindViews, settingsConfig, createReceiver, listeners and setupList in that order, so views are
 * found and given their stored state before any change listener exists. The notification switches
 * chain three steps: a database write, a Firebase Messaging topic change, then a local preference
 * update. Screen blocking and story notifications are handed to MyUploadService, whose local
 * broadcasts reach a receiver registered between onStart and onStop. A list of the ML Kit
 * translation models already downloaded is shown last.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.LanguageAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {
    private TextView tvStoryComment;
    private SwitchMaterial swNewFriend;
    private TextView tvNewFriend;
    private TextView tvOnlineStatus;
    private SwitchMaterial swMessageRequest;
    private RecyclerView rvLanguages;
    /**
     * Mirrors the "read" preference. readReceipts flips it on each switch change instead of
     * reading the switch, so it must start equal to the switch state, which bindViews ensures.
     */
    private boolean read;
    /**
     * Screen-block switch, bound to settings_switch and kept in step with Users/<uid>/screenBlock
     * by the listener in settingsConfig.
     */
    private SwitchMaterial switchMaterial;
    private TextView tvFriendRequest;
    private TextView tvInvite;
    private SwitchMaterial swFriendRequest;
    private SwitchMaterial swStoryComment;
    private SwitchMaterial swReadReceipts;
    private SwitchMaterial swOnlineStatus;
    /**
     * The signed-in user's uid from FirebaseAuth; every database path, topic name and several
     * preference keys are built from it.
     */
    private String myId;
    /**
     * reference is Users/<uid>/Notifications/<uid> for friend requests; reference2 is
     * Users/<uid>/Notifications/NewFriend<uid> for new-friend alerts.
     */
    private DatabaseReference reference, reference2;
    /**
     * Built once in createReceiver and registered only while the activity is started.
     */
    private BroadcastReceiver uploadReceiver;
    /**
     * Mirrors the "storyOnline" preference; the receiver flips it on each upload_completed
     * broadcast.
     */
    private boolean storyOnline;
    private RadioGroup rgInvitations;
    /**
     * Kept as fields so onDestroy can detach the screen-block listener and the radio group can
     * write the invitation setting.
     */
    private DatabaseReference screenBlockReference, invitationsReference;
    private ValueEventListener screenBlockListener;

    /**
     * Shows a dialog with an info icon and a single OK button that only dismisses it; the info
     * text views call this with their own message.
     */
    private void infoIntent(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_info_gray_24dp);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Opens the system chooser to share plain text made of the share message and the store link,
     * with the app name in the subject.
     */
    private void invite() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + getString(R.string.android));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share_message) + "\n" + getString(R.string.play_store_url));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.app_share_title)));
    }


    /**
     * Asks ML Kit for the translation models already on the device and lists them with a vertical
     * layout; the adapter also receives the RemoteModelManager. An empty set leaves the list
     * without an adapter, so nothing is shown.
     */
    private void setupList() {
        RemoteModelManager languageRegistry = RemoteModelManager.getInstance();
        languageRegistry.getDownloadedModels(TranslateRemoteModel.class).addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {
            @Override
            public void onSuccess(Set<TranslateRemoteModel> languageSets) {
                if (languageSets.size() > 0) {
                    // Copying into a list gives the adapter a fixed order to index by position;
                    // that order follows the set's iteration.
                    List<TranslateRemoteModel> languageSetList = new ArrayList<>(languageSets);
                    LanguageAdapter arrayAdapter = new LanguageAdapter(SettingsActivity.this, languageSetList, languageRegistry);
                    rvLanguages.setLayoutManager(new LinearLayoutManager(SettingsActivity.this, LinearLayoutManager.VERTICAL, false));
                    rvLanguages.setAdapter(arrayAdapter);
                }
            }
        });
    }

    /**
     * Attached only after bindViews has set every switch from stored state, so those initial
     * setChecked calls fire none of these handlers.
     */
    private void listeners() {
        swFriendRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableRequestNotifications();
                } else {
                    disableRequestNotifications();
                }
            }
        });
        swReadReceipts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is ignored and readReceipts toggles from the read field. Example: read
                // is true, the user turns the switch off, and both read and the preference become
                // false.
                readReceipts();
            }
        });
        swStoryComment.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            if (isChecked) {
                setStoryNotifications(true);
            } else {
                setStoryNotifications(false);
            }
        }));
        // The message-request setting is stored only locally, under the key from
        // message_request_key, which bindViews reads with a default of true.
        swMessageRequest.setOnCheckedChangeListener(((buttonView, isChecked) -> {

            if (isChecked) {
                AppUtils.putBooleanPref(SettingsActivity.this, getString(R.string.message_request_key), true);

            } else {
                AppUtils.putBooleanPref(SettingsActivity.this, getString(R.string.message_request_key), false);
            }
        }));
        tvFriendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoIntent(getString(R.string.friend_request_info));
            }
        });

        tvStoryComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoIntent(getString(R.string.story_comment_info));

            }
        });
        tvInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        });
        tvNewFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoIntent(getString(R.string.new_friend_info));
            }
        });
        swNewFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableNewFriendNotifications();
                } else {
                    disableNewFriendNotifications();
                }
            }
        });

        swOnlineStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Stored under "onlineStatus", the same key bindViews reads with a default of
                    // true.
                    AppUtils.putBooleanPref(SettingsActivity.this, "onlineStatus", true);
                } else {
                    AppUtils.putBooleanPref(SettingsActivity.this, "onlineStatus", false);
                }
            }
        });
        switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the same node that screenBlockReference listens to in settingsConfig.
                String dataPath = "Users/" + myId + "/screenBlock";
                // The activity does not write the node itself; MyUploadService receives the upload
                // type, target path and new state as extras under action_upload.
                startService(new Intent(SettingsActivity.this, MyUploadService.class)
                        .putExtra("uploadType", "screenBlock")
                        .putExtra("dataPath", dataPath)
                        .putExtra("isChecked", isChecked)
                        .setAction("action_upload"));
            }
        });

    }

    /**
     * Builds the database references from the uid and loads the screen-block and invitation
     * settings. It needs a signed-in user, because the uid is part of every path.
     */
    private void settingsConfig() {
        myId = FirebaseAuth.getInstance().getUid();
        reference = FirebaseDatabase.getInstance().getReference().child("Users").child(myId).child("Notifications").child(myId);
        reference2 = FirebaseDatabase.getInstance().getReference().child("Users").child(myId).child("Notifications").child("NewFriend" + myId);
        screenBlockReference = FirebaseDatabase.getInstance().getReference().child("Users").child(myId).child("screenBlock");
        // A persistent listener, so a change to the node updates the switch for as long as the
        // activity lives; onDestroy removes it.
        screenBlockListener = screenBlockReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The value is cast to Boolean, so the node must hold true or false when it
                    // exists. A missing node leaves the switch as the layout set it.
                    switchMaterial.setChecked((Boolean) dataSnapshot.getValue());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        invitationsReference = FirebaseDatabase.getInstance().getReference().child("Users").child(myId).child("info").child("group");
        // Read once. Later changes come from the radio group listener attached below, which writes
        // them itself.
        invitationsReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The database returns whole numbers as Long, so the value is narrowed to int
                    // for the switch. 0 means everyone, 1 friends and 2 no one; any other number
                    // checks no button.
                    long invitations = (long) dataSnapshot.getValue();
                    int invitationsNumber = (int) invitations;
                    switch (invitationsNumber) {
                        case 0:
                            rgInvitations.check(R.id.settings_rbEveryone);
                            break;
                        case 1:
                            rgInvitations.check(R.id.settings_rbFriends);
                            break;
                        case 2:
                            rgInvitations.check(R.id.settings_rbNoOne);
                            break;
                    }
                } else {
                    // With no stored value the group shows everyone, the same choice that is
                    // written as 0.
                    rgInvitations.check(R.id.settings_rbEveryone);

                }
                // Attached only after the initial check, so loading the stored value does not
                // write it back. Until this read returns, taps on the group are not saved.
                rgInvitations.setOnCheckedChangeListener((group, checkedId) -> {
                    switch (checkedId) {
                        case R.id.settings_rbEveryone:

                            // Each choice writes its number, the reverse of the mapping above; for
                            // example, choosing Friends stores 1.
                            invitationsReference.setValue(0);
                            break;
                        case R.id.settings_rbFriends:
                            invitationsReference.setValue(1);
                            break;
                        case R.id.settings_rbNoOne:
                            invitationsReference.setValue(2);
                            break;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Finds every view and sets the switches from local preferences. Defaults are off for
     * friend-request and new-friend alerts, and on for message requests, read receipts, online
     * status and story comments.
     */
    private void bindViews() {
        read = AppUtils.getBooleanPref(this, "read", true);
        switchMaterial = findViewById(R.id.settings_switch);
        swReadReceipts = findViewById(R.id.settings_swReadReceipts);
        tvFriendRequest = findViewById(R.id.settings_tvFriendRequest);
        tvInvite = findViewById(R.id.settings_tvInvite);
        swFriendRequest = findViewById(R.id.settings_swFriendRequest);
        tvOnlineStatus = findViewById(R.id.settings_tvOnlineStatus);
        swOnlineStatus = findViewById(R.id.settings_swOnlineStatus);
        tvStoryComment = findViewById(R.id.settings_tvStoryComment);
        swStoryComment = findViewById(R.id.settings_swStoryComment);
        rgInvitations = findViewById(R.id.settings_rgInvitations);
        tvNewFriend = findViewById(R.id.settings_tvNewFriend);
        swNewFriend = findViewById(R.id.settings_swNewFriend);
        swMessageRequest = findViewById(R.id.settings_swRequestMessage);
        rvLanguages = findViewById(R.id.settings_rvLanguages);

        // Only a true value checks these two switches; false leaves them as the layout defines
        // them.
        if (AppUtils.getBooleanPref(this, "requestNotifications", false)) {
            swFriendRequest.setChecked(true);
        }
        if (AppUtils.getBooleanPref(this, "newFriendNotifications", false)) {
            swNewFriend.setChecked(true);
        }
        if (AppUtils.getBooleanPref(this, getString(R.string.message_request_key), true)) {
            swMessageRequest.setChecked(true);
        } else {
            swMessageRequest.setChecked(false);
        }
        if (read) {
            swReadReceipts.setChecked(true);
        } else {
            swReadReceipts.setChecked(false);
        }
        boolean online = AppUtils.getBooleanPref(this, "onlineStatus", true);
        storyOnline = AppUtils.getBooleanPref(this, "storyOnline", true);
        if (online) {
            swOnlineStatus.setChecked(true);
        } else {
            swOnlineStatus.setChecked(false);
        }
        // Story comments are only ever unchecked here; when the preference is true, the switch
        // keeps its layout state.
        if (!storyOnline) {
            swStoryComment.setChecked(false);
        }
    }

    /**
     * Creates the receiver at most once. onStart skips registration while it is null, and onStop
     * unregisters it.
     */
    private void createReceiver() {
        if (uploadReceiver != null) {
            return;
        }
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // requireNonNull makes a broadcast without an action fail at once, before the
                // switch statement runs.
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "upload_completed":
                        // A finished upload flips the stored story comment setting
                        String on = getString(R.string.story_comments) + " " + getString(R.string.on);
                        String off = getString(R.string.story_comments) + " " + getString(R.string.off);
                        // Each completion flips both the field and the stored preference and shows
                        // the new state. For example, storyOnline true becomes false and a "story
                        // comments off" toast appears.
                        if (storyOnline) {
                            AppUtils.putBooleanPref(SettingsActivity.this, "storyOnline", false);
                            storyOnline = false;
                            Toast.makeText(SettingsActivity.this, off, Toast.LENGTH_SHORT).show();
                        } else {
                            AppUtils.putBooleanPref(SettingsActivity.this, "storyOnline", true);
                            storyOnline = true;
                            Toast.makeText(SettingsActivity.this, on, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // An error shows a long, centred toast and changes no setting.
                    case "upload_error":
                        Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        break;

                }
            }
        };
    }

    /**
     * Hands the topic change for Stories<uid> to MyUploadService. Subscribing also passes the user
     * id; unsubscribing passes only the topic id.
     */
    private void setStoryNotifications(boolean enable) {
        String storyId = "Stories" + myId;
        if (enable) {
            startService(new Intent(SettingsActivity.this, MyUploadService.class)
                    .setAction("action_subscribe")
                    .putExtra("id", storyId)
                    .putExtra("userId", myId));
        } else {
            startService(new Intent(SettingsActivity.this, MyUploadService.class)
                    .setAction("action_unsubscribe")
                    .putExtra("id", storyId));
        }


    }

    /**
     * Toggles the "read" preference and the field together and shows a short toast naming the new
     * state.
     */
    private void readReceipts() {
        if (read) {
            AppUtils.putBooleanPref(SettingsActivity.this, "read", false);
            read = false;
            Toast.makeText(this, getString(R.string.readReceipts) + " " + getString(R.string.off), Toast.LENGTH_SHORT).show();
        } else {
            AppUtils.putBooleanPref(SettingsActivity.this, "read", true);
            read = true;
            Toast.makeText(this, getString(R.string.readReceipts) + " " + getString(R.string.on), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the whole NewFriend<uid> node, then unsubscribes from the NewFriend<uid> topic, then
     * clears the local preferences. If the removal fails, the early return stops the chain and the
     * failure listener shows an error toast.
     */
    private void disableNewFriendNotifications() {
        reference2.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                FirebaseMessaging.getInstance().unsubscribeFromTopic("NewFriend" + myId)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Runs once the unsubscribe task completes. It removes the
                                // preference keyed by the topic name and sets the flag that
                                // bindViews reads to false.
                                AppUtils.removePref(SettingsActivity.this, "NewFriend" + myId);
                                AppUtils.putBooleanPref(SettingsActivity.this, "newFriendNotifications", false);
                                Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.success_new_friend_notifications_off), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Shows the same error text as disableRequestNotifications.
                Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.error_request_notification_off), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Same chain as disableNewFriendNotifications, but on reference, with the bare uid as both the
     * topic and the preference key.
     */
    private void disableRequestNotifications() {
        reference.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                FirebaseMessaging.getInstance().unsubscribeFromTopic(myId)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                AppUtils.removePref(SettingsActivity.this, myId);
                                AppUtils.putBooleanPref(SettingsActivity.this, "requestNotifications", false);
                                Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.success_request_notifications_off), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.error_request_notification_off), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Writes the uid under a myId child of the NewFriend<uid> node, then subscribes to the
     * NewFriend<uid> topic. Then it stores the uid under a preference key equal to the topic name
     * and sets newFriendNotifications true. A failed write stops the chain.
     */
    private void enableNewFriendNotifications() {
        reference2.child("myId").setValue(myId).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                FirebaseMessaging.getInstance().subscribeToTopic("NewFriend" + myId)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                AppUtils.putStringPref(SettingsActivity.this, "NewFriend" + myId, myId);
                                AppUtils.putBooleanPref(SettingsActivity.this, "newFriendNotifications", true);
                                Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.success_new_friend_notifications), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.error_request_notification), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Same chain as enableNewFriendNotifications, for friend requests: the node is reference, and
     * the topic and preference key are the uid itself.
     */
    private void enableRequestNotifications() {
        reference.child("myId").setValue(myId).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                FirebaseMessaging.getInstance().subscribeToTopic(myId)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                AppUtils.putStringPref(SettingsActivity.this, myId, myId);
                                AppUtils.putBooleanPref(SettingsActivity.this, "requestNotifications", true);
                                Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.success_request_notifications), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.error_request_notification), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * The order of calls matters. bindViews must find the views before settingsConfig and
     * listeners use them, and createReceiver must run before onStart registers the receiver.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        // The theme must supply an action bar; without one this throws before any view is bound.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.settings));
        bindViews();
        settingsConfig();
        createReceiver();
        listeners();
        setupList();
    }

    /**
     * Only the persistent screen-block listener needs removing; the invitation read used a
     * single-value listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenBlockListener != null) {
            screenBlockReference.removeEventListener(screenBlockListener);
        }
    }

    /**
     * The home arrow acts like back, and the call still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers for MyUploadService status broadcasts only while the activity is started, paired
     * with the unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (uploadReceiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, MyUploadService.buildStatusFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (uploadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        }
    }
}
