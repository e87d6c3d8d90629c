/*
 * Shows a user's coin purchases in a list and reports their coin balance, both read live from the
 * Firebase Realtime Database under paths keyed by the userId from the fragment arguments.
 * onViewCreated runs its steps in a fixed order: arguments first, because both database paths need
 * userId, then views, because the purchase adapter is attached to the bound RecyclerView. Balance
 * changes go out through BalanceListener as text. Purchase children are mirrored into two lists,
 * keys and values at matching indexes, and these lists drive the adapter and the cart icon's
 * visibility.
 */
package app.chat.ui;

import adapters.PurchaseAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Purchase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class RechargesFragment extends Fragment {

    private View view;

    private Context context;

    private String userId;

    private DatabaseReference purchaseRef;

    private DatabaseReference balanceRef;

    private RecyclerView recyclerView;

    private ImageView cartIcon;

    private PurchaseAdapter purchaseAdapter;

    /**
     * Firebase child keys, kept at the same indexes as purchases, so a changed or removed child
     * can be found by its key and that index used in both lists and in the adapter.
     */
    private final List purchaseKeys = new ArrayList<>();

    private final List purchases = new ArrayList<>();

    /**
     * Receives each balance update. It is set by the one-argument constructor or
     * setBalanceListener; while it is null, updates are dropped.
     */
    private BalanceListener balanceListener;

    public RechargesFragment() {
    }

    private void loadBalance() {
        // Listens on balance/<userId>/coin; the callback fires once with the current value and
        // again on every change.
        DatabaseReference database = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID.firebaseio.com/").getReference();
        balanceRef = database.child("balance").child(userId).child("coin");
        balanceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node or null value is reported as "0". A present value is cast to
                // long, so the node is expected to hold a whole number.
                long value = 0;
                if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                    value = (long) dataSnapshot.getValue();
                }
                if (balanceListener != null) {
                    balanceListener.onBalanceChanged(String.valueOf(value));
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void loadArguments() {
        if (getArguments() != null) {
            userId = getArguments().getString("userId");
        }
    }

    private void loadPurchases() {
        // The adapter is built on the purchases list itself, so the child listener below only
        // changes that list and sends the matching notify call.
        purchaseAdapter = new PurchaseAdapter(context, purchases, new PurchaseAdapter.PurchaseListener() {
        });
        recyclerView.setAdapter(purchaseAdapter);
        DatabaseReference database = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID.firebaseio.com/").getReference();
        purchaseRef = database.child("purchase").child(userId).child("coin");
        purchaseRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                String purchaseKey = dataSnapshot.getKey();
                Purchase purchase = dataSnapshot.getValue(Purchase.class);
                // Children with no key or no value that maps to Purchase are skipped, which keeps
                // purchaseKeys and purchases the same length.
                if (purchase != null && purchaseKey != null) {
                    purchaseKeys.add(purchaseKey);
                    purchases.add(purchase);
                    purchaseAdapter.notifyItemInserted(purchases.size() - 1);
                }
                // The cart icon is hidden when the list gets its first item: the first child added
                // gives size 1 and GONE, and later children leave the icon alone.
                if (purchases.size() == 1) {
                    setCartVisibility(View.GONE);
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                String purchaseKey = dataSnapshot.getKey();
                Purchase purchase = dataSnapshot.getValue(Purchase.class);
                if (purchase != null && purchaseKey != null) {
                    // indexOf returns -1 for a key that was never added, such as one skipped
                    // above, and the change is then ignored.
                    int position = purchaseKeys.indexOf(purchaseKey);
                    if (position != -1) {
                        purchases.set(position, purchase);
                        purchaseAdapter.notifyItemChanged(position);
                    }
                }
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String purchaseKey = dataSnapshot.getKey();
                if (purchaseKey != null) {
                    int position = purchaseKeys.indexOf(purchaseKey);
                    if (position != -1) {
                        // Both lists drop the same index so they stay aligned. The cart icon comes
                        // back once the last purchase is gone.
                        purchaseKeys.remove(position);
                        purchases.remove(position);
                        purchaseAdapter.notifyItemRemoved(position);
                        if (purchases.isEmpty()) {
                            setCartVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }
        });
    }

    private void bindViews() {
        recyclerView = view.findViewById(R.id.recharges_rvRecharges);
        cartIcon = view.findViewById(R.id.recharges_ivCart);
        // Reverse layout places positions from the end of the list first, so the most recently
        // appended purchase comes before older ones.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and handed back if the view is requested again. context
        // comes from container, so the fragment must be added into a parent view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_recharges, container, false);
        }
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadArguments();
        bindViews();
        loadBalance();
        loadPurchases();
    }

    /**
     * This listener is not stored in the arguments, so a fragment recreated through the
     * no-argument constructor needs setBalanceListener.
     */
    public RechargesFragment(BalanceListener balanceListener) {
        this.balanceListener = balanceListener;
    }

    private void setCartVisibility(int visibility) {
        cartIcon.setVisibility(visibility);
    }

    public void setBalanceListener(BalanceListener balanceListener) {
        this.balanceListener = balanceListener;
    }

    /**
     * Receives the balance as decimal text; for example, a stored 250 arrives as "250".
     */
    public interface BalanceListener {
        void onBalanceChanged(String balance);
    }
}
