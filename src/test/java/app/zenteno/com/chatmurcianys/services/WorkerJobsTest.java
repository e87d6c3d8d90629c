/*
 * Robolectric tests that drive the app's screens until they hand work to background services, then
 * run those services and check what they leave behind: database nodes, notifications, broadcasts,
 * topics and files. Each test signs in, seeds database nodes with put, launches an activity and
 * acts on its views, dialogs or menus. It then calls runStartedServices before the assertions that
 * depend on the service's work. The setup helpers tab and room end with drain, so only services
 * queued by the test's own actions get run. They also set the shared me and bob fields that later
 * database paths are built from.
 */
package app.zenteno.com.chatmurcianys.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.ui.ChatRadioFragment;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.RadioInformationActivity;
import app.zenteno.com.chatmurcianys.activities.SettingsActivity;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;

public class WorkerJobsTest extends AppTestBase {

    /**
     * User ids returned by signIn. They are reassigned by each setup helper and by tests that sign
     * in directly, so they only mean something within the test that set them.
     */
    private String me, bob;

    /** Drops the services started so far (start-up work not under test). */
    private void drain() {
        while (Shadows.shadowOf((Application) context).getNextStartedService() != null) ;
    }

    /** Me and Bob, with profiles, on the given tab of the main screen. */
    private DrawerActivity tab(int position) {
        bob = signIn("bob@x.example", "secret1");
        // The other user is created and then signed out, so the second signIn leaves the current
        // user as me.
        FirebaseAuth.getInstance().signOut();
        me = signIn("ann@x.example", "secret1");
        // Each pair writes a display name and its lower-case copy, e.g. "Bob" gives "bob".
        for (String[] p : new String[][]{{bob, "Bob"}, {me, "Ann"}}) {
            Map<String, Object> info = new HashMap<>();
            info.put("name", p[1]);
            info.put("lowCaseName", p[1].toLowerCase());
            put("Users/" + p[0] + "/info", info);
        }
        // The flag is committed before launch so it is already stored when the activity starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNewUser", false).commit();
        // tabPos picks the starting tab; the tests here use 3 for the requests list and 2 for the
        // friends list.
        DrawerActivity drawer = launch(DrawerActivity.class, new Intent(context, DrawerActivity.class).putExtra("tabPos", position));
        drain();
        return drawer;
    }

    /** The radio room as the radio list opens it, with the player service bound. */
    private ChatRadioActivities room() {
        // The player service is bound before signing in and launching the room.
        bindPlayer();
        me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        put("Radio Stations/r1/info/radio_Name", "Rock One");
        // The null image is cast to String so the putExtra overload resolves. The stream URL
        // points at the loopback host.
        ChatRadioActivities room = launch(ChatRadioActivities.class, new Intent(context, ChatRadioActivities.class)
                .putExtra("RadioId", "r1").putExtra("RadioName", "Rock One")
                .putExtra("RadioStream", "http://127.0.0.1:9/s.mp3").putExtra("RadioImage", (String) null));
        drain();
        return room;
    }

    /** The radio's page with the extras it reads (nothing in the running app opens it). */
    private Intent radioPage() {
        // A new Intent is built on each call, so a test can add extras such as
        // isFromRadioActivities without affecting the others.
        return new Intent(context, RadioInformationActivity.class).putExtra("radioName", "Rock One")
                .putExtra("userId", me).putExtra("radioId", "r1");
    }

    /** Job 85: going live shows the ongoing "you are live" notice; its end button removes the live node and the notice. */
    @Test
    public void goLiveNoticeEndsLive() throws Exception {
        ChatRadioActivities room = room();
        // The DJ and administrator entries are written after the room is open, before the go-live
        // button is pressed.
        put("Radio Stations/r1/DJs/" + me, true);
        put("Radio Stations/r1/Administrators/" + me, true);
        room.findViewById(R.id.chatRadio_btnGoLive).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.liveBcast_btnSend).performClick();
        idle();
        // The live notice only appears once the started service has run.
        runStartedServices();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id comes from "live" plus the radio id, the same key the test later
        // uses to check removal.
        int id = AppUtils.getNotificationId("liver1");
        Notification live = Shadows.shadowOf(manager).getNotification(id);
        assertEquals(context.getString(R.string.you_are_live, "Rock One"), String.valueOf(live.extras.get(Notification.EXTRA_TEXT)));
        assertTrue((live.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(read("Radio Stations/r1/live"));
        // The first action is the end button. Sending its PendingIntent queues another service
        // start, so services must be run a second time before the live node and the notice are
        // gone.
        live.actions[0].actionIntent.send();
        runStartedServices();
        assertNull(read("Radio Stations/r1/live"));
        assertNull(Shadows.shadowOf(manager).getNotification(id));
    }

    /** Job 85: blocking a received request on the requests tab rejects it: both request entries go, the rejection is kept. */
    @Test
    public void blockedRequestIsRejected() {
        DrawerActivity drawer = tab(3);
        // Seeds a request from bob to me before the requests list is laid out.
        friendRequest(bob, "Bob", me);
        // laidOut forces a layout pass, so getChildAt(0) returns the request row instead of null.
        laidOut(drawer.findViewById(R.id.fragmentFriendRequests_lstFriends)).getChildAt(0)
                .findViewById(R.id.friendSearch_btnBlock).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        assertNull(read("Users/" + me + "/FriendRequests/Received/" + bob));
        assertNull(read("Users/" + bob + "/FriendRequests/Sent/" + me));
        // The rejection is kept under reject/me/bob with the sender's name, and bob's relation to
        // me falls back to "UNKNOWN".
        assertEquals("Bob", read("reject/" + me + "/" + bob + "/name"));
        assertEquals("UNKNOWN", read("relation/" + bob + "/" + me));
    }

    /** Job 85: blocking a friend from the friends list's menu unfriends him through the worker: both friend entries go, the rejection is kept. */
    @Test
    public void blockedFriendIsUnfriended() {
        DrawerActivity drawer = tab(2);
        // The friendship is written in both directions, which is what the assertions later expect
        // the worker to remove.
        put("Users/" + me + "/Friends/" + bob, 1L);
        put("Users/" + bob + "/Friends/" + me, 1L);
        laidOut(drawer.findViewById(R.id.fragmentPersonalFriends_lstFriends)).getChildAt(0)
                .findViewById(R.id.listItemPersonalFriends_ibMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the block item, the same path as a
        // real menu tap.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mnu_friends_block));
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // The block node already exists before any service runs, while the friend entries are
        // removed only by the worker.
        assertNotNull(read("block/" + me + "/" + bob));
        runStartedServices();
        assertNull(read("Users/" + me + "/Friends/" + bob));
        assertNull(read("Users/" + bob + "/Friends/" + me));
        assertEquals("Bob", read("reject/" + me + "/" + bob + "/name"));
        assertEquals("UNKNOWN", read("relation/" + me + "/" + bob));
        assertEquals("UNKNOWN", read("relation/" + bob + "/" + me));
    }

    /** Job 85: sharing a friend's story not on the phone downloads its media to the media folder and reports download_completed. */
    @Test
    public void sharedStoryMediaIsDownloaded() throws Exception {
        me = signIn("me@x.example", "secret1");
        // A local picture is uploaded to storage under the story's key, so the worker has media to
        // download.
        File stored = picture(new File(context.getCacheDir(), "k1.jpg"));
        FirebaseStorage.getInstance().getReference().child("Stories/u1/k1.jpg").putFile(Uri.fromFile(stored));
        idle();
        Message story = new Message();
        story.setType("Picture");
        story.setFilePath("https://files.example/s.jpg");
        // The phone path does not exist, so the story counts as not present on the phone and
        // sharing needs a download.
        story.setPhoneFilePath("/nowhere/k1.jpg");
        story.setUserId("u1");
        story.setSenderId("u1");
        story.setUserType("User");
        story.setUserName("Bob");
        story.setMessageTime(1000L);
        put("Stories/u1/k1", story);
        // The key is set after the put, so the stored node lacks it but the object passed in the
        // intent carries it.
        story.setMessage_key("k1");
        File target = AppUtils.getMediaFile(context, "Picture", "k1");
        // The media file is deleted first, so the byte comparison below can only pass if the
        // download wrote it.
        target.delete();
        User profile = new User();
        profile.setUserId(me);
        // MessageAdapter3.openStory's intent
        ViewStoryActivity activity = launch(ViewStoryActivity.class, storyIntent(me, profile, story));
        List<String> heard = new ArrayList<>();
        // The receiver is registered before the share click and records each broadcast as its
        // action plus the filePath extra.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction() + " " + intent.getStringExtra("filePath"));
            }
        }, new IntentFilter("download_completed"));
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_actionMode_share);
        runStartedServices();
        // The downloaded file must match the uploaded bytes exactly.
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(target.toPath()));
        // The list's toString with one element proves exactly one download_completed broadcast was
        // sent, carrying the target's absolute path.
        assertEquals("[download_completed " + target.getAbsolutePath() + "]", heard.toString());
        // After the download, sharing goes on to start a chooser.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(activity).getAction());
    }

    /** Job 85: leaving the radio's page opened from the room marks me offline in it (action_offline). */
    @Test
    public void leavingRadioPageSetsOffline() {
        me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/Messaging/r1/isOnline", true);
        ActivityController<RadioInformationActivity> page = Robolectric.buildActivity(RadioInformationActivity.class,
                radioPage().putExtra("isFromRadioActivities", true)).setup();
        idle();
        // While the page is open, the user is listed under the radio's online users.
        assertNotNull(read("Radio Stations/r1/Users Online/" + me));
        // Pausing and stopping queue the offline work, which runs only at runStartedServices.
        page.pause().stop();
        runStartedServices();
        assertEquals(Boolean.FALSE, read("Users/" + me + "/Messaging/r1/isOnline"));
        assertNull(read("Radio Stations/r1/Users Online/" + me));
    }

    /** Job 85: a DJ renaming himself on the radio's page gets his host name written by the worker (action_upload_data). */
    @Test
    public void djRenameWritesHostName() {
        me = signIn("ann@x.example", "secret1");
        // One DJ entry gives the DJ list exactly one row to click.
        put("Radio Stations/r1/DJs/" + me + "/name", "Ann");
        RadioInformationActivity page = launch(RadioInformationActivity.class, radioPage());
        laidOut(page.findViewById(R.id.radioInfo_rvDJs)).getChildAt(0).findViewById(R.id.listProfile_cvParent).performClick();
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        // The edit option is clicked first, then the new name is typed, and the upload button
        // saves it.
        options.findViewById(R.id.alertRadioProfile_tvEditProfile).performClick();
        ((EditText) options.findViewById(R.id.alertRadioProfile_etName)).setText("DJ Ann");
        options.findViewById(R.id.alertRadioProfile_btnUploadPic).performClick();
        idle();
        // The DJ node is written directly on save, whereas hostName is only written once the
        // worker runs.
        assertEquals("DJ Ann", read("Radio Stations/r1/DJs/" + me + "/name"));
        runStartedServices();
        assertEquals("DJ Ann", read("Users/" + me + "/info/hostName"));
    }

    /** Job 85: turning story-comment notifications off in settings unsubscribes the topic and forgets it (action_unsubscribe). */
    @Test
    public void storySwitchOffUnsubscribes() {
        me = signIn("ann@x.example", "secret1");
        // what the main screen's first-story subscription leaves
        FirebaseMessaging.getInstance().subscribeToTopic("Stories" + me);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Stories" + me, me).commit();
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        ((SwitchMaterial) settings.findViewById(R.id.settings_swStoryComment)).setChecked(false);
        runStartedServices();
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Stories" + me));
        // The preference entry is removed, not just set to another value.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("Stories" + me, null));
    }

    /** Job 85: a picture sent in the room's public chat is uploaded by the worker and its message completed under Chats (publicChat). */
    @Test
    public void roomPictureIsUploaded() throws Exception {
        ChatRadioActivities room = room();
        // Opening the chat room adds the ChatRadioFragment; the loop below keeps the last one
        // found.
        room.findViewById(R.id.chatRadio_btnChatRoom).performClick();
        idle();
        ChatRadioFragment chat = null;
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatRadioFragment) chat = (ChatRadioFragment) f;
        }
        File picked = picture(new File(context.getFilesDir(), "p.jpg"));
        // the gallery's answer
        chat.onActivityResult(123, android.app.Activity.RESULT_OK, new Intent()
                .setData(FileProvider.getUriForFile(context, "app.zenteno.com.chatmurcianys.provider", picked)));
        idle();
        room.findViewById(R.id.fragment_chat_publico_btnSendMessage).performClick();
        idle();
        // Laying out the message list lets its rows bind before the worker runs.
        laidOut(room.findViewById(R.id.fragment_chat_publico_rvMessagesList));
        runStartedServices();
        Map<?, ?> sent = null;
        // Polls up to 50 times, each time idling 100 ms and reading the first message under
        // Chats/r1. It stops as soon as isUploaded is TRUE, and assumes the room holds a single
        // message.
        for (int i = 0; i < 50 && (sent == null || !Boolean.TRUE.equals(sent.get("isUploaded"))); i++) {
            idleFor(100);
            Map<String, Object> messages = readMap("Chats/r1");
            sent = messages == null ? null : (Map<?, ?>) messages.values().iterator().next();
        }
        assertEquals("Picture", sent.get("type"));
        assertEquals(Boolean.TRUE, sent.get("isUploaded"));
        // The uploaded file's URL is served from the loopback host.
        assertTrue(String.valueOf(sent.get("filePath")).startsWith("http://127.0.0.1:"));
    }
}
