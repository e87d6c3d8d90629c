/*
 * Read-only screen that shows each field of a Podcast. onViewCreated only binds the views, and the
 * host must then call initData; before the view exists those fields are still null. Genre,
 * language and country codes are turned into display text through Common. A missing website or
 * phone shows the "not available" string.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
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
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Podcast;

import com.bumptech.glide.Glide;

public class PodConfirmFragment extends Fragment {

    private Context context;
    private View view;

    private ImageView ivIcon;
    private TextView tvEmail, tvHost, tvTitle, tvDesc, tvGenre, tvLang, tvCountry, tvFeed, tvWeb, tvPhone;

    public PodConfirmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated once and kept, so recreating the view returns the same tree along with any text
        // initData already set.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_pod_confirm, container, false);

        // Context from the container; initData uses it for string lookups and Glide.
        context = container.getContext();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initViews();
    }

    private void initViews() {
        ivIcon = view.findViewById(R.id.podConf_ivIcon);
        tvEmail = view.findViewById(R.id.podConf_tvEmail);
        tvHost = view.findViewById(R.id.podConf_tvHost);
        tvTitle = view.findViewById(R.id.podConf_tvTitle);
        tvDesc = view.findViewById(R.id.podConf_tvDesc);
        tvGenre = view.findViewById(R.id.podConf_tvGenre);
        tvLang = view.findViewById(R.id.podConf_tvLang);
        tvCountry = view.findViewById(R.id.podConf_tvCountry);
        tvFeed = view.findViewById(R.id.podConf_tvFeed);
        tvWeb = view.findViewById(R.id.podConf_tvWeb);
        tvPhone = view.findViewById(R.id.podConf_tvPhone);
    }

    /* Init all the data in the views */
    public void initData(Podcast podcast) {
        // Most fields are copied straight from the Podcast; only web and phone get a fallback when
        // null.
        tvEmail.setText(podcast.getEmail());
        tvHost.setText(podcast.getHost());
        tvTitle.setText(podcast.getTitle());
        tvDesc.setText(podcast.getDesc());
        // Genre and language codes are resolved to display text with the context, while the
        // country code is resolved without it.
        tvGenre.setText(Common.getGenre(context, podcast.getGenre()));
        tvLang.setText(Common.getLanguage(context, podcast.getLang()));
        tvCountry.setText(Common.getCountryName(podcast.getCountry()));
        tvFeed.setText(podcast.getFeed());
        tvWeb.setText(podcast.getWeb() != null ? podcast.getWeb() : context.getString(R.string.na));
        tvPhone.setText(podcast.getPhone() != null ? podcast.getPhone() : context.getString(R.string.na));
        // Loads whatever getIcon returns, without the circle crop the picker screen applies.
        Glide   .with(context)
                .load(podcast.getIcon())
                .into(ivIcon);
    }
}
