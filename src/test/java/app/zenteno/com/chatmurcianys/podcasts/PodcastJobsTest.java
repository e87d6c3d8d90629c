/*
 * Exercises the podcast screens: the registration wizard, the play button on the feed page,
 * editing a pending podcast, and the podcast page's episode list, like, player and report flows.
 * Tests that need a real feed call feed, which starts an HttpServer on a free local port serving a
 * fixed RSS document, and stopFeed shuts it after each test. Several waits poll with idle and a 30
 * ms sleep up to 100 times, about three seconds, until the screen has taken in the served feed.
 * Results are checked by reading back the stored paths.
 */
package app.zenteno.com.chatmurcianys.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ExoPlayer;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import app.chat.ui.PodcastHomeFragment;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PodEditActivity;
import app.zenteno.com.chatmurcianys.activities.PodcastActivity;
import app.zenteno.com.chatmurcianys.activities.RegisterPodcastActivity;
import app.zenteno.com.chatmurcianys.classes.Podcast;

public class PodcastJobsTest extends AppTestBase {

    /**
     * Set by feed and stopped after each test. It is null when the test served no feed.
     */
    private HttpServer feedServer;

    @After
    public void stopFeed() {
        // Each test binds a fresh server, so it is stopped here to free its port. stop(0) waits no
        // time for open exchanges.
        if (feedServer != null) feedServer.stop(0);
    }

    /** A podcast feed with two episodes, served from this machine. */
    private String feed() throws Exception {
        // Both items carry an audio/mpeg enclosure, and the episode tests expect exactly these
        // two.
        return feed("<item><title>Episode one</title><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Episode two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>");
    }

    /** A feed with the given items, served from this machine. */
    private String feed(String items) throws Exception {
        // Wraps the items in an RSS 2.0 channel titled Talks and encodes it once, so every request
        // gets the same bytes.
        byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Talks</title>"
                + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port. The returned URL reads the chosen port back
        // from the bound address.
        feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feedServer.createContext("/rss", exchange -> {
            // The exact byte length is sent as the response length before the body. Closing the
            // stream ends the exchange.
            exchange.sendResponseHeaders(200, rss.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(rss);
            }
        });
        feedServer.start();
        return "http://127.0.0.1:" + feedServer.getAddress().getPort() + "/rss";
    }

    /**
     * Every podcast built here has id p1 and title Talks. Only the owner and the feed vary.
     */
    private static Podcast podcast(String owner, String feed) {
        Podcast podcast = new Podcast();
        podcast.setTitle("Talks");
        podcast.setUid(owner);
        podcast.setFeed(feed);
        podcast.setPid("p1");
        return podcast;
    }

    /**
     * Advances the wizard one page and lets queued work finish before the next field is filled.
     */
    private static void next(RegisterPodcastActivity activity) {
        activity.findViewById(R.id.regPod_btnNext).performClick();
        idle();
    }

    /** Job 74: the wizard (logo, e-mail, details, feed, contact) registers a podcast for verification. */
    @Test
    public void wizardRegistersPodcastForVerification() throws Exception {
        String me = signIn("ann@x.example", "secret1");
        // Grants both the newer and the older image-reading permission, covering whichever one the
        // logo button checks.
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // AddGroupActivity's podcast button
        RegisterPodcastActivity activity = launch(RegisterPodcastActivity.class, new Intent(context, RegisterPodcastActivity.class));
        ViewPager pages = activity.findViewById(R.id.regPod_vpContent);
        idleFor(1000); // the picker takes a tap within 800 ms of start for a double tap
        pages.findViewById(R.id.podLogo_btnUploadLogo).performClick();
        idle();
        File logo = new File(context.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // Writes a real 8x8 PNG, so the picked media points at an existing file with a real
            // size.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia picked = LocalMedia.generateLocalMedia(context, logo.getAbsolutePath());
        picked.setSize(logo.length());
        // The picker's result is delivered by calling its result listener directly with this
        // one-item list.
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(picked);
        // the picture picker's answer
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
        idle();
        next(activity);
        ((EditText) pages.findViewById(R.id.podHost_etEmail)).setText("ann@x.example");
        next(activity);
        ((EditText) pages.findViewById(R.id.podMain_etTitle)).setText("My Talks");
        next(activity);
        ((EditText) pages.findViewById(R.id.podFeed_etFeed)).setText("http://feeds.example/talks");
        next(activity);
        // Three more taps pass the remaining pages without any input. The last tap submits the
        // podcast.
        next(activity);
        next(activity);
        // Waits a full second for the upload and writes before the pending entry is read.
        idleFor(1000);
        Map<String, Object> pending = readMap("verify/podcast");
        assertEquals(1, pending.size());
        // The id is generated, so it is read back as the only key under verify/podcast.
        String id = pending.keySet().iterator().next();
        assertEquals("My Talks", ((Map<?, ?>) pending.get(id)).get("title"));
        // A non-null icon shows the picked logo was attached to the pending entry.
        assertNotNull(((Map<?, ?>) pending.get(id)).get("icon"));
        assertTrue(readMap("Users/" + me + "/podcast").containsKey(id));
    }

    /** Job 74: trying a feed whose first item has no audio stops the spinner and plays nothing. */
    @Test
    public void feedWithoutAudioPlaysNothing() throws Exception {
        signIn("ann@x.example", "secret1");
        RegisterPodcastActivity activity = launch(RegisterPodcastActivity.class, new Intent(context, RegisterPodcastActivity.class));
        ViewPager pages = activity.findViewById(R.id.regPod_vpContent);
        // Jumps straight to the feed page, index 3, skipping the earlier wizard steps.
        pages.setCurrentItem(3, false);
        idle();
        ((EditText) pages.findViewById(R.id.podFeed_etFeed)).setText(feed("<item><title>Show notes</title></item>"));
        pages.findViewById(R.id.podFeed_ibPlay).performClick();
        View buffer = pages.findViewById(R.id.podFeed_pbBuffer);
        // Polls until the spinner leaves VISIBLE, up to 100 rounds of about 30 ms. The assert then
        // requires GONE, not INVISIBLE.
        for (int i = 0; i < 100 && buffer.getVisibility() == View.VISIBLE; i++) {
            idle();
            Thread.sleep(30);
        }
        assertEquals(View.GONE, buffer.getVisibility());
    }

    /** Job 75: the owner retitles a podcast that waits for verification. */
    @Test
    public void ownerRetitlesPendingPodcast() {
        String me = signIn("ann@x.example", "secret1");
        // The podcast is seeded only under verify/podcast, and the new title is expected there.
        put("verify/podcast/p1", podcast(me, "http://feeds.example/talks"));
        // PodcastAdapter's edit button for an unverified podcast
        PodEditActivity activity = launch(PodEditActivity.class, new Intent(context, PodEditActivity.class)
                .putExtra("podcast", podcast(me, "http://feeds.example/talks")).putExtra("id", "p1").putExtra("userId", me));
        ((EditText) activity.findViewById(R.id.editPod_inTitle)).setText("Better Talks");
        activity.findViewById(R.id.editPod_btnUpdate).performClick();
        idle();
        assertEquals("Better Talks", read("verify/podcast/p1/title"));
    }

    /** Job 76: a podcast lists the episodes of its feed; liking it is stored for both sides. */
    @Test
    public void podcastListsFeedEpisodesAndIsLiked() throws Exception {
        String me = signIn("ann@x.example", "secret1");
        Podcast podcast = podcast("owner", feed());
        put("podcast/p1", podcast);
        // GroupListAdapter's podcast card
        PodcastActivity activity = launch(PodcastActivity.class, new Intent(context, PodcastActivity.class)
                .putExtra("id", "p1").putExtra("podcast", podcast).putExtra("userId", me));
        RecyclerView episodes = activity.findViewById(R.id.podHome_rvEpisodes);
        // The adapter fills only after the served feed is read, so this polls until it holds both
        // items or about three seconds pass.
        for (int i = 0; i < 100 && episodes.getAdapter().getItemCount() < 2; i++) {
            idle();
            Thread.sleep(30);
        }
        assertEquals(2, episodes.getAdapter().getItemCount());
        // The like is a menu item, so it is clicked through the shadow activity instead of a view.
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_addFav);
        idle();
        // The like is stored twice: under the podcast keyed by user, and under the user keyed by
        // podcast.
        assertNotNull(read("like/podcast/p1/" + me));
        assertNotNull(read("Users/" + me + "/like/podcast/p1"));
    }

    /** Job 76: after the screen was left, which releases the player, play starts the episode again. */
    @Test
    public void episodePlaysAgainAfterScreenWasLeft() throws Exception {
        String me = signIn("ann@x.example", "secret1");
        Podcast podcast = podcast("owner", feed());
        put("podcast/p1", podcast);
        // Built with a controller instead of launch, so the test can drive the pause, stop and
        // restart cycle itself.
        ActivityController<PodcastActivity> controller = Robolectric.buildActivity(PodcastActivity.class,
                new Intent(context, PodcastActivity.class).putExtra("id", "p1").putExtra("podcast", podcast)
                        .putExtra("userId", me)).setup();
        PodcastActivity activity = controller.get();
        RecyclerView episodes = activity.findViewById(R.id.podHome_rvEpisodes);
        for (int i = 0; i < 100 && episodes.getAdapter().getItemCount() < 2; i++) {
            idle();
            Thread.sleep(30);
        }
        activity.findViewById(R.id.podHome_ibPlay).performClick();
        controller.pause().stop();
        // Restarting the same instance keeps its views, so the same play button is clicked again
        // afterwards.
        controller.restart().start().resume();
        activity.findViewById(R.id.podHome_ibPlay).performClick();
        Fragment home = null;
        // The home page is found among the attached fragments by type. If there were several, the
        // last match would win.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof PodcastHomeFragment) home = page;
        }
        // the fragment's player, which has no view to reach it by
        Field field = PodcastHomeFragment.class.getDeclaredField("exoPlayer");
        field.setAccessible(true);
        ExoPlayer player = (ExoPlayer) field.get(home);
        // One queued media item with playWhenReady set shows that the second click started
        // playback on a working player.
        assertEquals(1, player.getMediaItemCount());
        assertTrue(player.getPlayWhenReady());
    }

    /** Job 76: a reported podcast says so on reopening, where the report can be removed. */
    @Test
    public void reportIsShownAgainAndRemoved() throws Exception {
        String me = signIn("ann@x.example", "secret1");
        Podcast podcast = podcast("owner", feed());
        put("podcast/p1", podcast);
        Intent open = new Intent(context, PodcastActivity.class)
                .putExtra("id", "p1").putExtra("podcast", podcast).putExtra("userId", me);
        PodcastActivity activity = launch(PodcastActivity.class, open);
        // Reports with the first offered reason from the podcast menu. The report is then found
        // under both the podcast and the user.
        reportFirstReason(activity, R.id.mnuPod_report);
        assertNotNull(read("reportPod/p1/" + me));
        assertNotNull(read("userGrpReport/" + me + "/p1"));
        // Opening the same intent again brings up the report notice. Its neutral button must
        // remove both records.
        launch(PodcastActivity.class, open);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(read("reportPod/p1/" + me));
        assertNull(read("userGrpReport/" + me + "/p1"));
    }
}
