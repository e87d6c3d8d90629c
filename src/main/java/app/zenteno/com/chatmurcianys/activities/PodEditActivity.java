/*
 * Lets the user edit a podcast record passed in the launching intent, then writes it to Firebase
 * Realtime Database, first uploading a newly picked icon to Firebase Storage when there is one.
 * onCreate reads the intent into originalPodcast and a working copy, editedPodcast, fills the
 * inputs, and only then attaches watchers. Each watcher or spinner routes input through
 * validateField, which writes accepted values into editedPodcast, compares them with
 * originalPodcast, and tracks changed and rejected fields to drive the update button. saveChanges
 * either chains uploadIcon into updateInfo or calls updateInfo directly. A test button parses the
 * feed as RSS and plays the first item's audio in an ExoPlayer that onStop releases.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.lifecycle.Lifecycle;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.PickerConfig;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.enums.InputType;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * originalPodcast is the baseline that every comparison uses, and editedPodcast is the object that
 * gets written; the two only meet again when a save succeeds.
 */
public class PodEditActivity extends AppCompatActivity {

    private Button  cancelButton,
            updateButton,
            changeIconButton,
            undoButton,
            testFeedButton;
    /**
     * Shown while the RSS feed is being fetched or the player is buffering, and hidden on ready,
     * end, error or a dropped result.
     */
    private ProgressBar bufferProgress;
    /**
     * progressLayout and updateLayout swap visibility: progress is shown while a save runs and the
     * buttons come back when it finishes or fails. verifyLayout is hidden for unverified podcasts.
     */
    private LinearLayout progressLayout, updateLayout, verifyLayout;
    private ImageView iconView;
    /**
     * validateField mutates editedPodcast, while originalPodcast only changes when updateInfo
     * succeeds and replaces it with a copy of what was saved.
     */
    private Podcast editedPodcast, originalPodcast;
    private TextView messageView;

    /**
     * The genre and language spinners are indexed by the stored int values, while the country
     * spinner holds display names that are converted to and from country codes.
     */
    private Spinner genreSpinner, countrySpinner, langSpinner;

    // text inputs
    private TextInputEditText
            emailInput, hostInput, titleInput, descInput,
            feedInput, webInput, phoneInput,
            // verified only
            podEmailInput, welcomeInput,
            fbInput, twitterInput, instagramInput, youtubeInput, tiktokInput;

    /**
     * Holds InputType values whose trimmed input differs from the original podcast. validateField
     * adds each value at most once and removes it when the input matches again.
     */
    private final List changedFields = new ArrayList();
    /**
     * Holds InputType values whose last input was rejected. A non-empty list blocks saving in both
     * validateField and saveChanges.
     */
    private final List errorFields = new ArrayList();

    /**
     * Set from the current grant in checkStoragePermission, and set to true again when the runtime
     * request is granted.
     */
    private boolean hasStoragePermission;
    private ExoPlayer player;
    /**
     * A non-null value means a local image is picked but not yet uploaded; saveChanges uses it to
     * decide whether to upload before writing.
     */
    private Uri iconUri;
    /**
     * Points at either the live or the verify node, depending on whether the podcast is verified;
     * see initDatabaseRef.
     */
    private DatabaseReference databaseRef;
    /**
     * lastFeedUrl is the last URL given to testFeed; onTestClick compares it with the current feed
     * to choose between pause or resume and a fresh load. permissionName is chosen by API level in
     * checkStoragePermission.
     */
    private String podcastId, userId, lastFeedUrl, permissionName;
    /**
     * Maintained by the window insets listener and read by onBackPressed, so that a back press
     * with the keyboard open only closes the keyboard.
     */
    private boolean keyboardVisible;

    /**
     * Registered as a field initialiser, so the launcher exists before the activity starts, as the
     * Activity Result API requires. The Boolean grant result goes to onPermissionResult.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
                    new RequestPermission(),
                    this::onPermissionResult);

    /**
     * Replaces the whole database node with editedPodcast in one setValue call. On completion it
     * always swaps the progress view back to the buttons. On failure, showUpdateError re-enables
     * the update button so the user can retry.
     */
    private void updateInfo()
    {
        messageView.setText(getString(R.string.updating_info));

        databaseRef
                .setValue(editedPodcast)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {

                        progressLayout.setVisibility(View.GONE);
                        updateLayout.setVisibility(View.VISIBLE);

                        if(task.isSuccessful())
                        {
                            // set updated info as old one
                            originalPodcast = editedPodcast.copyPodcast();
                            Toast.makeText(PodEditActivity.this, getString(R.string.information_updated), Toast.LENGTH_SHORT).show();
                        }
                        else
                            showUpdateError(false);
                    }
                });
    }

    /**
     * Uploads iconUri to podcast/<podcastId>/logo and reports progress into messageView. It then
     * asks for the download URL and stores that URL, not the local path, as the icon before
     * calling updateInfo. The database is therefore written only after a successful upload.
     */
    private void uploadIcon()
    {
        StorageReference logoRef = FirebaseStorage
                .getInstance()
                .getReference()
                .child("podcast")
                .child(podcastId)
                .child("logo");

        logoRef
                .putFile(iconUri)
                .addOnProgressListener(taskSnapshot ->
                        onUploadProgress(taskSnapshot)
                )
                .continueWithTask(new Continuation()
                {
                    @Override
                    public Task then(@NonNull Task task) throws Exception
                    {
                        if (!task.isSuccessful())
                        {
                            // Rethrowing makes the chained task fail with the upload's own
                            // exception, so the completion listener below takes its error branch
                            // instead of requesting a URL for a file that was never stored.
                            throw Objects.requireNonNull(task.getException());
                        }

                        // Continue with the task to get the download URL
                        return logoRef.getDownloadUrl();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener()
                {
                    @Override
                    public void onComplete(@NonNull Task task)
                    {
                        if(task.isSuccessful())
                        {
                            // set URI image to updated image
                            editedPodcast.setIcon(((Uri)task.getResult()).toString());
                            // update all info
                            updateInfo();
                        }
                        else
                        {
                            progressLayout.setVisibility(View.GONE);
                            updateLayout.setVisibility(View.VISIBLE);
                            showUpdateError(true);
                        }
                    }
                });
    }

    /**
     * loads into icon view
     * */
    private void loadIcon(boolean fromCancel)
    {
        // Shows the saved icon URL, or the bundled placeholder when none is stored. With
        // fromCancel set, it also drops the pending image. It then revalidates IMG with the
        // original value, so oldValue equals inputValue and IMG leaves changedFields. This can
        // disable the update button if IMG was the only change.
        Glide
            .with(this)
            .load(
                    originalPodcast.getIcon() != null
                            ? originalPodcast.getIcon()
                            : R.drawable.ic_podcast
            ).into(iconView);

        if(fromCancel)
        {
            iconUri = null;
            // reset change with
            validateField(
                    InputType.IMG,
                    originalPodcast.getIcon() != null ? originalPodcast.getIcon() : "");
            // hide undo button
            undoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the selected item's text to validateField. For GENRE and LANG, the field only counts
     * as unchanged when that text equals the name AppUtils returns for the stored index. The value
     * actually stored is read from the spinner position inside validateField.
     */
    private void bindSpinner(Spinner spinner, InputType field)
    {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l)
            {
                validateField(field, adapterView.getItemAtPosition(i).toString());
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
    }

    /**
     * Validates on every keystroke with the trimmed text, so surrounding spaces are neither stored
     * nor counted as a change. For example, " Title " against an original "Title" leaves TITLE
     * unchanged.
     */
    private void bindTextWatcher(TextInputEditText inputET, InputType field)
    {

        inputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                validateField(field, charSequence.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Runs last in onCreate, after populateFields, so the setText calls that fill the inputs
     * happen before any watcher exists and do not run validateField.
     */
    private void bindListeners()
    {
        cancelButton.setOnClickListener(view -> onCancelClick(view));

        updateButton.setOnClickListener(view -> onUpdateClick(view));

        iconView.setOnClickListener(view -> onIconClick(view));

        changeIconButton.setOnClickListener(view -> onChangeIconClick(view));

        undoButton.setOnClickListener(view -> onUndoClick(view));

        testFeedButton.setOnClickListener(view -> onTestClick(view));

        // set text watchers
        bindTextWatcher(emailInput, InputType.ADMIN_EMAIL);
        bindTextWatcher(hostInput, InputType.HOST_NAME);
        bindTextWatcher(titleInput, InputType.TITLE);
        bindTextWatcher(descInput, InputType.DESC);
        bindTextWatcher(feedInput, InputType.FEED);
        bindTextWatcher(webInput, InputType.WEB);
        bindTextWatcher(phoneInput, InputType.PHONE);
        // The verified-only inputs are watched even when they are hidden; they only call
        // validateField if their text changes.
        bindTextWatcher(podEmailInput, InputType.POD_EMAIL);
        bindTextWatcher(welcomeInput, InputType.MSG);
        bindTextWatcher(fbInput, InputType.FB);
        bindTextWatcher(twitterInput, InputType.TW);
        bindTextWatcher(instagramInput, InputType.IG);
        bindTextWatcher(youtubeInput, InputType.YT);
        bindTextWatcher(tiktokInput, InputType.TK);

        // set spinner listeners
        bindSpinner(countrySpinner, InputType.COUNTRY);
        bindSpinner(langSpinner, InputType.LANG);
        bindSpinner(genreSpinner, InputType.GENRE);
    }

    /**
     * Must run before populateFields, setupInsets and bindListeners, which all use these view
     * fields.
     */
    private void bindViews()
    {
        // progress layout
        bufferProgress = findViewById(R.id.editPod_pbBuffer);
        updateLayout = findViewById(R.id.editPod_llUpdateBtn);
        progressLayout = findViewById(R.id.editPod_llProgress);
        messageView = findViewById(R.id.editPod_tvMsg);

        // parent verify layout
        verifyLayout = findViewById(R.id.editPod_llVParent);

        // text inputs
        emailInput = findViewById(R.id.editPod_inAdminEmail);
        hostInput = findViewById(R.id.editPod_inHostName);
        titleInput = findViewById(R.id.editPod_inTitle);
        descInput = findViewById(R.id.editPod_inDesc);
        feedInput = findViewById(R.id.editPod_inFeed);
        webInput = findViewById(R.id.editPod_inWeb);
        phoneInput = findViewById(R.id.editPod_inPhone);
        // verified only
        podEmailInput = findViewById(R.id.editPod_inPodEmail);
        welcomeInput = findViewById(R.id.editPod_inWelcome);
        fbInput = findViewById(R.id.editPod_inFbLink);
        twitterInput = findViewById(R.id.editPod_inTwitterLink);
        instagramInput = findViewById(R.id.editPod_inInsLink);
        youtubeInput = findViewById(R.id.editPod_inYoutubeLink);
        tiktokInput = findViewById(R.id.editPod_inTikTokLink);

        // image
        iconView = findViewById(R.id.editPod_ivIcon);

        // buttons
        cancelButton = findViewById(R.id.editPod_btnCancel);
        changeIconButton = findViewById(R.id.editPod_btnChangeIcon);
        updateButton = findViewById(R.id.editPod_btnUpdate);
        undoButton = findViewById(R.id.editPod_btnUndoChange);
        testFeedButton = findViewById(R.id.editPod_btnTestFeed);

        // spinners
        genreSpinner = findViewById(R.id.editPod_spGenre);
        countrySpinner = findViewById(R.id.editPod_spCountry);
        langSpinner = findViewById(R.id.editPod_spLang);
    }

    /**
     * Copies originalPodcast into the widgets. Null optional strings become "", which matches the
     * "" that validateField uses as oldValue for a null original, so an untouched field never
     * counts as changed.
     */
    private void populateFields()
    {
        // Basic info
        emailInput.setText(originalPodcast.getEmail());
        hostInput.setText(originalPodcast.getHost());
        titleInput.setText(originalPodcast.getTitle());
        descInput.setText(originalPodcast.getDesc());

        // spinners
        langSpinner.setSelection(originalPodcast.getLang());
        // The stored genre and language ints are used directly as spinner positions, so the order
        // of the spinner entries must match the stored numbering.
        genreSpinner.setSelection(originalPodcast.getGenre());
        setupCountrySpinner();

        // links
        feedInput.setText(originalPodcast.getFeed());
        webInput.setText(originalPodcast.getWeb() != null ? originalPodcast.getWeb() : "");
        phoneInput.setText(
                originalPodcast.getPhone() != null
                        ? originalPodcast.getPhone()
                        : "");

        // Verified only
        if(originalPodcast.isVerified())
        {
            podEmailInput.setText(
                    originalPodcast.getPod_email() != null
                            ? originalPodcast.getPod_email()
                            : "");
            welcomeInput.setText(
                    originalPodcast.getMsgWelcome() != null
                            ? originalPodcast.getMsgWelcome()
                            : "");

            fbInput.setText(
                    originalPodcast.getFb() != null
                            ? originalPodcast.getFb()
                            : "");
            twitterInput.setText(
                    originalPodcast.getTw() != null
                            ? originalPodcast.getTw()
                            : "");
            instagramInput.setText(
                    originalPodcast.getIg() != null
                            ? originalPodcast.getIg()
                            : "");

            youtubeInput.setText(
                    originalPodcast.getYt() != null
                            ? originalPodcast.getYt()
                            : "");
            tiktokInput.setText(
                    originalPodcast.getTk() != null
                            ? originalPodcast.getTk()
                            : "");
        }
        else
        {
            // hide verified layouts
            verifyLayout.setVisibility(View.GONE);
            // Each input is hidden as well as the parent layout.
            podEmailInput.setVisibility(View.GONE);
            welcomeInput.setVisibility(View.GONE);

            fbInput.setVisibility(View.GONE);
            twitterInput.setVisibility(View.GONE);
            instagramInput.setVisibility(View.GONE);

            youtubeInput.setVisibility(View.GONE);
            tiktokInput.setVisibility(View.GONE);
        }

        // image
        loadIcon(false);
    }

    /**
     * Builds the country list from every available locale's display country, in the device
     * language. It skips empty names and duplicates, so en_US and es_US add a single "United
     * States". The list is sorted case-insensitively, and the stored country is preselected when
     * its name is present. If it is not present, the spinner stays on its first entry.
     */
    private void setupCountrySpinner()
    {
        // get countries available
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList countryList = new ArrayList();
        for (Locale l : locales)
        {
            String country = l.getDisplayCountry();
            // contains() scans the whole list, which keeps each name once at the cost of a linear
            // check per locale.
            if (country.length() > 0 && !countryList.contains(country))
            {
                countryList.add(country);
            }
        }

        // The stored code is turned into a name so it can be matched against the display names;
        // validateField converts the selected name back with AppUtils.getCountryCode.
        String assignedCountry = AppUtils.getCountryName(originalPodcast.getCountry());

        // sort alphabetically
        Collections.sort(countryList, String.CASE_INSENSITIVE_ORDER);

        ArrayAdapter spinnerAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                countryList);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countrySpinner.setAdapter(spinnerAdapter);

        // set already selected
        if(countryList.contains(assignedCountry))
        {
            int spinnerPosition = countryList.indexOf(assignedCountry);
            countrySpinner.setSelection(spinnerPosition);
        }
    }

    /**
     * Precondition: the intent must carry a "podcast" parcelable and an "id" string.
     * populateFields, validateField and initDatabaseRef read originalPodcast and podcastId without
     * a null check. When no "userId" extra is present, the session check runs and the Firebase
     * Auth uid is used instead.
     */
    private void readIntent()
    {
        Intent intent = getIntent();
        originalPodcast = (Podcast) intent.getParcelableExtra("podcast");
        if(originalPodcast!=null)
            editedPodcast = originalPodcast.copyPodcast();
        podcastId = intent.getStringExtra("id");
        userId = intent.getStringExtra("userId");
        if(userId==null)
            AppUtils.checkUserSession(this);
        // FirebaseAuth.getUid() returns null when no user is signed in, so userId can still be
        // null after this line.
        if(userId==null)
            userId = FirebaseAuth.getInstance().getUid();
    }

    /**
     * Opens a single-image gallery with a camera option and GIF allowed but WebP excluded. Other
     * images go through a UCrop step, and the chosen file is copied into the app sandbox. The
     * result sets iconUri, previews it, and marks IMG as changed: a local path never equals the
     * stored icon URL or the "" used for no icon, so IMG is always counted as changed.
     */
    private void openImagePicker()
    {
        PictureSelector
                .create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(PickerConfig.createImageEngine())
                .setMaxSelectNum(1)
                .isOriginalControl(true)
                .isDisplayCamera(true)
                .isPreviewImage(true)
                .isGif(true)
                .isWebp(false)
                .isDirectReturnSingle(true)
                .setCropEngine((fragment, input, output, dataSource, requestCode) ->
                {
                    // Crops from the picker's input URI to its output URI. The Glide engine loads
                    // previews by string path inside the crop screen.
                    UCrop uCrop = UCrop
                            .of(input, output, dataSource);
                    uCrop.setImageEngine(new UCropImageEngine() {
                        @Override
                        public void loadImage(Context context, @Nullable String s, ImageView view)
                        {
                            Glide
                                    .with(context)
                                    .load(s)
                                    .into(view);
                        }

                        @Override
                        public void loadImage(Context context, @Nullable Uri uri, int i, int i1, UCropImageEngine.OnCallbackListener callback) {

                        }
                    });

                    UCrop.Options options = new UCrop.Options();

                    options.setHideBottomControls(true);
                    // Along with setSkipCropMimeType below, this keeps animated GIF and WebP files
                    // out of cropping.
                    options.isForbidCropGifWebp(true);

                    uCrop.withOptions(options);
                    // The crop screen is started only while the picker fragment is attached to an
                    // activity; otherwise no crop starts.
                    if(fragment.getActivity() != null)
                        uCrop.start(fragment.getActivity(), fragment, requestCode);
                })
                .setSkipCropMimeType(PictureMimeType.ofGIF(), PictureMimeType.ofWEBP())
                .setSandboxFileEngine((context, path, mime, transform) -> {
                    // Copies the picked file into the app's private storage and passes the new
                    // path back through transform; a null callback skips the copy.
                    if (transform != null) {
                        transform.onCallback(path, SandboxTransformUtils.copyPathToSandbox(context, path, mime));
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>()
                {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result)
                    {
                        // An empty result, such as nothing picked, leaves the current icon and
                        // iconUri untouched.
                        if(result.size() > 0)
                        {
                            LocalMedia file = result.get(0);
                            // A file with getSize() of 0 or less is rejected with a toast, and iconUri
                            // and IMG are left as they were.
                            if(file.getSize() > 0)
                            {
                                // Takes the cropped path when the image was cropped, otherwise the first non-empty of getRealPath() and getCompressPath(), otherwise getPath().
                                String filePath = file.isCut() && file.getCutPath() != null && !file.getCutPath().isEmpty()
                                        ? file.getCutPath()
                                        : file.getRealPath() != null && !file.getRealPath().isEmpty()
                                        ? file.getRealPath()
                                        : (file.getCompressPath() != null && !file.getCompressPath().isEmpty())
                                        ? file.getCompressPath()
                                        : file.getPath();

                                // get URI for database
                                iconUri = Uri.fromFile(new File(filePath));

                                // Previews the local file at once; nothing is uploaded until
                                // saveChanges runs.
                                Glide
                                        .with(PodEditActivity.this)
                                        .load(iconUri)
                                        .into(iconView);

                                // call field validation
                                validateField(
                                        InputType.IMG,
                                        filePath);

                                // show undo button
                                undoButton.setVisibility(View.VISIBLE);
                            }
                            else
                                Toast.makeText(PodEditActivity.this, getString(R.string.error_image), Toast.LENGTH_SHORT).show();

                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Creates one ExoPlayer on first use and attaches a listener that keeps the test button's
     * icon, label and spinner in step with playback. Later calls reuse that player and only swap
     * the media item. releasePlayer sets player back to null, so the next call builds a fresh one.
     */
    private void playFeed(String feedUrl)
    {
        if(player==null)
        {
            player = new ExoPlayer
                    .Builder(this)
                    .build();

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // 2: buffering
                    if(playbackState==2)
                    {
                        testFeedButton
                                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        null,
                                        null,
                                        AppCompatResources.getDrawable(PodEditActivity.this, R.drawable.ic_stop_dark_24),
                                        null);

                        testFeedButton.setText(getString(R.string.searching));

                        bufferProgress.setVisibility(View.VISIBLE);
                    }
                    // 4: ended
                    else if(playbackState==4)
                    {
                        testFeedButton
                                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        null,
                                        null,
                                        AppCompatResources.getDrawable(PodEditActivity.this, R.drawable.ic_play_arrow),
                                        null);
                        testFeedButton.setText(getString(R.string.test_podcast_feed));
                        bufferProgress.setVisibility(View.GONE);
                    }
                    // 3: ready
                    else if(playbackState==3)
                    {
                        testFeedButton
                                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        null,
                                        null,
                                        AppCompatResources.getDrawable(PodEditActivity.this, R.drawable.ic_stop_dark_24),
                                        null);
                        testFeedButton.setText(getString(R.string.stop));
                        bufferProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if(isPlaying)
                    {
                        testFeedButton
                                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        null,
                                        null,
                                        AppCompatResources.getDrawable(PodEditActivity.this, R.drawable.ic_stop_dark_24),
                                        null);
                        testFeedButton.setText(getString(R.string.stop));
                    }
                    else
                    {
                        testFeedButton
                                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        null,
                                        null,
                                        AppCompatResources.getDrawable(PodEditActivity.this, R.drawable.ic_play_arrow),
                                        null);
                        testFeedButton.setText(getString(R.string.test_podcast_feed));
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    testFeedButton
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                    null,
                                    null,
                                    AppCompatResources.getDrawable(PodEditActivity.this, R.drawable.ic_play_arrow),
                                    null);
                    testFeedButton.setText(getString(R.string.test_podcast_feed));
                    bufferProgress.setVisibility(View.GONE);
                }
            });
        }
        // setMediaItem replaces whatever was loaded, prepare starts loading it, and
        // setPlayWhenReady(true) starts playback as soon as enough is buffered. This lets a
        // changed feed URL replace the previous audio.
        MediaItem item = MediaItem.fromUri(Uri.parse(feedUrl));
        player.setMediaItem(item);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Records the URL before checking it, so lastFeedUrl always reflects the latest attempt. It
     * then parses the feed as RSS in the background and plays the audio of the first article that
     * has one. The result is dropped, and only the spinner hidden, when the activity is below
     * STARTED. This keeps a late parse from recreating a player that onStop has released.
     */
    private void testFeed(String feedUrl)
    {
        lastFeedUrl = feedUrl;
        if(feedUrl!=null && !feedUrl.isEmpty())
        {
            // show loading icon
            bufferProgress.setVisibility(View.VISIBLE);

            // get feed
            Parser rssClient = new Parser.Builder().build();
            rssClient.onFinish(new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(Channel rss) {
                    // Both callbacks hop to the main thread with runOnUiThread, because they touch
                    // views and the player whatever thread the parser calls back on.
                    runOnUiThread(
                            () -> {
                                // play the first item of the feed
                                if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                                    bufferProgress.setVisibility(View.GONE);
                                else if(rss.getArticles().size() > 0
                                        && rss.getArticles().get(0).getAudio() != null)
                                    playFeed(rss.getArticles().get(0).getAudio());
                                else
                                    bufferProgress.setVisibility(View.GONE);
                            });
                }
                @Override
                public void onError(@NonNull Exception e) {
                    runOnUiThread(() -> bufferProgress.setVisibility(View.GONE));
                }
            });
            rssClient.execute(feedUrl);
        }
    }

    /**
     * Re-enables the update button that saveChanges disabled, and picks the image-upload or
     * info-update message from the flag.
     */
    private void showUpdateError(boolean uploadingImage)
    {
        updateButton.setEnabled(true);
        Toast.makeText(
                this,
                getString(uploadingImage ? R.string.error_uploading_image : R.string.error_info_update),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Pausing keeps the media loaded, so onTestClick can resume the same feed without fetching it
     * again.
     */
    private void pausePlayer()
    {
        if(player != null)
            player.setPlayWhenReady(false);
    }

    private void onUploadProgress(UploadTask.TaskSnapshot taskSnapshot)
    {
        // Percentage from the two snapshot values, e.g. 512 and 2048 give 25.0, shown as "25%".
        // The int cast truncates, so 99.9 shows 99. If getTotalByteCount() is 0, the double division gives
        // Infinity or NaN, which cast to Integer.MAX_VALUE or 0.
        double progress =
                (100.0 * taskSnapshot.getBytesTransferred()
                        / taskSnapshot.getTotalByteCount());
        messageView.setText(getString(R.string.uploading_image) + (int) progress + "%");
    }

    /**
     * Opens the picker when access is already granted; otherwise it requests permissionName, and
     * onPermissionResult opens the picker after a grant.
     */
    private void onIconClick(View v)
    {
        if(hasStoragePermission)
            openImagePicker();
        else
            permissionLauncher.launch(permissionName);
    }

    /**
     * Same flow as tapping the icon itself.
     */
    private void onChangeIconClick(View v)
    {
        if(hasStoragePermission)
            openImagePicker();
        else
            permissionLauncher.launch(permissionName);
    }

    /**
     * A grant sets the flag so later taps open the picker directly. A denial only shows a long
     * toast and does not ask again until the next tap.
     */
    private void onPermissionResult(Boolean isGranted)
    {
        if(isGranted)
        {
            // indicates that is granted
            hasStoragePermission = true;

            openImagePicker();
        }
        else
            Toast.makeText(this, getString(R.string.perm_read), Toast.LENGTH_LONG).show();
    }

    /**
     * checks if the image permission is granted: READ_MEDIA_IMAGES on API 33 and newer,
     * WRITE_EXTERNAL_STORAGE on older versions
     * */
    private void checkStoragePermission()
    {
        // check if has storage permission
        permissionName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Only reads the current grant; the request itself is made from the icon click handlers.
        hasStoragePermission = ContextCompat.checkSelfPermission(this, permissionName)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * control update fields canges and input texts changes
     * */
    private void validateField(InputType field, String inputValue)
    {
        // check if there is errors
        boolean hasError = false;

        // podcast and editedPodcast name the same object; both are used below to write accepted
        // values.
        Podcast podcast = editedPodcast;
        // Starts as "", so a null original value compares equal to empty input. For example, a
        // null web and an empty web input leave WEB unchanged.
        String oldValue = "";

        switch (field)
        {
            case ADMIN_EMAIL:
                oldValue = originalPodcast.getEmail() != null ? originalPodcast.getEmail() : oldValue;

                if(!inputValue.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(inputValue).matches())
                    editedPodcast.setEmail(inputValue);
                else
                {
                    hasError = true;
                    emailInput.setError(getString(R.string.error_email));
                }
                break;

            case HOST_NAME:
                oldValue = originalPodcast.getHost() != null ? originalPodcast.getHost() : oldValue;

                // A host name must be non-empty and pass AppUtils.isValidName before it is stored.
                if(!inputValue.isEmpty() && AppUtils.isValidName(inputValue))
                    podcast.setHost(inputValue);
                else
                {
                    hasError = true;
                    hostInput.setError(getString(R.string.error_name));
                }
                break;

            case TITLE:
                oldValue = originalPodcast.getTitle() != null ? originalPodcast.getTitle() : oldValue;

                if(inputValue.isEmpty())
                {
                    hasError = true;
                    titleInput.setError(getString(R.string.error_title));
                }
                else
                {
                    // if doesnt have errors
                    podcast.setTitle(inputValue);
                    // A lower-case copy is stored next to the title, using the device's default
                    // locale for the conversion.
                    podcast.setLcTitle(inputValue.toLowerCase());
                }
                break;
            case DESC:
                oldValue = originalPodcast.getDesc() != null ? originalPodcast.getDesc() : oldValue;

                if(inputValue.isEmpty())
                {
                    hasError = true;
                    descInput.setError(getString(R.string.error_desc_empty));
                }
                else
                    podcast.setDesc(inputValue);
                break;
            // The stored value is the spinner position, while the comparison uses names: the text
            // from bindSpinner against the name AppUtils returns for the original index.
            case GENRE:

                oldValue = AppUtils.getGenreName(this, originalPodcast.getGenre());

                podcast.setGenre(genreSpinner.getSelectedItemPosition());
                break;

            case LANG:

                oldValue = AppUtils.getLanguageName(this, originalPodcast.getLang());

                podcast.setLang(langSpinner.getSelectedItemPosition());
                break;
            case COUNTRY:

                oldValue = originalPodcast.getCountry() != null ? AppUtils.getCountryName(originalPodcast.getCountry()) : oldValue;

                // Converts the selected display name back to a code; getSelectedItem is non-null
                // here because the adapter list was filled in setupCountrySpinner.
                podcast.setCountry(AppUtils.getCountryCode(countrySpinner.getSelectedItem().toString()));
                break;
            case FEED:

                oldValue = originalPodcast.getFeed() != null ? originalPodcast.getFeed() : oldValue;

                // An empty feed is rejected and never stored, so editedPodcast keeps the last
                // non-empty feed that was typed.
                if(inputValue.isEmpty())
                {
                    hasError = true;
                    feedInput.setError(getString(R.string.error_empty));
                }
                else
                    podcast.setFeed(inputValue);
                break;
            case WEB:

                oldValue = originalPodcast.getWeb() != null ? originalPodcast.getWeb() : oldValue;

                // an empty value is stored as null
                       podcast.setWeb(!inputValue.isEmpty() ? inputValue : null);
                break;

            case PHONE:

                oldValue = originalPodcast.getPhone() != null ? originalPodcast.getPhone() : oldValue;

                // The phone, like the other optional fields below, has no format check; empty
                // input is stored as null.
                podcast.setPhone(!inputValue.isEmpty() ? inputValue : null);
                break;

            // Nothing is written to editedPodcast for IMG; the icon URL is only set in uploadIcon
            // after a successful upload.
            case IMG:
                // inputValue is image path
                oldValue = originalPodcast.getIcon() != null ? originalPodcast.getIcon() : oldValue;
                break;
            case POD_EMAIL:

                oldValue = originalPodcast.getPod_email() != null ? originalPodcast.getPod_email() : oldValue;

                // Unlike the admin email, the value is stored before it is checked, so an invalid
                // address sits in editedPodcast. The entry in errorFields is what keeps it from
                // being saved. An empty value is allowed and stored as null.
                podcast.setPod_email(!inputValue.isEmpty() ? inputValue : null);

                if(!inputValue.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(inputValue).matches())
                {
                    hasError = true;
                    podEmailInput.setError(getString(R.string.error_email));
                }
                break;

            case MSG:

                oldValue = originalPodcast.getMsgWelcome() != null ? originalPodcast.getMsgWelcome() : oldValue;

                podcast.setMsgWelcome(!inputValue.isEmpty() ? inputValue : null);
                break;
            case FB:

                oldValue = originalPodcast.getFb() != null ? originalPodcast.getFb() : oldValue;

                podcast.setFb(!inputValue.isEmpty() ? inputValue : null);
                break;
            case TW:

                oldValue = originalPodcast.getTw() != null ? originalPodcast.getTw() : oldValue;

                podcast.setTw(!inputValue.isEmpty() ? inputValue : null);
                break;
            case IG:

                oldValue = originalPodcast.getIg() != null ? originalPodcast.getIg() : oldValue;

                podcast.setIg(!inputValue.isEmpty() ? inputValue : null);
                break;
            case YT:

                oldValue = originalPodcast.getYt() != null ? originalPodcast.getYt() : oldValue;

                podcast.setYt(!inputValue.isEmpty() ? inputValue : null);
                break;
            case TK:

                oldValue = originalPodcast.getTk() != null ? originalPodcast.getTk() : oldValue;

                podcast.setTk(!inputValue.isEmpty() ? inputValue : null);
                break;
        }

        // if does not match add to changed fields
        if(!oldValue.equals(inputValue))
        {
            // add field to changed if isnt already on it
            if(!changedFields.contains(field))
                changedFields.add(field);
        }
        else
            // remove field if it matches
            changedFields.remove(field);

        // The two lists are updated independently, so a field can be both changed and rejected;
        // for example, clearing a title that was "X". After this, the update button is enabled
        // only when at least one field differs and none is rejected. A changed title together with
        // an invalid admin email leaves it disabled, and undoing every change disables it.
        if(hasError)
        {
            // add to errors fields
            if(!errorFields.contains(field))
                errorFields.add(field);
        }
        else
            // remove from errors fields
            errorFields.remove(field);

        // check if exists some change
        if(changedFields.size() > 0)
        {
            // if not has errors
            if(errorFields.size() == 0)
            {
                // check if dont is enabled
                if(!updateButton.isEnabled())
                    updateButton.setEnabled(true);
            }
            // if has errors
            else
                updateButton.setEnabled(false);
        }
        // its empty (has all info already saved)
        else if(updateButton.isEnabled())
            updateButton.setEnabled(false);
    }

    /**
     * The first back press with the keyboard open only closes the keyboard. When this screen is
     * the task's only activity, it opens DrawerActivity with CLEAR_TOP and finishes, so back
     * returns to the main screen instead of leaving the app.
     */
    @Override
    public void onBackPressed()
    {
        // hide the keyboard first if it is visible
        if(keyboardVisible)
        {
            AppUtils.hideKeyboard(this);
        }
        else if(isTaskRoot())
        {
            Intent intent = new Intent(this, DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else
            super.onBackPressed();
    }

    /**
     * Restores the saved icon and clears the pending pick through loadIcon(true).
     */
    private void onUndoClick(View view)
    {
        loadIcon(true);
    }

    /**
     * Behaves exactly like back, so with the keyboard open the first tap only closes the keyboard.
     */
    private void onCancelClick(View view)
    {
        onBackPressed();
    }

    private void onUpdateClick(View view)
    {
        saveChanges();
    }

    /**
     * Drives the test button as a toggle. With no player it loads the feed. While playback is
     * requested, it pauses for the same URL and reloads for a changed one. While paused, it
     * resumes for the same URL and reloads otherwise. Because validateField never stores an empty
     * feed, the shake animation only runs when the stored feed itself is empty.
     */
    private void onTestClick(View view)
    {
        if(editedPodcast.getFeed().isEmpty())
        {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(feedInput);
        }
        else if(player==null)
        {
            testFeed(editedPodcast.getFeed());
        }
        else if(player.getPlayWhenReady())
        {
            if(editedPodcast.getFeed().equals(lastFeedUrl))
                pausePlayer();
            else
            {
                testFeed(editedPodcast.getFeed());
            }
        }
        else if(editedPodcast.getFeed().equals(lastFeedUrl))
            player.setPlayWhenReady(true);
        else
            testFeed(editedPodcast.getFeed());
    }

    /**
     * Stops test playback and shows progress first. If any field is rejected, it shows a toast and
     * restores the buttons. Otherwise it disables the update button, so another tap cannot start a
     * second save, and uploads the icon first when one is pending. uploadIcon continues into
     * updateInfo itself.
     */
    private void saveChanges()
    {
        pausePlayer();

        // change views
        progressLayout.setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);

        // if has errors = dont update
        if(errorFields.size() > 0)
        {
            Toast.makeText(this, getString(R.string.check_errors), Toast.LENGTH_LONG).show();
            progressLayout.setVisibility(View.GONE);
            updateLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            updateButton.setEnabled(false);

            if(iconUri!=null)
                uploadIcon();
            else
                updateInfo();
        }
    }

    /**
     * Setting player to null makes playFeed build a new instance, and makes onTestClick treat the
     * feed as not loaded.
     */
    private void releasePlayer()
    {
        if(player != null)
        {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Tracks whether the keyboard is visible for onBackPressed. The insets passed to child views
     * keep only the bottom system-bar inset, with left, top and right set to 0.
     */
    private void setupInsets()
    {
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),
                new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View view,
                                                    WindowInsetsCompat insets) {
                         boolean isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
                        if (isKeyboardVisible) {
                            keyboardVisible = true;
                        } else if(!insets.isVisible(WindowInsetsCompat.Type.ime())){
                            keyboardVisible = false;
                        }
                        return insets.replaceSystemWindowInsets(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                    }
                });

    }

    /**
     * The call order matters. The permission state and intent are read first. Views are bound
     * before populateFields uses them, and initDatabaseRef needs originalPodcast and podcastId
     * from readIntent. Listeners come last, so filling the inputs triggers no validation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pod_edit);
        // Forces the window to fill the screen in both directions, whatever size the theme would
        // give it.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // check if storage permission is posible
        checkStoragePermission();
        // read intent parameters
        readIntent();
        // bind views
        bindViews();
        // setup insets
        setupInsets();
        // populate all fields
        populateFields();
        // set DB reference
        initDatabaseRef();
        // set listeners to all components
        bindListeners();
    }

    /**
     * A verified podcast is written to podcast/<podcastId>. Any other podcast is written under
     * verify/podcast/<podcastId>, so its edits go to that separate node.
     */
    private void initDatabaseRef()
    {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        if(originalPodcast.isVerified())
            databaseRef = firebaseDatabase
                    .getReference()
                    .child("podcast")
                    .child(podcastId);
        else
            databaseRef = firebaseDatabase
                    .getReference()
                    .child("verify")
                    .child("podcast")
                    .child(podcastId);
    }

    /**
     * Releases the player whenever the screen stops, so the test audio does not keep playing in
     * the background. testFeed's lifecycle check keeps a late feed result from starting a new
     * player.
     */
    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }
}
