/*
 * Completion handler for a radio-creation task in MyUploadService. Whatever the outcome, it makes
 * the same three service calls in a fixed order.
 */
package app.zenteno.com.chatmurcianys.services;

import android.widget.Toast;

import app.zenteno.com.chatmurcianys.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion callback for radio creation. It shows the created toast on success, then broadcasts status and
 * ends the service work.
 */
class CreateRadioCompleteListener implements OnCompleteListener {
    private final app.zenteno.com.chatmurcianys.services.MyUploadService service;
    private final String radioName;

    CreateRadioCompleteListener(MyUploadService service, String radioName) {
        this.service = service;
        this.radioName = radioName;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            // Uses the service as the Toast context. The text is the radio name, one space, then
            // the localized string, so a radio named "Jazz" shows "Jazz " followed by that string.
            Toast.makeText(this.service, this.radioName + " " +
                    this.service.getString(R.string.created_effectively), Toast.LENGTH_LONG).show();
        }

        // Passes task.isSuccessful() straight through, so failures are broadcast as false.
        // finishWork(null, null) and taskCompleted then close the service task in that order.
        this.service.broadcastUploadStatus(task.isSuccessful());
        this.service.finishWork(null, null);
        this.service.taskCompleted();
    }
}
