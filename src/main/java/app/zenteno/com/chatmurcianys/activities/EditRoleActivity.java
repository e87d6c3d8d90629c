/*
 * Edits one of two kinds of record: a user's profile or one role's entry inside a group, and the
 * mode depends on whether a groupId extra arrives. onCreate reads the extras, binds the views,
 * decides which sections show and attaches Realtime Database value listeners. The first snapshot
 * of the profile or role record wires the click and text handlers. The first description snapshot
 * attaches the social-links listener, whose own first snapshot wires the description and link
 * fields. Name, email and password changes go through dialogs and Firebase Auth, with a password
 * prompt when Auth demands a recent login. Images travel from a picker and cropper through
 * compression to Firebase Storage, and their download URL is written back into the database.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import app.zenteno.com.chatmurcianys.classes.Role;
import app.zenteno.com.chatmurcianys.classes.Social;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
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
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The view and reference fields below are shared by every handler. Which of them is set depends on
 * the mode chosen in readIntentExtras, and the ones that stay null in a mode are not touched by
 * that mode's code paths.
 */
public class EditRoleActivity extends AppCompatActivity {

    private ImageButton backButton;
    private ImageView profileImageView;
    private Button changeImgButton;
    private Button removeImgButton;
    private Button updateNameButton;
    private Button updateDescButton;
    private Button updateFbButton;
    private Button updateTwButton;
    private Button updateInsButton;
    private Button updateYtButton;
    private Button updateTkButton;
    private Button updateInfoButton;
    private Button deleteAccountButton;
    private TextView roleWarningView;
    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout passLayout;
    private TextInputLayout phoneLayout;
    private TextInputEditText nameField;
    private TextInputEditText emailField;
    private TextInputEditText passField;
    private TextInputEditText phoneField;
    private TextInputEditText descField;
    private TextInputEditText fbField;
    private TextInputEditText twField;
    private TextInputEditText insField;
    private TextInputEditText ytField;
    private TextInputEditText tkField;

    /**
     * Starts as the optional userProfile extra. In profile mode each snapshot of
     * Users/<userId>/info replaces it, and the name, email and image logic reads it from here.
     */
    private User user;
    /**
     * Set from each snapshot of the role record, in group mode only. setupListeners,
     * showRemoveImageDialog and openImageViewer read it.
     */
    private Role role;
    /**
     * bindViews gives this an empty instance. It is replaced only when a social snapshot exists,
     * so bindSocialWatchers always has an object to read originals from.
     */
    private Social social;
    private FirebaseDatabase firebaseDatabase;
    private StorageReference storageRef;
    /**
     * Points at Users/<userId>/info and is assigned only in profile mode. The name chain, the
     * email write and image URL saves all go through it.
     */
    private DatabaseReference userInfoRef;
    /**
     * The role record at <roleKey>/<groupId>/<userId> and is assigned only in group mode. The
     * role's img and name children live under it.
     */
    private DatabaseReference groupImgRef;
    private DatabaseReference socialRef;
    /**
     * The node holding the description as a single string. Its key shape depends on the mode, as
     * set in loadData.
     */
    private DatabaseReference descRef;
    private View loaderView;
    /**
     * Taken from the userId extra, or from AppUtils.getCurrentUserId when the extra is absent. It
     * is the last path segment of every reference this screen builds.
     */
    private String userId;
    private String groupId;
    private String storagePermission;
    /**
     * The description as first loaded. bindSocialWatchers uses it as the description field's fixed
     * original.
     */
    private String descText;
    /**
     * The lowercased role enum name. It is the top-level key for both database and storage in
     * group mode.
     */
    private String roleKey;
    private DialogRole roleType;
    /**
     * True exactly when groupId is non-null. setupListeners branches on it, while the other
     * methods test groupId directly.
     */
    private boolean isGroup;
    private TextView loaderMessageView;
    /**
     * Recomputed on every profile snapshot by updateNameLockState. Both name click handlers open
     * the name dialog only while it is true.
     */
    private boolean canChangeName;
    /**
     * Cached once in checkStoragePermission and overwritten by onRequestPermissionsResult.
     * onChangeImageClick reads it to decide between picking an image and asking for permission.
     */
    private boolean hasStoragePermission;
    /**
     * Each listener is kept so onDestroy can detach it. Only the ones for the current mode are
     * ever assigned.
     */
    private ValueEventListener roleListener;
    private ValueEventListener userListener;
    private ValueEventListener descListener;
    private ValueEventListener socialListener;

    private final int ownerIndex = 0;
    private final int adminIndex = 1;
    private final int modIndex = 2;
    private final int djIndex = 3;
    private final int memberIndex = 4;
    private final int guestIndex = 5;
    private final int viewerIndex = 6;
    /**
     * The request code passed to requestPermissions. onRequestPermissionsResult only reacts when
     * the returned code matches it.
     */
    private final int permissionRequestCode = 0x12C;

    /**
     * Final step of a group image upload, run when the img write completes. It hides the loader
     * that uploadImage showed.
     */
    private void onGroupImageUploaded(Task task) {
        loaderView.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.image_uploaded_successfully), Toast.LENGTH_LONG).show();
    }

    /**
     * Final step of a profile image upload, run when the profile_Image write completes.
     */
    private void onProfileImageUploaded(Task task) {
        loaderView.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.image_uploaded_successfully), Toast.LENGTH_LONG).show();
    }

    /**
     * Receives the download URL after the file reaches Storage. It first deletes the temporary
     * file uploadImage made for compression, and asks the media scanner to rescan that path only
     * when the delete succeeds. The URL is then written to img under the role record in group
     * mode, or to profile_Image under the profile record otherwise. The value listener on that
     * record then redraws the picture.
     */
    private void saveImageUrl(File imageFile, Uri imageUri) {
        if (imageFile.delete()) {
            MediaScannerConnection.scanFile(
                    this,
                    new String[]{imageFile.getAbsolutePath()},
                    null,
                    null);
        }

        if (groupId != null) {
            groupImgRef.child("img").setValue(imageUri.toString()).addOnCompleteListener(task -> EditRoleActivity.this.onGroupImageUploaded(task));
        } else {
            userInfoRef.child("profile_Image").setValue(imageUri.toString()).addOnCompleteListener(task -> EditRoleActivity.this.onProfileImageUploaded(task));
        }
    }

    /**
     * Shared failure handler for both the Storage upload and the download-URL step in uploadImage.
     */
    private void onImageUploadFailed(Exception e) {
        loaderView.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.error_uploading_image), Toast.LENGTH_LONG).show();
    }

    /**
     * One failure listener is shared by all four writes of the name chain. A failure at any stage
     * lands here, and the later writes never start because each one is attached to the previous
     * write's success.
     */
    private void onNameChangeFailed(Exception e) {
        loaderView.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.name_change_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Common success end for the name chain, updateGroupInfo and updateUserInfo. It hides the
     * loader each of those showed.
     */
    private void onInfoUpdated(Void v) {
        Toast.makeText(this, getString(R.string.information_updated), Toast.LENGTH_SHORT).show();
        loaderView.setVisibility(View.GONE);
    }

    /**
     * Fourth and last write of the name chain. It stores the current epoch milliseconds as
     * date_created, which isNameChangeExpired later measures against to decide when the name
     * unlocks again.
     */
    private void saveDateCreated(OnFailureListener onFailureListener, Void v) {
        userInfoRef.child("date_created").setValue(new Date().getTime()).addOnSuccessListener(aVoid -> EditRoleActivity.this.onInfoUpdated(aVoid)).addOnFailureListener(onFailureListener);
    }

    /**
     * Reached from the password prompt that reauthenticate shows. It shows the loader and, when
     * someone is signed in, re-proves the account with the email and the typed password.
     * onReauthResult then retries the password or email change with newValue. Both callers of
     * reauthenticate pass needsReauth as true.
     */
    private void reauthenticateAndUpdateEmail(String email, String password, String newValue, boolean needsReauth, boolean isUpdatingPassword) {
        loaderView.setVisibility(View.VISIBLE);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null && needsReauth) {
            currentUser.reauthenticate(EmailAuthProvider.getCredential(email, password)).addOnCompleteListener(task ->
                    EditRoleActivity.this.onReauthResult(isUpdatingPassword, newValue, task)
            );
        }
    }

    /**
     * Third write of the name chain. Setting name_change to "yes" makes updateNameLockState lock
     * the name until isNameChangeExpired holds.
     */
    private void updateNameChangeFlag(OnFailureListener onFailureListener, Void v) {
        userInfoRef.child("name_change").setValue("yes").addOnSuccessListener(aVoid -> EditRoleActivity.this.saveDateCreated(onFailureListener, aVoid)).addOnFailureListener(onFailureListener);
    }

    /**
     * Runs after every profile snapshot, so it also reacts to the name chain's own writes. The
     * name is editable when name_change is exactly "no" or when a year has passed since
     * date_created; a missing name_change counts as locked unless the time test passes. While
     * locked, the layout shows name_change_error; otherwise the error is cleared with an empty
     * string.
     */
    private void updateNameLockState() {
        canChangeName = "no".equals(user.getName_change()) || isNameChangeExpired(user.getDate_created());
        nameLayout.setClickable(canChangeName);
        nameLayout.setError(canChangeName ? "" : getString(R.string.name_change_error));
    }

    /**
     * Second write of the name chain. It stores a lowercase copy in lowCaseName, and toLowerCase
     * follows the device's default locale.
     */
    private void saveLowerCaseName(String newName, OnFailureListener onFailureListener, Void v) {
        userInfoRef.child("lowCaseName").setValue(newName.toLowerCase()).addOnSuccessListener(aVoid -> EditRoleActivity.this.updateNameChangeFlag(onFailureListener, aVoid)).addOnFailureListener(onFailureListener);
    }

    /**
     * Only trimming and emptiness are checked here. Password strength is left to Firebase, whose
     * ERROR_WEAK_PASSWORD reaches onInfoUpdateFailed. An empty entry shakes the field and shows
     * error_password instead of calling updatePassword.
     */
    private void submitPassword(EditText passwordView, DialogInterface dialog) {
        String newPassword = passwordView.getText().toString().trim();
        if (!newPassword.isEmpty()) {
            updatePassword(newPassword);
            dialog.dismiss();
        } else {
            passwordView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_left_right));
            Toast.makeText(this, getString(R.string.error_password), Toast.LENGTH_LONG).show();
        }
    }

    private void onPasswordUpdated(Void v) {
        loaderView.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.password_updated), Toast.LENGTH_LONG).show();
    }

    /**
     * Decides the mode from the extras. roleKey is the lowercased enum name, so ADMIN gives
     * "admin", and that becomes the first path segment in group mode. groupId and role must arrive
     * together. If either comes alone, or if userId is missing or empty after the fallback,
     * finish() is called.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            userId = intent.getStringExtra("userId");
            if (userId == null) {
                userId = AppUtils.getCurrentUserId(this);
            }
            groupId = intent.getStringExtra("groupId");
            roleType = (DialogRole) intent.getSerializableExtra("role");
            if (roleType != null) {
                roleKey = roleType.name().toLowerCase();
            }

            // The userProfile extra seeds user before any snapshot arrives. Group mode reads user
            // only on profile-mode paths.
            user = intent.getParcelableExtra("userProfile");
        }

        if (userId == null || userId.isEmpty()) {
            finish();
        }

        if (groupId != null && roleType == null) {
            finish();
        }

        if (roleType != null && groupId == null) {
            finish();
        }

        isGroup = groupId != null;
    }

    /**
     * Only updatePassword calls this, so newEmail carries the new password. On
     * ERROR_REQUIRES_RECENT_LOGIN that value goes to reauthenticate with isUpdatingPassword true,
     * and the password change is retried once the account is re-proved.
     */
    private void onInfoUpdateFailed(String newEmail, Exception e) {
        Toast dialog;
        // A switch on a String throws on null, so exceptions that are not FirebaseAuthException
        // map to the empty string. The empty string matches no case and falls to default.
        switch (e instanceof FirebaseAuthException ? ((FirebaseAuthException) e).getErrorCode() : "") {
            case "ERROR_REQUIRES_RECENT_LOGIN":
                dialog = Toast.makeText(this, getString(R.string.info_needed), Toast.LENGTH_SHORT);
                reauthenticate(newEmail, true, true);
                break;
            case "ERROR_WEAK_PASSWORD":
                dialog = Toast.makeText(this, getString(R.string.weak_password), Toast.LENGTH_LONG);
                break;
            default:
                dialog = Toast.makeText(this, getString(R.string.error_info_update), Toast.LENGTH_LONG);
                break;
        }
        loaderView.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Opens a gallery picker limited to one image, with a camera entry and preview. Images other
     * than GIF and WEBP go through the UCrop engine below. The sandbox engine copies the chosen
     * file into app storage, and the result callback decodes the final file into a Bitmap for
     * showImagePreviewDialog.
     */
    private void pickProfileImage() {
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
                    public void onStartCrop(Fragment fragment, Uri sourceUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
                        // UCrop reads sourceUri and writes its result to destinationUri. The
                        // picker's dataSource list is passed through unchanged.
                        UCrop crop = UCrop.of(sourceUri, destinationUri, dataSource);

                        // The crop screen draws images through this engine, and the URL overload
                        // loads them with Glide.
                        crop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, String url, ImageView imageView) {
                                Glide.with(context).load(url).into(imageView);
                            }

                            @Override
                            public void loadImage(Context ctx, Uri resource, int w, int h, UCropImageEngine.OnCallbackListener<Bitmap> callback) {

                            }
                        });
                        // Bottom controls are hidden, and GIF and WEBP cropping is refused,
                        // matching setSkipCropMimeType below.
                        UCrop.Options options = new UCrop.Options();
                        options.setHideBottomControls(true);
                        options.isForbidCropGifWebp(true);
                        crop.withOptions(options);//Set UI options

                        // A fragment no longer attached to an activity has nothing to launch the
                        // crop screen from, so no crop starts in that case.
                        if (fragment.getActivity() != null) {
                            crop.start(fragment.getActivity(), fragment, requestCode);
                        }
                    }
                })
                .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String path, String fileNameWithExtension, OnKeyValueResultCallbackListener asyncResolver) {
                        if (asyncResolver != null) {
                            asyncResolver.onCallback(path, SandboxTransformUtils.copyPathToSandbox(context, path, fileNameWithExtension));
                        }
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> files) {
                        // Only the first item is used, and an empty list does nothing. A size of
                        // zero is treated as a bad pick and only shows error_image.
                        if (files.size() > 0) {
                            LocalMedia selectedImage = files.get(0);
                            if (selectedImage.getSize() > 0) {
                                // Takes the cropped path if non-empty, else the compressed path,
                                // else the original. For example, an empty cut path and a compress
                                // path of "/a.jpg" give "/a.jpg".
                                String imgPath = selectedImage.getCutPath() != null && !selectedImage.getCutPath().isEmpty() ?
                                        selectedImage.getCutPath() : selectedImage.getCompressPath() != null &&
                                        !selectedImage.getCompressPath().isEmpty() ? selectedImage.getCompressPath() : selectedImage.getPath();

                                File f = new File(imgPath);
                                Uri localUri = Uri.fromFile(f);
                                Bitmap bitmap;
                                try {
                                    // getBitmap decodes the whole file through the content
                                    // resolver. An IOException is only logged, and no preview
                                    // dialog appears.
                                    bitmap = MediaStore.Images.Media.getBitmap(EditRoleActivity.this.getContentResolver(), localUri);
                                    showImagePreviewDialog(localUri, bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(EditRoleActivity.this, getString(R.string.error_image), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Builds every reference for the current mode and attaches value listeners. In group mode,
     * storage is <roleKey>/<groupId>/<userId>/img and the record is <roleKey>/<groupId>/<userId>.
     * In profile mode, storage sits under User Profile Images/<userId> and the record is
     * Users/<userId>/info. The description listener is attached in both modes and chains the
     * social listener.
     */
    private void loadData() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        if (groupId != null) {
            storageRef = FirebaseStorage.getInstance().getReference().child(roleKey).child(groupId).child(userId).child("img");
            groupImgRef = firebaseDatabase.getReference()
                    .child(roleKey)
                    .child(groupId)
                    .child(userId);
            // Each listener keeps its own firstLoad flag. setupListeners therefore runs once,
            // after role has been filled, and later snapshots only refresh the display.
            // setupListeners reads role.getName(), so it cannot run before this first snapshot.
            roleListener = groupImgRef.addValueEventListener(new ValueEventListener() {
                boolean firstLoad = true;

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        role = snapshot.getValue(Role.class);
                        showRoleData();
                        if (firstLoad) {
                            firstLoad = false;
                            setupListeners();
                        }
                    } else {
                        // A missing role record, either at start or when it is deleted while the
                        // screen is open, closes the activity.
                        finish();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // Group mode keys the description and the social links by groupId, then userId.
            descRef = firebaseDatabase.getReference().child("desc").child(groupId).child(userId);
            socialRef = firebaseDatabase.getReference().child("social").child(groupId).child(userId);
        } else {
            storageRef = FirebaseStorage.getInstance().getReference().child("User Profile Images").child(userId).child("Images").child("Profile Pic");
            userInfoRef = firebaseDatabase.getReference().child("Users").child(userId).child("info");
            // Each snapshot refreshes user, redraws the fields and recomputes the name lock.
            // Writes made by this screen come back here too.
            userListener = userInfoRef.addValueEventListener(new ValueEventListener() {
                boolean firstLoad = true;

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        user = snapshot.getValue(User.class);
                        showUserData();
                        updateNameLockState();
                        if (firstLoad) {
                            firstLoad = false;
                            setupListeners();
                        }
                    } else {
                        finish();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // Profile mode repeats userId as both keys, so the node shape matches group mode's
            // two-level layout.
            descRef = firebaseDatabase.getReference().child("desc").child(userId).child(userId);
            socialRef = firebaseDatabase.getReference().child("social").child(userId).child(userId);
        }
        // The description is a plain string value. When it is absent, descText stays null and the
        // field keeps its text. The description watcher then treats any text as a change, because
        // nothing equals null.
        descListener = descRef.addValueEventListener(new ValueEventListener() {
            boolean firstLoad = true;

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    descText = snapshot.getValue(String.class);
                    if (descText != null) {
                        descField.setText(descText);
                    }
                }

                // The social listener is attached only after the first description snapshot. This
                // ordering lets bindSocialWatchers capture descText as already loaded, so the
                // description's original is not taken too early.
                if (firstLoad) {
                    firstLoad = false;
                    socialListener = socialRef.addValueEventListener(new ValueEventListener() {
                        boolean firstLoad = true;

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // When no social record exists, social keeps the empty instance from
                            // bindViews. The links then start blank, and their watchers compare
                            // against that instance's values.
                            if (snapshot.exists()) {
                                social = snapshot.getValue(Social.class);

                                if (social != null) {
                                    showSocialData();
                                }
                            }
                            // A separate flag inside the social listener, so the watchers and
                            // buttons are bound exactly once.
                            if (firstLoad) {
                                firstLoad = false;
                                bindSocialWatchers();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Wires handlers that depend on loaded data; loadData calls it once, after the first record
     * snapshot. The image, back and update-info handlers at the end are shared by both modes.
     */
    private void setupListeners() {
        // In group mode the name is typed into directly. Its watcher shows updateNameButton once
        // the text differs from the loaded role name, and that button saves through
        // onUpdateInfoClick, just like updateInfoButton.
        if (isGroup) {
            nameField.addTextChangedListener(createChangeWatcher(role.getName(), updateNameButton));
            updateNameButton.setOnClickListener(v -> EditRoleActivity.this.onUpdateInfoClick(v));
        } else {
            // Email and password edits are offered only for an email containing "@". The fields
            // are made unfocusable so taps open dialogs instead of the keyboard. Any other stored
            // value disables the email layout.
            if (user.getEmail() != null && user.getEmail().contains("@")) {
                emailField.setFocusable(false);
                emailField.setFocusableInTouchMode(false);
                passField.setFocusable(false);
                passField.setFocusableInTouchMode(false);
                emailLayout.setOnClickListener(v -> EditRoleActivity.this.onEmailLayoutClick(v));
                emailField.setOnClickListener(v -> EditRoleActivity.this.onEmailFieldClick(v));
                passLayout.setOnClickListener(v -> EditRoleActivity.this.onPassLayoutClick(v));
                passField.setOnClickListener(v -> EditRoleActivity.this.onPassFieldClick(v));
            } else {
                emailLayout.setClickable(false);
                emailLayout.setEnabled(false);
            }
            // A profile name is never typed in place. Taps go through the canChangeName gate to
            // the name dialog.
            nameField.setFocusable(false);
            nameField.setFocusableInTouchMode(false);
            nameLayout.setOnClickListener(v -> EditRoleActivity.this.onNameLayoutClick(v));
            nameField.setOnClickListener(v -> EditRoleActivity.this.onNameEditClick(v));
            deleteAccountButton.setOnClickListener(v -> EditRoleActivity.this.onDeleteAccountClick(v));
        }

        updateInfoButton.setOnClickListener(v -> EditRoleActivity.this.onUpdateInfoClick(v));
        profileImageView.setOnClickListener(v -> EditRoleActivity.this.onViewImageClick(v));
        changeImgButton.setOnClickListener(v -> EditRoleActivity.this.onChangeImageClick(v));
        removeImgButton.setOnClickListener(v -> EditRoleActivity.this.onRemoveImageClick(v));
        backButton.setOnClickListener(v -> EditRoleActivity.this.onBackClick(v));
    }

    /**
     * API 33 and above uses READ_MEDIA_IMAGES; older versions use WRITE_EXTERNAL_STORAGE. The
     * chosen name is stored because requestStoragePermission asks for the same one.
     */
    private void checkStoragePermission() {
        storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        hasStoragePermission = ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{storagePermission}, permissionRequestCode);
    }

    /**
     * Each watcher captures the value loaded at binding time as a fixed original, and later
     * snapshots do not update it. For example, with an original of "a" and a saved value of "b",
     * onUpdateResult hides the button. Any later edit or refresh is still compared with "a",
     * though, and shows the button again.
     */
    private void bindSocialWatchers() {
        descField.addTextChangedListener(createChangeWatcher(descText, updateDescButton));
        fbField.addTextChangedListener(createChangeWatcher(social.getFb(), updateFbButton));
        twField.addTextChangedListener(createChangeWatcher(social.getTw(), updateTwButton));
        insField.addTextChangedListener(createChangeWatcher(social.getIg(), updateInsButton));
        ytField.addTextChangedListener(createChangeWatcher(social.getYt(), updateYtButton));
        tkField.addTextChangedListener(createChangeWatcher(social.getTk(), updateTkButton));

        updateDescButton.setOnClickListener(v -> EditRoleActivity.this.onDescClick(v));
        // Each link button writes only its own child of socialRef: fb, tw, ig, yt or tk.
        updateFbButton.setOnClickListener(createSocialClickListener(fbField, updateFbButton, "fb"));
        updateTwButton.setOnClickListener(createSocialClickListener(twField, updateTwButton, "tw"));
        updateInsButton.setOnClickListener(createSocialClickListener(insField, updateInsButton, "ig"));
        updateYtButton.setOnClickListener(createSocialClickListener(ytField, updateYtButton, "yt"));
        updateTkButton.setOnClickListener(createSocialClickListener(tkField, updateTkButton, "tk"));
    }

    /**
     * Glide refuses a destroyed activity, so the image loads only while the activity is not
     * finishing. The remove button appears only when img exists and is not hidden again here.
     */
    private void showRoleData() {
        if (role.getImg() != null) {
            if (!isFinishing()) {
                Glide.with(this).load(role.getImg()).circleCrop().error(R.drawable.ic_user_ph).into(profileImageView);
            }
            removeImgButton.setVisibility(View.VISIBLE);
        }

        nameField.setText(role.getName() != null ? role.getName() : "");
    }

    /**
     * Must run before setupVisibility and loadData, because both touch these views and the
     * listeners write into them. The loader's message view sits inside the included loader layout
     * and is reused by onUploadProgress. social gets an empty instance here for the no-record
     * case.
     */
    private void bindViews() {
        loaderView = findViewById(R.id.editRole_inLoader);
        loaderMessageView = loaderView.findViewById(R.id.alertLoader_tvMsg);
        loaderMessageView.setText(getString(R.string.please_wait));
        backButton = findViewById(R.id.editRole_ibBack);
        profileImageView = findViewById(R.id.editRole_ivImg);
        changeImgButton = findViewById(R.id.editRole_btnChangeImg);
        removeImgButton = findViewById(R.id.editRole_btnRemoveImg);
        updateNameButton = findViewById(R.id.editRole_btnUpdateName);
        updateDescButton = findViewById(R.id.editRole_btnUpdateDesc);
        updateFbButton = findViewById(R.id.editRole_btnUpdateFb);
        updateTwButton = findViewById(R.id.editRole_btnUpdateTw);
        updateInsButton = findViewById(R.id.editRole_btnUpdateIns);
        updateYtButton = findViewById(R.id.editRole_btnUpdateYt);
        updateTkButton = findViewById(R.id.editRole_btnUpdateTk);
        updateInfoButton = findViewById(R.id.editRole_btnUpdateInfo);
        deleteAccountButton = findViewById(R.id.editRole_btnDeleteAccount);
        roleWarningView = findViewById(R.id.editRole_tvRoleWarning);
        nameLayout = findViewById(R.id.editRole_tlName);
        emailLayout = findViewById(R.id.editRole_tlEmail);
        passLayout = findViewById(R.id.editRole_tlPass);
        phoneLayout = findViewById(R.id.editRole_tlPhone);
        nameField = findViewById(R.id.editRole_etName);
        emailField = findViewById(R.id.editRole_etEmail);
        passField = findViewById(R.id.editRole_etPass);
        phoneField = findViewById(R.id.editRole_etPhone);
        descField = findViewById(R.id.editRole_etDesc);
        fbField = findViewById(R.id.editRole_etFb);
        twField = findViewById(R.id.editRole_etTw);
        insField = findViewById(R.id.editRole_etIns);
        ytField = findViewById(R.id.editRole_etYt);
        tkField = findViewById(R.id.editRole_etTk);

        social = new Social();
    }

    /**
     * A null link becomes empty text, so the field never shows the word null.
     */
    private void showSocialData() {
        fbField.setText(social.getFb() != null ? social.getFb() : "");
        twField.setText(social.getTw() != null ? social.getTw() : "");
        insField.setText(social.getIg() != null ? social.getIg() : "");
        ytField.setText(social.getYt() != null ? social.getYt() : "");
        tkField.setText(social.getTk() != null ? social.getTk() : "");
    }

    /**
     * The picture prefers img over profile_Image, while showRemoveImageDialog prefers
     * profile_Image. An email containing "@" shows the email and password layouts. Any other
     * non-null value is written into the phone field, replacing the phone set just above. The
     * phone field's visibility follows only whether phone is non-null.
     */
    private void showUserData() {
        if (user.getImg() != null || user.getProfile_Image() != null) {
            removeImgButton.setVisibility(View.VISIBLE);

            if (!isFinishing()) {
                Glide.with(this).load(user.getImg() != null ? user.getImg() :
                        user.getProfile_Image()).circleCrop()
                        .error(R.drawable.ic_user_ph).into(profileImageView);
            }
        }
        nameField.setText(user.getName() != null ? user.getName() : "");
        phoneField.setText(user.getPhone() != null ? user.getPhone() : "");
        phoneField.setVisibility(user.getPhone() != null ? View.VISIBLE : View.GONE);
        if (user.getEmail() != null) {
            if (user.getEmail().contains("@")) {
                emailField.setText(user.getEmail());
                emailLayout.setVisibility(View.VISIBLE);
                passLayout.setVisibility(View.VISIBLE);
            } else {
                phoneField.setText(user.getEmail());
                phoneLayout.setVisibility(View.VISIBLE);
            }
        } else {
            emailField.setText("");
        }
    }

    /**
     * After a successful re-authentication, retries the original operation with the value the user
     * first entered. A failure hides the loader and shows auth_error.
     */
    private void onReauthResult(boolean isUpdatingPassword, String newValue, Task task) {
        if (task.isSuccessful()) {
            Toast.makeText(this, getString(R.string.updating_info), Toast.LENGTH_LONG).show();
            if (isUpdatingPassword) {
                updatePassword(newValue);
            } else {
                updateEmail(newValue);
            }
        } else {
            loaderView.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.auth_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Profile mode reveals the email, password and phone layouts and the delete-account button.
     * Group mode shows a warning naming the role. OWNER, ADMIN and MOD have their own labels, and
     * every other role constant uses the dj label.
     */
    private void setupVisibility() {
        if (groupId == null) {
            emailLayout.setVisibility(View.VISIBLE);
            passLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);
            deleteAccountButton.setVisibility(View.VISIBLE);
        } else {
            String roleText;
            switch (roleType) {
                case OWNER:
                    roleText = getString(R.string.owner);
                    break;
                case ADMIN:
                    roleText = getString(R.string.admin);
                    break;
                case MOD:
                    roleText = getString(R.string.mod);
                    break;
                default:
                    roleText = getString(R.string.dj);
                    break;
            }

            roleWarningView.setText(getString(R.string.edit_only_affect_role, roleText));
            roleWarningView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success, shows the placeholder in place of the removed image. The database field has
     * already been cleared by fetchDownloadUrl.
     */
    private void onImageRemoved(Task task) {
        if (task.isSuccessful()) {
            Toast.makeText(this, getString(R.string.deleted_pic), Toast.LENGTH_SHORT).show();
            if (!isFinishing()) {
                Glide.with(this).load(R.drawable.ic_user_ph).into(profileImageView);
            }
        } else {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When this screen is the root of its task, back opens DrawerActivity with CLEAR_TOP and
     * finishes, instead of leaving an empty task.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The positive button hands the typed text to submitEmail, which validates it and then starts
     * updateEmail.
     */
    private void showEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_email);
        builder.setMessage(R.string.mes_change_email);
        EditText inputField = new EditText(this);
        inputField.setHint(getString(R.string.email));
        inputField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(inputField);

        builder.setPositiveButton(getString(R.string.change_email), (dialog, which) -> EditRoleActivity.this.onEmailDialogConfirm(inputField, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onEmailDialogCancel(dialog, which));
        builder.create();
        builder.show();
    }

    /**
     * Opened only while canChangeName is true. submitName decides whether the entry is acceptable.
     */
    private void showNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.name_change_confirm);
        builder.setMessage(R.string.changing_name);
        EditText inputField = new EditText(this);
        inputField.setHint(getString(R.string.name));
        builder.setView(inputField);

        builder.setPositiveButton(getString(R.string.change_name), (dialog, which) -> EditRoleActivity.this.onNameDialogConfirm(inputField, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onNameDialogCancel(dialog, which));
        builder.create();
        builder.show();
    }

    /**
     * Lets the user confirm before any upload. The decoded bitmap travels on to uploadImage for
     * compression. Nothing appears if the activity is finishing.
     */
    private void showImagePreviewDialog(Uri imageUri, Bitmap bitmap) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.change_profile_image);
        dialogBuilder.setMessage(R.string.profile_image);

        View dialogView = View.inflate(this, R.layout.alert_profile_view, null);
        ImageView previewImage = dialogView.findViewById(R.id.alertProfile_ivProfile);

        if (!isFinishing()) {
            Glide.with(this)
                    .load(imageUri)
                    .into(previewImage);

            dialogBuilder.setView(dialogView);
            dialogBuilder.setPositiveButton(getString(R.string.upload_image), (dialog, which) -> EditRoleActivity.this.onUploadConfirmed(imageUri, bitmap, dialog, which));
            dialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onUploadCancelled(dialog, which));
            dialogBuilder.create();
            dialogBuilder.show();
        }
    }

    /**
     * The positive button passes the entry to submitPassword.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_password);
        builder.setMessage(R.string.mes_password);
        EditText inputField = new EditText(this);
        inputField.setHint(getString(R.string.hint_password));
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(inputField);

        builder.setPositiveButton(getString(R.string.update), (dialog, which) -> EditRoleActivity.this.onPasswordDialogConfirm(inputField, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onPasswordDialogCancel(dialog, which));
        builder.create();
        builder.show();
    }

    /**
     * Picks the image to delete: the role's img in group mode, otherwise profile_Image, falling
     * back to img. With no image, no dialog is shown.
     */
    private void showRemoveImageDialog() {
        String imageUrl = groupId != null ? role.getImg() :
                (user.getProfile_Image() != null ? user.getProfile_Image() : user.getImg());

        if (imageUrl != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage(R.string.confirm_remove_image);
            builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> deleteImage(imageUrl, dialog, which));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onRemoveImageCancel(dialog, which));
            builder.create();
            builder.show();
        }
    }

    /**
     * Group mode passes the role's img and name. Profile mode passes profile_Image only, so a
     * picture stored only under img reaches the viewer as null.
     */
    private void openImageViewer() {
        String imageUrl = groupId != null ? role.getImg() : user.getProfile_Image();
        String title = groupId != null ? role.getName() : user.getName();

        startActivity(new Intent(this, ViewImageActivity.class)
                .putExtra("name", title)
                .putExtra("time", "")
                .putExtra("image", imageUrl));
    }

    /**
     * The loader is not shown here. onUpdateResult hides the button and loader either way. A null
     * text makes setValue remove the description node.
     */
    private void saveDescription() {
        String desc = descField.getText() != null ? descField.getText().toString() : null;
        descRef.setValue(desc).addOnCompleteListener(createUpdateListener(updateDescButton));
    }

    /**
     * Changes the Auth email first. Only on success is the email copied into the profile record,
     * by onEmailUpdated. Failures are sorted by onEmailUpdateFailed.
     */
    private void updateEmail(String newEmail) {
        loaderView.setVisibility(View.VISIBLE);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentUser.updateEmail(newEmail)
                    .addOnSuccessListener(aVoid -> EditRoleActivity.this.onEmailUpdated(newEmail, aVoid))
                    .addOnFailureListener(e -> EditRoleActivity.this.onEmailUpdateFailed(newEmail, e));
        }
    }

    /**
     * Shows the loader and draws the chosen image at once as a preview. AppUtils.createImageFile
     * makes the temporary file that receives the compressed copy, and saveImageUrl deletes it
     * after the upload. The chain is: put the file, report progress, fetch the download URL, then
     * save that URL, with one failure handler for the whole chain.
     */
    private void uploadImage(Uri imageUri, Bitmap bitmap) {
        loaderView.setVisibility(View.VISIBLE);
        if (!isFinishing()) {
            Glide.with(this).load(imageUri).circleCrop().into(profileImageView);
        }
        Uri finalUri;
        File photoFile = AppUtils.createImageFile(this, "Picture", "");
        // GIFs are uploaded as they are, other images are compressed first
        if (!AppUtils.getMimeType(imageUri, this).contains("gif")) {
            finalUri = AppUtils.compressImage(bitmap, imageUri, photoFile, this);
        } else {
            finalUri = imageUri;
        }

        // If compression returns null, the picked file is uploaded unchanged.
        if (finalUri == null) {
            finalUri = imageUri;
        }

        storageRef.putFile(finalUri)
                .addOnProgressListener(snapshot -> EditRoleActivity.this.onUploadProgress(snapshot))
                .continueWithTask(task -> EditRoleActivity.this.continueWithUploadUrl(task))
                .addOnSuccessListener(downloadUri -> EditRoleActivity.this.saveImageUrl(photoFile, downloadUri))
                .addOnFailureListener(e -> EditRoleActivity.this.onImageUploadFailed(e));
    }

    /**
     * Four writes run in sequence, each started from the previous write's success: name,
     * lowCaseName, name_change = "yes", then date_created. For example, "Ana" writes "Ana", then
     * "ana", then locks the name and stamps the time.
     */
    private void updateName(String newName) {
        loaderView.setVisibility(View.VISIBLE);
        OnFailureListener onFailureListener = e -> EditRoleActivity.this.onNameChangeFailed(e);
        userInfoRef.child("name").setValue(newName).addOnSuccessListener(aVoid -> EditRoleActivity.this.saveLowerCaseName(newName, onFailureListener, aVoid)).addOnFailureListener(onFailureListener);
    }

    /**
     * Failures go to onInfoUpdateFailed, which may prompt for the password and retry. With no
     * signed-in user, the loader is hidden and error_message is shown.
     */
    private void updatePassword(String newPassword) {
        loaderView.setVisibility(View.VISIBLE);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentUser.updatePassword(newPassword)
                    .addOnSuccessListener(aVoid -> EditRoleActivity.this.onPasswordUpdated(aVoid))
                    .addOnFailureListener(e -> EditRoleActivity.this.onInfoUpdateFailed(newPassword, e));
        } else {
            loaderView.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateGroupInfo() {
        // The role's name is kept in the role's record, beside its image.
        String name = nameField.getText() != null ? nameField.getText().toString().trim() : "";
        // A null field becomes "" here, so an empty name is stored as an empty string, not
        // removed.
        groupImgRef.child("name").setValue(name)
                .addOnSuccessListener(aVoid -> EditRoleActivity.this.onInfoUpdated(aVoid))
                .addOnFailureListener(e -> EditRoleActivity.this.onInfoSaveFailed(e));
    }

    private void updateUserInfo() {
        // The description and the social links, each stored as its own button stores it.
        descRef.setValue(descField.getText() != null ? descField.getText().toString() : null);
        // The links are gathered into one updateChildren call. A null value removes that child,
        // and the other keys are written together.
        Map<String, Object> links = new HashMap<>();
        String[] keys = {"fb", "tw", "ig", "yt", "tk"};
        // keys and fields are parallel arrays, so index 2 pairs "ig" with insField.
        TextInputEditText[] fields = {fbField, twField, insField, ytField, tkField};
        for (int i = 0; i < keys.length; i++)
            links.put(keys[i], fields[i].getText() != null ? fields[i].getText().toString() : null);
        // Only this write has listeners. The description write above completes without any report,
        // so the toast reflects the social write alone.
        socialRef.updateChildren(links)
                .addOnSuccessListener(aVoid -> EditRoleActivity.this.onInfoUpdated(aVoid))
                .addOnFailureListener(e -> EditRoleActivity.this.onInfoSaveFailed(e));
    }

    /**
     * Failure end for updateGroupInfo and updateUserInfo.
     */
    private void onInfoSaveFailed(Exception e) {
        loaderView.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.error_info_update), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for the account password, naming the email being re-proved: Auth's current email, or
     * else the profile record's. currentEmail is passed on so submitEmailWithPassword applies the
     * same fallback.
     */
    private void reauthenticate(String newValue, boolean needsReauth, boolean isUpdatingPassword) {
        String currentEmail = FirebaseAuth.getInstance().getCurrentUser() != null ? FirebaseAuth.getInstance().getCurrentUser().getEmail() : null;
        String email = currentEmail != null ? currentEmail : user.getEmail();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.authenticate));
        builder.setMessage(getString(R.string.requires_recent_login, email));
        EditText inputField = new EditText(this);
        inputField.setHint(getString(R.string.account_password));
        inputField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(inputField);

        builder.setPositiveButton(getString(R.string.authenticate), (dialog, which) ->
                EditRoleActivity.this.onAuthenticateConfirmed(inputField, newValue, needsReauth, isUpdatingPassword, currentEmail, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onAuthCancelled(dialog, which));
        builder.create();
        builder.show();
    }

    /**
     * Shows the button exactly when the current text differs from original. For example, with an
     * original of "abc", typing "abcd" shows it and deleting back to "abc" hides it. A null
     * original never equals any text, so even an empty field shows the button.
     */
    private TextWatcher createChangeWatcher(final String original, final Button button) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean changed = !s.toString().equals(original);
                button.setVisibility(changed ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private void openDeleteAccount() {
        startActivity(new Intent(this, DeleteAccountActivity.class).putExtra("uid", userId));
    }

    /**
     * Binds one link field, its button and its database key into a click handler for
     * onSocialUpdateClick.
     */
    private View.OnClickListener createSocialClickListener(final TextInputEditText field, final Button button, final String key) {
        return v -> EditRoleActivity.this.onSocialUpdateClick(field, key, button, v);
    }

    /**
     * Reports the outcome of a single-field save through onUpdateResult, which hides the given
     * button.
     */
    private OnCompleteListener createUpdateListener(final Button button) {
        return task -> EditRoleActivity.this.onUpdateResult(button, task);
    }

    // The name may be changed again once a year has passed since the last change
    private boolean isNameChangeExpired(long dateCreated) {
        // Compares the time elapsed since date_created, in milliseconds, against the threshold. A
        // date_created one day old gives 86,400,000, which is below it, so this returns false. A
        // date_created of 0 gives the full current epoch time, so this returns true.
        return (new Date().getTime() - dateCreated) >= 31556926000L;
    }

    /**
     * The order matters. The extras fix the mode, permission is cached, views are bound before
     * anything writes to them, visibility uses roleType, and only then do the listeners start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_role);
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        readIntentExtras();
        checkStoragePermission();
        bindViews();
        setupVisibility();
        loadData();
    }

    /**
     * Each check skips a listener that was never attached. Group mode never sets userListener,
     * profile mode never sets roleListener, and socialListener exists only after the first
     * description snapshot.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (roleListener != null) {
            groupImgRef.removeEventListener(roleListener);
        }
        if (userListener != null) {
            userInfoRef.removeEventListener(userListener);
        }
        if (descListener != null) {
            descRef.removeEventListener(descListener);
        }
        if (socialListener != null) {
            socialRef.removeEventListener(socialListener);
        }
    }

    /**
     * Empty grantResults, as happens when the request is interrupted, are ignored. Granting the
     * permission goes straight on to the picker, so the user does not need to tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && requestCode == permissionRequestCode) {
            hasStoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (hasStoragePermission) {
                pickProfileImage();
            }
        }
    }

    private void onUploadConfirmed(Uri imageUri, Bitmap bitmap, DialogInterface dialog, int which) {
        uploadImage(imageUri, bitmap);
    }

    private static void onUploadCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Forwards the password prompt's entry, with the value and flags reauthenticate captured.
     */
    private void onAuthenticateConfirmed(EditText inputField, String newValue, boolean needsReauth, boolean isUpdatingPassword, String currentEmail, DialogInterface dialog, int which) {
        submitEmailWithPassword(inputField, dialog, newValue, needsReauth, isUpdatingPassword, currentEmail);
    }

    private static void onAuthCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The profile record write has no listener. The loader is hidden and the success toast shown
     * without waiting for it.
     */
    private void onEmailUpdated(String newEmail, Void v) {
        userInfoRef.child("email").setValue(newEmail);
        loaderView.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.email_updated), Toast.LENGTH_LONG).show();
    }

    /**
     * Invalid and already-used emails get their own messages. ERROR_REQUIRES_RECENT_LOGIN opens
     * the password prompt with isUpdatingPassword false, so the email change is retried after
     * re-authentication.
     */
    private void onEmailUpdateFailed(String newEmail, Exception e) {
        Toast dialog;
        switch (e instanceof FirebaseAuthException ? ((FirebaseAuthException) e).getErrorCode() : "") {
            case "ERROR_INVALID_EMAIL":
                dialog = Toast.makeText(this, getString(R.string.error_email), Toast.LENGTH_LONG);
                break;
            case "ERROR_REQUIRES_RECENT_LOGIN":
                dialog = Toast.makeText(this, getString(R.string.info_needed), Toast.LENGTH_SHORT);
                reauthenticate(newEmail, true, false);
                break;
            case "ERROR_EMAIL_ALREADY_IN_USE":
                dialog = Toast.makeText(this, getString(R.string.email_in_use), Toast.LENGTH_LONG);
                break;
            default:
                dialog = Toast.makeText(this, getString(R.string.error_info_update), Toast.LENGTH_LONG);
                break;
        }
        loaderView.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Gives the whole percentage. For example, 512 of 2048 bytes gives 25.0, shown as 25. With a
     * total of zero, double division gives NaN or infinity rather than throwing.
     */
    private void onUploadProgress(UploadTask.TaskSnapshot taskSnapshot) {
        double progressPercent = (100.0D * (double) taskSnapshot.getBytesTransferred()) / (double) taskSnapshot.getTotalByteCount();
        loaderMessageView.setText(getString(R.string.please_wait_int, (int) progressPercent));
    }

    /**
     * Runs after the put finishes. Only a successful upload asks Storage for the download URL,
     * which then flows to saveImageUrl.
     */
    private Task<Uri> continueWithUploadUrl(Task task) {
        if (!task.isSuccessful()) {
            return null;
        } else {
            return storageRef.getDownloadUrl();
        }
    }

    private void onNameDialogConfirm(EditText inputField, DialogInterface dialog, int which) {
        submitName(inputField, dialog);
    }

    private static void onNameDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onEmailDialogConfirm(EditText inputField, DialogInterface dialog, int which) {
        submitEmail(inputField, dialog);
    }

    private static void onEmailDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Runs for a single-field save either way. It reports the result, hides that field's save
     * button and hides the loader.
     */
    private void onUpdateResult(Button button, Task task) {
        Toast.makeText(this, task.isSuccessful() ? getString(R.string.updated_successfully) :
                getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        button.setVisibility(View.GONE);
        loaderView.setVisibility(View.GONE);
    }

    /**
     * The name must be non-empty, differ from the stored name and match ".*[a-zA-Z]{2}". Because
     * matches needs the whole string to match, the name must end in two ASCII letters. For
     * example, "Ana" passes, while "Jo3" and "José" fail.
     */
    private void submitName(EditText inputField, DialogInterface dialog) {
        String newName = inputField.getText().toString().trim();
        if (!newName.isEmpty() && !newName.equals(user.getName()) && newName.matches(".*[a-zA-Z]{2}")) {
            updateName(newName);
            dialog.dismiss();
        } else {
            inputField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_left_right));
            Toast.makeText(this, getString(R.string.req_name), Toast.LENGTH_LONG).show();
        }
    }

    private void onPasswordDialogConfirm(EditText inputField, DialogInterface dialog, int which) {
        submitPassword(inputField, dialog);
    }

    private static void onPasswordDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onRemoveImageCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Only emptiness and sameness with the stored email are checked. A malformed address is caught
     * by Firebase as ERROR_INVALID_EMAIL in onEmailUpdateFailed.
     */
    private void submitEmail(EditText inputField, DialogInterface dialog) {
        String newEmail = inputField.getText().toString().trim();
        if (!newEmail.isEmpty() && !newEmail.equals(user.getEmail())) {
            updateEmail(newEmail);
            dialog.dismiss();
        } else {
            inputField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_left_right));
            Toast.makeText(this, getString(R.string.error_email), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty password shakes the field and shows the error_email message. A non-empty one starts
     * re-authentication with Auth's email or, failing that, the profile record's.
     */
    private void submitEmailWithPassword(EditText inputField, DialogInterface dialog, String newValue, boolean needsReauth, boolean isUpdatingPassword, String currentEmail) {
        String password = inputField.getText().toString().trim();
        if (!password.isEmpty()) {
            reauthenticateAndUpdateEmail(currentEmail == null ? user.getEmail() : currentEmail, password, newValue, needsReauth, isUpdatingPassword);
            dialog.dismiss();
        } else {
            inputField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_left_right));
            Toast.makeText(this, getString(R.string.error_email), Toast.LENGTH_LONG).show();
        }
    }

    private OnCompleteListener imageRemovedListener() {
        return task -> EditRoleActivity.this.onImageRemoved(task);
    }

    /**
     * Runs only after the Storage object was deleted. It then removes the matching database field:
     * profile_Image if set, otherwise img, in profile mode, and the role's img in group mode. The
     * record listener then refreshes the view.
     */
    private void fetchDownloadUrl(Void v) {
        if (groupId == null) {
            userInfoRef.child(user.getProfile_Image() != null ? "profile_Image" : "img").removeValue().addOnCompleteListener(imageRemovedListener());
        } else {
            groupImgRef.child("img").removeValue().addOnCompleteListener(imageRemovedListener());
        }
    }

    /**
     * getReferenceFromUrl throws for a URL that is not a Storage location. Any such exception is
     * only logged and nothing else changes. A failed delete has no listener, so the database keeps
     * the URL.
     */
    private void deleteImage(String imageUrl, DialogInterface dialog, int which) {
        try {
            FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl)
                    .delete()
                    .addOnSuccessListener(aVoid -> EditRoleActivity.this.fetchDownloadUrl(aVoid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard, resets the loader text that onUploadProgress may have changed and writes
     * one link. A null text removes that child.
     */
    private void onSocialUpdateClick(TextInputEditText field, String key, Button button, View v) {
        AppUtils.hideKeyboard(this);
        loaderMessageView.setText(getString(R.string.please_wait));
        loaderView.setVisibility(View.VISIBLE);
        String newValue = field.getText() != null ? field.getText().toString() : null;
        socialRef.child(key).setValue(newValue).addOnCompleteListener(createUpdateListener(button));
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onViewImageClick(View v) {
        openImageViewer();
    }

    /**
     * Without the cached permission, requests it. The picker then opens from
     * onRequestPermissionsResult once it is granted.
     */
    private void onChangeImageClick(View v) {
        if (hasStoragePermission) {
            pickProfileImage();
        } else {
            requestStoragePermission();
        }
    }

    private void onRemoveImageClick(View v) {
        showRemoveImageDialog();
    }

    private void onDescClick(View v) {
        saveDescription();
    }

    /**
     * Taps are ignored while the name is locked. The layout error set by updateNameLockState
     * explains why.
     */
    private void onNameEditClick(View v) {
        if (canChangeName) {
            showNameDialog();
        }
    }

    private void onEmailFieldClick(View v) {
        showEmailDialog();
    }

    private void onEmailLayoutClick(View v) {
        showEmailDialog();
    }

    private void onNameLayoutClick(View v) {
        if (canChangeName) {
            showNameDialog();
        }
    }

    private void onPassFieldClick(View v) {
        showPasswordDialog();
    }

    private void onPassLayoutClick(View v) {
        showPasswordDialog();
    }

    /**
     * Shows the loader, then saves the role name in group mode. In profile mode it saves the
     * description and links; the profile name is not part of this save.
     */
    private void onUpdateInfoClick(View v) {
        loaderView.setVisibility(View.VISIBLE);
        if (groupId != null) {
            updateGroupInfo();
        } else {
            updateUserInfo();
        }
    }

    /**
     * Passes userId as the uid extra to DeleteAccountActivity.
     */
    private void onDeleteAccountClick(View v) {
        openDeleteAccount();
    }
}
