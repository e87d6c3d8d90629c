/*
 * Shows the about screen: a list of license texts from a string array resource and a disclaimer,
 * both hidden until the attribution text is tapped. It also has links that hand the terms, privacy
 * and support contact to other apps through ACTION_VIEW intents. onCreate sets up the action bar,
 * calls initViews to bind the views and fill the list, then wires the click listeners, so
 * initViews must run before any listener is attached.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.LicenseAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AboutActivity extends AppCompatActivity {

    private final String termsUrl = "https://app.example/terms";
    private final String supportEmail = "support@app.example";
    private final String emailSubject = "Support ExampleApp";
    private final String emailBody = "Sent from ExampleApp";
    private final String privacyUrl = "https://app.example/privacy";

    private TextView contactView, disclaimerView, termsView, policyView, attributionView;
    private RecyclerView licensesList;

    /**
     * Binds every view field and attaches the license adapter; the list and the disclaimer start
     * GONE so the screen opens collapsed.
     */
    private void initViews() {
        List<String> licensesData = Arrays.asList(getResources().getStringArray(R.array.licenses));
        LicenseAdapter adapter = new LicenseAdapter(licensesData, this);

        licensesList = findViewById(R.id.about_recyclerView);
        attributionView = findViewById(R.id.about_tvAttribution);
        disclaimerView = findViewById(R.id.about_tvDisclaimer);
        contactView = findViewById(R.id.about_tvContact);
        policyView = findViewById(R.id.about_tvPolicy);
        termsView = findViewById(R.id.about_tvTerms);

        disclaimerView.setVisibility(View.GONE);
        licensesList.setVisibility(View.GONE);

        LinearLayoutManager lm = new LinearLayoutManager(this);

        // setHasFixedSize tells the RecyclerView that its own size does not depend on the adapter
        // contents, so it skips resizing itself when items change.
        licensesList.setHasFixedSize(true);
        licensesList.setLayoutManager(lm);
        licensesList.setAdapter(adapter);
    }

    /** Show user's email client with support email address */
    private void sendSupportEmail(View view) {
        // Builds a mailto URI carrying the subject and body as query parameters, and lets the
        // system pick an app that handles it; if no app handles the intent, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse("mailto:" + supportEmail + "?subject=" + emailSubject + "&body=" + emailBody));

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // requireNonNull throws if the theme provides no action bar, so the unchecked second call
        // relies on this check having passed.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.about));

        initViews();

        attributionView.setOnClickListener(new View.OnClickListener() {
            // The toggle state lives in this listener instance: the first tap shows the list and
            // disclaimer and the second hides them, and a recreated activity starts collapsed
            // again.
            boolean expanded = false;

            @Override
            public void onClick(View view) {
                if (expanded) {
                    licensesList.setVisibility(View.GONE);
                    disclaimerView.setVisibility(View.GONE);
                } else {
                    licensesList.setVisibility(View.VISIBLE);
                    disclaimerView.setVisibility(View.VISIBLE);
                }
                expanded = !expanded;
            }
        });

        termsView.setOnClickListener(this::openTerms);
        policyView.setOnClickListener(this::openPrivacy);
        contactView.setOnClickListener(this::sendSupportEmail);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and every item is reported as handled because true is
        // returned for any id.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return true;
    }

    /**
     * Opens the terms page in whatever app handles web links; openPrivacy below does the same for
     * the privacy page.
     */
    private void openTerms(View view) {
        //Opening URL in browser
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
        startActivity(browserIntent);
    }

    private void openPrivacy(View view) {
        //Opening URL in browser
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
        startActivity(browserIntent);
    }

}
