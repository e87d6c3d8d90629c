/*
 * Shows one radio's weekly schedule as seven tabs, Monday to Sunday, each backed by a
 * DaySkdFragment given its day index. Each day index 0 to 6 has entries in four parallel lists:
 * its Skd items, their keys, a ScheduleAdapter over those items, and a loaded flag. A day is
 * fetched only the first time it is selected: subscribeDay listens to the children of
 * "radioSkd/<radioId>/<dayKey>", and each child key triggers a single read of "skd/<key>" that
 * appends the result. currentDay decides whether those results toggle the shared empty view. Each
 * query and its listener are stored in pairs and detached in onDestroy.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;
import adapters.ScheduleAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Skd;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import app.chat.ui.DaySkdFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.zenteno.com.chatmurcianys.interfaces.OnItemActionListener;

public class BCastSkd extends AppCompatActivity {
    /**
     * Index i holds day i's ScheduleAdapter, built in setupDays over dayItems.get(i);
     * getDayAdapter(i, true) returns it.
     */
    private List dayAdapters;
    private DatabaseReference radioRef;
    private String subtitle;
    private ViewPager viewPager;
    private LinearLayout emptyLayout;
    /**
     * Seven ArrayLists of Skd, index 0 being Monday; the adapters hold these same lists.
     */
    private ArrayList dayItems;
    /**
     * Per day, keys parallel to that day's entries in dayItems, used to find the index of a
     * removed child.
     */
    private ArrayList dayKeys;
    private ViewPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private String radioId;
    /**
     * One Boolean per day, set before subscribing, so selectDay subscribes each day at most once.
     */
    private ArrayList dayLoaded;
    /**
     * The day on screen; only its results change the empty view.
     */
    private int currentDay = 0;
    /**
     * dayListeners.get(j) was added to dayQueries.get(j); onDestroy relies on that pairing.
     */
    private final List<Query> dayQueries = new ArrayList<>();
    private final List<ChildEventListener> dayListeners = new ArrayList<>();

    private void readIntentExtras() {
        Intent intent = getIntent();
        subtitle = intent.getStringExtra("subtitle");
        radioId = intent.getStringExtra("radioId");
    }

    /**
     * key is the id of a schedule entry; i is the day that lists it. A node that does not exist
     * adds nothing, so the day keeps its current empty state.
     */
    private void loadDaySchedule(String key, int i) {
        FirebaseDatabase.getInstance().getReference().child("skd").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Skd skd = dataSnapshot.getValue(Skd.class);
                    ((ArrayList) dayItems.get(i)).add(skd);
                    ((ArrayList) dayKeys.get(i)).add(dataSnapshot.getKey());
                    ((ScheduleAdapter) dayAdapters.get(i)).notifyItemInserted(((ArrayList) dayItems.get(i)).size() - 1);
                    // Results for a day that is not showing update only its list; selectDay sets
                    // the empty view when that day is opened.
                    if (i == currentDay) {
                        setEmptyVisibility(View.GONE);
                    }
                }
            }
        });
    }

    // Monday is 0, Sunday is 6
    public static int todayIndex() {
        // Calendar.getInstance uses the device's default time zone and locale, so "today" is the
        // local day.
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Calendar.DAY_OF_WEEK runs from Sunday (1) to Saturday (7). So Sunday gives 6,
        // Monday (2) gives 0 and Saturday gives 5.
        int i = instance.get(Calendar.DAY_OF_WEEK);
        if (i == Calendar.SUNDAY) {
            return 6;
        }
        return i - 2;
    }

    /**
     * Both the tab listener and setupDays call this. The empty view is set from whatever the day
     * already holds, and later arrivals correct it through setEmptyVisibility.
     */
    private void selectDay(int i) {
        currentDay = i;
        // The empty view shows while the day has no entries and is gone otherwise.
        emptyLayout.setVisibility(((ArrayList) dayItems.get(i)).size() > 0 ? View.GONE : View.VISIBLE);
        if (!((Boolean) dayLoaded.get(i)).booleanValue()) {
            dayLoaded.set(i, Boolean.TRUE);
            subscribeDay(i);
        }
    }

    /**
     * Builds every per-day structure in the same loop, so index i in each list and pager page i
     * always mean the same day. Today's page is opened and subscribed directly, because the tab
     * listener is attached only afterwards.
     */
    private void setupDays() {
        dayAdapters = new ArrayList<>();
        dayLoaded = new ArrayList<>();
        dayItems = new ArrayList<>();
        dayKeys = new ArrayList<>();
        // Monday first, matching todayIndex and the day indexes.
        String[] dayNames = {getString(R.string.mon), getString(R.string.tue), getString(R.string.wed), getString(R.string.thu), getString(R.string.fri), getString(R.string.sat), getString(R.string.sun)};
        for (int i = 0; i < 7; i++) {
            dayItems.add(new ArrayList());
            dayKeys.add(new ArrayList());
            dayAdapters.add(getDayAdapter(i, false));
            dayLoaded.add(Boolean.FALSE);
            Fragment fragment = new DaySkdFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("day", i);
            fragment.setArguments(bundle);
            pagerAdapter.addFragment(fragment, dayNames[i]);
        }
        // The pager adapter gets the fragments only after all seven are added.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        int todayIndex = todayIndex();
        viewPager.setCurrentItem(todayIndex);
        selectDay(todayIndex);
        setupTabListener();
    }

    private void subscribeDay(int i) {
        String dayKey;
        // the key names start with Sunday, the tabs with Monday
        String[] dayKeyNames = AppUtils.dayKeyNames;
        // For example, i = 6 (Sunday) uses dayKeyNames[0], i = 0 (Monday) uses dayKeyNames[1]
        // and i = 5 (Saturday) uses dayKeyNames[6].
        if (i == 6) {
            dayKey = dayKeyNames[0];
        } else {
            dayKey = dayKeyNames[i + 1];
        }
        // orderByKey delivers existing children in key order, so each day's single reads start in
        // that order.
        Query query = radioRef.child(dayKey).orderByKey();
        ChildEventListener listener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String str) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String str) {
            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String str) {
                String key = dataSnapshot.getKey();
                if (key != null) {
                    loadDaySchedule(key, i);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String key = dataSnapshot.getKey();
                // Keys never loaded into the list, for example a "skd" node that did not exist,
                // are skipped.
                if (key != null && ((ArrayList) dayKeys.get(i)).contains(key)) {
                    int index = ((ArrayList) dayKeys.get(i)).indexOf(key);
                    ((ArrayList) dayKeys.get(i)).remove(index);
                    ((ArrayList) dayItems.get(i)).remove(index);
                    ((ScheduleAdapter) dayAdapters.get(i)).notifyItemRemoved(index);
                    // The empty view returns only when the emptied day is the one on screen.
                    if (currentDay == i && ((ArrayList) dayItems.get(i)).size() == 0) {
                        setEmptyVisibility(View.VISIBLE);
                    }
                }
            }
        });
        dayQueries.add(query);
        dayListeners.add(listener);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.bSkd_toolbar);
        // Without this toolbar view, no support action bar is set here.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            Objects.requireNonNull(supportActionBar);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindViews() {
        getSupportActionBar().setTitle(R.string.schedule);
        if (subtitle != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
        tabLayout = findViewById(R.id.bSkd_tlDays);
        viewPager = findViewById(R.id.bSkd_vpDays);
        // Created empty; setupDays fills it with the seven day fragments.
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        emptyLayout = findViewById(R.id.bSkd_llNone);
    }

    /**
     * With stored true, returns the stored adapter for day i. With stored false, builds a new
     * adapter that this method does not store.
     */
    public ScheduleAdapter getDayAdapter(int i, boolean stored) {
        if (stored) {
            return (ScheduleAdapter) dayAdapters.get(i);
        }
        // The adapter wraps the live list for day i, so appends to dayItems.get(i) appear after a
        // notify call. Click, edit and delete do nothing here.
        return new ScheduleAdapter((ArrayList) dayItems.get(i), this, true, new OnItemActionListener() {
            @Override
            public void onItemClick(int i, View view) {
            }

            @Override
            public void onEdit(int i, View view) {
            }

            @Override
            public void onDelete(int i, View view) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same task-root handling as the alert screen: back opens DrawerActivity instead of
        // leaving the app.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_bcast_skd);
        // Makes the window fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Order matters: the toolbar must exist before bindViews sets the title, the extras give
        // the subtitle and radioId, and setupDays needs both the views and radioRef.
        setupToolbar();
        readIntentExtras();
        bindViews();
        initRadioRef();
        setupDays();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Index j pairs each query with the listener added to it.
        for (int j = 0; j < dayQueries.size(); j++) {
            dayQueries.get(j).removeEventListener(dayListeners.get(j));
        }
        super.onDestroy();
    }

    private void initRadioRef() {
        // Schedule keys for this radio, grouped under one child per day name.
        radioRef = FirebaseDatabase.getInstance().getReference().child("radioSkd").child(radioId);
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int i = tab.getPosition();
                currentDay = i;
                selectDay(i);
                // selectDay already sets the empty view; this repeats it for days that are loaded.
                if (((Boolean) dayLoaded.get(i)).booleanValue()) {
                    if (((ArrayList) dayItems.get(i)).size() > 0) {
                        setEmptyVisibility(View.GONE);
                    } else {
                        setEmptyVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Takes a View visibility constant, VISIBLE or GONE.
     */
    public void setEmptyVisibility(int visibility) {
        emptyLayout.setVisibility(visibility);
    }
}
