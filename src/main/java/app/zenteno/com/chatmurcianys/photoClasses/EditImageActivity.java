package app.zenteno.com.chatmurcianys.photoClasses;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.zenteno.com.chatmurcianys.R;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * The photo editor. For now it opens with the image in the "filePath" extra, shows it, and "done"
 * returns RESULT_OK with that file's path under "filePath", as its callers read it.
 */
public class EditImageActivity extends AppCompatActivity {

    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);

        filePath = getIntent().getStringExtra("filePath");

        Toolbar toolbar = findViewById(R.id.editImage_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edit_image));
        }

        ImageView imageView = findViewById(R.id.editImage_ivImage);
        if (filePath != null) {
            Glide.with(this).load(new File(filePath)).into(imageView);
        }

        Button doneButton = findViewById(R.id.editImage_btnDone);
        doneButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("filePath", filePath));
            finish();
        });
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
