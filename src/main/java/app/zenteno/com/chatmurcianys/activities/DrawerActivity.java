/*
 * Main screen after sign-in: it builds a four-tab pager (chats, discover, friends, requests)
 * inside a navigation drawer and ties it to the signed-in user's records in Firebase Realtime
 * Database. onCreate resolves the user id and starting tab first, because every user path, the
 * online-flag references and the profile and radios listeners are built from them; the profile,
 * stories, version and radios listeners stay attached until onDestroy detaches them. A tab change
 * updates tabPosition. That value drives the status bar and background colours and decides the
 * isOnline flags for the friends and requests sections, which are written to the database and
 * mirrored in local preferences. Drawer items and dialogs open other activities, ask
 * MyUploadService to subscribe to notification topics, or sign the user out.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.TabPagerAdapter;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import app.chat.ui.DiscoverFragment;
import app.chat.ui.FriendRequestsFragment;
import app.chat.ui.HomeFragment;
import app.chat.ui.PersonalFriendsFragment;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import notifications.NotificationUtils;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

/**
 * Registers itself with the NavigationView in onCreate, so onNavigationItemSelected below handles
 * every drawer tap.
 */
public class DrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    private HomeFragment chatsFragment;
    private PersonalFriendsFragment friendsFragment;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * The empty list here is replaced in onCreate by the string-array resource, a list of user
     * ids; onCreateOptionsMenu shows the send-update item only when the current userId is in it.
     */
    private List updaters = new ArrayList<>();
    private TextView headerName;
    private ImageView headerImage;
    /**
     * requestsOnlineRef and newFriendOnlineRef point at the isOnline flags under this user's
     * Messaging node; initUserReferences builds them and the tab listener writes them.
     */
    private DatabaseReference versionRef, requestsOnlineRef, newFriendOnlineRef;
    private DatabaseReference userInfoRef, radiosRef;
    /**
     * The query, reference and listener fields are all kept so that onDestroy can detach exactly
     * the listeners it attached.
     */
    private Query storiesQuery;
    private ChildEventListener storiesListener;
    private ValueEventListener infoListener, versionListener, radiosListener;
    /**
     * Set once the tutorial dialog has been shown, so further info snapshots during this
     * activity's life do not show it again.
     */
    private boolean tutorialShown;
    /**
     * Index of the current tab, 0 to 3 in the order tabs are added in onCreate; it starts from the
     * "tabPos" intent extra. It must stay within the tab count, because applyTabColors indexes
     * tabColors with it.
     */
    private int tabPosition =0;
    private LinearLayout parentLayout;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    /**
     * Background drawables, one per tab and added in the same order as the tabs, so
     * tabColors.get(i) belongs to tab i.
     */
    private List<Integer> tabColors = new ArrayList<>();
    private FirebaseAuth auth;
    /**
     * userId is resolved in initUserReferences (or loadUserProfile) and appears in every per-user
     * database path and notification topic below.
     */
    private String userId, userName, profileImageUrl;

    /**
     * Passes the requested position to the adapter along with a second page index: 3 when the
     * adapter holds four tabs, as it does after onCreate, and 0 otherwise.
     */
    public void selectTab(int position){


        int tabPage = 0;

        if (pagerAdapter.getCount() == 4){
            tabPage = 3;
        }

        pagerAdapter.showPage(position, tabPage);
    }

    @Override
    public void onBackPressed() {

        // Back first leaves the chats list's selection mode, then closes an open drawer, and only
        // when neither applies does it use the default back behaviour, which finishes the
        // activity.
        if(chatsFragment.isActionMode()) {
            chatsFragment.clearSelection();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        // Replaces the initial empty list; the resource array is read once, and a new array needs
        // a rebuild to take effect.
        updaters = Arrays.asList(getResources().getStringArray(R.array.updaters));

        toolbar = (Toolbar)findViewById(R.id.drawer_toolbar);
        setSupportActionBar(toolbar);


        auth = FirebaseAuth.getInstance();

        // Must run before anything below: it sets userId and tabPosition (from the intent) and
        // builds the two online-flag references that the tab code writes.
        initUserReferences();

        loadUserProfile();

        // Firebase delivers listener callbacks on the main thread, so the stories callbacks that
        // use chatsFragment cannot run until onCreate returns, and by then chatsFragment has been
        // assigned below.
        listenForStoriesAndVersion();

        parentLayout = (LinearLayout) findViewById(R.id.drawer_llParent);
        tabLayout = (TabLayout) findViewById(R.id.drawer_tabLayout);
        viewPager = (ViewPager) findViewById(R.id.drawer_viewPager);
        // With four tabs, a limit of 4 keeps every page's fragment created even while another page
        // is showing.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),this);


        chatsFragment = new HomeFragment();
        DiscoverFragment exploreFragment = new DiscoverFragment();
        friendsFragment = new PersonalFriendsFragment();
        FriendRequestsFragment requestsFragment = new FriendRequestsFragment();


        // When the activity opens on the friends tab, the "search" argument is put on
        // friendsFragment before that fragment is handed to the adapter and attached.
        if (tabPosition == 2){
            showSearchFragment();
        }


        // The order of the addTab calls fixes the tab indexes: 0 chats, 1 discover, 2 friends, 3
        // requests. The position checks in the tab listener, selectTab and the drawer items rely
        // on that order, and each tabColors.add must stay right after its own tab.
        pagerAdapter.addTab(chatsFragment, getString(R.string.Chats), -1,-1,
                R.drawable.tab_top_round_white, R.drawable.tab_btm_trans_trans, R.color.colorPrimaryDark,
                R.color.white);
        tabColors.add(R.drawable.flat_blue_gradient);
        pagerAdapter.addTab(exploreFragment, getString(R.string.discover), -1,-1,
                R.drawable.tab_top_round_white, R.drawable.tab_btm_trans_trans, R.color.ll_blue,
                R.color.white);
        tabColors.add(R.drawable.flat_purple_gradient);
        pagerAdapter.addTab(friendsFragment, getString(R.string.friends), -1,-1,
                R.drawable.tab_top_round_white, R.drawable.tab_btm_trans_trans, R.color.dd_red,
                R.color.white);
        tabColors.add(R.drawable.flat_red_gradient);
        pagerAdapter.addTab(requestsFragment, getString(R.string.requests), -1,-1,
                R.drawable.tab_top_round_white, R.drawable.tab_btm_trans_trans, R.color.mm_green,
                R.color.white);
        tabColors.add(R.drawable.flat_green_gradient);
        viewPager.setAdapter(pagerAdapter);

        // The page is set before the tab listener is registered below.
        viewPager.setCurrentItem(tabPosition);

        // The tab listener is registered further down, so opening straight on the requests tab
        // gets no onTabSelected call. The online flags for tabs 2 and 3 are set here by hand instead.
        if (tabPosition == 3){
            requestsOnlineRef.setValue(true);
            AppUtils.putBoolean(this,"onlineRequestsFragment",true);
            newFriendOnlineRef.setValue(true);
            AppUtils.putBoolean(this,"onlineNewFriend",true);
        } else if (tabPosition == 2){
            requestsOnlineRef.setValue(false);
            AppUtils.remove(this,"onlineRequestsFragment");
            newFriendOnlineRef.setValue(true);
            AppUtils.putBoolean(this,"onlineNewFriend",true);
        }

        // setupWithViewPager builds the tabs from the adapter and links them to the pager, so a
        // later swipe or setCurrentItem also selects the matching tab and fires the listener.
        // applyTabColors then paints the colours of the starting tab.
        tabLayout.setupWithViewPager(viewPager);
        applyTabColors();

        // Each tab's default view is replaced by the adapter's custom view with its padding
        // removed. Only the starting tab is marked selected and active; every other index is
        // explicitly set to false.
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.getTabView(i));
                tab.view.setPadding(0,0,0,0);
            }

            pagerAdapter.setTabSelected(i, tabPosition == i);
            pagerAdapter.setTabActive(tabPosition == i,i);
        }

        // TabLayout dispatches onTabUnselected for the old tab before onTabSelected for the new
        // one. For example, going from tab 3 to tab 2 first clears the requests flag on unselect,
        // then sets requests false again and newFriend true on select.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();

                // tabPosition is updated first so that applyTabColors at the end of this method
                // picks the colours of the new tab.
                tabPosition = pos;

                pagerAdapter.setTabSelected(pos, true);
                pagerAdapter.setTabActive(true,pos);

                // Flag table: friends (2) sets requests offline and newFriend online; requests (3)
                // sets both online; chats and discover (0, 1) set newFriend offline and leave the
                // requests flag as it is, which onTabUnselected has already cleared when leaving
                // tab 3. The local preference stores true for an online flag and is removed rather
                // than set to false.
                if (pos == 2){
                    requestsOnlineRef.setValue(false);
                    AppUtils.remove(DrawerActivity.this,"onlineRequestsFragment");
                    newFriendOnlineRef.setValue(true);
                    AppUtils.putBoolean(DrawerActivity.this,"onlineNewFriend",true);
                } else if (pos == 3){
                    requestsOnlineRef.setValue(true);
                    AppUtils.putBoolean(DrawerActivity.this,"onlineRequestsFragment",true);
                    newFriendOnlineRef.setValue(true);
                    AppUtils.putBoolean(DrawerActivity.this,"onlineNewFriend",true);

                } else {
                    newFriendOnlineRef.setValue(false);
                    AppUtils.remove(DrawerActivity.this,"onlineNewFriend");

                }

                applyTabColors();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                pagerAdapter.setTabSelected(pos, false);
                pagerAdapter.setTabActive(false,pos);

                // Only the requests tab clears its own flag when left; the newFriend flag is left
                // for the next tab's onTabSelected to decide.
                if (pos == 3){
                    requestsOnlineRef.setValue(false);
                    AppUtils.remove(DrawerActivity.this,"onlineRequestsFragment");


                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        drawerLayout =  findViewById(R.id.drawer_layout);

        navigationView = (NavigationView)findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);

        headerName = (TextView) headerView.findViewById(R.id.header_tvName);
        headerImage = (ImageView)headerView.findViewById(R.id.header_imgProfile);

        navigationView.setNavigationItemSelectedListener(this);

        // The toggle listens to the drawer to animate the home icon; syncState after
        // addDrawerListener makes the icon match the drawer's current open or closed state.
        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,R.string.nav_drawer_open,R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        ActionBar actionBar =  getSupportActionBar();
        // requireNonNull throws if there is no action bar; setSupportActionBar near the top of
        // onCreate provides one from the toolbar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        // Called after navigationView is assigned, because the radios listener writes to its menu.
        updateMyRadiosMenu();
    }


    /**
     * Switching pages goes through the tab link, so the tab listener updates the online flags and
     * colours as it does for a tap.
     */
    public void setCurrentTab(int pos){
        viewPager.setCurrentItem(pos);
    }

    @Override
    protected void onDestroy() {
        // Each listener is detached only when both its reference and its listener are set, so a
        // partly finished onCreate does not cause a NullPointerException here.
        if (userInfoRef != null && infoListener != null) userInfoRef.removeEventListener(infoListener);
        if (storiesQuery != null && storiesListener != null) storiesQuery.removeEventListener(storiesListener);
        if (versionRef != null && versionListener != null) versionRef.removeEventListener(versionListener);
        if (radiosRef != null && radiosListener != null) radiosRef.removeEventListener(radiosListener);
        super.onDestroy();
    }

    /**
     * Turns the home icon back into the drawer toggle; while it is disabled, onOptionsItemSelected
     * routes the home button to onBackPressed instead.
     */
    public void enableDrawerIndicator(){
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    public void disableDrawerIndicator(){
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * The user id is resolved in order: the value already in memory, then the id saved in
     * preferences, then the Firebase Auth current user. The online references are built with
     * whatever id results.
     */
    private void initUserReferences(){

        if (userId == null){
            userId = AppUtils.getSavedUserId(this);

            if (userId == null){
                FirebaseUser currentFireUser = FirebaseAuth.getInstance().getCurrentUser();

                if (currentFireUser != null){
                    userId = currentFireUser.getUid();
                }
            }

        }

        Intent i = getIntent();

        // The starting tab comes from the "tabPos" extra only when present; otherwise tabPosition
        // keeps its initial 0.
        if (i.hasExtra("tabPos")){
            tabPosition = i.getIntExtra("tabPos",0);
        }

        requestsOnlineRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("Messaging")
                .child("RequestsFragment")
                .child("isOnline");

        newFriendOnlineRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("Messaging")
                .child("NewFriend")
                .child("isOnline");
    }

    /**
     * Falls back to the Auth uid if userId is still null. The notification topics and channels are
     * set up before the profile listener is attached.
     */
    private void loadUserProfile(){

        if (userId == null){
            userId = FirebaseAuth.getInstance().getUid();
        }

        subscribeNotifications();
        NotificationUtils.setupChannels(this);

        final DatabaseReference infoRef = FirebaseDatabase.getInstance().getReference().child("Users")
                .child(userId).child("info");

        // This listener stays attached until onDestroy and fires on every change to info. tutorialShown stops a
        // repeat within this activity, and the isNewUser preference stops one across launches.
        userInfoRef = infoRef;
        infoListener = infoRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // If there is no info node, or it has no name child, the user is sent to
                // registration. A name child that exists but is empty passes this check and
                // reaches askForName below instead.
                if (!dataSnapshot.exists() || !dataSnapshot.child("name").exists()){
                    openRegister();
                } else {

                    User user = dataSnapshot.getValue(User.class);

                    if (user != null){

                        userName = user.getName();
                        headerName.setText(userName);

                        // Glide is bound to the application context, so the header image load is
                        // not tied to this activity's lifecycle. A missing image URL gets the
                        // placeholder drawable.
                        if (user.getProfile_Image() != null) {
                            profileImageUrl = user.getProfile_Image();
                            Glide.with(getApplicationContext())
                                    .load(profileImageUrl)
                                    .apply(new RequestOptions().centerCrop().circleCrop())
                                    .into(headerImage);
                        } else {
                            Glide.with(getApplicationContext())
                                    .load(R.drawable.ic_user_ph)
                                    .into(headerImage);
                        }

                        if (userName == null || userName.isEmpty()){
                            askForName(infoRef);
                        }

                        // The preference defaults to true, so a device with no stored value shows
                        // the tutorial once; the preference is set to false before the dialog is
                        // shown.
                        if (!tutorialShown && AppUtils.getBoolean(DrawerActivity.this, "isNewUser", true)){
                            tutorialShown = true;
                            AppUtils.putBoolean(DrawerActivity.this, "isNewUser", false);
                            showTutorialDialog();
                        }

                    } else {
                        openRegister();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    private void listenForStoriesAndVersion(){

        // limitToLast(1) keeps only the newest story in view. When a newer one arrives, the
        // previous one falls out of the window and onChildRemoved fires for it before onChildAdded
        // fires for the new one.
        storiesQuery = FirebaseDatabase.getInstance().getReference().child("Stories").child("cm-admin")
                .limitToLast(1);
        storiesListener = storiesQuery.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                        // An entry that does not map to a Message, or that has no type, is deleted
                        // from the database instead of being shown.
                        Message message = dataSnapshot.getValue(Message.class);
                        if (message != null && message.getType() != null){

                            message.setMessage_key(dataSnapshot.getKey());
                            chatsFragment.addStory(message);
                        } else {
                            dataSnapshot.getRef().removeValue();
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                        // A changed story goes through the same check as an added one and is
                        // passed to addStory again with the same key.
                        Message message = dataSnapshot.getValue(Message.class);
                        if (message != null && message.getType() != null){

                            message.setMessage_key(dataSnapshot.getKey());
                            chatsFragment.addStory(message);
                        } else {
                            dataSnapshot.getRef().removeValue();
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                        // The removed value may not map to a Message; an empty Message is used
                        // then, so only the key is certain to be set when removeStory receives it.
                        Message message = dataSnapshot.getValue(Message.class);
                        if (message == null){
                            message = new Message();
                        }
                        message.setMessage_key(dataSnapshot.getKey());
                        chatsFragment.removeStory(message);
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // Listens to the published version for as long as the activity lives, so a new value
        // written by showUpdateDialog is seen at once.
        versionRef = FirebaseDatabase.getInstance().getReference().child("App").child("version");
        versionListener = versionRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // When the node is missing, nothing changes and the update button keeps its
                // previous visibility.
                if (dataSnapshot.exists()){

                    String upadteVesion = dataSnapshot.getValue(String.class);

                    // Versions are compared as floats, so "1.10" parses to 1.1 and counts as lower
                    // than "1.9". The app's own version must parse as a number; a stored version
                    // that does not parse is ignored.
                    float appVersion = Float.parseFloat(getString(R.string.app_version));
                    if (upadteVesion != null){
                        float realestVersion;
                        try {
                            realestVersion = Float.parseFloat(upadteVesion);
                        } catch (NumberFormatException e) {
                            return;
                        }

                        // Example: with the app version at 1.2, a stored "1.3" shows the button
                        // labelled with "1.3", while a stored "1.2" or "1.1" hides it.
                        if (realestVersion > appVersion){
                            showUpdateButton(upadteVesion);
                        } else {
                            ((Button) findViewById(R.id.drawer_btnUpdate)).setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The dialog cannot be cancelled. The positive button's listener is replaced after show() so
     * that a tap does not dismiss the dialog automatically; the dialog closes only after the name
     * has been written successfully.
     */
    private void askForName( final DatabaseReference ref){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setCancelable(false);
        builder.setMessage(R.string.provide_name);

        final EditText nameET = new EditText(this);
        nameET.setHint(getString(R.string.name));
        nameET.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        builder.setView(nameET);



        builder.setPositiveButton(getString(R.string.OK), null);
        builder.create();
        final androidx.appcompat.app.AlertDialog nameDialog = builder.show();
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {

            String name = nameET.getText().toString().trim();

            // matches() tests the whole string, so the name must end in two ASCII letters: "Ana"
            // passes, while "A", "Ana 2" and "José" fail and make the field shake.
            if (name.isEmpty() || !name.matches(".*[a-zA-Z]{2}")){
                nameET.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_left_right));
                Toast.makeText(this, getString(R.string.req_name), Toast.LENGTH_LONG).show();
            } else {
                // The other fields are written only after the name write succeeds; their own
                // writes are not awaited before the dialog closes. date_created is the current
                // time in epoch milliseconds.
                ref.child("name").setValue(name).addOnSuccessListener(v -> {
                            ref.child("lowCaseName").setValue(name.toLowerCase());
                            ref.child("name_change").setValue("no");
                            ref.child("date_created").setValue(new Date().getTime());
                            nameDialog.dismiss();
                        });
            }
        });
    }

    /**
     * Saves the "registering" flag and starts registration as the root of a new task, clearing
     * this activity's task. The "isEmail" extra is added only when the signed-in account has an
     * email address.
     */
    private void openRegister(){
        AppUtils.putBoolean(this, "registering", true);
        Intent intent = new Intent(DrawerActivity.this, RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (auth.getCurrentUser() != null && auth.getCurrentUser().getEmail() != null){
            intent.putExtra("isEmail", true);
        }

        startActivity(intent);

    }

    /**
     * Labels the button with the update text plus the new version string and makes it open the
     * store page for this package.
     */
    private void showUpdateButton(final String newVersion) {
        Button updateButton = (Button) findViewById(R.id.drawer_btnUpdate);
        updateButton.setOnClickListener(this::openPlayStore);
        updateButton.setText(getString(R.string.update_num) + " " + newVersion);
        updateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Tries the store app's market: scheme first and falls back to the web store page when no app
     * can handle it.
     */
    private void openPlayStore(View v){
        final String appPackageName = getPackageName(); // <- Package Name here

        try {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appPackageName));
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            playStoreIntent.setPackage(null);
            startActivity(playStoreIntent);

        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * MenuBuilder.setOptionalIconsVisible makes item icons show in the overflow menu. The
     * send-update item is made visible only for a user id listed in updaters.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main_options,menu);

        if(menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        if (userId != null && updaters.contains(userId)){
            menu.findItem(R.id.mnu_sendUpdate).setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles the home button while the drawer indicator is enabled; otherwise
        // android.R.id.home falls through to onBackPressed.
        if (drawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.mnu_sendUpdate:
                showUpdateDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the entered text unchanged to the version node that versionListener watches. Empty
     * input is not written, and text that does not parse as a number is stored but then ignored by
     * the listener's parse.
     */
    private void showUpdateDialog(){


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.send_update));
        builder.setMessage(getString(R.string.update_num));

        final EditText input = new EditText(this);
        input.setHint(getString(R.string.app_version));
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.send_update), (dialog, which) -> {

            String version = input.getText().toString();

            if (!version.isEmpty() && versionRef != null){
                versionRef.setValue(version).addOnSuccessListener(this::showUpdateSent);
            }

        });

        builder.setNegativeButton(getString(R.string.cancel),DrawerActivity::onCancelClicked);


        builder.show();
    }

    /**
     * Takes a Void parameter so it can serve as the success listener of setValue.
     */
    private void showUpdateSent(Void v) {

        Toast toast = Toast.makeText(this, getString(R.string.update_sent), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    private static void onCancelClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * The title is the user's name, or the welcome string when no name is known yet. Nothing is
     * shown once the activity is finishing. The dialog cannot be cancelled, so only its two
     * buttons close it: red just dismisses, and blue dismisses and opens the tutorial videos as a
     * new user. A transparent window background lets the layout's own shape show.
     */
    private void showTutorialDialog() {

        View v = View.inflate(this, R.layout.alert_tutorial, null);

        TextView title = (TextView) v.findViewById(R.id.alertTutor_tvTitle);
        ImageView view = (ImageView) v.findViewById(R.id.alertTutor_ivImage);
        Button btnRed = (Button) v.findViewById(R.id.alertTutor_btnRed);
        Button btnBlue = (Button) v.findViewById(R.id.alertTutor_btnBlue);

        title.setText(userName != null && !userName.isEmpty() ? userName : getString(R.string.welcome));

        if (!isFinishing()) {

            RequestBuilder<Drawable> gifRequest = Glide.with(this)
                    .load("https://media.giphy.com/media/Wezu6477Tf8fnJigHF/giphy.gif")
                    .circleCrop();
            gifRequest.into(view);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);
            builder.create();
            AlertDialog dialog = builder.show();
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            btnRed.setOnClickListener(view1 -> dismissAlert(dialog, view1));
            btnBlue.setOnClickListener(view1 -> onTutorialVideosClicked(dialog, view1));

        }
    }

    /**
     * Logging out happens only when the positive button is tapped; the negative button just
     * dismisses the dialog.
     */
    private void confirmLogout() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm_logout));
        builder.setMessage(getString(R.string.confirm_message));
        builder.setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> onLogoutConfirmed(dialogInterface, i));
        builder.setNegativeButton(getString(R.string.No),DrawerActivity::onNoClicked);

        builder.create();
        builder.show();
    }

    /**
     * Puts the "search" argument on the friends fragment; onCreate and the find-friends drawer
     * item call it.
     */
    private void showSearchFragment(){

        Bundle bundle = new Bundle();
        bundle.putBoolean("search",true);
        friendsFragment.setArguments(bundle);

    }

    /**
     * Opens the balance screen at position 0 for this user.
     */
    private void openBalance(){
        startActivity(new Intent(this, BalanceActivity.class).putExtra("pos",0).
                putExtra("userId", userId));
    }

    private void openSubs(){
        startActivity(new Intent(this, SubsActivity.class).putExtra("uid", userId));
    }

    private void openAlerts(){
        startActivity(new Intent(this, AlertActivity.class).putExtra("uid",userId));
    }

    private void openAddGroup(){
        startActivity(new Intent(this, AddGroupActivity.class));
    }

    private static void dismissAlert(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The flag is true when the videos are opened from the new-user tutorial and false when opened
     * from the drawer.
     */
    private void openTutorVideos(boolean justRegister){
        startActivity(new Intent(this, TutorVideosActivity.class).
                putExtra("isNewUser", justRegister)
                .putExtra("firstVideo",0)
                .putExtra("name", userName));
    }

    private static void onNoClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onTutorialVideosClicked(AlertDialog dialog, View v) {
        dialog.dismiss();
        openTutorVideos(true);
    }

    /**
     * Order of steps: clear all notifications, unsubscribe the call topic, reset callNotification
     * so that the next sign-in subscribes again, and drop the saved uid. The user is then marked
     * offline, and sign-out waits for that write so it is still made while signed in.
     */
    private void onLogoutConfirmed(DialogInterface dialogInterface, int i) {

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        startService(new Intent(this, MyUploadService.class)
                .setAction("action_unsubscribe")
                .putExtra("id",userId + "call"));
        AppUtils.putBoolean(this, "callNotification", false);

        AppUtils.remove(this, "uid");
        FirebaseDatabase.getInstance().getReference().child("Users").child(userId)
                .child("OnlineStatus").child("online")
                .setValue(false).addOnCompleteListener(this::onLogoutComplete);
    }

    /**
     * Runs on both success and failure of the offline write, so the user is always signed out and
     * returned to MainActivity.
     */
    private void onLogoutComplete(Task task) {
        auth.signOut();
        Toast.makeText(DrawerActivity.this, getResources().getString(R.string.SuccessfulLogout), Toast.LENGTH_LONG).show();
        startActivity(new Intent(DrawerActivity.this, MainActivity.class));
        finish();
    }

    private void openAbout(){
        startActivity(new Intent(this,AboutActivity.class));
    }

    /**
     * The My Radios drawer item is visible only while the user's My_Radios node exists, and it
     * follows that node as it changes.
     */
    private void updateMyRadiosMenu(){

        radiosRef = FirebaseDatabase.getInstance().getReference().child("Users")
                .child(userId).child("My_Radios");
        radiosListener = radiosRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        navigationView.getMenu().findItem(R.id.mnu_myRadios).setVisible(dataSnapshot.exists());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Each block is guarded by a preference so it runs only until its work is recorded. Several
     * guards are per user, so a different account on the same device triggers them again.
     */
    private void subscribeNotifications(){

        // The flag is saved as soon as the service is started, without waiting for the
        // subscription itself. From Android O on, the service is started as a foreground service.
        if (!AppUtils.getBoolean(this, "alert" + userId, false)){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, MyUploadService.class)
                        .setAction("action_subscribe")
                        .putExtra("id","alert" + userId));
            } else {
                startService(new Intent(this, MyUploadService.class)
                        .setAction("action_subscribe")
                        .putExtra("id","alert" + userId));
            }

            AppUtils.putBoolean(this, "alert" + userId, true);
        }

        // The saved string under the user id key holds that id. Example: user A has stored A=A;
        // when user B signs in, firstTime is already false, but reading key B returns the default
        // "userId", which is not B, so this block runs for B.
        if (AppUtils.getBoolean(this, "firstTime", true) ||
                !AppUtils.getString(this,userId, "userId").equals(userId)){

            FirebaseDatabase.getInstance().getReference().child("Users").child(userId)
                    .child("Notifications").child(userId)
                    .child("myId").setValue(userId).addOnCompleteListener(task -> {
                // The topic subscription is attempted only if writing myId succeeded. The
                // preferences are saved once the subscription completes, whether it succeeded or
                // not.
                if (!task.isSuccessful()) return;
                FirebaseMessaging.getInstance().subscribeToTopic(userId).addOnCompleteListener(task1 -> {
                    AppUtils.putString(this, userId, userId);
                    AppUtils.putBoolean(DrawerActivity.this, "requestNotifications", true);
                    AppUtils.putBoolean(DrawerActivity.this, "firstTime", false);
                });
            });

        }

        // Same pattern as the block above, for the NewFriend topic, with "firstInit" as the
        // first-run flag.
        if (AppUtils.getBoolean(this, "firstInit", true)||
                !AppUtils.getString(this, "NewFriend" + userId, "userId")
                        .equals(userId)){

            FirebaseDatabase.getInstance().getReference().child("Users").child(userId)
                    .child("Notifications").child("NewFriend" + userId)
                    .child("myId").setValue(userId).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) return;
                FirebaseMessaging.getInstance().subscribeToTopic("NewFriend" + userId).addOnCompleteListener(task1 -> {
                    AppUtils.putString(this, "NewFriend" + userId, userId);
                    AppUtils.putBoolean(DrawerActivity.this, "newFriendNotifications", true);
                    AppUtils.putBoolean(DrawerActivity.this, "firstInit", false);
                });
            });

        }

        // The service is given the topic, the user and the "firstStory" type; no preference is
        // written here, so this block runs again until something else stores the values it checks.
        if (AppUtils.getBoolean(this, "firstStory", true)||
                !AppUtils.getString(this, "Stories" + userId, "none")
                        .equals(userId)){

            String topic = "Stories" + userId;

            startService(new Intent(this, MyUploadService.class).setAction("action_subscribe")
                    .putExtra("id",topic)
                    .putExtra("userId",userId)
                    .putExtra("type","firstStory"));

        }

        // Defaults to true and is not written here, so the live-radio subscription is requested on
        // every launch until something else stores false.
        if (AppUtils.getBoolean(this, "subLiveRadio" + userId, true)){
            startService(new Intent(this, MyUploadService.class).setAction("action_sub_live_radio")
                    .putExtra("userId",userId));
        }


        // The app-wide update topic is requested on each launch while the "update" preference is
        // missing or true.
        if (AppUtils.getBoolean(this, "update", true)){
            startService(new Intent(this, MyUploadService.class)
                    .setAction("action_subscribe")
                    .putExtra("id","cmUpdate")
                    .putExtra("fromApp",true));
        }

        // The media folders are made once; MyUploadService saves foldersExist when done.
        if (!AppUtils.getBoolean(this, "foldersExist", false)){
            startService(new Intent(this, MyUploadService.class).setAction("action_folders"));
        }

        // The per-user subscription check repeats on each launch until the per-user "freshStart"
        // preference is stored as false.
        if (AppUtils.getBoolean(this, "freshStart" + userId, true)){

            startService(new Intent(this, MyUploadService.class).setAction("action_check_subscriptions")
                    .putExtra("userId",userId));
        }

        // The call topic flag is set as soon as the service is started; onLogoutConfirmed resets
        // it to false.
        if (!AppUtils.getBoolean(this, "callNotification", false)){

            startService(new Intent(this, MyUploadService.class).setAction("action_subscribe")
                    .putExtra("id",userId + "call"));
            AppUtils.putBoolean(this, "callNotification",true);
        }
    }

    /**
     * Find friends sets the search argument and then slides to tab 2; friend requests slides to
     * tab 3. Both go through the tab listener, which sets the online flags. Every item closes the
     * drawer and returns true, so the item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()){
            case R.id.mnu_findFriends:{

                showSearchFragment();
                viewPager.setCurrentItem(2,true);
                break;
            }
            case R.id.mnu_friendRequests:{
                viewPager.setCurrentItem(3,true);
                break;
            }
            case R.id.mnu_myRadios:{
                startActivity(new Intent(this, MyGroupsActivity.class).putExtra("userId",userId)
                        .putExtra("pos",0));
                break;
            }
            case R.id.mnu_addRadio:{
                openAddGroup();
                break;
            }
            case R.id.mnu_logout:{
                confirmLogout();
                break;
            }
            case R.id.mnu_profile:{
                startActivity(new Intent(this, EditRoleActivity.class).putExtra("uid",userId));
                break;
            }
            case R.id.mnu_settings:{
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
            case R.id.mnu_about:{
                openAbout();
                break;
            }
            case R.id.mnu_tutor:{
                openTutorVideos(false);
                break;
            }
            case R.id.mnu_balance:{
                openBalance();
                break;
            }
            case R.id.mnu_subs:{
                openSubs();
                break;
            }
            case R.id.mnu_emails:{
                openAlerts();
                break;
            }
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * From Lollipop on, the status bar colour is set directly; on older versions the status bar is
     * made translucent and SystemBarTintManager tints it. getTabColor returns a colour resource id
     * for tabPosition, and the parent layout gets that tab's gradient from tabColors.
     */
    private void applyTabColors(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(pagerAdapter.getTabColor(tabPosition)));
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(getResources().getColor(pagerAdapter.getTabColor(tabPosition)));
        }

        parentLayout.setBackgroundResource(tabColors.get(tabPosition));
    }

    /**
     * Null until the first info snapshot with a user has arrived.
     */
    public String getUserName(){
        return userName;
    }

    /**
     * Passes stories through to the chats fragment, the same destination as the stories listener.
     */
    public void addStory(Message message){
        chatsFragment.addStory(message);
    }

    public void removeStory(Message message){
        chatsFragment.removeStory(message);
    }
}
