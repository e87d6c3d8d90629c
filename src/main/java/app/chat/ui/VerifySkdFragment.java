/*
 * Shows a read-only summary of a schedule entry, made of an icon, a name, a time and the days,
 * which the host fills through showDetails once the view is bound.
 */
package app.chat.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;

import com.bumptech.glide.Glide;

public class VerifySkdFragment extends Fragment {

    private View view;

    private Context context;

    private TextView daysView;

    private TextView nameView;

    private TextView timeView;

    private ImageView icon;

    public VerifySkdFragment() {
    }

    private void bindViews() {
        daysView = view.findViewById(R.id.verifySkd_tvDays);
        nameView = view.findViewById(R.id.verifySkd_tvName);
        timeView = view.findViewById(R.id.verifySkd_tvTime);
        icon = view.findViewById(R.id.verifySkd_ivIcon);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_verify_skd, container, false);
        }
        // context comes from container, so the fragment must be added into a parent view before
        // showDetails can use Glide.
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    /**
     * Call this only after onViewCreated, because that is where the views are bound. A non-null
     * iconUri is used instead of defaultIconUrl; Glide loads whichever is picked, crops it to a
     * circle and places it in icon. imgUrlFromFirebase is shown as the name text.
     */
    public void showDetails(String imgUrlFromFirebase, String startTime, String daysValue, Uri iconUri, String defaultIconUrl) {
        Object iconSource;
        if (iconUri != null) {
            iconSource = iconUri;
        } else {
            iconSource = defaultIconUrl;
        }
        Glide.with(context)
                .load(iconSource)
                .circleCrop()
                .into(icon);
        nameView.setText(imgUrlFromFirebase);
        timeView.setText(startTime);
        daysView.setText(daysValue);
    }
}
