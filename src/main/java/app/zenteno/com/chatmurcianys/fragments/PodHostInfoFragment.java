/*
 * Collects the host's email during podcast registration and keeps RegisterPodcastActivity's
 * continue control in step with whether the typed text is a valid address. Each text change is
 * trimmed. Blank text disables continue, and anything else goes through validateEmail.
 * getHostEmail gives the trimmed text back to the activity.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.RegisterPodcastActivity;

public class PodHostInfoFragment extends Fragment {

    private View view;
    private Context context;
    private EditText etEmail;
    private TextView tvErrorEmail;

    private RegisterPodcastActivity registerPodcastActivity;

    public PodHostInfoFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused, so etEmail stays bound to the same widget.
        if(view == null) view = inflater.inflate(R.layout.fragment_pod_host_info, container, false);
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
        initListeners();
    }

    private void initListeners() {
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.toString().trim().isEmpty()) {
                    registerPodcastActivity.toggleContinue(false);
                } else {
                    validateEmail(charSequence.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void validateEmail(String email) {
        boolean isValidEmail = email.contains("@") && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        registerPodcastActivity.toggleContinue(isValidEmail);
    }

    private void initViews() {
        etEmail = view.findViewById(R.id.podHost_etEmail);
        tvErrorEmail = view.findViewById(R.id.podHost_tvErrorEmail);
    }

    /**
     * Not validated here. It needs the view to exist, because etEmail is bound in initViews.
     */
    public String getHostEmail() {
        return etEmail.getText().toString().trim();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host must be a RegisterPodcastActivity, otherwise the cast throws.
        registerPodcastActivity = (RegisterPodcastActivity) context;
    }
}
