// Stand-in for FirebaseUI Auth's sign-in screen (see AuthUI), with no screen: it keeps the
// FirebaseAuth user already signed in and answers RESULT_OK; RESULT_CANCELED when nobody is
// signed in or the account has no sign-in method among the offered providers.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        if (providers == null)
            providers = new ArrayList<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        boolean offered = user != null
                && (user.getEmail() != null && providers.contains("password")
                || user.getPhoneNumber() != null && providers.contains("phone"));
        setResult(offered ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
