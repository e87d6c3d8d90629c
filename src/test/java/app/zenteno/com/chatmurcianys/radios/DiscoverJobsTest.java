/*
 * Tests the Discover tab, radio search and the create chooser. The radio helper seeds stations
 * under Radio Stations with a name, a lower-case name, a stream, a like count and an owner. The
 * discover helper signs in, clears isNewUser and opens the drawer on tab 1. Opened screens are
 * found through opened, which takes nextStarted and otherwise asks the application for its next
 * started activity.
 */
package app.zenteno.com.chatmurcianys.radios;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddGroupActivity;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.CreateGroupActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.NewRadioActivity;
import app.zenteno.com.chatmurcianys.activities.RadioSearchActivity;
import app.zenteno.com.chatmurcianys.activities.RegisterPodcastActivity;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;

public class DiscoverJobsTest extends AppTestBase {

    /**
     * Set by discover, or by a test that signs in itself. The favourite path is built from it.
     */
    private String me;

    private static void radio(String id, String name, long likes) {
        Map<String, Object> info = new HashMap<>();
        info.put("radio_Name", name);
        // The lower-case name is seeded along with the name, and the search test queries in lower
        // case ("ro").
        info.put("lowCaseName", name.toLowerCase());
        info.put("radio_Stream", "http://stream.example/" + id);
        info.put("numLikes", likes);
        info.put("admin_ID", "owner");
        put("Radio Stations/" + id + "/info", info);
    }

    private DrawerActivity discover() {
        me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNewUser", false).commit();
        return launch(DrawerActivity.class, new Intent(context, DrawerActivity.class).putExtra("tabPos", 1));
    }

    private static Intent opened(Activity activity) {
        Intent next = nextStarted(activity);
        // Falls back to the application's record when the activity itself reports no started
        // intent.
        return next == null ? org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedActivity() : next;
    }

    /** Job 47: Discover lists radios by likes and my favourites; "Visit" opens the radio's room. */
    @Test
    public void discoverListsRadiosAndOpensOne() {
        radio("r1", "Rock One", 5);
        radio("r2", "Jazz Two", 9);
        DrawerActivity drawer = discover();
        // The favourite is written after the drawer is already up, so the favourites list must
        // pick up a later change.
        put("Users/" + me + "/Favorite Radios/r1", true);
        RecyclerView top = laidOut(drawer.findViewById(R.id.radioList_rvTopRadios));
        // Jazz Two has 9 likes against Rock One's 5, so it ranks first.
        assertEquals("Jazz Two", texts(top).get(0));
        assertEquals("Rock One", texts(laidOut(drawer.findViewById(R.id.radioList_rvFav))).get(0));
        // a finger on the card's "Visit" button
        View card = top.getChildAt(0);
        View visit = card.findViewById(R.id.lGroup_btnAction);
        // Touch points are in the card's coordinates. The button's offset plus its parent's
        // offset, plus half the button's size, gives the button's centre one layout level below
        // the card.
        float x = visit.getLeft() + ((View) visit.getParent()).getLeft() + visit.getWidth() / 2f;
        float y = visit.getTop() + ((View) visit.getParent()).getTop() + visit.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart go through the card's own touch handling,
        // instead of calling performClick on the button.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        Intent room = opened(drawer);
        assertEquals(ChatRadioActivities.class.getName(), room.getComponent().getClassName());
        // The top card is r2, so the room receives r2 as RadioId.
        assertEquals("r2", room.getStringExtra("RadioId"));
    }

    /** A radio that gains likes after the list is shown moves up to its rank. */
    @Test
    public void topRadiosFollowLikes() {
        radio("r1", "Rock One", 5);
        radio("r2", "Jazz Two", 9);
        DrawerActivity drawer = discover();
        // r1 rises from 5 to 12 likes, above r2's 9, so it must lead once the list is laid out
        // again.
        put("Radio Stations/r1/info/numLikes", 12L);
        assertEquals("Rock One", texts(laidOut(drawer.findViewById(R.id.radioList_rvTopRadios))).get(0));
    }

    /** Job 48: radios are found by the start of their name and open from the results. */
    @Test
    public void searchFindsRadioByName() {
        radio("r1", "Rock One", 5);
        radio("r2", "Jazz Two", 9);
        me = signIn("ann@x.example", "secret1");
        // Discover's radio search button
        RadioSearchActivity search = launch(RadioSearchActivity.class, new Intent(context, RadioSearchActivity.class)
                .putExtra("userId", me).putExtra("type", ChatMember.RADIO));
        ((EditText) search.findViewById(R.id.groupSearch_etInput)).setText("ro");
        // The query "ro" matches the start of "Rock One" only; "Jazz Two" does not start with it.
        search.findViewById(R.id.groupSearch_ibSearch).performClick();
        idle();
        RecyclerView results = laidOut(search.findViewById(R.id.groupSearch_rvResults));
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Rock One", texts(results).get(0));
        // Tapping the row's parent layout opens the room for r1.
        results.getChildAt(0).findViewById(R.id.radioList_llParent).performClick();
        assertEquals("r1", opened(search).getStringExtra("RadioId"));
    }

    /** Job 49: the chooser leads to creating a group, a radio or a podcast. */
    @Test
    public void chooserLeadsToEachCreator() {
        me = signIn("ann@x.example", "secret1");
        Intent start = new Intent(context, AddGroupActivity.class).putExtra("userId", me);
        // buttons and screens pair up by index. Each round starts a fresh chooser from the same
        // intent, so one click's navigation does not affect the next.
        int[] buttons = {R.id.addGroup_btnAddGroup, R.id.addGroup_btnAddRadio, R.id.addGroup_btnAddPod};
        Class<?>[] screens = {CreateGroupActivity.class, NewRadioActivity.class, RegisterPodcastActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            AddGroupActivity chooser = launch(AddGroupActivity.class, start);
            chooser.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(screens[i].getName(), opened(chooser).getComponent().getClassName());
        }
    }
}
