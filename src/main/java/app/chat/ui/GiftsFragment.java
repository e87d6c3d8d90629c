/*
 * Shows the current user's received and given gifts in one list, switching between two lazily
 * built adapters when a chip is checked. The user id from the arguments selects two key lists in
 * Firebase Realtime Database, and each key is then looked up under the gift node before its gift
 * is shown. Keys and gift objects are kept in parallel lists so that a removal event can find the
 * row to drop. onViewCreated must run readUserId, findViews, initFirebase and bindChips in that
 * order, and onDestroy detaches whichever child listeners were attached.
 */
package app.chat.ui;

import adapters.GiftAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Gift;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class GiftsFragment extends Fragment {
    private ChipGroup receiverChips;
    private DatabaseReference receivedRef;
    private DatabaseReference givenRef;
    private DatabaseReference giftRef;
    private RecyclerView giftsList;
    private ImageView emptyView;
    private String userId;
    private View rootView;
    /**
     * receivedGifts is the list handed to receivedAdapter, so it is changed in place and the
     * adapter is told about each change rather than being given a new list; givenGifts works the
     * same way.
     */
    private final List<Gift> receivedGifts = new ArrayList<>();
    private final List<Gift> givenGifts = new ArrayList<>();
    /**
     * Parallel to receivedGifts: the key at index i belongs to the gift at index i, which is how
     * removeGift finds the row to drop; givenKeys does the same for givenGifts.
     */
    private final List<String> receivedKeys = new ArrayList<>();
    private final List<String> givenKeys = new ArrayList<>();
    /**
     * Keys whose gift fetch is still in flight; a key taken out of these lists before its fetch
     * returns is never added to the shown list.
     */
    private final List<String> pendingReceivedKeys = new ArrayList<>();
    private final List<String> pendingGivenKeys = new ArrayList<>();
    private ChildEventListener receivedListener;
    private ChildEventListener givenListener;
    private GiftAdapter givenAdapter;
    private GiftAdapter receivedAdapter;
    private Context context;
    /**
     * 0 for received and 1 for given; loadGift and removeGift check it so the empty image only
     * changes for the tab on screen.
     */
    private int selectedTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The listeners stay null until their tab has been shown once, so only the attached ones
        // are removed; both refs were set in initFirebase.
        if (receivedListener != null) receivedRef.removeEventListener(receivedListener);
        if (givenListener != null) givenRef.removeEventListener(givenListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The inflated view is kept across view re-creation, so the lists, adapters and listeners
        // built on it survive as well.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_gifts, container, false);
        }
        // Assumes a non-null container; this context is later used for the layout manager and both
        // adapters.
        context = container.getContext();
        return rootView;
    }

    private void bindChips()
    {
        for (int i = 0; i < receiverChips.getChildCount(); i++) {
            Chip chip = (Chip) receiverChips.getChildAt(i);
            setupChipListener(chip,i);
        }
        // Starts on the received tab, which also attaches the received-gifts listener.
        selectTab(0);
    }

    private void initFirebase()
    {
        FirebaseDatabase database = FirebaseDatabase
                .getInstance("https://app-database.example/");
        DatabaseReference root = database.getReference();

        // Keys under gifted/userId are gifts received and keys under gifter/userId gifts given,
        // while the details of each gift live under gift/key. userId comes from the "userId"
        // argument and must be set before this runs.
        receivedRef = root.child("gifted").child(userId);
        givenRef = root.child("gifter").child(userId);
        giftRef = root.child("gift");
    }

    private void findViews()
    {
        giftsList = rootView.findViewById(R.id.gifts_rvGifts);
        receiverChips = rootView.findViewById(R.id.gifts_cgReceiver);
        emptyView = rootView.findViewById(R.id.gifts_ivGift);

        // The third argument reverses the layout, so index 0 sits at the bottom and each newly
        // appended gift appears above the older ones.
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        llm.setStackFromEnd(true);
        giftsList.setLayoutManager(llm);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initFirebase needs userId, and the views and refs must exist before
        // bindChips selects the first tab.
        readUserId();
        findViews();
        initFirebase();
        bindChips();
    }

    private void setupChipListener(Chip chip, int position){
        // The chip's index in the group is the tab number it selects.
        chip.setOnCheckedChangeListener(
                (buttonView, isChecked) ->
                        onChipChecked(position, buttonView, isChecked)
        );
    }

    private void selectTab(int position)
    {
        // A position other than 0 or 1 is stored but leaves the current adapter and the empty
        // image unchanged.
        selectedTab = position;
        if (position == 0) {
            // On the first visit the adapter is still null here; showReceivedGifts creates it and
            // then sets it again.
            giftsList.setAdapter(receivedAdapter);
            showReceivedGifts();
            // The empty image reflects the list at the moment of switching; later inserts and
            // removals update it in loadGift and removeGift.
            setEmptyVisibility(receivedGifts.isEmpty() ? View.VISIBLE : View.GONE);
        }
        else if (position == 1) {
            giftsList.setAdapter(givenAdapter);
            showGivenGifts();
            setEmptyVisibility(givenGifts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
    private void onChipChecked(int position, CompoundButton buttonView, boolean isChecked) {
        // Unchecking also fires this callback, but only the newly checked chip switches the tab.
        if (isChecked) selectTab(position);
    }

    private void readUserId()
    {
        Bundle b = getArguments();
        if (b != null) {
            userId = b.getString("userId");
        }
    }

    private void showReceivedGifts() {
        // The null adapter also serves as the guard that attaches the child listener once per
        // fragment instance.
        if (receivedAdapter == null) {
            receivedKeys.clear();
            receivedGifts.clear();
            receivedAdapter = new GiftAdapter(receivedGifts,
                    new GiftAdapter.GiftListener() {
                    }, context,
                    true);
            ChildEventListener listener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot,
                                         @Nullable String previousChildName) {
                    // Each key triggers a separate fetch, so rows appear in the order the fetches
                    // complete, not in the order of the keys.
                    String giftKey = snapshot.getKey();
                    loadGift(giftKey, true);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                    String key = snapshot.getKey();
                    // A key that is already loaded is removed from the list; a key whose fetch is
                    // still pending is dropped from pendingReceivedKeys, so loadGift discards its
                    // result.
                    if (key != null && receivedKeys.contains(key)) {
                        removeGift(key, true);
                    } else if (key != null) {
                        pendingReceivedKeys.remove(key);
                    }
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };
            receivedListener = listener;
            receivedRef.addChildEventListener(listener);
        }
        giftsList.setAdapter(receivedAdapter);
    }

    private void setEmptyVisibility(int visibility)
    {
        emptyView.setVisibility(visibility);
    }

    private void loadGift(final String key, final boolean isReceived) {
        if (key != null) {
            // pending is the shared list for the chosen tab, and the callback below removes the
            // key from this same instance.
            final List<String> pending = isReceived ? pendingReceivedKeys : pendingGivenKeys;
            pending.add(key);
            giftRef.child(key)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Keys removed while their fetch was pending are not added.
                            if (!pending.remove(key)) return;
                            // A missing gift record leaves nothing shown for the key, which has
                            // already been dropped from pending.
                            if (snapshot.exists()) {
                                Gift gift = snapshot.getValue(Gift.class);
                                if (isReceived) {
                                    receivedGifts.add(gift);
                                    receivedKeys.add(key);
                                    // The gift is appended, so its position is the new size minus
                                    // one: with two gifts already shown, the third is inserted at
                                    // index 2.
                                    receivedAdapter.notifyItemInserted(receivedGifts.size() -1);
                                    // Only the first gift hides the empty image, and only when its
                                    // tab is on screen.
                                    if (receivedGifts.size() == 1 && selectedTab == 0)
                                        setEmptyVisibility(View.GONE);
                                } else {
                                    givenGifts.add(gift);
                                    givenKeys.add(key);
                                    givenAdapter.notifyItemInserted(givenGifts.size() -1);
                                    if (givenGifts.size() == 1 && selectedTab == 1)
                                        setEmptyVisibility(View.GONE);
                                }
                            }
                        }
                        // A failed fetch just forgets the key, so that gift is never shown.
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) { pending.remove(key); }
                    });
        }
    }

    private void showGivenGifts() {
        // Mirrors showReceivedGifts for keys under gifter/userId, with givenGifts, givenKeys and
        // pendingGivenKeys.
        if (givenAdapter == null) {
            givenKeys.clear();
            givenGifts.clear();
            givenAdapter = new GiftAdapter(givenGifts,
                    new GiftAdapter.GiftListener() {
                    }, context,
                    false);
            ChildEventListener listener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot,
                                         @Nullable String previousChildName) {
                    String giftKey = snapshot.getKey();
                    loadGift(giftKey, false);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                    String key = snapshot.getKey();
                    // Same split as for received gifts: a loaded key leaves the list, while a
                    // pending key is dropped so its fetch result is ignored.
                    if (key != null && givenKeys.contains(key)) {
                        removeGift(key, false);
                    } else if (key != null) {
                        pendingGivenKeys.remove(key);
                    }
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            };
            givenListener = listener;
            givenRef.addChildEventListener(listener);
        }
        giftsList.setAdapter(givenAdapter);
    }

    /**
     * Callers check that the key is in the key list first, so indexOf gives a real index. For
     * example, with keys [a, b, c], removing b gives index 1, both lists shrink to two and row 1
     * is removed.
     */
    private void removeGift(String key, boolean isReceived) {
        if (isReceived) {
            int index = receivedKeys.indexOf(key);
            receivedGifts.remove(index);
            receivedKeys.remove(index);
            receivedAdapter.notifyItemRemoved(index);
            // The empty image comes back only when the last gift goes and its tab is showing.
            if (receivedGifts.isEmpty() && selectedTab == 0) setEmptyVisibility(View.VISIBLE);
        } else {
            int index = givenKeys.indexOf(key);
            givenGifts.remove(index);
            givenKeys.remove(index);
            givenAdapter.notifyItemRemoved(index);
            if (givenGifts.isEmpty() && selectedTab == 1)
                setEmptyVisibility(View.VISIBLE);
        }
    }
}
