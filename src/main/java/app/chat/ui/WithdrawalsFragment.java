/*
 * Shows a user's withdrawal history and reports their ruby balance. A value listener on
 * balance/<userId>/ruby turns the stored number into a string and passes it to an optional
 * BalanceCallback. A child listener on withdraw/<userId> keeps two parallel lists, withdrawals and
 * ids, in sync with the adapter and toggles an empty-state image. Both listeners are attached in
 * onViewCreated, after userId and the views are ready, and removed in onDestroyView. A button
 * opens AddWdMethodActivity for the same user.
 */
package app.chat.ui;

import adapters.WithdrawAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddWdMethodActivity;
import app.zenteno.com.chatmurcianys.classes.Withdraw;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class WithdrawalsFragment extends Fragment {

    /**
     * Receives the balance as a decimal string, for example "0" when no balance is stored.
     */
    public interface BalanceCallback {
        void onBalanceUpdated(String balance);
    }

    private View rootView;
    private WithdrawAdapter adapter;
    private RecyclerView withdrawalList;
    private ImageView emptyImage;
    private Button addMethodButton;

    /**
     * Parallel to withdrawalIds: index i of both lists refers to the same withdrawal.
     */
    private final List withdrawals = new ArrayList();
    private final List withdrawalIds = new ArrayList();

    private Context context;
    private DatabaseReference withdrawRef, balanceRef;
    /**
     * May be null, in which case balance updates are read but dropped.
     */
    private BalanceCallback balanceListener;
    private ValueEventListener balanceEventListener;
    private ChildEventListener withdrawEventListener;

    private String userId;

    public WithdrawalsFragment() {
        // Required empty public constructor
    }

    private void loadUserId() {
        if (getArguments() == null) return;
        userId = getArguments().getString("userId");
    }

    /**
     * Needs userId from loadUserId, since it is part of the path.
     */
    private void observeBalance() {
        balanceRef = FirebaseDatabase
                .getInstance("https://app-database.example/")
                .getReference()
                .child("balance")
                .child(userId)
                .child("ruby");

        // The listener is stored while being attached so onDestroyView can detach exactly this
        // instance.
        balanceRef
                .addValueEventListener(balanceEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // A missing node or null value reports 0. Otherwise the stored number is
                        // cast to long, so a stored 25 is reported as "25".
                        long ruby = dataSnapshot.exists() ? (dataSnapshot.getValue() != null ? (long) dataSnapshot.getValue() : 0) : 0;

                        if (balanceListener != null) balanceListener.onBalanceUpdated(String.valueOf(ruby));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });

    }

    /**
     * The lists are cleared because a newly attached child listener delivers every existing
     * withdrawal through onChildAdded again; keeping old rows would duplicate them.
     */
    private void observeWithdrawals() {
        withdrawals.clear();
        withdrawalIds.clear();
        adapter = new WithdrawAdapter(
                withdrawals,
                context,
                new WithdrawAdapter.WithdrawClickListener() {

                }
        );

        // Requires findViews to have run, since the RecyclerView and its layout manager are set
        // there.
        withdrawalList.setAdapter(adapter);

        withdrawRef = FirebaseDatabase
                .getInstance("https://app-database.example/")
                .getReference()
                .child("withdraw")
                .child(userId);

        withdrawRef
                .addChildEventListener(
                        withdrawEventListener = new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                String withdrawalId = dataSnapshot.getKey();
                                Withdraw withdraw = dataSnapshot.getValue(Withdraw.class);
                                if (withdraw != null && withdrawalId != null) {
                                    withdrawals.add(withdraw);
                                    withdrawalIds.add(withdrawalId);
                                    adapter.notifyItemInserted(withdrawals.size() - 1);
                                }

                                // Size 1 means the first withdrawal just arrived, so the empty
                                // image is hidden once rather than on every add.
                                if (withdrawals.size() == 1) setEmptyVisibility(View.GONE);
                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                String withdrawalId = dataSnapshot.getKey();
                                Withdraw withdraw = dataSnapshot.getValue(Withdraw.class);

                                if (withdraw == null || withdrawalId == null) return;

                                // indexOf returns -1 for an id never added, for example one whose
                                // value failed to parse, and such changes are skipped.
                                int position = withdrawalIds.indexOf(withdrawalId);

                                if (position != -1) {
                                    withdrawals.set(position, withdraw);
                                    adapter.notifyItemChanged(position);
                                }
                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                                String withdrawalId = dataSnapshot.getKey();

                                if (withdrawalId == null) return;

                                int position = withdrawalIds.indexOf(withdrawalId);

                                if (position != -1) {
                                    // Both lists are removed at the same index to keep them
                                    // aligned before notifying the adapter of that position.
                                    withdrawalIds.remove(position);
                                    withdrawals.remove(position);
                                    adapter.notifyItemRemoved(position);
                                    if (withdrawals.isEmpty()) setEmptyVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );
    }

    private void setClickListeners() {
        addMethodButton.setOnClickListener(this::openAddMethod);
    }

    private void findViews() {
        withdrawalList = rootView.findViewById(R.id.wd_rvWithdrawals);
        emptyImage = rootView.findViewById(R.id.wd_ivWd);
        addMethodButton = rootView.findViewById(R.id.wd_btnAddWdMethod);


        // reverseLayout draws higher indices, meaning later-added withdrawals, above earlier ones.
        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, true);
        manager.setStackFromEnd(true);
        withdrawalList.setLayoutManager(manager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_withdrawals, container, false);
        
        context = container.getContext();
        
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order is required: userId feeds both database paths, and findViews must supply the
        // button and list before the click listener and adapter are attached.
        loadUserId();
        findViews();
        setClickListeners();
        observeBalance();
        observeWithdrawals();
    }

    /**
     * Android recreates fragments through the no-argument constructor, so a callback passed here
     * is lost after recreation unless setBalanceListener is called again.
     */
    public WithdrawalsFragment(BalanceCallback balanceListener) {
        this.balanceListener = balanceListener;
    }


    /**
     * Passes the same userId on, so methods are added for the user whose withdrawals are shown.
     */
    private void openAddMethod(View view) {
        startActivity(
                new Intent(context, AddWdMethodActivity.class)
                .putExtra("userId", userId)
        );
    }

    private void setEmptyVisibility(int visibility) {
        emptyImage.setVisibility(visibility);
    }

    public void setBalanceListener(BalanceCallback listener) {
        this.balanceListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A stored listener implies its reference was set in the same observe method, so the
        // removal has a target.
        if (balanceEventListener != null) balanceRef.removeEventListener(balanceEventListener);
        if (withdrawEventListener != null) withdrawRef.removeEventListener(withdrawEventListener);
        // Nulling both makes a repeated teardown skip the removals.
        balanceEventListener = null;
        withdrawEventListener = null;
    }
}
