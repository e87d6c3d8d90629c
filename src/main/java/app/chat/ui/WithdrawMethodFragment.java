/*
 * Lets the user pick a saved withdrawal method from a spinner kept in step with wdMethod/<userId>
 * in the Firebase Realtime Database, or open AddWdMethodActivity to add one. loadMethods attaches
 * two listeners. One only checks whether any method exists, to switch between the spinner and a
 * no-methods message; the other mirrors each child into key and value lists that back the adapter.
 * onDestroyView detaches both, so each view lifetime holds one pair. Selections go to
 * MethodSelectionListener, and the host reads the choice or flags a missing one with
 * getSelectedMethod and showSelectionError.
 */
package app.chat.ui;

import adapters.WithdrawMethodAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddWdMethodActivity;
import app.zenteno.com.chatmurcianys.classes.WithdrawMethod;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class WithdrawMethodFragment extends Fragment {

    private View view;

    private Context context;

    private DatabaseReference methodsRef;

    private Spinner methodSpinner;

    private Button addMethodButton;

    private TextView noMethodsView;

    private TextView errorSelectView;

    private WithdrawMethodAdapter methodAdapter;

    /**
     * Backs the spinner adapter; index i here matches index i in methodKeys.
     */
    private List methods = new ArrayList<>();

    private List methodKeys = new ArrayList<>();

    private String userId;

    private MethodSelectionListener listener;

    /**
     * The query and both listeners are kept so onDestroyView can detach exactly the ones that were
     * added.
     */
    private Query existsQuery;

    private ValueEventListener existsListener;

    private ChildEventListener childListener;

    public WithdrawMethodFragment() {
    }

    private void readUserId() {
        if (getArguments() != null) {
            userId = getArguments().getString("userId");
        }
    }
    private void loadMethods() {
        // The lists are cleared first because a newly attached child listener reports every
        // existing child as added. Without clearing, entries would be duplicated after the view is
        // recreated.
        methods.clear();
        methodKeys.clear();
        methodAdapter = new WithdrawMethodAdapter(context, methods);
        methodSpinner.setAdapter(methodAdapter);
        DatabaseReference mDatabase = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID.firebaseio.com/").getReference();
        methodsRef = mDatabase.child("wdMethod").child(userId);

        // limitToFirst(1) fetches at most one child, which is enough to tell whether the user has
        // any method at all.
        existsQuery = methodsRef.limitToFirst(1);
        existsListener = existsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean exists = dataSnapshot.exists();
                if (exists) {
                    noMethodsView.setVisibility(View.GONE);
                    methodSpinner.setVisibility(View.VISIBLE);
                } else {
                    noMethodsView.setVisibility(View.VISIBLE);
                    methodSpinner.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        childListener = methodsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                String methodKey = dataSnapshot.getKey();
                WithdrawMethod method = dataSnapshot.getValue(WithdrawMethod.class);
                // Children with no key or no mappable value are skipped, so the two lists stay the
                // same length.
                if (methodKey != null && method != null) {
                    methodKeys.add(methodKey);
                    methods.add(method);
                    methodAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                String methodKey = dataSnapshot.getKey();
                WithdrawMethod updatedMethod = dataSnapshot.getValue(WithdrawMethod.class);
                if (methodKey != null && updatedMethod != null) {
                    if (methodKeys.contains(methodKey)) {
                        // The method is replaced in place at its key's index, so the spinner
                        // position keeps pointing at the same entry.
                        int paymentPosition = methodKeys.indexOf(methodKey);
                        methods.set(paymentPosition, updatedMethod);
                        methodAdapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String methodKey = dataSnapshot.getKey();
                if (methodKey != null && methodKeys.contains(methodKey)) {
                    int pos = methodKeys.indexOf(methodKey);
                    // Both lists drop the same index, keeping them aligned for later lookups by
                    // key.
                    methods.remove(pos);
                    methodKeys.remove(pos);
                    methodAdapter.notifyDataSetChanged();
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

    private void setupListeners() {
        addMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current userId on as an extra.
                Intent addMethodIntent = new Intent(context, AddWdMethodActivity.class).putExtra("userId", userId);
                startActivity(addMethodIntent);
            }
        });
        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // listener is set only by the two-argument constructor, so it may be null after
                // recreation. position is valid for methods because the adapter is built on that
                // same list.
                if (listener != null) {
                    listener.onMethodSelected((WithdrawMethod) methods.get(position));
                }
                errorSelectView.setVisibility(View.GONE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void bindViews() {
        addMethodButton = view.findViewById(R.id.wdm_btnAddMethod);
        methodSpinner = view.findViewById(R.id.wdm_spinner);
        noMethodsView = view.findViewById(R.id.wdm_tvNoMethods);
        errorSelectView = view.findViewById(R.id.wdm_tvErrorSelect);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_withdraw_method, container, false);
        }
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readUserId();
        bindViews();
        loadMethods();
        setupListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listeners added in loadMethods so they no longer touch this view's widgets;
        // a new pair is added on the next onViewCreated.
        if (existsQuery != null && existsListener != null) {
            existsQuery.removeEventListener(existsListener);
        }
        if (methodsRef != null && childListener != null) {
            methodsRef.removeEventListener(childListener);
        }
    }

    public WithdrawMethod getSelectedMethod() {
        WithdrawMethod method = null;
        // Returns null when nothing is selected; with an empty list the spinner reports
        // INVALID_POSITION.
        int selectPos = methodSpinner.getSelectedItemPosition();
        if (selectPos != AdapterView.INVALID_POSITION) {
            method = (WithdrawMethod) methods.get(methodSpinner.getSelectedItemPosition());
        }
        return method;
    }

    public void showSelectionError() {
        // With no methods, the add button is shaken to prompt adding one. Otherwise the select
        // error is shown and the spinner shaken; onItemSelected hides the error again.
        if (methods.isEmpty()) {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(addMethodButton);
        } else {
            errorSelectView.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(methodSpinner);
        }
    }

    public WithdrawMethodFragment(String userId, MethodSelectionListener listener) {
        super();
        this.userId = userId;
        this.listener = listener;
        // Kept in the arguments too, so the fragment the system recreates still has the userId.
        Bundle args = new Bundle();
        args.putString("userId", userId);
        setArguments(args);
    }

    /**
     * Hides the error shown by showSelectionError; the view must be bound first.
     */
    public void hideError() {
        errorSelectView.setVisibility(View.GONE);
    }

    /**
     * Called with the WithdrawMethod at the spinner position the user picked.
     */
    public interface MethodSelectionListener {
        void onMethodSelected(WithdrawMethod method);
    }
}
