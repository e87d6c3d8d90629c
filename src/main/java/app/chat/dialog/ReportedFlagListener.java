/*
 * Last step of the chain, reached only when the reported flag is being written. Success calls
 * onReportSuccess with the report, bulk flag and radio id reached through markListener's
 * ReportSaveListener, and failure calls onReportFailed(true).
 */
package app.chat.dialog;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ReportedFlagListener implements OnCompleteListener {
    ReportedMarkListener markListener;
    ReportedFlagListener(ReportedMarkListener markListener){this.markListener=markListener;}
    @Override public void onComplete(@NonNull Task task) {
        if(task.isSuccessful())
            markListener.saveListener.dialog.onReportSuccess(markListener.saveListener.report,markListener.saveListener.bulk,markListener.saveListener.id);
        else markListener.saveListener.dialog.onReportFailed(true);
    }
}
