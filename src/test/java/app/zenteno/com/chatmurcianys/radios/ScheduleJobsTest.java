/*
 * Covers the broadcast schedule screens: the weekly view, the DJ's configuration and request
 * rules, the add-or-edit show wizard and the admin's delete. dailyShow stores one show under skd
 * plus its copies in radioSkd (one entry per day letter), userSkd and groupSkd, and the tests
 * check that edits and deletes keep all four in step. Wizard tests move through pages with next,
 * which clicks and idles, and find field views on the ViewPager's pages. Dialog tests take the
 * latest shown dialog after each click that opens one.
 */
package app.zenteno.com.chatmurcianys.radios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddSkdActivity;
import app.zenteno.com.chatmurcianys.activities.AdminSkdConfig;
import app.zenteno.com.chatmurcianys.activities.BCastSkd;
import app.zenteno.com.chatmurcianys.activities.BcastConfigActivity;
import app.zenteno.com.chatmurcianys.classes.Skd;

public class ScheduleJobsTest extends AppTestBase {

    /**
     * Day letters in checkbox order, m first and u last; a show's day field holds the letters it
     * runs on, so this string is every day. The wizard test unticks boxes 1 to 5 and gets "mu".
     */
    private static final String DAYS = "mtwrfsu";

    /** A daily show k1 of DJ u1 on radio r1, stored in every index the app keeps. */
    private static void dailyShow() {
        put("skd/k1/name", "Morning show");
        put("skd/k1/day", DAYS);
        put("skd/k1/start", "07:00 AM");
        put("skd/k1/end", "09:00 AM");
        put("skd/k1/uid", "u1");
        // Seven radioSkd entries for k1, one under each day letter, each holding the start time.
        for (char day : DAYS.toCharArray()) put("radioSkd/r1/" + day + "/k1", "07:00");
        put("userSkd/u1/r1/k1", "07:00");
        // groupSkd only marks that k1 belongs to r1, with the value 1.
        put("groupSkd/r1/k1", 1L);
        put("Users/u1/info/name", "Dj Ann");
    }

    /** Job 62: today's page of the weekly schedule lists the show. */
    @Test
    public void weeklyScheduleListsShowToday() {
        dailyShow();
        // the player tab's openSkdActivity
        BCastSkd activity = launch(BCastSkd.class, new Intent(context, BCastSkd.class)
                .putExtra("subtitle", "Rock").putExtra("radioId", "r1"));
        // The none panel is hidden, so the screen found at least one show.
        assertEquals(View.GONE, activity.findViewById(R.id.bSkd_llNone).getVisibility());
        ViewPager days = activity.findViewById(R.id.bSkd_vpDays);
        // Measures the pager at exactly 1000 by 1500 and lays it out, so its pages get sizes
        // before their texts are read.
        days.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        days.layout(0, 0, 1000, 1500);
        assertTrue(texts(days).contains("Morning show"));
    }

    /** Job 63: the DJ sees his shows and saves his song-request rules. */
    @Test
    public void djSavesRequestRules() {
        dailyShow();
        // ChatPetitionsFragment's settings button
        BcastConfigActivity activity = launch(BcastConfigActivity.class, new Intent(context, BcastConfigActivity.class)
                .putExtra("radioId", "r1").putExtra("userId", "u1").putExtra("subtitle", "Rock"));
        // One show of u1 on r1 is listed.
        assertEquals(1, laidOut(activity.findViewById(R.id.bConfig_rvSkd)).getAdapter().getItemCount());
        activity.findViewById(R.id.bConfig_btnBcastRules).performClick();
        idle();
        // The request-rules dialog opened by the button.
        Dialog rules = ShadowDialog.getLatestDialog();
        ((EditText) rules.findViewById(R.id.petSet_etMaxRequest)).setText("3");
        rules.findViewById(R.id.petSet_btnSave).performClick();
        idle();
        // The stored max is read as any Number and compared as a long; the typed "3" becomes 3.
        assertEquals(3L, ((Number) readMap("config_pet/r1/u1").get("max")).longValue());
    }

    /** Requests blocked with the switch stay blocked when the rules are opened again and saved. */
    @Test
    public void blockedRequestsStayBlockedAfterReopening() {
        dailyShow();
        BcastConfigActivity activity = launch(BcastConfigActivity.class, new Intent(context, BcastConfigActivity.class)
                .putExtra("radioId", "r1").putExtra("userId", "u1").putExtra("subtitle", "Rock"));
        activity.findViewById(R.id.bConfig_btnBcastRules).performClick();
        idle();
        Dialog rules = ShadowDialog.getLatestDialog();
        ((CompoundButton) rules.findViewById(R.id.petSet_swAllowPet)).setChecked(false);
        // The switch was turned off; the dialog is then closed without saving.
        idle();
        rules.findViewById(R.id.petSet_btnClose).performClick();
        idle();
        activity.findViewById(R.id.bConfig_btnBcastRules).performClick();
        idle();
        rules = ShadowDialog.getLatestDialog();
        // On reopening, the switch is still off, so closing kept the choice.
        assertFalse(((CompoundButton) rules.findViewById(R.id.petSet_swAllowPet)).isChecked());
        rules.findViewById(R.id.petSet_btnSave).performClick();
        idle();
        // Saving after reopening stores allow as false.
        assertEquals(false, read("config_pet/r1/u1/allow"));
    }

    /** The wizard for a new show of DJ u1 on radio r1. */
    private AddSkdActivity newShow() {
        // Without key or skd extras, the wizard opens for a new show.
        put("Users/u1/info/name", "Dj Ann");
        return launch(AddSkdActivity.class, new Intent(context, AddSkdActivity.class)
                .putExtra("radioId", "r1").putExtra("userId", "u1").putExtra("subtitle", "Rock"));
    }

    /**
     * Clicks next and idles so the page change and its checks finish before the caller reads the
     * pager.
     */
    private static void next(AddSkdActivity activity) {
        ((Button) activity.findViewById(R.id.addSkd_btnNext)).performClick();
        idle();
    }

    /** Job 64: editing a show's days through the wizard moves it in every index; its stored icon stays. */
    @Test
    public void wizardMovesShowToNewDays() throws Exception {
        dailyShow();
        // the icon an earlier save of the wizard uploaded for k1
        StorageReference icon = FirebaseStorage.getInstance().getReference().child("skd/k1/icon");
        // picture writes an image into the cache file; continueWithTask chains the upload with
        // fetching the download URL.
        Task<Uri> iconUrl = icon.putFile(Uri.fromFile(picture(new File(context.getCacheDir(), "icon.jpg"))))
                .continueWithTask(task -> icon.getDownloadUrl());
        // Idles so the upload and URL tasks complete before getResult is called.
        idle();
        Skd show = new Skd();
        show.setName("Morning show");
        show.setDay(DAYS);
        show.setStart("07:00 AM");
        show.setEnd("09:00 AM");
        // The show passed to the wizard carries the stored icon's download URL.
        show.setIcon(iconUrl.getResult().toString());
        // BcastConfigActivity.openEditSkd
        AddSkdActivity activity = launch(AddSkdActivity.class, new Intent(context, AddSkdActivity.class)
                .putExtra("radioId", "r1").putExtra("userId", "u1").putExtra("subtitle", "Rock")
                .putExtra("key", "k1").putExtra("skd", show));
        // The key and skd extras open the wizard on the existing show k1.
        ViewPager pages = activity.findViewById(R.id.addSkd_vpContent);
        next(activity);
        // Two steps forward reach the days page.
        next(activity);
        LinearLayout days = pages.findViewById(R.id.daysSkd_llDaysParent);
        // Unticks boxes 1 to 5 and leaves 0 and 6, so the days become "mu".
        for (int i = 1; i < 6; i++) ((CheckBox) days.getChildAt(i)).setChecked(false);
        // Four more steps pass the remaining pages and the save.
        for (int i = 0; i < 4; i++) next(activity);
        Map<String, Object> shows = readMap("skd");
        // Exactly one show under skd, so the edit replaced k1 instead of adding another; its key
        // is read from the map.
        assertEquals(1, shows.size());
        String key = shows.keySet().iterator().next();
        assertEquals("mu", ((Map<?, ?>) shows.get(key)).get("day"));
        // radioSkd/r1 now holds only the two day nodes m and u.
        assertEquals(2, readMap("radioSkd/r1").size());
        assertTrue(readMap("radioSkd/r1/m").containsKey(key));
        assertTrue(readMap("userSkd/u1/r1").containsKey(key));
        assertEquals(1, readMap("groupSkd/r1").size());
        // groupSkd still holds just this show, under its current key.
        assertTrue(readMap("groupSkd/r1").containsKey(key));
        // no new icon was picked, so the show keeps the stored one
        assertEquals(iconUrl.getResult().toString(), ((Map<?, ?>) shows.get(key)).get("icon"));
        // The stored icon file must still have a download URL after the save.
        Task<Uri> stillThere = icon.getDownloadUrl();
        idle();
        assertTrue(stillThere.isSuccessful());
        assertTrue(activity.isFinishing());
    }

    /** A new show without an icon can't pass the icon step. */
    @Test
    public void newShowNeedsIcon() {
        AddSkdActivity activity = newShow();
        ViewPager pages = activity.findViewById(R.id.addSkd_vpContent);
        ((EditText) pages.findViewById(R.id.startSkd_etHour)).setText("7");
        ((EditText) pages.findViewById(R.id.startSkd_etMin)).setText("5");
        // Start time 7:05 is typed on the first page before moving on.
        next(activity);
        // The end page reuses the start page's field ids; child 1 is the fallback page.
        View end = pages.getChildAt(1);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Pager children need not be in page order, so the last child after index 0 that holds
            // the hour field is taken as the end page.
            if (i > 0 && pages.getChildAt(i).findViewById(R.id.startSkd_etHour) != null) end = pages.getChildAt(i);
        }
        ((EditText) end.findViewById(R.id.startSkd_etHour)).setText("9");
        ((EditText) end.findViewById(R.id.startSkd_etMin)).setText("30");
        next(activity);
        ((CheckBox) ((LinearLayout) pages.findViewById(R.id.daysSkd_llDaysParent)).getChildAt(0)).setChecked(true);
        // The first day box, m, was ticked before this step.
        next(activity);
        ((EditText) pages.findViewById(R.id.bCastName_etName)).setText("Show");
        next(activity);
        // Page 4 is the icon step; with no icon picked, the next click is refused and the page
        // stays 4.
        assertEquals(4, pages.getCurrentItem());
        next(activity);
        assertEquals(4, pages.getCurrentItem());
        // Nothing was written under skd.
        assertNull(read("skd"));
    }

    /** A lone zero in the minutes leaves a lone zero typed next in the hour waiting for its second digit. */
    @Test
    public void zeroInMinutesKeepsHourZeroPending() {
        AddSkdActivity activity = newShow();
        ViewPager pages = activity.findViewById(R.id.addSkd_vpContent);
        EditText hour = pages.findViewById(R.id.startSkd_etHour);
        ((EditText) pages.findViewById(R.id.startSkd_etMin)).setText("0");
        // The minute field holds a lone "0" before the hour gets its own lone "0".
        hour.setText("0");
        // The hour keeps the single typed zero instead of having it changed.
        assertEquals("0", hour.getText().toString());
        hour.setText("07");
        // The second digit then completes it as "07".
        assertEquals("07", hour.getText().toString());
    }

    /** Job 65: an admin deletes a group's show from every index. */
    @Test
    public void adminDeletesShowEverywhere() {
        dailyShow();
        AdminSkdConfig activity = launch(AdminSkdConfig.class, new Intent(context, AdminSkdConfig.class)
                .putExtra("groupId", "r1").putExtra("userId", "u1"));
        // Clicks delete on the first row of the admin list; k1 is the only show.
        laidOut(activity.findViewById(R.id.adminSkdConfig_rvSkd)).getChildAt(0).findViewById(R.id.skdLst_ibDelete).performClick();
        idle();
        // The blue button of the confirmation dialog confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.alertTutor_btnBlue).performClick();
        idle();
        assertNull(read("skd/k1"));
        // radioSkd/r1 and userSkd/u1 go entirely, since k1 was their only show.
        assertNull(read("radioSkd/r1"));
        assertNull(read("userSkd/u1"));
        assertNull(read("groupSkd/r1"));
    }
}
