/*
 * Robolectric tests of the radio room's song request panel, its requests list, the full schedule
 * button and the online list. roomController() signs Ann in, seeds her name and radio r1's info
 * with another user as admin_ID, binds the player and builds the set-up activity; room() returns
 * just its activity. Tests that pause, resume or recreate the screen keep the controller, while
 * the others only need the activity.
 */
package app.zenteno.com.chatmurcianys.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BCastSkd;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;

public class RoomRequestsJobsTest extends AppTestBase {

    /**
     * Set inside roomController(), so it is valid only after room() or roomController() has run.
     */
    private String me;

    private ChatRadioActivities room() {
        return roomController().get();
    }

    /**
     * Data written before setup is there when the room opens; data the online list needs is
     * written after setup but before the list is opened.
     */
    private ActivityController<ChatRadioActivities> roomController() {
        me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        Map<String, Object> info = new HashMap<>();
        info.put("radio_Name", "Rock One");
        info.put("radio_Stream", "http://127.0.0.1:9/stream");
        info.put("admin_ID", "owner");
        put("Radio Stations/r1/info", info);
        // the player tab binds the radio player service
        bindPlayer();
        // GroupListAdapter.openRadio
        ActivityController<ChatRadioActivities> room = Robolectric.buildActivity(ChatRadioActivities.class,
                new Intent(context, ChatRadioActivities.class).putExtra("RadioId", "r1")
                        .putExtra("RadioName", "Rock One").putExtra("RadioStream", "http://127.0.0.1:9/stream")).setup();
        // Lets work posted during setup finish before the test touches the views.
        idle();
        return room;
    }

    /** Job 57: a song request is stored for the radio and uses one of the listener's requests. */
    @Test
    public void songRequestIsSent() {
        ChatRadioActivities room = room();
        // The request button opens the form whose song field and send button are used below.
        room.findViewById(R.id.chatRadio_btnRequestSong).performClick();
        idle();
        ((EditText) room.findViewById(R.id.chatRadio_etSong)).setText("Song A");
        room.findViewById(R.id.chatRadio_btnSendPetition).performClick();
        idle();
        // Exactly one petition must exist for r1, holding the typed song, and the requests-left
        // label must end with 2 afterwards.
        Map<String, Object> requests = readMap("Petitions/r1");
        assertEquals(1, requests.size());
        assertEquals("Song A", ((Map<?, ?>) requests.values().iterator().next()).get("song"));
        assertTrue(texts(room.findViewById(R.id.chatRadio_tvRequestsLeft)).get(0).endsWith("2"));
    }

    /** Job 58: a listener who is neither admin nor DJ sees the requests without the DJ's "played" button. */
    @Test
    public void listenerSeesNoPlayedButton() {
        // A request with song, name and time is seeded before the room opens; Ann has no DJ or
        // administrator entry, so she is a plain listener.
        Map<String, Object> request = new HashMap<>();
        request.put("song", "Song A");
        request.put("name", "Bob");
        request.put("time", 1000L);
        put("Petitions/r1/p1", request);
        ChatRadioActivities room = room();
        // The request is the list's only row, so it is child 0 once laid out.
        View row = laidOut(room.findViewById(R.id.lstPetitions)).getChildAt(0);
        assertTrue(texts(row).contains("Song A"));
        assertEquals(View.GONE, row.findViewById(R.id.petitions_ibPlayed).getVisibility());
    }

    /** Job 57: a recorded voice request stays ready to play when the room pauses and resumes. */
    @Test
    public void voiceRequestIsKeptOverPause() {
        // Recording and storage permissions are granted before the room is built so the record
        // button can record.
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ChatRadioActivities> controller = roomController();
        ChatRadioActivities room = controller.get();
        room.findViewById(R.id.chatRadio_btnRequestSong).performClick();
        idle();
        View record = room.findViewById(R.id.chatRadio_ibRecordAudio);
        // The first tap starts recording and the second stops it, after which the play row must be
        // visible.
        record.performClick();
        record.performClick();
        idle();
        View play = room.findViewById(R.id.chatRadio_llPlayAudio);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Only pause and resume, without stop, is what this test checks the play row survives.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    /** Job 62: the player's "full schedule" opens the radio's week schedule. */
    @Test
    public void fullScheduleOpensWeek() {
        ChatRadioActivities room = room();
        room.findViewById(R.id.chatRadio_btnFullSkd).performClick();
        // The tap is expected to start BCastSkd with radioId r1.
        Intent week = nextStarted(room);
        assertEquals(BCastSkd.class.getName(), week.getComponent().getClassName());
        assertEquals("r1", week.getStringExtra("radioId"));
    }

    /** Job 67: the room's menu opens the list of who is online. */
    @Test
    public void onlineListOpensFromRoom() {
        ChatRadioActivities room = room();
        put("Users/bob/info/name", "Bob");
        put("on/r1/bob", 1000L);
        // Runs the room's online menu item, which must add a fragment tagged "online" listing Bob
        // from on/r1/bob.
        Shadows.shadowOf(room).clickMenuItem(R.id.mnu_radio_online);
        idle();
        Fragment online = room.getSupportFragmentManager().findFragmentByTag("online");
        assertTrue(texts(laidOut(online.getView().findViewById(R.id.online_rvOnline))).contains("Bob"));
    }

    /** Job 67: the online list, rebuilt with the room by the system (as on turning the screen), still lists who is online. */
    @Test
    public void rebuiltOnlineListStillLists() {
        ActivityController<ChatRadioActivities> controller = roomController();
        put("Users/bob/info/name", "Bob");
        put("on/r1/bob", 1000L);
        Shadows.shadowOf(controller.get()).clickMenuItem(R.id.mnu_radio_online);
        idle();
        // recreate destroys the activity and builds a new one, so the fragment is then looked up
        // through the new activity's fragment manager.
        controller.recreate();
        idle();
        Fragment online = controller.get().getSupportFragmentManager().findFragmentByTag("online");
        assertTrue(texts(laidOut(online.getView().findViewById(R.id.online_rvOnline))).contains("Bob"));
    }
}
