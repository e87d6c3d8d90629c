/*
 * Shows a read-only summary of a schedule entry: its name, time, days and a round icon. The views
 * are looked up once the view is created. Callers fill them later through setInfo, which therefore
 * must not run before onViewCreated.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;

import com.bumptech.glide.Glide;

public class VerifySkdFragment extends Fragment {

    private static final String TAG = "VerifySkdFragment";

    private Context context;
    private TextView tvName;
    private TextView tvDays;
    private TextView tvTime;
    private ImageView ivIcon;
    private View view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if(view == null)
            view = inflater.inflate(R.layout.fragment_verify_skd, container, false);

        // Kept for the Glide request in setInfo.
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
    }

    private void initViews() {
        tvDays = view.findViewById(R.id.verifySkd_tvDays);
        tvName = view.findViewById(R.id.verifySkd_tvName);
        tvTime = view.findViewById(R.id.verifySkd_tvTime);
        ivIcon = view.findViewById(R.id.verifySkd_ivIcon);
    }

    public void setInfo(String name, String time, String days, Uri customPicture,
                        String url){
        // Loads the custom picture when one is given and otherwise the URL, cropped to a circle.
        // The casts to Object give both branches one type, so a single load overload is chosen.
        Glide.with(context)
                .load(customPicture == null ? (Object) url : (Object) customPicture)
                .circleCrop()
                .into(ivIcon);

        tvName.setText(name);
        tvTime.setText(time);
        tvDays.setText(days);
    }
}
