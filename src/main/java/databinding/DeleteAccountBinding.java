/*
 * Wraps an inflated delete-account layout so callers reach its four child views through fields
 * instead of repeated lookups. Both inflate methods inflate without attaching, add the root to the
 * parent only when asked, then hand the root to bind, which casts it and resolves each child by id
 * once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.zenteno.com.chatmurcianys.R;

/**
 * View binding of res/layout/delete_account.xml (what the Android build generates for a layout):
 * the root and the views DeleteAccountActivity uses.
 */
public final class DeleteAccountBinding {

    private final LinearLayout rootView;

    public final ImageView profileImage;
    public final TextView statusText;
    public final Button cancelButton;
    public final Button deleteButton;

    private DeleteAccountBinding(LinearLayout rootView, ImageView profileImage, TextView statusText,
                                 Button cancelButton, Button deleteButton) {
        this.rootView = rootView;
        this.profileImage = profileImage;
        this.statusText = statusText;
        this.cancelButton = cancelButton;
        this.deleteButton = deleteButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the inflated root gets no layout params from a parent.
     */
    public static DeleteAccountBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DeleteAccountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and adding afterwards keeps bind receiving the layout root rather
        // than the parent; with attachToParent true the parent must be non-null.
        View root = inflater.inflate(R.layout.delete_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A root that is not a LinearLayout throws ClassCastException, and an absent id leaves that
     * field null.
     */
    public static DeleteAccountBinding bind(View rootView) {
        return new DeleteAccountBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.profile_image),
                rootView.findViewById(R.id.status_text),
                rootView.findViewById(R.id.cancel_button),
                rootView.findViewById(R.id.delete_button));
    }
}
