/*
 * Shows a user's coin and ruby balances above a three-page pager holding the recharges,
 * withdrawals and gifts fragments, each given the same "userId" argument. The first two fragments
 * report balance strings through callbacks that this activity writes into two text views. A row of
 * tab buttons mirrors the pager: selectedTab is the current page, and its button is the one
 * disabled. Button clicks move the pager, and page changes move the disabled button and swap which
 * balance header shows. Recharge opens a coin list dialog, and withdraw opens WithdrawalActivity
 * with the shown coin balance.
 */
package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;

import app.chat.dialog.CoinListDialog;

import app.chat.ui.GiftsFragment;
import app.chat.ui.RechargesFragment;
import app.chat.ui.WithdrawalsFragment;

public class BalanceActivity extends AppCompatActivity {
    /**
     * Kept so onStart can re-register them with the fragments on every start.
     */
    private RechargesFragment.BalanceListener coinListener;
    private WithdrawalsFragment.BalanceCallback rubyListener;
    private ViewPagerAdapter pagerAdapter;
    /**
     * Current page and disabled tab button; starts from the "pos" extra, default 0.
     */
    private int selectedTab;
    private RelativeLayout coinLayout;
    private RelativeLayout rubyLayout;
    private ImageButton backButton;
    private TextView balanceText;
    private TextView rubyBalanceText;
    private Button rechargeButton;
    private Button withdrawButton;
    private LinearLayout tabButtons;
    private ViewPager balancePager;
    private String userId;
    private String groupId;
    private RechargesFragment coinFragment;
    private WithdrawalsFragment rubyFragment;
    private GiftsFragment historyFragment;

    /**
     * userId comes from the "userId" extra, then the saved uid, then the current FirebaseAuth
     * user. groupId uses the "groupId" extra when present and otherwise equals userId.
     */
    private void loadUserIds() {
        Intent intent = getIntent();
        selectedTab = intent.getIntExtra("pos", 0);
        userId = intent.getStringExtra("userId");
        if (userId == null) {
            String savedId = AppUtils.getSavedUid(this);
            if (savedId == null) {
                userId = FirebaseAuth.getInstance().getUid();
            } else {
                userId = savedId;
            }
        }
        if (intent.hasExtra("groupId")) {
            groupId = intent.getStringExtra("groupId");
        } else {
            groupId = userId;
        }
    }

    private void setupPages() {
        Bundle args = new Bundle();
        args.putString("userId", userId);
        // Each lambda is stored in a field and also passed to the fragment it listens to.
        coinFragment = new RechargesFragment(coinListener = balance -> BalanceActivity.this.onCoinBalanceChanged(balance));
        coinFragment.setArguments(args);
        rubyFragment = new WithdrawalsFragment(rubyListener = balance -> BalanceActivity.this.onRubyBalanceChanged(balance));
        rubyFragment.setArguments(args);
        historyFragment = new GiftsFragment();
        historyFragment.setArguments(args);
        // The order of adds fixes the page indexes: 0 recharges, 1 withdrawals, 2 gifts. Tab
        // button i selects page i.
        pagerAdapter.addFragment(coinFragment, "");
        pagerAdapter.addFragment(rubyFragment, "");
        pagerAdapter.addFragment(historyFragment, "");
        // With three pages and a limit of three, no page is dropped, so both balance fragments
        // stay alive and can keep reporting.
        balancePager.setOffscreenPageLimit(3);
        balancePager.setAdapter(pagerAdapter);
        // Set before the page listener exists, so the header is swapped by hand, treating 0 as the
        // previous page. For example, "pos" 2 calls animateTabs(2, 0), which shows the ruby
        // balance.
        balancePager.setCurrentItem(selectedTab, false);
        if (selectedTab != 0) {
            animateTabs(selectedTab, 0);
        }
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(view -> BalanceActivity.this.onBackClicked(view));
        rechargeButton.setOnClickListener(view -> BalanceActivity.this.openRecharge(view));
        withdrawButton.setOnClickListener(view -> BalanceActivity.this.openWithdrawal(view));
        tabButtons.getChildAt(selectedTab).setEnabled(false);
        int tabCount = tabButtons.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            // A per-iteration copy, so each lambda keeps its own button index.
            int index = i;
            ((Button) tabButtons.getChildAt(i)).setOnClickListener(view -> BalanceActivity.this.onTabClicked(index, view));
        }
        balancePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Order matters: the old button is re-enabled and animateTabs reads the old
                // selectedTab before it is replaced.
                tabButtons.getChildAt(selectedTab).setEnabled(true);
                animateTabs(i, selectedTab);
                selectedTab = i;
                tabButtons.getChildAt(i).setEnabled(false);
            }

            @Override
            public void onPageScrolled(int i, float f, int i2) {
            }
        });
    }

    private void bindViews() {
        backButton = findViewById(R.id.balance_btnBack);
        coinLayout = findViewById(R.id.balance_rlCoinBalance);
        rubyLayout = findViewById(R.id.balance_rlRubyBalance);
        balanceText = findViewById(R.id.balance_tvBalance);
        rubyBalanceText = findViewById(R.id.balance_tvRubyBalance);
        rechargeButton = findViewById(R.id.balance_btnRecharge);
        withdrawButton = findViewById(R.id.balance_btnWithdraw);
        tabButtons = findViewById(R.id.balance_llTabButtons);
        balancePager = findViewById(R.id.balance_viewpager);
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
    }

    private void openWithdrawal(View view) {
        startActivity(
                new Intent(this, WithdrawalActivity.class)
                        .putExtra("userId", userId)
                        .putExtra("balance", balanceText.getText())
        );
    }

    private void selectPage(int i) {
        // Indexes past the last page are ignored.
        if (i < pagerAdapter.getCount()) {
            balancePager.setCurrentItem(i);
        }
    }

    private void updateBalance(boolean coins, String text) {
        if (coins) {
            balanceText.setText(text);
        } else {
            rubyBalanceText.setText(text);
        }
    }

    /**
     * page is the new page and previousPage the previous one. Moving to 0 shows the coin balance,
     * and leaving 0 for 1 or 2 shows the ruby balance. Moving between 1 and 2 changes nothing.
     */
    private void animateTabs(int page, int previousPage) {
        if (page == 0) {
            coinLayout.setVisibility(View.VISIBLE);
            rubyLayout.setVisibility(View.GONE);
            YoYo.with(Techniques.Wave).duration(700L).playOn(coinLayout);
        } else if (previousPage == 0) {
            coinLayout.setVisibility(View.GONE);
            rubyLayout.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.Wave).duration(700L).playOn(rubyLayout);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_balance);
        loadUserIds();
        bindViews();
        setupPages();
        setupClickListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-attaches the balance callbacks each time the screen starts.
        if (coinListener != null && coinFragment != null) {
            coinFragment.setBalanceListener(coinListener);
        }
        if (rubyListener != null && rubyFragment != null) {
            rubyFragment.setBalanceListener(rubyListener);
        }
    }

    private void onCoinBalanceChanged(String balance) {
        updateBalance(true, balance);
    }

    private void onRubyBalanceChanged(String balance) {
        updateBalance(false, balance);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void openRecharge(View view) {
        // userId is passed for both of the first two arguments, along with -1L.
        CoinListDialog.newInstance(userId, userId, -1L).show(getSupportFragmentManager(), "dialog");
    }

    private void onTabClicked(int i, View view) {
        selectPage(i);
    }
}
