/*
 * Tests for the about screen and the tutorial video screen. Each test launches one screen
 * directly, clicks its views, and checks visibility, adapter counts or the intent the click
 * started.
 */
package app.zenteno.com.chatmurcianys.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AboutActivity;
import app.zenteno.com.chatmurcianys.activities.TutorVideosActivity;

public class HomeJobsTest extends AppTestBase {

    /**
     * Gives the view an exact width of 1080 and a height of at most 4000 pixels, then lays it out
     * in that box so the list has a size.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, 4000);
    }

    /** Job 20: the licences list opens from the attribution; terms open the browser, contact a mail. */
    @Test
    public void aboutShowsLicencesAndOpensLinks() {
        AboutActivity activity = launch(AboutActivity.class, new Intent(context, AboutActivity.class));
        RecyclerView licences = activity.findViewById(R.id.about_recyclerView);
        // The licences list is hidden until the attribution is tapped, and then holds one row per
        // entry of R.array.licenses.
        assertEquals(View.GONE, licences.getVisibility());
        activity.findViewById(R.id.about_tvAttribution).performClick();
        assertEquals(View.VISIBLE, licences.getVisibility());
        assertEquals(activity.getResources().getStringArray(R.array.licenses).length, licences.getAdapter().getItemCount());
        activity.findViewById(R.id.about_tvTerms).performClick();
        // Terms start an ACTION_VIEW intent, and contact starts one whose data has the mailto
        // scheme.
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());
        activity.findViewById(R.id.about_tvContact).performClick();
        assertEquals("mailto", nextStarted(activity).getData().getScheme());
    }

    /** Job 19: the tutorial lists the videos of tutor/en and Skip closes it. */
    @Test
    public void tutorialListsVideosAndSkips() {
        // Three ids are stored under tutor/en, so the playlist adapter must hold 3 rows.
        put("tutor/en", Arrays.asList("vidA", "vidB", "vidC"));
        put("App/api/yt", "key123");
        // the intent DrawerActivity.openTutorVideos builds for a new user
        TutorVideosActivity activity = launch(TutorVideosActivity.class, new Intent(context, TutorVideosActivity.class)
                .putExtra("isNewUser", true).putExtra("firstVideo", 0).putExtra("name", "Ann"));
        RecyclerView playlist = activity.findViewById(R.id.tutor_rvPlaylist);
        layout(playlist);
        assertEquals(3, playlist.getAdapter().getItemCount());
        activity.findViewById(R.id.tutor_btnSkip).performClick();
        // Skip finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
