/*
 * Collects the podcast's host name, title, description, country, language and genre for
 * RegisterPodcastActivity, which reads them through the public getters. Text watchers on the three
 * text fields keep fieldFilled current, turning the activity's Next button off when any field is
 * blank and on when all three have text. The country list is built from the platform locales and
 * preselects the device country, and the language spinner preselects the device language with
 * English as the fallback.
 */
package app.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.RegisterPodcastActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PodcastMainInfoFragment extends Fragment {
    private Spinner countrySpinner;
    private Spinner languageSpinner;
    private Spinner genreSpinner;
    private EditText hostNameInput;
    private EditText titleInput;
    private EditText descriptionInput;
    private View rootView;
    private RegisterPodcastActivity activity;
    /**
     * Fill state of the host name, title and description, at indexes 0, 1 and 2.
     */
    private final boolean[] fieldFilled = new boolean[]{false,false,false};
    private Context context;

    private void addTextWatchers()
    {
        hostNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Trimming makes whitespace-only input count as empty.
                String input = charSequence.toString().trim();
                // Passes this field's index followed by the other two indexes.
                updateFieldState(input,0,1,2);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String input = charSequence.toString().trim();
                updateFieldState(input,1,0,2);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String input = charSequence.toString().trim();
                updateFieldState(input, 2, 0, 1);

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Clearing any field disables Next at once, while filling one enables it only if the other two
     * are already filled. For example, with host and title filled, typing "a" in the description
     * sets index 2, all three are true and Next is enabled; deleting it disables Next again.
     */
    private void updateFieldState(String input, int index, int otherA, int otherB)
    {
        if (input.isEmpty()) {
            fieldFilled[index] = false;
            activity.setNextEnabled(false);
        } else {
            fieldFilled[index] = true;
            if (fieldFilled[otherA] && fieldFilled[otherB]) {
                activity.setNextEnabled(true);
            }
        }
    }


    private void setupCountrySpinner() {
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<>();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            // Many locales share a country or have none, so empty names and duplicates are
            // skipped.
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        // Display names come out in the device language, so the device's own country name can
        // match an entry in the list.
        String defaultCountry =
                context.getResources().getConfiguration().locale.getDisplayCountry();
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // If the device country is not in the list, the spinner stays on the first sorted entry.
        if (countries.contains(defaultCountry)) {
            int defaultPosition = countries.indexOf(defaultCountry);
            countrySpinner.setSelection(defaultPosition);
        }
    }

    private void selectDefaultLanguage() {
        String locale = Locale.getDefault().getLanguage();
        int defaultCode = AppUtils.getLanguageIndex(locale);
        // -1 is treated as an unknown language, in which case the index for "en" is selected.
        if (defaultCode != -1) {
            languageSpinner.setSelection(defaultCode);
        } else {
            languageSpinner.setSelection(AppUtils.getLanguageIndex("en"));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any other host activity fails this cast with a ClassCastException.
        activity = (RegisterPodcastActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated on every call, so new text watchers go on the fresh views while fieldFilled
        // keeps its earlier values.
        rootView = inflater.inflate(R.layout.fragment_pod_main_info, container, false);
        context = container.getContext();
        return rootView;
    }

    private void findViews()
    {
        descriptionInput = rootView.findViewById(R.id.podMain_etDesc);
        hostNameInput = rootView.findViewById(R.id.podMain_etHostName);
        titleInput = rootView.findViewById(R.id.podMain_etTitle);
        countrySpinner = rootView.findViewById(R.id.podMain_spCountry);
        languageSpinner = rootView.findViewById(R.id.podMain_spLang);
        genreSpinner = rootView.findViewById(R.id.podMain_spGenre);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews();
        // findViews must run before the spinners are set up and the watchers attached.
        setupCountrySpinner();
        selectDefaultLanguage();
        addTextWatchers();
    }

    public void showTitleError() {
        Animation shake = AnimationUtils.loadAnimation(context,
                R.anim.shake_left_right);
        titleInput.startAnimation(shake);
    }

    public String getCountry() {
        // Turns the shown country name back into a code through AppUtils.getCountryCode; it needs
        // a selection, since getSelectedItem() returns null when the list is empty.
        return AppUtils.getCountryCode
                (countrySpinner.getSelectedItem().toString());
    }

    public String getDescription() {
        return descriptionInput.getText().toString().trim();
    }

    /**
     * Genre and language are returned as spinner positions, not as text.
     */
    public int getGenrePosition() {
        return genreSpinner.getSelectedItemPosition();
    }

    public String getHostName() {
        return hostNameInput.getText().toString().trim();
    }

    public int getLanguagePosition() {
        return languageSpinner.getSelectedItemPosition();
    }

    public String getTitle() {
        return titleInput.getText().toString().trim();
    }
}
