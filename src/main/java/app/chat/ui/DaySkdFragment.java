/*
 * Shows one day of a broadcast schedule in a vertical list. The day index comes from the "day"
 * argument, defaulting to 0 when there are no arguments. The adapter is not built here: it is
 * requested from the hosting BCastSkd activity, captured in onAttach, through getDayAdapter(day,
 * true).
 */
package app.chat.ui;

import adapters.ScheduleAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BCastSkd;

public class DaySkdFragment extends Fragment {
    private View rootView;
    private RecyclerView dayList;
    private int day;
    private BCastSkd activity;
    private Context context;

    private void loadArguments() {
        if (getArguments() == null) return;
        // getInt returns 0 when the key is absent, so a bundle without "day" shows day 0.
        day = getArguments().getInt("day");
    }

    private void setupList() {
        // The host activity owns the adapter and its data; this fragment only attaches it to its
        // RecyclerView.
        ScheduleAdapter adapter = activity.getDayAdapter(day, true);
        dayList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        dayList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BCastSkd; any other activity makes this cast throw
        // ClassCastException.
        activity = (BCastSkd) context;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_day_skd, container, false);
        
        context = container.getContext();
        
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadArguments();
        findViews();
        setupList();
    }

    private void findViews() {
        dayList = rootView.findViewById(R.id.daySkd_rvDayContent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
