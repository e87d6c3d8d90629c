/*
 * Builds the discover screen: horizontal lists of the user's own radios, favorite radios, favorite
 * podcasts, the ten most-liked radios and the ten most-liked podcasts, plus a vertical
 * search-results list. Each list is fed by a Realtime Database child listener and keeps two
 * index-aligned lists, the shown objects and their keys, so a key lookup gives the adapter
 * position. onViewCreated resolves the user id and references, binds views and attaches the
 * listeners once, and onDestroy detaches them and destroys loaded native ads. When a list first
 * reaches two entries, checkAdsPurchase reads the user's purchase record and either inserts one
 * native ad under the key "ads" or removes those placeholders. Buttons and menu items open the
 * add-group, my-groups and search activities.
 */
package app.chat.ui;

import adapters.GroupListAdapter;
import adapters.RadioAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddGroupActivity;
import app.zenteno.com.chatmurcianys.activities.MyGroupsActivity;
import app.zenteno.com.chatmurcianys.activities.RadioSearchActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.Purchase;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;

import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.RequestConfiguration;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * State lives in fields rather than the view, so lists, adapters' data and listeners outlive a
 * view rebuilt from the back stack.
 */
public class DiscoverFragment extends Fragment {

    /**
     * Inflated once and reused by later onCreateView calls, so a recreated view still holds the
     * same child views.
     */
    private View rootView;
    /**
     * Taken from the container on each onCreateView call and used for layout managers, intents,
     * the ad loader and the low-memory toast.
     */
    private Context context;
    private RecyclerView searchResultsList, myRadiosList;
    private LinearLayout searchLayout, searchRadioButton, searchPodButton, addGroupButton, viewGroupsButton;
    private GroupListAdapter myRadiosAdapter, topRadiosAdapter;
    private TextView searchResultsLabel, myRadiosLabel;
    private final List searchResults = new ArrayList();
    private ArrayList radioIds = new ArrayList();

    private GroupListAdapter topPodcastsAdapter;
    /**
     * Index-aligned with favoritePodcastIds: the podcast at index i has the key at index i, and a
     * native ad placeholder sits under the key "ads".
     */
    final List favoritePodcasts = new ArrayList();
    final ArrayList favoritePodcastIds = new ArrayList();
    private final List topPodcasts = new ArrayList();

    /**
     * Ordered from most to fewest likes and index-aligned with topRadioIds; an ad placeholder may
     * occupy one slot under the key "ads".
     */
    private final List topRadios = new ArrayList();
    private final ArrayList topRadioIds = new ArrayList();
    final List favoriteRadios = new ArrayList();
    final ArrayList favoriteRadioIds = new ArrayList();
    /**
     * Filled in the order the detail reads finish, aligned with myRadioIds.
     */
    private final List myRadios = new ArrayList();
    private final ArrayList myRadioIds = new ArrayList();
    private final ArrayList topPodcastIds = new ArrayList();
    // Favorites whose details are still being read; a removal drops the id so the read adds nothing.
    private final ArrayList pendingFavoriteRadioIds = new ArrayList();
    /**
     * Plays the same role for favorite podcasts that pendingFavoriteRadioIds plays for favorite
     * radios.
     */
    private final ArrayList pendingFavoritePodcastIds = new ArrayList();

    TextView favoriteLabel;
    GroupListAdapter favoriteRadiosAdapter, favoritePodcastsAdapter;
    /**
     * Kept so onDestroy can detach them; a non-null topRadiosListener also tells onViewCreated
     * that the data listeners are already attached.
     */
    private ChildEventListener myRadiosListener, favoriteRadiosListener, topRadiosListener;
    private ChildEventListener topPodcastsListener, likedPodcastsListener;
    /**
     * purchaseRef is reassigned on every checkAdsPurchase call.
     */
    private DatabaseReference myRadiosRef, favoriteRadiosRef, likedPodcastsRef, purchaseRef;
    DatabaseReference radioStationsRef, podcastsRef;

    /**
     * Read when the fragment is constructed and null when no user is signed in yet;
     * initFirebaseRefs then tries other sources.
     */
    private String userId = FirebaseAuth.getInstance().getUid();
    private boolean adsDisabled;
    /**
     * Every native ad inserted into a list is kept here so it can be destroyed when ads are
     * removed or the fragment is destroyed.
     */
    private ArrayList nativeAds = new ArrayList();


    /**
     * Runs only because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_new_radio, menu);
        // setOptionalIconsVisible exists only on the appcompat MenuBuilder implementation, so
        // other Menu types keep the default of hiding icons in the overflow.
        if (menu instanceof MenuBuilder) {
            final MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Reusing the view keeps the lists already shown; attachToRoot is false because the
        // fragment manager adds the returned view to the container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        }
        context = container.getContext();
        // Without this the options menu callbacks are not invoked for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each listener is removed from the reference it was created from so the database stops
        // delivering events to lists no longer shown.
        if (radioStationsRef != null) {
            radioStationsRef.removeEventListener(topRadiosListener);
        }
        if (favoriteRadiosRef != null) {
            favoriteRadiosRef.removeEventListener(favoriteRadiosListener);
        }
        if (myRadiosRef != null && myRadiosListener != null) {
            myRadiosRef.removeEventListener(myRadiosListener);
        }
        if (podcastsRef != null && topPodcastsListener != null) {
            podcastsRef.removeEventListener(topPodcastsListener);
        }
        if (likedPodcastsRef != null && likedPodcastsListener != null) {
            likedPodcastsRef.removeEventListener(likedPodcastsListener);
        }

        // Native ads hold resources until destroy is called, so every ad still tracked is released
        // here.
        if (nativeAds.size() > 0) {
            for (NativeAd nativeAd: (ArrayList<NativeAd>) nativeAds) {
                nativeAd.destroy();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();
        // Both branches start activities with the same extras their matching buttons use, except
        // that AddGroupActivity gets no userId here.
        if (itemId == R.id.menu_new_radio_mnuNewRadio) {
            Intent myIntent = new Intent(getContext(), AddGroupActivity.class);
            startActivity(myIntent);
        } else if (itemId == R.id.menu_new_radio_mnuMyRadios) {
            Intent myIntent = new Intent(getContext(), MyGroupsActivity.class);
            myIntent = myIntent.putExtra("userId", userId);
            myIntent = myIntent.putExtra("pos", 0);
            startActivity(myIntent);
        }
        // Returns true for every item, so even an unmatched id is reported as handled and not
        // passed on.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // References come first because every setup method reads them, and bindViews must run
        // before the click listeners and data listeners that use its views and adapters.
        initFirebaseRefs();

        bindViews();

        setupClickListeners();

        // Data listeners stay attached while the fragment lives, so they are added only once.
        if (topRadiosListener != null) {
            return;
        }
        // All five setup calls run here in one pass, and database callbacks arrive on the main
        // thread afterwards, so every adapter, including the two the podcast setups create
        // themselves, exists before any callback touches it.
        setupMyRadiosListener();
        setupFavoriteRadios();
        setupFavoritePodcasts();
        setupTopRadios();
        setupTopPodcasts();

    }

    /** Creates database references */
    private void initFirebaseRefs() {

        // Fallback order: the id saved under "uid", then the auth instance again, which may have a
        // signed-in user by now even if it had none when the field was set.
        if (userId == null) {
            userId = AppUtils.getSavedString(context, "uid", "");
            if (userId.isEmpty()) {
                userId = FirebaseAuth.getInstance().getUid();
            }
        }
        // These are only paths; nothing is read until a listener is attached to them.
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        radioStationsRef = db.getReference().child("Radio Stations");
        favoriteRadiosRef = db.getReference().child("Users").child(userId)
                .child("Favorite Radios");
        myRadiosRef = db.getReference().child("Users").child(userId).child("My_Radios");
        likedPodcastsRef = db.getReference().child("Users").child(userId).child("like").child("podcast");
        podcastsRef = db.getReference().child("podcast");
    }

    /** Sets click listeners for buttons */
    private void setupClickListeners() {
        // Each lambda only forwards to a handler, which ignores the clicked view.
        viewGroupsButton.setOnClickListener(view -> onViewGroupsClick(view));
        addGroupButton.setOnClickListener(view -> onAddGroupClick(view));
        searchPodButton.setOnClickListener(view -> onSearchPodClick(view));
        searchRadioButton.setOnClickListener(view -> onSearchRadioClick(view));
    }

    /** Binds the views to fields and sets adapters */
    private void bindViews() {
        addGroupButton = rootView.findViewById(R.id.discover_llAddGroup);
        searchRadioButton = rootView.findViewById(R.id.discover_llSearchRadio);
        searchPodButton = rootView.findViewById(R.id.discover_llSearchPod);
        viewGroupsButton = rootView.findViewById(R.id.discover_llViewGroups);

        searchLayout = rootView.findViewById(R.id.radioList_llSearch);
        searchResultsLabel = rootView.findViewById(R.id.radioList_tvSearchResults);
        favoriteLabel = rootView.findViewById(R.id.radioList_tvFav);
        // The search list scrolls vertically (the default orientation), while the three lists
        // below scroll horizontally.
        RadioAdapter searchAdapter = new RadioAdapter(searchResults);
        searchResultsList = rootView.findViewById(R.id.radioList_rvSearchResults);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        searchResultsList.setLayoutManager(layoutManager);
        searchResultsList.setAdapter(searchAdapter);

        myRadiosLabel = rootView.findViewById(R.id.radioList_tvMyRadios);
        myRadiosList = rootView.findViewById(R.id.radioList_rvMyRadios);
        // On a recreated view these adapters are new, but they wrap the same field lists, so
        // already-loaded entries show again.
        myRadiosAdapter = new GroupListAdapter(myRadios, false, true);
        LinearLayoutManager layoutManager2= new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false);
        myRadiosList.setLayoutManager(layoutManager2);
        myRadiosList.setAdapter(myRadiosAdapter);

        favoriteRadiosAdapter = new GroupListAdapter(favoriteRadios, true, false);
        RecyclerView favoriteRadiosList = rootView.findViewById(R.id.radioList_rvFav);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false);
        favoriteRadiosList.setLayoutManager(layoutManager3);
        favoriteRadiosList.setAdapter(favoriteRadiosAdapter);

        topRadiosAdapter = new GroupListAdapter(topRadios, false, false);
        RecyclerView topRadiosList = rootView.findViewById(R.id.radioList_rvTopRadios);
        LinearLayoutManager layoutManager4 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false);
        topRadiosList.setLayoutManager(layoutManager4);
        topRadiosList.setAdapter(topRadiosAdapter);


    }

    /** Listener for the button that launches the activity to
     * search for podcasts. It receives userId, plus the type
     * of group to be searched
     */
    private void onSearchPodClick(View view) {
        // An enum constant goes through putExtra as a Serializable, as every Java enum is
        // serializable; the search activity reads it under "type".
        startActivity(new Intent(context, RadioSearchActivity.class)
                .putExtra("userId", userId)
                .putExtra("type", ChatMember.PODCAST));
    }

    /** Listener for the button that launches the activity to
     * search for radios. It receives userId, plus the type
     * of group to be searched
     */
    private void onSearchRadioClick(View view) {
        // Same extras as the podcast search, differing only in the type constant.
        startActivity(new Intent(context, RadioSearchActivity.class)
                .putExtra("userId", userId)
                .putExtra("type", ChatMember.RADIO));
    }

    /** Listener for the button that launches the activity with
     * the user's groups, passing 0 as the "pos" extra
     */
    private void onViewGroupsClick(View view) {
        // Same activity and extras as the "my radios" options menu item.
        startActivity(new Intent(context, MyGroupsActivity.class)
                .putExtra("userId", userId)
                .putExtra("pos", 0));
    }

    /** Launches the Add Group activity */
    private void onAddGroupClick(View view) {
        // Unlike the options menu path, this one passes userId to the activity.
        startActivity(new Intent(context, AddGroupActivity.class)
                .putExtra("userId", userId));
    }

    /** Checks whether the user purchased ads suppression. If not, loads a
     * native ad for the list of the given type; otherwise removes the
     * native ads being shown
     */
    final void checkAdsPurchase(ChatMember type) {

        purchaseRef = FirebaseDatabase.getInstance("https://chat-project.example/")
                .getReference()
                .child("cmPro")
                .child(userId);
        purchaseRef.addValueEventListener(new ValueEventListener() {

            // Per listener instance, so each list's call to this method can trigger its own single
            // ad load.
            boolean first = true;
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    Purchase purchase = dataSnapshot.getValue(Purchase.class);
                    if (purchase != null) {
                        if (!purchase.isAdded() && first) {
                            first = false;
                            loadNativeAd(type);
                            adsDisabled = false;
                        } else {
                            adsDisabled = true;
                            // remove native ads if any
                            if (topRadioIds.contains("ads")) {
                                int pos = topRadioIds.indexOf("ads");
                                topRadios.remove(pos);
                                topRadioIds.remove(pos);
                                topRadiosAdapter.notifyItemRemoved(pos);
                            }
                            if (topPodcastIds.contains("ads")) {
                                int pos = topPodcastIds.indexOf("ads");
                                topPodcasts.remove(pos);
                                topPodcastIds.remove(pos);
                                topPodcastsAdapter.notifyItemRemoved(pos);
                            }
                            if (favoriteRadioIds.contains("ads")) {
                                int pos = favoriteRadioIds.indexOf("ads");
                                favoriteRadios.remove(pos);
                                favoriteRadioIds.remove(pos);
                                favoriteRadiosAdapter.notifyItemRemoved(pos);
                            }
                            if (favoritePodcastIds.contains("ads")) {
                                int pos = favoritePodcastIds.indexOf("ads");
                                favoritePodcasts.remove(pos);
                                favoritePodcastIds.remove(pos);
                                favoritePodcastsAdapter.notifyItemRemoved(pos);
                            }

                            // Destroyed and cleared here so onDestroy does not destroy the same
                            // ads again.
                            for (NativeAd unifiedNativeAd: (ArrayList<NativeAd>) nativeAds) {
                                unifiedNativeAd.destroy();
                            }
                            nativeAds.clear();

                        }
                    }
                } else {

                    first = false;
                    adsDisabled = false;
                    // show the ads
                    loadNativeAd(type);

                }
            }

            // A cancelled read leaves the lists as they are and loads no ad.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /** Loads a native ad and inserts it into the list matching the given type */
    private void loadNativeAd(ChatMember type) {
        try {
            // Database callbacks can arrive after the activity has gone, and loading then would
            // use a dead context.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Registers a fixed test device id with the ads SDK so requests from that device are
            // served test ads.
            List<String> testDeviceIds = Arrays.asList("38F8737E020E95DACAC29A16C5A39025");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            AdLoader.Builder builder = new AdLoader.Builder(context, getString(R.string.ad_native_group_list));
            AdLoader adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {

                    // The ad can arrive after the activity has finished; it is then destroyed
                    // instead of being inserted into a list nobody sees.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        nativeAd.destroy();
                    } else {
                        int pos;
                        if (type == ChatMember.RADIO) {
                            ChatRadios ad = new ChatRadios();
                            ad.setNativeAd(nativeAd);
                            pos = Math.min(2, topRadios.size());
                            topRadios.add(pos, ad);
                            // The key "ads" is what checkAdsPurchase searches for when ads must be
                            // removed.
                            topRadioIds.add(pos, "ads");
                            topRadiosAdapter.notifyItemInserted(pos);
                        } else if (type == ChatMember.PODCAST) {
                            Podcast ad = new Podcast();
                            ad.setNativeAd(nativeAd);
                            pos = Math.min(2, topPodcasts.size());
                            topPodcasts.add(pos, ad);
                            topPodcastIds.add(pos, "ads");
                            topPodcastsAdapter.notifyItemInserted(pos);
                        } else if (type == ChatMember.USER) {
                            ChatRadios ad = new ChatRadios();
                            ad.setNativeAd(nativeAd);
                            pos = Math.min(2, favoriteRadios.size());
                            favoriteRadios.add(pos, ad);
                            favoriteRadioIds.add(pos, "ads");
                            favoriteRadiosAdapter.notifyItemInserted(pos);
                        } else {
                            Podcast ad = new Podcast();
                            ad.setNativeAd(nativeAd);
                            pos = Math.min(2, favoritePodcasts.size());
                            favoritePodcasts.add(pos, ad);
                            favoritePodcastIds.add(pos, "ads");
                            favoritePodcastsAdapter.notifyItemInserted(pos);
                        }
                        // Tracked only when inserted; an ad destroyed above is not added.
                        nativeAds.add(nativeAd);
                    }
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load inserts nothing, so the list stays as it was.
                    super.onAdFailedToLoad(loadAdError);
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder()
                    // Methods in the NativeAdOptions.Builder class can be
                    // used here to specify individual options settings.
                    .build()).build();
            // The second argument asks for a single ad.
            adLoader.loadAds(new AdRequest.Builder().build(), 1);

        } catch (OutOfMemoryError e) {
            // Low memory while building the loader only shows a short toast; the lists stay
            // without an ad.
            Toast.makeText(context, getString(R.string.error_low_memory), Toast.LENGTH_SHORT).show();
        }
    }

    /** Populates the list of top rated radios */
    private void setupTopRadios() {

        // The query sorts radios by info/numLikes ascending and keeps the last ten, the most
        // liked; a radio entering that window fires onChildAdded and the one pushed out fires
        // onChildRemoved.
        topRadiosListener = radioStationsRef.orderByChild("info/numLikes")
                .limitToLast(10)
                        .addChildEventListener(new ChildEventListener() {

                            // Per listener, so the ad check below runs once while the listener
                            // lives.
                            boolean first = true;
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                        String radioId = dataSnapshot.getKey();
                        ChatRadios radio = dataSnapshot.child("info").getValue(ChatRadios.class);
                        // Radios without info or a name are skipped, so their keys never enter
                        // topRadioIds.
                        if (radio != null && radioId != null && radio.getRadio_Name() != null) {
                            radio.setRadio_ID(radioId);
                            // The list runs from most to fewest likes, so a radio goes right
                            // before the one with fewer likes (s), or last when there is none.
                            int pos = topRadioIds.indexOf(s);
                            // -1 covers a null s for the least-liked entry and an s skipped for
                            // lacking a name. Initial load A(1), B(5), C(9) arrives as A with s
                            // null, B with s A, C with s B, giving [A], [B, A], [C, B, A].
                            if (pos == -1) pos = topRadios.size();
                            topRadios.add(pos, radio);
                            topRadioIds.add(pos, radioId);
                            topRadiosAdapter.notifyItemInserted(pos);

                            // check if user purchased ads suppression
                            if (first && topRadioIds.size() == 2) {
                                first = false;
                                checkAdsPurchase(ChatMember.RADIO);
                            }

                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        // Replaced in place; a change that reorders the list also fires
                        // onChildMoved, which moveByLikes handles.
                        if (topRadioIds.contains(dataSnapshot.getKey())) {
                            String radioId = dataSnapshot.getKey();
                            int pos = topRadioIds.indexOf(radioId);
                            ChatRadios radio = dataSnapshot.child("info").getValue(ChatRadios.class);
                            if (radio != null && radioId != null) {
                                radio.setRadio_ID(radioId);
                                topRadios.set(pos, radio);
                                topRadiosAdapter.notifyItemChanged(pos);
                            }
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Fires both when a radio is deleted and when it drops out of the top ten.
                        if (topRadioIds.contains(dataSnapshot.getKey())) {
                            String radioId = dataSnapshot.getKey();
                            int pos = topRadioIds.indexOf(radioId);
                            topRadios.remove(pos);
                            topRadioIds.remove(pos);
                            topRadiosAdapter.notifyItemRemoved(pos);
                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                        // Fires when a like count change reorders the entry; s is its new
                        // lower-liked neighbour.
                        moveByLikes(topRadios, topRadioIds, topRadiosAdapter, dataSnapshot.getKey(), s);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /** Populates the list of top rated podcasts */
    private void setupTopPodcasts() {

        // Unlike the radio lists, this adapter is built here, with a fourth flag, before the
        // listener is attached.
        RecyclerView topPodcastsList = rootView.findViewById(R.id.radioList_rvTopPods);
        // instantiate the adapter and fill it with top podcasts
        topPodcastsAdapter = new GroupListAdapter(topPodcasts, false, false, true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                context, LinearLayoutManager.HORIZONTAL,
                false);
        topPodcastsList.setLayoutManager(layoutManager);
        topPodcastsList.setAdapter(topPodcastsAdapter);

        // Same top-ten scheme as the radios, but sorted by the podcast's own likes child.
        topPodcastsListener = podcastsRef.orderByChild("likes")
                .limitToLast(10)
                        .addChildEventListener(new ChildEventListener() {

                            boolean first = true;
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                        String podcastId = dataSnapshot.getKey();
                        // The whole podcast node is read, unlike radios, whose details sit under
                        // info.
                        Podcast podcast = dataSnapshot.getValue(Podcast.class);
                        if (podcast != null && podcast.getTitle() != null) {
                            podcast.setPid(podcastId);
                            // insert right before the podcast with fewer likes (s), or last
                            int pos = topPodcastIds.indexOf(s);
                            // -1 covers a null s for the least-liked entry and an s skipped for
                            // lacking a title.
                            if (pos == -1) pos = topPodcasts.size();

                            topPodcasts.add(pos, podcast);
                            topPodcastIds.add(pos, podcastId);
                            topPodcastsAdapter.notifyItemInserted(pos);

                            // check if user purchased ads suppression
                            if (first && topPodcastIds.size() == 2) {
                                first = false;
                                checkAdsPurchase(ChatMember.PODCAST);
                            }
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        if (topPodcastIds.contains(dataSnapshot.getKey())) {
                            String podcastId = dataSnapshot.getKey();
                            int pos = topPodcastIds.indexOf(podcastId);
                            Podcast podcast = dataSnapshot.getValue(Podcast.class);
                            if (podcast != null) {
                                podcast.setPid(podcastId);
                                topPodcasts.set(pos, podcast);
                                topPodcastsAdapter.notifyItemChanged(pos);
                            }
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Removal also happens when a podcast falls out of the top ten.
                        if (topPodcastIds.contains(dataSnapshot.getKey())) {
                            String radioId = dataSnapshot.getKey();
                            int pos = topPodcastIds.indexOf(radioId);
                            topPodcasts.remove(pos);
                            topPodcastIds.remove(pos);
                            topPodcastsAdapter.notifyItemRemoved(pos);
                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                        // Same repositioning as top radios, with s as the new lower-liked
                        // neighbour.
                        moveByLikes(topPodcasts, topPodcastIds, topPodcastsAdapter, dataSnapshot.getKey(), s);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /** Sets the visibility of the views related to my radios */
    private void setMyRadiosVisibility(int visibility) {
        // The label and list are shown and hidden together.
        myRadiosLabel.setVisibility(visibility);
        myRadiosList.setVisibility(visibility);
    }

    /** Populates the radios added to My Groups */
    private void setupMyRadiosListener() {

        // set a listener for the radios in the user's list
        // and retrieves their details
        myRadiosListener = myRadiosRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                // The label is shown on any added entry, before knowing whether it will be
                // displayed.
                if (myRadiosLabel.getVisibility() == View.GONE) {
                    setMyRadiosVisibility(View.VISIBLE);
                }
                final String radioId = dataSnapshot.getKey();
                RadioInfo radioInfo = dataSnapshot.getValue(RadioInfo.class);
                if (radioInfo != null && radioId != null) {
                    // entries without a "verified" child count as verified
                    if (!dataSnapshot.child("verified").exists()) {
                        radioInfo.setVerified(true);
                    }
                    // Unverified entries are skipped entirely, so they never appear and their
                    // removal is ignored.
                    if (radioInfo.isVerified()) {
                        // A single read of Radio Stations/<id>/info; later edits to that radio are
                        // not followed here.
                        radioStationsRef.child(radioId)
                                .child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    ChatRadios groupData = dataSnapshot.getValue(ChatRadios.class);
                                    if (groupData != null && groupData.getRadio_Name() != null) {
                                        groupData.setRadio_ID(radioId);
                                        myRadios.add(groupData);
                                        myRadioIds.add(radioId);
                                        // Appended at the end, so order follows when reads finish,
                                        // not the database order.
                                        myRadiosAdapter.notifyItemInserted(myRadios.size() - 1);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // remove groupId from list
                if (myRadioIds.contains(dataSnapshot.getKey())) {
                    String groupId = dataSnapshot.getKey();
                    int pos = myRadioIds.indexOf(groupId);
                    myRadios.remove(pos);
                    myRadioIds.remove(pos);

                    myRadiosAdapter.notifyItemRemoved(pos);
                    // Hidden again once the last shown radio is removed.
                    if (myRadioIds.size() == 0) {
                        setMyRadiosVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /** Populates the list of favorite podcasts */
    private void setupFavoritePodcasts() {

        // This adapter and the list binding are created here rather than in bindViews.
        favoritePodcastsAdapter = new GroupListAdapter(favoritePodcasts, true, false, true);
        RecyclerView favoritePodcastsList = rootView.findViewById(R.id.radioList_rvFavPod);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false);
        favoritePodcastsList.setLayoutManager(layoutManager3);
        favoritePodcastsList.setAdapter(favoritePodcastsAdapter);

        TextView label = rootView.findViewById(R.id.radioList_tvFavPod);

        // An array so the anonymous listeners can flip a flag captured from this method; one flag
        // is shared by all detail reads.
        boolean[] first = new boolean[1];
        first[0] = true;

        likedPodcastsListener = likedPodcastsRef.addChildEventListener(new ChildEventListener() {
            
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

                // Shown on any added entry, before its details are known.
                if (label.getVisibility() == View.GONE) {
                    label.setVisibility(View.VISIBLE);
                }
           
                String podId = dataSnapshot.getKey();
                if (podId != null) {
                    // Marked pending before the read starts, so a removal arriving first can
                    // cancel it.
                    pendingFavoritePodcastIds.add(podId);
                    podcastsRef.child(podId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        Podcast podcastData = dataSnapshot.getValue(Podcast.class);
                                        // remove is evaluated last and returns true only if the
                                        // key is still pending, so a podcast removed during its
                                        // read is not added.
                                        if (podcastData != null && podcastData.getTitle() != null && pendingFavoritePodcastIds.remove(podId)) {
                                            podcastData.setPid(podId);
                                            favoritePodcasts.add(podcastData);
                                            favoritePodcastIds.add(podId);
                                            favoritePodcastsAdapter.notifyItemInserted(favoritePodcasts.size() - 1);

                                            // The first time two favorites are shown, an ad check
                                            // runs for this list.
                                            if (first[0] && favoritePodcastIds.size() == 2) {
                                                first[0] = false;
                                                // GROUP falls to the last branch in loadNativeAd,
                                                // which inserts into favorite podcasts.
                                                checkAdsPurchase(ChatMember.GROUP);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                pendingFavoritePodcastIds.remove(dataSnapshot.getKey());
                // remove from list
                if (favoritePodcastIds.contains(dataSnapshot.getKey())) {
                    String groupId = dataSnapshot.getKey();
                    int position = favoritePodcastIds.indexOf(groupId);
                    favoritePodcasts.remove(position);
                    favoritePodcastIds.remove(position);
                    favoritePodcastsAdapter.notifyItemRemoved(position);
                    // The label hides only when no ids remain, so a remaining ad placeholder keeps
                    // it visible.
                    if (favoritePodcastIds.size() == 0) {
                        label.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /** Populates the list of favorite radios */
    private void setupFavoriteRadios() {

        // One mutable flag captured by all the callbacks below, shared across every detail read.
        boolean[] first = new boolean[1];
        first[0] = true;

        favoriteRadiosListener = favoriteRadiosRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

                // Shown on any added entry, before its details are known.
                if (favoriteLabel.getVisibility() == View.GONE) {
                    favoriteLabel.setVisibility(View.VISIBLE);
                }

                // add group to list
                String radioId = dataSnapshot.getKey();
                if (radioId != null) {
                    // Marked pending before the read so an early removal can cancel the insertion.
                    pendingFavoriteRadioIds.add(radioId);
                    radioStationsRef.child(radioId)
                            .child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                ChatRadios groupData = dataSnapshot.getValue(ChatRadios.class);
                                // pendingFavoriteRadioIds.remove returns false once onChildRemoved
                                // has dropped the key, so the radio is skipped.
                                if (groupData != null && groupData.getRadio_Name() != null && pendingFavoriteRadioIds.remove(radioId)) {
                                    groupData.setRadio_ID(radioId);
                                    favoriteRadios.add(groupData);
                                    favoriteRadioIds.add(radioId);
                                    favoriteRadiosAdapter.notifyItemInserted(favoriteRadios.size() - 1);

                                    if (first[0] && favoriteRadioIds.size() == 2) {
                                        first[0] = false;
                                        // USER is the type loadNativeAd maps to the favorite
                                        // radios list.
                                        checkAdsPurchase(ChatMember.USER);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                pendingFavoriteRadioIds.remove(dataSnapshot.getKey());
                // remove from list
                if (favoriteRadioIds.contains(dataSnapshot.getKey())) {
                    String groupId = dataSnapshot.getKey();
                    int position = favoriteRadioIds.indexOf(groupId);
                    favoriteRadios.remove(position);
                    favoriteRadioIds.remove(position);
                    favoriteRadiosAdapter.notifyItemRemoved(position);
                    // The label hides only when no ids remain, so an ad placeholder still listed
                    // keeps it visible.
                    if (favoriteRadioIds.size() == 0) {
                        favoriteLabel.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Moves an entry of a top list, which runs from most to fewest likes, right before the entry
     * with fewer likes (previousKey), or last when there is none.
     */
    private static void moveByLikes(List items, List ids, RecyclerView.Adapter adapter, String key, String previousKey) {
        int from = ids.indexOf(key);
        // A key not in the list, such as one skipped for missing details, is left alone.
        if (from != -1) {
            Object item = items.remove(from);
            ids.remove(from);
            int to = ids.indexOf(previousKey);
            // -1 means the entry has no lower-liked neighbour, so it goes last.
            if (to == -1) to = items.size();
            items.add(to, item);
            ids.add(to, key);
            adapter.notifyItemMoved(from, to);
        }
    }
}
