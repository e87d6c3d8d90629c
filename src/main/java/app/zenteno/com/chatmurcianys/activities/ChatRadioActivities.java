package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.zenteno.com.chatmurcianys.R;

/**
 * A radio's room. For now it opens from the intent its callers build (RadioId, RadioName,
 * RadioStream, RadioImage and, when there is one, banner) and shows the station's name and stream.
 */
public class ChatRadioActivities extends AppCompatActivity {

    String radioId, radioName, radioStream, radioImage, banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_radio);

        Intent intent = getIntent();
        radioId = intent.getStringExtra("RadioId");
        radioName = intent.getStringExtra("RadioName");
        radioStream = intent.getStringExtra("RadioStream");
        radioImage = intent.getStringExtra("RadioImage");
        banner = intent.getStringExtra("banner");

        Toolbar toolbar = findViewById(R.id.chatRadio_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(radioName);
        }

        TextView streamText = findViewById(R.id.chatRadio_tvStream);
        streamText.setText(radioStream);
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
