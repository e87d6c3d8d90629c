/*
 * Second step of the report chain, created by submitReport. A failed Report write ends the dialog
 * through onReportFailed(true), and a successful one writes key to userMsgRef and hands itself to
 * ReportedMarkListener.
 */
package app.chat.dialog;

import androidx.annotation.NonNull;

import app.zenteno.com.chatmurcianys.classes.Report;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * After the report is saved, stores the operation key under the report node.
 */
class ReportSaveListener implements OnCompleteListener {
    ReportDialog dialog;
    /**
     * Held only to pass along: the later listeners read report, bulk and id through this object.
     */
    String key; boolean bulk; int id; Report report;
    ReportSaveListener(ReportDialog parent, String key, Report report, boolean bulk, int id){
        dialog=parent; this.key=key; this.report=report; this.bulk=bulk; this.id=id;
    }
    @Override public void onComplete(@NonNull Task task) {
        if (task.isSuccessful()) {
            dialog.userMsgRef
                    .setValue(key)
                    .addOnCompleteListener(new ReportedMarkListener(this));
        } else dialog.onReportFailed(true);
    }
}
