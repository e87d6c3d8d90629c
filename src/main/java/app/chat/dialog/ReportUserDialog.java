package app.chat.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Report;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;
import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;

import java.util.Date;

/**
 * BottomSheetDialogFragment que permite aplicar a un usuario una sanción
 * ({@link ReportType#SILENCE}, {@link ReportType#BAN}, {@link ReportType#REPORT} o bloqueo)
 * sobre un elemento concreto.
 *
 * <p>Construido con {@link #newInstance(String, String, String, String, ReportType, ActionCallback)},
 * muestra opciones distintas en función del tipo de sanción y valida la entrada antes de
 * persistirla en la rama de Firebase con el nombre del tipo en minúsculas.
 */
public class ReportUserDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /** Callback notificado tras aplicar la sanción (resultado vacío y tipo de sanción). */
    private ActionCallback onActionClick;
    /** Vista raíz del diálogo y contenedor de toda la jerarquía de controles. */
    private View llMain;
    /** Referencia al nodo de Firebase en el que se escribe la sanción. */
    private com.google.firebase.database.DatabaseReference reportsRef;
    /** Tipo de sanción que el diálogo está aplicando. */
    private ReportType reportType;
    /** Contexto para acceder a recursos y mostrar Toasts. */
    private Context context;
    /** Vista de carga superpuesta mientras se persiste la sanción. */
    private View inLoader;
    private Button btnClose, btnCancel, btnContinue;
    private LinearLayout llReason,llTime;
    private EditText etReason,etTime;
    private RadioGroup rgOptions,rgReasons;
    private TextView tvTitle,tvInfo;
    private AppCompatSpinner spTimes;
    private FirebaseDatabase databaseReference;
    /** UID del usuario autor de la sanción. */
    private String byUid;
    /** UID del usuario sancionado. */
    private String toUid;
    /** Id del elemento donde se aplica la sanción. */
    private String idElement;
    /** Clave de la rama principal de reportes elegida según {@link #reportType}. */
    private String reports;
    /** Nombre del usuario sobre el que recae la sanción. */
    private String name;

    /**
     * Constructor mínimo requerido por el framework de fragmentos.
     */
    public ReportUserDialog() {
    }

    /**
     * Constructor usado por {@link #newInstance}; captura los datos pasados desde el padre.
     *
     * @param userId          UID del usuario autor de la sanción.
     * @param uid             UID del usuario sancionado.
     * @param name            nombre del usuario sobre el que recae la sanción.
     * @param idElement       id del elemento donde se aplica.
     * @param reportType      tipo de sanción.
     * @param actionCallback  callback tras aplicar la sanción.
     */
    public ReportUserDialog(String userId, String uid, String name, String idElement, ReportType reportType, ActionCallback actionCallback) {
        // Arguments are kept only in fields, not in a Bundle. An instance built by the no-argument
        // constructor starts with them all null, and only byUid has a fallback, in validateData.
        this.byUid = userId;
        this.toUid = uid;
        this.name = name;
        this.idElement = idElement;
        this.reportType = reportType;
        this.onActionClick = actionCallback;
    }

    /**
     * Factory method para construir la instancia con los parámetros de la sanción.
     *
     * @param userId          UID del usuario autor de la sanción.
     * @param uid             UID del usuario sancionado.
     * @param name            nombre del usuario sobre el que recae la sanción.
     * @param idElement       id del elemento donde se aplica.
     * @param reportType      tipo de sanción.
     * @param actionCallback  callback tras aplicar la sanción.
     * @return una instancia lista para mostrarse.
     */
    public static ReportUserDialog newInstance(String userId, String uid, String name, String idElement, ReportType reportType, ActionCallback actionCallback) {
        return new ReportUserDialog(userId, uid, name, idElement, reportType, actionCallback);
    }

    /**
     * Crea la vista raíz, tolerando re-atachos del fragmento.
     *
     * @return la vista raíz del diálogo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only on the first call; onDestroyView keeps llMain, so later calls return the
        // same root and child views.
        if (llMain == null)
            llMain = inflater.inflate(R.layout.fragment_report_dialog, container, false);
        if (container != null)
            this.context = container.getContext();
        return llMain;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // validateData must run first: it fills byUid and sets reports, which getName uses to
        // build reportsRef. findView must come before getName, which calls configureView at once
        // when a name was passed.
        validateData();
        if (reports == null)
            return;
        findView();
        getName();
    }

    /**
     * Verifica que los campos obligatorios (UIDs y tipo) hayan llegado al diálogo y,
     * en caso contrario, lo cierra. También determina la rama de reportes en
     * función del tipo.
     */
    private void validateData() {
        /* Si no llega el byUid, recuperarlo de la caché (o, como último recurso, de FirebaseAuth). */
        if (byUid == null) {
            byUid = AppUtils.getUserId(context);
            // An empty cached id falls back to the id read from FirebaseAuth.
            if (byUid.isEmpty()) {
                byUid = FirebaseAuth.getInstance().getUid();
            }
        }
        /* Sin estos cuatro campos no se puede escribir la sanción y se cierra el diálogo. */
        if (byUid == null || toUid == null || idElement == null || reportType == null) {
            dismiss();
            return;
        }
        // The branch key is the enum name in lower case. For example, BAN gives "ban", so renaming
        // an enum constant changes the branch reports are written to.
        reports = reportType.name().toLowerCase();
    }

    private void findView() {
        btnClose = llMain.findViewById(R.id.report_btnClose);
        inLoader = llMain.findViewById(R.id.report_inLoader);
        TextView tvMsg = inLoader.findViewById(R.id.alertLoader_tvMsg);
        tvMsg.setText(context.getString(R.string.please_wait));
        btnCancel = llMain.findViewById(R.id.report_btnCancel);
        btnContinue = llMain.findViewById(R.id.report_btnContinue);
        tvTitle = llMain.findViewById(R.id.report_tvTitle);
        tvInfo = llMain.findViewById(R.id.report_tvInfo);
        rgOptions = llMain.findViewById(R.id.report_rgOptions);
        rgReasons = llMain.findViewById(R.id.report_rgReasons);
        etReason = llMain.findViewById(R.id.report_etReason);
        llReason = llMain.findViewById(R.id.report_llReason);
        llTime = llMain.findViewById(R.id.report_llTime);
        etTime = llMain.findViewById(R.id.report_etTime);
        spTimes = llMain.findViewById(R.id.report_spTimes);
    }

    private void getName() {
        databaseReference = FirebaseDatabase.getInstance();
        // Reports are stored per element and per sanctioned user, e.g. ban/<idElement>/<toUid>.
        reportsRef = databaseReference.getReference().child(reports).child(idElement).child(toUid);
        // Without a name, the view is configured only after the name arrives. Until then no button
        // has a listener, because setListeners runs from configureView.
        if (name == null) {
            databaseReference.getReference().child("Users").child(toUid).child("info").child("name")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                name = dataSnapshot.getValue(String.class);
                                configureView();
                            } else {
                                // When the name lookup yields nothing, an error toast is shown and
                                // configureView never runs.
                                Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                                dismiss();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            /* Sin nombre no se puede configurar la vista; avisa y cierra. */
                            Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    });
        } else {
            configureView();
        }
    }

    private void configureView() {
        String sTitle, sInfo;
        switch (reportType) {
            case SILENCE:
                sTitle = context.getString(R.string.silence);
                sInfo = context.getString(R.string.silence_desc, name);
                break;
            case BAN:
                sTitle = context.getString(R.string.ban);
                sInfo = context.getString(R.string.ban_desc, name);
                break;
            case REPORT:
                sTitle = context.getString(R.string.report);
                sInfo = context.getString(R.string.report_desc, name);
                // A report replaces the duration options with the reason panel. The default case,
                // block, hides the options and shows no reason panel.
                rgOptions.setVisibility(View.GONE);
                llReason.setVisibility(View.VISIBLE);
                break;
            default:
                sTitle = context.getString(R.string.block);
                sInfo = context.getString(R.string.block_message, name);
                rgOptions.setVisibility(View.GONE);
                break;
        }
        tvTitle.setText(sTitle);
        tvInfo.setText(sInfo);
        setListeners();
    }

    private void setListeners() {
        btnClose.setOnClickListener(this::onCloseClick);
        btnCancel.setOnClickListener(this::onCancelClick);
        btnContinue.setOnClickListener(this::onContinueClick);
        // Only one radio group gets a listener: durations for sanctions, reasons for reports.
        if (reportType != ReportType.REPORT) {
            rgOptions.setOnCheckedChangeListener(this::onOptionChanged);
        } else {
            rgReasons.setOnCheckedChangeListener(this::onReasonChanged);
        }
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onOptionChanged(RadioGroup radioGroup, int i) {
        // Only the select-time option shows the time entry; every other choice hides it.
        if (i == R.id.report_rbSelectTime)
            llTime.setVisibility(View.VISIBLE);
        else
            llTime.setVisibility(View.GONE);
    }

    private void onReasonChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.report_rbOther) {
            etReason.setVisibility(View.VISIBLE);
        } else {
            etReason.setVisibility(View.GONE);
        }
    }

    private void onContinueClick(View view) {
        Report report;
        long currentDate;
        String reason;
        inLoader.setVisibility(View.VISIBLE);
        /* Timestamp del momento en que se aplica la sanción (inicio del periodo). */
        currentDate = new Date().getTime();
        report = new Report();
        report.setByUid(byUid);
        report.setStart(currentDate);
        /* Para los tipos de sanción (no “reportar”) se calcula el fin salvo que sea permanente. */
        if (reportType != ReportType.REPORT) {
            /* Con plazo permanente no se calcula end. */
            if (rgOptions.getCheckedRadioButtonId() != R.id.report_rbForever) {
                String minutes;
                long lTimeMinutes, newDate, minuteInMillis, dayInMillis, monthInMillis, yearInMillis, hourInMillis, weekInMillis;
                // The number typed is a count of the unit chosen in the spinner, not always
                // minutes.
                minutes = etTime.getText() != null ? etTime.getText().toString() : null;
                /* Sin tiempo no se puede programar el desbloqueo; avisa y no continúa. */
                if (minutes == null || minutes.isEmpty()) {
                    inLoader.setVisibility(View.GONE);
                    YoYo.with(Techniques.Shake).playOn(etTime);
                    Toast.makeText(context, getString(R.string.error_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The products below aren't range-checked. A count large enough to push the result
                // past Long.MAX_VALUE, about 292 million years, wraps around.
                try {
                    lTimeMinutes = Long.parseLong(minutes);
                } catch (NumberFormatException e) {
                    inLoader.setVisibility(View.GONE);
                    YoYo.with(Techniques.Shake).playOn(etTime);
                    Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // 60,000 ms. This int product fits, and the longer units are computed in long.
                minuteInMillis = (1000 * 60);
                hourInMillis = minuteInMillis * 60;
                dayInMillis = hourInMillis * 24;
                weekInMillis = dayInMillis * 7;
                /* Mes medio de 30,436875 días y año de 365,25 días. */
                monthInMillis = 2629746000L;
                yearInMillis = 31557600000L;
                int option = spTimes.getSelectedItemPosition();
                // Spinner positions are 0 minutes, 1 hours, 2 days, 3 weeks, 4 months, and any
                // other value years. For example, "3" at position 2 gives 3 × 86,400,000 =
                // 259,200,000 ms added to the start.
                switch (option) {
                    case 0:
                        newDate = lTimeMinutes * minuteInMillis;
                        break;
                    case 1:
                        newDate = lTimeMinutes * hourInMillis;
                        break;
                    case 2:
                        newDate = lTimeMinutes * dayInMillis;
                        break;
                    case 3:
                        newDate = lTimeMinutes * weekInMillis;
                        break;
                    case 4:
                        newDate = lTimeMinutes * monthInMillis;
                        break;
                    default:
                        newDate = lTimeMinutes * yearInMillis;
                        break;
                }
                /* Timestamp de finalización = inicio + duración elegida. */
                currentDate += newDate;
                report.setEnd(currentDate);
            }
        } else {
            /* Para un reporte genérico, la causa se codifica según la opción. */
            int checkedId = rgReasons.getCheckedRadioButtonId();
            // Reasons are stored as codes: rbR1 gives "0", rbR2 gives "1", and Other gives the
            // trimmed text. With nothing checked the reason is null and the report is still
            // written.
            if (checkedId == R.id.report_rbR1) {
                reason = "0";
            } else if (checkedId == R.id.report_rbR2) {
                reason = "1";
            } else if (checkedId == R.id.report_rbOther) {
                reason = etReason.getText() != null ? etReason.getText().toString().trim() : null;
                /* Sin descripción de la causa el reporte no es válido. */
                if (reason == null || reason.isEmpty()) {
                    inLoader.setVisibility(View.GONE);
                    YoYo.with(Techniques.Shake).playOn(etReason);
                    Toast.makeText(context, getString(R.string.error_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                reason = null;
            }
            report.setReason(reason);
        }
        /* Escribe la sanción en la rama de reportes elegida ({@link #reports}). */
        reportsRef.setValue(report).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // On success the callback receives an empty string and the type; on failure only
                // the error toast shows. Both paths hide the loader afterwards.
                if (task.isSuccessful()) {
                    Toast.makeText(context, context.getString(R.string.information_updated), Toast.LENGTH_SHORT).show();
                    onActionClick.onSuccess("", reportType);
                } else {
                    Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                inLoader.setVisibility(View.GONE);
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        /* llMain se conserva para reutilizarla en re-atachos. */
    }
}
