/*
 * Takes a withdrawal amount and checks it on every edit against an AmountValidator, showing or
 * hiding an error view to match. The validator and balance come from the two-argument constructor,
 * and balance can also come from the arguments. AmountInputFilter shapes what is typed before the
 * watcher parses it as a double.
 */
package app.chat.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AmountInputFilter;

public class WithdrawAmountFragment extends Fragment {

    private View view;

    private long balance;

    private EditText amountInput;

    private TextView errorMinView;

    private AmountValidator validator;

    public WithdrawAmountFragment() {
    }

    private void loadBalance() {
        if (getArguments() != null) {
            // When arguments exist they override the constructor value, and a missing "balance"
            // key sets it to 0.
            balance = getArguments().getLong("balance", 0);
        }
    }

    private void setupAmountInput() {
        amountInput.setFilters(new InputFilter[]{new AmountInputFilter()});
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (validator == null) {
                    return;
                }
                String amountText = s.toString().trim();
                if (amountText.isEmpty()) {
                    // An empty field is validated as an amount of 0. validator is set only by the
                    // two-argument constructor; without it no check is made.
                    showError(validator.isValidAmount(0));
                } else {
                    // The filtered text is parsed as a double, so "12.5" is checked as 12.5.
                    double amount = Double.parseDouble(amountText);
                    showError(validator.isValidAmount(amount));
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void bindViews() {
        amountInput = view.findViewById(R.id.wda_etAmount);
        errorMinView = view.findViewById(R.id.wda_tvErrorMin);
    }

    /**
     * A true result from the validator hides the error; false shows it.
     */
    private void showError(boolean isValid) {
        if (isValid) {
            errorMinView.setVisibility(View.GONE);
        } else {
            errorMinView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_withdraw_amount, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadBalance();
        bindViews();
        setupAmountInput();
    }

    /**
     * Neither value is written to the arguments, so a recreated fragment has a null validator and
     * skips every check.
     */
    public WithdrawAmountFragment(long balance, AmountValidator validator) {
        this.balance = balance;
        this.validator = validator;
    }

    public interface AmountValidator {
        boolean isValidAmount(double amount);
    }
}
