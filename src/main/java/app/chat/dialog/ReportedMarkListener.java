/*
 * Third step, run after the operation key is written to userMsgRef. For the default node it writes
 * the reported flag and chains to ReportedFlagListener, for any other node it reports success at
 * once, and a failed key write ends with onReportFailed(true).
 */
package app.chat.dialog;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReportedMarkListener implements OnCompleteListener {
    ReportSaveListener saveListener;
    ReportedMarkListener(ReportSaveListener saveListener){this.saveListener=saveListener;}
    @Override public void onComplete(@NonNull Task task) {
        if(task.isSuccessful()) {
            // set reported=true only for the default report node
            boolean setReported = saveListener.dialog.reportNode.equals("userMsgReport");
            if (setReported) {
                saveListener.dialog.reportedRef
                        .setValue(true)
                        .addOnCompleteListener(new ReportedFlagListener(this));
            } else {
                saveListener.dialog.onReportSuccess(saveListener.report, saveListener.bulk, saveListener.id);
            }
        } else saveListener.dialog.onReportFailed(true);
    }
}
