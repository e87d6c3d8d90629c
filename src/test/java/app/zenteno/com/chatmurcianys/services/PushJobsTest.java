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

import java.util.List;
import java.util.Set;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;

public class PushJobsTest extends AppTestBase {

    private FirebaseMessagingService push() {
        return Robolectric.buildService(FirebaseMessagingService.class).create().get();
    }

    private List<Notification> shown() {
        return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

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
        assertEquals(1, shown().size());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("bob" + me));
        push.onMessageReceived(privateMessage("bob", me, "hello").build());
        idle();
        // one notification per friend: the message takes the place of the "accepted" one
        assertEquals(1, shown().size());
        Notification message = shown().get(0);
        assertTrue(String.valueOf(message.extras.get(Notification.EXTRA_TEXT)).contains("hello"));
        Intent open = Shadows.shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(PrivateChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bob", open.getStringExtra("friendID"));
    }

    /** Of the call notes pushed into a chat, only a missed call is shown. */
    @Test
    public void onlyMissedCallNotesAreShown() {
        String me = signIn("ann@x.example", "secret1");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bob" + me, me).commit();
        FirebaseMessagingService push = push();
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
        signIn("bob@x.example", "secret1");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ringing", true).commit();
        push().onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "call").addData("toId", "bob")
                .addData("fromId", "cid").addData("chanId", "chan2").addData("type", "voiceCall").addData("start", "1").build());
        idle();
        assertEquals("busy", read("call/bob/chan2/status"));
        assertNull(Shadows.shadowOf((Application) context).getNextStartedService());
    }

    /** Job 85: the main screen's start hands topic work to the upload service: calls, updates and favourite radios' lives. */
    @Test
    public void startSubscribesTopicsThroughWorker() {
        String me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        put("Users/" + me + "/Favorite Radios/r1", true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNewUser", false).commit();
        launch(DrawerActivity.class, new Intent(context, DrawerActivity.class));
        runStartedServices();
        idleFor(500);
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        assertTrue(topics.toString(), topics.contains("liver1" + me));
        assertTrue(topics.contains(me + "call"));
        assertTrue(topics.contains("cmUpdate"));
        assertTrue(topics.contains("alert" + me));
    }
}
