package app.zenteno.com.chatmurcianys.radios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.services.AudioPlayerService;

public class PlayerJobsTest extends AppTestBase {

    /** Job 54: playing a radio runs in the foreground under a media notification; a dead stream reports an error. */
    @Test
    public void radioPlaysUnderNotificationAndReportsDeadStream() throws Exception {
        List<String> states = recordStates();
        // the player tab's play button (ChatRadioFragment2)
        Intent play = new Intent(context, AudioPlayerService.class).setAction("play").putExtra("name", "Rock One")
                .putExtra("url", "http://127.0.0.1:9/stream").putExtra("id", "r1").putExtra("slogan", "Hits");
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, play).create().startCommand(0, 1).get();
        waitForError(states);
        Notification playing = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals("Rock One", playing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Hits"));
        assertTrue(states.toString(), states.contains("state_error:r1"));
    }

    /** Job 54: a second play start replaces the player instead of leaving the first one playing beside it. */
    @Test
    public void secondPlayReplacesThePlayer() throws Exception {
        List<String> states = recordStates();
        Intent play = new Intent(context, AudioPlayerService.class).setAction("play").putExtra("name", "Rock One")
                .putExtra("url", "http://127.0.0.1:9/stream").putExtra("id", "r1");
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, play).create().startCommand(0, 1).get();
        service.onStartCommand(play, 0, 2);
        waitForError(states);
        for (int i = 0; i < 20; i++) {
            idleFor(100);
            Thread.sleep(100);
        }
        // the dead stream fails once, in the one live player
        assertEquals(states.toString(), 1, Collections.frequency(states, "state_error:r1"));
    }

    /** Job 54: the description the media session asks for carries the radio's artwork. */
    @Test
    public void sessionDescriptionCarriesArtwork() throws Exception {
        Intent play = new Intent(context, AudioPlayerService.class).setAction("play").putExtra("name", "Rock One")
                .putExtra("url", "http://127.0.0.1:9/stream").putExtra("id", "r1");
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, play).create().startCommand(0, 1).get();
        // what the session's queue navigator returns for the radio's window
        Method build = AudioPlayerService.class.getDeclaredMethod("buildMetadata");
        build.setAccessible(true);
        MediaDescriptionCompat description = (MediaDescriptionCompat) build.invoke(service);
        assertEquals("Rock One", description.getTitle().toString());
        // the artwork loads off the main thread; the session then asks again
        Thread.sleep(2000);
        idleFor(100);
        description = (MediaDescriptionCompat) build.invoke(service);
        assertNotNull(description.getIconBitmap());
    }

    /** The player's state broadcasts, as "action:id". */
    private List<String> recordStates() {
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getAction() + ":" + intent.getStringExtra("id"));
            }
        }, AudioPlayerService.createStateFilter());
        return states;
    }

    private void waitForError(List<String> states) throws InterruptedException {
        for (int i = 0; i < 150 && !states.contains("state_error:r1"); i++) {
            idleFor(100);
            Thread.sleep(100);
        }
    }
}
