package adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's pager. Each tab has a background for selected and one for not selected, and
 * a title colour for active and one for inactive; the active colour is also the status bar colour
 * while the tab is shown. Tab views come from getTabView, and the style calls reach only tabs
 * whose view was built.
 */
public class TabPagerAdapter extends ViewPagerAdapter {
    private final Context context;
    // Per tab: icon, selected background, background, active colour, inactive colour.
    private final List<int[]> styles = new ArrayList<>();
    private final List<Integer> badges = new ArrayList<>();
    private final List<View> tabViews = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);
        this.context = context;
    }

    /**
     * An icon of -1 shows the title alone; a count of -1 (or 0) hides the badge.
     */
    public void addTab(Fragment fragment, String title, int icon, int count, int selectedBackground, int background,
                       int activeColor, int inactiveColor) {
        addFragment(fragment, title, count);
        styles.add(new int[]{icon, selectedBackground, background, activeColor, inactiveColor});
        badges.add(count);
        tabViews.add(null);
    }

    @Override
    public View getTabView(int position) {
        View view = super.getTabView(position);
        if (styles.get(position)[0] != -1) setIcon(styles.get(position)[0], String.valueOf(getPageTitle(position)));
        tabViews.set(position, view);
        showBadge(view, badges.get(position));
        return view;
    }

    public int getTabColor(int position) {
        return styles.get(position)[3];
    }

    public void setTabSelected(int position, boolean selected) {
        View view = tabViews.get(position);
        if (view != null) view.setBackgroundResource(styles.get(position)[selected ? 1 : 2]);
    }

    public void setTabActive(boolean active, int position) {
        View view = tabViews.get(position);
        if (view != null) ((TextView) view.findViewById(R.id.tab_title))
                .setTextColor(ContextCompat.getColor(context, styles.get(position)[active ? 3 : 4]));
    }

    /**
     * Shows count on the badge of the tab at position.
     */
    public void showPage(int count, int position) {
        if (position >= badges.size()) return;
        badges.set(position, count);
        if (tabViews.get(position) != null) showBadge(tabViews.get(position), count);
    }

    private void showBadge(View tabView, int count) {
        TextView badge = tabView.findViewById(R.id.tab_badge);
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
