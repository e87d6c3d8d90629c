/*
 * Shows one podcast as a two-page pager, with details first and public comments second, under a
 * toolbar whose title and icon follow the loaded podcast. On startup it reads the intent extras,
 * sets up the toolbar and views, then checks whether the current user has reported this podcast.
 * If so, a dialog offers to continue, withdraw the report or leave; otherwise, and also when that
 * read is cancelled, loadPodcast attaches a live listener. The first snapshot builds the pager and
 * starts watching the favorite, later snapshots refresh the details page, and a missing node
 * closes the screen. The options menu toggles the favorite, shares, pins a launcher shortcut or
 * opens a report picker.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import app.chat.dialog.ReportDialog;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;
import app.zenteno.com.chatmurcianys.enums.DatabaseNode;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;
import app.chat.ui.PodcastHomeFragment;
import app.chat.ui.PublicChatFragment;
import com.giphy.sdk.ui.Giphy;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

public class PodcastActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * userId comes from the "userId" extra, then the locally stored id, then the FirebaseAuth uid.
     * podcastId is the child key in every database path built here.
     */
    private String userId, podcastId;
    private TextView announceView;
    /**
     * The paths are podcast/<id>, reportPod/<id>/<user>, Users/<user>/like/podcast/<id>
     * (userLikeRef) and like/podcast/<id>/<user> (likeRef). userLikeRef and likeRef stay null
     * until setupPager runs observeFavorite.
     */
    private DatabaseReference podcastRef, userLikeRef, reportRef, likeRef;
    private Menu menu;
    private Podcast podcast;
    /**
     * favorite is seeded from local storage and then overwritten by the live like listener.
     * initialized makes setupPager run once, on the first podcast snapshot.
     */
    private boolean favorite, initialized;
    /**
     * Comes from the "pos" extra, default 0. Page 0 is details and page 1 is comments.
     */
    private int initialPage;
    private ViewPager pager;
    private ViewPagerAdapter pagerAdapter;
    private TextView titleView;
    private ImageView iconView;
    private PodcastHomeFragment detailsFragment;
    private PublicChatFragment commentsFragment;
    /**
     * Kept so onDestroy can detach them. Each stays null if its listener was never attached.
     */
    private ValueEventListener podcastListener, favoriteListener;

    /**
     * Resize shrinks the layout above the keyboard. The pager listener turns it off on the
     * comments page (position 1).
     */
    private void setSoftInputAdjust(boolean isAdjustEnabled) {
        if (isAdjustEnabled) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        }
    }

    @Override
    public void onBackPressed() {
        // Back on the comments page unwinds in order: emoji popup first, then the message
        // selection, then a return to details, so it can take several presses to leave.
        if (pager.getCurrentItem() == 1) {
            if (commentsFragment != null && commentsFragment.isEmojiPopupShowing()) {
                commentsFragment.hideEmojiPopup();
            } else if (commentsFragment != null && commentsFragment.isActionModeActive()) {
                commentsFragment.clearSelection();
            } else {
                pager.setCurrentItem(0, true);
            }
        } else {
            // When no other activity is under this one in its task, back opens DrawerActivity
            // instead of simply exiting. CLEAR_TOP reuses an existing instance and closes whatever
            // sits above it.
            if (isTaskRoot()) {
                Intent upIntent = new Intent(this, DrawerActivity.class);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Giphy SDK gets its key from resources before the layout and any fragment are
        // created.
        Giphy.INSTANCE.configure(this, getString(R.string.giphy_key), false);
        setContentView(R.layout.activity_podcast);
        // The order is required: extras supply the ids that initDatabaseRefs uses, and
        // setupToolbar must find titleView before setupViews calls updateHeader.
        readIntentExtras();
        setupToolbar();
        setupViews();
        initDatabaseRefs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the favorite listener can update the heart item after the menu exists.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_pod_options, menu);
        updateFavoriteItem(menu.findItem(R.id.mnu_addFav));
        // Makes the item icons show inside the overflow menu as well.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through the same back logic.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.mnu_addFav) {
            // add or remove favorites
            toggleFavorite();
        } else if (id == R.id.mnu_pod_share) {
            sharePodcast();
        } else if (id == R.id.mnu_create_pod_shortcut) {
            createShortcut();
        } else if (id == R.id.mnuPod_report) {
            showReportPicker();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateFavoriteItem(menu.findItem(R.id.mnu_addFav));
        // hide the report option until the podcast has loaded,
        // and from the user who created it
        MenuItem reportMenuItem = menu.findItem(R.id.mnuPod_report);
        // Report stays hidden while the podcast or its creator uid is unknown, and for the
        // creator. Example: with uid "a" and userId "a" it is hidden; with "a" and "b" it is
        // shown.
        reportMenuItem.setVisible(!(podcast == null || podcast.getUid() == null || podcast
                .getUid().equals(userId)));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // detailsFragment is null until the first snapshot, and the player is released only while
        // the fragment is attached.
        if (detailsFragment != null && detailsFragment.isAdded()) {
            detailsFragment.releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These guards are needed because loadPodcast may never run (the user can exit from the
        // report dialog), and observeFavorite runs only after the pager is built.
        if (podcastListener != null) podcastRef.removeEventListener(podcastListener);
        if (favoriteListener != null) userLikeRef.removeEventListener(favoriteListener);
    }

    private void initDatabaseRefs() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        podcastRef = database.getReference().child("podcast").child(podcastId);
        reportRef = database.getReference().child(DatabaseNode.reportPod.name()).child(podcastId).child(userId);
        // Loading waits for this one-shot report check, so the podcast is not read until the check
        // resolves.
        listenForReport();
    }

    private void listenForReport() {
        reportRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A value at reportPod/<id>/<user> means this user has reported the podcast.
                if (dataSnapshot.exists()) {
                    showReportDialog();
                } else {
                    loadPodcast();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read is treated like "not reported".
                loadPodcast();
            }
        });
    }

    private void loadPodcast() {
        // This is a continuous listener, so every later change to the podcast node comes back
        // through onDataChange.
        podcastListener = podcastRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    podcast = dataSnapshot.getValue(Podcast.class);
                    updateHeader();
                    // The first snapshot builds the pager. Later snapshots only push the new
                    // podcast into the details fragment.
                    if (!initialized) {
                        initialized = true;
                        setupPager();
                    } else
                        refreshDetails();
                } else {
                    // Once the podcast is deleted, the pager jumps to page 0 without animation so
                    // that onBackPressed takes its leave branch instead of closing popups or
                    // returning to details.
                    pager.setCurrentItem(0, false);
                    onBackPressed();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // A parcelled podcast lets the header show its title and icon before the snapshot arrives.
        if (intent.hasExtra("podcast"))
            podcast = intent.getParcelableExtra("podcast");
        podcastId = intent.getStringExtra("id");
        userId = intent.getStringExtra("userId");
        if (userId == null) userId = AppUtils.loadStoredUserId(this);
        if (userId == null) userId = FirebaseAuth.getInstance().getUid();
        initialPage = intent.getIntExtra("pos", 0);
        // saveLocalFavorite stores the value userId under the key userId + podcastId, so a match
        // means a local favorite. Example: user "u1" and podcast "p9" use key "u1p9" with value
        // "u1".
        String val = AppUtils.getStoredString(this, userId + podcastId,
                "userId");
        favorite = (val.equals(userId));
    }

    private void observeFavorite() {
        // likeRef falls back to the stored id if userId is null, but userLikeRef uses userId
        // directly.
        likeRef = FirebaseDatabase.getInstance().getReference().child("like").child(
                "podcast").child(podcastId).child(userId == null ? AppUtils.loadStoredUserId(this) : userId);
        userLikeRef = FirebaseDatabase.getInstance().getReference().child
                ("Users").child(userId).child("like").child(
                "podcast").child(podcastId);
        favoriteListener = userLikeRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The presence of the per-user like node is the source of truth. toggleFavorite
                // never flips this flag itself; this listener does.
                favorite = dataSnapshot.exists();
                if (menu != null) updateFavoriteItem(menu.findItem(R.id.mnu_addFav));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void setupPager() {
        // Both fragments share the same arguments: the podcast, the user and the podcast id.
        Bundle args = new Bundle();
        args.putParcelable("podcast", podcast);
        args.putString("userId", userId);
        args.putString("id", podcastId);
        detailsFragment = new PodcastHomeFragment();
        detailsFragment.setArguments(args);

        commentsFragment = new PublicChatFragment();
        commentsFragment.setArguments(args);

        // The order of adding sets the positions, details 0 and comments 1, which onBackPressed,
        // animateHeader and the soft-input switch all assume.
        pagerAdapter.addFragment(detailsFragment, "", 0);
        pagerAdapter.addFragment(commentsFragment, "", 0);

        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The header title and icon appear on the comments page and fade out on details.
                // Keyboard resizing is off on comments.
                animateHeader(position, false);
                setSoftInputAdjust(position != 1);
            }
        });

        // The header and soft-input state for the starting page are applied directly here instead
        // of relying on onPageSelected.
        pager.setCurrentItem(initialPage);
        if (initialPage == 0) animateHeader(initialPage, false);
        if (initialPage == 1) setSoftInputAdjust(false);

        // Favorites are watched only once the pager exists, so toggleFavorite does nothing before
        // the first snapshot.
        observeFavorite();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.podcast_toolbar);
        titleView = findViewById(R.id.podcast_tvTitle);
        announceView = findViewById(R.id.podcast_tvAnnounce);
        setSupportActionBar(toolbar);
        // Without an action bar, no up arrow is shown.
        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupViews() {
        pager = findViewById(R.id.podcast_vpPages);
        iconView = findViewById(R.id.podcast_ivIcon);
        // The adapter exists from the start, but its fragments are added only in setupPager.
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        // Shows the parcelled podcast, if any, before data loads.
        updateHeader();
    }

    private void showReportPicker() {
        // The report goes under the reportPod node, the same path listenForReport checks, together
        // with "userGrpReport" and a "podcast/<id>" name. Both callbacks are empty, so this screen
        // does not react to the outcome.
        String podName = "podcast/" + podcastId;
        ReportDialog.newInstanceWithKeys(userId, podcastId, userId, podcastId,
                ChatMember.Rad, DatabaseNode.reportPod.name(), "userGrpReport", podName, new ActionCallback() {
                    @Override
                    public void onSuccess(String contactId, ReportType reportType) {

                    }

                    @Override
                    public void onDismiss(String contactId, ReportType reportType) {

                    }
                }).show(getSupportFragmentManager(), "dialog");
    }

    private void updateFavoriteItem(MenuItem item) {
        // While it is a favorite, the item offers removal with a broken-heart icon. Otherwise it
        // offers adding with a heart.
        item.setTitle(favorite ? getString(R.string.remove_from_favorites) : getString(R.string
                .add_to_favorites));
        item.setIcon(favorite ? R.drawable.ic_heart_broken_white_24 : R.drawable
                .ic_heart_favorites);
    }

    private void updateHeader() {
        // A null podcast leaves the header unchanged. Glide is skipped once the activity is
        // finishing.
        if (podcast != null) {
            titleView.setText(podcast.getTitle());
            if (podcast.getIcon() != null && !isFinishing())
                Glide.with(this).load(podcast.getIcon()).circleCrop()
                        .into(iconView);
        }
    }

    private void sharePodcast() {
        if (podcast == null) return;
        // Existing hyphens are doubled before spaces become hyphens, so the two stay distinct.
        // Example: "Pop-Up Talk" becomes "Pop--Up Talk" and then "Pop--Up-Talk".
        String routeTitle = podcast.getTitle().replace("-", "--");
        String podcastLink = "https://podcasts.example/chat/p=" + routeTitle.replace(" ", "-");
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, podcastLink);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
    }

    private void toggleFavorite() {
        // Does nothing until observeFavorite has created the references.
        if (userLikeRef == null) return;
        // The per-user node is written first. Only on success are the public like node and the
        // local store updated, so a failed first write changes nothing.
        if (favorite) {
            userLikeRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    likeRef.removeValue();
                    AppUtils.removeLocalFavorite(PodcastActivity.this, userId + podcastId);
                }
            });
        } else {
            // The same timestamp goes to both like nodes.
            final long timestamp = new Date().getTime();
            userLikeRef.setValue(timestamp).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    likeRef.setValue(timestamp);
                    AppUtils.saveLocalFavorite(PodcastActivity.this, userId + podcastId, userId);
                }
            });
        }
    }

    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(null);
        // tell the user this podcast was reported
        builder.setMessage(R.string.reported_confirm_continue);

        // Continue loads the podcast and leaves the report in place.
        builder.setPositiveButton(getString(R.string.continue_on), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadPodcast();
            }
        }).setNeutralButton(getString(R.string.remove_report_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Withdrawing deletes reportPod/<id>/<user>, then userGrpReport/<user>/<id>. Each
                // step runs when the previous one completes, whether it succeeded or failed, and
                // the podcast then loads either way.
                reportRef.removeValue().addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        FirebaseDatabase.getInstance().getReference().child("userGrpReport").child
                                (userId).child(podcastId).removeValue().addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                loadPodcast();
                                Toast.makeText(PodcastActivity.this, getString(R.string.report_removed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });

            }
        }).setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // leave this screen
                dialog.dismiss();
                // Leaving here means loadPodcast never ran, so both listeners are still null for
                // onDestroy.
                finish();
            }
        });

        builder.create();
        // show it
        builder.show();
    }

    private void animateHeader(int position, boolean forceHide) {
        // Example: showHeader(true) passes position 1 with forceHide, which shows both views even
        // if already visible. showHeader(false) passes position 0 with forceHide, which hides only
        // the icon and leaves the title alone.
        if (position > 0 && (titleView.getVisibility() == View.GONE || forceHide)) {
            titleView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeInRight).duration(700).playOn(titleView);
            YoYo.with(Techniques.FadeInRight).duration(700).playOn(iconView);
        } else {
            if (!forceHide) {
                YoYo.with(Techniques.FadeOutRight).duration(700).playOn(titleView);
                titleView.setVisibility(View.GONE);
            }
            YoYo.with(Techniques.FadeOutRight).duration(700).playOn(iconView);
            iconView.setVisibility(View.GONE);
        }
    }

    private void createShortcut() {
        // Needs the id and a loaded podcast with a title. Otherwise the menu item does nothing.
        if (podcastId != null && podcast != null && podcast.getTitle() != null) {
            final Intent shortcutIntent = new Intent(this, PodcastActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            // The shortcut reopens this screen on the current page through the "pos" and "id"
            // extras that readIntentExtras reads. No userId is passed, so the fallback chain
            // supplies it.
            shortcutIntent.putExtra("pos", pager.getCurrentItem() != -1 ? pager
                    .getCurrentItem() : 0).putExtra("id", podcastId);

            // API 26 and later use a pin request through ShortcutManager. Older versions send a
            // broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final ShortcutManager shortcutManager = getSystemService
                        (ShortcutManager.class);
                // Launchers that cannot pin get no shortcut and no message.
                if (shortcutManager.isRequestPinShortcutSupported()) {

                    if (podcast.getIcon() != null && !podcast.getIcon().isEmpty() && !isFinishing
                            ()) {
                        // The remote icon loads asynchronously, circle-cropped. The pin request is
                        // made only when the bitmap is ready.
                        Glide.with(this).asBitmap().load(podcast.getIcon()).circleCrop().into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                int width = (int) getResources().getDimension(android.R.dimen
                                        .app_icon_size);
                                // The icon is scaled to a square of the platform app-icon size.
                                Bitmap bmp = Bitmap.createScaledBitmap(resource, width, width, true);
                                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder
                                        (PodcastActivity.this, podcastId).setIntent
                                        (shortcutIntent)
                                        .setIcon(Icon.createWithAdaptiveBitmap(bmp)).setShortLabel
                                        (podcast.getTitle()).build();
                                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
                    } else {
                        // use the title's first letter as the icon
                        ColorGenerator generator = ColorGenerator.Companion.getDEFAULT();
                        // Fallback icon: the first character of the title in white, on a color
                        // ColorGenerator picks from podcastId.
                        Bitmap bmp = AppUtils.toBitmap(TextDrawable.builder().beginConfig().textColor(Color.WHITE).endConfig()
                                .build(podcast.getTitle().substring(0, 1), generator.getColor(podcastId)));
                        // dimensions
                        int width = (int) getResources().getDimension(android.R.dimen
                                .app_icon_size);
                        bmp = Bitmap.createScaledBitmap(bmp, width, width, true);
                        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder
                                (this, podcastId).setIntent
                                (shortcutIntent)
                                .setIcon(Icon.createWithAdaptiveBitmap(bmp)).setShortLabel
                                (podcast.getTitle()).build();
                        shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                    }
                }
            } else {
                // older launchers take the shortcut through a broadcast
                final Intent legacyAdd = new Intent();

                // The shortcut intent and title are set now. The icon and action are added once a
                // bitmap exists.
                legacyAdd.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                legacyAdd.putExtra(Intent.EXTRA_SHORTCUT_NAME, podcast.getTitle());
                if (podcast.getIcon() != null && !podcast.getIcon().isEmpty() && !isFinishing()) {
                    Glide.with(this).asBitmap().load(podcast.getIcon()).circleCrop().into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            int width = (int) getResources().getDimension(android.R.dimen
                                    .app_icon_size);
                            Bitmap bmp = Bitmap.createScaledBitmap(resource, width, width, true);
                            legacyAdd.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
                            legacyAdd.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            legacyAdd.putExtra("duplicate", false); //may it's already there so don't duplicate
                            sendBroadcast(legacyAdd);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
                } else {
                    // use the title's first letter as the icon
                    ColorGenerator generator = ColorGenerator.Companion.getDEFAULT();
                    Bitmap bmp = AppUtils.toBitmap(TextDrawable.builder().beginConfig().textColor(Color.WHITE).endConfig()
                            .build(podcast.getTitle().substring(0, 1), generator.getColor(podcastId)));
                    // dimensions
                    int width = (int) getResources().getDimension(android.R.dimen
                            .app_icon_size);
                    bmp = Bitmap.createScaledBitmap(bmp, width, width, true);
                    legacyAdd.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
                    legacyAdd.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    legacyAdd.putExtra("duplicate", false); //may it's already there so don't duplicate
                    sendBroadcast(legacyAdd);
                }

            }
        }
    }

    /**
     * Called only after setupPager, so detailsFragment is set.
     */
    private void refreshDetails() {
        detailsFragment.setPodcast(podcast);
    }

    /**
     * Public hook that lets other code replace the toolbar title.
     */
    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void selectPage(int pos) {
        // Ignored before the pager exists and for positions not below the adapter's getCount().
        if (pager != null && pos < pagerAdapter.getCount())
            pager.setCurrentItem(pos, true);
    }

    public void showHeader(boolean isShown) {
        // Routes through animateHeader with forceHide, so the visibility check on the title is
        // bypassed.
        animateHeader(isShown ? 1 : 0, true);
    }
}
