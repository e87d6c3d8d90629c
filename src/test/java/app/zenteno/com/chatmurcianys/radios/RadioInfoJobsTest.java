/*
 * Exercises the radio information page, its add-DJ search and the chat rules screen. Each test
 * signs in, seeds station, DJ or user data, launches the screen with the extras it reads, and then
 * checks either shown text or data written back. The station id passes from the page to the rules
 * screen, where it arrives as groupId. Lists go through laidOut before texts reads their rows, and
 * clicks that start activities are checked with nextStarted.
 */
package app.zenteno.com.chatmurcianys.radios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Shadows;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddDJActivity;
import app.zenteno.com.chatmurcianys.activities.ChatRulesActivity;
import app.zenteno.com.chatmurcianys.activities.RadioInformationActivity;

public class RadioInfoJobsTest extends AppTestBase {

    /** Job 72: the radio's page lists its DJs for its admin and leads to the chat rules. */
    @Test
    public void radioPageListsDjsAndOpensRules() {
        // The signed-in user's id is stored under r1's Administrators, so the page is seen by its
        // admin; bob is the only DJ seeded.
        String me = signIn("ann@x.example", "secret1");
        put("Radio Stations/r1/info/radio_Name", "Rock One");
        put("Radio Stations/r1/Administrators/" + me + "/name", "Ann");
        put("Radio Stations/r1/DJs/bob/name", "Bob");
        // the radio's page with the extras it reads (nothing in the running app opens it)
        RadioInformationActivity activity = launch(RadioInformationActivity.class, new Intent(context, RadioInformationActivity.class)
                .putExtra("radioName", "Rock One").putExtra("userId", me).putExtra("radioId", "r1"));
        // Bob's name must be among the DJ list's shown texts.
        assertTrue(texts(laidOut(activity.findViewById(R.id.radioInfo_rvDJs))).contains("Bob"));
        activity.findViewById(R.id.radioInfo_btnChatRules).performClick();
        // Takes the intent the rules button started from this activity.
        Intent rules = nextStarted(activity);
        assertEquals(ChatRulesActivity.class.getName(), rules.getComponent().getClassName());
        // The rules screen gets the station id under groupId, not radioId.
        assertEquals("r1", rules.getStringExtra("groupId"));
    }

    /** Job 72: the page follows later changes of a station that has no description. */
    @Test
    public void radioPageFollowsInfoOfStationWithoutDescription() {
        String me = signIn("ann@x.example", "secret1");
        // Only radio_Name is seeded, so the station has no radio_Description when the page opens.
        put("Radio Stations/r1/info/radio_Name", "Rock One");
        RadioInformationActivity activity = launch(RadioInformationActivity.class, new Intent(context, RadioInformationActivity.class)
                .putExtra("radioName", "Rock One").putExtra("userId", me).putExtra("radioId", "r1"));
        // Written after launch, so the switch can only turn on if the page keeps following the
        // station's info.
        put("Radio Stations/r1/info/screenBlock", true);
        assertTrue(((CompoundButton) activity.findViewById(R.id.editRadio_switch)).isChecked());
    }

    /** Job 72: a second search on the page's add-DJ screen lists only its own results. */
    @Test
    public void secondDjSearchReplacesResults() {
        signIn("ann@x.example", "secret1");
        // Two users whose lowCaseName values match the two later queries one each.
        put("Users/bob/info/name", "Bob");
        put("Users/bob/info/lowCaseName", "bob");
        put("Users/cid/info/name", "Cid");
        put("Users/cid/info/lowCaseName", "cid");
        // RadioInformationActivity's add-DJ intent
        AddDJActivity activity = launch(AddDJActivity.class, new Intent(context, AddDJActivity.class)
                .putExtra("radioId", "r1").putExtra("radioName", "Rock One"));
        // The search view is the action view of the options menu's action_search item, reached
        // through the activity's shadow.
        SearchView search = (SearchView) Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The true flag submits the query rather than only typing it.
        search.setQuery("bob", true);
        idle();
        // A second submitted query after the first has settled; the results for bob must go.
        search.setQuery("cid", true);
        idle();
        RecyclerView list = laidOut(activity.findViewById(R.id.addDj_rvFriends));
        // Only Cid is expected; a leftover Bob row would make the count 2.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Cid"));
    }

    /** Job 73: links default to admins and DJs only; blocking them all and screenshots are stored. */
    @Test
    public void chatRulesStoreLinksAndScreenshots() {
        String me = signIn("ann@x.example", "secret1");
        ChatRulesActivity activity = launch(ChatRulesActivity.class, new Intent(context, ChatRulesActivity.class)
                .putExtra("groupId", "r1").putExtra("userId", me));
        // The links group starts on the except-admin-and-DJ choice.
        RadioGroup links = activity.findViewById(R.id.chatRules_rgLinks);
        assertEquals(R.id.chatRules_rbExceptAdminDj, links.getCheckedRadioButtonId());
        links.check(R.id.chatRules_rbBlockEveryone);
        idle();
        // Blocking everyone stores 0 as a long under allowLink/r1.
        assertEquals(0L, read("allowLink/r1"));
        ((CompoundButton) activity.findViewById(R.id.chatRules_swBlockScreenshot)).setChecked(true);
        // The screenshot switch's write to the station info is expected only after the started
        // services run.
        runStartedServices();
        assertEquals(Boolean.TRUE, read("Radio Stations/r1/info/screenBlock"));
    }
}
