/*
 * Runs the info screen of one group chat, backed by Firebase Realtime Database and Storage.
 * onCreate reads the group and user from the launching Intent, binds the views, and then attaches
 * listeners that keep the title, description, banner, admin row, participant list, online marks
 * and notification switch in step with the database. The steps must run in that order: the
 * references need groupId and currentUserId, and the listeners write into views that must already
 * exist. Admins can promote, demote and remove members, and the creator can edit the name,
 * description and icon. Any member can toggle notifications, report the group or leave it. Leaving
 * chains deletions that end in returnToDrawer, and onDestroy detaches every stored listener.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.GroupMembersAdapter;
import adapters.GroupUsersAdapter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.yalantis.ucrop.UCrop;

import app.chat.dialog.FriendActionDialog;
import app.chat.dialog.ReportDialog;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.yalantis.ucrop.UCropImageEngine;

/**
 * All fields below are read and written from Firebase and Task callbacks as well as from UI
 * handlers. Those callbacks arrive on the main thread, so no locking is used, but their order
 * relative to onCreate is not fixed.
 */
public class GroupInfoActivity extends AppCompatActivity {

    //<editor-fold desc="VARIABLES">
    private String groupName;
    /**
     * Starts empty rather than null so the isEmpty checks in the edit dialog and in infoListener
     * work before any value is known. readIntentExtras sets it from the Intent, and infoListener
     * replaces it whenever the database value differs.
     */
    private String description = "";
    /**
     * Filled only by infoListener and only read when opening AddRoleActivity. It stays empty until
     * the info node has loaded.
     */
    private String groupEmail = "";
    private TextView descriptionText;
    private TextView notificationsText;
    private TextView participantsText;
    private TextView websiteText;
    /**
     * Set by loadSelectedImage. uploadIconAndSave uses it to test for GIF and as the source for
     * compression, so it must match selectedBitmap.
     */
    private Uri selectedImageUri;
    private RecyclerView participantsList;
    private RecyclerView adminsList;
    private Button exitGroupButton;
    private Button reportButton;
    /**
     * Member User objects in display order, with the current user at index 0. The same list
     * instance is handed to participantsAdapter, so every change here is followed by a notify call
     * at the same index. leaveGroup treats an empty list as "not loaded yet".
     */
    private List participants = new ArrayList<>();
    /**
     * The three child listeners are kept so onDestroy can detach them; a listener that is never
     * stored cannot be removed.
     */
    private ChildEventListener onlineListener;
    private ChildEventListener adminsListener;
    private ChildEventListener membersListener;
    /**
     * Parallel to participants: the id at index i belongs to the User at index i. The online and
     * member callbacks find positions with indexOf here, so both lists must always be added to and
     * removed from together.
     */
    private ArrayList participantIds = new ArrayList<>();
    /**
     * Non-null means a new icon was picked. The save button then goes through uploadIconAndSave
     * instead of a plain info write.
     */
    private Bitmap selectedBitmap;
    boolean messageRequestsEnabled;
    /**
     * This user's entry under the group's Online node. onResume writes currentUser here and onStop
     * removes it, but only when the screen was opened from group activities.
     */
    private DatabaseReference onlineUserRef;
    /**
     * Taken from the Intent first and then from notificationsListener, which sets it to whether
     * the user's Notifications/<groupId> entry exists.
     */
    private boolean notificationsOn = false;
    private Switch notificationsSwitch;
    private DatabaseReference onlineRef;
    /**
     * Admin User objects shown in the horizontal row. They are kept index-aligned with adminIds,
     * with the current user moved to index 0, as in the participant list.
     */
    private List adminUsers = new ArrayList<>();
    /**
     * Also used as the admin membership test in removeParticipant, deleteGroupData and
     * showParticipantOptions, so it reflects only the admins whose child events have already
     * arrived.
     */
    ArrayList adminIds = new ArrayList<>();
    private LinearLayout adminLayout;
    /**
     * Set by adminEntryListener from whether an admins/<currentUserId> entry exists. It gates the
     * remove and promote options in showParticipantOptions, and those handlers are attached only
     * when it was true at the moment the dialog opened.
     */
    private boolean isAdmin = false;
    private ImageView bannerImage;
    /**
     * Download URL of the group icon, or null when none is known. leaveGroup uses null to skip the
     * Storage delete, and infoListener uses it to decide whether the banner needs reloading.
     */
    private String groupImage;
    private ImageButton addAdminsButton;
    /**
     * True while the admin section is hidden. The first admin child shows the layout, and removing
     * the last one hides it again.
     */
    private boolean noAdmins = true;
    private ValueEventListener infoListener;
    private DatabaseReference infoRef;
    private LinearLayout addAdminsLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private String currentUserId;
    DatabaseReference usersRef;
    private DatabaseReference notificationsRef;
    DatabaseReference membersRef;
    private GroupUsersAdapter participantsAdapter;
    private GroupMembersAdapter adminsAdapter;
    private DatabaseReference groupRef;
    DatabaseReference  chatRef;
    DatabaseReference adminsRef;
    /**
     * False until adminEntryListener reads the creator flag from this user's admin entry. Code
     * that runs in onCreate therefore always sees false.
     */
    private boolean isCreator = false;
    private ValueEventListener notificationsListener;
    String groupId;
    /**
     * Null until onCreateOptionsMenu runs. adminEntryListener may fire before that, which is why
     * it checks for null before touching item 0.
     */
    private Menu optionsMenu;
    /**
     * One of "friend", "requestSent", "requestReceived", "addFriend" or "self". It is written
     * asynchronously by showParticipantOptions and read later by the profile and friend click
     * handlers. Being a single field, it holds the value of the most recently opened dialog.
     */
    private String relationshipType;
    /**
     * This user's messages under chat/<currentUserId>, appended by messagesListener with their
     * keys set. deleteMessageFiles walks this list when a small group is deleted.
     */
    private List messages = new ArrayList<>();
    /**
     * Last info snapshot from the database. The edit dialog mutates it, and updateGroupInfo writes
     * the whole object back. It stays null until infoListener has delivered data.
     */
    private GroupChat groupChat;
    private LinearLayout addParticipantsLayout;
    /**
     * Either replaced by the parcel from the Intent or filled in place by fetchCurrentUser. It is
     * the value written as this user's online presence.
     */
    private User currentUser = new User();
    private int pendingCount = 0;
    /**
     * Set just before Up navigation so that onStop, and a later onResume, leave the presence entry
     * untouched.
     */
    private boolean navigatedUp;
    LinearLayout removingAdminProgress;
    private boolean isFriend;
    private ImageView dialogImage;
    private boolean hasStoragePermission;
    /**
     * The code passed to requestPermissions; onRequestPermissionsResult compares against it.
     */
    private final int requestCode = 300;
    private String permissionName;
    /**
     * When false, onResume and onStop never touch onlineUserRef.
     */
    private boolean fromGroupActivities;
    /**
     * Download URL returned after an icon upload; its string form is stored in groupChat as the
     * icon.
     */
    private Uri iconUri;
    private ValueEventListener adminEntryListener;
    private ChildEventListener messagesListener;
    //</editor-fold>

    public GroupInfoActivity() {
    }

    /**
     * Opens the edit dialog. Its fields start blank with the current values as hints, so a blank
     * field means "keep as is". dialogImage is reassigned to this dialog's image so that
     * loadSelectedImage previews a later pick inside the dialog that is open.
     */
    private void showEditGroupDialog(){
        View dialogLayout = View.inflate(this, R.layout.alert_group_edit,null);
        final ProgressBar progressBar = (ProgressBar)dialogLayout.findViewById(R.id.alertGroupEdit_progressbar);
        RelativeLayout editIcon = (RelativeLayout)dialogLayout.findViewById(R.id.alertGroupEdit_rlEditIcon);
        dialogImage = (ImageView)dialogLayout.findViewById(R.id.alertGroupEdit_ivIcon);
        Button cancelButton = (Button)dialogLayout.findViewById(R.id.alertGroupEdit_btnCancel);
        Button saveButton = (Button)dialogLayout.findViewById(R.id.alertGroupEdit_btnSave);
        // Shows the current icon only when a non-empty URL is known; otherwise the layout's
        // default image stays.
        if (groupImage != null && !groupImage.isEmpty()){
            Glide.with(this).load(groupImage).apply(new RequestOptions().circleCrop()).into(dialogImage);
        }

        final EditText name = (EditText)dialogLayout.findViewById(R.id.alertGroupEdit_etName);
        final EditText descriptionEdit = (EditText)dialogLayout.findViewById(R.id.alertGroupEdit_etDescription);
        // groupName comes from the Intent or infoListener; the hint shows it after the localised
        // label.
        name.setHint(getString(R.string.name) + ": " + groupName);
        if (description != null && !description.isEmpty()){
            descriptionEdit.setHint(getString(R.string.description) + ": " + description);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(dialogLayout);
        alert.create();

        // show() builds and displays the dialog and returns it, so the save and cancel handlers
        // and the upload path can dismiss this exact instance.
        final AlertDialog dialog = alert.show();
        Window window = dialog.getWindow();
        // A transparent drawable replaces the dialog's default window background.
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // permissionName was set by checkStoragePermission in onCreate. If permission is
                // granted later, onRequestPermissionsResult opens the picker itself.
                if (hasStoragePermission) pickImage();
                else requestStoragePermission();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = name.getText().toString();
                String desc = descriptionEdit.getText().toString();
                // Tracks whether any text field holds a real change. For example, name left blank
                // and description "Hi" with a stored "Hello" gives true from the description
                // alone.
                boolean isChanged = false;

                // A blank description, or one equal to the current value, is not a change. A
                // description therefore cannot be cleared through this dialog.
                if (!desc.isEmpty() && !desc.equals(description)){
                    groupChat.setDescription(descriptionEdit.getText().toString());
                    isChanged = true;
                }

                if (!newName.isEmpty() && !newName.equals(groupName))
                {
                    // Mutates groupChat in memory only; nothing is written until updateGroupInfo
                    // runs.
                    groupChat.setGroupName(newName);
                    // Keeps lowCaseName in step with the new name, lowercased with the default
                    // locale.
                    groupChat.setLowCaseName(newName.toLowerCase());
                    isChanged = true;
                }

                // A picked icon takes precedence. uploadIconAndSave ends in updateGroupInfo, so
                // text changes made just above are written together with the new icon URL.
                if (selectedBitmap != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    uploadIconAndSave(dialog);
                }else if (isChanged){
                    progressBar.setVisibility(View.VISIBLE);
                    updateGroupInfo(dialog);
                }else{
                    // Neither an icon nor a text change, so nothing is written and the dialog
                    // stays open.
                    Toast.makeText(GroupInfoActivity.this, getString(R.string.no_change), Toast.LENGTH_LONG).show();
                }


            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Leaving a group works in two ways. With more than two participants, the user confirms and
     * then leaves: a creator deletes the whole group, and anyone else removes only their own data.
     * With two or fewer, nothing is asked. The group icon, the user's message files and the group
     * node are deleted. For example, 3 members shows the dialog, while 2 members deletes the group
     * at once. Until the members have loaded, participants is empty (once loaded it holds at least
     * the user) and nothing is done, so the tap can be repeated.
     */
    private void leaveGroup(boolean isReported) {
        // Returning here leaves the button active, so the user can tap again once observeMembers
        // has filled the list.
        if (participants.isEmpty()){
            return;
        }
        if (participants.size() > 2){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(null);
            // For a reported exit the wording changes, and the dialog cannot be dismissed by back
            // or an outside tap, only by its buttons.
            alert.setMessage(getString(isReported ? R.string.report_exit_group : R.string.confirm_leave_group));
            alert.setCancelable(!isReported);
            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Same topic name that subscribeNotifications uses, group id followed by user
                    // id, so this matches the subscription made from the switch.
                    final String notification = groupId + currentUserId;
                    final String dataPath = "Users/" + currentUserId + "/Notifications/" + groupId + "/" + groupId;

                    // Both requests go to MyUploadService as intents with an action and an extra;
                    // the work runs in that service, not in this activity.
                    startService(new Intent(GroupInfoActivity.this, MyUploadService.class).setAction("action_unsubscribe").putExtra("id", notification));
                    startService(new Intent(GroupInfoActivity.this, MyUploadService.class).putExtra("dataPath", dataPath).setAction("action_delete"));

                    // The creator's exit removes the entire GroupChats/<groupId> node. Other
                    // members remove only their own entries and messages through deleteGroupData.
                    if (isCreator){
                        finishGroupCleanup();
                    }else {
                        deleteGroupData();
                    }
                }

            });
            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alert.create();
            alert.show();

        }else {
            // The icon delete is awaited but its result is not checked. onComplete runs on success
            // or failure, so message cleanup always follows.
            if (groupImage != null){
                FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Icon").delete().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        deleteMessageFiles(messages);
                    }
                });
            }else {
                deleteMessageFiles(messages);
            }

        }
    }

    /**
     * Must run after toolbar is assigned, because it sets the toolbar title, and before initViews
     * and initFirebaseRefs, which read groupName, groupId, currentUserId and groupImage set here.
     */
    private void readIntentExtras() {
        // The preference defaults to true when it has never been saved.
        messageRequestsEnabled = AppUtils.getBooleanPreference(this,getString(R.string.message_request_key),true);
        Intent radioIntent = getIntent();
        this.groupName = radioIntent.getStringExtra("groupName");
        this.currentUserId = radioIntent.getStringExtra("userId");
        // AppUtils.handleMissingUser is called for a missing user id; this method then carries on
        // reading the other extras.
        if (currentUserId == null){
            AppUtils.handleMissingUser(this);
        }
        this.groupId = radioIntent.getStringExtra("groupId");
        // Without the extra, the description is reset to empty so the null-safe checks elsewhere
        // still hold.
        if (radioIntent.hasExtra("description")){
            this.description = radioIntent.getStringExtra("description");
        }else {
            this.description = "";
        }

        toolbar.setTitle(groupName);

        // Only overwritten when the extra is present; otherwise the field keeps its false default
        // until notificationsListener reports.
        if (radioIntent.hasExtra("isReceivingNotifications")){
            notificationsOn = radioIntent.getBooleanExtra("isReceivingNotifications",false);
        }

        fromGroupActivities = radioIntent.getBooleanExtra("isFromGroupActivities",false);

        // A parcelled user avoids a database read; otherwise fetchCurrentUser fills the existing
        // object asynchronously, so its fields may be blank briefly.
        if (radioIntent.hasExtra("user")){
            currentUser = radioIntent.getParcelableExtra("user");
        }else {
            fetchCurrentUser();
        }
        // May be null when the caller sends no icon; initViews and infoListener both handle null.
        groupImage = radioIntent.getStringExtra("groupImage");
    }

    /**
     * Single read of Users/<id>/info. It copies name, email, a lowercase name and the optional
     * profile image into the existing currentUser object instead of replacing it. Nothing happens
     * when the node is missing or the read is cancelled.
     */
    private void fetchCurrentUser() {
        FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    String name = dataSnapshot.child("name").getValue(String.class);
                    String email = dataSnapshot.child("email").getValue(String.class);
                    String lowCaseName = name.toLowerCase();

                    currentUser.setName(name);
                    currentUser.setEmail(email);
                    currentUser.setLowCaseName(lowCaseName);

                    if (dataSnapshot.child("profile_Image").exists()){
                        String avatar = dataSnapshot.child("profile_Image").getValue(String.class);
                        currentUser.setProfile_Image(avatar);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Opens FriendActionDialog for the tapped user with the given status, passing the callback
     * built by getFriendAction for that action.
     */
    private void showFriendDialog(final ReportType reportType, final FriendStatus friendStatus, final User user) {

        FriendActionDialog.newInstance(currentUserId,user.getUserId(),friendStatus,user,getFriendAction(reportType,friendStatus,user.getUserId())).show(getSupportFragmentManager(),"dialog");

    }


    /**
     * API 33 and later use READ_MEDIA_IMAGES, and older versions use WRITE_EXTERNAL_STORAGE.
     * permissionName must be set here before requestStoragePermission uses it.
     */
    private void checkStoragePermission(){
        permissionName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        hasStoragePermission = ContextCompat.checkSelfPermission(this,permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds every database reference from groupId and currentUserId, then attaches three value
     * listeners. The info listener refreshes group details, the notifications listener mirrors the
     * switch, and the admin-entry listener decides this user's rights. Each listener is stored in
     * a field for onDestroy.
     */
    private void initFirebaseRefs() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        // Paths used: GroupChats/<groupId>/{members, Online, admins, chat, info},
        // Users/<uid>/Notifications/<groupId>, Users and Group. Every group path starts from the
        // same groupId, so it must be non-null here.
        membersRef = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupId).child("members");
        onlineUserRef = database.getReference().child("GroupChats").child(groupId).child("Online").child(currentUserId);
        onlineRef = database.getReference().child("GroupChats").child(groupId).child("Online");
        notificationsRef = database.getReference().child("Users").child(currentUserId).child("Notifications").child(groupId);
        adminsRef = database.getReference().child("GroupChats").child(groupId).child("admins");
        chatRef = database.getReference().child("GroupChats").child(groupId).child("chat");
        usersRef = database.getReference().child("Users");
        infoRef = database.getReference().child("GroupChats").child(groupId).child("info");
        groupRef = database.getReference().child("Group");

        infoListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // The whole info node is mapped to GroupChat and replaces the previous object,
                    // so edits that are made but not yet saved in groupChat are lost when a new
                    // snapshot arrives.
                    groupChat = dataSnapshot.getValue(GroupChat.class);

                    if (groupChat.getDescription() != null) {
                        // Text is only reset when the value actually differs. For example, Intent
                        // "A" and database "A" leave the view alone, while database "B" rewrites
                        // it.
                        if (description.isEmpty() || !description.equals(groupChat.getDescription())) {
                            description = groupChat.getDescription();
                            descriptionText.setText(description);
                        }
                    }

                    // The banner is reloaded when a known URL changes or when no URL was known
                    // before; an unchanged URL causes no reload.
                    if (groupChat.getIcon() != null) {
                        if (groupImage != null && !groupImage.equals(groupChat.getIcon())) {
                            groupImage = groupChat.getIcon();
                            Glide.with(GroupInfoActivity.this).load(groupImage).into(bannerImage);
                        } else if (groupImage == null) {
                            groupImage = groupChat.getIcon();
                            Glide.with(GroupInfoActivity.this).load(groupImage).into(bannerImage);
                        }
                    }

                    if (groupChat.getEmail() != null && !groupChat.getEmail().equals(groupEmail)) {
                        groupEmail = groupChat.getEmail();
                    }


                    // Only the toolbar title follows renames here; the collapsing toolbar title
                    // was set once in initViews.
                    if (!groupName.equals(groupChat.getGroupName())){
                        groupName = groupChat.getGroupName();
                        toolbar.setTitle(groupName);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        infoRef.addValueEventListener(infoListener);

        notificationsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The existence of the Notifications/<groupId> entry under the user is taken as
                // "notifications on".
                notificationsOn = dataSnapshot.exists();
                if (notificationsOn){
                    // Only ever turns the switch on. If it was off, setChecked fires the switch's
                    // change listener, which calls subscribeNotifications again.
                    notificationsSwitch.setChecked(true);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        notificationsRef.addValueEventListener(notificationsListener);

        // The current user's entry under admins decides admin status. Its creator flag sets
        // isCreator, and the visibility of the report button, the add-participants row and menu
        // item 0 follow it.
        adminEntryListener = adminsRef.child(currentUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    User thisUser = dataSnapshot.getValue(User.class);
                    isCreator = thisUser.isIsCreator();
                    reportButton.setVisibility(isCreator ? View.GONE : View.VISIBLE);
                    isAdmin = true;
                    adminLayout.setVisibility(View.VISIBLE);
                    addParticipantsLayout.setVisibility(View.VISIBLE);
                    if (optionsMenu != null) optionsMenu.getItem(0).setVisible(true);
                }else {
                    isAdmin = false;
                    addParticipantsLayout.setVisibility(View.GONE);
                    if (optionsMenu != null) optionsMenu.getItem(0).setVisible(false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Binds the views and wires both adapters to the shared lists. Both adapters get
     * currentUserId, so they can tell the signed-in user's row apart.
     */
    private void initViews() {
        addAdminsLayout = findViewById(R.id.groupInfo_llAddAdmins);
        adminLayout = findViewById(R.id.groupInfo_llAdminParent);
        bannerImage = findViewById(R.id.groupInfo_ivBanner);
        addAdminsButton =findViewById(R.id.groupInfo_ibAddAdmins);
        adminsList = findViewById(R.id.groupInfo_rvAdmins);
        exitGroupButton = findViewById(R.id.groupInfo_btnExitGroup);
        reportButton = findViewById(R.id.groupInfo_btnReport);
        removingAdminProgress = findViewById(R.id.groupInfo_llRemovingAdminProgress);
        addParticipantsLayout = findViewById(R.id.groupInfo_llAddParticipants);
        collapsingToolbar = findViewById(R.id.groupInfo_colToolbar);
        collapsingToolbar.setTitle(groupName);
        descriptionText = findViewById(R.id.groupInfo_tvDescription);
        notificationsText = findViewById(R.id.groupInfo_tvNotifications);
        participantsText = findViewById(R.id.groupInfo_tvParticipants);
        websiteText = findViewById(R.id.groupInfo_tvWebsite);
        participantsList = findViewById(R.id.groupInfo_rvParticipants);
        notificationsSwitch = findViewById(R.id.groupInfo_switch);
        // Reflects the Intent value before the database answers. The switch listener is attached
        // later in onCreate, so this call triggers no subscription.
        if (notificationsOn){
            notificationsSwitch.setChecked(true);
        }

        // The adapter holds the same adminUsers list that observeAdmins mutates, so notify calls
        // there refresh it.
        adminsAdapter = new GroupMembersAdapter(adminUsers,this,true);

        adminsAdapter.setCurrentUserId(currentUserId);

        // Admins are laid out in a row.
        LinearLayoutManager adminsManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        adminsList.setLayoutManager(adminsManager);
        adminsList.setAdapter(adminsAdapter);

        // Vertical list over participants, which observeMembers fills.
        participantsAdapter = new GroupUsersAdapter(participants,this);
        participantsAdapter.setCurrentUserId(currentUserId);

        participantsList.setLayoutManager(new LinearLayoutManager(this));
        participantsList.setAdapter(participantsAdapter);

        if (groupImage != null && !groupImage.isEmpty()) Glide.with(this).load(groupImage).into(bannerImage);
    }

    /**
     * Decodes the full-size bitmap through the content resolver and keeps it in selectedBitmap,
     * previewing it as a circle in the open edit dialog. A null decode shows a toast at the top;
     * exceptions are only printed.
     */
    private void loadSelectedImage(Uri selectedImage){
        selectedImageUri = selectedImage;
        try {
            selectedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),selectedImageUri);
            if (selectedBitmap != null ){
                Glide.with(this).load(selectedImageUri).circleCrop().into(dialogImage);
            }else {
                Toast toast = Toast.makeText(this,getString(R.string.activity_result_null_image),Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP,0,0);
                toast.show();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the picker for a single image, with the camera offered and GIFs allowed but WebP
     * excluded. Non-GIF, non-WebP picks are cropped with UCrop and copied into the app sandbox.
     * The chosen file is passed to loadSelectedImage.
     */
    private void pickImage(){
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(PickerConfig.createImageEngine())
                .setMaxSelectNum(1)
                .isDisplayCamera(true)
                .isPreviewImage(true)
                .isGif(true)
                .isOriginalControl(true)
                .isWebp(false)
                .isDirectReturnSingle(true)
                .setCropEngine(new CropFileEngine() {
                    @Override
                    public void onStartCrop(@NonNull Fragment fragment, @NonNull Uri imageUri, @NonNull Uri destinationUri, @NonNull ArrayList dataSource, int pickerId) {
                        // UCrop works from the picker's source and destination URIs; dataSource
                        // carries the picker's list of items.
                        UCrop uCrop = UCrop.of(imageUri,destinationUri,dataSource);
                        uCrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, String url, ImageView imageView) {
                                Glide.with(context).load(url).into(imageView);
                            }

                            @Override
                            public void loadImage(Context context, Uri source, int maxWidth, int maxHeight, UCropImageEngine.OnCallbackListener<Bitmap> callback) {

                            }
                        });
                        UCrop.Options options = new UCrop.Options();
                        // Hides UCrop's bottom controls. GIF and WebP are kept out of cropping
                        // both here and by setSkipCropMimeType below.
                        options.setHideBottomControls(true);
                        options.isForbidCropGifWebp(true);
                        uCrop.withOptions(options);
                        // Starting the crop needs a host activity; when the fragment is detached
                        // the crop is not started.
                        if (fragment.getActivity() != null){
                            uCrop.start(fragment.getActivity(),fragment,pickerId);
                        }
                    }
                })
                .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
                .setSandboxFileEngine(new UriToFileTransformEngine(){
                    @Override
                    public void onUriToFileAsyncTransform(@NonNull Context context, @NonNull String imageUrl, String thumbnailUrl, @NonNull OnKeyValueResultCallbackListener callback) {
                        // Maps the original URL to its sandbox copy so later steps can read a file
                        // path.
                        if (callback != null){
                            callback.onCallback(imageUrl,SandboxTransformUtils.copyPathToSandbox(context,imageUrl,thumbnailUrl));
                        }
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(@NonNull ArrayList<LocalMedia> result) {
                        // An empty result, for instance from backing out, leaves the current
                        // selection unchanged.
                        if (result.size() > 0) {
                            LocalMedia media = result.get(0);
                            // A zero-byte item is treated as unreadable and reported instead of
                            // being loaded.
                            if (media.getSize() > 0) {
                                // Takes the cropped path when the image was cropped, otherwise the first
                                // non-empty path of getRealPath() and getCompressPath(), and otherwise
                                // falls back to getPath().
                                String path = media.isCut() && media.getCutPath() != null && !media.getCutPath().isEmpty() ? media.getCutPath() : media.getRealPath() != null && !media.getRealPath().isEmpty() ? media.getRealPath() : media.getCompressPath() != null && !media.getCompressPath().isEmpty() ? media.getCompressPath() : media.getPath();
                                File newFile = new File(path);
                                Uri uriFromFile = Uri.fromFile(newFile);
                                loadSelectedImage(uriFromFile);
                            } else {
                                Toast.makeText(GroupInfoActivity.this, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
                            }


                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Removes the whole GroupChats/<groupId> node, then this user's bookmark of the group, then
     * returns to the drawer. Each step runs in the previous step's onComplete, so it proceeds even
     * if the earlier delete failed. It is called by the creator's leave and at the end of
     * deleteMessageFiles.
     */
    private void finishGroupCleanup() {
        final String toNotUnsubscribe = groupId + currentUserId;
        // Asks MyUploadService to drop this user's topic, with the same id format as
        // subscribeNotifications.
        startService(new Intent(this, MyUploadService.class).setAction("action_unsubscribe").putExtra("id", toNotUnsubscribe));
        FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupId).removeValue().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                usersRef.child(currentUserId).child("Chat_Bookmarks").child(groupId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        returnToDrawer();
                    }
                });
            }
        });
    }

    /**
     * Opens ReportDialog against this group's info path. A successful report calls
     * leaveGroup(true), which shows the non-cancelable exit prompt, or deletes at once in a group
     * of two or fewer.
     */
    private void reportGroup() {
        String refPath = "GroupChats/" + groupId + "/info";
        ReportDialog.newInstanceWithKeys(currentUserId, groupId, groupId, groupId, ChatMember.Str
                , "reportGrp", "userGrpReport", refPath, new ActionCallback() {
                    @Override
                    public void onDismiss(String s, ReportType reportType) {

                    }

                    @Override
                    public void onSuccess(String s, ReportType reportType) {
                        leaveGroup(true);
                    }
                }).show(getSupportFragmentManager(),"dialog");
    }

    /**
     * Relies on permissionName from checkStoragePermission. A grant makes
     * onRequestPermissionsResult open the picker directly.
     */
    private void requestStoragePermission(){
        // The request code must match the value checked in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,new String[]{permissionName},requestCode);
    }

    /**
     * Hands the current group details to AddRoleActivity in add-participants mode, including the
     * creator-facing name from currentUser, which may still be blank if fetchCurrentUser has not
     * returned.
     */
    private void openAddParticipants() {
        Intent intent = new Intent(this,AddRoleActivity.class);
        intent.putExtra("groupId",groupId);
        intent.putExtra("groupName",groupName);
        intent.putExtra("groupImage",groupImage);
        intent.putExtra("groupEmail",groupEmail);
        intent.putExtra("description",description);
        intent.putExtra("addParticipants",true);
        intent.putExtra("name",currentUser.getName());
        // If AddRoleActivity is already in the task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Two steps: first writes groupId under the user's Notifications/<groupId> node, and only if
     * that succeeds subscribes to the topic groupId+currentUserId. The subscription is recorded
     * locally only on success, but the "on" toast shows in either case.
     */
    private void subscribeNotifications(DatabaseReference notificationRef) {
        notificationRef.child("groupId").setValue(groupId).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful()){
                    FirebaseMessaging.getInstance().subscribeToTopic(groupId + currentUserId).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            if (task.isSuccessful()){
                                AppUtils.saveTopicSubscription(GroupInfoActivity.this,groupId + currentUserId,currentUserId);
                            }
                            Toast.makeText(GroupInfoActivity.this, getString(R.string.notifications_are_on), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uploads to GroupChats/<groupId>/Icon, the same object leaveGroup deletes. GIFs go up
     * unchanged so they stay animated, and other images are compressed first. After the upload,
     * the download URL is fetched and saved through updateGroupInfo.
     */
    private void uploadIconAndSave(AlertDialog dialog) {
        Uri uploadUri = AppUtils.getMimeType(selectedImageUri,this).contains("gif") ? selectedImageUri : AppUtils.compressImage(selectedBitmap,selectedImageUri,this);

        final StorageReference ref = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId).child("Icon");
        ref.putFile(uploadUri).continueWithTask(new Continuation() {
            @Override
            public Task then(@NonNull Task task) {
                // A failed upload logs its exception, and the combined task then completes
                // unsuccessfully, which the listener below reports.
                if (!task.isSuccessful()) {
                    Log.d("GroupInfoActivity", "urlTask: " + task.getException());
                    return null;
                }
                return ref.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                // On failure the dialog closes with an error toast, and neither the icon nor any
                // text edits are written.
                if (!task.isSuccessful()){
                    Toast.makeText(GroupInfoActivity.this, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }
                if (task.getResult() != null){
                    Log.d("GroupInfoActivity","onComplete: group icon uploaded");
                }
                iconUri = (Uri) task.getResult();
                // Sets only the icon on groupChat. Name and description changes made in the dialog
                // are already on the same object, so one write saves all of them.
                groupChat.setIcon(iconUri.toString());
                updateGroupInfo(dialog);

            }
        });
    }

    /**
     * Announces the exit with the group name, finishes this screen and opens DrawerActivity. It is
     * the last step of every leave path.
     */
    public void returnToDrawer() {
        Toast toast = Toast.makeText(this,getString(R.string.left_group) + " " + groupName, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
        Intent intent = new Intent(this,DrawerActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * With isParticipant true, removes a member from the group. With false, toggles admin rights:
     * a current admin is demoted after confirmation, anyone else is promoted by writing their User
     * under admins. The creator can never be removed or demoted here, and an admin cannot demote
     * themself.
     */
    public void removeParticipant(final User person, final boolean isParticipant) {
         if (isParticipant) {
             // The creator is protected in both modes; only the toast differs between removing
             // oneself and removing someone else.
             if (person.isIsCreator()){
                 if (person.getUserId().equals(currentUserId)){
                     Toast toast = Toast.makeText(this, getString(R.string.message_creator_self_removal), Toast.LENGTH_LONG);
                     toast.setGravity(Gravity.CENTER,0,0);
                     toast.show();
                 }else {
                     Toast toast = Toast.makeText(this, getString(R.string.message_creator_removal), Toast.LENGTH_LONG);
                     toast.setGravity(Gravity.CENTER,0,0);
                     toast.show();
                 }

             }else {
                 AlertDialog.Builder alert = new AlertDialog.Builder(this);
                 alert.setTitle(null);
                 alert.setMessage(getString(R.string.confirm_remove_participant, person.getName()));
                 alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                         // Topic and notification path are built for the removed person, not for
                         // the current user, so their subscription and notification entry are
                         // cleared.
                         final String notification = groupId + person.getUserId();
                         final String dataPath = "Users/" + person.getUserId() + "/Notifications/" + groupId + "/" + groupId;

                         startService(new Intent(GroupInfoActivity.this, MyUploadService.class).setAction("action_unsubscribe").putExtra("id", notification));
                         startService(new Intent(GroupInfoActivity.this, MyUploadService.class).putExtra("dataPath", dataPath).setAction("action_delete"));


                         // Removal chain: members entry, then their bookmark, then their chat
                         // branch if present, then their admins entry if they are an admin. The
                         // member and admin listeners then update both lists on their own.
                         membersRef.child(person.getUserId()).removeValue().addOnCompleteListener(new OnCompleteListener() {
                             @Override
                             public void onComplete(@NonNull Task dbTask) {
                                usersRef.child(person.getUserId()).child("Chat_Bookmarks").child(groupId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(Task task) {
                                        chatRef.child(person.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    dataSnapshot.getRef().removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                        @Override
                                                        public void onComplete(@NonNull Task deleteTask) {
                                                            // An admin's removal ends without a toast once the
                                                            // admins entry is deleted; plain members get the
                                                            // confirmation toast.
                                                            if (adminIds.contains(person.getUserId())) {
                                                                adminsRef.child(person.getUserId()).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task removeTask) {

                                                                    }
                                                                });
                                                            } else {
                                                                String msg = getString(R.string.message_person_removed, person.getName());
                                                                Toast toast = Toast.makeText(GroupInfoActivity.this, msg, Toast.LENGTH_LONG);
                                                                toast.setGravity(Gravity.CENTER,0,0);
                                                                toast.show();
                                                            }
                                                        }
                                                    });
                                                } else if (adminIds.contains(person.getUserId())) {
                                                    adminsRef.child(person.getUserId()).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                        @Override
                                                        public void onComplete(@NonNull Task removeTask) {

                                                        }
                                                    });
                                                } else {
                                                    String message = getString(R.string.message_person_removed, person.getName());
                                                    Toast toast = Toast.makeText(GroupInfoActivity.this, message, Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER,0,0);
                                                    toast.show();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }
                                        });
                                    }
                                });
                             }
                         });
                     }
                 });
                 alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i) {
                         dialogInterface.dismiss();
                     }
                 });
                 alert.create();
                 alert.show();
             }
         }else {
             // Demotion path: the creator and the current user are refused with a toast, and
             // anyone else is confirmed and removed from admins while a progress row shows.
             if (adminIds.contains(person.getUserId())) {
                 if(person.isIsCreator()){
                     Toast toast;
                     if (person.getUserId().equals(currentUserId)){
                         toast = Toast.makeText(this, getString(R.string.message_creator_self_removal), Toast.LENGTH_LONG);
                     }else {
                         toast = Toast.makeText(this, getString(R.string.message_creator_removal), Toast.LENGTH_LONG);
                     }
                     toast.setGravity(Gravity.CENTER,0,0);
                     toast.show();
                 }else if (person.getUserId().equals(currentUserId)) {
                     Toast toast = Toast.makeText(this, getString(R.string.message_admin_self_removal), Toast.LENGTH_LONG);
                     toast.setGravity(Gravity.CENTER,0,0);
                     toast.show();
                 }else {
                     AlertDialog.Builder alert = new AlertDialog.Builder(this);
                     alert.setTitle(null);
                     alert.setMessage(getString(R.string.confirm_remove_admin,person.getName()));
                     alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                             removingAdminProgress.setVisibility(View.VISIBLE);
                             adminsRef.child(person.getUserId()).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                 @Override
                                 public void onComplete(@NonNull Task task) {
                                     removingAdminProgress.setVisibility(View.GONE);
                                     String msg = getString(R.string.message_person_removed,person.getName());
                                     Toast toast = Toast.makeText(GroupInfoActivity.this, msg, Toast.LENGTH_LONG);
                                     toast.setGravity(Gravity.CENTER,0,0);
                                     toast.show();
                                 }
                             });
                         }
                     });
                     alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                         }
                     });
                     alert.create();
                     alert.show();
                 }

             }else {
                 // Promotion writes the person's User object as their admin entry; observeAdmins
                 // then adds them to the row.
                 adminsRef.child(person.getUserId()).setValue(person).addOnCompleteListener(new OnCompleteListener() {
                     @Override
                     public void onComplete(@NonNull Task task) {
                         String completionMessage = person.getName() + " " + getString(R.string.completion_admin_added);
                         Toast toast = Toast.makeText(GroupInfoActivity.this,completionMessage, Toast.LENGTH_LONG);
                         toast.setGravity(Gravity.CENTER,0,0);
                         toast.show();
                     }
                 });

             }

         }
    }

    /**
     * Builds the options dialog for a tapped member or admin. The remove option is hidden unless
     * the viewer is an admin and the person is someone else. The friend and profile options stay
     * disabled until the relationship lookups below set relationshipType.
     */
    public void showParticipantOptions(final User person, final boolean isParticipant) {
        View dialogView = View.inflate(this, R.layout.alert_radio_profile_options,null);
        ImageView profileImage = dialogView.findViewById(R.id.alertRadioProfile_ivProfile);

        // Prefers djImage and falls back to profile_Image; with neither, the layout's placeholder
        // stays.
        if (person.getDjImage() == null || person.getDjImage().isEmpty()){
            if (person.getProfile_Image() != null && !person.getProfile_Image().isEmpty()){
                Glide.with(this).load(person.getProfile_Image()).apply(new RequestOptions().circleCrop()).placeholder(R.drawable.ic_user_ph).into(profileImage);
            }
        }else {
            Glide.with(this).load(person.getDjImage()).apply(new RequestOptions().circleCrop()).placeholder(R.drawable.ic_user_ph).into(profileImage);
        }

        TextView addTextView = dialogView.findViewById(R.id.alertRadioProfile_tvAdd);
        TextView viewProfileTextView = dialogView.findViewById(R.id.alertRadioProfile_tvViewProfile);
        final TextView addFriendTextView = dialogView.findViewById(R.id.alertRadioProfile_tvFriendOption);
        TextView removeTextView = dialogView.findViewById(R.id.alertRadioProfile_tvRemove);

        addFriendTextView.setEnabled(false);
        viewProfileTextView.setEnabled(false);

        if (!isAdmin || person.getUserId().equals(currentUserId)){
            removeTextView.setVisibility(View.GONE);
        }

        if (!person.getUserId().equals(currentUserId)){

            // Looks up the relationship in order: Friends, then sent requests, then received
            // requests. For example, no friend entry but a sent request gives "requestSent" and
            // hides the friend option.
            FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).child("Friends").child(person.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        addFriendTextView.setText(getString(R.string.unfriend));
                        isFriend = true;
                        relationshipType = "friend";
                    }else {
                        Query addFriendsReference = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).child("FriendRequests").child("Sent").child(person.getUserId());
                        DatabaseReference acceptRequestReference = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).child("FriendRequests").child("Received").child(person.getUserId());
                        addFriendsReference.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()){
                                    relationshipType = "requestSent";
                                    addFriendTextView.setVisibility(View.GONE);
                                }else {
                                    acceptRequestReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()){
                                                relationshipType = "requestReceived";
                                                addFriendTextView.setVisibility(View.GONE);
                                            }else {
                                                relationshipType = "addFriend";
                                                addFriendTextView.setEnabled(true);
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
                    // Runs once the Friends lookup returns. The nested request lookups may still
                    // be pending at this point, so the friend option is enabled here only for a
                    // friend and otherwise once relationshipType is resolved.
                    addFriendTextView.setEnabled(dataSnapshot.exists());
                    viewProfileTextView.setEnabled(true);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }else {
            // Viewing oneself needs no lookup, so the profile option is enabled at once.
            addFriendTextView.setVisibility(View.GONE);
            relationshipType = "self";
            viewProfileTextView.setEnabled(true);
        }

        // For an admin row the remove option demotes. For a participant row, admins also see a
        // second option that calls removeParticipant(person, false), which promotes or, when the
        // person is already an admin, demotes.
        if (!isParticipant) {
            removeTextView.setText(getString(R.string.remove_admin));
        }else {
            removeTextView.setText(getString(R.string.remove_from_group));
            if (isAdmin) {
                addTextView.setVisibility(View.VISIBLE);
                if (adminIds.contains(person.getUserId())) {
                    addTextView.setText(getString(R.string.remove_admin));
                }
            }
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(dialogView);
        alert.create();
        final AlertDialog alertDialog = alert.show();
        Window window = alertDialog.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Remove and promote handlers are attached only when isAdmin is true at this moment;
        // otherwise taps on those views do nothing.
        if (isAdmin) {
            removeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeParticipant(person,isParticipant);
                    alertDialog.dismiss();
                }
            });
            addTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    removeParticipant(person,false);
                    alertDialog.dismiss();
                }
            });
        }
        viewProfileTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(GroupInfoActivity.this,ViewAddFriendActivity.class);
                intent.putExtra("relationshipType",relationshipType);
                intent.putExtra("friendId",person.getUserId());
                intent.putExtra("userProfile",person);
                intent.putExtra("isUser",isParticipant);
                // isUser and isAdmin are opposite views of the same flag: a participant row sends
                // isUser true and isAdmin false.
                intent.putExtra("isAdmin",!isParticipant);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });

        addFriendTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Only the "addFriend" and "friend" states open a dialog. Other states, including
                // one still unresolved, leave the tap without effect and the dialog open.
                switch (relationshipType){
                    case "addFriend":
                        showFriendDialog(ReportType.ADD,FriendStatus.UNKNOWN,person);
                        alertDialog.dismiss();
                        break;
                    case "friend":
                        showFriendDialog(ReportType.REMOVE,FriendStatus.FRIEND,person);
                        alertDialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * Builds the ActionCallback handed to FriendActionDialog for the given action.
     */
    private ActionCallback getFriendAction(ReportType type, FriendStatus friendStatus, String userId) {
        return new ActionCallback() {
            @Override
            public void onDismiss(String s, ReportType reportType) {

            }

            @Override
            public void onSuccess(String s, ReportType reportType) {

            }
        };
    }

    /**
     * Leave path for non-creators. It deletes this user's members entry, their
     * Group/<uid>/<groupId> entry, their bookmark, their chat branch if present and their admins
     * entry if they are an admin, then returns to the drawer. Each step starts in the previous
     * onComplete, so failures do not stop the chain.
     */
    private void deleteGroupData() {
        membersRef.child(currentUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                groupRef.child(currentUserId).child(groupId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        usersRef.child(currentUserId).child("Chat_Bookmarks").child(groupId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(@NonNull Task task) {
                                chatRef.child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()){
                                            dataSnapshot.getRef().removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                @Override
                                                public void onComplete(@NonNull Task task) {
                                                    // adminIds reflects the admin children loaded so
                                                    // far; if this user's entry had not arrived yet, the
                                                    // admin delete is skipped.
                                                    if (adminIds.contains(currentUserId)){
                                                        adminsRef.child(currentUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                            @Override
                                                            public void onComplete(@NonNull Task task) {
                                                                returnToDrawer();
                                                            }
                                                        });
                                                    }else {
                                                        returnToDrawer();
                                                    }
                                                }
                                            });
                                        }else {
                                            // Same admin check as above for a user with no chat
                                            // branch, so the drawer is reached on every branch
                                            // that completes.
                                            if (adminIds.contains(currentUserId)){
                                                adminsRef.child(currentUserId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                                                    @Override
                                                    public void onComplete(@NonNull Task task) {
                                                        returnToDrawer();
                                                    }
                                                });
                                            }else {
                                                returnToDrawer();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the toolbar must exist before readIntentExtras sets its title, and
        // views and references must exist before the observers start delivering events.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        toolbar = findViewById(R.id.groupInfo_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        checkStoragePermission();
        readIntentExtras();
        initViews();
        initFirebaseRefs();
        setDescriptionText();
        observeMembers();
        observeAdmins();
        observeOnlineStatus();
        // Turning the switch on writes the notification entry and subscribes to the topic; turning
        // it off removes both. Because the listener is set after initViews, the initial setChecked
        // from the Intent does not trigger it.
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DatabaseReference notificationRef = FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserId).child("Notifications").child(groupId);
                if (b){

                    subscribeNotifications(notificationRef);

                }else {
                    unsubscribeNotifications(notificationRef);

                }
            }
        });

        addParticipantsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddParticipants();
            }
        });

        exitGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leaveGroup(false);
            }
        });

        // The report option is only offered to non-creators. It is updated again once the admin
        // entry sets isCreator.
        reportButton.setVisibility(isCreator ? View.GONE : View.VISIBLE);

        if (!isCreator) reportButton.setOnClickListener(this::onReportClicked);

        // Collects every existing and new message under chat/<currentUserId> with its key. Changes
        // and removals are not applied to messages, so the list only grows while the screen is
        // open.
        messagesListener = chatRef.child(currentUserId).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Message message = dataSnapshot.getValue(Message.class);
                message.setMessage_key(dataSnapshot.getKey());
                messages.add(message);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_radio_info, menu);
        optionsMenu = menu;
        menu.getItem(0).setTitle(getString(R.string.edit_group));
        if (!isCreator){
            menu.getItem(0).setVisible(false);
        }else {
            menu.getItem(0).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (onlineListener != null )onlineRef.removeEventListener(onlineListener);
        if (membersListener != null)membersRef.removeEventListener(membersListener);
        if (notificationsListener != null)notificationsRef.removeEventListener(notificationsListener);
        if (infoRef != null)infoRef.removeEventListener(infoListener);
        if (adminsListener != null)adminsRef.orderByChild("lowCaseName").removeEventListener(adminsListener);
        if (adminEntryListener != null)adminsRef.child(currentUserId).removeEventListener(adminEntryListener);
        if (messagesListener != null)chatRef.child(currentUserId).removeEventListener(messagesListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Set before onBackPressed so that onStop skips removing this user's presence entry.
            navigatedUp = true;
            onBackPressed();
        }else if (item.getItemId() == R.id.mnu_radioInfo_edit){
            showEditGroupDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isCreator) {
            menu.getItem(0).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from a cancelled request, is ignored. Otherwise only the first
        // result decides, since only one permission was requested.
        if (grantResults.length > 0 && requestCode == this.requestCode){
            hasStoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (hasStoragePermission){
                pickImage();
            }else {
                Toast.makeText(this, getString(R.string.perm_read),Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!navigatedUp){
            if (fromGroupActivities) onlineUserRef.setValue(currentUser);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!navigatedUp){
            if (fromGroupActivities) onlineUserRef.removeValue();
        }
    }

    /**
     * Fills adminUsers and adminIds from the admins node ordered by lowCaseName. The current user
     * is inserted at index 0 and others are appended in callback order. Changes replace the entry
     * at its index, and removals delete from both lists and hide the section once it is empty.
     */
    private void observeAdmins() {
        adminsListener = adminsRef.orderByChild("lowCaseName").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (noAdmins) {
                    adminLayout.setVisibility(View.VISIBLE);
                    noAdmins = false;
                }

                User user = dataSnapshot.getValue(User.class);
                String userId = dataSnapshot.getKey();
                user.setUserId(userId);

                // Putting the current user first shifts all other admins down one position;
                // notifyItemInserted(0) tells the adapter so.
                if (user.getUserId().equals(currentUserId)) {
                    adminUsers.add(0, user);
                    adminIds.add(0, userId);
                    adminsAdapter.notifyItemInserted(0);
                } else {
                    adminUsers.add(user);
                    adminIds.add(userId);
                    adminsAdapter.notifyItemInserted(adminUsers.size() - 1);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (adminIds.contains(dataSnapshot.getKey())){
                    User udatedAdmin = dataSnapshot.getValue(User.class);
                    udatedAdmin.setUserId(dataSnapshot.getKey());
                    int index = adminIds.indexOf(dataSnapshot.getKey());
                    adminUsers.set(index,udatedAdmin);
                    adminIds.set(index,udatedAdmin.getUserId());
                    adminsAdapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Removing at the same index from both lists keeps them aligned. For example,
                // removing the id at index 2 of 4 leaves 3 items in each list.
                if (adminIds.contains(dataSnapshot.getKey())){
                    int index = adminIds.indexOf(dataSnapshot.getKey());
                    adminUsers.remove(index);
                    adminIds.remove(index);
                    adminsAdapter.notifyItemRemoved(index);
                    if (adminUsers.size() == 0){
                        adminLayout.setVisibility(View.GONE);
                        noAdmins = true;
                    }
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
     * Online children are keyed by user id. Additions mark the matching participant online and
     * removals mark it offline. An Online entry that arrives before its member has loaded is not
     * applied.
     */
    private void observeOnlineStatus() {
        onlineListener = onlineRef.addChildEventListener(new ChildEventListener() {
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (participantIds.contains(dataSnapshot.getKey())) {
                    int index = participantIds.indexOf(dataSnapshot.getKey());
                    ((User) participants.get(index)).setOnline(true);
                    participantsAdapter.notifyItemChanged(index);
                }
            }

            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                if (participantIds.contains(dataSnapshot.getKey())) {
                    int index = participantIds.indexOf(dataSnapshot.getKey());
                    ((User) participants.get(index)).setOnline(false);
                    participantsAdapter.notifyItemChanged(index);
                }
            }

            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Fills participants and participantIds from the members node, with the current user at index
     * 0. Changes replace the User at its index, keeping the id, and removals delete from both
     * lists at the same index.
     */
    private void observeMembers() {
        membersListener = membersRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    User user = dataSnapshot.getValue(User.class);
                    String userId = dataSnapshot.getKey();
                    // Only the current user's row is moved to the top; later members are appended,
                    // so other rows keep their arrival order.
                    if (userId.equals(currentUserId)) {
                        user.setUserId(userId);
                        participantIds.add(0, userId);
                        participants.add(0, user);
                        participantsAdapter.notifyItemInserted(0);
                    } else {
                        user.setUserId(userId);
                        participantIds.add(userId);
                        participants.add(user);
                        participantsAdapter.notifyItemInserted(participants.size() - 1);
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (participantIds.contains(dataSnapshot.getKey())) {
                    User updatedMember = dataSnapshot.getValue(User.class);
                    updatedMember.setUserId(dataSnapshot.getKey());
                    int index = participantIds.indexOf(dataSnapshot.getKey());
                    participants.set(index, updatedMember);
                    participantsAdapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                if (participantIds.contains(dataSnapshot.getKey())) {
                    int index = participantIds.indexOf(dataSnapshot.getKey());
                    participants.remove(index);
                    participantIds.remove(index);
                    participantsAdapter.notifyItemRemoved(index);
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
     * Target of the method reference used for the report button in onCreate.
     */
    private void onReportClicked(View v){
        reportGroup();
    }

    /**
     * Shows the description from the Intent until infoListener supplies the stored one.
     */
    private void setDescriptionText() {
        descriptionText.setText(description);
    }

    /**
     * Removes the notification entry first, then leaves the topic. The local record is cleared and
     * the "off" toast shown only when the topic call succeeds.
     */
    private void unsubscribeNotifications(DatabaseReference notificationRef) {
        notificationRef.removeValue().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(groupId + currentUserId).addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            AppUtils.removeTopicSubscription(GroupInfoActivity.this,groupId + currentUserId);
                            Toast.makeText(GroupInfoActivity.this, getString(R.string.notifications_are_off), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Overwrites the entire info node with groupChat. infoListener then receives the new values
     * and refreshes the screen. The toast and dismissal happen whether or not the write succeeded.
     */
    private void updateGroupInfo(AlertDialog dialog) {
        infoRef.setValue(groupChat).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                Toast toast = Toast.makeText(GroupInfoActivity.this,getString(R.string.group_updated),Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Used when a group of two or fewer is deleted. For each of this user's messages it removes
     * the database entry and any Storage file for its type, then runs finishGroupCleanup. The
     * deletes inside the loop are started but not awaited.
     */
    public void deleteMessageFiles(List messages) {
        for (Object message0:messages) {
            Message message = (Message) message0;
            chatRef.child(currentUserId).child(message.getMessage_key()).removeValue();
            // Text messages have no file. Types outside the listed cases delete only their
            // database entry.
            if (!message.getType().equals("Text")){
                StorageReference musicStorageReference = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId);
                StorageReference thumbStorageReference = FirebaseStorage.getInstance().getReference().child("GroupChats").child(groupId);
                String type = message.getType();
                switch (type){
                    case "Video":
                    case "TextVideo":
                        // Files are named by message key. For example, key "k1" of type Video maps
                        // to Videos/k1.mp4 and its thumbnail Videos/k1thumb.jpg.
                        musicStorageReference = musicStorageReference.child("Videos").child(message.getMessage_key() + ".mp4");
                        thumbStorageReference = thumbStorageReference.child("Videos").child(message.getMessage_key() + "thumb.jpg");
                        musicStorageReference.delete();
                        thumbStorageReference.delete();
                        break;
                    case "Picture":
                    case "TextPicture":
                        musicStorageReference = musicStorageReference.child("Images").child(message.getMessage_key() + ".jpg");
                        musicStorageReference.delete();
                        break;
                    case "Audio":
                        musicStorageReference = musicStorageReference.child("Audios").child(message.getMessage_key() + ".m4a");
                        musicStorageReference.delete();
                        break;
                }
            }
        }
        // Removes the whole group node after the per-message deletes have been started, then leads
        // to the drawer.
        finishGroupCleanup();
    }
}
