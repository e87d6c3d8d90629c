package app.chat.dialog;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Third link: runs after the operation key write completes and decides whether the flag write
 * follows.
 */
class ReportedMarkListener implements OnCompleteListener {
    ReportSaveListener p;
    ReportedMarkListener(ReportSaveListener p){this.p=p;}
    @Override public void onComplete(@NonNull Task task) {
        if(task.isSuccessful()) {
            // set reported=true only for the default report node
            boolean setReported = p.report.reportNode.equals("userMsgReport");
            if (setReported) {
                p.report.reportedRef
                        .setValue(true)
                        .addOnCompleteListener(new ReportedFlagListener(this));
            } else {
                p.report.onReportSuccess(p.r, p.bulk, p.id);
            }
        } else p.report.onReportFailed(true);
    }
}
