/*
 * Drives the call flow under Robolectric. Each test starts CallService with an OUTGOING or
 * INCOMING intent, opens the InCallActivity that the service leads to, and then checks what the
 * screen's buttons write under call/, PrivateChat/ and watch/. Every test goes through
 * callService, which builds the service, registers its binder, runs the start command and then
 * finds the call screen. Before each test, media sources and the audio and camera permissions are
 * set up. After each test, the local YouTube search server is stopped.
 */
package app.zenteno.com.chatmurcianys.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.InCallActivity;
import app.zenteno.com.chatmurcianys.activities.SearchYtActivity;
import app.zenteno.com.chatmurcianys.classes.Call;
import app.zenteno.com.chatmurcianys.services.CallService;
import app.zenteno.com.chatmurcianys.services.FirebaseMessagingService;
import ytserver.YouTubeSearchServer;

public class CallJobsTest extends AppTestBase {

    @Before
    public void devices() {
        // Gives every media source a 600 ms duration and no preparation delay, so the shadow
        // player accepts whatever sound the call code plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // Granting both permissions up front means permission checks for recording audio and using
        // the camera pass in every test.
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void hangUp() {
        // Runs after every test, so the search server started by the YouTube test does not outlive
        // it.
        YouTubeSearchServer.stop();
    }

    /**
     * Builds a voice call from alice to bob on channel chan1; bob and chan1 form the
     * call/bob/chan1 path that the tests read and write.
     */
    private static Call call() {
        Call call = new Call();
        call.setFromId("alice");
        call.setToId("bob");
        call.setChanId("chan1");
        call.setCaller("Alice");
        call.setCallee("Bob");
        call.setChanName("Bob");
        call.setType("voiceCall");
        return call;
    }

    /** Runs CallService on the given start, bound as InCallActivity binds it; returns the call screen it opens. */
    private InCallActivity callService(Intent start) {
        // Only create() runs here; the start command is sent below, after the binder is
        // registered, so that the activity's bind reaches this same instance.
        CallService service = Robolectric.buildService(CallService.class, start).create().get();
        Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, CallService.class), service.onBind(start));
        // Sent after registration because the started work may open the screen, which then binds
        // at once.
        service.onStartCommand(start, 0, 1);
        idle();
        Intent screen = null;
        // Drains every started activity and keeps the last one aimed at InCallActivity; other
        // started activities are discarded.
        for (Intent next; (next = Shadows.shadowOf((Application) context).getNextStartedActivity()) != null; ) {
            if (InCallActivity.class.getName().equals(next.getComponent().getClassName())) screen = next;
        }
        if (screen == null) {
            // a ringing call shows as a notification, whose tap opens the call screen
            Notification ringing = Shadows.shadowOf(service).getLastForegroundNotification();
            // The intent saved in the notification's PendingIntent is the one a tap would launch.
            screen = Shadows.shadowOf(ringing.contentIntent).getSavedIntent();
        }
        return launch(InCallActivity.class, screen);
    }

    /** Job 37: an outgoing call rings the callee's node; once answered it runs, and hanging up leaves a note. */
    @Test
    public void outgoingCallRingsAnswersAndEnds() {
        // the start PrivateChatActivity's call button makes
        InCallActivity screen = callService(new Intent(context, CallService.class).setAction("OUTGOING")
                .putExtra("call", call()).putExtra("userId", "alice"));
        // The outgoing start writes the callee's copy of the call with status ringing.
        assertEquals("ringing", read("call/bob/chan1/status"));
        // Writing the status by hand stands in for bob answering on his device; the screen reacts
        // to it after the idle below.
        put("call/bob/chan1/status", "answered");
        idleFor(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.inCall_ibMenu).getVisibility());
        screen.findViewById(R.id.inCall_ibHangup).performClick();
        idleFor(1000);
        // After hanging up an answered call, the whole call node is gone, not just its status.
        assertNull(read("call/bob/chan1"));
        Map<String, Object> notes = readMap("PrivateChat/alice/bob");
        assertEquals(1, notes.size());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) notes.values().iterator().next()).get("note"));
        assertEquals(notes.keySet(), readMap("PrivateChat/bob/alice").keySet());
        assertTrue(screen.isFinishing());
    }

    /** Job 38: a call push starts the ringing screen; answering marks the call answered. */
    @Test
    public void incomingCallFromPushIsAnswered() {
        // Signs in as bob so that the current user is the callee.
        signIn("bob@x.example", "secret1");
        Call ringing = call();
        ringing.setStatus("ringing");
        ringing.setStart(1);
        // The call node has to exist before the push arrives, because the push only carries the
        // call's fields as strings, with start as "1".
        put("call/bob/chan1", ringing);
        FirebaseMessagingService push = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("server").addData("chatType", "call").addData("toId", "bob")
                .addData("fromId", "alice").addData("caller", "Alice").addData("callee", "Bob").addData("chanId", "chan1")
                .addData("chanName", "Bob").addData("status", "ringing").addData("type", "voiceCall")
                .addData("start", "1").build());
        // The push starts CallService with the INCOMING action rather than opening a screen
        // itself.
        Intent incoming = Shadows.shadowOf((Application) context).getNextStartedService();
        assertEquals("INCOMING", incoming.getAction());
        InCallActivity screen = callService(incoming);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.inCall_ibAnswer).getVisibility());
        screen.findViewById(R.id.inCall_ibAnswer).performClick();
        idleFor(1000);
        assertEquals("answered", read("call/bob/chan1/status"));
    }

    /** Job 38: declining an incoming call. */
    @Test
    public void incomingCallIsDeclined() {
        signIn("bob@x.example", "secret1");
        Call call = call();
        call.setStatus("ringing");
        call.setStart(1);
        put("call/bob/chan1", call);
        InCallActivity screen = callService(new Intent(context, CallService.class).setAction("INCOMING")
                .putExtra("call", call).putExtra("userId", "bob"));
        // On a call that is still ringing, hang-up sets the status to declined and leaves the node
        // in place, unlike the answered call above.
        screen.findViewById(R.id.inCall_ibHangup).performClick();
        idleFor(1000);
        assertEquals("declined", read("call/bob/chan1/status"));
        assertTrue(screen.isFinishing());
    }

    /** Job 39: during a call a YouTube search result is shared to watch together. */
    @Test
    public void youtubeVideoIsSharedDuringCall() throws Exception {
        YouTubeSearchServer.start();
        // Stores the API key that the search reads from App/api/yt.
        put("App/api/yt", "test-key");
        // Gives the package a signing certificate so that code reading the app's signatures finds
        // one.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        InCallActivity screen = callService(new Intent(context, CallService.class).setAction("OUTGOING")
                .putExtra("call", call()).putExtra("userId", "alice"));
        put("call/bob/chan1/status", "answered");
        idleFor(500);
        screen.findViewById(R.id.inCall_tvAddYtVideo).performClick();
        Intent searchIntent = nextStarted(screen);
        SearchYtActivity search = launch(SearchYtActivity.class, searchIntent);
        ((EditText) search.findViewById(R.id.searchYt_etInput)).setText("salsa");
        search.findViewById(R.id.searchYt_ibSearch).performClick();
        // The search runs in started services, which Robolectric only executes when they are run
        // explicitly.
        runStartedServices();
        RecyclerView videos = search.findViewById(R.id.searchYt_rvVideos);
        // Results come from the local server on another thread, so this polls up to 100 times at
        // 50 ms each, about 5 seconds, until the list shows.
        for (int i = 0; i < 100 && videos.getVisibility() != View.VISIBLE; i++) {
            idle();
            Thread.sleep(50);
        }
        // Forces a layout pass so the list has child rows to read and click.
        laidOut(videos);
        assertTrue(texts(videos).contains("Salsa dance tutorial"));
        videos.getChildAt(0).performClick();
        idle();
        assertTrue(search.isFinishing());
        // Hands the search result back by hand, because the two screens were launched separately
        // and no result passes between them on its own.
        Shadows.shadowOf(screen).receiveResult(searchIntent, Activity.RESULT_OK, Shadows.shadowOf(search).getResultIntent());
        idleFor(500);
        Map<String, Object> shared = readMap("watch/chan1");
        assertEquals(1, shared.size());
        assertEquals("Salsa dance tutorial", ((Map<?, ?>) shared.values().iterator().next()).get("title"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.inCall_rlSharedVideos).getVisibility());
    }
}
