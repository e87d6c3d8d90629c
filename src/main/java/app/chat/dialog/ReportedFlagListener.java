package app.chat.dialog;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Final link: success is reported only when the reported flag write also succeeded.
 */
class ReportedFlagListener implements OnCompleteListener {
    ReportedMarkListener p;
    ReportedFlagListener(ReportedMarkListener p){this.p=p;}
    @Override public void onComplete(@NonNull Task task) {
        if(task.isSuccessful())
            p.p.report.onReportSuccess(p.p.r,p.p.bulk,p.p.id);
        else p.p.report.onReportFailed(true);
    }
}
