/*
 * Shows the signed-in user's profile, read live from the Realtime Database node Users/<uid>/info,
 * and lets the user edit it. The user can change the name, subject to a once-a-year rule. Email
 * and password can be changed only on email accounts, with a password prompt and retry when
 * Firebase Auth asks for a recent login. The profile picture can be replaced through a pick, crop,
 * preview and upload flow into Firebase Storage, or removed. onCreate binds views and caches the
 * storage permission, then loadUserData registers a value listener; each snapshot fills the shared
 * fields (userName, userEmail, nameChangeStatus, dateCreated, profileImageUrl) and calls
 * setupProfileUI, which computes canChangeName and attaches the click handlers. Every edit writes
 * through myRef, so the same listener refreshes the screen, and onDestroy detaches it.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import app.zenteno.com.chatmurcianys.classes.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

public class ProfileActivity extends AppCompatActivity {

    /**
     * The storage permission request's code, checked again in onRequestPermissionsResult.
     */
    private final int requestCode = 300;
    /**
     * Set from whether the stored email contains "@"; when false, setupProfileUI hides the email
     * and password options and attaches no handlers to them.
     */
    private boolean isEmailAccount;
    private TextView emailText,nameText, changeProfileText, changePasswordText, changeNameText, changeEmailText;
    private ImageButton removeImageButton;
    private ProgressBar progressBar;
    private ImageView profileImage;
    private RelativeLayout changeImageLayout;
    /**
     * profileImageUri feeds Glide; profileImageUrl is the same stored string, kept for
     * deleteProfileImage and set to null when the record has no image.
     */
    private Uri profileImageUri;
    private String profileImageUrl;
    /**
     * Read when the activity instance is built; it is null if nobody is signed in at that moment,
     * so loadUserData asks FirebaseAuth again before building myRef.
     */
    private String userId = FirebaseAuth.getInstance().getUid();
    /**
     * Assigned in loadUserData; uploadProfileImage depends on it, which works only because the
     * picker can open only after setupProfileUI has run.
     */
    private FirebaseStorage storage;
    /**
     * The record's name_change value; "no" lets the name change at any time, and updateName writes
     * "yes".
     */
    private String nameChangeStatus;
    /**
     * date_created formatted as dd/MM/yyyy text, so only the day survives; setupProfileUI parses
     * it back. updateName overwrites date_created with the current time, so the one-year wait
     * counts from the last name change.
     */
    private String dateCreated;
    /**
     * Recomputed on every snapshot by setupProfileUI and read by onChangeNameClick.
     */
    private boolean canChangeName;
    /**
     * Points at Users/<uid>/info; every database read and write in this class goes through it or
     * its children.
     */
    private DatabaseReference myRef;
    /**
     * The permission name chosen by checkStoragePermission, reused by requestStoragePermission.
     */
    private String storagePermission;
    /**
     * Cached grant state, set in checkStoragePermission and updated only by
     * onRequestPermissionsResult.
     */
    private boolean hasStoragePermission;
    private String userName;
    /**
     * userEmail comes from the database record and currentEmail from Firebase Auth; the
     * reauthentication dialog prefers currentEmail and falls back to userEmail.
     */
    private String userEmail;
    private String currentEmail;
    /**
     * Kept so onDestroy can detach exactly this listener.
     */
    private ValueEventListener listener;
    /**
     * Used only for its isLeapYear helper in isYearPassed.
     */
    private GregorianCalendar calendar;

    /**
     * Views are bound before loadUserData because the value listener writes straight into them;
     * requireNonNull stops onCreate early if the theme supplies no action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(true);

        bindViews();
        checkStoragePermission();
        loadUserData();
    }

    /**
     * On Android 13 (TIRAMISU) and later, image access needs READ_MEDIA_IMAGES; older versions use
     * WRITE_EXTERNAL_STORAGE. The grant is checked once here and cached.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        hasStoragePermission = ContextCompat.checkSelfPermission(this, storagePermission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The progress bar is made determinate with a 0–100 range because uploadProfileImage reports
     * whole percentages into it.
     */
    private void bindViews() {
        changeProfileText = findViewById(R.id.tvChangeProfile);
        emailText = findViewById(R.id.profile_tvEmail);
        nameText = findViewById(R.id.profile_tvName);
        profileImage = findViewById(R.id.imgProfilePic);
        removeImageButton = findViewById(R.id.profile_ibRemoveImage);
        changePasswordText = findViewById(R.id.tvChangePass);
        changeEmailText = findViewById(R.id.profile_changeEmail);
        changeNameText = findViewById(R.id.profile_changeName);
        changePasswordText.setLinkTextColor(Color.GREEN);
        changeImageLayout = findViewById(R.id.profile_rlChangeImage);
        progressBar = findViewById(R.id.profile_pbUploadingImage);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        calendar = new GregorianCalendar();

        // The change controls stay hidden or inert until setupProfileUI runs on the first usable
        // snapshot, so no handler can act on fields that are still null.
        changeProfileText.setVisibility(View.GONE);
        nameText.setEnabled(false);
        emailText.setEnabled(false);
        changeImageLayout.setClickable(false);
    }

    /**
     * Builds the database reference and registers the live listener that drives the rest of the
     * screen.
     */
    private void loadUserData() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.x();
        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        storage = FirebaseStorage.getInstance();

        if (userId == null) {
            userId = mAuth.getUid();
        }
        // requireNonNull throws if no user is signed in. A null auth email triggers a reload,
        // which completes asynchronously, so currentEmail stays null here and later code falls
        // back to userEmail.
        currentEmail = Objects.requireNonNull(mAuth.getCurrentUser()).getEmail();

        if (currentEmail == null) {
            Objects.requireNonNull(mAuth.getCurrentUser()).reload();
        }

        // Only the info child of the user's node is read and written by this screen.
        myRef = mFirebaseDatabase.getReference().child("Users").child(userId).child("info");

        // A value listener fires once with the current data and again after every change,
        // including this activity's own writes. setupProfileUI therefore runs repeatedly, and each
        // run replaces the earlier click listeners.
        listener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A snapshot without a name is ignored entirely, leaving the UI in whatever state
                // it was in.
                User userInfo = dataSnapshot.getValue(User.class);
                if (userInfo != null && userInfo.getName() != null) {
                    nameText.setText(userInfo.getName());
                    emailText.setText(userInfo.getEmail());
                    userName = userInfo.getName();
                    userEmail = userInfo.getEmail();
                    nameChangeStatus = userInfo.getName_change();
                    // The creation timestamp in milliseconds is reduced to a day string; the time
                    // of day is dropped.
                    dateCreated = String.valueOf(android.text.format.DateFormat.format("dd/MM/yyyy", userInfo.getDate_created()));


                    // Both a missing and an empty profile_Image count as no image: the remove
                    // button is hidden and the URL is cleared.
                    if (userInfo.getProfile_Image() != null && !userInfo.getProfile_Image().isEmpty()) {
                        profileImageUri = Uri.parse(userInfo.getProfile_Image());
                        profileImageUrl = userInfo.getProfile_Image();

                        Glide.with(ProfileActivity.this)
                                .load(profileImageUri)
                                .apply(new RequestOptions()
                                        .fitCenter()
                                        .circleCrop())
                                .into(profileImage);

                        removeImageButton.setVisibility(View.VISIBLE);
                    } else {
                        profileImageUrl = null;
                        removeImageButton.setVisibility(View.GONE);
                    }

                    // The stored email text decides the account type, not the Firebase Auth
                    // provider.
                    isEmailAccount = userInfo.getEmail().contains("@");
                    setupProfileUI();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Computes whether a name change is allowed, then enables the change controls for this account
     * type.
     */
    private void setupProfileUI() {
        Calendar today = Calendar.getInstance();
        Calendar dateCreatedCal = Calendar.getInstance();
        // Today is formatted and then parsed with the same dd/MM/yyyy pattern as dateCreated, so
        // both calendars land at midnight and their difference is a whole number of days.
        String currentDate = String.valueOf(android.text.format.DateFormat.format("dd/MM/yyyy", new Date().getTime()));

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        try {
            Date d1 = sdf.parse(dateCreated);
            Objects.requireNonNull(d1);
            dateCreatedCal.setTime(d1);
            Date d2 = sdf.parse(currentDate);
            Objects.requireNonNull(d2);
            today.setTime(d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Example: status "yes" and created 10/05/2023; on 10/05/2024 the gap is 366 days against
        // a 365-day year, so the name may change again.
        canChangeName = nameChangeStatus.equals("no") || isYearPassed(today, dateCreatedCal);

        changeImageLayout.setClickable(true);
        changeProfileText.setVisibility(View.VISIBLE);

        // The image area becomes clickable only now, after the profile data has arrived.
        changeImageLayout.setOnClickListener(this::onChangeImageClick);
        removeImageButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveImageDialog();
            }
        });
        changeNameText.setOnClickListener(this::onChangeNameClick);

        // Only email accounts get working email and password options; for other accounts the two
        // texts are hidden instead.
        if (isEmailAccount) {
            changeEmailText.setOnClickListener(this::onChangeEmailClick);
            changePasswordText.setOnClickListener(this::onChangePasswordClick);
        } else {
            changePasswordText.setVisibility(View.GONE);
            changeEmailText.setVisibility(View.GONE);
        }
    }

    /**
     * Counts whole days between the two dates and compares them with the length of a year. The
     * year is 366 days when the creation date falls in January or February of a leap year, or when
     * today sorts before the creation date and today's year is a leap year; otherwise it is 365.
     * Example: created 01/03/2023, today 29/02/2024 gives 365 days against 365, so the year has
     * passed.
     */
    private boolean isYearPassed(Calendar today, Calendar dateCreated) {
        int daysInYear;
        if ((today.before(dateCreated) && calendar.isLeapYear(today.get(Calendar.YEAR))) ||
                (calendar.isLeapYear(dateCreated.get(Calendar.YEAR))
                        && dateCreated.get(Calendar.MONTH) <= Calendar.FEBRUARY)) {
            daysInYear = 366;
        } else {
            daysInYear = 365;
        }
        // The absolute value makes the argument order irrelevant to the gap, and toDays truncates
        // partial days, so 364.9 days counts as 364.
        long diff = Math.abs(today.getTimeInMillis() - dateCreated.getTimeInMillis());
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diff);
        return diffInDays >= daysInYear;
    }

    /**
     * Without a cached grant, the picker is not opened here; onRequestPermissionsResult opens it
     * once the permission is granted.
     */
    private void onChangeImageClick(View view) {
        if (hasStoragePermission) {
            openImagePicker();
        } else {
            requestStoragePermission();
        }
    }

    private void onChangeEmailClick(View view) {
        showChangeEmailDialog();
    }

    private void onChangePasswordClick(View view) {
        showChangePasswordDialog();
    }

    /**
     * Uses the canChangeName value from the latest snapshot; when it is false, only a toast is
     * shown.
     */
    private void onChangeNameClick(View view) {
        if (canChangeName) {
            showChangeNameDialog();
        } else {
            Toast.makeText(this, getString(R.string.name_change_error), Toast.LENGTH_SHORT).show();
        }
    }

    // ================= EMAIL =================

    private void showChangeEmailDialog() {
        // The positive button reuses the change_name string resource as its label.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_email);
        builder.setMessage(R.string.mes_change_email);

        EditText input = new EditText(this);
        input.setHint(getString(R.string.email));
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.change_name),
                (dialog, which) -> validateEmailInput(input, dialog));

        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());

        builder.create();
        builder.show();
    }

    /**
     * Only emptiness and equality with the stored email are checked here; malformed addresses are
     * left to Firebase Auth's ERROR_INVALID_EMAIL.
     */
    private void validateEmailInput(EditText input, DialogInterface dialog) {
        String newEmail = input.getText().toString().trim();
        if (newEmail.isEmpty() || newEmail.equals(userEmail)) {
            input.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_left_right));
            Toast.makeText(this, getString(R.string.error_email), Toast.LENGTH_LONG).show();
        } else {
            updateEmail(newEmail);
            dialog.dismiss();
        }
    }

    /**
     * Auth is updated first, and the database email is written only after that succeeds, so the
     * record never shows an email that Auth rejected.
     */
    private void updateEmail(String newEmail) {
        progressBar.setVisibility(View.VISIBLE);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            user.updateEmail(newEmail)
                    .addOnSuccessListener(unused -> {
                        currentEmail = newEmail;
                        myRef.child("email").setValue(newEmail);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, getString(R.string.email_updated), Toast.LENGTH_LONG).show();
                    })
                    .addOnFailureListener(e -> {

                        // Any exception that is not a FirebaseAuthException maps to an empty code
                        // and falls through to the generic error toast.
                        String errorCode = (e instanceof FirebaseAuthException)
                                ? ((FirebaseAuthException) e).getErrorCode()
                                : "";

                        Toast toast;
                        switch (errorCode) {
                            // This code opens the password prompt with the new email as its data;
                            // after a successful reauthentication, reauthenticate calls
                            // updateEmail again with that same email.
                            case "ERROR_REQUIRES_RECENT_LOGIN":
                                toast = Toast.makeText(
                                        this,
                                        getString(R.string.info_needed),
                                        Toast.LENGTH_SHORT
                                );
                                showReauthDialog(newEmail, true, false);
                                break;

                            case "ERROR_INVALID_EMAIL":
                                toast = Toast.makeText(
                                        this,
                                        getString(R.string.error_email),
                                        Toast.LENGTH_LONG
                                );
                                break;

                            case "ERROR_EMAIL_ALREADY_IN_USE":
                                toast = Toast.makeText(
                                        this,
                                        getString(R.string.email_in_use),
                                        Toast.LENGTH_LONG
                                );
                                break;

                            default:
                                toast = Toast.makeText(
                                        this,
                                        getString(R.string.error_info_update),
                                        Toast.LENGTH_LONG
                                );
                                break;
                        }

                        progressBar.setVisibility(View.GONE);
                        toast.show();
                    });
        }
    }


    // ================= NAME =================

    private void showChangeNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.name_change_confirm);
        builder.setMessage(R.string.changing_name);

        EditText input = new EditText(this);
        input.setHint(getString(R.string.name));
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.change_name),
                (dialog, which) -> validateNameInput(input, dialog));

        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());

        builder.create();
        builder.show();
    }

    /**
     * matches must cover the whole string, so the pattern requires the name to end in two ASCII
     * letters. For example, "Ana" passes, while "Ana1" and "José" fail because the last two
     * characters are not both in a-zA-Z.
     */
    private void validateNameInput(EditText input, DialogInterface dialog) {
        String newName = input.getText().toString().trim();

        if (newName.isEmpty() || newName.equals(userName) ||
                !newName.matches(".*[a-zA-Z]{2}")) {

            input.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.shake_left_right)
            );

            Toast.makeText(
                    this,
                    getString(R.string.req_name),
                    Toast.LENGTH_LONG
            ).show();

        } else {
            updateName(newName);
            dialog.dismiss();
        }
    }


    /**
     * Four writes run in a chain, each starting only after the previous one succeeds: name,
     * lowCaseName, name_change set to "yes", and date_created set to now. One shared failure
     * listener ends the chain, and earlier writes stay in place. Each write fires the value
     * listener, so after the last two writes canChangeName becomes false until a year has passed.
     */
    private void updateName(String newName) {
        progressBar.setVisibility(View.VISIBLE);

        OnFailureListener onFailureListener = e -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(
                    this,
                    getString(R.string.name_change_error),
                    Toast.LENGTH_SHORT
            ).show();
        };

        myRef.child("name").setValue(newName)
                .addOnSuccessListener(aVoid ->
                        myRef.child("lowCaseName").setValue(newName.toLowerCase())
                                .addOnSuccessListener(aVoid1 ->
                                        myRef.child("name_change").setValue("yes")
                                                .addOnSuccessListener(aVoid2 ->
                                                        myRef.child("date_created")
                                                                .setValue(new Date().getTime())
                                                                .addOnSuccessListener(aVoid3 -> {
                                                                    Toast.makeText(
                                                                            this,
                                                                            getString(R.string.information_updated),
                                                                            Toast.LENGTH_SHORT
                                                                    ).show();
                                                                    progressBar.setVisibility(View.GONE);
                                                                })
                                                                .addOnFailureListener(onFailureListener)
                                                )
                                                .addOnFailureListener(onFailureListener)
                                )
                                .addOnFailureListener(onFailureListener)
                )
                .addOnFailureListener(onFailureListener);
    }

    // ================= PASSWORD =================

    private void showChangePasswordDialog() {
        // Same dialog pattern as the email and name dialogs, with the input masked as a password.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_password);
        builder.setMessage(R.string.mes_password);

        EditText input = new EditText(this);
        input.setHint(getString(R.string.hint_password));
        input.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.update),
                (dialog, which) ->
                        validatePasswordInput(input, dialog)
        );

        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());

        builder.create();
        builder.show();
    }

    private void validatePasswordInput(
            EditText input,
            DialogInterface dialog
    ) {
        // Only emptiness is checked locally; password strength is judged by Firebase Auth and
        // reported as ERROR_WEAK_PASSWORD.
        String password = input.getText().toString().trim();

        if (password.isEmpty()) {
            input.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.shake_left_right)
            );

            Toast.makeText(
                    this,
                    getString(R.string.error_password),
                    Toast.LENGTH_LONG
            ).show();

        } else {
            updatePassword(password);
            dialog.dismiss();
        }
    }


    /**
     * On success only a toast is shown; the password is not stored in the database.
     */
    private void updatePassword(String newPassword) {
        progressBar.setVisibility(View.VISIBLE);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            user.updatePassword(newPassword)
                    .addOnSuccessListener(aVoid -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(
                                ProfileActivity.this,
                                getString(R.string.password_updated),
                                Toast.LENGTH_LONG
                        ).show();
                    })
                    .addOnFailureListener(e -> {

                        Toast toast;

                        String errorCode = (e instanceof FirebaseAuthException)
                                ? ((FirebaseAuthException) e).getErrorCode()
                                : "";

                        // A recent-login failure opens the password prompt with the new password
                        // as its data and isChangingPassword set to true, so reauthenticate
                        // retries updatePassword.
                        if ("ERROR_REQUIRES_RECENT_LOGIN".equals(errorCode)) {

                            toast = Toast.makeText(
                                    ProfileActivity.this,
                                    getString(R.string.info_needed),
                                    Toast.LENGTH_SHORT
                            );

                            showReauthDialog(newPassword, true, true);

                        } else if ("ERROR_WEAK_PASSWORD".equals(errorCode)) {

                            toast = Toast.makeText(
                                    ProfileActivity.this,
                                    getString(R.string.weak_password),
                                    Toast.LENGTH_LONG
                            );

                        } else {

                            toast = Toast.makeText(
                                    ProfileActivity.this,
                                    getString(R.string.error_info_update),
                                    Toast.LENGTH_LONG
                            );
                        }

                        progressBar.setVisibility(View.GONE);
                        toast.show();
                    });
        }
    }

    // ================= REAUTH =================


    private void showReauthDialog(
            String data,
            boolean isPriorUpdate,
            boolean isChangingPassword
    ) {
        // The message shows the Auth email when it is known and the database email otherwise; the
        // same choice is passed on to reauthenticate.
        String emailToUse = (currentEmail == null) ? userEmail : currentEmail;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.authenticate));
        builder.setMessage(getString(R.string.requires_recent_login, emailToUse));

        EditText passwordInput = new EditText(this);
        passwordInput.setHint(getString(R.string.account_password));
        passwordInput.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
        );

        builder.setView(passwordInput);

        builder.setPositiveButton(
                getString(R.string.authenticate),
                (dialog, which) -> {

                    String currentPassword = passwordInput
                            .getText()
                            .toString()
                            .trim();

                    // With an empty password, the field shakes and no reauthentication is
                    // attempted.
                    if (currentPassword.isEmpty()) {

                        passwordInput.startAnimation(
                                AnimationUtils.loadAnimation(
                                        ProfileActivity.this,
                                        R.anim.shake_left_right
                                )
                        );

                        Toast.makeText(
                                ProfileActivity.this,
                                getString(R.string.error_email),
                                Toast.LENGTH_LONG
                        ).show();

                    } else {

                        // The pending new email or password travels through unchanged, so the
                        // original change can be retried after the user proves the current
                        // password.
                        reauthenticate(
                                (currentEmail == null) ? userEmail : currentEmail,
                                currentPassword,
                                data,
                                isPriorUpdate,
                                isChangingPassword
                        );

                        dialog.dismiss();
                    }
                }
        );

        builder.setNegativeButton(
                getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss()
        );

        builder.create();
        builder.show();
    }


    /**
     * Builds an email/password credential and reauthenticates; this happens only when a user is
     * signed in and isPriorUpdate is true, which both callers pass.
     */
    private void reauthenticate(
            String email,
            String passw,
            String data,
            boolean isPriorUpdate,
            boolean isChangingPassword
    ) {

        progressBar.setVisibility(View.VISIBLE);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null && isPriorUpdate) {

            AuthCredential credential =
                    EmailAuthProvider.getCredential(email, passw);

            user.reauthenticate(credential)
                    .addOnCompleteListener(task -> {

                        if (task.isSuccessful()) {

                            Toast.makeText(
                                    ProfileActivity.this,
                                    getString(R.string.updating_info),
                                    Toast.LENGTH_LONG
                            ).show();

                            // The retry goes back through the normal update path, so another
                            // recent-login failure would open the prompt again.
                            if (isChangingPassword) {
                                updatePassword(data);
                            } else {
                                updateEmail(data);
                            }

                        } else {

                            progressBar.setVisibility(View.GONE);

                            Toast.makeText(
                                    ProfileActivity.this,
                                    getString(R.string.auth_error),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
        }
    }


    /**
     * Asks for confirmation with an empty title before deleteProfileImage runs.
     */
    private void showRemoveImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(R.string.confirm_remove_image);

        builder.setPositiveButton(getString(R.string.yes),
                (dialog, which) -> deleteProfileImage(dialog, which));

        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());

        builder.create();
        builder.show();
    }

    /**
     * Deletes the Storage object named by the stored URL, and only after that succeeds removes
     * profile_Image from the record. The listener then sees no image, clears profileImageUrl and
     * hides the remove button. Nothing happens when no image URL is known.
     */
    private void deleteProfileImage(DialogInterface dialog, int which) {
        if (profileImageUrl != null) {
            try {
                FirebaseStorage.getInstance()
                        .getReferenceFromUrl(profileImageUrl)
                        .delete()
                        .addOnSuccessListener(aVoid -> {
                            myRef.child("profile_Image").removeValue();

                            Toast.makeText(
                                    ProfileActivity.this,
                                    getString(R.string.deleted_pic),
                                    Toast.LENGTH_SHORT
                            ).show();

                            // The snapshot handler does not reset the picture when the image is
                            // gone, so the placeholder is loaded here.
                            Glide.with(ProfileActivity.this)
                                    .load(R.drawable.ic_user_ph)
                                    .into(profileImage);
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ================= IMAGE =================

    private void openImagePicker() {
        // Only one item may be picked, so the result listener reads index 0 only. Cropping is
        // routed to UCrop through the crop engine.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(PickerConfig.getConfig())
                .setMaxSelectNum(1)
                .showCamera(true)
                .showGif(true)
                .enableCrop(true)
                .showVideo(false)
                .showFolder(true)
                .setCropEngine(new CropFileEngine() {
                    // Passes the picker's source and destination URIs and cut list to UCrop, with
                    // a Glide-based loader for the crop screen. The crop starts only while the
                    // fragment is attached to an activity; otherwise this call starts no crop.
                    @Override
                    public void onStartCrop(Fragment fragment,
                                        Uri sourceUri,
                                        Uri destinationUri,
                                        ArrayList cutInfos,
                                        int requestCode) {

                        UCrop uCrop = UCrop.of(sourceUri, destinationUri, cutInfos);
                        uCrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context,
                                                  String url,
                                                  ImageView imageView) {
                                Glide.with(context).load(url).into(imageView);
                            }

                            @Override
                            public void loadImage(Context context,
                                                          Uri url,
                                                          int maxWidth,
                                                          int maxHeight,
                                                          OnCallbackListener<Bitmap> callback) {
                            }
                        });

                        UCrop.Options options = new UCrop.Options();
                        options.setHideBottomControls(true);
                        // GIF and WebP are also excluded from cropping by setSkipCropMimeType
                        // below, so those files skip the crop step.
                        options.isForbidCropGifWebp(true);
                        uCrop.withOptions(options);

                        if (fragment.getActivity() != null) {
                            uCrop.start(fragment.getActivity(), fragment, requestCode);
                        }
                    }
                })
                .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    // Copies the picked content into the app's sandbox path and reports the result
                    // keyed by the original URI string; a null callback is ignored.
                    @Override
                    public void onUriToFileAsyncTransform(Context context,
                                        String uriStr,
                                        String path,
                                        OnKeyValueResultCallbackListener callback) {
                        if (callback != null) {
                            callback.onCallback(uriStr,
                                    SandboxTransformUtils.copyPathToSandbox(context, uriStr, path));
                        }
                    }
                })
                .forResult(new OnResultCallbackListener() {
                    @Override
                    public void onResult(ArrayList list) {
                        // An empty result does nothing; a picked file reporting zero size only
                        // produces an error toast.
                        if (list.size() > 0) {
                            LocalMedia item = (LocalMedia) list.get(0);
                            if (item.getSize() > 0) {

                                // The path chosen is the real path when it is non-empty, then the
                                // compressed path, then the raw path.
                                String path =
                                        item.getRealPath() != null
                                                && !item.getRealPath().isEmpty()
                                                ? item.getRealPath()
                                                : (item.getCompressPath() != null
                                                && !item.getCompressPath().isEmpty()
                                                ? item.getCompressPath()
                                                : item.getPath());

                                Uri imageUri = Uri.fromFile(new File(path));

                                try {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                            getContentResolver(),
                                            imageUri
                                    );
                                    showImagePreviewDialog(imageUri, bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Toast.makeText(
                                        ProfileActivity.this,
                                        getString(R.string.error_image),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * The preview shows the picked image and hands both the URI and the decoded bitmap to
     * uploadProfileImage when the user confirms.
     */
    private void showImagePreviewDialog(Uri img, Bitmap bitmap) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_profile_image);
        builder.setMessage(R.string.profile_image);

        View layout = View.inflate(this, R.layout.alert_profile_view, null);
        ImageView imageView = layout.findViewById(R.id.alertProfile_ivProfile);
        Glide.with(this).load(img).into(imageView);

        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.upload_image),
                (dialog, which) -> uploadProfileImage(img, bitmap));

        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());

        builder.create();
        builder.show();
    }

    /**
     * The picture is shown in the circle right away, before the upload finishes. Non-GIF images
     * are re-encoded into a new file from AppUtils, and GIFs are sent as they are. The file goes
     * to one fixed Storage path per user, so each upload replaces the previous picture. Its
     * download URL is then written to profile_Image, and the value listener picks it up.
     */
    private void uploadProfileImage(Uri uri, Bitmap bitmap) {
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(this).load(uri).circleCrop().into(profileImage);

        File file2 = AppUtils.createFile(
                this,
                "Picture",
                ""
        );

        // GIFs are uploaded as they are, other images are re-encoded first
        Uri uri2 = !AppUtils.getMimeType(uri, this)
                .contains("gif")
                ? AppUtils.saveBitmapToFile(
                bitmap,
                uri,
                file2,
                this
        )
                : uri;

        // If re-encoding returns null, the original picked URI is uploaded instead.
        if (uri2 == null) {
            uri2 = uri;
        }

        StorageReference reference = storage
                .getReference()
                .child("User Profile Images")
                .child(userId)
                .child("Images")
                .child("Profile Pic");

        reference.putFile(uri2)
                .addOnProgressListener(
                        new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(UploadTask.TaskSnapshot snapshot) {
                                // Percentage of bytes sent; for example, 256 KB of 1024 KB gives
                                // 25.0, and the cast to int shows 25.
                                double progress =
                                        (100.0 * snapshot.getBytesTransferred()) /
                                                snapshot.getTotalByteCount();
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress((int) progress);
                            }
                        })
                .continueWithTask(
                        new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                if (!task.isSuccessful()) {
                                    return null;
                                }
                                // Chaining getDownloadUrl makes the success listener receive the
                                // public download URI rather than the upload snapshot.
                                return reference.getDownloadUrl();
                            }
                        })
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The re-encoded file is deleted after a successful upload, and the media
                        // scanner is told about that path only when the delete succeeded.
                        if (file2.delete()) {
                            MediaScannerConnection.scanFile(
                                    ProfileActivity.this,
                                    new String[]{file2.getAbsolutePath()},
                                    null,
                                    null
                            );
                        }

                        // Writing the URL triggers the value listener, which stores
                        // profileImageUrl and shows the remove button.
                        myRef.child("profile_Image").setValue(uri.toString());

                        progressBar.setVisibility(View.GONE);

                        Toast.makeText(
                                ProfileActivity.this,
                                getString(R.string.image_uploaded_successfully),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                })

                .addOnFailureListener(e -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(
                            ProfileActivity.this,
                            getString(R.string.error_uploading_image),
                            Toast.LENGTH_LONG
                    ).show();
                });
    }

    // ================= PERMISSIONS =================

    private void requestStoragePermission() {
        // Uses the permission chosen in checkStoragePermission and the class's request code 300,
        // which onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(
                this,
                new String[]{storagePermission},
                requestCode
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is requested, so only the first result is read; an empty result
        // array leaves the cached state unchanged.
        if (grantResults.length > 0 && requestCode == this.requestCode) {
            hasStoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (hasStoragePermission) {
                openImagePicker();
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.perm_read),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Detaches the value listener so snapshots stop touching this activity's views; myRef is null
     * only if loadUserData never got that far.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myRef != null) {
            myRef.removeEventListener(listener);
        }
    }

    /**
     * The action bar's up arrow acts like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
