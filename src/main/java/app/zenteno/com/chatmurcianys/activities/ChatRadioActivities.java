/*
 * Runs a radio's room screen. onCreate reads the intent extras and the current user, builds the
 * three tab fragments and attaches Firebase listeners for the radio's info, the user's profile and
 * subscription, shared YouTube videos and gifts. The player tab later calls initLiveVideoListeners
 * to start the live-video flow. That flow moves this user through the requestState values -1, 0
 * and 1 in RadioState, driven by writes under videoReq and video and by Agora's join callback,
 * which reaches onChannelJoined on the UI thread. The flags streaming, channelJoined and
 * channelOpen are shared by startVideoStream, stopVideoStream, toggleChannelView and
 * onBackPressed. onStart marks the user online, onStop clears that, and onDestroy detaches the
 * persistent listeners and releases the engine.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import adapters.VideoGridAdapter;

import app.chat.dialog.OnlineUsersDialog;
import app.chat.dialog.SelectGiftDialog;
import app.chat.ui.ChatPetitionsFragment;
import app.chat.ui.ChatRadioFragment;
import app.chat.ui.ChatRadioFragment2;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.Gift;
import app.zenteno.com.chatmurcianys.classes.Host;
import app.zenteno.com.chatmurcianys.classes.RequestConfig;
import app.zenteno.com.chatmurcianys.classes.SongRequest;
import app.zenteno.com.chatmurcianys.classes.Stream;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.Youtube;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.tabs.TabLayout;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.Date;

/**
 * A radio's room. It opens from the intent its callers build (RadioId, RadioName, RadioStream,
 * RadioImage and, when there is one, banner; TabPos, and the shared-message extras that the public
 * chat reads) and holds three tabs: the player (ChatRadioFragment2), the song requests
 * (ChatPetitionsFragment) and the public chat (ChatRadioFragment). Around them it keeps the
 * favourite and "live" subscription of the radio, the live video of its hosts (Agora), the YouTube
 * video shared with everyone, the online list, gifts to the live host and their alerts.
 */
public class ChatRadioActivities extends AppCompatActivity {

    /**
     * Page indexes follow the order of addFragment in initTabs (player, requests, chat);
     * getTabPos, toggleKeyboardSpace, viewChat and setTvNumPetitions rely on that order.
     */
    static final int TAB_PLAYER = 0, TAB_REQUESTS = 1, TAB_CHAT = 2;
    /**
     * Request code checked in onRequestPermissionsResult, so only the camera and microphone
     * request sends the user back into checkVideoStream.
     */
    private static final int REQUEST_VIDEO_PERMISSIONS = 31;

    /**
     * userId falls back to the id kept by AppUtils when FirebaseAuth has no uid; every database
     * path built below includes it.
     */
    String radioId, userId;
    /**
     * radioSlogan starts empty so getRadioSlogan has a value before the info listener fills it;
     * userName and userImage stay null until the one-time profile read returns.
     */
    private String radioName, radioStream, radioImage, banner, radioSlogan = "", userName, userImage;
    boolean isFavorite;
    /**
     * streaming means this user's camera is on air; channelJoined means the engine reported a
     * successful join, as viewer or broadcaster; channelOpen means the video grid is shown.
     */
    private boolean isSubscribed, hasPermission, streaming, channelJoined, channelOpen;
    DatabaseReference userRef;
    private DatabaseReference radioRef, subscriptionRef, videoRef, videoReqRef, watchRef, onlineRef, giftRef;
    private ValueEventListener infoListener, subscriptionListener, myRequestListener;
    private ChildEventListener videoListener, videoReqListener, watchListener, giftListener;
    final RadioState radioState = new RadioState();
    /**
     * Time at which the room object was created; gift and watch entries dated earlier are ignored,
     * because attaching a child listener first replays children that already exist.
     */
    private final long openedAt = new Date().getTime();

    private ImageView ivLogo;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LinearLayout llTop, llPanels, llVideo, llYoutube, llGifts;
    private FrameLayout flLocalVideo;
    private MenuItem favoriteItem;
    private ChatRadioFragment2 radioFragment;
    private ChatRadioFragment chatFragment;

    private RtcEngine rtcEngine;
    private VideoGridAdapter videoAdapter;
    /**
     * videoKeys holds the database key of every stream on air, this user's included; remoteUids
     * holds only other users' Agora uids and is the list VideoGridAdapter draws, so each change to
     * it is followed by a notify call.
     */
    private final ArrayList<String> videoKeys = new ArrayList<>();
    private final ArrayList<String> remoteUids = new ArrayList<>();

    private YouTubePlayerSupportFragmentX youTubeFragment;
    private YouTubePlayer youTubePlayer;
    /**
     * ytApiKey arrives from a one-time read of App/api/yt; pendingVideoId holds the video to cue
     * once the player finishes initializing.
     */
    private String ytApiKey, pendingVideoId;

    /**
     * What the player tab shows of the room's state: the favourite flag, and the live-video request
     * of this user (-1 none, 0 sent and waiting for the live host, 1 streaming).
     */
    class RadioState {
        /**
         * Kept here even while the player fragment is absent, so a later
         * setRequestState(requestState) can reapply it to the player's views.
         */
        private int requestState = -1;

        /**
         * Only updates the player's view; the activity's isFavorite flag is set separately by the
         * caller.
         */
        void setFavorite(boolean favorite) {
            if (radioFragment != null) radioFragment.setLike(favorite);
        }

        /**
         * At most one of the three controls is visible: state 0 shows cancel, state 1 shows stop,
         * and state -1 shows the live button only with permission. For example, -1 without
         * permission hides all three.
         */
        void setRequestState(int requestState) {
            this.requestState = requestState;
            if (radioFragment == null) return;
            radioFragment.toggleCancelReq(requestState == 0 ? View.VISIBLE : View.GONE);
            radioFragment.toggleStopStream(requestState == 1 ? View.VISIBLE : View.GONE);
            radioFragment.toggleLiveVideo(requestState == -1 && hasPermission ? View.VISIBLE : View.GONE);
        }
    }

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
        userId = FirebaseAuth.getInstance().getUid();
        // Without a signed-in Firebase user, the locally stored id is used instead.
        if (userId == null) userId = AppUtils.getUserId(this);

        setSupportActionBar((Toolbar) findViewById(R.id.chatRadioActivities_toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(radioName);
        ivLogo = findViewById(R.id.chatRadioActivities_ivLogo);
        llTop = findViewById(R.id.chatRadioActivities_llTop);
        llPanels = findViewById(R.id.chatRadioActivities_llPanels);
        llVideo = findViewById(R.id.chatRadioActivities_llVideo);
        flLocalVideo = findViewById(R.id.chatRadioActivities_flLocalVideo);
        llYoutube = findViewById(R.id.chatRadioActivities_llYoutube);
        llGifts = findViewById(R.id.chatRadioActivities_llGifts);
        findViewById(R.id.chatRadioActivities_ibCloseYt).setOnClickListener(v -> closeYoutube());
        // First draws the image from the intent; the info listener reloads it if the database
        // holds a different one.
        loadLogo();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        userRef = database.getReference().child("Users").child(userId);
        radioRef = database.getReference().child("Radio Stations").child(radioId);
        // The favourite flag comes from a local preference keyed by userId followed by radioId,
        // which addRadioToFavorites writes after a successful save. For example, user "u1" and
        // radio "r9" use key "u1r9", and the radio is a favourite only when the stored value
        // equals "u1".
        isFavorite = AppUtils.getString(this, userId + radioId, "userId").equals(userId);
        // Tabs are built before the listeners are attached, so radioFragment and chatFragment
        // already exist when listener callbacks reach them.
        initTabs(intent);
        initRoomListeners(database);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification of another radio reuses this single-top room: it is opened anew for it.
        String newId = intent.getStringExtra("RadioId");
        // Listeners and fields are all bound to one radioId, so a different radio gets a fresh
        // activity; the same radio only switches tab, and only when TabPos is present.
        if (newId != null && !newId.equals(radioId)) {
            finish();
            startActivity(intent);
        } else if (intent.hasExtra("TabPos")) {
            viewPager.setCurrentItem(getTabPos(intent));
        }
    }

    private int getTabPos(Intent intent) {
        // TabPos may arrive as a number or as text; String.valueOf followed by parseInt accepts
        // both. "2" gives the chat tab, while a missing or non-numeric value such as "abc" falls
        // back to the player tab.
        Object tab = intent.getExtras() == null ? null : intent.getExtras().get("TabPos");
        try {
            return tab == null ? TAB_PLAYER : Integer.parseInt(String.valueOf(tab));
        } catch (NumberFormatException e) {
            return TAB_PLAYER;
        }
    }

    /**
     * The tabs' fragments get the room's extras as arguments; the public chat also gets the
     * message being shared into it.
     */
    private void initTabs(Intent intent) {
        // Shared base arguments; each fragment below receives its own copy through new
        // Bundle(args), so no two fragments hold the same Bundle.
        Bundle args = new Bundle();
        args.putString("Radio_ID", radioId);
        args.putString("Radio_Name", radioName);
        args.putString("Radio_Stream", radioStream);
        args.putString("Radio_Image", radioImage);
        args.putString("userId", userId);
        if (banner != null) args.putString("banner", banner);

        radioFragment = new ChatRadioFragment2();
        radioFragment.setArguments(new Bundle(args));
        Fragment petitionsFragment = new ChatPetitionsFragment();
        petitionsFragment.setArguments(new Bundle(args));
        chatFragment = new ChatRadioFragment();
        // putAll runs after the base arguments are copied, so any intent extra with the same key
        // as a base argument replaces it in the chat's copy.
        Bundle chatArgs = new Bundle(args);
        // A message shared into the room (ReceivingActivity) goes on to the public chat.
        if (intent.getExtras() != null) chatArgs.putAll(intent.getExtras());
        chatFragment.setArguments(chatArgs);

        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        pagerAdapter.addFragment(radioFragment, getString(R.string.radio));
        pagerAdapter.addFragment(petitionsFragment, getString(R.string.requests));
        pagerAdapter.addFragment(chatFragment, getString(R.string.chat));
        viewPager = findViewById(R.id.chatRadioActivities_viewPager);
        // With three pages, a limit of two keeps every fragment created, so the activity's calls
        // into radioFragment and chatFragment reach live fragments whichever tab is showing.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.chatRadioActivities_tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(getTabPos(intent));
    }

    private void initRoomListeners(FirebaseDatabase database) {
        // The radio's info keeps the toolbar and the slogan current.
        infoListener = radioRef.child("info").addValueEventListener(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The name and image are replaced only when the new value is non-null and differs
                // from the current one, so the logo is reloaded only on a real change.
                ChatRadios info = snapshot.exists() ? snapshot.getValue(ChatRadios.class) : null;
                if (info == null) return;
                if (info.getRadio_Slogan() != null) radioSlogan = info.getRadio_Slogan();
                if (info.getRadio_Name() != null && !info.getRadio_Name().equals(radioName)) {
                    radioName = info.getRadio_Name();
                    if (getSupportActionBar() != null) getSupportActionBar().setTitle(radioName);
                }
                if (info.getRadio_image() != null && !info.getRadio_image().equals(radioImage)) {
                    radioImage = info.getRadio_image();
                    loadLogo();
                }
            }
        });
        // Read once. The host name and DJ image take precedence over the plain name and profile
        // image; these values label gifts, video requests and streams.
        userRef.child("info").addListenerForSingleValueEvent(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.exists() ? snapshot.getValue(User.class) : null;
                if (user == null) return;
                userName = user.getHostName() != null ? user.getHostName() : user.getName();
                userImage = user.getDjImage() != null ? user.getDjImage() : user.getProfile_Image();
            }
        });
        subscriptionRef = userRef.child("Radio Subscriptions").child(radioId);
        // Existence of the node alone decides the flag; invalidateOptionsMenu then makes
        // onPrepareOptionsMenu tick or clear the notifications item.
        subscriptionListener = subscriptionRef.addValueEventListener(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isSubscribed = snapshot.exists();
                invalidateOptionsMenu();
            }
        });
        database.getReference().child("App").child("api").child("yt")
                .addListenerForSingleValueEvent(new ValueListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) ytApiKey = snapshot.getValue(String.class);
                    }
                });
        // Per-user presence entry under the radio, written in onStart and removed in onStop.
        onlineRef = database.getReference().child("on").child(radioId).child(userId);
        // Shared videos and gifts are listened to from creation on, without waiting for the player
        // tab.
        initWatchListener();
        initGiftListener();
    }

    private void loadLogo() {
        // Glide is not started for a finishing activity; a null image shows the default radio
        // icon.
        if (radioImage != null && !isFinishing())
            Glide.with(this).load(radioImage).circleCrop().placeholder(R.drawable.ic_radio_icon).into(ivLogo);
        else ivLogo.setImageResource(R.drawable.ic_radio_icon);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The online list of the radio (OnlineUsersDialog) reads on/<radioId>/<userId> = since when.
        onlineRef.setValue(new Date().getTime());
        // The server removes the entry if the connection drops before onStop runs.
        onlineRef.onDisconnect().removeValue();
    }

    @Override
    protected void onStop() {
        // Clearing the entry on every stop keeps a backgrounded user off the list; the next
        // onStart writes a fresh time.
        onlineRef.removeValue();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each persistent listener is removed from the same reference it was added to; the video
        // listeners exist only if initLiveVideoListeners ran, hence the null checks.
        if (infoListener != null) radioRef.child("info").removeEventListener(infoListener);
        if (subscriptionListener != null) subscriptionRef.removeEventListener(subscriptionListener);
        if (videoListener != null) videoRef.removeEventListener(videoListener);
        if (videoReqListener != null) videoReqRef.removeEventListener(videoReqListener);
        if (myRequestListener != null) videoReqRef.child(userId).removeEventListener(myRequestListener);
        if (watchListener != null) watchRef.removeEventListener(watchListener);
        if (giftListener != null) giftRef.removeEventListener(giftListener);
        // A broadcaster's stopVideoStream clears both its stream and request entries; a user still
        // waiting (state 0) withdraws the request so the live host stops seeing it.
        if (streaming) stopVideoStream();
        else if (radioState.requestState == 0) videoReqRef.child(userId).removeValue();
        // Leaves the channel, releases the engine through the static destroy call and drops the
        // reference.
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
            RtcEngine.destroy();
            rtcEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the chat's message selection, then its emoji keyboard, then an open
        // video grid; only after that does the activity handle back itself.
        if (chatFragment != null && chatFragment.isAdded()) {
            if (chatFragment.isSelectionActive()) {
                chatFragment.cancelActionMode();
                return;
            }
            if (chatFragment.isEmojiVisible()) {
                chatFragment.closeEmojiKeyboard();
                return;
            }
        }
        if (channelOpen) {
            // Passing VISIBLE while streaming keeps the broadcaster in the channel when the grid
            // closes; the player's live view comes back if any stream is on air.
            toggleChannelView(streaming ? View.VISIBLE : View.GONE);
            radioFragment.toggleLiveView(isVideoLive() ? View.VISIBLE : View.GONE, true);
            return;
        }
        super.onBackPressed();
    }

    // region toolbar and menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_radio_listener_options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is stored so that later favourite changes can update it; this runs again after
        // each invalidateOptionsMenu.
        favoriteItem = menu.findItem(R.id.mnu_radio_favorite);
        if (favoriteItem != null) onFavoriteChanged(isFavorite);
        MenuItem notifyItem = menu.findItem(R.id.mnu_radio_notifications);
        if (notifyItem != null) notifyItem.setChecked(isSubscribed);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnu_radio_favorite) {
            addRadioToFavorites(item);
        } else if (id == R.id.mnu_radio_notifications) {
            // Asks for the opposite of the state the subscription listener last reported.
            toggleSubscription(!isSubscribed);
        } else if (id == R.id.mnu_radio_online) {
            OnlineUsersDialog.newInstance(radioId, userId, ChatMember.RADIO)
                    .show(getSupportFragmentManager(), "online");
        } else if (id == R.id.mnu_radio_gift) {
            openGiftDialog();
        } else if (id == android.R.id.home) {
            onBackPressed();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * The public chat hides the room's own toolbar views while it selects messages (GONE) and
     * gives them back after (VISIBLE).
     */
    public void toggleToolbarViews(int visibility) {
        ivLogo.setVisibility(visibility);
        // Rebuilds the menu so its items reflect the current favourite and subscription state when
        // they reappear.
        if (visibility == View.VISIBLE) invalidateOptionsMenu();
    }

    /** GONE while the soft keyboard is open in a tab, so the tab keeps the room's space. */
    public void toggleKeyboardSpace(int visibility) {
        // Only the chat tab types: the layout passes of a tab kept offscreen don't hide the room.
        if (viewPager.getCurrentItem() != TAB_CHAT) visibility = View.VISIBLE;
        tabLayout.setVisibility(visibility);
        llTop.setVisibility(visibility);
        llPanels.setVisibility(visibility);
    }

    public void hideKeyboard() {
        AppUtils.hideKeyboard(this);
    }

    public void viewChat() {
        viewPager.setCurrentItem(TAB_CHAT);
    }

    public String getRadioName() {
        return radioName;
    }

    public String getRadioSlogan() {
        return radioSlogan;
    }

    // region tabs' calls

    public boolean getHasPermission() {
        return hasPermission;
    }

    /** The player reports whether this user is an administrator or DJ of the radio. */
    public void setHasPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
        // Only users with permission may post links in the public chat.
        if (chatFragment != null) chatFragment.setAllowLink(hasPermission);
        // Reapplies the current state so the live-video button follows the new permission.
        radioState.setRequestState(radioState.requestState);
    }

    public void initIsRadioDj(boolean isDj) {
        if (radioFragment != null) radioFragment.initIsDJ(isDj);
    }

    public RequestConfig getDjConfig() {
        return radioFragment != null ? radioFragment.getDjConfig() : null;
    }

    /** The song-request tab's count of waiting requests, shown in its tab title. */
    public void setTvNumPetitions(int count) {
        TabLayout.Tab tab = tabLayout.getTabAt(TAB_REQUESTS);
        // For example, a count of 3 titles the tab "Requests (3)" in the app's language; 0 or less
        // shows the bare title.
        if (tab != null)
            tab.setText(count > 0 ? getString(R.string.requests) + " (" + count + ")" : getString(R.string.requests));
    }

    /** A DJ marked a request as playing: the public chat tells the listener who asked for it. */
    public void callSongPlayingMethod(SongRequest petition) {
        // Skipped while the chat fragment is not attached.
        if (chatFragment != null && chatFragment.isAdded()) chatFragment.sendRequestMessage(petition);
    }

    // region favourites and "live" notifications

    public boolean isInFavorites() {
        return isFavorite;
    }

    public boolean isReceivingNotifications() {
        return isSubscribed;
    }

    /**
     * Adds the radio to Users/<uid>/Favorite Radios, counts this user's like once under
     * Radio Stations/<id>/Likes, and subscribes to the radio's "live" topic. On a favourite it asks
     * to remove it (RemoveFavoriteClickListener). The player's "add" view passes a null item.
     */
    public void addRadioToFavorites(MenuItem item) {
        // A null item falls back to the menu's stored item; if the menu was never prepared,
        // removing a favourite does nothing.
        if (item == null) item = favoriteItem;
        if (isFavorite) {
            if (item == null || isFinishing()) return;
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.remove_from_favorites) + "?")
                    .setPositiveButton(R.string.yes, new RemoveFavoriteClickListener(this, item))
                    .setNegativeButton(R.string.No, null)
                    .show();
            return;
        }
        // Flag and views change before the write; the failure listener below reverts all three.
        isFavorite = true;
        radioState.setFavorite(true);
        onFavoriteChanged(true);
        userRef.child("Favorite Radios").child(radioId).setValue(new Date().getTime())
                .addOnSuccessListener(unused -> {
                    // Saves the same preference key that onCreate reads, and only after the
                    // database write succeeded.
                    AppUtils.putString(this, userId + radioId, userId);
                    countLike();
                    Toast.makeText(this, getString(R.string.added_to_favorites), Toast.LENGTH_LONG).show();
                    // Subscribes to the radio's "live" topic with like set to true, marking the
                    // subscription as coming from a favourite.
                    startService(new Intent(this, MyUploadService.class)
                            .setAction("action_subscribe")
                            .putExtra("subLiveRadio", true)
                            .putExtra("userId", userId)
                            .putExtra("radioId", radioId)
                            .putExtra("like", true)
                            .putExtra("id", "live" + radioId));
                })
                .addOnFailureListener(e -> {
                    isFavorite = false;
                    radioState.setFavorite(false);
                    onFavoriteChanged(false);
                });
    }

    /**
     * The Likes/<uid> check runs first, so favouriting the same radio again never counts twice.
     * The transaction then turns a missing numLikes into 1 and 41 into 42. String.valueOf lets a
     * number stored as text parse as well.
     */
    private void countLike() {
        DatabaseReference likeRef = radioRef.child("Likes").child(userId);
        likeRef.addListenerForSingleValueEvent(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) return;
                likeRef.setValue(true);
                radioRef.child("info").child("numLikes").runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        Object likes = currentData.getValue();
                        currentData.setValue(likes == null ? 1 : Long.parseLong(String.valueOf(likes)) + 1);
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                    }
                });
            }
        });
    }

    /** Shows the favourite state on the room's menu item. */
    void onFavoriteChanged(boolean favorite) {
        // Nothing to update before the menu has been prepared.
        if (favoriteItem == null) return;
        favoriteItem.setIcon(favorite ? R.drawable.ic_heart_favorites : R.drawable.ic_gray_heart);
        favoriteItem.setTitle(getString(favorite ? R.string.remove_from_favorites : R.string.add_to_favorites));
    }

    /**
     * Users/<uid>/Radio Subscriptions/<id>: the radio's "live" notifications without making it a
     * favourite. MyUploadService keeps the topic while either of the two remains.
     */
    private void toggleSubscription(boolean subscribe) {
        // The service starts only after the database write succeeds, so the topic follows the
        // node; on failure a toast appears and isSubscribed keeps whatever the listener reports.
        Intent intent = new Intent(this, MyUploadService.class)
                .setAction(subscribe ? "action_subscribe" : "action_unsubscribe")
                .putExtra("subLiveRadio", true)
                .putExtra("userId", userId)
                .putExtra("radioId", radioId)
                .putExtra("like", false)
                .putExtra("id", "live" + radioId);
        (subscribe ? subscriptionRef.setValue(true) : subscriptionRef.removeValue())
                .addOnSuccessListener(unused -> startService(intent))
                .addOnFailureListener(e -> Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show());
    }

    // region gifts

    /** A gift goes to the host who is live now. */
    private void openGiftDialog() {
        // A gift needs a live DJ with a known host, and that host must not be this user.
        Host host = radioFragment.getLiveHost();
        if (!radioFragment.isDjLive() || host == null) {
            Toast.makeText(this, getString(R.string.no_live_host), Toast.LENGTH_SHORT).show();
        } else if (host.getHostId().equals(userId)) {
            Toast.makeText(this, getString(R.string.gift_yourself), Toast.LENGTH_SHORT).show();
        } else {
            SelectGiftDialog.newInstance(userId, userName, userImage, host.getHostId(), host.getHostName(),
                    radioId, -1, new ChatRadioGiftListener(this)).show(getSupportFragmentManager(), "gift");
        }
    }

    /** Gifts sent in this radio since the room opened pop up over it for a few seconds. */
    private void initGiftListener() {
        // Gift entries are read from a separate database instance, not the default one used
        // elsewhere.
        giftRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference().child("gift");
        // limitToLast(1) means attaching delivers only the newest existing gift of this radio,
        // then each new one; the date check below drops that first one when it predates the room.
        giftListener = giftRef.orderByChild("groupId").equalTo(radioId).limitToLast(1)
                .addChildEventListener(new ChildListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                        Gift gift = snapshot.getValue(Gift.class);
                        if (gift != null && gift.getDate() >= openedAt) showGiftAlert(gift);
                    }
                });
    }

    private void showGiftAlert(Gift gift) {
        if (isFinishing()) return;
        // Each alert is a new view added to llGifts; ZoomOutAnimationCallback receives both the
        // layout and the alert when the 700 ms zoom-in ends.
        View alert = View.inflate(this, R.layout.list_gift_alert, null);
        ((TextView) alert.findViewById(R.id.giftAlert_tvText)).setText(getString(R.string.gift_alert,
                gift.getSender(), gift.getReceiverName(), gift.getValue()));
        // The previous alert zoomed the whole layout out: it is put back before the next one.
        llGifts.setAlpha(1f);
        llGifts.setScaleX(1f);
        llGifts.setScaleY(1f);
        llGifts.setTranslationY(0f);
        llGifts.addView(alert);
        YoYo.with(Techniques.ZoomInUp).duration(700)
                .onEnd(new ZoomOutAnimationCallback(this, llGifts, alert)).playOn(alert);
    }

    // region live video

    /**
     * Requests and grants go through Radio Stations/<id>/videoReq/<uid> (a Stream naming the live
     * host it asks); every camera on air is a Stream under Radio Stations/<id>/video/<uid> whose
     * videoId is its Agora uid in the channel named after the radio. Called by the player once its
     * views exist.
     */
    public void initLiveVideoListeners() {
        // The player may call this more than once; once videoRef is set, the listeners are never
        // attached twice.
        if (videoRef != null) return;
        videoRef = radioRef.child("video");
        videoReqRef = radioRef.child("videoReq");
        videoListener = videoRef.addChildEventListener(new ChildListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                Stream stream = snapshot.getValue(Stream.class);
                String key = snapshot.getKey();
                // Duplicate keys are skipped. This user's own stream counts in videoKeys but not
                // in remoteUids, since the own camera shows in flLocalVideo. For example, keys
                // [me, u2] give remoteUids holding only u2's videoId.
                if (stream == null || key == null || videoKeys.contains(key)) return;
                videoKeys.add(key);
                if (!key.equals(userId) && stream.getVideoId() != null) {
                    remoteUids.add(stream.getVideoId());
                    // The new uid is the last element, so its position is size minus one.
                    if (videoAdapter != null) videoAdapter.notifyItemInserted(remoteUids.size() - 1);
                }
                onVideoChanged();
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                Stream stream = snapshot.getValue(Stream.class);
                // The position of the removed uid is not tracked, so the whole grid is refreshed.
                videoKeys.remove(snapshot.getKey());
                if (stream != null && remoteUids.remove(stream.getVideoId()) && videoAdapter != null)
                    videoAdapter.notifyDataSetChanged();
                onVideoChanged();
            }
        });
        // Requests addressed to this user as the live host fill the player's request list.
        videoReqListener = videoReqRef.addChildEventListener(new ChildListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                // Additions are handled as changes, so both a new request and a later edit reach
                // the player; only requests whose hostId is this user are forwarded.
                onChildChanged(snapshot, previousChildName);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
                Stream stream = snapshot.getValue(Stream.class);
                if (stream != null && userId.equals(stream.getHostId()))
                    radioFragment.addVideoRequest(snapshot.getKey(), stream);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // Removals are forwarded without checking the host; the player receives false as
                // the second argument.
                radioFragment.removeVideoRequest(snapshot.getKey(), false);
            }
        });
        // This user's own request: granted, it goes on air; taken away, it ends.
        myRequestListener = videoReqRef.child(userId).addValueEventListener(new ValueListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Stream request = snapshot.exists() ? snapshot.getValue(Stream.class) : null;
                // While waiting (state 0), allow=true puts this user on air as co-host, and
                // deletion means declined. Deletion while streaming as a non-live-host means the
                // host ended this user's stream.
                if (request != null && request.isAllow() && radioState.requestState == 0) {
                    startVideoStream(true);
                } else if (request == null && radioState.requestState == 0) {
                    radioState.setRequestState(-1);
                    Toast.makeText(ChatRadioActivities.this, getString(R.string.video_request_declined), Toast.LENGTH_LONG).show();
                } else if (request == null && streaming && !isLiveHost()) {
                    stopVideoStream();
                }
            }
        });
        // Reapplies the state now that the player's views exist.
        radioState.setRequestState(radioState.requestState);
    }

    public boolean isVideoLive() {
        // True as soon as any stream is on air, this user's own included.
        return !videoKeys.isEmpty();
    }

    private boolean isLiveHost() {
        Host host = radioFragment.getLiveHost();
        // True when no DJ is live, when the live host is unknown, or when this user is that host;
        // only otherwise must a request go to the host.
        return !radioFragment.isDjLive() || host == null || userId.equals(host.getHostId());
    }

    private void onVideoChanged() {
        // The second argument is true only while the grid is closed.
        radioFragment.toggleLiveView(isVideoLive() ? View.VISIBLE : View.GONE, !channelOpen);
        // When the last stream ends, the grid closes for a viewer but not for a broadcaster.
        if (!isVideoLive() && channelOpen && !streaming) toggleChannelView(View.GONE);
    }

    /**
     * The live host (or anyone with rights while nobody is live) goes on air; another DJ asks the
     * live host first. The camera and microphone permissions come before either.
     */
    public void checkVideoStream() {
        // Both permissions are needed before anything else; after the request,
        // onRequestPermissionsResult calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO}, REQUEST_VIDEO_PERMISSIONS);
            return;
        }
        // A second tap while already on air does nothing.
        if (streaming) return;
        if (isLiveHost()) {
            startVideoStream(false);
        } else if (radioState.requestState == 0) {
            Toast.makeText(this, getString(R.string.permission_req_sent), Toast.LENGTH_LONG).show();
        } else {
            // Reached only when isLiveHost was false, so a DJ is live, getLiveHost is non-null and
            // is someone else; the request names that host and starts with allow false.
            Stream request = new Stream(userName, userImage);
            request.setHostId(radioFragment.getLiveHost().getHostId());
            request.setDate(new Date().getTime());
            request.setAllow(false);
            videoReqRef.child(userId).setValue(request)
                    .addOnSuccessListener(new PermissionRequestSuccessListener(this))
                    .addOnFailureListener(e -> Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_VIDEO_PERMISSIONS) return;
        // Any denied permission shows a toast and stops; an empty result, as after a cancelled
        // dialog, does nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.video_permissions_needed), Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (grantResults.length > 0) checkVideoStream();
    }

    public void cancelVideoRequest() {
        // The state is set to -1 before the entry is removed, so myRequestListener sees a null
        // request outside state 0 and shows no "declined" toast.
        radioState.setRequestState(-1);
        videoReqRef.child(userId).removeValue();
    }

    public void allowRemoteVideo(String key) {
        // The requester's myRequestListener sees allow=true and starts streaming as co-host.
        videoReqRef.child(key).child("allow").setValue(true);
    }

    public void declineRemoteVideo(String key) {
        // Removing the entry makes the waiting requester's listener report the request as
        // declined.
        videoReqRef.child(key).removeValue();
    }

    public void endVideoStreamDialog() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.end_video_stream))
                .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> stopVideoStream())
                .setNegativeButton(R.string.No, null)
                .show();
    }

    private boolean initEngine() {
        // The engine is created once and reused; if creation fails, a toast appears and callers
        // stop before using it.
        if (rtcEngine != null) return true;
        try {
            rtcEngine = RtcEngine.create(this, getString(R.string.agora_call_app_id), new IRtcEngineEventHandler() {
                @Override
                public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                    // Posted to the UI thread because onChannelJoined updates fields and views and
                    // writes to the database.
                    runOnUiThread(() -> onChannelJoined(uid));
                }
            });
            rtcEngine.setChannelProfile(1);
            rtcEngine.enableVideo();
            return true;
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void onChannelJoined(int uid) {
        // Set for any successful join, viewer or broadcaster. Only a broadcaster publishes its
        // Stream, keyed by userId with the Agora uid as text and marked co-host unless it is the
        // live host, and then enters state 1.
        channelJoined = true;
        if (!streaming || isFinishing()) return;
        Stream stream = new Stream(userName, String.valueOf(uid), userId, !isLiveHost());
        stream.setProfile_Image(userImage);
        stream.setDate(new Date().getTime());
        videoRef.child(userId).setValue(stream);
        radioState.setRequestState(1);
    }

    /**
     * Joins the radio's channel with the camera on; a viewer already in it joins again as a
     * broadcaster.
     */
    private void startVideoStream(boolean cohost) {
        if (!initEngine()) return;
        streaming = true;
        // A viewer already in the channel leaves first so the join below happens as a broadcaster;
        // the flag is set again by onChannelJoined.
        if (channelJoined) {
            rtcEngine.leaveChannel();
            channelJoined = false;
        }
        SurfaceView localView = RtcEngine.CreateRendererView(this);
        flLocalVideo.removeAllViews();
        flLocalVideo.addView(localView);
        flLocalVideo.setVisibility(View.VISIBLE);
        rtcEngine.setupLocalVideo(new VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        rtcEngine.muteLocalAudioStream(false);
        rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        // The channel is named after the radio; with uid 0 Agora assigns the uid, which comes back
        // through onJoinChannelSuccess.
        rtcEngine.joinChannel(null, radioId, cohost ? "cohost" : "host", 0);
        // Opens the grid if it is not already open, so the broadcaster sees the room's video.
        if (!channelOpen) toggleChannelView(View.VISIBLE);
    }

    private void stopVideoStream() {
        // streaming is cleared first, so toggleChannelView below leaves the channel and the
        // listeners no longer treat this user as on air.
        streaming = false;
        videoRef.child(userId).removeValue();
        videoReqRef.child(userId).removeValue();
        if (rtcEngine != null) {
            rtcEngine.setupLocalVideo(null);
            rtcEngine.leaveChannel();
            // Returns the engine to the audience role, so a later viewer join does not broadcast.
            rtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
        }
        channelJoined = false;
        flLocalVideo.removeAllViews();
        flLocalVideo.setVisibility(View.GONE);
        // Back to state -1, which shows the live button again if the user has permission.
        radioState.setRequestState(-1);
        if (channelOpen) toggleChannelView(View.GONE);
    }

    /**
     * Opens or closes the room's video grid and returns whether it was open. Closing leaves the
     * channel unless this user is on air (its stop button visible).
     */
    public boolean toggleChannelView(int stopStreamVisibility) {
        // The flag flips first; the return value is the state before the call.
        boolean wasOpen = channelOpen;
        channelOpen = !wasOpen;
        if (wasOpen) {
            llVideo.setVisibility(View.GONE);
            // Leaves the channel on close only if the caller did not pass VISIBLE, a join
            // happened, and this user is not broadcasting.
            if (stopStreamVisibility != View.VISIBLE && channelJoined && !streaming) {
                rtcEngine.leaveChannel();
                channelJoined = false;
            }
        } else {
            // If the engine cannot be created, the grid stays closed and false is returned.
            if (!initEngine()) {
                channelOpen = false;
                return false;
            }
            // The adapter is built once over the shared remoteUids list with two columns;
            // reopening only hands it the current engine.
            if (videoAdapter == null) {
                RecyclerView rvVideo = findViewById(R.id.chatRadioActivities_rvVideo);
                rvVideo.setLayoutManager(new GridLayoutManager(this, 2));
                videoAdapter = new VideoGridAdapter(this, radioId, remoteUids, rtcEngine);
                rvVideo.setAdapter(videoAdapter);
            } else videoAdapter.setEngine(rtcEngine);
            // Joins as viewer only if not already in the channel and not broadcasting.
            if (!channelJoined && !streaming) rtcEngine.joinChannel(null, radioId, "viewer", 0);
            llVideo.setVisibility(View.VISIBLE);
        }
        return wasOpen;
    }

    // region YouTube together

    /**
     * Shares a video at watch/<radioId>/<videoId>. With a date it plays for everyone in the room
     * from that moment; without, only here.
     */
    public void sendWatchVideo(String videoId, Youtube youtube) {
        youtube.setVideoId(videoId);
        // The sender's uid is stored so the sender's own watch listener skips the entry; the
        // sender plays it directly below instead.
        youtube.setUid(userId);
        youtube.setName(userName);
        watchRef.child(videoId).setValue(youtube)
                .addOnSuccessListener(unused -> Toast.makeText(this, getString(R.string.watch_invite_sent), Toast.LENGTH_SHORT).show());
        playYoutube(videoId);
    }

    private void initWatchListener() {
        // Entries live under watch/<radioId>, keyed by video id, so re-sharing the same video
        // overwrites its entry and arrives as a change.
        watchRef = FirebaseDatabase.getInstance().getReference().child("watch").child(radioId);
        watchListener = watchRef.addChildEventListener(new ChildListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                // Handled as a change, so both a new share and a re-share of the same video play.
                onChildChanged(snapshot, previousChildName);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
                Youtube youtube = snapshot.getValue(Youtube.class);
                // Plays only entries dated after the room opened and shared by someone else.
                if (youtube != null && youtube.getDate() >= openedAt && !userId.equals(youtube.getUid()))
                    playYoutube(youtube.getVideoId());
            }
        });
    }

    private void playYoutube(String videoId) {
        // A null id or a finishing activity shows nothing.
        if (videoId == null || isFinishing()) return;
        llYoutube.setVisibility(View.VISIBLE);
        // An initialized player is reused: the new video is cued and played at once.
        if (youTubePlayer != null) {
            youTubePlayer.cueVideo(videoId);
            youTubePlayer.play();
            return;
        }
        // Stored before the fragment check, so a second video requested during initialization
        // replaces the first, and the success callback cues whichever is stored last.
        pendingVideoId = videoId;
        if (youTubeFragment != null) return;
        youTubeFragment = new YouTubePlayerSupportFragmentX();
        // commitNow attaches the fragment synchronously before initialize is called on it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chatRadioActivities_flYoutube, youTubeFragment).commitNow();
        youTubeFragment.initialize(ytApiKey, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
                youTubePlayer = player;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                player.cueVideo(pendingVideoId);
                player.play();
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                Toast.makeText(ChatRadioActivities.this, getString(R.string.error_yt_player), Toast.LENGTH_SHORT).show();
                // Closing clears both player fields, so the next video builds a new fragment.
                closeYoutube();
            }
        });
    }

    private void closeYoutube() {
        llYoutube.setVisibility(View.GONE);
        // The fragment is removed only while the activity is not finishing, but both references
        // are cleared in every case.
        if (youTubeFragment != null && !isFinishing())
            getSupportFragmentManager().beginTransaction().remove(youTubeFragment).commitNowAllowingStateLoss();
        youTubeFragment = null;
        youTubePlayer = null;
    }
}
