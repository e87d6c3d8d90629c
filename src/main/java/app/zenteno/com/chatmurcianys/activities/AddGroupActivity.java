/*
 * Offers three creation choices, group, podcast and radio, each reachable from both its card and
 * its button, and starts the matching screen. The user id comes from the launching intent or,
 * failing that, from the signed-in Firebase user, and only the podcast registration screen
 * receives it. Every opener finishes this activity, so pressing back in the target screen does not
 * return here. Pressing back here goes to the drawer screen when this is the only activity in the
 * task.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Objects;

public class AddGroupActivity extends AppCompatActivity {

    CardView radioCard;
    CardView podcastCard;
    CardView groupCard;
    Button addPodButton;
    Button addGroupButton;
    Button addRadioButton;

    private String userId;

    /**
     * An explicit "userId" extra takes priority; FirebaseAuth.getUid returns null when nobody is
     * signed in, so userId can still be null afterwards.
     */
    private void loadUserId() {
        //Get user
        userId = getIntent().getStringExtra("userId");

        if (userId == null) {
            //Get user info
            FirebaseAuth auth = FirebaseAuth.getInstance();
            userId = auth.getUid();
        }
    }

    private void openCreateGroup() {
        startActivity(new Intent(AddGroupActivity.this, CreateGroupActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        //If there is no more activities in stack
        if (isTaskRoot()) {
            Intent upIntent = new Intent(this, DrawerActivity.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);

        //Set full screen layout
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        //Setup toolbar
        Toolbar toolbar = findViewById(R.id.addGroup_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(true);

        // Must run before any click can happen, since openRegisterPodcast forwards userId.
        loadUserId();

        //Bind views
        groupCard = findViewById(R.id.addGroup_cvGroup);
        podcastCard = findViewById(R.id.addGroup_cvPodcast);
        radioCard = findViewById(R.id.addGroup_cvRadio);
        addRadioButton = findViewById(R.id.addGroup_btnAddRadio);
        addGroupButton = findViewById(R.id.addGroup_btnAddGroup);
        addPodButton = findViewById(R.id.addGroup_btnAddPod);

        addGroupButton.setOnClickListener(this::onAddGroupClick);
        addPodButton.setOnClickListener(this::onAddPodClick);
        addRadioButton.setOnClickListener(this::onAddRadioClick);
        radioCard.setOnClickListener(this::onRadioCardClick);
        groupCard.setOnClickListener(this::onGroupCardClick);
        podcastCard.setOnClickListener(this::onPodcastCardClick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return true;
    }

    private void onAddGroupClick(View view) {
        openCreateGroup();
    }

    private void onAddPodClick(View view) {
        openRegisterPodcast();
    }

    private void onAddRadioClick(View view) {
        openNewRadio();
    }

    private void onRadioCardClick(View view) {
        openNewRadio();
    }

    private void onGroupCardClick(View view) {
        openCreateGroup();
    }

    private void onPodcastCardClick(View view) {
        openRegisterPodcast();
    }


    /**
     * The only opener that passes userId on; the group and radio screens get no extras.
     */
    private void openRegisterPodcast() {
        startActivity(new Intent(AddGroupActivity.this, RegisterPodcastActivity.class)
                .putExtra("userId", userId));
        finish();
    }

    private void openNewRadio() {
        startActivity(new Intent(AddGroupActivity.this, NewRadioActivity.class));
        finish();
    }
}
