/*
 * Lets a user set a group's link policy and screenshot blocking. onCreate reads the group and user
 * ids from the intent and loads the stored link policy from allowLink/<groupId> into the radio
 * group. Only after that load does it install change listeners. A radio change writes the checked
 * button's position back to that same node. A switch change is passed to MyUploadService along
 * with the path of the group's screenBlock flag.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Objects;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

public class ChatRulesActivity extends AppCompatActivity {
    private RadioGroup radioGroupLinks;
    private SwitchCompat blockScreenshotSwitch;
    /**
     * Points at allowLink/<groupId>. It is set in loadLinkPolicy and written by savePolicy, which
     * can only be reached after that point.
     */
    private DatabaseReference databaseRef;
    private String groupId, userId;
    private void readIntentExtras(){
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        // finish() only schedules closing, so onCreate checks groupId again and returns before
        // binding views.
        if(groupId == null)
            finish();
        userId = intent.getStringExtra("userId");
        // The user id falls back from the intent extra to the saved id, then to the Firebase Auth
        // uid, which is null when nobody is signed in.
        if(userId == null){
            userId = AppUtils.getSavedUserId(this);
            if(userId == null) {
                userId = FirebaseAuth.getInstance().getUid();
            }
        }
    }
    private void loadLinkPolicy(){
        databaseRef = FirebaseDatabase.getInstance().getReference().child("allowLink").child(groupId);
        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node reads as 1. Example: a stored 0 checks chatRules_rbBlockEveryone,
                // 1 or no node checks chatRules_rbExceptAdminDj, and 2 or any other number checks
                // chatRules_rbAllow.
                long value = snapshot.exists() && snapshot.getValue() != null ? (long) snapshot.getValue() : 1;
                int viewId = value == 0L ?
                        R.id.chatRules_rbBlockEveryone : value == 1L ?
                        R.id.chatRules_rbExceptAdminDj : R.id.chatRules_rbAllow;
                radioGroupLinks.check(viewId);
                // Listeners are attached after check() so that this programmatic selection does
                // not fire savePolicy and write the value back.
                setupListeners();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(ChatRulesActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                // Editing is still enabled after a read error, with no button checked by this
                // code.
                setupListeners();
            }
        });
    }
    private void setupListeners(){
        radioGroupLinks.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                View cb = radioGroup.findViewById(i);
                // Writes the button's position among the group's children, not its view id, so the
                // stored number follows the layout order of the buttons.
                int index = radioGroup.indexOfChild(cb);
                savePolicy(index);
            }
        });
        blockScreenshotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Example: groupId g1 gives the path Radio Stations/g1/info/screenBlock.
                String dataPath = "Radio Stations/"+groupId+"/info/screenBlock";
                startService(new Intent(ChatRulesActivity.this, MyUploadService.class)
                        .putExtra("uploadType", "screenBlock")
                        .putExtra("dataPath", dataPath)
                        .putExtra("isChecked", isChecked)
                        .setAction("action_upload"));
            }
        });
    }
    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.chatRules_toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }
    }
    private void bindViews(){
        radioGroupLinks = findViewById(R.id.chatRules_rgLinks);
        blockScreenshotSwitch = findViewById(R.id.chatRules_swBlockScreenshot);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_rules);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setupToolbar();
        readIntentExtras();
        if(groupId == null)
            return;
        bindViews();
        loadLinkPolicy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onPolicyUpdated(Void unused) {
        Toast.makeText(this, getString(R.string.updated_successfully), Toast.LENGTH_SHORT).show();
    }

    private void savePolicy(int index) {
        // Only a successful write shows the confirmation toast; a failed write shows nothing.
        databaseRef.setValue(index).addOnSuccessListener(this::onPolicyUpdated);
    }
}
