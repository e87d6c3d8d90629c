/*
 * Robolectric tests of the main screen and the account screens: tab presence flags, the
 * missing-name prompt, online status, log-out, update offers, update publishing and account
 * deletion. Most tests go through drawer(name), which signs in, stores a name when one is given,
 * clears isNewUser and launches DrawerActivity. They then use menus, tabs and dialogs and check
 * database nodes, the signed-in user, started services and the next started activity.
 */
package app.zenteno.com.chatmurcianys.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.chat.dialog.PhoneVerifyDialog;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.DeleteAccountActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.EditRoleActivity;
import app.zenteno.com.chatmurcianys.activities.MainActivity;

public class DrawerJobsTest extends AppTestBase {

    /**
     * Set by drawer or by tests that sign in themselves; database paths are built from it.
     */
    private String uid;

    /** A signed-in user with a name, and the main screen as Splash opens it. */
    private DrawerActivity drawer(String name) {
        uid = signIn("ann@x.example", "secret1");
        // null skips the write, while "" stores an empty name, which is what triggers the name
        // prompt.
        if (name != null) put("Users/" + uid + "/info/name", name);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNewUser", false).commit();
        return launch(DrawerActivity.class, new Intent(context, DrawerActivity.class));
    }

    /** Job 14: four tabs; opening on the requests tab marks the user present there, leaving it clears that. */
    @Test
    public void mainScreenTabsFollowPresence() {
        uid = signIn("ann@x.example", "secret1");
        put("Users/" + uid + "/info/name", "Ann");
        // This test launches directly and does not clear isNewUser. tabPos 3 opens the requests
        // tab.
        DrawerActivity drawer = launch(DrawerActivity.class,
                new Intent(context, DrawerActivity.class).putExtra("tabPos", 3));
        TabLayout tabs = drawer.findViewById(R.id.drawer_tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(3, ((ViewPager) drawer.findViewById(R.id.drawer_viewPager)).getCurrentItem());
        // Opening on index 3 sets the RequestsFragment presence flag to true.
        assertEquals(Boolean.TRUE, read("Users/" + uid + "/Messaging/RequestsFragment/isOnline"));
        tabs.getTabAt(0).select();
        idle();
        // Moving to tab 0 leaves the flag false rather than removing it, and the NewFriend flag is
        // false too.
        assertEquals(Boolean.FALSE, read("Users/" + uid + "/Messaging/RequestsFragment/isOnline"));
        assertEquals(Boolean.FALSE, read("Users/" + uid + "/Messaging/NewFriend/isOnline"));
    }

    /** Job 8: a user whose name is empty is asked for one, which is stored with its lower-case copy. */
    @Test
    public void missingNameIsAskedAndSaved() {
        drawer("");
        EditText name = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // "Jo3" is rejected: the stored name stays empty and the dialog remains open for another
        // try.
        name.setText("Jo3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", read("Users/" + uid + "/info/name"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        name.setText("Ann Lee");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ann Lee", read("Users/" + uid + "/info/name"));
        // The lower-case copy is derived from the accepted name, e.g. "Ann Lee" gives "ann lee".
        assertEquals("ann lee", read("Users/" + uid + "/info/lowCaseName"));
    }

    /** Job 13: starting the main screen marks the user online with a last-seen time, offline again on disconnect. */
    @Test
    public void onlineStatusFollowsConnection() {
        drawer("Ann");
        assertEquals(Boolean.TRUE, read("Users/" + uid + "/OnlineStatus/online"));
        assertTrue(read("Users/" + uid + "/info/lastSeen") instanceof Long);
        // Going offline fires the disconnect handling, which flips online back to false.
        FirebaseDatabase.getInstance().goOffline();
        idle();
        assertEquals(Boolean.FALSE, read("Users/" + uid + "/OnlineStatus/online"));
    }

    /** With the online-status preference off, the main screen shows the user offline. */
    @Test
    public void hiddenOnlineStatusStaysOffline() {
        // The preference is committed before launch, so the screen never writes online true or a
        // lastSeen value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("onlineStatus", false).commit();
        drawer("Ann");
        assertEquals(Boolean.FALSE, read("Users/" + uid + "/OnlineStatus/online"));
        assertNull(read("Users/" + uid + "/info/lastSeen"));
    }

    /** Job 12: log-out unsubscribes calls, goes offline, signs out and returns to log-in. */
    @Test
    public void logoutSignsOutAndReturnsToLogIn() {
        DrawerActivity drawer = drawer("Ann");
        menu(drawer, R.id.mnu_logout);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(Boolean.FALSE, read("Users/" + uid + "/OnlineStatus/online"));
        assertEquals(MainActivity.class.getName(), nextStarted(drawer).getComponent().getClassName());
        Intent unsubscribe = null;
        // Drains every started service and keeps the last one whose action is action_unsubscribe.
        for (Intent service; (service = Shadows.shadowOf(drawer).getNextStartedService()) != null; ) {
            if ("action_unsubscribe".equals(service.getAction())) unsubscribe = service;
        }
        // The unsubscribed topic id is the uid followed by "call", e.g. uid "u7" gives "u7call".
        assertEquals(uid + "call", unsubscribe.getStringExtra("id"));
        assertTrue(drawer.isFinishing());
    }

    /** Job 17: a newer App/version shows the update button, which opens the store; an older one hides it. */
    @Test
    public void newerVersionOffersUpdate() {
        DrawerActivity drawer = drawer("Ann");
        Button update = drawer.findViewById(R.id.drawer_btnUpdate);
        // The version is written after launch, so the button reacts to later changes of
        // App/version.
        put("App/version", "9.5");
        assertEquals(View.VISIBLE, update.getVisibility());
        assertTrue(update.getText().toString().endsWith("9.5"));
        update.performClick();
        // The update button starts an intent whose data mentions the app's package name.
        assertTrue(nextStarted(drawer).getData().toString().contains(context.getPackageName()));
        put("App/version", "0.5");
        assertEquals(View.GONE, update.getVisibility());
    }

    /** Job 18: only a listed updater sees "send update", and sending writes App/version. */
    @Test
    public void onlyUpdatersPublishVersion() {
        DrawerActivity drawer = drawer("Ann");
        Toolbar toolbar = drawer.findViewById(R.id.drawer_toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.mnu_sendUpdate).isVisible());
        // With the uid preference set to admin and that user named, a second main screen shows the
        // send-update item.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uid", "admin").commit();
        put("Users/admin/info/name", "Boss");
        DrawerActivity staff = launch(DrawerActivity.class, new Intent(context, DrawerActivity.class));
        toolbar = staff.findViewById(R.id.drawer_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.mnu_sendUpdate).isVisible());
        Shadows.shadowOf(staff).clickMenuItem(R.id.mnu_sendUpdate);
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("2.5");
        // Confirming writes the typed text to App/version unchanged.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2.5", read("App/version"));
    }

    /** Job 11: after re-entering the password and confirming, the account is deleted and log-in follows. */
    @Test
    public void deleteAccountAfterReauthentication() {
        uid = signIn("ann@x.example", "secret1");
        put("Users/" + uid + "/info/name", "Ann");
        // the intent EditRoleActivity's delete button builds
        DeleteAccountActivity activity = launch(DeleteAccountActivity.class,
                new Intent(context, DeleteAccountActivity.class).putExtra("uid", uid));
        activity.findViewById(R.id.delete_button).performClick();
        idle();
        PhoneVerifyDialog verify = (PhoneVerifyDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) verify.getView().findViewById(R.id.et_code)).setText("wrong1");
        verify.getView().findViewById(R.id.btn_action).performClick();
        idle();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        activity.findViewById(R.id.delete_button).performClick();
        idle();
        verify = (PhoneVerifyDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) verify.getView().findViewById(R.id.et_code)).setText("secret1");
        verify.getView().findViewById(R.id.btn_action).performClick();
        idle();
        // Two confirmations follow a correct password before the account is deleted and log-in
        // starts.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** Job 11: a phone user's profile opens; he re-verifies with the code sent by SMS and deletes the account. */
    @Test
    public void phoneUserReverifiesWithSmsCodeToDelete() {
        // Signs in with a phone number, which is also stored in the profile's email field.
        uid = FirebaseAuth.getInstance().signInAccount("+34600111222").getUid();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uid", uid).putBoolean("isNewUser", false).commit();
        put("Users/" + uid + "/info/name", "Ann");
        put("Users/" + uid + "/info/email", "+34600111222");
        DrawerActivity drawer = launch(DrawerActivity.class, new Intent(context, DrawerActivity.class));
        menu(drawer, R.id.mnu_profile);
        EditRoleActivity profile = launch(EditRoleActivity.class, nextStarted(drawer));
        // For this phone user, the profile's email field is disabled.
        assertFalse(profile.findViewById(R.id.editRole_tlEmail).isEnabled());
        profile.findViewById(R.id.editRole_btnDeleteAccount).performClick();
        DeleteAccountActivity activity = launch(DeleteAccountActivity.class, nextStarted(profile));
        activity.findViewById(R.id.delete_button).performClick();
        idle();
        View verify = ((PhoneVerifyDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        // The first click on the action button sends the code; the second, after the code is
        // typed, checks it.
        verify.findViewById(R.id.btn_action).performClick();
        idle();
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        ((EditText) verify.findViewById(R.id.et_code)).setText(sms.get(sms.size() - 1).msg.replaceAll(".*: ", ""));
        verify.findViewById(R.id.btn_action).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
