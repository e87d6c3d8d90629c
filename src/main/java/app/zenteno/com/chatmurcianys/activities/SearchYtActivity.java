/*
 * Lets the user type a search term or a link and returns the choice to the calling activity as a
 * result. A term is sent to MyUploadService as an action_yt_search request. The service answers
 * with local broadcasts, search_completed with a ytList or search_error, which the receiver turns
 * into list updates or a not-found message. The receiver is registered in onStart and unregistered
 * in onStop. Results passed in through the ytList extra are shown at once and handed back with
 * each answer whenever the list is non-empty, so the caller can reopen the screen with the same
 * list.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.YoutubeAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Youtube;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Objects;

public class SearchYtActivity extends AppCompatActivity {

    private EditText searchInput;
    private TextView infoText;
    private ImageButton searchButton;
    private RecyclerView resultsView;
    private ArrayList results;
    private BroadcastReceiver resultReceiver;
    private YoutubeAdapter resultsAdapter;
    private ProgressBar progressBar;
    private final int requestCode = 142;
    private CheckBox playEveryoneBox;
    /**
     * Read from the live extra; when true the play-for-everyone checkbox is hidden, though its
     * checked state is still returned.
     */
    private boolean liveSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_yt);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        setupToolbar();
        readIntentExtras();
        findViews();
        // Creating the receiver here and again in onStart does no harm, because
        // registerResultReceiver returns early once the receiver exists.
        registerResultReceiver();
        setupListeners();
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.searchYt_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        }
    }

    private void readIntentExtras() {

        Intent i = getIntent();
        if (i.hasExtra("ytList")) {
            // A list passed back from an earlier visit is kept so setupListeners can show it
            // straight away.
            results = i.getParcelableArrayListExtra("ytList");
        }

        liveSearch = i.getBooleanExtra("live", false);
    }

    private void findViews() {

        searchInput = findViewById(R.id.searchYt_etInput);
        infoText = findViewById(R.id.searchYt_tvInfo);
        searchButton = findViewById(R.id.searchYt_ibSearch);
        resultsView = findViewById(R.id.searchYt_rvVideos);
        progressBar = findViewById(R.id.searchYt_pbSearching);

        playEveryoneBox = findViewById(R.id.searchYt_chkPlayEveryone);
        if (liveSearch) {
            playEveryoneBox.setVisibility(View.GONE);
        }
        else {
            playEveryoneBox.setVisibility(View.VISIBLE);
        }

        searchInput.requestFocus();
    }

    private void registerResultReceiver() {

        if (resultReceiver != null) return;

        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts without an action are ignored. A search_completed without a ytList
                // extra is handled the same as search_error: both show the not-found text.
                if (intent.getAction() == null) return;

                if (intent.getAction().equals("search_completed")) {

                    if (intent.hasExtra("ytList")) {
                        ArrayList youtubeList = intent
                                .getParcelableArrayListExtra("ytList");
                        showResults(youtubeList);
                    }
                    else {
                        showNotFound();
                    }
                }
                else if (intent.getAction().equals("search_error")) {

                    showNotFound();
                }
            }
        };
    }

    private void setupListeners() {

        // Results brought in through the intent are shown immediately; an absent or empty list
        // leaves the adapter unset until the first search.
        if (results != null && results.size() > 0) {
            setupResultsList();
        }

        searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action starts a search; other editor actions return
                // false and fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startSearch(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(searchInput.getText().toString().trim());
            }
        });
    }

    private void startSearch(String input) {

        AppUtils.hideKeyboard(this);
        progressBar.setVisibility(View.VISIBLE);

        // The spinner is shown before the checks, so the empty case has to hide it again before
        // shaking the input. Any input starting with http, including https, skips the search and
        // is returned as a link.
        if (input.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            shakeInput();
        }
        else if (input.startsWith("http")) {
            returnLink(input);
        }
        else {
            searchYoutube(input);
        }
    }

    private void showResults(ArrayList youtubes) {

        // Old results are cleared first, so each completed search replaces the list instead of
        // appending to it.
        if (results.size() > 0) {
            results.clear();
            resultsAdapter.notifyDataSetChanged();
        }

        for (Object y : youtubes) {
            results.add((Youtube) y);
            resultsAdapter.notifyItemInserted(results.size() - 1);

            // The list view stays hidden until it gets its first item; an empty youtubes list
            // clears the old results but leaves the view's visibility as it was.
            if (resultsView.getVisibility() == View.GONE) {
                resultsView.setVisibility(View.VISIBLE);
            }
        }

        progressBar.setVisibility(View.GONE);
    }

    private void returnLink(String input) {

        Intent i = new Intent();

        // The current results travel back with the answer so the caller can pass them in again as
        // ytList next time.
        if (results != null && results.size() > 0) {
            i.putParcelableArrayListExtra("ytList", results);
        }

        // isChecked carries the checkbox state even when the box is hidden for a live search.
        i.putExtra("link", input)
                .putExtra("isChecked", playEveryoneBox.isChecked());

        setResult(RESULT_OK, i);
        finish();
    }

    private void returnVideo(Youtube youtube) {

        Intent i = new Intent();

        // Same reply shape as returnLink, with the chosen Youtube under the video extra instead of
        // link.
        if (results != null && results.size() > 0) {
            i.putParcelableArrayListExtra("ytList", results);
        }

        i.putExtra("video", youtube)
                .putExtra("isChecked", playEveryoneBox.isChecked());

        setResult(RESULT_OK, i);
        finish();
    }

    private void searchYoutube(String input) {

        // The adapter and results list must exist before broadcasts arrive, because showResults
        // writes into both.
        if (resultsAdapter == null) {
            setupResultsList();
        }

        Intent i = new Intent(this, MyUploadService.class)
                .putExtra("input", input)
                .setAction("action_yt_search");
        startService(i);
    }

    private void shakeInput() {

        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake_left_right);
        searchInput.startAnimation(shake);
    }

    private void showNotFound() {

        progressBar.setVisibility(View.GONE);
        // The input is read into the message before it is cleared, so the text names the term that
        // was searched.
        infoText.setText(getString(R.string.was_not_found, searchInput.getText().toString().trim()));
        searchInput.setText("");
    }

    private void setupResultsList() {

        // A null list gets a fresh empty one, and an existing non-empty list is made visible. The
        // adapter holds this same list object, so later changes in showResults reach it through
        // the notify calls.
        if (results == null) {
            results = new ArrayList<>();
        }
        else if (results.size() > 0 && resultsView.getVisibility() == View.GONE) {
            resultsView.setVisibility(View.VISIBLE);
        }

        resultsAdapter = new YoutubeAdapter(this, results, -1,
                new YoutubeAdapter.YoutubeClickListener() {
                    @Override
                    public void onItemClick(int position, View v) {
                        // Tapping a row returns that row's Youtube to the caller and closes the
                        // screen.
                        returnVideo((Youtube) results.get(position));
                    }
                }, true);

        resultsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultsView.setAdapter(resultsAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerResultReceiver();
        // Registered through LocalBroadcastManager with the service's status filter, so only
        // in-app broadcasts reach it, and only between onStart and onStop; results sent while the
        // activity is stopped are not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
                MyUploadService.buildStatusFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (resultReceiver != null) {
            LocalBroadcastManager
                    .getInstance(this).unregisterReceiver(resultReceiver);
        }
    }
}
