/*
 * Shows another user's profile name and photo, taken either from a parcelled User or from loose
 * intent extras, and opens a friend action dialog when the add-friend button is pressed. onCreate
 * calls the steps in order: the toolbar is found first because readIntentExtras sets its title and
 * bindViews adjusts its margin, and readIntentExtras must run before bindViews, which renders the
 * friend and image it prepares. In parallel the signed-in user's own info is read once from
 * Firebase. The button handler needs the friend's id from the intent and the signed-in user's id.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.chat.dialog.FriendActionDialog;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.customViews.ZoomLinearLayout;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;
import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class ViewAddFriendActivity
        extends AppCompatActivity
        implements View.OnClickListener
{

    private User friend;
    private User currentUser;
    private String profileImageUrl;
    private String relationshipType = "";
    private String friendId;

    private Button addFriendButton;

    private Toolbar toolbar;

    private boolean showMessageRequests;

    private DatabaseReference usersRef;
    private DatabaseReference sentRequestsRef;
    private String currentUserId;

    private void readIntentExtras()
    {
        Intent intent = getIntent();

        // Each extra is optional; a missing one leaves the field at its initial value, "" for
        // relationshipType and null for friendId.
        if (intent.hasExtra("relationshipType")) {
            relationshipType = intent.getStringExtra("relationshipType");
        }

        if (intent.hasExtra("friendId")) {
            friendId = intent.getStringExtra("friendId");
        }

        // With a parcelled User the profile is used as given; otherwise a new User is assembled
        // from the email, name, lower-case name and image extras.
        if (intent.hasExtra("userProfile")) {
            friend = intent.getParcelableExtra("userProfile");

            boolean isUser = intent.getBooleanExtra("isUser", false);
            // Image choice: a user profile uses only its profile image; an admin uses the admin
            // image, then the profile image; anyone else uses the DJ image, then the profile
            // image; none set gives "". Example: isUser false, isAdmin false, DJ image empty,
            // profile image set gives the profile image.
            if (isUser) {
                profileImageUrl = friend.getProfile_Image() != null
                        && !friend.getProfile_Image().isEmpty() ?
                        friend.getProfile_Image() : "";
            } else {
                boolean isAdmin = intent.getBooleanExtra("isAdmin", false);
                if (isAdmin) {
                    profileImageUrl = friend.getAdminImage() != null
                            && !friend.getAdminImage().isEmpty() ?
                            friend.getAdminImage() : friend.getProfile_Image() != null
                            && !friend.getProfile_Image().isEmpty() ?
                            friend.getProfile_Image() : "";
                } else {
                    profileImageUrl = friend.getDjImage() != null
                            && !friend.getDjImage().isEmpty() ?
                            friend.getDjImage() : friend.getProfile_Image() != null
                            && !friend.getProfile_Image().isEmpty() ?
                            friend.getProfile_Image() : "";
                }
            }
        } else {
            String email = intent.getStringExtra("email");
            String name = intent.getStringExtra("name");
            String lowCaseName = intent.getStringExtra("lowCaseName");
            profileImageUrl = intent.getStringExtra("profileImage");

            friend = new User();
            friend.setEmail(email);
            friend.setName(name);
            friend.setLowCaseName(lowCaseName);

            // Only a non-empty URL is stored, so friend keeps a null image rather than "".
            if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                friend.setProfile_Image(profileImageUrl);
            }
        }

        // The id comes only from the separate "friendId" extra and overrides any id on the
        // parcelled user; without it the button does nothing.
        if (friendId != null && !friendId.isEmpty()) {
            friend.setUserId(friendId);
        }

        // Depends on onCreate having found the toolbar before this call.
        if (toolbar != null && friend.getName() != null) {
            toolbar.setTitle(friend.getName());
        }
    }

    private void loadCurrentUser()
    {
        currentUserId = FirebaseAuth.getInstance().getUid();

        usersRef = FirebaseDatabase.getInstance().getReference()
                .child("Users");
        sentRequestsRef = FirebaseDatabase.getInstance().getReference()
                .child("Users")
                .child(currentUserId)
                .child("FriendRequests")
                .child("Sent");

        // One-time read of the signed-in user's info node; currentUser stays null until it
        // arrives, and for good when the node is missing.
        FirebaseDatabase.getInstance().getReference()
                .child("Users")
                .child(currentUserId)
                .child("info")
                .addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot snapshot)
                    {
                        if (snapshot.exists()) {
                            User user = snapshot.getValue(User.class);
                            // The copy keeps only email, name, lower-case name and image, with the
                            // image null when the stored user has none.
                            if (user.getProfile_Image() != null) {
                                currentUser = new User(user.getEmail(), user.getName(),
                                        user.getLowCaseName(), user.getProfile_Image());
                            } else {
                                currentUser = new User(user.getEmail(), user.getName(),
                                        user.getLowCaseName(), null);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error)
                    {

                    }
                });
    }

    private void loadPreferences()
    {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is scoped to this activity; the flag defaults to true when the key was
        // never stored.
        showMessageRequests = sharedPrefs.getBoolean(getString(R.string.message_request_key), true);
    }

    private void bindViews()
    {
        TextView tvUserNameField = findViewById(R.id.addFriend_tvName);
        ImageView ivProfilePhoto = findViewById(R.id.addFriend_ivProfileImage);
        addFriendButton = findViewById(R.id.addFriend_btnAddFriend);
        LinearLayout llProfileInfoContaioner = findViewById(
                R.id.addFriend_llProfileInfo);
        // The profile info block is always hidden here, leaving only the name and photo.
        llProfileInfoContaioner.setVisibility(View.GONE);

        ZoomLinearLayout zoomLinearLayout = findViewById(R.id.addFriend_zoom);
        zoomLinearLayout.setToolbar(toolbar);

        // Unlike onCreate, this dereferences the toolbar without a null check, so the layout must
        // contain it; the top margin moves it below the status bar.
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        marginLayoutParams.setMargins(0, AppUtils.getStatusBarHeight(ViewAddFriendActivity.this),
                0, 0);

        tvUserNameField.setText(friend.getName() != null ? friend.getName() : "");

        // With no URL nothing is loaded and the image view keeps its layout default.
        if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
            Glide
                    .with(this)
                    .load(profileImageUrl)
                    .placeholder(R.drawable.ic_user_ph)
                    .into(ivProfilePhoto);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_add_friend);

        toolbar = findViewById(R.id.addFriend_tbToolbar);

        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }

        // Preferences and extras are read before views are bound; the current user loads
        // asynchronously and bindViews does not wait for it.
        loadPreferences();
        readIntentExtras();
        loadCurrentUser();
        bindViews();

        addFriendButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every item, so all menu events are consumed here.
        return true;
    }

    /**
     * Opens the friend action sheet for this profile. The status is left null, so the sheet reads
     * relation/{me}/{friend} and offers add, cancel, accept or unfriend accordingly.
     */
    @Override
    public void onClick(View view)
    {
        // Nothing happens without a friend id or on one's own profile; for example, a profile
        // opened from loose extras without "friendId" ignores the tap.
        if (friend.getUserId() == null || friend.getUserId().equals(currentUserId)) {
            return;
        }

        // Both callbacks are empty, so the screen does not react to the dialog's outcome; the
        // dialog does its work itself.
        FriendActionDialog.newInstance(currentUserId, friend.getUserId(), null, friend,
                new ActionCallback() {
                    @Override
                    public void onSuccess(String message, ReportType type) {
                    }

                    @Override
                    public void onDismiss(String message, ReportType type) {
                    }
                }).show(getSupportFragmentManager(), "dialog");
    }

}
