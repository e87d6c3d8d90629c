package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.zenteno.com.chatmurcianys.R;

/**
 * Creates up front the notification channels that the app's notifications are posted to (the
 * message service, MyUploadService and CallService use these ids), so the user can see and set
 * them before the first notification arrives. Creating a channel that exists keeps the user's
 * settings.
 */
public class NotificationUtils {

    public static void setupChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        String[][] channels = {
                {"radioChatChannel", context.getString(R.string.radio_messages)},
                {"requestChannel", context.getString(R.string.friend_request)},
                {"privateChatChannel", context.getString(R.string.private_messages)},
                // new friends are shown under the private-messages name, as the message service does
                {"newFriendChannel", context.getString(R.string.private_messages)},
                {"storyChannel", context.getString(R.string.story_notifications)},
                {"groupMessaging", context.getString(R.string.group_messages)},
                {"appAlert", context.getString(R.string.app_messages)},
                {"updateApp", context.getString(R.string.app_update)},
                {"liveRadio", context.getString(R.string.live_radio)},
                {"CM_CALLER_CHANNEL_ID", context.getString(R.string.calling)},
                {"CM_ON_CALL_CHANNEL_ID", context.getString(R.string.ongoing_call)}
        };
        for (String[] channel : channels) {
            NotificationChannel notificationChannel = new NotificationChannel(channel[0], channel[1],
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(true);
            manager.createNotificationChannel(notificationChannel);
        }
    }
}
