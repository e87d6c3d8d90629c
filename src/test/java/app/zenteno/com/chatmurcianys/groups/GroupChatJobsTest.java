package app.zenteno.com.chatmurcianys.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.activities.GroupInfoActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.User;

public class GroupChatJobsTest extends AppTestBase {

    private String me;

    /** Group g1 "Hikers" made by me, with members Bob and Cid, stored as CreateGroupActivity does. */
    private GroupChatActivity openChat() {
        me = signIn("ann@x.example", "secret1");
        User ann = user("Ann");
        put("Users/" + me + "/info", ann);
        GroupChat info = new GroupChat();
        info.setGroupName("Hikers");
        info.setLowCaseName("hikers");
        info.setEmail("ann@x.example");
        info.setCreatorId(me);
        put("GroupChats/g1/info", info);
        ann.setCreator(true);
        put("GroupChats/g1/members/" + me, ann);
        put("GroupChats/g1/admins/" + me, ann);
        put("GroupChats/g1/members/bob", user("Bob"));
        put("GroupChats/g1/members/cid", user("Cid"));
        // CreateGroupActivity's intent
        return launch(GroupChatActivity.class, new Intent(context, GroupChatActivity.class).putExtra("groupId", "g1")
                .putExtra("groupName", "Hikers").putExtra("groupEmail", "ann@x.example").putExtra("creatorId", me));
    }

    private static User user(String name) {
        User user = new User();
        user.setName(name);
        user.setEmail(name.toLowerCase() + "@x.example");
        user.setLowCaseName(name.toLowerCase());
        return user;
    }

    /** The chat's toolbar opens the group's info with the intent the chat builds. */
    private GroupInfoActivity openInfo() {
        return launch(GroupInfoActivity.class, infoIntent());
    }

    /** The intent the chat's toolbar builds to open the group's info. */
    private Intent infoIntent() {
        GroupChatActivity chat = openChat();
        chat.findViewById(R.id.chat_toolbar).performClick();
        idle();
        return nextStarted(chat);
    }

    /** Taps a participant's row and then the given option of the sheet it opens. */
    private static void participantOption(GroupInfoActivity activity, String name, int option) {
        RecyclerView list = laidOut(activity.findViewById(R.id.groupInfo_rvParticipants));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).findViewById(R.id.longUser_llParent).performClick();
                idle();
                ShadowDialog.getLatestDialog().findViewById(option).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed: " + texts(list));
    }

    /** Job 44: a text goes to every member's copy of the chat and bookmark, and is shown. */
    @Test
    public void textReachesEveryMember() {
        GroupChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.chat_etMessage)).setText("Trail at nine");
        chat.findViewById(R.id.chat_ibSend).performClick();
        idle();
        Map<String, Object> mine = readMap("GroupChats/g1/chat/" + me);
        assertEquals(1, mine.size());
        String key = mine.keySet().iterator().next();
        for (String member : new String[]{me, "bob", "cid"}) {
            assertEquals("Trail at nine", read("GroupChats/g1/chat/" + member + "/" + key + "/textMessage"));
            assertEquals("Trail at nine", read("Users/" + member + "/Chat_Bookmarks/g1/message"));
            assertEquals("GroupChat", read("Users/" + member + "/Chat_Bookmarks/g1/type"));
        }
        assertTrue(texts(laidOut(chat.findViewById(R.id.chat_rvMessages))).contains("Trail at nine"));
    }

    /** Job 44: a reported message shows hidden until the reader reveals it; then its text shows. */
    @Test
    public void reportedMessageIsRevealed() {
        GroupChatActivity chat = openChat();
        RecyclerView list = bobWrote(chat, "Meet at the bridge", true);
        assertFalse(texts(list).contains("Meet at the bridge"));
        list.findViewById(R.id.scMsg_btnView).performClick();
        idle();
        assertTrue(texts(laidOut(list)).contains("Meet at the bridge"));
    }

    /** Bob's text m1 in my copy of the chat, reported or not; returns the laid-out message list. */
    private RecyclerView bobWrote(GroupChatActivity chat, String text, boolean reported) {
        Map<String, Object> message = new java.util.HashMap<>();
        message.put("userId", "bob");
        message.put("userName", "Bob");
        message.put("type", "Text");
        message.put("textMessage", text);
        message.put("messageTime", 1000L);
        message.put("reported", reported);
        put("GroupChats/g1/chat/" + me + "/m1", message);
        return laidOut(chat.findViewById(R.id.chat_rvMessages));
    }

    /** The language last chosen for this group's messages is the one the translate dialog preselects. */
    @Test
    public void translateDialogPreselectsGroupsLanguage() {
        GroupChatActivity chat = openChat();
        AppUtils.putString(context, "g1defLangCode", "fr");
        RecyclerView list = bobWrote(chat, "Meet at the bridge", false);
        list.getChildAt(0).findViewById(R.id.itemReceived_ibOptions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mnu_trans));
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppUtils.getLanguageIndex("fr"), languages.getListView().getCheckedItemPosition());
    }

    /** Job 45: the creator renames the group from its info screen. */
    @Test
    public void creatorRenamesGroup() {
        GroupInfoActivity activity = openInfo();
        assertEquals(View.GONE, activity.findViewById(R.id.groupInfo_btnReport).getVisibility());
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_radioInfo_edit);
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.alertGroupEdit_etName)).setText("Climbers");
        edit.findViewById(R.id.alertGroupEdit_btnSave).performClick();
        idle();
        assertEquals("Climbers", read("GroupChats/g1/info/groupName"));
        assertEquals(me, read("GroupChats/g1/info/creatorId"));
    }

    /** Job 45: leaving the group from its info screen before its members have loaded deletes nothing. */
    @Test
    public void exitBeforeMembersLoadKeepsGroup() {
        // resumed but not yet idle, so the member entries the stand-in posts have not arrived
        GroupInfoActivity activity = Robolectric.buildActivity(GroupInfoActivity.class, infoIntent()).create().start().resume().get();
        activity.findViewById(R.id.groupInfo_btnExitGroup).performClick();
        idle();
        assertNotNull(read("GroupChats/g1/info"));
    }

    /** Job 45: the creator makes Bob an admin and removes Cid with his chat and bookmark. */
    @Test
    public void creatorPromotesAndRemovesMembers() {
        GroupInfoActivity activity = openInfo();
        put("GroupChats/g1/chat/cid/m1/type", "Text");
        put("Users/cid/Chat_Bookmarks/g1/type", "GroupChat");
        participantOption(activity, "Bob", R.id.alertRadioProfile_tvAdd);
        assertNotNull(read("GroupChats/g1/admins/bob"));
        participantOption(activity, "Cid", R.id.alertRadioProfile_tvRemove);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(read("GroupChats/g1/members/cid"));
        assertNull(read("GroupChats/g1/chat/cid"));
        assertNull(read("Users/cid/Chat_Bookmarks/g1"));
        assertNotNull(read("GroupChats/g1/members/bob"));
    }
}
