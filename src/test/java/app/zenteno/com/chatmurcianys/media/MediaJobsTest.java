/*
 * Opens the chat and story media screens directly with the intents their callers build. The tests
 * check the full-screen image viewer, the video player's lifecycle and the photo editor's tools
 * and saved result. picture() writes a small JPEG for a path extra, and layout() gives the window
 * a 1080x1920 size so lists have children and views have widths. tap() sends a down and an up at
 * one point, then lets delayed work run. The editor tests reach tools by child index (2 text, 4
 * filter, 5 emoji), so they depend on the order of the tool list.
 */
package app.zenteno.com.chatmurcianys.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.photoClasses.EditImageActivity;

public class MediaJobsTest extends AppTestBase {

    /**
     * Writes a 40x30 bitmap as a JPEG at quality 90 to pic.jpg in the files dir and returns its
     * absolute path. Each call writes over the same file.
     */
    private String picture() throws Exception {
        File file = new File(context.getFilesDir(), "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Without an explicit measure and layout, RecyclerView children and view widths stay empty, so
     * index lookups and width-based taps would fail.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * The down and the up share one position and are 50 ms apart, so they read as a tap, not a
     * drag. idleFor(400) runs anything the touch handling posted with a delay before the caller
     * asserts.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 500, 0));
        idleFor(400);
    }

    /** Job 41: a chat picture shows full screen under its sender and time; a tap in the middle hides the bar. */
    @Test
    public void imageShowsSenderAndTimeAndTapTogglesBar() throws Exception {
        // the intent PrivateChatAdapter.openImageViewer builds
        ViewImageActivity activity = launch(ViewImageActivity.class, new Intent(context, ViewImageActivity.class)
                .putExtra("name", "Bea").putExtra("time", "May 1, 10:00 AM").putExtra("image", picture()));
        // The title and subtitle come straight from the name and time extras.
        assertEquals("Bea", activity.getSupportActionBar().getTitle());
        assertEquals("May 1, 10:00 AM", activity.getSupportActionBar().getSubtitle());
        View bar = activity.findViewById(R.id.viewImage_tbToolbar);
        View zoom = activity.findViewById(R.id.viewImage_zlParent);
        // The tap lands at the horizontal middle of the zoom layout at y 500. The first tap hides
        // the toolbar and the second shows it again.
        tap(zoom, zoom.getWidth() / 2f);
        assertEquals(View.GONE, bar.getVisibility());
        tap(zoom, zoom.getWidth() / 2f);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /** Job 41: a chat video plays the given path; leaving the screen releases the player, coming back makes one. */
    @Test
    public void videoPlaysPathAndPlayerFollowsLifecycle() {
        // the intent PrivateChatAdapter.openVideoPlayer builds
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(context, VideoPlayerActivity.class).putExtra("SenderName", "Bea")
                        .putExtra("MessageTime", "10:00 AM").putExtra("VideoPath", "file:///clip.mp4")).setup();
        // The controller is kept so the test can drive pause, stop, start and resume on the same
        // activity.
        VideoPlayerActivity activity = controller.get();
        StyledPlayerView view = activity.findViewById(R.id.videoPlayer_playerView);
        Player player = view.getPlayer();
        // The playing item's URI must equal the VideoPath extra, and playback is expected to start
        // without a user action.
        assertEquals("file:///clip.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        assertEquals("Bea", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.videoPlayer_tbToolbar)).getTitle());
        // After stop and then start, a different player instance holding the same URI shows that
        // the old one was let go and a new one built from the intent.
        controller.pause().stop();
        controller.start().resume();
        assertTrue(view.getPlayer() != player);
        assertEquals("file:///clip.mp4", view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** Job 42: an emoji added to the photo, Done saves a new picture and hands its path back. */
    @Test
    public void editedPhotoIsSavedAndReturned() throws Exception {
        String source = picture();
        // the intent AddStoryActivity.openImageEditor builds
        EditImageActivity activity = launch(EditImageActivity.class,
                new Intent(context, EditImageActivity.class).putExtra("filePath", source));
        // Layout is needed before the tools list has child views to click.
        layout(activity);
        RecyclerView tools = activity.findViewById(R.id.editImage_rvTools);
        // Child 5 is the emoji tool here; it shows a dialog fragment tagged "emoji".
        tools.getChildAt(5).performClick();
        idle();
        DialogFragment emoji = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("emoji");
        RecyclerView emojis = emoji.getDialog().findViewById(R.id.bs_rvEmojis);
        // The dialog's list is outside the activity's layout pass, so it is measured and laid out
        // directly to create its first emoji row.
        emojis.measure(1000, 1000);
        emojis.layout(0, 0, 1000, 1000);
        emojis.getChildAt(0).performClick();
        idle();
        activity.findViewById(R.id.editImage_btnDone).performClick();
        // Saving finishes the activity asynchronously. The loop runs up to 50 rounds of 100 ms
        // looper time plus a 20 ms real sleep, so work on other threads can progress, and it stops
        // as soon as the activity is finishing.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            idleFor(100);
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        String saved = Shadows.shadowOf(activity).getResultIntent().getStringExtra("filePath");
        // The returned path must name a new file, not the source, and it must decode as a bitmap.
        assertTrue(!source.equals(saved) && BitmapFactory.decodeFile(saved) != null);
    }

    /** The filter tool shows the filter strip and a second tap hides it; the text tool opens the text editor. */
    @Test
    public void filterToolTogglesStripAndTextToolOpensEditor() throws Exception {
        EditImageActivity activity = launch(EditImageActivity.class,
                new Intent(context, EditImageActivity.class).putExtra("filePath", picture()));
        layout(activity);
        RecyclerView tools = activity.findViewById(R.id.editImage_rvTools);
        View filters = activity.findViewById(R.id.editImage_rvFilters);
        // Child 4, the filter tool, toggles the filter strip: the first tap shows it and a second
        // tap hides it.
        tools.getChildAt(4).performClick();
        assertEquals(View.VISIBLE, filters.getVisibility());
        tools.getChildAt(4).performClick();
        assertEquals(View.GONE, filters.getVisibility());
        // Child 2, the text tool, opens a dialog fragment tagged "TxtEditorDialogFragment" that
        // holds the text field.
        tools.getChildAt(2).performClick();
        idle();
        DialogFragment text = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TxtEditorDialogFragment");
        assertTrue(text.getView().findViewById(R.id.addText_etText) instanceof EditText);
    }
}
