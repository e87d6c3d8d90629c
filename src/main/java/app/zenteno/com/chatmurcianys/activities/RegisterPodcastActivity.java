/*
 * Guides a user through six pager pages: logo, host email, details, feed, optional contact and
 * summary. Together they fill one Podcast object, which is then written under a verify node with a
 * marker in the user's podcast list. onCreate wires the views, database references and pager, and
 * starts the purchase and count check whose listeners may later call showLimitDialog. Pages only
 * change through the Next and Back buttons; onNextClicked dispatches on the current page index,
 * and each step stores its page's data before goToNextPage advances. Submission is a chain of
 * callbacks: optional logo upload, then the verify write, then the user marker, with the verify
 * entry and logo removed if the marker write fails.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.chat.ui.HostInfoFragment;
import app.chat.ui.PodcastConfirmFragment;
import fragments.PodcastFeedFragment;
import app.chat.ui.PodcastLogoFragment;
import app.chat.ui.PodcastMainInfoFragment;
import app.chat.ui.PodcastOptionalFragment;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class RegisterPodcastActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private DotsIndicator dotsIndicator;
    private Button nextButton, backButton, okButton;
    private LinearLayout progressLayout, successLayout;
    private ImageView confettiView;
    private TextView messageText, successText;
    private String userId;
    /**
     * Only onBackClicked writes this; the forward path reads viewPager.getCurrentItem directly.
     */
    private int currentPage;
    /**
     * Holds one Boolean per page, all false at first, six after setupPager. goToNextPage sets the
     * page being left to true, and the save steps read the next index to decide whether Next
     * starts enabled there; the raw list type is why reads are cast to boolean.
     */
    private final ArrayList pageCompleted = new ArrayList<>();

    /**
     * verifyPodcastRef receives the full Podcast under a pushed key, and userPodcastRef receives a
     * false marker under that same key.
     */
    private DatabaseReference verifyPodcastRef, userPodcastRef, firstTagRef,
            secondTagRef, thirdTagRef;

    private ViewPagerAdapter pagerAdapter;
    private PodcastLogoFragment logoPage;
    private HostInfoFragment emailPage;
    private PodcastMainInfoFragment detailsPage;
    private PodcastFeedFragment feedPage;
    private PodcastOptionalFragment contactPage;
    private PodcastConfirmFragment summaryPage;
    /**
     * The single Podcast the pages fill step by step; submitPodcast adds the uid, registerPodcast
     * the date and uploadLogo the icon URL before it is written.
     */
    private Podcast podcast;
    /**
     * Set by saveLogoAndNext from the logo page; submitPodcast checks it to decide whether an
     * upload happens before registration.
     */
    private Uri logoUri;
    /**
     * Points at the logo path in storage once uploadLogo runs and stays null otherwise, which the
     * rollback in registerPodcast checks before deleting.
     */
    private StorageReference uploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_podcast);
        setupActionBar();
        // loadUserId must run before initDatabaseRefs, which builds paths from userId. findViews
        // must run before setupPager and setupListeners, which use the pager, the adapter it
        // creates and the buttons.
        loadUserId();
        findViews();
        initDatabaseRefs();
        setupPager();
        setupListeners();
    }

    private void setupActionBar() {

        // Without an action bar the title and up arrow are skipped, so the home item in
        // onOptionsItemSelected never appears.
        if (getSupportActionBar() == null) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.register_podcast));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Resolves userId in this order: the userId intent extra, then the stored uid preference when
     * non-empty, then the signed-in user's id from FirebaseAuth, which is null when nobody is
     * signed in.
     */
    private void loadUserId() {
        Intent i = getIntent();
        userId = i.getStringExtra("userId");

        if (userId == null) {
            String uid = AppUtils.getStringPref(this, "uid", "");
            if (uid.isEmpty()) {
                userId = FirebaseAuth.getInstance().getUid();
            }
            else {
                userId = uid;
            }
        }
    }

    private void findViews() {
        viewPager = findViewById(R.id.regPod_vpContent);
        dotsIndicator = findViewById(R.id.regPod_dots);
        backButton = findViewById(R.id.regPod_btnBack);
        nextButton = findViewById(R.id.regPod_btnNext);
        progressLayout = findViewById(R.id.regPod_llProgress);
        successLayout = findViewById(R.id.regPod_llSuccess);
        messageText = findViewById(R.id.regPod_tvMsg);
        successText = findViewById(R.id.regPod_tvSuccessMsg);
        confettiView = findViewById(R.id.regPod_ivConfetti);
        okButton = findViewById(R.id.regPod_btnOk);

        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
    }

    /**
     * Builds fixed paths: Users/<userId>/podcast for the user's list, verify/podcast for
     * submissions, and tag/<tag>/podcast for each of the three AppUtils tags. It then starts the
     * purchase check with the same default database instance.
     */
    private void initDatabaseRefs() {

        FirebaseDatabase db = FirebaseDatabase.getInstance();

        userPodcastRef = db.getReference().child("Users")
                .child(userId)
                .child("podcast");

        verifyPodcastRef = db.getReference()
                .child("verify")
                .child("podcast");

        firstTagRef = db.getReference()
                .child("tag")
                .child(AppUtils.firstTag)
                .child("podcast");

        secondTagRef = db.getReference()
                .child("tag")
                .child(AppUtils.secondTag)
                .child("podcast");

        thirdTagRef = db.getReference()
                .child("tag")
                .child(AppUtils.thirdTag)
                .child("podcast");

        checkPurchaseLimit(db);
    }

    /**
     * The purchase record is read from a separate database instance under cmPro/<userId>, while
     * the count comes from the default instance. Both reads are single-shot, so the limit is
     * checked once per onCreate and not again while the user fills the pages.
     */
    private void checkPurchaseLimit(FirebaseDatabase db) {

        Query q = FirebaseDatabase
                .getInstance("https://podcast-db.example/")
                .getReference()
                .child("cmPro")
                .child(userId);

        DatabaseReference podcastRef = db.getReference().child("Users")
                .child(userId)
                .child("podcast");

        // PodcastPurchaseCheckListener reads the purchase record first. Only without a purchase does it
        // go on to count entries under podcastRef.
        q.addListenerForSingleValueEvent(new PodcastPurchaseCheckListener(this, podcastRef));
    }

    private void setupPager() {

        podcast = new Podcast();

        // pages
        logoPage = new PodcastLogoFragment();
        emailPage = new HostInfoFragment();
        detailsPage = new PodcastMainInfoFragment();
        feedPage = new PodcastFeedFragment();
        contactPage = new PodcastOptionalFragment();
        summaryPage = new PodcastConfirmFragment();

        pagerAdapter.addFragment(logoPage, "");
        pagerAdapter.addFragment(emailPage, "");
        pagerAdapter.addFragment(detailsPage, "");
        pagerAdapter.addFragment(feedPage, "");
        pagerAdapter.addFragment(contactPage, "");
        pagerAdapter.addFragment(summaryPage, "");

        viewPager.setAdapter(pagerAdapter);

        dotsIndicator.setViewPager(viewPager);
        dotsIndicator.setDotsClickable(false);

        // Returning true consumes every touch on the pager, so swiping cannot change pages. Only
        // goToNextPage and onBackClicked move it, which keeps the page index and the saved data in
        // step.
        viewPager.setOnTouchListener((View v, MotionEvent event) -> true);

        // Adds one false entry per fragment added above, six here; getCount already reflects those
        // addFragment calls.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pageCompleted.add(false);
        }
    }

    private void setupListeners() {

        nextButton.setOnClickListener(this::onNextClicked);
        backButton.setOnClickListener(this::onBackClicked);
        okButton.setOnClickListener(this::onOkClicked);

        Glide.with(RegisterPodcastActivity.this)
                .asGif()
                .load(R.drawable.confetti)
                .into(confettiView);
    }

    /**
     * Public so code outside this class can toggle Next. On a first visit to a page Next starts
     * disabled, and apart from navigation this is the way to enable it again.
     */
    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    private void onNextClicked(View v) {

        // Each case relies on the fragments having been added in this order in setupPager;
        // reordering pages there means reordering these cases, and any other index does nothing.
        int currentItem = viewPager.getCurrentItem();

        switch (currentItem) {

            case 0: // logo

                saveLogoAndNext();
                break;

            case 1: // email

                saveEmailAndNext();
                break;

            case 2: // details

                saveDetailsAndNext();
                break;

            case 3: // feed

                validateFeed();
                break;

            case 4: // contact

                saveContactAndNext();
                break;

            case 5: // publish

                submitPodcast();
                break;

        }
    }

    private void onBackClicked(View v) {

        // On page 0 Back leaves the activity; otherwise it steps back one page and re-enables
        // Next, since that page was already passed once. pageCompleted is not touched, so moving
        // forward again follows the earlier flags.
        currentPage = viewPager.getCurrentItem();

        if (currentPage == 0) {
            onBackPressed();
            return;
        }

        currentPage = currentPage - 1;
        viewPager.setCurrentItem(currentPage, true);
        nextButton.setEnabled(true);
        updateNavButtons(currentPage);
    }

    private void onOkClicked(View v) {
        onBackPressed();
    }

    private void saveLogoAndNext() {

        // When validateLogo returns null the activity stays on page 0, and logoUri becomes null
        // too, so a later submit skips the upload.
        Uri logoUri = logoPage.validateLogo();
        this.logoUri = logoUri;
        if (logoUri == null) {
            return;
        }
        // Example: leaving page 0 for the first time reads pageCompleted[1] as false, so Next
        // starts disabled on page 1. Once the user has moved past page 1 and come back to page 0,
        // it reads true and Next arrives enabled.
        goToNextPage((boolean) pageCompleted.get(viewPager.getCurrentItem() + 1));
    }

    private void saveEmailAndNext() {
        podcast.setEmail(emailPage.getEmail());
        goToNextPage((boolean) pageCompleted.get(viewPager.getCurrentItem() + 1));
    }

    private void saveDetailsAndNext() {

        String title = detailsPage.getTitle();
        // A null or empty title keeps the user on this page; the other detail fields are stored
        // without checks.
        if (title == null || title.isEmpty()) {
            detailsPage.showTitleError();
            return;
        }

        podcast.setHost(detailsPage.getHostName());
        podcast.setTitle(detailsPage.getTitle());
        // lcTitle is the title lower-cased with the device's default locale, stored next to the
        // original.
        podcast.setLcTitle(detailsPage.getTitle().toLowerCase());
        podcast.setDesc(detailsPage.getDescription());
        podcast.setGenre(detailsPage.getGenrePosition());
        podcast.setLang(detailsPage.getLanguagePosition());
        podcast.setCountry(detailsPage.getCountry());

        goToNextPage((boolean) pageCompleted.get(viewPager.getCurrentItem() + 1));
    }

    private void validateFeed() {

        String feed = feedPage.getFeed();
        // An empty feed returns with no message, leaving the user on page 3.
        if (feed.isEmpty()) return;

        FirebaseDatabase firebase = FirebaseDatabase.getInstance();

        // look for an already registered podcast with the same feed
        firebase
                .getReference()
                .child("podcast")
                .orderByChild("feed")
                .equalTo(feed)
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // Any existing podcast whose feed child equals the input exactly blocks
                        // registration and keeps the user on the feed page.
                        if (snapshot.exists()) {
                            feedPage.showFeedExists();
                            return;
                        }

                        // The player is released before leaving the page, and Next starts enabled
                        // on the contact page regardless of pageCompleted.
                        podcast.setFeed(feedPage.getFeed());
                        feedPage.destroyPlayer();
                        goToNextPage(true);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A failed query only shows the error text; the user stays on the feed
                        // page and can press Next again.
                        Toast.makeText(RegisterPodcastActivity.this, error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void saveContactAndNext() {

        // Next is enabled on arrival at the summary page because it acts as the register button
        // there. publishPodcast only binds the finished Podcast to the summary page and writes
        // nothing.
        podcast.setWeb(contactPage.getWebsite());
        podcast.setPhone(contactPage.getPhone());
        goToNextPage(true);
        publishPodcast();
    }

    private void publishPodcast() {

        summaryPage.bindPodcast(podcast);
    }

    private void submitPodcast() {

        // The progress overlay is shown and both buttons disabled so neither can be used while the
        // submit runs. showError turns them back on; success leaves them off.
        progressLayout.setVisibility(View.VISIBLE);
        setNextEnabled(false);
        backButton.setEnabled(false);
        podcast.setUid(userId);

        // push().getKey() creates a new unique key locally without writing anything. The same key
        // names the storage folder, the verify entry and the user's marker, so all three can be
        // matched.
        String podcastId = verifyPodcastRef.push().getKey();
        if (logoUri != null) {
            uploadLogo(podcastId);
        }
        else {
            registerPodcast(podcastId);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void uploadLogo(String podcastId) {

        // The logo is stored at podcast/<podcastId>/logo in the default storage bucket.
        uploadTask = FirebaseStorage.getInstance()
                .getReference()
                .child("podcast")
                .child(podcastId)
                .child("logo");

        uploadTask.putFile(logoUri)
                .addOnProgressListener(taskSnapshot -> updateUploadProgress(taskSnapshot))
                .continueWithTask(new Continuation() {
                    @Override
                    public Task then(Task task) throws Exception {

                        // Rethrowing turns a failed upload into a failed continuation. The
                        // complete listener below then sees an unsuccessful task and reports an
                        // image error instead of asking for a URL.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }

                        // Continue with the task to get the download URL
                        return uploadTask.getDownloadUrl();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {

                        // The download URL becomes the icon, and only then does registration
                        // start. If the upload or the URL lookup fails, nothing is written to the
                        // database.
                        if (task.isSuccessful()) {
                            Uri downloadUri = (Uri) task.getResult();
                            podcast.setIcon(downloadUri.toString());
                            registerPodcast(podcastId);
                        }
                        else {
                            showError(true);
                        }
                    }
                });
    }

    private void registerPodcast(String podcastId) {

        // Reached either directly from submitPodcast or after the logo upload; the date is set at
        // the moment of writing, in milliseconds since the epoch.
        messageText.setText(getString(R.string.registering_podcast));
        podcast.setDate(new Date().getTime());

        verifyPodcastRef.child(podcastId)
                .setValue(podcast)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {

                        // The user's marker is written only after the verify entry succeeds, under
                        // the same pushed key with the value false.
                        if (task.isSuccessful()) {

                            userPodcastRef.child(podcastId)
                                    .setValue(false)
                                    .addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(Task task) {

                                            if (task.isSuccessful()) {

                                                progressLayout.setVisibility(View.GONE);
                                                successText.setText(getString(R.string.podcast_register_success,
                                                        podcast.getTitle()));
                                                successLayout.setVisibility(View.VISIBLE);
                                            }
                                            else {

                                                // When the marker write fails, the verify entry just
                                                // written is removed, and an uploaded logo file is
                                                // deleted too, so no half-registered podcast
                                                // remains. These removals are started, but their
                                                // results are not checked.
                                                showError(false);
                                                verifyPodcastRef.child(podcastId).removeValue();

                                                if (podcast.getIcon() != null
                                                        && uploadTask != null) {
                                                    uploadTask.delete();
                                                }
                                            }
                                        }
                                    });
                        }
                        else {
                            // The verify write itself failed, so nothing reached the database and
                            // only the controls are restored.
                            showError(false);
                        }
                    }
                });
    }

    /**
     * Example with six pages: page 5 relabels Next as the register button and returns early, so
     * the back label keeps its previous text. Pages 1 to 4 show next and back; page 0 shows next
     * and cancel.
     */
    private void updateNavButtons(int page) {

        // last page uses the next button as confirmation
        if (page >= pagerAdapter.getCount() - 1) {
            nextButton.setText(getString(R.string.register_podcast));
            return;
        }

        nextButton.setText(getString(R.string.next));

        if (page == 0) {
            backButton.setText(R.string.cancel);
        }
        else {
            backButton.setText(R.string.back);
        }
    }

    private void updateUploadProgress(UploadTask.TaskSnapshot taskSnapshot) {

        // The percentage is truncated, not rounded: 1536 of 2048 bytes gives 75.0 and shows 75%,
        // and 2047 of 2048 gives 99.95 and shows 99%.
        double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
        int percent = (int) progress;

        String txt = getString(R.string.uploading_image) + percent + "%";
        messageText.setText(txt);
    }

    private void goToNextPage(boolean nextEnabled) {

        AppUtils.hideKeyboard(this);
        // The page being left is marked complete before moving, so a later forward pass from the
        // page before it starts with Next enabled.
        pageCompleted.set(viewPager.getCurrentItem(), true);
        nextButton.setEnabled(nextEnabled);

        int num = viewPager.getCurrentItem() + 1;
        viewPager.setCurrentItem(num, true);

        // The index is read back after setCurrentItem instead of reusing num, so the labels follow
        // the page the pager actually shows.
        int page = viewPager.getCurrentItem();
        updateNavButtons(page);
    }

    private void showError(boolean theImage) {

        // theImage selects the image upload message or the registration message. In both cases the
        // overlay is hidden and both buttons re-enabled so the user can submit again.
        String msg = theImage
                ? getString(R.string.error_uploading_image)
                : getString(R.string.error_registering);

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        progressLayout.setVisibility(View.GONE);
        backButton.setEnabled(true);
        setNextEnabled(true);
    }

    /**
     * Called from PodcastLimitListener when the count reaches two. Because the check runs in the
     * background, this can happen after the user has already moved through some pages.
     */
    final void showLimitDialog(int podcastCount) {

        View alertLayout = View.inflate(this, R.layout.alert_tutorial, null);
        TextView title = alertLayout.findViewById(R.id.alertTutor_tvTitle);
        TextView message = alertLayout.findViewById(R.id.alertTutor_tvMessage);
        Button btnRed = alertLayout.findViewById(R.id.alertTutor_btnRed);
        Button btnBlue = alertLayout.findViewById(R.id.alertTutor_btnBlue);

        title.setText(getString(R.string.upload_limit));
        message.setText(getString(R.string.pod_limit_reached, podcastCount));

        btnBlue.setText(R.string.OK);
        btnRed.setText(getString(R.string.cancel));

        // The purchase and count reads answer asynchronously, so the activity may already be
        // finishing; the early return keeps a dialog from being attached to a closing activity.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(alertLayout);
        AlertDialog alertDialog = alert.create();
        alertDialog = alert.show();
        // Back presses and outside touches cannot dismiss the dialog, so the user has to pick a
        // button, and both buttons end by finishing this activity.
        alertDialog.setCancelable(false);

        // The window background is made transparent so only the inflated layout's own background
        // shows.
        Objects.requireNonNull(alertDialog.getWindow())
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        AlertDialog finalAlertDialog = alertDialog;
        btnRed.setOnClickListener(v -> dismissDialog(finalAlertDialog, v));
        btnBlue.setOnClickListener(v -> openSubscriptions(finalAlertDialog, v));
        btnRed.setOnClickListener(v -> closeAlertAndFinish(finalAlertDialog, v));
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The user id goes to SubsActivity as the uid extra. This activity finishes, so returning from
     * SubsActivity does not land back on this form.
     */
    private void openSubscriptions(AlertDialog dialog, View view) {

        Intent i = new Intent(this, SubsActivity.class)
                .putExtra("uid", userId);
        startActivity(i);
        dialog.dismiss();
        finish();
    }

    private void closeAlertAndFinish(AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
        finish();
    }

    @Override
    public void onBackPressed() {

        // As the task's root there is no screen to go back to, so the drawer screen is started
        // with CLEAR_TOP and this activity finishes. Otherwise the normal back behavior pops it.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow behaves like back, including the drawer redirect when this is the task
        // root.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
