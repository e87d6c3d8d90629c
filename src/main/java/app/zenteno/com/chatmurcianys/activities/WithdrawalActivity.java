package app.zenteno.com.chatmurcianys.activities;

import app.zenteno.com.chatmurcianys.adapters.ViewPagerAdapter;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.chat.ui.WithdrawAmountFragment;
import app.chat.ui.WithdrawConfirmFragment;
import app.chat.ui.WithdrawMethodFragment;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Withdraw;
import app.zenteno.com.chatmurcianys.classes.WithdrawMethod;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

public class WithdrawalActivity extends AppCompatActivity
{
    private static boolean onPagerTouch(View v, MotionEvent event)
    {
        return true;
    }
    private static void onPolicyOk(AlertDialog alertDialog, View v )
    {
        alertDialog.dismiss();
    }
    private void onWithdrawFailed(Exception e)
    {
        showErrorState();
    }
    private void onBackClicked(View v)
    {
        onBackPressed();
    }
    private void onPrevClicked(View v)
    {
        goToPreviousPage();
    }
    private void onNextClicked(View v)
    {
        handlePageAction(viewPager.getCurrentItem());
    }
    private void onInfoFlipOut(Animator animation)
    {
        infoLayout.setVisibility(View.GONE);
    }
    private void onWithdrawSaved(String withdrawKey, Void result)
    {
        balanceRef.runTransaction(new BalanceTransactionHandler(this, withdrawKey));
    }
    private void onBalanceFlipOut(Animator animation)
    {
        withdrawingLayout.setVisibility(View.GONE);
        balanceLayout.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FlipInX).duration(700).playOn(balanceLayout);
    }
    private void onWithdrawingFlipOut(Animator animation)
    {
        balanceLayout.setVisibility(View.GONE);
        withdrawingLayout.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FlipInX).duration(700).playOn(withdrawingLayout);
    }
    private void onMethodChanged(WithdrawMethod w)
    {
        withdraw.setMethod(w.getMethod());
        withdraw.setMethodInfo(w.getEmail() != null ? w.getEmail() : w.getPhone());
    }
    private void onMinimumAlertOk(AlertDialog alertDialog, View v )
    {
        alertDialog.dismiss();
        finish();
    }
    private void onSuccessAlertOk(AlertDialog alertDialog, View v )
    {
        alertDialog.dismiss();
        finish();
    }
    String userId;
    Withdraw withdraw;
    DatabaseReference wdRef;
    private ImageButton backButton;
    private LinearLayout infoLayout;
    private LinearLayout balanceLayout;
    private LinearLayout withdrawingLayout;
    private LinearLayout progressLayout;
    private TextView infoText;
    private TextView rubiesText;
    private TextView currencyText;
    private TextView usdBalanceText;
    private TextView withdrawAmountText;
    private TextView withdrawCurrencyText;
    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    private Button prevButton;
    private Button nextButton;
    private DatabaseReference balanceRef;
    private DatabaseReference withdrawRef;
    private final long minWithdrawCents = 5000;
    private WithdrawAmountFragment balancePage;
    private WithdrawMethodFragment methodPage;
    private WithdrawConfirmFragment confirmPage;
    private int currentPage;
    private final ArrayList pageVisited = new ArrayList();
    @Override
    public void onBackPressed()
    {
        if (viewPager.getCurrentItem() != 0)
            goToPreviousPage();
        else
            super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);
        readIntentExtras();
        bindViews();
        initDatabaseRefs();
        setupListeners();
        loadBalance();
        showPolicyAlert();
    }
    /**
     * Marks the current page as visited and moves to the next page.
     * @see #viewPager
     * @see #nextButton
     */
    private void goToNextPage()
    {
        if (balancePage == null)
            return;
        pageVisited.set(viewPager.getCurrentItem(), true);
        nextButton.setEnabled(true);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        updateNextButton(viewPager.getCurrentItem());
        if (prevButton.getVisibility() == View.GONE)
            prevButton.setVisibility(View.VISIBLE);
    }
    /**
     * Flips the header to the available balance and shows the info field when on the last page.
     */
    private void showBalancePage()
    {
        YoYo.with(Techniques.FlipOutX).duration(700).onEnd(this::onBalanceFlipOut).playOn(withdrawingLayout);
        infoText.setText(getString(R.string.available_balance));
        if (currentPage == pagerAdapter.getCount() - 1)
            setInfoVisible(true);
    }
    /**
     * Sets next or submit button text
     * @param page current pager's item index
     */
    private void updateNextButton(int page) {
        if (page < pagerAdapter.getCount() - 1)
            nextButton.setText(getString(R.string.next));
        else
            nextButton.setText(getString(R.string.withdraw));
    }
    /**
     * Flips the header to the requested withdrawal amount and shows the info field when on the last page.
     * @see WithdrawAmountFragment
     */
    private void showAmountPage()
    {
        YoYo.with(Techniques.FlipOutX).duration(700).onEnd(this::onWithdrawingFlipOut).playOn(balanceLayout);
        withdrawAmountText.setText(withdraw.getUsd());
        infoText.setText(getString(R.string.withdraw_amount));
        if (currentPage == pagerAdapter.getCount() - 1)
            setInfoVisible(true);
    }
    /**
     * Displays the alert shown when the balance is below the withdrawal minimum.
     * @param min current balance in USD with 2 decimals (e.g. "50.00")
     */
    private void showMinimumAlert(String min)
    {
        AlertDialog alertDialog;
        @SuppressLint("InflateParams")
        View alertLayout = View.inflate(this, R.layout.alert_error, null);
        Button btnOk = alertLayout.findViewById(R.id.alertError_btnOK);
        TextView msgText = alertLayout.findViewById(R.id.alertError_tvMsg);
        msgText.setText(getString(R.string.error_wd_minimum, min));
        if (!isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(alertLayout);builder.create();
            alertDialog = builder.show();
            alertDialog.setCancelable(false);
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnOk.setOnClickListener(v -> onMinimumAlertOk(alertDialog, v));
        }
    }
    /**
     * Shows the withdrawal success alert.
     */
    final void showSuccessAlert()
    {
        AlertDialog alertDialog;
        @SuppressLint("InflateParams")
        View alertLayout = View.inflate(this, R.layout.alert_success, null);
        Button btnOk = alertLayout.findViewById(R.id.alertS_btnOK);
        if (!isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(alertLayout);builder.create();
            alertDialog = builder.show();
            alertDialog.setCancelable(false);
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnOk.setOnClickListener(v -> onSuccessAlertOk(alertDialog, v));
        }
    }
    /**
     * Hides the progress bar and displays the generic error message in a Toast.
     */
    final void showErrorState()
    {
        progressLayout.setVisibility(View.GONE);
        Toast.makeText(this,getString(R.string.error_message),Toast.LENGTH_SHORT).show();
    }
    /**
     * Displays the withdrawal policies in an alert with an OK button.
     */
    private void showPolicyAlert()
    {
        AlertDialog alertDialog;
        @SuppressLint("InflateParams")
        View alertLayout = View.inflate(this, R.layout.alert_policy, null);
        Button btnOk = alertLayout.findViewById(R.id.alertPol_btnOK);
        TextView tvMsg = alertLayout.findViewById(R.id.alertPol_tvMsg);
        tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
        if (!isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(alertLayout);builder.create();
            alertDialog = builder.show();
            alertDialog.setCancelable(false);
            Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnOk.setOnClickListener(v -> onPolicyOk(alertDialog, v));
        }
    }
    /**
     * Fade the info field in or out with an animation.
     * @param mostrar true to fade in, false to fade out.
     */
    private void setInfoVisible(boolean mostrar)
    {
        if (mostrar)
        {
            infoLayout.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeInUp).duration(700).playOn(infoLayout);
        }
        else
            YoYo.with(Techniques.FadeOutUp).duration(700).onEnd(this::onInfoFlipOut).playOn(infoLayout);
    }
    /**
     * Sets a unique key for this withdraw object, updates this instance date. Submits the withdraw
     * to the server.
     */
    private void submitWithdraw()
    {
        progressLayout.setVisibility(View.VISIBLE);
        // Set the withdrawal date to current
        withdraw.setDate(new Date().getTime());
        withdraw.setUid(userId);
        // Generate a new key under the withdraw node
        String newKey = withdrawRef.push().getKey();
        if (newKey != null)
        {
            withdrawRef
                    .child(newKey)  // Node for the new payment
                    .setValue(withdraw) // Set the payout object to the new key
                    .addOnSuccessListener(v -> onWithdrawSaved(newKey, v))
                    .addOnFailureListener(this::onWithdrawFailed);
        }
    }
    /**
     * Moves the pager back to the previous page and updates the navigation buttons.
     */
    private void goToPreviousPage()
    {
        if (balancePage == null)
            return;
        currentPage = viewPager.getCurrentItem() - 1;
        viewPager.setCurrentItem(currentPage, true);
        if (currentPage == 0)
            prevButton.setVisibility(View.GONE);
        else
        {
            if (currentPage == pagerAdapter.getCount() - 1)
                nextButton.setText(getString(R.string.withdraw));
            else
                nextButton.setText(getString(R.string.next));
        }
    }
    /**
     * Goes to next page if requirements are met.
     * @see #goToNextPage()
     */
    private void validateAmount()
    {
        double value = Double. parseDouble(withdraw.getUsd());
        if (value != 0 && value <= withdraw.getBalance())
        {
            AppUtils.hideKeyboard(this);
            goToNextPage();
        }
    }
    /**
     * Checks if the requirements for the [currentPage] are met. When passed moves to the next page or triggers the submission.
     * @param currentPage currently displayed page index.
     * @see WithdrawMethodFragment
     * @see WithdrawConfirmFragment
     */
    private void handlePageAction(int currentPage) {
        switch(currentPage)
        {
            case 0:
                validateAmount();
                break;
            case 1:
                submitMethod();
                break;
            case 2:
                submitWithdraw();
                break;
        }
    }
    /**
     * If no method has been submitted it submits the selected method, or shows an error when none is selected.
     * If a method has been already submitted goes to next page.
     */
    private void submitMethod()
    {
        if (withdraw.getMethod() == null)
        {
            if (methodPage.getSelectedMethod() != null)
            {
                WithdrawMethod wdMethod = methodPage.getSelectedMethod();
                withdraw.setMethod(wdMethod.getMethod());
                withdraw.setMethodInfo(wdMethod.getEmail() != null ? wdMethod.getEmail() : wdMethod.getPhone());
                methodPage.hideError();
                confirmPage.showWithdraw(withdraw);
                goToNextPage();
            }
            else
                methodPage.showSelectionError();
        }
        else
        {
            methodPage.hideError();
            confirmPage.showWithdraw(withdraw);
            goToNextPage();
        }
    }
    /**
     * Loads extras from passed intent to be used by various methods.
     */
    private void readIntentExtras() {
        Intent i = getIntent();
        userId = i.getStringExtra("userId");
        if (userId == null)
            userId = AppUtils.getUserId(this);
        if (userId == null)
            userId = FirebaseAuth.getInstance().getUid();
        withdraw = new Withdraw();
        String balance = i.getStringExtra("balance"); balance = balance != null ? balance : "";
        withdraw.setBalance(Long.parseLong(balance));
    }
    /**
     * Initializes database nodes references.
     */
    private void initDatabaseRefs()
    {
        String firebaseURL = "https://app-database.example/";
        balanceRef = FirebaseDatabase.getInstance(firebaseURL).getReference().child("balance").child(userId).child("ruby");
        withdrawRef = FirebaseDatabase.getInstance(firebaseURL).getReference().child("withdraw").child(userId);
        wdRef = FirebaseDatabase.getInstance(firebaseURL).getReference().child("wd");
    }
    /**
     * Initializes this activity's xml view elements.
     */
    private void bindViews()
    {
        backButton = findViewById(R.id.wdl_ibBack);
        infoLayout = findViewById(R.id.wdl_llInfo);
        balanceLayout = findViewById(R.id.wdl_llBalance);
        withdrawingLayout = findViewById(R.id.wdl_llWithdrawing);
        infoText = findViewById(R.id.wdl_tvInfo);
        rubiesText = findViewById(R.id.wdl_tvRubies);
        currencyText = findViewById(R.id.wdl_tvCurrency);
        usdBalanceText = findViewById(R.id.wdl_tvUsdBal);
        withdrawAmountText = findViewById(R.id.wdl_tvWdAmount);
        withdrawCurrencyText = findViewById(R.id.wdl_tvWdlCurrency);
        viewPager = findViewById(R.id.wdl_viewpager);
        prevButton = findViewById(R.id.wdl_btnBack);
        nextButton = findViewById(R.id.wdl_btnNext);
        progressLayout = findViewById(R.id.wdl_llProgress);

        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
    }
    /**
     * Initializes pages, pager and provides callbacks for amount and method.
     * @see #pagerAdapter
     */
    private void setupPager()
    {
        balancePage = new WithdrawAmountFragment(withdraw.getBalance(), this::onAmountChanged);
        methodPage = new WithdrawMethodFragment(userId, this::onMethodChanged);
        confirmPage = new WithdrawConfirmFragment();

        pagerAdapter.addFragment(balancePage, "");
        pagerAdapter.addFragment(methodPage, "");
        pagerAdapter.addFragment(confirmPage, "");

        viewPager.setAdapter(pagerAdapter);

        for (int i = 0; i < pagerAdapter.getCount(); i++)
            pageVisited.add(false);

        // Update the header when the displayed page changes
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position)
            {
                switch(position)
                {
                    case 0:
                        showBalancePage();
                        break;
                    case 1:
                        showAmountPage();
                        break;
                    case 2:
                        setInfoVisible(false);
                        break;
                }
                currentPage = position;
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }
    /**
     * Sets listeners for the click operations.
     */
    private void setupListeners()
    {
        backButton.setOnClickListener(this::onBackClicked);
        prevButton.setOnClickListener(this::onPrevClicked);
        nextButton.setOnClickListener(this::onNextClicked);
        viewPager.setOnTouchListener(WithdrawalActivity::onPagerTouch);
    }
    /**
     * Listens for changes in the withdrawal amount and enables/disables next button accordingly.
     * @param amount requested amount in USD.
     */
    private boolean onAmountChanged(double amount) {
        long value = (long) (amount * 100);
        // Enable next button only if the new value meets the requirements
        nextButton.setEnabled(value != 0 && value <= withdraw.getBalance() && value >= minWithdrawCents);
        NumberFormat formatter = new DecimalFormat("0.00");
        String usd = formatter.format(amount);
        withdraw.setUsd(usd);
        withdraw.setValue(value);
        return value >= minWithdrawCents; // return true if value meets minimum requirements
    }
    /**
     * Creates a database event listener that updates the withdrawal balance when the user's
     * balance changes on the server
     * @see #balanceRef
     */
    private void loadBalance()
    {
        balanceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot)
            {
                long balance = snapshot.exists() && snapshot.getValue() != null ? (long) snapshot.getValue() : 0;
                withdraw.setBalance(balance); // Maximum balance available for withdrawal
                rubiesText.setText(String.valueOf(balance));
                NumberFormat formatter = new DecimalFormat("0.00");
                String usd = formatter.format((double) balance / 100);

                usdBalanceText.setText(usd);
                if (balance < minWithdrawCents)
                    showMinimumAlert(usd);
                // Create a child pager at the first data event
                if (balancePage == null)
                    setupPager();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        });
    }
}
