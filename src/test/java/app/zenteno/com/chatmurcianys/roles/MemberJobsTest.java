/*
 * Tests the member profile sheet reached from my story's viewers, and story reports. bobsSheet
 * signs in, opens my own story, adds Bob as a viewer after launch, opens the viewers dialog and
 * taps Bob's row, returning the nested sheet fragment. option picks a sheet action by its position
 * in the options layout. Each test then acts on the sheet or the report screen and reads the
 * stored request, block, friendship or report paths.
 */
package app.zenteno.com.chatmurcianys.roles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;

public class MemberJobsTest extends AppTestBase {

    /**
     * Signed-in user's id, set by bobsSheet or by a test's own signIn.
     */
    private String me;

    /** The profile sheet of Bob, opened from my story's viewers. */
    private Fragment bobsSheet() {
        me = signIn("ann@x.example", "secret1");
        put("Users/" + me + "/info/name", "Ann");
        put("Users/bob/info/name", "Bob");
        ViewStoryActivity activity = viewStory(story(me, me), me);
        // Bob's view is written after the story is open, so the viewers list must pick up a change
        // made while it is showing.
        put("Stories/" + me + "/k1/views/bob", 1234L);
        activity.findViewById(R.id.viewStory_tvViews).performClick();
        idle();
        // The viewers list appears as a fragment tagged "dialog".
        Fragment viewers = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView list = laidOut(viewers.getView().findViewById(R.id.views_rvOnline));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Finds Bob's row by its text rather than by position, then clicks the row's parent.
            if (texts(list.getChildAt(i)).contains("Bob")) list.getChildAt(i).findViewById(R.id.onUser_llParent).performClick();
        }
        idle();
        // The sheet is a child of the viewers fragment, under the same tag.
        return viewers.getChildFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Options are addressed by position: in these tests, 1 sends a friend request and 7 blocks.
     */
    private static View option(Fragment sheet, int index) {
        return ((ViewGroup) sheet.getView().findViewById(R.id.pfd_llOptions)).getChildAt(index);
    }

    /** Job 68: from a member's sheet a friend request is sent. */
    @Test
    public void memberSheetSendsFriendRequest() {
        Fragment sheet = bobsSheet();
        assertTrue(texts(sheet.getView()).contains("Bob"));
        option(sheet, 1).performClick();
        idle();
        // The confirmation is a further child dialog; its yes button sends the request.
        sheet.getChildFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.mngFriend_btnYes).performClick();
        idle();
        // The request is stored under Bob's received requests, keyed by my id.
        assertNotNull(read("Users/bob/FriendRequests/Received/" + me));
    }

    /** Job 68: blocking from the sheet stores the block under my id. */
    @Test
    public void memberSheetBlocks() {
        Fragment sheet = bobsSheet();
        option(sheet, 7).performClick();
        // Confirms the block dialog with its positive button.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bob", read("block/" + me + "/bob/name"));
    }

    /** Job 68: blocking a friend from the sheet also ends the friendship on both sides. */
    @Test
    public void memberSheetBlockUnfriends() {
        me = signIn("ann@x.example", "secret1");
        // Friendship is seeded on both sides before bobsSheet, which signs in again with the same
        // credentials.
        put("Users/" + me + "/Friends/bob", 1L);
        put("Users/bob/Friends/" + me, 1L);
        Fragment sheet = bobsSheet();
        option(sheet, 7).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Ending the friendship is expected only after the started services run.
        runStartedServices();
        assertNull(read("Users/" + me + "/Friends/bob"));
        assertNull(read("Users/bob/Friends/" + me));
    }

    /** Job 71: a story is reported with a reason under my id, and its owner's report log gets it. */
    @Test
    public void storyIsReported() {
        me = signIn("ann@x.example", "secret1");
        ViewStoryActivity activity = viewStory(story("bob", "bob"), me);
        // Files a report through the action-mode report menu item with the first reason.
        reportFirstReason(activity, R.id.mnu_actionMode_report);
        Map<String, Object> filed = readMap("reportStr/k1/" + me);
        // The report's groupId joins the owner and story key, "bob/k1".
        assertEquals("bob/k1", filed.get("groupId"));
        assertNotNull(read("userGrpReport/bob/k1"));
    }

    /** Job 71: Continue with no reason checked files nothing and leaves the sheet usable. */
    @Test
    public void storyReportWaitsForReason() {
        me = signIn("ann@x.example", "secret1");
        ViewStoryActivity activity = viewStory(story("bob", "bob"), me);
        // Opens the report screen without ticking any reason.
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_actionMode_report);
        idle();
        View report = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        report.findViewById(R.id.report_btnContinue).performClick();
        idle();
        assertNull(read("reportStr/k1/" + me));
        // The loader stays hidden, so the screen did not enter a loading state that would block
        // further use.
        assertEquals(View.GONE, report.findViewById(R.id.report_inLoader).getVisibility());
    }
}
