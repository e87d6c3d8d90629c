/*
 * Robolectric tests of the app's FirebaseMessagingService: each test builds data-only
 * RemoteMessages, hands them to onMessageReceived and checks the posted notifications, subscribed
 * topics, badge counts and the intents that notifications and their buttons open.
 * startMainScreen() seeds a returning user with a favourite radio, a radio subscription and a
 * group entry, launches DrawerActivity and runs the services it starts, which is where topics get
 * subscribed. opening() and opens() find the notification that opens a given screen and read its
 * saved intent, so a test can launch that screen and check the notification was cleared. Some
 * tests seed preference entries with the same key shapes as topics before pushing.
 */
package app.zenteno.com.chatmurcianys.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.activities.AlertActivity;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.activities.SplashScreenActivity;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;

public class PushJobsTest extends AppTestBase {

    /**
     * A new service each call; tests that send several pushes keep one instance and pass each
     * message to it in order.
     */
    private FirebaseMessagingService push() {
        return Robolectric.buildService(FirebaseMessagingService.class).create().get();
    }

    /**
     * Only currently posted notifications are returned, so a cancelled one disappears and the
     * clearing checks rely on that.
     */
    private List<Notification> shown() {
        return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the builder, not a message, so callers can add fields such as "note" before build().
     */
    private static RemoteMessage.Builder privateMessage(String from, String to, String body) {
        return new RemoteMessage.Builder("server").addData("chatType", "PrivateChat").addData("friendId", from)
                .addData("receiverId", to).addData("title", "Bob").addData("body", body)
                .addData("click_action", "app.zenteno.com.chatmurcianys_PRIVATE_CHAT_ACTIVITY");
    }

    /** Job 84: "friend accepted" is shown and subscribes to his messages, whose notification opens the chat. */
    @Test
    public void newFriendThenPrivateMessageOpenChat() {
        String me = signIn("ann@x.example", "secret1");
        // what DrawerActivity.subscribeNotifications keeps for the NewFriend topic
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("NewFriend" + me, me).commit();
        FirebaseMessagingService push = push();
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "NewFriend")
                .addData("receiverId", me).addData("friendId", "bob").addData("friendName", "Bob")
                .addData("title", "Bob").addData("body", "accepted").build());
        idle();
        // The "accepted" push must post one notification and subscribe to a topic made of the
        // friend's id followed by Ann's id.
        assertEquals(1, shown().size());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("bob" + me));
        push.onMessageReceived(privateMessage("bob", me, "hello").build());
        idle();
        // one notification per friend: the message takes the place of the "accepted" one
        assertEquals(1, shown().size());
        Notification message = shown().get(0);
        assertTrue(String.valueOf(message.extras.get(Notification.EXTRA_TEXT)).contains("hello"));
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent without
        // sending it.
        Intent open = Shadows.shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(PrivateChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bob", open.getStringExtra("friendID"));
    }

    /** Of the call notes pushed into a chat, only a missed call is shown. */
    @Test
    public void onlyMissedCallNotesAreShown() {
        String me = signIn("ann@x.example", "secret1");
        // A preference keyed by friend id plus Ann's id, the same shape as the topic the previous
        // test subscribes to, is set before the notes arrive.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bob" + me, me).commit();
        FirebaseMessagingService push = push();
        // This first note body must post nothing; the second note body must post exactly one
        // notification.
        push.onMessageReceived(privateMessage("bob", me, "@25: 01:10").addData("note", "true").build());
        idle();
        assertEquals(0, shown().size());
        push.onMessageReceived(privateMessage("bob", me, "@30").addData("note", "true").build());
        idle();
        assertEquals(1, shown().size());
    }

    /** A call pushed while another rings is answered "busy" and rings nothing. */
    @Test
    public void secondCallGetsBusy() {
        // Bob is signed in and the ringing preference is true, so this call push arrives while
        // another call rings.
        signIn("bob@x.example", "secret1");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ringing", true).commit();
        push().onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "call").addData("toId", "bob")
                .addData("fromId", "cid").addData("chanId", "chan2").addData("type", "voiceCall").addData("start", "1").build());
        idle();
        // The busy answer is written under the call's channel id, and no service is started for
        // the second call.
        assertEquals("busy", read("call/bob/chan2/status"));
        assertNull(Shadows.shadowOf((Application) context).getNextStartedService());
    }

    /** The main screen's start as a returning user: the topics and saved keys the pushes are checked against. */
    private String startMainScreen() {
        String me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        put("Users/" + me + "/Favorite Radios/r7", true);
        put("Users/" + me + "/Radio Subscriptions/r2", true);
        put("Users/" + me + "/Notifications/g1/groupId", "g1");
        // isNewUser false makes the launch take the returning-user path.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNewUser", false).commit();
        launch(DrawerActivity.class, new Intent(context, DrawerActivity.class));
        // The services DrawerActivity started are run here, since per the next test they do the
        // topic work, then 500 ms of looper time lets it finish.
        runStartedServices();
        idleFor(500);
        return me;
    }

    /** The one shown notification whose body opens the given screen. */
    private Notification opening(Class<?> screen) {
        // Returns null when nothing matches, which tests use to check a notification was cleared
        // or never shown; two matches fail the test.
        Notification found = null;
        for (Notification n : shown()) {
            // Notifications without a body intent are skipped, since their target cannot be read.
            if (n.contentIntent != null && screen.getName().equals(opens(n).getComponent().getClassName())) {
                assertNull("two notifications open " + screen.getSimpleName(), found);
                found = n;
            }
        }
        return found;
    }

    private static Intent opens(Notification n) {
        return Shadows.shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Job 85: the main screen's start hands topic work to the upload service: calls, updates and favourite radios' lives. */
    @Test
    public void startSubscribesTopicsThroughWorker() {
        String me = startMainScreen();
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        // Expected topics: "live" + favourite radio r7 + Ann's id, Ann's id + "call", cmUpdate,
        // "alert" + Ann's id, group g1 + Ann's id, and the subscribed radio r2 alone.
        assertTrue(topics.toString(), topics.contains("liver7" + me));
        assertTrue(topics.contains(me + "call"));
        assertTrue(topics.contains("cmUpdate"));
        assertTrue(topics.contains("alert" + me));
        assertTrue(topics.contains("g1" + me));
        assertTrue(topics.contains("r2"));
        // Starting the main screen is also expected to create the Audio and Gif media folders.
        assertTrue(AppUtils.getMediaDir(context, "Audio").isDirectory());
        assertTrue(AppUtils.getMediaDir(context, "Gif").isDirectory());
    }

    /** Job 84: a radio chat message is badged per radio and opens the room, whose chat clears badge and notification. */
    @Test
    public void radioChatOpensRoomWhichClearsBadge() {
        String me = startMainScreen();
        FirebaseMessagingService push = push();
        // Two pushes from bob must give a badge count of 2 for r2 and one notification listing
        // both bodies as two text lines.
        for (String body : new String[]{"hi", "again"}) {
            push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "RadioChat")
                    .addData("RadioId", "r2").addData("SenderId", "bob").addData("RadioName", "Rock Two")
                    .addData("RadioStream", "http://stream.example/r2").addData("title", "Bob").addData("body", body)
                    .addData("click_action", "app.zenteno.com.chatmurcianys_CHAT_RADIO_ACTIVITIES").build());
        }
        // my own message, and one while the room is open, show nothing more
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "RadioChat")
                .addData("RadioId", "r2").addData("SenderId", me).addData("title", "Ann").addData("body", "mine").build());
        idle();
        assertEquals(2, FirebaseMessagingService.getTotalBadgeCount("r2"));
        Notification room = opening(ChatRadioActivities.class);
        assertEquals(2, room.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        Intent open = opens(room);
        assertEquals("r2", open.getStringExtra("RadioId"));
        // The player is bound before launching the room from the notification's intent.
        bindPlayer();
        launch(ChatRadioActivities.class, open);
        // Opening the room resets r2's badge to 0 and removes its notification; a push while it is
        // open posts nothing new.
        assertEquals(0, FirebaseMessagingService.getTotalBadgeCount("r2"));
        assertNull(opening(ChatRadioActivities.class));
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "RadioChat")
                .addData("RadioId", "r2").addData("SenderId", "bob").addData("title", "Bob").addData("body", "seen").build());
        idle();
        assertNull("the room is open", opening(ChatRadioActivities.class));
    }

    /** Job 84: a friend request opens the requests tab, which clears the request badge and notification. */
    @Test
    public void friendRequestOpensRequestsTab() {
        String me = startMainScreen();
        // The count is taken before the push because starting the main screen may already have
        // left a value under REQUEST_ID.
        int before = FirebaseMessagingService.getTotalBadgeCount(String.valueOf(FirebaseMessagingService.REQUEST_ID));
        push().onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "FriendRequest")
                .addData("receiverId", me).addData("senderId", "bob").addData("senderName", "Bob")
                .addData("message", "undefined").addData("click_action", "FriendRequestFragment").build());
        idle();
        assertEquals(before + 1, FirebaseMessagingService.getTotalBadgeCount(String.valueOf(FirebaseMessagingService.REQUEST_ID)));
        Notification request = opening(DrawerActivity.class);
        assertTrue(String.valueOf(request.extras.get(Notification.EXTRA_TEXT)).startsWith("Bob "));
        Intent open = opens(request);
        // The notification opens DrawerActivity at tab position 3, and launching that intent
        // clears the request badge and notification.
        assertEquals(3, open.getIntExtra("tabPos", 0));
        launch(DrawerActivity.class, open);
        assertEquals(0, FirebaseMessagingService.getTotalBadgeCount(String.valueOf(FirebaseMessagingService.REQUEST_ID)));
        assertNull(opening(DrawerActivity.class));
    }

    /** Job 84: a group message of a subscribed group opens that group's chat; my own is not shown. */
    @Test
    public void groupMessageOpensGroupChat() {
        String me = startMainScreen();
        FirebaseMessagingService push = push();
        // The sender is Ann herself, so no notification may open the group chat.
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "GroupChat").addData("groupId", "g1")
                .addData("receiverId", me).addData("senderId", me).addData("messageType", "Text").addData("message", "mine").build());
        idle();
        assertNull(opening(GroupChatActivity.class));
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "GroupChat").addData("groupId", "g1")
                .addData("receiverId", me).addData("senderId", "bob").addData("senderName", "Bob").addData("groupName", "Band")
                .addData("creatorId", "bob").addData("messageType", "Text").addData("message", "practice at 8").build());
        idle();
        Notification group = opening(GroupChatActivity.class);
        // The text is built as senderName, a colon and the message, and the intent carries a
        // GroupChat with the pushed group id and name.
        assertEquals("Bob: practice at 8", String.valueOf(group.extras.get(Notification.EXTRA_TEXT)));
        GroupChat chat = opens(group).getParcelableExtra("GroupChat");
        assertEquals("g1", chat.getGroupId());
        assertEquals("Band", chat.getGroupName());
    }

    /** Job 84: a comment on my story opens the story it was written under. */
    @Test
    public void storyCommentOpensStory() {
        String me = startMainScreen();
        Map<String, Object> story = new HashMap<>();
        story.put("textMessage", "my trip");
        story.put("type", "Text");
        story.put("messageTime", System.currentTimeMillis());
        // The story is seeded under Ann's id before the push so the notification's intent can
        // carry it with its text.
        put("Stories/" + me + "/s1", story);
        push().onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "StoryComment").addData("userId", me)
                .addData("storyId", "s1").addData("userType", "User").addData("senderId", "bob").addData("userName", "Ann")
                .addData("cUserName", "Bob").addData("message", "nice").build());
        idle();
        Notification comment = opening(ViewStoryActivity.class);
        // The text is cUserName, a colon and the message, as for groups.
        assertEquals("Bob: nice", String.valueOf(comment.extras.get(Notification.EXTRA_TEXT)));
        Message shownStory = opens(comment).getParcelableExtra("story");
        assertEquals("my trip", shownStory.getTextMessage());
    }

    /** Job 84: a favourite radio going live opens its room for a listener; the host's own notice stays with an end button. */
    @Test
    public void liveRadioNotifiesListenerAndHost() {
        String me = startMainScreen();
        FirebaseMessagingService push = push();
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "liveRadio").addData("radioId", "r7")
                .addData("hostId", "bob").addData("hostName", "Bob").addData("radioName", "Rock Seven").addData("msg", "").build());
        idle();
        Notification live = opening(ChatRadioActivities.class);
        assertEquals("r7", opens(live).getStringExtra("RadioId"));
        // Bob hosts r7, so Ann's notice is not ongoing and raises the badge keyed "live" plus
        // radio id, here liver7, to 1.
        assertEquals(0, live.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(1, FirebaseMessagingService.getTotalBadgeCount("liver7"));
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "liveRadio").addData("radioId", "r3")
                .addData("hostId", me).addData("hostName", "Ann").addData("radioName", "Rock Three").addData("msg", "").build());
        idle();
        Notification mine = null;
        for (Notification n : shown()) {
            if ("r3".equals(opens(n).getStringExtra("RadioId"))) mine = n;
        }
        assertTrue((mine.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The first action's intent has action_delete_notification and a dataPath pointing at r3's
        // live node.
        Intent end = Shadows.shadowOf(mine.actions[0].actionIntent).getSavedIntent();
        assertEquals("action_delete_notification", end.getAction());
        assertEquals("Radio Stations/r3/live", end.getStringExtra("dataPath"));
    }

    /** Job 84: a newer version's notice opens the store from its button and is then cleared; an older one shows nothing. */
    @Test
    public void appUpdateNoticeOpensStore() {
        startMainScreen();
        FirebaseMessagingService push = push();
        // The notice for version 0.9 posts nothing; the one for 1.1 opens SplashScreenActivity
        // with update set to 1.1.
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "appUpdate").addData("version", "0.9").build());
        idle();
        assertNull(opening(SplashScreenActivity.class));
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "appUpdate").addData("version", "1.1").build());
        idle();
        Notification update = opening(SplashScreenActivity.class);
        assertEquals("1.1", opens(update).getStringExtra("update"));
        Intent button = Shadows.shadowOf(update.actions[0].actionIntent).getSavedIntent();
        assertEquals("action_update_app", button.getAction());
        // The button's intent is delivered to MyUploadService with flags 0 and start id 1; it must
        // open the store page for this package and cancel the notice.
        Robolectric.buildService(MyUploadService.class, button).create().startCommand(0, 1);
        idle();
        Intent store = Shadows.shadowOf((Application) context).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        assertNull(opening(SplashScreenActivity.class));
    }

    /** Job 84: an alert for me opens the messages screen with the alert shown; one for someone else is dropped. */
    @Test
    public void alertOpensItsMessage() {
        String me = startMainScreen();
        FirebaseMessagingService push = push();
        // The alert for bob comes first and must post nothing; the same alert for Ann must post
        // one that opens AlertActivity.
        for (String uid : new String[]{"bob", me}) {
            push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "alert").addData("uid", uid)
                    .addData("msgId", "a1").addData("sub", "Notice").addData("msg", "Your radio was verified")
                    .addData("reason", "1").addData("date", "1700000000000").build());
            idle();
            if (uid.equals("bob")) assertNull(opening(AlertActivity.class));
        }
        Intent open = opens(opening(AlertActivity.class));
        // Launching the alert screen from that intent must show a dialog holding the alert's
        // message, and the intent's uid must be Ann's.
        AlertActivity screen = launch(AlertActivity.class, open);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your radio was verified"));
        assertEquals(me, open.getStringExtra("uid"));
        assertTrue(screen != null);
    }
}
