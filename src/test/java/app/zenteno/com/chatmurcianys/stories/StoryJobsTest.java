package app.zenteno.com.chatmurcianys.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import adapters.StoryPagerAdapter;
import app.chat.dialog.StoryViewsDialog;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddStoryActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.activities.SubsActivity;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;

public class StoryJobsTest extends AppTestBase {

    private String me;

    /** Job 24: watching a friend's story shows its owner and records one view by me. */
    @Test
    public void watchingStoryRecordsView() {
        me = signIn("me@x.example", "secret1");
        ViewStoryActivity activity = viewStory(story("u1", "Ann"), me);
        assertEquals("Ann", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.viewStory_toolbar)).getTitle());
        assertTrue(read("Stories/u1/k1/views/" + me) instanceof Long);
    }

    /** Job 25: a comment goes under the story and shows in its list; a reply quotes the comment. */
    @Test
    public void commentIsPostedAndShown() {
        me = signIn("me@x.example", "secret1");
        ViewStoryActivity activity = viewStory(story("u1", "Ann"), me);
        activity.findViewById(R.id.viewStory_ivViewComments).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.viewStory_etComment)).setText("  nice one ");
        activity.findViewById(R.id.viewStory_ibSendComment).performClick();
        idle();
        Map<String, Object> comments = readMap("Stories/u1/k1/comments");
        assertEquals(1, comments.size());
        assertEquals("nice one", ((Map<?, ?>) comments.values().iterator().next()).get("textMessage"));
        assertEquals(1, laidOut(activity.findViewById(R.id.viewStory_rvComments)).getAdapter().getItemCount());
    }

    /** Job 26: the owner opens the list of who viewed the story. */
    @Test
    public void ownerSeesViewers() {
        me = signIn("me@x.example", "secret1");
        Message mine = story(me, "Me");
        put("Stories/" + me + "/k1/views/u2", 1234L);
        put("Users/u2/info/name", "Bob");
        ViewStoryActivity activity = viewStory(mine, me);
        assertTrue(viewers(activity).contains("Bob"));
    }

    /** Opens the story's viewers list: the texts it shows. */
    private static List<String> viewers(ViewStoryActivity activity) {
        activity.findViewById(R.id.viewStory_tvViews).performClick();
        idle();
        return texts(activity.getSupportFragmentManager().findFragmentByTag("dialog").getView());
    }

    /** Job 27: the owner deletes the story through the upload service, or forwards it to a chat. */
    @Test
    public void ownerDeletesOrForwardsStory() {
        me = signIn("me@x.example", "secret1");
        ViewStoryActivity activity = viewStory(story(me, "Me"), me);
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_actionMode_forward);
        Intent forward = nextStarted(activity);
        assertEquals(ReceivingActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("image/*", forward.getType());
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_actionMode_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        assertNull(read("Stories/" + me + "/k1"));
    }

    /** Job 24: opened with a profile that has no user id, the viewer takes the signed-in user's and records the view. */
    @Test
    public void profileWithoutIdOpensStory() {
        me = signIn("me@x.example", "secret1");
        launch(ViewStoryActivity.class, storyIntent(me, new User(), story(me, "Me")));
        assertTrue(read("Stories/" + me + "/k1/views/" + me) instanceof Long);
    }

    /** Job 26: after deleting a story the owner still opens the viewers of the next one. */
    @Test
    public void ownerSeesViewersAfterDelete() {
        me = signIn("me@x.example", "secret1");
        Message mine = story(me, "Me");
        put("Stories/" + me + "/k2", read("Stories/" + me + "/k1"));
        put("Stories/" + me + "/k2/views/u2", 1234L);
        put("Users/u2/info/name", "Bob");
        ViewStoryActivity activity = viewStory(mine, me);
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_actionMode_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        assertTrue(viewers(activity).contains("Bob"));
    }

    /** Job 24: when the first user's story has run out, paging through the next user's stories records each view. */
    @Test
    public void nextUserPagesRecordViews() {
        me = signIn("me@x.example", "secret1");
        User profile = new User();
        profile.setUserId(me);
        Message ann = story("u1", "Ann");
        Message bob = story("u2", "Bob");
        put("Stories/u2/k2", read("Stories/u2/k1"));
        ViewStoryActivity activity = launch(ViewStoryActivity.class, storyIntent(me, profile, ann, bob));
        idleFor(7000);
        ((ViewPager) activity.findViewById(R.id.viewStory_viewPager)).setCurrentItem(1, false);
        idle();
        assertTrue(read("Stories/u2/k2/views/" + me) instanceof Long);
    }

    /** Job 24: a closed story viewer no longer follows the stories it showed. */
    @Test
    public void closedViewerStopsListening() {
        me = signIn("me@x.example", "secret1");
        User profile = new User();
        profile.setUserId(me);
        ActivityController<ViewStoryActivity> viewer =
                Robolectric.buildActivity(ViewStoryActivity.class, storyIntent(me, profile, story("u1", "Ann"))).setup();
        idle();
        viewer.pause().stop().destroy();
        put("Stories/u1/k2", read("Stories/u1/k1"));
        assertEquals(1, viewer.get().getCurrentStories().size());
    }

    /** Job 24: a reported audio story opens on its sensitive-content page, ready to be revealed. */
    @Test
    public void reportedAudioStoryOpensHidden() {
        me = signIn("me@x.example", "secret1");
        Message story = story("u1", "Ann");
        story.setType("Audio");
        story.setAudioLength("3000");
        story.setReported(true);
        put("Stories/u1/k1/type", "Audio");
        put("Stories/u1/k1/audioLength", "3000");
        put("Stories/u1/k1/reported", true);
        ViewStoryActivity activity = viewStory(story, me);
        assertNotNull(activity.findViewById(R.id.sc_btnView));
    }

    /** Job 24: swiping on from a video story that is still loading stops its player. */
    @Test
    public void loadingVideoStopsOnSwipe() throws Exception {
        me = signIn("me@x.example", "secret1");
        // a video host that takes the connection and never answers, so the video stays loading
        try (ServerSocket host = new ServerSocket(0)) {
            Message story = story("u1", "Ann");
            put("Stories/u1/k2", read("Stories/u1/k1"));
            String url = "http://127.0.0.1:" + host.getLocalPort() + "/v.mp4";
            story.setType("Video");
            story.setFilePath(url);
            put("Stories/u1/k1/type", "Video");
            put("Stories/u1/k1/filePath", url);
            ViewStoryActivity activity = viewStory(story, me);
            ViewPager pager = activity.findViewById(R.id.viewStory_viewPager);
            assertTrue(videoPlayer(pager.getAdapter()).getPlayWhenReady());
            pager.setCurrentItem(1, false);
            idle();
            assertNull(videoPlayer(pager.getAdapter()));
        }
    }

    /** Job 24: stepping back from the next user's stories to the previous user's releases the player of the stories left. */
    @Test
    public void previousUserReleasesPlayer() throws Exception {
        me = signIn("me@x.example", "secret1");
        User profile = new User();
        profile.setUserId(me);
        ViewStoryActivity activity = launch(ViewStoryActivity.class, storyIntent(me, profile, story("u1", "Ann"), story("u2", "Bob")));
        idleFor(7000);
        Object bobs = ((ViewPager) activity.findViewById(R.id.viewStory_viewPager)).getAdapter();
        assertNotNull(videoPlayer(bobs));
        // a tap on the left of Bob's first story, as the page's gesture listener hands it on
        activity.onPageBoundary(0);
        idle();
        assertNull(videoPlayer(bobs));
    }

    /** The story pager's video player, which has no view to reach it by once the pages are rebuilt. */
    private static ExoPlayer videoPlayer(Object adapter) throws Exception {
        Field field = StoryPagerAdapter.class.getDeclaredField("videoPlayer");
        field.setAccessible(true);
        return (ExoPlayer) field.get(adapter);
    }

    private AddStoryActivity addStory(long storiesSoFar) {
        me = signIn("me@x.example", "secret1");
        put("Users/" + me + "/info/name", "Me");
        put("storyCount/" + me, storiesSoFar);
        // HomeFragment's "add story"
        return launch(AddStoryActivity.class, new Intent(context, AddStoryActivity.class));
    }

    /** Job 23: a chosen picture is uploaded as my story. */
    @Test
    public void pictureStoryIsPosted() throws Exception {
        AddStoryActivity activity = addStory(3);
        File picture = picture(new File(context.getCacheDir(), "p.jpg"));
        // the picture picker's answer
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(activity, 12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        activity.findViewById(R.id.addStory_btnUpload).performClick();
        idle();
        runStartedServices();
        Map<String, Object> stories = null;
        for (int i = 0; i < 50 && stories == null; i++) {
            idleFor(100);
            stories = readMap("Stories/" + me);
        }
        assertNotNull(stories);
        Map<?, ?> posted = (Map<?, ?>) stories.values().iterator().next();
        assertEquals("Picture", posted.get("type"));
        assertNotNull(posted.get("filePath"));
    }

    /** Ten stories without Pro reach the limit; the dialog offers Pro. */
    @Test
    public void storyLimitOffersPro() {
        AddStoryActivity activity = addStory(10);
        Dialog limit = ShadowDialog.getLatestDialog();
        limit.findViewById(R.id.alertTutor_btnRed).performClick();
        assertEquals(SubsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Job 26: the viewers' list, rebuilt by the system (as on turning the screen), still lists who viewed the story. */
    @Test
    public void rebuiltViewersListStillLists() {
        me = signIn("me@x.example", "secret1");
        put("Stories/" + me + "/k1/views/u2", 1234L);
        put("Users/u2/info/name", "Bob");
        Fragment viewers = shownAndRebuilt(StoryViewsDialog.newInstance("k1", me, me, null), "dialog");
        assertTrue(texts(laidOut(viewers.getView().findViewById(R.id.views_rvOnline))).contains("Bob"));
    }
}
