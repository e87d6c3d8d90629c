/*
 * Finds the radio named by the intent, first among the pending radios and then among the verified
 * stations, turns away a user whose id differs from the radio's admin id, and fills the form from
 * what it finds. Saving is a chain of asynchronous steps, each started only by the success of the
 * one before: unique name, unique stream, logo upload, banner upload, then the database write. A
 * failing step stops the chain, and showErrorDialog hides the progress and re-enables the button.
 * infoRef remembers which of the two places held the radio, so the write goes back to that place.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Map;

/**
 * The editor of the user's own radio. A radio waiting for staff lives under verify/radio/{id}/info,
 * a verified one under Radio Stations/{id}/info; the screen edits whichever holds the radio.
 * Callers pass the whole ChatRadios under "chatRadios" (Splash link, Discover edit button) or the
 * radio's id under "RadioId" (My radios).
 */
public class EditRadioActivity extends AppCompatActivity {
    DatabaseReference rootRef;
    /**
     * Set only when the radio has been found and accepted; onSaveClick's check on radio keeps
     * saving from running before that.
     */
    DatabaseReference infoRef;
    EditText radioNameInput;
    EditText radioDescriptionInput;
    EditText radioStreamInput;
    EditText sloganInput;
    EditText phoneInput;
    EditText emailInput;
    EditText websiteInput;
    ImageView imgProfile;
    ImageView ivRadioBanner;
    Button saveButton;
    LinearLayout uploadingLayout;
    TextView statusText;
    /**
     * Images picked in this session; null means the stored image is kept, and uploadImage skips
     * that step.
     */
    Uri profileUri;
    Uri bannerUri;
    /**
     * The loaded radio; uploads replace its image URLs before saveRadio reads them.
     */
    private ChatRadios radio;
    private String radioId;
    private String userID;
    /**
     * Which image the next pick is for. Both buttons share one launcher and one callback, so it is
     * set just before launching.
     */
    private boolean pictureProfile;
    private ActivityResultLauncher<String> imagePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_radio);

        Toolbar toolbar = findViewById(R.id.editRadio_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edit_radio));
        }
        statusText = findViewById(R.id.editRadio_tvStream);
        radioNameInput = findViewById(R.id.editRadio_etName);
        sloganInput = findViewById(R.id.editRadio_etSlogan);
        radioDescriptionInput = findViewById(R.id.editRadio_etDescription);
        radioStreamInput = findViewById(R.id.editRadio_etStream);
        emailInput = findViewById(R.id.editRadio_etEmail);
        phoneInput = findViewById(R.id.editRadio_etPhone);
        websiteInput = findViewById(R.id.editRadio_etWebsite);
        imgProfile = findViewById(R.id.editRadio_ivLogo);
        ivRadioBanner = findViewById(R.id.editRadio_ivBanner);
        saveButton = findViewById(R.id.editRadio_btnSave);
        uploadingLayout = findViewById(R.id.editRadio_llUploading);

        userID = AppUtils.getUserId(this);
        rootRef = FirebaseDatabase.getInstance().getReference();

        Intent intent = getIntent();
        ChatRadios chatRadios = intent.getParcelableExtra("chatRadios");
        // Three extras are tried in order: the ChatRadios parcel, then "RadioId", then "radioId";
        // with none of them the screen closes at once.
        if (chatRadios != null)
            radioId = chatRadios.getRadio_ID();
        else if (intent.getStringExtra("RadioId") != null)
            radioId = intent.getStringExtra("RadioId");
        else
            radioId = intent.getStringExtra("radioId");
        if (radioId == null) {
            finish();
            return;
        }

        // Registered in onCreate because the result API requires registration before the activity
        // starts; a cancelled pick delivers null and changes nothing.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri == null) return;
            if (pictureProfile) {
                profileUri = uri;
                Glide.with(this).load(uri).circleCrop().into(imgProfile);
            } else {
                bannerUri = uri;
                Glide.with(this).load(uri).into(ivRadioBanner);
            }
        });
        findViewById(R.id.editRadio_btnLogo).setOnClickListener(v -> pickImage(true));
        findViewById(R.id.editRadio_btnBanner).setOnClickListener(v -> pickImage(false));
        saveButton.setOnClickListener(v -> onSaveClick());

        // A radio still waiting for staff is read from verify/radio; otherwise from Radio Stations
        loadRadio(rootRef.child("verify").child("radio").child(radioId).child("info"), false);
    }

    /**
     * verified says which place ref points at: false for verify/radio, true for Radio Stations,
     * and showRadio shows the matching status.
     */
    private void loadRadio(final DatabaseReference ref, final boolean verified) {
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ChatRadios found = dataSnapshot.exists() ? dataSnapshot.getValue(ChatRadios.class) : null;
                // A miss among the pending radios leads to exactly one more read under Radio
                // Stations; a miss there too ends the screen with the error toast.
                if (found == null && !verified) {
                    loadRadio(rootRef.child("Radio Stations").child(radioId).child("info"), true);
                } else if (found == null || (found.getAdmin_ID() != null && !found.getAdmin_ID().equals(userID))) {
                    // Only the radio's creator may edit it
                    Toast.makeText(EditRadioActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    infoRef = ref;
                    radio = found;
                    // The id comes from the key used to find the radio, so it is right even if the
                    // stored info holds no id.
                    radio.setRadio_ID(radioId);
                    showRadio(verified);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(EditRadioActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void showRadio(boolean verified) {
        // The status line shows whether the radio was found among the verified stations or the
        // pending ones.
        statusText.setText(verified ? R.string.radio_verified : R.string.radio_pending);
        radioNameInput.setText(radio.getRadio_Name());
        sloganInput.setText(radio.getRadio_Slogan());
        radioDescriptionInput.setText(radio.getRadio_Description());
        radioStreamInput.setText(radio.getRadio_Stream());
        emailInput.setText(radio.getRadio_email());
        phoneInput.setText(radio.getPhone_no());
        websiteInput.setText(radio.getWebsite());
        // Stored images load only when a URL is present; a null leaves the view as the layout
        // draws it.
        if (radio.getRadio_image() != null)
            Glide.with(this).load(radio.getRadio_image()).circleCrop().into(imgProfile);
        if (radio.getBanner() != null)
            Glide.with(this).load(radio.getBanner()).into(ivRadioBanner);
    }

    private void pickImage(boolean pictureProfile) {
        this.pictureProfile = pictureProfile;
        imagePicker.launch("image/*");
    }

    private void onSaveClick() {
        // Nothing can be saved until loadRadio has accepted a radio.
        if (radio == null) return;
        final String radioName = radioNameInput.getText().toString().trim();
        final String description = radioDescriptionInput.getText().toString().trim();
        final String stream = radioStreamInput.getText().toString().trim();
        final String email = emailInput.getText().toString().trim();
        // Name, description, stream and e-mail are required; slogan, phone and website may be left
        // empty.
        if (radioName.isEmpty() || description.isEmpty() || stream.isEmpty() || email.isEmpty()) {
            Toast toast = Toast.makeText(this, getString(R.string.PleaseEnterAllInformation), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // The button stays off and the progress stays shown until the final toast or
        // showErrorDialog, which is the only path that turns them back.
        saveButton.setEnabled(false);
        uploadingLayout.setVisibility(View.VISIBLE);
        // Name and stream stay unique among the stations, as when the radio was created
        checkUnique("info/radio_Name", radioName, "name_error",
                () -> checkUnique("info/radio_Stream", stream, "stream_error",
                        () -> uploadImage(profileUri, "Logo", "radio_image",
                                () -> uploadImage(bannerUri, "Banner", "banner",
                                        () -> saveRadio(radioName, description, stream, email)))));
    }

    /**
     * Queries Radio Stations for children whose field equals value. A match under any key other
     * than this radio's stops the chain with the given error, while a match on the radio itself
     * passes, so keeping the current name is allowed. Example: renaming to a name that another
     * station's info holds shows name_error.
     */
    private void checkUnique(String field, String value, final String error, final Runnable next) {
        rootRef.child("Radio Stations").orderByChild(field).equalTo(value)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot station : dataSnapshot.getChildren()) {
                            if (!radioId.equals(station.getKey())) {
                                showErrorDialog(error);
                                return;
                            }
                        }
                        next.run();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled query counts as a clash, so the save stops.
                        showErrorDialog(error);
                    }
                });
    }

    // Stores a newly picked image where the radio's images live and keeps its URL in the radio
    private void uploadImage(Uri uri, String name, final String field, final Runnable next) {
        // No new image for this slot: go straight to the next step.
        if (uri == null) {
            next.run();
            return;
        }
        // Storage path Radio Stations/{radioId}/Logo or /Banner; a new upload replaces whatever
        // file is already stored under that name.
        final StorageReference ref = FirebaseStorage.getInstance().getReference()
                .child("Radio Stations").child(radioId).child(name);
        // Upload first, then fetch the file's download URL; only that URL is kept on the radio
        // object, for saveRadio to write.
        ref.putFile(uri)
                .onSuccessTask(snapshot -> ref.getDownloadUrl())
                .addOnSuccessListener(url -> {
                    // Only the field name "banner" sets the banner; any other value sets the logo.
                    if (field.equals("banner")) radio.setBanner(url.toString());
                    else radio.setRadio_image(url.toString());
                    next.run();
                })
                .addOnFailureListener(e -> showErrorDialog("upload_error"));
    }

    /**
     * The info map holds only these keys, so updateChildren leaves every other child of the info
     * node as it was, including the admin id.
     */
    private void saveRadio(String radioName, String description, String stream, String email) {
        String slogan = sloganInput.getText().toString().trim();
        Map<String, Object> info = new HashMap<>();
        info.put("radio_Name", radioName);
        info.put("lowCaseName", radioName.toLowerCase());
        info.put("radio_Description", description);
        info.put("radio_Stream", stream);
        info.put("radio_Slogan", slogan);
        info.put("radio_email", email);
        info.put("phone_no", phoneInput.getText().toString().trim());
        info.put("website", websiteInput.getText().toString().trim());
        // The image URLs are the stored ones unless an upload in this save replaced them; a null
        // value here removes that child in the write.
        info.put("radio_image", radio.getRadio_image());
        info.put("banner", radio.getBanner());

        // The user's list of radios shows the name, slogan and images too
        Map<String, Object> myRadio = new HashMap<>();
        myRadio.put("radio_Name", radioName);
        myRadio.put("radio_Slogan", slogan);
        myRadio.put("radio_image", radio.getRadio_image());
        myRadio.put("banner", radio.getBanner());

        // The My_Radios update runs only after the info write succeeds; a failure in either shows
        // the generic error, and a failure in the second leaves the info already saved.
        infoRef.updateChildren(info)
                .onSuccessTask(unused -> rootRef.child("Users").child(userID).child("My_Radios")
                        .child(radioId).updateChildren(myRadio))
                .addOnSuccessListener(unused -> {
                    Toast.makeText(this, getString(R.string.radio_saved), Toast.LENGTH_SHORT).show();
                    finish();
                })
                .addOnFailureListener(e -> showErrorDialog("upload_error"));
    }

    /**
     * Undoes the busy state before showing the dialog; an error key other than name_error or
     * stream_error gets the generic message.
     */
    final void showErrorDialog(String error) {
        uploadingLayout.setVisibility(View.GONE);
        saveButton.setEnabled(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_creating_radio);
        if (error.equals("name_error"))
            builder.setMessage(R.string.error_rename_station);
        else if (error.equals("stream_error"))
            builder.setMessage(R.string.error_change_stream);
        else
            builder.setMessage(R.string.error_message);
        builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
