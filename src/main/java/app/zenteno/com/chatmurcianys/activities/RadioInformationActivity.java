/*
 * Shows a radio station's details screen and keeps it current from the Firebase Realtime Database:
 * station info, the DJ and administrator roles of the user given by the userId extra, and three
 * lists (administrators, DJs, users online). Each list is a pair of parallel key and profile lists
 * behind a RecyclerView adapter. onCreate reads the intent extras, builds views and adapters, then
 * attaches the database listeners, in that order because the listener callbacks write into those
 * views and adapters. Tapping a person opens an options dialog that looks up the friend
 * relationship, lets an administrator remove DJs or admins, and lets the user change their
 * station-specific name or picture through Firebase Storage and chained database writes.
 * Notification, screen-block and presence changes go to Firebase Messaging topics or to
 * MyUploadService, and onDestroy detaches the stored listeners.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.adapters.OnlineUsersAdapter;
import app.zenteno.com.chatmurcianys.adapters.RadioPresentersAdapter;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * The activity is both the screen and the holder of all shared state: role flags set by database
 * listeners, the parallel lists behind the three adapters, the picked image waiting for upload,
 * and the last options dialog. Methods that act later read these fields, so a value such as
 * imageUri or relationship reflects whatever the most recent callback or dialog left there.
 */
public class RadioInformationActivity extends AppCompatActivity {

    private static final String TAG = "RadioInformationAct";

    private Toolbar toolbar;

    /**
     * Request code matched in onActivityResult; a result with this code and RESULT_OK has its URI
     * passed to getImage, the same place the gallery picker sends its result.
     */
    private static final int PICK_IMAGE = 123;
    /**
     * Request code for the storage write permission; onRequestPermissionsResult opens the gallery
     * when this request is granted.
     */
    private static final int REQUEST_WRITE_PERMISSION = 300;

    /**
     * Containers toggled by the role listeners: the add rows appear only for a verified
     * administrator, the parent sections hold the admin and DJ lists, and the progress rows show
     * while a removal's two database deletes run.
     */
    private LinearLayout llAddAdmins,
            llAdminParent,
            llAddDJ,
            llDjParent,
            llRemovingAdminProgress,
            llRemovingDjProgress;

    private TextView tvNotifications, tvParticipants, tvHelp,
            tvRadioPresenter, tvLocation, tvDescription, tvWebsite;

    private ImageButton ibAddAdmins, ibAddDJ;

    private Button btnChatRules;

    /**
     * URI of the image picked in the options dialog; updateProfile uploads it and then sets it
     * back to null, and the cancel button clears it too.
     */
    private Uri imageUri;

    /**
     * Decoded bitmap of imageUri, handed with the URI to AppUtils.compressImage before upload.
     */
    private Bitmap imageBitmap;

    /**
     * Station fields come from the intent in getExtras; location and description default to an
     * empty string when the extra is absent, so the radio data listener can call isEmpty and
     * equals on them. relationship is set by the friend lookup in showOptions and read by its
     * click listeners.
     */
    private String radioId, radioName, userId, radioLocation, radioDescription, radioBanner,
                    radioSlogan, radioImage, relationship;

    /**
     * Starts empty so the website click does nothing and the radio listener's equals check has a
     * value before the station's website is known.
     */
    private String radioWebsite = "";

    /**
     * aNotificationSwitch reflects the subscription entry; screenBlockSwitch reflects the
     * station's screenBlock flag and sends the user's changes through MyUploadService.
     */
    private Switch aNotificationSwitch, screenBlockSwitch;

    private RelativeLayout rlScreenBlockParent;

    private RecyclerView rvDJs, rvParticipants, rvAdmins;

    private ImageView ivBanner, ivProfile;

    private CollapsingToolbarLayout collapsingToolbarLayout;

    /**
     * Last options dialog opened by showOptions; the listeners inside it and its upload button
     * dismiss it through this field.
     */
    private AlertDialog alertDialog;

    /**
     * References built once in initializeDatabases from radioId and userId; onDestroy uses them to
     * detach listeners.
     */
    private DatabaseReference onlineProfileDataRef, presentersDataRef, onlineUsersDataRef,
                            notificationDataRef, administratorDataRef, userDataRef, radioDataRef;

    /**
     * Kept so onDestroy can detach them; each stays null if its get method never ran.
     */
    private ChildEventListener onlineUsersListener, presentersListener, adminsListener;

    /**
     * Value listeners on single paths: the subscription entry, the station info, and the user's
     * own DJ and admin entries.
     */
    private ValueEventListener notificationListener, radioDataListener, djRoleListener, adminRoleListener;

    /**
     * isAdmin, isDJ and isCreator are written only by the role listeners and stay false until
     * those answer. The two invisible flags track whether the admin and DJ sections are hidden, so
     * the first added child shows a section once rather than on every child. isBackPressed is set
     * only by the toolbar home button.
     */
    private boolean isReceivingNotifications = false, isAdmin = false, isDJ = false,
            isFriend, requestMessage, isBackPressed, isFromRadioActivities,
            permissionToWriteExternal, isAdminParentInvisible = true,
            isDJParentInvisible = true, isCreator = false, isVerified, isScreenBlocked;

    /**
     * Saved so the admin role listener can show or hide the first item once the menu exists; it is
     * null until onCreateOptionsMenu runs, which is why that listener checks it.
     */
    private Menu menu;

    /**
     * Role flags for callers outside this class; each reads false until the matching database
     * listener has answered.
     */
    public boolean getIsDJ(){
        return isDJ;
    }

    public boolean getIsAdmin() {  return isAdmin;  }

    public boolean getIsCreator(){
        return isCreator;
    }


    /**
     * Two instances of the same adapter class: one over the DJ list, one over the admin list built
     * with the extra true argument.
     */
    private RadioPresentersAdapter radioPresentersAdapter, radioAdminsAdapter;

    private OnlineUsersAdapter onlineUsersAdapter;

    /**
     * Each profile list runs in step with the key list below it: the key at index i is the
     * database key of the profile at index i. Every add, set and remove touches both at the same
     * index, so indexOf on the keys finds the adapter row to update.
     */
    private final List<User> onlineUserProfilesList = new ArrayList<>();
    private final ArrayList<String> onlineUserKeys = new ArrayList<>();
    private final List<User> radioPresentersList = new ArrayList<>();
    private final ArrayList<String> radioPresentersKeys = new ArrayList<>();
    private final List<User> radioAdminsList = new ArrayList<>();
    private final ArrayList<String> radioAdminsKeys = new ArrayList<>();

    /**
     * Profile of the current user: the parcelable user extra when present, otherwise filled in by
     * getUserProfile. It is written to the online node in onResume and sent as the requester in
     * sendRequest.
     */
    private User user = new User();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are addressed by position: the first follows isCreator, the second is always
        // shown.
        getMenuInflater().inflate(R.menu.menu_radio_info, menu);
        this.menu = menu;
        menu.getItem(0).setVisible(isCreator);
        menu.getItem(1).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs whenever the menu is prepared again, so item 0 returns to isCreator even if the
        // admin role listener had set it visible for an administrator who is not the creator.
        menu.getItem(0).setVisible(isCreator);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A non-empty grant array is acted on only for the write-permission request code.
        if(grantResults.length > 0) {
            if (requestCode == REQUEST_WRITE_PERMISSION){
                permissionToWriteExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // Granting opens the gallery at once, continuing the image pick that asked for the
                // permission.
                if (permissionToWriteExternal) openGallery();
            }
        }else{
            // Any empty grant array ends here, whatever the request code, and shows the
            // write-permission alert.
            Toast toast = Toast.makeText(this, getString(R.string.alert_per_write),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0,0);
            toast.show();
        }
    }

    //========================= Handle response from gallery =======================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with this request code and a non-null data URI reaches getImage.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null){
            getImage(data.getData());
        }
    }

    /**
     * Shows the picked image in ivProfile, which showOptions reassigns for each dialog, and
     * decodes a bitmap for later compression.
     */
    private void getImage(Uri uri){
        imageUri = uri;
        try {
            Glide.with(this).load(imageUri).circleCrop().into(ivProfile);
            // getBitmap reads the full image through the content resolver; an IOException is only
            // printed, leaving imageUri set while imageBitmap keeps its previous value.
            imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openGallery(){
        // Opens the PictureSelector gallery for one image, with camera, crop and sandbox engines
        // from PickerConfig, returning as soon as a single image is chosen.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(PickerConfig.createImageEngine())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .isDisplayCamera(true)// 是否显示拍照按钮
                .setCropEngine(PickerConfig.createCropEngine())// 是否裁剪
                .isGif(true)//是否显示gif图片
                .isSelectZoomAnim(true)
                .isPreviewVideo(false)
                .isDirectReturnSingle(true)//是否自动关闭图片选择页
                .setSandboxFileEngine(PickerConfig.createSandboxEngine())// 是否需要处理Android Q 拷贝至应用沙盒的操作
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // 结果回调
                        if (result.size() > 0) {
                            // Only the first result is used, matching the single selection mode.
                            LocalMedia media = result.get(0);

                            // A zero size is treated as an unreadable pick and only shows the
                            // error toast.
                            if (media.getSize() > 0) {
                                String path;
                                // The path is chosen in order: sandbox copy, then cropped file,
                                // then the original real path, taking the first that is non-null
                                // and non-empty.
                                if (media.getSandboxPath() != null && !media.getSandboxPath().isEmpty()) {
                                    // Android Q 特有Path
                                    path = media.getSandboxPath();
                                } else if (media.getCutPath() != null && !media.getCutPath().isEmpty()) {
                                    // 裁剪路径
                                    path = media.getCutPath();
                                } else {
                                    // 原图Path
                                    path = media.getRealPath();
                                }
                                // Wraps the file path as a file URI so both this picker and
                                // onActivityResult feed the same getImage.
                                getImage(Uri.fromFile(new File(path)));
                            }else{
                                Toast.makeText(RadioInformationActivity.this,
                                        getString(R.string.error_image),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // Cancelling leaves imageUri as it was, so an image picked earlier and not yet
                    // uploaded or cancelled is still what updateProfile uploads.
                    @Override
                    public void onCancel() {
                        // 取消
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_information);

        // The toolbar must be assigned before getExtras, which sets its title.
        toolbar = findViewById(R.id.radioInfo_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Order matters: getExtras supplies radioId, userId and the display fields;
        // initializeViews needs them and creates the adapters; initializeDatabases and the get
        // methods attach listeners whose callbacks write into those views and adapters;
        // initListeners comes last.
        getExtras();
        initializeViews();
        initializeDatabases();
        setRadioInfo();
        getAdmins();
        getDJs();
        getOnlineUsers();
        initListeners();

    }

    //=========================== MANAGE LISTENERS ======================================================
    private void initListeners(){
        //This listener manages when a user wants to make changes on their notifications
        aNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Built on each toggle from the same path as the notificationDataRef field: the
                // station's entry under the user's subscriptions, used by both subscribe and
                // unsubscribe.
                DatabaseReference notificationDataRef =  FirebaseDatabase.getInstance().getReference().child("Users")
                        .child(userId).child("Radio Subscriptions").child(radioId);
                // Checking subscribes, database entry first and then the messaging topic named by
                // radioId; unchecking reverses both.
                if (b){
                    subscribeToNotifications(notificationDataRef);
                }else{
                    unsubscribeNotifications(notificationDataRef);
                }
            }
        });

        //This listener starts an activity that shows a list of users
        //and allows the creator and/or administrators to add presenters to their station
        ibAddDJ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               startAddDjActivity();
            }
        });
        //This listener starts an activity that shows a list of users
        //and allows the creator and/or administrators to add administrators to their station
        ibAddAdmins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddAdminActivity();
            }
        });
        //This listener allows to open a web link in the device's browser
        tvWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty website means none is known, so the tap is ignored.
                if (!radioWebsite.isEmpty()) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        if (!radioWebsite.startsWith("http://") && !radioWebsite.startsWith("https://")){
                            browserIntent.setData(Uri.parse("http://" + radioWebsite));
                        }else {
                            browserIntent.setData(Uri.parse(radioWebsite));
                        }
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        // No app able to open the URI throws ActivityNotFoundException, reported
                        // with a toast instead of crashing.
                        Toast.makeText(RadioInformationActivity.this, getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //This listener sends a support email from the user
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSupportEmail();
            }
        });

        //This listener allows the user to block or unblock the screen of the users who are broadcasting
        screenBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The write itself is delegated to MyUploadService with the station's screenBlock
                // path and the new checked state.
                String dataPath = "Radio Stations/"+ radioId
                        + "/info/screenBlock";
                startService(new Intent(RadioInformationActivity.this, MyUploadService.class)
                        .putExtra("uploadType", "screenBlock")
                        .putExtra("dataPath", dataPath)
                        .putExtra("isChecked", checked)
                        .setAction("action_upload"));
            }
        });

        //This listener starts a new activity for a rule manual for broadcasters
        btnChatRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the station id under the groupId key together with the user id.
                startActivity(new Intent(RadioInformationActivity.this, ChatRulesActivity.class)
                .putExtra("groupId", radioId).putExtra("userId", userId));
            }
        });
    }

    //=== This method opens an email client to send a support email ===================================
    private void sendSupportEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);

        // The subject carries the station id and the body the user id so that both reach the
        // support inbox with the message.
        String subject = getString(R.string.radioId) + radioId;
        String body = getString(R.string.sent_from_chat_murcianys) + "\n" +
                getString(R.string.user_id) + ": " + userId;
        // Build the intent
        String url = "mailto:info@radio-support.example" +
                "?subject=" + subject + "&body=" + body;

        // A mailto URI with ACTION_VIEW lets the device's email app prefill the message.
        Uri data = Uri.parse(url);

        emailIntent.setData(data);
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            // With no email app installed the generic error toast is shown.
            showErrorMessage();
        }
    }

    //=== This method starts an activity to add administrators for a station ==========================
    private void startAddAdminActivity() {
        // The same picker activity serves both roles; the addAdmin extra set to true selects
        // adding administrators, while startAddDjActivity leaves it out.
        Intent addAdminActivityIntent = new Intent(this, AddDJActivity.class);
        addAdminActivityIntent.putExtra("radioId", radioId);
        addAdminActivityIntent.putExtra("radioName", radioName);
        addAdminActivityIntent.putExtra("addAdmin", true);
        // If an AddDJActivity is already in the task, CLEAR_TOP brings it forward and closes the
        // activities above it.
        addAdminActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(addAdminActivityIntent);
    }

    //=== This method starts an activity to add presenters for a station ==============================
    private void startAddDjActivity() {
        // Same as startAddAdminActivity without the addAdmin extra, so the picker adds DJs.
        Intent addDjActivityIntent = new Intent(this, AddDJActivity.class);
        addDjActivityIntent.putExtra("radioId", radioId);
        addDjActivityIntent.putExtra("radioName", radioName);
        addDjActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(addDjActivityIntent);
    }

    //=== This method manages unsubscriptions from a topic for notifications ============================
    private void unsubscribeNotifications(DatabaseReference notificationDataRef) {
        // The topic unsubscribe runs only when the database removal succeeded. The local
        // entry is removed and the toast shown only when the unsubscribe succeeds.
        notificationDataRef.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    showErrorMessage();
                    return;
                }
                // The topic unsubscribe uses the station id as the topic name, the same name
                // subscribeToNotifications used.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(radioId)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // Removes the locally stored entry for this station so local
                                    // state matches the dropped topic.
                                    AppUtils.removeKey(RadioInformationActivity.this, radioId);
                                    Toast.makeText(RadioInformationActivity.this, getString(R.string.notifications_are_off), Toast.LENGTH_LONG).show();
                                } else {
                                    showErrorMessage();
                                }
                            }
                        });
            }
        });
    }

    //=== This method manages subscribing to a topic for notifications ================================
    private void subscribeToNotifications(DatabaseReference notificationDataRef) {
        // Writes the station id under the subscription entry; that write creates the entry whose
        // existence the notification listener reads as subscribed.
        notificationDataRef.child("radio_ID").setValue(radioId).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The topic subscription is attempted only after the database write succeeds; a
                // failed write ends with no message.
                if (task.isSuccessful()) {
                    FirebaseMessaging.getInstance().subscribeToTopic(radioId)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()){
                                        // The local mapping from station id to user id is stored
                                        // only after a successful subscription, while the toast
                                        // below is shown either way.
                                        AppUtils.putString(RadioInformationActivity.this, radioId, userId);
                                    }
                                    Toast.makeText(RadioInformationActivity.this, getString(R.string.notifications_are_on), Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        });
    }

    //=== This method shows some basic information about the radio ====================================
    private void setRadioInfo() {
        // Description and location come from the intent extras here; the radio data listener
        // refreshes the description later.
        tvDescription.setText(radioDescription);
        String label = getString(R.string.location);
        // The span covers the label plus one character, the colon: for a label of 8 characters
        // length is 9, so bold and primary colour cover label and colon and stop before the space
        // and the location text.
        int length = label.length() + 1;
        SpannableStringBuilder builder = new SpannableStringBuilder(label);
        builder.append(": ").append(radioLocation);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvLocation.setText(builder);
    }

    //=== This method gets a list of the users who are online =========================================
    //========================== in this radio station =================================================

    private void getOnlineUsers() {
        // A one-time read hides the participants heading when nobody is online when the screen
        // opens.
        onlineUsersDataRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    tvParticipants.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // The child listener then delivers each online user, the existing ones first and then
        // later arrivals and changes.
        onlineUsersListener = onlineUsersDataRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Each added child is read as a User and given its node key as user id.
                if (dataSnapshot.exists()) {
                    User profile = dataSnapshot.getValue(User.class);
                    String userNode = dataSnapshot.getKey();
                    // The current user's own row is put first; everyone else is appended in
                    // arrival order.
                    if (userNode.equals(userId)) {
                        profile.setUserId(userNode);
                        // Key and profile are inserted at the same index so the two lists stay
                        // aligned.
                        onlineUserKeys.add(0, userNode);
                        onlineUserProfilesList.add(0, profile);
                        onlineUsersAdapter.notifyItemInserted(0);
                    } else {
                        profile.setUserId(userNode);
                        onlineUserKeys.add(userNode);
                        onlineUserProfilesList.add(profile);
                        onlineUsersAdapter.notifyItemInserted(onlineUserProfilesList.size() - 1);
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Changes and removals for keys not in the list are ignored.
                if (onlineUserKeys.contains(dataSnapshot.getKey())) {
                    User profile = dataSnapshot.getValue(User.class);
                    profile.setUserId(dataSnapshot.getKey());
                    // Example: with keys [me, a, b], a change for b finds index 2 and replaces
                    // only that profile and adapter row.
                    int index = onlineUserKeys.indexOf(dataSnapshot.getKey());
                    onlineUserProfilesList.set(index, profile);
                    onlineUsersAdapter.notifyItemChanged(index);
                }

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                if (onlineUserKeys.contains(dataSnapshot.getKey())) {
                    int index = onlineUserKeys.indexOf(dataSnapshot.getKey());
                    // Removal takes the profile and key out at the same index before notifying the
                    // adapter, keeping positions in step.
                    onlineUserProfilesList.remove(index);
                    onlineUserKeys.remove(index);
                    onlineUsersAdapter.notifyItemRemoved(index);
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

    //=== This method gets a list of the users who are administrators of this radio station ===========
    private void getAdmins() {
        // Admins arrive ordered by lowCaseName, the lowercase field written by updateName, so the
        // list is alphabetical apart from the current user, who is moved to the front.
        adminsListener = administratorDataRef.orderByChild("lowCaseName").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // The first admin to arrive makes the section visible; the flag stops this
                // repeating for every later child.
                if (isAdminParentInvisible){
                    llAdminParent.setVisibility(View.VISIBLE);
                    isAdminParentInvisible = false;
                }
                // The node key is copied into the profile as its user id, which removeAdmin and
                // showOptions later compare with userId.
                User profile = dataSnapshot.getValue(User.class);
                String userNode = dataSnapshot.getKey();
                profile.setUserId(userNode);
                // Example: for admins arriving as ann, me, zoe, the list becomes me, ann, zoe,
                // since the current user is inserted at 0 and the others appended.
                if (userId.equals(profile.getUserId())) {
                    radioAdminsList.add(0, profile);
                    radioAdminsKeys.add(0, userNode);
                    radioAdminsAdapter.notifyItemInserted(0);
                } else {
                    radioAdminsList.add(profile);
                    radioAdminsKeys.add(userNode);
                    radioAdminsAdapter.notifyItemInserted(radioAdminsList.size() - 1);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (radioAdminsKeys.contains(dataSnapshot.getKey())) {
                    User profile = dataSnapshot.getValue(User.class);
                    profile.setUserId(dataSnapshot.getKey());
                    int index = radioAdminsKeys.indexOf(dataSnapshot.getKey());
                    radioAdminsList.set(index, profile);
                    // The key written back equals the snapshot key already at that index, so the
                    // key list keeps its order.
                    radioAdminsKeys.set(index, profile.getUserId());
                    radioAdminsAdapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                if (radioAdminsKeys.contains(dataSnapshot.getKey())) {
                    int index = radioAdminsKeys.indexOf(dataSnapshot.getKey());
                    radioAdminsList.remove(index);
                    radioAdminsKeys.remove(index);
                    radioAdminsAdapter.notifyItemRemoved(index);
                    // When the last admin is removed the section is hidden and the flag reset, so
                    // a later add shows it again.
                    if (radioAdminsList.size() == 0){
                        llAdminParent.setVisibility(View.GONE);
                        isAdminParentInvisible = true;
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

    //=== This method gets a list of the users who are DJs of this radio station ===========
    private void getDJs() {
        // Same scheme as getAdmins for the DJs node: ordered by lowCaseName, current user first,
        // keys and profiles kept in step.
        presentersListener = presentersDataRef.orderByChild("lowCaseName").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (isDJParentInvisible){
                    llDjParent.setVisibility(View.VISIBLE);
                    isDJParentInvisible = false;
                }
                User profile = dataSnapshot.getValue(User.class);
                String userNode = dataSnapshot.getKey();
                profile.setUserId(userNode);
                if (profile.getUserId().equals(userId)) {
                    radioPresentersList.add(0, profile);
                    radioPresentersKeys.add(0, userNode);
                    radioPresentersAdapter.notifyItemInserted(0);
                } else {
                    radioPresentersList.add(profile);
                    radioPresentersKeys.add(userNode);
                    radioPresentersAdapter.notifyItemInserted(radioPresentersList.size() - 1);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (radioPresentersKeys.contains(dataSnapshot.getKey())) {
                    User presenter = dataSnapshot.getValue(User.class);
                    presenter.setUserId(dataSnapshot.getKey());
                    int index = radioPresentersKeys.indexOf(dataSnapshot.getKey());
                    radioPresentersList.set(index, presenter);
                    radioPresentersKeys.set(index, presenter.getUserId());
                    radioPresentersAdapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                if (radioPresentersKeys.contains(dataSnapshot.getKey())){
                    int index = radioPresentersKeys.indexOf(dataSnapshot.getKey());
                    radioPresentersList.remove(index);
                    radioPresentersKeys.remove(index);
                    radioPresentersAdapter.notifyItemRemoved(index);
                    // The DJ section is hidden when empty only for non-admins, since
                    // administrators keep it visible to add DJs.
                    if (radioPresentersList.size() == 0 && !isAdmin){
                        llDjParent.setVisibility(View.GONE);
                        isDJParentInvisible = true;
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

    private void initializeDatabases(){
        FirebaseDatabase myDatabase = FirebaseDatabase.getInstance();
        // Points at this user's own entry among the station's online users; onResume writes the
        // profile there.
        onlineProfileDataRef = myDatabase.getReference().child("Radio Stations").child(radioId)
                .child("Users Online").child(userId);
        presentersDataRef = myDatabase.getReference().child("Radio Stations")
                .child(radioId).child("DJs");
        onlineUsersDataRef = myDatabase.getReference().child("Radio Stations").child(radioId)
                .child("Users Online");
        notificationDataRef =  myDatabase.getReference().child("Users")
                .child(userId).child("Radio Subscriptions").child(radioId);
        administratorDataRef = myDatabase.getReference().child("Radio Stations")
                .child(radioId).child("Administrators");
        // The root of all users, used to reach another user's Administrating and Broadcasting
        // entries and the current user's info.
        userDataRef = myDatabase.getReference().child("Users");

        radioDataRef = myDatabase.getReference().child("Radio Stations")
                .child(radioId).child("info");
        // A persistent listener on the station's info node refreshes the visible fields whenever
        // that data changes.
        radioDataListener = radioDataRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot myRadioSnapshot) {
                if (myRadioSnapshot.exists()){
                    // Read as ChatRadios; each field below is applied separately.
                    ChatRadios radio = myRadioSnapshot.getValue(ChatRadios.class);
                    // Location and description are replaced only when the database value is
                    // non-null and either differs from the current value or the current value is
                    // empty.
                    if (radio.getRadio_location() != null &&
                            (radioLocation.isEmpty() || !radioLocation.equals(radio.getRadio_location()))){
                        radioLocation = radio.getRadio_location();
                    }
                    if (radio.getRadio_Description() != null &&
                            (radioDescription.isEmpty() || !radioDescription.equals(radio.getRadio_Description()))){
                        radioDescription = radio.getRadio_Description();
                        tvDescription.setText(radioDescription);
                    }
                    // The banner is reloaded only when it is first known or differs from the one
                    // already shown, so repeated updates do not refetch the same image.
                    if (radio.getBanner() != null){
                        if (radioBanner != null && !radioBanner.equals(radio.getBanner())){
                            radioBanner = radio.getBanner();
                            Glide.with(RadioInformationActivity.this).load(radioBanner).into(ivBanner);
                        }else if(radioBanner == null){
                            radioBanner = radio.getBanner();
                            Glide.with(RadioInformationActivity.this).load(radioBanner).into(ivBanner);
                        }
                    }
                    // The website becomes visible the first time a non-null value differs from the
                    // current one; with the empty default any stored website qualifies.
                    if (radio.getWebsite() != null && !radioWebsite.equals(radio.getWebsite())){
                        radioWebsite = radio.getWebsite();
                        tvWebsite.setText(radioWebsite);
                        tvWebsite.setVisibility(View.VISIBLE);
                    }
                    // The screen block switch mirrors the stored value on every change.
                    isScreenBlocked = radio.isScreenBlock();
                    screenBlockSwitch.setChecked(isScreenBlocked);
                }else{
                    // When the info node does not exist, the whole station node is read once and
                    // written into info; that write fires this listener again, now with data.
                    myDatabase.getReference().child("Radio Stations").child(radioId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        ChatRadios radio = dataSnapshot.getValue(ChatRadios.class);
                                        // Copies the station node's fields into its info child.
                                        radioDataRef.setValue(radio);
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

        // Existence of the subscription entry means subscribed; the switch is only turned on here,
        // never off.
        notificationListener = notificationDataRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                isReceivingNotifications = dataSnapshot.exists();
                if (isReceivingNotifications) aNotificationSwitch.setChecked(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // DJ role is the existence of the user's own entry under the DJs node; being a DJ shows
        // help, the screen-block row and the chat rules button.
        djRoleListener = presentersDataRef.child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                isDJ = dataSnapshot.exists();
                if (isDJ) {
                    tvHelp.setVisibility(View.VISIBLE);
                    rlScreenBlockParent.setVisibility(View.VISIBLE);
                    btnChatRules.setVisibility(View.VISIBLE);
                }else {
                    tvHelp.setVisibility(View.GONE);
                    rlScreenBlockParent.setVisibility(View.GONE);
                    btnChatRules.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Admin role is the existence of the user's own entry under Administrators; that entry's
        // creator flag sets isCreator.
        adminRoleListener = administratorDataRef.child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    User user = dataSnapshot.getValue(User.class);
                    // The creator flag comes from the admin entry itself; administrators without
                    // it stay non-creators.
                    isCreator = user.isIsCreator();
                    isAdmin = true;
                    // The add rows appear only when isVerified, which getExtras reads from the
                    // intent; an unverified admin still sees both sections.
                    if (isVerified){
                        llAddDJ.setVisibility(View.VISIBLE);
                        llAddAdmins.setVisibility(View.VISIBLE);
                    }
                    else{
                        llAddDJ.setVisibility(View.GONE);
                        llAddAdmins.setVisibility(View.GONE);
                    }
                    // Every administrator, verified or not, sees both sections and the DJ tools.
                    llDjParent.setVisibility(View.VISIBLE);
                    llAdminParent.setVisibility(View.VISIBLE);
                    // Checked because the listener can answer before the options menu has been
                    // created.
                    if (menu != null) menu.getItem(0).setVisible(true);
                    tvHelp.setVisibility(View.VISIBLE);
                    rlScreenBlockParent.setVisibility(View.VISIBLE);
                    btnChatRules.setVisibility(View.VISIBLE);
                }else{
                    isAdmin = false;
                    llAddDJ.setVisibility(View.GONE);
                    llAddAdmins.setVisibility(View.GONE);
                    if (menu != null)menu.getItem(0).setVisible(false);
                    // Losing the admin role hides the DJ tools only when the user is not a DJ
                    // either, relying on isDJ as last set by the DJ role listener.
                    if (!isDJ) {
                        tvHelp.setVisibility(View.GONE);
                        rlScreenBlockParent.setVisibility(View.GONE);
                        btnChatRules.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void initializeViews() {
        // The permission state is read once at start and updated in onRequestPermissionsResult;
        // showOptions uses it to choose between opening the gallery and asking for permission.
        permissionToWriteExternal = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        tvHelp = findViewById(R.id.radioInfo_tvHelp);
        llAddAdmins = findViewById(R.id.radioInfo_llAddAdmins);
        llAdminParent = findViewById(R.id.radioInfo_llAdminParent);
        ibAddAdmins = findViewById(R.id.radioInfo_ibAddAdmins);
        rvAdmins = findViewById(R.id.radioInfo_rvAdmins);
        llDjParent = findViewById(R.id.radioInfo_llDjParent);
        llAddDJ = findViewById(R.id.radioInfo_llAddDJ);
        llRemovingDjProgress = findViewById(R.id.radioInfo_llRemovingDjProgress);
        llRemovingAdminProgress = findViewById(R.id.radioInfo_llRemovingAdminProgress);
        ivBanner = findViewById(R.id.radioInfo_ivBanner);
        collapsingToolbarLayout = findViewById(R.id.radioInfo_colToolbar);
        // The title comes from the radioName extra already read by getExtras.
        collapsingToolbarLayout.setTitle(radioName);
        ibAddDJ = findViewById(R.id.radioInfo_ibAddDJ);
        tvDescription = findViewById(R.id.radioInfo_tvDescription);
        tvLocation = findViewById(R.id.radioInfo_tvLocation);
        tvNotifications = findViewById(R.id.radioInfo_tvNotifications);
        tvParticipants = findViewById(R.id.radioInfo_tvParticipants);
        tvRadioPresenter = findViewById(R.id.radioInfo_tvRadioPresenter);
        tvWebsite = findViewById(R.id.radioInfo_tvWebsite);
        rvDJs = findViewById(R.id.radioInfo_rvDJs);
        rvParticipants = findViewById(R.id.radioInfo_rvParticipants);
        aNotificationSwitch = findViewById(R.id.radioInfo_switch);

        // The add-DJ row starts hidden; the admin role listener reveals it.
        llAddDJ.setVisibility(View.GONE);
        rlScreenBlockParent = findViewById(R.id.editRadio_rlScreenBlockParent);
        btnChatRules = findViewById(R.id.radioInfo_btnChatRules);
        screenBlockSwitch = findViewById(R.id.editRadio_switch);

        // Reflects the isReceivingNotifications extra before the database listener answers.
        if (isReceivingNotifications) aNotificationSwitch.setChecked(true);

        // A missing or empty banner becomes an empty string, which the radio data listener then
        // treats as different from any stored banner.
        if (radioBanner != null && !radioBanner.isEmpty()) {
            Glide.with(this).load(radioBanner).into(ivBanner);
        }else {
            radioBanner = "";
        }

        // Each adapter is built over its list and given userId; the listeners change the lists and
        // then call the adapter's notify methods.
        radioPresentersAdapter = new RadioPresentersAdapter(radioPresentersList, this);
        radioPresentersAdapter.setUserId(userId);
        // Both staff lists scroll horizontally; the online users list uses the default vertical
        // layout.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rvDJs.setLayoutManager(linearLayoutManager);
        rvDJs.setAdapter(radioPresentersAdapter);


        // The third argument marks this adapter instance as the admin list.
        radioAdminsAdapter = new RadioPresentersAdapter(radioAdminsList, this, true);
        radioAdminsAdapter.setUserId(userId);
        rvAdmins.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvAdmins.setAdapter(radioAdminsAdapter);


        onlineUsersAdapter = new OnlineUsersAdapter(onlineUserProfilesList, this);
        onlineUsersAdapter.setUserId(userId);
        rvParticipants.setLayoutManager(new LinearLayoutManager(this));
        rvParticipants.setAdapter(onlineUsersAdapter);

    }

    private void getExtras() {
        // The message-request preference defaults to true, so the message dialog is offered until
        // the user picks do-not-ask.
        requestMessage = AppUtils.getBoolean(this, getString(R.string.message_request_key), true);
        Intent intent = getIntent();
        // The flag comes from the extra named unverified with a default of true; the admin role
        // listener shows the add rows when it is true.
        isVerified = intent.getBooleanExtra("unverified", true);
        radioName = intent.getStringExtra("radioName");
        userId = intent.getStringExtra("userId");
        radioId = intent.getStringExtra("radioId");
        // Absent location and description become empty strings so later isEmpty and equals calls
        // have a value.
        if (intent.hasExtra("radioLocation")) {
            radioLocation = intent.getStringExtra("radioLocation");
        }else{
            radioLocation = "";
        }
        // May be null; initializeViews turns null into an empty string.
        radioBanner = intent.getStringExtra("radioBanner");
        if (intent.hasExtra("radioDescription")){
            radioDescription = intent.getStringExtra("radioDescription");
        }else {
            radioDescription = "";
        }
        toolbar.setTitle(radioName);
        // Only overrides the default false when the extra is present.
        if (intent.hasExtra("isReceivingNotifications")) {
            isReceivingNotifications = intent.getBooleanExtra("isReceivingNotifications", false);
        }
        isFromRadioActivities =  intent.getBooleanExtra("isFromRadioActivities", false);

        // The parcelable profile is used as given; otherwise a database read fills the default
        // User asynchronously, so its fields stay empty until that read answers.
        if (intent.hasExtra("user")) {
            user = intent.getParcelableExtra("user");
        } else {
            getUserProfile();
        }
        radioImage = intent.getStringExtra("radioImage");
        radioSlogan = intent.getStringExtra("radioSlogan");
    }

    /**
     * Copies name, email, lowercase name and, when present, the image from the user's info node
     * into the existing user object rather than replacing it.
     */
    private void getUserProfile(){
        FirebaseDatabase.getInstance().getReference()
                .child("Users").child(userId).child("info")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            User profile = dataSnapshot.getValue(User.class);
                            // A profile without a name is skipped entirely, leaving the user
                            // object unchanged.
                            if (profile != null && profile.getName() != null) {
                                user.setName(profile.getName());
                                user.setEmail(profile.getEmail());
                                user.setLowCaseName(profile.getLowCaseName());
                                if (profile.getProfile_Image() != null) {
                                    user.setProfile_Image(profile.getProfile_Image());
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    //=============================== MENU OPTIONS ======================================================
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Set before onBackPressed so onStop skips the offline service call when leaving
                // through the home button.
                isBackPressed = true;
                onBackPressed();
                break;
            case R.id.mnu_radioInfo_edit:
                startEditActivity();
                break;
            case R.id.mnu_radioInfo_share:
                shareRadio();
                break;
        }
        // The item is still passed to the superclass after being handled.
        return super.onOptionsItemSelected(item);
    }

    private void shareRadio() {
        String linkPrefix = "https://radio-chat.example/chat/";
        // Dashes are doubled first and spaces then become single dashes, so the two stay
        // distinguishable: "K-Pop Live" becomes "K--Pop-Live" and "Top Hits" becomes "Top-Hits".
        String name = radioName.replace("-","--").replace(" ","-");
        String shareUrl = linkPrefix + name;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        // The chooser lets the user pick any app that accepts plain text.
        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_with));
        startActivity(shareIntent);
    }

    private void startEditActivity() {
        // Passes the station id, image, slogan and name to the edit screen.
        Intent intent = new Intent(this, EditRadioActivity.class);
        intent.putExtra("radioId", radioId);
        intent.putExtra("radioImage", radioImage);
        intent.putExtra("radioSlogan", radioSlogan);
        intent.putExtra("radioName", radioName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    //================================== CLICK LISTENERS METHODS ========================================
    //================================= This method removes a user from admins list =====================
    public void removeAdmin(User admin){
        // Only admins in the current list are handled. The creator can never be removed, an admin
        // removing themselves is refused with a toast, and anyone else needs confirmation first.
        if (radioAdminsKeys.contains(admin.getUserId())){
            if (admin.isIsCreator()) {
                Toast toast;
                if (admin.getUserId().equals(userId))
                    toast = Toast.makeText(this, getString(R.string.message_creator_self_removal),
                            Toast.LENGTH_LONG);
                else
                toast = Toast.makeText(this, getString(R.string.message_creator_removal),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0,0);
                toast.show();
            }else {
                if (admin.getUserId().equals(userId)) {
                    Toast toast = Toast.makeText(this, getString(R.string.message_admin_self_removal),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(null);
                    builder.setMessage(getString(R.string.confirm_remove_Admin, admin.getName()));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            llRemovingAdminProgress.setVisibility(View.VISIBLE);
                            // The station's admin entry is deleted first, then the station under
                            // that user's Administrating node; the list row itself goes through
                            // the admins child listener once the first delete lands.
                            administratorDataRef.child(admin.getUserId()).removeValue()
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // This runs only when the first removal succeeded.
                                            if (!task.isSuccessful()) {
                                                llRemovingAdminProgress.setVisibility(View.GONE);
                                                showErrorMessage();
                                                return;
                                            }
                                            userDataRef.child(admin.getUserId()).child("Administrating")
                                                    .child(radioId).removeValue()
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // The progress row is hidden whatever the second
                                                            // delete's outcome.
                                                            llRemovingAdminProgress.setVisibility(View.GONE);
                                                            if (!task.isSuccessful()) {
                                                                showErrorMessage();
                                                                return;
                                                            }
                                                            String message = getString(R.string.message_person_removed, admin.getName());
                                                            Toast toast = Toast.makeText(RadioInformationActivity.this, message, Toast.LENGTH_LONG);
                                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                                            toast.show();
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create();
                    builder.show();

                }
            }
        }
    }

    //============== This method removes a radio station from a DJ's broadcasting catalog ===============
    public void removeDJ(User presenter){
        // Same two-step removal as removeAdmin, for the DJs node and the user's Broadcasting
        // entry, but without the creator or self checks.
        if (radioPresentersKeys.contains(presenter.getUserId())){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setMessage(getString(R.string.confirm_remove_dj, presenter.getName()));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    llRemovingDjProgress.setVisibility(View.VISIBLE);
                    // The list row is removed by the DJ child listener once this delete reaches
                    // the database.
                    presentersDataRef.child(presenter.getUserId()).removeValue()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // On failure the progress row is hidden and the second delete
                                    // is not attempted.
                                    if (!task.isSuccessful()) {
                                        llRemovingDjProgress.setVisibility(View.GONE);
                                        showErrorMessage();
                                        return;
                                    }
                                    userDataRef.child(presenter.getUserId()).child("Broadcasting")
                                            .child(radioId).removeValue()
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    llRemovingDjProgress.setVisibility(View.GONE);
                                                    if (!task.isSuccessful()) {
                                                        showErrorMessage();
                                                        return;
                                                    }
                                                    String message = getString(R.string.message_person_removed, presenter.getName());
                                                    Toast toast = Toast.makeText(RadioInformationActivity.this, message, Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0,0);
                                                    toast.show();
                                                }
                                            });
                                }
                            });
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create();
            builder.show();

        }
    }

    //=== This method shows options when an online user or administrator or presenter is clicked ======
    public void showOptions(User user, boolean setAdmins, boolean isFromOnline, boolean isPresenter){
        // Records the image shown so the cancel button can restore it.
        String userImg = null;
        View alertView = View.inflate(this, R.layout.alert_radio_profile_options, null);
        // ivProfile is reassigned for each dialog, so getImage always draws into the image view of
        // the most recent options dialog.
        ivProfile = alertView.findViewById(R.id.alertRadioProfile_ivProfile);


        // Image precedence: the DJ image when opened from the DJ list, then the admin image when
        // not opened from the online list, then the general profile image; with none set the image
        // view stays as inflated. The DJ image is loaded without circle crop.
        if (isPresenter && (user.getDjImage() != null) && !user.getDjImage().isEmpty()){
            userImg = user.getDjImage();
            Glide.with(this).load(user.getDjImage()).placeholder(R.drawable.ic_profile_placeholder).into(ivProfile);
        }else if(!isFromOnline && (user.getAdminImage() != null) && !user.getAdminImage().isEmpty()){
            userImg = user.getAdminImage();
            RequestOptions requestOptions = new RequestOptions().circleCrop();
            Glide.with(this).load(user.getAdminImage()).placeholder(R.drawable.ic_profile_placeholder).apply(requestOptions).into(ivProfile);
        }
        else if (user.getProfile_Image() != null && !user.getProfile_Image().isEmpty()) {
            userImg = user.getProfile_Image();
            RequestOptions requestOptions = new RequestOptions().circleCrop();
            Glide.with(this).load(user.getProfile_Image()).placeholder(R.drawable.ic_profile_placeholder).apply(requestOptions).into(ivProfile);
        }
        // Effectively final copy so the cancel branch of the click listener can capture it.
        String finalUserImg = userImg;


        TextView tvViewOrEdit = alertView.findViewById(R.id.alertRadioProfile_tvViewProfile);
        TextView tvOffFriends = alertView.findViewById(R.id.alertRadioProfile_tvFriendOption);
        TextView tvRemove = alertView.findViewById(R.id.alertRadioProfile_tvRemove);

        // Both options stay disabled until the relationship lookup answers. They are enabled once
        // the lookup has set the relationship.
        tvOffFriends.setEnabled(false);
        tvViewOrEdit.setEnabled(false);

        // Remove is offered only to administrators and never for entries from the online list.
        if (!isAdmin || isFromOnline) tvRemove.setVisibility(View.GONE);

        // For another user the relationship is found with up to three reads: Friends, then Sent
        // requests, then Received requests; the first that exists decides, and none of them gives
        // addFriend.
        if (!user.getUserId().equals(userId)) {
            FirebaseDatabase.getInstance().getReference()
                    .child("Users").child(userId).child("Friends")
                    .child(user.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A Friends entry relabels the option as unfriend and enables both options.
                    if (dataSnapshot.exists()) {
                        tvOffFriends.setText(getString(R.string.unfriend));
                        isFriend = true;
                        relationship = "friend";
                        tvOffFriends.setEnabled(true);
                        tvViewOrEdit.setEnabled(true);
                    } else {
                        DatabaseReference sentReference = FirebaseDatabase.getInstance().getReference()
                                .child("Users").child(userId).child("FriendRequests")
                                .child("Sent").child(user.getUserId());
                        DatabaseReference receivedReference = FirebaseDatabase.getInstance().getReference()
                                .child("Users").child(userId).child("FriendRequests")
                                .child("Received").child(user.getUserId());
                        sentReference.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    relationship = "requestSent";
                                    // With a pending request in either direction the friend option
                                    // is hidden, leaving only the profile view.
                                    tvOffFriends.setVisibility(View.GONE);
                                    tvViewOrEdit.setEnabled(true);
                                } else {
                                    receivedReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                relationship = "requestReceived";
                                                tvOffFriends.setVisibility(View.GONE);
                                                tvViewOrEdit.setEnabled(true);
                                            } else {
                                                // No entry anywhere leaves the friend option with
                                                // its inflated text and enables sending a request.
                                                relationship = "addFriend";
                                                tvOffFriends.setEnabled(true);
                                                tvViewOrEdit.setEnabled(true);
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
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }else{
            // For the user's own entry there is no friend option; the dialog instead offers
            // editing the station-specific name and image.
            tvOffFriends.setVisibility(View.GONE);
            relationship = "self";
            tvViewOrEdit.setEnabled(true);

            ProgressBar progressBar = alertView.findViewById(R.id.alertRadioProfile_progressbar);
            TextView tvEdit = alertView.findViewById(R.id.alertRadioProfile_tvEditProfile);
            TextView tvUpload = alertView.findViewById(R.id.alertRadioProfile_tvUploadImg);
            LinearLayout llOptions = alertView.findViewById(R.id.alertRadioProfile_llOptions);
            LinearLayout llUploadOptions = alertView.findViewById(R.id.alertRadioProfile_llUploadOptions);
            Button btnCancelPic = alertView.findViewById(R.id.alertRadioProfile_btnCancelPic);
            Button btnUploadPic = alertView.findViewById(R.id.alertRadioProfile_btnUploadPic);
            EditText etName = alertView.findViewById(R.id.alertRadioProfile_etName);

            // Edit and upload appear only when the dialog came from the admin or DJ list, since
            // the name and image are stored per role.
            if (setAdmins || isPresenter) {
                tvEdit.setVisibility(View.VISIBLE);
                tvUpload.setVisibility(View.VISIBLE);
            }
            // The name field prefers the role-specific name, the host name for DJs or the admin
            // name for admins, and falls back to the general name; it stays empty when the user
            // has no name.
            if(user.getName() != null && !user.getName().isEmpty()){
                if (isPresenter && (user.getHostName() != null) && !user.getHostName().isEmpty()){
                    etName.setText(user.getHostName());
                }else if (setAdmins && (user.getAdminName() != null) && !user.getAdminName().isEmpty()){
                    etName.setText(user.getAdminName());
                }else {
                    etName.setText(user.getName());
                }
            }

            // One listener handles all self-editing controls, switching on the clicked view's id.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.alertRadioProfile_tvUploadImg:
                        case R.id.alertRadioProfile_ivProfile:
                            // Without the storage permission this requests it, and the gallery
                            // opens from onRequestPermissionsResult once granted.
                            if (permissionToWriteExternal) openGallery();
                            else requestWritePermission();
                            llOptions.setVisibility(View.GONE);
                            llUploadOptions.setVisibility(View.VISIBLE);
                            break;
                        // The edit option switches to the same panel as the upload option but does
                        // not open the gallery.
                        case R.id.alertRadioProfile_tvEditProfile:
                            llOptions.setVisibility(View.GONE);
                            llUploadOptions.setVisibility(View.VISIBLE);
                            break;
                        case R.id.alertRadioProfile_btnCancelPic:
                            // Cancelling drops the picked image and restores the image shown when
                            // the dialog opened.
                            imageUri = null;
                            llUploadOptions.setVisibility(View.GONE);
                            llOptions.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            if (finalUserImg != null)
                                Glide.with(RadioInformationActivity.this).load(finalUserImg).placeholder(R.drawable.ic_profile_placeholder).apply(new RequestOptions().circleCrop()).into(ivProfile);
                            break;
                        case R.id.alertRadioProfile_btnUploadPic:
                            // Something must have changed: a picked image or a non-empty name. A
                            // name equal to the current general name is passed as an empty string
                            // so only the image is saved; with no image that path ends in the
                            // error toast.
                            if (imageUri != null || !etName.getText().toString().isEmpty()){
                                if (!etName.getText().toString().equals(user.getName()))
                                    updateProfile(etName.getText().toString().trim(),
                                            progressBar, isPresenter);
                                else
                                    updateProfile("",
                                            progressBar, isPresenter);
                                // The dialog closes at once while the upload and writes continue
                                // and report through toasts.
                                if (alertDialog != null) alertDialog.dismiss();
                            }else{
                                Toast.makeText(RadioInformationActivity.this, getString(R.string.no_change), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            };
            tvEdit.setOnClickListener(clickListener);
            tvUpload.setOnClickListener(clickListener);
            btnCancelPic.setOnClickListener(clickListener);
            btnUploadPic.setOnClickListener(clickListener);
            ivProfile.setOnClickListener(clickListener);
        }

        // From the admin list the remove option is relabelled for admins; from the DJ list it
        // keeps its inflated text.
        if (setAdmins) {
            tvRemove.setText(getString(R.string.remove_admin));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertView);
        builder.create();
        // The shown dialog is stored in the field so the click listeners below, and the upload
        // button above, dismiss the current one.
        alertDialog = builder.show();
        // A transparent window background lets the inflated layout's own background form the
        // dialog's look.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (!isFromOnline){
            if (isAdmin) {
                tvRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removal routes by the list the dialog came from; both methods show their
                        // own confirmation.
                        if (setAdmins) removeAdmin(user);
                        else removeDJ(user);
                        alertDialog.dismiss();
                    }
                });
            }
        }

        tvViewOrEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RadioInformationActivity.this, ViewAddFriendActivity.class);
                // Passes the relationship found by the lookup; this option is disabled until the
                // lookup sets it.
                intent.putExtra("relationshipType", relationship);
                intent.putExtra("friendId", user.getUserId());
                intent.putExtra("userProfile", user);
                intent.putExtra("isUser", isFromOnline);
                intent.putExtra("isAdmin", setAdmins);
                startActivity(intent);
                // Dismisses the stored dialog, which is this one unless another was opened since.
                alertDialog.dismiss();
            }
        });

        tvOffFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only addFriend and friend have actions; for pending requests and self the option
                // is hidden.
                switch (relationship){
                    case "addFriend":
                        sendFriendRequest(user);
                        alertDialog.dismiss();
                        break;
                    case "friend":
                        removeFromFriends(user);
                        alertDialog.dismiss();
                        break;
                }

            }
        });
    }

    /**
     * Either uploads a picked image and then writes its URL, and the name if given, or writes only
     * the name.
     */
    private void updateProfile(String name, ProgressBar progressBar,boolean isPresenter){
        progressBar.setVisibility(View.VISIBLE);
        if (imageUri != null) {
            // The storage file and database field are chosen by role: djImage for a presenter,
            // adminImage otherwise.
            String database = isPresenter ? "djImage" : "adminImage";
            File file = AppUtils.createMediaFile(this, "Picture", "");
            Uri compressedUri = AppUtils.compressImage(imageBitmap, imageUri, file, this);
            // Cleared before the upload starts so a later tap does not upload the same image
            // again.
            imageUri = null;
            // The storage path is per user, per station and per role, so each upload replaces the
            // previous image for that role.
            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("User Profile Images")
                    .child(userId).child("Images").child(radioId).child(database);
            // A null compressed URI skips the upload and only shows the error toast.
            if (compressedUri != null) {
                storageReference.putFile(compressedUri)
                        .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (!task.isSuccessful()) {
                                    return null;
                                }
                                // After a successful upload the continuation asks for the download
                                // URL, which the success handler writes into the database.
                                return storageReference.getDownloadUrl();
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downLoadUri) {
                                // A null download URL hides the progress bar and shows the error.
                                if (downLoadUri != null) {
                                    if (isPresenter) {
                                        updateDJProfile(name, downLoadUri.toString(), progressBar);
                                    }
                                    else{
                                        updateAdminProfile(name, downLoadUri.toString(), progressBar);
                                    }
                                }else{
                                    progressBar.setVisibility(View.GONE);
                                    showErrorMessage();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(RadioInformationActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                });
            }else {
                showErrorMessage();
            }
        }else if (!name.isEmpty()) updateName(name,progressBar,isPresenter);
        else{
            // Reached with no picked image and an empty name, so nothing is written.
            progressBar.setVisibility(View.GONE);
            showErrorMessage();
        }
    }

    /**
     * Writes name, then lowCaseName for the ordering used by the list listeners, then has
     * MyUploadService copy the name into the user's info as hostName or adminName. Each step runs
     * only after the previous one succeeded; any failure hides the progress bar and shows the
     * error toast.
     */
    private void updateName(String name, ProgressBar progressBar, boolean isPresenter) {
        if (isPresenter) {
            presentersDataRef.child(userId).child("name").setValue(name)
                    .addOnSuccessListener(aVoid -> presentersDataRef.child(userId).child("lowCaseName")
                            .setValue(name.toLowerCase()).addOnSuccessListener(aVoid1 -> {
                                progressBar.setVisibility(View.GONE);
                                showSuccessToast();
                                String dataPath = "Users/" + userId + "/info/hostName";
                                // The copy into the user's info goes through MyUploadService with
                                // the action_upload_data action, the path and the name.
                                startService(new Intent(this, MyUploadService.class)
                                        .setAction("action_upload_data")
                                        .putExtra("dataPath", dataPath)
                                        .putExtra("data", name));
                            }).addOnFailureListener(e -> {
                                progressBar.setVisibility(View.GONE);
                                showErrorMessage();
                            }) ).addOnFailureListener(e -> {
                        progressBar.setVisibility(View.GONE);
                        showErrorMessage();
                    });
        }else{
            administratorDataRef.child(userId).child("name").setValue(name)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            administratorDataRef.child(userId).child("lowCaseName")
                                    .setValue(name.toLowerCase()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            progressBar.setVisibility(View.GONE);
                                            showSuccessToast();
                                            String dataPath = "Users/" + userId + "/info/adminName";
                                            startService(new Intent(RadioInformationActivity.this, MyUploadService.class)
                                                    .setAction("action_upload_data")
                                                    .putExtra("dataPath", dataPath)
                                                    .putExtra("data", name));
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    progressBar.setVisibility(View.GONE);
                                    showErrorMessage();
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressBar.setVisibility(View.GONE);
                    showErrorMessage();
                }
            });
        }
    }

    /**
     * The shared failure message for most database and storage callbacks in this class.
     */
    private void showErrorMessage() {
        Toast.makeText(this, getString(R.string.error_message),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the image URL into the station's DJ entry, then into the user's info, then continues
     * to updateName if a new name was given; otherwise it ends with the success toast.
     */
    private void updateDJProfile(String name, String imageUri, ProgressBar progressBar) {
        presentersDataRef.child(userId).child("djImage").setValue(imageUri)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                userDataRef.child(userId).child("info").child("djImage").setValue(imageUri)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // With a non-empty name the chain continues into updateName, which
                                // shows the final toast itself.
                                if (!name.isEmpty()) {
                                    updateName(name, progressBar, true);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    showSuccessToast();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressBar.setVisibility(View.GONE);
                        showErrorMessage();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressBar.setVisibility(View.GONE);
                showErrorMessage();
            }
        });
    }

    /**
     * Same chain as updateDJProfile, for the Administrators entry and the adminImage field.
     */
    private void updateAdminProfile(String name, String imageUri, ProgressBar progressBar){
        administratorDataRef.child(userId).child("adminImage").setValue(imageUri)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        userDataRef.child(userId).child("info").child("adminImage").setValue(imageUri)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        if (!name.isEmpty()){
                                            updateName(name,progressBar,false);
                                        }else{
                                            progressBar.setVisibility(View.GONE);
                                            showSuccessToast();
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                progressBar.setVisibility(View.GONE);
                                showErrorMessage();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressBar.setVisibility(View.GONE);
                showErrorMessage();
            }
        });
    }

    private void showSuccessToast() {
        Toast.makeText(this, getString(R.string.information_updated),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The answer arrives in onRequestPermissionsResult under REQUEST_WRITE_PERMISSION.
     */
    private void requestWritePermission(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_PERMISSION);
    }

    //============================= This method send a friend request to a user =========================
    private void sendFriendRequest(User profile) {
        FirebaseDatabase myDatabase = FirebaseDatabase.getInstance();
        // First checks whether the target user has blocked the current user; a block entry ends
        // with the blocked toast.
        myDatabase.getReference()
                .child("block").child(profile.getUserId()).child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Toast.makeText(RadioInformationActivity.this, getString(R.string.blocked_request),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            DatabaseReference rejectDataReference = myDatabase
                                    .getReference().child("reject")
                                    .child(profile.getUserId()).child(userId);
                            // A rejection entry under the target user stops new requests for
                            // thirty days from its stored date.
                            rejectDataReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        User userData = dataSnapshot.getValue(User.class);
                                        Date date = new Date();
                                        long time = date.getTime();
                                        // 30 × 24 × 60 × 60 × 1000 ms = 2,592,000,000 ms; the long
                                        // literal on the last factor makes the product long. A
                                        // rejection dated 31 days ago differs by 2,678,400,000 ms,
                                        // exceeds it, is removed and the request proceeds.
                                        long oneMonth = 30 * 24 * 60 * 60 * 1000L;
                                        long timeDifference = time - userData.getDate();
                                        if (timeDifference > oneMonth) {
                                            // The stale rejection is deleted without waiting for
                                            // the result.
                                            rejectDataReference.removeValue();
                                            if (requestMessage) {
                                                // The dialog is skipped while the activity is
                                                // finishing, since these callbacks can arrive after
                                                // the user leaves.
                                                if (!isFinishing()) {
                                                    showRequestMessageDialog(profile);
                                                }
                                            } else {
                                                sendRequest(profile, "");
                                            }
                                        } else {
                                            Toast.makeText(RadioInformationActivity.this, getString(R.string.blocked_request),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // With no rejection the same choice applies: a message
                                        // dialog when the preference asks for it, otherwise a
                                        // plain request.
                                        if (requestMessage) {
                                            if (!isFinishing()) {
                                                showRequestMessageDialog(profile);
                                            }
                                        } else {
                                            sendRequest(profile, "");
                                        }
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

    //=== This method shows a dialog that allows the user to include a message to a friend request ====
    private void showRequestMessageDialog(User profile) {
        View alertView = View.inflate(this, R.layout.alert_invite, null);
        RadioGroup messageGroup = alertView.findViewById(R.id.inviteAlert_radioGroup);
        EditText etMessage = alertView.findViewById(R.id.inviteAlert_etMessage);
        TextView tvCancel = alertView.findViewById(R.id.inviteAlert_tvCancel);
        TextView tvInvite = alertView.findViewById(R.id.inviteAlert_tvSend);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertView);
        builder.create();

        // A local dialog, separate from the alertDialog field, so the options dialog reference is
        // not overwritten.
        AlertDialog alertDialog = builder.show();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        messageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the yes choice shows the message field.
                switch (checkedId) {
                    case R.id.inviteAlert_rbYes:
                        etMessage.setVisibility(View.VISIBLE);
                        break;
                    case R.id.inviteAlert_rbNo:
                    case R.id.inviteAlert_rbDoNotAsk:
                        etMessage.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // Cancel only closes the dialog; no request is sent.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        tvInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no option checked, tapping send does nothing.
                int checkId = messageGroup.getCheckedRadioButtonId();
                if (checkId == R.id.inviteAlert_rbYes) {
                    // Yes requires a non-empty message; an empty one gets an error icon and a
                    // short shake instead of sending.
                    if (!etMessage.getText().toString().equals("")) {
                        sendRequest(profile, etMessage.getText().toString());
                        alertDialog.dismiss();
                    } else {
                        Drawable errorMark = AppCompatResources.getDrawable(RadioInformationActivity.this,R.drawable.ic_error_red_24dp);
                        etMessage.setCompoundDrawablesWithIntrinsicBounds(null,null, errorMark, null);
                        // Shakes 30 px to either side; 20 ms per pass with 5 reversing repeats
                        // makes six passes, about 120 ms.
                        Animation shake = new TranslateAnimation(-30, 30, 0, 0);
                        shake.setDuration(20);
                        shake.setRepeatMode(TranslateAnimation.REVERSE);
                        shake.setRepeatCount(5);
                        etMessage.startAnimation(shake);
                    }
                } else if (checkId == R.id.inviteAlert_rbNo) {
                    sendRequest(profile, "");
                    alertDialog.dismiss();
                }else if (checkId == R.id.inviteAlert_rbDoNotAsk){
                    // Do-not-ask stores the preference as false and updates the field, so later
                    // requests in this and future sessions skip the dialog.
                    AppUtils.putBoolean(RadioInformationActivity.this, getString(R.string.message_request_key), false);
                    requestMessage = false;
                    sendRequest(profile, "");
                    alertDialog.dismiss();
                }
            }
        });
    }

    //============================= This method actually sends the friend request =======================
    private void sendRequest(User profile, String message) {
        // Fields of the target are copied into a new User that summarises them for the sender's
        // Sent list.
        String email = profile.getEmail();
        String name = profile.getName();
        String lowCaseName = profile.getLowCaseName();
        String friendId = profile.getUserId();

        User newUserProfile;

        // The message goes both on the current user's object written to the target's Received node
        // and on the summary stored in the sender's Sent node; an empty message sets the current
        // user's message to null.
        if (message.isEmpty()) {
            user.setMessage(null);
            if (profile.getProfile_Image() != null) {
                String image = profile.getProfile_Image();
                newUserProfile = new User(email, name, lowCaseName, image);
            } else {
                newUserProfile = new User(email, name, lowCaseName, null);
            }
        } else {
            user.setMessage(message);
            if (profile.getProfile_Image() != null) {
                String image = profile.getProfile_Image();
                newUserProfile = new User(email, name, lowCaseName, image, message);
            } else {
                newUserProfile = new User(email, name, lowCaseName, null, message);
            }
        }
        // Both objects are stamped with the current time in milliseconds.
        user.setDate_created(new Date().getTime());
        profile.setDate_created(new Date().getTime());
        DatabaseReference userRequestReference = FirebaseDatabase.getInstance().getReference()
                .child("Users");
        DatabaseReference dataReference = FirebaseDatabase.getInstance().getReference()
                .child("Users").child(userId).child("FriendRequests").child("Sent");
        // Received is written first; the Sent write runs when it completes, successfully or not,
        // and after that the current user's own reject and block entries for this person are
        // removed.
        userRequestReference.child(friendId).child("FriendRequests")
                .child("Received").child(userId).setValue(user)
                .addOnCompleteListener(task1 -> dataReference.child(friendId).setValue(newUserProfile)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // These deletes run without waiting, clearing any earlier
                                // rejection or block by the sender toward this person.
                                FirebaseDatabase.getInstance().getReference()
                                        .child("reject").child(userId)
                                        .child(friendId).removeValue();
                                FirebaseDatabase.getInstance().getReference()
                                        .child("block").child(userId).child(friendId).removeValue();
                                Toast toast = Toast.makeText(RadioInformationActivity.this, getString(R.string.request_sent_success),
                                        Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0,0);
                                toast.show();
                            }
                        }));
    }

    //============= This method is invoked when friendship is terminated ==============================
    private void removeFromFriends(User profile) {
        // Removes the friendship from both users' Friends nodes, the second after the first
        // completes whatever its outcome, then shows a toast.
        DatabaseReference friendsReference = FirebaseDatabase.getInstance().getReference()
                .child("Users").child(userId).child("Friends");

        DatabaseReference userRequestReference = FirebaseDatabase.getInstance().getReference()
                .child("Users");

        friendsReference.child(profile.getUserId()).removeValue()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        userRequestReference.child(profile.getUserId()).child("Friends")
                                .child(userId).removeValue()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // The friend's name is put in front of the removed message
                                        // string.
                                        String message = profile.getName() + getString(R.string.friend_removed);
                                        Toast toast = Toast.makeText(RadioInformationActivity.this, message,
                                                Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                });
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The online entry is written only when opened from the radio screens and not leaving
        // through home; writing the current user object also stores any profile fetched by
        // getUserProfile.
        if (!isBackPressed && isFromRadioActivities){
            onlineProfileDataRef.setValue(user); //The user who has been updated is set online
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //removes the user profile from online users when the activity is stopped
        if(!isBackPressed && isFromRadioActivities) {
            // Mirrors onResume: the service marks the user offline for this station when the
            // screen stops for any reason other than the home button.
            startService(new Intent(this, MyUploadService.class)
                    .setAction("action_offline")
                    .putExtra("radioId", radioId)
                    .putExtra("userId", userId));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners stored in fields are detached here; a null field means that listener was never
        // added.
        if (onlineUsersListener != null) onlineUsersDataRef.removeEventListener(onlineUsersListener);
        if (presentersListener != null) presentersDataRef.removeEventListener(presentersListener);
        if (adminsListener != null) administratorDataRef.removeEventListener(adminsListener);
        if (djRoleListener != null) presentersDataRef.child(userId).removeEventListener(djRoleListener);
        if (adminRoleListener != null) administratorDataRef.child(userId).removeEventListener(adminRoleListener);
        if (notificationListener != null) notificationDataRef.removeEventListener(notificationListener);
        // radioDataListener is guarded by its reference instead of itself; both are set together
        // in initializeDatabases.
        if (radioDataRef != null) radioDataRef.removeEventListener(radioDataListener);
    }

}
