/*
 * Bottom-sheet dialog that lets the current user pick a reason and report another chat member in
 * the Firebase Realtime Database. onAttach keeps the context, onCreateView inflates the layout
 * once, and onViewCreated checks the ids, binds the views, builds three database references and
 * shows the reason list with its listeners. Continue runs submitReport, which writes a Report and
 * then hands off to ReportSaveListener, ReportedMarkListener and ReportedFlagListener in turn,
 * each write starting only after the previous one succeeds. Every path after a submit ends in
 * onReportSuccess or onReportFailed, which both hide the loader and dismiss, and the callback
 * hears only of success.
 */
package app.chat.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Report;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;

import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;

import java.util.ArrayList;
import java.util.Date;

public class ReportDialog extends BottomSheetDialogFragment {

    // Firebase
    DatabaseReference userMsgRef, reportedRef;
    private DatabaseReference reportRef;
    /**
     * Set by a constructor; when currentUserId is null it is looked up again, and msgKey gets a
     * default in initFirebaseRefs.
     */
    private String currentUserId, chatId, otherUserId, groupId, memberName, msgKey;
    private ChatMember member;
    private String targetPath;
    /**
     * Read by ReportedMarkListener, which sets the reported flag only when this is
     * "userMsgReport", the value given when it is null.
     */
    String reportNode;

    /**
     * Told only after every write succeeds; a failed write never reaches it.
     */
    private ActionCallback alert;

    // Views
    private View v, inLoader;
    private Context context;
    private Button btnClose, btnCancel, btnContinue;
    private LinearLayout llReason, llTime;
    private RadioGroup rgOptions, rgReasons;
    private EditText etReason;

    // Reason selection
    private ArrayList reasonPositions = new ArrayList();
    private ArrayList reasonButtonIds = new ArrayList();

    private AppCompatSpinner spTimes;
    private EditText etTime;
    private FirebaseDatabase db;

    /**
     * Fragment re-creation uses this constructor; such a dialog has no chat ids, so
     * resolveIdentity dismisses it.
     */
    public ReportDialog() {
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }


    // - - - - - - - - - - - -   M A I N   L O G I C   - - - - - - - -- - -

    private void resolveIdentity() {
        // Ensure IDs
        if (currentUserId == null) {
            // Falls back to the id from AppUtils and, when that is an empty string, to the
            // FirebaseAuth uid.
            currentUserId = AppUtils.getUserId(context);
            if (currentUserId.isEmpty()) {
                currentUserId = FirebaseAuth.getInstance().getUid();
            }
        }
        // Check some IDs are valid at least
        if (currentUserId == null || otherUserId == null || groupId == null || member == null || chatId == null || targetPath == null) {
            // memberName stays null, and onViewCreated checks that so no views are bound and no
            // reference is built.
            dismiss();
            return;
        }

        // The enum constant's name feeds the default msgKey.
        memberName = member.name();
    }

    /**
     * Switches the sheet to the reason step and only then wires the listeners, so no button acts
     * before this runs.
     */
    private void showReasonStep() {
        String title = context.getString(R.string.report);
        String info = context.getString(R.string.select_reason);
        rgOptions.setVisibility(View.GONE);
        llReason.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        tvInfo.setText(info);
        // Repeated runs append the same entries in the same order; indexOf returns the first
        // match, so lookups are unchanged.
        for (int i = 0; i < rgReasons.getChildCount(); i++) {
            reasonPositions.add(String.valueOf(i));
            reasonButtonIds.add(rgReasons.getChildAt(i).getId());
        }
        setListeners();
    }

    /**
     * Relies on currentUserId, chatId, otherUserId, targetPath and memberName, all checked by
     * resolveIdentity.
     */
    private void initFirebaseRefs() {
        db=FirebaseDatabase.getInstance();
        // For a member constant named M the default key is "reportMMsg".
        if(msgKey==null) msgKey="report"+memberName+"Msg";
        if (reportNode == null) { reportNode = "userMsgReport"; }

        // Path msgKey/chatId/currentUserId: a second report by the same user in the same chat
        // replaces the first, since setValue overwrites the location.
        reportRef= db.getReference()
                .child(msgKey)
                .child(chatId)
                .child(currentUserId);

        // Path reportNode/otherUserId/chatId, which receives the operation key built in
        // submitReport.
        userMsgRef = db.getReference()
                .child(reportNode)
                .child(otherUserId)
                .child(chatId);

        reportedRef = db.getReference()
                .child(targetPath)
                .child("reported");
        // Runs last because the listeners it sets can start submitReport, which needs these
        // references.
        showReasonStep();
    }

    /**
     * Close and cancel both just dismiss, continue submits, and checking a reason toggles the
     * free-text field.
     */
    private void setListeners() {
        // Set close listener
        btnClose.setOnClickListener(view -> onCloseClick(view));

        // Cancel and continue buttons + reasons checked listener
        btnCancel.setOnClickListener(view -> onCancelClick(view));
        btnContinue.setOnClickListener(view -> onContinueClick(view));
        rgReasons.setOnCheckedChangeListener((radioGroup, i) -> onReasonChecked(radioGroup, i));
    }

    private void submitReport() {
        // The loader shows first; each early return below hides it again.
        inLoader.setVisibility(View.VISIBLE);
        long time = new Date().getTime();
        Report report = new Report();
        report.setGroupId(groupId);
        report.setStart(time);
        // For example, time 5000 and msgKey "reportXMsg" give "5000:reportXMsg".
        String actReport = time + ":" + msgKey;   // key for the operation, built from time and msg key
        int id = rgReasons.getCheckedRadioButtonId();
        // The "other" button means a typed reason; bulk carries that choice on to onReportSuccess
        // for the toast text.
        boolean bulk = id == R.id.report_rbOther;
        String reason;
        if (bulk) {
            reason = etReason.getText() != null ? etReason.getText().toString() : null;
            // Blank or whitespace-only text writes nothing: the field shakes and an empty-field
            // toast appears.
            if (reason == null || reason.trim().isEmpty()) {
                inLoader.setVisibility(View.GONE);
                YoYo.with(Techniques.Shake).playOn(etReason);
                Toast.makeText(context, getString(R.string.error_empty), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // With nothing checked the id is -1, which the list never holds, so the user is asked
            // to pick a reason.
            int selectedIndex = reasonButtonIds.indexOf(id);
            if (selectedIndex < 0) {
                inLoader.setVisibility(View.GONE);
                Toast.makeText(context, getString(R.string.select_reason), Toast.LENGTH_SHORT).show();
                return;
            }
            // With the third button checked the reason is "2".
            reason = (String) reasonPositions.get(selectedIndex);
        }

        // The write below starts the chain, and ReportSaveListener carries actReport, report, bulk
        // and id to the later steps.
        report.setReason(reason);

        // save the report first
        reportRef
                .setValue(report)
                .addOnCompleteListener(new ReportSaveListener(this, actReport, report, bulk, id));
    }

    /**
     * Called by whichever listener finishes the chain. A preset reason is only a position, so the
     * toast uses the checked button's label, looked up by id.
     */
    final void onReportSuccess(Report report, boolean bulk, int id) {
        String reasonText = bulk ? report.getReason()
                : ((RadioButton) v.findViewById(id)).getText().toString();
        showSuccessToast(reasonText);
        // The callback gets an empty string and ReportType.REPORT.
        alert.onSuccess("", ReportType.REPORT);
        // Reuses the shared exit without the error toast to hide the loader and call dismiss().
        onReportFailed(false);
    }

    /**
     * Shared exit after a submit: the error toast shows only when error is true, then the loader
     * hides and the dialog closes.
     */
    final void onReportFailed(boolean error) {
        if (error)
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        inLoader.setVisibility(View.GONE);
        dismiss();
    }

    //===================== HELPERS =========================

    private void bindViews() {
        // Must run before initFirebaseRefs, whose showReasonStep uses these views.
        btnClose = v.findViewById(R.id.report_btnClose);
        inLoader = v.findViewById(R.id.report_inLoader);
        // Gives the loader overlay the please-wait message.
        TextView tv = inLoader.findViewById(R.id.alertLoader_tvMsg);
        tv.setText(context.getString(R.string.please_wait));
        btnCancel = v.findViewById(R.id.report_btnCancel);
        btnContinue = v.findViewById(R.id.report_btnContinue);
        tvTitle = v.findViewById(R.id.report_tvTitle);
        tvInfo = v.findViewById(R.id.report_tvInfo);
        rgOptions = v.findViewById(R.id.report_rgOptions);
        rgReasons = v.findViewById(R.id.report_rgReasons);
        etReason = v.findViewById(R.id.report_etReason);
        llReason = v.findViewById(R.id.report_llReason);
        llTime = v.findViewById(R.id.report_llTime);
        etTime = v.findViewById(R.id.report_etTime);
        spTimes = v.findViewById(R.id.report_spTimes);
    }

    /**
     * Inflates toast_info, fills its message with success_report formatted with the reason, and
     * shows it as a long toast at the bottom.
     */
    private void showSuccessToast(String reason) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_info, null);
        ImageView tvImg = layout.findViewById(R.id.tInfo_ivImg);
        TextView tvMsg = layout.findViewById(R.id.tInfo_tvMsg);
        String msg = context.getString(R.string.success_report, reason);
        tvMsg.setText(msg);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    //=================== LIFE-CYCLE =====================

    @Override
    public void onAttach(Context context_) {
        super.onAttach(context_);
        // Used for strings, toasts and the inflater.
        this.context = context_;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated only once; later calls return the same kept view.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_report_dialog, container, false);
        }
        // Replaces the attached context with the container's when a container is given.
        if (container != null) {
            this.context = container.getContext();
        }
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: ids first, stopping if the dialog was dismissed, then views, then
        // references.
        resolveIdentity();
        if (memberName == null) return;
        bindViews();
        initFirebaseRefs();
    }



    // End of main logic

    // Constructor

    public ReportDialog(String currentUserId, String chatId, String otherUserId,
                        String groupId, ChatMember memberOnline, String targetPath, ActionCallback listener) {
        // Leaves msgKey and reportNode null so initFirebaseRefs supplies the defaults.
        this.currentUserId = currentUserId;
        this.chatId = chatId;
        this.otherUserId = otherUserId;
        this.groupId = groupId;
        this.member = memberOnline;
        this.targetPath = targetPath;
        alert = listener;
    }

    public ReportDialog(String currentUserId, String chatId, String otherUserId,
                        String groupId, ChatMember memberOnline, String msgKey, String reportNode, String targetPath, ActionCallback listener) {
        // A null msgKey or reportNode passed here still gets the default.
        this.currentUserId = currentUserId;
        this.chatId = chatId;
        this.otherUserId = otherUserId;
        this.groupId = groupId;
        this.member = memberOnline;
        this.msgKey = msgKey;
        this.reportNode = reportNode;
        this.targetPath = targetPath;
        alert = listener;
    }

    /**
     * Bound in bindViews and filled in showReasonStep.
     */
    private TextView tvTitle, tvInfo;

    private void onCloseClick(View view){
        dismiss();
    }

    private void onCancelClick(View view){
        dismiss();
    }

    private void onContinueClick(View view){
        submitReport();
    }

    private void onReasonChecked(RadioGroup group,int checkedId){
        // The free-text field is visible only while "other" is checked.
        etReason.setVisibility((checkedId == R.id.report_rbOther)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a dialog that uses the default keys.
     */
    public static ReportDialog newInstance(String currentUserId, String chatId,
                                           String otherUserId, String groupId, ChatMember memberOnline,
                                           String targetPath,
                                           ActionCallback listener) {
        return new ReportDialog(currentUserId, chatId, otherUserId, groupId, memberOnline, targetPath, listener);
    }

    /**
     * Builds a dialog that writes under the given msgKey and reportNode.
     */
    public static ReportDialog newInstanceWithKeys(String currentUserId, String chatId,
                                                   String otherUserId, String groupId, ChatMember memberOnline,
                                                   String msgKey, String reportNode, String targetPath,
                                                   ActionCallback listener) {
        return new ReportDialog(currentUserId, chatId, otherUserId, groupId, memberOnline, msgKey, reportNode, targetPath, listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

}
