/*
 * Lets the user search radio stations or podcasts in Firebase Realtime Database by lowercase name
 * prefix, while a horizontal strip shows the last ten children of the chosen kind by key order.
 * onCreate runs readIntent, bindViews, initDatabase, setupChips and setupListeners in that order,
 * because setupChips needs the intent's searchType, the bound views and the database references.
 * Checking a chip switches searchType and swaps adapters. The search button or keyboard search
 * action calls performSearch, which runs one single-value query for the current type. Each item
 * list is paired with an id list at matching positions, and the live listeners for recent items
 * are attached lazily and detached in onDestroy.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.GroupListAdapter;
import adapters.PodcastAdapter;
import adapters.RadioAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.enums.DialogConstants;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class RadioSearchActivity extends androidx.appcompat.app.AppCompatActivity
{
    private DatabaseReference database;
    private RadioAdapter radioAdapter;
    private DatabaseReference radioStationsRef;
    private GroupListAdapter recentRadiosAdapter;
    private PodcastAdapter podcastAdapter;
    private DatabaseReference podcastsRef;
    private GroupListAdapter recentPodcastsAdapter;
    private EditText inputField;
    private ProgressBar progressBar;
    private TextView searchMessage;
    private LinearLayout searchInfoLayout;
    private ChipGroup chipGroup;
    private ImageButton exitButton;
    private Button searchButton;
    private RecyclerView resultsRecycler;
    private RecyclerView recentRecycler;
    /**
     * Current radio search results; position i here always belongs to the key at position i in
     * radioIds, so both lists are changed together.
     */
    private final List radios = new ArrayList();
    private final ArrayList radioIds = new ArrayList();
    /**
     * Podcast search results, paired with podcastIds by position in the same way as radios and
     * radioIds.
     */
    private final ArrayList podcasts = new ArrayList();
    private final ArrayList podcastIds = new ArrayList();
    /**
     * Chips are stored in the ChipGroup's child order. Hints hold the radio hint at index 0 and
     * the podcast hint at index 1, matching the chip indexes used by addChip.
     */
    private final ArrayList chips = new ArrayList();
    private final ArrayList hints = new ArrayList();
    private DialogConstants.ChatMember searchType;
    /**
     * Filled from ChatMember.values(), so chip index i selects the enum constant with ordinal i;
     * this depends on the layout's chip order matching the enum's declaration order.
     */
    private DialogConstants.ChatMember[] searchTypes;
    /**
     * Recent radios fed by the live child listener, paired by position with recentRadioIds.
     */
    private final List recentRadios = new ArrayList<>();
    private final ArrayList recentRadioIds = new ArrayList<>();
    private final List recentPodcasts = new ArrayList();
    private final ArrayList recentPodcastIds = new ArrayList();
    /**
     * Text of the last successful search, shared by both search types. When a new search repeats
     * it, results are merged into the current list instead of replacing it.
     */
    private String lastQuery = "";
    private String userId;
    /**
     * Query and listener are kept as a pair so onDestroy can detach exactly the listener it
     * attached.
     */
    private Query recentPodcastsQuery;
    private ChildEventListener recentPodcastsListener;
    private Query recentRadiosQuery;
    private ChildEventListener recentRadiosListener;


    /**
     * Maps a chip index to its result adapter and recent strip: 0 gives radios, 1 gives podcasts,
     * and any other index changes nothing.
     */
    private void showResultsForType(int i)
    {
        switch (i)
        {
            case 0:
                RadioSearchActivity.this.resultsRecycler.setAdapter(RadioSearchActivity.this.radioAdapter);
                this.showRecentRadios();
                break;
            case 1:
                RadioSearchActivity.this.resultsRecycler.setAdapter(RadioSearchActivity.this.podcastAdapter);
                this.showRecentPodcasts();
                break;
        }
    }
    /**
     * The listener captures index, so checking this chip sets the matching hint, searchType and
     * lists. Unchecking is ignored, and the newly checked chip does the work.
     */
    private void addChip(final int index, Chip chip)
    {
        chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean chk)
            {
                if(chk)
                {
                    inputField.setHint((CharSequence)hints.get(index));
                    RadioSearchActivity.this.searchType = RadioSearchActivity.this.searchTypes[index];
                    showResultsForType(index);
                }

            }
        });
        chips.add(chip);
    }

    /**
     * The "type" extra is cast to ChatMember; when no "userId" extra is given, the signed-in
     * user's id from AppUtils is used instead.
     */
    private void readIntent()
    {
        Intent intent = this.getIntent();
        this.searchType = (DialogConstants.ChatMember)intent.getSerializableExtra("type");
        this.userId = intent.getStringExtra("userId");
        if(this.userId == null)
            this.userId = AppUtils.getCurrentUserId(this);
    }

    /**
     * The first call builds the adapter, queries the last ten children under "podcast" and
     * attaches a live child listener. Later calls only put the existing adapter back on the recent
     * strip, so the listener is attached at most once.
     */
    private void showRecentPodcasts()
    {
        if(this.recentPodcastsAdapter == null)
        {
            this.recentPodcastsAdapter = new GroupListAdapter(this.recentPodcasts, false, false, true);
            this.recentPodcastsQuery = this.podcastsRef.limitToLast(10);
            this.recentPodcastsListener = this.recentPodcastsQuery.addChildEventListener(new ChildEventListener()
            {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s)
                {
                    // Snapshots that do not map to a Podcast are skipped, so the id list and the
                    // adapter never get an entry without a matching item.
                    String key = dataSnapshot.getKey();
                    Podcast currentPodcast = dataSnapshot.getValue(Podcast.class);

                    if(currentPodcast != null)
                    {
                        currentPodcast.setPid(key);
                        RadioSearchActivity.this.recentPodcasts.add(currentPodcast);
                        RadioSearchActivity.this.recentPodcastIds.add(key);
                        // New children are appended, so the inserted position is the new last
                        // index, size minus one.
                        RadioSearchActivity.this.recentPodcastsAdapter.notifyItemInserted(RadioSearchActivity.this.recentPodcasts.size() - 1);
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s)
                {
                    String key;
                    // Only keys already shown are updated. For example, with ids [a, b, c] and a
                    // change to b, index 1 is replaced and only that row is redrawn.
                    if(RadioSearchActivity.this.recentPodcastIds.contains(dataSnapshot.getKey()))
                    {
                        key = dataSnapshot.getKey();
                        int index = RadioSearchActivity.this.recentPodcastIds.indexOf(key);
                        Podcast currentPodcast = dataSnapshot.getValue(Podcast.class);
                        currentPodcast.setPid(key);
                        RadioSearchActivity.this.recentPodcasts.set(index, currentPodcast);
                        RadioSearchActivity.this.recentPodcastsAdapter.notifyItemChanged(index);
                    }
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot)
                {
                    if(RadioSearchActivity.this.recentPodcastIds.contains(dataSnapshot.getKey()))
                    {
                        String key = dataSnapshot.getKey();
                        int index = RadioSearchActivity.this.recentPodcastIds.indexOf(key);
                        // The item and its id are removed at the same index before notifying, so
                        // the adapter sees the list already shrunk when it rebinds.
                        RadioSearchActivity.this.recentPodcasts.remove(index);
                        RadioSearchActivity.this.recentPodcastIds.remove(index);
                        RadioSearchActivity.this.recentPodcastsAdapter.notifyItemRemoved(index);
                    }
                }

                // Moves and cancellation are ignored, so a failed listener simply leaves the strip
                // as it was.
                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {}

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}




            });
        }
        this.recentRecycler.setAdapter(this.recentPodcastsAdapter);
    }

    /**
     * Same lazy setup as showRecentPodcasts, but over "Radio Stations". Each station's fields are
     * read from its "info" child, and the key is stored as the radio id.
     */
    private void showRecentRadios()
    {
        if(this.recentRadiosAdapter == null)
        {
            this.recentRadiosAdapter = new GroupListAdapter(this.recentRadios, false, false);
            this.recentRadiosQuery = this.radioStationsRef.limitToLast(10);
            this.recentRadiosListener = this.recentRadiosQuery.addChildEventListener(new ChildEventListener()
            {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s)
                {
                    String key = dataSnapshot.getKey();
                    DataSnapshot info = dataSnapshot.child("info");
                    ChatRadios currentRadio = info.getValue(ChatRadios.class);

                    // A child with no "info" data yields a null ChatRadios and is skipped, keeping
                    // both lists aligned.
                    if(key != null && currentRadio != null)
                    {
                        currentRadio.setRadio_ID(key);
                        RadioSearchActivity.this.recentRadios.add(currentRadio);
                        RadioSearchActivity.this.recentRadioIds.add(key);
                        RadioSearchActivity.this.recentRadiosAdapter.notifyItemInserted(RadioSearchActivity.this.recentRadios.size() - 1);
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s)
                {
                    String key;
                    if(RadioSearchActivity.this.recentRadioIds.contains(dataSnapshot.getKey()))
                    {
                        key = dataSnapshot.getKey();
                        int index = RadioSearchActivity.this.recentRadioIds.indexOf(key);
                        ChatRadios currentRadio = dataSnapshot.child("info").getValue(ChatRadios.class);

                        // If the changed child has lost its "info" data, the old entry is kept
                        // instead of being replaced with null.
                        if(currentRadio != null && key != null)
                        {
                            currentRadio.setRadio_ID(key);
                            RadioSearchActivity.this.recentRadios.set(index, currentRadio);
                            RadioSearchActivity.this.recentRadiosAdapter.notifyItemChanged(index);
                        }
                    }
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot)
                {
                    if(RadioSearchActivity.this.recentRadioIds.contains(dataSnapshot.getKey()))
                    {
                        String key = dataSnapshot.getKey();
                        int index = RadioSearchActivity.this.recentRadioIds.indexOf(key);
                        // Both lists drop the same index so later indexOf lookups stay correct.
                        RadioSearchActivity.this.recentRadios.remove(index);
                        RadioSearchActivity.this.recentRadioIds.remove(index);
                        RadioSearchActivity.this.recentRadiosAdapter.notifyItemRemoved(index);
                    }
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {}

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }

        this.recentRecycler.setAdapter(this.recentRadiosAdapter);
    }

    /**
     * Wires each chip to its index, then selects the chip and hint that match the intent's
     * searchType.
     */
    private void setupChips()
    {
        this.searchTypes = DialogConstants.ChatMember.values();
        this.hints.add(this.getString(R.string.search_for_radios));
        this.hints.add(this.getString(R.string.search_for_podcasts));

        for(int i = 0; i < this.chipGroup.getChildCount(); ++i)
        {
            Chip currentChip = (Chip)this.chipGroup.getChildAt(i);
            this.addChip(i, currentChip);
        }
        // setChecked fires the chip listener only when the state really changes. The explicit hint
        // and recent-list calls cover a chip that is already checked; when the listener does fire,
        // the second showRecent call just reattaches the existing adapter.
        switch (this.searchType)
        {
            case RADIO:
                this.inputField.setHint((CharSequence)this.hints.get(0));
                ((Chip)this.chips.get(0)).setChecked(true);
                this.showRecentRadios();
                break;
            case PODCAST:
                this.inputField.setHint((CharSequence)this.hints.get(1));
                ((Chip)this.chips.get(1)).setChecked(true);
                this.showRecentPodcasts();
        }
    }

    /**
     * The two child references feed the recent-item queries. The searches build their own paths
     * from the root reference using the same child names.
     */
    private void initDatabase()
    {
        this.database = FirebaseDatabase.getInstance().getReference();
        this.podcastsRef = this.database.child("podcast");
        this.radioStationsRef = this.database.child("Radio Stations");
    }

    /**
     * Focus is moved to the input and the keyboard is shown at once, so the user can type without
     * tapping first.
     */
    private void setupListeners()
    {
        this.searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                RadioSearchActivity.this.performSearch();
            }
        });
        this.exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                RadioSearchActivity.this.onBackPressed();
            }
        });
        this.inputField.requestFocus();
        AppUtils.showKeyboard(this);
        // Keyboard actions go through onEditorAction, which handles only the search action.
        this.inputField.setOnEditorActionListener((view, actionId, event) -> RadioSearchActivity.this.onEditorAction(view, actionId, event));
    }

    /**
     * Finds every view by id; the casts assume the layout uses these widget types.
     */
    private void bindViews()
    {
        this.chipGroup = (ChipGroup)this.findViewById(R.id.groupSearch_cgGroups);
        this.searchButton = (Button)this.findViewById(R.id.groupSearch_ibSearch);
        this.inputField = (EditText)this.findViewById(R.id.groupSearch_etInput);
        this.exitButton= (ImageButton)this.findViewById(R.id.groupSearch_ibExit);
        this.recentRecycler = (RecyclerView)this.findViewById(R.id.groupSearch_rvRecentlyAdded);
        this.resultsRecycler = (RecyclerView)this.findViewById(R.id.groupSearch_rvResults);
        this.searchInfoLayout = (LinearLayout) this.findViewById(R.id.groupSearch_llSearchInfo);
        this.searchMessage = (TextView)this.findViewById(R.id.groupSearch_tvSearchMsg);
        this.progressBar = (ProgressBar)this.findViewById(R.id.groupSearch_pbProgress);
        this.resultsRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The recent strip is horizontal, reversed and stacked from the end, which decides where
        // appended recent items start along the row.
        LinearLayoutManager hiddenLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,true);
        hiddenLayoutManager.setStackFromEnd(true);
        this.recentRecycler.setLayoutManager(hiddenLayoutManager);
    }

    /**
     * Reads the input, refuses empty text, then shows the searching state before starting an
     * asynchronous query for the current searchType.
     */
    private void performSearch()
    {
        AppUtils.hideKeyboard(this);
        String query = this.inputField.getText().toString();

        // Only a truly empty string is refused with a 500 ms shake. Text made only of spaces still
        // goes on to be queried.
        if(query.isEmpty())
        {
            YoYo.with(Techniques.Shake).duration(500L).playOn(this.inputField);
            return;
        }

        // The progress bar stays visible until the query callback hides it on success or on error.
        this.searchInfoLayout.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
        searchMessage.setText(this.getString(R.string.searching));

        switch(this.searchType)
        {
            case RADIO:
                this.searchRadios(query);
                break;
            case PODCAST:
                this.searchPodcasts(query);
                break;
        }
    }

    /**
     * The adapter is created on the first podcast search and kept afterwards. The query is
     * lowercased before it is compared with each podcast's lcTitle field.
     */
    private void searchPodcasts(String query)
    {
        if(this.podcastAdapter == null)
            this.podcastAdapter = new PodcastAdapter(this.podcasts, this, this.userId,false);

        // Lowercasing lets typed "Ra" become "ra", so the range from "ra" to "ra" plus the high
        // private-use character matches stored titles such as "radio" or "rain".
        String endQuery = query.toLowerCase();

        // prefix match: all titles between the query and the query followed by \uf8ff
        this.database.child("podcast").orderByChild("lcTitle").startAt(endQuery).endAt(endQuery + "\uf8ff")
                .addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                    {
                        // When nothing matches, only the message changes; the previous results
                        // stay in the list.
                        if(!dataSnapshot.exists())
                        {
                            searchMessage.setText(RadioSearchActivity.this.getString(
                                    R.string.was_not_found, query));
                        }
                        else
                        {
                            // The podcast adapter is set here because a chip switch may have left
                            // another adapter on the results view.
                            resultsRecycler.setAdapter(podcastAdapter);
                            searchMessage.setText(
                                    RadioSearchActivity.this.getString(
                                            R.string.found_int,
                                            (int)dataSnapshot.getChildrenCount()
                                    )
                            );

                            // A different query replaces the results. The removed range uses
                            // podcastIds.size() before that list is cleared, since it still holds
                            // the old item count.
                            if(!RadioSearchActivity.this.lastQuery.equals(query))
                            {
                                podcasts.clear();
                                podcastAdapter.notifyItemRangeRemoved(0, podcastIds.size());
                                podcastIds.clear();
                            }

                            for(DataSnapshot data : dataSnapshot.getChildren())
                            {
                                Podcast podcast = data.getValue(Podcast.class);
                                if(podcast != null)
                                {
                                    String key = data.getKey();
                                    podcast.setPid(key);

                                    // Keys already present are updated in place at their position
                                    // and new keys are appended. A repeated query therefore
                                    // refreshes rows, and rows that no longer match are not
                                    // removed.
                                    if(!podcastIds.contains(key))
                                    {
                                        podcastIds.add(key);
                                        podcasts.add(podcast);
                                        podcastAdapter.notifyItemInserted(podcastIds.size() - 1);
                                    } else
                                    {
                                        int position = podcastIds.indexOf(key);
                                        podcasts.set(position, podcast);
                                        podcastAdapter.notifyItemChanged(position);
                                    }
                                }
                            }
                        }
                        // lastQuery is set only when data arrives, so after a failed search the
                        // next identical query still clears old results.
                        progressBar.setVisibility(View.GONE);
                        lastQuery = query;
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError)
                    {
                        // On failure the database's error message replaces the searching text, and
                        // the results list is left unchanged.
                        progressBar.setVisibility(View.GONE);
                        searchMessage.setText(databaseError.getMessage());
                    }
                });
    }

    /**
     * Mirrors searchPodcasts but queries "Radio Stations", ordering by the nested path
     * info/lowCaseName and reading each station from its "info" child.
     */
    private void searchRadios(String query)
    {
        if(this.radioAdapter == null)
            this.radioAdapter = new RadioAdapter(this.radios);

        String endQuery = query.toLowerCase();

        // The same prefix range as the podcast search, applied to the lowercase station name.
        this.database.child("Radio Stations").orderByChild("info/lowCaseName").startAt(endQuery).endAt(endQuery + "\uf8ff")
                .addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {

                if(!dataSnapshot.exists())
                {
                    searchMessage.setText(RadioSearchActivity.this.getString(
                            R.string.was_not_found, query));
                }
                else
                {
                    resultsRecycler.setAdapter(radioAdapter);
                    searchMessage.setText(
                            RadioSearchActivity.this.getString(
                                    R.string.found_int,
                                    (int)dataSnapshot.getChildrenCount()
                            )
                    );

                    // Clears on a new query, counting the removed rows from radioIds before it is
                    // emptied.
                    if(!RadioSearchActivity.this.lastQuery.equals(query))
                    {
                        radios.clear();
                        radioAdapter.notifyItemRangeRemoved(0, radioIds.size());
                        radioIds.clear();
                    }

                    for(DataSnapshot data : dataSnapshot.getChildren())
                    {
                        ChatRadios currentRadio = data.child("info").getValue(ChatRadios.class);
                        if(currentRadio != null)
                        {
                            String key = data.getKey();
                            currentRadio.setRadio_ID(key);

                            // Existing keys are replaced in place and unseen keys are appended, so
                            // repeated searches merge into the list.
                            if(!radioIds.contains(key))
                            {
                                radioIds.add(key);
                                radios.add(currentRadio);
                                radioAdapter.notifyItemInserted(radioIds.size() - 1);
                            } else
                            {
                                int position = radioIds.indexOf(key);
                                radios.set(position, currentRadio);
                                radioAdapter.notifyItemChanged(position);
                            }
                        }
                    }
                }
                // Set on every delivered result, including an empty one, before hiding the
                // progress bar.
                RadioSearchActivity.this.lastQuery = query;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {
                progressBar.setVisibility(View.GONE);
                searchMessage.setText(databaseError.getMessage());
            }
        });
    }

    /**
     * When this screen is the only activity in its task, Back opens DrawerActivity with CLEAR_TOP
     * and finishes this screen instead of leaving the app. Otherwise normal Back handling applies.
     */
    @Override
    public void onBackPressed()
    {
        if(this.isTaskRoot())
        {
            Intent intent = new Intent(this,DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
        }
        else
        {
            super.onBackPressed();
        }
    }


    /**
     * Builds the screen; the setup order matters because setupChips reads searchType, chipGroup,
     * inputField and the database references.
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_radio_search);
        // Makes the window fill the parent in both directions, overriding any smaller size the
        // theme may set.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.readIntent();
        this.bindViews();
        this.initDatabase();
        this.setupChips();
        this.setupListeners();

    }

    /**
     * Each query is assigned together with its listener, so a non-null listener means its query is
     * set. Detaching stops database callbacks from reaching a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if(this.recentPodcastsListener != null)
            this.recentPodcastsQuery.removeEventListener(this.recentPodcastsListener);
        if(this.recentRadiosListener != null)
            this.recentRadiosQuery.removeEventListener(this.recentRadiosListener);
        super.onDestroy();
    }

    /**
     * Returns true only for the keyboard search action, which consumes the event. Any other action
     * returns false so the default editor handling still runs.
     */
    private boolean onEditorAction(TextView view, int i, KeyEvent keyEvent)
    {
        if(i == EditorInfo.IME_ACTION_SEARCH)
        {
            this.performSearch();
            return true;
        }
        return false;
    }


}
