/*
 * Displays a withdrawal's method, account info and USD amount, which the host passes in through
 * showWithdraw after the view is bound.
 */
package app.chat.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Withdraw;

public class WithdrawConfirmFragment extends Fragment {

    private View view;

    private TextView methodView;

    private TextView accountView;

    private TextView usdView;

    public WithdrawConfirmFragment() {
    }

    private void bindViews() {
        methodView = view.findViewById(R.id.wdc_tvMethod);
        usdView = view.findViewById(R.id.wdc_tvAmount);
        accountView = view.findViewById(R.id.wdc_tvAccount);
        TextView bankNoteView = view.findViewById(R.id.wdc_tvPol);
        // Lets links inside the note text respond to taps.
        bankNoteView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_withdraw_confirm, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    /**
     * The views must be bound first, or the setText calls have nothing to write to. The amount is
     * turned into text with String.valueOf.
     */
    public void showWithdraw(Withdraw withdraw) {
        methodView.setText(withdraw.getMethod());
        accountView.setText(withdraw.getMethodInfo());
        usdView.setText(String.valueOf(withdraw.getUsd()));
    }
}
