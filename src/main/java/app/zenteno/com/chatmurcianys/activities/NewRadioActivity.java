/*
 * Screen where a user fills in a new radio station's details, picks a profile image and a banner,
 * and submits them. On creation it binds the views, starts a live read of the user's profile and a
 * single-read radio limit check, and sets up the image permission. Submitting goes through the
 * click listener's name and stream checks into uploadRadio, which hands everything to
 * MyUploadService. The service reports back through a local broadcast that this activity listens
 * for between onStart and onStop. The fields without an access modifier are shared with the
 * listener classes in the same package.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds the form state that the package's listener classes read and update.
 */
public class NewRadioActivity extends AppCompatActivity {
    /**
     * Database root, used by the click listener to query existing stations.
     */
    DatabaseReference rootRef;
    EditText adminNameInput;
    EditText radioNameInput;
    EditText radioDescriptionInput;
    EditText radioStreamInput;
    EditText adminPasswordInput;
    EditText sloganInput;
    EditText phoneInput;
    EditText emailInput;
    EditText websiteInput;
    ImageView hintImage;
    private Button uploadImageButton;
    private Button uploadBannerButton;
    Button createRadioButton;
    /**
     * Null until an image is picked and decodes. It is sent to the upload service as-is, so a
     * radio can be submitted without images.
     */
    Uri profileUri;
    Uri bannerUri;
    /**
     * Decoded bitmaps, kept after each successful pick; the upload uses the URIs instead.
     */
    Bitmap profile;
    Bitmap banner;
    /**
     * Set by the click listener once validation passes, and read by the success dialog's message.
     */
    String radioName;
    /**
     * Empty string while the spinner placeholder is selected, which makes validateFields reject
     * the form.
     */
    String location;
    private DatabaseReference userRef;
    /**
     * Filled in place by the profile listener and sent to the upload service as "userProfile".
     */
    private User user;
    private String userID;
    private ImageView imgProfile;
    private ImageView ivRadioBanner;
    /**
     * True once the media permission is granted; the image buttons pick directly when it is true
     * and request the permission when it is false.
     */
    private boolean checkPermission;
    /**
     * The permission name chosen by SDK level in onCreate.
     */
    private String writePermission;
    /**
     * Kept so onStop can detach the profile listener.
     */
    private ValueEventListener uLitener;
    private FirebaseDatabase firebaseDatabase;
    /**
     * Remembers whether the pending permission request was for the profile image (true) or the
     * banner (false), so the result callback opens the right picker.
     */
    private boolean pictureProfile;
    /**
     * Progress overlay; assigned by the click listener on first use, so it is null before then.
     */
    LinearLayout uploadingLayout;
    /**
     * Matched in onRequestPermissionsResult to recognise this screen's request.
     */
    private static final int PERMISSION_REQUEST_CODE = 300;
    /**
     * Upload status receiver, created lazily by registerReceiver.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private Spinner locationSpinner;


    /**
     * Creates the User up front so the profile listener can fill it in and uploadRadio never
     * passes a null profile.
     */
    public NewRadioActivity(){
        user=new User();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_radio);

        // Fails fast if the theme gives no action bar, since the up arrow and title need one.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_radio));
        adminNameInput = findViewById(R.id.new_radio_activity_txtAdminName);
        radioNameInput = findViewById(R.id.new_radio_activity_txtRadioName);
        radioDescriptionInput = findViewById(R.id.new_radio_activity_txtRadioDescription);
        radioStreamInput = findViewById(R.id.new_radio_activity_txtRadioStream);
        adminPasswordInput = findViewById(R.id.new_radio_activity_txtAdminPassword);
        sloganInput=findViewById(R.id.new_radio_activity_txtRadioSlogan);
        phoneInput = findViewById(R.id.newRadio_etPhone);
        emailInput = findViewById(R.id.newRadio_etEmail);
        websiteInput = findViewById(R.id.newRadio_etWebsite);
        locationSpinner = findViewById(R.id.newRadio_spinner);
        uploadImageButton=findViewById(R.id.new_radio_activity_btnUploadImage);
        uploadBannerButton=findViewById(R.id.newRadio_btnUploadBanner);
        createRadioButton=findViewById(R.id.new_radio_activity_btnCreateRadio);
        hintImage=findViewById(R.id.new_radio_activity_imgHint);
        imgProfile=findViewById(R.id.new_radio_activity_imgRadioProfile);
        ivRadioBanner=findViewById(R.id.newRadio_ivRadioBanner);

        // Built before any database work so the location value exists before the form can be
        // submitted.
        setupLocationSpinner();

        FirebaseAuth.getInstance();
        // The user id keys every database path below, so it must be read before the references are
        // built.
        userID = AppUtils.getUserId(this);

        firebaseDatabase = FirebaseDatabase.getInstance();
        rootRef = firebaseDatabase.getReference();
        userRef = firebaseDatabase.getReference().child("Users").child(userID).child("info");

        // Stays attached until onStop and copies each profile update into user.
        uLitener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Maps the snapshot onto a User. The lines after assume the info node exists and
                // has a name.
                User user2=dataSnapshot.getValue(User.class);
                user.setEmail(user2.getEmail());
                user.setName(user2.getName());
                // Stores a lower-cased copy of the name next to the original.
                user.setLowCaseName(user2.getName().toLowerCase());
                // A DJ image, when present, wins over the regular profile image; with neither, the
                // profile image is left unchanged.
                if(user2.getDjImage()!=null)
                    user.setProfile_Image(user2.getDjImage());
                else if(user2.getProfile_Image()!=null)
                    user.setProfile_Image(user2.getProfile_Image());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        userRef.addValueEventListener(uLitener);

        // Users with a purchase skip the radio limit check
        Query ref1= FirebaseDatabase.getInstance("https://app-database.example/").getReference().child("cmPro").child(userID);
        // The user's My_Radios list, which the limit check counts if the first read does not end
        // the check.
        final DatabaseReference ref2=firebaseDatabase.getReference().child("Users").child(userID).child("My_Radios");
        // One-time read; RadioLimitCheckListener decides whether the count query on ref2 runs.
        ref1.addListenerForSingleValueEvent(new RadioLimitCheckListener(this,ref2));

        // Creates the receiver early; onStart's call then only registers the existing instance.
        registerReceiver();

        // Android 13 (TIRAMISU) and later grant image access through READ_MEDIA_IMAGES, and
        // earlier versions through WRITE_EXTERNAL_STORAGE.
        checkPermission=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            writePermission = Manifest.permission.READ_MEDIA_IMAGES;
        else
            writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Checked once here; afterwards only the permission result callback updates
        // checkPermission.
        if (ContextCompat.checkSelfPermission(this, writePermission)
                != PackageManager.PERMISSION_GRANTED) {
            checkPermission = false;
        }

        // The profile button and the profile image both open the picker for the profile image
        // (true); the banner button passes false.
        uploadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPermission) {
                    pickImage(true);
                } else {
                    requestPermissions(true);
                }
            }
        });
        uploadBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPermission) {
                    pickImage(false);
                } else {
                    requestPermissions(false);
                }
            }
        });
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPermission) {
                    pickImage(true);
                } else {
                    requestPermissions(true);
                }
            }
        });

        // The hint icon explains which stream URLs are accepted.
        hintImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUrlHelpDialog();
            }
        });

        // Submission runs through the separate listener chain, which reads the package-visible
        // fields above.
        createRadioButton.setOnClickListener(new CreateRadioClickListener(this));
    }


    /**
     * Only "name_error" picks the rename message; any other code, such as "stream_error", shows
     * the change-stream message.
     */
    final void showErrorDialog(String error){
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_creating_radio);
        if (error.equals("name_error")){
            builder.setMessage(R.string.error_rename_station);
        }else{
            builder.setMessage(R.string.error_change_stream);
        }

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // show() builds and displays the dialog on its own, so this create() result goes unused.
        builder.create();
        builder.show();
    }

    private void showUrlHelpDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.acceptable_urls));
        builder.setMessage(getString(R.string.url_examples));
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
     * Builds the station objects and starts MyUploadService, which does the upload. Completion
     * arrives later as "upload_completed" or "upload_error" through the receiver. Nothing is
     * written to the database in this method.
     */
    final void uploadRadio(String adminName,String radioName,String radioDescription,String radioStream,String adminPassword,String radioSlogan,String phone,String email,String website){
        // push() makes a new unique child key on the client without writing anything; the service
        // gets it as "id".
        String id=firebaseDatabase.getReference().child("Radio Stations").push().getKey();
        final ChatRadios radio=new ChatRadios();
        RadioInfo radioInfo = new RadioInfo();
        radioInfo.setRadio_Name(radioName);
        radio.setAdmin_ID(userID);
        radio.setAdmin_Name(adminName);
        // Stores a lower-cased copy of the name next to the original.
        radio.setLowCaseName(radioName.toLowerCase());
        radio.setAdmin_Pass(adminPassword);
        radio.setRadio_Name(radioName);
        radio.setRadio_Description(radioDescription);
        radio.setRadio_Stream(radioStream);
        radio.setRadio_location(location);

        // Optional fields are set only when non-empty, so blank inputs are left unset instead of
        // stored as empty strings.
        if (!radioSlogan.isEmpty()) {
            radio.setRadio_Slogan(radioSlogan);
            radioInfo.setRadio_Slogan(radioSlogan);
        }
        if (!phone.isEmpty()) radio.setPhone_no(phone);
        if (!email.isEmpty()) radio.setRadio_email(email);
        if (!website.isEmpty()) radio.setWebsite(website);

        // The URIs may be null when no image was picked; both objects and the user profile go
        // along as extras.
        startService(new Intent(this,MyUploadService.class)
                .setAction("action_upload")
                .putExtra("uploadType", "Radio")
                .putExtra("imageUri", profileUri)
                .putExtra("banner",bannerUri)
                .putExtra("id",id)
                .putExtra("RadioChat",radio)
                .putExtra("Radio",radioInfo)
                .putExtra("userId",userID)
                .putExtra("userProfile",user));
    }

    /**
     * Opens a single-image gallery with a camera option. Picked images are cropped, except GIF and
     * WEBP, then copied into the app sandbox. The result goes to the profile image when
     * pictureProfile is true, otherwise to the banner.
     */
    private void pickImage(boolean pictureProfile){
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(PickerConfig.createEngine())
                .setMaxSelectNum(1)
                .isDisplayCamera(true)
                .isPreviewImage(true)
                .isGif(true)
                .isOriginalControl(true)
                .isWebp(false)
                .isDirectReturnSingle(true)
                .setCropEngine(new CropFileEngine() {
                    // Hands the crop to UCrop, which uses Glide for its preview, with the bottom
                    // controls hidden.
                    @Override
                    public void onStartCrop(Fragment fragment, Uri source, Uri destination, ArrayList list, int code) {
                        final UCrop compat=UCrop.of(source,destination,list);
                        compat.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, String uri, ImageView imageView) {
                                Glide
                                        .with(context)
                                        .load(uri)
                                        .into(imageView);
                            }

                            @Override
                            public void loadImage(Context context, Uri uri, int with, int height, UCropImageEngine.OnCallbackListener<Bitmap> callBack) {
                            }
                        });
                        UCrop.Options options=new UCrop.Options();
                        options.setHideBottomControls(true);
                        // Passed to UCrop so GIF and WEBP files are not cropped there either.
                        options.isForbidCropGifWebp(true);
                        compat.withOptions(options);
                        // Without an activity UCrop can't start, so the crop is skipped silently.
                        if (fragment.getActivity()!=null){
                            compat.start(fragment.getActivity(),fragment,code);
                        }
                    }
                })
                .setSkipCropMimeType(PictureMimeType.ofGIF(),PictureMimeType.ofWEBP())
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    // Copies the picked file into the sandbox and returns the new path keyed by
                    // the original path.
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String path, String mimeType, OnKeyValueResultCallbackListener callback) {
                        if (callback!=null){
                            String uri = SandboxTransformUtils.copyPathToSandbox(context,path,mimeType);
                            callback.onCallback(path,uri);
                        }
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onResult(ArrayList<LocalMedia> photoPath) {
                        // A cancel or an empty result changes nothing.
                        if (photoPath.size() > 0) {
                            LocalMedia photo = photoPath.get(0);
                            // Zero-byte files are rejected with an error toast.
                            if (photo.getSize() > 0) {
                                String realPath = null;
                                // Path priority: the cropped file, then the real path, then the
                                // compressed copy, then the raw path. Each is taken only when set
                                // and non-empty.
                                if (photo.isCut() && photo.getCutPath() != null && !photo.getCutPath().isEmpty()) {
                                    realPath = photo.getCutPath();
                                } else if (photo.getRealPath() != null && !photo.getRealPath().isEmpty()) {
                                    realPath = photo.getRealPath();
                                } else if (photo.getCompressPath() != null && !photo.getCompressPath().isEmpty()) {
                                    realPath = photo.getCompressPath();
                                } else {
                                    realPath = photo.getPath();

                                }
                                // The captured parameter picks the target, so each open picker
                                // keeps its own target.
                                if (pictureProfile) {
                                    setProfileImage(Uri.fromFile(new File(realPath)));

                                } else {
                                    setBannerImage(Uri.fromFile(new File(realPath)));
                                }
                            } else {
                               Toast.makeText(NewRadioActivity.this, getString(R.string.error_image),
                                        Toast.LENGTH_SHORT)
                                        .show();

                            }
                        }
                    }


                });
    }

    /**
     * Saves the target before asking, because the answer arrives in a separate callback.
     */
    private void requestPermissions(boolean pictureProfile) {
        this.pictureProfile=pictureProfile;
        // Only one permission is requested, so the result callback reads just the first entry.
        String[] writeAndReadPermission={writePermission};
        ActivityCompat.requestPermissions(this, writeAndReadPermission,
                    PERMISSION_REQUEST_CODE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:{
                onBackPressed();
                break;
            }
        }
        // Reports every menu item as handled, not only the up arrow.
        return true;
    }

    /**
     * A grant records the permission and opens the picker the user first asked for; a denial shows
     * a toast and leaves checkPermission false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        // When request is cancelled, the results array are empty
        if (grantResults.length > 0) {
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE:
                    // Saved so later taps go straight to the picker without asking again.
                    checkPermission=(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (checkPermission){
                        pickImage(pictureProfile);
                    }else{
                        Toast.makeText(this,getString(R.string.perm_read),Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the image to make sure it can be read, then shows it with rounded corners of 16
     * pixels.
     */
    private void setBannerImage(Uri uri) {
        try {
            // Throws on an unreadable URI; the catch then leaves bannerUri unchanged.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            bannerUri=uri;
            banner = bitmap;
            // A null bitmap still stores the URI but shows a warning toast at the top of the
            // screen.
            if(bitmap!=null){
                    Glide
                            .with(this)
                            .load(bannerUri)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(16)))
                            .into(ivRadioBanner);
                }else{
                Toast toast=Toast.makeText(this,getString(R.string.activity_result_null_image),Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP,0,0);
                toast.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same check as setBannerImage, but a failed decode gives no feedback. The image is shown
     * circle-cropped.
     */
    private void setProfileImage(Uri uri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            profileUri=uri;
            profile = bitmap;
            if(bitmap!=null){

                // Shows the raw bitmap at once; the Glide load then replaces it with the
                // circle-cropped version.
                imgProfile.setImageBitmap(profile);
                Glide
                        .with(this)
                        .load(profileUri)
                        .circleCrop()
                        .into(imgProfile);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the country list from the device's locales. Each display name appears once and the
     * list is sorted case-insensitively. The localised placeholder goes at index 0, so a real
     * country is always at position 1 or later.
     */
    private void setupLocationSpinner() {
        final String[] AVAILABLE_COUNTRIES;
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            // Locales with no country give an empty name and are left out. The contains check
            // removes duplicates, since many languages share a country.
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        // Inserted after sorting so the placeholder stays first instead of being sorted in.
        countries.add(0, getString(R.string.radio_location));
        AVAILABLE_COUNTRIES = new String[countries.size()];
        countries.toArray(AVAILABLE_COUNTRIES);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(NewRadioActivity.this, android.R.layout.simple_spinner_item, AVAILABLE_COUNTRIES);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        locationSpinner.setAdapter(arrayAdapter);

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder and maps to "", which validation rejects.
                if (position > 0) {
                    String country = parent.getItemAtPosition(position).toString();
                    location = country;
                } else location = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Shows a custom non-cancelable dialog saying the limit of num radios was reached. OK opens
     * SubsActivity with the user id and both buttons close this screen.
     */
    final void showUploadLimitDialog(final int num){
        View v=View.inflate(this,R.layout.alert_tutorial,null);
        TextView tvTitle=v.findViewById(R.id.alertTutor_tvTitle);
        TextView tvText=v.findViewById(R.id.alertTutor_tvMessage);
        Button btnNo=v.findViewById(R.id.alertTutor_btnRed);
        Button btnSi=v.findViewById(R.id.alertTutor_btnBlue);
        tvTitle.setText(getString(R.string.upload_limit));
        // num is formatted into the localised message, e.g. 2 gives the two-radio text.
        tvText.setText(getString(R.string.radio_limit_reached,num));
        btnSi.setText(R.string.OK);
        btnNo.setText(getString(R.string.cancel));
        // Skipped when the activity is already finishing, since a dialog can't be shown on a
        // window that is going away.
        if (!this.isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);
            builder.create();
            final AlertDialog dialog2 =builder.show();
            // Not cancelable, so leaving this dialog means pressing one of its buttons.
            dialog2.setCancelable(false);
            // Transparent background so the inflated layout sets the dialog's visible shape.
            Objects.requireNonNull(dialog2.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            btnNo.setOnClickListener(v1 -> dialog2.dismiss());
            // Opens the subscription screen for this user, then closes the dialog and this screen.
            btnSi.setOnClickListener(v12 ->{
                startActivity(new Intent(NewRadioActivity.this, SubsActivity.class)
                        .putExtra("uid", userID));
                dialog2.dismiss();
                finish();
            });

            btnNo.setOnClickListener(v12 -> {
                dialog2.dismiss();
                finish();
            });

        }
    }

    /**
     * Shown when the upload service broadcasts "upload_completed", with the stored radioName in
     * the message.
     */
    private void showSuccessDialog(){
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.success));
        builder.setMessage(getString(R.string.message_radio_verify,radioName));
        // "My radios" closes this screen and opens MyGroupsActivity for the user at position 0.
        builder.setPositiveButton(getString(R.string.my_radios), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                startActivity(new Intent(NewRadioActivity.this, MyGroupsActivity.class).putExtra("userId",userID).putExtra("pos",0));

            }
        });

        // OK closes the dialog and goes back through the back dispatcher.
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * The receiver listens only while the activity is started; MyUploadService.buildStatusFilter
     * sets the actions it gets.
     */
    @Override
    protected void onStart() {
        // Creates the receiver if it doesn't exist yet, so registration below never gets null.
        registerReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver((mBroadcastReceiver),
                MyUploadService.buildStatusFilter());
        super.onStart();
    }

    /**
     * Pairs with onStart. It unregisters the receiver and also detaches the profile listener
     * attached in onCreate.
     */
    @Override
    protected void onStop() {
        if (mBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver((mBroadcastReceiver));
        if (uLitener!=null)
            userRef.removeEventListener(uLitener);
        super.onStop();
    }

    // Creates the upload status receiver once
    private void registerReceiver() {
        // Creates the receiver only once, so onCreate and onStart can both call this.
        if (mBroadcastReceiver == null)  {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Upload status comes as the intent action, and a missing action throws.
                    switch (Objects.requireNonNull(intent.getAction())) {
                        // On success the overlay is hidden by the check after the switch, and the
                        // button stays disabled while the success dialog leads off the screen.
                        case "upload_completed":
                            showSuccessDialog();
                            break;

                        // On failure the button is enabled again so the user can resubmit; the
                        // overlay is hidden here and again after the switch.
                        case "upload_error":
                            Toast toastError=Toast.makeText(NewRadioActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG);
                            toastError.setGravity(Gravity.CENTER,0,0);
                            toastError.show();
                            if (uploadingLayout!=null)
                                uploadingLayout.setVisibility(View.GONE);
                            createRadioButton.setEnabled(true);
                            break;
                    }
                    // Runs for every action, including ones the switch does not match, and checks
                    // null because the overlay exists only after the first click.
                    if (uploadingLayout!=null)
                        uploadingLayout.setVisibility(View.GONE);
                }
            };
        }
    }

    /**
     * Returns true only when all seven required values are non-empty. Otherwise it shows one toast
     * and marks every required field red when empty and dark when filled. Example: with only the
     * radio name empty, the result is false and radioNameInput alone gets the red asterisk.
     */
    final boolean validateFields(String adminName,String radioName,String description, String streaming,String adminPass,String location,String email){
        boolean validate=true;
        Drawable negro=AppCompatResources.getDrawable(this,R.drawable.ic_asterisk_dark_blue);
        Drawable rojo=AppCompatResources.getDrawable(this,R.drawable.ic_asterik_red);
        Drawable usuario=AppCompatResources.getDrawable(this,R.drawable.ic_person);
        Drawable radio=AppCompatResources.getDrawable(this,R.drawable.ic_radio);
        Drawable antena=AppCompatResources.getDrawable(this,R.drawable.ic_antenna_white_24dp);
        Drawable lock=AppCompatResources.getDrawable(this,R.drawable.ic_lock);
        // Icons change only on failure, so fields stay as they were when validation passes.
        if (adminName.isEmpty() || radioName.isEmpty() || description.isEmpty() || streaming.isEmpty() || adminPass.isEmpty() ||location.isEmpty()|| email.isEmpty()){
            validate=false;
            Toast toast = Toast.makeText(this, getString(R.string.PleaseEnterAllInformation), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Each field keeps its leading icon on the left and gets the status asterisk on the
            // right.
            if (adminName.isEmpty()){
                adminNameInput.setCompoundDrawablesWithIntrinsicBounds(usuario,null,rojo,null);
            }else{
                adminNameInput.setCompoundDrawablesWithIntrinsicBounds(usuario,null,negro,null);
            }
            if (radioName.isEmpty()){
                radioNameInput.setCompoundDrawablesWithIntrinsicBounds(radio,null,rojo,null);
            }else{
                radioNameInput.setCompoundDrawablesWithIntrinsicBounds(radio,null,negro,null);
            }
            if (description.isEmpty()){
                radioDescriptionInput.setCompoundDrawablesWithIntrinsicBounds(null,null,rojo,null);
            }else{
                radioDescriptionInput.setCompoundDrawablesWithIntrinsicBounds(null,null,negro,null);
            }
            if (streaming.isEmpty()){
                radioStreamInput.setCompoundDrawablesWithIntrinsicBounds(antena,null,rojo,null);
            }else{
                radioStreamInput.setCompoundDrawablesWithIntrinsicBounds(antena,null,negro,null);
            }
            if (adminPass.isEmpty()){
                adminPasswordInput.setCompoundDrawablesWithIntrinsicBounds(lock,null,rojo,null);
            }else{
                adminPasswordInput.setCompoundDrawablesWithIntrinsicBounds(lock,null,negro,null);
            }
            if (email.isEmpty()){
                emailInput.setCompoundDrawablesWithIntrinsicBounds(lock,null,rojo,null);
            }else{
                emailInput.setCompoundDrawablesWithIntrinsicBounds(lock,null,negro,null);
            }
            // The spinner has no compound drawables, so the location status goes on a separate
            // image view.
            ImageView ivLocation=findViewById(R.id.newRadio_ivLocationRequired);
            if (location.isEmpty()){
                ivLocation.setImageDrawable(rojo);
            }else{
                ivLocation.setImageDrawable(negro);
            }
        }

        return validate;
    }

}
