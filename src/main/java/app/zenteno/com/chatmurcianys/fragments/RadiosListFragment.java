/*
 * Shows the signed-in user's own radio stations, favorite radios and liked podcasts, plus the ten
 * most-liked radios and podcasts, each kept live by a Firebase Realtime Database child listener.
 * Every list is a pair of parallel lists, one of items and one of keys, so that events naming only
 * a key can be turned into adapter positions, and the two lists must change together. Own and
 * favorite entries arrive as bare keys, so each one is resolved by a one-off read of the station
 * or podcast node before it is shown. onViewCreated builds the references, then the views, then
 * the click handlers, then attaches the listeners, and onDestroy detaches them.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import app.zenteno.com.chatmurcianys.adapters.RadioListAdapter;
import app.zenteno.com.chatmurcianys.adapters.SmallRadioListAdapter;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;
import app.zenteno.com.chatmurcianys.enums.GroupType;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class RadiosListFragment extends Fragment {
    private static final String TAG = "RadiosListFragment";
    private Context context;
    private View view;
    private DatabaseReference databaseReference;
    private ChildEventListener mListener;
    private ChildEventListener favRadioListener;
    private ChildEventListener myRadioListener;
    private final List<ChatRadios> radiosList = new ArrayList<>();
    private ArrayList<String> radioKeysList = new ArrayList<>();
    private SmallRadioListAdapter topRadiosAdapter;
    private final List<ChatRadios> topRadioList = new ArrayList<>();
    private final ArrayList<String> topRadioKeyList = new ArrayList<>();
    private DatabaseReference favRadioRef;
    private DatabaseReference myRadiosRef;
    private final List<ChatRadios> favRadioList = new ArrayList<>();
    private final ArrayList<String> favRadioKeyList = new ArrayList<>();
    private final List<ChatRadios> myRadiosList = new ArrayList<>();
    private final ArrayList<String> myRadiosKeyList = new ArrayList<>();
    /**
     * Read from FirebaseAuth when the fragment is constructed and null if nobody is signed in
     * then, in which case initDataBases falls back to the saved uid.
     */
    private String userId = FirebaseAuth.getInstance().getUid();
    private SmallRadioListAdapter myRadioAdapter;
    private SmallRadioListAdapter favoriteRadioAdapter;
    private RecyclerView rvSearchResults;
    private RecyclerView rvMyRadios;
    private LinearLayout llSearch;
    private TextView tvSearchResults;
    private TextView tvFavorites;
    private TextView tvMyRadios;
    private Button btnAddGroup;
    private Button btnSearchRadio;
    private Button btnSearchPod;
    private Button btnViewMyRadios;
    private DatabaseReference topPodRef;
    private final List<Podcast> topPodList = new ArrayList<>();
    private final ArrayList<String> topPodKeyList = new ArrayList<>();
    private SmallRadioListAdapter topPodAdapter;
    private DatabaseReference favPodRef;
    private final List<Podcast> favPodList = new ArrayList<>();
    private final ArrayList<String> favPodKeyList = new ArrayList<>();
    private SmallRadioListAdapter favPodAdapter;
    private ChildEventListener topPodListener;
    private ChildEventListener favPodListener;
    /**
     * Keys of favorite radios whose station lookup has started but not finished. A result is shown
     * only if removing its key from this list succeeds, so a favorite deleted while its read is in
     * flight (onChildRemoved drops the key here) is not inserted afterwards.
     */
    private final ArrayList<String> favRadioPendingKeys = new ArrayList<>();
    /**
     * Same role as favRadioPendingKeys, for liked podcasts.
     */
    private final ArrayList<String> favPodPendingKeys = new ArrayList<>();


    public RadiosListFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates only on the first call and returns the same view on later calls, so the widgets
     * still hold the adapters and data that onViewCreated wired up the first time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (this.view == null)
            this.view = inflater.inflate(R.layout.activity_radios_list, container, false);

        // The context is taken from the container on every call, and the layout managers and
        // Intents built later use it.
        this.context = container.getContext();
        // Without this the host does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        return this.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The retained view keeps its lists, adapters and attached listeners from the first call.
        if (myRadioListener != null)
            return;

        // The references must exist before the fetch methods attach listeners to them, and the
        // views and adapters must exist before any listener can notify an adapter, so this order
        // matters.
        initDataBases();

        initViews();

        initListeners();

        fetchMyRadios();

        fetchFavRadios();

        // The favorite-pod and top-pod fetch methods create their own adapters and layouts, while
        // the adapters for the other three lists come from initViews.
        fetchFavPods();

        fetchTopRadios();

        fetchTopPods();


    }



    /**
     * Keeps the ten podcasts with the highest likes value, in query order, in topPodList and
     * topPodKeyList. Firebase keeps the window at ten: when a podcast rises into it, the lowest
     * one is reported through onChildRemoved, and a likes change that reorders the window arrives
     * through onChildMoved.
     */
    private void fetchTopPods() {
        topPodAdapter = new SmallRadioListAdapter(topPodList, false, false,true);
        RecyclerView rvTopRadios = view.findViewById(R.id.radioList_rvTopPods);
        // limitToLast(10) on the likes ordering delivers the ten highest entries in ascending
        // order, and each one is placed after its predecessor. The reversed layout shows the list from its last
        // element, so the most-liked entry sits at the leading edge.
        LinearLayoutManager llManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        llManager.setStackFromEnd(true);
        rvTopRadios.setLayoutManager(llManager);
        rvTopRadios.setAdapter(topPodAdapter);

        topPodListener = topPodRef.orderByChild("likes").limitToLast(10).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                String pid = snapshot.getKey();

                Podcast pod = snapshot.getValue(Podcast.class);
                if(pod != null){
                    pod.setPid(pid);
                    // previousChildKey names the entry just before this one in query order, and
                    // null means it goes first. Example: with keys [a, b], a new pod c that
                    // follows b gives pos 2, so both lists become [a, b, c].
                    int pos = previousChildKey == null ? 0 : topPodKeyList.indexOf(previousChildKey) + 1;
                    topPodList.add(pos, pod);
                    topPodKeyList.add(pos, pid);

                    // The pod was placed right after its predecessor in the likes ordering.
                    topPodAdapter.notifyItemInserted(pos);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                // Only entries already in the window are updated. The slot is replaced in place,
                // and any reordering arrives separately through onChildMoved.
                if (topPodKeyList.contains(snapshot.getKey())) {
                    String radioId = snapshot.getKey();
                    int pos = topPodKeyList.indexOf(radioId);

                    Podcast pod = snapshot.getValue(Podcast.class);
                    if(pod != null){
                        pod.setPid(radioId);
                        topPodList.set(pos, pod);

                        topPodAdapter.notifyItemChanged(pos);
                    }

                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // Fires both for deleted podcasts and for ones pushed out of the top ten. The item
                // and the key at the same index are removed together so the lists stay aligned.
                if (topPodKeyList.contains(snapshot.getKey())) {
                    String radioId = snapshot.getKey();
                    int pos = topPodKeyList.indexOf(radioId);

                    topPodList.remove(pos);
                    topPodKeyList.remove(pos);

                    topPodAdapter.notifyItemRemoved(pos);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                // Moves the pod to its new slot so the lists keep query order after a likes
                // change.
                moveAfter(topPodList, topPodKeyList, topPodAdapter, snapshot.getKey(), previousChildKey);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Mirrors the user's liked-podcast keys under the like/podcast node and resolves each key by
     * reading the matching entry under the podcast node. Entries are appended in the order their
     * reads finish, not the order of the keys, and a key whose podcast does not exist is not
     * shown.
     */
    private void fetchFavPods() {
        favPodAdapter = new SmallRadioListAdapter(favPodList, true, false, true);
        RecyclerView rvFav = view.findViewById(R.id.radioList_rvFavPod);
        // Uses the same reversed, end-stacked layout as the top pods, so the podcast appended most
        // recently is shown first.
        LinearLayoutManager llManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        llManager.setStackFromEnd(true);
        rvFav.setLayoutManager(llManager);
        rvFav.setAdapter(favPodAdapter);

        TextView tvFav = view.findViewById(R.id.radioList_tvFavPod);

        favPodListener = favPodRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                // The header appears as soon as a key arrives, before its podcast has been read,
                // so it can be visible while the list is still empty.
                if(tvFav.getVisibility() == View.GONE)
                    tvFav.setVisibility(View.VISIBLE);

                String podId = snapshot.getKey();

                if (podId != null) {
                    // The key is registered before the read starts so that onChildRemoved can
                    // cancel the pending insert.
                    favPodPendingKeys.add(podId);
                    topPodRef.child(podId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if(snapshot.exists()) {
                                Podcast pod = snapshot.getValue(Podcast.class);
                                // remove returns false if onChildRemoved dropped the key while the
                                // read was in flight, and in that case the podcast that was read
                                // is skipped.
                                if(pod != null && favPodPendingKeys.remove(podId)) {
                                    pod.setPid(podId);
                                    favPodList.add(pod);
                                    favPodKeyList.add(podId);
                                    favPodAdapter.notifyItemInserted(favPodList.size() - 1);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // Clears a lookup that is still pending for this key. If the read has already
                // finished, the key is in favPodKeyList instead and is removed below.
                favPodPendingKeys.remove(snapshot.getKey());
                if (favPodKeyList.contains(snapshot.getKey())) {
                    String radioId = snapshot.getKey();
                    int pos = favPodKeyList.indexOf(radioId);

                    favPodList.remove(pos);
                    favPodKeyList.remove(pos);

                    favPodAdapter.notifyItemRemoved(pos);

                    // Hides the header only once the last shown podcast is gone.
                    if(favPodKeyList.size() == 0)
                        tvFav.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Each button opens another screen and passes the user id. The two search buttons open the
     * same activity and differ only in the GroupType extra.
     */
    private void initListeners() {
        btnViewMyRadios.setOnClickListener(view1 -> startActivity(new Intent(context, MyGroupsActivity.class)
                            .putExtra("userId", userId)
                            .putExtra("pos", 0)));

        btnAddGroup.setOnClickListener(view1 -> startActivity(new Intent(context, AddGroupActivity.class)
                                .putExtra("userId", userId)));

        btnSearchPod.setOnClickListener(view1 -> startActivity(new Intent(context, RadioSearchActivity.class)
                .putExtra("userId", userId)
                .putExtra("type", GroupType.PODCAST)));

        btnSearchRadio.setOnClickListener(view1 -> startActivity(new Intent(context, RadioSearchActivity.class)
                                .putExtra("userId", userId)
                                .putExtra("type", GroupType.RADIO)));
    }

    /**
     * Applies one visibility value to both the header and its list so they show or hide together.
     * Callers pass View.VISIBLE or View.GONE.
     */
    private void setMyRadiosVisibility(int gone) {
        this.tvMyRadios.setVisibility(gone);
        this.rvMyRadios.setVisibility(gone);
    }

    /**
     * Lists the stations stored under the user's My_Radios node. Each child holds a RadioInfo,
     * only verified ones are shown, and each is resolved to its full ChatRadios record from the
     * station's info child. Items are appended as their reads finish, so the list order follows
     * completion order.
     */
    private void fetchMyRadios() {
        myRadioListener = myRadiosRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshotRadio, @Nullable String previousChildKey) {
                // The header and list are made visible for every added child, including ones
                // skipped below as unverified.
                if(tvMyRadios.getVisibility() == View.GONE)
                    setMyRadiosVisibility(View.VISIBLE);

                String radioId = snapshotRadio.getKey();

                RadioInfo ri = snapshotRadio.getValue(RadioInfo.class);
                if(ri != null && radioId != null) {
                    // An entry with no verified field counts as verified, so only an explicit
                    // false keeps it out.
                    if(!snapshotRadio.child("verified").exists())
                        ri.setVerified(true);

                    if(ri.isVerified()) {
                        // databaseReference points at the Radio Stations node, so this reads Radio
                        // Stations/<id>/info.
                        databaseReference.child(radioId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshotRadioInfo) {

                                if(snapshotRadioInfo.exists()) {
                                    ChatRadios amb = snapshotRadioInfo.getValue(ChatRadios.class);
                                    if(amb != null){
                                        amb.setRadio_ID(radioId);
                                        myRadiosList.add(amb);
                                        myRadiosKeyList.add(radioId);

                                        myRadioAdapter.notifyItemInserted(myRadiosList.size() - 1);
                                    }
                                }
                                else {
                                    // No "info" child yet: read the station node itself and store it as its "info"
                                    FirebaseDatabase.getInstance().getReference().child("Radio Stations")
                                            .child(radioId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshotRadios) {
                                            if (snapshotRadios.exists()) {
                                                ChatRadios amb = snapshotRadios.getValue(ChatRadios.class);
                                                if (amb != null){
                                                    // Later lookups for this station then find the info
                                                    // child and take the first branch.
                                                    databaseReference.child(radioId).child("info").setValue(amb);
                                                    amb.setRadio_ID(radioId);
                                                    myRadiosList.add(amb);
                                                    myRadiosKeyList.add(radioId);

                                                    myRadioAdapter.notifyItemInserted(myRadiosList.size() - 1);
                                                }

                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // Only stations that have already been shown are in myRadiosKeyList. Unverified
                // ones were never added, so their removal is ignored here.
                if (myRadiosKeyList.contains(snapshot.getKey())) {
                    String radioId = snapshot.getKey();
                    int pos = myRadiosKeyList.indexOf(radioId);

                    myRadiosList.remove(pos);
                    myRadiosKeyList.remove(pos);

                    myRadioAdapter.notifyItemRemoved(pos);


                    // Hides the header and the list together once the last shown station is gone.
                    if(myRadiosKeyList.size() == 0)
                        setMyRadiosVisibility(View.GONE);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Keeps the ten stations with the highest info/numLikes in topRadioList and topRadioKeyList,
     * under the same window rules as fetchTopPods. Each item is read from the station's info
     * child, not from the station node itself.
     */
    private void fetchTopRadios() {
        mListener = databaseReference.orderByChild("info/numLikes").limitToLast(10).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                String radioId = snapshot.getKey();

                // A station without an info child gives null and is skipped, so it never enters
                // the key list. If a later station names it as previousChildKey, indexOf returns
                // -1 and the newcomer goes to position 0.
                ChatRadios amb = snapshot.child("info").getValue(ChatRadios.class);
                if(amb != null) {
                    amb.setRadio_ID(radioId);
                    // Follows the same insertion rule as the top pods: a null previous key gives
                    // 0, and otherwise the position is one past the previous key.
                    int pos = previousChildKey == null ? 0 : topRadioKeyList.indexOf(previousChildKey) + 1;
                    topRadioList.add(pos, amb);
                    topRadioKeyList.add(pos, radioId);

                    topRadiosAdapter.notifyItemInserted(pos);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                if (topRadioKeyList.contains(snapshot.getKey())) {
                    String radioId = snapshot.getKey();
                    int pos = topRadioKeyList.indexOf(radioId);

                    // A change anywhere under the station, not only inside info, arrives here. The
                    // info child is read again and replaces the slot.
                    ChatRadios amb = snapshot.child("info").getValue(ChatRadios.class);
                    if(amb != null) {
                        amb.setRadio_ID(radioId);
                        topRadioList.set(pos, amb);

                        topRadiosAdapter.notifyItemChanged(pos);
                    }

                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                if (topRadioKeyList.contains(snapshot.getKey())) {
                    String radioId = snapshot.getKey();
                    int pos = topRadioKeyList.indexOf(radioId);

                    topRadioList.remove(pos);
                    topRadioKeyList.remove(pos);

                    topRadiosAdapter.notifyItemRemoved(pos);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                moveAfter(topRadioList, topRadioKeyList, topRadiosAdapter, snapshot.getKey(), previousChildKey);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Resolves each key under the user's Favorite Radios node to its station's info, with the same
     * fallback to the station node as fetchMyRadios, and appends the results in the order the
     * reads finish.
     */
    private void fetchFavRadios() {
        favRadioListener = favRadioRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                if(tvFavorites.getVisibility() == View.GONE)
                    tvFavorites.setVisibility(View.VISIBLE);

                String radioId = snapshot.getKey();

                if (radioId != null) {
                    // The key is registered before either read so that a removal in the meantime
                    // stops the insert in both branches.
                    favRadioPendingKeys.add(radioId);
                    databaseReference.child(radioId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshotInfo) {

                            if(snapshotInfo.exists()) {
                                ChatRadios amb = snapshotInfo.getValue(ChatRadios.class);
                                if (amb != null && favRadioPendingKeys.remove(radioId)) {
                                    amb.setRadio_ID(radioId);
                                    favRadioList.add(amb);
                                    favRadioKeyList.add(radioId);
                                    favoriteRadioAdapter.notifyItemInserted(favRadioList.size() - 1);
                                }
                            }else{
                                // No "info" child yet: read the station node itself and store it as its "info"
                                FirebaseDatabase.getInstance().getReference().child("Radio Stations")
                                        .child(radioId).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshotRadios) {
                                        if (snapshotRadios.exists()) {
                                            ChatRadios amb = snapshotRadios.getValue(ChatRadios.class);
                                            // The pending check also applies in the fallback
                                            // branch, so the info copy is written only while the
                                            // favorite is still wanted.
                                            if (amb != null && favRadioPendingKeys.remove(radioId)){
                                                databaseReference.child(radioId).child("info").setValue(amb);
                                                amb.setRadio_ID(radioId);
                                                favRadioList.add(amb);
                                                favRadioKeyList.add(radioId);
                                                favoriteRadioAdapter.notifyItemInserted(favRadioList.size() - 1);
                                            }

                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // Cancels any pending lookup for this key before removing an entry that has
                // already been shown.
                favRadioPendingKeys.remove(snapshot.getKey());
                if (favRadioKeyList.contains(snapshot.getKey())) {
                    String radioId = snapshot.getKey();
                    int pos = favRadioKeyList.indexOf(radioId);

                    favRadioList.remove(pos);
                    favRadioKeyList.remove(pos);

                    favoriteRadioAdapter.notifyItemRemoved(pos);

                    if(favRadioKeyList.size() == 0)
                        tvFavorites.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void initDataBases() {
        // userId was resolved when the field was initialized. If nobody was signed in then, the
        // uid saved through Common is tried, and FirebaseAuth is asked again only when that value
        // is empty.
        if(this.userId == null) {
            String userId = Common.getSavedUserData(this.context, "uid", "");
            if (userId.isEmpty()) {
                this.userId = FirebaseAuth.getInstance().getUid();
            } else {
                this.userId = userId;
            }
        }

        FirebaseDatabase mFirebaseInstance = FirebaseDatabase.getInstance();
        // Every station lookup in this class goes through this Radio Stations reference. The
        // user-specific paths below depend on the userId resolved above.
        this.databaseReference = mFirebaseInstance.getReference().child("Radio Stations");
        this.favRadioRef = mFirebaseInstance.getReference().child("Users").child(this.userId).child("Favorite Radios");
        this.myRadiosRef = mFirebaseInstance.getReference().child("Users").child(this.userId).child("My_Radios");
        this.favPodRef = mFirebaseInstance.getReference().child("Users").child(this.userId).child("like").child("podcast");

        // The top-pod query runs against this node and favorite pods are resolved against it, so
        // both lists read from the same podcast data.
        this.topPodRef = mFirebaseInstance.getReference().child("podcast");
    }

    private void initViews() {
        btnAddGroup = this.view.findViewById(R.id.radioList_btnAddGroup);
        btnSearchRadio = this.view.findViewById(R.id.radioList_btnSearchRadio);
        btnSearchPod = this.view.findViewById(R.id.radioList_btnSearchPod);
        btnViewMyRadios = this.view.findViewById(R.id.radioList_btnViewMyRadios);
        llSearch = this.view.findViewById(R.id.radioList_llSearch);
        tvSearchResults = this.view.findViewById(R.id.radioList_tvSearchResults);
        tvFavorites = this.view.findViewById(R.id.radioList_tvFav);

        RadioListAdapter searchRadiosAdapter = new RadioListAdapter(this.radiosList);
        this.rvSearchResults = this.view.findViewById(R.id.radioList_rvSearchResults);
        LinearLayoutManager llManager = new LinearLayoutManager(this.context);
        this.rvSearchResults.setLayoutManager(llManager);
        this.rvSearchResults.setAdapter(searchRadiosAdapter);

        this.tvMyRadios = this.view.findViewById(R.id.radioList_tvMyRadios);
        this.rvMyRadios = this.view.findViewById(R.id.radioList_rvMyRadios);
        myRadioAdapter = new SmallRadioListAdapter(this.myRadiosList, false, true);
        // The own-radio and favorite-radio lists use forward horizontal layouts, so appended items
        // go to the end. The top radios list below uses the reversed, end-stacked layout described
        // in fetchTopPods.
        llManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        this.rvMyRadios.setLayoutManager(llManager);
        this.rvMyRadios.setAdapter(myRadioAdapter);

        this.favoriteRadioAdapter = new SmallRadioListAdapter(this.favRadioList, true, false);
        RecyclerView rvFav = this.view.findViewById(R.id.radioList_rvFav);
        llManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        rvFav.setLayoutManager(llManager);
        rvFav.setAdapter(favoriteRadioAdapter);

        topRadiosAdapter = new SmallRadioListAdapter(topRadioList, false, false);
        RecyclerView rvTopRadios = this.view.findViewById(R.id.radioList_rvTopRadios);
        llManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        llManager.setStackFromEnd(true);
        rvTopRadios.setLayoutManager(llManager);
        rvTopRadios.setAdapter(topRadiosAdapter);
    }




    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // setOptionalIconsVisible is an AppCompat menu call that shows icons beside overflow
        // items. The instanceof check is there because a host may pass another Menu type.
        inflater.inflate(R.menu.menu_new_radio, menu);
        if(menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // handle menu item clicks
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_radio_mnuNewRadio) {
            // Unlike the add button in initListeners, this Intent carries no userId extra.
            startActivity(new Intent(getContext(), AddGroupActivity.class));
        } else if (itemId == R.id.menu_new_radio_mnuMyRadios) {
            startActivity(new Intent(getContext(), MyGroupsActivity.class)
                    .putExtra("userId", this.userId)
                    .putExtra("pos", 0));
        }
        // Returns true for every item, including ones not handled above, so the selection is
        // reported as consumed.
        return true;
    }

    /**
     * Detaches the database listeners registered in onViewCreated so that their callbacks stop
     * touching the lists and adapters after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The checks on the references cover a fragment destroyed before initDataBases ran.
        if(this.databaseReference != null)
            this.databaseReference.removeEventListener(mListener);
        if(this.favRadioRef != null)
            this.favRadioRef.removeEventListener(favRadioListener);
        if(this.myRadiosRef != null)
            if(myRadioListener != null)
                this.myRadiosRef.removeEventListener(myRadioListener);
        if(this.topPodRef != null && topPodListener != null)
            this.topPodRef.removeEventListener(topPodListener);
        if(this.favPodRef != null && favPodListener != null)
            this.favPodRef.removeEventListener(favPodListener);
    }

    /**
     * Moves the entry with the given key to just after previousKey, or to the top when there is
     * none, in both parallel lists, and tells the adapter.
     */
    private static void moveAfter(List items, List ids, RecyclerView.Adapter adapter, String key, String previousKey) {
        // Takes raw lists so the radio and podcast lists can share it. Example: with ids [a, b,
        // c], key c and previousKey a, from is 2, the removal leaves [a, b], to is 1, the result
        // is [a, c, b] and the adapter is told 2 to 1. An unknown key does nothing, and an unknown
        // previousKey gives indexOf -1, so to becomes 0.
        int from = ids.indexOf(key);
        if (from != -1) {
            Object item = items.remove(from);
            ids.remove(from);
            // to is computed after the removal, so any index past from has already shifted down by
            // one.
            int to = previousKey == null ? 0 : ids.indexOf(previousKey) + 1;
            items.add(to, item);
            ids.add(to, key);
            adapter.notifyItemMoved(from, to);
        }
    }
}
