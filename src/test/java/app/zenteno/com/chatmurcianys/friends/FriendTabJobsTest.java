/*
 * Tests for the drawer's friends and requests tabs. Each test first calls tab, which sets the me
 * and bob ids that later database paths are built from. It then seeds entries with put, profile or
 * friendRequest and works the search field, list rows and confirmation dialogs. Last, it checks
 * the rows shown through texts and the stored paths through read. Searching submits the query
 * while filtering only types it, and both wait with idle before reading the laid-out friends list.
 */
package app.zenteno.com.chatmurcianys.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.chat.ui.FriendRequestsFragment;
import app.chat.ui.PersonalFriendsFragment;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BlockedActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.classes.GroupChat;

public class FriendTabJobsTest extends AppTestBase {

    /**
     * Ids returned by signIn and set only by tab, so every path built from them needs tab to have
     * run first in the same test.
     */
    private String me, bob;

    /**
     * Position reaches the drawer as the "tabPos" extra; these tests pass 2 for the friends tab
     * and 3 for the requests tab.
     */
    private DrawerActivity tab(int position) {
        bob = signIn("bob@x.example", "secret1");
        // Signing Bob out before Ann signs in leaves Ann as the current account, so the drawer
        // opens as her while Bob's id still exists for paths.
        FirebaseAuth.getInstance().signOut();
        me = signIn("ann@x.example", "secret1");
        profile(bob, "Bob");
        profile(me, "Ann");
        // commit writes the flag synchronously, so it is stored before the drawer is launched on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNewUser", false).commit();
        return launch(DrawerActivity.class, new Intent(context, DrawerActivity.class).putExtra("tabPos", position));
    }

    /**
     * Returns the first friends fragment attached to the drawer, or null when none is; yes then
     * uses it as the host of the confirmation dialog.
     */
    private static PersonalFriendsFragment friendsTab(DrawerActivity drawer) {
        for (Fragment fragment : drawer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PersonalFriendsFragment) return (PersonalFriendsFragment) fragment;
        }
        return null;
    }

    /**
     * Submits the query, which the filter helper below does not, then idles before handing back
     * the laid-out friends list.
     */
    private static RecyclerView search(DrawerActivity drawer, String query) {
        Toolbar toolbar = drawer.findViewById(R.id.drawer_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        idle();
        return laidOut(drawer.findViewById(R.id.fragmentPersonalFriends_lstFriends));
    }

    /** Types each text into the search field in turn, without submitting, then lists the friends shown. */
    private static RecyclerView filter(DrawerActivity drawer, String... typed) {
        Toolbar toolbar = drawer.findViewById(R.id.drawer_toolbar);
        // Each setQuery replaces the whole field, so typing "ann", "", "a" takes the field through
        // an empty state before the last query.
        for (String text : typed) {
            ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        }
        // Only one idle after all the texts, so the intermediate queries are not waited on one by
        // one.
        idle();
        return laidOut(drawer.findViewById(R.id.fragmentPersonalFriends_lstFriends));
    }

    /**
     * The confirmation is a child fragment tagged "dialog" inside the host, so the host has to be
     * the fragment that opened it; idle lets the click's work run before the caller asserts.
     */
    private static void yes(Fragment host) {
        host.getChildFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.mngFriend_btnYes).performClick();
        idle();
    }

    /** Job 28: users are found by the start of their name or of their e-mail. */
    @Test
    public void searchFindsUsersByNameOrEmail() {
        DrawerActivity drawer = tab(2);
        // "Bo" matches the start of Bob's name; a result row yields his name and then its three
        // button labels in this order.
        assertEquals(Arrays.asList("Bob", "View profile", "Block", "Add friend"), texts(search(drawer, "Bo")));
        assertEquals("Bob", texts(search(drawer, "bob@x")).get(0));
        // "zed" starts neither a name nor an e-mail, so the adapter holds no rows.
        assertEquals(0, search(drawer, "zed").getAdapter().getItemCount());
    }

    /** Job 30: "Add friend" on a search result sends a request, which the result then cancels; a received one is accepted there. */
    @Test
    public void addFriendFromSearchSendsRequest() {
        DrawerActivity drawer = tab(2);
        // The same request-type button on the first result changes label with the relation: "Add
        // friend", then "Cancel request" once sent, then "Accept / decline" once one is received.
        search(drawer, "bo").getChildAt(0).findViewById(R.id.friendSearch_btnRequestType).performClick();
        idle();
        yes(friendsTab(drawer));
        // A sent request is stored twice, as Received under Bob and as Sent under me.
        assertNotNull(read("Users/" + bob + "/FriendRequests/Received/" + me));
        assertNotNull(read("Users/" + me + "/FriendRequests/Sent/" + bob));
        RecyclerView results = search(drawer, "bo");
        assertTrue(texts(results).contains("Cancel request"));
        results.getChildAt(0).findViewById(R.id.friendSearch_btnRequestType).performClick();
        idle();
        yes(friendsTab(drawer));
        // Cancelling removes both copies.
        assertNull(read("Users/" + me + "/FriendRequests/Sent/" + bob));
        assertNull(read("Users/" + bob + "/FriendRequests/Received/" + me));
        // Seeds a request from Bob to me, so the next search shows the accept label.
        friendRequest(bob, "Bob", me);
        results = search(drawer, "bo");
        assertTrue(texts(results).contains("Accept / decline"));
        results.getChildAt(0).findViewById(R.id.friendSearch_btnRequestType).performClick();
        idle();
        yes(friendsTab(drawer));
        // Accepting writes a Friends entry on both sides.
        assertNotNull(read("Users/" + me + "/Friends/" + bob));
        assertNotNull(read("Users/" + bob + "/Friends/" + me));
    }

    /** Job 31: a received request, accepted on the requests tab, makes both users friends. */
    @Test
    public void acceptingReceivedRequestMakesFriends() {
        DrawerActivity drawer = tab(3);
        // The request is seeded after the drawer is up; the list is read only afterwards, through
        // laidOut.
        friendRequest(bob, "Bob", me);
        RecyclerView requests = laidOut(drawer.findViewById(R.id.fragmentFriendRequests_lstFriends));
        assertEquals("Bob", texts(requests).get(0));
        requests.getChildAt(0).findViewById(R.id.friendSearch_btnRequestType).performClick();
        idle();
        // This dialog belongs to the requests fragment rather than the friends tab, so the loop
        // finds that fragment and confirms on it.
        for (Fragment fragment : drawer.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FriendRequestsFragment) yes(fragment);
        }
        assertNotNull(read("Users/" + me + "/Friends/" + bob));
        assertNotNull(read("Users/" + bob + "/Friends/" + me));
        // Only my Received copy is checked as removed.
        assertNull(read("Users/" + me + "/FriendRequests/Received/" + bob));
    }

    /** Job 28: typing filters the friends; after the field was cleared, a wider query lists every match. */
    @Test
    public void friendFilterListsEveryMatchAfterClearing() {
        DrawerActivity drawer = tab(2);
        profile("f1", "Alan");
        profile("f2", "Anna");
        put("Users/" + me + "/Friends/f1", 1L);
        put("Users/" + me + "/Friends/f2", 1L);
        // "ann" narrows the list to Anna; after clearing, "a" must list both Alan and Anna again.
        RecyclerView list = filter(drawer, "ann", "", "a");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Alan", texts(list).get(0));
    }

    /** Typing in the search doesn't break on a friend whose profile has no name. */
    @Test
    public void friendFilterSkipsFriendWithoutName() {
        DrawerActivity drawer = tab(2);
        profile("f1", "Alan");
        // f2's profile has an e-mail and an image but no name key.
        Map<String, Object> nameless = new HashMap<>();
        nameless.put("email", "nameless@x.example");
        nameless.put("profile_Image", "https://files.example/f2.jpg");
        put("Users/f2/info", nameless);
        put("Users/" + me + "/Friends/f1", 1L);
        put("Users/" + me + "/Friends/f2", 1L);
        RecyclerView list = filter(drawer, "a");
        // Only Alan is counted, so the nameless friend is not listed and the filter still returns.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Alan", texts(list).get(0));
    }

    /** A user I rejected a day ago is left out of the online search. */
    @Test
    public void searchLeavesOutRecentlyRejectedUser() {
        DrawerActivity drawer = tab(2);
        Map<String, Object> rejected = new HashMap<>();
        rejected.put("name", "Bob");
        // 24 * 3600 * 1000 ms is 86,400,000, one day before now; the long literal makes the
        // product a long.
        rejected.put("date", System.currentTimeMillis() - 24 * 3600 * 1000L);
        put("reject/" + me + "/" + bob, rejected);
        // "bo" matched Bob in the other tests, so the empty result is caused by the reject entry.
        assertEquals(0, search(drawer, "bo").getAdapter().getItemCount());
    }

    /** Job 32: a friend is listed and a tap opens the private chat with him. */
    @Test
    public void friendListOpensPrivateChat() {
        DrawerActivity drawer = tab(2);
        // A friend entry holds only 1L; the name shown comes from the profile tab wrote.
        put("Users/" + me + "/Friends/" + bob, 1L);
        RecyclerView list = laidOut(drawer.findViewById(R.id.fragmentPersonalFriends_lstFriends));
        assertEquals("Bob", texts(list).get(0));
        list.getChildAt(0).findViewById(R.id.personalFriends_llParent).performClick();
        // nextStarted gives the intent the row's click started, which must target the private chat
        // with Bob's id as "friendID".
        Intent chat = nextStarted(drawer);
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getStringExtra("friendID"));
    }

    /** Job 33: a user blocked from the search is listed as blocked and can be unblocked. */
    @Test
    public void blockedUserIsListedAndUnblocked() {
        DrawerActivity drawer = tab(2);
        search(drawer, "bo").getChildAt(0).findViewById(R.id.friendSearch_btnBlock).performClick();
        // Confirms the block in the dialog the block button opened.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(read("block/" + me + "/" + bob));
        BlockedActivity blocked = launch(BlockedActivity.class,
                new Intent(context, BlockedActivity.class).putExtra("userId", me));
        RecyclerView list = laidOut(blocked.findViewById(R.id.blocked_rvBlocked));
        assertEquals("Bob", texts(list).get(0));
        list.getChildAt(0).findViewById(R.id.personalFriends_llParent).performClick();
        // Tapping the row and confirming unblocks Bob.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(read("block/" + me + "/" + bob));
        // The same list's adapter is checked, so Bob's row must leave it without a relaunch.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Job 34: my groups show in a row; a tap opens the group chat. */
    @Test
    public void groupRowOpensGroupChat() {
        DrawerActivity drawer = tab(2);
        Map<String, Object> info = new HashMap<>();
        info.put("groupName", "Hikers");
        info.put("groupId", "g1");
        put("GroupChats/g1/info", info);
        // The group's details live under GroupChats while my membership is a true flag under
        // Group/me.
        put("Group/" + me + "/g1", true);
        RecyclerView groups = laidOut(drawer.findViewById(R.id.friends_rvGroups));
        assertTrue(texts(groups).contains("Hikers"));
        groups.getChildAt(0).findViewById(R.id.lGroup_rlParent).performClick();
        Intent chat = nextStarted(drawer);
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The group reaches the chat as a parcelable "GroupChat" extra whose id must be g1.
        assertEquals("g1", ((GroupChat) chat.getParcelableExtra("GroupChat")).getGroupId());
    }
}
