package app.zenteno.com.chatmurcianys.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.zenteno.com.chatmurcianys.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment, title and notification lists are indexed by page. getCount follows the titles.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "ViewPagerAdapter";
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentListTitles = new ArrayList<>();
    private final List<Integer> fragmentListNotifications = new ArrayList<>();
    private Context context;
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvNotification;
    private final SparseArray<TextView> tabBadges = new SparseArray<>();

    public ViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }


    /**
     * Builds a fresh tab view. ivIcon, tvTitle and tvNotification then point at this latest view,
     * so setIcon and setTextViewColor affect only the most recently built tab. The badge is also
     * kept per position for setCount and setTextNotification.
     */
    public View getTabView(int position) {

        View view = View.inflate(context, R.layout.tab_custom_icon, null);
        TextView tvTab = view.findViewById(R.id.tab_title);
        TextView tvBadge = view.findViewById(R.id.tab_badge);
        tvTab.setText(fragmentListTitles.get(position));
        ivIcon = view.findViewById(R.id.tab_icon);
        tvTitle = tvTab;
        // A non-empty title shows the text and hides the icon. An empty title keeps the layout's
        // default visibility.
        if (!fragmentListTitles.get(position).isEmpty()) {
            tvTab.setVisibility(View.VISIBLE);
            ivIcon.setVisibility(View.GONE);
        }

        // Needs a notification entry at position, which addFragment or setTextNotification adds.
        // Otherwise get throws IndexOutOfBoundsException.
        tvBadge.setText(String.valueOf(fragmentListNotifications.get(position)));
        // The badge shows only for counts above zero.
        if (fragmentListNotifications.get(position) > 0)
            tvBadge.setVisibility(View.VISIBLE);
        else tvBadge.setVisibility(View.GONE);
        tvNotification = tvBadge;
        tabBadges.put(position, tvBadge);
        return view;
    }
    public void setCount(int position, int notifications) {
        TextView tvBadge = tabBadges.get(position);
        if (tvBadge == null) return;
        if (notifications>0) {
            tvBadge.setText(String.valueOf(notifications));
            tvBadge.setVisibility(View.VISIBLE);
        }
        else tvBadge.setVisibility(View.GONE);

    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentListTitles.size();
    }

    /**
     * This method may be called by the ViewPager to obtain a title string to describe the specified page. This method may return null indicating no title for this page. The default implementation returns null.
     *
     * @param position The position of the title requested
     * @return A title for the requested page
     */
    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {

        return fragmentListTitles.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        fragmentListTitles.add(title);
        fragmentListNotifications.add(0);
    }

    public void addFragment(Fragment fragment, String title,int notification) {
        fragmentList.add(fragment);
        fragmentListTitles.add(title);
        fragmentListNotifications.add(notification);

    }
//set tab text color
    public void setTextViewColor(boolean isSelected) {
            // Black marks the selected tab and white the others. Nothing happens before getTabView
            // has run.
            if (isSelected && tvTitle != null) {
                tvTitle.setTextColor(context.getResources().getColor(R.color.black));
            }
            else if (tvTitle!=null){
                tvTitle.setTextColor(context.getResources().getColor(R.color.white));
            }
        }



    public void setTextNotification(int notification, int position) {
        // In-range positions are overwritten. Others are appended, so with two entries, position 5
        // is stored at index 2.
        if (position < fragmentListNotifications.size())
        fragmentListNotifications.set(position,notification);
        else fragmentListNotifications.add(notification);
        // The badge update goes to the tab view built for this position, if any.
        TextView tvBadge = tabBadges.get(position);
        if (tvBadge == null) return;
        if (notification>0) {
            tvBadge.setText(String.valueOf(notification));
            tvBadge.setVisibility(View.VISIBLE);
        }
        else tvBadge.setVisibility(View.GONE);
    }


    /**
     * Call getTabView first, or ivIcon is null and this throws NullPointerException.
     */
    public void setIcon(int icon, String description) {
        ivIcon.setImageResource(icon);
        ivIcon.setContentDescription(description );
    }
}
