/*
 * Drives the settings screen as a signed-in user and checks what its controls write to the
 * database, to the messaging topic subscriptions, through a started service and to the translation
 * model store. Each test signs in first and seeds any stored value before open(), so the screen
 * reads that state when it is created. After a control is changed, idle() or runStartedServices()
 * lets the resulting work finish before the test reads it back. The shared RemoteModelManager both
 * downloads models before the screen lists them and confirms that they are gone after a delete.
 */
package app.zenteno.com.chatmurcianys.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.SettingsActivity;

public class SettingsJobsTest extends AppTestBase {

    /**
     * One manager for the whole test class, used to put models in place before the screen opens
     * and to query the downloaded set after deletes.
     */
    private final RemoteModelManager models = RemoteModelManager.getInstance();

    /**
     * A bare intent with no extras, so the screen's state comes only from the signed-in user and
     * what is stored.
     */
    private SettingsActivity open() {
        // DrawerActivity's mnu_settings
        return launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
    }

    /** Job 21: the stored group-invitation choice shows, and a new one is written as its number. */
    @Test
    public void invitationChoiceIsShownAndStored() {
        String uid = signIn("ann@x.example", "secret1");
        // The stored choice must exist before the screen opens. In this test, 1 is expected to
        // check the friends button and the no-one button is expected to write 2.
        put("Users/" + uid + "/info/group", 1L);
        SettingsActivity activity = open();
        RadioGroup who = activity.findViewById(R.id.settings_rgInvitations);
        assertEquals(R.id.settings_rbFriends, who.getCheckedRadioButtonId());
        who.check(R.id.settings_rbNoOne);
        // The check listener's database write needs the main looper run before it can be read
        // back.
        idle();
        assertEquals(2L, read("Users/" + uid + "/info/group"));
    }

    /** Job 21: the friend-request switch subscribes to the user's topic and stores the node; off undoes both. */
    @Test
    public void requestNotificationsSwitchSubscribesAndUnsubscribes() {
        String uid = signIn("ann@x.example", "secret1");
        SwitchMaterial requests = open().findViewById(R.id.settings_swFriendRequest);
        // setChecked fires the switch's change listener as a user toggle would, and idle() lets
        // the write and the topic subscription complete.
        requests.setChecked(true);
        idle();
        // The node is keyed by the user's own id under their own Notifications, with myId holding
        // that same id.
        assertEquals(uid, read("Users/" + uid + "/Notifications/" + uid + "/myId"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(uid));
        requests.setChecked(false);
        idle();
        // Turning the switch off is expected to remove the whole node, not just myId, and to drop
        // the topic.
        assertNull(read("Users/" + uid + "/Notifications/" + uid));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains(uid));
    }

    /** Job 21: the screenshot switch goes through the upload service into Users/{uid}/screenBlock. */
    @Test
    public void screenshotBlockIsStoredByService() {
        String uid = signIn("ann@x.example", "secret1");
        SettingsActivity activity = open();
        ((SwitchMaterial) activity.findViewById(R.id.settings_switch)).setChecked(true);
        // The switch does not write the flag itself. The value only appears once the service the
        // screen started has run.
        runStartedServices();
        assertEquals(Boolean.TRUE, read("Users/" + uid + "/screenBlock"));
        // The same test also checks the invite row: the chooser it starts wraps an ACTION_SEND
        // intent in EXTRA_INTENT.
        activity.findViewById(R.id.settings_tvInvite).performClick();
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** Job 22: downloaded translation languages are listed by name; deleting one removes the model. */
    @Test
    public void downloadedLanguageIsListedAndDeleted() {
        signIn("ann@x.example", "secret1");
        // The French model is downloaded with null conditions before the screen opens, so the list
        // is filled from it at creation.
        models.download(new TranslateRemoteModel.Builder("fr").build(), null);
        idle();
        SettingsActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.settings_rvLanguages);
        laidOut(list);
        assertEquals(1, list.getAdapter().getItemCount());
        // The row shows the language's name, which starts with "Fr", not its code.
        assertTrue(texts(list).get(0).startsWith("Fr"));
        list.getChildAt(0).findViewById(R.id.lang_ibDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(models.getDownloadedModels(TranslateRemoteModel.class).getResult().isEmpty());
    }

    /** Job 22: two languages deleted in a row, the second before the first delete is done, both leave the list. */
    @Test
    public void twoLanguagesDeletedInARowBothLeave() {
        signIn("ann@x.example", "secret1");
        models.download(new TranslateRemoteModel.Builder("fr").build(), null);
        models.download(new TranslateRemoteModel.Builder("de").build(), null);
        idle();
        RecyclerView list = laidOut(open().findViewById(R.id.settings_rvLanguages));
        for (int row = 0; row < 2; row++) {
            // Each delete is confirmed straight away with no idle() in between, so the second
            // delete starts while the first is still pending.
            list.getChildAt(row).findViewById(R.id.lang_ibDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // A single idle lets both pending deletes finish before the list and the model store are
        // checked.
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(models.getDownloadedModels(TranslateRemoteModel.class).getResult().isEmpty());
    }
}
