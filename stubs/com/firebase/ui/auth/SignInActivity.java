// Stand-in for FirebaseUI Auth's sign-in screen (see AuthUI), with no screen: it signs in the
// e-mail and password given in its extras "email" and "password" (creating the account when the
// e-mail is new, as the e-mail flow does), or else keeps the FirebaseAuth user already signed
// in, and answers RESULT_OK; RESULT_CANCELED when nobody is signed in or the account has no
// sign-in method among the offered providers.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

public class SignInActivity extends Activity {

    private ArrayList<String> providers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        if (providers == null)
            providers = new ArrayList<>();
        String email = getIntent().getStringExtra("email");
        String password = getIntent().getStringExtra("password");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (email != null && providers.contains("password")) {
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
                if (!task.isSuccessful() && task.getException() instanceof FirebaseAuthException
                        && "ERROR_USER_NOT_FOUND".equals(((FirebaseAuthException) task.getException()).getErrorCode()))
                    auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this::finishWith);
                else
                    finishWith(task);
            });
        } else {
            finishWith(null);
        }
    }

    private void finishWith(Task<AuthResult> task) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        boolean offered = user != null
                && (user.getEmail() != null && providers.contains("password")
                || user.getPhoneNumber() != null && providers.contains("phone"));
        setResult((task == null || task.isSuccessful()) && offered ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
