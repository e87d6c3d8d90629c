/*
 * Collects a podcast's required details: host name, title and description in text fields, plus
 * language, country and genre spinners. It tells the hosting registration activity whether the
 * required text is complete. In onViewCreated, views are looked up first, then the country spinner
 * is filled from the device's locales, the language spinner is preselected, and text listeners are
 * attached. Each text listener updates one slot of a shared three-flag array and calls the
 * activity's toggleContinue, so continue turns on only once all three fields hold non-blank text.
 * The activity reads the entered values through the public getters.
 */
package app.zenteno.com.chatmurcianys.fragments;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.RegisterPodcastActivity;
import app.zenteno.com.chatmurcianys.classes.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PodMainInfoFragment extends Fragment {

    /**
     * Taken from the container in onCreateView and later used for the adapter, resource lookup and
     * the shake animation.
     */
    private Context context;

    /**
     * Assigned in onAttach; receives every toggleContinue call made by checkInput.
     */
    private RegisterPodcastActivity registerPodcastActivity;

    private EditText etHostName;
    private EditText etPodTitle;
    private EditText etDesc;
    private Spinner spLang, spCountry, spGenre;
    private View view;

    /**
     * Slot 0 is the host name, 1 the title and 2 the description; a slot is true while its field
     * holds non-blank text. All start false, so continue stays off until every field has been
     * typed into.
     */
    private final boolean[] inputValidation = {false, false, false};

    public PodMainInfoFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pod_main_info, container, false);
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        // initViews must run first, because the spinner setup and the listeners use the fields it
        // assigns.
        initViews();
        initCountrySpinner();
        setLangSpinner();
        initListeners();

    }

    private void setLangSpinner(){
        // Maps the device language code, such as "es", to a spinner position through Common; a
        // result of -1 means not found and falls back to the position for English.
        int langIndex = Common.getLangIndex(Locale.getDefault().getLanguage());

        if(langIndex==-1){
            langIndex = Common.getLangIndex("en");
        }

        spLang.setSelection(langIndex);
    }

    private void initListeners(){
        etHostName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes this field's slot (0) and the other two slots so checkInput can test all
                // three; trimming makes whitespace-only text count as empty.
                checkInput(s.toString().trim(), 0, 1, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPodTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput(s.toString().trim(), 1, 0, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput(s.toString().trim(), 2, 0, 1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Records whether one field is filled and updates the activity's continue control. Any empty
     * field turns it off at once, while a filled field turns it on only if the other two slots are
     * also true. Example: with title and description filled (slots 1 and 2 true), typing "A" as
     * host name sets slot 0 and enables continue; clearing it back to "" disables it again. A
     * filled field whose partners are not both set leaves the control as it was.
     */
    private void checkInput(String text, int etIndex, int other1, int other2){
        if(text.isEmpty()){
            inputValidation[etIndex] = false;
            registerPodcastActivity.toggleContinue(false);
        }else {
            inputValidation[etIndex] = true;
            if(inputValidation[other1] && inputValidation[other2]){
                registerPodcastActivity.toggleContinue(true);
            }
        }

    }

    private void initViews(){
        etDesc = (EditText) view.findViewById(R.id.podMain_etDesc);
        etHostName = (EditText) view.findViewById(R.id.podMain_etHostName);
        etPodTitle = (EditText) view.findViewById(R.id.podMain_etTitle);
        spCountry = (Spinner) view.findViewById(R.id.podMain_spCountry);
        spLang = (Spinner) view.findViewById(R.id.podMain_spLang);
        spGenre = (Spinner) view.findViewById(R.id.podMain_spGenre);
    }

    private void initCountrySpinner(){
        Locale[] locs = Locale.getAvailableLocales();
        ArrayList<String> countriesList = new ArrayList<>();
        String country;
        // Keeps each non-empty display country name once, since locales for one country in
        // different languages share a name and locales without a country give an empty one.
        for(Locale loc : locs){
            country = loc.getDisplayCountry();
            if(country.length() > 0 && !countriesList.contains(country)){
                countriesList.add(country);
            }
        }

        // Country of the configured locale, shown in the same display language as the list, used
        // to preselect it; if it is not in the list the spinner keeps its first entry.
        String defaultCountry = context.getResources().getConfiguration().locale.getDisplayCountry();

        // Sorting before building the adapter keeps spinner positions equal to list indexes, which
        // the indexOf lookup below relies on.
        Collections.sort(countriesList, String.CASE_INSENSITIVE_ORDER);
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, countriesList);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spCountry.setAdapter(dataAdapter);

        if(countriesList.contains(defaultCountry)){
            int pos = countriesList.indexOf(defaultCountry);
            spCountry.setSelection(pos);
        }

    }
    public String getHostName(){
        return etHostName.getText().toString().trim();
    }

    public String getTitle(){
        return etPodTitle.getText().toString().trim();
    }

    /**
     * Shakes the title field so the activity can flag a rejected title without a message.
     */
    public void showTitleError(){
        Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
        etPodTitle.startAnimation(shakeAnim);
    }

    public String getDesc(){
        return etDesc.getText().toString().trim();
    }

    /**
     * Genre and language are reported as spinner positions, not labels, so callers map the index
     * themselves.
     */
    public int getGenre(){
        return spGenre.getSelectedItemPosition();
    }

    public int getLang(){
        return spLang.getSelectedItemPosition();
    }

    /**
     * The spinner holds display names, so the selected name is converted back to a country code
     * through Common.
     */
    public String getCountry(){
        return Common.getCountryCode(spCountry.getSelectedItem().toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to RegisterPodcastActivity; attaching it to any other host
        // throws ClassCastException.
        registerPodcastActivity = (RegisterPodcastActivity) context;

    }
}
