/*
 * Collects a time as an hour, a minute and an AM/PM spinner choice, reshapes the digits as they
 * are typed, and hands the result out through getTimes. Two TextWatchers rewrite their own fields:
 * they pad single digits, fold 13–24 into 12-hour form and move overflow digits to the minutes.
 * Each rewrite re-enters the same watcher, which then finds nothing left to change. The arguments
 * choose start or exit mode, which changes the colors, the prompt and how 12 AM converts, and they
 * may carry an initial time to prefill. The host must be AddSkdActivity.
 */
package app.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddSkdActivity;

import java.util.Locale;

public class StartSkdFragment extends Fragment {

    private View view;

    private Context context;

    /**
     * Prefill text from the "data" argument, shaped like "07:30 PM"; when it is null, the fields
     * start empty.
     */
    private String initialTime;

    /**
     * True when the arguments flag the exit time (AddSkdActivity.KEY_IS_END). It styles the screen
     * red and makes getTimes turn 12 AM into 24 instead of 00.
     */
    private boolean editMode = false;

    // Set after a single leading zero was typed
    private boolean zeroPending = false;

    // Set after a single leading zero was typed in the minute field
    private boolean minuteZeroPending = false;

    private AddSkdActivity activity;

    private EditText hourInput;

    private EditText minuteInput;

    private Spinner amPmSpinner;

    private TextView errorView;

    public StartSkdFragment() {
    }

    /**
     * Shows the minute error text and shakes the minute field; showHourError does the same for the
     * hour field.
     */
    private void showMinuteError() {
        errorView.setText(context.getString(R.string.error_min));
        errorView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
        minuteInput.startAnimation(animation);
    }

    private void loadArguments() {
        if (getArguments() != null) {
            // A missing flag reads as false, so start mode is the default.
            editMode = getArguments().getBoolean(AddSkdActivity.KEY_IS_END);
            if (getArguments().containsKey("data")) {
                initialTime = getArguments().getString("data");
            }
        }
    }

    private void setupTextWatchers() {
        hourInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text, for example after the user deletes everything, returns before
                // parsing.
                if (s.toString().isEmpty()) {
                    return;
                }
                int hour = Integer.parseInt(String.valueOf(s));
                int textLength = s.length();
                // A lone "0" is kept as typed and remembered, so the next digit makes "0x" instead
                // of being padded. The minute watcher keeps its own flag.
                if (textLength == 1 && hour == 0 && !zeroPending) {
                    zeroPending = true;
                } else if (hour != 0 && textLength == 1) {
                    // A single non-zero digit is padded, so "7" becomes "07". The setText
                    // re-enters this watcher with length 2 and hour 7, which matches no branch, so
                    // the rewriting stops.
                    zeroPending = false;
                    String hourString = String.format(Locale.getDefault(), "%02d", hour);
                    hourInput.setText(hourString);
                    hourInput.setSelection(hourInput.getText().length());
                } else if (hour >= 10 && hour <= 24) {
                    zeroPending = false;
                    // Only a third digit triggers the rewrite. Typing "01" and then "5" gives
                    // "015" = 15, which becomes "03" with spinner position 1; "024" = 24 becomes
                    // "12" with position 0; "012" stays "12". Focus then moves to the minutes.
                    if (textLength > 2) {
                        if (hour > 12) {
                            int hour12 = hour - 12;
                            if (hour < 24) {
                                amPmSpinner.setSelection(1);
                            } else {
                                amPmSpinner.setSelection(0);
                            }
                            hour = hour12;
                        }
                        String hourText;
                        if (hour > 9) {
                            hourText = String.valueOf(hour);
                        } else {
                            hourText = String.format(Locale.getDefault(), "%02d", hour);
                        }
                        hourInput.setText(hourText);
                        minuteInput.requestFocus();
                    }
                } else if (hour > 24) {
                    // Second digit moves over to the minutes
                    zeroPending = false;
                    // For example, "02" followed by "7" gives 27: the hour is set to "2", which
                    // the watcher re-pads to "02", and the minutes become "07".
                    int unit = hour % 10;
                    int decena = hour / 10;
                    hourInput.setText(String.valueOf(decena));
                    minuteInput.requestFocus();
                    minuteInput.setText(String.format(Locale.getDefault(), "%02d", unit));
                    minuteInput.setSelection(minuteInput.getText().length());
                } else if (zeroPending) {
                    // This handles a second digit typed after a lone zero: "00" becomes "12" with
                    // spinner position 0, while "05" is kept and only the focus moves.
                    if (hour == 0) {
                        zeroPending = false;
                        hourInput.setText("12");
                        amPmSpinner.setSelection(0);
                        minuteInput.requestFocus();
                    } else if (hour > 0) {
                        zeroPending = false;
                        minuteInput.requestFocus();
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        minuteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    return;
                }
                int minute = Integer.parseInt(String.valueOf(s));
                int textLength = s.length();
                // Uses the same lone-zero rule as the hour field, with its own flag.
                if (textLength == 1 && minute == 0 && !minuteZeroPending) {
                    minuteZeroPending = true;
                } else if (minute != 0 && textLength == 1) {
                    // A single digit is padded, so "5" becomes "05"; the re-entry with "05"
                    // matches no branch.
                    minuteZeroPending = false;
                    String minuteText = String.format(Locale.getDefault(), "%02d", minute);
                    minuteInput.setText(minuteText);
                    minuteInput.setSelection(minuteInput.getText().length());
                } else if (minute >= 60 || (textLength > 2 && minute == 0)) {
                    // An overflowing entry resets to "00": "06" followed by "0" gives 60, and
                    // "000" also ends up as "00".
                    minuteZeroPending = false;
                    minuteInput.setText("00");
                    minuteInput.setSelection(minuteInput.getText().length());
                } else if (minute >= 10) {
                    minuteZeroPending = false;
                    // Two digits typed in are left alone. A third digit is trimmed to two: "05"
                    // followed by "7" gives "057" = 57, which is rewritten as "57".
                    if (textLength > 2) {
                        String minuteText = String.format(Locale.getDefault(), "%02d", minute);
                        minuteInput.setText(minuteText);
                        minuteInput.setSelection(minuteInput.getText().length());
                    }
                } else if (minuteZeroPending && textLength == 2) {
                    // Typing "0" and then "0" leaves "00" as typed and clears the flag.
                    minuteZeroPending = false;
                } else if (textLength > 2) {
                    // Three digits with a value under 10, such as "001" = 1, collapse to "01".
                    String minuteText = String.format(Locale.getDefault(), "%02d", minute);
                    minuteInput.setText(minuteText);
                    minuteInput.setSelection(minuteInput.getText().length());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Pressing Done on the minute field moves the user on to the AM/PM choice.
        minuteInput.setOnEditorActionListener(this::onEditorAction);
    }

    private void bindViews() {
        if (editMode) {
            // Exit mode only: the background turns red and the prompt asks for the exit time.
            view.findViewById(R.id.startSkd_llParent).setBackgroundColor(context.getResources().getColor(R.color.light_red));
            TextView instructionsTextView = view.findViewById(R.id.startSkd_tvIns);
            instructionsTextView.setBackgroundColor(context.getResources().getColor(R.color.red));
            instructionsTextView.setText(context.getString(R.string.sel_exit_time));
        }
        hourInput = view.findViewById(R.id.startSkd_etHour);
        minuteInput = view.findViewById(R.id.startSkd_etMin);
        amPmSpinner = view.findViewById(R.id.startSkd_spinAmPM);
        errorView = view.findViewById(R.id.startSkd_tvError);
    }

    private void fillInitialTime() {
        if (initialTime != null) {
            // The hour is the text before the colon ("07"), and the minute is the text between the
            // colon and the last three characters ("30"). Any text without "AM" selects spinner
            // position 1. Setting the fields runs the watchers, which leave these two-digit values
            // unchanged.
            int hourTextLastIndex = initialTime.indexOf(":");
            String hour = initialTime.substring(0, hourTextLastIndex);
            hourInput.setText(hour);
            int minuteTextLastIndex = initialTime.indexOf(":");
            String minute = initialTime.substring(minuteTextLastIndex + 1, initialTime.length() - 3);
            minuteInput.setText(minute);
            int amPmPosition;
            if (initialTime.contains("AM")) {
                amPmPosition = 0;
            } else {
                amPmPosition = 1;
            }
            amPmSpinner.setSelection(amPmPosition);
        }
    }

    private void showHourError() {
        errorView.setText(context.getString(R.string.error_hour));
        errorView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake_left_right);
        hourInput.startAnimation(animation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host other than AddSkdActivity makes this cast throw.
        activity = (AddSkdActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so the same EditTexts survive a view recreation.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_add_start_skd, container, false);
        }
        context = container.getContext();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadArguments();
        // Because the view is reused, a second onViewCreated binds the same EditTexts again.
        // Watchers are added only on the first pass, so each edit is not handled twice.
        boolean firstBind = hourInput == null;
        bindViews();
        if (firstBind) {
            setupTextWatchers();
        }
        fillInitialTime();
    }

    // Returns the entered time as text, the 24-hour text, the hour and the minute; null if a field is empty
    public String[] getTimes() {
        // Example in start mode with "07", "30" and PM: 7 < 12 gives hour24 "19", and the result
        // is {"07:30 PM", "19:30 PM", "19", "30"}. With AM the hour stays "07". "12" AM gives "00"
        // in start mode but "24" in exit mode. Both strings end with the AM/PM text.
        String hour24;
        String hour = getHourText();
        String minute = getMinuteText();
        // The hour is checked first. An empty field shows its error, shakes that field and returns
        // null.
        if (hour.isEmpty()) {
            showHourError();
            return null;
        } else if (minute.isEmpty()) {
            showMinuteError();
            return null;
        } else {
            errorView.setVisibility(View.GONE);
            // A lone "0" left in the hour field counts as 12.
            if (hour.equals("0")) {
                hour = "12";
            }
            String amPm = getAmPm();
            int hour12 = Integer.parseInt(hour);
            if (hour12 < 12) {
                hour24 = String.valueOf(hour12 + 12);
            } else {
                hour24 = hour;
            }
            if (!editMode) {
                // AM is matched against the spinner item's text, so the entry must read exactly
                // "AM".
                if (amPm.equals("AM")) {
                    if (hour12 == 12) {
                        hour24 = "00";
                    } else {
                        hour24 = hour;
                    }
                }
            } else {
                if (amPm.equals("AM")) {
                    if (hour12 == 12) {
                        hour24 = String.valueOf(hour12 + 12);
                    } else {
                        hour24 = hour;
                    }
                }
            }
            // A single "0" minute is padded so that both strings read like "12:00".
            if (minute.equals("0")) {
                minute = "00";
            }
            String strTime12 = hour + ":" + minute + " " + amPm;
            String strTime24 = hour24 + ":" + minute + " " + amPm;
            return new String[]{strTime12, strTime24, hour24, minute};
        }
    }

    private String getAmPm() {
        return amPmSpinner.getSelectedItem().toString();
    }

    private String getHourText() {
        return hourInput.getText().toString().trim();
    }

    private String getMinuteText() {
        return minuteInput.getText().toString().trim();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // performClick opens the spinner's choices. Returning false leaves the action
            // unconsumed, so the default Done handling still runs.
            amPmSpinner.performClick();
        }
        return false;
    }
}
