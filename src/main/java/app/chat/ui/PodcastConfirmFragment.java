/*
 * Read-only summary view of a podcast's details. The layout is inflated once and its fields are
 * looked up in onViewCreated. bindPodcast then fills them from a Podcast: genre and language codes
 * are turned into display names through AppUtils with the context, the country through
 * AppUtils.getCountryName, and the icon is loaded with Glide. The fragment takes no arguments;
 * callers must push data in through bindPodcast after the view exists.
 */
package app.chat.ui;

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
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.bumptech.glide.Glide;

public class PodcastConfirmFragment extends Fragment {

    private View rootView;

    private ImageView iconView;
    private TextView emailView, hostView, titleView, descView, genreView,
                     langView, countryView, feedView, webView, phoneView;

    private Context context;

    private void findViews() {
        iconView = rootView.findViewById(R.id.podConf_ivIcon);
        emailView = rootView.findViewById(R.id.podConf_tvEmail);
        hostView = rootView.findViewById(R.id.podConf_tvHost);
        titleView = rootView.findViewById(R.id.podConf_tvTitle);
        descView = rootView.findViewById(R.id.podConf_tvDesc);
        genreView = rootView.findViewById(R.id.podConf_tvGenre);
        langView = rootView.findViewById(R.id.podConf_tvLang);
        countryView = rootView.findViewById(R.id.podConf_tvCountry);
        feedView = rootView.findViewById(R.id.podConf_tvFeed);
        webView = rootView.findViewById(R.id.podConf_tvWeb);
        phoneView = rootView.findViewById(R.id.podConf_tvPhone);
    }



    /**
     * Only valid after onCreateView and onViewCreated: before then the context and all views are
     * null and this throws NullPointerException.
     */
    public void bindPodcast(Podcast podcast) {
        emailView.setText(podcast.getEmail());
        hostView.setText(podcast.getHost());
        titleView.setText(podcast.getTitle());
        descView.setText(podcast.getDesc());
        genreView.setText(AppUtils.getGenreName(context, podcast.getGenre()));
        langView.setText(AppUtils.getLanguageName(context, podcast.getLang()));
        countryView.setText(AppUtils.getCountryName(podcast.getCountry()));
        feedView.setText(podcast.getFeed());
        // Only web and phone fall back to the "na" string when null; the other fields are passed
        // to setText as they come.
        webView.setText(podcast.getWeb() != null ? podcast.getWeb() : context.getString(R.string.na));
        phoneView.setText(podcast.getPhone() != null ? podcast.getPhone() : context.getString(R.string.na));
        Glide.with(context).load(podcast.getIcon()).into(iconView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused if the fragment's view is created again.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_pod_confirm, container, false);
        
        context = container.getContext();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViews();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
