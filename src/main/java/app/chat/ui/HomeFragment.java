package app.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.MessageAdapter3;
import adapters.RecentChatsAdapter;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddStoryActivity;
import app.zenteno.com.chatmurcianys.activities.AlertActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.NewRadioActivity;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.FirebaseMessagingService;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.facebook.ads.Ad;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.startapp.android.publish.ads.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment is its own long-click listener: it is passed to RecentChatsAdapter, and onLongClick
 * switches the shared toolbar into selection mode.
 */
public class HomeFragment extends Fragment implements View.OnLongClickListener {

    private static final String TAG = "HomeFragment";

    private Context context;
    /**
     * Inflated only once and kept across onCreateView calls, so a recreated view reuses the same
     * hierarchy and the findViewById calls in initViews find the same widgets again.
     */
    private View view;

    /**
     * Host activity, cast from the container's context in onCreateView. It supplies tab switching,
     * the drawer indicator and the toolbar.
     */
    private DrawerActivity drawerActivity;
    /**
     * This toolbar belongs to the activity, not to this layout. Selection mode replaces its menu
     * and its title.
     */
    private Toolbar activityToolbar;
    private Button btnAddRadio, btnFindFriends, btnFindRadios;
    private LinearLayout llInstructions, llImportant;
    private TextView tvMsgNum;


    /**
     * Listeners on the bookmark node and on the four radio lists under the user. They are kept so
     * onDestroyView can detach them from the same references.
     */
    private ChildEventListener bookmarksListener, broadcastingListener, administratingListener,
                                myRadiosListener, favoriteRadiosListener;
    // every story listener with the query it was added to, removed in onDestroy
    private final Map<ChildEventListener, Query> storyListeners = new HashMap<>();
    // every info listener of updateBookmark with its reference, removed with its bookmark or in
    // onDestroyView
    private final Map<ValueEventListener, DatabaseReference> infoListeners = new HashMap<>();
    /**
     * Value listener on alertCount/<myId> and its reference. The pair is needed together because
     * removal must be called on the reference the listener was added to.
     */
    private ValueEventListener alertCountListener;
    private DatabaseReference alertCountRef;
    private FirebaseDatabase firebaseDatabase;
    /**
     * All set in getDatabaseReferences. storiesDataRef is the root of every user's stories, while
     * storyDataRef is the current user's own story node under it.
     */
    private DatabaseReference chatBookmarksReference, chatsReference, storiesDataRef,
                                broadcastingDataRef, administratingDataRef, myRadiosDataRef,
                                favoriteRadiosDataRef, storyDataRef;
    private RecyclerView recyclerView;
    private RecentChatsAdapter recentChatsAdapter;

    /**
     * Row data for the recent-chats list. Index i here and index i in mKeys always describe the
     * same bookmark, which is why every add, move and removal below changes both lists together.
     */
    private List<Bookmarks> listChatBookmarks = new ArrayList<>();
    /**
     * Bookmark keys in row order. They are used to find a row's position from a database key, and
     * nested listeners check this list to see whether their bookmark still exists.
     */
    private ArrayList<String> mKeys = new ArrayList<>();

    /**
     * radioChange is set just before a display field is written into a bookmark node, so the
     * onChildChanged that follows updates the row in place instead of moving it; that handler
     * resets the flag. One flag serves all bookmarks. isInActionMode is true from onLongClick
     * until clearActionMode.
     */
    private boolean radioChange, isInActionMode;
    /**
     * Read when the fragment is constructed and may be null if no user is signed in then;
     * getDatabaseReferences fills it from saved preferences or a second auth lookup in that case.
     */
    private String myId = FirebaseAuth.getInstance().getUid();
    /**
     * Kept as a field so onChildRemoved can read the item count to decide whether the instructions
     * panel shows.
     */
    private LinearLayoutManager linearLayoutManager;
    private RelativeLayout rlAddStory;


    /**
     * Bookmarks ticked in selection mode, in the order they were ticked. counter mirrors how many
     * are ticked and is shown as the toolbar title.
     */
    private List<Bookmarks> selectedBookmarkList = new ArrayList<>();
    private int counter = 0;

    /**
     * Keys of radios whose story is already followed. A radio that appears in several of the four
     * user lists gets only one getStory listener. The list outlives onDestroyView, as the story
     * listeners do, so a recreated view does not start them twice.
     */
    private ArrayList<String> storiesKeyList = new ArrayList<>();
    /**
     * Created only by startBroadcastReceiver, which returns early once this is set.
     */
    private BroadcastReceiver broadcastReceiver;
    private MessageAdapter3 storyAdapter;
    /**
     * Data for the story row. storyKeysList runs parallel to storyList: the user's own story is
     * keyed by myId, and others are keyed by their story message key.
     */
    private ArrayList<Message> storyList = new ArrayList<>();
    private ArrayList<String> storyKeysList = new ArrayList<>();

    /**
     * True from the moment the unfriend dialog is confirmed until the broadcast receiver shows a
     * result, so results that arrive when no unfriend is pending stay silent.
     */
    private boolean isUnfriending = false;
    /**
     * Three banner views compete for adContainer: the Facebook ad view, the Google ad view and the
     * StartApp banner. loadAds keeps only one of them attached at a time.
     */
    private AdView adView;
    private com.google.android.gms.ads.AdView gAdView;
    private Banner saBanner;
    private LinearLayout adContainer;

    /**
     * Returns the host activity's getUserName value. It works only after onCreateView has set
     * drawerActivity.
     */
    public String getActivityUid(){
        return drawerActivity.getUserName();
    }

    /**
     * Lets callers such as the adapter know whether taps should toggle selection; onLongClick sets
     * the flag and clearActionMode clears it.
     */
    public boolean isActionMode() {
        return isInActionMode;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // On a second call the view from the first call is returned again rather than inflating a
        // new one.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
        }
        // The container's context must be a DrawerActivity, since it is cast straight to that type
        // and the cast fails otherwise.
        context = container.getContext();
        drawerActivity = (DrawerActivity) context;
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is looked up in the activity because selection mode edits the activity's
        // toolbar, not a view of this fragment.
        activityToolbar = drawerActivity.findViewById(R.id.drawer_toolbar);

        // loadAds needs only view and context, both set in onCreateView, so it can run before
        // anything else.
        loadAds();
        initViews();
        // Must follow initViews, because it calls setCurrentUserId on the storyAdapter built
        // there. It must precede the next five calls, which all read the references it creates.
        getDatabaseReferences();
        getChatBookmarks();
        getUserStory();
        getRadioStories();
        getUserAlerts();
        // Click handlers come last; they only need the views found in initViews.
        initListeners();

    }

    private void initListeners() {
        // Opens the screen for posting a story; the new story then reaches the row through the
        // getUserStory listener.
        rlAddStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), AddStoryActivity.class));
            }
        });

        // The two find buttons do not start activities; they ask the host activity to switch to
        // one of its tabs.
        btnFindFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerActivity.setCurrentTab(2);
            }
        });
        btnFindRadios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerActivity.setCurrentTab(1);
            }
        });
        btnAddRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a radio is handed to NewRadioActivity; a new station later shows up
                // here through the user's radio lists and bookmarks.
                Intent intent = new Intent(context, NewRadioActivity.class);
                startActivity(intent);

            }
        });
        llImportant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert banner opens AlertActivity and passes the current user id as the "uid"
                // extra.
                Intent intent = new Intent(context, AlertActivity.class).putExtra("uid", myId);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows or hides the important-alert banner from the count stored at alertCount/<myId>. The
     * listener stays attached until onDestroyView, so the banner follows the count live.
     */
    private void getUserAlerts() {
        alertCountRef = firebaseDatabase.getReference().child("alertCount").child(myId);
        alertCountListener = alertCountRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The count is read as a whole number, which the database returns as a Long.
                    long number = (long) dataSnapshot.getValue();
                    // A count of 0 or less hides the banner, the same as a missing node.
                    if (number > 0) {
                        if (llImportant.getVisibility() == View.GONE) {
                            llImportant.setVisibility(View.VISIBLE);
                        }
                        // Picks the plural or singular string by count, e.g. 3 gives the plural
                        // string formatted with 3, and 1 gives the singular string with 1.
                        if (number > 1) {
                            tvMsgNum.setText(context.getString(R.string.important_messages, number));
                        } else {
                            tvMsgNum.setText(context.getString(R.string.important_message, number));
                        }
                    } else {
                        llImportant.setVisibility(View.GONE);
                    }
                } else {
                    // No node at all means no alerts, so the banner is hidden.
                    llImportant.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fills adContainer with a banner through a fallback chain. The Google banner is added and
     * loaded first; if it fails, the Facebook banner replaces it; if that fails too, the StartApp
     * banner is shown. A later success of the Google banner takes the slot back from either
     * fallback.
     */
    private void loadAds() {
        try {
            // Created up front so both listeners below can attach it or detach it.
            saBanner = new Banner(drawerActivity);

            // A one-element array, because the anonymous listeners can only read final locals but
            // still need to change this flag.
            final boolean[] isAdMobLoaded = new boolean[1];
            adContainer = view.findViewById(R.id.call_adContainer);
            // The Google banner is attached before it loads, so it holds the slot while its
            // request runs.
            gAdView = new com.google.android.gms.ads.AdView(context);
            gAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            gAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adContainer.addView(gAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            gAdView.loadAd(adRequest);
            // Built here but not attached or loaded until the Google banner reports a failure.
            adView = new AdView(context, "YOUR_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);

            gAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    // Marks the Google banner as not loaded, so a late Facebook success may take
                    // the slot.
                    isAdMobLoaded[0] = false;

                    // Swaps the failed Google view for the Facebook view before that view starts
                    // loading.
                    adContainer.removeView(gAdView);
                    adContainer.addView(adView);

                    com.facebook.ads.AdListener listener = new com.facebook.ads.AdListener() {
                        @Override
                        public void onError(Ad ad, com.facebook.ads.AdError adError) {
                            // Second failure: the Facebook view gives way to the StartApp banner.
                            adContainer.removeView(adView);

                            // The StartApp banner is detached first if it already has a parent, so
                            // adding it cannot fail on a view that already has one.
                            if (saBanner.getParent() != null) {
                                adContainer.removeView(saBanner);
                            }
                            adContainer.addView(saBanner);
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // The Facebook banner takes the slot only while the Google banner has
                            // not loaded, and each view is removed or added only if its parent
                            // state calls for it.
                            if (!isAdMobLoaded[0]) {
                                if (saBanner.getParent() != null) {
                                    adContainer.removeView(saBanner);
                                }
                                if (gAdView.getParent() != null) {
                                    adContainer.removeView(gAdView);
                                }
                                if (adView.getParent() == null) {
                                    adContainer.addView(adView);
                                }
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    };

                    // The Facebook banner is requested only here, after a Google failure, and the
                    // listener above handles its outcome.
                    adView.loadAd(
                            adView.buildLoadAdConfig()
                                    .withAdListener(listener)
                                    .build());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // On a Google success both fallbacks are detached, so only one banner shows
                    // even when the Google banner loads after a fallback already appeared.
                    if (adView.getParent() != null) {
                        adContainer.removeView(adView);
                    }
                    if (saBanner.getParent() != null) {
                        adContainer.removeView(saBanner);
                    }

                    if (gAdView.getParent() == null) {
                        adContainer.addView(gAdView);
                    }
                    // Recorded last, so a Facebook load that finishes later leaves the Google
                    // banner in place.
                    isAdMobLoaded[0] = true;
                }
            });
        } catch (OutOfMemoryError e) {
            // Ad views can exhaust memory on small devices; the error is caught here and reported
            // as a short toast instead of ending the fragment.
            Toast.makeText(context, getString(R.string.error_low_memory), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Follows the stories of every radio the user is linked to. Four lists under Users/<myId> are
     * watched, and each newly seen key starts one getStory listener. Only additions are acted on;
     * the other callbacks are empty.
     */
    private void getRadioStories() {
        favoriteRadiosDataRef = firebaseDatabase.getReference().child("Users").child(myId).child("Favorite Radios");
        favoriteRadiosListener = favoriteRadiosDataRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // The membership check keeps one story listener per radio, even when the same key
                // arrives from several lists or arrives again after the view is recreated.
                if (!storiesKeyList.contains(dataSnapshot.getKey())) {
                    String key = dataSnapshot.getKey();
                    storiesKeyList.add(key);

                    getStory(key);

                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        myRadiosDataRef = firebaseDatabase.getReference().child("Users").child(myId).child("My_Radios");
        // Same handling as the favorite radios, applied to the radios the user owns.
        myRadiosListener = myRadiosDataRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (!storiesKeyList.contains(dataSnapshot.getKey())) {
                    String key = dataSnapshot.getKey();
                    storiesKeyList.add(key);

                    getStory(key);

                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        administratingDataRef = firebaseDatabase.getReference().child("Users").child(myId).child("Administrating");
        // Same handling, applied to the radios the user administrates.
        administratingListener = administratingDataRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (!storiesKeyList.contains(dataSnapshot.getKey())) {
                    String key = dataSnapshot.getKey();
                    storiesKeyList.add(key);

                    getStory(key);

                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        broadcastingDataRef = firebaseDatabase.getReference().child("Users").child(myId).child("Broadcasting");
        // Same handling, applied to the radios the user broadcasts on.
        broadcastingListener = broadcastingDataRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (!storiesKeyList.contains(dataSnapshot.getKey())) {
                    String key = dataSnapshot.getKey();
                    storiesKeyList.add(key);

                    getStory(key);

                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Inserts or replaces a story row by its message key, keeping storyKeysList and storyList
     * aligned. For example, with keys [myId, k1] a message with key k2 is appended at index 2 and
     * reported as inserted, while a new message with key k1 replaces index 1 and is reported as
     * changed. The adapter may be null before initViews has run, so notifications are skipped
     * then.
     */
    public void addStory(Message message) {
        if (!storyKeysList.contains(message.getMessage_key())) {
            storyKeysList.add(message.getMessage_key());
            storyList.add(message);
            if (storyAdapter != null) {
                storyAdapter.notifyItemInserted(storyList.size() - 1);
            }
        } else {
            // The same index serves both lists because they are always changed together.
            int position = storyKeysList.indexOf(message.getMessage_key());
            storyList.set(position, message);
            if (storyAdapter != null) {
                storyAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Removes a story row by message key; a key not in the list is ignored. Only the key is used,
     * so a message built with just a key is enough.
     */
    public void removeStory(Message message) {
        if (storyKeysList.contains(message.getMessage_key())) {
            int position = storyKeysList.indexOf(message.getMessage_key());
            // Both lists lose the same index, so the entries after it stay paired.
            storyKeysList.remove(position);
            storyList.remove(position);
            if (storyAdapter != null) {
                storyAdapter.notifyItemRemoved(position);
            }
        }
    }

    /**
     * Shows the user's own newest story first in the story row. The entry is keyed by myId instead
     * of a message key, so there is at most one own entry however often the story changes. The
     * query is stored in storyListeners and removed in onDestroy. storyAdapter is used without a
     * null check, so initViews must already have run.
     */
    private void getUserStory() {
        // With a limit of 1 only the newest story is reported. When it is removed, the query
        // reports the next older story as added if one exists, so the own entry falls back to it.
        Query userStoryQuery = storyDataRef.limitToLast(1);
        storyListeners.put(userStoryQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Message message = dataSnapshot.getValue(Message.class);
                if (message != null && message.getType() != null) {
                    // The user id is stamped on locally; the stored story does not have to carry
                    // it.
                    message.setUserId(myId);

                    // If an own entry exists it is replaced in place. Otherwise the story is
                    // inserted at index 0, which keeps the user's story leftmost ahead of the
                    // radio and group stories that addStory appends.
                    if (storyKeysList.contains(myId)) {
                        int position = storyKeysList.indexOf(myId);
                        storyList.set(position, message);
                        storyAdapter.notifyItemChanged(position);
                    } else {
                        storyList.add(0, message);
                        storyKeysList.add(0, myId);
                        storyAdapter.notifyItemInserted(0);

                    }

                } else {
                    // A story that does not parse or has no type is deleted from the database, so
                    // it is not shown and is not reported again.
                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Changes apply only while an own entry exists; without one the event is dropped.
                if (storyKeysList.contains(myId)) {
                    Message message = dataSnapshot.getValue(Message.class);

                    if (message != null && message.getType() != null) {
                        message.setUserId(myId);
                        int position = storyKeysList.indexOf(myId);
                        storyList.set(position, message);
                        storyAdapter.notifyItemChanged(position);
                    } else {
                        dataSnapshot.getRef().removeValue();
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // The own entry is removed by its myId key, whichever story it held.
                if (storyKeysList.contains(myId)) {
                    int position = storyKeysList.indexOf(myId);
                    storyList.remove(position);
                    storyKeysList.remove(position);
                    storyAdapter.notifyItemRemoved(position);
                }

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }), userStoryQuery);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated adds these listeners again when the view is shown again; the info
        // listeners come back with the bookmarks that the bookmarks listener lists. The listener
        // fields are checked before removal because they are assigned only once onViewCreated
        // has run.
        if (chatBookmarksReference != null) {
            chatBookmarksReference.removeEventListener(bookmarksListener);
        }
        if (broadcastingListener != null) {
            broadcastingDataRef.removeEventListener(broadcastingListener);
        }
        if (administratingListener != null) {
            administratingDataRef.removeEventListener(administratingListener);
        }
        if (myRadiosListener != null) {
            myRadiosDataRef.removeEventListener(myRadiosListener);
        }
        if (favoriteRadiosListener != null) {
            favoriteRadiosDataRef.removeEventListener(favoriteRadiosListener);
        }
        // The info listeners are detached and the map cleared, so the bookmarks that return with a
        // recreated view add fresh listeners and no stale entries remain. The last-message
        // listeners of getChatBookmarks are not tracked here; each removes itself on its next
        // event once its key is missing from mKeys.
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : infoListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        infoListeners.clear();
        // The alert listener is only set once getUserAlerts has run, hence the null check.
        if (alertCountListener != null) {
            alertCountRef.removeEventListener(alertCountListener);
        }
    }

    /**
     * Final teardown after the view is gone. The bookmark data is cleared, the ad views are
     * destroyed, and the story listeners, which outlive onDestroyView, are detached here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listChatBookmarks.clear();
        mKeys.clear();
        // Each ad view is null if loadAds threw before creating it, so each is checked before
        // destroy.
        if (adView != null){
            adView.destroy();
        }
        if (gAdView != null){
            gAdView.destroy();
        }
        // The StartApp banner has no destroy call here; it is only detached from the container if
        // it is attached.
        if (saBanner != null){
            if (saBanner.getParent() != null){
                adContainer.removeView(saBanner);
            }
        }

        // Every story query from getUserStory and getStory is detached from the query it was added
        // to.
        for (Map.Entry<ChildEventListener, Query> entry : storyListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }


    }

    /**
     * Looks up the widgets and builds the two adapters. It must run before getDatabaseReferences
     * and the listener methods, which use these adapters.
     */
    private void initViews() {

        tvMsgNum = view.findViewById(R.id.home_tvMsgNum);
        llImportant = view.findViewById(R.id.home_llImportant);
        llInstructions = view.findViewById(R.id.home_llInstructions);
        btnAddRadio = view.findViewById(R.id.home_btnAddStation);
        btnFindFriends = view.findViewById(R.id.home_btnFindFriends);
        btnFindRadios = view.findViewById(R.id.home_btnFindRadios);

        rlAddStory = view.findViewById(R.id.home_rlAddStory);


        LinearLayout llStory = view.findViewById(R.id.home_llStory);

        // The bookmark listener is attached again each time the view is created, and it reports
        // every existing bookmark as added. Clearing first stops rows from doubling, and an old
        // selection cannot point at rows that no longer exist.
        listChatBookmarks.clear();
        mKeys.clear();
        selectedBookmarkList.clear();

        recyclerView = view.findViewById(R.id.home_recyclerView);
        // The adapter shares listChatBookmarks itself, so changes to that list plus notify calls
        // are all it needs.
        recentChatsAdapter = new RecentChatsAdapter(listChatBookmarks, this, drawerActivity);

        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(true);
        // Bookmarks arrive ordered by date and are appended, so the newest is last. The reverse
        // layout draws the last entry at the top, and moving a row to the end of the list brings
        // it to the top of the screen.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(recentChatsAdapter);

        // Stories scroll horizontally, with index 0, the user's own story, at the start.
        RecyclerView rvStory = view.findViewById(R.id.home_storyRecycler);
        // The adapter shares storyList, which addStory, removeStory and getUserStory change in
        // place.
        storyAdapter = new MessageAdapter3(storyList, getContext(), this);
        rvStory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvStory.setAdapter(storyAdapter);
    }

    /**
     * Creates every database reference this fragment reads. It also settles myId if the auth
     * lookup at construction returned null.
     */
    private void getDatabaseReferences() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Fallback order for the user id: the value saved under "uid" in preferences if it is not
        // empty, otherwise a fresh auth lookup.
        if (myId == null) {
            String savedId = AppUtils.getString(context, "uid", "");
            if (savedId.isEmpty()) {
                myId = FirebaseAuth.getInstance().getUid();
            } else {
                myId = savedId;
            }
        }
        // The bookmark node, the radio chat root and the stories root are shared by all later
        // listeners, so they are built once here.
        chatBookmarksReference = firebaseDatabase.getReference().child("Users").child(myId).child("Chat_Bookmarks");
        storiesDataRef = firebaseDatabase.getReference().child("Stories");
        chatsReference = firebaseDatabase.getReference().child("Chats");
        storyDataRef = firebaseDatabase.getReference().child("Stories").child(myId);

        // The story adapter gets the same id the references use, so its view of whose story is
        // whose matches them.
        storyAdapter.setCurrentUserId(myId);
    }

    /**
     * Keeps the recent-chats list in step with Users/<myId>/Chat_Bookmarks. Each bookmark is
     * sorted into a group, radio or private branch. It gets a row, a listener that syncs its name
     * and image through updateBookmark, and a listener on its chat's newest message. Whenever a
     * message from someone else arrives, that message listener writes a preview into the bookmark
     * node. The preview changes the bookmark's date, onChildChanged then moves the row to the top,
     * and removals drop the row and its info listeners.
     */
    private void getChatBookmarks() {

        // A one-time read of the newest bookmark decides whether the empty-state instructions
        // show: any bookmark hides them.
        chatBookmarksReference.limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    llInstructions.setVisibility(View.GONE);
                } else {
                    llInstructions.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // Ordering by date makes the initial bookmarks arrive oldest first, which the reversed
        // layout turns into newest at the top.
        bookmarksListener = chatBookmarksReference.orderByChild("date").addChildEventListener(new ChildEventListener() {
            // Both fields belong to this one listener and are shared by every bookmark's
            // callbacks. bookmarks is overwritten by each onChildAdded, so the nested listeners
            // write through the final dataSnapshot parameter rather than this field.
            Bookmarks bookmarks;
            String senderName;

            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // A bookmark needs both id and type. Any other bookmark is deleted from the
                // database in the final else branch.
                if (dataSnapshot.exists() && dataSnapshot.child("id").exists() && dataSnapshot.child("type").exists()) {
                    // Group bookmarks read their messages from GroupChats/<key>/chat/<myId>, a
                    // per-user copy of the group chat.
                    if ("GroupChat".equals(dataSnapshot.child("type").getValue(String.class))) {
                        // The key is recorded before parsing; if parsing returns null, the method
                        // returns with the key recorded but no row.
                        mKeys.add(dataSnapshot.getKey());
                        bookmarks = dataSnapshot.getValue(Bookmarks.class);
                        if (bookmarks == null) {
                            return;
                        }
                        bookmarks.setId(dataSnapshot.getKey());
                        // The group flag set here is what updateBookmarksDatabase checks to leave
                        // group bookmarks out of deletion.
                        bookmarks.setGroup(true);
                        listChatBookmarks.add(bookmarks);
                        recentChatsAdapter.notifyItemInserted(listChatBookmarks.size() - 1);
                        final DatabaseReference groupChatDataRef;
                        groupChatDataRef = firebaseDatabase.getReference().child("GroupChats").child(bookmarks.getId()).child("chat").child(myId);
                        // Only a bookmark not already marked Empty is checked. If its chat has no
                        // messages, its messageType is set to "Empty".
                        if (!"Empty".equals(dataSnapshot.child("messageType").getValue())) {
                            groupChatDataRef.limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshotLast) {
                                    if (!dataSnapshotLast.exists()) {
                                        // The write goes to the bookmark node itself, which
                                        // triggers onChildChanged for this row.
                                        dataSnapshot.child("messageType").getRef().setValue("Empty");

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                        // Starts the info listener that keeps the group's name and icon in the
                        // bookmark, and begins following the group's story.
                        updateBookmark(bookmarks, "group");
                        // With a limit of 1 this listener first reports the current newest
                        // message, then every newer one as it arrives.
                        groupChatDataRef.limitToLast(1).addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshotChild, @Nullable String s) {
                                // Once the bookmark has been removed from the list, its next event
                                // detaches this listener instead of writing into the deleted node.
                                if (mKeys.contains(dataSnapshot.getKey())) {
                                    // Messages sent by the user do not change the preview; only
                                    // messages from others are written into the bookmark.
                                    if (!myId.equals(dataSnapshotChild.child("userId").getValue())) {
                                        senderName = dataSnapshotChild.child("userName").getValue(String.class);

                                        // The preview depends on the message type. Text becomes
                                        // "<sender>: <text>"; audio, video and picture store only
                                        // the sender name; the text-with-media types keep sender
                                        // and text in separate fields. Types not listed write
                                        // nothing here, and only the date is updated.
                                        switch (dataSnapshotChild.child("type").getValue(String.class)) {
                                            case "Text":
                                                // For example, a Text message "hi" from a sender
                                                // whose stored userName is X becomes the preview "X:
                                                // hi".
                                                dataSnapshot.child("message").getRef().setValue(senderName + ": " + dataSnapshotChild.child("textMessage").getValue());
                                                dataSnapshot.child("messageType").getRef().setValue("Text");
                                                break;
                                            case "Audio":
                                                // Audio previews also copy the clip length into
                                                // audioDuration.
                                                dataSnapshot.child("audioDuration").getRef().setValue(dataSnapshotChild.child("audioLength").getValue());
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Audio");
                                                break;
                                            case "Video":
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Video");
                                                break;
                                            case "TextVideo":
                                                // For these types the sender goes into its own
                                                // senderName field and message holds only the text.
                                                dataSnapshot.child("senderName").getRef().setValue(senderName);
                                                dataSnapshot.child("message").getRef().setValue(dataSnapshotChild.child("textMessage").getValue());
                                                dataSnapshot.child("messageType").getRef().setValue("TextVideo");
                                                break;
                                            case "TextPicture":
                                                dataSnapshot.child("senderName").getRef().setValue(senderName);
                                                dataSnapshot.child("message").getRef().setValue(dataSnapshotChild.child("textMessage").getValue());
                                                dataSnapshot.child("messageType").getRef().setValue("TextPicture");
                                                break;
                                            case "Picture":
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Picture");
                                                break;
                                        }

                                        // Copying the message time into date changes the
                                        // bookmark's sort key, and the change event that follows
                                        // moves this row to the top.
                                        dataSnapshot.child("date").getRef().setValue(dataSnapshotChild.child("messageTime").getValue());
                                    }
                                } else {
                                    groupChatDataRef.removeEventListener(this);
                                }
                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                                // With a limit query, a removal is also reported when a newer
                                // message pushes the old one out of the window. The whole chat is
                                // therefore read, and the bookmark is marked Empty only if no
                                // message is left.
                                groupChatDataRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshotLast) {
                                        if (!dataSnapshotLast.exists()) {
                                            dataSnapshot.child("messageType").getRef().setValue("Empty");

                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    } else if ("RadioChat".equals(dataSnapshot.child("type").getValue(String.class))) {
                        // Unlike the other two branches, a radio key already in mKeys ends the
                        // call, so the same radio never gets a second row or second listeners.
                        if (!mKeys.contains(dataSnapshot.getKey())) {
                            mKeys.add(dataSnapshot.getKey());
                        } else {
                            return;
                        }
                        bookmarks = dataSnapshot.getValue(Bookmarks.class);
                        bookmarks.setId(dataSnapshot.getKey());
                        listChatBookmarks.add(bookmarks);
                        recentChatsAdapter.notifyItemInserted(listChatBookmarks.size() - 1);
                        final DatabaseReference newRadioChatsReference;
                        // Radio messages live under Chats/<radio id>, using the bookmark's id
                        // field rather than its key.
                        newRadioChatsReference = chatsReference.child(dataSnapshot.child("id").getValue().toString());
                        if (!"Empty".equals(dataSnapshot.child("messageType").getValue())) {
                            newRadioChatsReference.limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshotLast) {
                                    if (!dataSnapshotLast.exists()) {
                                        dataSnapshot.child("messageType").getRef().setValue("Empty");

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                        // Starts the info listener that syncs the radio's name, image, banner and
                        // stream into the bookmark.
                        updateBookmark(bookmarks, "radio");
                        newRadioChatsReference.limitToLast(1).addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshotChild, @Nullable String s) {
                                // Same self-removal rule as in the group branch. Here the sender
                                // is compared only when a userId is present, so messages without
                                // one are ignored.
                                if (mKeys.contains(dataSnapshot.getKey())) {
                                    if (dataSnapshotChild.child("userId").getValue() != null
                                            && !dataSnapshotChild.child("userId").getValue().equals(myId)) {

                                        // When a message carries no userName, the name is read
                                        // from Users/<userId>/info. That read is asynchronous and
                                        // sets senderName only when it returns, falling back to an
                                        // empty string when no name is stored. The bookmark is
                                        // written at once, before that read returns, so it carries
                                        // an empty name, as in the private branch, not another
                                        // chat's sender.
                                        if (dataSnapshotChild.child("userName").exists()) {
                                            senderName = dataSnapshotChild.child("userName").getValue().toString();
                                        } else {
                                            senderName = "";
                                            firebaseDatabase.getReference().child("Users").child(dataSnapshotChild.child("userId").getValue().toString()).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot.exists() && dataSnapshot.child("name").exists()) {
                                                        senderName = dataSnapshot.child("name").getValue(String.class);
                                                    }else {
                                                        senderName = "";
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });
                                        }
                                        // Same preview rules as the group branch. Here the type is
                                        // read with toString, so a message must carry a type.
                                        switch (dataSnapshotChild.child("type").getValue().toString()) {
                                            case "Text":
                                                dataSnapshot.child("message").getRef().setValue(senderName + ": " + dataSnapshotChild.child("textMessage").getValue());
                                                dataSnapshot.child("messageType").getRef().setValue("Text");
                                                break;
                                            case "Audio":
                                                dataSnapshot.child("audioDuration").getRef().setValue(dataSnapshotChild.child("audioLength").getValue());
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Audio");
                                                break;
                                            case "Video":
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Video");
                                                break;
                                            case "TextPicture":
                                                dataSnapshot.child("senderName").getRef().setValue(senderName);
                                                dataSnapshot.child("message").getRef().setValue(dataSnapshotChild.child("textMessage").getValue());
                                                dataSnapshot.child("messageType").getRef().setValue("TextPicture");
                                                break;
                                            case "TextVideo":
                                                dataSnapshot.child("senderName").getRef().setValue(senderName);
                                                dataSnapshot.child("message").getRef().setValue(dataSnapshotChild.child("textMessage").getValue());
                                                dataSnapshot.child("messageType").getRef().setValue("TextVideo");
                                                break;
                                            case "Picture":
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Picture");
                                                break;
                                        }
                                        // As in the group branch, the new date moves the row to
                                        // the top.
                                        dataSnapshot.child("date").getRef().setValue(dataSnapshotChild.child("messageTime").getValue());
                                    }
                                } else {
                                    // The bookmark is gone from the list, so this listener
                                    // detaches itself.
                                    newRadioChatsReference.removeEventListener(this);
                                    Log.d("ListenerRemoved", "ListenerRemoved: event listener removed line 341");
                                }
                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                                newRadioChatsReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshotLast) {
                                        if (!dataSnapshotLast.exists()) {
                                            dataSnapshot.child("messageType").getRef().setValue("Empty");

                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    } else {
                        mKeys.add(dataSnapshot.getKey());
                        bookmarks = dataSnapshot.getValue(Bookmarks.class);
                        if (bookmarks == null) {
                            return;
                        }

                        bookmarks.setId(dataSnapshot.getKey());
                        listChatBookmarks.add(bookmarks);
                        recentChatsAdapter.notifyItemInserted(listChatBookmarks.size() - 1);
                        final DatabaseReference newPrivateChatsReference;
                        // Private chats are read from PrivateChat/<myId>/<friend id>, the user's
                        // own copy of the conversation.
                        newPrivateChatsReference = firebaseDatabase.getReference().child("PrivateChat").child(myId).child(dataSnapshot.child("id").getValue().toString());
                        if (!"Empty".equals(dataSnapshot.child("messageType").getValue())) {
                            newPrivateChatsReference.limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshotLast) {
                                    if (!dataSnapshotLast.exists()) {
                                        dataSnapshot.child("messageType").getRef().setValue("Empty");

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }

                        // Starts the info listener that syncs the friend's name and profile image
                        // into the bookmark.
                        updateBookmark(bookmarks, "friend");
                        newPrivateChatsReference.limitToLast(1).addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshotChild, @Nullable String s) {
                                if (mKeys.contains(dataSnapshot.getKey())) {
                                    if (dataSnapshotChild.child("userId").getValue() != null
                                            && !dataSnapshotChild.child("userId").getValue().equals(myId)) {

                                        // A message without a userName gets its name looked up
                                        // below. The bookmark preview written right now uses an
                                        // empty name.
                                        if (dataSnapshotChild.child("userName").getValue() != null) {
                                            senderName = dataSnapshotChild.child("userName").getValue().toString();
                                        } else {
                                            senderName = "";
                                            // The name is read from Users/<bookmark
                                            // key>/info/name, since in a private chat the bookmark
                                            // key identifies the other user.
                                            FirebaseDatabase.getInstance().getReference().child("Users").child(dataSnapshot.getKey()).child("info").child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    senderName = dataSnapshot.getValue(String.class);
                                                    // The name found is saved into the message's
                                                    // userName, so later reads of that message have it
                                                    // and need no lookup.
                                                    dataSnapshotChild.child("userName").getRef().setValue(senderName);
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });
                                        }
                                        switch (dataSnapshotChild.child("type").getValue().toString()) {
                                            case "Text":
                                                Message message = dataSnapshotChild.getValue(Message.class);
                                                // A note-type Text message is a call record whose
                                                // text holds a code. The first occurrence of each
                                                // code is replaced by the matching localized string
                                                // before the preview is written.
                                                if (message != null && message.isNote()) {
                                                    if (message.getTextMessage().contains("@")) {
                                                        // With an @ in the text the codes are matched with
                                                        // their @ prefix, e.g. "@30" becomes the missed_call
                                                        // string. Without an @, the bare digits are matched,
                                                        // e.g. "26" becomes the video_call string.
                                                        message.setTextMessage(message.getTextMessage().replaceFirst("@25", getString(R.string.voice_call)).replaceFirst("@26", getString(R.string.video_call)).replaceFirst("@30", getString(R.string.missed_call)).replaceFirst("@31", getString(R.string.missed_video_call)));
                                                    } else {
                                                        message.setTextMessage(message.getTextMessage().replaceFirst("25", getString(R.string.voice_call)).replaceFirst("26", getString(R.string.video_call)).replaceFirst("30", getString(R.string.missed_call)).replaceFirst("31", getString(R.string.missed_video_call)));
                                                    }
                                                    // The translated text is written behind the sender
                                                    // name in the same "<sender>: <text>" form as
                                                    // ordinary text.
                                                    dataSnapshot.child("message").getRef().setValue(senderName + ": " + message.getTextMessage());
                                                } else {
                                                    dataSnapshot.child("message").getRef().setValue(senderName + ": " + dataSnapshotChild.child("textMessage").getValue());
                                                }
                                                dataSnapshot.child("messageType").getRef().setValue("Text");
                                                break;
                                            case "Audio":
                                                dataSnapshot.child("audioDuration").getRef().setValue(dataSnapshotChild.child("audioLength").getValue());
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Audio");
                                                break;
                                            case "Video":
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Video");
                                                break;
                                            case "TextPicture":
                                                dataSnapshot.child("senderName").getRef().setValue(senderName);
                                                dataSnapshot.child("message").getRef().setValue(dataSnapshotChild.child("textMessage").getValue());
                                                dataSnapshot.child("messageType").getRef().setValue("TextPicture");
                                                break;
                                            case "TextVideo":
                                                dataSnapshot.child("senderName").getRef().setValue(senderName);
                                                dataSnapshot.child("message").getRef().setValue(dataSnapshotChild.child("textMessage").getValue());
                                                dataSnapshot.child("messageType").getRef().setValue("TextVideo");
                                                break;
                                            case "Picture":
                                                dataSnapshot.child("message").getRef().setValue(senderName);
                                                dataSnapshot.child("messageType").getRef().setValue("Picture");
                                                break;
                                        }

                                        // As in the other branches, copying the message time into
                                        // date moves the row to the top.
                                        dataSnapshot.child("date").getRef().setValue(dataSnapshotChild.child("messageTime").getValue());
                                    } else if (dataSnapshotChild.child("userId").getValue() ==null){
                                        // messages without a sender are discarded
                                        newPrivateChatsReference.child(dataSnapshotChild.getKey()).removeValue();
                                    }
                                } else {
                                    // The bookmark is gone from the list, so this listener
                                    // detaches itself.
                                    newPrivateChatsReference.removeEventListener(this);
                                }
                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                                // Same emptiness check as in the group and radio branches, run on
                                // the whole private chat.
                                newPrivateChatsReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshotLast) {
                                        if (!dataSnapshotLast.exists()) {
                                            dataSnapshot.child("messageType").getRef().setValue("Empty");

                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }

                } else {
                    // A bookmark missing id or type cannot be placed in any branch, so it is
                    // deleted.
                    chatBookmarksReference.child(dataSnapshot.getKey()).removeValue();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Events for keys without a row are ignored, such as a group or private bookmark
                // whose value parsed to null.
                if (mKeys.contains(dataSnapshot.getKey())) {
                    Bookmarks bookmarks = dataSnapshot.getValue(Bookmarks.class);
                    // The position is read before the list is changed, and it is the same in both
                    // parallel lists.
                    int position = mKeys.indexOf(dataSnapshot.getKey());
                    if (bookmarks == null) {
                        return;
                    }
                    bookmarks.setId(dataSnapshot.getKey());
                    // A change caused by an info-field sync updates the row where it is and
                    // consumes the flag, so a new name or icon does not reorder the list.
                    if (radioChange) {
                        listChatBookmarks.set(position, bookmarks);
                        recentChatsAdapter.notifyItemChanged(position);
                        radioChange = false;
                    } else if (position != (listChatBookmarks.size() - 1)) {
                        // Any other change, typically a new preview and date, moves the row to the
                        // end of both lists. For example, keys [a, b, c] with b changed become [a,
                        // c, b]: index 1 is reported removed, index 2 inserted, and the list
                        // scrolls to 2, which the reversed layout shows at the top.
                        mKeys.remove(position);
                        listChatBookmarks.remove(position);
                        recentChatsAdapter.notifyItemRemoved(position);
                        mKeys.add(dataSnapshot.getKey());
                        listChatBookmarks.add(bookmarks);
                        recentChatsAdapter.notifyItemInserted(listChatBookmarks.size() - 1);
                        // Scrolls so the moved row, now drawn at the top, is visible.
                        recyclerView.smoothScrollToPosition(listChatBookmarks.size() - 1);
                    } else {
                        // A row already at the end is only redrawn; it is already at the top.
                        listChatBookmarks.set(position, bookmarks);
                        recentChatsAdapter.notifyItemChanged(position);

                    }
                }
            }


            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Removes the row and its key at the same index. Removing the key from mKeys also
                // makes this bookmark's message listener detach itself on its next event.
                if (mKeys.contains(dataSnapshot.getKey())) {
                    int position = mKeys.indexOf(dataSnapshot.getKey());
                    listChatBookmarks.remove(position);
                    // Removing by key takes out the first match, which is the entry at position,
                    // so the two lists stay aligned.
                    mKeys.remove(dataSnapshot.getKey());
                    recentChatsAdapter.notifyItemRemoved(position);
                    // The removed chat's info listeners go with it; its info node is <id>/info.
                    Iterator<Map.Entry<ValueEventListener, DatabaseReference>> infos = infoListeners.entrySet().iterator();
                    while (infos.hasNext()) {
                        Map.Entry<ValueEventListener, DatabaseReference> entry = infos.next();
                        if (dataSnapshot.getKey().equals(entry.getValue().getParent().getKey())) {
                            entry.getValue().removeEventListener(entry.getKey());
                            infos.remove();
                        }
                    }
                    // The instructions panel reappears once the last row is gone and is hidden
                    // otherwise.
                    if (linearLayoutManager.getItemCount() == 0) {
                        llInstructions.setVisibility(View.VISIBLE);
                    } else {
                        llInstructions.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Keeps a bookmark's display fields in step with its source record. type is "group", "friend"
     * or "radio"; any other value does nothing. Each case installs a value listener on the source
     * info node, kept in infoListeners until the bookmark is removed or the view is destroyed.
     * Differences are written into Chat_Bookmarks/<id>, with radioChange set first so the
     * resulting change event updates the row in place.
     */
    private void updateBookmark(Bookmarks bookmarks, String type) {
        DatabaseReference bookmarksDataBaseRef;
        // Any type other than the three cases matches no case, so nothing is installed.
        switch (type) {
            case "group":
                bookmarksDataBaseRef = firebaseDatabase.getReference().child("GroupChats").child(bookmarks.getId()).child("info");
                infoListeners.put(bookmarksDataBaseRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshotGroup) {
                        if (dataSnapshotGroup.exists()) {
                            // The parent of the info node is GroupChats/<id>, so its key is the
                            // bookmark id. The row is found through mKeys because its position may
                            // have changed since the listener was added.
                            String radioKey = dataSnapshotGroup.getRef().getParent().getKey();

                            if (mKeys.contains(radioKey)) {
                                int position = mKeys.indexOf(radioKey);
                                final DatabaseReference chatsReference = chatBookmarksReference.child(radioKey);
                                // The row's current bookmark is the baseline; a field is written
                                // only where the source differs from it.
                                final Bookmarks existingBookmark = listChatBookmarks.get(position);
                                final GroupChat groupChat = dataSnapshotGroup.getValue(GroupChat.class);

                                // The icon is written when the bookmark has none yet or has a
                                // different one. A group with no icon leaves the bookmark's image
                                // unchanged.
                                if (groupChat.getIcon() != null) {
                                    if (existingBookmark.getImageUrl() != null && !(groupChat.getIcon()).equals(existingBookmark.getImageUrl())) {
                                        radioChange = true;
                                        chatsReference.child("imageUrl").getRef().setValue(groupChat.getIcon()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                            }
                                        });
                                    } else if (existingBookmark.getImageUrl() == null) {
                                        radioChange = true;
                                        chatsReference.child("imageUrl").getRef().setValue(groupChat.getIcon()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                            }
                                        });
                                    }
                                }
                                // A rename writes name first and lowCaseName only when that write
                                // completes. radioChange is set before each write, because each
                                // write raises its own change event and each event consumes the
                                // flag.
                                if (!existingBookmark.getName().equals(groupChat.getGroupName())) {
                                    radioChange = true;
                                    chatsReference.child("name").getRef().setValue(groupChat.getGroupName()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            radioChange = true;
                                            chatsReference.child("lowCaseName").getRef().setValue(groupChat.getGroupName()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                }), bookmarksDataBaseRef);
                // Groups also appear in the story row, so the group's story is followed from here.
                getStory(bookmarks.getId());
                break;
            case "friend":
                // Friend bookmarks sync from Users/<friend id>/info; the bookmark key is the
                // friend's user id.
                bookmarksDataBaseRef = firebaseDatabase.getReference().child("Users").child(bookmarks.getId()).child("info");
                infoListeners.put(bookmarksDataBaseRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshotUser) {
                        if (dataSnapshotUser.exists()) {
                            String radioKey = dataSnapshotUser.getRef().getParent().getKey();

                            if (mKeys.contains(radioKey)) {
                                int position = mKeys.indexOf(radioKey);
                                final DatabaseReference chatsReference = chatBookmarksReference.child(radioKey);
                                final Bookmarks existingBookmark = listChatBookmarks.get(position);
                                // Same rules as the group case, with the profile image in place of
                                // the icon and the user's name in place of the group name.
                                final User user = dataSnapshotUser.getValue(User.class);

                                if (user.getProfile_Image() != null) {
                                    if (existingBookmark.getImageUrl() != null && !(user.getProfile_Image()).equals(existingBookmark.getImageUrl())) {
                                        radioChange = true;
                                        chatsReference.child("imageUrl").getRef().setValue(user.getProfile_Image()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                            }
                                        });
                                    } else if (existingBookmark.getImageUrl() == null) {
                                        radioChange = true;
                                        chatsReference.child("imageUrl").getRef().setValue(user.getProfile_Image()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                            }
                                        });
                                    }
                                }
                                // The name write and the lowCaseName write after it each set
                                // radioChange first, so both change events update the row in
                                // place.
                                if (!existingBookmark.getName().equals(user.getName())) {
                                    radioChange = true;
                                    chatsReference.child("name").getRef().setValue(user.getName()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            radioChange = true;
                                            chatsReference.child("lowCaseName").getRef().setValue(user.getName());
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                }), bookmarksDataBaseRef);
                break;
            case "radio":
                final int position = mKeys.indexOf(bookmarks.getId());
                bookmarksDataBaseRef = FirebaseDatabase.getInstance().getReference().child("Radio Stations").child(bookmarks.getId()).child("info");
                infoListeners.put(bookmarksDataBaseRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshotRadio) {
                        if (dataSnapshotRadio.exists()) {
                            final DatabaseReference radioRef = dataSnapshotRadio.getRef();
                            DatabaseReference params = radioRef.getParent();
                            // The info node of a station always has a parent, Radio Stations/<id>;
                            // requireNonNull makes that assumption explicit.
                            Objects.requireNonNull(params);
                            String radioKey = params.getKey();

                            if (mKeys.contains(radioKey)) {
                                int position = mKeys.indexOf(radioKey);
                                final Bookmarks existingBookmark = listChatBookmarks.get(position);
                                final DatabaseReference chatsReference = chatBookmarksReference.child(radioKey);
                                final ChatRadios chatRadios = dataSnapshotRadio.getValue(ChatRadios.class);
                                // A station whose info has no name is treated as gone. The
                                // bookmark is deleted, its info node is deleted once that
                                // succeeds, and this listener stops at once so it does not react
                                // to its own deletion.
                                if (chatRadios.getRadio_Name() == null) {
                                    chatsReference.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            radioRef.removeValue();
                                        }
                                    });
                                    // The listener stops without a further write, and the
                                    // bookmark's removal reaches the list through onChildRemoved.
                                    radioRef.removeEventListener(this);
                                    return;
                                }

                                // Same rule as for icons and profile images: the image is written
                                // when the bookmark has none or has a different one.
                                if (chatRadios.getRadio_image() != null) {
                                    if (existingBookmark.getImageUrl() != null && !(chatRadios.getRadio_image()).equals(existingBookmark.getImageUrl())) {
                                        radioChange = true;
                                        chatsReference.child("imageUrl").getRef().setValue(chatRadios.getRadio_image()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                            }
                                        });
                                    } else if (existingBookmark.getImageUrl() == null) {
                                        radioChange = true;
                                        chatsReference.child("imageUrl").getRef().setValue(chatRadios.getRadio_image()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                            }
                                        });
                                    }
                                }


                                // The station banner follows the same rule as the image and is
                                // written only when the source has one.
                                if (chatRadios.getBanner() != null) {
                                    if (existingBookmark.getBanner() != null && !(chatRadios.getBanner()).equals(existingBookmark.getBanner())) {
                                        radioChange = true;
                                        chatsReference.child("banner").getRef().setValue(chatRadios.getBanner()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                            }
                                        });
                                    } else if (existingBookmark.getBanner() == null) {
                                        radioChange = true;
                                        chatsReference.child("banner").getRef().setValue(chatRadios.getBanner()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                            }
                                        });
                                    }
                                }
                                // For radios, name and lowCaseName are written together without
                                // waiting, each with the flag set first.
                                if (!existingBookmark.getName().equals(chatRadios.getRadio_Name())) {
                                    radioChange = true;
                                    chatsReference.child("name").getRef().setValue(chatRadios.getRadio_Name()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                        }
                                    });
                                    radioChange = true;
                                    chatsReference.child("lowCaseName").getRef().setValue(chatRadios.getRadio_Name()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                        }
                                    });
                                }
                                // A changed stream address is copied too, so the bookmark row
                                // plays the current stream.
                                if (!existingBookmark.getRadioStream().equals(chatRadios.getRadio_Stream())) {
                                    radioChange = true;
                                    chatsReference.child("radioStream").getRef().setValue(chatRadios.getRadio_Stream()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                }), bookmarksDataBaseRef);
                break;
        }
    }


    /**
     * Follows only the newest story under Stories/<key> and feeds it to addStory or removeStory.
     * Each listener is kept in storyListeners with its query.
     */
    private void getStory(String key) {
        Query storyQuery = storiesDataRef.child(key).limitToLast(1);
        storyListeners.put(storyQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // A value that parses and has a type is shown under its own message key. Anything
                // else is deleted from the database, as in getUserStory.
                Message message = dataSnapshot.getValue(Message.class);
                if (message != null && message.getType() != null) {
                    message.setMessage_key(dataSnapshot.getKey());
                    addStory(message);
                } else {
                    dataSnapshot.getRef().removeValue();
                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                Message message = dataSnapshot.getValue(Message.class);
                if (message != null && message.getType() != null) {
                    message.setMessage_key(dataSnapshot.getKey());
                    addStory(message);
                } else {
                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // A removed story leaves the row even if its value no longer parses. A blank
                // message carrying only the key is enough for removeStory, which matches by key.
                Message message = dataSnapshot.getValue(Message.class);
                if (message != null && message.getType() != null) {
                    message.setMessage_key(dataSnapshot.getKey());
                    removeStory(message);
                } else {
                    message = new Message();
                    message.setMessage_key(dataSnapshot.getKey());
                    removeStory(message);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }), storyQuery);
    }

    /**
     * Adds the chat options menu to the toolbar and renames its clear item, so here it reads as
     * clearing bookmarks.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat_options, menu);
        menu.findItem(R.id.mnu_ClearChat).setTitle(getString(R.string.clear_bookmarks));

    }

    /**
     * Handles the two menu actions this fragment owns. It returns true for every item, including
     * items it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Deletion runs first, because clearActionMode empties selectedBookmarkList, which is the
        // list being deleted.
        if (item.getItemId() == R.id.mnu_actionMode_delete) {
            updateBookmarksDatabase(selectedBookmarkList);

            clearActionMode();
        } else if (item.getItemId() == R.id.mnu_ClearChat) {
            callConfirmClearDialog();
        }
        return true;
    }

    /**
     * Asks for confirmation before clearing. Only the positive button deletes, and cancel just
     * closes the dialog.
     */
    private void callConfirmClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(null);
        builder.setMessage(R.string.confirm_delete_bookmarks);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the whole visible list, so every non-group bookmark is deleted.
                updateBookmarksDatabase(listChatBookmarks);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();

    }

    /**
     * Deletes bookmarks from the database only; rows leave the screen later through the bookmark
     * listener's onChildRemoved. An empty list does nothing and shows no toast.
     */
    private void updateBookmarksDatabase(List<Bookmarks> selectedBookmarkList) {
        if (selectedBookmarkList.size() != 0) {
            for (Bookmarks bookmarks : selectedBookmarkList) {
                // Group bookmarks are skipped, so they stay in the list.
                if (!bookmarks.isIsGroup()) {
                    chatBookmarksReference.child(bookmarks.getId()).removeValue();
                }
            }
            // The count shown is the size of the list passed in. For example, 1 uses the singular
            // string ("1 " + bookmark_deleted) and 3 the plural string.
            String message = (selectedBookmarkList.size() > 1) ? selectedBookmarkList.size() + " " + getString(R.string.bookmarks_deleted) : selectedBookmarkList.size() + " " + getString(R.string.bookmark_deleted);
            Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Called when a row is ticked or unticked. It keeps selectedBookmarkList and counter in step
     * and shows the count in the toolbar, e.g. ticking two rows then unticking one leaves the
     * title "1".
     */
    public void onSelectionChanged(int position, boolean isChecked) {
        // -1 is the position RecyclerView reports for a row no longer in the adapter, so such
        // events are ignored.
        if (position != -1) {
            if (isChecked) {
                selectedBookmarkList.add(listChatBookmarks.get(position));
                counter = counter + 1;
            } else {
                // The bookmark is removed by object identity from the list row, which is the same
                // object that was added when it was ticked.
                selectedBookmarkList.remove(listChatBookmarks.get(position));
                counter = counter - 1;
            }
            updateCounter(counter);
        }
    }

    /**
     * In selection mode the toolbar title is the number of ticked rows.
     */
    private void updateCounter(int counter) {
        activityToolbar.setTitle(String.valueOf(counter));
    }


    /**
     * Leaves selection mode and redraws every row, so no row still shows as ticked.
     */
    public void clearSelection() {
        clearActionMode();
        recentChatsAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves selection mode by restoring the main and chat menus, the app title and the burger,
     * and by resetting the counter and the selection. Rows are not redrawn here; clearSelection
     * does that.
     */
    private void clearActionMode() {

        isInActionMode = false;
        // The menu is cleared before both normal menus are inflated, since inflating into an
        // existing menu adds to it and would repeat items.
        activityToolbar.getMenu().clear();
        activityToolbar.inflateMenu(R.menu.menu_main_options);
        activityToolbar.inflateMenu(R.menu.menu_chat_options);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activityToolbar.setTitle(getString(R.string.app_name));
        counter = 0;
        drawerActivity.enableDrawerIndicator();
        selectedBookmarkList.clear();
    }

    /**
     * Enters selection mode by swapping the toolbar menu for the action-mode menu and hiding the
     * drawer indicator. Rows are not ticked here; that happens through onSelectionChanged.
     */
    @Override
    public boolean onLongClick(View v) {
        activityToolbar.getMenu().clear();
        activityToolbar.inflateMenu(R.menu.menu_action_mode);
        isInActionMode = true;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerActivity.disableDrawerIndicator();
        // On entering, the title shows the current counter, which is 0 after clearActionMode.
        activityToolbar.setTitle(String.valueOf(counter));

        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }

    /**
     * Asks before unfriending; the actual removal runs in MyUploadService.
     */
    public void removeFromFriends(final Bookmarks userProfile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.confirm_unfriend, userProfile.getName()));
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks a pending unfriend so the broadcast receiver shows the outcome of this
                // request.
                isUnfriending = true;
                dialog.dismiss();
                // The service gets both user ids, the friend's name for its messages, and the
                // action that selects the unfriend work.
                context.startService(new Intent(context, MyUploadService.class).putExtra("userId", myId)
                        .putExtra("friendID", userProfile.getId())
                        .putExtra("friendName", userProfile.getName())
                        .setAction("action_unfriend"));
            }
        });
        builder.setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();


        Log.d(TAG, "onResume: resumed");

        // Unread badges may have changed while the screen was hidden. On resume, each radio or
        // group row takes its count from FirebaseMessagingService, and only rows whose count
        // changed are redrawn.
        if (!listChatBookmarks.isEmpty()) {
            if (recentChatsAdapter != null) {
                for (Bookmarks bookmarks : listChatBookmarks) {
                    if ("RadioChat".equals(bookmarks.getType()) || "GroupChat".equals(bookmarks.getType())) {

                        int notificationNumber = FirebaseMessagingService.getTotalBadgeCount(bookmarks.getId());
                        if (notificationNumber != bookmarks.getUnread_messages()) {
                            bookmarks.setUnread_messages(notificationNumber);
                            // The row index comes from mKeys, which runs parallel to
                            // listChatBookmarks.
                            int position = mKeys.indexOf(bookmarks.getId());

                            recentChatsAdapter.notifyItemChanged(position);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the receiver for unfriend results; the early return means it is built at most once.
     */
    private void startBroadcastReceiver() {
        if (broadcastReceiver != null) {
            return;
        }


        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // An intent without an action throws here, because requireNonNull rejects null.
                switch (Objects.requireNonNull(intent.getAction())) {

                    case "delete_completed":
                        // A completed delete is announced only while an unfriend is pending and
                        // the intent names the friend, e.g. the name followed by the
                        // friend_removed text.
                        if ((isUnfriending) && intent.hasExtra("name")) {
                            Toast toast = Toast.makeText(context, intent.getStringExtra("name") + getString(R.string.friend_removed), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // The flag is cleared after the toast, so each unfriend shows at most
                            // one result.
                            isUnfriending = false;
                        }
                        break;
                    case "delete_error":
                        // Errors are announced only for a pending unfriend, and they clear the
                        // flag the same way.
                        if ((isUnfriending)) {
                            Toast toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            isUnfriending = false;
                        }
                        break;
                }
            }
        };
    }

}
