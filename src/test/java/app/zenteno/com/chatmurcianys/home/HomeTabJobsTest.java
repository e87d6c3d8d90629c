package app.zenteno.com.chatmurcianys.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.startapp.android.publish.ads.banner.Banner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.chat.ui.HomeFragment;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AlertActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;

public class HomeTabJobsTest extends AppTestBase {

    private String me;

    private DrawerActivity home() {
        me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNewUser", false).commit();
        return launch(DrawerActivity.class, new Intent(context, DrawerActivity.class));
    }

    private void bookmark(String friend, String name, long date) {
        bookmark(friend, "privateChat", name, "Text", date);
    }

    /** A chat bookmark of the given type (privateChat, RadioChat), its messageType left out when null. */
    private void bookmark(String id, String type, String name, String messageType, long date) {
        Map<String, Object> mark = new HashMap<>();
        mark.put("id", id);
        mark.put("type", type);
        mark.put("name", name);
        mark.put("message", "hi");
        mark.put("messageType", messageType);
        mark.put("date", date);
        put("Users/" + me + "/Chat_Bookmarks/" + id, mark);
        put("Users/" + id + "/info/name", name);
    }

    /** A text message at the path from the given sender, sent at time 3; a null sender id or name is left out. */
    private static void message(String path, String sender, String name, String text) {
        Map<String, Object> message = new HashMap<>();
        message.put("userId", sender);
        message.put("userName", name);
        message.put("type", "Text");
        message.put("textMessage", text);
        message.put("messageTime", 3L);
        put(path, message);
    }

    private static HomeFragment homeTab(DrawerActivity drawer) {
        for (Fragment fragment : drawer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) return (HomeFragment) fragment;
        }
        return null;
    }

    /** Destroys the home tab's view, as leaving it for a far page or the back stack does; the tab itself stays. */
    private static HomeFragment closeHomeView(DrawerActivity drawer) {
        HomeFragment home = homeTab(drawer);
        drawer.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        return home;
    }

    /** Bob's chat, then Cid's, newer, listed on the home tab; returns the laid-out list. */
    private RecyclerView bobAndCid(DrawerActivity drawer) {
        bookmark("bob", "Bob", 1L);
        bookmark("cid", "Cid", 2L);
        return laidOut(drawer.findViewById(R.id.home_recyclerView));
    }

    private static String name(RecyclerView chats, int position) {
        return ((TextView) chats.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recentChats_name)).getText().toString();
    }

    /** Job 15: a recent chat is listed and a tap opens it. */
    @Test
    public void recentChatOpensChat() {
        DrawerActivity drawer = home();
        bookmark("bob", "Bob", 1L);
        RecyclerView chats = laidOut(drawer.findViewById(R.id.home_recyclerView));
        assertTrue(texts(chats).contains("Bob"));
        chats.getChildAt(0).findViewById(R.id.recentChats_relativeLayout).performClick();
        Intent chat = nextStarted(drawer);
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("friendID"));
    }

    /** Job 15: a selected chat is deleted; "clear" deletes the rest. */
    @Test
    public void selectedChatThenAllAreDeleted() {
        DrawerActivity drawer = home();
        RecyclerView chats = bobAndCid(drawer);
        assertEquals(2, chats.getAdapter().getItemCount());
        chats.getChildAt(0).findViewById(R.id.recentChats_relativeLayout).performLongClick();
        Toolbar toolbar = drawer.findViewById(R.id.drawer_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.mnu_actionMode_delete, 0);
        idle();
        assertEquals(1, readMap("Users/" + me + "/Chat_Bookmarks").size());
        assertEquals(1, laidOut(chats).getAdapter().getItemCount());
        toolbar.getMenu().performIdentifierAction(R.id.mnu_ClearChat, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(read("Users/" + me + "/Chat_Bookmarks"));
    }

    /** Job 15: a new message in a chat below the top row moves that chat to the top. */
    @Test
    public void newMessageMovesChatToTop() {
        RecyclerView chats = bobAndCid(home());
        // the rows the list is told of, as RecyclerView counts them
        int[] told = {2};
        chats.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });
        message("PrivateChat/" + me + "/bob/m1", "bob", "Bob", "news");
        assertEquals(2, told[0]);
        laidOut(chats);
        assertEquals(Arrays.asList("Cid", "Bob"), Arrays.asList(name(chats, 0), name(chats, 1)));
    }

    /** Job 15: older radio and private bookmarks stored without a messageType are listed. */
    @Test
    public void bookmarksWithoutMessageTypeAreListed() {
        DrawerActivity drawer = home();
        bookmark("r1", "RadioChat", "Radio Uno", null, 1L);
        bookmark("bob", "privateChat", "Bob", null, 2L);
        assertTrue(texts(laidOut(drawer.findViewById(R.id.home_recyclerView))).containsAll(Arrays.asList("Radio Uno", "Bob")));
    }

    /** Job 15: a radio message stored without a sender leaves the radio's bookmark as it was. */
    @Test
    public void radioMessageWithoutSenderIsSkipped() {
        home();
        bookmark("r1", "RadioChat", "Radio Uno", "Text", 1L);
        message("Chats/r1/m1", null, "Ann", "hello");
        assertEquals("hi", read("Users/" + me + "/Chat_Bookmarks/r1/message"));
    }

    /** Job 15: a radio message without the sender's name is not shown under the sender of another chat's message. */
    @Test
    public void radioMessageWithoutNameTakesNoOtherName() {
        home();
        bookmark("r1", "RadioChat", "Radio Uno", "Text", 1L);
        bookmark("r2", "RadioChat", "Radio Dos", "Text", 2L);
        message("Chats/r1/m1", "ann", "Ann", "hello");
        message("Chats/r2/m1", "dan", null, "bye");
        assertFalse(((String) read("Users/" + me + "/Chat_Bookmarks/r2/message")).startsWith("Ann"));
    }

    /** Job 15: once the home tab is closed, its story strip no longer follows my stories nor a followed radio's. */
    @Test
    public void closedHomeStopsFollowingStories() {
        DrawerActivity drawer = home();
        story(me, "Me");
        story("r1", "Uno");
        put("Stories/r2/k2", read("Stories/r1/k1"));
        put("Users/" + me + "/Favorite Radios/r1", true);
        put("Users/" + me + "/Favorite Radios/r2", true);
        RecyclerView strip = drawer.findViewById(R.id.home_storyRecycler);
        assertEquals(3, strip.getAdapter().getItemCount());
        drawer.getSupportFragmentManager().beginTransaction().remove(homeTab(drawer)).commitNow();
        put("Stories/r1/k1", null);
        put("Stories/" + me + "/k1", null);
        assertEquals(3, strip.getAdapter().getItemCount());
    }

    /** Job 15: a home tab shown again after its view was destroyed lists a new chat once. */
    @Test
    public void reshownHomeListsNewChatOnce() {
        DrawerActivity drawer = home();
        drawer.getSupportFragmentManager().beginTransaction().attach(closeHomeView(drawer)).commitNow();
        bookmark("bob", "Bob", 1L);
        assertEquals(1, laidOut(drawer.findViewById(R.id.home_recyclerView)).getAdapter().getItemCount());
    }

    /** Job 15: a home tab shown again and then closed no longer follows the radios I follow. */
    @Test
    public void reshownThenClosedHomeStopsFollowingRadios() {
        DrawerActivity drawer = home();
        drawer.getSupportFragmentManager().beginTransaction().attach(closeHomeView(drawer)).commitNow();
        RecyclerView strip = drawer.findViewById(R.id.home_storyRecycler);
        drawer.getSupportFragmentManager().beginTransaction().remove(homeTab(drawer)).commitNow();
        story("r1", "Uno");
        put("Users/" + me + "/Favorite Radios/r1", true);
        assertEquals(0, strip.getAdapter().getItemCount());
    }

    /** Job 15: once the home tab's view is destroyed, a friend's new name is no longer copied into the bookmark. */
    @Test
    public void closedHomeViewStopsFollowingNames() {
        DrawerActivity drawer = home();
        bookmark("bob", "Bob", 1L);
        closeHomeView(drawer);
        put("Users/bob/info/name", "Robert");
        assertEquals("Bob", read("Users/" + me + "/Chat_Bookmarks/bob/name"));
    }

    /** Job 16: the important-messages panel counts alerts and opens them; an alert can be deleted. */
    @Test
    public void alertsAreCountedShownAndDeleted() {
        DrawerActivity drawer = home();
        Map<String, Object> alert = new HashMap<>();
        alert.put("sub", "Rules");
        alert.put("msg", "Please be kind");
        alert.put("date", 5L);
        put("alert/" + me + "/a1", alert);
        put("alertCount/" + me, 1L);
        View panel = drawer.findViewById(R.id.home_llImportant);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((TextView) drawer.findViewById(R.id.home_tvMsgNum)).getText().toString().contains("1"));
        panel.performClick();
        Intent open = nextStarted(drawer);
        assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
        AlertActivity alerts = launch(AlertActivity.class, open);
        RecyclerView list = laidOut(alerts.findViewById(R.id.alertAct_rvAlerts));
        assertTrue(texts(list).contains("Rules"));
        list.getChildAt(0).findViewById(R.id.alert_llParent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Please be kind"));
        dialog.findViewById(R.id.emailAlert_btnDelete).performClick();
        idle();
        assertNull(read("alert/" + me + "/a1"));
        assertEquals(View.VISIBLE, alerts.findViewById(R.id.alertAct_llNoMessages).getVisibility());
    }

    /** Job 16: once the home tab's view is destroyed, a new alert count no longer shows the panel. */
    @Test
    public void closedHomeViewStopsCountingAlerts() {
        DrawerActivity drawer = home();
        View panel = drawer.findViewById(R.id.home_llImportant);
        closeHomeView(drawer);
        put("alertCount/" + me, 1L);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** Job 83: when AdMob and Facebook banners fail, the StartApp banner fills the slot. */
    @Test
    public void bannerFallsBackToStartApp() {
        DrawerActivity drawer = home();
        idleFor(1000);
        ViewGroup slot = drawer.findViewById(R.id.call_adContainer);
        assertEquals(1, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof Banner);
    }
}
