package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.zenteno.com.chatmurcianys.R;

import com.google.firebase.auth.FirebaseAuth;

/**
 * A private chat with a friend. For now it opens from the intent its callers build (friendID,
 * friendName, friendImage, lowCaseName, friendEmail) and shows the friend's name.
 */
public class PrivateChatActivity extends AppCompatActivity {

    String userId, friendId, friendName, friendImage, friendEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);

        userId = FirebaseAuth.getInstance().getUid();

        Intent intent = getIntent();
        friendId = intent.getStringExtra("friendID");
        friendName = intent.getStringExtra("friendName");
        friendImage = intent.getStringExtra("friendImage");
        friendEmail = intent.getStringExtra("friendEmail");

        Toolbar toolbar = findViewById(R.id.privateChat_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(friendName);
        }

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
