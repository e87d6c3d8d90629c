/*
 * Robolectric tests that open the radio room screen (ChatRadioActivities) for radio r1, drive its
 * buttons, tabs and lists, and then check what was written at data paths, which services were
 * started and which views are shown. The @Before method binds the player, signs Ann in and seeds
 * her name and the radio's info, so each test starts from the same room. room() launches the
 * screen with the extras the radio list passes, dj() gives Ann the DJ flag, and startedActions()
 * drains the queue of started services into one string. Tests seed any extra data first and launch
 * the room after it, except where the data arrives while the room is open.
 */
package app.zenteno.com.chatmurcianys.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.SongRequest;
import app.zenteno.com.chatmurcianys.classes.Youtube;
import app.zenteno.com.chatmurcianys.services.AudioPlayerService;

public class RoomJobsTest extends AppTestBase {

    /**
     * Ann's id as returned by signIn; tests build paths with it such as on/r1/<me> and Radio
     * Stations/r1/DJs/<me>.
     */
    private String me;

    /**
     * Runs before each test, so every test sees the same signed-in user and radio info without
     * seeding it again.
     */
    @Before
    public void openRadio() {
        // The player is bound before anything else so that the room finds it when it is launched.
        bindPlayer();
        me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        // These three keys become the children of Radio Stations/r1/info: the radio's name, stream
        // and slogan.
        Map<String, Object> info = new HashMap<>();
        info.put("radio_Name", "Rock One");
        info.put("radio_Stream", "http://127.0.0.1:9/s.mp3");
        info.put("radio_Slogan", "Best rock");
        put("Radio Stations/r1/info", info);
    }

    /** The room as the radio list opens it (no banner extra when the radio has none). */
    private ChatRadioActivities room() {
        // The null image must be cast to String because a bare null matches several putExtra
        // overloads and would not compile.
        return launch(ChatRadioActivities.class, new Intent(context, ChatRadioActivities.class)
                .putExtra("RadioId", "r1").putExtra("RadioName", "Rock One")
                .putExtra("RadioStream", "http://127.0.0.1:9/s.mp3").putExtra("RadioImage", (String) null));
    }

    /** The actions of the services the room started, in order. */
    private static String startedActions(Activity activity) {
        // Each call to getNextStartedService takes one intent off the shadow's queue, so this loop
        // empties it and a later call only sees services started afterwards.
        StringBuilder out = new StringBuilder();
        for (Intent i; (i = Shadows.shadowOf(activity).getNextStartedService()) != null; ) {
            // Writes "action SimpleName;" for each service, e.g. "action_subscribe
            // MyUploadService;", by cutting the class name after its last dot.
            out.append(i.getAction()).append(' ').append(i.getComponent().getClassName().substring(i.getComponent().getClassName().lastIndexOf('.') + 1)).append(';');
        }
        return out.toString();
    }

    /**
     * Must run before room() in tests whose buttons only a DJ sees, such as the requests' played
     * and delete buttons.
     */
    private void dj() {
        put("Radio Stations/r1/DJs/" + me, true);
    }

    @Test
    public void job53_opensTheRoomWithItsTabs() {
        // Expects three tabs, the radio's name as title, an on/r1/<me> presence entry written on
        // opening, and the chat room button moving the pager to page index 2.
        ChatRadioActivities room = room();
        assertEquals(3, ((TabLayout) room.findViewById(R.id.chatRadioActivities_tabs)).getTabCount());
        assertEquals("Rock One", room.getSupportActionBar().getTitle());
        assertNotNull(read("on/r1/" + me));
        room.findViewById(R.id.chatRadio_btnChatRoom).performClick();
        assertEquals(2, ((ViewPager) room.findViewById(R.id.chatRadioActivities_viewPager)).getCurrentItem());
    }

    @Test
    public void job54_playStartsThePlayerService() {
        ChatRadioActivities room = room();
        // Called only to throw away the services the room started while opening, so the next
        // started service read is the one the play tap caused.
        startedActions(room);
        room.findViewById(R.id.chatRadio_ivPlay).performClick();
        idle();
        Intent play = Shadows.shadowOf(room).getNextStartedService();
        assertEquals("play", play.getAction());
        assertEquals(AudioPlayerService.class.getName(), play.getComponent().getClassName());
    }

    @Test
    public void job55_favouriteLikesAndSubscribes() {
        ChatRadioActivities room = room();
        View like = room.findViewById(R.id.chatRadio_tvLike);
        // One tap is expected to add the favourite, set the like flag, raise numLikes from nothing
        // to 1, hide the like view and start a subscribe action on MyUploadService.
        like.performClick();
        idle();
        assertNotNull(read("Users/" + me + "/Favorite Radios/r1"));
        assertEquals(Boolean.TRUE, read("Radio Stations/r1/Likes/" + me));
        assertEquals(1L, ((Number) read("Radio Stations/r1/info/numLikes")).longValue());
        assertEquals(View.GONE, like.getVisibility());
        String started = startedActions(room);
        // The drained string is passed as the failure message so a failed check shows what was
        // actually started.
        assertTrue(started, started.contains("action_subscribe MyUploadService"));
    }

    /**
     * Native graphics mode gives the views real measured heights, which the loop below compares.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job56_textTypedInTheChatTabGoesToThePublicChat() {
        ChatRadioActivities room = room();
        room.findViewById(R.id.chatRadio_btnChatRoom).performClick();
        idle();
        View messages = room.findViewById(R.id.fragment_chat_publico_rvMessagesList);
        // The list's height is taken before typing; each of the five 20 ms steps checks it has not
        // changed and the tabs are still visible.
        int height = messages.getHeight();
        ((EditText) room.findViewById(R.id.publicChat_etMoji)).setText("hello all");
        // on the default small screen the typing row keeps its height: the chat and the room's tabs stay shown
        for (int frame = 0; frame < 5; frame++) {
            idleFor(20);
            assertEquals(height, messages.getHeight());
            assertEquals(View.VISIBLE, room.findViewById(R.id.chatRadioActivities_tabs).getVisibility());
        }
        room.findViewById(R.id.fragment_chat_publico_btnSendMessage).performClick();
        idle();
        // The message key is made by the app, so the test only checks there is exactly one child
        // and that its text form holds the typed words.
        Map<String, Object> chat = readMap("Chats/r1");
        assertEquals(1, chat.size());
        assertTrue(chat.toString(), chat.values().iterator().next().toString().contains("hello all"));
    }

    @Test
    public void job58_djMarksARequestPlayingThenDeletesIt() {
        // The DJ flag and the request are both seeded before launch so the list opens with the
        // request and the DJ's buttons.
        dj();
        put("Petitions/r1/p1", new SongRequest("Bob", "Song A", "Band", "r1", "no", "please"));
        ChatRadioActivities room = room();
        ((ViewPager) room.findViewById(R.id.chatRadioActivities_viewPager)).setCurrentItem(1);
        idle();
        RecyclerView list = room.findViewById(R.id.lstPetitions);
        // The RecyclerView has no child rows until it is laid out, so this must come before
        // reading texts or getChildAt(0).
        laidOut(list);
        assertTrue(texts(list).toString(), texts(list).contains("Song A"));
        list.getChildAt(0).findViewById(R.id.petitions_ibPlayed).performClick();
        idle();
        // Tapping played sets isPlaying on the request and writes an ongoing entry for the radio;
        // deleting then removes the request node.
        assertEquals(Boolean.TRUE, read("Petitions/r1/p1/isPlaying"));
        assertNotNull(read("Radio Stations/r1/ongoing"));
        list.getChildAt(0).findViewById(R.id.petition_btnDelete).performClick();
        idle();
        assertNull(read("Petitions/r1/p1"));
    }

    @Test
    public void job58_aRequestPlaysAtTheFirstTapAfterTheRoomStopped() {
        // the recording never finishes preparing, so the row's button alone tells whether a tap starts it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, -1));
        // Duration 600_000 ms equals the auLength of "600" seconds stored with the request below.
        dj();
        // The request holds only a song title and audio fields, seeded before launch so its row
        // has the play audio button.
        Map<String, Object> request = new HashMap<>();
        request.put("song", "Song A");
        request.put("auFile", "/none/a.m4a");
        request.put("auUrl", "http://127.0.0.1:9/a.m4a");
        request.put("auLength", "600");
        put("Petitions/r1/p1", request);
        // Built through a controller rather than room() so the test can pause, stop and restart
        // the same activity.
        ActivityController<ChatRadioActivities> controller = Robolectric.buildActivity(ChatRadioActivities.class,
                new Intent(context, ChatRadioActivities.class).putExtra("RadioId", "r1").putExtra("RadioName", "Rock One")
                        .putExtra("RadioStream", "http://127.0.0.1:9/s.mp3")).setup();
        idle();
        ((ViewPager) controller.get().findViewById(R.id.chatRadioActivities_viewPager)).setCurrentItem(1);
        idle();
        RecyclerView list = laidOut(controller.get().findViewById(R.id.lstPetitions));
        // This first tap starts the request's audio, which never becomes prepared.
        list.getChildAt(0).findViewById(R.id.petition_ibPlayAudio).performClick();
        idle();
        // the room leaves the screen while the request plays, then comes back
        controller.pause().stop().restart().start().resume();
        idle();
        // The list is laid out again after the restart before the row's button is looked up, and
        // the check is that the tap after returning shows the pause drawable.
        ImageButton play = laidOut(list).getChildAt(0).findViewById(R.id.petition_ibPlayAudio);
        play.performClick();
        idle();
        assertEquals(R.drawable.ic_pause, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void job59_djGoesLive() {
        // Going live is checked with Ann both DJ and administrator; the go-live button must be
        // visible before it is tapped.
        dj();
        put("Radio Stations/r1/Administrators/" + me, true);
        ChatRadioActivities room = room();
        View goLive = room.findViewById(R.id.chatRadio_btnGoLive);
        assertEquals(View.VISIBLE, goLive.getVisibility());
        goLive.performClick();
        idle();
        // The latest dialog is the live broadcast form opened by the go-live tap; sending it
        // writes Ann as live/hostId and starts action_go_live.
        ShadowDialog.getLatestDialog().findViewById(R.id.liveBcast_btnSend).performClick();
        idle();
        assertEquals(me, read("Radio Stations/r1/live/hostId"));
        String started = startedActions(room);
        assertTrue(started, started.contains("action_go_live"));
        assertEquals(View.VISIBLE, room.findViewById(R.id.chatRadioActivities_tvLive).getVisibility());
    }

    @Test
    public void job60_djAsksForVideoAndHostAllows() {
        dj();
        // A live entry hosted by h1 is seeded before launch so the live video button asks that
        // host.
        Map<String, Object> host = new HashMap<>();
        host.put("hostId", "h1");
        host.put("hostName", "Host");
        put("Radio Stations/r1/live", host);
        ChatRadioActivities room = room();
        // Camera and microphone are granted after launch but before the tap that needs them.
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        room.findViewById(R.id.chatRadio_btnLiveVideo).performClick();
        idle();
        assertEquals("h1", read("Radio Stations/r1/videoReq/" + me + "/hostId"));
        assertEquals(View.VISIBLE, room.findViewById(R.id.chatRadio_btnCancelRequest).getVisibility());
        // Setting allow on the request is expected to create a video entry with a videoId for Ann,
        // and deleting the request to remove that entry.
        put("Radio Stations/r1/videoReq/" + me + "/allow", true);
        assertNotNull(read("Radio Stations/r1/video/" + me + "/videoId"));
        put("Radio Stations/r1/videoReq/" + me, null);
        assertNull(read("Radio Stations/r1/video/" + me));
    }

    @Test
    public void job61_youtubeVideoIsWatchedTogether() {
        // An App/api/yt value is seeded before launch; sendWatchVideo is then called directly with
        // an 11-character video id.
        put("App/api/yt", "key");
        ChatRadioActivities room = room();
        Youtube video = new Youtube();
        video.setDate(System.currentTimeMillis());
        room.sendWatchVideo("abcdefghijk", video);
        idle();
        assertEquals(me, read("watch/r1/abcdefghijk/uid"));
        assertEquals(View.VISIBLE, room.findViewById(R.id.chatRadioActivities_llYoutube).getVisibility());
    }

    /** My voice message's upload deletes my recording, but not the downloaded copy of another message beside it, nor a recording made after it. */
    @Test
    public void voiceUploadKeepsOtherMessagesAudio() throws Exception {
        // The file made with an empty name argument is the message's own recording; the one made
        // with "m2" is another message's copy; the third is named 60 seconds after now.
        File recording = AppUtils.createMediaFile(context, "Audio", "");
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4});
        File downloaded = AppUtils.createMediaFile(context, "Audio", "m2");
        Files.write(downloaded.toPath(), new byte[]{5, 6, 7, 8});
        File later = new File(recording.getParentFile(), "CM_" + (System.currentTimeMillis() + 60000) + ".m4a");
        Files.write(later.toPath(), new byte[]{9});
        // The message points at the local recording and is not yet uploaded, so showing it in the
        // chat triggers its upload.
        put("Chats/r1/a1", new Message(me, "Ann", "Audio", false, recording.getAbsolutePath(), "Rock One", "a1", "r1", "1000"));
        ChatRadioActivities room = room();
        room.findViewById(R.id.chatRadio_btnChatRoom).performClick();
        idle();
        laidOut(room.findViewById(R.id.fragment_chat_publico_rvMessagesList));
        // Polls up to 50 times 100 ms of looper time, stopping as soon as the recording is
        // deleted.
        for (int i = 0; i < 50 && recording.exists(); i++) idleFor(100);
        assertEquals(Boolean.TRUE, read("Chats/r1/a1/isUploaded"));
        assertTrue(downloaded.exists());
        assertTrue(later.exists());
    }

    @Test
    public void reportedMessageIsShownWhenRevealed() {
        // The message is marked reported, so its text must stay hidden until the view button is
        // tapped.
        Map<String, Object> message = new HashMap<>();
        message.put("userId", "u2");
        message.put("userName", "Bob");
        message.put("type", "Text");
        message.put("textMessage", "rude words");
        message.put("messageTime", System.currentTimeMillis());
        message.put("reported", true);
        put("Chats/r1/m1", message);
        ChatRadioActivities room = room();
        room.findViewById(R.id.chatRadio_btnChatRoom).performClick();
        idle();
        RecyclerView messages = laidOut(room.findViewById(R.id.fragment_chat_publico_rvMessagesList));
        assertTrue(texts(messages).toString(), !texts(messages).contains("rude words"));
        messages.findViewById(R.id.scMsg_btnView).performClick();
        idle();
        // The list is laid out again after the tap because the revealed text only appears in the
        // rebound row.
        laidOut(messages);
        assertTrue(texts(messages).toString(), texts(messages).contains("rude words"));
    }
}
