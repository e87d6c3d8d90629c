/*
 * Holds the optional phone and website fields of the podcast registration; each getter returns the
 * trimmed text, or null when its field is blank.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;

public class PodcastOptionalFragment extends Fragment {

    private EditText phoneInput;
    private EditText websiteInput;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once and reused, so typed values survive view re-creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pod_optional, container, false);
        }
        return rootView;
    }

    private void findViews()
    {
        phoneInput = rootView.findViewById(R.id.podOp_etPhone);
        websiteInput = rootView.findViewById(R.id.podOp_etWeb);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews();
    }

    public String getPhone() {
        String phoneNumber = phoneInput.getText().toString().trim();
        // Whitespace-only input counts as blank: "  " gives null, while " 555 " gives "555".
        return phoneNumber.isEmpty() ? null : phoneNumber;
    }

    public String getWebsite() {
        String webpage = websiteInput.getText().toString().trim();
        return webpage.isEmpty() ? null : webpage;
    }
}
