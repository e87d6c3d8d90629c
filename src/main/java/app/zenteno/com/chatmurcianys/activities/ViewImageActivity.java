/*
 * Shows one image full screen with a name and time. onCreate sets the toolbar as the action bar
 * and reads the name, time and image intent extras. setupViews then places the toolbar below the
 * status bar, fills the title and subtitle, and loads the image with Glide. setupViews uses the
 * action bar that onCreate sets, so that order must hold.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.customViews.ZoomLinearLayout;

import com.bumptech.glide.Glide;

import java.util.Objects;

public class ViewImageActivity extends AppCompatActivity
{
    private String name;
    private String time;
    private String image;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        // Makes the window fill the screen in both directions, whatever size the theme gives it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toolbar = findViewById(R.id.viewImage_tbToolbar);
        if (toolbar != null)
        {
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
            // Shows the up arrow, whose clicks arrive as android.R.id.home in
            // onOptionsItemSelected.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }
        loadExtras();
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up behaves like Back, and the superclass still receives the event afterwards.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadExtras()
    {
        name = getIntent().getStringExtra("name");
        time = getIntent().getStringExtra("time");
        image = getIntent().getStringExtra("image");
    }

    private void setupViews()
    {
        ImageView ivImage;
        ZoomLinearLayout zlParent;
        ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).setMargins(0, AppUtils.getStatusBarHeight(this), 0, 0);
        ivImage = findViewById(R.id.viewImage_ivImage);
        zlParent = findViewById(R.id.viewImage_zlParent);
        // Hands the toolbar to the zoom container.
        zlParent.setToolbar(toolbar);
        // A missing name or time extra leaves the title or subtitle empty.
        Objects.requireNonNull(getSupportActionBar()).setTitle(name != null ? name : "");
        getSupportActionBar().setSubtitle(time != null ? time : "");
        Glide.with(ViewImageActivity.this)
                .load(image != null ? image : R.drawable.ic_user_ph)
                .into(ivImage);
        // Lets the ImageView resize its bounds to keep the image's aspect ratio.
        ivImage.setAdjustViewBounds(true);
    }
}
