package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.GroupChat;

import com.google.firebase.auth.FirebaseAuth;

/**
 * A group chat. For now it opens from the intents its callers build: the group's fields as extras
 * (groupId, groupName, groupEmail, groupImage, creatorId) or the whole GroupChat under "GroupChat";
 * it shows the group's name and description.
 */
public class GroupChatActivity extends AppCompatActivity {

    String userId, groupId, groupName, groupImage, groupEmail, groupDescription, creatorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);

        userId = FirebaseAuth.getInstance().getUid();

        Intent intent = getIntent();
        GroupChat groupChat = intent.getParcelableExtra("GroupChat");
        if (groupChat != null) {
            groupId = groupChat.getGroupId();
            groupName = groupChat.getGroupName();
            groupImage = groupChat.getIcon();
            groupEmail = groupChat.getEmail();
            groupDescription = groupChat.getDescription();
            creatorId = groupChat.getCreatorId();
        } else {
            groupId = intent.getStringExtra("groupId");
            groupName = intent.getStringExtra("groupName");
            groupImage = intent.getStringExtra("groupImage");
            groupEmail = intent.getStringExtra("groupEmail");
            creatorId = intent.getStringExtra("creatorId");
        }

        Toolbar toolbar = findViewById(R.id.groupChat_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(groupName);
        }

        TextView descriptionText = findViewById(R.id.groupChat_tvDescription);
        descriptionText.setText(groupDescription);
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
