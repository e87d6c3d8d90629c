/*
 * Checks one comment posted from a podcast's chat page. The test seeds the podcast and the
 * signed-in user's name, opens the activity with pos 1, and sends through the chat button. It then
 * checks the stored comment under the podcast's chat, the sender id and name taken from the seeded
 * info, the user's podChat bookmark, and the comment showing in the laid-out list.
 */
package app.zenteno.com.chatmurcianys.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;

public class PodcastChatJobsTest extends AppTestBase {

    /** Job 77: a comment on the podcast's chat page is stored under the podcast, bookmarked and shown. */
    @Test
    public void commentIsPostedAndShown() {
        String me = signIn("ann@x.example", "secret1");
        User ann = new User();
        ann.setName("Ann");
        put("Users/" + me + "/info", ann);
        Podcast podcast = new Podcast();
        podcast.setTitle("Talks");
        podcast.setUid("owner");
        podcast.setPid("p1");
        podcast.setFeed("http://127.0.0.1:9/rss");
        put("podcast/p1", podcast);
        // RecentChatsAdapter's "podChat" bookmark opens the chat page
        PodcastActivity activity = launch(PodcastActivity.class, new Intent(context, PodcastActivity.class)
                .putExtra("id", "p1").putExtra("pos", 1));
        ((EditText) activity.findViewById(R.id.publicChat_etMoji)).setText("  Great episode ");
        // The typed text has spaces at both ends, so the stored "Great episode" shows the message
        // is trimmed before saving.
        activity.findViewById(R.id.fragment_chat_publico_btnSendMessage).performClick();
        idle();
        Map<String, Object> chat = readMap("podChat/p1");
        assertEquals(1, chat.size());
        Map<?, ?> comment = (Map<?, ?>) chat.values().iterator().next();
        assertEquals("Great episode", comment.get("textMessage"));
        assertEquals(me, comment.get("userId"));
        assertEquals("Ann", comment.get("userName"));
        assertEquals("podChat", read("Users/" + me + "/Chat_Bookmarks/p1/type"));
        assertEquals("Great episode", read("Users/" + me + "/Chat_Bookmarks/p1/message"));
        RecyclerView list = activity.findViewById(R.id.fragment_chat_publico_rvMessagesList);
        // The list must be laid out before its rows can be read as text.
        laidOut(list);
        assertTrue(texts(list).toString(), texts(list).contains("Great episode"));
    }
}
