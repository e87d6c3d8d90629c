/*
 * Task completion callback that, once its task finishes, whether it succeeded or not, starts
 * MyUploadService with the "action_reject" action. It passes the friend id along with the user id
 * and friend name, which it reads from the PrivateChatActivity at completion time.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.Context;
import android.content.Intent;

import app.zenteno.com.chatmurcianys.services.MyUploadService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class RejectUploadListener implements OnCompleteListener{
    final PrivateChatActivity chatActivity;
    final Context context;
    final String friendId;

    RejectUploadListener(PrivateChatActivity activity, Context context, String friendId) {
        this.chatActivity = activity;
        this.context = context;
        this.friendId = friendId;
    }

    @Override
    public void onComplete(Task task) {
        chatActivity.startService(new Intent(context, MyUploadService.class).putExtra("userId",
                chatActivity.userId).putExtra("friendID", friendId)
                .putExtra("friendName", chatActivity.friendName).setAction("action_reject"));
    }
}
