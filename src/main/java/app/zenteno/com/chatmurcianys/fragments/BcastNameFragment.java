/*
 * Shows one name field and lets its host read back a checked name. A value under the "data"
 * argument fills the field, which allows returning to earlier input. getVerifiedName trims the
 * text. When the text is empty it shows an error, shakes the field and returns null; otherwise it
 * returns the trimmed text. It uses the views and context set in onCreateView and onViewCreated,
 * so it should be called only after those have run.
 */
package app.zenteno.com.chatmurcianys.fragments;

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

public class BcastNameFragment extends Fragment {

    private String name;
    private Context context;
    private View view;
    private EditText etName;
    private TextView tvError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and returned again on later calls, so the same widget
        // instances are reused.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_bcast_name, container, false);
        }
        context = container.getContext();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getExtras();
        initViews();
    }

    private void getExtras() {

        if(getArguments() != null) {
            if(getArguments().containsKey("data")) {
                name = getArguments().getString("data");
            }
        }
    }

    private void initViews() {
        // Widgets are looked up in the cached view, which is the same one onViewCreated receives.
        etName = view.findViewById(R.id.bCastName_etName);
        tvError = view.findViewById(R.id.bCastName_tvError);

        //In case we have filled the info before
        if(name != null) {
            etName.setText(name);
        }
    }

    public String getVerifiedName() {

        // Hide any earlier error first so that a now-valid name leaves no message on screen.
        tvError.setVisibility(View.GONE);
        String etString = etName.getText().toString().trim();

        //Error
        if(etString.isEmpty()) {
            tvError.setText(context.getString(R.string.error_skd_name));
            tvError.setVisibility(View.VISIBLE);

            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
            etName.startAnimation(shake);

            // Null tells the caller the input was rejected; the message and the shake are already
            // shown.
            return null;
        }

        return etString;
    }
}
