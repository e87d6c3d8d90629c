/*
 * Lists the radios a user owns and keeps the list in sync with Users/<userId>/My_Radios through a
 * child listener. Two parallel lists, keys and RadioInfo objects, back the adapter; add, change
 * and remove events update both at the same index. When the arguments flag a newly created radio,
 * a one-time dialog shows the radio's web address with a share option. The listener is attached in
 * onViewCreated and removed in onDestroyView.
 */
package app.chat.ui;

import adapters.RadioAdapter2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

public class MyRadiosFragment extends Fragment {
    private View rootView;
    private RecyclerView radioList;
    private String userId;
    private RadioAdapter2 adapter;
    /**
     * Parallel to radioKeys: index i of both lists refers to the same radio. Both are created once
     * in the constructor and cleared on each subscribe.
     */
    private List radios;
    private ArrayList radioKeys;
    private DatabaseReference myRadiosRef;
    private ChildEventListener radiosListener;
    private TextView emptyView;
    private Context context;

    public MyRadiosFragment() {
        radios = new ArrayList();
        radioKeys = new ArrayList();
    }

    private void loadArguments() {
        if (getArguments() == null) return;

        // Missing "newRadio" counts as false.
        boolean newRadio = getArguments().getBoolean("newRadio", false);
        userId = getArguments().getString("userId");

        if (newRadio) {
            // Clearing the flag in the fragment's own arguments bundle keeps the dialog from
            // showing again when the view is recreated.
            getArguments().putBoolean("newRadio", false);
            String radioName = getArguments().getString("radioName");

            if (radioName != null) {
                showNewRadioDialog(radioName);
            }

        }
    }

    /**
     * Needs userId from loadArguments to build the path; it must also run before subscribeRadios,
     * which uses myRadiosRef, emptyView and adapter.
     */
    private void setupRadioList() {


        radioList = rootView.findViewById(R.id.activityMyRadioList_rvMyRadioList);
        radioList = rootView.findViewById(R.id.activityMyRadioList_rvMyRadioList);
        myRadiosRef = FirebaseDatabase.getInstance()
                .getReference()
                .child("Users")
                .child(userId)
                .child("My_Radios");
        emptyView = rootView.findViewById(R.id.myRadios_tvNone);
        // The adapter wraps the same radios list the listener mutates, so its notify calls line up
        // with the data.
        adapter = new RadioAdapter2(radios);
        adapter.setUserId(userId);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        radioList.setLayoutManager(manager);
        radioList.setAdapter(adapter);

    }

    private void showNewRadioDialog(String radioName) {

        // Only spaces are replaced, for example "Radio Uno" becomes ".../radio/Radio-Uno"; other
        // characters are kept as given.
        String radioUrl = "https://radio-site.example/radio/"+radioName.replace(" ", "-");

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.congrats));



        SpannableString ss = new SpannableString(getString(R.string.new_radio_web, radioName, radioUrl));
        // Linkify turns the URL inside the formatted message into a clickable span.
        Linkify.addLinks(ss, Linkify.WEB_URLS);


        TextView tv = new TextView(context);
        tv.setText(ss);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Without LinkMovementMethod, the link spans render but taps on them do nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());


        dialog.setView(tv);
        dialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // The negative button is used as a share action: it sends the radio URL as plain text
        // through a chooser.
        dialog.setNegativeButton(getString(R.string.share_link), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, radioUrl);
                startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
            }
        });
        dialog.create();
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused if the fragment's view is created again.
        if (rootView == null) rootView = inflater.inflate(R.layout.activity_my_radios_list, container, false);
        
        // showNewRadioDialog and the layout manager use this context, so it must be set before
        // loadArguments runs.
        context = container.getContext();
        
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order is required: loadArguments sets userId for the path built in setupRadioList, which
        // also creates the views and adapter the listener uses.
        loadArguments();
        setupRadioList();
        subscribeRadios();
    }

    @Override
    public void onDestroyView() {
        // Detaching stops events from reaching views that no longer exist.
        if (myRadiosRef != null && radiosListener != null) myRadiosRef.removeEventListener(radiosListener);
        radiosListener = null;
        super.onDestroyView();
    }

    private void subscribeRadios() {

        // Clearing is needed because a newly attached child listener delivers every existing child
        // through onChildAdded again; without it, the rows would be duplicated after the view is
        // recreated.
        radios.clear();
        radioKeys.clear();
        radiosListener = myRadiosRef.addChildEventListener(
                new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChild) {
                        // The placeholder is hidden for any added child, even one that fails to
                        // parse into RadioInfo.
                        if (emptyView.getVisibility() == View.VISIBLE) emptyView.setVisibility(View.GONE);


                        RadioInfo info = dataSnapshot.getValue(RadioInfo.class);

                        // A radio without a "verified" child counts as verified
                        if (!dataSnapshot.child("verified").exists() && info != null) info.setVerified(true);

                        String key = dataSnapshot.getKey();
                        if (info != null) {
                            info.setKey(key);
                            radioKeys.add(key);
                            radios.add(info);
                            adapter.notifyItemInserted(radios.size() - 1);
                        }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot,  String previousChild) {
                        // Only radios already in the list are updated; unknown keys are ignored.
                        if (radioKeys.contains(dataSnapshot.getKey())) {

                            String key = dataSnapshot.getKey();
                            int position = radioKeys.indexOf(key);
                            RadioInfo info = dataSnapshot.getValue(RadioInfo.class);
                            // Applies the same rule as onChildAdded: a missing "verified" child
                            // means verified.
                            if (!dataSnapshot.child("verified").exists() && info != null) info.setVerified(true);

                            if(info != null) {
                                info.setKey(key);
                                radios.set(position, info);
                                adapter.notifyItemChanged(position);
                            }
                        }
                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                        if(radioKeys.contains(dataSnapshot.getKey())){

                            String key = dataSnapshot.getKey();
                            int position = radioKeys.indexOf(key);
                            radios.remove(position);
                            radioKeys.remove(position);
                            adapter.notifyItemRemoved(position);
                            // Shows the placeholder once the last radio is removed.
                            if(radioKeys.size() == 0) emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A cancelled listener reports the database message to the user as a
                        // toast.
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }
}
