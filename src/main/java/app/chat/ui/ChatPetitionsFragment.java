/*
 * Shows the live list of song requests for one radio station and lets station administrators and
 * DJs manage them. onViewCreated reads the fragment arguments, builds the list and an ad banner,
 * and attaches Firebase listeners. Two of them decide whether the user is an administrator or a
 * DJ; two more mirror the station's requests node into petitionList and petitionKeyList, which are
 * kept index-aligned. Deleting, whether one row, a long-press selection or the whole list, removes
 * database entries and matching audio files, and the child listener then shrinks the local lists.
 * onDestroyView detaches every listener and empties the lists.
 */
package app.chat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import adapters.SongRequestAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BcastConfigActivity;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.classes.SongRequest;
import app.zenteno.com.chatmurcianys.classes.RequestConfig;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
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
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.startapp.android.publish.ads.banner.Banner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the long-click listener that switches the activity toolbar into selection mode. The
 * adapter is built with a reference to this fragment, and onSelectionChanged, deletePetition,
 * cancelActionMode and onPlayingChanged are the public callbacks reachable through it.
 */
public class ChatPetitionsFragment extends Fragment implements  View.OnLongClickListener {

    private View view;
    private static final String TAG = "ChatPetitionsFragment";
    private ChatRadioActivities chatRadioActivities;
    private RecyclerView lstPetitions;
    /**
     * petitionsReference points at Petitions/<radioId>. The other three point under Radio
     * Stations/<radioId>, and initializeDatabases sets all four once radioId is known.
     */
    private DatabaseReference petitionsReference, ongoingSongRef, isAdminReference, receptionistsRef;
    /**
     * The listener instances are kept in fields so onDestroyView can detach exactly the objects
     * that were attached.
     */
    private ValueEventListener petitionsValueListener, isAdminListener, djListener;
    private ChildEventListener petitionsChildListener;
    private StorageReference audioStorageRef;
    private String radioId;
    private Button btnPetSettings;
    private TextView noPetitions, tvDjInstructions;
    /**
     * Holds one entry per child of the requests node, in arrival order. The same list object is
     * handed to the adapter, and each change is followed by the matching notify call.
     */
    private final List<SongRequest> petitionList = new ArrayList<>();
    /**
     * Holds one key per entry of petitionList, at the same index. onChildChanged and
     * onChildRemoved find a row's position with indexOf here, so both lists must always be changed
     * together.
     */
    private ArrayList<String> petitionKeyList = new ArrayList<>();
    private SongRequestAdapter petitionAdapter;
    private MediaPlayer mediaPlayer;
    /**
     * This initial value is replaced by the userId argument in getExtras. initializeDatabases
     * falls back to the signed-in uid if that argument was absent.
     */
    private String userId = FirebaseAuth.getInstance().getUid();
    /**
     * isAdmin and isDJ stay false until the first snapshot of the matching role listener arrives,
     * so role-dependent UI is hidden until then.
     */
    private boolean isAdmin = false, isDJ = false, isInActionMode;
    /**
     * Counts the rows currently selected and is shown as the toolbar title. For example, selecting
     * two rows shows "2", and clearActionMode resets it to 0.
     */
    private int counter = 0;
    /**
     * Keeps the SongRequest objects picked in selection mode. The delete action passes this list
     * to updatePetitionsDatabase.
     */
    private List<SongRequest> selectedPetitionsList = new ArrayList<>();
    private Toolbar activityToolbar;
    private LinearLayout adContainer;
    private Banner saBanner;
    private AdView adView;
    private com.google.android.gms.ads.AdView gAdView;
    /**
     * Returns true between onLongClick and clearActionMode.
     */
    public boolean isActionMode() {
        return isInActionMode;
    }

    public boolean isAdmin(){return isAdmin;}

    public boolean isDj(){return isDJ;}

    public ChatPetitionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_chat_petitions, container, false);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The order of steps matters here. getExtras must supply radioId before initializeDatabases
     * builds its paths. initializeViews must create the adapter and labels before the role
     * listeners and fetchPetitions use them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar belongs to the host activity. Selection mode swaps its menu and title.
        activityToolbar = (Toolbar) getActivity().findViewById(R.id.chatRadioActivities_toolbar);
        getExtras();
        initializeViews();
        initializeDatabases();
        fetchPetitions();
    }

    private void initSettingsDialog(RequestConfig djConfig){
        View v = View.inflate(chatRadioActivities, R.layout.alert_petition_settings, null);
        SwitchCompat swAllowPet = v.findViewById(R.id.petSet_swAllowPet);
        EditText etMax = v.findViewById(R.id.petSet_etMaxRequest);
        EditText etTime = v.findViewById(R.id.petSet_etTime);
        RadioButton rbWatchAd = v.findViewById(R.id.petSet_rbWatchAd);
        RadioButton rbWaitTime = v.findViewById(R.id.petSet_rbWait);
        Button btnSave = v.findViewById(R.id.petSet_btnSave);
        Button btnClose = v.findViewById(R.id.petSet_btnClose);
        Spinner spinner = v.findViewById(R.id.petSet_spTimes);

        swAllowPet.setChecked(djConfig.isAllow());
        etMax.setText(String.valueOf(djConfig.getMax()));

        if(djConfig.isAds()){
            rbWatchAd.setChecked(true);
            rbWaitTime.setChecked(false);
        }else{
            rbWaitTime.setChecked(true);
            rbWatchAd.setChecked(false);
            if(djConfig.getTime() >= 60){
                etTime.setText(String.valueOf(djConfig.getTime() / 60));
                spinner.setSelection(1);
            }else{
                etTime.setText(String.valueOf(djConfig.getTime()));
                spinner.setSelection(0);
            }
        }

        swAllowPet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                djConfig.setAllow(isChecked);
                FirebaseDatabase.getInstance().getReference().child("config_pet").child(radioId).child(userId).child("allow").setValue(isChecked)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                               if(isChecked){
                                   Toast.makeText(chatRadioActivities, getString(R.string.requests_allowed), Toast.LENGTH_SHORT).show();
                               }else{
                                   Toast.makeText(chatRadioActivities, getString(R.string.requests_blocked), Toast.LENGTH_SHORT).show();
                               }
                            }
                        });
            }
        });

        rbWaitTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rbWatchAd.setChecked(!isChecked);
                djConfig.setAds(!isChecked);
            }
        });

        rbWatchAd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rbWaitTime.setChecked(!isChecked);
                djConfig.setAds(isChecked);
            }
        });

        etTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")){
                    int insertedTime = Integer.parseInt(s.toString());
                    if(spinner.getSelectedItemPosition() == 0){
                        djConfig.setTime(insertedTime);
                    }else{
                        djConfig.setTime(insertedTime * 60);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etMax.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")){
                    int insertedNumber = Integer.parseInt(s.toString());
                    if(insertedNumber != 0){
                        djConfig.setMax(insertedNumber);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int insertedTime = Integer.parseInt(etTime.getText().toString());
                if(position == 0){
                    djConfig.setTime(insertedTime);
                }else{
                    djConfig.setTime(insertedTime * 60);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(chatRadioActivities);
        builder.setView(v);
        builder.create();
        final AlertDialog show = builder.show();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.dismiss();
                FirebaseDatabase.getInstance().getReference().child("config_pet").child(radioId).child(userId)
                        .setValue(djConfig).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(chatRadioActivities, getString(R.string.information_updated), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        Window window = show.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Binds the adapter to the shared petitionList. The empty-state label starts visible and stays
     * that way until the requests value listener reports data.
     */
    private void initializeViews() {
        btnPetSettings = view.findViewById(R.id.chatPetitions_btnPetSettings);
        tvDjInstructions = view.findViewById(R.id.chatPetitions_tvDjInstructions);
        noPetitions = view.findViewById(R.id.lstPetitions_emptyPetitions);
        noPetitions.setVisibility(View.VISIBLE);
        petitionAdapter = new SongRequestAdapter(petitionList, this, chatRadioActivities);
        lstPetitions = view.findViewById(R.id.lstPetitions);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // Rows fill from the top. Because onChildAdded appends, the newest request ends up at the
        // bottom.
        llm.setStackFromEnd(false);
        lstPetitions.setLayoutManager(llm);
        lstPetitions.setAdapter(petitionAdapter);
        // Ads are loaded only after the view is available, because the banner container is looked
        // up from it.
        loadAds();
    }

    // AdMob first, Facebook as fallback, StartApp banner as last resort
    private void loadAds(){
        saBanner = new Banner(getActivity());
        adView = new AdView(chatRadioActivities, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer = (LinearLayout) view.findViewById(R.id.chatPetitions_bannerContainer);
        // A one-element array lets the anonymous listeners write this flag. It records whether the
        // AdMob banner has loaded, so a later Facebook success does not replace it.
        final boolean[] isAdMobLoaded = new boolean[1];
        gAdView = new com.google.android.gms.ads.AdView(getContext());
        gAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        gAdView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        // The AdMob view goes into the container first. The listeners below swap the container's
        // content as each network succeeds or fails.
        adContainer.addView(gAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        gAdView.loadAd(adRequest);
        // If AdMob fails, its view is replaced by the Facebook banner. If that also fails, the
        // StartApp banner is shown instead.
        gAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                isAdMobLoaded[0] = false;
                adContainer.removeView(gAdView);
                adContainer.addView(adView);
                adView.loadAd(adView.buildLoadAdConfig().withAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        adContainer.removeView(adView);
                        // Android throws if a view that already has a parent is added again, so
                        // every add here is preceded by a parent check or a removal.
                        if(saBanner.getParent() != null){
                            adContainer.removeView(saBanner);
                        }
                        adContainer.addView(saBanner);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // A Facebook banner that finishes loading after AdMob has already
                        // succeeded is ignored. Otherwise, any other banner is removed and the
                        // Facebook view is attached once.
                        if(!isAdMobLoaded[0]){
                            if(saBanner.getParent() != null){
                                adContainer.removeView(saBanner);
                            }

                            if(gAdView.getParent() != null){
                                adContainer.removeView(gAdView);
                            }
                            if(adView.getParent() == null){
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
                }).build());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if(adView.getParent() != null){
                    adContainer.removeView(adView);
                }
                if(saBanner.getParent() != null){
                    adContainer.removeView(saBanner);
                }
                if(gAdView.getParent() == null){
                    adContainer.addView(gAdView);
                }
                isAdMobLoaded[0] = true;
            }
        });
    }

    /**
     * Builds every database and storage reference for the current radio and attaches the two role
     * listeners. radioId and userId must already be set, because both are used as path segments.
     */
    private void initializeDatabases() {
        // Covers the case where the arguments carried no userId.
        if (userId == null) {
            userId = FirebaseAuth.getInstance().getUid();
        }
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        petitionsReference = db.getReference().child("Petitions").child(radioId);

        isAdminReference = db.getReference().child("Radio Stations")
                .child(radioId).child("Administrators").child(userId);

        receptionistsRef = db.getReference().child("Radio Stations")
                .child(radioId).child("DJs").child(userId);

        // Audio clips attached to requests are stored here as <requestKey>.m4a, and
        // updatePetitionsDatabase deletes them by that name.
        audioStorageRef = FirebaseStorage.getInstance().getReference().child("Radio Stations")
                .child(radioId).child("Audios");

        // onPlayingChanged writes the currently playing request to this node.
        ongoingSongRef = db.getReference().child("Radio Stations").child(radioId).child("ongoing");

        // Both role listeners stay attached while the view exists. Each one shows the DJ instructions when either role
        // is held, using its own fresh flag and the other listener's latest value.
        isAdminReference.addValueEventListener(isAdminListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Administrator status depends only on whether the user's key exists under
                // Administrators; its value is not read. The adapter is refreshed so rows can
                // redraw for the new role.
                isAdmin = snapshot.exists();
                if(petitionAdapter != null){
                    petitionAdapter.notifyDataSetChanged();
                }
                if(isAdmin && tvDjInstructions != null){
                    tvDjInstructions.setVisibility(View.VISIBLE);
                }else if(tvDjInstructions != null && isDJ){
                    tvDjInstructions.setVisibility(View.VISIBLE);
                }else if(tvDjInstructions != null){
                    tvDjInstructions.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // DJ status is decided the same way, from the presence of the user's key under DJs.
        receptionistsRef.addValueEventListener(djListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isDJ = snapshot.exists();
                // The adapter is always created before this listener is attached, because
                // initializeViews runs first in onViewCreated.
                petitionAdapter.notifyDataSetChanged();
                if(isDJ && tvDjInstructions != null){
                    tvDjInstructions.setVisibility(View.VISIBLE);
                }else if(tvDjInstructions != null && isAdmin){
                    tvDjInstructions.setVisibility(View.VISIBLE);
                }else if(tvDjInstructions != null){
                    tvDjInstructions.setVisibility(View.GONE);
                }
                // The host activity receives every DJ status change.
                chatRadioActivities.initIsRadioDj(isDJ);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Requires the arguments Bundle to carry Radio_ID. userId may be missing, which
     * initializeDatabases covers.
     */
    private void getExtras() {
        radioId = getArguments().getString("Radio_ID");
        userId = getArguments().getString("userId");
    }

    /**
     * Wires the settings button and attaches the two listeners on the requests node. The value
     * listener only toggles the empty-state label; the child listener keeps the local lists in
     * step with the database.
     */
    private void fetchPetitions() {
        btnPetSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the broadcast configuration screen with the radio id, user id, station
                // name and the activity's current request settings. SINGLE_TOP reuses that screen
                // if it is already on top.
                Intent intent = new Intent(chatRadioActivities, BcastConfigActivity.class)
                        .putExtra("radioId", radioId)
                        .putExtra("userId", userId)
                        .putExtra("subtitle", chatRadioActivities.getRadioName())
                        .putExtra("config_pet", chatRadioActivities.getDjConfig())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        petitionsReference.addValueEventListener(petitionsValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A node with no children does not exist, so the "no requests" label shows exactly
                // when the last request is gone.
                if (snapshot.exists()) {
                    noPetitions.setVisibility(View.GONE);
                } else {
                    noPetitions.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        petitionsReference.addChildEventListener(petitionsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // This runs once for each existing child when the listener attaches, then once for
                // each new child. The key is copied onto the object so later deletes and play
                // updates can address its database entry.
                SongRequest petition = snapshot.getValue(SongRequest.class);
                String key = snapshot.getKey();
                petition.setKey(key);
                petitionList.add(petition);
                petitionKeyList.add(key);
                // The new row is appended at the end of both lists, so its position is size − 1.
                // For example, with three rows, the new one goes in at index 3.
                petitionAdapter.notifyItemInserted(petitionList.size() - 1);

                // Only administrators and DJs have the request counter in the activity updated.
                if(isDJ || isAdmin){
                    chatRadioActivities.setTvNumPetitions(petitionList.size());
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // Changes are applied only to keys already tracked. The row keeps its index, and
                // the fresh object gets its key set again.
                if (petitionKeyList.contains(snapshot.getKey())) {
                    SongRequest petition = snapshot.getValue(SongRequest.class);
                    String key = snapshot.getKey();
                    int position = petitionKeyList.indexOf(key);

                    petition.setKey(key);
                    petitionList.set(position, petition);
                    petitionAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                // The row is removed from both lists at the same index to keep them aligned. For
                // example, with keys [a, b, c], removing b gives pos 1 and leaves [a, c] in both
                // lists.
                if (petitionKeyList.contains(snapshot.getKey())) {
                    int pos = petitionKeyList.indexOf(snapshot.getKey());
                    petitionList.remove(pos);
                    petitionKeyList.remove(pos);
                    petitionAdapter.notifyItemRemoved(pos);

                    if(isDJ || isAdmin){
                        chatRadioActivities.setTvNumPetitions(petitionList.size());
                    }
                }
            }

            // Reordering events are not acted on, so the list keeps the order in which children
            // arrived.
            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
                mediaPlayer = new MediaPlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Playback inside the adapter is stopped whenever the fragment stops being visible.
        super.onStop();
        petitionAdapter.releasePlayer();
    }

    @Override
    public void onDestroyView() {
        // Detaching the listeners stops callbacks into a destroyed view. Clearing both lists
        // matters because a recreated view re-attaches the child listener, which adds every
        // existing child again.
        super.onDestroyView();
        petitionsReference.removeEventListener(petitionsValueListener);
        petitionsReference.removeEventListener(petitionsChildListener);
        isAdminReference.removeEventListener(isAdminListener);
        receptionistsRef.removeEventListener(djListener);
        petitionList.clear();
        petitionKeyList.clear();
    }

    @Override
    public void onDestroy() {
        // The banner views are built in loadAds, so each one is null-checked before being
        // destroyed or detached.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

        if(saBanner != null){
            if(saBanner.getParent() != null){
                adContainer.removeView(saBanner);
            }
        }

        if(gAdView != null){
            gAdView.destroy();
        }


    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be ChatRadioActivities; any other host makes this cast throw
        // ClassCastException.
        chatRadioActivities = (ChatRadioActivities) context;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat_options, menu);
        menu.findItem(R.id.mnu_ClearChat).setTitle(getString(R.string.clear_petitions));
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Only administrators and DJs see the clear item. This reflects the role flags as they
        // were when the menu was last prepared.
        if (isAdmin || isDJ) {
            menu.findItem(R.id.mnu_ClearChat).setVisible(true);
        } else {
            menu.findItem(R.id.mnu_ClearChat).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The delete item comes from the selection-mode menu. It deletes the selected rows, then
        // restores the normal toolbar and empties the selection.
        if (item.getItemId() == R.id.mnu_actionMode_delete) {
            updatePetitionsDatabase(selectedPetitionsList);
            clearActionMode();
        } else if (item.getItemId() == R.id.mnu_ClearChat) {
            callConfirmClearDialog();
        }

        return true;
    }

    /**
     * Asks for confirmation before clearing. Confirming passes the whole petitionList to
     * updatePetitionsDatabase; cancelling only closes the dialog.
     */
    private void callConfirmClearDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(null);
        alert.setMessage(R.string.confirm_delete_petitions);
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                updatePetitionsDatabase(petitionList);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Removes each request's database entry, plus its audio file when getAuFile is non-null. Local
     * lists are not changed here; onChildRemoved updates them when the database reports each
     * removal. An empty list does nothing and shows no toast.
     */
    private void updatePetitionsDatabase(List<SongRequest> mPetitionList) {
        if (mPetitionList.size() != 0) {
            for (SongRequest petition : mPetitionList) {
                petitionsReference.child(petition.getKey()).removeValue();
                if (petition.getAuFile() != null) {
                    audioStorageRef.child(petition.getKey() + ".m4a").delete();
                }
            }

            String toastText;
            // Chooses the plural or singular message by count. For example, 3 requests produce "3
            // " plus the plural string, and 1 request produces "1 " plus the singular string.
            if (mPetitionList.size() > 1) {
                toastText = mPetitionList.size() + " " + getString(R.string.petitions_deleted);
            } else {
                toastText = mPetitionList.size() + " " + getString(R.string.petition_deleted);
            }

            Toast toast = Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void onSelectionChanged(int position, boolean checked) {
        // Positions outside the current list are ignored, so a row removed in the meantime cannot
        // cause an index error.
        if (position >= petitionList.size()) {
            return;
        }
        // The counter follows each check and uncheck. For example, checking rows 0 and 2 gives 2;
        // unchecking both brings it to 0, which leaves selection mode.
        if (checked) {
            selectedPetitionsList.add(petitionList.get(position));
            counter++;
            updateCounter(counter);
        } else {
            // Removal uses SongRequest.equals to find the matching entry.
            selectedPetitionsList.remove(petitionList.get(position));
            counter--;
            updateCounter(counter);
            if (counter == 0) {
                cancelActionMode();
            }
        }
    }

    /**
     * The delete button of one request: it goes the same way as a selection of one.
     */
    public void deletePetition(String key, SongRequest petition) {
        // Deletes only a request whose key is still in the local list, and goes through the same
        // path as deleting a selection of one.
        if (petitionKeyList.contains(key)) {
            updatePetitionsDatabase(Collections.singletonList(petition));
        }
    }

    private void updateCounter(int count) {
        activityToolbar.setTitle(String.valueOf(count));
    }

    public void cancelActionMode() {
        clearActionMode();
        // Besides resetting the state, all rows are redrawn so their selected look is cleared.
        petitionAdapter.notifyDataSetChanged();
    }

    /**
     * Restores the normal toolbar in a fixed order: it clears the menu, inflates the listener menu
     * and then the chat menu, hides the up arrow and shows the activity's toolbar views again. It
     * also resets the counter and the selection, and requireActivity throws if the fragment is
     * detached.
     */
    private void clearActionMode() {
        isInActionMode = false;
        activityToolbar.getMenu().clear();
        activityToolbar.inflateMenu(R.menu.menu_radio_listener_options);
        activityToolbar.inflateMenu(R.menu.menu_chat_options);
        ActionBar supportActionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(supportActionBar).setDisplayHomeAsUpEnabled(false);
        chatRadioActivities.toggleToolbarViews(View.VISIBLE);
        counter = 0;
        selectedPetitionsList.clear();
    }


    @Override
    public boolean onLongClick(View view) {
        // Replaces the toolbar menu with the selection-mode menu, hides the activity's toolbar
        // views and shows the up arrow. The title shows the current counter, which is 0 right
        // after clearActionMode. Returning true consumes the long press.
        activityToolbar.getMenu().clear();
        activityToolbar.inflateMenu(R.menu.menu_action_mode);
        isInActionMode = true;
        ActionBar supportActionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(supportActionBar).setDisplayHomeAsUpEnabled(true);
        chatRadioActivities.toggleToolbarViews(View.GONE);
        activityToolbar.setTitle(String.valueOf(counter));
        return true;
    }

    public void onPlayingChanged(boolean playing, String key, SongRequest petition) {
        // Acts only on requests still in the local list, and writes to that request's isPlaying
        // child.
        if (petitionKeyList.contains(key)) {
            DatabaseReference reference = petitionsReference.child(key).child("isPlaying");
            if (playing) {
                // After the flag write completes, whether it succeeded or failed, the activity is
                // told. The request is stamped with the current time in milliseconds and published
                // as the station's ongoing song. Stopping clears only the isPlaying flag and
                // leaves the ongoing node unchanged.
                reference.setValue(true)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                chatRadioActivities.callSongPlayingMethod(petition);
                                petition.setTime(new Date().getTime());
                                petition.setPlaying(true);
                                ongoingSongRef.setValue(petition);
                            }
                        });
            } else {
                reference.setValue(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
