package app.zenteno.com.chatmurcianys.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.activities.ReceivingActivity;
import app.zenteno.com.chatmurcianys.activities.VideoPlayerActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Message;

public class PrivateChatJobsTest extends AppTestBase {

    private String me;

    /** The chat with Bob, opened with the intent FriendsAdapter.openChat builds, plus any hand-over extras. */
    private PrivateChatActivity chat(Intent extras) {
        me = signIn("ann@x.example", "secret1");
        Map<String, Object> info = new HashMap<>();
        info.put("name", "Ann");
        info.put("email", "ann@x.example");
        put("Users/" + me + "/info", info);
        Intent intent = new Intent(context, PrivateChatActivity.class).putExtra("friendID", "bob")
                .putExtra("friendName", "Bob").putExtra("lowCaseName", "bob").putExtra("friendEmail", "bob@x.example");
        if (extras != null) intent.putExtras(extras);
        return launch(PrivateChatActivity.class, intent);
    }

    private static RecyclerView rows(PrivateChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.chat_rvMessages);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        idle();
        return list;
    }

    private void incoming(String key, String text) {
        Message message = new Message(text, "Bob", "bob", "Text");
        message.setUploaded(true);
        put("PrivateChat/bob/" + me + "/" + key, message);
        put("PrivateChat/" + me + "/bob/" + key, message);
    }

    private static void menuItem(View row, int options, int item) {
        row.findViewById(options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem chosen = popup.getMenu().findItem(item);
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(chosen);
        idle();
    }

    /** Job 35: a text goes into both copies of the chat; the friend's bookmark counts it unread. */
    @Test
    public void textReachesBothCopiesAndFriendsBookmark() {
        PrivateChatActivity activity = chat(null);
        ((EditText) activity.findViewById(R.id.chat_etMessage)).setText("hola amigo");
        activity.findViewById(R.id.chat_ibSend).performClick();
        idle();
        Map<String, Object> theirs = readMap("PrivateChat/bob/" + me);
        assertEquals(1, theirs.size());
        assertEquals("hola amigo", ((Map<?, ?>) theirs.values().iterator().next()).get("textMessage"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) readMap("PrivateChat/" + me + "/bob").values().iterator().next()).get("sent"));
        assertEquals("Ann", read("Users/bob/Chat_Bookmarks/" + me + "/name"));
        assertEquals(1L, ((Number) read("Users/bob/Chat_Bookmarks/" + me + "/unread_messages")).longValue());
        assertEquals(1, rows(activity).getAdapter().getItemCount());
    }

    /** Job 35: an incoming message shows and is marked read in the sender's copy; a reply quotes it. */
    @Test
    public void incomingIsReadAndReplyQuotesIt() {
        PrivateChatActivity activity = chat(null);
        incoming("k1", "hello there");
        RecyclerView list = rows(activity);
        assertEquals(Boolean.TRUE, read("PrivateChat/bob/" + me + "/k1/isRead"));
        menuItem(list.getChildAt(0), R.id.itemReceived_ibOptions, R.id.mnu_message_reply);
        ((EditText) activity.findViewById(R.id.chat_etMessage)).setText("sure");
        activity.findViewById(R.id.chat_ibSend).performClick();
        idle();
        Map<String, Object> theirs = readMap("PrivateChat/bob/" + me);
        Map<?, ?> reply = null;
        for (Object message : theirs.values()) {
            if ("sure".equals(((Map<?, ?>) message).get("textMessage"))) reply = (Map<?, ?>) message;
        }
        assertEquals("k1", reply.get("reMessageKey"));
    }

    /** Job 35: a picture handed over by the share screen is uploaded by the worker and reaches the friend. */
    @Test
    public void sharedPictureIsUploaded() throws Exception {
        File picture = picture(new File(context.getFilesDir(), "p.jpg"));
        // ReceivingActivity.openPrivateChat's hand-over
        PrivateChatActivity activity = chat(new Intent().putExtra("messageType", "Picture")
                .putExtra("filePath", picture.getAbsolutePath()).putExtra("isCompressed", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_llPreview).getVisibility());
        activity.findViewById(R.id.chat_ibSend).performClick();
        idle();
        rows(activity);
        runStartedServices();
        Map<?, ?> theirs = null;
        for (int i = 0; i < 50 && (theirs == null || theirs.get("filePath") == null); i++) {
            idleFor(100);
            Map<String, Object> copy = readMap("PrivateChat/bob/" + me);
            theirs = copy == null ? null : (Map<?, ?>) copy.values().iterator().next();
        }
        assertEquals("Picture", theirs.get("type"));
        assertNotNull(theirs.get("filePath"));
    }

    /** Job 35: a message is forwarded through the share screen, reported, and deleted from my copy. */
    @Test
    public void messageIsForwardedReportedAndDeleted() {
        PrivateChatActivity activity = chat(null);
        incoming("k1", "hello");
        incoming("k2", "bye");
        View row = rows(activity).getChildAt(0);
        menuItem(row, R.id.itemReceived_ibOptions, R.id.mnu_message_forward);
        Intent forward = nextStarted(activity);
        assertEquals(ReceivingActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getStringExtra(Intent.EXTRA_TEXT).contains("hello"));
        menuItem(row, R.id.itemReceived_ibOptions, R.id.mnu_message_report);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, read("PrivateChat/" + me + "/bob/k1/reported"));
        assertNotNull(read("report/" + me + "/bob"));
        menuItem(rows(activity).getChildAt(1), R.id.itemReceived_ibOptions, R.id.mnu_message_delete);
        assertNull(read("PrivateChat/" + me + "/bob/k2"));
        assertNotNull(read("PrivateChat/bob/" + me + "/k2"));
    }

    /** Job 36: with automatic translation on and the model present, an incoming text shows its translation. */
    @Test
    public void incomingTextIsTranslatedAutomatically() {
        RemoteModelManager.getInstance().download(new TranslateRemoteModel.Builder("en").build(), null);
        AppUtils.putBoolean(context, "bob" + "autoTrans", true);
        AppUtils.putString(context, "bob" + "defLangCode", "en");
        PrivateChatActivity activity = chat(null);
        incoming("k1", "hola amigo, gracias");
        RecyclerView list = rows(activity);
        rows(activity);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.itemReceived_llTrans).getVisibility());
    }

    /** Bob's text in the chat, with its "translate" menu item tapped: the language dialog shows. */
    private RecyclerView translateAsked(PrivateChatActivity activity) {
        incoming("k1", "hola amigo, gracias");
        RecyclerView list = rows(activity);
        menuItem(list.getChildAt(0), R.id.itemReceived_ibOptions, R.id.mnu_trans);
        return list;
    }

    /** Job 36: a tap on "translate" asks the language, downloads its model on consent and shows the translation. */
    @Test
    public void textIsTranslatedOnTap() {
        PrivateChatActivity activity = chat(null);
        RecyclerView list = translateAsked(activity);
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        int en = AppUtils.getLanguageIndex("en");
        languages.getListView().performItemClick(null, en, en);
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        rows(activity);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.itemReceived_llTrans).getVisibility());
        boolean english = false;
        for (TranslateRemoteModel model : RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class).getResult()) {
            english |= "en".equals(model.getLanguage());
        }
        assertTrue(english);
    }

    /** With no language saved for Bob, OK translates into the preselected English and keeps it as his default. */
    @Test
    public void translateOkWithNoSavedLanguageUsesEnglish() {
        translateAsked(chat(null));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("en", AppUtils.getPrefString(context, "bob" + "defLangCode"));
    }

    /** Job 37: the chat's call button rings the friend through CallService. */
    @Test
    public void callButtonStartsOutgoingCall() {
        PrivateChatActivity activity = chat(null);
        Shadows.shadowOf(activity).clickMenuItem(R.id.mnu_voiceCall);
        Intent call = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals("OUTGOING", call.getAction());
        assertTrue(call.getComponent().getClassName().endsWith("CallService"));
    }

    /** A friend's captioned picture still pending on his side starts no upload here, under my id. */
    @Test
    public void friendsPendingPictureIsNotUploadedHere() {
        assertFriendsPendingMediaIsNotUploaded("look", "TextPicture", "/bob/phone/p.jpg");
    }

    /** A friend's video still pending on his side starts no upload here, under my id. */
    @Test
    public void friendsPendingVideoIsNotUploadedHere() {
        assertFriendsPendingMediaIsNotUploaded("", "Video", "/bob/phone/v.mp4");
    }

    /** Shows Bob's pending message of the given kind in my chat: no upload service is started for it. */
    private void assertFriendsPendingMediaIsNotUploaded(String caption, String type, String filePath) {
        PrivateChatActivity activity = chat(null);
        Message message = new Message(caption, "Bob", "bob", type);
        message.setFilePath(filePath);
        put("PrivateChat/" + me + "/bob/m1", message);
        rows(activity);
        for (Intent started; (started = Shadows.shadowOf(activity).getNextStartedService()) != null; ) {
            assertTrue(started.getAction(), !"action_upload".equals(started.getAction()));
        }
    }

    /** A voice message bound again while its upload runs is uploaded once and counted unread once. */
    @Test
    public void pendingVoiceMessageIsUploadedOnce() throws Exception {
        PrivateChatActivity activity = chat(null);
        File recording = new File(context.getFilesDir(), "a1.m4a");
        Message message = new Message("", "Ann", me, "Audio");
        message.setAudioFile(recording.getAbsolutePath());
        message.setAudioLength("1000");
        message.setReceiverId("bob");
        put("PrivateChat/" + me + "/bob/a1", message);
        RecyclerView list = rows(activity);
        // the recording is complete only now: the next bind starts the upload, the one after comes while it runs
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4});
        list.getAdapter().notifyItemChanged(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.getAdapter().notifyItemChanged(0);
        rows(activity);
        assertEquals(1L, ((Number) read("Users/bob/Chat_Bookmarks/" + me + "/unread_messages")).longValue());
    }

    /** A received video is downloaded from its storage URL on the first tap and plays on the second. */
    @Test
    public void receivedVideoIsDownloadedThenPlayed() throws Exception {
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        PrivateChatActivity activity = chat(null);
        // Bob's upload, as MyUploadService does it: the file, then its download URL
        File clip = new File(context.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        StorageReference ref = FirebaseStorage.getInstance().getReference().child("Users/bob/" + me + "/Videos/clip.mp4");
        Task<Uri> url = ref.putFile(Uri.fromFile(clip)).continueWithTask(task -> ref.getDownloadUrl());
        idle();
        Message message = new Message("", "Bob", "bob", "Video");
        message.setUploaded(true);
        message.setFilePath(url.getResult().toString());
        message.setPhoneFilePath("/bob/phone/clip.mp4");
        put("PrivateChat/bob/" + me + "/v1", message);
        put("PrivateChat/" + me + "/bob/v1", message);
        View row = rows(activity).getChildAt(0);
        File saved = AppUtils.getMediaFile(context, "Video", "v1");
        saved.getParentFile().mkdirs(); // the main screen's action_folders makes the media folders
        row.findViewById(R.id.videoReceived_ivVideo).performClick();
        for (int i = 0; i < 50 && row.findViewById(R.id.videoReceived_ivPlayVideo).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(View.GONE, row.findViewById(R.id.videoReceived_ivDownloadVideo).getVisibility());
        row.findViewById(R.id.videoReceived_ivVideo).performClick();
        Intent player = nextStarted(activity);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), player.getStringExtra("VideoPath"));
    }
}
