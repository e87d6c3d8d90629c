package app.chat.ui;

import android.content.Intent;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Success handler: it confirms the notification was sent, then asks MyUploadService to go live
 * with the fragment's radio details.
 */
class GoLiveListener implements OnSuccessListener<Void> {
    private final ChatRadioFragment2 fragment;

    GoLiveListener(ChatRadioFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Toast.makeText(fragment.context, fragment.getString(R.string.success_notification_sent), Toast.LENGTH_SHORT).show();

        // The service is started only when the activity reports neither an upload nor a live
        // session. A success that arrives while already uploading or live sends no second go-live
        // request.
        if (
                !fragment.activity.isUploading()
                        && !fragment.activity.isLive()
        ) {
            fragment.activity.startService(
                    new Intent(fragment.context, MyUploadService.class)
                            .setAction("action_go_live")
                            .putExtra("radioId", fragment.radioId)
                            .putExtra("radioName", fragment.radioName)
                            .putExtra("radioImage", fragment.radioImage)
                            .putExtra("radioStream", fragment.streamUrl)
                            .putExtra("banner", fragment.banner)
                            .putExtra("hostName", fragment.hostName)
            );
        }
    }
}
