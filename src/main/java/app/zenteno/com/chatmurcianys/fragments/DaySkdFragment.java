/*
 * Shows the entries for one day number in a RecyclerView, with the adapter supplied by the hosting
 * BCastSkd activity. onAttach stores that activity, onCreateView inflates or reuses the cached
 * view, and onViewCreated reads the day argument, finds the list and asks the parent for
 * getSkdAdapter(day, true).
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BCastSkd;
import app.zenteno.com.chatmurcianys.adapters.SkdAdapter;

public class DaySkdFragment extends Fragment {

    private static final String TAG = "DaySkdFragment";

    //********************************* Members *************************************

    private RecyclerView rvDayContent;
    /**
     * Day number from the "day" argument; getInt gives 0 when the argument is absent, so the first
     * day is shown by default.
     */
    private int day;
    private BCastSkd parent;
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getExtras();
        initViews();
        initAdapter();
    }

    private void getExtras() {
        if (getArguments() != null) {
            this.day = getArguments().getInt("day");
        }
    }

    private void initViews() {
        rvDayContent = view.findViewById(R.id.daySkd_rvDayContent);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only once and reused when the fragment's view is recreated.
        if (view==null)
            view = inflater.inflate(R.layout.fragment_day_skd, container, false);
        context = container.getContext();
        return view;
    }

    private void initAdapter() {
        // Relies on parent being set in onAttach, which the fragment lifecycle runs before
        // onViewCreated.
        SkdAdapter adapter = parent.getSkdAdapter(day,true);
        rvDayContent.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        rvDayContent.setAdapter(adapter);
    }

    //************************** Interface methods ********************************

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a BCastSkd, otherwise this cast throws ClassCastException.
        parent = (BCastSkd) context;
    }
}
