/*
 * Lists the radios stored under the My_Radios child of the user given by the userId argument in
 * Firebase Realtime Database and keeps that list live. onViewCreated runs three steps in order:
 * getExtras reads the arguments and may show a one-time dialog for a just-created radio,
 * setUpViews builds the database reference and RecyclerView adapter from that userId, and
 * fetchMyRadios attaches a child listener that mirrors database changes into radioInfoList.
 * radioKeyList runs alongside radioInfoList so that a child key maps to an adapter position. The
 * listener is detached in onDestroyView, while the cached view and lists carry over when the view
 * is recreated.
 */
package app.zenteno.com.chatmurcianys.fragments;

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
import app.zenteno.com.chatmurcianys.adapters.MyRadiosListAdapter;
import app.zenteno.com.chatmurcianys.classes.RadioInfo;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

public class CreatedRadiosFragment extends Fragment {


    private String userId;
    private DatabaseReference databaseReference;
    private ChildEventListener childEventListener;

    private List<RadioInfo> radioInfoList;
    private RecyclerView rvMyRadioList;
    private MyRadiosListAdapter myRadiosListAdapter;
    private TextView tvNoRadios;
    /**
     * Holds one child key per entry of radioInfoList at the same index; every add and remove in
     * the listener touches both lists, so indexOf on a key gives the adapter position.
     */
    private ArrayList<String> radioKeyList;

    private Context context;
    private View view;

    public CreatedRadiosFragment() {
        radioInfoList = new ArrayList<>();
        radioKeyList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated only once and then reused, so a recreated view gets back the same widgets
        // instead of a fresh layout.
        if(view==null) {
            view = inflater.inflate(R.layout.activity_my_radios_list, container, false);
        }
        context = container.getContext();
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getExtras();
        setUpViews();
        fetchMyRadios();
    }

    private void getExtras() {
        if (getArguments() != null) {
            // getBoolean falls back to false, so a missing flag means no dialog.
            boolean flagNewRadio = getArguments().getBoolean("newRadio",false);
            userId = getArguments().getString("userId");
            if (flagNewRadio) {
                // The flag is cleared in the stored arguments, which stay with the fragment, so
                // recreating the view does not show the congratulations dialog a second time.
                getArguments().putBoolean("newRadio", false);
                String name = getArguments().getString("radioName");
                if (name!=null) {
                    showNewDialog(name);
                }
            }
        }

    }

    private void showNewDialog(String name) {
        // Spaces in the name become hyphens, e.g. a name of "My Radio" gives a link path ending in
        // "My-Radio"; the same link is shown in the dialog and shared.
        String radioWebUrl = "https://webradios.example/chat/" + name.replace(" ", "-");
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(getString(R.string.congrats));
        SpannableString s = new SpannableString(getString(R.string.new_radio_web,name,radioWebUrl));
        // Linkify turns the link inside the formatted message into a clickable span, and the
        // LinkMovementMethod set on the TextView makes taps on that span open it.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        alert.setView(tv);
        alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // The negative button acts as a share action: it sends the link as plain text through the
        // system chooser.
        alert.setNegativeButton(getString(R.string.share_link), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, radioWebUrl);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
            }
        });
        alert.create();
        alert.show();

    }

    private void setUpViews() {
        rvMyRadioList = view.findViewById(R.id.activityMyRadioList_rvMyRadioList);
        rvMyRadioList = view.findViewById(R.id.activityMyRadioList_rvMyRadioList);
        // Builds the path from userId, which is why getExtras has to run before this method.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("My_Radios");
        tvNoRadios = view.findViewById(R.id.myRadios_tvNone);
        myRadiosListAdapter = new MyRadiosListAdapter(radioInfoList);
        myRadiosListAdapter.setUserId(userId);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        rvMyRadioList.setLayoutManager(mLayoutManager);
        rvMyRadioList.setAdapter(myRadiosListAdapter);

    }


    private void fetchMyRadios(){
        // The lists are emptied before attaching because a ChildEventListener first replays every
        // existing child through onChildAdded; without this, a recreated view would show each
        // radio twice.
        radioInfoList.clear();
        radioKeyList.clear();
        myRadiosListAdapter.notifyDataSetChanged();
        childEventListener = databaseReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Any arriving child hides the empty-state text; it is shown again only when the
                // last listed radio is removed.
                if (tvNoRadios.getVisibility() == View.VISIBLE)
                    tvNoRadios.setVisibility(View.GONE);
                RadioInfo radio = dataSnapshot.getValue(RadioInfo.class);
                // When the snapshot has no verified child, the radio is flagged verified; an
                // existing verified value is left as read from the snapshot.
                boolean verified = dataSnapshot.child("verified").exists();
                if (!verified && radio!=null) {
                    radio.setVerified(true);
                }
                String key = dataSnapshot.getKey();
                // Children that cannot be read into RadioInfo are skipped and never enter either
                // list.
                if (radio!=null) {
                    radio.setKey(key);
                    radioKeyList.add(key);
                    radioInfoList.add(radio);
                    myRadiosListAdapter.notifyItemInserted(radioInfoList.size() - 1);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Only keys already listed are updated, so a change to a skipped child is ignored.
                if (radioKeyList.contains(dataSnapshot.getKey())) {
                    String key = dataSnapshot.getKey();
                    int index = radioKeyList.indexOf(key);
                    RadioInfo newRadio = dataSnapshot.getValue(RadioInfo.class);
                    boolean verified = dataSnapshot.child("verified").exists();
                    if (!verified && newRadio!=null) {
                        newRadio.setVerified(true);
                    }
                    if (newRadio!=null) {
                        newRadio.setKey(key);
                        radioInfoList.set(index,newRadio);
                        myRadiosListAdapter.notifyItemChanged(index);
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                if (radioKeyList.contains(dataSnapshot.getKey())) {
                    String key = dataSnapshot.getKey();
                    int index = radioKeyList.indexOf(key);
                    // Both lists drop the same index so they stay aligned before the adapter is
                    // told which row went away.
                    radioInfoList.remove(index);
                    radioKeyList.remove(index);
                    myRadiosListAdapter.notifyItemRemoved(index);
                    //If there are no radios left, show the "tvNoRadios" textView
                    if (radioKeyList.size()==0)
                        tvNoRadios.setVisibility(View.VISIBLE);
                }
            }

            // Moves are ignored, so the list keeps the order in which children were added.
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled listener only reports the database message in a short toast; the
                // list is left as it is.
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching matters because onViewCreated attaches a new listener each time the view is
        // recreated; a leftover one would keep adding entries to the same lists.
        if (childEventListener != null && databaseReference != null) {
            databaseReference.removeEventListener(childEventListener);
            childEventListener = null;
        }
    }




}
