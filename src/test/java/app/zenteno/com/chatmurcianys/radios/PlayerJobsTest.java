package app.zenteno.com.chatmurcianys.radios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.services.AudioPlayerService;

public class PlayerJobsTest extends AppTestBase {

    /** Job 54: playing a radio runs in the foreground under a media notification; a dead stream reports an error. */
    @Test
    public void radioPlaysUnderNotificationAndReportsDeadStream() throws Exception {
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getAction() + ":" + intent.getStringExtra("id"));
            }
        }, AudioPlayerService.createStateFilter());
        // the player tab's play button (ChatRadioFragment2)
        Intent play = new Intent(context, AudioPlayerService.class).setAction("play").putExtra("name", "Rock One")
                .putExtra("url", "http://127.0.0.1:9/stream").putExtra("id", "r1").putExtra("slogan", "Hits");
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, play).create().startCommand(0, 1).get();
        for (int i = 0; i < 150 && !states.contains("state_error:r1"); i++) {
            idleFor(100);
            Thread.sleep(100);
        }
        Notification playing = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals("Rock One", playing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Hits"));
        assertTrue(states.toString(), states.contains("state_error:r1"));
    }
}
