/*
 * Shows an editable name field, pre-filled from the "data" argument, and returns the trimmed name
 * when the host asks for it. onCreateView inflates the layout once and keeps the container's
 * context. onViewCreated then reads the arguments and binds the views. getTrimmedName uses those
 * views and that context, so it works only after the view has been created.
 */
package app.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;

public class BCastNameFragment extends Fragment {
    /**
     * Holds the "data" argument. It stays null when the key is absent, and the name field is then
     * left empty.
     */
    private String data;
    private Context context;
    private View rootView;
    private TextView errorView;
    private EditText nameInput;

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("data")) {
            this.data = arguments.getString("data");
        }
    }

    private void bindViews() {
        this.nameInput = this.rootView.findViewById(R.id.bCastName_etName);
        this.errorView = this.rootView.findViewById(R.id.bCastName_tvError);
        String value = this.data;
        if (value != null) {
            this.nameInput.setText(value);
        }
    }

    /**
     * Returns the trimmed text, or null when nothing but whitespace was typed: "  Team  " gives
     * "Team", while "   " gives null. The error view is hidden first, so an error from an earlier
     * call disappears once the name is valid. On null the error text is shown and the input
     * shakes.
     */
    public String getTrimmedName() {
        this.errorView.setVisibility(View.GONE);
        String name = this.nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            this.errorView.setText(this.context.getString(R.string.error_skd_name));
            this.errorView.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(this.context, R.anim.shake_left_right);
            this.nameInput.startAnimation(shake);
            name = null;
        }
        return name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call. A recreated view gets the same root, so text typed
        // earlier is still in the field.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bcast_name, container, false);
        }
        context = container.getContext();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments();
        bindViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
