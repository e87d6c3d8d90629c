// Stand-in for FirebaseUI Auth's sign-in screen (see AuthUI). With a FirebaseAuth user already
// signed in, it keeps that user: RESULT_OK when the account has one of the offered providers,
// RESULT_CANCELED otherwise. With nobody signed in, a dialog asks for what the offered provider
// needs (a phone number for "phone", else an e-mail), signs that account in through the
// FirebaseAuth stand-in (creating it when new) and answers RESULT_OK; Cancel answers RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.ArrayList;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        if (providers == null)
            providers = new ArrayList<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            ask(providers.contains("phone"), null);
            return;
        }
        boolean offered = user.getEmail() != null && providers.contains("password")
                || user.getPhoneNumber() != null && providers.contains("phone");
        setResult(offered ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private void ask(boolean phone, String error) {
        EditText field = new EditText(this);
        field.setInputType(phone ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field.setHint(phone ? "+34 600 000 000" : "name@example.com");
        field.setError(error);
        new AlertDialog.Builder(this)
                .setTitle(phone ? "Phone number" : "Email")
                .setView(field)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String account = phone ? PhoneAuthProvider.internationalNumber(field.getText().toString())
                            : field.getText().toString().replaceAll("\\s", "");
                    if (account == null || !phone && !Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
                        ask(phone, phone ? "A number with its country code, like +34600000000" : "Not an e-mail address");
                        return;
                    }
                    FirebaseAuth.getInstance().signInAccount(account);
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .show();
    }
}
