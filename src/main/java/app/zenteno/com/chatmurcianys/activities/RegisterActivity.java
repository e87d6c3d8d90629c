package app.zenteno.com.chatmurcianys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

/**
 * Completes a new account: the user gives a name, which is written to Users/<uid>/info together
 * with the lower-case copy, the name_change flag, the creation time and the account's e-mail or
 * phone. Opened without a signed-in user (the register link of MainActivity), it first creates the
 * account with an e-mail and a password.
 *
 * Started with NEW_TASK | CLEAR_TASK; the "isEmail" extra is true when the account was made with
 * e-mail and password, false after a FirebaseUI (phone or e-mail link) sign-in.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText nameField, emailField, passwordField;
    private TextView instructionsView;
    private Button registerButton;
    private ProgressBar progressBar;

    private FirebaseAuth auth;
    private boolean isEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        auth = FirebaseAuth.getInstance();
        isEmail = getIntent().getBooleanExtra("isEmail", false);

        initViews();
        showAccount();

        registerButton.setOnClickListener(this::onRegisterClick);
    }

    private void initViews() {
        instructionsView = findViewById(R.id.register_tvInstructions);
        nameField = findViewById(R.id.register_etName);
        emailField = findViewById(R.id.register_etEmail);
        passwordField = findViewById(R.id.register_etPassword);
        registerButton = findViewById(R.id.register_btnRegister);
        progressBar = findViewById(R.id.register_progressBar);
    }

    /**
     * With a signed-in user only the name is asked for, and the account it completes is shown: its
     * e-mail when isEmail, otherwise its phone number. Without one, e-mail and password are asked
     * for as well.
     */
    private void showAccount() {
        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            emailField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);

            String account = isEmail ? user.getEmail() : user.getPhoneNumber();
            if (account == null || account.isEmpty()) {
                account = isEmail ? user.getPhoneNumber() : user.getEmail();
            }
            instructionsView.setText(getString(R.string.register_complete_account,
                    account != null ? account : ""));
        } else {
            emailField.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            instructionsView.setText(getString(R.string.register_new_account));
        }
    }

    private void onRegisterClick(View view) {
        String name = nameField.getText().toString().trim();

        // The same rule as DrawerActivity.askForName: the trimmed name must end in two ASCII letters.
        if (name.isEmpty() || !AppUtils.isValidName(name)) {
            nameField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_left_right));
            Toast.makeText(this, getString(R.string.req_name), Toast.LENGTH_LONG).show();
            return;
        }

        FirebaseUser user = auth.getCurrentUser();

        if (user != null) {
            saveUserInfo(user, name);
        } else {
            createAccount(name);
        }
    }

    /**
     * Creates the account with e-mail and password; Firebase Auth signs the new user in, and the
     * "registering" flag is set until the info is written, as MainActivity does.
     */
    private void createAccount(final String name) {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.PleaseEnterAllInformation), Toast.LENGTH_LONG).show();
            return;
        }

        setWorking(true);
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful() && auth.getCurrentUser() != null) {
                AppUtils.putBoolean(this, "registering", true);
                isEmail = true;
                saveUserInfo(auth.getCurrentUser(), name);
            } else {
                setWorking(false);
                String error = task.getException() != null ? task.getException().getMessage() : "";
                Toast.makeText(this, getString(R.string.error_registering) + " " + error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The name is written first; the other fields follow once it is stored, as in
     * DrawerActivity.askForName, so the drawer's info listener finds the name when it opens.
     */
    private void saveUserInfo(FirebaseUser user, String name) {
        setWorking(true);

        final String uid = user.getUid();
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Users")
                .child(uid).child("info");

        ref.child("name").setValue(name).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ref.child("lowCaseName").setValue(name.toLowerCase());
                ref.child("name_change").setValue("no");
                ref.child("date_created").setValue(new Date().getTime());

                // A phone account has no e-mail: its number goes under "email", which every
                // reader expects (an address without "@" marks a non-e-mail account), and under
                // "phone", which the profile needs to show its phone field.
                if (user.getEmail() != null && !user.getEmail().isEmpty()) {
                    ref.child("email").setValue(user.getEmail());
                } else if (user.getPhoneNumber() != null && !user.getPhoneNumber().isEmpty()) {
                    ref.child("email").setValue(user.getPhoneNumber());
                    ref.child("phone").setValue(user.getPhoneNumber());
                }

                goToDrawer(uid);
            } else {
                setWorking(false);
                Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registration is over: the flag goes, the id is kept like MainActivity keeps it, and the back
     * stack is cleared.
     */
    private void goToDrawer(String uid) {
        AppUtils.removeKey(this, "registering");
        AppUtils.putString(this, "uid", uid);

        Intent intent = new Intent(RegisterActivity.this, DrawerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        setWorking(false);
        finish();
    }

    private void setWorking(boolean working) {
        progressBar.setVisibility(working ? View.VISIBLE : View.GONE);
        registerButton.setEnabled(!working);
    }
}
