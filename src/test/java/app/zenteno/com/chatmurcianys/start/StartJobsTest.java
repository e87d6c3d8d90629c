/*
 * Robolectric tests that drive the app's start-up path from the splash screen through log-in,
 * sign-up, password reset and registration. Each test seeds data through the test base's put,
 * signIn and shared preferences. It then launches a screen and fires clicks or editor actions.
 * After each click it calls idle so that posted work finishes before the next check. Results are
 * judged by the next activity the screen started, by values read back from the data paths, and by
 * preference flags such as "registering" and "uid".
 */
package app.zenteno.com.chatmurcianys.start;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.EditRadioActivity;
import app.zenteno.com.chatmurcianys.activities.EditRoleActivity;
import app.zenteno.com.chatmurcianys.activities.MainActivity;
import app.zenteno.com.chatmurcianys.activities.PasswordActivity;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.activities.RegisterActivity;
import app.zenteno.com.chatmurcianys.activities.SplashScreenActivity;

/**
 * Every test starts from the state AppTestBase sets up, so a test only seeds the users, paths and
 * preferences it relies on.
 */
public class StartJobsTest extends AppTestBase {

    /**
     * Launches the splash with the given intent and returns the intent of the first screen it
     * started, so the routing decision is read from that start.
     */
    private Intent splash(Intent intent) {
        return nextStarted(launch(SplashScreenActivity.class, intent));
    }

    /**
     * Only explicit intents carry a component; an implicit intent returns null here and the call
     * throws.
     */
    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * A missing key reads as false, so the tests cannot tell a removed flag from one set to false.
     */
    private boolean pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Throws ClassCastException if the id names a view that is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Job 1: no user goes to log-in, a half-registered user back to registering, a user to the main screen. */
    @Test
    public void splashRoutesByAccountState() {
        // With nobody signed in, ACTION_MAIN routes to the log-in screen.
        assertEquals(MainActivity.class.getName(), target(splash(new Intent(Intent.ACTION_MAIN))));
        String uid = signIn("ann@x.example", "secret1");
        // commit writes synchronously, so the flag is stored before the splash reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("registering", true).commit();
        assertEquals(RegisterActivity.class.getName(), target(splash(new Intent(Intent.ACTION_MAIN))));
        // Removing the key works as clearing it, because pref and the splash both see an absent
        // flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("registering").commit();
        // A stored Pro value that no purchase in this test backs; the check after routing expects
        // the splash to have removed the whole cmPro node for this user.
        put("cmPro/" + uid + "/value", "stale");
        assertEquals(DrawerActivity.class.getName(), target(splash(new Intent(Intent.ACTION_MAIN))));
        assertNull(read("cmPro/" + uid));
    }

    /** Job 2: a radio link opens the room, or the editor for its owner; a podcast link opens the podcast. */
    @Test
    public void sharedLinksOpenRadioOrPodcast() {
        String uid = signIn("ann@x.example", "secret1");
        Map<String, Object> radio = new HashMap<>();
        radio.put("radio_Name", "Rock One");
        radio.put("radio_Stream", "http://stream.example/1");
        radio.put("admin_ID", "someone");
        put("Radio Stations/r1/info", radio);
        // The hyphen in "Rock-One" stands for the space in the stored name "Rock One". The splash
        // finds r1 by that name and, since admin_ID is another user, opens the room with RadioId
        // "r1".
        Intent room = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/chat/r=Rock-One")));
        assertEquals(ChatRadioActivities.class.getName(), target(room));
        assertEquals("r1", room.getStringExtra("RadioId"));
        // The same map is reused with the signed-in uid as admin, under the verify path reached by
        // a $v= link, so the owner gets the editor instead of the room.
        radio.put("admin_ID", uid);
        put("verify/radio/r2/info", radio);
        Intent edit = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/chat/$v=r2")));
        assertEquals(EditRadioActivity.class.getName(), target(edit));
        put("podcast/p1/title", "Talks");
        // The extra pod/ segment sends the $v= id to the podcast screen, which gets it as the "id"
        // extra.
        Intent podcast = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/chat/pod/$v=p1")));
        assertEquals(PodcastActivity.class.getName(), target(podcast));
        assertEquals("p1", podcast.getStringExtra("id"));
    }

    /** Job 2: a radio link opens its room once; a later change to the radio's info opens nothing more. */
    @Test
    public void radioLinkOpensOnceOnly() {
        signIn("ann@x.example", "secret1");
        // No admin_ID is stored, so the link counts as a visitor's and opens the room.
        put("verify/radio/r2/info/radio_Name", "Rock One");
        SplashScreenActivity splash = launch(SplashScreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/chat/$v=r2")));
        assertEquals(ChatRadioActivities.class.getName(), target(nextStarted(splash)));
        // Changing the info after the first start must not start anything more; nextStarted
        // returns null when nothing new was started.
        put("verify/radio/r2/info/radio_Name", "Rock Two");
        assertNull(nextStarted(splash));
    }

    /** Job 3: an owned, unacknowledged Pro subscription is acknowledged, recorded with its 50 bonus coins once. */
    @Test
    public void proSubscriptionIsRestoredWithBonusOnce() {
        String uid = signIn("ann@x.example", "secret1");
        List<Purchase> subs = new ArrayList<>();
        // The fake billing client reports this purchase as owned for the SUBS type when the splash
        // queries it.
        Purchase pro = new Purchase("chatm_pro", "tok1", 1700000000000L, true);
        subs.add(pro);
        BillingClient.ownedPurchasesForTests.put(BillingClient.SkuType.SUBS, subs);
        assertEquals(DrawerActivity.class.getName(), target(splash(new Intent(Intent.ACTION_MAIN))));
        assertTrue(pro.isAcknowledged());
        // The purchase's order id becomes the cmPro value, and "added" marks that the bonus was
        // granted.
        assertEquals(pro.getOrderId(), read("cmPro/" + uid + "/value"));
        assertEquals(Boolean.TRUE, read("cmPro/" + uid + "/added"));
        // Coins come back as a Long (50L), so the comparison is against a long.
        assertEquals(50L, read("balance/" + uid + "/coin"));
        assertTrue(pref("chatm_pro"));
        // A second splash with the same owned purchase must not pay again: coins stay at 50 and
        // purchase/uid/coin still holds one entry.
        splash(new Intent(Intent.ACTION_MAIN));
        assertEquals(50L, read("balance/" + uid + "/coin"));
        assertEquals(1, readMap("purchase/" + uid + "/coin").size());
    }

    /**
     * Opens log-in, picks e-mail, types the address and presses Next. The idle after each click
     * lets the screen finish that step before the next view is touched.
     */
    private MainActivity emailStep(String email) {
        MainActivity main = launch(MainActivity.class, new Intent(context, MainActivity.class));
        main.findViewById(R.id.btnEmailLogin).performClick();
        idle();
        type(main, R.id.main_etEmail, email);
        main.findViewById(R.id.btnNext).performClick();
        idle();
        return main;
    }

    /** Job 4: a wrong password costs an attempt, the right one opens the main screen and keeps the uid. */
    @Test
    public void emailLogInCountsFailuresThenEnters() {
        String uid = signIn("ann@x.example", "secret1");
        // The account exists but nobody is signed in, so the log-in screen treats the address as
        // known.
        FirebaseAuth.getInstance().signOut();
        MainActivity main = emailStep("ann@x.example");
        TextView attempts = main.findViewById(R.id.tvAttempts);
        // The counter text ends with the attempts left, starting at 5.
        assertTrue(attempts.getText().toString().endsWith("5"));
        type(main, R.id.etUserPassword, "wrong1");
        main.findViewById(R.id.btnLogin).performClick();
        idle();
        // One wrong password takes the counter from 5 to 4 and starts no screen.
        assertTrue(attempts.getText().toString().endsWith("4"));
        assertNull(nextStarted(main));
        type(main, R.id.etUserPassword, "secret1");
        main.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(DrawerActivity.class.getName(), target(nextStarted(main)));
        // A successful log-in stores the user's uid in default preferences under "uid".
        assertEquals(uid, PreferenceManager.getDefaultSharedPreferences(context).getString("uid", null));
    }

    /** Five wrong passwords lock the log-in button. */
    @Test
    public void fifthWrongPasswordLocksLogIn() {
        signIn("ann@x.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        MainActivity main = emailStep("ann@x.example");
        // The button is checked before each of the five tries, so it must still be enabled after
        // four failures and locked only after the fifth.
        for (int i = 0; i < 5; i++) {
            assertTrue(main.findViewById(R.id.btnLogin).isEnabled());
            type(main, R.id.etUserPassword, "wrong1");
            main.findViewById(R.id.btnLogin).performClick();
            idle();
        }
        assertFalse(main.findViewById(R.id.btnLogin).isEnabled());
    }

    /** Five wrong passwords lock the keyboard's Done action as they lock the button. */
    @Test
    public void fifthWrongPasswordLocksDoneAction() {
        signIn("ann@x.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        MainActivity main = emailStep("ann@x.example");
        EditText password = main.findViewById(R.id.etUserPassword);
        for (int i = 0; i < 5; i++) {
            password.setText("wrong1");
            // Sends the keyboard's Done action the way the IME would, so the same lock is tested
            // on that path.
            password.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
        }
        password.setText("secret1");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertNull(nextStarted(main));
        // Matching " 0" with its space rules out texts such as "10", so the counter must read
        // exactly zero attempts left.
        assertTrue(((TextView) main.findViewById(R.id.tvAttempts)).getText().toString().endsWith(" 0"));
    }

    /** Job 4: an e-mail of spaces only counts as empty, so Next leaves the e-mail step as it is. */
    @Test
    public void blankEmailStaysOnEmailStep() {
        // Three spaces count as an empty address, so both the e-mail form and the option list stay
        // visible.
        MainActivity main = emailStep("   ");
        assertEquals(View.VISIBLE, main.findViewById(R.id.llEmailLogin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llOptions).getVisibility());
    }

    /** Job 4: a new e-mail sets a password, which creates the account and goes to registration. */
    @Test
    public void newEmailCreatesAccountAndRegisters() {
        // An unknown address leads to the password step for a new account; pressing log-in creates
        // it.
        MainActivity main = emailStep("new@x.example");
        type(main, R.id.etUserPassword, "secret1");
        main.findViewById(R.id.btnLogin).performClick();
        idle();
        Intent next = nextStarted(main);
        assertEquals(RegisterActivity.class.getName(), target(next));
        // isEmail true marks the e-mail route; the phone route checks the same extra for false.
        assertTrue(next.getBooleanExtra("isEmail", false));
        assertTrue(pref("registering"));
        assertEquals("new@x.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    /** Job 5: the FirebaseUI screen signs a typed phone number in; a new number registers, a known one enters. */
    @Test
    public void firebaseUiSignInEntersOrRegisters() {
        MainActivity main = launch(MainActivity.class, new Intent(context, MainActivity.class));
        // Cancelling the sign-in dialog yields RESULT_CANCELED, and the log-in screen starts
        // nothing.
        assertEquals(RESULT_CANCELED, phoneSignIn(main, null));
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        // The number is typed with spaces; it is stored as "+34600111222", with the spaces
        // dropped.
        assertEquals(RESULT_OK, phoneSignIn(main, "+34 600 111 222"));
        Intent next = nextStarted(main);
        assertEquals(RegisterActivity.class.getName(), target(next));
        // The default is true, so this passes only if the extra was explicitly set to false.
        assertFalse(next.getBooleanExtra("isEmail", true));
        String uid = FirebaseAuth.getInstance().getUid();
        RegisterActivity register = launch(RegisterActivity.class, next);
        type(register, R.id.register_etName, "Ann Lee");
        register.findViewById(R.id.register_btnRegister).performClick();
        idle();
        // a phone account's number stands where the profile reads the e-mail, and as its phone
        assertEquals("+34600111222", read("Users/" + uid + "/info/email"));
        assertEquals("+34600111222", read("Users/" + uid + "/info/phone"));
        // one main screen: the log-in screen behind starts no other, then or at log-out
        DrawerActivity drawer = launch(DrawerActivity.class, only(register, DrawerActivity.class));
        menu(drawer, R.id.mnu_logout);
        // Confirms the log-out dialog; afterwards the user is signed out and the stored uid is
        // cleared.
        press(DialogInterface.BUTTON_POSITIVE);
        // The drawer must start exactly one log-in screen on log-out.
        only(drawer, MainActivity.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("uid", null));
        main = launch(MainActivity.class, new Intent(context, MainActivity.class));
        // The same number typed without spaces signs back into the same uid, and a known number
        // goes to the drawer rather than to registration.
        assertEquals(RESULT_OK, phoneSignIn(main, "+34600111222"));
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        drawer = launch(DrawerActivity.class, only(main, DrawerActivity.class));
        menu(drawer, R.id.mnu_profile);
        EditRoleActivity profile = launch(EditRoleActivity.class, only(drawer, EditRoleActivity.class));
        // The profile screen shows the phone account's number in its phone field and keeps that
        // field visible.
        TextView phone = profile.findViewById(R.id.editRole_etPhone);
        assertEquals("+34600111222", phone.getText().toString());
        assertEquals(View.VISIBLE, phone.getVisibility());
    }

    /** The one activity started since the last look, which must be of the given class. */
    private static Intent only(Activity activity, Class<?> screen) {
        // Fails if nothing was started, if the start was of another class, or if a second start is
        // still waiting.
        Intent next = nextStarted(activity);
        assertEquals(screen.getName(), target(next));
        assertNull(nextStarted(activity));
        return next;
    }

    /** Presses "Phone number", answers the sign-in screen's dialog (null cancels) and hands its result back. */
    private static int phoneSignIn(MainActivity main, String number) {
        main.findViewById(R.id.btnPhoneLogin).performClick();
        // The click starts the sign-in screen for a result. The intent is taken from the
        // for-result queue, and the next line drains the same start from the plain queue so it is
        // not mistaken for a routed screen later.
        Intent signInScreen = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).getNextStartedActivity();
        // Launching the captured intent makes the sign-in screen show its number dialog, which
        // becomes the latest dialog.
        Activity screen = launch(SignInActivity.class, signInScreen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (number == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            ((EditText) Shadows.shadowOf(dialog).getView()).setText(number);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        // The result code is taken from the sign-in screen and delivered to the log-in screen as
        // the system would. The idle then lets the log-in screen act on it before the code is
        // returned.
        int result = Shadows.shadowOf(screen).getResultCode();
        Shadows.shadowOf(main).receiveResult(signInScreen, result, null);
        idle();
        return result;
    }

    /** Job 6: the reset link carries the e-mail; a known address gets the mail and goes back to log-in. */
    @Test
    public void passwordResetForKnownAddressOnly() {
        signIn("ann@x.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        MainActivity main = emailStep("ann@x.example");
        // The reset link is taken from the password step, where the e-mail field already holds the
        // address.
        main.findViewById(R.id.tvReset).performClick();
        Intent reset = nextStarted(main);
        assertEquals(PasswordActivity.class.getName(), target(reset));
        PasswordActivity activity = launch(PasswordActivity.class, reset);
        // The reset screen is filled from the address carried in the intent.
        assertEquals("ann@x.example", ((EditText) activity.findViewById(R.id.txtPassEmail)).getText().toString());
        type(activity, R.id.txtPassEmail, "nobody@x.example");
        activity.findViewById(R.id.btnResetPassword).performClick();
        idle();
        // An unknown address sends no reset and keeps the screen open.
        assertFalse(activity.isFinishing());
        type(activity, R.id.txtPassEmail, "ann@x.example");
        activity.findViewById(R.id.btnResetPassword).performClick();
        idle();
        // A known address finishes the reset screen and starts the log-in screen.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), target(nextStarted(activity)));
    }

    /** Job 7: registering a signed-in account writes its info and opens the main screen; a bad name is refused. */
    @Test
    public void registerWritesInfoAndRefusesBadName() {
        String uid = signIn("ann@x.example", "secret1");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("registering", true).commit();
        RegisterActivity activity = launch(RegisterActivity.class,
                new Intent(context, RegisterActivity.class).putExtra("isEmail", true));
        // "A1" is refused: nothing is written under Users/uid/info.
        type(activity, R.id.register_etName, "A1");
        activity.findViewById(R.id.register_btnRegister).performClick();
        idle();
        assertNull(read("Users/" + uid + "/info"));
        type(activity, R.id.register_etName, "Ann Lee");
        activity.findViewById(R.id.register_btnRegister).performClick();
        idle();
        Map<String, Object> info = readMap("Users/" + uid + "/info");
        assertEquals("Ann Lee", info.get("name"));
        // lowCaseName is the name lowercased: "Ann Lee" becomes "ann lee".
        assertEquals("ann lee", info.get("lowCaseName"));
        // No e-mail was typed, so the stored address comes from the signed-in account.
        assertEquals("ann@x.example", info.get("email"));
        assertEquals(DrawerActivity.class.getName(), target(nextStarted(activity)));
        // Finishing registration clears the "registering" flag that the splash routes on.
        assertFalse(pref("registering"));
    }

    /** Job 7: from the register link, with nobody signed in, the account is created first. */
    @Test
    public void registerLinkCreatesAccount() {
        MainActivity main = launch(MainActivity.class, new Intent(context, MainActivity.class));
        // With nobody signed in, the register link opens registration with fields for e-mail and
        // password too.
        main.findViewById(R.id.tvRegister).performClick();
        RegisterActivity activity = launch(RegisterActivity.class, nextStarted(main));
        type(activity, R.id.register_etName, "Bob");
        type(activity, R.id.register_etEmail, "bob.reg@x.example");
        type(activity, R.id.register_etPassword, "secret1");
        activity.findViewById(R.id.register_btnRegister).performClick();
        idle();
        // The uid is read after registering, because the account only exists once the register
        // button has created it.
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("Bob", read("Users/" + uid + "/info/name"));
        assertEquals(DrawerActivity.class.getName(), target(nextStarted(activity)));
    }
}
