package app.zenteno.com.chatmurcianys.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.zenteno.com.chatmurcianys.R;

/**
 * Small ready-made dialogs: a progress dialog the caller dismisses, and a confirmation dialog that
 * reports which button was pressed.
 */
public class DialogUtils {

    public interface DialogActionListener2 {
        void onPositive();

        void onNegative();
    }

    /** Shows a spinner with a message and returns the dialog so the caller can dismiss it. */
    public static AlertDialog showProgressDialog(Context context, String message, boolean cancelable) {
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setCancelable(cancelable)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * A null button text takes the default label (OK / Cancel); a negative text of "-1" leaves the
     * dialog with the positive button only.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                String positive, String negative,
                                                DialogActionListener2 listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive != null ? positive : context.getString(R.string.OK),
                        (dialog, which) -> listener.onPositive());
        if (!"-1".equals(negative)) {
            builder.setNegativeButton(negative != null ? negative : context.getString(R.string.cancel),
                    (dialog, which) -> listener.onNegative());
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
