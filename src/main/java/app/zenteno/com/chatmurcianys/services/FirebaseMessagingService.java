/*
 * Turns incoming Firebase Cloud Messaging data messages into Android notifications, call-service
 * starts and database writes for the signed-in user. onMessageReceived loads channel names and the
 * current user id, then, under a lock on the class, dispatches on the chatType field to an init
 * handler. That handler checks preferences read through AppUtils, such as who the message is for
 * and whether the matching screen is already open, before calling a sender that builds and posts
 * the notification. The senders share static state: parallel key and count lists for per-key badge
 * counts plus a running total broadcast to the launcher, and parallel key and line lists holding
 * the text already shown per conversation for inbox-style notifications. Chat senders raise the
 * badge before reading the total into the notification, and they clear a conversation's stored
 * lines when the badge they check has fallen back to zero.
 */
package app.zenteno.com.chatmurcianys.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AlertActivity;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.DrawerActivity;
import app.zenteno.com.chatmurcianys.activities.GroupChatActivity;
import app.zenteno.com.chatmurcianys.activities.PrivateChatActivity;
import app.zenteno.com.chatmurcianys.activities.SplashScreenActivity;
import app.zenteno.com.chatmurcianys.activities.ViewStoryActivity;
import app.zenteno.com.chatmurcianys.classes.Alert;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Call;
import app.zenteno.com.chatmurcianys.classes.GroupChat;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.services.CallService;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Service manages message received from server
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Holds 23 characters, within the tag length that Android's Log.isLoggable accepts on releases
     * before API 26; it is only used by the Log.d calls in initNotificationPrivate.
     */
    private static final String TAG = "FirebaseMessagingServic";
    /**
     * Fixed notification ids and PendingIntent request codes. The chat kinds fall back to these
     * only when AppUtils.getNotificationId returns -1. Alerts, updates, friend requests and story
     * comments always use their own, so each of those kinds shows a single notification that the
     * newest message replaces.
     */
    public static final int PUBLIC_CHAT_ID = 0;
    /**
     * As the string "2", REQUEST_ID is also the single badge key for every friend request,
     * whatever the sender; sendNewFriendNotification lowers that badge by one when a request is
     * accepted.
     */
    public static final int REQUEST_ID = 2;
    public static final int GROUP_CHAT_ID = 3;
    /**
     * As the string "4", STORY_CHAT_ID is also the single badge key shared by comments on every
     * story, while the stored comment lines are kept per story id.
     */
    public static final int STORY_CHAT_ID = 4;
    public static final int PRIVATE_CHAT_ID = 5;
    /**
     * Besides serving as a fallback notification id, a live radio's id plus 15 becomes the request
     * code of its end-stream action; with LIVE_RADIO that gives 21.
     */
    public static final int LIVE_RADIO = 6;
    public static final int APP_UPDATE = 7;
    public static final int APP_ALERT = 8;
    //save number of notifications received per key
    private static ArrayList<String> badgeListKey = new ArrayList<>();
    /**
     * Count per key at the same index as badgeListKey; setBadgeCount removes an entry once its
     * count reaches zero or below, so stored counts stay positive.
     */
    private static ArrayList<Integer> badgeListCount = new ArrayList<>();
    //save total number of notification received
    private static int totalBadgeCount = 0;
    //save messages shown per notification key
    private static ArrayList<ArrayList<String>> messageList = new ArrayList<>();
    /**
     * Parallel to messageList: the conversation key at index i owns the lines at messageList index
     * i. Keys are group ids, radio ids, story ids, friend ids, or "add" plus a sender id for
     * friend requests. Entries are only appended, never removed, so an index found with indexOf
     * stays valid for the life of the process.
     */
    private static ArrayList<String> messageKeyList = new ArrayList<>();
    /**
     * Set in onMessageReceived before any handler runs; the handlers call equals on it and compare
     * stored preference values against it, so they depend on that order.
     */
    private String currentUserId;
    /**
     * The channel display names from here to emailAlertChannel are reloaded from string resources
     * on every message, so they follow the current locale when channels are created.
     */
    private String privateChatChannelName;
    private String radioMessagesChannel;
    private String groupMessagesChannel;
    private String storyChannelName;
    private String liveRadioChannel;
    private String appUpdateChannel;
    private String emailAlertChannel;

    @Override
    public void onNewToken(@NonNull String s) {
        // Only defers to the base class; the refreshed token is not stored or sent anywhere in
        // this service.
        super.onNewToken(s);

    }

    /**
     * used to update badges of notications
     *
     * @param context in which it will send broadcast
     * @param count   number of notifications
     * @param key     key for which to update the badge count
     */
    static public  void setBadgeCount(Context context, int count, String key) {
        // The total moves by count for any key, while the per-key entry is adjusted separately.
        // For example, two calls with key "2" and count 1 leave that entry at 2 and add 2 to the
        // total; a later call with count -1 leaves the entry at 1.
        totalBadgeCount += count;
        if (badgeListKey.contains(key)) {
            int index = badgeListKey.indexOf(key);
            int countBadge = badgeListCount.get(index) + count;
            // When the sum drops to zero or below, the entry is removed from both lists at the
            // same index, which keeps them aligned; getTotalBadgeCount then reports 0 for that
            // key.
            if (countBadge > 0) {
                badgeListCount.set(index, countBadge);
            } else {
                badgeListCount.remove(index);
                badgeListKey.remove(index);
            }
        } else {
            badgeListKey.add(key);
            badgeListCount.add(count);
        }
        // Each change is pushed to the launcher right away, so the broadcast carries the running
        // total across all keys.
        setBadge(context);
    }

    /**
     * get total badge count for chat
     *
     * @param key chatId last message belongs to
     * @return total count of badge
     */
    static public int getTotalBadgeCount(String key) {
        // Despite the name, the result is one key's count, not the overall total. An unknown key
        // gives 0, which the senders read as meaning that the conversation's stored lines should
        // be cleared.
        int count = 0;
        if (badgeListKey.contains(key)) {
            int index = badgeListKey.indexOf(key);
            count = badgeListCount.get(index);
        }
        return count;
    }


    /**
     * initialise badges
     */
    private static void setBadge(Context context) {
        // Without a launcher activity for this package there is no class name to send, so the
        // badge update is skipped quietly.
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        // The total goes out in a broadcast with package and launcher class extras; launchers that
        // listen for this action can use them to draw a count on the app icon, and others ignore
        // it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", totalBadgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }


    private static String getLauncherClassName(Context context) {

        // Asks the package manager for every activity on the device that handles MAIN with the
        // LAUNCHER category. The first one whose package matches this app, compared
        // case-insensitively, supplies the class name; if none matches, the method returns null.
        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;

    }

    @Override
    public void onCreate() {
        super.onCreate();


    }

    /**
     * on message received from server
     *
     * @param message data received from server
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        // The channel names are read before the sign-in check, so they are set even for messages
        // that are then dropped.
        storyChannelName = getString(R.string.story_notifications);
        privateChatChannelName = getString(R.string.private_messages);
        groupMessagesChannel = getString(R.string.group_messages);
        radioMessagesChannel = getString(R.string.radio_messages);
        emailAlertChannel = getString(R.string.app_messages);
        appUpdateChannel = getString(R.string.app_update);
        liveRadioChannel = getString(R.string.live_radio);
        // With nobody signed in there is no user to match against, so the message is dropped
        // without any notification.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        // The user id is cached in preferences under "uid". An empty result means nothing is
        // cached yet, so the id is taken from FirebaseAuth and saved for later messages.
        String uid = AppUtils.getString(FirebaseMessagingService.this, "uid", "");
        if (!uid.isEmpty()) {
            currentUserId = uid;
        } else {
            currentUserId = FirebaseAuth.getInstance().getUid();
            AppUtils.putString(FirebaseMessagingService.this, "uid", currentUserId);
        }
        // The lock on the class object serializes message handling around the shared static lists;
        // the story-comment database callback takes the same lock when it appends its line.
        synchronized (FirebaseMessagingService.class) {
        // Messages with an empty data map, such as notification-only payloads, fall through
        // without any handling.
        if (message.getData().size() > 0) {
            String chatType = message.getData().get("chatType");
            // Android runtimes do not run assert statements by default, so a message without
            // chatType reaches the switch with null, and a switch on a null String throws
            // NullPointerException.
            assert chatType != null;
            // A chatType that matches none of these cases is ignored.
            switch (chatType) {
                case "RadioChat":
                    initRadioChat(message);
                    break;
                case "FriendRequest":
                    initFriendRequest(message);
                    break;
                case "PrivateChat":
                    initPrivateChat(message);
                    break;
                case "NewFriend":
                    initNewFriend(message);
                    break;
                case "GroupChat":
                    initGroupChat(message);
                    break;
                case "StoryComment":
                    initStoryComment(message);
                    break;
                case "liveRadio":
                    initLiveRadio(message);
                    break;
                case "appUpdate":
                    initNotificationUpdate(message);
                    break;
                case "call":
                    initCallNotification(message);
                    break;
                case "alert":
                    initAlertNotification(message);
                    break;
            }
        }
        }
    }

    private void initAlertNotification(@NonNull RemoteMessage message) {
        // Nothing is posted while the "alert" preference is true, so an alert that arrives during
        // that time is dropped rather than queued.
        boolean isAlertShowing = AppUtils.getBoolean(FirebaseMessagingService.this, "alert", false);
        if (isAlertShowing) {
            return;
        }
        Alert alert = new Alert();
        Map<String, String> data = message.getData();
        alert.setKey(data.get("msgId"));
        alert.setEmail(data.get("email"));
        alert.setFrom(data.get("nFrom"));
        alert.setMsg(data.get("msg"));
        alert.setRName(data.get("rName"));
        alert.setFromId(data.get("fromId"));
        alert.setSub(data.get("sub"));
        alert.setType(data.get("type"));
        alert.setUName(data.get("uName"));
        alert.setUid(data.get("uid"));
        alert.setIcon(data.get("icon"));
        String reason = data.get("reason");
        // The reason and date fields must be present: requireNonNull throws NullPointerException
        // when one is missing, and a value that is not numeric makes parseInt or parseLong throw
        // NumberFormatException.
        Objects.requireNonNull(reason);
        alert.setReason(Integer.parseInt(reason));
        String date = data.get("date");
        Objects.requireNonNull(date);
        alert.setDate(Long.parseLong(date));

        // Only an alert whose uid matches the signed-in user produces a notification; other alerts
        // are parsed and then discarded.
        if (currentUserId.equals(alert.getUid())) {
            Intent intent = new Intent(FirebaseMessagingService.this, AlertActivity.class)
                    .putExtra("alert", alert)
                    .putExtra("uid", currentUserId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT with the fixed request code APP_ALERT means a newer alert
            // rewrites the extras of the existing PendingIntent. FLAG_IMMUTABLE exists from API
            // 23, so it is only added from that level on.
            PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, APP_ALERT,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "appAlert")
                    .setSmallIcon(R.drawable.ic_cm)
                    .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.blue))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(Html.fromHtml(alert.getMsg()))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(alert.getMsg())))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .addAction(R.drawable.ic_email, getString(R.string.view_message), pendingIntent)
                    .setOngoing(false);
            // Sets the sound from an android.resource URI built from the package name and a fixed
            // resource number; if building that sound throws, the default notification sound from
            // RingtoneManager is used instead.
            try {
                builder.setSound(Uri.parse("android.resource://"
                        + this.getPackageName() + "/2131820548"));
            } catch (Exception e) {
                builder.setSound(soundUri);
                e.printStackTrace();
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // Channels exist only from API 26. Creating a channel whose id already exists does not
            // create a second one, and once a channel exists its importance and other behavior
            // settings stay as they were first set.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                        .setCategory(Notification.CATEGORY_MESSAGE);
                NotificationChannel channel = new NotificationChannel("appAlert", emailAlertChannel, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // The fixed id APP_ALERT means a new alert replaces the one already shown instead of
            // adding another.
            notificationManager.notify(APP_ALERT, builder.build());
        }
    }

    private void initCallNotification(@NonNull RemoteMessage message) {
        // The Call is filled from the data fields and then handed to CallService as an extra.
        Call call = new Call();
        Map<String, String> data = message.getData();
        call.setToId(data.get("toId"));
        call.setCallee(data.get("callee"));
        call.setCaller(data.get("caller"));
        call.setFromId(data.get("fromId"));
        call.setChanId(data.get("chanId"));
        call.setChanName(data.get("chanName"));
        call.setImage(data.get("image"));
        call.setToImage(data.get("toImage"));
        call.setStatus(data.get("status"));
        call.setType(data.get("type"));
        call.setSource(data.get("source"));
        call.setEmail(data.get("email"));
        String start = data.get("start");
        // The start field must be present and numeric; a missing or malformed value throws before
        // any ringing or busy check is made.
        Objects.requireNonNull(start);
        call.setStart(Long.parseLong(start));
        boolean isRinging = AppUtils.getBoolean(FirebaseMessagingService.this, "ringing", false);
        boolean isCallAnswered = AppUtils.getBoolean(FirebaseMessagingService.this, "answered", false);
        // While another call is ringing or answered, the new call is not shown. Instead "busy" is
        // written under call/<toId>/<chanId>/status in the database, where the caller's side can
        // read it.
        if (isRinging || isCallAnswered) {
            FirebaseDatabase
                    .getInstance()
                    .getReference()
                    .child("call")
                    .child(call.getToId())
                    .child(call.getChanId())
                    .child("status")
                    .setValue("busy");
        } else {
            // From API 26 on, a service started while the app may be in the background has to be
            // started with startForegroundService, and it must then call startForeground within a
            // short time; on older releases a plain startService is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(FirebaseMessagingService.this, CallService.class).setAction("INCOMING").putExtra("call", call).putExtra("userId", currentUserId));
            } else {
                startService(new Intent(FirebaseMessagingService.this, CallService.class).setAction("INCOMING").putExtra("call", call).putExtra("userId", currentUserId));
            }

        }
    }

    private void initNotificationUpdate(@NonNull RemoteMessage message) {
        String update = message.getData().get("version");
        // The versions are compared as floats. For example, an installed version of 2.0 and an
        // incoming 2.1 lead to a notification, while an incoming 2.0 or 1.9, or a missing version,
        // returns early; a version that is not a number throws NumberFormatException.
        float current = Float.parseFloat(getString(R.string.app_version));
        if (update == null || Float.parseFloat(update) <= current) {
            return;
        }
        // This service intent is only fired from the notification's update action; tapping the
        // notification body opens the splash screen instead.
        Intent serviceIntent = new Intent(this, MyUploadService.class).setAction("action_update_app").putExtra("update", update);


        Intent intentAction = new Intent(FirebaseMessagingService.this, SplashScreenActivity.class)
                .putExtra("update", update);
        // The request code APP_ALERT is shared with alerts, but an activity PendingIntent for a
        // different component does not match theirs, so the two do not overwrite each other.
        PendingIntent onClickPendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, APP_ALERT, intentAction, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Pressing the download action starts MyUploadService with the update action and the new
        // version number.
        PendingIntent pendingIntent = PendingIntent.getService(FirebaseMessagingService.this, APP_UPDATE, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String body = getString(R.string.new_update) + "\n" +
                getString(R.string.update_num) + " " + update;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "updateApp")
                .setSmallIcon(R.drawable.ic_cm)
                .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.red))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(onClickPendingIntent)
                .addAction(R.drawable.ic_file_download_white_24dp, getString(R.string.update), pendingIntent)

                .setOngoing(false)
                .setNumber(totalBadgeCount);
        try {
            builder.setSound(Uri.parse("android.resource://"
                    + this.getPackageName() + "/2131820548"));
        } catch (Exception e) {
            builder.setSound(soundUri);
            e.printStackTrace();
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            NotificationChannel channel = new NotificationChannel("updateApp", appUpdateChannel, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Using the fixed id APP_UPDATE keeps at most one update notification on screen.
        notificationManager.notify(APP_UPDATE, builder.build());
    }

    private void initLiveRadio(@NonNull RemoteMessage message) {

        // The host of the live radio always gets the notification. A listener only gets it when
        // they follow the radio and are not already viewing it; for radioId "r1" and user "u9" the
        // keys checked are "onliner1" and "liver1u9".
        boolean isHost = currentUserId.equals(message.getData().get("hostId"));
        if (isHost) {
            initNotificationLive(message, true);
        } else {
            String radioId = message.getData().get("radioId");
            String onlineKey = "online" + radioId;
            boolean isOnline = AppUtils.getBoolean(FirebaseMessagingService.this, onlineKey, false);
            String liveKey = "live" + radioId + currentUserId;
            boolean isListener = AppUtils.getBoolean(FirebaseMessagingService.this, liveKey, false);
            if (!isOnline && isListener) {
                initNotificationLive(message, false);
            }
        }
    }

    private void initNotificationLive(@NonNull RemoteMessage message, boolean isHost) {

        String radioId = message.getData().get("radioId");
        String radioName = message.getData().get("radioName");
        String radioImage = message.getData().get("radioImage");
        String radioStream = message.getData().get("radioStream");
        String banner = message.getData().get("banner");
        String hostName = message.getData().get("hostName");
        String body = message.getData().get("msg");
        // The msg field is placed into the live string resource as its format argument.
        body = getString(R.string.live, body);
        String key = "live" + radioId;
        // The live badge is raised only while its count is 0, so repeated live messages for one
        // radio add at most one to the badge until it is cleared.
        int keyBadgeCount = getTotalBadgeCount(key);
        if (keyBadgeCount == 0) {
            setBadgeCount(FirebaseMessagingService.this, 1, key);
        }
        // Each radio gets its own notification id when AppUtils.getNotificationId gives one. A result of
        // -1 falls back to LIVE_RADIO, shared by every such radio.
        int index = AppUtils.getNotificationId(key);
        if (index == -1) {
            index = LIVE_RADIO;
        }

        if (body.isEmpty()) {
            body = getString(R.string.is_live, hostName, radioName);
        }


        Intent intent = new Intent(FirebaseMessagingService.this, ChatRadioActivities.class)
                .putExtra("RadioId", radioId)
                .putExtra("fromNotification", true)
                .putExtra("RadioName", radioName)
                .putExtra("RadioImage", radioImage)
                .putExtra("RadioStream", radioStream)
                .putExtra("banner", banner)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, index,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));


        // The database path of this radio's live node and the notification id go to
        // MyUploadService, so the end-stream action knows which radio and which notification it
        // concerns.
        String dataPath = "Radio Stations/" + radioId + "/live";
        Intent actionIntent = new Intent(FirebaseMessagingService.this, MyUploadService.class)
                .setAction("action_delete_notification")
                .putExtra("dataPath", dataPath)
                .putExtra("id", index);
        // The request code is offset by 15 from the content intent's code, so the two
        // PendingIntents for one radio use different codes; with the fallback id 6 this is 21.
        PendingIntent onActionPendingIntent = PendingIntent.getService(FirebaseMessagingService.this,
                index + 15,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "liveRadio")
                .setSmallIcon(R.drawable.ic_cm)
                .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.colorPrimaryDark))
                .setContentTitle(radioName)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setNumber(totalBadgeCount);
        try {
            builder.setSound(Uri.parse("android.resource://"
                    + this.getPackageName() + "/2131820549"));
        } catch (Exception e) {
            builder.setSound(soundUri);
            e.printStackTrace();
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            NotificationChannel channel = new NotificationChannel("liveRadio", liveRadioChannel, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The host version overrides the text, stays ongoing, is not dismissed on tap and gains
        // the end-stream button. These changes are made before notify, so they are part of the
        // posted notification.
        if (isHost) {
            body = getString(R.string.you_are_live, radioName);
            builder.setContentText(body);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.addAction(R.drawable.ic_antenna_white_24dp, getString(R.string.end_live_stream), onActionPendingIntent);
        }
        // For a given radio the same id is reused, so each new live message replaces its earlier
        // notification.
        notificationManager.notify(index, builder.build());
    }

    /**
     * group chat
     */

    private void initGroupChat(@NonNull RemoteMessage message) {


        String groupId = message.getData().get("groupId");
        String receiverId = message.getData().get("receiverId");
        // A missing group or receiver id ends the handling, and so does a message the current user
        // sent.
        if (receiverId == null || groupId == null || currentUserId.equals(message.getData().get("senderId"))) {
            return;
        }
        // Preferences map group id plus receiver id to the user who should be notified. The
        // default "userId" makes the check below fail when no mapping is stored.
        String id = AppUtils.getString(FirebaseMessagingService.this, groupId + receiverId, "userId");

        if (id.equals(currentUserId)) {
            String onlineGroup = "online" + groupId;
            // While the "online" flag for this group is set, the message is not shown, since the
            // group screen is assumed to be open.
            boolean isOnline = AppUtils.getBoolean(FirebaseMessagingService.this, onlineGroup, false);
            if (!isOnline) {
                sendGroupNotification(groupId, message);
            }
        }
    }

    /**
     * send group notification
     *
     * @param groupId id of group 
     * @param message data received from group 
     */
    private void sendGroupNotification(@NonNull String groupId, @NonNull RemoteMessage message) {
        // A first message from a group creates its empty line list. For a known group whose badge
        // has dropped back to 0, the old lines are cleared so the inbox starts over.
        if (!messageKeyList.contains(groupId)) {
            messageKeyList.add(groupId);
            messageList.add(new ArrayList<>());
        } else {
            int keyBadgeCount = getTotalBadgeCount(groupId);
            if (keyBadgeCount == 0) {
                messageList.get(messageKeyList.indexOf(groupId)).clear();
            }
        }
        // The badge is raised before the builder reads totalBadgeCount, so the number shown on the
        // notification includes this message.
        setBadgeCount(FirebaseMessagingService.this, 1, groupId);
        // The index is looked up after any insert, so it points at this group's list whether or
        // not the group was new.
        int index = messageKeyList.indexOf(groupId);

        String groupName = message.getData().get("groupName");
        String groupIcon = message.getData().get("groupImage");
        String email = message.getData().get("groupEmail");
        String creatorId = message.getData().get("creatorId");
        String msgType = message.getData().get("messageType");
        String textMsg = "";
        String senderName = message.getData().get("senderName");

        assert msgType != null;
        GroupChat groupChat = new GroupChat();
        groupChat.setCreatorId(creatorId);
        groupChat.setEmail(email);
        groupChat.setGroupId(groupId);
        groupChat.setIcon(groupIcon);
        groupChat.setGroupName(groupName);

        // Builds one line per message type: a Text message "hi" from sender X becomes "X: hi", and
        // a Picture becomes "X: Picture". Any type not listed leaves textMsg empty, and that empty
        // line is still stored and shown.
        switch (msgType) {
            case "Text":
                textMsg = senderName + ": " + Html.fromHtml(message.getData().get("message"));
                break;
            case "Picture":
                textMsg = senderName + ": Picture";
                break;
            case "TextPicture":
                textMsg = senderName + ": (Picture) " + Html.fromHtml(message.getData().get("message"));
                break;
            case "Gif":
                textMsg = senderName + ": Gif";
                break;
            case "TextGif":
                textMsg = senderName + ": (Gif) " + Html.fromHtml(message.getData().get("message"));
                break;
            case "Audio":
                textMsg = senderName + ": Audio";
                break;
            case "TextVideo":
                textMsg = senderName + ": (Video) " + Html.fromHtml(message.getData().get("message"));
                break;
        }
        // Each group gets its own notification id when AppUtils.getNotificationId gives one. A result of
        // -1 falls back to GROUP_CHAT_ID, shared by every such group.
        int pId = AppUtils.getNotificationId(groupId);
        if (pId == -1) {
            pId = GROUP_CHAT_ID;
        }


        Intent intent = new Intent(FirebaseMessagingService.this, GroupChatActivity.class)
                .putExtra("GroupChat", groupChat)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, pId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "groupMessaging")
                .setSmallIcon(R.drawable.ic_cm)
                .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.colorPrimaryDark))
                .setContentTitle(groupName)
                .setContentText(textMsg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setGroup(groupId)
                .setOngoing(false)
                .setNumber(totalBadgeCount);
        try {
            builder.setSound(Uri.parse("android.resource://"
                    + this.getPackageName() + "/2131820548"));
        } catch (Exception e) {
            builder.setSound(soundUri);
            e.printStackTrace();
        }
        // The summary count is size plus one because the new line is added after it: with 2 stored
        // lines the summary says 3, matching the list once textMsg is appended. The lines are then
        // replayed in arrival order.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(groupName)
                .setSummaryText(getString(R.string.you_have) + " " + (messageList.get(index).size() + 1) + " " + getString(R.string.notifications));
        messageList.get(index).add(textMsg);
        for (int i = 0; i < messageList.get(index).size(); i++) {
            inboxStyle.addLine(messageList.get(index).get(i));
        }

        builder.setStyle(inboxStyle);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            NotificationChannel channel = new NotificationChannel("groupMessaging", groupMessagesChannel, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Reusing the group's id replaces the previous notification for that group with the
        // rebuilt inbox.
        notificationManager.notify(pId, builder.build());

    }

    /**
     * story comment
     */
    private void initStoryComment(@NonNull RemoteMessage message) {
        String userId = message.getData().get("userId");
        // Preferences map "Stories" plus the story owner's id to the user who should be told;
        // without a match, or with the default "userId", nothing happens.
        String id = AppUtils.getString(FirebaseMessagingService.this, "Stories" + userId, "userId");
        if (!id.equals(currentUserId)) {
            return;
        }
        String currentUserName = message.getData().get("cUserName");
        String userName = message.getData().get("userName");
        String msg = String.valueOf(Html.fromHtml(message.getData().get("message")));
        String storyId = message.getData().get("storyId");
        String userType = message.getData().get("userType");
        String senderId = message.getData().get("senderId");
        assert userType != null;
        // Each owner type has its own "viewing" flag, and a set flag suppresses the notification.
        // For Radio stories the owner's name is also used as the comment's display name. An
        // unknown userType is ignored.
        switch (userType) {
            case "User": {
                boolean isViewingStory = AppUtils.getBoolean(FirebaseMessagingService.this, "storyUserOnline", false);
                if (!isViewingStory) {
                    sendStoryCommentNotification(userName, msg, storyId, userId, senderId, currentUserName);
                }
                break;
            }
            case "GroupChat": {
                boolean isViewingStory = AppUtils.getBoolean(FirebaseMessagingService.this, "storyGroupOnline", false);
                if (!isViewingStory) {
                    sendStoryCommentNotification(userName, msg, storyId, userId, senderId, currentUserName);
                }
                break;
            }
            case "Radio": {
                boolean isViewingStory = AppUtils.getBoolean(FirebaseMessagingService.this, "storyRadioOnline", false);
                if (!isViewingStory) {
                    sendStoryCommentNotification(userName, msg, storyId, userId, senderId, userName);
                }
                break;
            }
        }
    }

    /**
     * send story comment notification
     *
     * @param userName name of receiver
     * @param msg      message received
     * @param storyId  id of story
     * @param userId   id of user
     * @param senderId id of sender
     * @param toName   name to show sender
     */

    private void sendStoryCommentNotification(String userName, String msg, @NonNull String storyId, String userId, String senderId, String toName) {
        // Comment lines are kept per story, but the badge key is shared by all stories, so a
        // story's old lines are cleared only when the badge for all stories together is back to 0.
        if (!messageKeyList.contains(storyId)) {
            messageKeyList.add(storyId);
            messageList.add(new ArrayList<>());
        } else {
            int keyBadgeCount = getTotalBadgeCount(String.valueOf(STORY_CHAT_ID));
            if (keyBadgeCount == 0) {
                messageList.get(messageKeyList.indexOf(storyId)).clear();
            }
        }
        // The badge is raised right away, before the story has been read, so it grows even when
        // the read finds no story and nothing is posted.
        setBadgeCount(FirebaseMessagingService.this, 1, String.valueOf(STORY_CHAT_ID));
        final int index = messageKeyList.indexOf(storyId);


        final Intent intent = new Intent(FirebaseMessagingService.this, ViewStoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("me", true);
        intent.putExtra("fromNotification", true);
        final String commentLine = toName + ": " + msg;
        String title = getString(R.string.story_title_notification, userName);
        // A one-time read of Stories/<userId>/<storyId>; the notification is only built in the
        // callback and only if the story exists. A cancelled read does nothing.
        FirebaseDatabase.getInstance()
                .getReference().child("Stories")
                .child(userId)
                .child(storyId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The callback runs asynchronously, outside the lock held in
                        // onMessageReceived, which is why the line list update below takes that
                        // lock itself.
                        if (dataSnapshot.exists()) {
                            Message story = dataSnapshot.getValue(Message.class);
                            ArrayList<Message> messages = new ArrayList<>();
                            messages.add(story);

                            User user = new User();
                            user.setUserId(senderId);
                            user.setName(userName);
                            intent.putExtra("userProfile", user);


                            // The story viewer gets a one-item list holding this story, with
                            // position 0 pointing at it.
                            intent.putExtra("story", story);
                            intent.putExtra("pos", 0);
                            intent.putParcelableArrayListExtra("totalStories", messages);
                            // The fixed request code and notification id STORY_CHAT_ID mean that
                            // only one story-comment notification is shown at a time; a comment on
                            // another story replaces it and its tap target.
                            PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, STORY_CHAT_ID,
                                    intent, PendingIntent.FLAG_UPDATE_CURRENT |
                                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                            NotificationCompat.Builder builder = new NotificationCompat.Builder(FirebaseMessagingService.this, "storyChannel")
                                    .setSmallIcon(R.drawable.ic_cm)
                                    .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.colorPrimaryDark))
                                    .setContentTitle(title)
                                    .setContentText(commentLine)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setGroupSummary(true)
                                    .setGroup(storyId)
                                    .setOngoing(false)
                                    .setNumber(totalBadgeCount);
                            try {
                                builder.setSound(Uri.parse("android.resource://"
                                        + FirebaseMessagingService.this.getPackageName() + "/2131820548"));
                            } catch (Exception e) {
                                builder.setSound(soundUri);
                                e.printStackTrace();
                            }
                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            // Taking the same class lock as onMessageReceived keeps this append
                            // and the count read from interleaving with other handlers that change
                            // messageList.
                            synchronized (FirebaseMessagingService.class) {
                            inboxStyle.setBigContentTitle(title)
                                    .setSummaryText(getString(R.string.you_have) + " " + (messageList.get(index).size() + 1) + " " + getString(R.string.notifications));
                            messageList.get(index).add(commentLine);
                            for (int i = 0; i < messageList.get(index).size(); i++) {
                                inboxStyle.addLine(messageList.get(index).get(i));
                            }
                            }

                            builder.setStyle(inboxStyle);


                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                                        .setCategory(Notification.CATEGORY_MESSAGE);
                                NotificationChannel channel = new NotificationChannel("storyChannel", storyChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                                notificationManager.createNotificationChannel(channel);
                            }
                            // The fixed id STORY_CHAT_ID means this replaces any story-comment
                            // notification already shown.
                            notificationManager.notify(STORY_CHAT_ID, builder.build());
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }

    /**
     * subscribe for private chat notifications
     */

    private void subscribeToPrivateChatNotifications(@NonNull RemoteMessage message) {
        // Three steps run in order. First friendId is written under
        // Users/<me>/Notifications/<friendId>. Only if that write succeeds is the device
        // subscribed to the topic friendId plus my id. Only if the subscription succeeds is that
        // same string saved in preferences, mapped to my id. initPrivateChat looks up exactly this
        // key (friendId plus receiverId), so a failure at any step leaves that friend's private
        // messages unmatched.
        final String friendId = message.getData().get("friendId");
        FirebaseDatabase.getInstance()
                .getReference().child("Users")
                .child(currentUserId)
                .child("Notifications")
                .child(friendId)
                .child("friendId").setValue(friendId).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                FirebaseMessaging.getInstance()
                        .subscribeToTopic(friendId + currentUserId)
                        .addOnSuccessListener(aVoid -> AppUtils.putString(FirebaseMessagingService.this, friendId + currentUserId, currentUserId));
            }
        });

    }

    /**
     * receiving new friend (friend request accepted)
     */
    private void initNewFriend(@NonNull RemoteMessage message) {
        String receiverId = message.getData().get("receiverId");
        // Preferences map "NewFriend" plus the receiver id to the user who should be told.
        String id = AppUtils.getString(FirebaseMessagingService.this, "NewFriend" + receiverId, "userId");
        if (id.equals(currentUserId)) {
            // The visible notification is skipped while the new-friend screen flag is set, but the
            // topic subscription below still happens for a matching user.
            boolean isOnLine = AppUtils.getBoolean(FirebaseMessagingService.this, "onlineNewFriend", false);
            if (!isOnLine) {
                sendNewFriendNotification(message);
            }
            subscribeToPrivateChatNotifications(message);

        }
    }

    private void initFriendRequest(@NonNull RemoteMessage message) {
        final String receiverId = message.getData().get("receiverId");
        // Here the stored value is looked up with the current user's id as key and is then
        // compared with the message's receiver id.
        boolean isOnLine = AppUtils.getBoolean(FirebaseMessagingService.this, "onlineRequestsFragment", false);
        String id = AppUtils.getString(FirebaseMessagingService.this, currentUserId, "userId");
        // The request is shown only when the requests screen is not open and the stored id matches
        // the receiver.
        if (!isOnLine && id.equals(receiverId)) {
            sendNotificationRequest(message);
        } else if (id.equals(receiverId)) {
            // When a request for this user is not shown, the request badge is still raised by one.
            setBadgeCount(FirebaseMessagingService.this, 1, String.valueOf(REQUEST_ID));
        }

    }

    /**
     * receiving message in private chat
     */
    private void initPrivateChat(@NonNull RemoteMessage message) {
        String friendId = message.getData().get("friendId");
        String receiverId = message.getData().get("receiverId");
        // A missing id ends the handling, and so does a friendId equal to the current user, which
        // marks the user's own message.
        if (friendId == null || receiverId == null || currentUserId.equals(friendId)) {
            return;
        }
        // For friend "f1" and receiver "u9" the key is "f1u9", the same string
        // subscribeToPrivateChatNotifications saves once the topic subscription succeeds.
        String keyId = friendId + receiverId;
        String id = AppUtils.getString(FirebaseMessagingService.this, keyId, "userId");
        if (id.equals(currentUserId)) {
            // An open chat with this friend, marked by "online" plus the friend id, suppresses the
            // notification.
            boolean isOnLine = AppUtils.getBoolean(FirebaseMessagingService.this, "online" + friendId, false);
            if (!isOnLine) {
                initNotificationPrivate(message, friendId);
            }

        }
    }

    /**
     * receiving message from public chat
     */
    private void initRadioChat(@NonNull RemoteMessage message) {
        String radioId = message.getData().get("RadioId");
        String senderId = message.getData().get("SenderId");
        // A missing radio id ends the handling, and so does the user's own message; a missing
        // SenderId never equals the user id, so it does not stop the notification.
        if (radioId == null || currentUserId.equals(senderId)) {
            return;
        }
        // Preferences map the radio id to the user who should be told.
        String id = AppUtils.getString(FirebaseMessagingService.this, radioId, "userId");

        if (id.equals(currentUserId)) {
            boolean isOnLine = AppUtils.getBoolean(FirebaseMessagingService.this, "online" + radioId, false);
            if (!isOnLine) {
                sendNotificationRadio(message, radioId);
            }
        }
    }

    /**
     * getMyMemoryState fills in this process's importance; the method returns true for the
     * FOREGROUND and VISIBLE levels.
     */
    private boolean foregrounded() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    /**
     * receiving message from public chat
     */
    private void sendNotificationRadio(@NonNull RemoteMessage message, @NonNull String radioId) {
        String radioName = message.getData().get("RadioName");
        String radioImage = message.getData().get("RadioImage");
        String radioUrl = message.getData().get("RadioStream");
        String tabPos = message.getData().get("TabPos");
        String msgTitle = message.getData().get("title");
        String msgBody = String.valueOf(Html.fromHtml(message.getData().get("body")));
        String clickAction = message.getData().get("click_action");
        // A song request replaces the body with a composed text built from the requester, the song
        // and the sender names.
        boolean isSongRequest = message.getData().containsKey("messageType") && "SongRequest".equals(message.getData().get("messageType"));
        if (isSongRequest) {
            String requesterName = message.getData().get("requesterName");
            String songName = message.getData().get("song");
            String senderName = message.getData().get("senderName");
            msgBody = requesterName + ",\n" + getString(R.string.song_playing)
                    + " \"" + songName + "\" " + getString(R.string.is_playing)
                    + " " + getString(R.string.thank_you) + "\n"
                    + getString(R.string.yours_truly) + "\n" + senderName;
        }
        // The radio's line list is created on its first message and cleared when its badge has
        // gone back to 0, the same pattern the group sender uses.
        if (!messageKeyList.contains(radioId)) {
            messageKeyList.add(radioId);
            messageList.add(new ArrayList<>());
        } else {
            int keyBadgeCount = getTotalBadgeCount(radioId);
            if (keyBadgeCount == 0) {
                messageList.get(messageKeyList.indexOf(radioId)).clear();
            }
        }
        setBadgeCount(FirebaseMessagingService.this, 1, radioId);
        int index = messageKeyList.indexOf(radioId);

        // Each radio gets its own notification id when AppUtils.getNotificationId gives one. A result of
        // -1 falls back to PUBLIC_CHAT_ID.
        int pId = AppUtils.getNotificationId(radioId);
        if (pId == -1) {
            pId = PUBLIC_CHAT_ID;
        }
        Intent intent;
        // Only the radio-activity click action opens the radio screen with its extras; any other
        // value, or none, opens the drawer.
        if ("app.zenteno.com.chatmurcianys_CHAT_RADIO_ACTIVITIES".equals(clickAction)) {
            intent = new Intent(FirebaseMessagingService.this, ChatRadioActivities.class);
            intent.putExtra("RadioId", radioId);
            intent.putExtra("RadioName", radioName);
            intent.putExtra("RadioImage", radioImage);
            intent.putExtra("RadioStream", radioUrl);
            intent.putExtra("TabPos", tabPos);
        } else {

            intent = new Intent(FirebaseMessagingService.this, DrawerActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, pId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // Unlike most other senders here, this builder does not call setOngoing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(FirebaseMessagingService.this, "radioChatChannel")
                .setSmallIcon(R.drawable.ic_cm)
                .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.colorPrimaryDark))
                .setContentTitle(msgTitle)
                .setContentText(msgBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setGroup(radioId)
                .setNumber(totalBadgeCount);

        try {
            builder.setSound(Uri.parse("android.resource://"
                    + this.getPackageName() + "/2131820545"));
        } catch (Exception e) {
            builder.setSound(soundUri);
            e.printStackTrace();
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(msgTitle)
                .setSummaryText(getString(R.string.you_have) + " " + (messageList.get(index).size() + 1) + " " + getString(R.string.notifications));
        messageList.get(index).add(msgBody);
        for (int i = 0; i < messageList.get(index).size(); i++) {
            inboxStyle.addLine(messageList.get(index).get(i));
        }

        builder.setStyle(inboxStyle);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            NotificationChannel notificationChannel =
                    new NotificationChannel("radioChatChannel", radioMessagesChannel,
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // With a radio-specific id each radio has its own notification; with the fallback
        // PUBLIC_CHAT_ID, radios without an id replace one another.
        notificationManager.notify(pId, builder.build());
    }

    /**
     * send friend request notification to user
     *
     * @param message data received
     */

    private void sendNotificationRequest(@NonNull RemoteMessage message) {
        String clickAction = message.getData().get("click_action");
        String senderName = message.getData().get("senderName");
        String msgBody = String.valueOf(Html.fromHtml(message.getData().get("message")));
        String profileUrl = message.getData().get("profileImage");
        String senderEmail = message.getData().get("email");
        String senderId = message.getData().get("senderId");
        String msgTitle = getString(R.string.friend_request);
        // An empty message, or the literal "undefined", falls back to the sender's name plus the
        // standard request text; otherwise the line is "name: message".
        String body = !msgBody.isEmpty() && !msgBody.equals("undefined") ?
                senderName + ": " + msgBody
                : senderName + " " + getString(R.string.friend_request_message);

        // Lines are kept per sender under "add" plus the sender id, but they are cleared against
        // the shared REQUEST_ID badge, so a sender's old lines go only once all request badges are
        // back to 0.
        if (!messageKeyList.contains("add" + senderId)) {
            messageKeyList.add("add" + senderId);
            messageList.add(new ArrayList<>());
        } else {
            int keyBadgeCount = getTotalBadgeCount(String.valueOf(REQUEST_ID));
            if (keyBadgeCount == 0) {
                messageList.get(messageKeyList.indexOf("add" + senderId)).clear();
            }
        }

        setBadgeCount(FirebaseMessagingService.this, 1, String.valueOf(REQUEST_ID));
        int index = messageKeyList.indexOf("add" + senderId);
        Intent intent;
        // With the fragment click action, the drawer opens on tab 3 with the sender's details;
        // otherwise the drawer opens with no extras.
        if ("FriendRequestFragment".equals(clickAction)) {
            intent = new Intent(FirebaseMessagingService.this, DrawerActivity.class);
            intent.putExtra("senderId", senderId);
            intent.putExtra("senderName", senderName);
            intent.putExtra("profileImage", profileUrl);
            intent.putExtra("email", senderEmail);
            intent.putExtra("tabPos", 3);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(FirebaseMessagingService.this, DrawerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The fixed REQUEST_ID serves as both request code and notification id, so a request from
        // a new sender replaces the visible notification and its tap extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, REQUEST_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(FirebaseMessagingService.this, "requestChannel")
                .setSmallIcon(R.drawable.ic_cm)
                .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.colorPrimaryDark))
                .setContentTitle(msgTitle)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setGroup(senderId)
                .setNumber(totalBadgeCount);
        try {
            builder.setSound(Uri.parse("android.resource://"
                    + this.getPackageName() + "/2131820551"));
        } catch (Exception e) {
            builder.setSound(soundUri);
            e.printStackTrace();
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // A singular or plural label is chosen from the count after this request: a sender's first
        // request shows 1 with the singular text, and their second shows 2 with the plural text.
        if (messageList.get(index).size() + 1 > 1) {
            inboxStyle.setBigContentTitle(msgTitle)
                    .setSummaryText(getString(R.string.you_have) + " " + (messageList.get(index).size() + 1) + " " + getString(R.string.friend_requests));
        } else {
            inboxStyle.setBigContentTitle(msgTitle)
                    .setSummaryText(getString(R.string.you_have) + " " + (messageList.get(index).size() + 1) + " " + getString(R.string.friend_request));
        }
        messageList.get(index).add(body);
        for (int i = 0; i < messageList.get(index).size(); i++) {
            inboxStyle.addLine(messageList.get(index).get(i));
        }

        builder.setStyle(inboxStyle);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            NotificationChannel mChannel = new NotificationChannel("requestChannel",
                    getString(R.string.friend_request), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(REQUEST_ID, builder.build());
    }

    /**
     * private chat notification
     */

    private void initNotificationPrivate(@NonNull RemoteMessage message, @NonNull String friendId) {
        String msgTitle = message.getData().get("title");
        String senderEmail = message.getData().get("friendEmail");
        String profileUrl = message.getData().get("friendImage");
        String clickAction = message.getData().get("click_action");
        String msgBody = String.valueOf(Html.fromHtml(message.getData().get("body")));
        // A non-empty "note" marks a call message. Codes 25, 26, 30 and 31, with or without a
        // leading @, are swapped for the voice call, video call, missed call and missed video call
        // strings, first match only. Unless the result contains a missed-call string, the message
        // is not shown, so of the call messages only missed calls get a notification.
        if (message.getData().containsKey("note")) {
            String note = message.getData().get("note");
            Objects.requireNonNull(note);
            if (!note.isEmpty()) {
                if (msgBody.contains("@")) {
                    msgBody = msgBody.replaceFirst("@25", getString(R.string.voice_call));
                    msgBody = msgBody.replaceFirst("@26", getString(R.string.video_call));
                    msgBody = msgBody.replaceFirst("@30", getString(R.string.missed_call));
                    msgBody = msgBody.replaceFirst("@31", getString(R.string.missed_video_call));
                } else {
                    msgBody = msgBody.replaceFirst("25", getString(R.string.voice_call));

                    msgBody = msgBody.replaceFirst("26", getString(R.string.video_call));

                    msgBody = msgBody.replaceFirst("30", getString(R.string.missed_call));
                    msgBody = msgBody.replaceFirst("31", getString(R.string.missed_video_call));

                }
                if (!msgBody.contains(getString(R.string.missed_call)) && !msgBody.contains(getString(R.string.missed_video_call))) {
                    return;
                }
            }
        }

        // History is kept under the friend id, the same key sendNewFriendNotification uses, so a
        // new-friend line and later chat lines from that friend share one list and one badge
        // entry.
        if (!messageKeyList.contains(friendId)) {
            messageKeyList.add(friendId);
            messageList.add(new ArrayList<>());
        } else {
            int keyBadgeCount = getTotalBadgeCount(friendId);
            if (keyBadgeCount == 0) {
                messageList.get(messageKeyList.indexOf(friendId)).clear();
            }
        }
        setBadgeCount(FirebaseMessagingService.this, 1, friendId);


        // Each friend gets their own notification id when AppUtils.getNotificationId gives one. A result
        // of -1 falls back to PRIVATE_CHAT_ID.
        int pId = AppUtils.getNotificationId(friendId);
        if (pId == -1) {
            pId = PRIVATE_CHAT_ID;
        }
        // Only the private-chat click action opens the chat itself, with the friend's details; any
        // other value opens the drawer.
        Intent intent;
        if ("app.zenteno.com.chatmurcianys_PRIVATE_CHAT_ACTIVITY".equals(clickAction)) {
            intent = new Intent(FirebaseMessagingService.this, PrivateChatActivity.class);
            intent.putExtra("friendID", friendId);
            intent.putExtra("friendName", msgTitle);
            intent.putExtra("lowCaseName", msgTitle.toLowerCase());
            intent.putExtra("friendImage", profileUrl);
            intent.putExtra("friendEmail", senderEmail);
            intent.putExtra("fromNotification", true);

        } else {
            intent = new Intent(FirebaseMessagingService.this, DrawerActivity.class);

        }
        // Only NEW_TASK is set here, while the other senders also add CLEAR_TOP.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, pId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(FirebaseMessagingService.this, "privateChatChannel")
                .setSmallIcon(R.drawable.ic_cm)
                .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.colorPrimaryDark))
                .setContentTitle(msgTitle)
                .setContentText(msgBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setGroup(friendId)

                .setOngoing(false)
                .setNumber(totalBadgeCount);
        try {
            builder.setSound(Uri.parse("android.resource://"
                    + this.getPackageName() + "/2131820548"));
            Log.d(TAG, "initNotificationPrivate: success");
        } catch (Exception e) {
            builder.setSound(soundUri);
            Log.d(TAG, "initNotificationPrivate: " + e.getMessage());
            e.printStackTrace();
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // The index is read after the insert at the top of the method, so it is valid for a friend
        // seen for the first time.
        int index = messageKeyList.indexOf(friendId);
        inboxStyle.setBigContentTitle(msgTitle)
                .setSummaryText(getString(R.string.you_have) + " " + (messageList.get(index).size() + 1) + " " + getString(R.string.notifications));
        messageList.get(index).add(msgBody);
        for (int i = 0; i < messageList.get(index).size(); i++) {
            inboxStyle.addLine(messageList.get(index).get(i));
        }

        builder.setStyle(inboxStyle);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            // Lights, blue light color, vibration and badge settings only take effect when the
            // channel is first created; later calls cannot change them for an existing channel.
            NotificationChannel mChannel = new NotificationChannel("privateChatChannel", privateChatChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(pId, builder.build());
    }

    /**
     * send new friend notification
     */

    private void sendNewFriendNotification(@NonNull RemoteMessage message) {

        String senderName = message.getData().get("friendName");
        String senderId = message.getData().get("friendId");
        String profileUrl = message.getData().get("profileImage");
        String senderEmail = message.getData().get("email");
        String msgTitle = getString(R.string.friend_request_accepted);
        // The friend's name appears both before and after the new-friend text.
        String body = senderName + " " + getString(R.string.new_friend_notification_message) + " " + senderName;
        String clickAction = message.getData().get("click_action");
        if (!messageKeyList.contains(senderId)) {
            messageKeyList.add(senderId);
            messageList.add(new ArrayList<>());
        } else {
            int keyBadgeCount = getTotalBadgeCount(senderId);
            if (keyBadgeCount == 0) {
                messageList.get(messageKeyList.indexOf(senderId)).clear();
            }
        }
        setBadgeCount(FirebaseMessagingService.this, 1, senderId);

        // An accepted request lowers the shared request badge by one, and only while that badge is
        // above 0, so it does not go negative.
        if (getTotalBadgeCount(String.valueOf(REQUEST_ID)) != 0) {
            setBadgeCount(FirebaseMessagingService.this, -1, String.valueOf(REQUEST_ID));
        }
        // The id comes from the friend id, as in initNotificationPrivate, so this notification and
        // later private-chat notifications from that friend share one id and replace each other.
        int pId = AppUtils.getNotificationId(senderId);
        if (pId == -1) {
            pId = PRIVATE_CHAT_ID;
        }
        Intent intent;
        if ("app.zenteno.com.chatmurcianys_PRIVATE_CHAT_ACTIVITY".equals(clickAction)) {
            intent = new Intent(FirebaseMessagingService.this, PrivateChatActivity.class);
            intent.putExtra("friendID", senderId);
            intent.putExtra("friendName", senderName);
            intent.putExtra("lowCaseName", senderName.toLowerCase());
            intent.putExtra("friendImage", profileUrl);
            intent.putExtra("friendEmail", senderEmail);
            intent.putExtra("fromNotification", true);

        } else {
            intent = new Intent(FirebaseMessagingService.this, DrawerActivity.class);

        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(FirebaseMessagingService.this, pId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(FirebaseMessagingService.this, "newFriendChannel")
                .setSmallIcon(R.drawable.ic_cm)
                .setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.colorPrimaryDark))
                .setContentTitle(msgTitle)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setGroup(senderId)
                .setNumber(totalBadgeCount);
        try {
            builder.setSound(Uri.parse("android.resource://"
                    + this.getPackageName() + "/2131820548"));
        } catch (Exception e) {
            builder.setSound(soundUri);
            e.printStackTrace();
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        int index = messageKeyList.indexOf(senderId);
        inboxStyle.setBigContentTitle(msgTitle)
                .setSummaryText(getString(R.string.you_have) + " " + (messageList.get(index).size() + 1) + " " + getString(R.string.notifications));
        messageList.get(index).add(body);
        for (int i = 0; i < messageList.get(index).size(); i++) {
            inboxStyle.addLine(messageList.get(index).get(i));
        }

        builder.setStyle(inboxStyle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            // This channel has its own id but the same display name as the private chat channel,
            // so the two appear under one name in system settings.
            NotificationChannel mChannel = new NotificationChannel("newFriendChannel", privateChatChannelName, NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(pId, builder.build());

    }
}
