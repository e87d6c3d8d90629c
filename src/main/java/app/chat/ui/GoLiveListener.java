/*
 * Success callback for the go-live request. It shows a confirmation toast and, under the condition
 * in its comment, starts MyUploadService with action "action_go_live". The radio id, name, image,
 * stream, banner and host name are copied from ChatRadioFragment2 into the intent.
 */
package app.chat.ui;

import android.content.Intent;
import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.android.gms.tasks.OnSuccessListener;

class GoLiveListener implements OnSuccessListener<Void> {
    private final ChatRadioFragment2 fragment;

    GoLiveListener(ChatRadioFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Toast.makeText(fragment.context, fragment.getString(R.string.success_notification_sent), Toast.LENGTH_SHORT).show();

        // The service shows the host's own live notification only when the host gets none from
        // the radio's "live" topic: the radio is neither a favourite nor subscribed to.
        if (
                !fragment.chatRadioActivities.isInFavorites()
                        && !fragment.chatRadioActivities.isReceivingNotifications()
        ) {
            // The extras are read from the fragment's fields when the success arrives, not when
            // the request was sent.
            fragment.chatRadioActivities.startService(
                    new Intent(fragment.context, MyUploadService.class)
                            .setAction("action_go_live")
                            .putExtra("radioId", fragment.radioID)
                            .putExtra("radioName", fragment.radioName)
                            .putExtra("radioImage", fragment.logoUrl)
                            .putExtra("radioStream", fragment.radioStream)
                            .putExtra("banner", fragment.radioBanner)
                            .putExtra("hostName", fragment.hostName)
            );
        }
    }
}
