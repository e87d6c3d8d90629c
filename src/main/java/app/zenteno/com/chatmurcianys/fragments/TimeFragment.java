/*
 * Collects a start or end time from two digit fields and an AM/PM spinner, and hands it back
 * through getVerifiedTime. The arguments decide whether the screen is styled for an exit time, and
 * they may carry a saved time to prefill. As the user types, two text watchers rewrite each field:
 * they pad single digits, fold 13–24 into 1–12 and set the spinner to match, and move a digit that
 * overflows the hours into the minutes. getVerifiedTime then checks that both fields are filled
 * and builds a display string plus a string with a converted hour.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddSkdActivity;

import java.util.Locale;

public class TimeFragment extends Fragment{

    private static final String TAG = "TimeFragment";

    private Context context;
    private AddSkdActivity addSkdActivity;
    private EditText etHour;
    private EditText etMin;
    private Spinner spinAmPM;
    private TextView tvError;
    /**
     * Saved time from the "data" argument, in a form like "07:30 PM". setTime splits it at the
     * colon and drops the last three characters, which hold the space and the suffix.
     */
    private String time;

    private View view;
    /**
     * True when the fragment picks an end time. getExtras reads it from the arguments, initViews
     * uses it for styling, and getVerifiedTime uses it to decide how 12 AM is converted.
     */
    private boolean isEnd = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The layout is inflated again each time the view is created, since onDestroyView
        // clears the kept view.
        if(view == null)
            view = inflater.inflate(R.layout.fragment_add_start_skd, container, false);

        // Kept for the resources, strings and animations used in initViews and getVerifiedTime.
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getExtras must run before initViews because initViews reads isEnd.
        getExtras();
        initViews();
        initListeners();

        // setTime needs the views found by initViews. It runs after initListeners, so the
        // prefilled digits also pass through the watchers.
        setTime();
    }

    private void setTime() {
        if(time != null) {

            // For "07:30 PM" the hour is "07" and the minutes are characters 3 to 4, "30". Index 1
            // is selected because the text has no "AM".
            etHour.setText(time.substring(0, time.indexOf(":")));
            etMin.setText(time.substring(time.indexOf(":") + 1, time.length() - 3));
            spinAmPM.setSelection(time.contains("AM") ? 0 : 1);
        }
    }

    /**
     * One flag for each watcher. It records that a lone "0" was just typed, so the next digit
     * completes it instead of being padded.
     */
    private boolean typeZero = false;
    private boolean typeZeroMin = false;
    /**
     * Each watcher may call setText on its own field from inside onTextChanged, which runs the
     * watcher again with the new text. The branches are arranged so that the rewritten text falls
     * into a case that makes no further change.
     */
    private void initListeners() {
        etHour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charlist, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charlist, int i, int i1, int i2) {
                // An empty field, such as after deleting the last digit, is left alone.
                if(charlist.toString().isEmpty())
                    return;

                // parseInt drops leading zeros, so "5", "05" and "005" all give 5. len is what
                // tells these apart.
                int hour = Integer.parseInt(String.valueOf(charlist));
                int len = charlist.length();

                // A first "0" is kept as typed and only remembered, so the next digit can form
                // 00–09.
                if(len == 1 && hour == 0 && !typeZero){
                    typeZero = true;
                    return;
                }else if(hour != 0 && len == 1){
                    typeZero = false;
                    String extra = "";
                    extra = String.format(Locale.getDefault(), "%02d", hour);
                    etHour.setText(extra);
                    // Moves the cursor to the end so the next digit is appended after the padded
                    // text.
                    etHour.setSelection(etHour.getText().length());
                }else if(hour < 10 || hour > 24){
                    /// < 10 or > 24
                    if(hour > 24){
                        // A third digit that pushes the value past 24 is moved to the minutes. For
                        // example, "05" plus 3 gives 53, so the hours become "5", which is padded
                        // again to "05", and the minutes become "03".
                        typeZero = false;
                        int nonTen = hour % 10;
                        int tenth = hour / 10;
                        etHour.setText(String.valueOf(tenth));
                        etMin.requestFocus();
                        etMin.setText(String.format(Locale.getDefault(), "%02d", nonTen));
                        etMin.setSelection(etMin.getText().length());
                    }
                    else if(typeZero) {
                        /// 00
                        if (hour == 0) {
                            // Two zeros mean midnight: "00" is replaced with 12, AM (index 0) is
                            // selected, and focus moves on.
                            typeZero = false;
                            etHour.setText("12");
                            spinAmPM.setSelection(0);
                            etMin.requestFocus();
                        } else if (hour > 0) {
                            /// 07
                            typeZero = false;
                            // A zero followed by a digit, such as "07", is already complete, so
                            // only the focus moves.
                            etMin.requestFocus();
                        }
                    }
                }else{
                    /// 10 - 24
                    typeZero = false;
                    // Only a third character triggers a rewrite, which happens when a digit is
                    // typed after a padded value: "01" plus 5 gives 15.
                    if(len > 2){
                        // 010 - 024
                        if(hour > 12) {
                            // Hours 13–24 fold into 1–12. 15 becomes 3 with index 1 (PM). 24
                            // becomes 12 with index 0 (AM), because 12 + 12 is not below 24.
                            hour -= 12;

                            if(hour + 12 < 24){
                                spinAmPM.setSelection(1);
                            }else{
                                spinAmPM.setSelection(0);
                            }

                        }

                        // Results of 10–12 stay two digits and lower results are padded, so 3
                        // becomes "03". The watcher then runs again and leaves "03" or "12"
                        // unchanged.
                        String finalHour = "";
                        if(hour > 9) finalHour += hour;
                        else finalHour = String.format(Locale.getDefault(), "%02d", hour);
                        etHour.setText(finalHour);
                        etMin.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        etMin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charlist, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charlist, int i, int i1, int i2) {
                if(charlist.toString().isEmpty())
                    return;

                // As with hours, parseInt drops leading zeros, so len is what tells "0", "00" and
                // "000" apart.
                int min = Integer.parseInt(String.valueOf(charlist));
                int len = charlist.length();

                // A first "0" is only remembered in typeZeroMin, as with hours.
                if(len == 1 && min == 0 && !typeZeroMin){
                    typeZeroMin = true;
                    return;
                }else if(min != 0 && len == 1){
                    typeZeroMin = false;
                    String extra = "";
                    extra = String.format(Locale.getDefault(), "%02d", min);
                    etMin.setText(extra);
                    etMin.setSelection(etMin.getText().length());
                }else if(min >= 60 || (len > 2 && min == 0)){
                    /// >= 60 or 000
                    typeZeroMin = false;
                    // Any value of 60 or more resets the minutes to "00", and so do three zeros.
                    // For example, "07" plus 5 gives 75, which becomes "00".
                    etMin.setText("00");
                    etMin.setSelection(etMin.getText().length());

                }else{
                    /// 0 - 59
                    if(min >= 10){
                        typeZeroMin = false;
                        // A digit typed after a padded value drops the leading zero: "05" plus 9
                        // gives "059", which is rewritten as "59".
                        if(len > 2){
                            // 010 - 059
                            String extra = "";
                            extra = String.format(Locale.getDefault(), "%02d", min);
                            etMin.setText(extra);
                            etMin.setSelection(etMin.getText().length());
                        }
                    }else if (typeZeroMin && len == 2) {
                        /// 01
                        typeZeroMin = false;
                    }else if(len > 2){
                        /// 001
                        String extra = "";
                        // After a "0", a second digit such as "00" or "01" is kept and only the
                        // flag is cleared. A third character with a value below 10, such as "001",
                        // is cut back to two digits, here "01".
                        extra = String.format(Locale.getDefault(), "%02d", min);
                        etMin.setText(extra);
                        etMin.setSelection(etMin.getText().length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        etMin.setOnEditorActionListener((v, actionId, event) -> {
            // Pressing Done on the minutes keyboard opens the AM/PM spinner. Returning false
            // leaves the action unconsumed, so the keyboard's default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                spinAmPM.performClick();
            }
            return false;
        });
    }

    private void initViews() {
        // In end-time mode the container and the instruction banner are recolored in red, and the
        // banner shows the exit-time instruction.
        if(isEnd){
            view.findViewById(R.id.startSkd_llParent)
                    .setBackgroundColor(context.getResources().getColor(R.color.light_red));
            TextView textView = view.findViewById(R.id.startSkd_tvIns);
            textView.setBackgroundColor(context.getResources().getColor(R.color.red));
            textView.setText(context.getString(R.string.sel_exit_time));
        }

        etHour = view.findViewById(R.id.startSkd_etHour);
        etMin = view.findViewById(R.id.startSkd_etMin);
        spinAmPM = view.findViewById(R.id.startSkd_spinAmPM);
        tvError = view.findViewById(R.id.startSkd_tvError);
    }

    private void getExtras() {
        if(getArguments() != null){
            // isEnd is false when the key is absent. "data" is read only if it is present;
            // otherwise time stays null and setTime does nothing.
            isEnd = getArguments().getBoolean(AddSkdActivity.isEnd);
            if(getArguments().containsKey("data")) time = getArguments().getString("data");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an AddSkdActivity; any other host makes this cast throw
        // ClassCastException.
        addSkdActivity = (AddSkdActivity) context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The widget fields still point at the old views until initViews reassigns them on the
        // next onViewCreated.
        view = null;
    }

    private String getHour(){ return etHour.getText().toString().trim(); }
    private String getMin(){ return etMin.getText().toString().trim(); }
    /**
     * Returns the text of the selected spinner item, which getVerifiedTime compares with "AM".
     */
    private String getAmPM(){ return spinAmPM.getSelectedItem().toString(); }

    /**
     * If the hour or minute field is empty, shows an error, shakes that field and returns null,
     * checking hours first. Otherwise returns {display time, converted time}; both end with the
     * minutes and the spinner text.
     */
    public String[] getVerifiedTime(){
        String hour = getHour();
        String min = getMin();
        String time, convertedTime;
        if(hour.isEmpty()){
            tvError.setText(context.getString(R.string.error_hour));
            tvError.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
            etHour.startAnimation(animation);
            return null;
        }else if(min.isEmpty()){
            tvError.setText(context.getString(R.string.error_min));
            tvError.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
            etMin.startAnimation(animation);
            return null;
        }
        tvError.setVisibility(View.GONE);

        // A lone "0" left in the hour field is treated as 12.
        if(hour.equals("0")) hour = "12";
        String amPM = getAmPM();
        int currHour = Integer.parseInt(hour);
        // By default, hours below 12 get 12 added, as for PM: 7 gives "19". An hour of 12 keeps
        // its text.
        if(currHour < 12) convertedTime = String.valueOf(currHour + 12);
        else convertedTime = hour;

        // For AM the typed hour is kept, except 12. 12 AM maps to "00" for a start time and to
        // "24" for an end time, while 12 PM stays "12".
        if(!isEnd){
            if(amPM.equals("AM")){
                if(currHour == 12) convertedTime = "00";
                else convertedTime = hour;
            }
        } else{
            if(amPM.equals("AM")){
                if(currHour == 12) convertedTime = String.valueOf(currHour + 12);
                else convertedTime = hour;
            }
        }

        if(min.equals("0")) min = "00";
        // Example: hour "07", minutes "30" and PM give "07:30 PM" here and "19:30 PM" as the
        // converted string.
        time = hour + ":" + min + " " + amPM;
        convertedTime = convertedTime + ":" + min + " " + amPM;

        return new String[]{time, convertedTime};
    }
}
