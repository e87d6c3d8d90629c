/*
 * Tests for creating a group, adding participants and sharing text from another app into a chat.
 * Most tests call friends first, which signs Ann in, sets me and seeds Bob and Cid as her friends,
 * each with a "group" value. A test launches the screen with the intent its caller builds, picks
 * rows with tapRow and presses a button. After idle it checks database paths with read, or the
 * next started intent with nextStarted.
 */
package app.zenteno.com.chatmurcianys.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddDJActivity;
import app.zenteno.com.chatmurcianys.activities.AddRoleActivity;
import app.zenteno.com.chatmurcianys.activities.CreateGroupActivity;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;

public class GroupJobsTest extends AppTestBase {

    /**
     * Ann's id from signIn; paths are built from it only after friends or signIn has run.
     */
    private String me;

    /** Me with friends Bob and Cid; Cid lets nobody add him to groups. */
    private void friends() {
        me = signIn("ann@x.example", "secret1");
        // Ann and Bob get 0 as their group value.
        profile(me, "Ann", 0);
        profile("bob", "Bob", 0);
        profile("cid", "Cid", 2);
        put("Users/" + me + "/Friends/bob", 1L);
        put("Users/" + me + "/Friends/cid", 1L);
    }

    private static void profile(String uid, String name, long group) {
        Map<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("email", name.toLowerCase() + "@x.example");
        info.put("lowCaseName", name.toLowerCase());
        info.put("group", group);
        put("Users/" + uid + "/info", info);
    }

    /**
     * Only children currently attached to the list are searched, so the row must be on screen. The
     * first row whose texts contain the name is clicked, and a name that is not found fails with
     * the texts that were listed.
     */
    private static void tapRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).findViewById(R.id.longProfileSelection_llParent).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed: " + texts(list));
    }

    /** Job 43: a named group with a picked friend is stored for both and opens its chat. */
    @Test
    public void createdGroupIsStoredForEveryMember() {
        friends();
        // AddGroupActivity.openCreateGroup
        CreateGroupActivity activity = launch(CreateGroupActivity.class, new Intent(context, CreateGroupActivity.class));
        RecyclerView list = laidOut(activity.findViewById(R.id.createGroup_rvFriends));
        // Only one of the two friends is offered; Bob is the one tapped next.
        assertEquals(1, list.getAdapter().getItemCount());
        tapRow(list, "Bob");
        // The first Create press comes while the name field is still empty.
        activity.findViewById(R.id.createGroup_btnCreate).performClick();
        idle();
        // That press must store no GroupChats node at all.
        assertNull(read("GroupChats"));
        ((EditText) activity.findViewById(R.id.createGroup_etName)).setText("Hikers");
        activity.findViewById(R.id.createGroup_btnCreate).performClick();
        idle();
        // The second press, with a name, starts the group chat; its generated id is read from the
        // "groupId" extra.
        Intent chat = nextStarted(activity);
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        String group = chat.getStringExtra("groupId");
        assertEquals("Hikers", read("GroupChats/" + group + "/info/groupName"));
        // The creator is stored as an admin, and Bob as a member with a Group entry holding the
        // name and a GroupChat bookmark.
        assertNotNull(read("GroupChats/" + group + "/admins/" + me));
        assertNotNull(read("GroupChats/" + group + "/members/bob"));
        assertEquals("Hikers", read("Group/bob/" + group + "/name"));
        assertEquals("GroupChat", read("Users/bob/Chat_Bookmarks/" + group + "/type"));
        // made without a description, the group still shows on the home tab
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNewUser", false).commit();
        // The drawer is launched with no "tabPos" extra.
        DrawerActivity drawer = launch(DrawerActivity.class, new Intent(context, DrawerActivity.class));
        assertTrue(texts(laidOut(drawer.findViewById(R.id.home_recyclerView))).contains("Hikers"));
    }

    /** Job 46: from the group's info, a friend not yet in it is added as a participant. */
    @Test
    public void participantIsAddedToGroup() {
        friends();
        // Ann is seeded as a member holding only a name.
        put("GroupChats/g1/members/" + me + "/name", "Ann");
        // GroupInfoActivity's add-participants intent
        AddRoleActivity activity = launch(AddRoleActivity.class, new Intent(context, AddRoleActivity.class)
                .putExtra("groupId", "g1").putExtra("groupName", "Hikers").putExtra("groupEmail", "ann@x.example")
                .putExtra("description", "walks").putExtra("addParticipants", true).putExtra("name", "Ann"));
        // The add screen reuses the addDj list and button ids.
        tapRow(laidOut(activity.findViewById(R.id.addDj_rvFriends)), "Bob");
        activity.findViewById(R.id.addDj_btnAdd).performClick();
        idle();
        // read must return a boxed Boolean TRUE for the invite flag to equal it.
        assertEquals(Boolean.TRUE, read("GroupChats/g1/members/bob/invite"));
        assertEquals("Hikers", read("Group/bob/g1/name"));
        assertEquals("GroupChat", read("Users/bob/Chat_Bookmarks/g1/type"));
    }

    /** Job 46: the participant's bookmark holds the group's e-mail, not its name. */
    @Test
    public void participantBookmarkKeepsGroupEmail() {
        // Runs the whole add flow above, then checks one more bookmark field.
        participantIsAddedToGroup();
        assertEquals("ann@x.example", read("Users/bob/Chat_Bookmarks/g1/email"));
    }

    /** Job 46: the old participant picker stores the group's e-mail, not its name, in the new member's bookmark. */
    @Test
    public void oldPickerBookmarkKeepsGroupEmail() {
        // friends is not called here; Bob's Friends entry is a map with a name instead of 1L.
        me = signIn("ann@x.example", "secret1");
        profile("bob", "Bob", 0);
        // the old picker reads a profile copy under Friends, as the old friends tab stored it
        put("Users/" + me + "/Friends/bob/name", "Bob");
        AddDJActivity activity = launch(AddDJActivity.class, new Intent(context, AddDJActivity.class)
                .putExtra("groupId", "g1").putExtra("groupName", "Hikers").putExtra("groupEmail", "ann@x.example")
                .putExtra("addParticipants", true).putExtra("name", "Ann"));
        tapRow(laidOut(activity.findViewById(R.id.addDj_rvFriends)), "Bob");
        activity.findViewById(R.id.addDj_btnAdd).performClick();
        idle();
        assertEquals("ann@x.example", read("Users/bob/Chat_Bookmarks/g1/email"));
    }

    /** Job 40: text shared from another app goes to the friend picked, in a private chat. */
    @Test
    public void sharedTextGoesToPickedFriend() {
        friends();
        // setClass sends the ACTION_SEND intent straight to the picker, carrying "look" as plain
        // text.
        ReceivingActivity activity = launch(ReceivingActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(context, ReceivingActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look"));
        tapRow(laidOut(activity.findViewById(R.id.receiving_rvFriends)), "Bob");
        activity.findViewById(R.id.receiving_btnSend).performClick();
        idle();
        // The chat gets Bob's id, "Text" as the message type, and the shared text under the key
        // "Text".
        Intent chat = nextStarted(activity);
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("friendID"));
        assertEquals("Text", chat.getStringExtra("messageType"));
        assertEquals("look", chat.getStringExtra("Text"));
    }

    /** Job 40: text shared while nobody is signed in closes the picker. */
    @Test
    public void shareWithNobodySignedInCloses() {
        // No signIn runs before this launch.
        ReceivingActivity activity = launch(ReceivingActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(context, ReceivingActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look"));
        assertTrue(activity.isFinishing());
    }

    /** Job 40: after leaving the picker and coming back, a new friend is listed. */
    @Test
    public void sharePickerListsFriendAddedAfterReturn() {
        friends();
        // Dan has a profile but is not yet a friend when the picker opens.
        profile("dan", "Dan", 0);
        // setup takes the activity through create, start and resume.
        ActivityController<ReceivingActivity> page = Robolectric.buildActivity(ReceivingActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(context, ReceivingActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look")).setup();
        idle();
        // Leaves the picker and comes back through restart.
        page.pause().stop().restart().start().resume();
        // Dan is added as a friend only after the return, so listing him shows the picker is still
        // following friends.
        put("Users/" + me + "/Friends/dan", 1L);
        assertTrue(texts(laidOut(page.get().findViewById(R.id.receiving_rvFriends))).contains("Dan"));
    }

    /** Two picked chats are refused: a share goes to one. */
    @Test
    public void shareToTwoChatsIsRefused() {
        friends();
        // Cid's profile is rewritten with group 0 before the picker opens.
        profile("cid", "Cid", 0);
        ReceivingActivity activity = launch(ReceivingActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(context, ReceivingActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look"));
        RecyclerView list = laidOut(activity.findViewById(R.id.receiving_rvFriends));
        tapRow(list, "Bob");
        tapRow(list, "Cid");
        activity.findViewById(R.id.receiving_btnSend).performClick();
        idle();
        // Two picked rows start no chat, and the send button stays enabled.
        assertNull(nextStarted(activity));
        assertTrue(activity.findViewById(R.id.receiving_btnSend).isEnabled());
    }
}
