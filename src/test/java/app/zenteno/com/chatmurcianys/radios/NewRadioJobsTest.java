/*
 * Drives the new-radio form and the screen listing my radios and podcasts under Robolectric. Data
 * is seeded with put and checked with read. Each test signs in, seeds the paths the screen reads,
 * launches the activity, then clicks and idles before asserting, because click handlers and
 * listeners only finish once the main looper runs. newRadio and fill work as a pair: newRadio
 * signs in and opens the form, and fill types every field and presses create. Refusal tests assert
 * on what was not written or started, so a refused request must leave no service start and no data
 * behind.
 */
package app.zenteno.com.chatmurcianys.radios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.EditRadioActivity;
import app.zenteno.com.chatmurcianys.activities.MyGroupsActivity;
import app.zenteno.com.chatmurcianys.activities.NewRadioActivity;
import app.zenteno.com.chatmurcianys.activities.SubsActivity;

public class NewRadioJobsTest extends AppTestBase {

    /**
     * Id of the signed-in user, set by newRadio or by a test's own signIn and reused in the paths
     * the assertions read; it stays null until one of those runs.
     */
    private String me;

    private NewRadioActivity newRadio() {
        // Signs in before launching, because the form and the paths checked later depend on this
        // user's id.
        me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        // AddGroupActivity's radio button
        return launch(NewRadioActivity.class, new Intent(context, NewRadioActivity.class));
    }

    /**
     * Fills every field; admin name, description, password and email are fixed, so only name and
     * stream vary between tests. The spinner is set to its second entry, index 1.
     */
    private static void fill(Activity activity, String name, String stream) {
        ((EditText) activity.findViewById(R.id.new_radio_activity_txtAdminName)).setText("Ann");
        ((EditText) activity.findViewById(R.id.new_radio_activity_txtRadioName)).setText(name);
        ((EditText) activity.findViewById(R.id.new_radio_activity_txtRadioDescription)).setText("Hits");
        ((EditText) activity.findViewById(R.id.new_radio_activity_txtRadioStream)).setText(stream);
        ((EditText) activity.findViewById(R.id.new_radio_activity_txtAdminPassword)).setText("pw123456");
        ((EditText) activity.findViewById(R.id.newRadio_etEmail)).setText("ann@x.example");
        ((Spinner) activity.findViewById(R.id.newRadio_spinner)).setSelection(1);
        // Lets queued UI work settle so the button sees the typed fields and the spinner choice
        // when it is clicked.
        idle();
        activity.findViewById(R.id.new_radio_activity_btnCreateRadio).performClick();
        // This second idle lets the click's checks and writes run before the caller asserts.
        idle();
    }

    /** Job 50: a new radio waits for verification and is listed among my radios. */
    @Test
    public void newRadioWaitsForVerification() {
        fill(newRadio(), "Rock One", "http://stream.example/1");
        // Runs the services that the create click started; the submission under verify/radio is
        // expected only after they run.
        runStartedServices();
        // Advances the looper a further 500 ms so delayed work from those services lands before
        // reading.
        idleFor(500);
        Map<String, Object> pending = readMap("verify/radio");
        // Exactly one pending entry is expected; a double submission would make the count 2.
        assertEquals(1, pending.size());
        // The pending radio's key is generated, so it is taken from the only entry rather than
        // assumed.
        String id = pending.keySet().iterator().next();
        assertEquals("Rock One", read("verify/radio/" + id + "/info/radio_Name"));
        // The same generated id must also appear under the user's My_Radios, tying the pending
        // entry to its owner.
        assertTrue(readMap("Users/" + me + "/My_Radios").containsKey(id));
    }

    /** The name of an existing station is refused and nothing is sent. */
    @Test
    public void takenNameIsRefused() {
        // Seeds an existing station whose name equals the one the form will submit.
        put("Radio Stations/r9/info/radio_Name", "Rock One");
        fill(newRadio(), "Rock One", "http://stream.example/1");
        // No started service and no verify node: the name check refuses before anything is sent.
        assertNull(Shadows.shadowOf((Application) context).getNextStartedService());
        assertNull(read("verify"));
    }

    /** With two radios and no Pro the limit is reached; the dialog offers Pro. */
    @Test
    public void thirdRadioNeedsPro() {
        // Signs in directly instead of using newRadio, so that two radios exist before the screen
        // opens and meets the limit on launch.
        String uid = signIn("ann@x.example", "secret1");
        put("Users/" + uid + "/info/name", "Ann");
        put("Users/" + uid + "/My_Radios/r1/radio_Name", "A");
        put("Users/" + uid + "/My_Radios/r2/radio_Name", "B");
        NewRadioActivity activity = launch(NewRadioActivity.class, new Intent(context, NewRadioActivity.class));
        // The latest dialog is the limit notice, and its blue button is the Pro offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.alertTutor_btnBlue).performClick();
        assertEquals(SubsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The form finishes itself once it has sent the user to subscriptions.
        assertTrue(activity.isFinishing());
    }

    /** Job 52: my radio that waits for verification is listed and opens its editor. */
    @Test
    public void myPendingRadioOpensEditor() {
        me = signIn("ann@x.example", "secret1");
        // Seeds r1 both as a pending radio under verify/radio and as an unverified entry in the
        // user's My_Radios, the shape a submission leaves.
        put("verify/radio/r1/info/radio_Name", "Rock One");
        put("verify/radio/r1/info/admin_ID", me);
        put("Users/" + me + "/My_Radios/r1/radio_Name", "Rock One");
        put("Users/" + me + "/My_Radios/r1/radio_ID", "r1");
        put("Users/" + me + "/My_Radios/r1/verified", false);
        // DrawerActivity's mnu_myRadios
        MyGroupsActivity activity = launch(MyGroupsActivity.class, new Intent(context, MyGroupsActivity.class)
                .putExtra("userId", me).putExtra("pos", 0));
        // Clicks the first touchable view whose id is the radio row's parent; only r1 is seeded,
        // so that row is r1's.
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view.getId() == R.id.radioList_llParent) {
                view.performClick();
                break;
            }
        }
        Intent editor = nextStarted(activity);
        assertEquals(EditRadioActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the radio id under the RadioId extra, which EditRadioActivity is
        // launched with elsewhere too.
        assertEquals("r1", editor.getStringExtra("RadioId"));
    }

    /** Job 52: a podcast taken off my list stays off when its data changes later. */
    @Test
    public void removedPodcastStaysOffMyPodcasts() {
        me = signIn("ann@x.example", "secret1");
        put("podcast/p1/title", "Talk One");
        put("Users/" + me + "/podcast/p1", true);
        // my radios and podcasts, on the podcasts page
        MyGroupsActivity activity = launch(MyGroupsActivity.class, new Intent(context, MyGroupsActivity.class)
                .putExtra("userId", me).putExtra("pos", 1));
        // The pos extra of 1 selects the podcasts page, where this recycler lives.
        RecyclerView pods = activity.findViewById(R.id.createdPods_rvPods);
        // One row, because only Users/me/podcast/p1 links a podcast to the user.
        assertEquals(1, pods.getAdapter().getItemCount());
        // Writing null removes the link; the row count drops at once, with no idle between.
        put("Users/" + me + "/podcast/p1", null);
        assertEquals(0, pods.getAdapter().getItemCount());
        // A later change to the podcast's own data must not bring the removed row back; the count
        // stays 0.
        put("podcast/p1/title", "Talk One, new season");
        assertEquals(0, pods.getAdapter().getItemCount());
    }
}
