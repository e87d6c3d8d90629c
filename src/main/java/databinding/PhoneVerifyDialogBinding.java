/*
 * Gives the phone verification dialog typed access to its title, code field and two buttons.
 * inflate inflates unattached, adds the root to the parent only when asked, and then bind casts
 * the root and resolves each child by id once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zenteno.com.chatmurcianys.R;

/**
 * View binding of res/layout/phone_verify_dialog.xml (what the Android build generates for a
 * layout): the root and the views PhoneVerifyDialog uses.
 */
public final class PhoneVerifyDialogBinding {

    private final LinearLayout rootView;

    public final TextView tvTitle;
    public final EditText etCode;
    public final Button btnAction;
    public final Button btnCancel;

    private PhoneVerifyDialogBinding(LinearLayout rootView, TextView tvTitle, EditText etCode,
                                     Button btnAction, Button btnCancel) {
        this.rootView = rootView;
        this.tvTitle = tvTitle;
        this.etCode = etCode;
        this.btnAction = btnAction;
        this.btnCancel = btnCancel;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static PhoneVerifyDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true the parent must be non-null, since addView is called on it;
        // inflating unattached keeps bind receiving the layout root rather than the parent.
        View root = inflater.inflate(R.layout.phone_verify_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PhoneVerifyDialogBinding bind(View rootView) {
        // A root that is not a LinearLayout throws ClassCastException here.
        return new PhoneVerifyDialogBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.tv_title),
                rootView.findViewById(R.id.et_code),
                rootView.findViewById(R.id.btn_action),
                rootView.findViewById(R.id.btn_cancel));
    }
}
