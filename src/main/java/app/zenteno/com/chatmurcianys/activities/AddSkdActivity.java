/*
 * Runs a six-page wizard that builds a Skd for the radio given by radioId: start time, end time,
 * days, name, icon, then a summary page whose next press saves. Pages change only through the
 * buttons, and each step handler reads its fragment, stores the value in newSkd and advances only
 * when the input is valid. Saving reads the host name, uploads a newly picked icon if there is
 * one, then writes the skd record and the userSkd, groupSkd and per-day radioSkd entries, each
 * step started from the previous step's completion callback. When an existing Skd is passed in for
 * editing, its data is saved under a fresh key, and the old key's entries, record and replaced
 * icon are removed afterwards.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.ScheduleAdapter;
import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Skd;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import app.chat.ui.BCastNameFragment;
import fragments.DaySkdFragment;
import app.chat.ui.PodcastIconFragment;
import app.chat.ui.StartSkdFragment;
import app.chat.ui.VerifySkdFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class AddSkdActivity extends AppCompatActivity {

    /**
     * Argument key telling a StartSkdFragment whether it sets the end time (true) or the start
     * time (false).
     */
    public static String KEY_IS_END = "isEnd";



    /** Currently selected page position on view pager */
    private int currentPage = 0;
    /** Skd content fragments */
    private StartSkdFragment startTimeFragment, endTimeFragment;
    private DaySkdFragment dayFragment;
    private BCastNameFragment nameFragment;
    private PodcastIconFragment iconFragment;
    private VerifySkdFragment summaryFragment;

    private ViewPager viewPager;
    private DotsIndicator dotsIndicator;
    private Button backButton, nextButton;
    private LinearLayout progressLayout;
    private TextView messageView;

    private ViewPagerAdapter pagerAdapter;

    /** New Skd */
    private Skd newSkd;
    /** Retrieved Skd for editing */
    private Skd editedSkd;
    /** Uri of selected icon */
    private Uri selectedIconUri;
    /** ID (uid) of logged in user */
    private String userId;
    /**
     * Used as a path segment in every index ref, so it has to arrive with the intent.
     */
    private String radioId;

    /** Skd database ref */
    private DatabaseReference skdRef;
    /** UserSkd database ref */
    private DatabaseReference userSkdRef;
    /** Skd database id */
    private String skdKey;

    /**
     * radioSkdRef holds entries keyed by day character and then by skd key, while groupSkdRef
     * holds one entry per skd key with the start timestamp as its value.
     */
    private DatabaseReference radioSkdRef, groupSkdRef;

    /** Called on next button press, when on text input field */
    private void onNameStepDone() {
        // A null name means the fragment rejected the input, so the pager stays on this page.
        String name = nameFragment.getTrimmedName();

        if (name == null) return;

        newSkd.setName(name);

        //Next page
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1,true);
    }

    /** Called on next button press, when on day selection step */
    private void onDayStepDone() {
        String day = dayFragment.getDays();

        // Each character of the day string is later used as its own day key, so an empty string
        // means no day was chosen and the step does not advance.
        if (day == null || day.isEmpty()) return;

        newSkd.setDay(day);

        //Next page
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1,true);
    }

    /** Called on next button press, when on select icon step */
    private void onIconStepDone() {
        // validateIcon gives null when there is no new image; in edit mode a stored icon URL still
        // lets the step pass.
        selectedIconUri = iconFragment.validateIcon();

        //If nothing is selected or saved
        if (selectedIconUri == null) {
            if (editedSkd == null || editedSkd.getIcon() == null) {
                return;
            }
        }

        //Next page
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        // The summary page is refreshed here because it shows the values gathered by all the
        // earlier steps.
        updatePreview();
    }

    /**
     * Returning true consumes every touch, so the pager never sees a drag and cannot skip a step
     * that has not been validated.
     */
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        //Disable horizontal swipe
        return true;
    }

    /** Called on next button press for the current page */
    private void onStepNext(int position) {
        // The positions follow the order in which setupPager adds the fragments; position 5 is the
        // summary page, where next starts the save chain.
        switch (position) {
            case 0:
                onTimeSet(true);
                break;
            case 1:
                onTimeSet(false);
                break;
            case 2:
                onDayStepDone();
                break;
            case 3:
                onNameStepDone();
                break;
            case 4:
                onIconStepDone();
                break;
            case 5:
                loadHostAndSave();
        }
    }

    /** Called when time changed, isStart indicates if start or end time is set */
    private void onTimeSet(boolean isStart) {
        //Get time value from correct fragment
        String[] time = (isStart ? startTimeFragment : endTimeFragment).getTimes();

        // A null result leaves the page unchanged. Otherwise indexes 0 and 1 are stored as
        // strings, and indexes 2 and 3 are parsed as the hour and minute.
        if (time == null) return;

        // The Calendar starts at the current date and time and only the hour and minute change.
        // For example, 14 and 30 give today at 14:30 with the current seconds, stored as epoch
        // milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[2]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[3]));

        //Get timezone
        TimeZone tz = TimeZone.getDefault();
        calendar.setTimeZone(tz);
        // The short zone name reflects whether daylight time is in effect now, not at the chosen
        // time.
        boolean isDst = tz.inDaylightTime(new Date());
        newSkd.setTz(tz.getDisplayName(isDst, TimeZone.SHORT));

        if (isStart) {
            newSkd.setStart(time[0]);
            newSkd.setMStart(time[1]);
            newSkd.setStDate(calendar.getTimeInMillis());
        } else {
            newSkd.setEnd(time[0]);
            newSkd.setMEnd(time[1]);
            newSkd.setEnDate(calendar.getTimeInMillis());
        }

        //Next page
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1,true);
        //make back button visible
        backButton.setVisibility(View.VISIBLE);
    }

    /** Removes the previous entries of the edited Skd */

    private void updateSkd() {
        // Edit flow, run after the new entry is saved under a fresh key: remove the old userSkd
        // and groupSkd entries, then the old day entries, then the old skd record.
        progressLayout.setVisibility(View.VISIBLE);
        // The progress view stays visible through the whole removal chain; showError hides it at
        // the end.
        messageView.setText(getString(R.string.updating_info));

        // onSuccessTask starts the groupSkd removal only if the userSkd removal succeeded, so the
        // complete listener receives either the first failure or the second removal's result.
        userSkdRef.child(skdKey).removeValue()
                .onSuccessTask(unused -> groupSkdRef.child(skdKey).removeValue())
                .addOnCompleteListener(task1-> rewriteDayEntries(task1));
    }

    /** Read arguments sent from parent activity */
    private void readIntentExtras() {
        Intent extras = getIntent();
        radioId = extras.getStringExtra("radioId");
        userId = extras.getStringExtra("userId");

        //No user id passed
        if (userId == null){
            // The rest of this method still runs; onCreate stops once it returns.
            AppUtils.requireLogin(this);
        }

        // The subtitle and edit title both use the action bar from setupToolbar, so that method
        // must run before this one.
        String subtitle = extras.getStringExtra("subtitle");

        if (subtitle != null) {
            ActionBar ab = getSupportActionBar();
            Objects.requireNonNull(ab);
            ab.setSubtitle(subtitle);
        }

        //Check if existing Skd for editing
        if (extras.hasExtra("skd")) {
            // Edit mode: skdKey is the old record's key, and setFragmentArguments and
            // writeRadioSkd treat a non-null skdKey as editing.
            editedSkd = extras.getParcelableExtra("skd");
            skdKey = extras.getStringExtra("key");

            ActionBar ab = getSupportActionBar();
            Objects.requireNonNull(ab);
            ab.setTitle(getString(R.string.edit_skd));
        }
    }

    /**
     * Must follow readIntentExtras, since userId and radioId are path segments of three of these
     * refs.
     */
    private void initDatabaseRefs() {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        skdRef = db.getReference().child("skd");
        userSkdRef = db.getReference().child("userSkd").child(userId).child(radioId);
        radioSkdRef = db.getReference().child("radioSkd").child(radioId);
        groupSkdRef = db.getReference().child("groupSkd").child(radioId);
    }

    private void updatePreview() {
        //Set correct days
        String days = ScheduleAdapter.formatDays(newSkd.getDay(), this);

        // Joins the stored start and end strings with " - " for the summary.
        String time = newSkd.getStart() + " - " + newSkd.getEnd();

        //Update with chosen name and icon
        summaryFragment.showDetails(newSkd.getName(), time, days, selectedIconUri,
                editedSkd == null || editedSkd.getIcon() == null? "" : editedSkd.getIcon());

        // On the summary page the next button becomes the add button; the back handler restores
        // its label.
        nextButton.setText(getString(R.string.add_skd));
    }

    /**
     * Fragments are added in step order, which fixes the positions that onStepNext switches on.
     * Each setFragmentArguments call must follow the creation of its fragment because it writes to
     * that field.
     */
    private void setupPager() {
        //Create an empty skd
        newSkd = new Skd();

        //Create skd step fragments

        //Skd start time
        startTimeFragment = new StartSkdFragment();
        setFragmentArguments(1);
        pagerAdapter.addFragment(startTimeFragment, "");

        //Skd end time
        endTimeFragment = new StartSkdFragment();
        setFragmentArguments(2);
        pagerAdapter.addFragment(endTimeFragment, "");

        //Skd day
        dayFragment = new DaySkdFragment();
        setFragmentArguments(3);
        pagerAdapter.addFragment(dayFragment, "");

        //Skd name
        nameFragment = new BCastNameFragment();
        setFragmentArguments(4);
        pagerAdapter.addFragment(nameFragment, "");

        //Icon
        iconFragment = new PodcastIconFragment();
        setFragmentArguments(5);
        pagerAdapter.addFragment(iconFragment, "");

        //Summary
        summaryFragment = new VerifySkdFragment();
        pagerAdapter.addFragment(summaryFragment, "");

        //Set adapter
        viewPager.setAdapter(pagerAdapter);

        //Update dots indicator
        dotsIndicator.setViewPager(viewPager);
        // The dots only show progress; tapping them cannot move the pager.
        dotsIndicator.setDotsClickable(false);

        //Disable horizontal viewPager swipe
        viewPager.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));
    }

    private void setupButtons() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page decides which step handler validates the input and advances.
                onStepNext(viewPager.getCurrentItem());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to previous page
                currentPage = viewPager.getCurrentItem();
                // The pre-decrement moves to the previous page and keeps currentPage at the new
                // position. For example, leaving the summary at 5 gives 4, which restores the next
                // label below.
                viewPager.setCurrentItem(--currentPage,true);

                //Hide back button on the first page
                if (currentPage == 0) {
                    backButton.setVisibility(View.GONE);
                }

                //Restore next button text when leaving the summary page
                if (currentPage == 4) {
                    nextButton.setText(getString(R.string.next));
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.addSkd_toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            Objects.requireNonNull(ab);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The pager adapter is created here, so setupPager must run after bindViews.
     */
    private void bindViews() {
        viewPager = findViewById(R.id.addSkd_vpContent);
        dotsIndicator = findViewById(R.id.addSkd_dots);
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        backButton = findViewById(R.id.addSkd_btnBack);
        nextButton = findViewById(R.id.addSkd_btnNext);
        progressLayout = findViewById(R.id.addSkd_llProgress);
        messageView = findViewById(R.id.addSkd_tvMsg);
    }

    /**
     * showError also hides the progress view, so it shows the success toast as well.
     */
    private void onSkdSaved(Task<Void> task) {
        showError(getString(R.string.success_skd_added));
        goBack();
    }

    /**
     * Last step of the edit flow, run after the old skd record is removed. A new icon replaces the
     * file stored under the old key, so that file is deleted, and the success message follows the
     * deletion whatever its result.
     */
    private void onSkdRecordSaved(Task<Void> task) {

        if (task.isSuccessful()) {
            if (selectedIconUri == null) {
                // The new record still uses the stored icon, so its file is kept.
                onSkdSaved(task);
            } else {
                FirebaseStorage.getInstance().getReference().child("skd").child(skdKey).child("icon").delete()
                        .addOnCompleteListener(task1 -> onSkdSaved(task1));
            }
        } else {
            showError(getString(R.string.error_message));
        }
    }

    /**
     * counter is shared by all the day removals started in rewriteDayEntries and counts down on
     * every completion; the old skd record is removed when the count reaches zero on a successful
     * task.
     */
    private void onDayEntryWritten(int[] counter, Task<Void> task) {

        //Keep count of all saved
        counter[0]--;

        if (!task.isSuccessful()) {
            showError(getString(R.string.error_message));
        } else if (counter[0] == 0) {
            FirebaseDatabase.getInstance().getReference().child("skd").child(skdKey).removeValue()
                    .addOnCompleteListener(task1 -> onSkdRecordSaved(task1));
        }
    }

    /**
     * Runs after the old userSkd and groupSkd entries are removed, and deletes the old key under
     * each day of the edited Skd, whose days can differ from the new ones.
     */
    private void rewriteDayEntries(Task<Void> task) {
        if (task.isSuccessful()) {
            //Remove skd from radio day references
            FirebaseDatabase db = FirebaseDatabase.getInstance();
            DatabaseReference radioDaysRef = db.getReference().child("radioSkd").child(radioId);

            //Save string digit separately
            String days = editedSkd.getDay();
            //Counter to keep track how many nodes have been removed
            final int[] counter = new int[1];
            // For example, days "246" set the counter to 3 and start three removals under the keys
            // 2, 4 and 6.
            counter[0] = days.length();

            for (int i = 0; i < days.length(); i++) {
                String day = String.valueOf(days.charAt(i));

                radioDaysRef.child(day).child(skdKey).removeValue()
                        .addOnCompleteListener(task1 -> onDayEntryWritten(counter, task1));
            }
        } else {
            showError(getString(R.string.error_message));
        }
    }

    /** Set arguments for the step fragment at the given position */
    private void setFragmentArguments(int fragmentPosition) {
        // Both time steps always get KEY_IS_END so each fragment knows its role; the other steps
        // get arguments only in edit mode, to prefill the stored value.
        final Bundle args = new Bundle();

        switch (fragmentPosition) {
            case 1:
                args.putBoolean(KEY_IS_END, false);
                if (skdKey != null && editedSkd != null)
                    args.putString("data", editedSkd.getStart());
                startTimeFragment.setArguments(args);
                break;
            case 2:
                args.putBoolean(KEY_IS_END, true);
                if (skdKey != null && editedSkd != null)
                    args.putString("data", editedSkd.getEnd());
                endTimeFragment.setArguments(args);
                break;
            case 3:
                if (skdKey != null && editedSkd != null) {
                    args.putString("data", editedSkd.getDay());
                    dayFragment.setArguments(args);
                }
                break;
            case 4:
                if (skdKey != null && editedSkd != null) {
                    args.putString("data", editedSkd.getName());
                    nameFragment.setArguments(args);
                }
                break;
            case 5:
                if (skdKey != null && editedSkd != null) {
                    args.putString("data", editedSkd.getIcon());
                    iconFragment.setArguments(args);
                }
                break;
        }
    }

    private void showError(String message) {
        progressLayout.setVisibility(View.GONE);
        Toast.makeText(this , message, Toast.LENGTH_LONG).show();
    }

    /**
     * Entry point of the save chain from the summary page. push creates the new key locally before
     * any write happens, and the host name is read once from the user's info node.
     */
    private void loadHostAndSave() {
        progressLayout.setVisibility(View.VISIBLE);

        newSkd.setUid(userId);
        newSkd.setDate(new Date().getTime());

        //New skd key
        final String key = skdRef.push().getKey();

        FirebaseDatabase db = FirebaseDatabase.getInstance();

        //Listen host info
        DatabaseReference ref = db.getReference().child("Users").child(userId).child("info");

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    User user = dataSnapshot.getValue(User.class);

                    if (user != null) {
                        newSkd.setHost(user.getName());

                        // A newly picked icon is uploaded first and its download URL becomes the
                        // icon. Otherwise the first one present of the edited icon, getDjImage and
                        // getProfile_Image is used; for example, a new Skd by a user with only a
                        // profile image gets that image.
                        if (selectedIconUri != null) {
                            //If there is newly selected icon upload it
                            uploadIcon(key);
                        } else {
                            //If no new icon is uploaded use old one if it exists

                            String imageUrl = null;

                            //If this is updating skd
                            if (editedSkd != null && editedSkd.getIcon() != null) {
                                imageUrl = editedSkd.getIcon();
                            } else if (user.getDjImage() != null) {
                                imageUrl = user.getDjImage();
                            } else if (user.getProfile_Image() != null) {
                                imageUrl = user.getProfile_Image();
                            }

                            if (imageUrl != null) {
                                //Write default image
                                newSkd.setIcon(imageUrl);
                                //Write skd record
                                uploadSkdRecord(key);
                            } else {
                                //If neither icon nor images available, profile or dj image
                                showError(getString(R.string.error_img));
                            }
                        }
                    } else {
                        //User not found
                        showError(getString(R.string.error_name_missing));
                    }
                } else {
                    //Data not found
                    showError(getString(R.string.error_name_missing));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                showError(getString(R.string.error_message));
            }
        });
    }

    /**
     * Writes one radioSkd entry per day character, each holding the MStart string, all in
     * parallel. The completion that brings the counter to zero with a successful task goes on to
     * updateSkd when editing, or to the success message otherwise.
     */
    private void writeRadioSkd(String key) {

        //First also create skd under radio day references
        String day = newSkd.getDay();

        //Counter to keep track how many nodes have been written
        final int[] counter = new int[1];
        counter[0] = day.length();

        //Create db sked entry under radio dayofweek/key
        newSkd.setDate(new Date().getTime());

        for (int i = 0; i < day.length(); i++) {
            String dayOfWeek = String.valueOf(day.charAt(i));

            radioSkdRef.child(dayOfWeek).child(key).setValue(newSkd.getMStart()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    //Keep count of all saved
                    counter[0]--;

                    if (!task.isSuccessful()) {
                        //If there was an error

                        showError(getString(R.string.error_message));
                    } else if (counter[0] == 0) {
                        //if all days have been added

                        //Update if editing, show success and go back otherwise
                        if (skdKey != null) {
                            // The new key is fully written at this point, so the old key's entries
                            // can be removed.
                            updateSkd();
                        } else {
                            showError(getString(R.string.success_skd_added));
                            goBack();
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the whole Skd under skd/key; on success the chain continues with the userSkd entry.
     */
    private void uploadSkdRecord(final String key) {
        //Update progress view
        messageView.setText(getString(R.string.uploading_skd));

        //Upload record
        skdRef.child(key).setValue(newSkd).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    //all success
                    writeUserSkd(key);
                } else {
                    //failed
                    showError(getString(R.string.error_message));
                }
            }
        });
    }

    /**
     * Puts the picked file at skd/key/icon in storage, then asks for its download URL and saves
     * that as the icon before writing the record.
     */
    private void uploadIcon(final String key) {
        messageView.setText(getString(R.string.uploading_image));

        //Upload edited icon
        final StorageReference ref = FirebaseStorage.getInstance().getReference()
                .child("skd").child(key).child("icon");

        ref.putFile(selectedIconUri).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                //Calculate progress %
                double progress = (100 * (double)taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                // For example, 512 of 2048 bytes gives 25.0, shown as the uploading text followed
                // by "25%".
                String message = getString(R.string.uploading_image) + (int)progress + "%";
                messageView.setText(message);
            }
        }).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (!task.isSuccessful()) {
                    return null;
                }

                //Get download URL for this uploaded icon
                return ref.getDownloadUrl();
            }
        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                newSkd.setIcon(uri.toString());
                //Write skd object with nested logo download url
                uploadSkdRecord(key);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                showError(getString(R.string.error_message));
            }
        });
    }

    private void writeUserSkd(final String key) {

        // The entry under userSkd/userId/radioId/key holds only the MStart string.
        userSkdRef.child(key).setValue(newSkd.getMStart()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    writeGroupSkd(key);
                } else {
                    //failed
                    showError(getString(R.string.error_message));
                }
            }
        });
    }

    private void goBack() {
        onBackPressed();
    }

    private void writeGroupSkd(final String key) {

        // The entry under groupSkd/radioId/key holds the start timestamp set in onTimeSet.
        groupSkdRef.child(key).setValue(newSkd.getStDate()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    writeRadioSkd(key);
                } else {
                    //failed
                    showError(getString(R.string.error_message));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        //If there is no more activities in stack
        if (isTaskRoot()) {
            Intent upIntent = new Intent(this, DrawerActivity.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_skd);
        // Stretches the window to full width and height, whatever window size the theme gives it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setupToolbar();

        readIntentExtras();
        // With no user id, requireLogin has already been called, so the rest of the setup is
        // skipped and the views stay unbound.
        if (userId == null) return;
        bindViews();
        initDatabaseRefs();
        setupPager();
        setupButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return true;
    }
}
