/*
 * Lets the user pick days of the week with a row of checkboxes and turns the choice into a string
 * of one-letter day codes. initViews collects the checkboxes in layout order and pre-checks them
 * from the "data" argument. Callers later use getDays to read the choice back; it shows an error
 * and returns null when no box is checked.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DaySkdFragment extends Fragment {

    private static final String TAG = "DaysFragment";

    //********************************* Members *************************************

    private ArrayList<CheckBox> checkBoxes;
    /**
     * Letter codes passed in through the "data" argument; used only to set the initial checks.
     */
    private String days;
    private TextView tvError;
    private Context context;
    private View view;

    //*************************** Constructor and derivates *************************

    public DaySkdFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view==null)
            view = inflater.inflate(R.layout.fragment_days_skd, container, false);
        this.context = container.getContext();
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getExtras();
        initViews();
    }

    private void getExtras() {
        if (getArguments() != null && getArguments().containsKey("data")) {
            days = getArguments().getString("data");
        }
    }

    private void initViews() {
        tvError = view.findViewById(R.id.daysSkd_tvError);
        checkBoxes = new ArrayList<>();
        LinearLayout llDaysParent = view.findViewById(R.id.daysSkd_llDaysParent);
        int childCount = llDaysParent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Every child of the parent layout is cast to CheckBox, so the layout must hold
            // nothing else; child i becomes day position i.
            CheckBox checkBox = (CheckBox) llDaysParent.getChildAt(i);
            checkBoxes.add(checkBox);

        }

        if (days!=null) {
            // A letter's position in AppUtils.monWeekDays picks the checkbox, so that array must use
            // the same order as the layout. Unknown letters are skipped, and repeated letters just
            // check the same box again.
            List daysList = Arrays.asList(AppUtils.monWeekDays);
            for (int i = 0; i < days.length(); i++) {
                String ds = String.valueOf(days.charAt(i));
                if (daysList.contains(ds)) {
                    int index = daysList.indexOf(ds);
                    if (index>=0 && index < checkBoxes.size())
                        checkBoxes.get(index).setChecked(true);
                }
            }
        }

    }

    /**
     * Needs initViews to have run first. Letters come out in checkbox order regardless of the
     * order they were ticked, e.g. boxes 0 and 4 give "mf". With no box checked it shows the error
     * text, shakes it and returns null, so callers must check for null.
     */
    public String getDays() {
        // Hides any error left from an earlier failed call before checking again.
        tvError.setVisibility(View.GONE);
        StringBuilder days = new StringBuilder();
        boolean isDatePicked = false;
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                days.append(getDayValue(i));
                isDatePicked = true;
            }
        }

        if (!isDatePicked) {
            tvError.setText(context.getString(R.string.error_days));
            tvError.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context,R.anim.shake_left_right);
            tvError.startAnimation(anim);
            return null;
        } else {
            return days.toString();
        }
    }

    // Single-letter code of the day at the given checkbox position, starting on Monday
    private String getDayValue(int i) {
        // Positions 0 to 5 give m, t, w, r, f and s; position 6 and any larger index fall through
        // to u.
        switch (i) {
            case 0:
                return "m";
            case 1:
                return "t";
            case 2:
                return "w";
            case 3:
                return "r";
            case 4:
                return "f";
            case 5:
                return "s";
            default:
                return "u";
        }
    }

}
