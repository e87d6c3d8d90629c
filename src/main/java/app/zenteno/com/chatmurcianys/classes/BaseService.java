package app.zenteno.com.chatmurcianys.classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.zenteno.com.chatmurcianys.R;

import java.util.Locale;

/**
 * Base of the background worker. It counts the tasks that are running, shows their progress in
 * one notification and stops the service when the last task has ended.
 */
public abstract class BaseService extends Service {

    private static final int PROGRESS_NOTIFICATION_ID = 11;
    private static final String PROGRESS_CHANNEL = "progressChannel";

    private int runningTasks = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // the progress notification's channel, made once for every notification below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(PROGRESS_CHANNEL,
                    getString(R.string.progress_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * A task starts. The first one puts the service in the foreground, as a start through
     * startForegroundService requires.
     */
    public synchronized void startWork() {
        runningTasks++;
        if (runningTasks == 1) {
            try {
                startForeground(PROGRESS_NOTIFICATION_ID,
                        buildProgress(getString(R.string.app_name), 0, 0, false).build());
            } catch (RuntimeException e) {
                // Refused while the app is in the background (Android 12 and later): the task
                // still runs as a plain started service.
                e.printStackTrace();
            }
        }
    }

    /**
     * A task has ended. With none left the progress notification is removed and the service
     * stops.
     */
    public synchronized void endWork() {
        if (runningTasks > 0) {
            runningTasks--;
        }
        if (runningTasks == 0) {
            stopService();
            stopSelf();
        }
    }

    public void taskCompleted() {
        endWork();
    }

    public void finishIfIdle() {
        endWork();
    }

    public void stopIfDone() {
        endWork();
    }

    /**
     * Shows the progress of the current transfer; a total of 0 shows it as indeterminate.
     */
    public void showProgress(String caption, long completed, long total) {
        notifyProgress(caption, completed, total, false);
    }

    public void showProgressNotification(String caption, long completed, long total) {
        showProgress(caption, completed, total);
    }

    public void updateProgress(String caption, long completed, long total) {
        showProgress(caption, completed, total);
    }

    /**
     * Same as showProgress, with the percentage written under the caption.
     */
    public void showPercentProgress(String caption, long completed, long total) {
        notifyProgress(caption, completed, total, true);
    }

    /**
     * Removes the progress notification of the job that has just finished.
     */
    public void stopService() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        NotificationManagerCompat.from(this).cancel(PROGRESS_NOTIFICATION_ID);
    }

    private void notifyProgress(String caption, long completed, long total, boolean showPercent) {
        NotificationManagerCompat.from(this).notify(PROGRESS_NOTIFICATION_ID,
                buildProgress(caption, completed, total, showPercent).build());
    }

    private NotificationCompat.Builder buildProgress(String caption, long completed, long total, boolean showPercent) {
        int percent = total > 0 ? (int) (100 * Math.min(completed, total) / total) : 0;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL)
                .setSmallIcon(R.drawable.ic_cm)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .setContentTitle(caption)
                .setProgress(100, percent, total <= 0)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(false);
        if (showPercent && total > 0) {
            builder.setSubText(String.format(Locale.getDefault(), "%d%%", percent));
        }
        return builder;
    }
}
