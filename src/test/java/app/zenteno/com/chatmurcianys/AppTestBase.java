package app.zenteno.com.chatmurcianys;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import io.agora.rtc2.RtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.AudioPlayerService;

/** Shared set-up of the job tests: a fresh database, no signed-in user, no saved preferences or topics. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected Context context;

    @Before
    public void resetServices() {
        context = RuntimeEnvironment.getApplication();
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signOut();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        for (String topic : FirebaseMessaging.getInstance().getSubscribedTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        // the other stand-ins' state: downloaded translation models, the store's answers, the call engine
        RemoteModelManager models = RemoteModelManager.getInstance();
        for (TranslateRemoteModel model : models.getDownloadedModels(TranslateRemoteModel.class).getResult()) {
            models.deleteDownloadedModel(model);
        }
        BillingClient.userPaysForTests = false;
        BillingClient.ownedPurchasesForTests.clear();
        RtcEngine.destroy();
        // FileProvider keeps the roots it resolved in a static cache, while each test gets its own data folder.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    @After
    public void settle() {
        idle();
    }

    /** Runs the main looper until nothing is due, letting posted database and task callbacks run. */
    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets delayed work (animations, timers) due within the given time run. */
    protected static void idleFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    protected static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** The value stored at a path, read through the database's own listener API. */
    protected static Object read(String path) {
        Object[] box = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                box[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return box[0];
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> readMap(String path) {
        return (Map<String, Object>) read(path);
    }

    /** Signs in (creating it first) an e-mail account and saves its uid the way the app does at log-in. */
    protected String signIn(String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        idle();
        auth.signInWithEmailAndPassword(email, password);
        idle();
        String uid = auth.getUid();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uid", uid).commit();
        return uid;
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs, as the system would, every service started since the last call, and lets their work finish. */
    protected static void runStartedServices() {
        for (Intent intent; (intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /** Picks an item of the main screen's drawer menu. */
    protected static void menu(DrawerActivity drawer, int id) {
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The activity the given one started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Measures and lays out a list as a 1000 by 1500 screen would, so that its rows are bound. */
    protected static RecyclerView laidOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1000, 1500);
        return (RecyclerView) list;
    }

    /** Presses a button of the dialog shown last (either kind of AlertDialog). */
    protected static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((AlertDialog) dialog).getButton(button)).performClick();
        idle();
    }

    /** A small JPEG picture written to the file. */
    protected static File picture(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The radio room binds AudioPlayerService: the system would hand it this service's binder. */
    protected static void bindPlayer() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioPlayerService.class),
                Robolectric.setupService(AudioPlayerService.class).onBind(null));
    }

    /** A user's profile info: name, its lower-case copy and an e-mail made from it. */
    protected static void profile(String uid, String name) {
        Map<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("email", name.toLowerCase() + "@x.example");
        info.put("lowCaseName", name.toLowerCase());
        put("Users/" + uid + "/info", info);
    }

    /** A picture story k1 of the given owner, stored as the app stores it, with its key set. */
    protected static Message story(String owner, String name) {
        Message story = new Message();
        story.setType("Picture");
        story.setFilePath("https://files.example/s.jpg");
        story.setUserId(owner);
        story.setSenderId(owner);
        story.setUserType("User");
        story.setUserName(name);
        story.setMessageTime(1000L);
        put("Stories/" + owner + "/k1", story);
        story.setMessage_key("k1");
        return story;
    }

    /** The story viewer opened on one story for the given user, as the story strip (MessageAdapter3.openStory) opens it. */
    protected ViewStoryActivity viewStory(Message story, String me) {
        User profile = new User();
        profile.setUserId(me);
        profile.setName("Me");
        return launch(ViewStoryActivity.class, storyIntent(me, profile, story));
    }

    /** Shows the dialog over a plain activity and rebuilds that activity, as on turning the screen: what the tag finds then. */
    protected static Fragment shownAndRebuilt(DialogFragment dialog, String tag) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        dialog.show(controller.get().getSupportFragmentManager(), tag);
        idle();
        controller.recreate();
        idle();
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The story viewer's launch intent, for the given user, profile and stories (the first one opened). */
    protected Intent storyIntent(String me, User profile, Message... stories) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_story_ins", false).commit();
        return new Intent(context, ViewStoryActivity.class).putExtra("story", stories[0]).putExtra("userProfile", profile)
                .putExtra("me", me.equals(stories[0].getSenderId())).putExtra("pos", 0)
                .putParcelableArrayListExtra("totalStories", new ArrayList<>(Arrays.asList(stories)));
    }

    /** A pending friend request from one user to another: the receiver's and the sender's entries. */
    protected static void friendRequest(String from, String name, String to) {
        Map<String, Object> sender = new HashMap<>();
        sender.put("name", name);
        sender.put("lowCaseName", name.toLowerCase());
        put("Users/" + to + "/FriendRequests/Received/" + from, sender);
        put("Users/" + from + "/FriendRequests/Sent/" + to, sender);
    }

    /** Picks the activity's report menu item and files ReportDialog with its first reason. */
    protected static void reportFirstReason(FragmentActivity activity, int menuItem) {
        Shadows.shadowOf(activity).clickMenuItem(menuItem);
        idle();
        View report = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        RadioGroup reasons = report.findViewById(R.id.report_rgReasons);
        reasons.check(reasons.getChildAt(0).getId());
        report.findViewById(R.id.report_btnContinue).performClick();
        idle();
    }

    /** The first view of the given type in a view tree (depth first), or null. */
    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** All visible texts under a view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
