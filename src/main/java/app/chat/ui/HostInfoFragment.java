/*
 * Collects the podcast host's e-mail and keeps the host activity's next action enabled only while
 * the trimmed text is a valid address. The layout is inflated once and reused, and a text watcher
 * revalidates on every edit.
 */
package app.chat.ui;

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

/**
 * Host e-mail step.
 * Tells the activity whether the entered e-mail is valid.
 */
public class HostInfoFragment extends Fragment {

    private View rootView;
    private Context context;

    private EditText emailField;
    private TextView emailError;
    private RegisterPodcastActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails with a ClassCastException unless the host is a RegisterPodcastActivity, which
        // every validation result is reported to.
        activity = (RegisterPodcastActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same cached view, so the typed
        // e-mail survives view recreation.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_pod_host_info, container, false);
        this.context = container.getContext();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first because the watcher attaches to emailField.
        bindViews();
        setupEmailWatcher();
    }

    private void bindViews() {
        emailField = rootView.findViewById(R.id.podHost_etEmail);
        emailError = rootView.findViewById(R.id.podHost_tvErrorEmail);
    }

    private void setupEmailWatcher() {
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                // Blank or whitespace-only input, such as "   ", disables next without running the
                // pattern.
                if (text.isEmpty()) {
                    activity.setNextEnabled(false);
                } else {
                    validateEmail(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void validateEmail(String email) {
        boolean valid = email.contains("@") && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        activity.setNextEnabled(valid);
    }

    /**
     * Requires onViewCreated to have run, since emailField is null before then.
     */
    public String getEmail() {
        return emailField.getText().toString().trim();
    }
}
